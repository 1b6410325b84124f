/*
 * Static helpers and shared state. Cell size, map offset and scroll feed Frog's pixel-to-cell
 * conversion. skipSpace, readString and readInt parse the blank-separated text resources, and
 * readSequence builds on them for LevelData. drawText, drawLabel and drawFontBar paint a bitmap
 * font through NutsCanvas.graphics, loading font images on first use, and textWidth follows
 * drawText's advance rule. playSound keeps at most one media Player, stopping and releasing it
 * before the next is made.
 */
package nuts;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Utils
{
   public static int ALIGN_LEFT = 0;
   public static int ALIGN_RIGHT = 1;
   public static int ALIGN_CENTER = 2;

   private static Player player = null;

   /**
    * Frog divides by these, so they must be non-zero before any sprite recomputes its cell.
    */
   public static int cellWidth = 0;
   public static int cellHeight = 0;

   public static int mapOffsetX = 0;
   public static int mapOffsetY = 0;

   public static int scrollX = 0;
   public static int scrollY = 0;

   public static Image font = null;
   public static Image fontCn = null;
   public static Image fontBold = null;
   public static Image rulesImage = null;
   public static Image creditsImage = null;

   /**
    * Advance per character code, indexed directly by the char value; textWidth and drawChar both
    * read it.
    */
   public static int[] glyphWidths =
   {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 4, 3, 0, 0, 0, 4, 4, 0,
      10, 10, 5, 5, 4, 5, 3, 0, 6, 5,
      6, 6, 6, 6, 6, 6, 6, 6, 3, 5,
      6, 5, 6, 6, 0, 6, 6, 6, 6, 6,
      6, 6, 6, 3, 6, 6, 5, 6, 6, 6,
      6, 6, 6, 6, 5, 6, 6, 6, 6, 6,
      6
   };

   /**
    * Source x of each glyph in font, indexed like glyphWidths; glyphs are 11 pixels high from
    * source y 0.
    */
   public static int[] glyphSources =
   {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 240, 0, 0, 0, 324, 330, 0,
      264, 276, 258, 318, 222, 228, 216, 0, 156, 162,
      168, 174, 180, 186, 192, 198, 204, 210, 288, 294,
      246, 294, 252, 234, 0, 0, 6, 12, 18, 24,
      30, 36, 42, 48, 54, 60, 66, 72, 78, 84,
      90, 96, 102, 108, 114, 120, 126, 132, 138, 144, 150
   };

   public static String imagePath = "/i/";
   public static String resourcePath = "/d/";
   public static String soundPath = "/s/";

   public static final void setScroll(int x, int y)
   {
      Utils.scrollX = x;
      Utils.scrollY = y;
   }

   /**
    * max must be positive. Calls in the same millisecond return the same result; a truncated clock
    * of 1234 gives 1234 % 5 = 4 for max 5.
    */
   public static final int randomInt(int max)
   {
      return Math.abs((int) System.currentTimeMillis()) % max;
   }

   public static final int readByte(InputStream stream)
   {
      try
      {
         return stream.read();
      }
      catch (IOException e)
      {
         return 0;
      }
   }

   /**
    * Low byte first: 52 then 18 give 52 + 18 × 256 = 4660.
    */
   public static final long readShort(InputStream stream)
   {
      try
      {
         return stream.read() + stream.read() * 256;
      }
      catch (IOException e)
      {
         return 0L;
      }
   }

   /**
    * Collects the bytes between two bytes of value 34, taking each byte's low 8 bits as one char.
    * If the first non-blank byte is not 34, it is consumed and an empty string is returned. The
    * closing 34 must be present.
    */
   public static final String readString(InputStream stream)
   {
      String result = "";

      if (skipSpace(stream) == 34)
      {
         for (int ch = Utils.readByte(stream); ch != 34; ch = Utils.readByte(stream))
            result = new StringBuffer().append(result).
               append((char) Utils.intToBytes(ch)[0]).toString();
      }

      return result;
   }

   /**
    * A minus anywhere flips the sign; the terminating space, CR or LF is consumed, and the end of
    * the stream also ends the number. "-12" gives 1, then 1*10+2 = 12, result -12.
    */
   public static final int readInt(InputStream stream)
   {
      int value = 0;
      int multiplier = 1;

      // skipSpace skips leading blanks, and an empty stream returns 0.
      int ch = skipSpace(stream);
      int sign = 1;
      while (ch != -1 && ch != 32 && Utils.intToBytes(ch)[0] != 10
         && Utils.intToBytes(ch)[0] != 13)
      {
         if (ch == 45)
         {
            sign = -1;
         }
         else
         {
            // Other bytes are not rejected: each adds its code minus 48, as a digit would.
            value = value * multiplier + (Utils.intToBytes(ch)[0] - 48);
            multiplier = 10;
         }
         ch = Utils.readByte(stream);
      }

      return sign * value;
   }

   /**
    * At end of stream -1 has low byte 255, which matches none of 32, 10 or 13, so the loop stops
    * and returns -1.
    */
   public static final int skipSpace(InputStream stream)
   {
      int ch;
      for (ch = Utils.readByte(stream);
         ch == 32 || Utils.intToBytes(ch)[0] == 10
         || Utils.intToBytes(ch)[0] == 13;
         ch = Utils.readByte(stream));

      return ch;
   }


   /**
    * Little-endian: 2573 (10 × 256 + 13) gives {13, 10, 0, 0}. The parsers use only byte 0.
    */
   public static final byte[] intToBytes(int value)
   {
      byte[] bytes = new byte[4];
      bytes[0] = (byte) (value & 255);
      bytes[1] = (byte) (value >> 8 & 255);
      bytes[2] = (byte) (value >> 16 & 255);
      bytes[3] = (byte) (value >> 24 & 255);
      return bytes;
   }

   /**
    * Expects a quoted name (dropped), a count, then a 1-based frame number and x and y deltas per
    * frame. "3 1 0 0 2 4 0 3 4 0" gives frames {0,1,2}, moveX {0,4,4} and moveY {0,0,0}. The name
    * must be present, because readString eats the first non-blank byte either way.
    */
   public static final FrameSequence readSequence(InputStream stream)
   {
      Utils.readString(stream);

      FrameSequence sequence = new FrameSequence();
      sequence.frameIndices = new int[Utils.readInt(stream)];
      sequence.moveX = new int[sequence.frameIndices.length];
      sequence.moveY = new int[sequence.frameIndices.length];

      for (int i = 0; i < sequence.frameIndices.length; i++)
      {
         sequence.frameIndices[i] = Utils.readInt(stream) - 1;
         sequence.moveX[i] = Utils.readInt(stream);
         sequence.moveY[i] = Utils.readInt(stream);
      }

      return sequence;
   }

   /**
    * Draws a full-width bar, then a 94×14 label from row rowIndex of fontCn (row 3 starts at
    * source y 42), placed 2 pixels up.
    */
   public static final void drawLabel(int x, int y, int rowIndex, int unused, int style)
   {
      if (fontCn == null)
         try
         {
            fontCn = Image.createImage(new StringBuffer().append(imagePath).append("fontCn").toString());
            fontBold = Image.createImage(new StringBuffer().append(imagePath).append("font_b").toString());
         }
      catch (IOException e)
      {
      }

      Utils.drawFontBar(x, y, 240, 16, style);

      NutsCanvas.graphics.drawRegion(fontCn, 0, 14 * rowIndex, 94, 14, 0, x, y - 2, 0);
   }

   public static final void drawLabel(int x, int y, String text, int unused, int style)
   {
      Utils.drawFontBar(x, y, 240, 16, style);
      Utils.drawText(x, y, text, ALIGN_LEFT, style);
   }

   /**
    * Right alignment shifts the start by the whole width and centre alignment by half. Each glyph
    * then advances by its width minus 1, the same rule textWidth sums. Two 6-wide glyphs centred
    * at 100 start at 95 and return 105.
    */
   public static final int drawText(int x, int y, String text, int align, int colorIndex)
   {
      if (font == null)
         try
         {
            font = Image.createImage(new StringBuffer().append(imagePath).append("font").toString());
            fontBold = Image.createImage(new StringBuffer().append(imagePath).append("font_b").toString());
         }
      catch (IOException e)
      {
      }

      int penX = x;

      if (align == ALIGN_CENTER)
         penX -= Utils.textWidth(text) / 2;

      if (align == ALIGN_RIGHT)
         penX -= Utils.textWidth(text);

      for (int i = 0; i < text.length(); i++)
         penX += Utils.drawChar(text.charAt(i), penX, y) - 1;

      return penX;
   }

   /**
    * Codes past the table count 5, matching the advance of the three 6-wide extra glyphs in
    * drawChar.
    */
   public static final int textWidth(String text)
   {
      int width = 0;

      for (int i = 0; i < text.length(); i++)
      {
         if (text.charAt(i) < Utils.glyphWidths.length)
            width += Utils.glyphWidths[text.charAt(i)] - 1;
         else
            width += 5;
      }

      return width;
   }

   /**
    * Clears mapWidth × mapHeight to black, draws the rules image 16 pixels down and returns 0; the
    * image loads on first use.
    */
   public static final int drawRules()
   {
      if (rulesImage == null)
         try
         {
            rulesImage = Image.createImage(new StringBuffer().append(imagePath).append("rules").toString());
         }
      catch (IOException e)
      {
      }

      NutsCanvas.graphics.setColor(0);
      NutsCanvas.graphics.fillRect(0, 0, LevelScene.mapWidth, LevelScene.mapHeight);

      NutsCanvas.graphics.drawImage(rulesImage, 0, 16, 0);

      return 0;
   }

   public static final int drawCredits()
   {
      if (creditsImage == null)
         try
         {
            creditsImage = Image.createImage(new StringBuffer().append(imagePath).append("credits").toString());
         }
      catch (IOException e)
      {
      }

      NutsCanvas.graphics.setColor(0);
      NutsCanvas.graphics.fillRect(0, 0, LevelScene.mapWidth, LevelScene.mapHeight);

      NutsCanvas.graphics.drawImage(creditsImage, 0, 16, 0);

      return 0;
   }

   /**
    * Nothing is drawn for style ≤ 0 or width ≤ 0. Tiles start at screen x 0, so a 240-wide screen
    * takes 240 / 64 + 1 = 4 tiles, covering 0 to 255.
    */
   public static final void drawFontBar(int x, int y, int width, int height, int style)
   {
      if (fontBold == null)
         try
         {
            fontBold = Image.createImage(new StringBuffer().append(imagePath).append("font_b").toString());
         }
      catch (IOException e)
      {
      }

      if (style <= 0 || width <= 0)
         return;

      int maxTiles = NutsCanvas.screenWidth / 64 + 1;

      for (int i = 0; i < maxTiles; i++)
      {
         // style 1 picks the strip at x 0, 2 the strip at x 64, and so on.
         NutsCanvas.graphics.drawRegion(fontBold, (style - 1) * 64, 0, 64, height,
            0, i * 64, y - 3, 0);
      }
   }

   /**
    * Returns the advance, and font must already be loaded, which drawText ensures. A space only
    * advances. Codes outside the table and not among the three listed draw nothing and return 0.
    */
   public static final int drawChar(int code, int x, int y)
   {
      if (code == 32)
         return Utils.glyphWidths[code];

      if (code < Utils.glyphSources.length)
      {
         NutsCanvas.graphics.drawRegion(font, Utils.glyphSources[code], 0,
            Utils.glyphWidths[code], 11, 0, x, y, 0);

         return Utils.glyphWidths[code];
      }

      if (code == 65476)
      {
         NutsCanvas.graphics.drawRegion(font, 300, 0, 6, 11, 0, x, y, 0);
         return 6;
      }
      else if (code == 65494)
      {
         NutsCanvas.graphics.drawRegion(font, 306, 0, 6, 11, 0, x, y, 0);
         return 6;
      }
      else if (code == 65500)
      {
         NutsCanvas.graphics.drawRegion(font, 312, 0, 6, 11, 0, x, y, 0);
         return 6;
      }

      return 0;
   }

   public static final void setSoftKeys(InputStream stream)
   {
      NutsCanvas.softKeyLeft = -21;
      NutsCanvas.softKeyRight = -22;
   }

   public static final void setForceRelease(InputStream stream)
   {
      if (stream != null)
         NutsCanvas.forceRelease = true;
   }

   /**
    * Plays nothing while volume or introDone is 0. The old player is released first, so only one
    * exists. A failed creation leaves player null and nothing starts.
    */
   public static final void playSound(InputStream stream, String type)
   {
      if (NutsCanvas.volume == 0 || NutsCanvas.introDone == 0)
         return;

      Utils.stopSound();
      Utils.createSound(stream, type);

      if (player == null)
         return;

      Utils.setVolume(NutsCanvas.volume);
      Utils.startSound();
   }

   /**
    * Releases in the order stop, deallocate, close. Nulling the field makes playSound build a
    * fresh player, and exceptions are ignored.
    */
   public static final void stopSound()
   {
      if (player == null)
         return;

      try
      {
         player.stop();
         player.deallocate();
         player.close();
         player = null;
      }
      catch (Exception e)
      {
      }
   }

   public static final void startSound()
   {
      try
      {
         player.start();
      }
      catch (Exception e)
      {
      }
   }

   /**
    * player is assigned only if createPlayer succeeds; failures in realize, deallocate or prefetch
    * are ignored.
    */
   public static final void createSound(InputStream stream, String type)
   {
      try
      {
         player = Manager.createPlayer(stream, type);
         player.realize();
         player.deallocate();
         player.prefetch();
      }
      catch (Exception e)
      {
      }
   }

   /**
    * Reads NutsCanvas.volume rather than level. A volume of 0 mutes, 1 to 9 map to (v + 1) × 10 (4
    * gives 50), and 10 or more leaves the level unchanged.
    */
   public static final void setVolume(int level)
   {
      if (player == null)
         return;

      VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");

      if (NutsCanvas.volume == 0)
      {
         volumeControl.setLevel(0);
         return;
      }
      if (NutsCanvas.volume < 10)
         volumeControl.setLevel((NutsCanvas.volume + 1) * 10);
   }
}
