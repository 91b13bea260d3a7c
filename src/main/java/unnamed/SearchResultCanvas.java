/*
 * Fetches search results as a data tree, turns each entry into a DownloadItem keyed by its index,
 * and paints them as a scrolling list above a bottom bar with Cancel and Back labels. search must
 * run before paint, since it fills items and itemCount; paint also needs MainCanvas.searchShown
 * true and no failed load. keyPressed moves the selection and the scroll offset, opens a
 * two-option popup on FIRE, and acts on the chosen option. paint leaves rowY and selectedY behind,
 * and keyPressed and the popup use them on the next frame. Text is drawn with BitmapFont unless
 * ResourceManager is in Chinese mode, where the system font is used.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.cache.store.CacheEntry;
import app.cache.store.ResourceManager;

// Paints the download search results and shows the temporary download detail panel.
public final class SearchResultCanvas
{

	private SpriteSheet logoGrid;
	private Image selectedRowImage;
	private Image rowImage;
	private Image thumbnail;
	private Image bottomBarImage;
	private Image arrowImage;
	private int rowHeight;
	private int screenHeight;
	private int screenWidth;
	private int topOffset;
	private int selectedIndex = 0;
	/**
	 * rowY, rowTextY and selectedY are rewritten by paint for each row. After a full paint, rowY
	 * holds the last row's top, which keyPressed divides by itemCount to get the scroll step.
	 */
	private int rowY;
	private int rowTextY;
	private int selectedY;
	/**
	 * Maps the decimal string of each result index to its DownloadItem.
	 */
	private Hashtable items = new Hashtable();
	private DataNode currentNode;
	private int itemCount;
	/**
	 * True while the Download now / View Detail popup is shown. detailOption is 0 for the first
	 * entry and 1 for the second.
	 */
	private boolean detailOpen = false;
	private boolean loadFailed = false;
	private int detailOption;
	private int scrollOffset;
	/**
	 * Index 0 is drawn at the right of the bottom bar, index 1 at the left, and index 2 only when
	 * the search returned no items.
	 */
	private String[] infoStrings = new String[] { ResourceManager.instance.translate("BACK","Back"), ResourceManager.instance.translate("CANCEL","Cancel"), ResourceManager.instance.translate("NOSEARCHRESULT","No resource found!") };
	private String searchUrl;
	private CacheEntry resultEntry;
	private boolean initialized = false;

	public SearchResultCanvas(Image selectedRowImage, Image rowImage, Image arrowImage, SpriteSheet logoSprite, Image thumbnail, Image bottomBar)
	{
		this.selectedRowImage = selectedRowImage;
		this.rowImage = rowImage;
		this.rowHeight = this.selectedRowImage.getHeight();
		this.topOffset = 40;
		this.arrowImage = arrowImage;
		this.logoGrid = (SpriteSheet)ResourceManager.instance.getResource("iAppLogo");
		this.thumbnail = thumbnail;
		this.bottomBarImage = bottomBar;
		this.screenWidth = MainCanvas.screenWidth;
		this.screenHeight = MainCanvas.screenHeight;
	}

   /**
    * The keyword is appended to the query percent-encoded. Any failure, including while parsing
    * the results, marks the search failed, and paint then skips the results.
    */
   public final void search(String keyword)
   {
      this.loadFailed = false;
      try
      {
    	  this.searchUrl = new StringBuffer("http://wap.content.example/?m=content&c=do_search&search=").append(encode(keyword)).toString();
    	  MainCanvas.instance.setFullScreenMode(true);
    	  byte[] arr;
    	  String url = this.searchUrl;
    	  try
      		{
      			// One CacheEntry is reused across searches. Its fields are refilled for each query
      			// before the fetched bytes go to decodeResource.
      			if (this.resultEntry == null) this.resultEntry = new CacheEntry();
      			this.resultEntry.path = url;
      			this.resultEntry.name = "iSearchResult";
      			this.resultEntry.version = "1";
      			this.resultEntry.type = 2;
      			this.resultEntry.signed = false;
      			this.resultEntry.persistent = true;
      			arr = ResourceManager.instance.fetchBytes(this.resultEntry.path);
      			ResourceManager.instance.splashLoader.cache.decodeResource(this.resultEntry, arr);

      		} catch (Exception e1) {
      			e1.printStackTrace();
      			this.loadFailed = true;
      		}
  		// The results are then read from the "tabSearch" tree even when the fetch above failed, so
  		// an error while reading lands in the outer catch.
  		LazyData search = new LazyData();
  		search.path = "tabSearch";
  		DataNode data = search.getData();
  		this.parseResults(data);
      }
      catch (Exception e)
      {                            
    	  this.loadFailed = true;
      }
   }

	// Percent-encodes the UTF-8 bytes of text, all but letters, digits and "-_.*".
	private static String encode(String text) throws java.io.UnsupportedEncodingException
	{
		byte[] bytes = text.getBytes("UTF-8");
		StringBuffer encoded = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking with 0xff maps the signed byte to 0-255, so each UTF-8 byte of a non-ASCII
			// character gets its own '%' escape. For example, "é" is the two bytes 0xC3 0xA9 and
			// yields two escapes. A space is escaped too, not turned into a plus sign.
			char c = (char) (bytes[i] & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) encoded.append(c);
			else encoded.append('%').append(Menu.bytesToHex(new byte[] { bytes[i] }));
		}
		return encoded.toString();
	}
	
	/**
	 * Every child of "selection" must hold a "tp" node with all eight fields; a missing one
	 * throws, which search() takes as a failed search. Items are keyed by their index as a string.
	 */
	private void parseResults(DataNode data)
	{
		DataNode selectionNode = data.getChild("selection");
		this.itemCount = selectionNode.childCount();
		for (int i = 0; i < this.itemCount; i++)
		{
			DataNode actualNode = selectionNode.getChildAt(i);
			this.currentNode = actualNode.getChild("tp");
			DownloadItem item = new DownloadItem();
			// .fs and .rt are read from values[0]; the other six fields come from tag.
			item.detailUrl = this.currentNode.getChild(".dtu").tag;
			item.size = this.currentNode.getChild(".fs").values[0];
			item.genre = this.currentNode.getChild(".ge").tag;
			item.price = this.currentNode.getChild(".pr").tag;
			item.rating = this.currentNode.getChild(".rt").values[0];
			item.title = this.currentNode.getChild(".tt").tag;
			item.type = this.currentNode.getChild(".tp").tag;
			item.downloadUrl = this.currentNode.getChild(".dnu").tag;
			this.items.put(Integer.toString(i), item);
		}
	}
	
	public final void paint(Graphics g)
	{
		if( !loadFailed && MainCanvas.instance.searchShown )
		{
			if( this.itemCount != 0 )
			{			
				g.translate(0, -this.scrollOffset);
				for (int i = 0; i < this.itemCount; i++)
				{
					// Rows are rowHeight plus 3 pixels apart. With rowHeight 40, row 2 starts at
					// 40 + 5 + 80 + 6 = 131, and its text line is 2 pixels lower at 133.
					this.rowY = this.topOffset + 5 + i * this.rowHeight + i * 3;
					this.rowTextY = this.topOffset + 7 + i * this.rowHeight + i * 3;
					
					if (this.selectedIndex == i) // row selected -> draw selected row
					{
						this.selectedY = this.rowY;
						g.drawImage(this.selectedRowImage, 5, this.selectedY, 0);
					} 
					else
					{
						g.drawImage(this.rowImage, 5, this.rowY, 0);
					}
					DownloadItem item = (DownloadItem)this.items.get(Integer.toString(i));
					int fileSizeNum = item.size;
					int sizeNumUnit;
					int sizeConverted;
					String name = null;
					float fileSize;
					// Sizes use integer division into whole units. 3145728 bytes gives 3 MB and
					// 5000 gives 4 KB, but 1500 stays 1500 B, because 1500 / 1024 is 1 and the KB
					// branch needs more than 1. fileSize is a float, so the label reads like
					// 3.0MB.
					if ((sizeNumUnit = (fileSizeNum / 1024) / 1024) != 0)
					{
						fileSize = sizeNumUnit;
						name = "MB";
					
					}
					else if ((sizeConverted = fileSizeNum / 1024) > 1)
					{
						fileSize = sizeConverted;
						name = "KB";
					}
					else // B
					{
						fileSize = fileSizeNum;
						name = "B";
					}
					
					String price = item.price;
					String genre = item.genre;
					String title = item.title;
					String type = item.type;
					StringBuffer newTitle = new StringBuffer();
					int titleWidth;

					// A title wider than 130 pixels in font 3 is rebuilt one character at a time
					// until the prefix reaches 130 pixels, and then "..." is appended.
					if ((titleWidth = BitmapFont.measureWidth(title,3)) > 130)//bitmapfont
					{					
						int charIndex = 0;
						for (int width = 0; width < 130; width = BitmapFont.measureWidth(newTitle.toString(),3))
						{
							newTitle.append(title.charAt(charIndex));
							charIndex++;
						}
						title = new StringBuffer(String.valueOf(newTitle.toString())).append("...").toString();
					}

					if (i == this.selectedIndex)
					{
						BitmapFont.drawText(title,7 + this.thumbnail.getWidth() + 5, this.rowY + 2,3,0,g,3);
						BitmapFont.drawText(price,205, this.rowY + 2,1,0,g,8);
						BitmapFont.drawText(new StringBuffer(String.valueOf(fileSize)).append(name).toString(), 235,this.rowTextY + 17,1,2,g,8);
						BitmapFont.drawText(genre,125,this.rowTextY + 17,3,2,g,4);
						BitmapFont.drawText(type,7 + this.thumbnail.getWidth() + 5,this.rowTextY + 17,3,0,g,4);
						
					}
					else
					{
						g.setColor(0, 0, 0);
						BitmapFont.drawText(title,(7 + this.thumbnail.getWidth() + 5),this.rowY + 2,3,0,g,5);
						BitmapFont.drawText(new StringBuffer(String.valueOf(fileSize)).append(name).toString(),240, this.rowTextY + 17,3,2,g,8);
						g.setColor(70, 70, 70);
						BitmapFont.drawText((item.genre),125, this.rowTextY + 17,3,2,g,6);
						BitmapFont.drawText(type,7 + this.thumbnail.getWidth() + 5,this.rowTextY + 17,3,0,g,4);
					}
					// The item's type picks the column of the tile drawn from row 0 of the logo
					// grid.
					int xSpriteIndex = CategoryScreen.iconIndexFor(type);
					g.drawImage(this.logoGrid.getTile(0,xSpriteIndex), 7, this.rowTextY, 0);
					g.drawImage(this.arrowImage, 198, this.rowTextY - 2, 0);
					CategoryScreen.instance.paintRating(g,i,item.rating);
					int y = this.selectedY;
					String s1 = ResourceManager.instance.translate("DOWNLOADNOW","Download now");
					String s2 = ResourceManager.instance.translate("VIEWDETAIL","View Detail");

					// The popup is anchored 10 pixels below selectedY. When the 60-pixel box would
					// pass screenHeight minus one row, both the box and the highlight move up by
					// rowHeight. For example, with screenHeight 320, rowHeight 40 and selectedY
					// 250, boxY is 260; 260 + 60 exceeds 280, so the box is drawn at 220.
					if (this.detailOpen) 
					{
						int y1 = y + 10;
						int optionHeight = 30;
						int height = 60;
						int boxY = y1;
						int detailBtnY = y1 + this.detailOption * optionHeight;
						if (boxY + height > this.screenHeight - this.rowHeight) // exceeds screen height
						{
							detailBtnY = detailBtnY - this.rowHeight;
							boxY = boxY - this.rowHeight;
						}
						g.setColor(0, 0, 0);
						g.fillRect(130, boxY, 96, height);
						g.setColor(48, 110, 231);
						g.fillRect(130, detailBtnY, 96, optionHeight);
						g.setColor(255, 255, 255);
						g.drawRect(130, boxY, 96, height);
						if (!ResourceManager.instance.chineseMode)
						{
							BitmapFont.drawText(s1,135, boxY + 10,3,0,g,3);
							BitmapFont.drawText(s2,140, boxY + 40,3,0,g,3);
						}
						else
						{
							g.setColor(255, 255, 255);
							g.drawString(s1, 135, boxY + 10, Graphics.LEFT|Graphics.TOP);
							g.drawString(s2, 140, boxY + 40, Graphics.LEFT|Graphics.TOP);
						}
					}
					g.translate(0, this.scrollOffset);
				}
			}
			else
			{
				// With no items, only the no-result message is drawn, centred on half the screen
				// width at y 50.
				if (!ResourceManager.instance.chineseMode)
				{
					BitmapFont.drawText(infoStrings[2],this.screenWidth >> 1,50,4,1,g,1);
				}
				else
				{
					g.setColor(255, 255, 255);
					int labelWidth = MainCanvas.instance.font.stringWidth(this.infoStrings[2]);
					g.drawString( this.infoStrings[2], (this.screenWidth >> 1) - labelWidth / 2, 50, Graphics.LEFT|Graphics.TOP);
				}
			}
		}
		// The bar image is drawn at every x from 0 to the width, so the copies overlap and fill
		// the strip.
		for (int x = 0; x < this.screenWidth; x++) g.drawImage(this.bottomBarImage, x, this.screenHeight - this.bottomBarImage.getHeight(), 0);
		if (!ResourceManager.instance.chineseMode)
		{
			BitmapFont.drawText(infoStrings[1], 10, (this.screenHeight - this.bottomBarImage.getHeight()) + 10,4,0,g,1);
			BitmapFont.drawText(infoStrings[0], this.screenWidth - 10, (this.screenHeight - this.bottomBarImage.getHeight()) + 10,4,2,g,1);
		}
		else
		{
			g.setColor(255, 255, 255);
			g.drawString(infoStrings[1], 10, (this.screenHeight - this.bottomBarImage.getHeight()) + 10, Graphics.LEFT|Graphics.TOP);
			int labelWidth = MainCanvas.instance.font.stringWidth(this.infoStrings[1]);
			
			// The label's measured width is subtracted so that the text ends 10 pixels from the
			// right edge.
			g.drawString(infoStrings[0], this.screenWidth - 10 - labelWidth, (this.screenHeight - this.bottomBarImage.getHeight()) + 10, Graphics.LEFT|Graphics.TOP);
		}
	}
	/**
	 * action is the game action and keyCode the raw key code; -6 and -7 are handled after the game
	 * actions, whether or not the popup is open.
	 */
	public final void keyPressed(int action, int keyCode)
	{
		if (!this.detailOpen) // if detailOpen == false
		{
			// For example, with 10 items and the last row painted at rowY 380, the step is 38
			// pixels, and wrapping up to the last row sets scrollOffset to 4 × 38 = 152.
			if (action == Canvas.UP)
			{
				this.selectedIndex--;
				if (this.selectedIndex < 0)
				{
					this.selectedIndex = this.itemCount - 1;
					// The wrap to the last row scrolls it into view as the sixth row.
					if (this.itemCount > 6) this.scrollOffset = (this.itemCount - 6) * (this.rowY / this.itemCount);
				}
				// Scrolling changes by rowY / itemCount, using the rowY left by the last paint,
				// which is the bottom row's position; it stops at the first row.
				if (this.itemCount - this.selectedIndex > 6 && this.scrollOffset > 0) this.scrollOffset -= this.rowY / this.itemCount;
			}
			if (action == Canvas.DOWN)
			{
				this.selectedIndex++;
				if (this.selectedIndex > this.itemCount - 1)
				{
					this.selectedIndex = 0;
					this.scrollOffset = 0;
				}
				// Moving down scrolls only from index 6 on, and no further than the last row;
				// wrapping to the top resets the scroll to zero.
				if (this.selectedIndex >= 6 && this.selectedIndex < this.itemCount
					&& this.scrollOffset < (this.itemCount - 6) * (this.rowY / this.itemCount)) this.scrollOffset += this.rowY / this.itemCount;
			}
		}
		else
		{
			// Inside the popup, UP and DOWN cycle detailOption between 0 and 1 and wrap at either
			// end.
			if (action == Canvas.UP)
			{
				this.detailOption--;
				if (this.detailOption < 0) this.detailOption = 1;						
			}
			if (action == Canvas.DOWN)
			{
				this.detailOption++;
				if (this.detailOption > 1) this.detailOption = 0;						
			}
			if (action == Canvas.FIRE)
			{
				// While the popup is open, UP and DOWN move only the popup option, so this is the
				// row that was highlighted when the popup opened.
				DownloadItem item = (DownloadItem)this.items.get(Integer.toString(this.selectedIndex));
				if (this.detailOption == 0)
				{
					try
					{
						// "Download now" hands the item's download address to platformRequest and then
						// ends the MIDlet.
						MainCanvas.instance.midlet.platformRequest(item.downloadUrl);
						MainCanvas.instance.midlet.destroyApp(true);
					} 
					catch (Exception e) {}
				}
				else
				{
					// View Detail passes the item's detail and download addresses to setPage and
					// sets screenState to 4.
					MainCanvas.instance.setPage(item.detailUrl, item.downloadUrl, true);
					MainCanvas.screenState = 4;
				}
			}
		}
		// This runs after the popup branch, so the FIRE that opens the popup does not also choose
		// an option; a FIRE inside the popup leaves it open.
		if (action == Canvas.FIRE && !this.detailOpen) this.detailOpen = true;
		// Key code -6 only closes the popup and resets its highlight to the first option. The
		// list, the selection and the scroll are kept.
		if (keyCode == -6)
		{
			this.detailOpen = false;
			this.detailOption = 0;
		}
		if (keyCode == -7) // back to the main screen
		{
			this.detailOpen = false;
			this.selectedIndex = 0;
			// Leaving clears the items, their count and the scroll.
			this.items.clear();
			this.itemCount = 0;
			this.scrollOffset = 0;
			MainCanvas.screenState = 2;
		}
		
	}
}
