/*
 * Runs a rally mini-game. A ball flies in straight lines between a top row (topY) and a bottom row
 * (bottomY). Lane keys move a marker across four bottom lanes, and a player sprite slides and
 * swings toward the ball's top target. The host passes key codes to handleKeys, calls update each
 * frame until it returns false, and calls paint to draw. The phase field moves through prepare,
 * rally, rest, result and game over. isEvenRound uses the scores to pick who serves, and tilt
 * serves both as serve power and as a speed change applied at each bounce.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TimingGame {
    /**
     * Top-row x of each of the four lanes: an upward ball aims at LANE_X[pickIndex], and serves
     * from the top start at LANE_X[0].
     */
    private static final short[] LANE_X = {25, 50, 75, 100};
    /**
     * Bottom-row x of each lane: a falling ball lands at BALL_X[pickIndex] and the marker sits
     * under BALL_X[lane], so a return needs lane to equal pickIndex.
     */
    private static final short[] BALL_X = {12, 45, 85, 116};

    private static final int[] MISS_BASE = {32, 64, 512, 1024};
    private static final int[] MISS_RANGE = {1, 2, 5, 6};

    /**
     * Offsets subtracted from a target x to place the player, indexed by the player's frame number
     * 0..2; IDLE_OFFSET is used for left-half moves and SWING_OFFSET for right-half ones.
     */
    private static final short[] IDLE_OFFSET = {14, 14, 26};
    private static final short[] SWING_OFFSET = {23, 23, 35};

    private static final short SWING_MID = 1;
    /**
     * Swing frames by step: step 0 is the wind-up, held until the ball reaches topY; step 1
     * follows it; step 2 comes 100 ms later; then the player drops to frame SWING_IDLE. Forward is
     * used on the left half of the screen, back on the right.
     */
    private static final short[] SWING_FWD = {2, 0, 1};
    private static final short[] SWING_BACK = {1, 0, 2};

    private static final short SWING_IDLE = 0;

    /**
     * Placed 93 and 25 pixels above the screen bottom, so the span bottomY - topY is 68 pixels.
     */
    private short topY;
    private short bottomY;

    /**
     * The ball moves linearly from (startX, startY) to (targetX, targetY) over travelTime ms;
     * pickIndex chooses targetX from LANE_X or BALL_X.
     */
    private short pickIndex;
    private short targetX;
    private short targetY;
    private short startX;
    private short startY;
    /**
     * movingUp says which row the ball is heading for. wavy marks a serve, whose trail offset
     * falls to zero twice, at one and three quarters of the span.
     */
    private boolean movingUp;
    private short lastX;
    private boolean wavy;
    private short travelTime;

    // 0 = prepare, 1 = rally, 2 = rest, 3 = result, 4 = game over
    private short phase = 0;

    /**
     * Extra key codes for moving the lane left and right, alongside codes 4 and 8; the constructor
     * swaps them on two platforms.
     */
    private int buttonA = 256;
    private int buttonB = 1024;

    /**
     * elapsed counts ms into the current flight. frameTime counts ms since the player's last frame
     * change and gates swing steps at 100 ms. phaseTime counts through rest and result.
     */
    private int elapsed = 0;
    private int frameTime = 0;
    private long phaseTime = 0;
    private short curX;
    // SWING_IDLE, SWING_MID for a swing on the left half, or 2 for one on the right half
    private short swingMode = SWING_IDLE;
    /**
     * For the first tolerance ms of an upward flight the player slides to the target. A swing can
     * only start after that, and the ball is returned only if elapsed exceeds tolerance when it
     * passes topY.
     */
    private int tolerance;
    private short lane = 3;
    /**
     * Lane the player last slid toward; the next upward target is always chosen to differ from it.
     */
    private short lastIndex = 1;
    /**
     * While waiting for a key serve, tilt is the serve power, swinging between 0 and 1800. In a
     * rally it is the value set by updateTilt, which is added to travelTime at each bounce.
     */
    private int tilt = 0;
    /**
     * Keeps the leftover of the division by 500, so the power bar gains 1800 per 500 ms however
     * frameDelta splits the time.
     */
    private int tiltRemainder = 0;
    private boolean tiltIncreasing = true;
    private boolean missed = false;
    private boolean hitRight;
    /**
     * Ms since the last phase change; only read for the 2000 ms wait before the serve from the
     * top.
     */
    private int stateTimer = 0;
    private int scoreA = 0;
    private int scoreB = 0;
    private boolean paused = false;
    private boolean menuOpen = false;
    /**
     * Counts update calls; the first three keep resetting the round and the power bar.
     */
    private int warmupFrames = 0;
    private boolean finished = false;
    private boolean playerWon = false;

    private Sprite ground;
    private Sprite player;
    private Sprite ball;
    private Sprite trail;
    private Sprite marker;
    private Sprite digits;
    private Sprite label;
    private Balloon pauseOverlay;
    private Balloon quitBar;
    private Balloon leftSoftKey;
    private Balloon rightSoftKey;

    public TimingGame(int tolerance) {
        GameCanvas.clearKeyState();

        // Two platforms, told apart by the prefix of the standard microedition.platform property,
        // get other alternate lane codes; the null checks cover devices that leave the property
        // unset.
        String platform = System.getProperty("microedition.platform");
        if (platform != null && platform.startsWith("Nokia7600")) {
            buttonA = 512;
            buttonB = 16;
        }
        if (platform != null && platform.startsWith("Nokia3650")) {
            buttonA = 64;
            buttonB = 8192;
        }

        this.tolerance = tolerance;

        topY = (short)(GameCanvas.getScreenHeight() - 93);
        bottomY = (short)(GameCanvas.getScreenHeight() - 25);

        player = IndoorGameScreen.createSprite((short)11);
        ball = IndoorGameScreen.createSprite((short)12);
        trail = IndoorGameScreen.createSprite((short)13);
        marker = IndoorGameScreen.createSprite((short)14);
        label = IndoorGameScreen.createSprite((short)35);
        ground = IndoorGameScreen.createSprite((short)10);
        digits = IndoorGameScreen.createSprite((short)36);

        // Centres the player horizontally with its base on the ground sprite; lastX seeds the
        // first slide in updatePlayer.
        player.setFrame(0);
        frameTime = 0;
        player.setPosition((GameCanvas.getScreenWidth() - player.width) / 2,
                  GameCanvas.getScreenHeight() - ground.height - player.height);
        lastX = (short)player.x;

        // Must follow sprite creation because it positions the ball. It sets up an upward serve
        // from the bottom-right lane; the starting lastIndex of 1 keeps the first target off lane
        // 1.
        resetRound();

        leftSoftKey = new Balloon();
        leftSoftKey.setSoftKey(true, 117);
        rightSoftKey = new Balloon();
        rightSoftKey.setSoftKey(false, -1);
        // rightSoftKey exists only while paused. pause() creates it, and resuming drops it again.
        rightSoftKey = null;

        pauseOverlay = IndoorGameScreen.buildTextPanel(144);
        quitBar = IndoorGameScreen.buildTitleBar();
    }

    public void paint(Graphics g) {
        int h = GameCanvas.getScreenHeight();
        int w = GameCanvas.getScreenWidth();

        // Layers are drawn back to front: fills, scores, player, ground over the player, ball and
        // trail only in a rally, then marker, prompt, power bar, pause panel and soft keys.
        g.setColor(66, 165, 99);
        g.fillRect(0, 0, w, h);

        g.setColor(41, 90, 66);
        g.fillRect(0, 0, w, 7);

        g.setColor(8, 115, 123);
        g.fillRect(0, 12, w, 22);

        drawScore(g);
        player.paint(g);

        ground.setFrame(0);
        ground.setPosition(0, h - ground.height);
        ground.paint(g);

        if (phase == 1) {
            trail.paint(g);
            ball.paint(g);
        }

        drawMarker(g);
        drawPrompt(g);
        drawTimeBar(g);

        if (paused) {
            drawPaused(g);
        }

        if (phase != 4 && leftSoftKey != null) {
            leftSoftKey.paint(g);
        }
        if (phase != 4 && rightSoftKey != null) {
            rightSoftKey.paint(g);
        }
    }

    private void drawMarker(Graphics g) {
        marker.setFrame(0);

        if (lane == -1) {
            marker.setPosition((GameCanvas.getScreenWidth() - marker.width) / 2,
                      GameCanvas.getScreenHeight() - marker.height / 2);
        } else {
            // While the ball falls, adj lowers the marker by how far now lies past the moment tilt
            // was last set; raw uses updateTilt's formula. Example: tilt clamped at -500 and raw
            // 60 at landing give -560 * 12 / -540 = 12 pixels lower.
            int adj = 0;
            if (phase == 1 && !movingUp) {
                int raw = -((travelTime - elapsed) * 600 / travelTime - 60);
                adj = (tilt - raw) * 12 / -540;
            }
            marker.setPosition(BALL_X[lane] - marker.width / 2,
                      GameCanvas.getScreenHeight() - marker.height + adj);
        }

        marker.paint(g);
    }

    private void drawScore(Graphics g) {
        // update ends the game by 99, so two digit frames suffice; the tens digit is drawn at the
        // left edge with the units beside it.
        if (scoreA >= 10) {
            digits.setFrame(scoreA / 10);
            digits.setPosition(0, 0);
            digits.paint(g);

            digits.setFrame(scoreA % 10);
            digits.setPosition(digits.width, 0);
            digits.paint(g);
        } else {
            digits.setFrame(scoreA);
            digits.setPosition(0, 0);
            digits.paint(g);
        }

        // The label always sits after a two-digit slot, even when the score has one digit.
        label.setFrame(IndoorGameScreen.getCurrentPiece());
        label.setPosition(digits.width * 2, 0);
        label.paint(g);

        // The right score is right-aligned: tens at two digit widths from the edge, units at the
        // edge.
        if (scoreB >= 10) {
            digits.setFrame(scoreB / 10);
            digits.setPosition(GameCanvas.getScreenWidth() - 2 * digits.width, 0);
            digits.paint(g);

            digits.setFrame(scoreB % 10);
            digits.setPosition(GameCanvas.getScreenWidth() - digits.width, 0);
            digits.paint(g);
        } else {
            digits.setFrame(scoreB);
            digits.setPosition(GameCanvas.getScreenWidth() - digits.width, 0);
            digits.paint(g);
        }

        label.setFrame(IndoorGameScreen.getPartnerPiece());
        label.setPosition(GameCanvas.getScreenWidth() - digits.width * 2 - label.width, 0);
        label.paint(g);
    }

    private void drawTimeBar(Graphics g) {
        // Drawn only while waiting for a key serve.
        if (phase == 0 && isEvenRound()) {
            int barH = 69;
            int barW = 6;
            int barY = (GameCanvas.getScreenHeight() - barH) / 2;

            g.setColor(0, 0, 0);
            g.fillRect(GameCanvas.getScreenWidth() - 9, barY, barW, barH);

            g.setColor(92, 92, 92);
            g.fillRect(GameCanvas.getScreenWidth() - 9 + 2, barY + 2, 2, 65);

            // Scales power 0..1800 to 0..65 pixels, growing up from the bottom of the groove; tilt
            // 900 gives 32.
            int fill = tilt * 65 / 1800;

            g.setColor(255, 128, 0);
            g.fillRect(GameCanvas.getScreenWidth() - 9 + 2, barY + 2 + 65 - fill, 2, fill);
        }
    }

    private void drawPrompt(Graphics g) {
        if (paused) return;

        // -1 means no line, and only the first two slots are drawn.
        int[] textIds = {-1, -1, -1};

        if (phase == 0) {
            if (!isEvenRound()) {
                textIds[0] = 122;
                if (IndoorGameScreen.level == 2) {
                    textIds[1] = 123;
                }
            }
        } else if (phase == 2) {
            if (hitRight) {
                textIds[0] = 124;
            } else {
                textIds[0] = 125;
            }
        } else if (phase == 3) {
            if (scoreA > scoreB) {
                textIds[0] = 126;
            } else {
                textIds[0] = 127;
            }
        } else if (phase == 4) {
            if (scoreA > scoreB) {
                textIds[0] = 126;
            } else {
                textIds[0] = 127;
            }
            textIds[1] = 119;
        }

        for (int i = 0; i < 2; i++) {
            if (textIds[i] == -1) continue;

            int lineH;
            if (i == 0) {
                // The first line sits one font height above centre and the second at centre, so
                // the two lines stack.
                lineH = (GameCanvas.getScreenHeight() - TextRenderer.getFontHeight(0) * 2) / 2;
            } else {
                lineH = GameCanvas.getScreenHeight() / 2;
            }

            TextRenderer.selectFont(0);
            int lineW = TextRenderer.stringWidth(GameCanvas.textBuffer,
                                        IndoorGameScreen.getTextOffset(textIds[i]));
            TextRenderer.drawText(g, GameCanvas.textBuffer,
                           IndoorGameScreen.getTextOffset(textIds[i]),
                           (GameCanvas.getScreenWidth() - lineW) / 2, lineH, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawPaused(Graphics g) {
        if (!paused) return;

        if (menuOpen) {
            quitBar.paint(g);
        } else {
            pauseOverlay.paint(g);
        }
    }

    /**
     * The array must end with a 0 entry, which stops the loop.
     */
    public void handleKeys(int[] keys) {
        for (int i = 0; keys[i] != 0; i++) {
            // While paused, only the first key of the batch is handled before the method returns.
            if (paused) {
                pauseOverlay.consumeKey(keys[i]);
                if (menuOpen) {
                    // Inside the quit menu, a pause-type key goes back to the pause panel and
                    // 2097152 ends the game through finish(true).
                    if (keys[i] == 4194304
                        || keys[i] == 16777216
                        || keys[i] == 8388608) {
                        menuOpen = false;
                        leftSoftKey.setSoftKey(true, 45);
                        rightSoftKey.setSoftKey(false, 62);
                    } else if (keys[i] == 2097152) {
                        finish(true);
                    }
                } else {
                    if (keys[i] == 4194304
                        || keys[i] == 16777216
                        || keys[i] == 8388608) {
                        paused = false;
                        leftSoftKey.setSoftKey(true, 117);
                        rightSoftKey.setSoftKey(false, -1);
                        rightSoftKey = null;
                    } else if (keys[i] == 2097152) {
                        menuOpen = true;
                        leftSoftKey.setSoftKey(true, 48);
                        rightSoftKey.setSoftKey(false, 47);
                    }
                }
                return;
            }

            // Pausing works in any phase but game over. The same key then still runs through the
            // phase checks below, and later keys hit the paused branch.
            if ((keys[i] == 4194304
                 || keys[i] == 16777216
                 || keys[i] == 8388608) && phase != 4) {
                pause();
            }

            // Key serve: resetRound, then travelTime = 3000 - tilt, so full power 1800 gives a
            // 1200 ms flight and zero power gives 3000. lane 3 matches the serve's start at
            // BALL_X[3].
            if (phase == 0 && isEvenRound()) {
                if (keys[i] == 512 || keys[i] == 65536) {
                    resetRound();
                    travelTime = (short)(3000 - tilt);
                    phase = 1;
                    stateTimer = 0;
                    missed = false;
                    lane = 3;
                    IndoorGameScreen.playSound(IndoorGameScreen.sfxScore);
                }
            } else if (phase == 1) {
                // The lane stays within 0..3. During a descent each move refreshes tilt, so the
                // timing of the last move sets the next flight's speed.
                if ((keys[i] == 4 || keys[i] == buttonA) && lane > 0) {
                    lane--;
                    missed = false;
                    if (!movingUp) {
                        updateTilt();
                    }
                } else if ((keys[i] == 8 || keys[i] == buttonB) && lane < 3) {
                    lane++;
                    missed = false;
                    if (!movingUp) {
                        updateTilt();
                    }
                }
            } else if (phase == 4) {
                finish(false);
            }
        }
    }

    /**
     * Maps time in flight to a value from -540 at elapsed 0 up to 60 at elapsed == travelTime,
     * never below -500. Example: travelTime 2000, elapsed 1000 gives -(300 - 60) = -240. An early
     * move thus shortens the next flight by up to 500 ms, and a last-moment move lengthens it by
     * up to 60.
     */
    private void updateTilt() {
        tilt = -((travelTime - elapsed) * 600 / travelTime - 60);
        tilt = Math.max(tilt, -500);
    }

    public boolean update() {
        // While paused, no timer or position moves.
        if (paused) {
            return !finished;
        }

        warmupFrames++;
        if (warmupFrames < 4) {
            resetRound();
            tilt = 0;
            tiltRemainder = 0;
            tiltIncreasing = true;
            return !finished;
        }

        stateTimer += GameCanvas.frameDelta;

        if (phase == 0) {
            if (isEvenRound()) {
                if (tiltIncreasing) {
                    // Example with frameDelta 33: 59400 / 500 adds 118 and leaves 400; the next
                    // frame's 59800 adds 119 and leaves 300. The power reverses at 1800 and at 0.
                    tilt += (1800 * GameCanvas.frameDelta + tiltRemainder) / 500;
                } else {
                    tilt -= (1800 * GameCanvas.frameDelta + tiltRemainder) / 500;
                }
                tiltRemainder = (1800 * GameCanvas.frameDelta + tiltRemainder) % 500;

                if (tilt > 1800) {
                    tilt = 1800;
                    tiltIncreasing = false;
                } else if (tilt < 0) {
                    tilt = 0;
                    tiltIncreasing = true;
                }
            } else if (stateTimer > 2000) {
                phase = 1;
                stateTimer = 0;

                ball.setPosition(LANE_X[0], topY);
                startX = LANE_X[0];
                startY = topY;
                lane = 2;
                do {
                    pickIndex = (short)Math.abs(TextRenderer.random.nextInt() % 4);
                } while (pickIndex == lane);
                targetX = BALL_X[pickIndex];
                targetY = bottomY;
                elapsed = 0;
                updateTilt();
                movingUp = false;
                wavy = true;
                travelTime = (short)(3000 - Math.abs(TextRenderer.random.nextInt() % 150) - 450);
                curX = LANE_X[0];
                // Shows frame SWING_FWD[1] with swingMode SWING_MID, so updatePlayer steps through
                // SWING_FWD[2] back to idle.
                startMove(SWING_FWD[1], curX, true);
                swingMode = SWING_MID;
                IndoorGameScreen.playSound(IndoorGameScreen.sfxScore);
            }
        } else if (phase == 1) {
            // elapsed advances before updateBall, so crossing checks see this frame's time.
            // updatePlayer runs last, so a swing started here only counts for the ball from the
            // next frame.
            elapsed += GameCanvas.frameDelta;
            updateBall();
            updateTrail();
            updatePlayer();
        } else if (phase == 2) {
            phaseTime += GameCanvas.frameDelta;
            updatePlayer();
            // After 2 s of rest the game returns to prepare. When the next serve is from the top,
            // the player is put in the wind-up pose at the top-left lane.
            if (phaseTime >= 2000) {
                lastX = (short)player.x;
                phase = 0;
                stateTimer = 0;
                if (!isEvenRound()) {
                    startMove(SWING_FWD[0], LANE_X[0], true);
                }
            }
        } else if (phase == 3) {
            phaseTime += GameCanvas.frameDelta;
        }

        // Win rule: 11 or more with a two-point lead, or either side at 99. This check reasserts
        // phase 3 every frame, and the check below moves it to 4 within the same call once
        // phaseTime passes 2000.
        if ((scoreA >= 11 && scoreA - scoreB >= 2)
            || (scoreB >= 11 && scoreB - scoreA >= 2)
            || (scoreA >= 99)
            || (scoreB >= 99)) {
            phase = 3;
            stateTimer = 0;
        }

        if (phase == 3 && phaseTime > 2000) {
            phase = 4;
            stateTimer = 0;
        }

        return !finished;
    }

    private void updatePlayer() {
        frameTime += GameCanvas.frameDelta;

        // Slides linearly from lastX to the paddle position, arriving at elapsed == tolerance.
        // Example: lastX 40, paddleX 61, tolerance 400, elapsed 200 gives 21 * 200 / 400 + 40 =
        // 50.
        if (swingMode == SWING_IDLE && movingUp && elapsed < tolerance) {
            lastIndex = pickIndex;
            if (targetX < GameCanvas.getScreenWidth() / 2) {
                int paddleX = targetX - IDLE_OFFSET[0];
                int px = (paddleX - lastX) * elapsed / tolerance + lastX;
                player.setPosition(px, GameCanvas.getScreenHeight() - ground.height - player.height);
            } else {
                int paddleX = targetX - SWING_OFFSET[0];
                int px = (paddleX - lastX) * elapsed / tolerance + lastX;
                player.setPosition(px, GameCanvas.getScreenHeight() - ground.height - player.height);
            }
        }

        if (phase == 2) {
            int centerX = (GameCanvas.getScreenWidth() - player.width) / 2;
            // Glides to centre over 2000 ms of rest; since phaseTime is a long, the product is
            // computed in long.
            int px = (int)((centerX - lastX) * phaseTime / 2000) + lastX;
            player.setPosition(px, GameCanvas.getScreenHeight() - ground.height - player.height);
        }

        // Swing steps advance only after 100 ms since the last startMove, which resets frameTime.
        if (frameTime >= 100) {
            if (swingMode == SWING_IDLE && movingUp
                && targetX < GameCanvas.getScreenWidth() / 2 && elapsed >= tolerance) {
                swingMode = SWING_MID;
                curX = targetX;
                startMove(SWING_FWD[0], curX, true);
                updateTilt();
            } else if (swingMode == SWING_IDLE && movingUp
                       && targetX >= GameCanvas.getScreenWidth() / 2 && elapsed >= tolerance) {
                swingMode = 2;
                curX = targetX;
                startMove(SWING_BACK[0], curX, false);
                updateTilt();
            } else if (swingMode == SWING_MID && player.getFrame() == SWING_FWD[1]) {
                startMove(SWING_FWD[2], curX, true);
            } else if (swingMode == SWING_MID && player.getFrame() == SWING_FWD[2]) {
                swingMode = SWING_IDLE;
                startMove(SWING_IDLE, curX, true);
            } else if (swingMode == 2 && player.getFrame() == SWING_BACK[1]) {
                startMove(SWING_BACK[2], curX, false);
            } else if (swingMode == 2 && player.getFrame() == SWING_BACK[2]) {
                swingMode = SWING_IDLE;
                startMove(SWING_IDLE, curX, false);
            }
        }

        // The wind-up frame is checked every frame regardless of frameTime, and moves to the next
        // step once the ball is at or above topY.
        if (swingMode == SWING_MID && player.getFrame() == SWING_FWD[0]) {
            if (ball.y <= topY) {
                startMove(SWING_FWD[1], curX, true);
            }
        } else if (swingMode == 2 && player.getFrame() == SWING_BACK[0]) {
            if (ball.y <= topY) {
                startMove(SWING_BACK[1], curX, false);
            }
        }
    }

    /**
     * dir is a frame number 0..2 that also indexes the offset table chosen by left. lastX records
     * the new spot for the next slide.
     */
    private void startMove(short dir, short x, boolean left) {
        player.setFrame(dir);
        short offset;
        if (left) {
            offset = IDLE_OFFSET[dir];
        } else {
            offset = SWING_OFFSET[dir];
        }
        player.setPosition(x - offset,
                  GameCanvas.getScreenHeight() - ground.height - player.height);
        frameTime = 0;
        lastX = (short)player.x;
    }

    private void updateBall() {
        // Linear interpolation with truncating division. Example: startX 116, targetX 25, elapsed
        // 1500, travelTime 3000 gives -136500 / 3000 = -45, so x = 71. Past travelTime the ball
        // keeps going, which is what lets it cross a row.
        ball.setPosition((targetX - startX) * elapsed / travelTime + startX,
               (targetY - startY) * elapsed / travelTime + startY);

        // The ball crossed above topY. It is returned only if elapsed exceeds tolerance and a
        // swing is under way; otherwise scoreA gains the point.
        if (movingUp && ball.y < topY) {
            if (elapsed > tolerance && swingMode != SWING_IDLE) {
                startX = (short)ball.x;
                startY = (short)ball.y;
                do {
                    pickIndex = (short)Math.abs(TextRenderer.random.nextInt() % 4);
                } while (lane == pickIndex);
                targetX = BALL_X[pickIndex];
                targetY = bottomY;
                elapsed = 0;
                movingUp = false;
                wavy = false;
                // The next flight is adjusted by tilt, never below 350 ms. updateTilt at elapsed 0
                // then sets -500, which stands if no lane key is pressed during the descent.
                travelTime += tilt;
                if (travelTime < 350) {
                    travelTime = 350;
                }
                updateTilt();
                IndoorGameScreen.playSound(IndoorGameScreen.sfxScore);
            } else {
                scoreA++;
                hitRight = true;
                phase = 2;
                stateTimer = 0;
                phaseTime = 0;
                // A different sound plays when this point reaches 11 with a two-point lead.
                if (scoreA >= 11 && scoreA >= scoreB + 2) {
                    IndoorGameScreen.playSound(IndoorGameScreen.sfxEnd);
                } else {
                    IndoorGameScreen.playSound(IndoorGameScreen.sfxClick);
                }
                player.setFrame(0);
                frameTime = 0;
                lastX = (short)player.x;
            }
        } else if (!movingUp && ball.y > bottomY) {
            if (lane == pickIndex && !missed) {
                startX = (short)ball.x;
                startY = (short)ball.y;
                do {
                    pickIndex = (short)Math.abs(TextRenderer.random.nextInt() % 4);
                } while (pickIndex == lastIndex);
                targetX = LANE_X[pickIndex];
                targetY = topY;
                elapsed = 0;
                movingUp = true;
                wavy = false;
                travelTime += tilt;
                if (travelTime < 350) {
                    travelTime = 350;
                }
                IndoorGameScreen.playSound(IndoorGameScreen.sfxScore);
            } else {
                scoreB++;
                hitRight = false;
                phase = 2;
                stateTimer = 0;
                phaseTime = 0;
                IndoorGameScreen.playSound(IndoorGameScreen.sfxMove);
                player.setFrame(0);
                frameTime = 0;
                lastX = (short)player.x;
            }
        }

        // The span is 68, so a ball 34 or more pixels above bottomY gets frame 1 and one lower
        // gets frame 0.
        int toBottom = (bottomY - ball.y) * 2 / (bottomY - topY);
        if (toBottom < 0) {
            toBottom = 0;
        } else if (toBottom > 1) {
            toBottom = 1;
        }
        ball.setFrame(toBottom);
    }

    private void updateTrail() {
        int dx = 0;
        // q1 is a quarter of the span as a length, 17 pixels, while q2..q4 are absolute y values.
        int q1 = (bottomY - topY) / 4;
        int q2 = (bottomY - topY) / 4 + topY;
        int q3 = (bottomY - topY) / 2 + topY;
        int q4 = (bottomY - topY) * 3 / 4 + topY;

        // dx is the trail's gap below the ball, 0 to 12 pixels, reaching zero where the path meets
        // the ground line. Example falling: at q4 dx is 0, and at bottomY it is 17 * 12 / 17 = 12.
        if (wavy) {
            if (ball.y < q2) {
                dx = (q1 - (ball.y - topY)) * 12 / q1;
            } else if (ball.y < q3) {
                dx = (ball.y - q2) * 12 / q1;
            } else if (ball.y < q4) {
                dx = (q1 - (ball.y - q3)) * 12 / q1;
            } else {
                dx = (ball.y - q4) * 12 / q1;
            }
        } else if (movingUp) {
            if (ball.y < q2) {
                dx = (q1 - (ball.y - topY)) * 12 / q1;
            } else {
                dx = (ball.y - q2) * 12 / (3 * q1);
            }
        } else {
            if (ball.y < q4) {
                dx = (3 * q1 - (ball.y - topY)) * 12 / (3 * q1);
            } else {
                dx = (ball.y - q4) * 12 / q1;
            }
        }

        int tx = ball.x;
        int ty = ball.y + dx + 3;
        trail.setPosition(tx, ty);
    }

    private void resetRound() {
        // Prepares an upward 3000 ms flight from the bottom-right lane to any top lane other than
        // lastIndex.
        ball.setPosition(BALL_X[3], bottomY);
        startX = BALL_X[3];
        startY = bottomY;
        do {
            pickIndex = (short)Math.abs(TextRenderer.random.nextInt() % 4);
        } while (pickIndex == lastIndex);
        targetX = LANE_X[pickIndex];
        targetY = topY;
        elapsed = 0;
        movingUp = true;
        wavy = true;
        travelTime = 3000;
    }

    /**
     * True means the serve starts by key. Below 10-10 the serve switches every two points (4-0
     * gives 2, even, true; 2-1 gives 1, false); from 10-10 on it switches every point.
     */
    private boolean isEvenRound() {
        if (scoreA >= 10 && scoreB >= 10) {
            return (scoreA + scoreB) % 2 == 0;
        }
        return ((scoreA + scoreB) / 2) % 2 == 0;
    }

    /**
     * Makes update return false; the soft keys are cleared if present.
     */
    private void finish(boolean won) {
        finished = true;
        playerWon = won;
        if (leftSoftKey != null) {
            leftSoftKey.setSoftKey(true, -1);
        }
        if (rightSoftKey != null) {
            rightSoftKey.setSoftKey(false, -1);
        }
    }

    public boolean getPlayerWon() {
        return playerWon;
    }

    public int getScore() {
        // Packs scoreA into the high 16 bits and scoreB into the low 16; 11 and 7 give 720903.
        return (scoreA & 0xFFFF) << 16 | (scoreB & 0xFFFF);
    }

    public void pause() {
        if (!paused) {
            paused = true;
            leftSoftKey.setSoftKey(true, 45);
            // Recreated if needed, since resuming drops the right soft key.
            if (rightSoftKey == null) {
                rightSoftKey = new Balloon();
            }
            rightSoftKey.setSoftKey(false, 62);
        }
    }
}
