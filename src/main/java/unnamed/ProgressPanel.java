/*
 * Paints a list of download entries, one row per entry, followed by a footer strip with a return
 * label. Rows come from entries keyed by the strings "1" up to its size. The row at selectedIndex
 * gets the active icon and different text modes from the other rows.
 */
package unnamed;

import app.cache.store.ResourceManager;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ProgressPanel {
   private Image activeIcon;
   private Image idleIcon;
   private int rowHeight;
   private int panelWidth;
   private int panelHeight;
   RecordStore store;
   Hashtable entries = new Hashtable();
   private String[] labels = new String[]{ResourceManager.instance.translate("return", "Return")};
   private Image footerIcon;
   int selectedIndex = 0;
   DownloadItem selected;

   public ProgressPanel(Image activeIcon, Image idleIcon, Image footerIcon) {
      this.activeIcon = activeIcon;
      this.panelWidth = MainCanvas.screenWidth;
      this.panelHeight = MainCanvas.screenHeight;
      this.idleIcon = idleIcon;
      // Rows are spaced by the active icon's height plus 5 pixels: row i starts at i * (rowHeight
      // + 5).
      this.rowHeight = this.activeIcon.getHeight();
      this.footerIcon = footerIcon;
   }

   public final void paint(Graphics g) {
       for (int i = 0; i < entries.size(); i++) {
         // Looks up by "1", "2" and so on, so the table must hold exactly those keys for every row
         // to draw.
         DownloadItem item = (DownloadItem) this.entries.get(String.valueOf(i + 1));
         // Integer division by 1024; a size of 3000 shows as 2.
         String mb = String.valueOf(item.size / 1024);
         if (i == this.selectedIndex) {
            g.drawImage(this.activeIcon, 5, i * this.rowHeight + i * 5, 0);
            BitmapFont.drawText(item.title, 7, i * this.rowHeight + i * 5, 3, 0, g, 3);
            BitmapFont.drawText(new StringBuffer(String.valueOf(mb)).append("MB").toString(), 7, i * this.rowHeight + i * 5 + 17, 3,
                  0, g, 4);
         } else {
            g.drawImage(this.idleIcon, 5, i * this.rowHeight + i * 5, 0);
            BitmapFont.drawText(item.title, 7, i * this.rowHeight + i * 5, 3, 0, g, 5);
            g.setColor(70, 70, 70);
            BitmapFont.drawText(new StringBuffer(String.valueOf(item.size)).toString(), 7, i * this.rowHeight + i * 5 + 17, 3, 0, g, 6);
         }
      }

      // Draws the footer image at every x from 0 to panelWidth - 1, tiling it one pixel at a time
      // across the bottom.
      for (int i = 0; i < this.panelWidth; i++) {
         g.drawImage(this.footerIcon, i, this.panelHeight - this.footerIcon.getHeight(), 0);
      }

      if (!ResourceManager.instance.chineseMode) {
         // Right-aligned so the label ends at panelWidth - 11, using size 4, which selects the
         // 13-pixel sheet.
         BitmapFont.drawText(this.labels[0], this.panelWidth - 10, this.panelHeight - this.footerIcon.getHeight() + 10, 4, 2, g, 1);
      } else {
         int width = MainCanvas.instance.font.stringWidth(this.labels[0]);
         g.setColor(255, 255, 255);
         g.drawString(this.labels[0], this.panelWidth - 10 - width, this.panelHeight - this.footerIcon.getHeight() + 10, 0);
      }
   }
}
