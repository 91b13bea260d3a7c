/*
 * Turns a stored path into an Image through ResourceManager. A plain path is fetched as a
 * resource, and a path whose scheme is http is loaded through loadDecoded. In sprite mode the path
 * names a SpriteSheet, and the tile at the stored row and column is returned.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import app.cache.store.ResourceManager;

// Image path wrapper for whole-image resources and sprite-sheet tiles.
public final class ImageRef
{
	private String path;
	private int row;
	private int column;
	private boolean isSpriteTile = false;
	
	public ImageRef(String imagePath)
	{
		this.path = imagePath;
	}
	
	public ImageRef(String spriteSheetPath, int row, int column)
	{
		this.path = spriteSheetPath;
		this.isSpriteTile = true;
		this.column = column;
		this.row = row;
	}
	
	public final String getPath()
	{
		return this.path;
	}

	public final Image getImage()
	{
		int protocolIndex;
		Image image = null;
		if (!this.isSpriteTile)
		{
			// The scheme must equal exactly "http": any other scheme, such as https, leaves image
			// null.
			if ((protocolIndex = this.path.indexOf("://")) >= 0)
			{
				if (this.path.substring(0,protocolIndex).equals("http")) image = (Image)ResourceManager.instance.loadDecoded(this.path);
			}
			else
			{
				image = (Image)ResourceManager.instance.getResource(this.path);
			}
		}
		else
		{
			image = ((SpriteSheet)ResourceManager.instance.getResource(this.path)).getTile(this.row, this.column);
		}
		return image;
	}
}
