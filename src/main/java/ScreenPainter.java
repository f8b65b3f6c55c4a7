/*
 * Wraps a MIDP Graphics for a screen of fixed size, adding null checks, per-call colors that
 * restore the previous color, text through a WrappedText font, and a resource loader. setGraphics
 * must be called before drawing; most methods do nothing while it is null. A font can be staged
 * with setPendingFont and activated later with applyPendingFont.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenPainter {
   public int width;
   public int height;
   /**
    * Half the width; the x used to center images and text.
    */
   public int centerX;
   private Graphics graphics;
   private WrappedText font = null;
   private WrappedText pendingFont = null;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   /**
    * When false, drawImageClipped leaves its own clip set after drawing; when true, it narrows the
    * caller's clip and then restores it.
    */
   private boolean clipping;

   public ScreenPainter(int width, int height) {
      this.graphics = null;
      font = null;
      this.pendingFont = null;
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = 0;
      this.clipHeight = 0;
      this.clipping = false;
      this.width = width;
      this.height = height;
      this.centerX = width / 2;
   }

   public final void setPendingFont(WrappedText pendingFont) {
      this.pendingFont = pendingFont;
   }

   public final void applyPendingFont() {
      this.font = this.pendingFont;
   }

   public final void setFont(WrappedText font) {
      this.font = font;
   }

   public final WrappedText getFont() {
      return this.font;
   }

   public final Graphics getGraphics() {
      return this.graphics;
   }

   public final void setGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   public final void setClipping(boolean clipping) {
      this.clipping = clipping;
   }

   // Draws the part of the image at (offsetX, offsetY) into the area at (x, y); skipped when the area is off screen.
   public final void drawImageClipped(Image image, int x, int y, int areaWidth, int areaHeight, int offsetX, int offsetY) {
      if(image != null && this.graphics != null) {
         boolean visible = x >= -areaWidth && x <= this.width + areaWidth && y >= -areaHeight && y <= this.height + areaHeight;
         if(!visible) {
            return;
         } else {
            if(!this.clipping) {
               this.graphics.setClip(x, y, areaWidth, areaHeight);
            } else {
               this.clipX = this.graphics.getClipX();
               this.clipY = this.graphics.getClipY();
               this.clipWidth = this.graphics.getClipWidth();
               this.clipHeight = this.graphics.getClipHeight();
               this.graphics.clipRect(x, y, areaWidth, areaHeight);
            }

            // MIDP reads anchor 0 as top left.
            this.graphics.drawImage(image, x - offsetX, y - offsetY, 0);
            if(this.clipping) {
               this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
               return;
            }
         }
      }

   }

   public final void drawImage(Image image, int x, int y) {
      if(image != null && this.graphics != null) {
         this.graphics.drawImage(image, x, y, 0);
      }
   }

   public final void drawImageCentered(Image image, int y) {
      if(image != null && this.graphics != null) {
         this.graphics.drawImage(image, this.centerX - image.getWidth() / 2, y, 0);
      }
   }

   public final void fillRect(int color, int x, int y, int w, int h) {
      if(this.graphics != null) {
         int previousColor = this.graphics.getColor();
         this.graphics.setColor(color);
         this.graphics.fillRect(x, y, w, h);
         this.graphics.setColor(previousColor);
      }
   }

   public final void drawRect(int color, int x, int y, int w, int h) {
      if(this.graphics != null) {
         int previousColor = this.graphics.getColor();
         this.graphics.setColor(color);
         this.graphics.drawRect(x, y, w, h);
         this.graphics.setColor(previousColor);
      }
   }

   public final void drawLine(int x1, int y1, int x2, int y2) {
      if(this.graphics != null) {
         this.graphics.drawLine(x1, y1, x2, y2);
      }
   }

   public final void drawColorLine(int x1, int y1, int x2, int y2, int color) {
      if(this.graphics != null) {
         int previousColor = this.graphics.getColor();
         this.graphics.setColor(color);
         this.graphics.drawLine(x1, y1, x2, y2);
         this.graphics.setColor(previousColor);
      }
   }

   // Draws a thick line whose color darkens by a fixed step towards both edges.
   public final void drawGradientBar(int x1, int y1, int x2, int y2, int color, int thickness, int fade) {
      // Uses graphics without a null check, so setGraphics must have been called.
      int previousColor = this.graphics.getColor();
      int red = color >> 16 & 255;
      int green = color >> 8 & 255;
      int blue = color & 255;
      // Example: thickness 6 and fade 60 give halfThickness 3 and step 20. Offsets 0, 1 and 2 on
      // each side use the color, then 20 darker, then 40 darker per channel, clamped at 0. Lines
      // shift only in x, and a thickness below 2 still draws one line.
      int halfThickness = Math.max(thickness / 2, 1);
      int step = fade / halfThickness;

      for(int offset = 0; offset < halfThickness; ++offset) {
         this.graphics.setColor(red, green, blue);
         red = MathUtil.clamp(red - step, 0, 255);
         green = MathUtil.clamp(green - step, 0, 255);
         blue = MathUtil.clamp(blue - step, 0, 255);
         this.graphics.drawLine(x1 - offset, y1, x2 - offset, y2);
         this.graphics.drawLine(x1 + offset, y1, x2 + offset, y2);
      }

      this.graphics.setColor(previousColor);
   }

   /**
    * No null check here either.
    */
   public final void setClip(int x, int y, int w, int h) {
      this.graphics.setClip(x, y, w, h);
   }

   public final void setColor(int color) {
      if(this.graphics != null) {
         this.graphics.setColor(color);
      }
   }

   public final void resetClip() {
      if(this.graphics != null) {
         this.graphics.setClip(0, 0, this.width, this.height);
      }
   }

   public final void drawString(String text, int x, int y, int anchor) {
      if(this.font != null) {
         if(text == null || text.length() == 0) {
            return;
         }

         // getBytes uses the platform default encoding, and the bytes are wrapped to the screen
         // width before drawing.
         byte[] bytes = text.getBytes();
         this.font.wrapLines(bytes, this.width);
         this.font.drawText(this.graphics, bytes, x, y, this.width, -1, 0, anchor);
      }
   }

   public final int drawBytes(byte[] text, int x, int y, int anchor) {
      // Returns 0 without a font, else the value from WrappedText.drawText.
      return this.font != null?this.font.drawText(this.graphics, text, x, y, -1, -1, 0, anchor):0;
   }

   public final int drawBytesCentered(byte[] text, int y) {
      return this.drawBytes(text, this.centerX, y, 1);
   }

   public final int getLineHeight() {
      return this.font != null?1 * this.font.getLineHeight():0;
   }

   public final int measureString(String text) {
      return this.font != null?this.font.stringWidth(text):0;
   }

   public final int measureBytes(byte[] text) {
      return this.font != null?this.font.maxLineWidth(text):0;
   }

   public final byte[] getStringBytes(String text) {
      return this.font != null?text.getBytes():null;
   }

   /**
    * Leaves width, height and centerX at 0 and graphics null.
    */
   public ScreenPainter() {
   }

   public static byte[] readResource(String path) throws IOException {
      InputStream stream;
      if((stream = ScreenPainter.class.getResourceAsStream(path)) == null) {
         throw new IOException("File: " + path + " not found!");
      } else {
         byte[] data;
         if(stream == null) {
            data = null;
         } else {
            // The buffer is sized from available(), and readFully fills it or throws EOFException
            // if the stream ends first.
            data = new byte[stream.available()];
            new DataInputStream(stream).readFully(data);
         }

         stream.close();
         return data;
      }
   }
}
