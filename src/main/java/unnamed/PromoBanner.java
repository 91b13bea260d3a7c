package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds a promo image, the screen size it is centred in and three feature lines cycled through by featureIndex.
 */
public final class PromoBanner {
	Image image;
	int width;
	int height;
	String[] features;
	int featureIndex;
	int textX;
	int textY;
	int halfWidth;
	int halfHeight;
	int speed;
	int phase;

	public PromoBanner(Image image, int width, int height) {
		features = new String[] { "Fast and Rich downloader",
				"Update Content Everyday", "Mobile Essential" };
		featureIndex = 0;
		this.image = image;
		this.width = width;
		this.height = height;
	}
}
