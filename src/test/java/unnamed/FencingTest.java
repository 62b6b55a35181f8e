package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/**
 * Fencing played to its end from the event menu.
 */
public class FencingTest
{
  @Test
  public void tenTouchesReachTheResultsBoard() throws Exception
  {
    IndoorGameScreen game = Phone.singleEvent(2);
    Phone.fire();
    Phone.playEvent(game);
    Phone.waitForState(game, 15, 3000);
    int[] values = (int[])Phone.field(game, "tileValues");
    assertEquals(10, values[0] & 0xFFFF);
    assertEquals((values[0] >>> 16) + " - 10", Phone.text(19));
  }

  /**
   * Each turn that ends flagged is 100 ms shorter than the last, down to 100 ms. The player parries
   * every attack, and with this seed the rolls flag the player's own turns, so the first fifteen
   * turns all end flagged.
   */
  @Test
  public void parriedTurnsShortenToTheShortestTurn() throws Exception
  {
    IndoorGameScreen game = Phone.singleEvent(2);
    TextRenderer.random = new Random(15);
    Phone.fire();
    Thread.sleep(500);
    Object fencing = Phone.field(game, "fencingScreen");
    Phone.press('5');
    int[] parry = (int[])Phone.field(fencing, "parryDigits");
    int turns = 0;
    boolean leftTurn = false;
    long end = System.currentTimeMillis() + 30000;
    while (turns < 16 && System.currentTimeMillis() < end) {
      if (Phone.intField(fencing, "animState") != 3) {
        Thread.sleep(5);
        continue;
      }
      boolean left = ((Boolean)Phone.field(fencing, "leftTurn")).booleanValue();
      if (left != leftTurn) {
        turns++;
        leftTurn = left;
      }
      if (!left && !((Boolean)Phone.field(fencing, "parried")).booleanValue()) {
        Phone.press('0' + parry[Phone.intField(fencing, "attack")]);
      }
      Thread.sleep(2);
    }
    assertEquals(100, Phone.intField(fencing, "timerStep"));
    // The bout goes on, and is left from its pause panel.
    Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    Phone.waitForState(game, 4, 3000);
  }
}
