/*
 * Runs a MIDP frame loop on a fixed 128 by 128 off-screen image and turns keys and soft commands
 * into bit masks for the active GameScreen. paint copies the image to the display and queues run
 * through Display.callSerially. run installs any pending screen, measures the frame time, hands
 * the frame's input to the screen, updates it and calls repaint, so each frame schedules the next.
 * Input collects in static state (a zero-terminated event array, pressedKeys, changedKeys) and in
 * per-instance held and released edge masks, which flushKeys reports once per frame. setNextScreen
 * must supply a screen before run first executes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
  implements Runnable, CommandListener
{
  private static int width;
  private static int height;
  private GameScreen currentScreen;
  private GameScreen pendingScreen;
  /**
   * Lifecycle value: 1 lets update run, 2 marks a suspend with bit 32 or 64 naming its kind, 4 is
   * set once the screen returns false.
   */
  private int flags = 0;

  private final int tileSize = 16;
  private final int blockSize = 32;
  private final int stepSize = 64;

  private final int minMode = 1;
  private final int maxMode = 2;

  private final int defaultPage = 19;
  private final int channelCount = 4;

  /**
   * Bits 0 to 3, the UP, DOWN, LEFT and RIGHT masks from keyToMask, which flushKeys folds into a
   * single dx, dy step.
   */
  public int actionMask = 15;

  /**
   * 5440 sets bits 6, 8, 10 and 12, which keyToMask gives to digit keys 2, 4, 6 and 8; flushKeys
   * rewrites them as UP, LEFT, RIGHT and DOWN.
   */
  public int keyMask = 5440;

  /**
   * Shared byte array that allocateBuffer replaces; callers read text from it and write digits
   * into it at offsets.
   */
  public static byte[] textBuffer;
  private Image buffer;
  private Graphics bufferGraphics;
  /**
   * Milliseconds between the last two run calls, clamped to 0 to 200.
   */
  public static int frameDelta;
  public static long lastFrameTime;
  private static int lastKeyCode;
  private static int lastKeyAction;
  private static int lastCommandType;
  /**
   * Seventeen slots: up to 16 masks in arrival order, then a 0 terminator; eventCount is the next
   * free slot.
   */
  private static int[] keyEvents;
  private static short eventCount;
  private GameScreen inputListener;
  /**
   * pressedKeys holds bits currently down; changedKeys holds bits with an edge flushKeys has not
   * yet delivered.
   */
  private static int pressedKeys;
  private static int changedKeys;
  /**
   * Pending press and release edges; flushKeys clears each one as it reports it.
   */
  private int heldKeys;
  private int releasedKeys;
  private int dirX;
  private int dirY;

  public GameCanvas()
  {
    TextRenderer.canvas = this;

    init();
  }

  private void init()
  {
    resetKeys();

    this.flags = 1;
    // The size is fixed whatever the device screen is, and the buffer is created after it so both
    // match.
    width = 128;
    height = 128;
    TextRenderer.setCanvas(this);
    TextRenderer.setFontSize(35);

    this.buffer = Image.createImage(width, height);
    this.bufferGraphics = this.buffer.getGraphics();
  }

  protected void showNotify()
  {
    if (this.currentScreen != null)
      this.currentScreen.onResume();
  }

  protected void hideNotify()
  {
    if (this.currentScreen != null)
      this.currentScreen.onPause();
  }

  public void commandAction(Command command, Displayable displayable)
  {
    // Each command type becomes one bit: OK 21, BACK 22, STOP 23, EXIT 24, HELP 25, CANCEL 26. The
    // -7 and -6 soft keys in keyToMask share the OK and BACK bits; other types stay 0 and are
    // dropped.
    int action = 0;
    lastCommandType = command.getCommandType();
    switch (command.getCommandType())
    {
    case Command.BACK:
      action = 4194304;
      break;
    case Command.CANCEL:
      action = 67108864;
      break;
    case Command.OK:
      action = 2097152;
      break;
    case Command.HELP:
      action = 33554432;
      break;
    case Command.STOP:
      action = 8388608;
      break;
    case Command.EXIT:
      action = 16777216;
    }

    if (action != 0)
      pressKey(action);
  }

  public void setSuspended(boolean suspended, boolean partial)
  {
    // Two suspend kinds are tracked apart, full (32) and partial (64). The first suspend replaces
    // flags with 2 and calls onFocusChanged(true); later ones only add their bit. Example: full
    // then partial gives 2 | 32 | 64, and resuming full leaves 64, so the canvas stays suspended.
    if (suspended) {
      if ((this.flags & 0x2) == 0) {
        this.flags = 2;

        if (this.currentScreen != null) {
          this.currentScreen.onFocusChanged(true);
        }
      }
      this.flags |= (partial ? 64 : 32);
    }
    else if ((this.flags & 0x2) != 0) {
      // The canvas resumes only when neither kind remains.
      this.flags &= (partial ? ~64 : ~32);

      if ((this.flags & 0x60) == 0) {
        this.flags = 1;

        if (this.currentScreen != null)
          this.currentScreen.onFocusChanged(false);
      }
    }
  }

  protected void keyPressed(int keyCode)
  {
    int action = 0;
    // getGameAction throws IllegalArgumentException for a code it does not know; action then stays
    // 0 and keyToMask works from keyCode alone. keyReleased does the same.
    try {
      action = getGameAction(keyCode);
    }
    catch (IllegalArgumentException e) {
    }
    onKey(keyCode, action);
  }

  protected void keyReleased(int keyCode)
  {
    int action = 0;
    try {
      action = getGameAction(keyCode);
    }
    catch (IllegalArgumentException e) {
    }
    releaseKey(keyCode, action);
  }

  public void setNextScreen(GameScreen screen)
  {
    // The switch is deferred: run installs this screen at the start of the next frame, so a screen
    // is not replaced during paint or update.
    this.pendingScreen = screen;
    setCommandListener(this);
  }

  public void run()
  {
    // Bit 0x10 of flags holds the switch off. The old screen is hidden and its reference dropped
    // before System.gc, so it can be reclaimed before the new screen's onShow runs; setScreen then
    // sends input to the new one.
    if ((this.currentScreen != this.pendingScreen) && (
      (this.flags & 0x10) == 0)) {
      if (this.currentScreen != null) {
        this.currentScreen.onHide();
        this.currentScreen = null;
      }
      System.gc();

      this.currentScreen = this.pendingScreen;
      this.currentScreen.onShow();
      setScreen(this.currentScreen);
    }

    long previousTime = lastFrameTime;
    lastFrameTime = System.currentTimeMillis();
    // A clock step backwards gives 0 and a long stall counts as 200: for example, 1500 ms between
    // frames yields 200.
    frameDelta = Math.max((int)(lastFrameTime - previousTime), 0);
    frameDelta = Math.min(frameDelta, 200);

    // Input is delivered before update, and clearKeys then empties the event list so each event
    // reaches onKeys in one frame only; edges that flushKeys left pending stay in the masks.
    flushKeys();

    clearKeys();

    boolean running = true;
    // update runs only when flags is exactly 1, so any suspend bit or the value 4 freezes the
    // screen while painting continues.
    if (this.flags == 1) {
      running = this.currentScreen.update();
    }
    // A false return ends the MIDlet; flags becomes 4 so update is not called again.
    if (!running) {
      this.flags = 4;
      TextRenderer.getMidlet().notifyDestroyed();
    }
    repaint();
  }

  protected synchronized void paint(Graphics graphics)
  {
    try
    {
      Graphics bufGraphics = this.bufferGraphics;
      // The clip is widened by 20 pixels to clear with the backdrop color, then narrowed to the
      // 128 by 128 area the renderer and screen draw into.
      bufGraphics.setClip(0, 0, width + 20, height + 20);
      bufGraphics.setColor(5592405);
      bufGraphics.fillRect(0, 0, width + 20, height + 20);
      bufGraphics.setClip(0, 0, width, height);

      TextRenderer.renderFrame(bufGraphics, 0, 0, width, height);
      if (this.currentScreen == null) {
        Display.getDisplay(TextRenderer.getMidlet()).callSerially(this);
        return;
      }

      this.currentScreen.paint(bufGraphics);
      drawSprite(bufGraphics, 2, 2, Graphics.LEFT | Graphics.TOP);
    }
    finally
    {
      // The finally block copies the buffer out and calls callSerially(this) even when drawing
      // throws, so the frame loop keeps running.
      graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      Display.getDisplay(TextRenderer.getMidlet()).callSerially(this);
    }
  }

  public static int getScreenWidth()
  {
    return width;
  }

  public static int getScreenHeight()
  {
    return height;
  }

  public static void allocateBuffer(int size)
  {
    textBuffer = new byte[size];
    System.gc();
  }

  public static byte[] getBuffer(int index)
  {
    // The index is ignored; every caller gets the one shared buffer.
    return textBuffer;
  }

  public static byte[] getTextBuffer()
  {
    return textBuffer;
  }

  public void resetKeys()
  {
    keyEvents = new int[17];
    keyEvents[0] = 0;
    eventCount = 0;
  }

  public void clearKeys()
  {
    // Zeroing slot 0 is enough because readers stop at the first 0; clearKeyState zeroes all 17
    // slots instead.
    keyEvents[0] = 0;
    eventCount = 0;
  }

  public static void clearKeyState()
  {
    for (int i = 0; i < 17; i++) {
      keyEvents[i] = 0;
    }

    eventCount = 0;
  }

  public void setScreen(GameScreen screen)
  {
    this.inputListener = screen;
  }

  public void pressKey(int mask)
  {
    // Commands mark the mask held and released at once, so flushKeys reports a press and then a
    // release. The mask is queued while fewer than 16 events are pending; the seventeenth slot
    // keeps room for the terminator.
    lastKeyCode = mask;

    pressedKeys = (pressedKeys | mask);
    this.heldKeys = (this.heldKeys | mask);
    this.releasedKeys = (this.releasedKeys | mask);
    changedKeys = (changedKeys | mask);

    if (eventCount < 16) {
      keyEvents[eventCount] = mask;
      keyEvents[(eventCount + 1)] = 0;
      eventCount = ((short)(eventCount + 1));
    }
  }

  public final void onKey(int keyCode, int keyAction)
  {
    lastKeyCode = keyCode;
    lastKeyAction = keyAction;
    // Same queue as pressKey, but only the held edge is set; the release edge comes later from
    // releaseKey.
    int mask = keyToMask(keyAction, keyCode);

    if (eventCount < 16) {
      keyEvents[eventCount] = mask;
      keyEvents[(eventCount + 1)] = 0;
      eventCount = ((short)(eventCount + 1));
    }

    pressedKeys = (pressedKeys | mask);
    this.heldKeys = (this.heldKeys | mask);
    changedKeys = (changedKeys | mask);
  }

  public void releaseKey(int keyCode, int keyAction)
  {
    int mask = keyToMask(keyAction, keyCode);

    // The release edge is recorded for flushKeys but no event is queued.
    pressedKeys &= ~mask;
    this.releasedKeys = (this.releasedKeys | mask);
    changedKeys = (changedKeys | mask);
  }

  public void flushKeys()
  {
    // onKeys sees the raw event masks before digit bits are rewritten as directions.
    this.inputListener.onKeys(keyEvents);

    // translate numeric keypad bits into direction bits
    int pending = changedKeys & this.keyMask;
    // Bit i belongs to digit i - 4. Digit 2 gives 1 << (1 / 6) = UP 1, digit 8 gives 1 << (7 / 6)
    // = DOWN 2, digit 4 gives 1 << (2 + 3 % 3 / 2) = LEFT 4, and digit 6 gives 1 << (2 + 5 % 3 /
    // 2) = RIGHT 8.
    if (pending != 0) {
      int index = 0;
      while (pending != 0) {
        int bit = 1 << index & pending;
        if (bit != 0) {
          int code = index - 4;
          int extra = 0;

          if (code != 2 && code != 8) {
            extra |= 1 << 2 + (code - 1) % 3 / 2;
          }

          if (code != 4 && code != 6) {
            extra |= 1 << (code - 1) / 6;
          }

          int heldBit = bit & this.heldKeys;
          int releasedBit = bit & this.releasedKeys;

          // The digit's edge moves to its direction bit; a held edge is moved first when both are
          // pending.
          if (heldBit != 0) {
            this.heldKeys |= extra;
            this.heldKeys &= ~bit;
          } else {
            this.releasedKeys |= extra;
            this.releasedKeys &= ~bit;
          }

          // When press and release came in the same frame, the digit bit stays in releasedKeys and
          // changedKeys, so the next flush delivers the release separately.
          int clearBit = ~(heldBit & releasedBit) & bit;
          changedKeys |= extra;
          changedKeys &= ~clearBit;

          pending &= ~bit;
        }
        index++;
      }
    }
    if ((changedKeys & this.actionMask) != 0) {
      int heldAction = this.heldKeys & this.actionMask;
      int releasedAction = this.releasedKeys & this.actionMask;

      // LEFT alone gives row 1 and dx -1, RIGHT alone row 2 and dx +1, and both or neither give 0;
      // UP and DOWN set dy to -1 and +1 the same way.
      int row = heldAction >> 2 & 3;
      int col = heldAction & 0x3;

      int dx = row % 3 != 0 ? 2 * row - 3 : 0;
      int dy = col % 3 != 0 ? 2 * col - 3 : 0;

      this.dirX = dx;
      this.dirY = dy;

      // Action bits both pressed and released this frame keep their release edge and changed bit
      // for the next flush; held action edges are cleared every time.
      int clearAction = ~(heldAction & releasedAction) & 
        this.actionMask;

      this.inputListener.onPointerPressed(dx, dy);

      this.heldKeys &= ~this.actionMask;
      this.releasedKeys &= ~clearAction;
      changedKeys &= ~clearAction;
    }

    // Bits outside both masks are reported one at a time, press before release, and the loop stops
    // once no such changed bit remains.
    int heldOther = this.heldKeys & 
      ~(this.actionMask | this.keyMask);
    int releasedOther = this.releasedKeys & 
      ~(this.actionMask | this.keyMask);

    for (int i = 0; (i < 32) && (
      (changedKeys & ~(this.actionMask | this.keyMask)) != 0); i++) {
      int bitMask = 1 << i;
      if ((heldOther & bitMask) != 0) {
        this.inputListener.onKeyEvent(bitMask, true);
        this.heldKeys &= ~bitMask;
      }
      if ((releasedOther & bitMask) != 0) {
        this.inputListener.onKeyEvent(bitMask, false);
        this.releasedKeys &= ~bitMask;
      }

      changedKeys &= ~bitMask;
    }
  }

  private final int keyToMask(int keyAction, int keyCode)
  {
    // digits 0-9 occupy bits 4..13
    if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9))
      return 1 << keyCode - KEY_NUM0 + 4;
    // STAR and POUND take bits 14 and 15.
    if (keyCode == KEY_STAR)
      return 16384;
    if (keyCode == KEY_POUND)
      return 32768;
    // Digits are checked first, so a digit key the device also maps to a direction keeps its digit
    // bit.
    switch (keyAction) {
    case UP:
      return 1;
    case LEFT:
      return 4;
    case RIGHT:
      return 8;
    case DOWN:
      return 2;
    }

    switch (keyCode) {
    case -7:
      return 2097152;
    case -6:
      return 4194304;
    }

    // FIRE and GAME_A to GAME_D (MIDP values 8 to 12) land on bits 16 to 20; anything else gives
    // 0.
    if ((keyAction >= FIRE) && (keyAction <= GAME_D)) {
      return 1 << keyAction + 8;
    }

    return 0;
  }

  public static void drawSprite(Graphics graphics, int x, int y, int anchor)
  {
  }
}
