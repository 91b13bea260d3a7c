package unnamed;

// name and value
public final class StringPair
{
	/**
	 * Both fields are public and start as null.
	 */
	public String name;
	public String value;
}
