package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from glyph-sheet images. The color argument picks the cell size and the mode argument
 * picks the sheet and the width table. Each sheet holds 14 glyphs per row.
 */
public final class BitmapFont {
   private static int blueWidth = 9;
   private static int blueHeight = 9;
   private static int redWidth = 9;
   private static int redHeight = 9;
   private static int greenWidth = 11;
   private static int greenHeight = 11;
   private static int blackWidth = 13;
   private static int blackHeight = 13;
   private static int viewWidth;
   private static int viewHeight;
   private static int colorCode;
   private static Image blackImage;
   private static Image redImage;
   private static Image whiteImage;
   private static Image greyImage;
   private static Image blueImage;
   private static Image darkGreyImage;
   private static Image tealImage;
   private static Image smallWhiteImage;

   static {
      try {
         blackImage = Image.createImage("/data/img/f_12_w.png");
         redImage = Image.createImage("/data/img/f_10_b.png");
         whiteImage = Image.createImage("/data/img/f_11_w.png");
         greyImage = Image.createImage("/data/img/f_11_g.png");
         blueImage = Image.createImage("/data/img/f_11_b.png");
         darkGreyImage = Image.createImage("/data/img/f_11_dg.png");
         tealImage = Image.createImage("/data/img/f_10_t.png");
         smallWhiteImage = Image.createImage("/data/img/f_9_w.png");
      } catch (Exception e) {
      }
   }

   /**
    * Sets the static view size that every drawText call clips to. Until an instance is created,
    * the size is 0 and drawText draws nothing.
    */
   public BitmapFont(int width, int height) {
      viewWidth = width;
      viewHeight = height;
   }

