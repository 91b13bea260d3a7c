/*
 * Renders strings one glyph at a time by cutting cells out of fixed sheet images that the static
 * initializer loads once. drawText first sums per-character advance widths from charWidth to place
 * the run left, centered or right. Then, for each character, it finds the glyph's row and column
 * on a 14-wide sheet, sets a clip to that one cell trimmed to the view, and draws the whole sheet
 * shifted so only that cell shows. The view size is static state written by the constructor. The
 * mode given to drawText is kept in a static field that picks the width table, the first sheet
 * character and, for some sizes, the sheet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from glyph-sheet images. The size argument picks the cell size and the mode argument
 * picks the sheet and the width table. Each sheet holds 14 glyphs per row.
 */
public final class BitmapFont {
   private static int font9Width = 9;
   private static int font9Height = 9;
   private static int font10Width = 9;
   private static int font10Height = 9;
   private static int font11Width = 11;
   private static int font11Height = 11;
   private static int font12Width = 13;
   private static int font12Height = 13;
   /**
    * Static, so every instance shares one view size and the most recent constructor call wins;
    * drawText skips and clips glyphs against it.
    */
   private static int viewWidth;
   private static int viewHeight;
   /**
    * Set from the mode argument at the start of each drawText call and read for the rest of that
    * call.
    */
   private static int colorCode;
   private static Image white12Image;
   private static Image blue10Image;
   private static Image white11Image;
   private static Image grey11Image;
   private static Image blue11Image;
   private static Image darkGrey11Image;
   private static Image teal10Image;
   private static Image white9Image;

   static {
      // The loads run in order inside one try, so if one throws, that image and every image after
      // it stay null.
      try {
         white12Image = Image.createImage("/data/img/f_12_w.png");
         blue10Image = Image.createImage("/data/img/f_10_b.png");
         white11Image = Image.createImage("/data/img/f_11_w.png");
         grey11Image = Image.createImage("/data/img/f_11_g.png");
         blue11Image = Image.createImage("/data/img/f_11_b.png");
         darkGrey11Image = Image.createImage("/data/img/f_11_dg.png");
         teal10Image = Image.createImage("/data/img/f_10_t.png");
         white9Image = Image.createImage("/data/img/f_9_w.png");
      } catch (Exception e) {
      }
   }

   public BitmapFont(int width, int height) {
      viewWidth = width;
      viewHeight = height;
   }

   /**
    * Sums advances from the mode-3 table whatever mode the caller draws with; for "Hi", 'H' falls
    * to the default 7 and 'i' gives 5, so the result is 12.
    */
   public static int measureWidth(String s, int offset) {
      int width = 0;
      int length = s.length();

      for (int i = 0; i < length; i++) {
         width += charWidth(s.charAt(i), 3);
      }

      return width;
   }

