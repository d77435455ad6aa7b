/*
 * Runs one stage. It loads stage records and a 4-bit collision mask from resources, keeps up to 40
 * actors in parallel slot arrays, steps them each tick and draws them. initLevel clears every
 * slot, spawns the hero into slot 0 and then fills slots 1, 2, … in record order; restoreState
 * relies on that order when it writes device status back into levelData. update walks actors in
 * drawOrder and drives the hero through a state machine fed by input flags the caller sets;
 * guards, lights, sensors and cameras call raiseAlarm, and terminals change shared GameCanvas
 * state. render culls to the 176 by 208 view and sets actorVisible, and update skips actors not
 * marked visible, so render must run between updates; initLevel reads levelData, so loadLevel must
 * come first.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Level {

    /**
     * Top-left of the view in world pixels, copied from GameCanvas.camera at the start of each
     * update; render subtracts it from actor positions, so drawing uses the camera as of the last
     * update, even one cut short by the alarm freeze.
     */
    int cameraX;
    int cameraY;
    final int MAX_ACTORS = 40;
    /**
     * One sprite per actor type 0 to 5, indexed by actorTypes in render; type 6 is never drawn
     * with a sprite, and the two flipped sprites below replace the hero and guard sprites when
     * those actors face left.
     */
    Sprite[] sprites = new Sprite[6];
    Sprite flippedGuardSprite = null;
    Sprite flippedHeroSprite = null;
    /**
     * Collision mask of the current stage theme: 32 rows of 16 bytes, each byte holding two 4-bit
     * tile codes, so 32 by 32 tiles of 8 pixels; getTile is the only reader.
     */
    byte[] maskData = new byte[512];
    /**
     * Per-guard scratch flag, cleared at the start of each guard's turn; it is set when there is
     * no floor under the guard's next step or a wall at its chest or head, and a set flag makes
     * the guard turn at once.
     */
    boolean blocked = false;

    /**
     * Maps a signed byte to 0..255: negative values keep their low 7 bits and gain 128, so -1
     * (bits 0xFF) gives 127 + 128 = 255 and -128 gives 0 + 128 = 128, the same result as b & 0xFF.
     */
    private int toUnsigned(byte b) {
        int v = b;
        if (b < 0) {
            v = (b & 0x7F) + 128;
        }
        return v;
    }
    /**
     * Collision box size per actor type, indexed like actorTypes: intersects uses entry 0 as the
     * hero box, initLevel subtracts the height so an actor's bottom edge sits on the bottom of its
     * tile row, and render uses both for culling.
     */
    byte[] actorWidths = {11, 10, 6, 11, 7, 16, 24};
    byte[] actorHeights = {23, 25, 5, 4, 8, 11, 16};
    /**
     * Slot indices in draw and update order; only the first actorCount entries are valid. The list
     * stays sorted by typePriority, so the hero, with the highest priority, is drawn on top and is
     * also the last actor update processes each tick.
     */
    byte[] drawOrder = new byte[40];
    /**
     * Slot arrays, index i describing one actor. actorTypes holds 100 for a free slot. actorState
     * is the frame render draws, actorFrame and actorTimer are per-type tick counters, actorDir is
     * a direction for the hero and guards but a status or link code for devices and terminals, and
     * actorFacing is 0 facing right and 8192 facing left.
     */
    byte[] actorTypes = new byte[40];
    short[] actorX = new short[40];
    short[] actorY = new short[40];
    byte[] actorState = new byte[40];
    byte[] actorDir = new byte[40];
    int[] actorFacing = new int[40];
    byte[] actorTimer = new byte[40];
    byte[] actorFrame = new byte[40];
    /**
     * Set each frame by render from whether the actor lies in the view (with a wider margin for
     * guards and cameras); update skips actors marked invisible, so off-screen devices neither
     * move nor raise alarms. spawn marks only the hero visible at first.
     */
    boolean[] actorVisible = new boolean[40];

    /**
     * Claims the lowest free slot (type 100), fills it from the arguments and inserts it into
     * drawOrder. Lights (type 2) start with initDir as their frame, so a light that restoreState
     * saved as switched off (1) reappears showing frame 1; every other type starts at frame 0.
     * Only the hero starts visible; the rest wait for render to find them on screen.
     */
    public void spawn(byte t, short x, short y, byte initDir) {
        // stays out of range when no free slot is left
        int idx = MAX_ACTORS;
        for (int i = 0; i < 40; i++) {
            if (actorTypes[i] == 100) {
                actorTypes[i] = t;
                actorDir[i] = initDir;
                if (t == 0) {
                    actorVisible[i] = true;
                } else {
                    actorVisible[i] = false;
                }
                actorX[i] = x;
                actorY[i] = y;
                actorTimer[i] = 0;
                actorFacing[i] = 0;
                if (t == 2) {
                    actorState[i] = initDir;
                } else {
                    actorState[i] = 0;
                }
                actorFrame[i] = 0;
                lastSlot = i;
                idx = i;
                break;
            }
        }
        // Finds the insertion point that keeps drawOrder sorted by typePriority, placing the new
        // slot after existing entries of equal priority. Example: entries with priorities 0, 1, 2,
        // 3 and a new camera (priority 2) move pos past 0, 1 and 2 and stop at the guard, so the
        // camera lands at position 3 and the guard moves to 4.
        int pos = 0;
        while (pos < actorCount && typePriority[actorTypes[idx]] >= typePriority[actorTypes[drawOrder[pos]]]) {
            pos++;
        }
        // The tail moves up by one place, starting from the end so no entry is overwritten before
        // it is copied; this needs actorCount below 40 so that drawOrder[actorCount] exists.
        for (int j = actorCount; j > pos; j--) {
            drawOrder[j] = drawOrder[j - 1];
        }
        drawOrder[pos] = (byte) idx;
        actorCount++;
    }

    /**
     * Takes a position in drawOrder, not a slot number: the later entries close the gap,
     * actorCount shrinks, and the slot that position held is marked free (100) so spawn can reuse
     * it.
     */
    public void removeActor(int i) {
        byte removed = drawOrder[i];
        for (int j = i; j < actorCount - 1; j++) {
            drawOrder[j] = drawOrder[j + 1];
        }
        actorCount--;
        actorTypes[removed] = 100;
    }
    /**
     * Draw and update priority per actor type, lowest first: type 6 at 0, terminals and types 7
     * and 8 at 1, lights, motion sensors and cameras at 2, guards at 3, and the hero at 4.
     */
    byte[] typePriority = {4, 3, 2, 2, 2, 1, 0, 1, 1};
    int playerX;
    int playerY;
    byte actorCount;
    int actorKind;
    /**
     * Raw data of the loaded level: for each stage in turn a count byte followed by that many
     * 4-byte records (type, column, row, parameter). initLevel spawns from it and restoreState
     * writes device status back into the parameter bytes, so those changes last as long as the
     * level stays loaded.
     */
    byte[] levelData = new byte[1000];
    /**
     * Slot most recently filled by spawn.
     */
    int lastSlot = 0;
    int unusedCount = 0;
    /**
     * Number of letter terminals in the loaded level, counted by loadLevel; when a letter terminal
     * is used, GameCanvas.lettersFound reaching this count picks the final pair of notice
     * messages.
     */
    int letterCount;
    int levelNumber;

    /**
     * Sprite slots 0 to 5 follow the actor type numbers render uses. All loads share one try
     * block, so an exception stops loading at the path that raised it and is ignored, leaving the
     * later sprite fields at their previous values.
     */
    public Level() {
        try {
            sprites[0] = new Sprite("/hero");
            sprites[1] = new Sprite("/guard");
            sprites[2] = new Sprite("/light");
            sprites[3] = new Sprite("/motion");
            sprites[4] = new Sprite("/camera");
            sprites[5] = new Sprite("/terminal");
            flippedGuardSprite = new Sprite("/flipped_guard");
            flippedHeroSprite = new Sprite("/flipped_hero");
        } catch (Exception e) {
        }
    }

    /**
     * Reads level number level (counting from 1) from Levels.bin into levelData and counts its
     * letter terminals over the first stageCount stages. The file opens with a table of two-byte
     * little-endian offsets, each counting from just past its own entry. Example: for level 3 the
     * stream skips 4 bytes, reads 0x10 and 0x00 as 16, and skips 16 more, so reading starts at
     * byte 22.
     */
    public void loadLevel(int level, int stageCount) {
        levelNumber = level;
        flashTimer = 0;
        letterCount = 0;
        try {
            InputStream ds = getClass().getResourceAsStream("/Levels.bin");
            ds.skip((levelNumber - 1) * 2);
            // Java evaluates the left operand first, so the first byte read is the low half of the
            // offset and the second is shifted up by 8.
            ds.skip(ds.read() + (ds.read() << 8));
            // A single read fills at most levelData.length (1000) bytes; data of the level past
            // that point is not loaded.
            ds.read(levelData);
            ds.close();
            ds = null;
            System.gc();
         
        } catch (Exception e) {
        }
        // Walks the stage blocks as initLevel does. A record of type 5 (terminal) with a parameter
        // above 99 is a letter terminal, the same test update uses for its actorDir >= 100 branch;
        // parameters are signed bytes, so only 100 to 127 count.
        int pos = 0;
        for (int i = 0; i < stageCount; i++) {
            byte cnt = levelData[pos];
            pos++;
            for (int j = 0; j < cnt; j++) {
                if (levelData[pos + j * 4] == 5 && levelData[pos + j * 4 + 3] > 99) {
                    letterCount++;
                }
            }
            pos += cnt * 4;
        }
    }
    /**
     * Stage number taken from the exit tile the hero last touched; restoreState copies it into
     * GameCanvas.stageIndex.
     */
    int nextStage = 0;
    /**
     * Values of playerState driving update's hero switch; any other value falls through into the
     * guard logic.
     */
    final int STATE_IDLE = 0;
    final int STATE_CROUCH = 1;
    final int STATE_JUMP = 2;
    final int STATE_CLIMB = 3;
    final int STATE_HANG = 4;
    final int STATE_PULL_UP = 5;
    final int STATE_USE = 6;
    final int ANIM_STEP = 2;
    final int PLAYER_SIZE = 30;
    final int PLAYER_SPAN = 40;
    int playerState;
    /**
     * Hero frame and its tick counter while update runs: loaded from actorState[0] and
     * actorFrame[0] when the hero's turn starts and stored back after the loop. Terminals, which
     * come earlier in drawOrder, therefore read the values stored by the previous update.
     */
    int animFrame;
    int animTimer;
    /**
     * Input flags read by update; moveHeld means a sideways key is down, and the direction taken
     * is actorDir[0], not these flags.
     */
    boolean moveHeld;
    boolean rightHeld;
    boolean upHeld = false;
    boolean downHeld = false;
    boolean fireHeld = false;
    /**
     * Sideways drift during a jump: 0 none, 1 one pixel right per tick, anything else one pixel
     * left; a jump takes actorDir[0] as its drift when it starts with moveHeld.
     */
    byte moveDir;
    /**
     * Hero y in 1/16-pixel units while in STATE_JUMP, so y = jumpVelocity >> 4; jumpSpeed is the
     * per-tick change in the same units and verticalDir is -1 while rising and 1 while falling.
     */
    int jumpVelocity;
    int jumpSpeed;
    int jumpCounter;
    /**
     * Counts jump ticks with a sideways key held; every fourth one adds an extra pixel in that
     * direction.
     */
    int airStepTimer = 0;
    short newY;
    int verticalDir;
    /**
     * Ticks after a landing before STATE_IDLE allows another jump: 16 after a normal landing, 15
     * after a hard landing or reaching the top of a ladder.
     */
    int jumpCooldown;
    /**
     * Step of +1 or -1 for the back-and-forth frame cycles of climbing, hanging and using.
     */
    int animDir;
    int idleCounter;
    boolean frameIndex;
    /**
     * Ticks left of the alarm freeze: while above zero update returns before moving anything and
     * render draws growing rectangles round the hero.
     */
    int flashTimer = 0;
    int spare;
    /**
     * Ticks during which raiseAlarm does nothing. It only counts down in updates past the freeze,
     * so after an alarm the hero has 60 frozen ticks and then 100 protected ones.
     */
    int invulnTimer = 0;
    final int HALF_WIDTH = 100;
    final int HALF_HEIGHT = 60;
    int pauseTimer = 0;
    boolean difficulty;
    int scrollX = 0;
    /**
     * Hero x being changed during update and written to actorX[0] after the loop; collision checks
     * read tempX while actorX[0] still holds the start-of-tick value, so copying actorX[0] back
     * undoes a blocked move.
     */
    int tempX = 0;

    /**
     * Prepares stage GameCanvas.stageIndex of the loaded level: loads the theme's collision mask,
     * empties every slot, adjusts the entry point, spawns the hero and then one actor per record
     * of that stage. playerX and playerY must already hold the entry point.
     */
    public void initLevel() {
        try {
            InputStream ds = getClass().getResourceAsStream("/Masks.dat");
            // Masks for all themes sit back to back, 512 bytes each, theme 1 first.
            ds.skip(512 * (GameCanvas.stageTheme - 1));
            ds.read(maskData);
            ds.close();
            ds = null;
            System.gc();
       
        } catch (Exception e) {
        }

        // With every slot free and drawOrder emptied, the spawns below take slots 0, 1, 2, … in
        // order, which is why restoreState can find record i in slot i + 1.
        for (int i = 0; i < 40; i++) {
            actorTypes[i] = 100;
            drawOrder[i] = 0;
        }
        actorCount = 0;

        // Entry-point adjustments: low on the screen, a solid tile (2) just left of the body
        // pushes the hero right one pixel at a time until clear; far right, a solid tile at foot
        // level lifts the hero by one tile.
        if (playerY > 180) {
            while (getTile(playerX - 1, playerY + 20) == 2) {
                playerX++;
            }
        }

        if (playerX > 200 && getTile(playerX + 6, playerY + 18) == 2) {
            playerY -= 8;
        }
        spawn((byte) 0, (short) playerX, (short) playerY, (byte) 0);
        playerState = STATE_IDLE;
        animFrame = 0;

        // Skips the blocks of earlier stages, each one count byte plus four bytes per record.
        int pos = 0;
        try {
            for (int i = 0; i < GameCanvas.stageIndex; i++) {
                pos += levelData[pos] * 4 + 1;
            }

            byte count = levelData[pos];
            pos++;

            for (int i = 0; i < count; i++) {
                byte type = levelData[pos + i * 4];
                // Records give a tile column and row: x = (column - 1) * 8, and y puts the actor's
                // bottom edge on the bottom of its row. Example: a guard (height 25) at column 5,
                // row 10 spawns at x = 32, y = 80 + 8 - 25 = 63. The fourth byte becomes initDir.
                spawn(type, (short) ((levelData[pos + i * 4 + 1] - 1) * 8), (short) (levelData[pos + i * 4 + 2] * 8 + 8 - actorHeights[type]), levelData[pos + i * 4 + 3]);
            }
        } catch (Exception e2) {
        }
        airStepTimer = 0;
        idleCounter = 0;
        sprites[0].visible = true;
        System.gc();
        paused = false;
    }
    int spare2;
    int spare3;
    boolean paused;

    /**
     * Stores device status of the stage being left back into levelData, switches
     * GameCanvas.stageIndex to nextStage, and places the hero at the matching edge of the new
     * stage.
     */
    public void restoreState() {
        int pos = 0;
        for (int i = 0; i < GameCanvas.stageIndex; i++) {
            pos += levelData[pos] * 4 + 1;
        }

        byte count = levelData[pos];
        pos++;
        for (int i = 0; i < count; i++) {
            // Record i lives in slot i + 1, the order initLevel spawned them. Lights, cameras and
            // terminals save their actorDir, so switched-off devices and used terminals (0) stay
            // that way on the next visit; motion sensors save 0 and so come back active.
            byte t = actorTypes[(i + 1)];
            if ((t == 2) || (t == 4) || (t == 5)) {
                levelData[(pos + i * 4 + 3)] = actorDir[(i + 1)];
            } else if (t == 3) {
                levelData[(pos + i * 4 + 3)] = 0;
            }
        }

        GameCanvas.stageIndex = nextStage;

        playerX = actorX[0];
        playerY = actorY[0];

        // Wraps the hero to the opposite edge: past the right edge enters at x 3, past the left at
        // 232, below the bottom at y 3 and above the top at y 224. An exit through the top also
        // moves x 16 pixels further from the middle (112).
        if (playerX > 232) {
            playerX = 3;
        } else if (playerX < 24) {
            playerX = 232;
        }

        if (playerY > 200) {
            playerY = 3;
        } else if (playerY < 10) {
            playerY = 224;
            if (playerX < 112) {
                playerX -= 16;
            } else {
                playerX += 16;
            }
        }
    }
    /**
     * Vertex buffers for the motion sensor zone that render fills.
     */
    int[] polyX = new int[4];
    int[] polyY = new int[4];
    /**
     * Intermediate values of the last getTile lookup, kept in fields between calls.
     */
    int maskIndex,
     maskCol,
     maskBit,
     maskValue;

    /**
     * Returns the 4-bit code under world pixel (x, y). Columns are offset by one, so pixels 0-7
     * read mask column 1; a column outside 0-31 reads as 2 and a row outside 0-31 as 0. Example:
     * (20, 40) gives column 3, byte 3 >> 1 = 1 of row 5, index 81, low nibble since 3 is odd.
     * Update treats 2 as solid, 4 as floor that blocks neither sideways nor upward movement, 1 as
     * ladder, 3 as hanging bar, and 6 and up as exits.
     */
    public int getTile(int x, int y) {
        int col = x >> 3;
        col++;

        maskCol = col >> 1;
        maskBit = col & 1;

        int row = y >> 3;

        if (col < 0 || col > 31) {
            return 2;
        } else if (row < 0 || row > 31) {
            return 0;
        } else {
            maskIndex = row * 16 + maskCol;
            maskValue = maskData[maskIndex];
            if (maskBit == 0) {
                // Even columns take the high nibble. The byte is signed, so the shift can bring in
                // sign bits; the mask below keeps only the low four.
                maskValue >>= 4;
            }
            maskValue &= 0xF;
            return maskValue;
        }
    }

    /**
     * Advances the stage one tick. During the alarm freeze nothing moves; otherwise each visible
     * actor in drawOrder runs the logic of its type, and the hero's working values go back into
     * slot 0 at the end.
     */
    public void update() {
        cameraX = GameCanvas.camera.pixelX;
        cameraY = GameCanvas.camera.pixelY;
        if (flashTimer > 0) {
            flashTimer--;
            return;
        }
        if (invulnTimer > 0) {
            invulnTimer--;
        }

        for (int i = 0; i < actorCount; i++) {
            // Visibility was set by the last render, so actors outside the view stay frozen until
            // they come on screen.
            byte idx = drawOrder[i];
            if (actorVisible[idx]) {
                actorKind = actorTypes[idx];
                int midTile;
                int exitIdx;
                int pos;
                byte cnt;
                int downtile;
                switch (actorKind) {
                    // The hero works on tempX, animFrame and animTimer rather than its slot
                    // fields; every continue in this branch leaves them for the write-back after
                    // the loop.
                    case 0: //hero
                        animFrame = actorState[idx];
                        animTimer = actorFrame[idx];
                        tempX = actorX[idx];
                        // An exit tile (6 and up) at the hero's middle picks exit tile - 6 of the
                        // current stage from GameCanvas.stageExits, laid out per stage as a count
                        // byte and that many target stages. Example: tile 7 on a stage with 2
                        // exits picks the second target; a code past the count is ignored. Setting
                        // STATE_RESET and ending the hero's turn leaves the change to the caller.
                        midTile = getTile(tempX + 5, actorY[idx] + 12);
                        if (midTile > 5) {
                            exitIdx = midTile - 6;
                            pos = 0;
                            for (int ii = 0; ii < GameCanvas.stageIndex; ii++) {
                                pos += GameCanvas.stageExits[pos] + 1;
                            }
                            cnt = GameCanvas.stageExits[pos];
                            pos++;
                            if (exitIdx < cnt) {
                                nextStage = GameCanvas.stageExits[(pos + exitIdx)];
                                GameCanvas.gameState = GameCanvas.STATE_RESET;
                                continue;
                            }
                        }
                        switch (playerState) {
                            case STATE_IDLE:
                                if (jumpCooldown > 0) {
                                    jumpCooldown--;
                                }
                                // No floor (2 or 4) under the feet starts a fall with jumpSpeed 8.
                                // There is no continue, so the input checks below can still
                                // replace the state in this same tick.
                                downtile = getTile(tempX + 5, actorY[idx] + 23);
                                if (downtile != 2 && downtile != 4) {
                                    playerState = STATE_JUMP;
                                    moveDir = 0;
                                    jumpCounter = 0;
                                    jumpVelocity = actorY[idx] << 4;
                                    verticalDir = 1;
                                    jumpSpeed = 8;
                                }
                                if (fireHeld) {
                                    animDir = 1;
                                    animFrame = 0;
                                    animTimer = 0;
                                    playerState = STATE_USE;
                                    continue;
                                }
                                if (downHeld) {
                                    playerState = STATE_CROUCH;
                                    continue;
                                }
                                // Up without sideways input tries a ladder first, then a ledge on
                                // the facing side, and only then a jump.
                                if (upHeld) {
                                    if (!moveHeld) {
                                        // The ladder grab snaps tempX to the ladder's tile column:
                                        // ladder also under x - 4 moves a tile left, the value
                                        // rounds down to a multiple of 8, goes a tile right if x +
                                        // 5 then has no ladder, and gains 2. Example: tempX 21
                                        // with a ladder on pixels 24-31 and none at 17 rounds to
                                        // 16, moves to 24 since pixel 21 has no ladder, and ends
                                        // at 26. Masking with 0xFFF8 rounds this way only for x
                                        // from 0 to 65535.
                                        if (getTile(tempX + 5, actorY[idx] + 21) == 1) {
                                            actorFacing[idx] = 0;
                                            playerState = STATE_CLIMB;
                                            if (getTile(tempX - 4, actorY[idx] + 21) == 1) {
                                                tempX -= 8;
                                            }
                                            tempX &= 0xFFF8;
                                            if (getTile(tempX + 5, actorY[idx] + 21) != 1) {
                                                tempX += 8;
                                            }
                                            tempX += 2;
                                            animFrame = 16;
                                            animDir = 1;
                                            animTimer = 0;
                                            continue;
                                        }
                                        if (actorDir[idx] == 1) {
                                            // Chest-high ledge on the right (y + 13): solid or
                                            // floor at x + 14 counts if the three cells above it
                                            // (y + 6, y - 2, y - 10) are not solid, and a floor
                                            // ledge is refused when the hero's own column has
                                            // floor at that height too. On success x snaps to the
                                            // grid, moves a tile left if the ledge already starts
                                            // at x + 9, gains 3, and the climb starts at frame 29.
                                            int uptile = getTile(tempX + 14, actorY[idx] + 13);
                                            boolean canPullUp = false;
                                            if (uptile == 2 || uptile == 4) {
                                                canPullUp = true;
                                                if (getTile(tempX + 14, actorY[idx] + 6) == 2 || getTile(tempX + 14, actorY[idx] - 2) == 2 || getTile(tempX + 14, actorY[idx] - 10) == 2) {
                                                    canPullUp = false;
                                                }
                                                if (uptile == 4 && getTile(tempX + 5, actorY[idx] + 13) == 4) {
                                                    canPullUp = false;
                                                }
                                                if (canPullUp) {
                                                    tempX &= 0xFFF8;
                                                    if (getTile(tempX + 9, actorY[idx] + 13) == 2 || getTile(tempX + 9, actorY[idx] + 13) == 4) {
                                                        tempX -= 8;
                                                    }
                                                    tempX += 3;
                                                    actorY[idx] -= 4;
                                                    animFrame = 29;
                                                    animTimer = 0;
                                                    playerState = STATE_PULL_UP;
                                                    actorFacing[idx] = 0;
                                                    continue;
                                                }
                                            }
                                            // A higher ledge (y + 5), with headroom checked one
                                            // cell further up; starting at frame 28 adds one more
                                            // lift step in STATE_PULL_UP.
                                            uptile = getTile(tempX + 14, actorY[idx] + 5);
                                            if (uptile == 2 || uptile == 4) {
                                                canPullUp = true;
                                                if (getTile(tempX + 14, actorY[idx] - 2) == 2 || getTile(tempX + 14, actorY[idx] - 10) == 2 || getTile(tempX + 14, actorY[idx] - 18) == 2) {
                                                    canPullUp = false;
                                                }
                                                if (uptile == 4 && getTile(tempX + 5, actorY[idx] + 5) == 4) {
                                                    canPullUp = false;
                                                }
                                                if (canPullUp) {
                                                    tempX &= 0xFFF8;
                                                    if (getTile(tempX + 9, actorY[idx] + 5) == 2 || getTile(tempX + 9, actorY[idx] + 5) == 4) {
                                                        tempX -= 8;
                                                    }
                                                    tempX += 3;
                                                    actorY[idx] -= 4;
                                                    animFrame = 28;
                                                    animTimer = 0;
                                                    playerState = STATE_PULL_UP;
                                                    actorFacing[idx] = 0;
                                                    continue;
                                                }
                                            }
                                        } else if (actorDir[idx] == 2) {
                                            // Mirror of the right-hand checks: probes x - 2, snaps
                                            // a tile right instead of left, and faces left (8192).
                                            int uptile = getTile(tempX - 2, actorY[idx] + 13);
                                            boolean canPullUp = false;
                                            if (uptile == 2 || uptile == 4) {
                                                canPullUp = true;
                                                if (getTile(tempX - 2, actorY[idx] + 6) == 2 || getTile(tempX - 2, actorY[idx] - 2) == 2 || getTile(tempX - 2, actorY[idx] - 10) == 2) {
                                                    canPullUp = false;
                                                }
                                                if (uptile == 4 && getTile(tempX + 5, actorY[idx] + 13) == 4) {
                                                    canPullUp = false;
                                                }
                                                if (canPullUp) {
                                                    tempX &= 0xFFF8;
                                                    if (getTile(tempX + 2, actorY[idx] + 13) == 2 || getTile(tempX + 2, actorY[idx] + 13) == 4) {
                                                        tempX += 8;
                                                    }
                                                    actorY[idx] -= 4;
                                                    animFrame = 29;
                                                    animTimer = 0;
                                                    playerState = STATE_PULL_UP;
                                                    actorFacing[idx] = 8192;
                                                    continue;
                                                }
                                            }
                                            uptile = getTile(tempX - 2, actorY[idx] + 5);
                                            if (uptile == 2 || uptile == 4) {
                                                canPullUp = true;
                                                if (getTile(tempX - 2, actorY[idx] - 2) == 2 || getTile(tempX - 2, actorY[idx] - 10) == 2 || getTile(tempX - 2, actorY[idx] - 18) == 2) {
                                                    canPullUp = false;
                                                }
                                                if (uptile == 4 && getTile(tempX + 5, actorY[idx] + 5) == 4) {
                                                    canPullUp = false;
                                                }
                                                if (canPullUp) {
                                                    tempX &= 0xFFF8;
                                                    if (getTile(tempX + 2, actorY[idx] + 5) == 2 || getTile(tempX + 2, actorY[idx] + 5) == 4) {
                                                        tempX += 8;
                                                    }
                                                    tempX -= 2;
                                                    actorY[idx] -= 4;
                                                    animFrame = 28;
                                                    animTimer = 0;
                                                    playerState = STATE_PULL_UP;
                                                    actorFacing[idx] = 8192;
                                                    continue;
                                                }
                                            }
                                        }
                                    }

                                    // Jump: starting at jumpSpeed 30 and losing 2 per tick, the
                                    // hero rises 28 + 26 + … + 2 = 210 sixteenths, about 13
                                    // pixels, before falling. A jumpCooldown left from a landing
                                    // blocks it, and up then does nothing.
                                    if (jumpCooldown == 0) {
                                        playerState = STATE_JUMP;
                                        jumpCounter = 0;
                                        jumpVelocity = actorY[idx] << 4;
                                        verticalDir = -1;
                                        jumpSpeed = 30;

                                        if (moveHeld) {
                                            moveDir = actorDir[idx];
                                        } else {
                                            moveDir = 0;
                                        }
                                        animFrame = 1;
                                        animTimer = 0;
                                        airStepTimer = 0;
                                        continue;
                                    }
                                }

                                // Walking moves one pixel per tick and is undone when a solid tile
                                // sits at chest or head height; a solid tile at foot level (y +
                                // 22) is a one-tile step the hero climbs by moving up 8. Walk
                                // frames run 1 to 10, advancing every 3 ticks.
                                if (moveHeld) {
                                    if (actorDir[idx] == 1) {
                                        tempX++;
                                        actorFacing[idx] = 0;
                                    } else if (actorDir[idx] == 2) {
                                        tempX--;
                                        actorFacing[idx] = 8192;
                                    }
                                    if (getTile(tempX + 5, actorY[idx] + 14) == 2 || getTile(tempX + 5, actorY[idx] + 6) == 2) {
                                        tempX = actorX[idx];
                                        animFrame = 0;
                                        idleCounter = 0;
                                    } else {
                                        if (getTile(tempX + 5, actorY[idx] + 22) == 2) {
                                            actorY[idx] -= 8;
                                        }
                                        animTimer++;
                                        if (animTimer > 2) {
                                            animTimer = 0;
                                            animFrame++;
                                            if (animFrame > 10) {
                                                animFrame = 1;
                                            }
                                        }
                                    }
                                } else if (animFrame == 0 || animFrame == 13) {
                                    // Standing still for more than 90 ticks switches to frame 13
                                    // for about 20 ticks, then back to 0, and the cycle repeats.
                                    idleCounter++;
                                    if (animFrame == 0 && idleCounter > 90) {
                                        animFrame = 13;
                                        idleCounter = 0;
                                    } else if (animFrame == 13 && idleCounter > 20) {
                                        animFrame = 0;
                                        idleCounter = 0;
                                    }
                                } else {
                                    animFrame = 0;
                                }
                                continue;
                            // Holding down goes to frame 19, then 20, one change every 3 ticks;
                            // releasing returns through 19 to idle. A hard landing sets animTimer
                            // to -8, so the hero stays crouched 11 ticks before frame 19.
                            case STATE_CROUCH:
                                if (!downHeld) {
                                    if (animFrame != 0) {
                                        animTimer++;
                                        if (animTimer > 2) {
                                            animTimer = 0;
                                            if (animFrame != 19) {
                                                animFrame = 19;
                                            } else {
                                                animFrame = 0;
                                                playerState = STATE_IDLE;
                                            }
                                        }
                                    } else {
                                        playerState = STATE_IDLE;
                                    }
                                } else if (animFrame != 20) {
                                    animTimer++;
                                    if (animTimer > 2) {
                                        animTimer = 0;
                                        if (animFrame != 19) {
                                            animFrame = 19;
                                        } else {
                                            animFrame++;
                                        }
                                    }
                                } else if (getTile(tempX + 5, actorY[idx] + 31) == 1) {
                                    // Fully crouched over a ladder (y + 31) starts climbing down:
                                    // the same column snap as the ladder grab, 10 pixels lower, at
                                    // frame 17 with animDir -1.
                                    actorFacing[idx] = 0;
                                    playerState = STATE_CLIMB;
                                    if (getTile(tempX - 4, actorY[idx] + 31) == 1) {
                                        tempX -= 8;
                                    }
                                    tempX &= 0xFFF8;
                                    if (getTile(tempX + 5, actorY[idx] + 31) != 1) {
                                        tempX += 8;
                                    }
                                    tempX += 2;
                                    actorY[idx] += 10;
                                    animFrame = 17;
                                    animDir = -1;
                                    animTimer = 0;
                                }
                                continue;
                            // Vertical motion runs on jumpVelocity in 1/16 pixels; touchedFloor
                            // records that the stepped fall below met a floor, so the landing test
                            // accepts it even when the feet are low in the cell.
                            case STATE_JUMP:

                                boolean touchedFloor = false;

                                // Falling: jumpSpeed grows by 2 each tick. Example: from y 100
                                // (1600) the first tick adds 10, giving 1610, still y 100; by
                                // speed 56 each tick moves 3.5 pixels.
                                if (verticalDir > 0) {
                                    if (moveDir == 0) {
                                        animFrame = 21;
                                    } else {
                                        animTimer++;
                                        if (animTimer > 6) {
                                            animTimer = 0;
                                            animFrame++;
                                            if (animFrame > 6) {
                                                moveDir = 0;
                                            }
                                        }
                                    }
                                    jumpSpeed += 2;
                                    jumpVelocity += jumpSpeed;
                                    newY = (short) ((jumpVelocity) >> 4);
                                    // A drop of more than 4 pixels is taken in 4-pixel steps,
                                    // checking the floor after each, so a fast fall stops at the
                                    // first floor it meets. Example: y 100 to 110 tries 104, 108,
                                    // then 110.
                                    if (newY - actorY[idx] > 4) {
                                        for (short s = (short) (actorY[idx] + 4); s < newY + 5; s += 4) {
                                            if (s < newY) {
                                                actorY[idx] = s;
                                            } else {
                                                actorY[idx] = newY;
                                            }

                                            int down2 = getTile(actorX[idx] + 5, actorY[idx] + 23);
                                            if (down2 == 2 || down2 == 4) {
                                                touchedFloor = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        actorY[idx] = newY;
                                    }
                                } else {
                                    // Rising: a straight jump shows frame 21 after 4 ticks; a
                                    // moving jump goes from frame 1 to 2 and holds there.
                                    if (moveDir == 0) {
                                        if (animFrame != 21) {
                                            animTimer++;
                                            if (animTimer > 3) {
                                                animTimer = 0;
                                                animFrame = 21;
                                            }
                                        }
                                    } else if (animFrame < 2) {
                                        animTimer++;
                                        if (animFrame == 1 && animTimer > 3) {
                                            animTimer = 0;
                                            animFrame++;
                                        } else if (animTimer > 6) {
                                            animTimer = 0;
                                            animFrame++;
                                        }
                                    }
                                    jumpSpeed -= 2;
                                    jumpVelocity -= jumpSpeed;
                                    newY = (short) ((jumpVelocity) >> 4);
                                    actorY[idx] = newY;
                                    // A solid tile at head height (y + 2) ends the rise; half the
                                    // remaining speed becomes the starting fall speed.
                                    if (getTile(actorX[idx] + 5, actorY[idx] + 2) == 2) {
                                        verticalDir = 1;
                                        jumpSpeed >>= 1;
                                        if (moveDir != 0) {
                                            animFrame = 5;
                                        }
                                        animTimer = 0;
                                    }
                                    // Past the top of the arc the negative speed is turned into
                                    // the fall speed.
                                    if (jumpSpeed < 0) {
                                        jumpSpeed *= -1;
                                        verticalDir = 1;
                                        animFrame = 5;
                                    }
                                }
                                // Up in the air tries a ladder, then a hanging bar just above the
                                // head, then a ledge.
                                if (upHeld) {
                                    if (!moveHeld) {
                                        if (getTile(tempX + 5, actorY[idx] + 21) == 1) {
                                            actorFacing[idx] = 0;
                                            playerState = STATE_CLIMB;
                                            if (getTile(tempX - 4, actorY[idx] + 21) == 1) {
                                                tempX -= 8;
                                            }
                                            tempX &= 0xFFF8;
                                            if (getTile(tempX + 5, actorY[idx] + 21) != 1) {
                                                tempX += 8;
                                            }
                                            tempX += 2;
                                            animFrame = 16;
                                            animDir = 1;
                                            animTimer = 0;
                                            continue;
                                        }
                                    }
                                    // Bar grab: y rounds down to its tile row, goes up a row if
                                    // the bar is not in that row, then drops 4 pixels so the hero
                                    // hangs below it. Example: y 37 with the bar found at 34
                                    // rounds to 32, the bar is in that row, and y ends at 36.
                                    if (getTile((tempX + 5), actorY[idx] - 3) == 3) {
                                        playerState = STATE_HANG;
                                        actorY[idx] &= 0xFFF8;
                                        if (getTile((tempX + 5), actorY[idx]) != 3) {
                                            actorY[idx] -= 8;
                                        }
                                        actorY[idx] += 4;
                                        animFrame = 22;
                                        animTimer = 0;
                                        animDir = 1;
                                        continue;
                                    }
                                    // Ledge grabs in the air need a straight jump and the head
                                    // probe (y - 2) within the first 3 pixels of a tile row. A hit
                                    // snaps y to the next row boundary and starts the climb at
                                    // frame 26. If the facing side has no ledge but the other side
                                    // is solid at head height, the hero turns, so a later tick can
                                    // grab that side.
                                    if ((moveDir == 0) && (((actorY[idx] - 2) & 7) < 3)) {
                                        if (actorDir[idx] == 1) {
                                            int uptile = getTile(tempX + 14, actorY[idx] - 2);
                                            boolean canPullUp = false;
                                            if (uptile == 2 || uptile == 4) {
                                                canPullUp = true;
                                                if (getTile(tempX + 14, actorY[idx] - 9) == 2
                                                        || getTile(tempX + 14, actorY[idx] - 17) == 2
                                                        || getTile(tempX + 14, actorY[idx] - 25) == 2) {
                                                    canPullUp = false;
                                                }
                                                if (getTile(tempX + 5, actorY[idx] - 2) == uptile) {
                                                    canPullUp = false;
                                                }
                                                if (canPullUp) {
                                                    actorY[idx] &= 0xFFF8;
                                                    actorY[idx] += 8;
                                                    tempX &= 0xFFF8;
                                                    if (getTile(tempX + 9, actorY[idx] - 2) == 2 || getTile(tempX + 9, actorY[idx] - 2) == 4) {
                                                        tempX -= 8;
                                                    }
                                                    tempX += 4;
                                                    actorY[idx] -= 6;
                                                    animFrame = 26;
                                                    animTimer = 0;
                                                    playerState = STATE_PULL_UP;
                                                    actorFacing[idx] = 0;
                                                    continue;
                                                }
                                            } else if (getTile(tempX - 2, actorY[idx] - 2) == 2) {
                                                actorDir[idx] = 2;
                                                actorFacing[idx] = 8192;
                                            }
                                        } else if (actorDir[idx] == 2) {
                                            int uptile = getTile(tempX - 2, actorY[idx] - 2);
                                            boolean canPullUp = false;
                                            if (uptile == 2 || uptile == 4) {
                                                canPullUp = true;
                                                if (getTile(tempX - 2, actorY[idx] - 9) == 2
                                                        || getTile(tempX - 2, actorY[idx] - 17) == 2
                                                        || getTile(tempX - 2, actorY[idx] - 25) == 2) {
                                                    canPullUp = false;
                                                }
                                                if (getTile(tempX + 5, actorY[idx] - 2) == uptile) {
                                                    canPullUp = false;
                                                }
                                                if (canPullUp) {
                                                    actorY[idx] &= 0xFFF8;
                                                    actorY[idx] += 8;
                                                    tempX &= 0xFFF8;
                                                    if (getTile(tempX + 2, actorY[idx] - 2) == 2 || getTile(tempX + 2, actorY[idx] - 2) == 4) {
                                                        tempX += 8;
                                                    }
                                                    tempX -= 2;
                                                    actorY[idx] -= 6;
                                                    animFrame = 26;
                                                    animTimer = 0;
                                                    playerState = STATE_PULL_UP;
                                                    actorFacing[idx] = 8192;
                                                    continue;
                                                }
                                            } else if (getTile(tempX + 14, actorY[idx] - 2) == 2) {
                                                actorDir[idx] = 1;
                                                actorFacing[idx] = 0;
                                            }
                                        }
                                    }
                                }

                                // Without drift, the facing still follows the held direction.
                                if (moveDir == 0) {
                                    if (moveHeld) {
                                        if (actorDir[idx] == 1) {
                                            actorFacing[idx] = 0;
                                        } else if (actorDir[idx] == 2) {
                                            actorFacing[idx] = 8192;
                                        }
                                    }

                                } else if (moveDir == 1) {
                                    actorFacing[idx] = 0;
                                    tempX++;
                                } else {
                                    actorFacing[idx] = 8192;
                                    tempX--;
                                }

                                // Holding a direction adds one extra pixel every 4 ticks, on top
                                // of any drift.
                                if (moveHeld) {
                                    airStepTimer++;
                                    if (airStepTimer > 3) {
                                        airStepTimer = 0;
                                        if (actorDir[idx] == 1) {
                                            tempX++;
                                        } else if (actorDir[idx] == 2) {
                                            tempX--;
                                        }
                                    }
                                }

                                // A wall at foot, chest or head height undoes this tick's sideways
                                // move and stops the drift.
                                if (getTile(tempX + 5, actorY[idx] + 21) == 2
                                        || getTile(tempX + 5, actorY[idx] + 14) == 2
                                        || getTile(tempX + 5, actorY[idx] + 6) == 2) {
                                    tempX = actorX[idx];
                                    moveDir = 0;
                                }
                                // Landing needs floor under the feet and either the feet within
                                // the top 4 pixels of that cell or a floor found by the stepped
                                // fall; y then snaps so the feet (y + 23) rest on the cell top.
                                // Example: feet at 163 give y = 160 - 23 = 137. Speeds above 54,
                                // reached after 24 ticks of a fall starting at 8, make a hard
                                // landing with vibration and a crouch.
                                if (verticalDir > 0) {
                                    int oldY = actorY[idx] + 23;
                                    downtile = getTile(tempX + 5, oldY);
                                    if ((downtile == 2 || downtile == 4)
                                            && ((oldY & 7) <= 3 || touchedFloor)) {
                                        actorY[idx] = (short) ((oldY & 0xFFF8) - 23);
                                        jumpCooldown = 16;
                                        playerState = STATE_IDLE;
                                        if (jumpSpeed > 54) {
                                            GameCanvas.sound.vibrate(60, 400L);
                                            playerState = STATE_CROUCH;
                                            jumpCooldown = 15;
                                            animTimer = -8;
                                            animFrame = 20;
                                        }
                                    }
                                }
                                continue;
                            // Sideways input lets go into a fall. Up and down step a 16-17-18-17
                            // frame cycle every 4 ticks; climbing moves 4 pixels each time the
                            // frame arrives at 17, descending each time it leaves 17.
                            case STATE_CLIMB:
                                if (moveHeld) {
                                    playerState = STATE_JUMP;
                                    moveDir = 0;
                                    jumpCounter = 0;
                                    jumpVelocity = actorY[idx] << 4;
                                    verticalDir = 1;
                                    jumpSpeed = 8;
                                }

                                if (upHeld) {
                                    animTimer++;
                                    if (animTimer > 3) {
                                        animTimer = 0;
                                        animFrame += animDir;
                                        if (animFrame < 16 || animFrame > 18) {
                                            animFrame = 17;
                                            animDir *= -1;
                                        }
                                        if (animFrame != 17) {
                                            animDir *= -1;
                                        } else {
                                            actorY[idx] -= 4;
                                            // No ladder at y + 20 after a step up means the top:
                                            // the hero ends crouched with the feet on a tile
                                            // boundary, one tile higher if that cell is still
                                            // ladder.
                                            if (getTile(tempX + 5, actorY[idx] + 20) != 1) {
                                                playerState = STATE_CROUCH;
                                                jumpCooldown = 15;
                                                animTimer = 0;
                                                animFrame = 20;
                                                int down3 = actorY[idx] + 23 & 0xFFF8;
                                                if (getTile(tempX + 5, down3) == 1) {
                                                    down3 -= 8;
                                                }
                                                actorY[idx] = (short) (down3 - 23);
                                                continue;
                                            }
                                        }
                                    }
                                }
                                if (downHeld) {
                                    animTimer++;
                                    if (animTimer > 3) {
                                        animTimer = 0;
                                        animFrame -= animDir;
                                        if (animFrame < 16 || animFrame > 18) {
                                            animFrame = 17;
                                            animDir *= -1;
                                        }
                                        if (animFrame != 17) {
                                            animDir *= -1;
                                            actorY[idx] += 4;
                                            // Leaving the ladder at the bottom undoes the last
                                            // step and snaps the feet to a tile boundary, one tile
                                            // lower if that cell still holds ladder, then returns
                                            // to idle.
                                            if (getTile(tempX + 5, actorY[idx] + 23) != 1) {
                                                playerState = STATE_IDLE;
                                                animTimer = 0;
                                                animFrame = 0;
                                                actorY[idx] -= 4;

                                                downtile = actorY[idx] + 23 & 0xFFF8;
                                                if (getTile(tempX + 5, downtile) == 1) {
                                                    downtile += 8;
                                                }
                                                actorY[idx] = (short) (downtile - 23);
                                            }
                                        }
                                    }
                                }
                                continue;
                            // Down drops into a fall; up pulls onto a ledge at x + 15 (or x - 3)
                            // just above the bar, with the same headroom and own-column tests as
                            // an air grab, starting at frame 26.
                            case STATE_HANG:
                                if (downHeld) {
                                    playerState = STATE_JUMP;
                                    moveDir = 0;
                                    jumpCounter = 0;
                                    jumpVelocity = actorY[idx] << 4;
                                    verticalDir = 1;
                                    jumpSpeed = 8;
                                    continue;
                                } else if (upHeld) {
                                    if (actorDir[idx] == 1) {
                                        int uptile = getTile(tempX + 15, actorY[idx] - 3);
                                        boolean canPullUp = false;
                                        if (uptile == 2 || uptile == 4) {
                                            canPullUp = true;
                                            if (getTile(tempX + 15, actorY[idx] - 10) == 2 || getTile(tempX + 15, actorY[idx] - 18) == 2
                                                    || getTile(tempX + 15, actorY[idx] - 26) == 2) {
                                                canPullUp = false;
                                            }
                                            if (getTile(tempX + 5, actorY[idx] - 3) == uptile) {
                                                canPullUp = false;
                                            }
                                            if (canPullUp) {
                                                actorY[idx] &= 0xFFF8;
                                                actorY[idx] += 8;
                                                tempX &= 0xFFF8;
                                                if (getTile(tempX + 9, actorY[idx] - 3) == 2 || getTile(tempX + 9, actorY[idx] - 3) == 4) {
                                                    tempX -= 8;
                                                }
                                                tempX += 4;
                                                actorY[idx] -= 7;
                                                animFrame = 26;
                                                animTimer = 0;
                                                playerState = STATE_PULL_UP;
                                                actorFacing[idx] = 0;
                                                continue;
                                            }
                                        }
                                    } else if (actorDir[idx] == 2) {
                                        int uptile = getTile(tempX - 3, actorY[idx] - 3);
                                        boolean canPullUp = false;
                                        if (uptile == 2 || uptile == 4) {
                                            canPullUp = true;
                                            if (getTile(tempX - 3, actorY[idx] - 10) == 2 || getTile(tempX - 3, actorY[idx] - 18) == 2
                                                    || getTile(tempX - 3, actorY[idx] - 26) == 2) {
                                                canPullUp = false;
                                            }
                                            if (getTile(tempX + 5, actorY[idx] - 3) == uptile) {
                                                canPullUp = false;
                                            }
                                            if (canPullUp) {
                                                actorY[idx] &= 0xFFF8;
                                                actorY[idx] += 8;
                                                tempX &= 0xFFF8;
                                                if (getTile(tempX + 2, actorY[idx] - 3) == 2 || getTile(tempX + 2, actorY[idx] - 3) == 4) {
                                                    tempX += 8;
                                                }
                                                actorY[idx] -= 7;
                                                tempX--;
                                                animFrame = 26;
                                                animTimer = 0;
                                                playerState = STATE_PULL_UP;
                                                actorFacing[idx] = 8192;
                                                continue;
                                            }
                                        }
                                    }
                                }

                                // Moving along the bar cycles frames 23, 24, 25, 24, 23 every 5
                                // ticks and moves only on the way back: 3 pixels entering 24 and 2
                                // entering 23, so 5 pixels per cycle. No bar under the leading
                                // hand (x + 9 or x + 2) undoes the move and resets to frame 22.
                                if (moveHeld) {
                                    if (animFrame == 22) {
                                        animFrame = 23;
                                    }
                                    animTimer++;
                                    if (animTimer > 4) {
                                        animTimer = 0;
                                        animFrame += animDir;
                                        int x2 = 0;
                                        if (animDir == -1) {
                                            if (animFrame == 24) {
                                                x2 = 3;
                                            } else {
                                                x2 = 2;
                                            }
                                        }
                                        if (actorDir[idx] == 1) {
                                            tempX += x2;
                                            actorFacing[idx] = 0;
                                        } else if (actorDir[idx] == 2) {
                                            tempX -= x2;
                                            actorFacing[idx] = 8192;

                                        }
                                        if (animFrame >= 25 || animFrame <= 23) {
                                            animDir *= -1;
                                        }
                                        if (actorDir[idx] == 1) {
                                            if (getTile(tempX + 9, actorY[idx]) != 3) {
                                                tempX = actorX[idx];
                                                animFrame = 22;
                                            }
                                            actorFacing[idx] = 0;
                                        } else if (actorDir[idx] == 2) {
                                            if (getTile(tempX + 2, actorY[idx]) != 3) {
                                                tempX = actorX[idx];
                                                animFrame = 22;
                                            }
                                            actorFacing[idx] = 8192;
                                        }
                                    }
                                } else {
                                    animFrame = 22;
                                    animDir = 1;
                                }
                                continue;
                            // Each frame lasts 6 ticks and moves the hero: 27 lowers 2, 28 lifts
                            // 7, 29 lifts 8, 30 steps onto the ledge (12 right or 10 left), and
                            // past 30 the hero ends crouched on the ledge. The starting frame of
                            // 26, 28 or 29 decides how many lifts run.
                            case STATE_PULL_UP:
                                animTimer++;
                                if (animTimer > 5) {
                                    // Frame 27 is a hold: down drops off, and after 10 ticks the
                                    // climb goes on only while up is held; otherwise animTimer is
                                    // pinned at 11 so the climb resumes as soon as up is pressed.
                                    if (animFrame == 27) {
                                        if (downHeld) {
                                            playerState = STATE_JUMP;
                                            moveDir = 0;
                                            jumpCounter = 0;
                                            jumpVelocity = actorY[idx] << 4;
                                            verticalDir = 1;
                                            jumpSpeed = 8;
                                            continue;
                                        }
                                        if (animTimer > 10) {
                                            if (!upHeld) {
                                                animTimer = 11;
                                                continue;
                                            }
                                        } else {
                                            continue;
                                        }
                                    }
                                    animTimer = 0;
                                    animFrame++;
                                    if (animFrame == 27) {
                                        actorY[idx] += 2;
                                    }
                                    if (animFrame == 28) {
                                        actorY[idx] -= 7;
                                    }
                                    if (animFrame == 29) {
                                        actorY[idx] -= 8;
                                    }
                                    if (animFrame == 30) {
                                        if (actorFacing[idx] == 0) {
                                            tempX += 12;
                                        } else {
                                            tempX -= 10;
                                        }
                                    }
                                    if (animFrame > 30) {
                                        playerState = STATE_CROUCH;
                                        animTimer = 0;
                                        animFrame = 20;
                                        // The feet are taken 6 pixels up, snapped to a tile
                                        // boundary, and raised another tile if that cell is
                                        // ladder.
                                        int down4 = actorY[idx] + 23;
                                        down4 -= 6;
                                        down4 &= 0xFFF8;
                                        if (getTile(tempX + 5, down4) == 1) {
                                            down4 -= 8;
                                        }
                                        actorY[idx] = (short) (down4 - 23);
                                    }
                                }
                                continue;
                            // Use animation: 0 jumps to 13, then 14 and 15, turns back through 14
                            // and 13 to 12, which ends in idle, each step lasting 5 ticks.
                            // Terminals act on the single tick where animFrame is 15 and animTimer
                            // is 2.
                            case STATE_USE:
                                animTimer++;
                                if (animTimer > 4) {
                                    animTimer = 0;
                                    animFrame += animDir;
                                    if (animFrame == 1) {
                                        animFrame = 13;
                                    }
                                    if (animFrame == 15) {
                                        animDir *= -1;
                                    }
                                    if (animFrame == 12) {
                                        animFrame = 0;
                                        playerState = STATE_IDLE;
                                    }
                                }
                                continue;
                            default:
                                break;
                        }
                        // an unknown state falls through to the guard logic
                    case 1: //guard
                        // Guards show walk frames 2-5 and every 7th tick step 2 pixels in
                        // actorDir's sign. actorTimer counts steps; from 42 the guard stands on
                        // frame 2 until it turns, and paused holds it on frame 2 too.
                        blocked = false;
                        int floorTile = 0;
                        if (this.actorState[idx] < 2) {
                            this.actorState[idx] = 2;
                        }
                        if (paused == true || (actorTimer[idx] >= 42)) {
                            this.actorState[idx] = 2;
                        } else {
                            actorFrame[idx]++;
                            if (actorFrame[idx] > 6) {
                                actorFrame[idx] = 0;
                                if (actorDir[idx] != 0) {
                                    this.actorState[idx]++;
                                    if (this.actorState[idx] > 5) {
                                        this.actorState[idx] = 2;
                                    }
                                    actorX[idx] += 2 * actorDir[idx];
                                    if (actorDir[idx] < 0) {
                                        actorFacing[idx] = 8192;
                                    } else {
                                        actorFacing[idx] = 0;
                                    }
                                }
                                actorTimer[idx]++;
                                // No floor (4 or 2) under the new position or a wall at y + 16 or
                                // y + 8 blocks the guard; otherwise a solid tile at foot level is
                                // a step it climbs by 8.
                                floorTile = getTile(actorX[idx] + 5, actorY[idx] + 25);
                                if (floorTile != 4 && floorTile != 2) {
                                    blocked = true;
                                }
                                if (!blocked) {
                                    if (getTile(actorX[idx] + 5, actorY[idx] + 16) == 2
                                            || getTile(actorX[idx] + 5, actorY[idx] + 8) == 2) {
                                        blocked = true;
                                    } else if (getTile(actorX[idx] + 5, actorY[idx] + 23) == 2) {
                                        actorY[idx] -= 8;
                                    }
                                }
                            }
                        }
                        // A blocked guard turns at once; one that has taken more than 40 steps
                        // turns on a tick where GameCanvas.randomInt(220) returns 12. Either way
                        // its step count restarts.
                        if ((actorTimer[idx] > 40) || (blocked == true)) {
                            if (blocked == false) {
                                if (GameCanvas.randomInt(220) == 12) {
                                    actorTimer[idx] = 0;
                                    if (actorFacing[idx] == 0) {
                                        actorFacing[idx] = 8192;
                                    } else {
                                        actorFacing[idx] = 0;
                                    }
                                    actorDir[idx] *= -1;
                                }
                            } else {
                                actorTimer[idx] = 0;
                                if (actorFacing[idx] == 0) {
                                    actorFacing[idx] = 8192;
                                } else {
                                    actorFacing[idx] = 0;
                                }
                                actorDir[idx] *= -1;
                            }
                        }
                        // The sight zone is 40 pixels wide beside the guard, from y + 2 to y + 17,
                        // the same area render fills as a triangle.
                        if (paused == false) {
                            if (actorDir[idx] > 0) {
                                if (intersects(actorX[idx] + 5, actorX[idx] + 45,
                                        actorY[idx] + 2, actorY[idx] + 17)) {
                                    raiseAlarm();
                                }
                            } else if (intersects(actorX[idx] - 40, actorX[idx],
                                    actorY[idx] + 2, actorY[idx] + 17)) {
                                raiseAlarm();
                            }

                        }
                        break;
                    default:
                        break;

                    case 2: //light
                        // An active light (actorDir 0) tests its own box against the hero every 6
                        // ticks; a terminal sets actorDir to 1 to switch it off.
                        if (actorDir[idx] == 0) {
                            actorTimer[idx]++;
                            if (actorTimer[idx] > 5) {
                                actorTimer[idx] = 0;
                                if (intersects(actorX[idx],
                                        actorX[idx] + actorWidths[actorKind],
                                        actorY[idx],
                                        actorY[idx] + actorHeights[actorKind])) {
                                    raiseAlarm();
                                }
                            }
                        }
                        break;
                    case 3: //motion sensor
                        // An active sensor tests an 11 by 20 zone above itself every 6 ticks and
                        // shows frame 0. A terminal sets actorDir to 30, which falls by one every
                        // 14 ticks, so the sensor stays off for 420 ticks.
                        if (actorDir[idx] == 0) {
                            actorTimer[idx]++;
                            if (actorTimer[idx] > 5) {
                                actorState[idx] = 0;
                                actorTimer[idx] = 0;
                                if (intersects(actorX[idx], actorX[idx] + 11,
                                        actorY[idx] - 20, actorY[idx])) {
                                    raiseAlarm();
                                }
                            }
                        } else {
                            actorTimer[idx]++;
                            if (actorTimer[idx] > 13) {
                                actorTimer[idx] = 0;
                                actorDir[idx]--;
                            }
                        }
                        break;
                    case 4: //camera
                        // An active camera watches one side at a time, tested every 8 ticks: state
                        // 0 the zone x + 10 to x + 20, state 1 the zone x - 17 to x - 7, both from
                        // y + 13 to y + 30. After 8 tests without an alarm it switches side, so
                        // each side lasts 64 ticks while the hero stays unseen.
                        if (actorDir[idx] == 0) {
                            actorTimer[idx]++;
                            if (actorTimer[idx] > 7) {
                                actorTimer[idx] = 0;
                                boolean frameadvance = true;

                                if (paused == false) {
                                    if (this.actorState[idx] == 0) {
                                        if (intersects((actorX[idx] + 10),
                                                (actorX[idx] + 20),
                                                (actorY[idx] + 13),
                                                (actorY[idx] + 30))) {
                                            raiseAlarm();
                                            frameadvance = false;
                                        }
                                    } else if (intersects((actorX[idx] - 17),
                                            (actorX[idx] - 7),
                                            (actorY[idx] + 13),
                                            (actorY[idx] + 30))) {
                                        raiseAlarm();
                                        frameadvance = false;
                                    }
                                }
                                if (frameadvance == true) {
                                    actorFrame[idx]++;
                                }
                                if (actorFrame[idx] > 7) {
                                    actorFrame[idx] = 0;
                                    if (this.actorState[idx] == 0) {
                                        this.actorState[idx] = 1;
                                    } else {
                                        this.actorState[idx] = 0;
                                    }
                                }
                            }
                        }
                        break;
                    case 5: //terminal
                        // actorDir 0 marks a used terminal; otherwise it cycles frames 0-2, one
                        // change every 3 ticks.
                        if (actorDir[idx] == 0) {
                            actorState[idx] = 0;
                        } else {
                            actorFrame[idx]++;
                            if (actorFrame[idx] > 2) {
                                actorState[idx]++;
                                actorFrame[idx] = 0;
                                if (actorState[idx] > 2) {
                                    actorState[idx] = 0;
                                }
                            }
                        }
                        // animFrame and animTimer are the hero values from the previous update,
                        // since terminals precede the hero in drawOrder; together these tests
                        // match one tick per use.
                        if (playerState != STATE_USE
                                || actorDir[idx] == 0
                                || animFrame != 15
                                || animTimer != 2) {
                            continue;
                        }

                        if (intersects(actorX[idx],
                                (actorX[idx] + actorWidths[actorKind]),
                                actorY[idx],
                                (actorY[idx] + actorHeights[actorKind]))) {
                            GameCanvas.gameState = GameCanvas.STATE_NOTICE;
                            GameCanvas.stateTimer = 0;
                            GameCanvas.sound.play(1);
                            GameCanvas.starScrollX = -40;

                            if (actorDir[idx] < 50) { // slot of the linked device
                                // A light or camera is switched off (actorDir 1) and the terminal
                                // is spent; a motion sensor gets a 30-step countdown while the
                                // terminal stays usable, and devicesOff only counts it when the
                                // sensor was active.
                                GameCanvas.noticeLines[1] = GameCanvas.messages[0];
                                byte deviceType = actorTypes[actorDir[idx]];
                                if (deviceType == 2) { // light
                                    GameCanvas.noticeLines[0] = GameCanvas.messages[1];
                                    actorDir[actorDir[idx]] = 1;
                                    actorState[actorDir[idx]] = 1;
                                    actorDir[idx] = 0;
                                    GameCanvas.devicesOff++;
                                }
                                if (deviceType == 3) { // motion sensor
                                    GameCanvas.noticeLines[1] = GameCanvas.messages[2];
                                    GameCanvas.noticeLines[0] = GameCanvas.messages[3];
                                    if (actorDir[actorDir[idx]] == 0) {
                                        GameCanvas.devicesOff++;
                                    }
                                    actorDir[actorDir[idx]] = 30;
                                    actorState[actorDir[idx]] = 1;
                                }
                                if (deviceType == 4) { // camera
                                    GameCanvas.noticeLines[0] = GameCanvas.messages[4];
                                    actorDir[actorDir[idx]] = 1;
                                    actorDir[idx] = 0;
                                    GameCanvas.devicesOff++;
                                }

                            } else if (actorDir[idx] < 100) {
                                // Codes 50 to 99 mark power cut code - 50 as done and spend the
                                // terminal.
                                GameCanvas.noticeLines[0] = GameCanvas.messages[5];
                                GameCanvas.noticeLines[1] = GameCanvas.messages[6];
                                GameCanvas.powerCut[actorDir[idx] - 50] = true;
                                actorDir[idx] = 0;
                                GameCanvas.powerCuts++;
                            } else {
                                // Codes 100 and up are letters: letterDone[code - 100] is set, and
                                // the final pair of messages shows once lettersFound reaches
                                // letterCount.
                                GameCanvas.lettersFound++;
                                if (GameCanvas.lettersFound >= letterCount) {
                                    GameCanvas.noticeLines[0] = GameCanvas.messages[73];
                                    GameCanvas.noticeLines[1] = GameCanvas.messages[74];
                                } else {
                                    GameCanvas.noticeLines[0] = GameCanvas.messages[7];
                                    GameCanvas.noticeLines[1] = GameCanvas.messages[8];
                                }
                                GameCanvas.letterDone[actorDir[idx] - 100] = true;
                                actorDir[idx] = 0;

                            }
                        }
                        break;
                    // Type 6 needs at least actorDir letters marked among letterDone[0..9]. With
                    // fewer it shows the required count; otherwise it starts STATE_SWEEP scaled by
                    // level. Example: level 5 gives hackDifficulty 3, safeWidth 26 and marginWidth
                    // 17.
                    case 6:

                        if (playerState != STATE_USE
                                || animFrame != 15
                                || animTimer != 2) {
                            continue;
                        }

                        if (intersects(actorX[idx],
                                (actorX[idx] + actorWidths[actorKind]),
                                actorY[idx],
                                (actorY[idx] + actorHeights[actorKind]))) {
                            GameCanvas.sound.play(1);
                            GameCanvas.starScrollX = -40;
                            int count = 0;
                            for (int j = 0; j < 10; j++) {
                                if (GameCanvas.letterDone[j]) {
                                    count++;
                                }
                            }
                            GameCanvas.stateTimer = 0;
                            GameCanvas.stateCounter = 0;
                            if (count < actorDir[idx]) {
                                GameCanvas.gameState = GameCanvas.STATE_NOTICE;
                                GameCanvas.noticeLines[0] = GameCanvas.messages[66];
                                GameCanvas.noticeLines[1] = "" + actorDir[idx] + GameCanvas.messages[67];
                            } else {
                                GameCanvas.gameState = GameCanvas.STATE_SWEEP;
                                GameCanvas.hackDifficulty = 1 + levelNumber / 2;
                                GameCanvas.hackTries = 2;
                                GameCanvas.missed = false;
                                GameCanvas.moveLock = false;
                                GameCanvas.safeWidth = 20 + GameCanvas.hackDifficulty * 2;
                                GameCanvas.marginWidth = 20 - GameCanvas.hackDifficulty;
                                // Java's % keeps the sign of nextInt(), so the offset lies between
                                // -(safeWidth - 1) and safeWidth - 1.
                                GameCanvas.sweepOffset = GameCanvas.random.nextInt() % GameCanvas.safeWidth;
                                GameCanvas.sweepDir = 1;
                                GameCanvas.hitFlag = 0;
                            }
                        }
                        break;
                }
            }
        }
        // The hero's working values go back into slot 0 here, after every actor has run.
        actorState[0] = (byte) animFrame;
        actorFrame[0] = (byte) animTimer;
        actorX[0] = (short) tempX;
    }

    /**
     * Tests an open box against the hero box shrunk to x + 2..x + 9 and y + 4..y + 21, using slot
     * 0's stored position; touching edges do not count. Example: with the hero at (100, 50), a
     * zone from x 105 to 145 overlaps, while one starting at 109 does not.
     */
    boolean intersects(int left, int right, int top, int bottom) {
        if (left < actorX[0] + actorWidths[0] - 2
                && right > actorX[0] + 2
                && top < actorY[0] + actorHeights[0] - 2
                && bottom > actorY[0] + 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ignored while invulnTimer runs. Otherwise it counts an alarm and starts the 60-tick freeze;
     * the tenth alarm switches to STATE_FAILED once GameCanvas.painting is false, while earlier
     * ones grant 100 ticks of protection.
     */
    public void raiseAlarm() {
        if (invulnTimer != 0) {
            return;
        }
        GameCanvas.sound.play(0);
        GameCanvas.alarmCount++;
        flashTimer = 60;

        if (GameCanvas.alarmCount >= 10) {
            while (GameCanvas.painting);

            GameCanvas.stateTimer = 0;
            GameCanvas.stateCounter = 255;
            GameCanvas.gameState = GameCanvas.STATE_FAILED;
        } else {
            invulnTimer = 100;
        }
    }

    /**
     * Draws actors in drawOrder relative to the camera and decides actorVisible for each, which
     * update then uses.
     */
    public void render(Graphics g) {
        g.setColor(255, 0, 0);
        for (int i = 0; i < actorCount; i++) {
            byte idx = drawOrder[i];
            int xx = actorX[idx] - cameraX;
            int yy = actorY[idx] - cameraY;

            if (idx == 0) {
                // During the freeze, rectangles 6 pixels apart grow outward from the hero's sprite
                // frame, more of them as flashTimer falls: at 30 there are 5, at offsets 0 to 24.
                if (flashTimer > 0) {
                    int poffx = 0;
                    if (actorFacing[0] == 0) {
                        poffx = xx - 3 + sprites[0].frameX[sprites[0].frame];
                    } else {
                        poffx = xx + sprites[0].frameX[sprites[0].frame];
                    }
                    int poffy = yy - 4 + sprites[0].frameY[sprites[0].frame];
                    short pw = sprites[0].frameW[sprites[0].frame];
                    short ph = sprites[0].frameH[sprites[0].frame];
                    g.setClip(0, 0, 176, 208);
                    for (int i2 = 0; i2 < 60 - flashTimer; i2 += 6) {
                        int r2 = i2 << 1;
                        g.drawRect(poffx - i2, poffy - i2, pw + r2, ph + r2);
                    }
                } else if (invulnTimer > 0) {
                    // While protected the hero blinks, hidden 8 ticks out of every 16; this skip
                    // also leaves its visibility flag unchanged.
                    if ((invulnTimer & 15) > 7) {
                        continue;
                    }
                }
            }
            byte t = actorTypes[idx];
            // Culling against the 176 by 208 view; guards and cameras keep 30 extra pixels on each
            // side, so their sight zones still work slightly off screen.
            if ((yy > 208) || (yy < -actorHeights[t])) {
                actorVisible[idx] = false;
                continue;
            }

            if (t != 1 && t != 4) {
                if (xx < -actorWidths[t]
                        || xx > 176) {
                    actorVisible[idx] = false;
                    continue;
                }
            } else if ((xx < -actorWidths[t] - 30)
                    || (xx > 206)) {
                actorVisible[idx] = false;
                continue;
            }


            actorVisible[idx] = true;

            if (t == 6) { // type 6 has no sprite
            } else {
                sprites[t].lastFrame = actorFacing[idx];
                int poffx = 0;
                if (t == 0) {
                    poffx = xx - 3;
                    sprites[t].setPosition(poffx, yy - 4);
                } else if (t == 1) {
                    if (actorFacing[idx] == 0) {
                        sprites[t].frame = 0;
                        sprites[t].setPosition(xx - 2, yy);
                        sprites[t].draw(g);
                    } else {
                        flippedGuardSprite.frame = 0;
                        xx -= 4;
                        flippedGuardSprite.setPosition(xx - 2, yy);
                        flippedGuardSprite.draw(g);
                    }
                    // Unless paused, the triangle covers the same zone the guard's intersects test
                    // uses; a paused guard shows a question mark above it instead.
                    if (!paused) {
                        g.setClip(0, 0, 176, 208);
                        if (actorFacing[idx] == 0) {
                            GameCanvas.directGraphics.fillTriangle(xx + 5, yy + 2, xx + 45, yy + 2, xx + 45, yy + 19, 0x60FF0000);
                        } else {
                            GameCanvas.directGraphics.fillTriangle(xx, yy + 2, xx - 40, yy + 2, xx - 40, yy + 19, 0x60FF0000);
                        }
                    } else {
                        g.setClip(0, 0, 176, 208);
                        g.setFont(GameCanvas.smallFont);
                        if (actorFacing[idx] == 0) {
                            g.drawString("?", xx + 7, yy - 1, Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            g.drawString("?", xx + 3, yy - 1, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                } else {
                    sprites[t].setPosition(xx, yy);
                    // An active sensor fills its zone, from x..x + 10 at its base widening to x -
                    // 3..x + 13 twenty pixels up; its test uses the box x..x + 11.
                    if (t == 3) {
                        if (actorState[idx] == 0) {
                            g.setClip(0, 0, 176, 208);
                            polyX[0] = xx;
                            polyY[0] = yy;
                            polyX[1] = xx - 3;
                            polyY[1] = yy - 20;
                            polyX[2] = xx + 13;
                            polyY[2] = yy - 20;
                            polyX[3] = xx + 10;
                            polyY[3] = yy;
                            GameCanvas.directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0x60FF0000);
                        }
                    } else if (t == 4) {
                        // An active camera fills the side it watches below itself; the
                        // left-watching state also draws its sprite 5 pixels further left.
                        if (actorDir[idx] == 0 && !paused) {
                            g.setClip(0, 0, 176, 208);
                            if (actorState[idx] == 0) {
                                GameCanvas.directGraphics.fillTriangle(xx + 7, yy + 8, xx + 7, yy + 31, xx + 21, yy + 31, 0x60FF0000);
                            } else {

                                sprites[t].setPosition(xx - 5, yy);

                                GameCanvas.directGraphics.fillTriangle(xx - 5, yy + 8, xx - 19, yy + 31, xx - 5, yy + 31, 0x60FF0000);
                            }
                        }
                    }
                }
                // Types 3 and up, and anything facing right, use the normal sprite. A left-facing
                // hero uses the flipped hero sprite 4 pixels further left, and other left-facing
                // types use the flipped guard sprite at the position set above.
                sprites[t].frame = actorState[idx];
                if (t > 2 || actorFacing[idx] == 0) {
                    sprites[t].draw(g);
                } else if (t == 0) {
                    flippedHeroSprite.setPosition((xx - 7), (yy - 4));
                    flippedHeroSprite.frame = actorState[idx];
                    flippedHeroSprite.draw(g);
                } else {
                    flippedGuardSprite.frame = actorState[idx];
                    flippedGuardSprite.draw(g);
                }
            }
        }
    }
}
