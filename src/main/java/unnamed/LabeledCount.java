package unnamed;

// Label and count.
public final class LabeledCount
{
	/**
	 * Both fields are package-private.
	 */
	String label;
	int count;
}
