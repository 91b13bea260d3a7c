package unnamed;

import app.cache.store.ConnectionCloser;
import app.cache.store.ResourceManager;
import app.cache.store.StylezMainMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu holds the item list built from a DataNode tree and draws the label popup; the
 * constructor also stores itself in the static instance.
 */
public class Menu {
   private int screenWidth;
   private int screenHeight;
   public static Menu instance;
   private String[] extras;
   private DataNode current;
   StylezMainMidlet midlet;
   Image selectedBg;
   Image itemBg;
   Image[] icons;
   String[] itemDetails;
   String[] itemTitles;
   int top = 40;
   int selectedIndex = 0;
   boolean popupOpen = false;
   int popupIndex = 0;
   String[] labels;

   public Menu(Image selectedBackground, Image itemBackground, int itemHeight, DataNode dataRoot, String[] labels,
                String[] extras, StylezMainMidlet creator) {
      this.screenWidth = MainCanvas.screenWidth;
      this.screenHeight = MainCanvas.screenHeight;
      this.top = 40;
      this.selectedBg = selectedBackground;
      this.itemBg = itemBackground;
      instance = this;
      // loadItems runs before labels and extras are assigned, so it must not depend on them.
      this.loadItems(dataRoot);
      this.labels = labels;
      this.extras = extras;
      this.midlet = creator;
   }

   /**
    * Each child of dataRoot must have a "type" node that resolves to a node with ".desc" and
    * ".title" children, and the ".title" node supplies both the title text and the icon. current
    * is reused as a cursor, so after this call it points at the last item's ".title" node.
    */
   private void loadItems(DataNode dataRoot) {
      int count = dataRoot.childCount();
      this.itemDetails = new String[count];
      this.itemTitles = new String[count];
      this.icons = new Image[count];
      int index = 0;

      for (int i = 0; i < dataRoot.childCount(); i++) {
         this.current = dataRoot.getChildAt(i).getChild("type");
         this.current = this.current.resolve();
         this.itemDetails[index] = this.current.getChild(".desc").tag;
         this.current = this.current.getChild(".title");
         this.itemTitles[index] = this.current.tag;
         this.icons[index] = this.current.getImage();
         index++;
      }
   }

   /**
    * Draws only when open is true, as a half-width black box of 20-pixel rows above a 40-pixel
    * bottom strip. With 3 labels on a 320-pixel screen, y = 320 - 40 - 60 = 220 and the box is 80
    * tall, ending at 300.
    */
   public final void draw(Graphics g, boolean open, int index) {
      if (open) {
         int width = this.screenWidth >> 1;
         int y = this.screenHeight - 40 - 20 * this.labels.length;
         g.setColor(0, 0, 0);
         g.fillRect(0, y, width, 20 * (this.labels.length + 1));
         g.setColor(255, 255, 255);
         g.drawRect(0, y, width, 20 * (this.labels.length + 1));
         g.setColor(48, 110, 231);
         g.fillRect(0, y + index * 20, width, 20);

         for (int i = 0; i < this.labels.length; i++) {
            // In Chinese mode the bitmap glyphs cannot render the labels, so the system font is
            // used without the 8-pixel baseline shift.
            if (!ResourceManager.instance.chineseMode) {
               BitmapFont.drawText(this.labels[i], 5, y + 8 + i * 20, 4, 0, g, 1);
            } else {
               g.setColor(255, 255, 255);
               g.drawString(this.labels[i], 5, y + i * 20, 0);
            }
         }
      }
   }

   public Menu() {
   }

   /**
    * A null input gives an empty array, and "" gives one empty element. "a,b" gives "a" and "b",
    * "a,,b" gives "a", "" and "b", and "a,b," also gives "a" and "b", because the loop stops once
    * count reaches the string length.
    */
   public static String[] split(String s, char delimiter) {
      Vector vector = new Vector();
      if (s != null) {
         int delimiterIndex = -1;
         int count = -1;

         do {
            if ((count = s.indexOf(delimiter, count)) >= 0) {
               vector.addElement(s.substring(delimiterIndex + 1, count));
               delimiterIndex = count;
               count++;
            } else {
               vector.addElement(s.substring(delimiterIndex + 1));
            }
         } while (count != -1 && count < s.length());
      }

      String[] result = new String[vector.size()];
      vector.copyInto(result);
      return result;
   }

   /**
    * A line ends at LF (10) and every CR (13) is dropped, so CRLF and LF input read alike. At end
    * of stream the partial line is still returned and reader.closed is set, so callers must check
    * closed rather than an empty result.
    */
   public static String readLine(ConnectionCloser reader) throws IOException {
      StringBuffer buffer = new StringBuffer();

      int read;
      while ((read = reader.stream.read()) != -1 && read != 10) {
         if (read != 13) {
            buffer.append((char) read);
         }
      }

      reader.closed = read == -1;
      return buffer.toString();
   }

   /**
    * Two hex digits make one byte, high nibble first. For example, "1F" gives (1 << 4) + 15 = 31,
    * and "ff" gives (byte) 255 = -1.
    */
   public static byte[] hexToBytes(String hex) {
      int hexLength;
      byte[] result = new byte[(hexLength = hex.length()) / 2];

      for (int i = 0; i < hexLength; i += 2) {
         result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
      }

      return result;
   }

   /**
    * A null array gives null. Masking with 240 and 15 splits each byte into unsigned nibbles, so
    * -1 becomes "FF" rather than a negative index.
    */
   public static String bytesToHex(byte[] data) {
      if (data == null) {
         return null;
      } else {
         StringBuffer buffer = new StringBuffer(2 * data.length);

         for (int i = 0; i < data.length; i++) {
            buffer.append("0123456789ABCDEF".charAt((data[i] & 240) >> 4)).append("0123456789ABCDEF".charAt(data[i] & 15));
         }

         return buffer.toString();
      }
   }
}
