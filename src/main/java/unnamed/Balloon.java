package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The element every screen is built from. What a Balloon is depends on the set method that set it
 * up: a container, a fill, a rect, a text, a text block, a sprite, a soft key, a menu, a table, a
 * text input or a number input.
 *
 * Placement: where a horizontal or vertical range is set, the element is centred in it on that
 * axis; otherwise x or y is used as given, and -1 centres it on the screen. translate moves it
 * from there, and scrollBy shifts its content sideways. Inside a menu or a table, cells are placed
 * by their row and column, and only their translation is added.
 */
public class Balloon
{
  private static final int NONE = 0;
  private static final int CONTAINER = 1;
  private static final int FILL = 2;
  private static final int RECT = 3;
  private static final int TEXT = 4;
  private static final int BLOCK = 5;
  private static final int SPRITE = 6;
  private static final int SOFT_KEY = 7;
  private static final int MENU = 8;
  private static final int TABLE = 9;
  private static final int TEXT_INPUT = 10;
  private static final int NUMBER_INPUT = 11;

  /**
   * Letters of the digit keys 0 to 9 for multi-tap, in the order they cycle.
   */
  private static final String[] LETTERS = { " 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5",
    "MNO6", "PQRS7", "TUV8", "WXYZ9" };

  /**
   * The key mask of '*', which deletes in a text input.
   */
  private static final int DELETE_KEY = 16384;

  /**
   * A pending multi-tap letter is fixed after this many ms without a key.
   */
  private static final int TAP_TIMEOUT = 1000;

  /**
   * The container set up last: the screen that directions go to.
   */
  private static Balloon root;

  private int kind = NONE;
  private int x;
  private int y;
  private int offsetX;
  private int offsetY;
  private int scrollOffset;
  private boolean hasHorizontalRange;
  private int rangeLeft;
  private int rangeRight;
  private boolean hasVerticalRange;
  private int rangeTop;
  private int rangeBottom;
  private boolean enabled = true;

  private int width;
  private int height;
  private int red;
  private int green;
  private int blue;

  /**
   * A text is textId, looked up when painted, or the text at offset in buffer when textId is -1.
   */
  private int textId = -1;
  private byte[] buffer;
  private int offset;
  private int font;
  private boolean centred;
  private int firstLine;

  private Sprite sprite;
  private boolean left;

  /**
   * Children of a container, the items of a menu, or the columns of a table (each a Vector of
   * cells).
   */
  private Vector children;
  private int[] columnX;
  private boolean[] columnCentred;
  private int rowHeight;
  private boolean wrap;
  private int selectedIndex;
  public int scrollIndex;

  private int maxLength;
  private int padding;
  private int pendingKey;
  private int pendingIndex;
  private long pendingTime;

  private int value;
  private int minimum;
  private int maximum;
  private int step;

  public void makeContainer()
  {
    this.kind = CONTAINER;
    this.children = new Vector();
    root = this;
  }

  public void add(Balloon child)
  {
    this.children.addElement(child);
  }

