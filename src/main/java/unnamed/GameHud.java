/*
 * Runs a three-round charging challenge and draws its HUD. In each round the player raises power
 * (0 to 10000) by sending the key mask expected at the current level while power drains over time.
 * update steps state through 0 (intro, 2.5 s), 1 (charging), 2 (result, 2.5 s) and 3 (over) using
 * GameCanvas.frameDelta. onKeys feeds the frame's events into power or the pause menu, and render
 * draws from the same fields. The rounds use positions 190, 230 and the constructor value, which
 * together with level set the drain rate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameHud {
  /**
   * Positions of the first two rounds; recalculateSpeed measures from 190.
   */
  public static final short[] startValues = new short[] { 190, 230 };

  /**
   * Key masks expected per level; by GameCanvas.keyToMask these are digits 1 to 5 (bits 5 to 9).
   */
  public static final int[] powerSteps = new int[] { 32, 64, 128, 256, 512 };

  /**
   * Vertical offset of the icon row from the header top, indexed by level 0 to 6.
   */
  private static final short[] offsets = new short[] { 38, 38, 25, 14, 4, -4, -12 };

  private short[] positions;

  private short currentPosition;

  /**
   * Reaching 10000 wins the round; dropping below computeLevelThreshold loses it.
   */
  private short power;

  /**
   * Power lost per second while charging.
   */
  private int drainRate;

  private int level;

  private int firstKey;

  private long elapsedTime;

  private int state;

  private boolean ready;

  private boolean paused;

  private boolean showAltMessage;

  private int frameCount;

  /**
   * Once set, update returns false.
   */
  private boolean finished;

  private boolean success;

  private Sprite headerSprite;

  private Sprite topRowSprite;

  private Sprite iconSprite;

  private Sprite levelIndicator;

  private Sprite titleLabel;

  private Balloon messageView;

  private Balloon quitBar;

  private Balloon leftSoftKey;

  private Balloon rightSoftKey;

  public GameHud(int startValue)
  {
    this.positions = new short[3];
    this.power = 0;
    this.level = 0;
    this.firstKey = 0;
    this.elapsedTime = 0L;
    this.state = 0;
    this.paused = false;
    this.showAltMessage = false;
    this.frameCount = 0;
    this.finished = false;
    this.success = false;

    // Clears events left from the previous screen so they are not counted here.
    GameCanvas.clearKeyState();

    this.positions[0] = startValues[0];
    this.positions[1] = startValues[1];
    this.positions[2] = (short)startValue;
    this.currentPosition = this.positions[0];

    // Must follow the currentPosition assignment, since the rate depends on it.
    recalculateSpeed();

    this.topRowSprite = IndoorGameScreen.createSprite((short)2);
    this.levelIndicator = IndoorGameScreen.createSprite((short)36);
    this.titleLabel = IndoorGameScreen.createSprite((short)35);
    this.headerSprite = IndoorGameScreen.createSprite((short)8);
    this.iconSprite = IndoorGameScreen.createSprite((short)9);

    this.leftSoftKey = new Balloon();
    this.leftSoftKey.setSoftKey(true, 117);

    this.rightSoftKey = new Balloon();
    this.rightSoftKey.setSoftKey(false, -1);
    // rightSoftKey stays null while running; pauseGame recreates it, and the draw and finish paths
    // check for null.
    this.rightSoftKey = null;

    this.messageView = IndoorGameScreen.buildTextPanel(146);
    this.quitBar = IndoorGameScreen.buildTitleBar();
  }

  public void render(Graphics graphics)
  {
    int height = GameCanvas.getScreenHeight();
    int width = GameCanvas.getScreenWidth();

    graphics.setColor(66, 165, 99);
    graphics.fillRect(0, 0, width, height);

    graphics.setColor(41, 90, 66);
    graphics.fillRect(0, 0, width, 7);

    graphics.setColor(8, 115, 123);
    graphics.fillRect(0, 12, width, 22);

    // The strip is tiled along the bottom first because the title, header and icons are placed
    // relative to its y.
    for (int x = 0; x < width; x += this.topRowSprite.width) {
      this.topRowSprite.setPosition(x, height - this.topRowSprite.height);
      this.topRowSprite.paint(graphics);
    }

    this.titleLabel.setFrame(IndoorGameScreen.getCurrentPiece());
    this.titleLabel.setPosition((width - this.titleLabel.width) / 2, 
      this.topRowSprite.y + 20);
    this.titleLabel.paint(graphics);

    renderBackground(graphics);
    renderIndicators(graphics);
    renderPowerBar(graphics);
    renderText(graphics);

    if (this.paused) {
      renderPause(graphics);
    }
    if ((this.state != 3) && (this.leftSoftKey != null))
      this.leftSoftKey.paint(graphics);
    if ((this.state != 3) && (this.rightSoftKey != null))
      this.rightSoftKey.paint(graphics);
  }

  private void renderBackground(Graphics graphics)
  {
  }

  private void renderIndicators(Graphics graphics)
  {
    this.headerSprite.setFrame(this.level);
    this.headerSprite.setPosition((GameCanvas.getScreenWidth() - this.headerSprite.width) / 2, 
      this.topRowSprite.y + 12 - this.headerSprite.height);
    this.headerSprite.paint(graphics);

    int count;
    // The round number 1 to 3 comes from matching currentPosition; if the constructor value equals
    // an earlier position, the earlier round wins.
    if (this.currentPosition == this.positions[0])
      count = 1;
    else if (this.currentPosition == this.positions[1])
      count = 2;
    else {
      count = 3;
    }

    int y = this.headerSprite.y + offsets[this.level];
    for (int index = 0; index < count; index++) {
      // Icons fan out from the header in half-width steps, left with frame 0 and right with frame
      // 1: count 2 and icon width 8 give left x at header.x - 12 and - 8, right at its right edge
      // + 4 and + 0.
      int leftX = this.headerSprite.x - (count + 1 - index) * 
        this.iconSprite.width / 2;
      this.iconSprite.setFrame(0);
      this.iconSprite.setPosition(leftX, y);
      this.iconSprite.paint(graphics);

      int rightX = this.headerSprite.x + this.headerSprite.width + 
        (count - 1 - index) * this.iconSprite.width / 2;
      this.iconSprite.setFrame(1);
      this.iconSprite.setPosition(rightX, y);
      this.iconSprite.paint(graphics);
    }
  }

  private void renderPowerBar(Graphics graphics)
  {
    int barHeight = 69;
    int barWidth = 6;
    int barY = (GameCanvas.getScreenHeight() - barHeight) / 2;

    graphics.setColor(0, 0, 0);
    graphics.fillRect(GameCanvas.getScreenWidth() - 16, barY, barWidth, barHeight);
    graphics.setColor(92, 92, 92);
    graphics.fillRect(GameCanvas.getScreenWidth() - 16 + 2, barY + 2, 2, 65);

    // Power scales to the 65-pixel inner bar from the bottom: 5000 fills 32 pixels.
    int powerFill = this.power * 65 / 10000;
    graphics.setColor(255, 128, 0);
    graphics.fillRect(GameCanvas.getScreenWidth() - 16 + 2, barY + 2 + 65 - 
      powerFill, 2, powerFill);

    int threshold = computeLevelThreshold();
    int thresholdFill = threshold * 65 / 10000;
    // The red mark shows the failing threshold; it is hidden when none exists (-1) or the bar is
    // full.
    if ((threshold != -1) && (this.power != 10000)) {
      graphics.setColor(200, 0, 0);
      graphics.fillRect(GameCanvas.getScreenWidth() - 16 + 2, barY + 
        2 + 65 - thresholdFill, 2, 2);
    }

    if (this.state == 1)
    {
      // In state 1 level is 0 to 5, since reaching 6 moves to state 2 in the same update, and
      // level 0 uses slot 1. The indicator is centered in step stepLevel of 65 / 5 = 13 pixels,
      // counted from the bottom.
      int stepLevel;
      if (this.level > 0) {
        stepLevel = this.level;
      } else {
        stepLevel = 1;
      }
      int stepHeight = 65 / powerSteps.length;
      int indicatorX = GameCanvas.getScreenWidth() - 16 - 
        this.levelIndicator.width;

      int indicatorY = barY + 2 + 65 - 
        (stepHeight * stepLevel + (stepHeight - this.levelIndicator.height) / 
        2);

      this.levelIndicator.setFrame(stepLevel);
      this.levelIndicator.setPosition(indicatorX, indicatorY);
      this.levelIndicator.paint(graphics);
    }
  }

  private void renderText(Graphics graphics)
  {
    if (this.paused) {
      return;
    }
    int[] ids = new int[2];
    ids[0] = -1; ids[1] = -1;

    if (this.state == 0)
    {
      if (this.currentPosition == this.positions[0])
        ids[0] = 128;
      else if (this.currentPosition == this.positions[1])
        ids[0] = 129;
      else {
        ids[0] = 130;
      }

      // write the three digits of the current position into the text buffer
      int offset = IndoorGameScreen.getTextOffset(35);
      // Writes the position as three ASCII digits at the offset of text 35, for example 230
      // becomes '2', '3', '0'; this holds for positions 0 to 999.
      GameCanvas.textBuffer[offset] = 
        ((byte)(48 + this.currentPosition / 100));
      GameCanvas.textBuffer[(offset + 1)] = 
        ((byte)(48 + this.currentPosition % 100 / 10));
      GameCanvas.textBuffer[(offset + 2)] = 
        ((byte)(48 + this.currentPosition % 10));

      ids[1] = 35;
    }
    else if (this.state == 2) {
      if (this.ready)
        ids[0] = 131;
      else
        ids[0] = 132;
    }
    else if (this.state == 3) {
      ids[0] = 119;
    }
    // One text is centered on height / 5; with two, the first ends about at that line and the
    // second starts one pixel below it. Each is centered horizontally from its measured width.
    for (int i = 0; i < 2; i++) {
      if (ids[i] != -1)
      {
        int y;
        if ((i == 0) && (ids[1] == -1))
          y = GameCanvas.getScreenHeight() / 5 - 
            TextRenderer.getFontHeight(0) / 2;
        else if (i == 0)
          y = GameCanvas.getScreenHeight() / 5 - 
            TextRenderer.getFontHeight(0);
        else {
          y = GameCanvas.getScreenHeight() / 5 + 1;
        }

        TextRenderer.selectFont(0);
        int textWidth = TextRenderer.stringWidth(
          GameCanvas.textBuffer, IndoorGameScreen.getTextOffset(ids[i]));
        TextRenderer.drawText(graphics, GameCanvas.textBuffer, 
          IndoorGameScreen.getTextOffset(ids[i]), 
          (GameCanvas.getScreenWidth() - textWidth) / 2, y, 0, Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  private void renderPause(Graphics graphics)
  {
    if (this.paused) {
      if (this.showAltMessage)
        this.quitBar.paint(graphics);
      else
        this.messageView.paint(graphics);
    }
  }

  public void onKeys(int[] keys)
  {
    // Walks the zero-terminated event list until its first 0.
    for (int index = 0; keys[index] != 0; index++)
    {
      if (this.paused)
      {
        this.messageView.consumeKey(keys[index]);

        if (this.showAltMessage)
        {
          // BACK, EXIT and STOP (with the -6 soft key) act as back and return to the pause
          // message; OK (with -7) ends through finishRound(true).
          if ((keys[index] == 4194304) || 
            (keys[index] == 16777216) || 
            (keys[index] == 8388608)) {
            this.showAltMessage = false;
            this.leftSoftKey.setSoftKey(true, 45);
            this.rightSoftKey.setSoftKey(false, 62);
          } else if (keys[index] == 2097152) {
            finishRound(true);
          }
        }
        else if ((keys[index] == 4194304) || 
          (keys[index] == 16777216) || 
          (keys[index] == 8388608)) {
            this.paused = false;
            this.leftSoftKey.setSoftKey(true, 117);
            this.rightSoftKey.setSoftKey(false, -1);
            this.rightSoftKey = null;
          }
          else if (keys[index] == 2097152) {
            this.showAltMessage = true;
            this.leftSoftKey.setSoftKey(true, 48);
            this.rightSoftKey.setSoftKey(false, 47);
          }

        // only one key is handled per frame while paused
        return;
      }
      else
      {
        // A back key pauses unless the game is over; that key still goes through the charging
        // check below, and any later key takes the paused branch.
        if (((keys[index] == 4194304) || 
          (keys[index] == 16777216) || 
          (keys[index] == 8388608)) && 
          (this.state != 3)) {
          pauseGame();
        }

        if (this.state == 1)
        {
          if (this.firstKey == 0)
            this.firstKey = keys[index];
          // upper is the current level's mask and lower the one below. At levels 0 and 1 both
          // target digit 1, and lower is 0, which no event inside the loop equals.
          int upper;
          if (this.level > 0)
            upper = powerSteps[(this.level - 1)];
          else {
            upper = powerSteps[0];
          }
          int lower;
          if (this.level > 1)
            lower = powerSteps[(this.level - 2)];
          else
            lower = 0;
          int gain;
          if (keys[index] == upper)
          {
            this.power = 
              ((short)(this.power + 300));
            if (this.power > 10000) {
              this.power = 10000;
            }
          }
          else if (keys[index] == lower)
          {
            // The lower key adds less near a 2000 boundary: power 2500 leaves 7500 % 2000 = 1500,
            // so it gains 300 * 1500 / 2000 / 2 = 112.
            gain = 
              300 * ((10000 - this.power) % 2000) / 2000 / 2;

            this.power = 
              ((short)(this.power + gain));
            if (this.power > 10000)
              this.power = 10000;
          }
        }
        else if (this.state == 3) {
          finishRound(false);
        }
      }
    }
  }

  public boolean update()
  {
    if (this.paused) {
      return !this.finished;
    }
    this.frameCount += 1;
    this.elapsedTime += GameCanvas.frameDelta;

    // Time from the first three frames is discarded, so start-up gaps don't shorten the intro.
    if (this.frameCount <= 3) {
      this.elapsedTime = 0L;
    }
    if (this.state == 0)
    {
      if (this.elapsedTime > 2500L) {
        this.state = 1;
        this.elapsedTime = 0L;
      }
    } else if (this.state == 1)
    {
      if (this.power < 10000)
      {
        // Drain is per second scaled by the frame: drainRate 240 with a 50 ms frame removes 12.
        this.power = 
          ((short)(this.power - 
          this.drainRate * GameCanvas.frameDelta / 1000));

        if (this.power < 0) {
          this.power = 0;
        }
      }
      int newLevel;
      // Levels 1 to 5 are 2000-wide bands (2500 gives 2500 * 5 / 10000 + 1 = 2); full power gives
      // 6 and wins the round.
      if (this.power == 0)
        newLevel = 0;
      else if (this.power >= 10000) {
        newLevel = 6;

        this.state = 2;
        this.elapsedTime = 0L;
        this.ready = true;
      }
      else {
        newLevel = this.power * 5 / 
          10000 + 1;
      }

      // level only rises while power lasts, and each rise recalculates drainRate upward.
      if (newLevel > this.level) {
        if ((newLevel > 1) && (newLevel != 6))
          IndoorGameScreen.playSound(IndoorGameScreen.sfxClick);
        else if (newLevel == 6) {
          IndoorGameScreen.playSound(IndoorGameScreen.sfxEnd);
        }

        this.level = newLevel;
        recalculateSpeed();
      }

      // At level 3 the round fails below 2 * 2000 - 800 = 3200. Levels 0 and 1 give -1, which
      // power at or above 0 never falls below.
      if (this.power < computeLevelThreshold()) {
        this.level = 0; this.power = 0;

        recalculateSpeed();
        this.ready = false;
        this.state = 2;
        this.elapsedTime = 0L;
      }
    } else if (this.state == 2) {
      if (this.elapsedTime > 2500L) {
        this.elapsedTime = 0L;

        // A failure ends the game; a success moves to the next position with level, power and
        // firstKey reset, and after the third round the game ends.
        if (!this.ready) {
          this.state = 3;
        }
        else {
          this.state = 0;

          if (this.currentPosition == this.positions[0]) {
            this.currentPosition = this.positions[1];
            this.level = 0; this.power = 0; this.firstKey = 0;
            recalculateSpeed();
          } else if (this.currentPosition == this.positions[1]) {
            this.currentPosition = this.positions[2];
            this.level = 0; this.power = 0; this.firstKey = 0;
            recalculateSpeed();
          } else {
            this.state = 3;
          }
        }
      }
    }

    return !this.finished;
  }

  private int computeLevelThreshold()
  {
    // Level 2 gives 1200 and level 6 gives 9200; negative results become -1, meaning no threshold.
    int threshold = (this.level - 1) * 10000 / 5 - 800;
    if (threshold < 0) {
      return -1;
    }
    return threshold;
  }

  private void recalculateSpeed()
  {
    // Position 190 at level 0 gives (0 + 600) * 4 / 10 = 240; 230 at level 1 gives (550 + 600) * 5
    // / 10 = 575.
    this.drainRate = 
      ((this.currentPosition - 190) * 1100 / 
      80 + 600) * 
      (4 + this.level) / 10;
  }

  private void finishRound(boolean success)
  {
    this.finished = true;
    this.success = success;

    // Each soft key label is cleared only when present, since rightSoftKey is null during play.
    if (this.leftSoftKey != null) {
      this.leftSoftKey.setSoftKey(true, -1);
    }
    if (this.rightSoftKey != null)
      this.rightSoftKey.setSoftKey(false, -1);
  }

  public boolean isSuccess()
  {
    return this.success;
  }

  public int getPreviousPosition()
  {
    short previous;
    // A won round returns its own position; otherwise the one before it, with 0 for the first
    // round or a value matching none.
    if (this.ready)
      previous = this.currentPosition;
    else if (this.currentPosition == this.positions[0])
      previous = 0;
    else if (this.currentPosition == this.positions[1])
      previous = this.positions[0];
    else if (this.currentPosition == this.positions[2])
      previous = this.positions[1];
    else {
      previous = 0;
    }

    return previous;
  }

  /**
   * Repeated calls do nothing. rightSoftKey is rebuilt because running leaves it null.
   */
  public void pauseGame()
  {
    if (!this.paused) {
      this.paused = true;

      this.leftSoftKey.setSoftKey(true, 45);

      if (this.rightSoftKey == null) {
        this.rightSoftKey = new Balloon();
      }
      this.rightSoftKey.setSoftKey(false, 62);
    }
  }
}
