package app.cache.store;

/**
 * Placeholder for loaded resources.
 */

public final class Placeholder {
}

/*---   E n d   o f   S o u r c e   ---*/
