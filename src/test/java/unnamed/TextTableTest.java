/*
 * Checks the bundled resources against the sizes and layout the game code relies on. table loads
 * all of /menu.bin, and entry uses TextRenderer.getOffset to cut one zero-terminated string from
 * it. The tests compare the offsets of neighbouring ids, each language's entries, and image sizes
 * divided by frame sizes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The text table /menu.bin and the images as the code reads them.
 */
public class TextTableTest
{
  private static byte[] table() throws Exception
  {
    InputStream stream = TextTableTest.class.getResourceAsStream("/menu.bin");
    // readFully fails if the resource is shorter than 20561 bytes, and the check after it fails if
    // it is longer, so the length must match exactly.
    byte[] bytes = new byte[20561];
    new DataInputStream(stream).readFully(bytes);
    assertEquals(-1, stream.read());
    return bytes;
  }

  /**
   * Returns the bytes of one string without its zero terminator; an entry that starts on a zero
   * gives an empty array.
   */
  private static byte[] entry(byte[] table, int index)
  {
    int offset = TextRenderer.getOffset(table, 0, index);
    int end = offset;
    while (table[end] != 0) {
      end++;
    }
    byte[] bytes = new byte[end - offset];
    System.arraycopy(table, offset, bytes, 0, bytes.length);
    return bytes;
  }

  @Test
  public void workAreasHaveTheSizesTheCodeWritesInto() throws Exception
  {
    byte[] table = table();
    int[] ids = { 13, 19, 27, 28, 29, 30, 34, 35, 36 };
    int[] sizes = { 10, 11, 15, 13, 13, 10, 3, 6, 6 };
    for (int i = 0; i < ids.length; i++) {
      int offset = TextRenderer.getOffset(table, 0, ids[i]);
      // The next id starts right after this string's bytes and its terminator, so the gap is the
      // writable size. For example, id 34 holds 3 bytes, so id 35 starts 4 bytes later.
      assertEquals(offset + sizes[i] + 1, TextRenderer.getOffset(table, 0, ids[i] + 1));
    }
    // The names are saved at an 11-byte stride from id 13.
    for (int player = 0; player < 4; player++) {
      int offset = TextRenderer.getOffset(table, 0, 13 + player);
      // Ids 13 to 16 therefore sit 11 bytes apart: 10 bytes plus a terminator.
      assertEquals(TextRenderer.getOffset(table, 0, 13) + 11 * player, offset);
      assertEquals(124, table[offset]);
    }
    assertEquals("250", new String(entry(table, 34), "ISO-8859-1"));
    assertEquals("000 kg", new String(entry(table, 35), "ISO-8859-1"));
    assertEquals("0:00.0", new String(entry(table, 36), "ISO-8859-1"));
    // Strings up to id 599 must begin before 19849, where the first font's metric bytes are read.
    assertTrue(TextRenderer.getOffset(table, 0, 599) < 19849);
  }

  @Test
  public void everyLanguageHasEveryTextTheScreensShow() throws Exception
  {
    byte[] table = table();
    int[] unused = { 78, 85, 86, 116, 120, 121, 138, 141, 142 };
    for (int level = 0; level < 5; level++) {
      for (int id = 41; id <= 151; id++) {
        boolean shown = true;
        for (int i = 0; i < unused.length; i++) {
          shown &= id != unused[i];
        }
        // 101, 123 and 140 are lines that only some languages show.
        if (shown && id != 101 && id != 123 && id != 140) {
          // Each language spans 112 consecutive ids, so language level's copy of id is at id + 112
          // * level.
          assertTrue("level " + level + " id " + id, entry(table, id + 112 * level).length > 0);
        }
      }
    }
  }

  @Test
  public void imagesHoldTheFramesTheCodeCutFromThem() throws Exception
  {
    Object[][] images = {
      { "/O20.png", 33, 45, 1 }, { "/S5a.png", 39, 68, 4 }, { "/S5b.png", 39, 68, 3 },
      { "/O24.png", 9, 29, 2 }, { "/O21.png", 128, 84, 1 }, { "/S4.png", 52, 39, 3 },
      { "/O25.png", 6, 6, 2 }, { "/O26.png", 7, 5, 1 }, { "/S3.png", 37, 30, 1 },
      { "/S10.png", 42, 46, 4 }, { "/S11.png", 18, 12, 16 }, { "/M16.png", 22, 14, 8 },
      { "/F2.png", 11, 15, 10 }, { "/M30.png", 6, 13, 3 }, { "/O23.png", 128, 42, 1 },
      { "/S8.png", 19, 53, 3 }, { "/F4.png", 11, 15, 10 } };
    for (int i = 0; i < images.length; i++) {
      BufferedImage image = ImageIO.read(TextTableTest.class.getResource((String)images[i][0]));
      // Integer division drops partial cells at the right and bottom edges, so only whole frames
      // are counted.
      int columns = image.getWidth() / ((Integer)images[i][1]).intValue();
      int rows = image.getHeight() / ((Integer)images[i][2]).intValue();
      assertTrue((String)images[i][0], columns * rows >= ((Integer)images[i][3]).intValue());
    }
    // A font image holds 35 cells a row, 7 rows, of the glyph size the table gives.
    byte[] table = table();
    String[] fonts = { "/F1.png", "/F8.png" };
    int[] metrics = { 19849, 20070 };
    for (int i = 0; i < 2; i++) {
      BufferedImage image = ImageIO.read(TextTableTest.class.getResource(fonts[i]));
      // The two bytes at each metric offset give glyph width, then height. A width of w makes the
      // image 35 * w pixels wide.
      assertArrayEquals(new int[] { 35 * table[metrics[i]], 7 * table[metrics[i] + 1] },
        new int[] { image.getWidth(), image.getHeight() });
    }
  }
}
