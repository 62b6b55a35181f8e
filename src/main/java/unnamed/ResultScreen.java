package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vault event of three vaults. State 0 shows the attempt text for 2.5 s, state 1 is the run-up,
 * state 2 shows the vault's points for 2.5 s, and in state 3 the next non-pause key ends the event
 * with success false.
 */
public class ResultScreen {
  /**
   * Speed runs from 0 to 10000. Each press of the other side's run key adds one step.
   */
  private static final int speedStep = 500;

  /**
   * Speed lost per second. Four alternating presses a second only hold the speed, so the speed
   * rises only for a player who taps faster than that.
   */
  private static final int drainRate = 2000;

  /**
   * Pixels per second at full speed. At 50 ms a frame that is 2 px a frame.
   */
  private static final int runRate = 40;

  /**
   * The gymnast's left edge at the start, and the springboard's left edge, in screen pixels.
   */
  private static final int startX = 4;

  private static final int boardX = 92;

  /**
   * The take-off key only counts within this many pixels before the board.
   */
  private static final int takeOffRange = 24;

  /**
   * The most one vault can score, at full speed with the gymnast's front on the board.
   */
  private static final int maxPoints = 1500;

  /**
   * The gymnast's feet are this far below the top of the floor strip.
   */
  private static final int floorLine = 20;

  /**
   * Pixels run per frame of the two-frame stride.
   */
  private static final int strideLength = 6;

  private short[] points;

  private int attempt;

  private short speed;

  /**
   * Distance run in hundredths of a pixel, so slow speeds still move the gymnast.
   */
  private int runDistance;

  /**
   * Side of the last run key: 0 none yet, 1 left (4), 2 right (6).
   */
  private int lastSide;

  private boolean tookOff;

  private long elapsedTime;

  private int state;

  private boolean paused;

  private boolean showAltMessage;

  private int frameCount;

  private boolean finished;

  private boolean success;

  private Sprite floorSprite;

  private Sprite gymnastSprite;

  private Sprite digitSprite;

  private Sprite titleLabel;

  private Balloon messageView;

  private Balloon quitBar;

  private Balloon leftSoftKey;

  private Balloon rightSoftKey;

  public ResultScreen()
  {
    this.points = new short[3];
    this.attempt = 0;
    this.elapsedTime = 0L;
    this.state = 0;
    this.paused = false;
    this.showAltMessage = false;
    this.frameCount = 0;
    this.finished = false;
    this.success = false;

    // Drops events queued before the event starts, so they don't reach handleKeys.
    GameCanvas.clearKeyState();

    this.floorSprite = IndoorGameScreen.createSprite((short)21);
    this.gymnastSprite = IndoorGameScreen.createSprite((short)22);
    this.digitSprite = IndoorGameScreen.createSprite((short)38);
    this.titleLabel = IndoorGameScreen.createSprite((short)35);

    resetRun();

    this.leftSoftKey = new Balloon();
    this.leftSoftKey.setSoftKey(true, 117);

    this.rightSoftKey = new Balloon();
    this.rightSoftKey.setSoftKey(false, -1);
    // rightSoftKey stays null while running; handleInterrupt recreates it, and the draw and finish
    // paths check for null.
    this.rightSoftKey = null;

    this.messageView = IndoorGameScreen.buildTextPanel(150);
    this.quitBar = IndoorGameScreen.buildTitleBar();
  }

  public void paint(Graphics graphics)
  {
    int height = GameCanvas.getScreenHeight();
    int width = GameCanvas.getScreenWidth();

    graphics.setColor(66, 165, 99);
    graphics.fillRect(0, 0, width, height);

    graphics.setColor(41, 90, 66);
    graphics.fillRect(0, 0, width, 7);

    graphics.setColor(8, 115, 123);
    graphics.fillRect(0, 12, width, 22);

    for (int x = 0; x < width; x += this.floorSprite.width) {
      this.floorSprite.setPosition(x, height - this.floorSprite.height);
      this.floorSprite.paint(graphics);
    }

    this.titleLabel.setFrame(IndoorGameScreen.getCurrentPiece());
    this.titleLabel.setPosition((width - this.titleLabel.width) / 2, 
      this.floorSprite.y + 20);
    this.titleLabel.paint(graphics);

    renderGymnast(graphics);
    renderSpeedBar(graphics);
    renderText(graphics);
    renderPoints(graphics);

    if (this.paused) {
      renderPause(graphics);
    }
    if ((this.state != 3) && (this.leftSoftKey != null))
      this.leftSoftKey.paint(graphics);
    if ((this.state != 3) && (this.rightSoftKey != null))
      this.rightSoftKey.paint(graphics);
  }