   /**
    * The offset argument is unused; widths always come from table 3.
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
    * Each glyph is drawn by clipping to one cell and offsetting the whole sheet so the wanted cell
    * lands at (alignedX, yMin).
    */
   public static void drawText(String s, int x, int y, int color, int align, Graphics g, int mode) {
      int clipWidth = viewWidth;
      int clipHeight = viewHeight;
      int originX = 0;
      int originY = 0;
      int alignment = align;
      int colorIndex = color;
      int yMin = y;
      colorCode = mode;
      // Right alignment (2) moves the anchor left by one pixel, so text ends just before x.
      if (alignment == 2) {
         --x;
      }

      int len = s.length();
      int textWidth = 0;

      for (int i = 0; i < len; i++) {
         textWidth += charWidth(s.charAt(i), colorCode);
      }

      int alignedX;
      // Align 0 is left, 1 is centered and any other value is right.
      if (alignment == 0) {
         alignedX = x;
      } else if (alignment == 1) {
         alignedX = x - textWidth / 2;
      } else {
         alignedX = x - textWidth;
      }

      for (int i = 0; i < len; i++) {
         char ch = s.charAt(i);
         int ascii;
         // Mode 5's sheet starts one character later than the others.
         if (colorCode == 5) {
            ascii = ch - 33;
         } else {
            ascii = ch - 32;
         }

         int charW = charWidth(s.charAt(i), colorCode);
         // glyph sheets hold 14 characters per row
         int rows = ascii / 14;
         int startX;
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

         // Glyphs starting past the view are skipped, but the pen still advances.
         if (alignedX < viewWidth && yMin < viewHeight) {
            if (colorIndex == 1) {
               int drawWidth;
               if (alignedX + blueWidth > clipWidth + originX) {
                  drawWidth = clipWidth + originX - alignedX;
                  if (drawWidth > clipWidth) {
                     drawWidth = clipWidth;
                  }
               } else if (alignedX < originX) {
                  drawWidth = alignedX + blueWidth;
               } else {
                  drawWidth = blueWidth;
               }

               int drawHeight;
               if (yMin + blueHeight > clipHeight + originY) {
                  drawHeight = clipHeight + originY - yMin;
                  if (drawHeight > clipHeight) {
                     drawHeight = clipHeight;
                  }
               } else if (yMin < originY) {
                  drawHeight = yMin + blueHeight;
               } else {
                  drawHeight = blueHeight;
               }

               if (drawWidth > 0 && drawHeight > 0) {
                  g.setClip(startX, startY, drawWidth, drawHeight);
                  // Anchor 20 is TOP|LEFT.
                  g.drawImage(smallWhiteImage, alignedX - (ascii - rows * 14) * blueWidth, yMin - blueHeight * rows, 20);
               }
            } else if (colorIndex == 3) {
                int drawWidth;
                if (alignedX + greenWidth > clipWidth + originX) {
                  drawWidth = clipWidth + originX - alignedX;
                  if (drawWidth > clipWidth) {
                     drawWidth = clipWidth;
                  }
               } else if (alignedX < originX) {
                  drawWidth = alignedX + greenWidth;
               } else {
                  drawWidth = greenWidth;
               }

               int drawHeight;
               if (yMin + greenHeight > clipHeight + originY) {
                  drawHeight = clipHeight + originY - yMin;
                  if (drawHeight > clipHeight) {
                     drawHeight = clipHeight;
                  }
               } else if (yMin < originY) {
                  drawHeight = yMin + greenHeight;
               } else {
                  drawHeight = greenHeight;
               }

               if (drawWidth > 0 && drawHeight > 0) {
                  g.setClip(startX, startY, drawWidth, drawHeight);
                  // A colorCode other than 3 to 6 draws nothing here, but the text still advances.
                  switch(colorCode) {
                  case 3:
                     g.drawImage(
                        whiteImage, alignedX - (ascii - rows * 14) * greenWidth, yMin - greenHeight * rows, 20
                     );
                     break;
                  case 4:
                     g.drawImage(
                        greyImage, alignedX - (ascii - rows * 14) * greenWidth, yMin - greenHeight * rows, 20
                     );
                     break;
                  case 5:
                     g.drawImage(
                        blueImage, alignedX - (ascii - rows * 14) * greenWidth, yMin - greenHeight * rows, 20
                     );
                     break;
                  case 6:
                     g.drawImage(
                        darkGreyImage,
                        alignedX - (ascii - rows * 14) * greenWidth,
                        yMin - greenHeight * rows,
                        20
                     );
                  }
               }
            } else if (colorIndex == 2) {
                int drawWidth;
                if (alignedX + redWidth > clipWidth + originX) {
                  drawWidth = clipWidth + originX - alignedX;
                  if (drawWidth > clipWidth) {
                     drawWidth = clipWidth;
                  }
               } else if (alignedX < originX) {
                  drawWidth = alignedX + redWidth;
               } else {
                  drawWidth = redWidth;
               }

               int drawHeight;
               if (yMin + redHeight > clipHeight + originY) {
                  drawHeight = clipHeight + originY - yMin;
                  if (drawHeight > clipHeight) {
                     drawHeight = clipHeight;
                  }
               } else if (yMin < originY) {
                  drawHeight = yMin + redHeight;
               } else {
                  drawHeight = redHeight;
               }

               if (drawWidth > 0 && drawHeight > 0) {
                  g.setClip(startX, startY, drawWidth, drawHeight);
                  switch(colorCode) {
                  case 2:
                     g.drawImage(
                        redImage, alignedX - (ascii - rows * 14) * redWidth, yMin - redHeight * rows, 20
                     );
                     break;
                  case 7:
                     g.drawImage(
                        tealImage, alignedX - (ascii - rows * 14) * redWidth, yMin - redHeight * rows, 20
                     );
                  }
               }
            } else {
                int drawWidth;
                if (alignedX + blackWidth > clipWidth + originX) {
                  drawWidth = clipWidth + originX - alignedX;
                  if (drawWidth > clipWidth) {
                     drawWidth = clipWidth;
                  }
               } else if (alignedX < originX) {
                  drawWidth = alignedX + blackWidth;
               } else {
                  drawWidth = blackWidth;
               }

               int drawHeight;
               if (yMin + blackHeight > clipHeight + originY) {
                  drawHeight = clipHeight + originY - yMin;
                  if (drawHeight > clipHeight) {
                     drawHeight = clipHeight;
                  }
               } else if (yMin < originY) {
                  drawHeight = yMin + blackHeight;
               } else {
                  drawHeight = blackHeight;
               }

               if (drawWidth > 0 && drawHeight > 0) {
                  g.setClip(startX, startY, drawWidth, drawHeight);
                  g.drawImage(
                     blackImage, alignedX - (ascii - rows * 14) * blackWidth, yMin - blackHeight * rows, 20
                  );
               }
            }
         }

         // The pen advances by the table width, not the cell width, so narrow glyphs overlap their
         // cells.
         alignedX += charW;
      }

      // Any clip the caller set is replaced by the full view.
      g.setClip(0, 0, viewWidth, viewHeight);
   }

   /**
    * Modes 3 to 6 share one table, modes 2 and 7 share another, mode 1 has its own, and all other
    * modes use the fallback table. A character listed twice takes the first match, so 's' is 6 in
    * the first table.
    */
   private static int charWidth(char ch, int index) {
      if (index == 3 || index == 5 || index == 4 || index == 6) {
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
