/*
 * Runs the menus and tournament flow around four mini-games. Each menu screen is built as a tree
 * of Balloon widgets, keys are routed through a state machine keyed by the state field, and one of
 * four sub-screens is launched according to mode. When a sub-screen finishes, its result is turned
 * into scores, rankings, medals and records. Eight slots hold competitors: the first tileCount are
 * human players, and applyScoring fills in results for the rest. Progress and records live in a
 * 216-byte snapshot that saveState writes and loadState reads back, optionally through the record
 * store, while most text sits in GameCanvas.textBuffer and is addressed by entry id through
 * getTextOffset.
 */
package unnamed;

import humagade.OlympicsIndoor;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class IndoorGameScreen
implements GameScreen {
    /**
     * Last key code handed to handleKey, kept whether or not the current screen reacts to it.
     */
    public static int lastKey = -1;
    /**
     * Images by id for loadImage and createSprite; 56 entries cover the largest id used here, 55.
     * resetImages swaps in an empty array, so the next load of each id reads the file again.
     */
    private static Image[] imageCache = new Image[56];
    /**
     * Root container of the current menu screen. setState replaces it on every screen change, and
     * paint and update use it only while no sub-screen is active.
     */
    private Balloon scene;
    /**
     * The selectable list of the current screen, or the number input in state 13, whose selection
     * handleKey reads; each show method that has a list assigns a new one.
     */
    private Balloon menu;
    /**
     * Screen id from 0 to 22 set by setState; handleKey switches on it. loadState overwrites it
     * with the saved screen id, which is why several callers set it back afterwards.
     */
    private short state;
    /**
     * Set by the exit choices in states 1 and 2; the next update then writes the snapshot to the
     * store and returns false.
     */
    private boolean exitRequested;
    private boolean paused;
    /**
     * Frame time stamped on the first update of the title or help screen; -1 means not stamped
     * yet. Both screens move on by themselves 2000 ms after this.
     */
    private long lastTick;
    /**
     * Text bank from 0 to 4 chosen on the level-select screen; getTextOffset adds level times 112
     * to every text id above 39.
     */
    public static int level;
    /**
     * True for the run started from main-menu row 1, which goes through all four modes with
     * knockout rounds and medals; false for a single mode picked from the mode list.
     */
    private static boolean advanced;
    /**
     * Tile id of each of the eight slots, used as the flag sprite frame and to pick computer
     * names. Slots below tileCount hold the human players' picks, the rest are filled by
     * shuffleTilesAll; -1 marks a human slot with no pick yet.
     */
    private static int[] tiles;
    /**
     * Result of the current event per slot; Integer.MIN_VALUE marks a slot with no result yet. In
     * modes 0 and 2 the upper 16 bits are the slot's own points and the lower 16 bits its
     * opponent's, so 0x000B0008 reads 11 - 8 in the slot's favour.
     */
    private int[] tileValues;
    /**
     * Medal tallies per slot across a run, one byte per medal in the layout adjustSlot describes;
     * clearValues zeroes them.
     */
    private int[] tileStats;
    /**
     * Maps each row of the country list to the tile id it shows, since tiles already taken by
     * earlier players are left out of the list.
     */
    private int[] freeSlots;
    /**
     * Argument of the last showNewRecord call, reused when state 14 is confirmed to decide whether
     * showBoard awards medals.
     */
    private boolean retryFlag;
    /**
     * Bit i set means slot i is still in the current event. showSummary sets it at the start of an
     * event, and building the board clears the bits of eliminated slots.
     */
    private static int availableMask;
    /**
     * Copy of availableMask taken by showBoard before it builds its rows; the back keys restore it
     * because building the rows can clear bits.
     */
    private int savedMask;
    /**
     * Number of human players, 1 to 4 from the player-count menu, or 0 before any is chosen; they
     * occupy slots 0 to tileCount - 1.
     */
    private static int tileCount;
    /**
     * Slot of the human whose turn it is, or -1 when no human is left in the round. During name
     * and country entry it counts the players already set up.
     */
    private static int cursor;
    /**
     * Buffer offset of the name being typed in state 8; a zero byte there means the name is still
     * empty.
     */
    private int textOffset;
    /**
     * Soft-key widgets that paint draws over the scene in states 3 and 8; setting them to null
     * makes paint build them again.
     */
    private Balloon rightSoftKey;
    private Balloon leftSoftKey;
    public static boolean soundOn = true;
    /**
     * Current event, 0 to 3. It picks the sub-screen update creates, the scoring rules in
     * applyDifficulty and the record in updateRecord; stepMode sets -1 after the last event.
     */
    private int mode;
    /**
     * Set once a sub-screen has finished without a success report and cleared when country
     * selection completes; it changes the back targets and left soft key in states 10 and 11.
     */
    private boolean firstTurn;
    /**
     * Round of the current event: 0 and 1 are the knockout rounds of a single player in a run, 2
     * is the final round, and 3 means the event is over.
     */
    private static int phase;
    private Random random;
    /**
     * Round the current event started at, set by showSummary; computer results rise by the step
     * argument of applyScoring for each round played since then.
     */
    private int savedPhase;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Passed to MusicPlayer.setCapacity; loadSounds registers exactly six sounds.
     */
    private static int soundBankId = 6;
    /**
     * Snapshot of records and progress, 216 bytes, which is what saveState fills when four
     * players' names are stored. loadState(false) restores fields from it, so it also serves as
     * the point that exit and several menus return to.
     */
    private byte[] saveBuffer;
    /**
     * Read and write position inside saveBuffer for writeInt and readInt; saveState and loadState
     * reset it to 0.
     */
    private int saveOffset;
    /**
     * Set by showNewRecord and cleared after a sub-screen finishes or a run returns to the menu;
     * together with resumed it decides where back from the board leads.
     */
    private boolean awaitingMove;
    /**
     * Last slot whose medals beat the overall record while showBoard awarded, or -1; when set, the
     * board and results screens route through showOverallRecord.
     */
    private int pendingSlot;
    /**
     * When true, showBoard and showNewRecord skip asking for another save banner. It becomes true
     * after a save completes and is cleared after each finished game.
     */
    private boolean redrawPending;
    /**
     * Marks play that continues from a saved or finished point; it swaps the left soft key and
     * sends back keys to the main menu in several states.
     */
    private boolean resumed;
    /**
     * Which menu, 3 for level select or 4 for the main menu, state 2 goes back to.
     */
    private int menuKind;
    /**
     * Launch sequence for a sub-screen: 1 makes paint draw the banner, paint then sets 2, and the
     * next update creates the sub-screen and resets this to 0.
     */
    private int transition;
    /**
     * Save sequence with the same steps: 1 draws a banner, paint sets 2, and update then writes
     * the snapshot to the store and clears it.
     */
    private int pendingTransition;
    /**
     * Value read from the number input in state 13 and handed to the mode 1 sub-screen when update
     * creates it.
     */
    private int choice;
    /**
     * Bracket of the last two rounds for a single player in a run, four slot numbers in one int:
     * bytes 3 and 2 are the two semi-final winners, bytes 1 and 0 the two losers, so the final is
     * byte 3 against byte 2 and the bronze match byte 1 against byte 0.
     */
    private static int packedPairs;
    private int musicId;
    /**
     * Sound handles returned by MusicPlayer.register and played through playSound.
     */
    public static int sfxClick;
    public static int sfxMove;
    public static int sfxScore;
    public static int sfxError;
    public static int sfxEnd;
    /**
     * At most one of these four sub-screens is non-null at a time; while one is, update, paint,
     * keys and pause events go to it instead of the menus.
     */
    private GameHud liftingScreen;
    private TimingGame tableTennisScreen;
    private GameScreen2 fencingScreen;
    private ResultScreen vaultScreen;

    /**
     * Clears the pause flag and timer and leaves exit unrequested before initialize loads
     * resources and shows the title screen.
     */
    public IndoorGameScreen() {
        this.paused = false;
        this.lastTick = -1L;
        this.exitRequested = false;
        this.initialize();
    }

    /**
     * Loads shared text and fonts, marks all slots as unpicked, seeds the three records with
     * defaults and shows the title. The text buffer is allocated and filled only when
     * GameCanvas.textBuffer is still null, so later instances reuse it.
     */
    private void initialize() {
        if (GameCanvas.textBuffer == null) {
            GameCanvas.allocateBuffer(20561);
            TextRenderer.loadResource("/menu.bin", GameCanvas.textBuffer, true);
        }
        byte[] fontData = GameCanvas.getBuffer(0);
        IndoorGameScreen.resetImages();
        TextRenderer.loadFont(IndoorGameScreen.loadImage((short) 39, "/F1.png"), fontData, 19849, 0);
        TextRenderer.loadFont(IndoorGameScreen.loadImage((short) 42, "/F8.png"), fontData, 20070, 3);
        this.loadSounds();
        tileCount = 0;
        this.random = new Random(System.currentTimeMillis());
        this.tileValues = new int[8];
        this.tileStats = new int[8];
        tiles = new int[8];
        this.freeSlots = new int[8];
        for (int i = 0; i < 8; ++i) {
            tiles[i] = -1;
        }
        this.transition = 0;
        level = 0;
        this.pendingTransition = 0;
        screenHeight = GameCanvas.getScreenHeight();
        screenWidth = GameCanvas.getScreenWidth();
        this.awaitingMove = false;
        // Default records: the overall record gets flag byte 4 and the shorts 1 and 1, which
        // showOptions reads as counts 1, 0 and 1 for medal sprites 0, 1 and 2; the two
        // single-value records get 265 and 4033. Saved records replace these once loadState(true)
        // succeeds on the help screen.
        int overallRecord = getTextOffset(27);
        int recordMode1 = getTextOffset(28);
        int recordMode3 = getTextOffset(29);
        TextRenderer.writeShort(GameCanvas.textBuffer, overallRecord + 1, (short) 1);
        TextRenderer.writeShort(GameCanvas.textBuffer, overallRecord + 3, (short) 1);
        TextRenderer.writeShort(GameCanvas.textBuffer, recordMode1 + 1, (short) 265);
        TextRenderer.writeShort(GameCanvas.textBuffer, recordMode3 + 1, (short) 4033);
        GameCanvas.textBuffer[overallRecord] = 4;
        GameCanvas.textBuffer[recordMode1] = 6;
        GameCanvas.textBuffer[recordMode3] = 2;
        // Large enough for the full snapshot with four player names; see saveState.
        this.saveBuffer = new byte[216];
        this.showTitle();
    }

    /**
     * Registers five effects and the music track with the player and keeps the returned handles in
     * the static sfx fields and musicId.
     */
    private void loadSounds() {
        String musicPath = "/MU0";
        String sfx0Path = "/SFX0";
        String sfx1Path = "/SFX1";
        String sfx2Path = "/SFX2";
        String sfx3Path = "/SFX3";
        String sfx4Path = "/SFX4";
        MusicPlayer.setCapacity(soundBankId);
        sfxClick = MusicPlayer.register(sfx0Path, 0, 1, true);
        sfxMove = MusicPlayer.register(sfx1Path, 0, 1, true);
        sfxScore = MusicPlayer.register(sfx2Path, 0, 1, true);
        sfxError = MusicPlayer.register(sfx3Path, 0, 1, true);
        sfxEnd = MusicPlayer.register(sfx4Path, 0, 1, true);
        this.musicId = MusicPlayer.register(musicPath, 0, 1, true);
    }

    @Override
    public boolean update() {
        // transition reaches 2 only after paint has drawn the launch banner and freed the menu
        // widgets, so the sub-screen is created on the frame after the banner.
        if (this.transition == 2) {
            int setting = 0;
            switch (this.mode) {
                case 0: {
                    // A single event uses a fixed setting; a run uses one per round, 650, 600 and
                    // 550 for rounds 0, 1 and 2.
                    if (!advanced) {
                        setting = 600;
                    } else {
                        switch (phase) {
                            case 0: {
                                setting = 650;
                                break;
                            }
                            case 1: {
                                setting = 600;
                                break;
                            }
                            case 2: {
                                setting = 550;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    this.tableTennisScreen = new TimingGame(setting);
                    IndoorGameScreen.setMusicTrack(-1);
                    break;
                }
                case 1: {
                    this.liftingScreen = new GameHud(this.choice);
                    IndoorGameScreen.setMusicTrack(-1);
                    break;
                }
                case 2: {
                    // Mode 2 likewise uses 3 in a single event and 2, 3 and 4 for rounds 0 to 2 of
                    // a run.
                    if (!advanced) {
                        setting = 3;
                    } else {
                        switch (phase) {
                            case 0: {
                                setting = 2;
                                break;
                            }
                            case 1: {
                                setting = 3;
                                break;
                            }
                            case 2: {
                                setting = 4;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    this.fencingScreen = new GameScreen2(setting);
                    IndoorGameScreen.setMusicTrack(-1);
                    break;
                }
                case 3: {
                    this.vaultScreen = new ResultScreen();
                    IndoorGameScreen.setMusicTrack(-1);
                    break;
                }
                default:
                    break;
            }
            // A freshly launched game clears resumed and any pending overall-record slot.
            this.resumed = false;
            this.pendingSlot = -1;
            this.transition = 0;
        }
        boolean finished = false;
        boolean won = false;
        int result = -1;
        // Only one sub-screen runs per frame. When its update returns false, the success flag and
        // result are collected and the reference dropped, so the menus take over from the next
        // frame.
        if (this.liftingScreen != null) {
            if (!this.liftingScreen.update()) {
                won = this.liftingScreen.isSuccess();
                result = this.liftingScreen.getPreviousPosition();
                finished = true;
                this.liftingScreen = null;
                IndoorGameScreen.setMusicTrack(-1);
            }
        } else if (this.tableTennisScreen != null) {
            if (!this.tableTennisScreen.update()) {
                won = this.tableTennisScreen.getPlayerWon();
                result = this.tableTennisScreen.getScore();
                finished = true;
                this.tableTennisScreen = null;
                IndoorGameScreen.setMusicTrack(-1);
            }
        } else if (this.fencingScreen != null) {
            if (!this.fencingScreen.update()) {
                won = this.fencingScreen.isWon();
                result = this.fencingScreen.getScore();
                finished = true;
                this.fencingScreen = null;
                IndoorGameScreen.setMusicTrack(-1);
            }
        } else if (this.vaultScreen != null) {
            if (!this.vaultScreen.update()) {
                won = this.vaultScreen.isSuccess();
                result = this.vaultScreen.getResult();
                finished = true;
                this.vaultScreen = null;
                IndoorGameScreen.setMusicTrack(-1);
            }
        } else if (this.transition == 0 && this.pendingTransition == 0) {
            this.scene.animate();
            // First update of the help screen: restore saved progress from the store. loadState
            // also restores the saved screen id, hence state is set back to 1. If the store is
            // empty, saveState(false, false) still fills saveBuffer from the current fields, so
            // every later loadState(false) reads a complete snapshot.
            if (this.state == 1 && this.lastTick == -1L) {
                this.loadState(true);
                this.saveState(false, false);
                this.state = 1;
            }
            // Each show method for screens 0 and 1 resets lastTick to -1, so the first frame
            // stamps it and the screen moves on 2000 ms later.
            if (this.lastTick == -1L) {
                this.lastTick = GameCanvas.lastFrameTime;
            } else if (this.state == 0 && GameCanvas.lastFrameTime - this.lastTick > 2000L) {
                this.showHelp();
            } else if (this.state == 1 && GameCanvas.lastFrameTime - this.lastTick > 2000L) {
                this.showLevelSelect();
                this.menu.setSelectedIndex(level);
            }
        }
        // pendingTransition becomes 2 once paint has drawn the save banner. Outside a run only the
        // records part is rewritten before saving, so the tournament bytes already in saveBuffer
        // are stored unchanged.
        if (this.pendingTransition == 2) {
            this.saveState(true, !advanced);
            this.redrawPending = true;
            this.pendingTransition = 0;
        }
        if (finished) {
            // A success report returns to the main menu with the matching row selected; resumed
            // then sends later back keys there too.
            if (won) {
                this.resumed = true;
                if (advanced) {
                    this.awaitingMove = false;
                }
                this.showMainMenu();
                this.menu.setSelectedIndex(advanced ? 1 : 0);
            } else {
                boolean pairedMode = this.mode == 0 || this.mode == 2;
                this.firstTurn = true;
                this.awaitingMove = false;
                // The finished game's result becomes the current player's value, and
                // applyDifficulty then fills in computer results. In a run with mode 0 or 2 the
                // halves are swapped for the opponent, e.g. 0x000B0008 becomes 0x0008000B.
                this.tileValues[cursor] = result;
                this.applyDifficulty();
                if (advanced && pairedMode) {
                    // the opponent gets the mirrored score
                    this.tileValues[IndoorGameScreen.findPairedTile()] = this.tileValues[cursor] >>> 16 | this.tileValues[cursor] << 16;
                }
                // updateRecord runs for every slot and raises the stored record each time it is
                // beaten, so the last slot it reports holds the best value, the earliest one on a
                // tie; playerRecord is true when that slot is human. Only modes 1 and 3 keep such
                // a record.
                boolean playerRecord = false;
                for (int i = 0; i < 8; ++i) {
                    if (this.updateRecord(i, false)) {
                        playerRecord = i < tileCount;
                    }
                }
                // Cleared so the record screen or board that follows asks for a save banner.
                this.redrawPending = false;
                if (playerRecord) {
                    this.showNewRecord(true);
                } else {
                    this.showBoard(true);
                }
            }
            // Images loaded for the finished sub-screen are dropped from the cache.
            IndoorGameScreen.resetImages();
        }
        // Exit reverts every field to the last snapshot in saveBuffer and writes that snapshot to
        // the store, so changes made since the last snapshot are not kept.
        if (this.exitRequested) {
            this.loadState(false);
            this.saveState(true, false);
            MusicPlayer.stop(this.musicId);
            return false;
        }
        return true;
    }

    @Override
    public void paint(Graphics graphics) {
        if (this.fencingScreen != null) {
            this.fencingScreen.paint(graphics);
        } else if (this.tableTennisScreen != null) {
            this.tableTennisScreen.paint(graphics);
        } else if (this.liftingScreen != null) {
            this.liftingScreen.render(graphics);
        } else if (this.vaultScreen != null) {
            this.vaultScreen.paint(graphics);
        } else {
            // During the second step of a launch or save nothing is drawn here; the early return
            // also skips GameCanvas.drawSprite.
            if (this.transition == 2 || this.pendingTransition == 2) {
                return;
            }
            this.scene.paint(graphics);
            // First step of a launch or save: draw text 105 or 106 on a band across the screen,
            // then hand over to update. For a launch the menu is torn down right here, after
            // setState switches to state 10, so update can create the sub-screen with the widgets
            // and images released.
            if (this.transition == 1 || this.pendingTransition == 1) {
                Balloon banner = new Balloon();
                if (this.transition == 1) {
                    banner.setText(105, 0, 0, 0);
                } else {
                    banner.setText(106, 0, 0, 0);
                }
                banner.setHorizontalRange(0, screenWidth);
                banner.setVerticalRange(0, screenHeight);
                // The band is a dark rectangle one pixel wider on each side and two pixels taller
                // above and below, with a frame one pixel taller on each side and the text on top.
                Balloon shadow = new Balloon();
                shadow.setRect(-1, banner.getTop() - 2, screenWidth + 2, banner.getHeight() + 4, 0, 0, 86);
                shadow.paint(graphics);
                Balloon frame = new Balloon();
                frame.setRect(0, banner.getTop() - 1, screenWidth, banner.getHeight() + 2, 0, 7, 82);
                frame.paint(graphics);
                banner.paint(graphics);
                if (this.transition == 1) {
                    this.setState((short) 10, -1, -1);
                    this.resetScreens();
                    this.transition = 2;
                } else {
                    this.pendingTransition = 2;
                }
            }
            // Pause notice, text 119, drawn with the same band until the next key resumes.
            if (this.paused) {
                Balloon banner = new Balloon();
                banner.setText(119, 0, 0, 0);
                banner.setHorizontalRange(0, screenWidth);
                banner.setVerticalRange(0, screenHeight);
                Balloon shadow = new Balloon();
                shadow.setRect(-1, banner.getTop() - 2, screenWidth + 2, banner.getHeight() + 4, 0, 0, 86);
                shadow.paint(graphics);
                Balloon frame = new Balloon();
                frame.setRect(0, banner.getTop() - 1, screenWidth, banner.getHeight() + 2, 0, 7, 82);
                frame.paint(graphics);
                banner.paint(graphics);
            }
            // In level select the soft keys are built lazily and drawn over the scene; building
            // them also copies the highlighted row into level, so their texts come from the newly
            // chosen bank.
            if (this.state == 3) {
                if (this.rightSoftKey == null) {
                    level = this.menu.getSelectedIndex();
                    this.rightSoftKey = new Balloon();
                    this.rightSoftKey.setSoftKey(false, 42);
                    this.leftSoftKey = new Balloon();
                    this.leftSoftKey.setSoftKey(true, 62);
                }
                this.rightSoftKey.paint(graphics);
                this.leftSoftKey.paint(graphics);
            } else if (this.state == 8) {
                if (this.isPendingDraw()) {
                    if (this.rightSoftKey == null) {
                        this.rightSoftKey = new Balloon();
                        this.rightSoftKey.setSoftKey(false, 46);
                    }
                    this.rightSoftKey.paint(graphics);
                } else {
                    if (this.rightSoftKey != null) {
                        this.rightSoftKey.setSoftKey(false, -1);
                    }
                    this.rightSoftKey = null;
                }
            }
        }
        GameCanvas.drawSprite(graphics, 0, 0, 0);
    }

    /**
     * True only in state 8 while the name being typed has at least one character.
     */
    private boolean isPendingDraw() {
        if (this.state == 8) {
            return TextRenderer.readByte(GameCanvas.textBuffer, this.textOffset) != 0;
        }
        return false;
    }

    @Override
    public void paintLayer(Graphics graphics, Sprite sprite) {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onResume() {
        OlympicsIndoor.instance.setSuspended(false, true);
        if (this.fencingScreen != null) {
            this.fencingScreen.pause();
        } else if (this.tableTennisScreen != null) {
            this.tableTennisScreen.pause();
        } else if (this.liftingScreen != null) {
            this.liftingScreen.pauseGame();
        } else if (this.vaultScreen != null) {
            this.vaultScreen.handleInterrupt();
        }
    }

    @Override
    public void onPause() {
        OlympicsIndoor.instance.setSuspended(true, true);
        if (this.fencingScreen != null) {
            this.fencingScreen.pause();
        } else if (this.tableTennisScreen != null) {
            this.tableTennisScreen.pause();
        } else if (this.liftingScreen != null) {
            this.liftingScreen.pauseGame();
        } else if (this.vaultScreen != null) {
            this.vaultScreen.handleInterrupt();
        } else {
            this.paused = true;
            MusicPlayer.stop(this.musicId);
        }
    }

    @Override
    public void onFocusChanged(boolean focused) {
    }

    @Override
    public void onPointerPressed(int x, int y) {
        // Pointer presses reach the widgets only once a scene exists.
        if (this.scene != null) {
            Balloon.pointerPressed(x, y);
        }
    }

    @Override
    public void onKeyEvent(int key, boolean pressed) {
    }

    @Override
    public void onKeys(int[] keys) {
        if (this.transition == 0 && this.pendingTransition == 0) {
            if (this.fencingScreen != null) {
                this.fencingScreen.onKeys(keys);
            } else if (this.tableTennisScreen != null) {
                this.tableTennisScreen.handleKeys(keys);
            } else if (this.liftingScreen != null) {
                this.liftingScreen.onKeys(keys);
            } else if (this.vaultScreen != null) {
                this.vaultScreen.handleKeys(keys);
            } else {
                int index = 0;
                while (keys[index] != 0 && index < keys.length) {
                    // The first key after a pause only restarts the music and is otherwise
                    // swallowed.
                    if (this.paused) {
                        this.paused = false;
                        MusicPlayer.play(this.musicId, 1);
                    } else if (this.scene != null && !this.scene.consumeKey(keys[index])) {
                        this.handleKey(keys[index]);
                    } else if (this.state == 3 && (keys[index] == 1 || keys[index] == 2)) {
                        this.rightSoftKey = null;
                        this.leftSoftKey = null;
                    }
                    ++index;
                }
            }
        }
    }

    /**
     * Acts on a key the scene did not use, according to the current screen. Three key codes count
     * as confirm and three others as back; each state's case says where those two lead, usually
     * another show method with the matching menu row selected.
     */
    private void handleKey(int key) {
        boolean confirm = key == 65536 || key == 512 || key == 2097152;
        boolean back = false;
        if (!confirm) {
            back = key == 4194304 || key == 16777216 || key == 8388608;
        }
        lastKey = key;
        switch (this.state) {
            case 0: {
                if (!confirm) break;
                this.showHelp();
                break;
            }
            case 1: {
                if (confirm) {
                    this.showLevelSelect();
                    this.menu.setSelectedIndex(level);
                    break;
                }
                if (!back) break;
                this.exitRequested = true;
                break;
            }
            case 2: {
                if (confirm) {
                    this.exitRequested = true;
                    break;
                }
                if (!back) break;
                int selected = this.menu.getSelectedIndex();
                if (this.menuKind == 3) {
                    this.showLevelSelect();
                } else {
                    this.showMainMenu();
                }
                this.menu.setSelectedIndex(selected);
                break;
            }
            case 3: {
                if (confirm) {
                    level = this.menu.getSelectedIndex();
                    // A records-only save into saveBuffer puts the chosen level into the snapshot
                    // without touching the stored progress; nothing is written to the store here.
                    this.saveState(false, true);
                    this.showMainMenu();
                    if (!soundOn) break;
                    MusicPlayer.enable();
                    MusicPlayer.play(this.musicId, 1);
                    break;
                }
                if (back) {
                    level = this.menu.getSelectedIndex();
                    this.showGameOver();
                    break;
                }
                // Plain navigation keys also update level, so getTextOffset follows the
                // highlighted row at once.
                if (key != 2 && key != 4096 && key != 1 && key != 64) break;
                level = this.menu.getSelectedIndex();
                break;
            }
            case 4: {
                if (!confirm) {
                    if (!back) break;
                    this.showGameOver();
                    break;
                }
                switch (this.menu.getSelectedIndex()) {
                    case 0: {
                        advanced = false;
                        this.showPlayerCount();
                        break;
                    }
                    case 1: {
                        // A run first restores the snapshot: with no players saved a new run
                        // starts, otherwise showConfirm offers to continue.
                        advanced = true;
                        this.loadState(false);
                        if (tileCount == 0) {
                            this.clearValues();
                            this.showPlayerCount();
                            break;
                        }
                        this.showConfirm();
                        break;
                    }
                    case 2: {
                        this.showOptions();
                        break;
                    }
                    case 3: {
                        // The new value is taken before loadState, which would overwrite soundOn
                        // with the saved one, and is then written into the snapshot. The main menu
                        // is rebuilt because row 3 shows a different text for each setting.
                        boolean toggled = !soundOn;
                        this.loadState(false);
                        soundOn = toggled;
                        this.saveState(false, false);
                        if (soundOn) {
                            MusicPlayer.enable();
                            MusicPlayer.play(this.musicId, 1);
                        } else {
                            MusicPlayer.disable();
                            MusicPlayer.stop(this.musicId);
                        }
                        // keep the menu scrolled where it was
                        int scrollIndex = this.menu.scrollIndex;
                        int scrollOffset = this.menu.getScrollOffset();
                        int width = this.menu.getWidth();
                        this.showMainMenu();
                        this.menu.setSelectedIndex(3);
                        this.menu.scrollIndex = scrollIndex;
                        // Scroll correction: the old offset minus the new one, plus half of the
                        // change in menu width, since the rebuilt sound row may have a different
                        // width.
                        this.menu.scrollBy(scrollOffset - this.menu.getScrollOffset() + (width - this.menu.getWidth()) / 2);
                        break;
                    }
                    case 4: {
                        this.showSettings();
                        break;
                    }
                    case 5: {
                        this.showGameOver();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 5: {
                if (!back) break;
                this.showMainMenu();
                this.menu.setSelectedIndex(2);
                break;
            }
            case 6: {
                if (!confirm) {
                    if (!back) break;
                    this.showMainMenu();
                    this.menu.setSelectedIndex(1);
                    break;
                }
                // Continue: the snapshot is loaded again because showConfirm moved cursor, phase
                // and mode while choosing its label. state now holds the saved screen; saved
                // screens 11, 14 and 15 lead on, 15 doing what confirming the board does, and any
                // other leaves this screen showing.
                this.loadState(false);
                if (this.menu.getSelectedIndex() == 0) {
                    switch (this.state) {
                        case 11: {
                            this.resumed = true;
                            this.showTurnIntro();
                            break;
                        }
                        case 14: {
                            this.showNewRecord(true);
                            break;
                        }
                        case 15: {
                            this.resumed = true;
                            this.moveCursor(true);
                            if (phase == 3) {
                                this.mode = this.stepMode(true);
                                if (this.mode != -1) {
                                    phase = 0;
                                    cursor = 0;
                                    this.showTurnIntro();
                                    break;
                                }
                                this.showResults();
                                break;
                            }
                            if (cursor != -1) {
                                this.showSummary();
                                break;
                            }
                            this.clearMasked();
                            this.applyDifficulty();
                            this.showBoard(true);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // Starting over clears all medal tallies before players are set up again.
                this.clearValues();
                this.showPlayerCount();
                break;
            }
            case 7: {
                if (confirm) {
                    // Rows 0 to 3 mean 1 to 4 players.
                    int count = this.menu.getSelectedIndex() + 1;
                    if (count > tileCount) {
                        for (int i = tileCount; i < count; ++i) {
                            // Newly added player slots start without a tile, so showCountrySelect
                            // highlights nothing left over for them.
                            tiles[i] = -1;
                        }
                    }
                    tileCount = count;
                    cursor = 0;
                    this.showNameInput();
                    break;
                }
                if (!back) break;
                if (advanced) {
                    this.loadState(false);
                    if (tileCount == 0) {
                        this.showMainMenu();
                        this.menu.setSelectedIndex(1);
                        break;
                    }
                    this.showConfirm();
                    break;
                }
                this.showMainMenu();
                this.menu.setSelectedIndex(0);
                break;
            }
            case 8: {
                if (confirm) {
                    // An empty name is not accepted.
                    if (TextRenderer.readByte(GameCanvas.textBuffer, this.textOffset) == 0) break;
                    this.rightSoftKey = null;
                    this.showCountrySelect();
                    break;
                }
                if (!back) break;
                this.rightSoftKey = null;
                // Back from the first player's name returns to the count; from a later player it
                // reopens the previous player's country choice.
                if (cursor == 0) {
                    this.showPlayerCount();
                    break;
                }
                --cursor;
                this.showCountrySelect();
                break;
            }
            case 9: {
                if (!confirm) {
                    if (!back) break;
                    this.showNameInput();
                    break;
                }
                // freeSlots turns the row into a tile id. After the last human, shuffleTilesAll
                // hands the remaining tiles to the computer slots; a run starts at mode 0 and asks
                // for a save banner, a single event goes to the mode list.
                int picked = this.freeSlots[this.menu.getSelectedIndex()];
                tiles[cursor++] = picked;
                if (cursor == tileCount) {
                    this.shuffleTilesAll();
                    this.firstTurn = false;
                    if (advanced) {
                        cursor = 0;
                        phase = 0;
                        this.mode = 0;
                        this.resumed = true;
                        this.showTurnIntro();
                        this.pendingTransition = 1;
                        break;
                    }
                    this.showChoices();
                    break;
                }
                this.showNameInput();
                break;
            }
            case 10: {
                if (confirm) {
                    // A single event clears the tallies and starts with the first player in round
                    // 0.
                    this.mode = this.menu.getSelectedIndex();
                    this.clearValues();
                    cursor = 0;
                    phase = 0;
                    this.showTurnIntro();
                    this.rightSoftKey = null;
                    break;
                }
                if (!back) break;
                // Once a game has finished, back leaves for the main menu; before that it returns
                // to the last player's country choice.
                if (this.firstTurn) {
                    this.showMainMenu();
                    break;
                }
                --cursor;
                this.showCountrySelect();
                this.rightSoftKey = null;
                break;
            }
            case 11: {
                if (confirm) {
                    this.showSummary();
                    break;
                }
                if (!back) break;
                // In a run, back from an event's intro after a finished game shows the previous
                // event's results with phase 3; on a resumed run it goes to the main menu,
                // otherwise to the last player's country choice.
                if (advanced) {
                    if (this.firstTurn) {
                        this.mode = this.stepMode(false);
                        phase = 3;
                        this.showResults();
                        break;
                    }
                    if (this.resumed) {
                        this.showMainMenu();
                        this.menu.setSelectedIndex(1);
                        break;
                    }
                    cursor = tileCount - 1;
                    this.showCountrySelect();
                    break;
                }
                // Outside a run cursor is set one past the last player, so back from the mode list
                // lands on the last player's country choice.
                cursor = tileCount;
                this.showChoices();
                this.menu.setSelectedIndex(this.mode);
                break;
            }
            case 12: {
                if (confirm) {
                    // Mode 1 asks for a number first; the other modes launch at once through the
                    // banner.
                    if (this.mode == 1) {
                        this.showPairing();
                        break;
                    }
                    this.transition = 1;
                    break;
                }
                if (!back) break;
                // Back undoes the board's eliminations by restoring savedMask. At the first player
                // of the event's first round it returns to the intro; otherwise it steps to the
                // previous player or round and redraws the board without awarding.
                availableMask = this.savedMask;
                if (phase == this.savedPhase && cursor == 0) {
                    phase = 0;
                    this.showTurnIntro();
                    break;
                }
                this.moveCursor(false);
                this.showBoard(false);
                break;
            }
            case 13: {
                if (confirm) {
                    this.choice = this.menu.getValue();
                    this.transition = 1;
                    break;
                }
                if (!back) break;
                this.showSummary();
                break;
            }
            case 14: {
                if (confirm) {
                    // retryFlag is true when the record screen came straight after a game: the
                    // board then awards medals and may ask for a save. When the record screen was
                    // reached by back, redrawPending stops another save banner.
                    this.redrawPending = !this.retryFlag;
                    this.showBoard(this.retryFlag);
                    break;
                }
                if (!back) break;
                this.showMainMenu();
                this.menu.setSelectedIndex(advanced ? 1 : 0);
                break;
            }
            case 15: {
                if (confirm) {
                    // moveCursor steps to the next human or, past the last, to the next round.
                    // phase 3 ends the event: a run shows the overall record first when one was
                    // beaten, then the results, and a single event goes back to the mode list.
                    this.moveCursor(true);
                    if (phase == 3) {
                        if (advanced) {
                            if (this.pendingSlot != -1) {
                                this.showOverallRecord();
                                break;
                            }
                            this.showResults();
                            break;
                        }
                        cursor = tileCount;
                        this.showChoices();
                        this.menu.setSelectedIndex(this.mode);
                        break;
                    }
                    // With a human left in the round their summary comes next; with none, the
                    // round is scored for the computers at once and shown with awards.
                    if (cursor != -1) {
                        this.showSummary();
                        break;
                    }
                    this.clearMasked();
                    this.applyDifficulty();
                    this.showBoard(true);
                    break;
                }
                if (!back) break;
                // Same test showBoard uses for its left soft key: an unresumed board, or any board
                // outside a run, leads back to the record screen.
                if (this.awaitingMove && (!this.resumed || !advanced)) {
                    this.showNewRecord(false);
                    break;
                }
                this.showMainMenu();
                this.menu.setSelectedIndex(advanced ? 1 : 0);
                break;
            }
            case 16: {
                if (confirm) {
                    this.showResults();
                    break;
                }
                if (!back) break;
                // Back from the overall record undoes the board's eliminations and returns to the
                // previous player's board without awarding.
                availableMask = this.savedMask;
                this.moveCursor(false);
                this.showBoard(false);
                break;
            }
            case 17: {
                if (confirm) {
                    // Next event of the run or, after the last one, the closing ranking.
                    this.mode = this.stepMode(true);
                    if (this.mode != -1) {
                        phase = 0;
                        cursor = 0;
                        this.showTurnIntro();
                        break;
                    }
                    this.showRanking();
                    break;
                }
                if (!back) break;
                // Back from the results goes to the main menu for a resumed run, to the overall
                // record if one was beaten, and otherwise to the board.
                if (this.resumed) {
                    this.showMainMenu();
                    this.menu.setSelectedIndex(1);
                    break;
                }
                if (this.pendingSlot != -1) {
                    this.showOverallRecord();
                    break;
                }
                availableMask = this.savedMask;
                this.moveCursor(false);
                this.showBoard(false);
                break;
            }
            case 18: {
                if (confirm) {
                    switch (this.menu.getSelectedIndex()) {
                        case 0: {
                            this.showRules();
                            break;
                        }
                        case 1: {
                            this.showAbout();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                if (!back) break;
                this.showMainMenu();
                this.menu.setSelectedIndex(4);
                break;
            }
            case 19: {
                if (!back) break;
                this.patchLabels(false);
                this.showSettings();
                this.menu.setSelectedIndex(0);
                break;
            }
            case 20: {
                if (!back) break;
                this.showSettings();
                this.menu.setSelectedIndex(1);
                break;
            }
            case 21: {
                if (confirm) {
                    this.showReplay();
                    break;
                }
                if (!back) break;
                // Back from the ranking shows the last event's results again.
                this.mode = 3;
                this.showResults();
                break;
            }
            case 22: {
                if (confirm) {
                    this.showMainMenu();
                    this.menu.setSelectedIndex(1);
                    break;
                }
                if (!back) break;
                this.showRanking();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Screen 0: text 31 over a plain background; it moves on by timeout or confirm.
     */
    private void showTitle() {
        this.lastTick = -1L;
        this.setState((short) 0, -1, -1);
        Balloon balloon = new Balloon();
        balloon.setText(31, 3, -1, -1);
        balloon.setHorizontalRange(0, screenWidth);
        balloon.setVerticalRange(0, screenHeight);
        this.scene.add(balloon);
    }

    /**
     * Screen 1: a two-line text block with only the left soft key.
     */
    private void showHelp() {
        this.lastTick = -1L;
        this.setState((short) 1, 62, -1);
        Balloon balloon = new Balloon();
        TextRenderer.selectFont(0);
        balloon.setTextBlock(32, 0, -1, -1, screenWidth, TextRenderer.getFontHeight(0) * 2, true);
        balloon.setVerticalRange(0, screenHeight);
        balloon.setHorizontalRange(0, screenWidth);
        this.scene.add(balloon);
    }

    /**
     * Screen 2: text 63 with both soft keys; confirm exits and back returns to the menu named by
     * menuKind.
     */
    private void showGameOver() {
        this.setState((short) 2, 48, 47);
        Balloon balloon = new Balloon();
        balloon.setTextBlock(63, 0, -1, -1, screenWidth, TextRenderer.getFontHeight(0) * 2, true);
        balloon.setHorizontalRange(0, screenWidth);
        balloon.setVerticalRange(0, screenHeight);
        this.scene.add(balloon);
    }

    /**
     * Screen 3: one row for each text 0 to 4. These ids are below 40, so getTextOffset does not
     * shift them and the rows read the same in every bank.
     */
    private void showLevelSelect() {
        this.setState((short) 3, -1, -1);
        this.menuKind = 3;
        int top = 5;
        Vector vector = new Vector(5);
        for (int i = 0; i < 5; ++i) {
            Balloon balloon = new Balloon();
            balloon.setText(i, 3, 0, 0);
            vector.addElement(balloon);
        }
        this.menu = new Balloon();
        this.menu.setMenu(vector, 15, -1, 16, screenHeight - top, true);
        this.menu.setVerticalRange(top, screenHeight);
        this.scene.add(this.menu);
    }

    /**
     * Screen 4: six rows whose order matches the cases of state 4 in handleKey, with row 3 showing
     * text 67 or 68 by soundOn. It also clears pendingSlot and the soft-key widgets and starts the
     * music.
     */
    private void showMainMenu() {
        this.pendingSlot = -1;
        this.rightSoftKey = null;
        this.leftSoftKey = null;
        MusicPlayer.play(this.musicId, 1);
        this.setState((short) 4, 62, 42);
        this.menuKind = 4;
        int top = 5;
        Balloon title = new Balloon();
        title.setTextBlock(64, 0, 0, top, screenWidth, TextRenderer.getFontHeight(0), true);
        this.scene.add(title);
        int menuTop = top + title.getHeight();
        Vector vector = new Vector(6);
        Balloon item = new Balloon();
        item.setText(65, 3, 0, 0);
        vector.addElement(item);
        item = new Balloon();
        item.setText(66, 3, 0, 0);
        vector.addElement(item);
        item = new Balloon();
        item.setText(73, 3, 0, 0);
        vector.addElement(item);
        item = new Balloon();
        if (soundOn) {
            item.setText(67, 3, 0, 0);
        } else {
            item.setText(68, 3, 0, 0);
        }
        vector.addElement(item);
        item = new Balloon();
        item.setText(69, 3, 0, 0);
        vector.addElement(item);
        item = new Balloon();
        item.setText(62, 3, 0, 0);
        vector.addElement(item);
        this.menu = new Balloon();
        this.menu.setMenu(vector, 15, -1, 16, screenHeight - menuTop + 5, true);
        this.menu.setVerticalRange(menuTop - 2, screenHeight);
        this.scene.add(this.menu);
    }

    /**
     * Screen 5: a records table with a name column, a flag column taken from each record's first
     * byte, and a value column showing the overall record as three medal counts and the other two
     * through buildTileLabel.
     */
    private void showOptions() {
        this.setState((short) 5, 41, -1);
        int top = 5;
        Balloon title = new Balloon();
        title.setText(73, 0, -1, top);
        title.setHorizontalRange(0, screenWidth);
        this.scene.add(title);
        int tableTop = top + title.getHeight();
        Balloon spacer = new Balloon();
        spacer.setText(37, 3, 0, 0);
        int overallRecord = getTextOffset(27);
        int recordMode1 = getTextOffset(28);
        int recordMode3 = getTextOffset(29);
        Balloon table = new Balloon();
        // The table height is capped at 96 pixels, six rows of 16.
        int width = Math.min(96, screenHeight - tableTop);
        table.setTable(0, tableTop, screenWidth, width, 16);
        Vector names = new Vector(6);
        Balloon entry = new Balloon();
        entry.setText(66, 3, 0, 0);
        names.addElement(entry);
        entry = new Balloon();
        entry.setBufferText(GameCanvas.textBuffer, overallRecord + 5, 3, 0, 0);
        names.addElement(entry);
        entry = new Balloon();
        entry.setText(59, 3, 0, 0);
        names.addElement(entry);
        entry = new Balloon();
        entry.setBufferText(GameCanvas.textBuffer, recordMode1 + 3, 3, 0, 0);
        names.addElement(entry);
        entry = new Balloon();
        entry.setText(61, 3, 0, 0);
        names.addElement(entry);
        entry = new Balloon();
        entry.setBufferText(GameCanvas.textBuffer, recordMode3 + 3, 3, 0, 0);
        names.addElement(entry);
        table.addColumn(names, 0, true);
        Vector flags = new Vector(6);
        flags.addElement(spacer);
        entry = new Balloon();
        entry.setSprite((short) 35, GameCanvas.textBuffer[overallRecord], 0, 0);
        flags.addElement(entry);
        flags.addElement(spacer);
        entry = new Balloon();
        entry.setSprite((short) 35, GameCanvas.textBuffer[recordMode1], 0, 0);
        flags.addElement(entry);
        flags.addElement(spacer);
        entry = new Balloon();
        entry.setSprite((short) 35, GameCanvas.textBuffer[recordMode3], 0, 0);
        flags.addElement(entry);
        table.addColumn(flags, -40, true);
        Vector scores = new Vector(6);
        scores.addElement(spacer);
        int recordOffset = getTextOffset(27);
        // The overall record's two shorts joined into one int with the tileStats layout: bits
        // 16–23, 8–15 and 0–7 count medals 0, 1 and 2, so the defaults 1 and 1 give 0x00010001.
        int medalCounts = TextRenderer.readShort(GameCanvas.textBuffer, recordOffset + 1) << 16 | TextRenderer.readShort(GameCanvas.textBuffer, recordOffset + 1 + 2) & 0xFFFF;
        Balloon medals = new Balloon();
        medals.setTable(-1, -1, screenWidth, 22, 11);
        for (int i = 0; i < 3; ++i) {
            Vector column = new Vector(2);
            Balloon medal = new Balloon();
            medal.setSprite((short) 44, i, 0, 0);
            column.addElement(medal);
            Balloon count = new Balloon();
            // (2 - i) << 3 gives shifts 16, 8 and 0. Each count is written as digits into a 3-byte
            // cell of entry 26 and ended with 0.
            String text = Integer.toString(medalCounts >> (2 - i << 3) & 0xFF);
            int offset = getTextOffset(26) + 3 * i;
            GameCanvas.textBuffer[offset + text.length()] = 0;
            for (int j = text.length() - 1; j >= 0; --j) {
                GameCanvas.textBuffer[offset + j] = (byte) text.charAt(j);
            }
            count.setBufferText(GameCanvas.textBuffer, offset, 3, 0, 0);
            column.addElement(count);
            medals.addColumn(column, i * 12, true);
        }
        scores.addElement(medals);
        scores.addElement(spacer);
        // buildTileLabel reads tileValues and mode, so both are set here to render the two
        // single-value records through slots 0 and 1; mode is left at 3 afterwards.
        this.tileValues[0] = TextRenderer.readShort(GameCanvas.textBuffer, recordMode1 + 1);
        this.mode = 1;
        scores.addElement(this.buildTileLabel(0));
        scores.addElement(spacer);
        this.tileValues[1] = TextRenderer.readShort(GameCanvas.textBuffer, recordMode3 + 1);
        this.mode = 3;
        scores.addElement(this.buildTileLabel(1));
        table.addColumn(scores, 40, true);
        table.setHorizontalRange(0, screenWidth);
        table.setVerticalRange(tableTop, screenHeight);
        this.scene.add(table);
    }

    /**
     * Screen 6: continue or start over. The first row is labelled by loading the snapshot and
     * stepping as confirming would: text 77 when no event is left, 75 otherwise. This moves
     * cursor, phase and mode, so the confirm handler loads the snapshot again.
     */
    private void showConfirm() {
        this.setState((short) 6, 41, 42);
        int top = 5;
        Balloon title = new Balloon();
        title.setText(66, 0, -1, top);
        title.setHorizontalRange(0, screenWidth);
        this.scene.add(title);
        int menuTop = top + title.getHeight();
        Vector vector = new Vector(1);
        for (int i = 0; i < 2; ++i) {
            Balloon item = new Balloon();
            int textId;
            if (i == 0) {
                this.loadState(false);
                // loadState has just set state to the saved screen, so it is put back to 6 for
                // handleKey.
                this.state = 6;
                this.moveCursor(true);
                this.mode = this.stepMode(true);
                if (phase == 3 && this.mode == -1) {
                    textId = 77;
                } else {
                    textId = 75;
                }
            } else {
                textId = 76;
            }
            item.setText(textId, 3, 0, 0);
            vector.addElement(item);
        }
        this.menu = new Balloon();
        this.menu.setMenu(vector, 15, -1, 16, screenHeight - menuTop, true);
        this.menu.setVerticalRange(menuTop, screenHeight);
        this.scene.add(this.menu);
    }

    /**
     * Screen 7: four rows using marker texts 5 to 8, with the current player count preselected.
     */
    private void showPlayerCount() {
        this.setState((short) 7, 41, 42);
        int top = 5;
        Balloon title = new Balloon();
        title.setTextBlock(79, 0, 0, top, screenWidth, TextRenderer.getFontHeight(0) * 2, true);
        this.scene.add(title);
        int menuTop = top + title.getHeight();
        int count = 4;
        Vector vector = new Vector(count);
        for (int i = 0; i < count; ++i) {
            Balloon item = new Balloon();
            item.setText(this.getMarkerIndex(i), 3, 0, 0);
            vector.addElement(item);
        }
        this.menu = new Balloon();
        this.menu.setMenu(vector, -1, -1, 16, screenHeight - menuTop + 5, true);
        this.menu.setHorizontalRange(23, 75);
        this.menu.setVerticalRange(menuTop - 2, screenHeight);
        if (tileCount != 0) {
            this.menu.setSelectedIndex(tileCount - 1);
        }
        this.scene.add(this.menu);
    }

    /**
     * Screen 8: a per-player label and an input that edits the player's name entry, 13 + cursor,
     * in place inside the text buffer.
     */
    private void showNameInput() {
        int height = GameCanvas.getScreenHeight();
        this.setState((short) 8, 41, -1);
        Balloon title = new Balloon();
        title.setText(80, 0, 0, 5);
        title.setHorizontalRange(0, screenWidth);
        this.scene.add(title);
        Balloon label = new Balloon();
        Balloon input = new Balloon();
        this.textOffset = getTextOffset(this.getImageIndex(cursor, true));
        label.setText(this.getImageIndex(cursor, false), 3, 25, (height >> 1) - TextRenderer.getFontHeight(3) * 2);
        // A first byte of 124 is treated as an empty name and cleared before editing.
        if (GameCanvas.textBuffer[this.textOffset] == 124) {
            GameCanvas.textBuffer[this.textOffset] = 0;
        }
        input.setTextInput(3, GameCanvas.textBuffer, this.textOffset, 10, 52, 3, 42, 25, (height >> 1) - 3);
        this.scene.add(label);
        this.scene.add(input);
    }

    /**
     * Screen 9: flags of the tiles not picked by players before cursor, with this player's earlier
     * pick preselected. Example: with cursor 1 and tiles[0] = 2, the rows show tiles 0, 1 and 3 to
     * 7, and freeSlots starts 0, 1, 3.
     */
    private void showCountrySelect() {
        this.setState((short) 9, 41, 42);
        int top = 5;
        Balloon title = new Balloon();
        title.setTextBlock(87, 0, 0, top, screenWidth, TextRenderer.getFontHeight(0) * 2, true);
        this.scene.add(title);
        int menuTop = top + title.getHeight();
        int labelTop = 37;
        Balloon label = new Balloon();
        label.setText(this.getImageIndex(cursor, false), 3, 76, labelTop);
        this.scene.add(label);
        Balloon name = new Balloon();
        name.setText(this.getImageIndex(cursor, true), 3, 76, label.getHeight() + labelTop);
        this.scene.add(name);
        Vector vector = new Vector(8);
        int selected = 0;
        int count = 0;
        for (int tile = 0; tile < 8; ++tile) {
            boolean taken = false;
            for (int i = 0; i < cursor; ++i) {
                if (tiles[i] == tile) {
                    taken = true;
                }
            }
            if (!taken) {
                Balloon flag = new Balloon();
                flag.setSprite((short) 35, tile, 0, 0);
                vector.addElement(flag);
                if (tiles[cursor] == tile) {
                    selected = count;
                }
                this.freeSlots[count++] = tile;
            }
        }
        this.menu = new Balloon();
        this.menu.setMenu(vector, -1, -1, 16, screenHeight - menuTop, true);
        this.menu.setHorizontalRange(23, 75);
        this.menu.setVerticalRange(menuTop, screenHeight);
        this.menu.setSelectedIndex(selected);
        this.scene.add(this.menu);
    }

    /**
     * Screen 10: the four mode names, texts 58 to 61; the left soft key changes once firstTurn is
     * set.
     */
    private void showChoices() {
        int leftKey = 41;
        if (this.firstTurn) {
            leftKey = 44;
        }
        this.setState((short) 10, leftKey, 43);
        int top = 5;
        Balloon title = new Balloon();
        title.setTextBlock(88, 0, 0, top, screenWidth, TextRenderer.getFontHeight(0) * 2, true);
        this.scene.add(title);
        int menuTop = top + title.getHeight();
        Vector vector = new Vector(4);
        for (int i = 0; i < 4; ++i) {
            Balloon item = new Balloon();
            item.setText(this.getCardIndex(i), 3, 0, 0);
            vector.addElement(item);
        }
        this.menu = new Balloon();
        this.menu.setMenu(vector, 15, -1, 16, screenHeight - menuTop, true);
        this.menu.setVerticalRange(menuTop, screenHeight);
        this.scene.add(this.menu);
    }

    /**
     * Screen 11: the mode's title and its description, text 144, 146, 148 or 150 for modes 0 to 3.
     */
    private void showTurnIntro() {
        this.setState((short) 11, this.resumed && advanced ? 44 : 41, 43);
        int top = 5;
        Balloon title = new Balloon();
        title.setTextBlock(this.getCardIndex(this.mode), 0, 0, top, screenWidth, TextRenderer.getFontHeight(0) * 2, true);
        int bodyTop = top + title.getHeight();
        this.scene.add(title);
        Balloon body = new Balloon();
        int textId = -1;
        int bodyHeight = TextRenderer.getFontHeight(3) * 8;
        switch (this.mode) {
            case 0: {
                textId = 144;
                break;
            }
            case 1: {
                textId = 146;
                break;
            }
            case 2: {
                textId = 148;
                break;
            }
            case 3: {
                textId = 150;
                break;
            }
            default:
                break;
        }
        body.setTextBlock(textId, 3, 1, bodyTop + 5, screenWidth - 2, bodyHeight, true);
        body.setVerticalRange(bodyTop, screenHeight);
        this.scene.add(body);
    }

    /**
     * Screen 12: the card shown before the current player's game. At the start of an event it also
     * sets availableMask and the starting round. Modes 1 and 3 show the stored record at the
     * bottom; modes 0 and 2 show the player against the opponent.
     */
    private void showSummary() {
        int bottom = screenHeight;
        boolean paired = this.mode == 0 || this.mode == 2;
        // Which slots take part: all eight in a run, only the humans otherwise, e.g. tileCount 3
        // gives 0b111. A single player in a run plays knockout rounds, from round 0 in modes 0 and
        // 2 and from round 1 in mode 3; every other case goes straight to round 2.
        if (phase == 0 && cursor == 0) {
            if (advanced) {
                availableMask = 255;
            } else {
                availableMask = 0;
                for (int i = tileCount; i > 0; --i) {
                    availableMask <<= 1;
                    availableMask |= 1;
                }
            }
            if (this.mode != 1 && advanced && tileCount <= 1) {
                if (this.mode == 3) {
                    phase = 1;
                }
            } else {
                phase = 2;
            }
            this.savedPhase = phase;
        }
        this.setState((short) 12, 41, 43);
        int top = 5;
        Balloon title = new Balloon();
        TextRenderer.selectFont(0);
        title.setTextBlock(this.getCardIndex(this.mode), 0, 0, top, screenWidth, TextRenderer.getFontHeight(0) * 2, true);
        this.scene.add(title);
        int subtitleTop = top + title.getHeight();
        Balloon subtitle = new Balloon();
        int font = 0;
        if (advanced) {
            if (tileCount == 1 && this.mode == 3 && this.savedPhase == phase) {
                subtitle.setText(90, font, 0, 0);
            } else {
                switch (phase) {
                    case 0: {
                        subtitle.setText(91, font, 0, 0);
                        break;
                    }
                    case 1: {
                        subtitle.setText(92, font, 0, 0);
                        break;
                    }
                    case 2: {
                        subtitle.setText(93, font, 0, 0);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if (tileCount > 1) {
            subtitle.setText(107, font, 0, 0);
        } else {
            subtitle.setText(65, font, 0, 0);
        }
        subtitle.setPosition(-1, subtitleTop);
        subtitle.setHorizontalRange(0, screenWidth);
        this.scene.add(subtitle);
        int tableTop = subtitleTop + subtitle.getHeight();
        if (!paired) {
            Balloon record = new Balloon();
            record.setTable(0, 0, screenWidth, 16, 16);
            Vector names = new Vector(1);
            Balloon name = new Balloon();
            int recordOffset;
            if (this.mode == 1) {
                recordOffset = getTextOffset(28);
            } else {
                recordOffset = getTextOffset(29);
            }
            name.setBufferText(GameCanvas.textBuffer, recordOffset + 3, 3, 0, 0);
            names.addElement(name);
            record.addColumn(names, 0, true);
            Vector flags = new Vector(1);
            Balloon flag = new Balloon();
            flag.setSprite((short) 35, GameCanvas.textBuffer[recordOffset], 0, 0);
            flags.addElement(flag);
            record.addColumn(flags, -40, true);
            Vector scores = new Vector(1);
            int savedValue = this.tileValues[0];
            // The record value is rendered through buildTileLabel by parking it in tileValues[0]
            // and restoring the real value afterwards.
            this.tileValues[0] = TextRenderer.readShort(GameCanvas.textBuffer, recordOffset + 1) & 0xFFFF;
            Balloon score = this.buildTileLabel(0);
            this.tileValues[0] = savedValue;
            scores.addElement(score);
            record.addColumn(scores, 40, true);
            record.setHorizontalRange(0, screenWidth);
            int recordTop = bottom - record.getHeight();
            record.setPosition(-1, recordTop);
            this.scene.add(record);
            Balloon recordTitle = new Balloon();
            recordTitle.setText(72, 0, 0, 0);
            recordTitle.setHorizontalRange(0, screenWidth);
            bottom = recordTop - recordTitle.getHeight();
            recordTitle.setPosition(-1, bottom);
            this.scene.add(recordTitle);
        }
        Balloon table = new Balloon();
        if (paired) {
            table.setTable(-1, -1, screenWidth, 48, 16);
        } else {
            table.setTable(-1, -1, screenWidth, 16, 16);
        }
        Vector flags = new Vector(paired ? 3 : 1);
        Balloon flag = new Balloon();
        flag.setSprite((short) 35, tiles[cursor], 0, 0);
        int flagWidth = flag.getWidth();
        flags.addElement(flag);
        Vector names = new Vector(paired ? 3 : 1);
        Balloon name = new Balloon();
        name.setText(this.getImageIndex(cursor, true), 3, 0, 0);
        names.addElement(name);
        if (paired) {
            Balloon middle = new Balloon();
            // In the last round of a single player's run the middle cell shows what the match is
            // for: medals 0 and 1 when the player is in the final pair of packedPairs, medal 2
            // otherwise.
            if (phase == 2 && advanced && tileCount == 1) {
                Vector firstMedals = new Vector(1);
                Vector secondMedals = null;
                Balloon medal = new Balloon();
                if ((packedPairs >> 24 & 0xFF) == cursor || (packedPairs >> 16 & 0xFF) == cursor) {
                    medal.setSprite((short) 44, 0, 0, 0);
                    medal.translate(0, 1);
                    firstMedals.addElement(medal);
                    secondMedals = new Vector(1);
                    medal = new Balloon();
                    medal.setSprite((short) 44, 1, 0, 0);
                    medal.translate(0, 1);
                    secondMedals.addElement(medal);
                } else {
                    medal.setSprite((short) 44, 2, 0, 0);
                    medal.translate(0, 1);
                    firstMedals.addElement(medal);
                }
                middle.setTable(-1, -1, screenWidth, medal.getHeight(), medal.getHeight());
                middle.addColumn(firstMedals, 0, false);
                if (secondMedals != null) {
                    middle.addColumn(secondMedals, medal.getWidth() + 1, false);
                }
            } else {
                middle.setText(37, 3, 0, 0);
            }
            flags.addElement(middle);
            Balloon versus = new Balloon();
            versus.setText(57, 3, 0, 0);
            names.addElement(versus);
            Balloon opponentFlag = new Balloon();
            // The opponent slot comes from findPairedTile, and its name is the computer name for
            // its tile.
            int opponent = tiles[IndoorGameScreen.findPairedTile()];
            opponentFlag.setSprite((short) 35, opponent, 0, 0);
            flags.addElement(opponentFlag);
            Balloon opponentName = new Balloon();
            opponentName.setText(this.getSymbolIndex(opponent), 3, 0, 0);
            names.addElement(opponentName);
        }
        table.addColumn(flags, flagWidth / 2, true);
        table.addColumn(names, 50, true);
        table.setHorizontalRange(0, screenWidth);
        table.setVerticalRange(tableTop, bottom);
        this.scene.add(table);
    }

    /**
     * Screen 13: a number input stored in text entry 34 with unit text 33 beside it; in level 1
     * the title is given a fourth line.
     */
    private void showPairing() {
        this.setState((short) 13, 41, 43);
        int top = 5;
        Balloon title = new Balloon();
        TextRenderer.selectFont(0);
        int lines = 3;
        if (level == 1) {
            lines = 4;
        }
        title.setTextBlock(89, 0, -1, top, screenWidth * 3 / 4, TextRenderer.getFontHeight(0) * lines, true);
        title.setHorizontalRange(0, screenWidth);
        this.scene.add(title);
        int inputTop = top + title.getHeight();
        Balloon holder = new Balloon();
        Vector vector = new Vector(1);
        this.menu = new Balloon();
        this.menu.setNumberInput(3, GameCanvas.textBuffer, getTextOffset(34), -1, -1, 250, 231, 270, 1);
        vector.addElement(this.menu);
        holder.setTable(-1, -1, screenWidth, this.menu.getHeight(), this.menu.getHeight());
        holder.addColumn(vector, 0, true);
        Vector unitColumn = new Vector(1);
        Balloon unit = new Balloon();
        unit.setText(33, 3, -1, -1);
        unitColumn.addElement(unit);
        holder.addColumn(unitColumn, this.menu.getWidth() / 2 + 3, false);
        holder.setHorizontalRange(0, screenWidth);
        holder.setVerticalRange(inputTop, screenHeight);
        this.scene.add(holder);
    }

    /**
     * Screen 14: text 96 and 74 above the current player's flag, name and result. After a game
     * (retry true) it asks for a save banner unless one has just been done.
     */
    private void showNewRecord(boolean retry) {
        int top = 0;
        this.retryFlag = retry;
        this.awaitingMove = true;
        top += 12;
        this.setState((short) 14, 44, 43);
        Balloon table = new Balloon();
        table.setTable(-1, -1, screenWidth, 48, 16);
        Vector rows = new Vector(3);
        Balloon headline = new Balloon();
        headline.setText(96, 0, 0, 0);
        rows.addElement(headline);
        Balloon caption = new Balloon();
        caption.setText(74, 0, 0, 0);
        rows.addElement(caption);
        Balloon entry = new Balloon();
        entry.setTable(-1, -1, screenWidth, 16, 16);
        Vector flags = new Vector(1);
        Balloon flag = new Balloon();
        flag.setSprite((short) 35, tiles[cursor], 0, -1);
        flags.addElement(flag);
        Vector names = new Vector(1);
        names.addElement(this.buildSlotIcon(cursor));
        Vector scores = new Vector(1);
        scores.addElement(this.buildTileLabel(cursor));
        entry.addColumn(names, 0, true);
        entry.addColumn(flags, -40, true);
        entry.addColumn(scores, 40, true);
        rows.addElement(entry);
        table.addColumn(rows, 0, true);
        table.setHorizontalRange(0, screenWidth);
        table.setVerticalRange(top, screenHeight);
        this.scene.add(table);
        if (retry && !this.redrawPending) {
            this.pendingTransition = 1;
        }
    }

    /**
     * Screen 15: standings after a turn. award true applies medals and clears resumed, while false
     * only redraws. A single player in a run with mode 0 or 2 sees the bracket from
     * buildChoiceRow; everyone else sees the ranked list from buildSlotRow.
     */
    private void showBoard(boolean award) {
        if (award) {
            this.resumed = false;
        }
        int leftKey = 44;
        if (this.awaitingMove && (!this.resumed || !advanced)) {
            leftKey = 41;
        }
        this.setState((short) 15, leftKey, 43);
        // Taken before the rows are built, because building them removes eliminated slots from
        // availableMask.
        this.savedMask = availableMask;
        int top = 5;
        Balloon title = new Balloon();
        title.setTextBlock(94, 0, 0, top, screenWidth, TextRenderer.getFontHeight(0) * 2, true);
        this.scene.add(title);
        int rowTop = top + title.getHeight();
        ++rowTop;
        if (tileCount == 1 && (this.mode == 0 || this.mode == 2) && advanced) {
            Balloon row = this.buildChoiceRow(award, rowTop);
            this.scene.add(row);
        } else {
            Balloon row = this.buildSlotRow(award, rowTop);
            this.scene.add(row);
        }
        // Once the last player of the final round has played, each player's medal counts are
        // checked against the overall record. pendingSlot ends as the last slot that raised the
        // record, and it decides whether state 15 shows showOverallRecord.
        if (award && phase == 2 && this.findNextCursor(true) == -1) {
            for (int i = 0; i < tileCount; ++i) {
                if (this.updateRecord(i, true)) {
                    this.pendingSlot = i;
                }
            }
        }
        // In a run each board asks for a save banner unless one has just been done.
        if (advanced && !this.redrawPending) {
            this.pendingTransition = 1;
        }
    }

    /**
     * Screen 16: the slot in pendingSlot with its flag, name and three medal counts, each written
     * as digits into a 3-byte cell of entry 19 + slot.
     */
    private void showOverallRecord() {
        this.setState((short) 16, 41, 43);
        Balloon table = new Balloon();
        table.setTable(-1, -1, screenWidth, 48, 16);
        Vector captions = new Vector(3);
        Balloon caption = new Balloon();
        caption.setText(74, 0, 0, 0);
        captions.addElement(caption);
        Balloon spacer = new Balloon();
        spacer.setText(37, 3, 0, 0);
        captions.addElement(spacer);
        captions.addElement(spacer);
        table.addColumn(captions, 0, false);
        Vector flags = new Vector(3);
        flags.addElement(spacer);
        flags.addElement(spacer);
        Balloon flag = new Balloon();
        flag.setSprite((short) 35, tiles[this.pendingSlot], 0, 0);
        flags.addElement(flag);
        table.addColumn(flags, 0, false);
        Vector names = new Vector(3);
        names.addElement(spacer);
        names.addElement(spacer);
        Balloon name = new Balloon();
        name.setText(this.getImageIndex(this.pendingSlot, true), 3, 0, 0);
        names.addElement(name);
        table.addColumn(names, 50, true);
        for (int i = 0; i < 3; ++i) {
            Vector column = new Vector(3);
            Balloon medal = new Balloon();
            medal.setSprite((short) 44, i, 0, 0);
            column.addElement(spacer);
            column.addElement(medal);
            Balloon count = new Balloon();
            // 16 - (i << 3) gives shifts 16, 8 and 0 for medals 0, 1 and 2.
            int medalCount = this.tileStats[this.pendingSlot] >> 16 - (i << 3) & 0xFF;
            int offset = getTextOffset(this.getDigitIndex(this.pendingSlot)) + i * 3;
            String text = Integer.toString(medalCount);
            GameCanvas.textBuffer[offset + text.length()] = 0;
            for (int j = text.length() - 1; j >= 0; --j) {
                GameCanvas.textBuffer[offset + j] = (byte) text.charAt(j);
            }
            count.setBufferText(GameCanvas.textBuffer, offset, 3, 0, 0);
            column.addElement(count);
            table.addColumn(column, 85 + i * 12, true);
        }
        table.setHorizontalRange(0, screenWidth);
        table.setVerticalRange(0, screenHeight);
        caption.setHorizontalRange(0, screenWidth);
        this.scene.add(table);
    }

    /**
     * Screen 17: all eight slots in the order sortedSlots gives, best weighted medal total first,
     * with three medal columns placed under the medal sprites in the header.
     */
    private void showResults() {
        int leftKey = 41;
        if (this.resumed) {
            leftKey = 44;
        }
        this.setState((short) 17, leftKey, 43);
        int top = 5;
        Balloon title = new Balloon();
        title.setTextBlock(95, 0, 0, top, screenWidth, TextRenderer.getFontHeight(0) * 2, true);
        this.scene.add(title);
        int headerTop = top + title.getHeight();
        int[] order = this.sortedSlots();
        Balloon medal = null;
        for (int i = 0; i < 3; ++i) {
            medal = new Balloon();
            medal.setSprite((short) 44, i, -1, -1);
            medal.setPosition(85 + 12 * i + 6 - medal.getWidth() / 2, headerTop);
            this.scene.add(medal);
        }
        int tableTop = headerTop + medal.getHeight();
        Balloon table = new Balloon();
        int rowHeight = 16;
        --rowHeight;
        // Rows are 15 pixels; six fit in the visible height in level 0 and five in the other
        // levels.
        table.setTable(6, tableTop, screenWidth, rowHeight * (level == 0 ? 6 : 5), rowHeight);
        Vector flags = new Vector(8);
        for (int i = 0; i < 8; ++i) {
            Balloon flag = new Balloon();
            flag.setSprite((short) 35, tiles[order[i]], 0, 0);
            flags.addElement(flag);
        }
        table.addColumn(flags, 0, false);
        Vector names = new Vector(8);
        for (int i = 0; i < 8; ++i) {
            int slot = order[i];
            Balloon name = new Balloon();
            name.setText(slot < tileCount ? this.getImageIndex(slot, true) : this.getSymbolIndex(tiles[slot]), 3, 0, 0);
            names.addElement(name);
        }
        table.addColumn(names, 50, true);
        for (int medalIndex = 0; medalIndex < 3; ++medalIndex) {
            Vector counts = new Vector(8);
            for (int i = 0; i < 8; ++i) {
                int slot = order[i];
                Balloon count = new Balloon();
                int medalCount = this.tileStats[slot] >> 16 - (medalIndex << 3) & 0xFF;
                int offset = getTextOffset(this.getDigitIndex(slot)) + medalIndex * 3;
                String text = Integer.toString(medalCount);
                GameCanvas.textBuffer[offset + text.length()] = 0;
                for (int j = text.length() - 1; j >= 0; --j) {
                    GameCanvas.textBuffer[offset + j] = (byte) text.charAt(j);
                }
                count.setBufferText(GameCanvas.textBuffer, offset, 3, 0, 0);
                counts.addElement(count);
            }
            table.addColumn(counts, 85 + medalIndex * 12, true);
        }
        table.scrollBy(-4);
        this.scene.add(table);
    }

    private void showRanking() {
        int top = 5;
        int rows = 0;
        this.setState((short) 21, 41, 43);
        int[] order = this.sortedSlots();
        // position of the best human player in the ranking
        int rank;
        for (rank = 0; rank < 8 && order[rank] >= tileCount; ++rank) {
        }
        Vector vector = new Vector(5);
        // Headline 96 appears for a podium finish (rank below 3) or whenever several humans play.
        if (rank < 3 || tileCount > 1) {
            Balloon headline = new Balloon();
            headline.setText(96, 0, 0, 0);
            vector.addElement(headline);
            ++rows;
        }
        if (tileCount > 1) {
            Balloon line = new Balloon();
            line.setText(102, 0, 0, 0);
            vector.addElement(line);
            ++rows;
            Balloon line2 = new Balloon();
            line2.setText(103, 0, 0, 0);
            vector.addElement(line2);
            ++rows;
        } else {
            Balloon rankLine = new Balloon();
            rankLine.setText(108 + rank, 0, 0, 0);
            Balloon line = new Balloon();
            line.setText(97, 0, 0, 0);
            vector.addElement(line);
            ++rows;
            if (level == 0 || level == 3) {
                vector.addElement(rankLine);
                ++rows;
            }
            Balloon line2 = new Balloon();
            line2.setText(98, 0, 0, 0);
            vector.addElement(line2);
            ++rows;
            if (level == 1) {
                vector.addElement(rankLine);
                ++rows;
            }
            Balloon line3 = new Balloon();
            line3.setText(99, 0, 0, 0);
            vector.addElement(line3);
            ++rows;
            if (level == 2) {
                vector.addElement(rankLine);
                ++rows;
            }
            Balloon line4 = new Balloon();
            line4.setText(100, 0, 0, 0);
            vector.addElement(line4);
            ++rows;
            if (level == 1) {
                Balloon line5 = new Balloon();
                line5.setText(101, 0, 0, 0);
                vector.addElement(line5);
                ++rows;
            }
            if (level == 4) {
                vector.addElement(rankLine);
                ++rows;
            }
        }
        int remaining = tileCount;
        int index = 0;
        // Walks order while skipping computer slots; index stays the position in the full ranking,
        // so place text 5 + index counts the computers ahead as well.
        while (remaining-- > 0) {
            for (; order[index] >= tileCount; ++index) {
            }
            int slot = order[index];
            Balloon entry = new Balloon();
            entry.setTable(0, 0, screenWidth, 16, 16);
            Vector places = new Vector(1);
            Vector flags = new Vector(1);
            Vector names = new Vector(1);
            Balloon flag = new Balloon();
            flag.setSprite((short) 35, tiles[slot], 0, 0);
            flags.addElement(flag);
            Balloon name = new Balloon();
            name.setText(this.getImageIndex(slot, true), 3, 0, 0);
            names.addElement(name);
            Balloon place = new Balloon();
            place.setText(5 + index, 3, 0, 0);
            places.addElement(place);
            entry.addColumn(flags, -50, false);
            entry.addColumn(names, 0, true);
            entry.addColumn(places, 40, true);
            vector.addElement(entry);
            ++rows;
            ++index;
        }
        Balloon list = new Balloon();
        int rowHeight = 14;
        // Rows of 14 pixels, as many as fit below the top margin but no more than were added.
        int visibleRows = Math.min((screenHeight - top) / rowHeight, rows);
        list.setTable(-1, -1, screenWidth, rowHeight * visibleRows + 2, rowHeight);
        list.addColumn(vector, 0, true);
        list.setHorizontalRange(0, screenWidth);
        list.setVerticalRange(top, screenHeight);
        this.scene.add(list);
    }

    /**
     * Screen 22: text 104 in a block seven lines tall.
     */
    private void showReplay() {
        int fontHeight = TextRenderer.getFontHeight(0);
        this.setState((short) 22, 41, 44);
        Balloon balloon = new Balloon();
        int top = 5;
        balloon.setTextBlock(104, 0, 0, 0, screenWidth, fontHeight * 7, true);
        balloon.setVerticalRange(top, screenHeight);
        balloon.setHorizontalRange(0, screenWidth);
        this.scene.add(balloon);
    }

    /**
     * Screen 18: two rows, texts 70 and 71, leading to showRules and showAbout.
     */
    private void showSettings() {
        this.setState((short) 18, 41, 42);
        int top = 5;
        Balloon title = new Balloon();
        title.setText(69, 0, -1, top);
        title.setHorizontalRange(0, screenWidth);
        this.scene.add(title);
        int menuTop = top + title.getHeight();
        Vector vector = new Vector(2);
        for (int i = 0; i < 2; ++i) {
            Balloon item = new Balloon();
            item.setText(i == 0 ? 70 : 71, 3, 0, 0);
            vector.addElement(item);
        }
        this.menu = new Balloon();
        this.menu.setMenu(vector, 15, -1, 16, screenHeight - menuTop, true);
        this.menu.setVerticalRange(menuTop, screenHeight);
        this.scene.add(this.menu);
    }

    /**
     * Screen 19: patchLabels(true) joins entries 143 to 150 so they show as one text block; back
     * calls patchLabels(false) to end 144, 146 and 148 again.
     */
    private void showRules() {
        this.setState((short) 19, 41, -1);
        int top = 5;
        Balloon title = new Balloon();
        title.setText(70, 0, -1, top);
        title.setHorizontalRange(0, screenWidth);
        this.scene.add(title);
        int bodyTop = top + title.getHeight();
        bodyTop -= 2;
        this.patchLabels(true);
        Balloon body = new Balloon();
        body.setTextBlock(143, 3, 1, bodyTop + 5 + 3, screenWidth - 2, screenHeight - bodyTop - 5, true);
        this.scene.add(body);
    }

    private void showAbout() {
        this.setState((short) 20, 41, -1);
        int top = 5;
        Balloon title = new Balloon();
        title.setText(71, 0, -1, top);
        title.setHorizontalRange(0, screenWidth);
        this.scene.add(title);
        int bodyTop = top + title.getHeight();
        bodyTop -= 2;
        Balloon body = new Balloon();
        body.setTextBlock(151, 3, 1, bodyTop + 5 + 3, screenWidth - 2, screenHeight - bodyTop - 5, true);
        this.scene.add(body);
    }

    /**
     * Starts a new screen: clears held keys, records the state and builds a fresh scene with that
     * state's background and both soft keys. Every show method calls this first, so widgets must
     * be added after it.
     */
    private void setState(short newState, int leftKey, int rightKey) {
        GameCanvas.clearKeyState();
        this.state = newState;
        this.scene = new Balloon();
        this.scene.makeContainer();
        // State 0 fills the screen with one colour and state 1 with white; every other state gets
        // a header band 86 pixels tall, a body below it and a vertical stripe 52 wide at x 23, the
        // span the player-count and country lists use.
        if (newState == 0) {
            Balloon background = new Balloon();
            background.setColor(1, 12, 140);
            this.scene.add(background);
        } else if (newState == 1) {
            Balloon background = new Balloon();
            background.setColor(255, 255, 255);
            this.scene.add(background);
        } else {
            Balloon header = new Balloon();
            header.setRect(0, 0, screenWidth, 86, 1, 12, 140);
            this.scene.add(header);
            Balloon body = new Balloon();
            body.setRect(0, 86, screenWidth, screenHeight - 86, 0, 7, 82);
            this.scene.add(body);
            Balloon stripe = new Balloon();
            stripe.setRect(23, 0, 52, screenHeight, 0, 80, 139);
            this.scene.add(stripe);
        }
        Balloon leftSoftKey = new Balloon();
        leftSoftKey.setSoftKey(true, leftKey);
        this.scene.add(leftSoftKey);
        Balloon rightSoftKey = new Balloon();
        rightSoftKey.setSoftKey(false, rightKey);
        this.scene.add(rightSoftKey);
    }

    /**
     * Ranked list for every case except the single-player bracket: sorts the eight slots by
     * result, assigns places, drops slots in fifth place or lower once all humans have played, and
     * hands out medals in a run's final round. Slots with no result are left out.
     */
    private Balloon buildSlotRow(boolean award, int top) {
        int[] order = new int[8];
        int[] keys = new int[8];
        for (int i = 7; i >= 0; --i) {
            int value = this.tileValues[i];
            if (this.mode == 0 || this.mode == 2) {
                // sort paired results by goal difference
                value = value & 0xFFFF | (value >>> 16 & 0xFFFF) - (value & 0xFFFF) << 16;
            }
            // Example: 0x000B0008 gives the key 0x00030008. A slot with no result,
            // Integer.MIN_VALUE, keeps MIN_VALUE as its key and sorts last.
            keys[i] = value;
            order[i] = i;
        }
        this.sortByKey(order, keys);
        Balloon table = new Balloon();
        int rowHeight = 16;
        table.setTable(screenWidth / 2, -1, screenWidth, rowHeight * 6, rowHeight);
        table.setVerticalRange(top, screenHeight);
        Vector places = new Vector(8);
        Vector flags = new Vector(8);
        Vector names = new Vector(8);
        Vector scores = new Vector(8);
        int rank = 0;
        int medalsGiven = 0;
        int lastMedalRank = 0;
        for (int i = 0; i < 8; ++i) {
            int slot = order[i];
            // rank goes up each time the raw value differs from the row above, so equal values
            // share a place; non-medal places show text getMarkerIndex(rank).
            if (i != 0 && this.tileValues[order[i]] != this.tileValues[order[i - 1]]) {
                ++rank;
            }
            if (this.tileValues[slot] != Integer.MIN_VALUE) {
                // Once no human is left to play, slots in fifth place or lower leave
                // availableMask.
                if (rank >= 4 && this.findNextCursor(true) == -1) {
                    availableMask &= ~(1 << slot);
                }
                Balloon place = new Balloon();
                // Medals are given only in a run's final round after all humans have played. A tie
                // on the rank of the third medal still earns that medal, so more than three slots
                // can receive one.
                if (rank >= 0 && rank < 3 && this.findNextCursor(true) == -1 && phase == 2 && advanced && (medalsGiven < 3 || rank == lastMedalRank)) {
                    if (award) {
                        this.adjustSlot(slot, rank);
                    }
                    lastMedalRank = rank;
                    ++medalsGiven;
                    place.setSprite((short) 44, rank, 0, 0);
                } else {
                    place.setText(this.getMarkerIndex(rank), 3, 0, 0);
                }
                places.addElement(place);
                Balloon flag = new Balloon();
                flag.setSprite((short) 35, tiles[slot], 0, 0);
                flags.addElement(flag);
                names.addElement(this.buildSlotIcon(slot));
                scores.addElement(this.buildTileLabel(slot));
            }
        }
        table.addColumn(names, 0, true);
        table.addColumn(flags, -40, true);
        table.addColumn(places, -55, true);
        table.addColumn(scores, 42, true);
        table.scrollBy(7);
        return table;
    }

    /**
     * Bracket for a single player in a run with mode 0 or 2, in table rows 11 pixels high. The
     * left columns list the current round's matches with scores, and the right columns list the
     * next round or, after round 2, the medal winners. Building round 0 removes each loser from
     * availableMask, and building round 1 records the semi-finals in packedPairs.
     */
    private Balloon buildChoiceRow(boolean award, int top) {
        int slot = -1;
        Balloon spacer = new Balloon();
        spacer.setText(37, 3, 0, 0);
        Balloon lastSprite = null;
        Vector sprites = new Vector();
        Vector labels = new Vector();
        int second = -1;
        int spriteWidth = 0;
        if (phase == 2) {
            for (int pair = 0; pair < 2; ++pair) {
                int first;
                int other;
                if (pair == 0) {
                    first = packedPairs >> 24;
                    other = packedPairs >> 16 & 0xFF;
                } else {
                    labels.addElement(spacer);
                    sprites.addElement(spacer);
                    first = packedPairs >> 8 & 0xFF;
                    other = packedPairs & 0xFF;
                }
                labels.addElement(this.buildSlotIcon(first));
                Balloon sprite = new Balloon();
                sprite.setSprite((short) 35, tiles[first], 0, 0);
                if (pair == 0) {
                    sprite.setEnabled(false);
                }
                sprites.addElement(sprite);
                labels.addElement(this.buildTileLabel(first));
                sprites.addElement(spacer);
                labels.addElement(this.buildSlotIcon(other));
                lastSprite = new Balloon();
                lastSprite.setSprite((short) 35, tiles[other], 0, 0);
                sprites.addElement(lastSprite);
            }
            spriteWidth = lastSprite.getWidth();
        } else {
            // Round 0 has four matches and round 1 two; each match is the next two set bits of
            // availableMask, e.g. mask 0b11110000 pairs 4 with 5 and 6 with 7.
            int matches = 4 >> phase;
            while (matches > 0) {
                int first;
                for (first = second + 1; first < 8 && (availableMask >> first & 1) == 0; ++first) {
                }
                for (second = first + 1; second < 8 && (availableMask >> second & 1) == 0; ++second) {
                }
                // Both scores come from the first slot's value: its own points in the upper half,
                // the opponent's in the lower.
                int firstScore = this.tileValues[first] >> 16 & 0xFFFF;
                int secondScore = this.tileValues[first] & 0xFFFF;
                if (phase == 1) {
                    // remember the semi-final pairings, winner in the upper byte of each pair
                    if (matches == 2) {
                        packedPairs = 0;
                    }
                    // Example: if slot 1 beats slot 4 and then slot 6 beats slot 5, packedPairs
                    // ends as 0x01060405, the first match filling bytes 3 and 1 and the second
                    // bytes 2 and 0.
                    if (firstScore > secondScore) {
                        if (matches == 2) {
                            packedPairs |= (first & 0xFF) << 24;
                            packedPairs |= (second & 0xFF) << 8;
                        } else {
                            packedPairs |= (first & 0xFF) << 16;
                            packedPairs |= second & 0xFF;
                        }
                    } else if (matches == 2) {
                        packedPairs |= (second & 0xFF) << 24;
                        packedPairs |= (first & 0xFF) << 8;
                    } else {
                        packedPairs |= (second & 0xFF) << 16;
                        packedPairs |= first & 0xFF;
                    }
                }
                slot = 0;
                for (int column = 0; column < 3; ++column) {
                    if (column == 1) {
                        lastSprite = this.buildTileLabel(first);
                        labels.addElement(lastSprite);
                        sprites.addElement(spacer);
                    } else {
                        if (column == 0) {
                            slot = first;
                        } else {
                            slot = second;
                        }
                        labels.addElement(this.buildSlotIcon(slot));
                        lastSprite = new Balloon();
                        lastSprite.setSprite((short) 35, tiles[slot], 0, 0);
                        if (column == 0 && matches == 4 >> phase) {
                            lastSprite.setEnabled(false);
                        }
                        sprites.addElement(lastSprite);
                    }
                }
                spriteWidth = lastSprite.getWidth();
                // In round 0 the loser leaves availableMask while the board is built; going back
                // relies on savedMask to undo this.
                if (phase == 0) {
                    if (firstScore > secondScore) {
                        availableMask &= ~(1 << second);
                    } else {
                        availableMask &= ~(1 << first);
                    }
                }
                if (--matches > 0) {
                    labels.addElement(spacer);
                    sprites.addElement(spacer);
                }
            }
        }
        Balloon table = new Balloon();
        // Height is 11 pixels per row, capped at the space below top, plus 2 after round 0; round
        // 0 itself uses 88 pixels.
        int width = Math.min(labels.size() * 11, screenHeight - top);
        if (phase != 0) {
            width += 2;
        }
        if (phase == 0) {
            width = 88;
        }
        table.setTable(0, top, screenWidth, width, 11);
        table.addColumn(sprites, 1, false);
        table.addColumn(labels, 1 + spriteWidth + 21, true);
        int column = 1 + spriteWidth + 42;
        Vector resultLabels = new Vector();
        Vector resultSprites = new Vector();
        Vector finalLabels = null;
        Vector finalSprites = null;
        // Round 2: the final's first slot takes gold when its own points are higher, otherwise its
        // opponent does, and the bronze match is decided the same way. Example: with 0x01060405
        // and tileValues[1] = 0x0007000B, slot 6 gets gold and slot 1 silver.
        if (phase == 2) {
            int gold = -1;
            int silver = -1;
            int bronze = -1;
            for (int pair = 0; pair < 2; ++pair) {
                if (pair == 0) {
                    slot = packedPairs >> 24;
                } else {
                    slot = packedPairs >> 8 & 0xFF;
                }
                int homeScore = this.tileValues[slot] >> 16 & 0xFFFF;
                int awayScore = this.tileValues[slot] & 0xFFFF;
                if (pair == 0) {
                    if (homeScore > awayScore) {
                        gold = slot;
                        silver = packedPairs >> 16 & 0xFF;
                    } else {
                        gold = packedPairs >> 16 & 0xFF;
                        silver = slot;
                    }
                } else if (homeScore > awayScore) {
                    bronze = packedPairs >> 8 & 0xFF;
                } else {
                    bronze = packedPairs & 0xFF;
                }
            }
            // Tallies change only when award is set, so redrawing the board adds no medals.
            if (award && advanced) {
                this.adjustSlot(gold, 0);
                this.adjustSlot(silver, 1);
                this.adjustSlot(bronze, 2);
            }
            for (int place = 0; place < 3; ++place) {
                switch (place) {
                    case 0: {
                        slot = gold;
                        break;
                    }
                    case 1: {
                        slot = silver;
                        break;
                    }
                    case 2: {
                        resultSprites.addElement(spacer);
                        resultLabels.addElement(spacer);
                        slot = bronze;
                        break;
                    }
                    default:
                        break;
                }
                Balloon sprite = new Balloon();
                sprite.setSprite((short) 35, tiles[slot], 0, 0);
                if (place == 0) {
                    sprite.setEnabled(false);
                }
                resultSprites.addElement(sprite);
                Balloon medal = new Balloon();
                medal.setSprite((short) 44, place, 0, 0);
                resultLabels.addElement(medal);
                resultSprites.addElement(spacer);
                resultLabels.addElement(this.buildSlotIcon(slot));
            }
        } else if (phase == 1) {
            finalLabels = new Vector();
            finalSprites = new Vector();
            for (int pair = 0; pair < 2; ++pair) {
                int first;
                int other;
                Vector labelColumn;
                Vector spriteColumn;
                if (pair == 0) {
                    first = packedPairs >> 24;
                    other = packedPairs >> 16 & 0xFF;
                    labelColumn = resultLabels;
                    spriteColumn = resultSprites;
                } else {
                    resultLabels.addElement(spacer);
                    resultSprites.addElement(this.buildToggle(false));
                    first = packedPairs >> 8 & 0xFF;
                    other = packedPairs & 0xFF;
                    labelColumn = finalLabels;
                    spriteColumn = finalSprites;
                }
                for (int side = 0; side < 2; ++side) {
                    int entry;
                    if (side == 0) {
                        entry = first;
                        labelColumn.addElement(spacer);
                        spriteColumn.addElement(spacer);
                        labelColumn.addElement(spacer);
                        if (pair == 0) {
                            spriteColumn.addElement(this.buildToggle(true));
                        } else {
                            spriteColumn.addElement(spacer);
                        }
                    } else {
                        entry = other;
                        if (pair == 0) {
                            Balloon medals = new Balloon();
                            medals.setTable(0, 0, screenWidth, 20, 20);
                            Vector goldColumn = new Vector(1);
                            Balloon goldMedal = new Balloon();
                            goldMedal.setSprite((short) 44, 0, 0, 0);
                            goldColumn.addElement(goldMedal);
                            medals.addColumn(goldColumn, 0, true);
                            Vector silverColumn = new Vector(1);
                            Balloon silverMedal = new Balloon();
                            silverMedal.setSprite((short) 44, 1, 0, 0);
                            silverColumn.addElement(silverMedal);
                            medals.addColumn(silverColumn, silverMedal.getWidth() + 1, true);
                            labelColumn.addElement(medals);
                        } else {
                            Balloon bronzeMedal = new Balloon();
                            bronzeMedal.setSprite((short) 44, 2, 0, 0);
                            labelColumn.addElement(bronzeMedal);
                        }
                        spriteColumn.addElement(spacer);
                    }
                    labelColumn.addElement(this.buildSlotIcon(entry));
                    Balloon sprite = new Balloon();
                    sprite.setSprite((short) 35, tiles[entry], 0, 0);
                    spriteColumn.addElement(sprite);
                }
            }
        } else {
            Balloon arrow = new Balloon();
            arrow.setText(57, 3, 0, 0);
            int next = -1;
            int matches = 2 >> phase;
            while (matches > 0) {
                int first;
                for (first = next + 1; first < 8 && (availableMask >> first & 1) == 0; ++first) {
                }
                for (next = first + 1; next < 8 && (availableMask >> next & 1) == 0; ++next) {
                }
                for (int cell = 0; cell < 7; ++cell) {
                    switch (cell) {
                        case 0:
                            slot = first;
                        case 1:
                        case 3:
                        case 5:
                        case 6: {
                            Balloon label = spacer;
                            Balloon sprite = spacer;
                            if (cell != 1 && cell != 5) {
                                if (cell == 3) {
                                    label = arrow;
                                }
                            } else {
                                sprite = this.buildToggle(cell == 1);
                            }
                            resultLabels.addElement(label);
                            resultSprites.addElement(sprite);
                            break;
                        }
                        case 4:
                            slot = next;
                        case 2: {
                            resultLabels.addElement(this.buildSlotIcon(slot));
                            Balloon sprite = new Balloon();
                            sprite.setSprite((short) 35, tiles[slot], 0, 0);
                            resultSprites.addElement(sprite);
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (--matches > 0) {
                    resultLabels.addElement(spacer);
                    resultSprites.addElement(spacer);
                }
            }
        }
        table.addColumn(resultSprites, column, false);
        table.addColumn(resultLabels, column + spriteWidth + 21, true);
        int finalColumn = column + (spriteWidth + 42);
        if (finalLabels != null && finalSprites != null) {
            table.addColumn(finalSprites, finalColumn, false);
            table.addColumn(finalLabels, finalColumn + spriteWidth + 21, true);
        }
        table.setVerticalRange(top, screenHeight);
        if (phase == 1) {
            table.scrollBy(-30);
        }
        return table;
    }

    private Balloon buildToggle(boolean up) {
        Balloon balloon = new Balloon();
        balloon.setTable(0, 0, screenWidth, 11, 11);
        for (int i = 0; i < 2; ++i) {
            Vector vector = new Vector(1);
            Balloon line = new Balloon();
            if (i == 0) {
                line.setRect(0, 0, 1, 4, 255, 255, 255);
                line.translate(10, 2 * (up ? 1 : -1));
            } else {
                line.setRect(0, 0, 15, 1, 255, 255, 255);
                line.translate(-4, 0);
            }
            vector.addElement(line);
            balloon.addColumn(vector, 0, false);
        }
        return balloon;
    }

    /**
     * A human slot shows the player's own name entry; a computer slot shows the name text for its
     * tile.
     */
    private Balloon buildSlotIcon(int slot) {
        Balloon balloon = new Balloon();
        balloon.setText(slot < tileCount ? this.getImageIndex(slot, true) : this.getSymbolIndex(tiles[slot]), 3, 0, 0);
        return balloon;
    }

    /**
     * Writes the score text straight into text entry 19 + slot, followed by a 0, and returns a
     * balloon for that id. Modes 1 and 3 print the plain int; the paired modes print upper half, "
     * - ", lower half, so 0x000B0008 gives "11 - 8". The same entry holds the medal counts in
     * showResults and showOverallRecord.
     */
    private Balloon buildTileLabel(int slot) {
        Balloon balloon = new Balloon();
        int value = this.tileValues[slot];
        String text;
        if (this.mode != 1 && this.mode != 3) {
            StringBuffer buffer = new StringBuffer();
            int home = value >>> 16 & 0xFFFF;
            int away = value & 0xFFFF;
            buffer.append(Integer.toString(home));
            buffer.append(" - ");
            buffer.append(Integer.toString(away));
            text = buffer.toString();
        } else {
            text = Integer.toString(value);
        }
        int offset = getTextOffset(this.getDigitIndex(slot));
        GameCanvas.textBuffer[offset + text.length()] = 0;
        for (int i = text.length() - 1; i >= 0; --i) {
            GameCanvas.textBuffer[offset + i] = (byte) text.charAt(i);
        }
        balloon.setText(this.getDigitIndex(slot), 3, 0, 0);
        return balloon;
    }

    /**
     * Slot numbers ordered by packScore of their medal tallies, best first.
     */
    private int[] sortedSlots() {
        int[] order = new int[8];
        int[] keys = new int[8];
        for (int i = 7; i >= 0; --i) {
            keys[i] = this.packScore(this.tileStats[i]);
            order[i] = i;
        }
        this.sortByKey(order, keys);
        return order;
    }

    /**
     * Overwriting the byte just before an entry with a newline makes the previous entry run on
     * into it. With true, entry 143 reads on through 150 as one block for showRules. With false,
     * 144, 146 and 148 end again, which is how showTurnIntro shows them; the joins before 144,
     * 146, 148 and 150 stay. Only the current level's block is changed, since these ids shift with
     * level.
     */
    private void patchLabels(boolean withBreaks) {
        byte[] buffer = GameCanvas.textBuffer;
        if (withBreaks) {
            buffer[getTextOffset(144) - 1] = 10;
            buffer[getTextOffset(145) - 1] = 10;
            buffer[getTextOffset(146) - 1] = 10;
            buffer[getTextOffset(147) - 1] = 10;
            buffer[getTextOffset(148) - 1] = 10;
            buffer[getTextOffset(149) - 1] = 10;
            buffer[getTextOffset(150) - 1] = 10;
        } else {
            buffer[getTextOffset(145) - 1] = 0;
            buffer[getTextOffset(147) - 1] = 0;
            buffer[getTextOffset(149) - 1] = 0;
        }
    }

    /**
     * Compares one slot with a stored record and overwrites the record when strictly better: the
     * flag byte with the slot's tile, the value shorts, and 10 name bytes copied from the player's
     * name or, for a computer slot, from entry 30. overall true uses entry 27 and medal tallies;
     * otherwise modes 1 and 3 use entries 28 and 29, and other modes return false.
     */
    private boolean updateRecord(int slot, boolean overall) {
        short firstValue = -1;
        short secondValue = -1;
        int recordOffset;
        boolean better;
        int nameOffset;
        if (overall) {
            recordOffset = getTextOffset(27);
            // The stored tally is rebuilt from its two shorts and both sides go through packScore,
            // so the weighted medal total decides first.
            int recordScore = this.packScore(TextRenderer.readShort(GameCanvas.textBuffer, recordOffset + 1) << 16 | TextRenderer.readShort(GameCanvas.textBuffer, recordOffset + 1 + 2) & 0xFFFF);
            int stats = this.tileStats[slot];
            better = this.packScore(stats) > recordScore;
            if (better) {
                firstValue = (short) (stats >>> 16);
                secondValue = (short) (stats & 0xFFFF);
            }
            nameOffset = 5;
        } else {
            switch (this.mode) {
                case 1: {
                    recordOffset = getTextOffset(28);
                    break;
                }
                case 3: {
                    recordOffset = getTextOffset(29);
                    break;
                }
                default: {
                    return false;
                }
            }
            short record = TextRenderer.readShort(GameCanvas.textBuffer, recordOffset + 1);
            firstValue = (short) this.tileValues[slot];
            // Higher is better for both single-value records; the result is cut to a short before
            // the comparison.
            better = firstValue > record;
            nameOffset = 3;
        }
        if (better) {
            GameCanvas.textBuffer[recordOffset] = (byte) tiles[slot];
            TextRenderer.writeShort(GameCanvas.textBuffer, recordOffset + 1, firstValue);
            // secondValue stays -1 for single-value records, so only one short is written for
            // them.
            if (secondValue != -1) {
                TextRenderer.writeShort(GameCanvas.textBuffer, recordOffset + 1 + 2, secondValue);
            }
            int source = getTextOffset(30);
            if (slot < tileCount) {
                source = getTextOffset(this.getImageIndex(slot, true));
            }
            for (int i = 0; i < 10; ++i) {
                GameCanvas.textBuffer[recordOffset + i + nameOffset] = GameCanvas.textBuffer[source + i];
            }
            return true;
        }
        return false;
    }

    // weighted medal total in the top byte, the raw counts below for tie-breaking
    private int packScore(int stats) {
        // stats >> 7 masked with 0xFE doubles the low seven bits of the silver byte, so the
        // weights are 3, 2 and 1. Example: 0x00010203 sums to 3 + 4 + 3 = 10 and packs as
        // 0x0A010203. Only the low 8 bits of the sum survive the shift.
        return (stats >> 16 & 0xFF) * 3 + (stats >> 7 & 0xFE) + (stats & 0xFF) << 24 | stats;
    }

    /**
     * Reorders order so that keys[order[k]] falls as k rises: each pass leaves the smallest key
     * among positions 0 to i at position i. Example: keys 5, 9, 7 for slots 0, 1, 2 give order 1,
     * 2, 0. Equal keys are never swapped with each other.
     */
    private void sortByKey(int[] order, int[] keys) {
        for (int i = order.length - 1; i > 0; --i) {
            for (int j = i - 1; j >= 0; --j) {
                if (keys[order[i]] > keys[order[j]]) {
                    int swap = order[i];
                    order[i] = order[j];
                    order[j] = swap;
                }
            }
        }
    }

    /**
     * Gives the computer slots, tileCount to 7, every tile no human picked, then shuffles them.
     * Tiles are handed out from 7 downwards, skipping picked ones: with tileCount 2 and picks 3
     * and 5, slots 2 to 7 get 7, 6, 4, 2, 1, 0 before the shuffle.
     */
    private void shuffleTilesAll() {
        int candidate = 7;
        for (int index = tileCount; index < 8; ++index) {
            for (; candidate >= 0; --candidate) {
                boolean taken = false;
                for (int j = index - 1; j >= 0; --j) {
                    if (tiles[j] == candidate) {
                        taken = true;
                        break;
                    }
                }
                if (!taken) {
                    tiles[index] = candidate--;
                    break;
                }
            }
        }
        // Each computer slot swaps with a random slot in the same range; Math.abs of the remainder
        // keeps the offset between 0 and range - 1.
        int range = 8 - tileCount;
        for (int index = tileCount; index < 8; ++index) {
            int offset = Math.abs(this.random.nextInt() % range);
            int swap = tiles[index];
            tiles[index] = tiles[tileCount + offset];
            tiles[tileCount + offset] = swap;
        }
    }

    /**
     * Medal 0, 1 and 2 map to bits 16–23, 8–15 and 0–7 of tileStats. sortedSlots, showResults and
     * showOverallRecord read the same layout.
     */
    private void adjustSlot(int slot, int medal) {
        int stats = this.tileStats[slot];
        int shift = 16 - (medal << 3);
        // Increments one medal byte and keeps the other two. When 0xFF00FFFF is shifted
        // arithmetically right by 16 - shift, it clears exactly the byte being replaced: shift 16
        // keeps 0xFF00FFFF, shift 8 gives 0xFFFF00FF, and shift 0 gives 0xFFFFFF00. Example: stats
        // 0x00020103 with medal 1 becomes 0x00020203.
        this.tileStats[slot] = (stats >> shift & 0xFF) + 1 << shift | stats & 0xFF00FFFF >> 16 - shift;
    }

    /**
     * Zeroes every medal tally; tileValues is left as it is.
     */
    private void clearValues() {
        for (int i = 0; i < 8; ++i) {
            this.tileStats[i] = 0;
        }
    }

    /**
     * Byte offset of a text entry. Ids 0 to 39 are shared, while higher ids come from the bank for
     * level, 112 entries apart; e.g. id 66 in level 2 reads entry 290.
     */
    public static int getTextOffset(int textId) {
        if (textId > 39) {
            textId += level * 112;
        }
        return TextRenderer.getOffset(GameCanvas.textBuffer, 0, textId);
    }

    private int getMarkerIndex(int index) {
        return 5 + index;
    }

    /**
     * Entries 13 + index hold the editable player names; 81 + index, shifted by level, hold a
     * label for each player position.
     */
    private int getImageIndex(int index, boolean name) {
        if (name) {
            return 13 + index;
        }
        return 81 + index;
    }

    /**
     * Entry 19 + index is scratch space that buildTileLabel and the medal tables overwrite with
     * digits.
     */
    private int getDigitIndex(int index) {
        return 19 + index;
    }

    /**
     * Indexed by tile id rather than slot.
     */
    private int getSymbolIndex(int index) {
        return 49 + index;
    }

    private int getCardIndex(int index) {
        return 58 + index;
    }

    /**
     * Opponent slot of the current player. In the final round of a single player's run it is the
     * partner in packedPairs; in multi-player play and single events it is cursor + 4 modulo 8, so
     * players 0 to 3 meet slots 4 to 7. In earlier rounds of a run it is the next set bit of
     * availableMask after cursor, e.g. mask 0b10100101 with cursor 0 gives 2; -1 when nothing
     * matches.
     */
    private static int findPairedTile() {
        if (phase == 2 && advanced && tileCount == 1) {
            int firstHome = packedPairs >> 24 & 0xFF;
            int firstAway = packedPairs >> 16 & 0xFF;
            int secondHome = packedPairs >> 8 & 0xFF;
            int secondAway = packedPairs & 0xFF;
            if (firstHome == cursor) {
                return firstAway;
            }
            if (firstAway == cursor) {
                return firstHome;
            }
            if (secondHome == cursor) {
                return secondAway;
            }
            if (secondAway == cursor) {
                return secondHome;
            }
        } else {
            if (!advanced || tileCount > 1) {
                return (cursor + 4) % 8;
            }
            for (int i = cursor + tileCount; i < 8; ++i) {
                if ((availableMask >>> i & 1) != 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Per-mode arguments for applyScoring: the rise per round, the base and the spread of computer
     * results.
     */
    private void applyDifficulty() {
        switch (this.mode) {
            case 0: {
                this.applyScoring(0, 0, 11);
                break;
            }
            case 1: {
                this.applyScoring(0, 246, 19);
                break;
            }
            case 2: {
                this.applyScoring(0, 0, 10);
                break;
            }
            case 3: {
                this.applyScoring(1066, 2567, 400);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills in computer results around the current player's turn. For a single player in mode 0 or
     * 2 it scores every match of the round and mirrors the player's own match; otherwise it scores
     * as many unfilled computer slots as are due at this point of the turn order.
     */
    private void applyScoring(int step, int base, int spread) {
        // True when no slot below cursor is still in the event, so the current player moves first
        // this round; all other results are then cleared to start the round afresh. Example: mask
        // 0b11110000 passes with cursor 4 but not with cursor 5.
        if (availableMask >>> cursor << cursor == availableMask) {
            for (int i = 0; i < 8; ++i) {
                if (i != cursor) {
                    this.tileValues[i] = Integer.MIN_VALUE;
                }
            }
        }
        // Keeps the remainder below from dividing by zero.
        if (spread == 0) {
            spread = 1;
        }
        boolean paired = this.mode == 0 || this.mode == 2;
        if (tileCount <= 1 && paired) {
            if (!advanced) {
                return;
            }
            // Rounds 0 and 1 have four and two matches found from availableMask; round 2 reads its
            // two matches from packedPairs, the final from the upper 16 bits first.
            int matches = 4 >> phase;
            if (phase == 2) {
                matches = 2;
            }
            int second = -1;
            int index = -1;
            for (; matches > 0; --matches) {
                int first;
                if (phase != 2 || !advanced) {
                    first = -1;
                    while (++index < 8) {
                        if ((availableMask >> index & 1) != 0) {
                            if (first == -1) {
                                first = index;
                                continue;
                            }
                            second = index;
                            break;
                        }
                    }
                } else {
                    int pair = packedPairs >>> (matches - 1 << 4) & 0xFFFF;
                    first = pair >> 8 & 0xFF;
                    second = pair & 0xFF;
                }
                // In the player's own match, the opponent gets the player's value with halves
                // swapped.
                if (first == cursor) {
                    this.tileValues[second] = (this.tileValues[first] & 0xFFFF) << 16 | this.tileValues[first] >>> 16;
                } else if (second == cursor) {
                    this.tileValues[first] = (this.tileValues[second] & 0xFFFF) << 16 | this.tileValues[second] >>> 16;
                } else {
                    // A computer match draws a margin; mode 0, for instance, gives step 0, base 0
                    // and a remainder from -10 to 10, and assignValue turns 0 into 1. Which slot
                    // receives it depends on a tile id of 0 in the match and on a draw that is
                    // positive for about three of eight uniformly drawn ints.
                    int score = step * (phase - this.savedPhase) + base + this.random.nextInt() % spread;
                    boolean swap = this.random.nextInt() % 4 > 0;
                    if (tiles[second] == 0 && swap || tiles[first] == 0 && !swap) {
                        this.assignValue(score, first, second);
                    } else {
                        this.assignValue(score, second, first);
                    }
                }
            }
        } else {
            // One pass over the eight bits counts active slots in total and, at bit tileCount,
            // those among the humans.
            int mask = availableMask;
            int activeHumans = 0;
            int activeTotal = 0;
            int bit = 0;
            while (bit < 8) {
                activeTotal += mask & 1;
                mask >>>= 1;
                ++bit;
                if (bit == tileCount) {
                    activeHumans = activeTotal;
                }
            }
            int remaining;
            if (cursor != -1) {
                // Cap on slots newly filled by this call, scaled to how many humans have played:
                // with 2 humans and all 8 slots active, cursor 0 gives 1 * 8 / 2 - 1 = 3 and
                // cursor 1 gives 6. With only humans active it is 0, and paired modes halve it
                // because each draw fills two slots.
                remaining = (cursor + 1) * activeTotal / activeHumans - (cursor + 1);
            } else {
                remaining = activeTotal;
            }
            if (tileCount > 1 && paired) {
                remaining >>>= 1;
            }
            for (int slot = 0; slot < 8 && remaining > 0; ++slot) {
                if ((availableMask >> slot & 1) == 0) {
                    this.tileValues[slot] = Integer.MIN_VALUE;
                } else if (this.tileValues[slot] == Integer.MIN_VALUE && slot >= tileCount) {
                    int slotBase = base;
                    int slotSpread = spread;
                    // Tile 0 gets half the spread, moved up by that half: in mode 3 the draw is
                    // 2567 plus -399 to 399 normally and 2767 plus -199 to 199 for tile 0, plus
                    // 1066 per round since savedPhase.
                    if (tiles[slot] == 0) {
                        slotSpread >>= 1;
                        slotBase += slotSpread;
                    }
                    int score = step * (phase - this.savedPhase) + slotBase + this.random.nextInt() % slotSpread;
                    if (tileCount != 1 && paired) {
                        // Slot is paired with slot + 4, and only the lower slot of each pair
                        // draws.
                        if (slot < 4) {
                            boolean swap = this.random.nextInt() % 4 > 0;
                            if (tiles[slot + 4] == 0 && swap || tiles[slot] == 0 && !swap) {
                                this.assignValue(score, slot + 4, slot);
                            } else {
                                this.assignValue(score, slot, slot + 4);
                            }
                            --remaining;
                        }
                    } else {
                        this.assignValue(score, slot, -1);
                        --remaining;
                    }
                }
            }
        }
    }

    /**
     * Stores a drawn result. Modes 1 and 3 store the value itself, with mode 1 mapping 227 to 0
     * and 228 to 229 to 190. Modes 0 and 2 turn it into a score out of 11 or 10: value 3 in mode 0
     * gives the slot 0x000B0008 (11 - 8) and the opponent 0x0008000B, while a negative margin
     * makes the slot the loser.
     */
    private void assignValue(int value, int slot, int opponent) {
        if (this.mode != 0 && this.mode != 2) {
            if (this.mode == 1) {
                if (value == 227) {
                    value = 0;
                } else if (value >= 228 && value <= 229) {
                    value = 190;
                }
            }
            this.tileValues[slot] = value;
        } else {
            int home;
            int away;
            if (this.mode == 0) {
                home = 11;
                away = 11;
            } else {
                home = 10;
                away = 10;
            }
            // The margin is kept within the limit and is never 0.
            int margin = this.clampValue(value, home);
            if (margin > 0) {
                home = away - margin;
            } else {
                away = home + margin;
            }
            int score = away << 16 | home;
            int mirrored = home << 16 | away;
            this.tileValues[slot] = score;
            if (opponent != -1) {
                this.tileValues[opponent] = mirrored;
            }
        }
    }

    /**
     * Keeps a margin within -limit to limit and turns 0 into 1, so no match ends level.
     */
    private int clampValue(int value, int limit) {
        if (value == 0) {
            value = 1;
        } else if (value > limit) {
            value = limit;
        } else if (value < -limit) {
            value = -limit;
        }
        return value;
    }

    /**
     * Marks every slot still in the event as not yet played.
     */
    private void clearMasked() {
        for (int i = 0; i < 8; ++i) {
            if ((availableMask >> i & 1) != 0) {
                this.tileValues[i] = Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Steps to the next or previous human still in the event; past the end it moves to the first
     * or last available human and the round changes by one, with -1 or anything above 3 becoming
     * 3. If cursor was already -1 it stays -1 and only the round changes, which is how
     * computer-only rounds advance.
     */
    private void moveCursor(boolean forward) {
        boolean hadCursor = cursor != -1;
        cursor = this.findNextCursor(forward);
        if (cursor == -1) {
            if (hadCursor) {
                cursor = this.findFirstAvailable(forward);
            }
            phase += forward ? 1 : -1;
            if (phase == -1 || phase > 3) {
                phase = 3;
            }
        }
    }

    /**
     * Searches human slots only, strictly after or before cursor, for a set bit in availableMask;
     * -1 when there is none or cursor is -1.
     */
    private int findNextCursor(boolean forward) {
        if (cursor == -1) {
            return -1;
        }
        if (forward) {
            for (int i = cursor + 1; i < tileCount; ++i) {
                if ((availableMask >>> i & 1) != 0) {
                    return i;
                }
            }
            return -1;
        }
        for (int i = cursor - 1; i >= 0; --i) {
            if ((availableMask >>> i & 1) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First available human slot going forward, or last going backward; -1 when no human is
     * available.
     */
    private int findFirstAvailable(boolean forward) {
        int found = -1;
        if (forward) {
            int i;
            for (i = 0; i < tileCount; ++i) {
                if ((availableMask >>> i & 1) != 0) {
                    found = i;
                    break;
                }
            }
            if (i == tileCount) {
                return -1;
            }
            return found;
        }
        int i;
        for (i = tileCount - 1; i >= 0; --i) {
            if ((availableMask >>> i & 1) != 0) {
                found = i;
                break;
            }
        }
        if (i < 0) {
            return -1;
        }
        return found;
    }

    /**
     * Next or previous event of a run; -1 outside runs, when mode is -1, or past either end of 0
     * to 3.
     */
    private int stepMode(boolean forward) {
        if (this.mode != -1 && advanced) {
            int next = forward ? this.mode + 1 : this.mode - 1;
            if (next >= 0 && next < 4) {
                return next;
            }
            return -1;
        }
        return -1;
    }

    public static void resetImages() {
        imageCache = new Image[56];
    }

    /**
     * Called during a launch to drop the menu scene, the menu, all widgets and cached images
     * before update creates the sub-screen.
     */
    private void resetScreens() {
        this.scene = null;
        this.menu = null;
        Balloon.releaseAll();
        IndoorGameScreen.resetImages();
    }

    /**
     * Builds a sprite for an image id, loading the image through the cache and passing two fixed
     * numbers with it. Id 8 combines two images, the second cached under id 55; any id without a
     * case returns null.
     */
    public static Sprite createSprite(short id) {
        Sprite sprite = null;
        switch (id) {
            case 2: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/O20.png"), 33, 45);
                break;
            }
            case 8: {
                Image image = IndoorGameScreen.loadImage((short) 8, "/S5a.png");
                Image image2 = IndoorGameScreen.loadImage((short) 55, "/S5b.png");
                Image[] images = new Image[]{image, image2};
                sprite = new Sprite(images, 39, 68);
                break;
            }
            case 9: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/O24.png"), 9, 29);
                break;
            }
            case 10: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/O21.png"), 128, 84);
                break;
            }
            case 11: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/S4.png"), 52, 39);
                break;
            }
            case 12: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/O25.png"), 6, 6);
                break;
            }
            case 13: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/O26.png"), 7, 5);
                break;
            }
            case 14: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/S3.png"), 37, 30);
                break;
            }
            case 19: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/S10.png"), 42, 46);
                break;
            }
            case 20: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/S11.png"), 18, 12);
                break;
            }
            case 21: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/O23.png"), 128, 42);
                break;
            }
            case 22: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/S8.png"), 19, 53);
                break;
            }
            case 28: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/M35.png"), 100, 29);
                break;
            }
            case 29: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/M1.png"), 59, 37);
                break;
            }
            case 36: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/F2.png"), 11, 15);
                break;
            }
            case 38: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/F4.png"), 11, 15);
                break;
            }
            case 43: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/M29.png"), 7, 7);
                break;
            }
            case 44: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/M30.png"), 6, 13);
                break;
            }
            case 35: {
                sprite = new Sprite(IndoorGameScreen.loadImage(id, "/M16.png"), 22, 14);
            }
        }
        return sprite;
    }

    /**
     * Cached load: a failed load leaves the entry null and returns null, and the next call tries
     * again.
     */
    public static Image loadImage(short id, String path) {
        if (imageCache[id] == null) {
            try {
                imageCache[id] = Image.createImage(path);
            }
            catch (IOException ioException) {
            }
        }
        return imageCache[id];
    }

    // records first, then the running tournament unless only the records are wanted
    private void saveState(boolean persist, boolean recordsOnly) {
        // Layout with little-endian ints: level (4), the overall record (15), the two single-value
        // records interleaved byte by byte (26), then awaitingMove and sound (1 each), state,
        // eight triples of tile, value and tally, both masks, tileCount, 10 name bytes per player,
        // cursor, mode, phase, packedPairs and firstTurn (1). With four players this is exactly
        // 216 bytes.
        this.saveOffset = 0;
        this.writeInt(level);
        for (int i = 0; i < 15; ++i) {
            this.saveBuffer[this.saveOffset++] = GameCanvas.textBuffer[getTextOffset(27) + i];
        }
        for (int i = 0; i < 13; ++i) {
            this.saveBuffer[this.saveOffset++] = GameCanvas.textBuffer[getTextOffset(28) + i];
            this.saveBuffer[this.saveOffset++] = GameCanvas.textBuffer[getTextOffset(29) + i];
        }
        // A records-only save rewrites the first 45 bytes and leaves the rest of saveBuffer as it
        // was.
        if (!recordsOnly) {
            this.saveBuffer[this.saveOffset++] = (byte) (this.awaitingMove ? 1 : 0);
            this.saveBuffer[this.saveOffset++] = (byte) (soundOn ? 1 : 0);
            this.writeInt(this.state);
            for (int i = 0; i < 8; ++i) {
                this.writeInt(tiles[i]);
                this.writeInt(this.tileValues[i]);
                this.writeInt(this.tileStats[i]);
            }
            this.writeInt(availableMask);
            this.writeInt(this.savedMask);
            this.writeInt(tileCount);
            for (int i = 0; i < tileCount; ++i) {
                for (int j = 0; j < 10; ++j) {
                    // Player names are read from entry 13 onward, 11 bytes apart.
                    this.saveBuffer[this.saveOffset++] = GameCanvas.textBuffer[getTextOffset(13) + 11 * i + j];
                }
            }
            this.writeInt(cursor);
            this.writeInt(this.mode);
            this.writeInt(phase);
            this.writeInt(packedPairs);
            this.saveBuffer[this.saveOffset++] = (byte) (this.firstTurn ? 1 : 0);
        }
        // Writing to the store replaces it: delete, recreate and add the whole 216-byte buffer as
        // its first record, which RMS numbers 1. Failures are ignored.
        if (persist) {
            try {
                RecordStore.deleteRecordStore("IndoorGames");
            }
            catch (RecordStoreNotFoundException notFound) {
            }
            catch (Exception exception) {
            }
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("IndoorGames", true);
                recordStore.addRecord(this.saveBuffer, 0, 216);
            }
            catch (RecordStoreFullException full) {
            }
            catch (RecordStoreException storeException) {
            }
            catch (Exception exception) {
            }
            finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                }
                catch (RecordStoreException storeException) {
                }
                catch (Exception exception) {
                }
            }
        }
    }

    private void writeInt(int value) {
        // Appends value least significant byte first, advancing saveOffset by 4.
        this.saveBuffer[this.saveOffset++] = (byte) (value & 0xFF);
        this.saveBuffer[this.saveOffset++] = (byte) (value >> 8 & 0xFF);
        this.saveBuffer[this.saveOffset++] = (byte) (value >> 16 & 0xFF);
        this.saveBuffer[this.saveOffset++] = (byte) (value >> 24 & 0xFF);
    }

    /**
     * Restores fields from saveBuffer, after first filling it from the store when fromStore is
     * true. Returns false only when the store read fails; the parse itself has no branches and
     * reads the full progress part.
     */
    private boolean loadState(boolean fromStore) {
        if (fromStore) {
            RecordStore recordStore = null;
            try {
                try {
                    recordStore = RecordStore.openRecordStore("IndoorGames", false);
                    // Reads record 1. Any failure returns false without touching any field; all
                    // failures except a missing store and RecordStoreFullException also delete the
                    // store.
                    recordStore.getRecord(1, this.saveBuffer, 0);
                }
                finally {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                }
            }
            catch (RecordStoreNotFoundException notFound) {
                return false;
            }
            catch (RecordStoreFullException full) {
                return false;
            }
            catch (Exception exception) {
                try {
                    RecordStore.deleteRecordStore("IndoorGames");
                }
                catch (RecordStoreException storeException) {
                }
                return false;
            }
        }
        this.saveOffset = 0;
        // Parsing must match saveState byte for byte; tileCount is read before the names because
        // the number of names depends on it.
        level = (short) this.readInt();
        for (int i = 0; i < 15; ++i) {
            GameCanvas.textBuffer[getTextOffset(27) + i] = this.saveBuffer[this.saveOffset++];
        }
        for (int i = 0; i < 13; ++i) {
            GameCanvas.textBuffer[getTextOffset(28) + i] = this.saveBuffer[this.saveOffset++];
            GameCanvas.textBuffer[getTextOffset(29) + i] = this.saveBuffer[this.saveOffset++];
        }
        this.awaitingMove = this.saveBuffer[this.saveOffset++] == 1;
        soundOn = this.saveBuffer[this.saveOffset++] == 1;
        this.state = (short) this.readInt();
        for (int i = 0; i < 8; ++i) {
            tiles[i] = this.readInt();
            this.tileValues[i] = this.readInt();
            this.tileStats[i] = this.readInt();
        }
        availableMask = this.readInt();
        this.savedMask = this.readInt();
        tileCount = this.readInt();
        for (int i = 0; i < tileCount; ++i) {
            for (int j = 0; j < 10; ++j) {
                GameCanvas.textBuffer[getTextOffset(13) + 11 * i + j] = this.saveBuffer[this.saveOffset++];
            }
        }
        cursor = this.readInt();
        this.mode = this.readInt();
        phase = this.readInt();
        packedPairs = this.readInt();
        this.firstTurn = this.saveBuffer[this.saveOffset++] == 1;
        return true;
    }

    private int readInt() {
        // Reassembles a little-endian int, e.g. bytes 05 04 06 01 give 0x01060405.
        int value = (((this.saveBuffer[this.saveOffset + 3] & 0xFF) << 8 | this.saveBuffer[this.saveOffset + 2] & 0xFF) << 8 | this.saveBuffer[this.saveOffset + 1] & 0xFF) << 8 | this.saveBuffer[this.saveOffset] & 0xFF;
        this.saveOffset += 4;
        return value;
    }

    /**
     * Vertical positions are fractions of screenHeight. With screenHeight 200, the title bar
     * centres on 40 and the body bar starts at 78 and is 83 tall.
     */
    public static Balloon buildTextPanel(int textId) {
        Balloon panel = new Balloon();
        panel.makeContainer();
        Balloon titleBar = new Balloon();
        titleBar.setRect(0, screenHeight / 5 - TextRenderer.getFontHeight(3) / 2, screenWidth, TextRenderer.getFontHeight(3), 0, 0, 64);
        panel.add(titleBar);
        Balloon title = new Balloon();
        TextRenderer.selectFont(3);
        title.setText(117, 0, -1, screenHeight / 5 - TextRenderer.getFontHeight(3) / 2);
        title.setHorizontalRange(0, screenWidth);
        panel.add(title);
        Balloon bodyBar = new Balloon();
        bodyBar.setRect(0, screenHeight * 2 / 5 - 2, screenWidth, screenHeight * 2 / 5 + 3, 0, 0, 64);
        panel.add(bodyBar);
        int bodyInset = 6;
        Balloon body = new Balloon();
        body.setTextBlock(textId, 3, 5, screenHeight * 2 / 5 + bodyInset, screenWidth - 10, screenHeight * 2 / 5 - 8, true);
        panel.add(body);
        return panel;
    }

    /**
     * Container with a bar one font-0 line tall across the top and text 118 placed within the full
     * screen width and height.
     */
    public static Balloon buildTitleBar() {
        Balloon balloon = new Balloon();
        balloon.makeContainer();
        Balloon bar = new Balloon();
        bar.setRect(0, 0, screenWidth, TextRenderer.getFontHeight(0), 0, 0, 64);
        bar.setVerticalRange(0, screenHeight);
        balloon.add(bar);
        Balloon title = new Balloon();
        TextRenderer.selectFont(0);
        title.setText(118, 0, -1, -1);
        title.setHorizontalRange(0, screenWidth);
        title.setVerticalRange(0, screenHeight);
        balloon.add(title);
        return balloon;
    }

    /**
     * Tile id of the player whose turn it is; cursor must not be -1 here.
     */
    public static int getCurrentPiece() {
        return tiles[cursor];
    }

    /**
     * Tile id of that player's opponent, as found by findPairedTile.
     */
    public static int getPartnerPiece() {
        return tiles[IndoorGameScreen.findPairedTile()];
    }

    /**
     * Plays a sound handle only while MusicPlayer.enabled is set.
     */
    public static void playSound(int soundId) {
        if (MusicPlayer.enabled) {
            MusicPlayer.play(soundId, 0);
        }
    }

    public static void setMusicTrack(int track) {
        if (track == -1) {
            MusicPlayer.getPosition();
        } else {
            MusicPlayer.getLength(track);
        }
    }

}
