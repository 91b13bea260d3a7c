package unnamed;

// Search result item data.
public final class DownloadItem
{
	/**
	 * Size is in bytes, as SearchResultCanvas reads it.
	 */
	String downloadUrl;
	String type;
	String genre;
	String title;
	String fileName;
	String provider;
	int size;
	int rating;
}
