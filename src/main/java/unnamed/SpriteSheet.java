/*
 * Decodes an encoded image and cuts it into a grid of equal tiles, rows by columns, which getTile
 * returns by index.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Splits one bitmap into an indexed grid of subimages.
public final class SpriteSheet
{
	private int rows;
	private int columns;
	private Image[][] tiles;

	public SpriteSheet(byte[] data, int rows, int columns)
	{
		Image spriteSheet = Image.createImage(data,0,data.length);
		this.rows = rows;
		this.columns = columns;
		this.tiles = new Image[this.rows][this.columns];
		// Integer division drops leftover pixels. A 100-pixel-wide sheet with 3 columns gives
		// 33-pixel tiles, and the last pixel column is never used.
		int tileWidth = spriteSheet.getWidth() / this.columns;
		int tileHeight = spriteSheet.getHeight() / this.rows;
		for (int i = 0; i < this.rows; i++)
		{
			for (int j = 0; j < this.columns; j++) this.tiles[i][j] = Image.createImage(spriteSheet,j * tileWidth, i * tileHeight, tileWidth, tileHeight, Sprite.TRANS_NONE);
		}
	}
	
	public final Image getTile(int row, int column)
	{
		// An index outside the grid returns null instead of throwing.
		return row < this.rows && column < this.columns && row >= 0 && column >= 0 ? this.tiles[row][column] : null;
	}
}
