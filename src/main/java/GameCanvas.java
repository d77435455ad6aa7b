/*
 * Runs the whole game on one full-screen canvas. A thread started by startThread loops at roughly
 * 70 ms per frame, advancing a state machine chosen by gameState, and paint draws the screen that
 * the same state names. Key callbacks only record direction flags and the last key code; the loop
 * reads them each frame, passes movement to Level and scrolls TileMapView so the player stays near
 * a fixed screen point. Progress, sound flags and high scores live in a single record-store record
 * handled by persistState, and all text comes from the locale table read by loadStrings. Static
 * counters such as stateTimer, stateCounter and the effect arrays mean something different in each
 * state, and the loop waits on the painting flag before some transitions so the screen does not
 * change while paint is reading them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas
extends FullCanvas
implements Runnable {
    /**
     * Capacity of the three particle arrays. updateParticles spawns only while fewer than nine are
     * live, so its removal loop, which copies from index j+1, stays inside the ten slots.
     */
    final int particleLimit = 10;
    int[] particleAge = new int[this.particleLimit];
    int[] particleX = new int[this.particleLimit];
    int[] particleY = new int[this.particleLimit];
    /**
     * Number of live particles. They are packed at the front of the arrays, in spawn order.
     */
    int particleCount = 0;
    /**
     * Counts play frames in which key -6 or -7 is the last key while exitArmed is set. The pause
     * menu opens on the frame after it passes 3, so a single short tap does not pause.
     */
    int exitCounter = 0;
    boolean upKeyDown;
    boolean downKeyDown;
    boolean leftKeyDown;
    boolean rightKeyDown;
    boolean selectKeyDown;
    /**
     * Set by the splash-screen key sequence. During play it enables the pound key (jump to the
     * score screen) and the star key (remove one alarm).
     */
    static boolean cheatEnabled = false;
    int comboIndex = 0;
    /**
     * Key sequence checked on the splash screen; comboIndex counts how many keys have matched so
     * far.
     */
    int[] comboKeys = new int[]{KEY_NUM0, KEY_NUM0, KEY_NUM7};
    /**
     * Localized strings indexed by message id. The array starts empty, and loadStrings grows it to
     * the largest id in the chosen table.
     */
    static String[] messages = new String[0];
    static Random random = new Random();
    /**
     * Two on/off sound settings, stored as the first two bytes of the saved record.
     */
    static boolean[] soundFlags = new boolean[]{true, true};
    /**
     * True from any keyPressed until any keyReleased. While a key is held, the loop sees the same
     * key on every frame.
     */
    boolean anyKeyDown;
    int lastKeyCode;
    int scrollChar;
    int scrollOffset;
    /**
     * Letter count for each of keys 2 through 9 in order. The name editor adds up the earlier
     * entries to find a key's first letter: key 7 is index 5, giving 'a' + 3*5 = 'p', and its four
     * letters are p, q, r and s.
     */
    int[] letterSteps = new int[]{3, 3, 3, 3, 3, 4, 3, 4};
    /**
     * One x,y start pair per level, read at index (levelNumber-1)*2 and masked with 0xFF.
     * loadLevel then moves y up by 23.
     */
    short[] startPositions = new short[]{9, 231, 16, 248, 24, 248, 14, 127, 24, 160, 24, 248, 24, 248, 16, 128, 31, 248, 9, 231};
    Menu menu = null;
    /**
     * Set on every play frame in which select is up, and cleared when a level starts or the pause
     * menu opens. Keys -6/-7 can therefore pause only after select has been released.
     */
    boolean exitArmed;
    boolean running;
    /**
     * Holds the DirectGraphics wrapper of the Graphics passed to the most recent paint call.
     */
    public static DirectGraphics directGraphics;
    /**
     * Holds the frame's start timestamp first and is then overwritten with the elapsed
     * milliseconds used for pacing.
     */
    long frameStartTime;
    /**
     * One-based level number. It indexes Specs.bin and startPositions, and level 10 ends the game
     * through the finale.
     */
    static int levelNumber;
    /**
     * Current stage within the level; it indexes the per-stage arrays and powerCut.
     */
    static int stageIndex;
    static int stageTheme;
    /**
     * Per-stage data filled by loadLevel from Specs.bin, sized by the static initializer to 11
     * stages and 40 exit bytes.
     */
    static byte[] stageWallSets;
    static byte[] stageRed;
    static byte[] stageBlue;
    static byte[] stageGreen;
    static byte[] stageMaps;
    static byte[] stageExits;
    /**
     * Selects both the update branch in run and the drawing branch in paint; the constants below
     * are its values.
     */
    static int gameState;
    static final int STATE_PLAY = 0;
    static final int STATE_SPLASH = 1;
    static final int STATE_MENU = 2;
    static final int STATE_NOTICE = 3;
    static final int STATE_RESET = 4;
    /**
     * Timing game in which stateTimer is the index of the letter being captured (0 to 9).
     */
    static final int STATE_SWEEP = 5;
    static final int STATE_FAILED = 6;
    static final int STATE_SCORE = 7;
    static final int STATE_NAME = 8;
    static final int STATE_END = 9;
    static final int STATE_NEXT = 10;
    /**
     * Progress-bar screen shown after all ten letters are captured; it leads to the score screen
     * or, on level 10, to the finale.
     */
    static final int STATE_DOWNLOAD = 11;
    /**
     * Set when the failure screen is left. The score screen then withholds the 1000 completion
     * bonus and ends the run instead of advancing.
     */
    boolean missionFailed;
    /**
     * Six characters of the high-score name being entered, where '.' marks an unset position;
     * nameCursor selects a position from 0 to 5.
     */
    char[] nameBuffer = new char[6];
    int nameCursor;
    /**
     * Per-level tallies. loadLevel resets them, and the score screen shows and weights them.
     */
    static int powerCuts;
    static int devicesOff;
    static int lettersFound;
    /**
     * Running total across levels. It is copied into savedScore when a later level is loaded.
     */
    int score;
    /**
     * General counter whose meaning depends on gameState: letter index in SWEEP, fade level in
     * SCORE and FAILED, page timer in END. Most transitions reset it.
     */
    static int stateTimer;
    static String[] noticeLines;
    /**
     * Second general counter with a per-state meaning, such as the pulse phase in SWEEP or the
     * brightness in FAILED.
     */
    static int stateCounter;
    final int initialSpeed = 4;
    final int maxSpeed = 10;
    /**
     * Frames before the name editor accepts another key. It counts down only outside STATE_PLAY.
     */
    int cooldown = 4;
    /**
     * Frames before isFireJustPressed can report true again. It also counts down only outside
     * STATE_PLAY.
     */
    int keyCooldown = 10;
    /**
     * Created in initResources. Its pixelX/pixelY offsets convert level coordinates to screen
     * coordinates.
     */
    static TileMapView camera;
    Level level = null;
    static Font titleFont;
    static Font smallFont;
    /**
     * Y positions of the two scan lines drawn by drawLines. A value above 208 means the line is
     * off screen, waiting to restart at the top.
     */
    static int[] lineYs = new int[]{129, 129};
    /**
     * Alarms raised in the timing game. Each missed capture adds 1, or 2 for a far miss, and 10
     * fails the level; the panel draws it as a bar 6 pixels per alarm.
     */
    static int alarmCount;
    static int hackTries;
    /**
     * Per-stage flag for the power-cut behaviour. loadLevel clears the first ten entries.
     */
    static boolean[] powerCut = new boolean[15];
    /**
     * When set, play rendering shows only a 42-pixel band around the player, with the rest of the
     * screen dark.
     */
    static boolean showPlayerFlag;
    /**
     * lightsOut marks the dark phase of the power-cut cycle; blinkPending and blinkTimer drive the
     * flicker that ends it.
     */
    static boolean lightsOut;
    static boolean blinkPending;
    static int blinkTimer;
    Sprite panelSprite = null;
    /**
     * One flag for each of the ten letters in the timing game. Both the SWEEP and play panels draw
     * a mark for each set flag.
     */
    static boolean[] letterDone = new boolean[10];
    /**
     * Difficulty input from which loadLevel derives the sweep speed and the widths of the target
     * zones.
     */
    static int hackDifficulty = 1;
    /**
     * Cursor position in the timing bar, kept within 0 to 99.
     */
    static int sweepPos;
    /**
     * Signed half-step of the cursor; the cursor moves by twice this value each frame, and the
     * sign flips at the ends.
     */
    static int sweepStep;
    /**
     * Cursor position captured before each advance; the hit test on fire uses this value.
     */
    static int sweepCursor;
    /**
     * Width of the outer zone on each side of the bar that counts as a far miss.
     */
    static int safeWidth;
    /**
     * Width of the band on each side that separates the far-miss zones from the hit zone.
     */
    static int marginWidth;
    /**
     * missed shows the red failure flash; farMiss adds a second alarm when the flash ends.
     */
    static boolean missed;
    static boolean farMiss;
    /**
     * Freezes the cursor after a fire press until the hit flash or miss flash has finished.
     */
    static boolean moveLock;
    /**
     * Shifts all target zones sideways. It moves by sweepDir each frame and reverses when it
     * reaches plus or minus safeWidth.
     */
    static int sweepOffset;
    static int sweepDir;
    static int hitFlag;
    /**
     * Effect slots shared by the menu, download and finale animations. There are 21 so that the
     * removal shift, which reads slot n+1, stays in bounds with up to 20 live effects.
     */
    short[] effectX = new short[21];
    short[] effectY = new short[21];
    byte[] effectSize = new byte[21];
    Sprite explosionSprite = null;
    /**
     * Number of live entries in the effect arrays.
     */
    int effectCount;
    /**
     * Phase clock of the finale: below 48 is the explosion scroll, 48 to 79 is the fade and glide,
     * and from 80 on are the text pages.
     */
    int endAnimTimer = 0;
    /**
     * Frames before the finale may spawn the next group of rectangles, so each group keeps a gap
     * behind the previous one.
     */
    int spawnCooldown;
    /**
     * Sprite sheet of 52x10 cells in four columns and two rows; the bottom panel picks a cell from
     * animFrame.
     */
    Image interfaceImage = null;
    /**
     * Cycles from 0 to 7, advancing once per loop iteration.
     */
    int animFrame = 0;
    /**
     * Mirror of record bytes 2 to 6. The continue option in the menu uses them, and loadLevel
     * writes them when a level after the first starts.
     */
    int savedLevel = 1;
    int savedScore = 0;
    static SoundPlayer sound;
    int playerX;
    int playerY;
    /**
     * Camera steps taken on the last play frame. When it is non-zero, the loop sleeps an extra 10
     * ms; it keeps its value outside play.
     */
    int scrollSteps;
    boolean titleDone = false;
    boolean showTitleImage = false;
    /**
     * titleImage exists only during the splash. portraitImage is an 81x116 crop of it, kept for
     * the mission menu and the level-intro screen.
     */
    Image titleImage = null;
    Image portraitImage = null;
    /**
     * Bounds of the lit band used when drawing the darkened play view.
     */
    int clipTop;
    int clipLeft;
    int clipRight;
    int sweepDrawPos;
    /**
     * Set by paint for the length of a draw. The loop thread spins on it before certain state
     * switches, which is why the field is volatile.
     */
    static volatile boolean painting;
    /**
     * Ring buffer of the y positions of the star trail; starIndex is the head and starScrollX is
     * the x position of the head.
     */
    int[] starY = new int[40];
    int starTargetY = 0;
    static int starScrollX = -40;
    int starDelta = 0;
    int starIndex = 0;

    /**
     * Loads the saved record first, so the sound flags, savedLevel, savedScore and high scores are
     * ready before any menu is shown.
     */
    public GameCanvas() {
        this.persistState(true);
    }

    public void startThread() {
        // running is set before the thread starts, so the loop condition is already true when run
        // begins.
        Thread thread = new Thread(this);
        this.running = true;
        thread.start();
    }

    /**
     * Called once, from the splash state after the title images have been shown. It loads strings,
     * then creates the camera, level, fonts, menu and sprites. If the interface image fails to
     * load, interfaceImage stays null.
     */
    public void initResources() {
        this.loadStrings();
        for (int i = 0; i < 40; ++i) {
            this.starY[i] = 0;
        }
        camera = new TileMapView();
        this.level = new Level();
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.menu = new Menu(this);
        this.panelSprite = new Sprite("/panel");
        this.explosionSprite = new Sprite("/expl");
        try {
            this.interfaceImage = Image.createImage("/interface.png");
        }
        catch (IOException iOException) {
        }
        System.gc();
    }

    /**
     * Reports a fire press (key 5 or code -5) at most once per 10 frames of keyCooldown, which is
     * about 700 ms at 70 ms frames. A true result restarts the cooldown.
     */
    public boolean isFireJustPressed() {
        if (!this.anyKeyDown) return false;
        if (this.lastKeyCode != KEY_NUM5 && this.lastKeyCode != -5) return false;
        if (this.keyCooldown != 0) return false;
        this.keyCooldown = 10;
        return true;
    }

    /**
     * Loads the map and wall set of the current stage, rebuilds the Level state and places the
     * camera.
     */
    public void resetStage() {
        sound.stop();
        blinkPending = false;
        // Map and wall-set ids are stored one higher than in Specs.bin, so the values passed on
        // here already include that offset.
        stageTheme = stageMaps[stageIndex];
        camera.loadWalls(stageWallSets[stageIndex]);
        camera.loadMap(stageTheme);
        this.level.initLevel();
        camera.initViewport(4, 5, false);
        // A power-cut stage starts dark and with the level paused. Otherwise the player is shown
        // normally and the level runs.
        if (powerCut[stageIndex]) {
            showPlayerFlag = true;
            this.level.paused = true;
        } else {
            showPlayerFlag = false;
            this.level.paused = false;
        }
    }

    /**
     * Reads the stage table of the current level from Specs.bin, resets the per-level counters,
     * derives the timing-game parameters and enters stage 0. When levelNumber is above 1, progress
     * is saved first, so continue resumes at this level with the score earned so far.
     */
    public void loadLevel() {
        int n;
        int n2;
        if (levelNumber > 1) {
            this.savedLevel = levelNumber;
            this.savedScore = this.score;
            this.persistState(false);
        }
        n2 = 0;
        try {
            InputStream is = this.getClass().getResourceAsStream("/Specs.bin");
            // Specs.bin starts with one 2-byte little-endian offset per level. After that entry is
            // read, the offset is skipped from the current position, which lands on the level's
            // data.
            is.skip((levelNumber - 1) * 2);
            is.skip(is.read() + (is.read() << 8));
            // Stage count of the level. It stays 0 if the stream cannot be opened, and then no
            // stage data is read.
            n2 = is.read();
            n = 0;
            for (int i = 0; i < n2; ++i) {
                stageMaps[i] = (byte)(is.read() + 1);
                stageWallSets[i] = (byte)(is.read() + 1);
                stageRed[i] = (byte)is.read();
                stageGreen[i] = (byte)is.read();
                stageBlue[i] = (byte)is.read();
                // stageExits is one flat list across all stages. Each stage writes its exit count
                // and then that many bytes, so stages with exits a,b and c give [2,a,b,1,c].
                int n3 = is.read();
                stageExits[n] = (byte)n3;
                ++n;
                for (int j = 0; j < n3; ++j) {
                    stageExits[n] = (byte)is.read();
                    ++n;
                }
            }
            is.close();
            is = null;
            System.gc();
        }
        catch (Exception exception) {
        }
        stageIndex = 0;
        lettersFound = 0;
        devicesOff = 0;
        powerCuts = 0;
        // Clears the first ten power-cut and letter flags for the new level.
        for (n = 0; n < 10; ++n) {
            powerCut[n] = letterDone[n] = false;
        }
        this.missionFailed = false;
        this.level.loadLevel(levelNumber, n2);
        alarmCount = 0;
        System.gc();
        // With hackDifficulty 1, the step is 2 (4 pixels per frame), safeWidth is 22 and
        // marginWidth is 19. A higher difficulty widens the far-miss zones, narrows the margins
        // and speeds the cursor by one step for every four levels of difficulty.
        sweepPos = 1;
        sweepStep = 2 + (hackDifficulty >> 2);
        safeWidth = 20 + (hackDifficulty << 1);
        marginWidth = 20 - hackDifficulty;
        missed = false;
        showPlayerFlag = false;
        // Start position of the player for this level, taken from the x,y pair table.
        this.level.playerX = this.startPositions[(levelNumber - 1) * 2] & 0xFF;
        this.level.playerY = this.startPositions[1 + (levelNumber - 1) * 2] & 0xFF;
        this.level.playerY -= 23;
        this.resetStage();
        System.gc();
    }

    /**
     * Frame loop on its own thread. Outside play it runs the screen for gameState, and many
     * branches end in continue, which skips the repaint and frame pacing at the bottom. In play it
     * updates the power-cut flicker and the input flags, scrolls the camera and steps Level twice.
     * Each iteration that reaches the end repaints and sleeps to fill 70 ms.
     */
    public void run() {
        int n;
        int n2;
        int n3;
        int n4;
        gameState = STATE_SPLASH;
        while (this.running) {
            this.frameStartTime = System.currentTimeMillis();
            // Cycles the panel animation 0..7, whatever the state.
            this.animFrame = this.animFrame < 7 ? ++this.animFrame : 0;
            if (gameState != STATE_PLAY) {
                // Both cooldowns count down only here, so name-entry and fire debouncing progress
                // only on non-play screens.
                if (this.cooldown > 0) {
                    --this.cooldown;
                }
                if (this.keyCooldown > 0) {
                    --this.keyCooldown;
                }
                if (gameState == STATE_SPLASH) {
                    // One-time splash sequence. It shows the vendor image for about 3 seconds and
                    // the title image for about 1 second, then builds resources. The sleeps block
                    // this thread while paint shows titleImage.
                    if (!this.titleDone) {
                        try {
                            this.titleImage = Image.createImage("/Vendor.png");
                            this.showTitleImage = true;
                            Thread.sleep(200L);
                            this.repaint();
                            Thread.sleep(3000L);
                            this.showTitleImage = false;
                            this.titleImage = null;
                            System.gc();
                            Thread.sleep(200L);
                        }
                        catch (Exception exception) {
                        }
                        try {
                            this.titleImage = Image.createImage("/Title.png");
                            // Copies an 81x116 area starting at (92,52) of the title image into
                            // portraitImage before the title is released.
                            this.portraitImage = Image.createImage(81, 116);
                            this.portraitImage.getGraphics().drawImage(this.titleImage, -92, -52, 0);
                            this.showTitleImage = true;
                            Thread.sleep(200L);
                            this.repaint();
                            sound.play(2);
                            Thread.sleep(1000L);
                            this.showTitleImage = false;
                            this.titleImage = null;
                            System.gc();
                            Thread.sleep(1000L);
                        }
                        catch (Exception exception) {
                        }
                        this.initResources();
                        this.titleDone = true;
                    }
                    if (this.anyKeyDown) {
                        // typing the key combo on the splash screen unlocks the cheat keys; any other key opens the menu
                        if (this.comboIndex < 3 && (this.lastKeyCode == this.comboKeys[this.comboIndex] || this.comboIndex > 0 && this.lastKeyCode == this.comboKeys[this.comboIndex - 1])) {
                            // Accepting the previous sequence key as well keeps a held key, which
                            // is still reported on later frames, from falling through to the menu.
                            // Only an exact match advances comboIndex, and reaching 3 sets the
                            // cheat flag. After that the first condition fails and any key opens
                            // the menu.
                            if (this.lastKeyCode == this.comboKeys[this.comboIndex]) {
                                ++this.comboIndex;
                                System.out.println(this.comboIndex);
                                if (this.comboIndex > 2) {
                                    cheatEnabled = true;
                                }
                            }
                        } else {
                            gameState = STATE_MENU;
                            this.effectCount = 0;
                            this.menu.setMenu(this.menu.menu_Main);
                            continue;
                        }
                    }
                }
                // Menu background: up to 20 green squares rise from the bottom at 1 or 2 pixels
                // per frame, with a 5% chance of a new one each frame.
                if (gameState == STATE_MENU) {
                    if (this.effectCount < 20 && GameCanvas.randomInt(100) < 5) {
                        this.effectY[this.effectCount] = 208;
                        this.effectX[this.effectCount] = (short)GameCanvas.randomInt(176);
                        this.effectSize[this.effectCount] = (byte)(1 + GameCanvas.randomInt(2));
                        ++this.effectCount;
                    }
                    this.updateParticles();
                    n = 0;
                    // Removes a square that has left the top by shifting the later entries down
                    // one slot. The index is then decremented, so the entry moved into this slot
                    // is processed in the same pass.
                    while (n < this.effectCount) {
                        this.effectY[n] -= this.effectSize[n];
                        if (this.effectY[n] < 0) {
                            for (n3 = n; n3 < this.effectCount; ++n3) {
                                this.effectSize[n3] = this.effectSize[n3 + 1];
                                this.effectX[n3] = this.effectX[n3 + 1];
                                this.effectY[n3] = this.effectY[n3 + 1];
                            }
                            --this.effectCount;
                            --n;
                        }
                        ++n;
                    }
                    // Menu result codes: 10 starts a new game, 11 continues from the save, 1 saves
                    // settings, 100 resumes play and 999 quits.
                    n = this.menu.update();
                    if (n == 10 || n == 11) {
                        if (n == 10) {
                            levelNumber = 1;
                            this.score = 0;
                        } else {
                            // Re-reads the record before continuing, so savedLevel and savedScore
                            // reflect the latest saved values.
                            this.persistState(true);
                            levelNumber = this.savedLevel;
                            this.score = this.savedScore;
                        }
                        this.effectCount = 0;
                        this.endAnimTimer = 0;
                        this.spawnCooldown = 0;
                        this.scrollOffset = 0;
                        this.scrollChar = 49;
                        // The level intro loads the level after its animation, so loadLevel runs
                        // from STATE_NEXT and not here.
                        gameState = STATE_NEXT;
                        stateCounter = 0;
                        continue;
                    }
                    if (n == 1) {
                        this.persistState(false);
                    } else {
                        if (n == 100) {
                            gameState = STATE_PLAY;
                            continue;
                        }
                        if (n == 999) {
                            this.running = false;
                            Olga.exit();
                            return;
                        }
                    }
                }
                // Download screen. Entering with stateTimer 0 clears the effect slots and sets
                // stateTimer to 2. stateCounter then grows the boxes by 10 per frame up to 100,
                // and after that stateTimer fills the bar by 2 per frame.
                if (gameState == STATE_DOWNLOAD) {
                    if (stateTimer == 0) {
                        this.effectCount = 0;
                        stateCounter = 0;
                        stateTimer = 2;
                        for (n2 = 0; n2 < 11; ++n2) {
                            this.effectX[n2] = 0;
                            this.effectY[n2] = 0;
                            this.effectSize[n2] = 0;
                        }
                    }
                    if (stateCounter >= 100) {
                        // Spawns falling digit columns on a 10-pixel grid, up to six at a time. A
                        // column is removed when its age passes 50 or its y passes 238.
                        if (this.effectCount < 6 && GameCanvas.randomInt(100) < 15) {
                            this.effectY[this.effectCount] = (short)(GameCanvas.randomInt(20) * 10);
                            this.effectX[this.effectCount] = (short)(GameCanvas.randomInt(17) * 10);
                            this.effectSize[this.effectCount] = 0;
                            ++this.effectCount;
                        }
                        n2 = 0;
                        while (n2 < this.effectCount) {
                            ++this.effectSize[n2];
                            ++this.effectY[n2];
                            if (this.effectSize[n2] > 50 || this.effectY[n2] > 238) {
                                for (n3 = n2; n3 < this.effectCount; ++n3) {
                                    this.effectSize[n3] = this.effectSize[n3 + 1];
                                    this.effectX[n3] = this.effectX[n3 + 1];
                                    this.effectY[n3] = this.effectY[n3 + 1];
                                }
                                --this.effectCount;
                                --n2;
                            }
                            ++n2;
                        }
                        // The bar is full once stateTimer reaches 200, which takes 99 frames after
                        // the boxes finish. Level 10 goes to the finale instead of the score
                        // screen.
                        if (stateTimer >= 200) {
                            gameState = STATE_SCORE;
                            if (levelNumber == 10) {
                                gameState = STATE_END;
                                this.effectCount = 0;
                                this.level.animFrame = 0;
                            }
                            stateTimer = 0;
                            stateCounter = 0;
                            continue;
                        }
                        stateTimer += 2;
                    } else {
                        stateCounter += 10;
                    }
                }
                // Level intro: stateCounter runs 0 to 9 at 100 ms per step so the lines converge,
                // then a 1-second hold, then loadLevel and play. The continue inside the first
                // branch skips the normal 70 ms pacing.
                if (gameState == STATE_NEXT) {
                    if (stateCounter < 10) {
                        ++stateCounter;
                        this.repaint();
                        try {
                            Thread.sleep(100L);
                            continue;
                        }
                        catch (Exception exception) {
                            continue;
                        }
                    }
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (Exception exception) {
                    }
                    this.loadLevel();
                    stateCounter = 0;
                    gameState = STATE_PLAY;
                    this.exitArmed = false;
                    continue;
                }
                // On the first score frame it builds the six summary lines and adds the level
                // bonus. For example, 2 alarms, 3 devices off, 1 power cut and 10 letters give
                // 8*50 + 300 + 500 + 1000 = 2200, plus 1000 if the mission was not failed.
                if (gameState == STATE_SCORE) {
                    if (stateTimer == 0) {
                        sound.play(3);
                        if (!this.missionFailed) {
                            this.menu.strings[0] = messages[21] + levelNumber + messages[70];
                        } else {
                            this.menu.strings[0] = messages[20];
                        }
                        this.menu.strings[1] = messages[22] + alarmCount;
                        this.menu.strings[2] = messages[23] + devicesOff;
                        this.menu.strings[3] = messages[24] + powerCuts;
                        this.menu.strings[4] = messages[25] + lettersFound;
                        this.score += (10 - alarmCount) * 50 + devicesOff * 100 + powerCuts * 500 + lettersFound * 100;
                        if (!this.missionFailed) {
                            this.score += 1000;
                        }
                        this.menu.strings[5] = messages[26] + this.score;
                        // Starts at 24 and rises by 8 per frame up to 416. paint fades each line
                        // in 32 units behind the previous one, so the last line reaches full green
                        // near 415.
                        stateTimer = 24;
                    }
                    if (stateTimer < 416) {
                        stateTimer += 8;
                    }
                    // Keys are ignored until stateTimer passes 256, which lets the first lines
                    // appear before the screen can be left.
                    if (stateTimer > 256 && this.anyKeyDown) {
                        if (!this.missionFailed && levelNumber != 10) {
                            ++levelNumber;
                            gameState = STATE_NEXT;
                            stateCounter = 0;
                            continue;
                        }
                        // A score above the fifth high score opens name entry with six '.'
                        // placeholders. Otherwise the run ends back at the main menu.
                        if (this.score > Menu.scores[4]) {
                            for (n2 = 0; n2 < 6; ++n2) {
                                this.nameBuffer[n2] = '.';
                            }
                            this.nameCursor = 0;
                            gameState = STATE_NAME;
                            stateTimer = 0;
                            stateCounter = 0;
                            continue;
                        }
                        this.menu.menuType = 10;
                        this.menu.setMenu(this.menu.menu_Main);
                        gameState = STATE_MENU;
                        this.effectCount = 0;
                        continue;
                    }
                }
                // Name entry. stateTimer cycles 0 to 15 to blink the cursor cell, and stateCounter
                // advances the cursor after 30 idle frames if the current position holds a letter,
                // wrapping from position 5 to 0.
                if (gameState == STATE_NAME) {
                    ++stateTimer;
                    if (stateTimer > 15) {
                        stateTimer = 0;
                    }
                    ++stateCounter;
                    if (stateCounter > 30) {
                        stateCounter = 0;
                        if (this.nameBuffer[this.nameCursor] != '.') {
                            ++this.nameCursor;
                            if (this.nameCursor > 5) {
                                this.nameCursor = 0;
                            }
                        }
                        this.scrollOffset = 0;
                        this.scrollChar = 49;
                    }
                    if (this.anyKeyDown && this.cooldown == 0) {
                        // keys 2..9 cycle through their letters like a phone keypad
                        if (this.lastKeyCode >= KEY_NUM2 && this.lastKeyCode <= KEY_NUM9) {
                            char c;
                            n = this.lastKeyCode - KEY_NUM2;
                            stateCounter = 0;
                            c = 'a';
                            this.cooldown = 4;
                            for (n2 = 0; n2 < n; ++n2) {
                                c = (char)(c + this.letterSteps[n2]);
                            }
                            boolean found = false;
                            // Cycles through the key's letters. On key 2, 'b' becomes 'c' and 'c'
                            // wraps to 'a'. A character not on this key, including '.', becomes
                            // the key's first letter.
                            for (n2 = 0; n2 < this.letterSteps[n]; ++n2) {
                                if (this.nameBuffer[this.nameCursor] != c + n2) continue;
                                found = true;
                                if (n2 == this.letterSteps[n] - 1) {
                                    this.nameBuffer[this.nameCursor] = c;
                                    break;
                                }
                                this.nameBuffer[this.nameCursor] = (char)(c + n2 + 1);
                                break;
                            }
                            if (!found) {
                                this.nameBuffer[this.nameCursor] = c;
                            }
                        }
                        // Code -3 moves the cursor back one position, but not past 0.
                        if (this.lastKeyCode == -3 && this.nameCursor > 0) {
                            --this.nameCursor;
                            stateCounter = 0;
                            this.cooldown = 4;
                        }
                        // Code -6 confirms. It capitalizes the first character by subtracting 32,
                        // which maps ASCII lowercase to uppercase, then inserts the name into the
                        // table, saves, and opens the high-score menu with the main menu as its
                        // parent.
                        if (this.lastKeyCode == -6) {
                            if (this.nameBuffer[0] != '.') {
                                this.nameBuffer[0] -= 32;
                            }
                            String name = new String(this.nameBuffer);
                            n4 = 4;
                            // Walks from the lowest slot up, shifting each lower score down and
                            // remembering the highest slot beaten. With scores 500,400,300,200,100
                            // and 350, the entries 300,200,100 shift down and slot 2 receives 350.
                            // The shift writes index n3+1, so Menu.scores and Menu.labels need a
                            // sixth slot.
                            for (n3 = 4; n3 >= 0; --n3) {
                                if (this.score <= Menu.scores[n3]) continue;
                                n4 = n3;
                                Menu.scores[n3 + 1] = Menu.scores[n3];
                                Menu.labels[n3 + 1] = Menu.labels[n3];
                            }
                            Menu.scores[n4] = this.score;
                            Menu.labels[n4] = name;
                            this.persistState(false);
                            System.gc();
                            this.menu.menuID = this.menu.menu_Main;
                            this.menu.setMenu(this.menu.menu_HighScores);
                            gameState = STATE_MENU;
                            this.effectCount = 0;
                            continue;
                        }
                    }
                }
                // Finale. The player sprite's frame cycles 1..10, advancing every fifth tick with
                // two ticks per loop. endAnimTimer then moves through explosions, a fade with a
                // glide, and text pages.
                if (gameState == STATE_END) {
                    for (n2 = 0; n2 < 2; ++n2) {
                        ++this.level.animTimer;
                        if (this.level.animTimer <= 4) continue;
                        this.level.animTimer = 0;
                        ++this.level.animFrame;
                        if (this.level.animFrame <= 10) continue;
                        this.level.animFrame = 1;
                    }
                    // First 48 frames: the camera scrolls right while explosions appear at random
                    // positions and grow through frames 0 to 7; stateCounter is held at 255 for
                    // the fade that follows.
                    if (this.endAnimTimer < 48) {
                        sound.play(3);
                        ++this.endAnimTimer;
                        camera.scrollRight();
                        n2 = 0;
                        while (n2 < this.effectCount) {
                            ++this.effectSize[n2];
                            --this.effectX[n2];
                            if (this.effectSize[n2] > 7 || this.effectX[n2] < -15) {
                                for (n3 = n2; n3 < this.effectCount; ++n3) {
                                    this.effectSize[n3] = this.effectSize[n3 + 1];
                                    this.effectX[n3] = this.effectX[n3 + 1];
                                    this.effectY[n3] = this.effectY[n3 + 1];
                                }
                                --this.effectCount;
                                --n2;
                            }
                            ++n2;
                        }
                        if (this.effectCount < 10 && GameCanvas.randomInt(2) == 0) {
                            this.effectX[this.effectCount] = (short)GameCanvas.randomInt(170);
                            this.effectY[this.effectCount] = (short)GameCanvas.randomInt(200);
                            this.effectSize[this.effectCount] = 0;
                            ++this.effectCount;
                        }
                        stateCounter = 255;
                    } else if (this.endAnimTimer < 80) {
                        ++this.endAnimTimer;
                        stateCounter -= 8;
                        if (stateCounter < 0) {
                            stateCounter = 0;
                        }
                        this.level.sprites[0].posX -= (this.level.sprites[0].posX - 82) / (81 - this.endAnimTimer);
                        this.level.sprites[0].posY -= (this.level.sprites[0].posY - 100) / (81 - this.endAnimTimer);
                        this.effectCount = 0;
                    } else {
                        sound.play(2);
                        if (stateTimer < 280 && this.endAnimTimer < 86) {
                            stateTimer += 4;
                        } else if (this.endAnimTimer < 86) {
                            this.endAnimTimer += 3;
                            stateTimer = 0;
                        } else if (stateTimer < 40) {
                            stateTimer += 4;
                        } else if (this.anyKeyDown) {
                            stateTimer = 0;
                            stateCounter = 0;
                            gameState = STATE_SCORE;
                            continue;
                        }
                        // Rectangles standing on the horizon line scroll left by 1 per frame and
                        // are removed once fully past the left edge.
                        n2 = 0;
                        while (n2 < this.effectCount) {
                            --this.effectX[n2];
                            if (this.effectX[n2] < -this.effectSize[n2]) {
                                for (n3 = n2; n3 < this.effectCount; ++n3) {
                                    this.effectSize[n3] = this.effectSize[n3 + 1];
                                    this.effectX[n3] = this.effectX[n3 + 1];
                                    this.effectY[n3] = this.effectY[n3 + 1];
                                }
                                --this.effectCount;
                                --n2;
                            }
                            ++n2;
                        }
                        if (this.spawnCooldown > 0) {
                            --this.spawnCooldown;
                        }
                        // Spawns a group of 1 to 3 adjacent rectangles at the right edge with
                        // random height and width. spawnCooldown accumulates each width plus 4,
                        // which delays the next group until this one has moved clear.
                        if (this.effectCount < 10 && GameCanvas.randomInt(10) == 7 && this.spawnCooldown == 0) {
                            int n5 = GameCanvas.randomInt(3) + 1;
                            for (n4 = 0; n4 < n5; ++n4) {
                                if (n4 == 0) {
                                    this.effectX[this.effectCount] = 176;
                                } else {
                                    this.effectX[this.effectCount] = (short)(this.effectX[this.effectCount - 1] + this.effectSize[this.effectCount - 1]);
                                }
                                this.effectY[this.effectCount] = (short)(GameCanvas.randomInt(24) + 8);
                                this.effectSize[this.effectCount] = (byte)(GameCanvas.randomInt(20) + 8);
                                this.spawnCooldown += this.effectSize[this.effectCount] + 4;
                                ++this.effectCount;
                                if (this.effectCount <= 9) continue;
                                break;
                            }
                        }
                    }
                }
                // Failure screen. stateTimer closes black bars from both sides until 87, after
                // which a key leaves; the transitions wait for paint to finish first.
                if (gameState == STATE_FAILED) {
                    stateTimer += 2;
                    if (stateTimer > 87 && this.anyKeyDown) {
                        // wait until the current paint has finished
                        do {
                        } while (painting);
                        this.missionFailed = true;
                        stateTimer = 0;
                        stateCounter = 0;
                        gameState = STATE_SCORE;
                        continue;
                    }
                    // With no key after stateTimer 152, brightness drops by 3 per frame from the
                    // 255 set on entry. Below 32, about 75 frames later, it leaves with alarmCount
                    // forced to 10, which removes the alarm bonus.
                    if (stateTimer > 152) {
                        stateCounter -= 3;
                        if (stateCounter < 32) {
                            this.missionFailed = true;
                            alarmCount = 10;
                            do {
                            } while (painting);
                            stateTimer = 0;
                            stateCounter = 0;
                            gameState = STATE_SCORE;
                            continue;
                        }
                    }
                }
                // Notice screen: the text slides in while stateTimer rises to 40, after which a
                // key returns to play; stateCounter cycles 0 to 50 to pulse the colour.
                if (gameState == STATE_NOTICE) {
                    this.updateParticles();
                    this.updateStars();
                    ++stateCounter;
                    if (stateCounter > 50) {
                        stateCounter = 0;
                    }
                    if (stateTimer < 40) {
                        stateTimer += 4;
                    } else if (this.anyKeyDown) {
                        gameState = STATE_PLAY;
                        continue;
                    }
                }
                // Timing game. The cursor runs across a 0-99 bar, and fire captures the current
                // letter if the cursor is in the centre zone. stateTimer is the letter index, and
                // all ten captured leads to the download screen.
                if (gameState == STATE_SWEEP) {
                    this.updateParticles();
                    this.updateStars();
                    if (!missed && !moveLock) {
                        // Outside the hit and miss flashes, stateCounter pulses 0 to 100 in steps
                        // of 10. At each wrap, a letter already marked done is skipped.
                        stateCounter += 10;
                        if (stateCounter > 100) {
                            stateCounter = 0;
                            if (letterDone[stateTimer]) {
                                ++stateTimer;
                                if (stateTimer > 9) {
                                    do {
                                    } while (painting);
                                    stateTimer = 0;
                                    gameState = STATE_DOWNLOAD;
                                    continue;
                                }
                            }
                        }
                        if (!letterDone[stateTimer]) {
                            // With difficulty 1 and offset 0, a hit needs a cursor from 38 (41-3)
                            // to 59 (100-41). Any other value starts the miss flash, and a cursor
                            // below 22 or above 78 also counts as a far miss.
                            if (this.isFireJustPressed()) {
                                moveLock = true;
                                stateCounter = 0;
                                if (sweepCursor >= safeWidth + marginWidth + sweepOffset - 3 && sweepCursor <= 100 - safeWidth - marginWidth + sweepOffset) {
                                    missed = false;
                                    letterDone[stateTimer] = true;
                                    ++stateTimer;
                                    if (stateTimer > 9) {
                                        do {
                                        } while (painting);
                                        stateTimer = 0;
                                        gameState = STATE_DOWNLOAD;
                                        continue;
                                    }
                                } else {
                                    missed = true;
                                    farMiss = false;
                                }
                                if (sweepCursor < safeWidth + sweepOffset || sweepCursor > 100 - safeWidth + sweepOffset) {
                                    farMiss = true;
                                }
                            } else {
                                // The cursor is recorded before it moves, so the hit test uses the
                                // position from before this frame's step.
                                sweepCursor = sweepPos;
                                sweepPos += sweepStep << 1;
                                hitFlag = 0;
                                sweepOffset += sweepDir;
                                // Zone drift reverses on reaching plus or minus safeWidth and
                                // steps back once, so the offset stays strictly inside that range.
                                if (sweepOffset <= -safeWidth || sweepOffset >= safeWidth) {
                                    sweepDir *= -1;
                                    sweepOffset += sweepDir;
                                }
                                // The cursor bounces. With step 2 at 96 it moves to 100, flips to
                                // -2 and steps back to 98, then continues 94, 90 and so on.
                                if (sweepPos > 99 || sweepPos < 0) {
                                    sweepStep *= -1;
                                    sweepPos += sweepStep;
                                }
                            }
                        }
                        // Key 0 leaves the timing game for play without changing letters or
                        // alarms.
                        if (this.anyKeyDown && this.lastKeyCode == KEY_NUM0) {
                            gameState = STATE_PLAY;
                            continue;
                        }
                    } else if (missed) {
                        stateCounter += 5;
                        if (stateCounter > 100) {
                            stateCounter = 0;
                            missed = false;
                            ++alarmCount;
                            if (farMiss) {
                                ++alarmCount;
                            }
                            if (alarmCount >= 10) {
                                do {
                                } while (painting);
                                gameState = STATE_FAILED;
                                stateTimer = 0;
                                stateCounter = 255;
                                continue;
                            }
                        }
                    } else {
                        // After a hit, the cursor stays frozen for 17 frames while the captured
                        // position blinks.
                        ++stateCounter;
                        if (stateCounter > 16) {
                            stateCounter = 0;
                            moveLock = false;
                        }
                    }
                }
                // Restores the saved Level state, reloads the current stage and resumes play in
                // the same frame.
                if (gameState == STATE_RESET) {
                    this.level.restoreState();
                    this.resetStage();
                    gameState = STATE_PLAY;
                    continue;
                }
            } else {
                // Power-cut cycle on flagged stages. While lit, each frame turns the lights off
                // with probability blinkTimer/600, which becomes certain after 600 frames. While
                // dark, flicker starts with probability (blinkTimer-100)/1000, and no flicker can
                // start within 100 frames. The flicker then toggles the dark view for 50 frames
                // before restoring normal play.
                if (powerCut[stageIndex]) {
                    ++blinkTimer;
                    if (blinkPending) {
                        if (blinkTimer < 50) {
                            if ((blinkTimer & 1) == 0) {
                                showPlayerFlag = false;
                            } else {
                                showPlayerFlag = true;
                            }
                        } else {
                            showPlayerFlag = false;
                            lightsOut = false;
                            this.level.paused = false;
                            blinkTimer = 0;
                            blinkPending = false;
                        }
                    }
                    if (!lightsOut) {
                        if (GameCanvas.randomInt(600) - blinkTimer < 0) {
                            blinkTimer = 0;
                            showPlayerFlag = true;
                            lightsOut = true;
                            this.level.paused = true;
                        }
                    } else if (100 + GameCanvas.randomInt(1000) - blinkTimer < 0) {
                        blinkPending = true;
                        blinkTimer = 0;
                    }
                }
                // Held flags are cleared every frame and set again from the current key state, so
                // Level sees only keys still down.
                this.level.moveHeld = false;
                this.level.upHeld = false;
                this.level.downHeld = false;
                this.level.fireHeld = false;
                if (this.anyKeyDown) {
                    // Cheat keys: pound jumps straight to the score screen once paint is idle;
                    // star removes one alarm per frame while held.
                    if (cheatEnabled) {
                        if (this.lastKeyCode == KEY_POUND) {
                            while (painting) {
                                stateCounter = 0;
                            }
                            stateTimer = 0;
                            gameState = STATE_SCORE;
                            continue;
                        }
                        if (this.lastKeyCode == KEY_STAR && alarmCount > 0) {
                            --alarmCount;
                        }
                    }
                    if ((this.lastKeyCode == -6 || this.lastKeyCode == -7) && this.exitArmed) {
                        if (this.exitCounter > 3) {
                            this.exitArmed = false;
                            this.menu.menuID = 10;
                            this.menu.setMenu(this.menu.menu_Pause);
                            gameState = STATE_MENU;
                            this.effectCount = 0;
                            this.exitCounter = 0;
                            continue;
                        }
                        ++this.exitCounter;
                    }
                }
                // Right sets direction 1 and left sets direction 2; when both are held, left is
                // applied last and wins.
                if (this.rightKeyDown) {
                    this.level.actorDir[0] = 1;
                    this.level.moveHeld = true;
                }
                if (this.leftKeyDown) {
                    this.level.actorDir[0] = 2;
                    this.level.moveHeld = true;
                }
                if (this.upKeyDown) {
                    this.level.upHeld = true;
                }
                if (this.downKeyDown) {
                    this.level.downHeld = true;
                }
                if (this.selectKeyDown) {
                    this.level.fireHeld = true;
                } else {
                    this.exitArmed = true;
                }
                // Player position in screen pixels. The camera steers it toward (83,93).
                this.playerX = this.level.actorX[0] - camera.pixelX;
                this.playerY = this.level.actorY[0] - camera.pixelY;
                // Crouching with down held makes the camera aim 24 pixels lower, so it looks down.
                if (this.level.playerState == this.level.STATE_CROUCH && this.downKeyDown) {
                    this.playerY += 24;
                }
                // scroll the camera towards the player, at most six steps per frame
                this.scrollSteps = 0;
                // Step count is (distance/4)+1, capped at 6. A player at y 100 gives 7>>2 + 1 = 2
                // scroll-down steps, and y 120 gives 7, capped to 6.
                if (this.playerY > 93) {
                    this.scrollSteps = this.playerY - 93;
                    this.scrollSteps = (this.scrollSteps >> 2) + 1;
                    if (this.scrollSteps > 6) {
                        this.scrollSteps = 6;
                    }
                    n2 = 0;
                    while (n2 < this.scrollSteps) {
                        camera.scrollDown();
                        ++n2;
                    }
                } else if (this.playerY < 93) {
                    this.scrollSteps = 93 - this.playerY;
                    this.scrollSteps = (this.scrollSteps >> 2) + 1;
                    if (this.scrollSteps > 6) {
                        this.scrollSteps = 6;
                    }
                    n2 = 0;
                    while (n2 < this.scrollSteps) {
                        camera.scrollUp();
                        ++n2;
                    }
                }
                if (this.playerX > 83) {
                    this.scrollSteps = this.playerX - 83;
                    this.scrollSteps = (this.scrollSteps >> 2) + 1;
                    if (this.scrollSteps > 6) {
                        this.scrollSteps = 6;
                    }
                    n2 = 0;
                    while (n2 < this.scrollSteps) {
                        camera.scrollRight();
                        ++n2;
                    }
                } else if (this.playerX < 83) {
                    this.scrollSteps = 83 - this.playerX;
                    this.scrollSteps = (this.scrollSteps >> 2) + 1;
                    if (this.scrollSteps > 6) {
                        this.scrollSteps = 6;
                    }
                    n2 = 0;
                    while (n2 < this.scrollSteps) {
                        camera.scrollLeft();
                        ++n2;
                    }
                }
                // Level logic runs twice per frame, so it advances at twice the frame rate.
                this.level.update();
                this.level.update();
            }
            // Frames that scrolled get an extra 10 ms sleep on top of the pacing below.
            if (this.scrollSteps > 0) {
                try {
                    Thread.sleep(10L);
                }
                catch (Exception exception) {
                }
            }
            this.repaint();
            // Pads each frame to 70 ms: 30 ms of work leads to a 40 ms sleep, and 70 ms or more
            // leads to none.
            this.frameStartTime = System.currentTimeMillis() - this.frameStartTime;
            if (this.frameStartTime >= 70) continue;
            try {
                Thread.sleep(70L - this.frameStartTime);
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Draws the screen for the current gameState, or the play view with camera, level and bottom
     * panel. painting is true for the length of the draw so the loop thread can wait for it.
     */
    protected void paint(Graphics graphics) {
        int n;
        if (graphics == null) {
            return;
        }
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        painting = true;
        if (gameState != STATE_PLAY) {
            int n2;
            if (gameState == STATE_MENU) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 208);
                this.drawDigits(graphics);
                for (n = 0; n < this.effectCount; ++n) {
                    // Green level depends on speed: speed 1 gives 240 and speed 2 gives 190.
                    graphics.setColor(0, 290 - 50 * this.effectSize[n], 0);
                    graphics.fillRect(this.effectX[n], this.effectY[n], 3, 3);
                }
                this.drawLines(graphics);
                // The mission menu also shows the portrait cropped during the splash.
                if (this.menu.menuID == this.menu.menu_Mission) {
                    graphics.drawImage(this.portraitImage, 130, -10, 0);
                }
                this.menu.paint(graphics);
                painting = false;
                return;
            }
            if (gameState == STATE_SWEEP) {
                // The background turns red during the miss flash.
                if (missed) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(0, 0, 0);
                }
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(0, 180, 90);
                graphics.drawRect(10, 10, 156, 187);
                graphics.setClip(11, 11, 154, 186);
                this.drawDigits(graphics);
                this.drawStarField(graphics);
                graphics.setFont(titleFont);
                graphics.setColor(0, 200, 100);
                graphics.drawString(messages[18], 88, 40, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString(messages[19], 88, 186, Graphics.BOTTOM | Graphics.HCENTER);
                // Draws the bar inside x 38..138, mapping cursor values 0..100. Two darker margin
                // bands and the bright hit zone between them all shift with sweepOffset. With
                // difficulty 1 and offset 0, the margins cover x 60-78 and 97-115 and the hit zone
                // covers 79-96.
                if (!letterDone[stateTimer]) {
                    graphics.drawRect(38, 120, 100, 18);
                    graphics.setColor(0, 140, 70);
                    graphics.fillRect(38 + safeWidth + sweepOffset, 120, marginWidth, 18);
                    graphics.fillRect(38 + (100 - safeWidth - marginWidth + sweepOffset), 120, marginWidth, 18);
                    graphics.setColor(0, 250, 125);
                    graphics.fillRect(38 + (safeWidth + marginWidth) + sweepOffset, 120, (50 - safeWidth - marginWidth) * 2, 18);
                    // A moving cursor is drawn bright outside the hit zone and black inside it. A
                    // frozen cursor shows the captured position and blinks every two counts.
                    if (!moveLock) {
                        sweepDrawPos = sweepPos;
                        if (sweepPos < safeWidth + marginWidth + sweepOffset || sweepPos > 100 - safeWidth - marginWidth + sweepOffset) {
                            graphics.setColor(0, 200, 100);
                        } else {
                            graphics.setColor(0, 0, 0);
                        }
                    } else {
                        sweepDrawPos = sweepCursor;
                        if ((stateCounter >> 1 & 1) == 0) {
                            graphics.setColor(0, 200, 100);
                        } else {
                            graphics.setColor(0, 0, 0);
                        }
                    }
                    graphics.fillRect(37 + sweepDrawPos, 120, 3, 18);
                    graphics.setColor(0, 200, 100);
                    graphics.drawLine(38 + sweepDrawPos, 120, 36 + sweepDrawPos, 115);
                    graphics.drawLine(38 + sweepDrawPos, 120, 40 + sweepDrawPos, 115);
                    graphics.drawLine(38 + sweepDrawPos, 138, 36 + sweepDrawPos, 143);
                    graphics.drawLine(38 + sweepDrawPos, 138, 40 + sweepDrawPos, 143);
                }
                if (missed) {
                    graphics.setColor(255, 255, 255);
                    graphics.setFont(titleFont);
                    graphics.drawString(messages[17], 88, 136, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.setFont(smallFont);
                }
                graphics.setColor(0, 200, 100);
                // One star per captured letter. The next letter's star pulses with stateCounter
                // unless a miss is showing.
                for (n2 = 0; n2 < stateTimer; ++n2) {
                    graphics.drawString("*", 25 + n2 * 14, 80, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (!missed) {
                    graphics.setColor(0, 250 - (stateCounter >> 1), 200 - stateCounter);
                    graphics.drawString("*", 25 + stateTimer * 14, 80, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // Bottom panel in the last 10 rows: a frame at x 119 followed by one mark per
                // captured letter 5 pixels apart, the panel base at x 0, and the alarm bar.
                graphics.setClip(0, 198, 176, 10);
                this.panelSprite.setPosition(119, 198);
                this.panelSprite.frame = 2;
                this.panelSprite.draw(graphics);
                this.panelSprite.frame = 3;
                this.panelSprite.posX += 4;
                for (n2 = 0; n2 < 10; ++n2) {
                    if (letterDone[n2]) {
                        this.panelSprite.draw(graphics);
                    }
                    this.panelSprite.posX += 5;
                }
                this.panelSprite.frame = 0;
                this.panelSprite.posX = 0;
                this.panelSprite.draw(graphics);
                this.panelSprite.frame = 1;
                // The alarm bar width is 6 pixels per alarm, so 4 alarms draw 24 pixels and 10
                // draw 60.
                this.panelSprite.frameW[1] = (short)(6 * alarmCount);
                this.panelSprite.draw(graphics);
                graphics.setClip(66, 198, 52, 10);
                // Selects a 52x10 cell of the interface sheet through the clip. For animFrame 5
                // (column 1, row 1) the sheet is drawn at (14,188), which places that cell in the
                // clip at (66,198).
                graphics.drawImage(this.interfaceImage, 66 - (this.animFrame & 3) * 52, 198 - (this.animFrame >> 2) * 10, 0);
            }
            if (gameState == STATE_END) {
                if (this.endAnimTimer < 48) {
                    camera.paint(graphics);
                    for (n2 = 0; n2 < this.effectCount; ++n2) {
                        // Explosion age 0 to 7 maps to sprite frames 0 to 3.
                        this.explosionSprite.frame = this.effectSize[n2] >> 1;
                        this.explosionSprite.setPosition(this.effectX[n2], this.effectY[n2]);
                        this.explosionSprite.draw(graphics);
                    }
                    this.level.sprites[0].frame = this.level.animFrame;
                    this.level.sprites[0].lastFrame = 0;
                    this.level.sprites[0].draw(graphics);
                } else if (this.endAnimTimer < 80) {
                    graphics.setColor(stateCounter, stateCounter, stateCounter);
                    graphics.fillRect(0, 0, 176, 208);
                    this.level.sprites[0].frame = this.level.animFrame;
                    this.level.sprites[0].draw(graphics);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.setFont(titleFont);
                    if (stateTimer < 40) {
                        graphics.setColor(0, 20 + 5 * stateTimer, 20 + 2 * stateTimer);
                        for (n2 = 0; n2 < 3; ++n2) {
                            // Page text for messages endAnimTimer-48 onward, so page 80 shows 32
                            // to 34. Two copies start at x 48 and 128 and meet at 88 as stateTimer
                            // reaches 40, while brightening.
                            graphics.drawString(messages[this.endAnimTimer - 48 + n2], 48 + stateTimer, 28 + n2 * 18, Graphics.BOTTOM | Graphics.HCENTER);
                            graphics.drawString(messages[this.endAnimTimer - 48 + n2], 128 - stateTimer, 28 + n2 * 18, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    } else if (stateTimer < 200) {
                        graphics.setColor(0, 220, 100);
                        for (n2 = 0; n2 < 3; ++n2) {
                            graphics.drawString(messages[this.endAnimTimer - 48 + n2], 88, 28 + n2 * 18, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    } else {
                        // Fade-out from stateTimer 200 to 280: green falls from 180 to 20.
                        graphics.setColor(0, 20 + 2 * (280 - stateTimer), 20 + (280 - stateTimer));
                        for (n2 = 0; n2 < 3; ++n2) {
                            graphics.drawString(messages[this.endAnimTimer - 48 + n2], 88, 28 + n2 * 18, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    graphics.setColor(0, 180, 90);
                    graphics.drawLine(0, 109, 176, 109);
                    for (n2 = 0; n2 < this.effectCount; ++n2) {
                        // Each rectangle stands on the line at y 109, rising by its effectY
                        // height.
                        graphics.drawRect(this.effectX[n2], 109 - this.effectY[n2], this.effectSize[n2], this.effectY[n2]);
                    }
                    this.level.sprites[0].frame = this.level.animFrame;
                    this.level.sprites[0].draw(graphics);
                }
            }
            if (gameState == STATE_NAME) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setFont(titleFont);
                graphics.setColor(0xFFFF00);
                graphics.drawString(messages[27], 88, 28, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0, 255, 0);
                graphics.drawString(messages[28], 88, 80, Graphics.BOTTOM | Graphics.HCENTER);
                for (n2 = 0; n2 < 6; ++n2) {
                    // The cursor cell is drawn inverted during the first half of each 16-frame
                    // blink cycle.
                    if (n2 == this.nameCursor && stateTimer <= 7) {
                        graphics.fillRect(40 + n2 * 14, 82, 14, 22);
                        graphics.setColor(0, 0, 0);
                        graphics.drawChar(this.nameBuffer[n2], 46 + n2 * 14, 104, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.setColor(0, 255, 0);
                        continue;
                    }
                    graphics.drawChar(this.nameBuffer[n2], 46 + n2 * 14, 106, Graphics.BOTTOM | Graphics.HCENTER);
                }
                graphics.setFont(smallFont);
                graphics.drawString(messages[29], 2, 198, 0);
            }
            if (gameState == STATE_NOTICE) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(0, 180, 90);
                graphics.drawRect(10, 10, 156, 187);
                graphics.setClip(11, 11, 154, 186);
                this.drawDigits(graphics);
                this.drawStarField(graphics);
                graphics.setFont(titleFont);
                if (stateTimer < 40) {
                    graphics.setColor(0, 20 + 5 * stateTimer, 20 + 2 * stateTimer);
                    for (n2 = 0; n2 < 2; ++n2) {
                        graphics.drawString(noticeLines[n2], 48 + stateTimer, 78 + n2 * 26, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawString(noticeLines[n2], 128 - stateTimer, 78 + n2 * 26, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                } else {
                    // After sliding in, the two notice lines pulse in colour with stateCounter.
                    graphics.setColor(0, 200 + stateCounter, 75 + (stateCounter << 1));
                    for (n2 = 0; n2 < 2; ++n2) {
                        graphics.drawString(noticeLines[n2], 88, 78 + n2 * 26, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
            if (gameState == STATE_SCORE) {
                graphics.setColor(0);
                graphics.setFont(titleFont);
                graphics.fillRect(0, 0, 176, 208);
                n2 = stateTimer;
                for (n = 0; n < 6; ++n) {
                    if (n2 < 255) {
                        if (n2 > 0) {
                            graphics.setColor(0, n2, 0);
                        } else {
                            graphics.setColor(0, 0, 0);
                        }
                    } else {
                        graphics.setColor(0, 255, 0);
                    }
                    n2 -= 32;
                    if (n != 5) {
                        graphics.drawString(this.menu.strings[n], 88, 20 + n * 30, Graphics.BOTTOM | Graphics.HCENTER);
                        continue;
                    }
                    graphics.drawString(this.menu.strings[n], 88, 180, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            if (gameState == STATE_DOWNLOAD) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(0, 180, 90);
                graphics.drawRect(10, 10, 156, 187);
                graphics.setClip(11, 11, 154, 186);
                graphics.setFont(titleFont);
                if (stateCounter >= 100) {
                    int n3;
                    for (n2 = 0; n2 < this.effectCount; ++n2) {
                        for (n3 = 0; n3 < 5; ++n3) {
                            try {
                                // Each column brightens until age 25 and then darkens, with every
                                // character above the lead one dimmer. Where a component goes
                                // negative, setColor throws and the catch keeps the previous
                                // colour for that character.
                                if (this.effectSize[n2] < 25) {
                                    graphics.setColor(0, 30 + this.effectSize[n2] * 6 - n3 * 20, 10 + this.effectSize[n2] * 4 - n3 * 5);
                                } else {
                                    graphics.setColor(0, 30 + (50 - this.effectSize[n2]) * 6 - n3 * 20, 10 + (50 - this.effectSize[n2]) * 4 - n3 * 5);
                                }
                            }
                            catch (Exception exception) {
                            }
                            graphics.drawChar((char)(48 + GameCanvas.randomInt(50)), this.effectX[n2], this.effectY[n2] - n3 * 16, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                    graphics.setColor(0, 180, 90);
                    graphics.drawString(messages[71], 38, 88, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawRect(38, 90, 100, 18);
                    // The fill is stateTimer/2 wide, so the 100-pixel bar is full when stateTimer
                    // reaches 200.
                    graphics.fillRect(38, 90, stateTimer >> 1, 18);
                    graphics.drawRect(90, 114, 42, 14);
                    for (n2 = 0; n2 < 5; ++n2) {
                        n3 = GameCanvas.randomInt(40);
                        if (n3 != 39) {
                            graphics.setColor(0, 110 + n3 * 2, 55 + n3);
                        } else {
                            graphics.setColor(255, 255, 255);
                        }
                        graphics.drawChar((char)(48 + GameCanvas.randomInt(10)), 92 + n2 * 8, 129, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else {
                    // Before the bar appears, both boxes and the label grow with stateCounter from
                    // 0 to 100.
                    graphics.setColor(0, 180, 90);
                    graphics.drawRect(38, 90, stateCounter, 18);
                    graphics.drawRect(90, 114, stateCounter * 42 / 100, stateCounter * 14 / 100);
                    graphics.setColor(0, stateCounter * 180 / 100, stateCounter * 90 / 100);
                    graphics.drawString(messages[71], 38, 88, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (gameState == STATE_FAILED) {
                try {
                    if (stateTimer < 87) {
                        camera.paint(graphics);
                        this.level.render(graphics);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        // Black bars close from both edges; at stateTimer 86 each is 86 wide,
                        // leaving 4 pixels in the middle. Four copies of the failure message ride
                        // the bar edges inside matching clips.
                        graphics.fillRect(0, 0, stateTimer, 208);
                        graphics.fillRect(176 - stateTimer, 0, stateTimer, 208);
                        graphics.setColor(0, stateTimer / 4 * 12, 0);
                        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                        graphics.setClip(0, 0, stateTimer, 208);
                        graphics.drawString(messages[20], stateTimer, stateTimer, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawString(messages[20], stateTimer, 175 - stateTimer, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.setClip(175 - stateTimer, 0, stateTimer, 208);
                        graphics.drawString(messages[20], 175 - stateTimer, stateTimer, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawString(messages[20], 175 - stateTimer, 175 - stateTimer, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.setColor(0, stateCounter, 0);
                        // After stateTimer 100, the message flickers on about half of the frames.
                        // While brightness is below 128, two copies drawn apart by
                        // 64-stateCounter/2 on each side converge as it rises.
                        if (stateTimer < 100 || GameCanvas.randomInt(2) == 1) {
                            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            if (stateCounter < 128) {
                                graphics.drawString(messages[20], 88 - (64 - (stateCounter >> 1)), 88, Graphics.BOTTOM | Graphics.HCENTER);
                                graphics.drawString(messages[20], 88 + (64 - (stateCounter >> 1)), 88, Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                graphics.drawString(messages[20], 88, 88, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    }
                }
                catch (Exception exception) {
                }
            }
            if (gameState == STATE_SPLASH && !this.titleDone && this.showTitleImage) {
                graphics.drawImage(this.titleImage, 0, 0, 0);
            }
            // Level intro: line sets converge 6 pixels per step as stateCounter rises, the
            // portrait area flashes white at 9 and shows the portrait at 10, and the level message
            // is revealed one character per step.
            if (gameState == STATE_NEXT) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                if (stateCounter > 9) {
                    graphics.drawImage(this.portraitImage, 82, 52, 0);
                } else if (stateCounter > 8) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(82, 52, 81, 116);
                }
                graphics.setColor(0, 96 + stateCounter * 6, 0);
                if (stateCounter < 10) {
                    graphics.drawLine(0, -11 + stateCounter * 6, 176, -11 + stateCounter * 6);
                    graphics.drawLine(0, 231 - stateCounter * 6, 176, 231 - stateCounter * 6);
                    graphics.drawLine(19 + stateCounter * 6, 0, 19 + stateCounter * 6, 208);
                    graphics.drawLine(226 - stateCounter * 6, 0, 226 - stateCounter * 6, 208);
                    graphics.drawLine(0, -14 + stateCounter * 6, 176, -14 + stateCounter * 6);
                    graphics.drawLine(0, 234 - stateCounter * 6, 176, 234 - stateCounter * 6);
                    graphics.drawLine(16 + stateCounter * 6, 0, 16 + stateCounter * 6, 208);
                    graphics.drawLine(229 - stateCounter * 6, 0, 229 - stateCounter * 6, 208);
                }
                graphics.drawLine(0, -8 + stateCounter * 6, 176, -8 + stateCounter * 6);
                graphics.drawLine(0, 228 - stateCounter * 6, 176, 228 - stateCounter * 6);
                graphics.drawLine(22 + stateCounter * 6, 0, 22 + stateCounter * 6, 208);
                graphics.drawLine(223 - stateCounter * 6, 0, 223 - stateCounter * 6, 208);
                graphics.setColor(200, 200, 0);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                graphics.drawSubstring(messages[65], 0, stateCounter, 6, 104, Graphics.BOTTOM | Graphics.LEFT);
            }
            painting = false;
            return;
        }
        // Darkened view: only a 42-pixel band from 12 above the player's y is rendered. Above and
        // below it is filled black, and the band outside x playerX-20..playerX+30 gets black lines
        // on every other row.
        if (showPlayerFlag) {
            this.playerY = this.level.actorY[0] - camera.pixelY;
            graphics.setClip(0, this.playerY - 12, 176, 42);
        } else {
            graphics.setClip(0, 0, 176, 208);
        }
        camera.paint(graphics);
        this.level.render(graphics);
        if (showPlayerFlag) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            // The height expression reduces to playerY-12, the top edge of the lit band.
            graphics.fillRect(0, 0, 176, 208 - (208 - this.playerY + 12));
            graphics.fillRect(0, this.playerY + 30, 176, 208 - (this.playerY + 30));
            this.clipTop = this.playerY - 12;
            this.clipLeft = this.playerX - 20;
            this.clipRight = this.playerX + 30;
            n = 0;
            while (n < 42) {
                graphics.drawLine(0, this.clipTop + n, this.clipLeft, this.clipTop + n);
                graphics.drawLine(this.clipRight, this.clipTop + n, 176, this.clipTop + n);
                n += 2;
            }
            this.drawLines(graphics);
        }
        // The bottom panel is drawn the same way in play as on the timing-game screen.
        graphics.setClip(0, 0, 176, 208);
        this.panelSprite.setPosition(119, 198);
        this.panelSprite.frame = 2;
        this.panelSprite.draw(graphics);
        this.panelSprite.frame = 3;
        this.panelSprite.posX += 4;
        for (n = 0; n < 10; ++n) {
            if (letterDone[n]) {
                this.panelSprite.draw(graphics);
            }
            this.panelSprite.posX += 5;
        }
        this.panelSprite.frame = 0;
        this.panelSprite.posX = 0;
        this.panelSprite.draw(graphics);
        this.panelSprite.frame = 1;
        this.panelSprite.frameW[1] = (short)(6 * alarmCount);
        this.panelSprite.draw(graphics);
        graphics.setClip(66, 198, 52, 10);
        graphics.drawImage(this.interfaceImage, 66 - (this.animFrame & 3) * 52, 198 - (this.animFrame >> 2) * 10, 0);
        painting = false;
    }

    /**
     * Moves two scan lines down the screen at 1 and 3 pixels per paint, alternating bright and
     * dark green by row parity. A line past the bottom restarts at the top with chance 1/40 for
     * the first line or 1/20 for the second. State advances on each paint, not each loop frame.
     */
    public void drawLines(Graphics graphics) {
        int n;
        for (n = 0; n < 2; ++n) {
            if (lineYs[n] > 208) {
                if (GameCanvas.randomInt(40 - n * 20) != 0) continue;
                lineYs[n] = 0;
                continue;
            }
            if ((lineYs[n] & 1) == 0) {
                graphics.setColor(0, 255, 0);
            } else {
                graphics.setColor(0, 156, 0);
            }
            graphics.drawLine(0, lineYs[n], 176, lineYs[n]);
            lineYs[n] = lineYs[n] + (n * 2 + 1);
        }
    }

    /**
     * Reduces the absolute value of the next random int modulo n.
     */
    public static int randomInt(int n) {
        return Math.abs(random.nextInt()) % n;
    }

    /**
     * Records the key and sets direction flags. Codes -1 to -5 are handled like keys 2, 8, 4, 6
     * and 5, and keys 1 and 3 set two flags each for diagonal jumps.
     */
    protected void keyPressed(int keyCode) {
        this.anyKeyDown = true;
        this.lastKeyCode = keyCode;
        switch (keyCode) {
            case KEY_NUM5: 
            case -5: {
                this.selectKeyDown = true;
                break;
            }
            case KEY_NUM6: 
            case -4: {
                this.rightKeyDown = true;
                break;
            }
            case KEY_NUM4: 
            case -3: {
                this.leftKeyDown = true;
                break;
            }
            case KEY_NUM8: 
            case -2: {
                this.downKeyDown = true;
                break;
            }
            case KEY_NUM2: 
            case -1: {
                this.upKeyDown = true;
                break;
            }
            case KEY_NUM1: {
                this.leftKeyDown = true;
                this.upKeyDown = true;
                break;
            }
            case KEY_NUM3: {
                this.rightKeyDown = true;
                this.upKeyDown = true;
            }
        }
    }

    /**
     * Clears the flags of the released key. Any release also clears anyKeyDown, even if another
     * key is still held.
     */
    protected void keyReleased(int keyCode) {
        this.anyKeyDown = false;
        switch (keyCode) {
            case KEY_NUM5: 
            case -5: {
                this.selectKeyDown = false;
                break;
            }
            case KEY_NUM6: 
            case -4: {
                this.rightKeyDown = false;
                break;
            }
            case KEY_NUM4: 
            case -3: {
                this.leftKeyDown = false;
                break;
            }
            case KEY_NUM8: 
            case -2: {
                this.downKeyDown = false;
                break;
            }
            case KEY_NUM2: 
            case -1: {
                this.upKeyDown = false;
                break;
            }
            case KEY_NUM1: {
                this.leftKeyDown = false;
                this.upKeyDown = false;
                break;
            }
            case KEY_NUM3: {
                this.rightKeyDown = false;
                this.upKeyDown = false;
            }
        }
    }

    // Record layout: two sound flags, saved level, saved score, then five high scores each followed by a six-character name.
    private void persistState(boolean load) {
        // The record is 62 bytes kept as record id 1, with multi-byte values stored little-endian.
        // Loading does nothing when the store is empty, so defaults stay in place, and any
        // exception is swallowed.
        try {
            int n;
            byte[] record;
            int n2;
            RecordStore recordStore = RecordStore.openRecordStore("Olga", true);
            System.gc();
            if (load) {
                if (recordStore.getNumRecords() != 0) {
                    record = new byte[62];
                    recordStore.getRecord(1, record, 0);
                    soundFlags[0] = record[0] == 1;
                    soundFlags[1] = record[1] == 1;
                    this.savedLevel = record[2];
                    // Little-endian assembly: bytes 0x10, 0x27, 0 and 0 give 0x2710 = 10000.
                    this.savedScore = (record[3] & 0xFF) | (record[4] & 0xFF) << 8 | (record[5] & 0xFF) << 16 | (record[6] & 0xFF) << 24;
                    for (n = 0; n < 5; ++n) {
                        Menu.scores[n] = (record[7 + n * 10] & 0xFF) | ((record[7 + n * 10 + 1] & 0xFF) << 8) | ((record[7 + n * 10 + 2] & 0xFF) << 16) | ((record[7 + n * 10 + 3] & 0xFF) << 24);
                        String name = new String(record, 7 + n * 10 + 4, 6);
                        Menu.labels[n] = name;
                        System.gc();
                    }
                    record = null;
                }
            } else {
                record = new byte[62];
                record[0] = (byte)(soundFlags[0] ? 1 : 0);
                record[1] = (byte)(soundFlags[1] ? 1 : 0);
                // The saved level is stored in a single byte.
                record[2] = (byte)this.savedLevel;
                record[3] = (byte)(this.savedScore & 0xFF);
                record[4] = (byte)((this.savedScore & 0xFF00) >> 8);
                record[5] = (byte)((this.savedScore & 0xFF0000) >> 16);
                record[6] = (byte)((this.savedScore & ~0xFFFFFF) >> 24);
                for (n2 = 0; n2 < 5; ++n2) {
                    record[7 + n2 * 10] = (byte)(Menu.scores[n2] & 0xFF);
                    record[7 + n2 * 10 + 1] = (byte)((Menu.scores[n2] & 0xFF00) >> 8);
                    record[7 + n2 * 10 + 2] = (byte)((Menu.scores[n2] & 0xFF0000) >> 16);
                    record[7 + n2 * 10 + 3] = (byte)((Menu.scores[n2] & ~0xFFFFFF) >> 24);
                    // Each label's bytes are copied six at a time, so every label must encode to
                    // at least six bytes.
                    byte[] nameBytes = Menu.labels[n2].getBytes();
                    for (n = 0; n < 6; ++n) {
                        record[7 + n2 * 10 + 4 + n] = nameBytes[n];
                    }
                    System.gc();
                }
                // The first save adds the record; later saves overwrite record 1 in place.
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, record, 0, 62);
                } else {
                    recordStore.addRecord(record, 0, 62);
                }
                record = null;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
        System.gc();
    }

    // Picks the string table matching the device locale (or the last one) from sr.ini.
    private void loadStrings() {
        // sr.ini starts with a table count and then one entry per table, each a UTF locale prefix
        // and a table offset. The scan stops at the first prefix that the device locale starts
        // with, or at the last entry, and then skips to that table. A table holds a string count
        // and the largest id, followed by id/UTF pairs. Any failure leaves messages as it was.
        try {
            int n;
            int tableOffset;
            int count;
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("sr.ini"));
            String locale = System.getProperty("microedition.locale");
            if (locale == null) {
                locale = "";
            }
            count = in.readInt();
            String tableLocale = "";
            int table = 0;
            int headerSize = 4;
            do {
                ++table;
                tableLocale = in.readUTF();
                tableOffset = in.readInt();
                // Tracks how many header bytes have been read: 4 for the count plus, per entry, a
                // 4-byte offset, a 2-byte UTF length and the string length, so the header is
                // assumed to be one byte per character. For the entries "en" and "de", headerSize
                // goes 4, 12, 20.
                headerSize += 4 + tableLocale.length() + 2;
            } while (table < count && !locale.startsWith(tableLocale));
            // Table offsets are measured from the start of the file, so only the remainder past
            // the header bytes already read is skipped.
            in.skip(tableOffset - headerSize);
            count = in.readInt();
            int maxId = in.readInt();
            // Grows the array only when needed and copies the earlier entries, so strings with ids
            // not in this table keep their old values.
            if (maxId > messages.length - 1) {
                String[] oldMessages = messages;
                messages = new String[maxId + 1];
                System.arraycopy(oldMessages, 0, messages, 0, oldMessages.length);
            }
            for (n = 0; n < count; ++n) {
                int id = in.readInt();
                messages[id] = in.readUTF();
            }
            in.close();
            System.gc();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Advances the star trail one step. The head moves left by one pixel and its y takes a step of
     * -2, 0 or +2 picked with a 34% chance each frame and otherwise repeated. Once the whole
     * 40-point trail is off the left edge, it restarts at x 176 with a new y from 20 to 187.
     */
    public void updateStars() {
        if (starScrollX < -39) {
            starScrollX = 176;
            this.starY[this.starIndex] = GameCanvas.randomInt(168) + 20;
            this.starTargetY = this.starY[this.starIndex];
        }
        // When the target is below the current y the step is 0 or +2, otherwise it is -2 or 0; the
        // target is set only at restart, to the starting y.
        if (GameCanvas.randomInt(100) < 34) {
            if (this.starTargetY > this.starY[this.starIndex]) {
                this.starDelta = GameCanvas.randomInt(2);
            } else {
                this.starDelta = GameCanvas.randomInt(2) - 1;
            }
            this.starDelta *= 2;
        }
        int n = this.starIndex;
        ++this.starIndex;
        if (this.starIndex > 39) {
            this.starIndex = 0;
        }
        this.starY[this.starIndex] = this.starY[n] + this.starDelta;
        --starScrollX;
    }

    /**
     * Draws the 40 trail points from the head backwards, 2 pixels apart to the right of
     * starScrollX. The head is white, and older points lose red and blue 16 per step (gone by the
     * 16th) and green 6 per step, down to 21 for the last.
     */
    public void drawStarField(Graphics graphics) {
        int n = this.starIndex;
        for (int i = 0; i < 40; ++i) {
            int n2 = i << 4;
            if (n2 > 255) {
                n2 = 255;
            }
            graphics.setColor(255 - n2, 255 - i * 6, 255 - n2);
            graphics.fillRect(starScrollX + (i << 1), this.starY[n], 2, 2);
            if (--n < 0) {
                n = 39;
            }
        }
    }

    /**
     * Spawns a particle with an 8% chance when fewer than nine are live, at a random point on
     * screen. Each particle ages by 1 per call, and one older than 40 is removed by shifting later
     * entries down and revisiting the index.
     */
    public void updateParticles() {
        if (this.particleCount < 9 && GameCanvas.randomInt(100) < 8) {
            this.particleY[this.particleCount] = GameCanvas.randomInt(208);
            this.particleX[this.particleCount] = GameCanvas.randomInt(176);
            this.particleAge[this.particleCount] = 0;
            ++this.particleCount;
        }
        for (int i = 0; i < this.particleCount; ++i) {
            ++this.particleAge[i];
            if (this.particleAge[i] <= 40) continue;
            for (int j = i; j < this.particleCount; ++j) {
                this.particleAge[j] = this.particleAge[j + 1];
                this.particleX[j] = this.particleX[j + 1];
                this.particleY[j] = this.particleY[j + 1];
            }
            --this.particleCount;
            --i;
        }
    }

    /**
     * Each particle shows a fresh random digit. Until age 30, two copies slide together from 60
     * pixels apart as the colour brightens. From 30 to 40, one copy fades from white by 25 per
     * frame, reaching 5 at age 40.
     */
    public void drawDigits(Graphics graphics) {
        for (int i = 0; i < this.particleCount; ++i) {
            char c = (char)(48 + GameCanvas.randomInt(10));
            graphics.setFont(smallFont);
            if (this.particleAge[i] < 30) {
                graphics.setColor(0, this.particleAge[i] * 6, this.particleAge[i] * 3);
                graphics.drawChar(c, this.particleX[i] - (30 - this.particleAge[i]) * 2, this.particleY[i], Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawChar(c, this.particleX[i] + (30 - this.particleAge[i]) * 2, this.particleY[i], Graphics.BOTTOM | Graphics.HCENTER);
                continue;
            }
            graphics.setColor(255 - (this.particleAge[i] - 30) * 25, 255 - (this.particleAge[i] - 30) * 25, 255 - (this.particleAge[i] - 30) * 25);
            graphics.drawChar(c, this.particleX[i], this.particleY[i], Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    static {
        // Per-stage arrays hold up to 11 stages, and the exit list holds 40 bytes across all
        // stages of a level.
        stageWallSets = new byte[11];
        stageRed = new byte[11];
        stageBlue = new byte[11];
        stageGreen = new byte[11];
        stageMaps = new byte[11];
        stageExits = new byte[40];
        gameState = STATE_SPLASH;
        noticeLines = new String[2];
        sound = new SoundPlayer();
    }
}
