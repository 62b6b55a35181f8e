package unnamed;

/**
 * A rectangle on the screen: position and size.
 */
public class Bounds
{
  public int x;
  public int y;
  public int width;
  public int height;
}
