package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are cells of width x height in the images, left to right and then top to bottom. With
 * several images the frame numbers run on from one image into the next.
 */
public class Sprite extends Bounds
{
  private Image[] images;
  private int frame;

  public Sprite(Image image, int frameWidth, int frameHeight)
  {
    this(new Image[] { image }, frameWidth, frameHeight);
  }

  public Sprite(Image[] images, int frameWidth, int frameHeight)
  {
    this.images = images;
    this.width = frameWidth;
    this.height = frameHeight;
  }

  public void setFrame(int frame)
  {
    this.frame = frame;
  }

  public int getFrame()
  {
    return this.frame;
  }

  public void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  /**
   * Draws nothing when the image holding the frame failed to load.
   */
  public void paint(Graphics graphics)
  {
    int index = this.frame;
    for (int i = 0; i < this.images.length; i++) {
      Image image = this.images[i];
      if (image == null) {
        return;
      }
      int columns = image.getWidth() / this.width;
      int count = columns * (image.getHeight() / this.height);
      if (index < count) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(this.x, this.y, this.width, this.height);
        graphics.drawImage(image, this.x - index % columns * this.width,
          this.y - index / columns * this.height, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return;
      }
      index -= count;
    }
  }
}