   /**
    * align 0 starts at x, 1 centers on x, and any other value ends the run at x; y is the top of
    * the cells. size picks the cell (1 is 9 pixels, 2 is 10, 3 is 11, others 13), and mode picks
    * the widths and, for sizes 2 and 3, the sheet.
    */
   public static void drawText(String s, int x, int y, int size, int align, Graphics g, int mode) {
      int clipWidth = viewWidth;
      int clipHeight = viewHeight;
      int originX = 0;
      int originY = 0;
      int yMin = y;
      colorCode = mode;
      // Right alignment with 2 moves the run one more pixel left before the width is subtracted.
      if (align == 2) {
         --x;
      }

      int len = s.length();
      int textWidth = 0;

      for (int i = 0; i < len; i++) {
         textWidth += charWidth(s.charAt(i), colorCode);
      }

      int alignedX;
      if (align == 0) {
         alignedX = x;
      } else if (align == 1) {
         // Integer halving: a 21-pixel run centered on x = 100 starts at 100 - 10 = 90.
         alignedX = x - textWidth / 2;
      } else {
         alignedX = x - textWidth;
      }

      for (int i = 0; i < len; i++) {
         char ch = s.charAt(i);
         int ascii;
         // In mode 5 the sheet's first cell is one character code later than in other modes.
         if (colorCode == 5) {
            ascii = ch - 33;
         } else {
            ascii = ch - 32;
         }

         int charW = charWidth(s.charAt(i), colorCode);
         // glyph sheets hold 14 characters per row
         int rows = ascii / 14;
         int startX;
         // The clip origin cannot go left of or above the view, while alignedX and yMin keep the
         // true glyph position for the sheet offset.
         if (alignedX < 0) {
            startX = 0;
         } else {
            startX = alignedX;
         }

         int startY;
         if (yMin < 0) {
            startY = 0;
         } else {
            startY = yMin;
         }

         // A glyph starting at or past the right or bottom edge is not drawn, but the pen still
         // advances below.
         if (alignedX < viewWidth && yMin < viewHeight) {
            if (size == 1) {
               int drawWidth;
               // Width of the visible part: a glyph crossing the right edge keeps only viewWidth -
               // alignedX pixels, and one starting left of 0, say at -4 with a 9-pixel cell, keeps
               // 5.
               if (alignedX + font9Width > clipWidth + originX) {
                  drawWidth = clipWidth + originX - alignedX;
                  if (drawWidth > clipWidth) {
                     drawWidth = clipWidth;
                  }
               } else if (alignedX < originX) {
                  drawWidth = alignedX + font9Width;
               } else {
                  drawWidth = font9Width;
               }

               int drawHeight;
               if (yMin + font9Height > clipHeight + originY) {
                  drawHeight = clipHeight + originY - yMin;
                  if (drawHeight > clipHeight) {
                     drawHeight = clipHeight;
                  }
               } else if (yMin < originY) {
                  drawHeight = yMin + font9Height;
               } else {
                  drawHeight = font9Height;
               }

               // A zero or negative size means no part of the cell is visible, so the draw is
               // skipped.
               if (drawWidth > 0 && drawHeight > 0) {
                  g.setClip(startX, startY, drawWidth, drawHeight);
                  // Anchor 20 is TOP | LEFT. The sheet is shifted left by column times cell width
                  // and up by row times cell height so the wanted cell lands at alignedX, yMin;
                  // for 'A' at 9 pixels that is 45 left and 18 up.
                  g.drawImage(white9Image, alignedX - (ascii - rows * 14) * font9Width, yMin - font9Height * rows, 20);
               }
            } else if (size == 3) {
                int drawWidth;
                if (alignedX + font11Width > clipWidth + originX) {
                  drawWidth = clipWidth + originX - alignedX;
                  if (drawWidth > clipWidth) {
                     drawWidth = clipWidth;
                  }
               } else if (alignedX < originX) {
                  drawWidth = alignedX + font11Width;
               } else {
                  drawWidth = font11Width;
               }

               int drawHeight;
               if (yMin + font11Height > clipHeight + originY) {
                  drawHeight = clipHeight + originY - yMin;
                  if (drawHeight > clipHeight) {
                     drawHeight = clipHeight;
                  }
               } else if (yMin < originY) {
                  drawHeight = yMin + font11Height;
               } else {
                  drawHeight = font11Height;
               }

               if (drawWidth > 0 && drawHeight > 0) {
                  g.setClip(startX, startY, drawWidth, drawHeight);
                  switch(colorCode) {
                  case 3:
                     g.drawImage(
                        white11Image, alignedX - (ascii - rows * 14) * font11Width, yMin - font11Height * rows, 20
                     );
                     break;
                  case 4:
                     g.drawImage(
                        grey11Image, alignedX - (ascii - rows * 14) * font11Width, yMin - font11Height * rows, 20
                     );
                     break;
                  case 5:
                     g.drawImage(
                        blue11Image, alignedX - (ascii - rows * 14) * font11Width, yMin - font11Height * rows, 20
                     );
                     break;
                  case 6:
                     g.drawImage(
                        darkGrey11Image,
                        alignedX - (ascii - rows * 14) * font11Width,
                        yMin - font11Height * rows,
                        20
                     );
                  }
               }
            } else if (size == 2) {
                int drawWidth;
                if (alignedX + font10Width > clipWidth + originX) {
                  drawWidth = clipWidth + originX - alignedX;
                  if (drawWidth > clipWidth) {
                     drawWidth = clipWidth;
                  }
               } else if (alignedX < originX) {
                  drawWidth = alignedX + font10Width;
               } else {
                  drawWidth = font10Width;
               }

               int drawHeight;
               if (yMin + font10Height > clipHeight + originY) {
                  drawHeight = clipHeight + originY - yMin;
                  if (drawHeight > clipHeight) {
                     drawHeight = clipHeight;
                  }
               } else if (yMin < originY) {
                  drawHeight = yMin + font10Height;
               } else {
                  drawHeight = font10Height;
               }

               if (drawWidth > 0 && drawHeight > 0) {
                  g.setClip(startX, startY, drawWidth, drawHeight);
                  switch(colorCode) {
                  case 2:
                     g.drawImage(
                        blue10Image, alignedX - (ascii - rows * 14) * font10Width, yMin - font10Height * rows, 20
                     );
                     break;
                  case 7:
                     g.drawImage(
                        teal10Image, alignedX - (ascii - rows * 14) * font10Width, yMin - font10Height * rows, 20
                     );
                  }
               }
            } else {
                int drawWidth;
                if (alignedX + font12Width > clipWidth + originX) {
                  drawWidth = clipWidth + originX - alignedX;
                  if (drawWidth > clipWidth) {
                     drawWidth = clipWidth;
                  }
               } else if (alignedX < originX) {
                  drawWidth = alignedX + font12Width;
               } else {
                  drawWidth = font12Width;
               }

               int drawHeight;
               if (yMin + font12Height > clipHeight + originY) {
                  drawHeight = clipHeight + originY - yMin;
                  if (drawHeight > clipHeight) {
                     drawHeight = clipHeight;
                  }
               } else if (yMin < originY) {
                  drawHeight = yMin + font12Height;
               } else {
                  drawHeight = font12Height;
               }

               if (drawWidth > 0 && drawHeight > 0) {
                  g.setClip(startX, startY, drawWidth, drawHeight);
                  g.drawImage(
                     white12Image, alignedX - (ascii - rows * 14) * font12Width, yMin - font12Height * rows, 20
                  );
               }
            }
         }

         // The advance comes from the mode's width table, not the cell size, and it is the same
         // table used for the alignment sum.
         alignedX += charW;
      }

      // Leaves the clip as the full view, not whatever clip the caller had set before.
      g.setClip(0, 0, viewWidth, viewHeight);
   }

