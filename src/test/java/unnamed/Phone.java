package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in headless MicroEmulator, as the phone starts it, and plays it through the
 * canvas's keys. Everything that touches the game runs on the emulator's event thread, between
 * frames.
 */
final class Phone
{
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  private static GameCanvas canvas;

  private Phone()
  {
  }

  /**
   * Starts the MIDlet on first use, as the phone does, and returns its game. Each test class runs
   * in a JVM of its own, so each class plays one run of the MIDlet.
   */
  static IndoorGameScreen start() throws Exception
  {
    if (canvas == null) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] { "--appclassloader", "system", "humagade.OlympicsIndoor" });
      waitFor(new Callable() {
        public Object call()
        {
          return Boolean.valueOf(TextRenderer.canvas != null &&
            field(TextRenderer.canvas, "currentScreen") != null);
        }
      }, 10000);
      canvas = TextRenderer.canvas;
    }
    return (IndoorGameScreen)field(canvas, "currentScreen");
  }

  /**
   * Goes back to the main menu from a menu screen, choosing English on the language menu, and
   * highlights its first item.
   */
  static IndoorGameScreen mainMenu() throws Exception
  {
    IndoorGameScreen game = start();
    if (state(game) < 3) {
      waitForState(game, 3, 8000);
    }
    for (int i = 0; i < 20 && state(game) != 4; i++) {
      press(state(game) == 3 ? action(Canvas.FIRE) : LEFT_SOFT);
      Thread.sleep(50);
    }
    waitForState(game, 4, 2000);
    pressAction(Canvas.UP, ((Balloon)field(game, "menu")).getSelectedIndex());
    return game;
  }

  /**
   * From the main menu to the summary before a one-player single event (0 table tennis, 1
   * weightlifting, 2 fencing, 3 vault), the player named "A".
   */
  static IndoorGameScreen singleEvent(int event) throws Exception
  {
    IndoorGameScreen game = mainMenu();
    fire();
    onePlayer(game);
    waitForState(game, 10, 2000);
    pressAction(Canvas.DOWN, event);
    fire();
    waitForState(game, 11, 2000);
    fire();
    waitForState(game, 12, 2000);
    return game;
  }

  /**
   * The event screen the game runs, or null.
   */
  static Object event(IndoorGameScreen game)
  {
    String[] names = { "tableTennisScreen", "liftingScreen", "fencingScreen", "vaultScreen" };
    for (int i = 0; i < names.length; i++) {
      if (field(game, names[i]) != null) {
        return field(game, names[i]);
      }
    }
    return null;
  }

  static int intField(Object owner, String name)
  {
    return ((Number)field(owner, name)).intValue();
  }

  /**
   * Waits for the event the game starts and plays it to its end: lifts that fill the bar with the
   * level's key, vaults run by 4 and 6 in turn that take off with 5 just before the board, and in
   * table tennis and fencing 5, which serves and starts but lets the opponent win the points.
   */
  static void playEvent(final IndoorGameScreen game) throws Exception
  {
    waitFor(new Callable() {
      public Object call()
      {
        return Boolean.valueOf(event(game) != null);
      }
    }, 5000);
    Object event = event(game);
    boolean ownKeys = event instanceof GameHud || event instanceof ResultScreen;
    for (int step = 0; event(game) != null; step++) {
      int state = ownKeys ? intField(event, "state") : -1;
      if (event instanceof GameHud && state == 1) {
        press('0' + Math.max(1, intField(event, "level")));
      }
      else if (event instanceof ResultScreen && state == 1) {
        int gap = 6900 - intField(event, "runDistance");
        press(gap > 150 ? (step % 2 == 0 ? '4' : '6') : '5');
      }
      else if (state == 3 || !ownKeys) {
        press('5');
        Thread.sleep(ownKeys ? 0 : 300);
      }
      else {
        Thread.sleep(20);
      }
    }
  }

  /**
   * From the player count to the first country: one player named "A".
   */
  static void onePlayer(IndoorGameScreen game) throws Exception
  {
    waitForState(game, 7, 2000);
    fire();
    waitForState(game, 8, 2000);
    press('2', RIGHT_SOFT);
    waitForState(game, 9, 2000);
    fire();
  }

  static GameCanvas canvas()
  {
    return canvas;
  }

  /**
   * Key code of a game action (Canvas.UP, FIRE, ...).
   */
  static int action(int gameAction)
  {
    return canvas.getKeyCode(gameAction);
  }

  /**
   * Presses and releases each key in turn; a char stands for its key ('0'..'9', '*', '#').
   */
  static void press(int... keyCodes) throws Exception
  {
    for (int i = 0; i < keyCodes.length; i++) {
      final int keyCode = keyCodes[i];
      onEventThread(new Callable() {
        public Object call()
        {
          canvas.keyPressed(keyCode);
          return null;
        }
      });
      Thread.sleep(15);
      onEventThread(new Callable() {
        public Object call()
        {
          canvas.keyReleased(keyCode);
          return null;
        }
      });
      Thread.sleep(15);
    }
  }

  static void pressAction(int gameAction, int times) throws Exception
  {
    for (int i = 0; i < times; i++) {
      press(action(gameAction));
    }
  }

  static void fire() throws Exception
  {
    pressAction(Canvas.FIRE, 1);
  }

  static int state(IndoorGameScreen game)
  {
    return ((Short)field(game, "state")).intValue();
  }

  /**
   * Waits for the game to show the state, failing after timeout ms.
   */
  static void waitForState(final IndoorGameScreen game, final int state, long timeout)
    throws Exception
  {
    waitFor(new Callable() {
      public Object call()
      {
        return Boolean.valueOf(state(game) == state && field(game, "transition").equals(0) &&
          field(game, "pendingTransition").equals(0));
      }
    }, timeout);
  }

  static void waitFor(Callable condition, long timeout) throws Exception
  {
    long end = System.currentTimeMillis() + timeout;
    while (!((Boolean)onEventThread(condition)).booleanValue()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      Thread.sleep(20);
    }
  }

  /**
   * Runs the call on the emulator's event thread, between frames, and returns its result.
   */
  static Object onEventThread(final Callable call) throws Exception
  {
    final AtomicReference result = new AtomicReference();
    final AtomicReference failure = new AtomicReference();
    final CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(TextRenderer.getMidlet()).callSerially(new Runnable() {
      public void run()
      {
        try {
          result.set(call.call());
        }
        catch (Throwable e) {
          failure.set(e);
        }
        done.countDown();
      }
    });
    if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
      throw new AssertionError("the event thread did not answer");
    }
    if (failure.get() != null) {
      throw new AssertionError(failure.get());
    }
    return result.get();
  }

  /**
   * The last frame the canvas drew, as 0xRRGGBB pixels of the 128 x 128 screen.
   */
  static int[] screen() throws Exception
  {
    return (int[])onEventThread(new Callable() {
      public Object call()
      {
        Image image = (Image)field(canvas, "buffer");
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < pixels.length; i++) {
          pixels[i] &= 0xFFFFFF;
        }
        return pixels;
      }
    });
  }

  static Object field(Object owner, String name)
  {
    try {
      Class type = owner instanceof Class ? (Class)owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
    }
    catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /**
   * The text of id as the game reads it in its current language.
   */
  static String text(int id) throws Exception
  {
    byte[] buffer = GameCanvas.textBuffer;
    int offset = IndoorGameScreen.getTextOffset(id);
    int end = offset;
    while (buffer[end] != 0) {
      end++;
    }
    return new String(buffer, offset, end - offset, "ISO-8859-1");
  }
}
