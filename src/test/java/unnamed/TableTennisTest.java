/*
 * Plays a single table-tennis event through to the results board and checks that the final score
 * ends a game.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Table tennis played to its end from the event menu.
 */
public class TableTennisTest
{
  @Test
  public void aGameToElevenReachesTheResultsBoard() throws Exception
  {
    IndoorGameScreen game = Phone.singleEvent(0);
    Phone.fire();
    Phone.playEvent(game);
    Phone.waitForState(game, 15, 3000);
    int[] values = (int[])Phone.field(game, "tileValues");
    // The high 16 bits hold the player's points and the low 16 bits the opponent's.
    int player = values[0] >>> 16;
    int opponent = values[0] & 0xFFFF;
    assertTrue(Math.max(player, opponent) >= 11 && Math.abs(player - opponent) >= 2);
    assertTrue(Phone.text(19).equals(player + " - " + opponent));
  }
}
