/*
 * Plays weightlifting and the vault through to their results with Phone, then reads the scores
 * from the text buffer and the vault's saved record from the record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Weightlifting and the vault, each played to its end from the event menu.
 */
public class LiftAndVaultTest
{
  @Test
  public void threeGoodLiftsReachTheResultsBoard() throws Exception
  {
    IndoorGameScreen game = Phone.singleEvent(1);
    Phone.fire();
    Phone.waitForState(game, 13, 2000);
    Phone.fire();
    Phone.playEvent(game);
    Phone.waitForState(game, 15, 3000);
    // 250 is the weight the lifting screen offers when it is left unchanged, as MenuTest also
    // reads.
    assertEquals("250", Phone.text(19));
  }

  @Test
  public void threeVaultsBeatTheRecord() throws Exception
  {
    IndoorGameScreen game = Phone.singleEvent(3);
    Phone.fire();
    Phone.playEvent(game);
    Phone.waitForState(game, 14, 3000);
    int total = ((int[])Phone.field(game, "tileValues"))[0];
    // 4033 is the default vault record, so a higher total replaces it.
    assertTrue(total > 4033);
    int record = IndoorGameScreen.getTextOffset(29);
    // The record entry holds the total as a short at +1 and the first letter of the name at +3.
    assertEquals(total, TextRenderer.readShort(GameCanvas.textBuffer, record + 1));
    assertEquals('A', GameCanvas.textBuffer[record + 3]);
    // The new record is saved in the record store, interleaved with the weightlifting record.
    byte[] saved = (byte[])Phone.onEventThread(new Callable() {
      public Object call() throws Exception
      {
        RecordStore store = RecordStore.openRecordStore("IndoorGames", false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return bytes;
      }
    });
    for (int i = 0; i < 13; i++) {
      // Byte i of the entry is stored at 20 + 2i, from 20 for i = 0 up to 44 for i = 12.
      assertEquals(GameCanvas.textBuffer[record + i], saved[4 + 15 + 2 * i + 1]);
    }
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForState(game, 15, 3000);
  }
}
