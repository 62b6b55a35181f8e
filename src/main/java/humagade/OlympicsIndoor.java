package humagade;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.IndoorGameScreen;

/**
 * The MIDlet the phone starts: it sets the canvas and its screen going.
 */
public class OlympicsIndoor extends MIDlet
{
  public static OlympicsIndoor instance;
  private GameCanvas canvas;

  public OlympicsIndoor()
  {
    instance = this;
  }

  protected void startApp()
  {
    if (this.canvas == null) {
      this.canvas = new GameCanvas();
      this.canvas.setNextScreen(new IndoorGameScreen());
      Display.getDisplay(this).setCurrent(this.canvas);
    }
    else {
      setSuspended(false, false);
    }
  }

  protected void pauseApp()
  {
    setSuspended(true, false);
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  /**
   * Hands both values to GameCanvas.setSuspended: true stops the frame updates, false lets them
   * run again once no other kind of suspension remains.
   */
  public void setSuspended(boolean suspended, boolean partial)
  {
    this.canvas.setSuspended(suspended, partial);
  }
}
