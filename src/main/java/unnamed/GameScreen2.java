/*
 * Runs a timed two-sided duel: a three-minute clock counts down while turns alternate, and keys
 * drive the left side, which attacks on its own turns and blocks on the right side's turns. onKeys
 * applies input, update advances timers by GameCanvas.frameDelta, and paint draws whatever state
 * those two have left in the shared fields. animState drives the flow: 0 waits for a start key, 1
 * and 2 are timed intros, 3 is play, 4 shows who scored, and 5 and 6 show the final result. A side
 * reaching 10 points, or the clock running out with the scores apart, ends the match. Any key in
 * state 6 then calls finish, after which update returns false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameScreen2 {
   /**
    * Input codes matched in onKeys; a prompt digit d expects KEYS[d], so each of the ten digit
    * frames 0 to 9 has one entry.
    */
   private static final int[] KEYS = new int[]{16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192};
   /**
    * Guard pose for each attack column, shown on the defending side only while parried is set
    * during a turn.
    */
   private static final int[] PARRY_POSES = new int[]{2, 3, 4};
   /**
    * Each row is the pose sequence of one attack; update picks an entry by how far step has got
    * through timerStep, using the row's own length.
    */
   private static final int[][] ATTACK_POSES = new int[][]{{5, 6}, {7, 8}, {9, 10}};
   /**
    * Panel frame per pose; the right side maps 0 and 1 to its frames 2 and 3.
    */
   private static final int[] TOKEN_FRAME = new int[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
   /**
    * Per pose, the token frame and the index into TOKEN_OFFSET_X and TOKEN_OFFSET_Y; values run 0
    * to 7 to fit those eight-entry tables, and the right side adds 8.
    */
   private static final int[] TOKEN_TYPE = new int[]{0, 1, 0, 1, 1, 2, 3, 4, 5, 6, 7};
   /**
    * Indexed by a pose from 0 to 10, like TOKEN_FRAME and TOKEN_TYPE. Points are
    * relative to the panel origin; on the right side x is measured back from the panel's right
    * edge.
    */
   private static final int[][] TOKEN_LINE_START = new int[][]{{20, 10}, {27, 19}, {22, 10}, {27, 22}, {27, 24}, {43, 23}, {43, 19}, {44, 27}, {47, 24}, {43, 25}, {44, 33}};
   /**
    * End point of the same line, paired index for index with TOKEN_LINE_START; y may be negative
    * to reach above the panel.
    */
   private static final int[][] TOKEN_LINE_END = new int[][]{{20, -13}, {46, 7}, {27, -12}, {47, 29}, {44, 36}, {63, 12}, {64, 7}, {67, 25}, {70, 24}, {66, 27}, {66, 40}};
   /**
    * Token position inside the panel per token type; on the right side x is taken back from the
    * panel's right edge, less the token width.
    */
   private static final int[] TOKEN_OFFSET_X = new int[]{11, 11, 28, 28, 28, 29, 28, 30};
   private static final int[] TOKEN_OFFSET_Y = new int[]{10, 12, 22, 18, 21, 20, 21, 21};
   /**
    * Divisor used when a left turn begins: parried is set unless a random number divides evenly by
    * it, so 1 never sets it and 4 sets it about three times in four. Zero would throw on the first
    * left turn.
    */
   private int threshold;
   private int animState = 0;
   /**
    * Milliseconds spent in the current animState; reset on every state change.
    */
   private int animTimer = 0;
   /**
    * Play time in ms, advanced only in state 3 and clamped at 180000; drawTimer shows 180000 minus
    * this.
    */
   private int timeElapsed = 0;
   /**
    * Entries of parryDigits and attackDigits serve both as digit frames in drawArrows and as
    * indexes into KEYS, so they must stay below KEYS.length. For example, parryDigits entry 4 shows
    * frame 4 and expects key code 256.
    */
   private int[] parryDigits = new int[]{1, 4, 7};
   private int[] attackDigits = new int[]{3, 6, 9};
   /**
    * Current pose of the left and right side, each an index 0 to 10 into the TOKEN tables; 0 is
    * the rest pose held between points.
    */
   private int[] poses = new int[]{0, 0};
   private boolean[] lastPressed = new boolean[]{false, false};
   /**
    * True when the left side attacks this turn.
    */
   private boolean leftTurn = false;
   /**
    * Left turns only: set once the attack key was pressed.
    */
   private boolean attacking = false;
   /**
    * On a left turn it is set at the start by chance and blocks the left point; on a right turn
    * the correct key sets it and blocks the right point.
    */
   private boolean parried = false;
   /**
    * Set by a wrong key; locks out further input and hides the prompt until the turn ends.
    */
   private boolean buttonPressed = false;
   /**
    * Turn length in ms, at most 1500 and at least 100.
    */
   private int timerStep = 1500;
   /**
    * Ms elapsed in the current turn, compared against timerStep.
    */
   private int step = 0;
   /**
    * Which side took the last point; picks the message in state 4.
    */
   private boolean leftScore;
   /**
    * Column into ATTACK_POSES choosing the attack row, guard pose and both prompt digits for this
    * turn.
    */
   private int attack;
   private int[] score = new int[]{0, 0};
   private boolean pause = false;
   private boolean pauseSelected = false;
   /**
    * Set by finish; update returns its negation so the caller learns the screen is done.
    */
   private boolean result = false;
   private boolean won = false;
   private Sprite backBoard;
   private Sprite panel;
   private Sprite token;
   private Sprite digits;
   private Sprite leftKey;
   private Sprite rightKey;
   private Sprite boardHead;
   private Balloon dialogPause;
   private Balloon quitBar;
   private Balloon rightSoftKey;
   private Balloon leftSoftKey;

   /**
    * rate becomes threshold; the screen starts in state 0 with a random first attacker and attack.
    */
   public GameScreen2(int rate) {
      GameCanvas.clearKeyState();
      this.threshold = rate;
      this.backBoard = IndoorGameScreen.createSprite((short)2);
      this.boardHead = IndoorGameScreen.createSprite((short)35);
      this.panel = IndoorGameScreen.createSprite((short)19);
      this.token = IndoorGameScreen.createSprite((short)20);
      this.digits = IndoorGameScreen.createSprite((short)36);
      // Key prompts and score digits all share one sprite, so each draw sets frame and position
      // right before painting.
      this.leftKey = this.digits;
      this.rightKey = this.digits;
      this.leftSoftKey = new Balloon();
      this.leftSoftKey.setSoftKey(true, 117);
      this.rightSoftKey = new Balloon();
      this.rightSoftKey.setSoftKey(false, -1);
      // Configured and then dropped, so paint shows no right soft key until pause creates one.
      this.rightSoftKey = null;
      this.dialogPause = IndoorGameScreen.buildTextPanel(148);
      this.quitBar = IndoorGameScreen.buildTitleBar();
      this.step = 0;
      this.leftTurn = (Math.abs(TextRenderer.random.nextInt()) & 1) == 0;
      // attack selects one of three columns shared by ATTACK_POSES, PARRY_POSES, parryDigits and
      // attackDigits, so all four must keep the same length.
      this.attack = Math.abs(TextRenderer.random.nextInt()) % ATTACK_POSES.length;
      this.attacking = false;
      // Same first-turn roll that update makes at each turn end; the short-circuit skips the
      // modulus on right turns.
      if (this.leftTurn && Math.abs(TextRenderer.random.nextInt()) % this.threshold != 0) {
         this.parried = true;
      } else {
         this.parried = false;
      }

   }

   /**
    * Layers are drawn back to front so later ones overlap earlier ones; drawArrows must follow
    * drawSymbols because it reads panel.y as the right side left it.
    */
   public void paint(Graphics g) {
      int h = GameCanvas.getScreenHeight();
      int w = GameCanvas.getScreenWidth();
      g.setColor(66, 165, 99);
      g.fillRect(0, 0, w, h);
      g.setColor(41, 90, 66);
      g.fillRect(0, 0, w, 7);
      g.setColor(8, 115, 123);
      g.fillRect(0, 12, w, 22);
      this.drawTimer(g);
      // Top of the board strip; drawSymbols and drawScores later read backBoard.y, which the
      // tiling loop leaves at this value.
      int periodH = h - this.backBoard.height;

      // tile the board graphic along the bottom edge
      for(int x = 0; x < w; x += this.backBoard.width) {
         this.backBoard.setPosition(x, periodH);
         this.backBoard.paint(g);
      }

      this.drawSymbols(g);
      this.drawScores(g);
      this.drawArrows(g);
      this.drawStatus(g);
      if (this.pause) {
         this.drawPause(g);
      }

      if (this.animState != 6) {
         if (this.leftSoftKey != null) {
            this.leftSoftKey.paint(g);
         }

         if (this.rightSoftKey != null) {
            this.rightSoftKey.paint(g);
         }
      }

   }

   private void drawTimer(Graphics g) {
      // Remaining time in ms; for example timeElapsed 61500 leaves 118500, giving d1 1, d2 58 and
      // d3 5, shown as 1:58.5.
      int t = Math.max(180000 - this.timeElapsed, 0);
      int d1 = t / 60000 % 10;
      int d2 = t % 60000 / 1000;
      int d3 = t % 1000 / 100;
      // patch the digits of the "m:ss.d" text in place
      GameCanvas.textBuffer[IndoorGameScreen.getTextOffset(36)] = (byte)(48 + d1);
      GameCanvas.textBuffer[IndoorGameScreen.getTextOffset(36) + 2] = (byte)(48 + d2 / 10);
      GameCanvas.textBuffer[IndoorGameScreen.getTextOffset(36) + 3] = (byte)(48 + d2 % 10);
      GameCanvas.textBuffer[IndoorGameScreen.getTextOffset(36) + 5] = (byte)(48 + d3);
      TextRenderer.selectFont(0);
      int width = TextRenderer.stringWidth(GameCanvas.textBuffer, IndoorGameScreen.getTextOffset(36));
      int x = (GameCanvas.getScreenWidth() - width) / 2;
      int y = 0;
      TextRenderer.drawText(g, GameCanvas.textBuffer, IndoorGameScreen.getTextOffset(36), x, y, 0, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Draws each side as a panel, a token and a line drawn twice, white one pixel up and left, then
    * black, with the right side mirrored across the panel's width.
    */
   private void drawSymbols(Graphics g) {
      int dx;
      // Attack poses 5 to 10 shift the panel 8 px toward the middle, guard poses 2 to 4 pull it 8
      // px back, others 4 px back; the right side applies dx with the opposite sign. Pose 6 puts
      // the left panel at x 28 and the right at 54.
      if (this.poses[0] != 5 && this.poses[0] != 6 && this.poses[0] != 7 && this.poses[0] != 8 && this.poses[0] != 9 && this.poses[0] != 10) {
         if (this.poses[0] == 2 || this.poses[0] == 3 || this.poses[0] == 4) {
            dx = -8;
         } else {
            dx = -4;
         }
      } else {
         dx = 8;
      }

      this.panel.setFrame(TOKEN_FRAME[this.poses[0]]);
      // The left panel sits one pixel lower than the right, whose y has no +1.
      this.panel.setPosition(20 + dx, this.backBoard.y - this.panel.height + 10 + 1);
      this.panel.paint(g);
      this.token.setFrame(TOKEN_TYPE[this.poses[0]]);
      this.token.setPosition(this.panel.x + TOKEN_OFFSET_X[TOKEN_TYPE[this.poses[0]]], this.panel.y + TOKEN_OFFSET_Y[TOKEN_TYPE[this.poses[0]]]);
      this.token.paint(g);
      g.setColor(255, 255, 255);
      g.drawLine(TOKEN_LINE_START[this.poses[0]][0] + this.panel.x - 1, TOKEN_LINE_START[this.poses[0]][1] + this.panel.y - 1, TOKEN_LINE_END[this.poses[0]][0] + this.panel.x - 1, TOKEN_LINE_END[this.poses[0]][1] + this.panel.y - 1);
      g.setColor(0, 0, 0);
      g.drawLine(TOKEN_LINE_START[this.poses[0]][0] + this.panel.x, TOKEN_LINE_START[this.poses[0]][1] + this.panel.y, TOKEN_LINE_END[this.poses[0]][0] + this.panel.x, TOKEN_LINE_END[this.poses[0]][1] + this.panel.y);
      if (this.poses[1] != 5 && this.poses[1] != 6 && this.poses[1] != 7 && this.poses[1] != 8 && this.poses[1] != 9 && this.poses[1] != 10) {
         if (this.poses[1] == 2 || this.poses[1] == 3 || this.poses[1] == 4) {
            dx = -8;
         } else {
            dx = -4;
         }
      } else {
         dx = 8;
      }

      // right side is drawn mirrored
      this.panel.setFrame(TOKEN_FRAME[this.poses[1]] == 0 ? 2 : 3);
      this.panel.setPosition(62 - dx, this.backBoard.y - this.panel.height + 10);
      this.panel.paint(g);
      // Right-side token frames are offset by 8 from the left ones, so token needs frames up to
      // 15.
      this.token.setFrame(TOKEN_TYPE[this.poses[1]] + 8);
      this.token.setPosition(this.panel.x + this.panel.width - TOKEN_OFFSET_X[TOKEN_TYPE[this.poses[1]]] - this.token.width, this.panel.y + TOKEN_OFFSET_Y[TOKEN_TYPE[this.poses[1]]]);
      this.token.paint(g);
      g.setColor(255, 255, 255);
      // Line x values are negated and counted from the panel's right edge, mirroring the left-side
      // line.
      g.drawLine(-TOKEN_LINE_START[this.poses[1]][0] + this.panel.x + this.panel.width - 1, TOKEN_LINE_START[this.poses[1]][1] + this.panel.y - 1, -TOKEN_LINE_END[this.poses[1]][0] + this.panel.x + this.panel.width - 1, TOKEN_LINE_END[this.poses[1]][1] + this.panel.y - 1);
      g.setColor(0, 0, 0);
      g.drawLine(-TOKEN_LINE_START[this.poses[1]][0] + this.panel.x + this.panel.width, TOKEN_LINE_START[this.poses[1]][1] + this.panel.y, -TOKEN_LINE_END[this.poses[1]][0] + this.panel.x + this.panel.width, TOKEN_LINE_END[this.poses[1]][1] + this.panel.y);
   }

   /**
    * Left score hugs the left edge and right score the right edge: one digit is drawn at x 0 or at
    * screen width minus a digit width, and two digits, as for 10, sit side by side from that edge.
    * Scores stop at 10, so frames 0 to 9 suffice.
    */
   private void drawScores(Graphics g) {
      int[] x = new int[]{0, 0};
      // Centre of the number: half a digit width per digit shown, so width/2 for 0 to 9 and width
      // for 10.
      x[0] = this.digits.width / 2 * (this.score[0] / 10 + 1);
      x[1] = GameCanvas.getScreenWidth() - this.digits.width / 2 * (this.score[1] / 10 + 1);
      int y = 0;
      if (this.score[0] < 10) {
         this.digits.setFrame(this.score[0]);
         this.digits.setPosition(x[0] - this.digits.width / 2, y);
         this.digits.paint(g);
      } else {
         this.digits.setFrame(this.score[0] / 10);
         this.digits.setPosition(x[0] - this.digits.width, y);
         this.digits.paint(g);
         this.digits.setFrame(this.score[0] % 10);
         this.digits.setPosition(x[0], y);
         this.digits.paint(g);
      }

      // Left piece sits under the left panel at x 20; the right one is aligned to the right
      // panel's edge at 62 plus its width.
      this.boardHead.setFrame(IndoorGameScreen.getCurrentPiece());
      this.boardHead.setPosition(20, this.backBoard.y + 20);
      this.boardHead.paint(g);
      if (this.score[1] < 10) {
         this.digits.setFrame(this.score[1]);
         this.digits.setPosition(x[1] - this.digits.width / 2, y);
         this.digits.paint(g);
      } else {
         this.digits.setFrame(this.score[1] / 10);
         this.digits.setPosition(x[1] - this.digits.width, y);
         this.digits.paint(g);
         this.digits.setFrame(this.score[1] % 10);
         this.digits.setPosition(x[1], y);
         this.digits.paint(g);
      }

      this.boardHead.setFrame(IndoorGameScreen.getPartnerPiece());
      this.boardHead.setPosition(62 + this.panel.width - this.boardHead.width, this.backBoard.y + 20);
      this.boardHead.paint(g);
   }

   /**
    * Only in state 3, a prompt digit appears at x 22 under the panel. The two conditions need
    * opposite leftTurn values, so at most one prompt shows per frame.
    */
   private void drawArrows(Graphics g) {
      if (this.animState == 3) {
         int k1;
         if (!this.leftTurn && !this.parried && !this.buttonPressed) {
            k1 = this.parryDigits[this.attack];
            this.leftKey.setFrame(k1);
            int x = 22;
            int y = this.panel.y + this.panel.height;
            this.leftKey.setPosition(x, y);
            this.leftKey.paint(g);
         }

         if (this.leftTurn && !this.attacking && !this.buttonPressed) {
            k1 = this.attackDigits[this.attack];
            this.rightKey.setFrame(k1);
            int x = 22;
            int y = this.panel.y + this.panel.height;
            this.rightKey.setPosition(x, y);
            this.rightKey.paint(g);
         }

      }
   }

   /**
    * Chooses up to two text ids by animState, none while paused or in state 3, and centres them in
    * two rows around a fifth of the screen height.
    */
   private void drawStatus(Graphics g) {
      if (!this.pause) {
         int[] stringId = new int[]{-1, -1, -1};
         if (this.animState == 0) {
            stringId[0] = 139;
            // The second intro line appears only on levels 1, 2 and 4.
            if (IndoorGameScreen.level == 1 || IndoorGameScreen.level == 2 || IndoorGameScreen.level == 4) {
               stringId[1] = 140;
            }
         } else if (this.animState == 1) {
            stringId[0] = 38;
         } else if (this.animState == 2) {
            stringId[0] = 135;
         } else if (this.animState == 4) {
            if (this.leftScore) {
               stringId[0] = 136;
            } else {
               stringId[0] = 137;
            }
         } else if (this.animState == 5) {
            // State 5 is only reached with unequal scores, so the else branch means the right side
            // leads.
            if (this.score[0] > this.score[1]) {
               stringId[0] = 126;
            } else {
               stringId[0] = 127;
            }
         } else if (this.animState == 6) {
            if (this.score[0] > this.score[1]) {
               stringId[0] = 126;
            } else {
               stringId[0] = 127;
            }

            stringId[1] = 119;
         }

         for(int i = 0; i < 2; ++i) {
            if (stringId[i] != -1) {
               int y;
               if (i == 0) {
                  // The first row is raised by a font height so its bottom lands just above the
                  // second row at h/5 + 6.
                  y = GameCanvas.getScreenHeight() / 5 - TextRenderer.getFontHeight(0) + 5;
               } else {
                  y = GameCanvas.getScreenHeight() / 5 + 6;
               }

               TextRenderer.selectFont(0);
               int width = TextRenderer.stringWidth(GameCanvas.textBuffer, IndoorGameScreen.getTextOffset(stringId[i]));
               int x = (GameCanvas.getScreenWidth() - width) / 2;
               TextRenderer.drawText(g, GameCanvas.textBuffer, IndoorGameScreen.getTextOffset(stringId[i]), x, y, 0, Graphics.LEFT | Graphics.TOP);
            }
         }

      }
   }

   /**
    * pauseSelected switches the overlay from the pause dialog to the quit bar.
    */
   private void drawPause(Graphics g) {
      if (this.pause) {
         if (this.pauseSelected) {
            this.quitBar.paint(g);
         } else {
            this.dialogPause.paint(g);
         }

      }
   }

   /**
    * keys is read up to its first 0 entry, so the caller must end it with 0. While paused only the
    * first key is handled, and a pause key outside state 6 also ends the loop; otherwise keys
    * apply in order within one call.
    */
   public void onKeys(int[] keys) {
      for(int i = 0; keys[i] != 0; ++i) {
         if (this.pause) {
            // The dialog sees every paused key, even those that also change state below.
            this.dialogPause.consumeKey(keys[i]);
            if (this.pauseSelected) {
               // In the quit bar a pause key returns to the pause dialog and 2097152 ends the
               // screen through finish(true).
               if (keys[i] != 4194304 && keys[i] != 16777216 && keys[i] != 8388608) {
                  if (keys[i] == 2097152) {
                     this.finish(true);
                  }
               } else {
                  this.pauseSelected = false;
                  this.leftSoftKey.setSoftKey(true, 45);
                  // rightSoftKey is non-null here because pause() creates it before setting pause.
                  this.rightSoftKey.setSoftKey(false, 62);
               }
            } else if (keys[i] != 4194304 && keys[i] != 16777216 && keys[i] != 8388608) {
               // In the pause dialog 2097152 opens the quit bar, and a pause key resumes play.
               if (keys[i] == 2097152) {
                  this.pauseSelected = true;
                  this.leftSoftKey.setSoftKey(true, 48);
                  this.rightSoftKey.setSoftKey(false, 47);
               }
            } else {
               this.pause = false;
               this.leftSoftKey.setSoftKey(true, 117);
               this.rightSoftKey.setSoftKey(false, -1);
               // Outside pause rightSoftKey stays null; paint then skips it, and pause() builds a
               // new one.
               this.rightSoftKey = null;
            }
            return;
         } else if ((keys[i] == 4194304 || keys[i] == 16777216 || keys[i] == 8388608) && this.animState != 6) {
            this.pause();
            return;
         } else if (this.animState == 0) {
            if (keys[i] == 512) {
               this.animState = 1;
               // Starting at minus one frame lets the next update bring animTimer to 0, so state 1
               // lasts its full 2000 ms.
               this.animTimer = -GameCanvas.frameDelta;
            }
         } else if (this.animState == 3) {
            if (this.leftTurn) {
               if (!this.attacking && !this.buttonPressed) {
                  // On a left turn that started flagged, the expected key only plays the error
                  // sound. The left side scores only when its turn ends unflagged with
                  // attacking set. Any other key sets buttonPressed, which blocks further input
                  // until the turn ends.
                  if (keys[i] == KEYS[this.attackDigits[this.attack]]) {
                     this.attacking = true;
                     // Resetting step restarts the attack pose sequence and gives the left side a
                     // full timerStep before the turn is judged.
                     this.step = 0;
                     if (this.parried) {
                        IndoorGameScreen.playSound(IndoorGameScreen.sfxError);
                     }
                  } else {
                     this.buttonPressed = true;
                  }
               }
            } else if (!this.buttonPressed) {
               // The guard key sets parried, which shows the guard pose and cancels the right
               // point at turn end.
               if (keys[i] == KEYS[this.parryDigits[this.attack]]) {
                  this.parried = true;
                  IndoorGameScreen.playSound(IndoorGameScreen.sfxError);
               } else {
                  this.buttonPressed = true;
               }
            }
         } else if (this.animState == 6) {
            // Any key in the result state finishes with won false.
            this.finish(false);
         }
      }

   }

   /**
    * Advances the state machine by GameCanvas.frameDelta ms and returns false once finish has run.
    * Paused frames change nothing, so timers resume where they stopped.
    */
   public boolean update() {
      if (this.pause) {
         return !this.result;
      } else {
         this.animTimer += GameCanvas.frameDelta;
         int rightPose;
         // States 1 and 2 are timed intros of 2000 and 750 ms before play.
         if (this.animState == 1) {
            if (this.animTimer > 2000) {
               this.animState = 2;
               this.animTimer = 0;
            }
         } else if (this.animState == 2) {
            if (this.animTimer > 750) {
               this.animState = 3;
               this.animTimer = 0;
            }
         } else if (this.animState == 3) {
            this.timeElapsed += GameCanvas.frameDelta;
            // If time runs out with a tie, play goes on with the clock held at 180000; after the
            // next point, state 4 leads back to play, where the first update sees time over with
            // unequal scores and moves to state 5.
            if (this.timeElapsed > 180000) {
               this.timeElapsed = 180000;
               if (this.score[0] != this.score[1]) {
                  this.animState = 5;
                  this.animTimer = 0;
                  return !this.result;
               }
            }

            this.step += GameCanvas.frameDelta;
            boolean scored = false;
            // A turn ends when step reaches timerStep. Every turn end takes 100 ms off timerStep,
            // down to 100 ms, and only a turn that ends with parried false puts it back
            // to 1500. Turns that keep ending flagged therefore get shorter: 1500, 1400, 1300 ms.
            if (this.step >= this.timerStep) {
               this.timerStep = Math.max(this.timerStep - 100, 100);
               if (!this.parried) {
                  this.timerStep = 1500;
                  if (this.leftTurn) {
                     if (this.attacking) {
                        this.addScore(0);
                        scored = true;
                     }
                  } else {
                     // A right turn scores whenever it ends unparried, whether no key or a wrong
                     // key came.
                     this.addScore(1);
                     scored = true;
                  }
               }

               // This also runs right after addScore. A scored point therefore still flips
               // leftTurn and rolls attack and the flags again, replacing what addScore chose.
               this.step = 0;
               this.leftTurn = !this.leftTurn;
               this.attack = Math.abs(TextRenderer.random.nextInt()) % ATTACK_POSES.length;
               this.parried = false;
               this.attacking = false;
               this.buttonPressed = false;
               if (this.leftTurn && Math.abs(TextRenderer.random.nextInt()) % this.threshold != 0) {
                  this.parried = true;
               }
            }

            // On a scoring frame poses is left unchanged; state 4 or 5 clears it on the next
            // update.
            if (!scored) {
               if (this.leftTurn) {
                  int leftPose;
                  if (this.attacking) {
                     // step is still below timerStep here, so leftPose stays inside the template.
                     // With two entries, timerStep 1500 and step 800, 800 * 2 / 1500 = 1, which picks
                     // the second entry.
                     leftPose = this.step * ATTACK_POSES[this.attack].length / this.timerStep;
                     this.poses[0] = ATTACK_POSES[this.attack][leftPose];
                     if (this.parried) {
                        this.poses[1] = PARRY_POSES[this.attack];
                     } else {
                        this.poses[1] = 1;
                     }
                  } else {
                     this.poses[0] = 1;
                     this.poses[1] = 1;
                  }
               } else {
                  // Same timing as the left attack; the right attack always plays on its turn,
                  // with the left guard pose shown once parried.
                  rightPose = this.step * ATTACK_POSES[this.attack].length / this.timerStep;
                  this.poses[1] = ATTACK_POSES[this.attack][rightPose];
                  if (this.parried) {
                     this.poses[0] = PARRY_POSES[this.attack];
                  } else {
                     this.poses[0] = 1;
                  }
               }
            }
         } else if (this.animState == 4) {
            // State 4 holds both sides at rest pose 0 for 2000 ms, then replays the intro from
            // state 1 before the next turn.
            this.poses[0] = 0;
            this.poses[1] = 0;
            if (this.animTimer > 2000) {
               this.animState = 1;
               this.animTimer = 0;
               this.lastPressed[0] = false;
               this.lastPressed[1] = false;
            }
         } else if (this.animState == 5) {
            // State 5 does the same for 2000 ms, then enters state 6, which waits in onKeys for a
            // key.
            this.poses[0] = 0;
            this.poses[1] = 0;
            if (this.animTimer > 2000) {
               this.animState = 6;
               this.animTimer = 0;
               this.lastPressed[0] = false;
               this.lastPressed[1] = false;
            }
         }

         return !this.result;
      }
   }

   /**
    * Adds one point and picks state 5 once the side reaches 10, or state 4 otherwise; the left
    * side gets a distinct sound on its final point, the right side always sfxMove.
    */
   private void addScore(int index) {
      this.score[index]++;
      if (this.score[index] >= 10) {
         this.animState = 5;
      } else {
         this.animState = 4;
      }

      this.animTimer = 0;
      if (index == 0) {
         this.leftScore = true;
         this.lastPressed[0] = true;
         if (this.animState == 5) {
            IndoorGameScreen.playSound(IndoorGameScreen.sfxEnd);
         } else {
            IndoorGameScreen.playSound(IndoorGameScreen.sfxClick);
         }
      } else {
         this.leftScore = false;
         this.lastPressed[1] = true;
         IndoorGameScreen.playSound(IndoorGameScreen.sfxMove);
      }

      this.leftTurn = (Math.abs(TextRenderer.random.nextInt()) & 1) == 0;
      this.attack = Math.abs(TextRenderer.random.nextInt()) % ATTACK_POSES.length;
      this.attacking = false;
      if (this.leftTurn && Math.abs(TextRenderer.random.nextInt()) % this.threshold != 0) {
         this.parried = true;
      } else {
         this.parried = false;
      }

   }

   /**
    * Marks the screen done and blanks both soft key labels; won is true from the quit bar and
    * false from the result screen.
    */
   private void finish(boolean won) {
      this.result = true;
      this.won = won;
      if (this.leftSoftKey != null) {
         this.leftSoftKey.setSoftKey(true, -1);
      }

      if (this.rightSoftKey != null) {
         this.rightSoftKey.setSoftKey(false, -1);
      }

   }

   /**
    * False until finish(true) runs.
    */
   public boolean isWon() {
      return this.won;
   }

   // both scores packed into one int: left in the high 16 bits, right in the low 16 bits
   public int getScore() {
      // For example, 7 to 10 packs to 7 << 16 | 10 = 458762.
      return (this.score[0] & 0xffff) << 16 | this.score[1] & 0xffff;
   }

   /**
    * Does nothing if already paused; otherwise the next paint shows the pause dialog, and the
    * right soft key that leaving pause drops is built again.
    */
   public void pause() {
      if (!this.pause) {
         this.pause = true;
         this.leftSoftKey.setSoftKey(true, 45);
         if (this.rightSoftKey == null) {
            this.rightSoftKey = new Balloon();
         }

         this.rightSoftKey.setSoftKey(false, 62);
      }
   }
}