  public void setColor(int red, int green, int blue)
  {
    setRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), red, green, blue);
    this.kind = FILL;
  }

  public void setRect(int x, int y, int width, int height, int red, int green, int blue)
  {
    this.kind = RECT;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  public void setText(int textId, int font, int x, int y)
  {
    this.kind = TEXT;
    this.textId = textId;
    this.font = font;
    this.x = x;
    this.y = y;
  }

  public void setBufferText(byte[] buffer, int offset, int font, int x, int y)
  {
    setText(-1, font, x, y);
    this.buffer = buffer;
    this.offset = offset;
  }

  /**
   * Wraps the text to width at spaces and at byte 10 and shows the lines that fit height; centred
   * centres each line in the width.
   */
  public void setTextBlock(int textId, int font, int x, int y, int width, int height,
    boolean centred)
  {
    setText(textId, font, x, y);
    this.kind = BLOCK;
    this.width = width;
    this.height = height;
    this.centred = centred;
    this.firstLine = 0;
  }

  public void setSprite(short spriteId, int frame, int x, int y)
  {
    this.kind = SPRITE;
    this.sprite = IndoorGameScreen.createSprite(spriteId);
    this.sprite.setFrame(frame);
    this.x = x;
    this.y = y;
  }

  /**
   * The label of textId in the bottom left or right corner; -1 shows none.
   */
  public void setSoftKey(boolean left, int textId)
  {
    this.kind = SOFT_KEY;
    this.left = left;
    this.textId = textId;
    this.font = 3;
  }

  /**
   * Items one per row, each centred in the widest; height limits the rows shown, and wrap lets the
   * selection run round from the last row to the first.
   */
  public void setMenu(Vector items, int x, int y, int rowHeight, int height, boolean wrap)
  {
    this.kind = MENU;
    this.children = items;
    this.x = x;
    this.y = y;
    this.rowHeight = rowHeight;
    this.height = height;
    this.wrap = wrap;
    this.selectedIndex = 0;
    this.scrollIndex = 0;
  }

  public void setSelectedIndex(int index)
  {
    this.selectedIndex = index;
    int rows = getVisibleRows();
    if (index < this.scrollIndex) {
      this.scrollIndex = index;
    }
    else if (index >= this.scrollIndex + rows) {
      this.scrollIndex = index - rows + 1;
    }
  }

  public int getSelectedIndex()
  {
    return this.selectedIndex;
  }

  /**
   * Columns of cells one per row, at x from the table's reference point; height limits the rows
   * shown. width is the span the table is centred in when x is -1.
   */
  public void setTable(int x, int y, int width, int height, int rowHeight)
  {
    this.kind = TABLE;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.rowHeight = rowHeight;
    this.children = new Vector();
    this.columnX = new int[0];
    this.columnCentred = new boolean[0];
    this.scrollIndex = 0;
  }

  /**
   * With centred each cell is centred on x; otherwise its left edge is at x.
   */
  public void addColumn(Vector cells, int x, boolean centred)
  {
    int count = this.children.size();
    int[] positions = new int[count + 1];
    boolean[] centring = new boolean[count + 1];
    System.arraycopy(this.columnX, 0, positions, 0, count);
    System.arraycopy(this.columnCentred, 0, centring, 0, count);
    positions[count] = x;
    centring[count] = centred;
    this.columnX = positions;
    this.columnCentred = centring;
    this.children.addElement(cells);
  }

  /**
   * Edits the text at offset in place by multi-tap, at most maxLength letters, always ending it
   * with a 0 byte. The field is fieldWidth wide with padding round the text. deleteKey is the key
   * code of '*', which deletes the last letter; GameCanvas sends it as DELETE_KEY.
   */
  public void setTextInput(int font, byte[] buffer, int offset, int maxLength, int fieldWidth,
    int padding, int deleteKey, int x, int y)
  {
    setBufferText(buffer, offset, font, x, y);
    this.kind = TEXT_INPUT;
    this.maxLength = maxLength;
    this.width = fieldWidth;
    this.padding = padding;
    this.pendingKey = 0;
    buffer[offset + textLength()] = 0;
  }

  /**
   * Shows value, written as digits with a 0 after into buffer at offset; up and down change it by
   * step within minimum..maximum.
   */
  public void setNumberInput(int font, byte[] buffer, int offset, int x, int y, int value,
    int minimum, int maximum, int step)
  {
    setBufferText(buffer, offset, font, x, y);
    this.kind = NUMBER_INPUT;
    this.minimum = minimum;
    this.maximum = maximum;
    this.step = step;
    setValue(value);
  }

  public int getValue()
  {
    return this.value;
  }

  private void setValue(int newValue)
  {
    this.value = Math.max(this.minimum, Math.min(this.maximum, newValue));
    String digits = Integer.toString(this.value);
    for (int i = 0; i < digits.length(); i++) {
      this.buffer[this.offset + i] = (byte)digits.charAt(i);
    }
    this.buffer[this.offset + digits.length()] = 0;
  }

  public void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public void translate(int dx, int dy)
  {
    this.offsetX += dx;
    this.offsetY += dy;
  }

  public void setHorizontalRange(int left, int right)
  {
    this.hasHorizontalRange = true;
    this.rangeLeft = left;
    this.rangeRight = right;
  }

  public void setVerticalRange(int top, int bottom)
  {
    this.hasVerticalRange = true;
    this.rangeTop = top;
    this.rangeBottom = bottom;
  }

  public void scrollBy(int dx)
  {
    this.scrollOffset += dx;
  }

  public int getScrollOffset()
  {
    return this.scrollOffset;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public int getTop()
  {
    int top;
    if (this.hasVerticalRange) {
      top = this.rangeTop + (this.rangeBottom - this.rangeTop - getHeight()) / 2;
    }
    else if (this.y == -1) {
      top = (GameCanvas.getScreenHeight() - getHeight()) / 2;
    }
    else {
      top = this.y;
    }
    return top + this.offsetY;
  }

  private int getLeft()
  {
    int left;
    if (this.hasHorizontalRange) {
      left = this.rangeLeft + (this.rangeRight - this.rangeLeft - getWidth()) / 2;
    }
    else if (this.kind == TABLE && this.x != -1) {
      left = this.x + getColumnsLeft();
    }
    else if (this.x == -1) {
      int span = this.kind == TABLE ? this.width : GameCanvas.getScreenWidth();
      left = (span - getWidth()) / 2;
    }
    else {
      left = this.x;
    }
    return left + this.offsetX;
  }

  public int getWidth()
  {
    switch (this.kind) {
    case TEXT:
    case SOFT_KEY:
    case NUMBER_INPUT:
      return textWidth();
    case SPRITE:
      return this.sprite.width;
    case MENU:
      int widest = 0;
      for (int i = 0; i < this.children.size(); i++) {
        widest = Math.max(widest, item(i).getWidth());
      }
      return widest;
    case TABLE:
      return getColumnsRight() - getColumnsLeft();
    case CONTAINER:
    case NONE:
      return 0;
    default:
      return this.width;
    }
  }

  public int getHeight()
  {
    switch (this.kind) {
    case TEXT:
    case SOFT_KEY:
      return countLines() * TextRenderer.getFontHeight(this.font);
    case TEXT_INPUT:
    case NUMBER_INPUT:
      return TextRenderer.getFontHeight(this.font);
    case BLOCK:
      int lineHeight = TextRenderer.getFontHeight(this.font);
      return Math.min(countLines(), getVisibleRows()) * lineHeight;
    case SPRITE:
      return this.sprite.height;
    case MENU:
    case TABLE:
      return Math.min(getRowCount(), getVisibleRows()) * this.rowHeight;
    case CONTAINER:
    case NONE:
      return 0;
    default:
      return this.height;
    }
  }

  /**
   * Fixes a multi-tap letter once no key came for a while; a container passes it on.
   */
  public void animate()
  {
    if (this.kind == CONTAINER) {
      for (int i = 0; i < this.children.size(); i++) {
        ((Balloon)this.children.elementAt(i)).animate();
      }
    }
    else if (this.kind == TEXT_INPUT && this.pendingKey != 0 &&
      GameCanvas.lastFrameTime - this.pendingTime > TAP_TIMEOUT) {
      this.pendingKey = 0;
    }
  }

  /**
   * Offers a key and returns whether it was used. A menu reports up and down as used, its move
   * comes through pointerPressed; a text input takes the digits and '*'.
   */
  public boolean consumeKey(int key)
  {
    if (!this.enabled) {
      return false;
    }
    if (this.kind == CONTAINER) {
      for (int i = 0; i < this.children.size(); i++) {
        if (((Balloon)this.children.elementAt(i)).consumeKey(key)) {
          return true;
        }
      }
    }
    else if (this.kind == MENU) {
      return key == 1 || key == 2;
    }
    else if (this.kind == TEXT_INPUT) {
      if (key == DELETE_KEY) {
        this.pendingKey = 0;
        int length = textLength();
        if (length > 0) {
          this.buffer[this.offset + length - 1] = 0;
        }
        return true;
      }
      for (int digit = 0; digit < 10; digit++) {
        if (key == 1 << digit + 4) {
          typeLetter(key, LETTERS[digit]);
          return true;
        }
      }
    }
    return false;
  }

  private void typeLetter(int key, String letters)
  {
    int length = textLength();
    boolean again = key == this.pendingKey &&
      GameCanvas.lastFrameTime - this.pendingTime <= TAP_TIMEOUT;
    if (again) {
      this.pendingIndex = (this.pendingIndex + 1) % letters.length();
      length--;
    }
    else if (length < this.maxLength) {
      this.pendingIndex = 0;
    }
    else {
      this.pendingKey = 0;
      return;
    }
    this.buffer[this.offset + length] = (byte)letters.charAt(this.pendingIndex);
    this.buffer[this.offset + length + 1] = 0;
    this.pendingKey = key;
    this.pendingTime = GameCanvas.lastFrameTime;
  }

  /**
   * A direction (dx, dy in -1..1) goes to the screen's menu or number input, or else to a text
   * block or table that has more rows than it shows.
   */
  public static void pointerPressed(int dx, int dy)
  {
    if (root == null || dy == 0) {
      return;
    }
    Balloon target = root.findTarget(true);
    if (target == null) {
      target = root.findTarget(false);
    }
    if (target == null) {
      return;
    }
    if (target.kind == MENU) {
      int count = target.children.size();
      int index = target.selectedIndex + dy;
      if (target.wrap) {
        index = (index + count) % count;
      }
      target.setSelectedIndex(Math.max(0, Math.min(count - 1, index)));
    }
    else if (target.kind == NUMBER_INPUT) {
      target.setValue(target.value - dy * target.step);
    }
    else if (target.kind == BLOCK) {
      target.firstLine = Math.max(0, Math.min(target.getScrollLimit(), target.firstLine + dy));
    }
    else {
      target.scrollIndex = Math.max(0, Math.min(target.getScrollLimit(), target.scrollIndex + dy));
    }
  }

  public static void releaseAll()
  {
    root = null;
  }

  private Balloon findTarget(boolean inputs)
  {
    if (!this.enabled) {
      return null;
    }
    if (this.kind == MENU || this.kind == NUMBER_INPUT) {
      return inputs ? this : null;
    }
    if (this.kind == CONTAINER || this.kind == TABLE) {
      for (int i = this.children.size() - 1; i >= 0; i--) {
        Object child = this.children.elementAt(i);
        Vector cells = this.kind == TABLE ? (Vector)child : null;
        for (int j = cells == null ? 0 : cells.size() - 1; j >= 0; j--) {
          Balloon cell = (Balloon)(cells == null ? child : cells.elementAt(j));
          Balloon target = cell.findTarget(inputs);
          if (target != null) {
            return target;
          }
        }
      }
    }
    if (!inputs && (this.kind == BLOCK || this.kind == TABLE) && getScrollLimit() > 0) {
      return this;
    }
    return null;
  }

  public void paint(Graphics graphics)
  {
    if (this.kind == CONTAINER) {
      for (int i = 0; i < this.children.size(); i++) {
        ((Balloon)this.children.elementAt(i)).paint(graphics);
      }
    }
    else if (this.kind == SOFT_KEY) {
      if (this.textId != -1) {
        int screenWidth = GameCanvas.getScreenWidth();
        int keyX = this.left ? 1 : screenWidth - 1 - getWidth();
        paintAt(graphics, keyX, GameCanvas.getScreenHeight() - 1 - getHeight());
      }
    }
    else {
      paintAt(graphics, getLeft(), getTop());
    }
  }

  /**
   * Paints the element with its top left corner at left, top.
   */
  private void paintAt(Graphics graphics, int left, int top)
  {
    switch (this.kind) {
    case FILL:
    case RECT:
      graphics.setColor(this.red, this.green, this.blue);
      graphics.fillRect(left, top, this.width, this.height);
      break;
    case TEXT:
    case SOFT_KEY:
      TextRenderer.drawText(graphics, textBuffer(), textOffset(), left + this.scrollOffset, top,
        this.font, Graphics.LEFT | Graphics.TOP);
      break;
    case BLOCK:
      paintBlock(graphics, left + this.scrollOffset, top);
      break;
    case SPRITE:
      this.sprite.setPosition(left, top);
      this.sprite.paint(graphics);
      break;
    case MENU:
      paintMenu(graphics, left + this.scrollOffset, top);
      break;
    case TABLE:
      paintTable(graphics, left - getColumnsLeft() + this.scrollOffset, top);
      break;
    case TEXT_INPUT:
      paintTextInput(graphics, left, top);
      break;
    case NUMBER_INPUT:
      int fontHeight = TextRenderer.getFontHeight(this.font);
      int middle = left + getWidth() / 2;
      graphics.setColor(255, 255, 255);
      graphics.fillTriangle(middle - 3, top - 2, middle + 3, top - 2, middle, top - 5);
      graphics.fillTriangle(middle - 3, top + fontHeight + 1, middle + 3, top + fontHeight + 1,
        middle, top + fontHeight + 4);
      TextRenderer.drawText(graphics, this.buffer, this.offset, left, top, this.font,
        Graphics.LEFT | Graphics.TOP);
      break;
    }
  }

  private void paintBlock(Graphics graphics, int left, int top)
  {
    int[] lines = wrapLines();
    int glyphWidth = TextRenderer.getFontWidth(this.font);
    int lineHeight = TextRenderer.getFontHeight(this.font);
    int shown = Math.min(lines.length / 2 - this.firstLine, getVisibleRows());
    byte[] text = textBuffer();
    for (int line = 0; line < shown; line++) {
      int start = lines[2 * (this.firstLine + line)];
      int end = lines[2 * (this.firstLine + line) + 1];
      int lineX = left;
      if (this.centred) {
        lineX += (this.width - (end - start) * glyphWidth) / 2;
      }
      for (int i = start; i < end; i++) {
        TextRenderer.drawGlyph(graphics, text[i] & 0xFF, lineX, top, this.font);
        lineX += glyphWidth;
      }
      top += lineHeight;
    }
  }

  private void paintMenu(Graphics graphics, int left, int top)
  {
    int menuWidth = getWidth();
    int rows = Math.min(this.children.size() - this.scrollIndex, getVisibleRows());
    for (int row = 0; row < rows; row++) {
      int index = this.scrollIndex + row;
      Balloon cell = item(index);
      int rowTop = top + row * this.rowHeight;
      if (index == this.selectedIndex) {
        graphics.setColor(230, 160, 0);
        graphics.fillRect(left - 3, rowTop, menuWidth + 6, this.rowHeight);
      }
      cell.paintAt(graphics, left + (menuWidth - cell.getWidth()) / 2 + cell.offsetX,
        rowTop + (this.rowHeight - cell.getHeight()) / 2 + cell.offsetY);
    }
  }

  private void paintTable(Graphics graphics, int referenceX, int top)
  {
    int rows = Math.min(getRowCount() - this.scrollIndex, getVisibleRows());
    for (int column = 0; column < this.children.size(); column++) {
      Vector cells = (Vector)this.children.elementAt(column);
      for (int row = 0; row < rows && this.scrollIndex + row < cells.size(); row++) {
        Balloon cell = (Balloon)cells.elementAt(this.scrollIndex + row);
        int rowTop = top + row * this.rowHeight;
        cell.paintAt(graphics, referenceX + cellLeft(column, cell) + cell.offsetX,
          rowTop + (this.rowHeight - cell.getHeight()) / 2 + cell.offsetY);
      }
    }
  }

  private void paintTextInput(Graphics graphics, int left, int top)
  {
    int length = textLength();
    int glyphWidth = TextRenderer.getFontWidth(this.font);
    int fontHeight = TextRenderer.getFontHeight(this.font);
    graphics.setColor(255, 255, 255);
    graphics.fillRect(left - this.padding, top - this.padding, this.width,
      fontHeight + 2 * this.padding);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(left - this.padding, top - this.padding, this.width - 1,
      fontHeight + 2 * this.padding - 1);
    TextRenderer.drawText(graphics, this.buffer, this.offset, left, top, this.font,
      Graphics.LEFT | Graphics.TOP);
    // The cursor underlines the letter still cycling, or stands after the last one.
    int cursor = this.pendingKey != 0 ? length - 1 : length;
    if (cursor < this.maxLength) {
      graphics.fillRect(left + cursor * glyphWidth, top + fontHeight, glyphWidth, 1);
    }
  }

  private Balloon item(int index)
  {
    return (Balloon)this.children.elementAt(index);
  }

  private int cellLeft(int column, Balloon cell)
  {
    if (this.columnCentred[column]) {
      return this.columnX[column] - cell.getWidth() / 2;
    }
    return this.columnX[column];
  }

  private int getColumnsLeft()
  {
    int left = Integer.MAX_VALUE;
    for (int column = 0; column < this.children.size(); column++) {
      Vector cells = (Vector)this.children.elementAt(column);
      for (int row = 0; row < cells.size(); row++) {
        left = Math.min(left, cellLeft(column, (Balloon)cells.elementAt(row)));
      }
    }
    return left == Integer.MAX_VALUE ? 0 : left;
  }

  private int getColumnsRight()
  {
    int right = Integer.MIN_VALUE;
    for (int column = 0; column < this.children.size(); column++) {
      Vector cells = (Vector)this.children.elementAt(column);
      for (int row = 0; row < cells.size(); row++) {
        Balloon cell = (Balloon)cells.elementAt(row);
        right = Math.max(right, cellLeft(column, cell) + cell.getWidth());
      }
    }
    return right == Integer.MIN_VALUE ? 0 : right;
  }

  private int getRowCount()
  {
    if (this.kind == MENU) {
      return this.children.size();
    }
    int rows = 0;
    for (int column = 0; column < this.children.size(); column++) {
      rows = Math.max(rows, ((Vector)this.children.elementAt(column)).size());
    }
    return rows;
  }

  /**
   * The rows that fit the height, within the vertical range and above the soft keys.
   */
  private int getVisibleRows()
  {
    int rowSize = this.kind == BLOCK ? TextRenderer.getFontHeight(this.font) : this.rowHeight;
    int screenHeight = GameCanvas.getScreenHeight();
    int top = this.hasVerticalRange ? this.rangeTop : Math.max(0, this.y);
    int bottom = Math.min(this.hasVerticalRange ? this.rangeBottom : screenHeight,
      screenHeight - TextRenderer.getFontHeight(3) - 2);
    int space = Math.min(this.height, bottom - top);
    return Math.max(1, space / Math.max(1, rowSize));
  }

  private int getScrollLimit()
  {
    int rows = this.kind == BLOCK ? countLines() : getRowCount();
    return Math.max(0, rows - getVisibleRows());
  }

  private byte[] textBuffer()
  {
    return this.textId == -1 ? this.buffer : GameCanvas.textBuffer;
  }

  private int textOffset()
  {
    return this.textId == -1 ? this.offset : IndoorGameScreen.getTextOffset(this.textId);
  }

  private int textLength()
  {
    int length = 0;
    while (length < this.maxLength && this.buffer[this.offset + length] != 0) {
      length++;
    }
    return length;
  }

  private int textWidth()
  {
    TextRenderer.selectFont(this.font);
    return TextRenderer.stringWidth(textBuffer(), textOffset());
  }

  private int countLines()
  {
    if (this.kind == BLOCK) {
      return wrapLines().length / 2;
    }
    byte[] text = textBuffer();
    int lines = 1;
    for (int i = textOffset(); text[i] != 0; i++) {
      if (text[i] == 10) {
        lines++;
      }
    }
    return lines;
  }

  /**
   * The start and end offsets of each line of the block, wrapped at spaces and byte 10 so each
   * fits the width; a word longer than the width is cut.
   */
  private int[] wrapLines()
  {
    byte[] text = textBuffer();
    int perLine = Math.max(1, this.width / Math.max(1, TextRenderer.getFontWidth(this.font)));
    Vector bounds = new Vector();
    int start = textOffset();
    while (text[start] != 0) {
      int end = start;
      int lastSpace = -1;
      while (text[end] != 0 && text[end] != 10 && end - start < perLine) {
        if (text[end] == 32) {
          lastSpace = end;
        }
        end++;
      }
      int next = end;
      if (text[end] == 10) {
        next = end + 1;
      }
      else if (text[end] != 0) {
        if (text[end] == 32) {
          next = end + 1;
        }
        else if (lastSpace > start) {
          end = lastSpace;
          next = lastSpace + 1;
        }
      }
      bounds.addElement(new int[] { start, end });
      start = next;
    }
    int[] lines = new int[2 * bounds.size()];
    for (int i = 0; i < bounds.size(); i++) {
      int[] line = (int[])bounds.elementAt(i);
      lines[2 * i] = line[0];
      lines[2 * i + 1] = line[1];
    }
    return lines;
  }
}
