package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What GameCanvas drives: one update and one paint per frame, plus the canvas and key events.
 */
public interface GameScreen
{
  /**
   * Returning false ends the MIDlet.
   */
  boolean update();

  void paint(Graphics graphics);

  void paintLayer(Graphics graphics, Sprite sprite);

  void onShow();

  void onHide();

  void onPause();

  void onResume();

  void onFocusChanged(boolean focused);

  void onPointerPressed(int x, int y);

  void onKeyEvent(int key, boolean pressed);

  /**
   * The key masks of this frame, ended by a 0 entry.
   */
  void onKeys(int[] keys);
}