  private void renderGymnast(Graphics graphics)
  {
    // Frames 0 and 1 are the stride, swapped every strideLength px run; frame 2 is the take-off.
    if (this.tookOff)
      this.gymnastSprite.setFrame(2);
    else {
      this.gymnastSprite.setFrame(this.runDistance / 100 / strideLength % 2);
    }
    this.gymnastSprite.setPosition(startX + this.runDistance / 100, 
      this.floorSprite.y + floorLine - this.gymnastSprite.height);
    this.gymnastSprite.paint(graphics);
  }

  private void renderSpeedBar(Graphics graphics)
  {
    int barHeight = 69;
    int barWidth = 6;
    int barY = (GameCanvas.getScreenHeight() - barHeight) / 2;

    graphics.setColor(0, 0, 0);
    graphics.fillRect(GameCanvas.getScreenWidth() - 16, barY, barWidth, barHeight);
    graphics.setColor(92, 92, 92);
    graphics.fillRect(GameCanvas.getScreenWidth() - 16 + 2, barY + 2, 2, 65);

    // Speed 0..10000 maps onto the 65 px track, so 5000 fills 32 px.
    int speedFill = this.speed * 65 / 10000;
    graphics.setColor(255, 128, 0);
    graphics.fillRect(GameCanvas.getScreenWidth() - 16 + 2, barY + 2 + 65 - 
      speedFill, 2, speedFill);
  }

  private void renderText(Graphics graphics)
  {
    if (this.paused) {
      return;
    }
    int id = -1;

    if (this.state == 0)
    {
      if (this.attempt == 0)
        id = 128;
      else if (this.attempt == 1)
        id = 129;
      else {
        id = 130;
      }
    }
    else if (this.state == 2) {
      if (this.points[this.attempt] > 0)
        id = 133;
      else
        id = 134;
    }
    else if (this.state == 3) {
      id = 119;
    }
    if (id != -1)
    {
      int y;
      // A lone line is centred on one fifth of the height. Over the points it ends there instead,
      // and renderPoints starts the digits 1 px below.
      if (this.state == 2)
        y = GameCanvas.getScreenHeight() / 5 - 
          TextRenderer.getFontHeight(0);
      else {
        y = GameCanvas.getScreenHeight() / 5 - 
          TextRenderer.getFontHeight(0) / 2;
      }

      TextRenderer.selectFont(0);
      int textWidth = TextRenderer.stringWidth(
        GameCanvas.textBuffer, IndoorGameScreen.getTextOffset(id));
      TextRenderer.drawText(graphics, GameCanvas.textBuffer, 
        IndoorGameScreen.getTextOffset(id), 
        (GameCanvas.getScreenWidth() - textWidth) / 2, y, 0, Graphics.LEFT | Graphics.TOP);
    }
  }