   /**
    * Returns the advance in pixels for ch. Modes 3 to 6 share one table, 1 has its own, 2 and 7
    * share the last, and every other mode uses the table after mode 1's.
    */
   private static int charWidth(char ch, int index) {
      if (index == 3 || index == 5 || index == 4 || index == 6) {
         // Lists are checked in order and the first match wins, so 's', which is in two lists,
         // gets 6.
         if ("@B$WVX".indexOf(ch) != -1) {
            return 9;
         }

         if ("IitvjlftF".indexOf(ch) != -1) {
            return 5;
         }

         if ("nguPrhcok1s46/".indexOf(ch) != -1) {
            return 6;
         }

         if ("wMs".indexOf(ch) != -1) {
            return 8;
         }

         return 7;
      }

      if (index != 2 && index != 7) {
         if (index == 1) {
            if ("gBCDGuX7!$^".indexOf(ch) != -1) {
               return 9;
            }

            if ("il ".indexOf(ch) != -1) {
               return 6;
            }

            if ("mv@wLMNOPQRSUXY".indexOf(ch) != -1) {
               return 10;
            }

            if ("WV".indexOf(ch) != -1) {
               return 11;
            }

            if ("rnseI1fS468".indexOf(ch) != -1) {
               return 7;
            }

            return 8;
         }

         if ("bpqrsBCDMGt460".indexOf(ch) != -1) {
            return 7;
         }

         if ("mvw!oLNPQUVWXY@#$".indexOf(ch) != -1) {
            return 8;
         }

         if ("X".indexOf(ch) != -1) {
            return 9;
         }

         // In this table, unlisted characters are 5 pixels, narrower than every listed width.
         return 5;
      }

      if ("iefhnjkoacprstI1 ".indexOf(ch) != -1) {
         return 5;
      }

      if ("kqFHSP2(".indexOf(ch) != -1) {
         return 6;
      }

      if ("MOQWV@XY".indexOf(ch) != -1) {
         return 8;
      }

      return 7;
   }
}
