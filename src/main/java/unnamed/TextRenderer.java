package unnamed;

import humagade.OlympicsIndoor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static helpers for the text buffer and the bitmap fonts. Texts are 0-ended ISO-8859-1 bytes, and
 * byte 10 starts a new line. A font is a grid of equal cells: the glyph of byte b is cell b - 32,
 * fontSize cells to a row.
 */
public class TextRenderer
{
  public static GameCanvas canvas;
  public static Random random = new Random();

  private static int fontSize = 1;
  private static int currentFont = 0;
  private static Image[] fontImages = new Image[4];
  private static int[] glyphWidths = new int[4];
  private static int[] glyphHeights = new int[4];

  public static void setCanvas(GameCanvas gameCanvas)
  {
    canvas = gameCanvas;
  }

  public static MIDlet getMidlet()
  {
    return OlympicsIndoor.instance;
  }

  /**
   * The number of glyph cells in one row of a font image.
   */
  public static void setFontSize(int cellsPerRow)
  {
    fontSize = cellsPerRow;
  }

  public static void renderFrame(Graphics graphics, int x, int y, int width, int height)
  {
    graphics.setClip(x, y, width, height);
  }

  /**
   * Reads the resource into the buffer. With fully, reads until the buffer is full or the
   * resource ends; otherwise a single read.
   */
  public static void loadResource(String path, byte[] buffer, boolean fully)
  {
    InputStream stream = TextRenderer.class.getResourceAsStream(path);
    if (stream == null) {
      return;
    }
    try {
      int total = 0;
      int count;
      do {
        count = stream.read(buffer, total, buffer.length - total);
        if (count > 0) {
          total += count;
        }
      } while (fully && count > 0 && total < buffer.length);
    }
    catch (IOException e) {
    }
    finally {
      try {
        stream.close();
      }
      catch (IOException e) {
      }
    }
  }

  /**
   * The glyph width and height are the two bytes at offset.
   */
  public static void loadFont(Image image, byte[] data, int offset, int font)
  {
    fontImages[font] = image;
    glyphWidths[font] = data[offset] & 0xFF;
    glyphHeights[font] = data[offset + 1] & 0xFF;
  }

  /**
   * The table at base holds one short per text id.
   */
  public static int getOffset(byte[] buffer, int base, int id)
  {
    return readShort(buffer, base + 2 * id) & 0xFFFF;
  }

  public static byte readByte(byte[] buffer, int offset)
  {
    return buffer[offset];
  }

  public static short readShort(byte[] buffer, int offset)
  {
    return (short)((buffer[offset] & 0xFF) << 8 | buffer[offset + 1] & 0xFF);
  }

  public static void writeShort(byte[] buffer, int offset, short value)
  {
    buffer[offset] = (byte)(value >> 8);
    buffer[offset + 1] = (byte)value;
  }

  /**
   * The font that stringWidth measures.
   */
  public static void selectFont(int font)
  {
    currentFont = font;
  }

  public static int getFontHeight(int font)
  {
    return glyphHeights[font];
  }

  public static int getFontWidth(int font)
  {
    return glyphWidths[font];
  }

  /**
   * The width of the widest line of the text at offset, in the selected font.
   */
  public static int stringWidth(byte[] buffer, int offset)
  {
    int widest = 0;
    int length = 0;
    for (int i = offset; i < buffer.length && buffer[i] != 0; i++) {
      if (buffer[i] == 10) {
        length = 0;
      }
      else {
        length++;
        widest = Math.max(widest, length);
      }
    }
    return widest * glyphWidths[currentFont];
  }

  /**
   * Draws the text at offset up to its 0 byte, with its top left corner at x, y.
   */
  public static void drawText(Graphics graphics, byte[] buffer, int offset, int x, int y,
    int font, int anchor)
  {
    int lineX = x;
    for (int i = offset; i < buffer.length && buffer[i] != 0; i++) {
      int code = buffer[i] & 0xFF;
      if (code == 10) {
        lineX = x;
        y += glyphHeights[font];
      }
      else {
        drawGlyph(graphics, code, lineX, y, font);
        lineX += glyphWidths[font];
      }
    }
  }

  public static void drawGlyph(Graphics graphics, int code, int x, int y, int font)
  {
    Image image = fontImages[font];
    int cell = code - 32;
    if (image == null || cell < 0) {
      return;
    }
    int width = glyphWidths[font];
    int height = glyphHeights[font];
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.clipRect(x, y, width, height);
    graphics.drawImage(image, x - cell % fontSize * width, y - cell / fontSize * height,
      Graphics.LEFT | Graphics.TOP);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