  private void renderPoints(Graphics graphics)
  {
    if ((this.paused) || (this.state != 2)) {
      return;
    }
    int value = this.points[this.attempt];
    int count = 1;
    for (int rest = value / 10; rest > 0; rest /= 10) {
      count++;
    }

    // The digits are centred, so x starts at the right edge and steps left, lowest digit first.
    int x = (GameCanvas.getScreenWidth() + count * this.digitSprite.width) / 2;
    int y = GameCanvas.getScreenHeight() / 5 + 1;
    for (int index = 0; index < count; index++) {
      x -= this.digitSprite.width;
      this.digitSprite.setFrame(value % 10);
      this.digitSprite.setPosition(x, y);
      this.digitSprite.paint(graphics);
      value /= 10;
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

  public void handleKeys(int[] keys)
  {
    // The event list ends at the first 0 entry.
    for (int index = 0; keys[index] != 0; index++)
    {
      if (this.paused)
      {
        this.messageView.consumeKey(keys[index]);

        if (this.showAltMessage)
        {
          // These masks come from the Back, Stop and Exit commands, and 4194304 also comes from
          // the -6 soft key. 2097152 comes from OK or the -7 key.
          if ((keys[index] == 4194304) || 
            (keys[index] == 16777216) || 
            (keys[index] == 8388608)) {
            this.showAltMessage = false;
            this.leftSoftKey.setSoftKey(true, 45);
            this.rightSoftKey.setSoftKey(false, 62);
          } else if (keys[index] == 2097152) {
            // This is the only path that ends the event with success true.
            finish(true);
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
        if (((keys[index] == 4194304) || 
          (keys[index] == 16777216) || 
          (keys[index] == 8388608)) && 
          (this.state != 3)) {
          handleInterrupt();
        }

        if (this.state == 1)
        {
          int side;
          // 4 and left are one side, 6 and right the other. Only a press on the other side from
          // the last one adds a step, so the first press of a run always does.
          if ((keys[index] == 256) || (keys[index] == 4))
            side = 1;
          else if ((keys[index] == 1024) || (keys[index] == 8))
            side = 2;
          else {
            side = 0;
          }
          if ((side != 0) && (side != this.lastSide))
          {
            this.lastSide = side;
            // At most 10500 is reached before the clamp, so the short cannot overflow.
            this.speed = 
              ((short)(this.speed + speedStep));
            if (this.speed > 10000) {
              this.speed = 10000;
            }
          }
          else if ((keys[index] == 512) || (keys[index] == 65536))
          {
            // Further from the board than takeOffRange the key does nothing.
            int gap = boardGap();
            if (gap <= takeOffRange * 100) {
              // Speed 8000 at 2 px before the board scores 1200 * 2200 / 2400 = 1100.
              this.points[this.attempt] = 
                ((short)(this.speed * maxPoints / 10000 * 
                (takeOffRange * 100 - gap) / (takeOffRange * 100)));
              this.tookOff = true;
              this.state = 2;
              this.elapsedTime = 0L;
              IndoorGameScreen.playSound(IndoorGameScreen.sfxScore);
            }
          }
        }
        else if (this.state == 3) {
          finish(false);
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

    // The first three updates keep the clock at zero, so start-up frames don't shorten the intro.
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
      // At a 50 ms frame, 100 is lost.
      this.speed = 
        ((short)(this.speed - 
        drainRate * GameCanvas.frameDelta / 1000));
      if (this.speed < 0) {
        this.speed = 0;
      }

      // Full speed runs 4000 hundredths of a pixel a second, 200 in a 50 ms frame.
      this.runDistance += this.speed * runRate / 100 * 
        GameCanvas.frameDelta / 1000;

      // Reaching the board without a take-off scores 0; the gymnast stops at the board.
      if (boardGap() <= 0) {
        this.runDistance += boardGap();
        this.points[this.attempt] = 0;
        this.state = 2;
        this.elapsedTime = 0L;
        IndoorGameScreen.playSound(IndoorGameScreen.sfxError);
      }
    } else if (this.state == 2) {
      if (this.elapsedTime > 2500L) {
        this.elapsedTime = 0L;

        // Each vault moves to the next attempt, or to state 3 after the third.
        if (this.attempt < 2) {
          this.attempt += 1;
          this.state = 0;
          resetRun();
        } else {
          this.state = 3;
        }
      }
    }

    return !this.finished;
  }

  /**
   * Hundredths of a pixel left between the gymnast's front and the board.
   */
  private int boardGap()
  {
    return (boardX - startX - this.gymnastSprite.width) * 100 - this.runDistance;
  }

  private void resetRun()
  {
    this.speed = 0;
    this.runDistance = 0;
    this.lastSide = 0;
    this.tookOff = false;
  }

  /**
   * After this, update returns false, which makes IndoorGameScreen collect the result.
   */
  private void finish(boolean success)
  {
    this.finished = true;
    this.success = success;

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

  /**
   * The total of the vaults run so far; three vaults give at most 4500.
   */
  public int getResult()
  {
    return this.points[0] + this.points[1] + this.points[2];
  }

  /**
   * Repeated calls do nothing. rightSoftKey is rebuilt because running leaves it null.
   */
  public void handleInterrupt()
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
