package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The MIDlet from its start to its end.
 */
public class StartTest
{
  @Test
  public void startsOnTheLanguageMenuAndEndsFromTheMainMenu() throws Exception
  {
    IndoorGameScreen game = Phone.start();
    Phone.waitForState(game, 1, 5000);
    Phone.waitForState(game, 3, 5000);
    // The highlighted language already names the soft keys.
    String[] select = { "Select", "Wählen", "Choisir", "Scegli", "Elegir" };
    for (int language = 0; language < 5; language++) {
      Thread.sleep(100);
      assertEquals(select[language], Phone.text(42));
      Phone.pressAction(Canvas.DOWN, 1);
    }
    Phone.pressAction(Canvas.DOWN, 1);
    Phone.fire();
    Phone.waitForState(game, 4, 2000);
    assertEquals(1, IndoorGameScreen.level);
    assertEquals("Hauptmenü", Phone.text(64));
    // Up wraps to Beenden, the last item; confirming it ends the MIDlet.
    Phone.pressAction(Canvas.UP, 1);
    Phone.fire();
    Phone.waitForState(game, 2, 2000);
    // The MIDlet is gone before the key comes up, so only its press is sent.
    Phone.onEventThread(new Callable() {
      public Object call()
      {
        Phone.canvas().keyPressed(Phone.action(Canvas.FIRE));
        return null;
      }
    });
    Thread.sleep(500);
    long lastFrame = GameCanvas.lastFrameTime;
    Thread.sleep(300);
    assertEquals(lastFrame, GameCanvas.lastFrameTime);
  }
}
