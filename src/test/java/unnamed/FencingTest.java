package unnamed;

import static org.junit.Assert.assertEquals;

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
}
