/*
 * Drives the menus through Phone's key presses and checks the states and the texts read from the
 * game's text buffer; each test starts with mainMenu, or with singleEvent, which itself goes
 * through mainMenu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The menu screens of one run of the game, played through the phone's keys.
 */
public class MenuTest
{
  @Test
  public void recordsShowTheDefaultRecords() throws Exception
  {
    IndoorGameScreen game = Phone.mainMenu();
    Phone.pressAction(Canvas.DOWN, 2);
    Phone.fire();
    Phone.waitForState(game, 5, 2000);
    assertEquals("265", Phone.text(19));
    assertEquals("4033", Phone.text(20));
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(game, 4, 2000);
  }

  @Test
  public void rulesScrollAndGoBack() throws Exception
  {
    IndoorGameScreen game = Phone.mainMenu();
    Phone.pressAction(Canvas.UP, 2);
    Phone.fire();
    Phone.waitForState(game, 18, 2000);
    Phone.fire();
    Phone.waitForState(game, 19, 2000);
    int[] before = Phone.screen();
    Phone.pressAction(Canvas.DOWN, 3);
    Thread.sleep(100);
    // The 100 ms sleep gives the canvas time to draw a frame after scrolling, before the two
    // screens are compared.
    assertFalse(Arrays.equals(before, Phone.screen()));
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(game, 18, 2000);
  }

  @Test
  public void nameIsTypedByMultiTapAndDeleted() throws Exception
  {
    IndoorGameScreen game = Phone.mainMenu();
    Phone.fire();
    Phone.waitForState(game, 7, 2000);
    Phone.fire();
    Phone.waitForState(game, 8, 2000);
    Phone.press('5', '5', '5', '2', '2', '*', '2', '6');
    // Three 5s give L and two 2s give B, which '*' deletes before 2 and 6 add A and M.
    assertEquals("LAM", Phone.text(13));
    Phone.press('*', '*', '*', Phone.RIGHT_SOFT);
    Thread.sleep(100);
    // Once three '*' presses have emptied the name, the right soft key is refused and state 8
    // stays.
    assertEquals(8, Phone.state(game));
    Phone.press('2', '0', '2', '2', Phone.RIGHT_SOFT);
    Phone.waitForState(game, 9, 2000);
    // 2, then 0, then two 2s give A, a space and B.
    assertEquals("A B", Phone.text(13));
  }

  @Test
  public void weightIsSetBetween231And270() throws Exception
  {
    IndoorGameScreen game = Phone.singleEvent(1);
    Phone.fire();
    Phone.waitForState(game, 13, 2000);
    assertEquals("250", Phone.text(34));
    Phone.pressAction(Canvas.DOWN, 25);
    // 25 presses down from 250 would reach 225 but stop at 231, and 45 presses up from 231 would
    // reach 276 but stop at 270.
    assertEquals("231", Phone.text(34));
    Phone.pressAction(Canvas.UP, 45);
    assertEquals("270", Phone.text(34));
    Phone.fire();
    Thread.sleep(500);
    assertTrue(Phone.event(game) instanceof GameHud);
    assertEquals(Integer.valueOf(270), Phone.field(game, "choice"));
    // Pause, Exit, Yes: the event is left from its pause panel for the main menu.
    Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    Phone.waitForState(game, 4, 2000);
    assertEquals(null, Phone.field(game, "liftingScreen"));
  }
}
