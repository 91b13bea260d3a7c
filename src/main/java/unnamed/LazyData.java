package unnamed;

import app.cache.store.ResourceLoader;

// Loads the data tree for a path on first use.
public final class LazyData
{
	public String path;
	private DataNode data;
	   
	/**
	 * The tree loads once and is cached; a null result is retried on the next call.
	 */
	public final DataNode getData()
	{
		if (this.data == null && this.path != null)
		{
			this.data = ResourceLoader.instance.getResource(this.path);
		}
		return this.data;
	}
}
