/*
 * Checks the drawing pieces by reading pixels and fields back on the emulator's event thread:
 * glyphs and line widths from TextRenderer, Sprite frames across images, and Balloon tables, menus
 * and text input. Images from cells paint each cell in its own colour, so a pixel that is read
 * back tells which cell landed there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules of text, sprites and the elements that the screens are built from, drawn by the
 * phone between the game's frames.
 */
public class DrawingTest
{
  /**
   * An image of columns x rows cells of the size, each filled with its own colour: 0x10 * cell
   * + 0x100000.
   */
  private static Image cells(int columns, int rows, int width, int height)
  {
    // A new mutable image starts white, so 0xFFFFFF marks pixels that nothing drew on.
    Image image = Image.createImage(columns * width, rows * height);
    Graphics graphics = image.getGraphics();
    for (int cell = 0; cell < columns * rows; cell++) {
      // Cell 0 is 0x100000 and cell 1 is 0x100010, so the base keeps every cell's colour off pure
      // white.
      graphics.setColor(0x100000 + 0x10 * cell);
      graphics.fillRect(cell % columns * width, cell / columns * height, width, height);
    }
    return image;
  }

  private static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // getRGB gives ARGB, so the mask drops the alpha before comparing with plain 0xRRGGBB colours.
    return rgb[0] & 0xFFFFFF;
  }

  private static Balloon rect(int red)
  {
    Balloon balloon = new Balloon();
    // The tests read this rectangle back as colour red << 16, so red sets its pixel colour.
    balloon.setRect(0, 0, 20, 10, red, 0, 0);
    return balloon;
  }

  @Test
  public void glyphCellsFollowTheBytesOfTheText() throws Exception
  {
    Phone.start();
    Phone.onEventThread(new Callable() {
      public Object call() throws Exception
      {
        // Font 1 is free: the game loads fonts 0 and 3.
        TextRenderer.loadFont(cells(35, 7, 4, 6), new byte[] { 4, 6 }, 0, 1);
        // 'A' lands at 10..13 x 20..25 and 'B' at 14..17; byte 10 then returns to x 10 one glyph
        // lower, so 'z' covers 10..13 x 26..31.
        byte[] text = "AB\nz".getBytes("ISO-8859-1");
        // The extra slot stays 0 and ends the text for drawText and stringWidth.
        byte[] buffer = new byte[text.length + 1];
        System.arraycopy(text, 0, buffer, 0, text.length);
        Image screen = Image.createImage(128, 128);
        TextRenderer.drawText(screen.getGraphics(), buffer, 0, 10, 20, 1,
          Graphics.LEFT | Graphics.TOP);
        assertEquals(0x100000 + 0x10 * ('A' - 32), pixel(screen, 11, 21));
        assertEquals(0x100000 + 0x10 * ('B' - 32), pixel(screen, 15, 25));
        assertEquals(0x100000 + 0x10 * ('z' - 32), pixel(screen, 12, 27));
        // x 18 lies past the two glyphs of the first line, so nothing is drawn there.
        assertEquals(0xFFFFFF, pixel(screen, 18, 21));
        TextRenderer.selectFont(1);
        // The widest line, "AB", has two glyphs of width 4: 2 * 4 = 8.
        assertEquals(8, TextRenderer.stringWidth(buffer, 0));
        return null;
      }
    });
  }

  @Test
  public void spriteFramesRunOnIntoTheSecondImage() throws Exception
  {
    Phone.start();
    Phone.onEventThread(new Callable() {
      public Object call()
      {
        Image screen = Image.createImage(128, 128);
        // The first image holds 2 x 2 = 4 frames and the second 3 x 1, so frame 5 is frame 1 of
        // the second image: cell 1, colour 0x100010, drawn into 40..44 x 50..54, with x 46 outside
        // that clip.
        Sprite sprite = new Sprite(new Image[] { cells(2, 2, 5, 5), cells(3, 1, 5, 5) }, 5, 5);
        sprite.setFrame(5);
        sprite.setPosition(40, 50);
        sprite.paint(screen.getGraphics());
        assertEquals(0x100010, pixel(screen, 42, 52));
        assertEquals(0xFFFFFF, pixel(screen, 46, 52));
        // An image that failed to load draws nothing.
        new Sprite((Image)null, 5, 5).paint(screen.getGraphics());
        return null;
      }
    });
  }

  @Test
  public void tableCentresColumnsAndScrollsRowsThatDoNotFit() throws Exception
  {
    Phone.start();
    Phone.onEventThread(new Callable() {
      public Object call()
      {
        Balloon table = new Balloon();
        table.setTable(-1, -1, 128, 32, 16);
        Vector centred = new Vector();
        Vector left = new Vector();
        for (int row = 0; row < 3; row++) {
          centred.addElement(rect(100 + row));
          left.addElement(rect(200 + row));
        }
        table.addColumn(centred, 0, true);
        table.addColumn(left, 20, false);
        table.setHorizontalRange(0, 128);
        table.setVerticalRange(0, 128);
        Balloon screen = new Balloon();
        screen.makeContainer();
        screen.add(table);
        // The cells span -10..40 from the reference point, two rows of 16 show: 39..89, 48..80.
        assertEquals(48, table.getTop());
        Image image = Image.createImage(128, 128);
        screen.paint(image.getGraphics());
        // Row 0 fills 48..63 and row 1 fills 64..79, so x 40 falls in the centred column and x 88
        // in the left-aligned one, while y 84 lies below the two rows that fit.
        assertEquals(100 << 16, pixel(image, 40, 52));
        assertEquals(201 << 16, pixel(image, 88, 70));
        assertEquals(0xFFFFFF, pixel(image, 40, 84));
        Balloon.pointerPressed(0, 1);
        Balloon.pointerPressed(0, 1);
        screen.paint(image.getGraphics());
        // After the two presses, row 102 fills the second visible row, 64..79, so the rows have
        // moved up by one.
        assertEquals(102 << 16, pixel(image, 40, 68));
        return null;
      }
    });
  }

  @Test
  public void menuKeepsTheSelectionInViewAndAnsweredKeys() throws Exception
  {
    Phone.start();
    Phone.onEventThread(new Callable() {
      public Object call()
      {
        Vector items = new Vector();
        for (int i = 0; i < 5; i++) {
          items.addElement(rect(i));
        }
        Balloon menu = new Balloon();
        menu.setMenu(items, 10, 10, 16, 32, true);
        Balloon screen = new Balloon();
        screen.makeContainer();
        screen.add(menu);
        menu.setSelectedIndex(3);
        assertEquals(2, menu.scrollIndex);
        Balloon.pointerPressed(0, 1);
        Balloon.pointerPressed(0, 1);
        assertEquals(0, menu.getSelectedIndex());
        assertEquals(0, menu.scrollIndex);
        // The container answers key 2 while its menu is enabled, and does not answer 65536.
        assertTrue(screen.consumeKey(2));
        assertFalse(screen.consumeKey(65536));
        menu.setEnabled(false);
        assertFalse(screen.consumeKey(2));
        return null;
      }
    });
  }

  @Test
  public void aTappedLetterIsFixedAfterASecondAndNamesStopAtTheirLength() throws Exception
  {
    Phone.start();
    final byte[] name = new byte[4];
    final Balloon input = new Balloon();
    Phone.onEventThread(new Callable() {
      public Object call()
      {
        input.setTextInput(3, name, 0, 3, 52, 3, 42, 0, 0);
        input.consumeKey(64);
        input.consumeKey(64);
        return null;
      }
    });
    // Sleeping off the event thread lets more than a second pass after the two taps, so animate
    // can fix the letter they chose.
    Thread.sleep(1200);
    Phone.onEventThread(new Callable() {
      public Object call() throws Exception
      {
        input.animate();
        input.consumeKey(64);
        // 128 starts a new letter after the A, and 256 would be a fourth letter in a name of
        // three, so only "BAD" is written and byte 3 stays 0.
        input.consumeKey(128);
        input.consumeKey(256);
        assertEquals("BAD", new String(name, 0, 3, "ISO-8859-1"));
        assertEquals(0, name[3]);
        return null;
      }
    });
  }
}
