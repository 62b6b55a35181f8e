package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A one-player tournament of the four events against the computer players.
 */
public class TournamentTest
{
  private static void waitIdle(final IndoorGameScreen game) throws Exception
  {
    Phone.waitFor(new Callable() {
      public Object call()
      {
        return Boolean.valueOf(Phone.field(game, "transition").equals(0) &&
          Phone.field(game, "pendingTransition").equals(0));
      }
    }, 5000);
  }

  @Test
  public void aSavedTournamentIsContinuedAndPlayedToItsEnd() throws Exception
  {
    IndoorGameScreen game = Phone.mainMenu();
    Phone.pressAction(Canvas.DOWN, 1);
    Phone.fire();
    Phone.onePlayer(game);
    Phone.waitForState(game, 11, 3000);
    // Leave the saved tournament for the main menu, and continue it.
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForState(game, 4, 2000);
    Phone.fire();
    Phone.waitForState(game, 6, 2000);
    Phone.fire();
    Phone.waitForState(game, 11, 2000);
    assertEquals(Integer.valueOf(0), Phone.field(game, "mode"));
    // Confirm every screen and play every event until the closing text.
    // A third lift of 270 kg wins the weightlifting, so the player's medals beat the overall
    // record, which the board after the last event shows.
    boolean overallRecord = false;
    for (int i = 0; i < 100 && Phone.state(game) != 22; i++) {
      waitIdle(game);
      if (Phone.state(game) == 13) {
        Phone.pressAction(Canvas.UP, 20);
      }
      overallRecord |= Phone.state(game) == 16;
      Phone.fire();
      Thread.sleep(50);
      if (!Phone.field(game, "transition").equals(0) || Phone.event(game) != null) {
        Phone.playEvent(game);
      }
    }
    Phone.waitForState(game, 22, 1000);
    int[] medals = new int[3];
    int[] stats = (int[])Phone.field(game, "tileStats");
    for (int slot = 0; slot < 8; slot++) {
      for (int medal = 0; medal < 3; medal++) {
        medals[medal] += stats[slot] >> 16 - 8 * medal & 0xFF;
      }
    }
    assertTrue(medals[0] >= 4 && medals[1] >= 4 && medals[2] >= 4);
    assertTrue(overallRecord);
    int record = IndoorGameScreen.getTextOffset(27);
    assertEquals('A', GameCanvas.textBuffer[record + 5]);
    assertTrue(TextRenderer.readShort(GameCanvas.textBuffer, record + 1) >= 2);
    // The tournament menu now offers the final results.
    Phone.fire();
    Phone.waitForState(game, 4, 2000);
    Phone.fire();
    Phone.waitForState(game, 6, 2000);
    Balloon menu = (Balloon)Phone.field(game, "menu");
    Balloon first = (Balloon)((Vector)Phone.field(menu, "children")).elementAt(0);
    assertEquals(Integer.valueOf(77), Phone.field(first, "textId"));
  }
}
