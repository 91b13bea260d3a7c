package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds a promo icon, its size and three feature lines cycled through by featureIndex.
 */
public final class PromoBanner {
	Image icon;
	int iconWidth;
	int iconHeight;
	String[] features;
	int featureIndex;
	int offsetX;
	int offsetY;
	int speed;
	int phase;

	public PromoBanner(Image pb, int pw, int ph) {
		features = new String[] { "Fast and Rich downloader",
				"Update Content Everyday", "Mobile Essential" };
		featureIndex = 0;
		this.icon = pb;
		iconWidth = pw;
		iconHeight = ph;
	}
}
