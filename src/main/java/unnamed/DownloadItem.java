package unnamed;

// Search result item data.
public final class DownloadItem
{
	/**
	 * Size is in bytes, as SearchResultCanvas reads it.
	 */
	String detailUrl;
	String type;
	String genre;
	String title;
	String downloadUrl;
	String price;
	int size;
	int rating;
}
