/*
 * Runs a MIDP game's main loop, screen state machine, key handling, player movement and saved
 * settings on one full-screen GameCanvas. run() loops until exitRequested is set, letting a frame
 * through every 66 ms or more and calling the update method for screenState. keyPressed and
 * keyReleased run on the event thread: they set keyAction and inputConsumed, and keyPressed calls
 * handleState at once for menu states. Each update method reads those two fields, changes
 * screenState or a menu index, and calls render, which draws that screen and flushes. Play state
 * is shared through LevelScene statics and the world object, and four settings bytes persist in
 * the record store "Nuts".
 */
package nuts;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameCanvas so the off-screen buffer from getGraphics is shown by flushGraphics, and
 * implements Runnable so run() can be the game thread's body. Most fields are static, so any
 * second instance would share them with this one, and LevelScene code reads several of them too.
 */
public final class NutsCanvas extends GameCanvas implements Runnable {

    /**
     * The run loop calls notifyDestroyed on this when it ends, so it must be set before
     * exitRequested can become true.
     */
    public MIDlet midlet;

    /**
     * Ends the run loop when set. pause, the ending screen's confirm and the main menu's last
     * option set it, and initialize clears it.
     */
    private boolean exitRequested = false;

    /**
     * Scene for the current level. loadLevel replaces it, and the menu and title screens also call
     * it for the logo and title, so it must exist before the first frame is drawn.
     */
    private LevelScene world;

    /**
     * One-based number of the selected or playing level; the LevelScene label lookups take
     * currentLevel - 1.
     */
    public static int currentLevel = 1;
    /**
     * Highest unlocked level. The level list cannot select beyond it, and saveProgress stores it
     * as one byte, so values above 127 read back negative.
     */
    public static int maxLevel = 1;

    /**
     * Canvas size and its integer halves, all 0 until setupScreen runs during the title state.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    public static int halfHeight = 0;
    public static int halfWidth = 0;

    /**
     * Game action of the held key as getGameAction gives it (1 up, 2 left, 5 right, 6 down, 8
     * fire), or confirmCode or cancelCode for the soft keys. -1234 means no key. -124 marks a
     * repeated press in play and matches no case.
     */
    public int keyAction = -1234;

    /**
     * Time read at the top of each loop pass, in milliseconds.
     */
    public static long frameTime = 0L;

    /**
     * Time of the last frame let through the 65 ms gate.
     */
    public static long lastFrameTime = 0L;

    /**
     * Counts down once per gated frame and is reset to 15 when it reaches 0.
     */
    public static long tickCounter = 0L;

    /**
     * Play frames run so far; its parity blinks the low-time label.
     */
    public static long frameCount = 0L;

    /**
     * Map view pan offsets in map cells, passed to drawTiles. updateGame centres them on the
     * cursor when the pause menu opens and keeps them within bounds while panning.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Main menu row, 0 to 5, wrapping at both ends.
     */
    private int menuIndex = 0;

    /**
     * Sound level, 0 to 10 on the slider, where 0 means off; saved in byte 1.
     */
    public static int volume = 0;

    /**
     * Volume to restore when the slider is cancelled; it is copied when the slider or the sound
     * question opens.
     */
    public static int savedVolume = 0;

    /**
     * 0 until the sound question has been answered. When nonzero, the title goes straight to the
     * splash and loadProgress restores the saved volume.
     */
    public static int introDone = 0;

    /**
     * While true, the run loop lets a frame through without waiting 65 ms; renderLoading clears
     * it.
     */
    public static boolean forceRedraw = false;
    /**
     * Set by the menu update methods when they read an unconsumed key, so that they redraw.
     */
    public static boolean actionHandled = true;

    /**
     * Asks the next update call to render even with no key. While it is set, the run loop calls
     * handleState for the states that have no branch of their own there.
     */
    public static boolean needsRedraw = false;

    /**
     * Current move code, direction plus 4 times kind. Directions are 0 up, 1 down, 2 left, 3
     * right. Kinds are 0 step, 1 action, 2 or 3 blocked, 4 turn, 5 idle facing. So 18 is turn left
     * and 21 is idle facing down; 254 is the no-move code used at start and when a level ends.
     */
    public static int moveState = 254;
    /**
     * Gate for starting a move in updateGame. 0xFF accepts any direction, a value 0 to 3 would
     * accept only that direction code, and 0xFE, set by setupSprite, accepts none until a ready
     * frame sets it back to 0xFF.
     */
    public static char moveKeyState = 0xff;

    /**
     * Set when a move sequence plays its last frame; the next play frame treats it like
     * world.tick() returning true.
     */
    public boolean moveDone = false;

    /**
     * Half the player sprite's position per direction code, filled by loadLevel. Index 0 and 1
     * hold +y/2 and -y/2, index 2 and 3 hold +x/2 and -x/2, and the other axis is 0.
     */
    public static int[] xOffsets = new int[4];
    public static int[] yOffsets = new int[4];

    /**
     * Current screen: one of the STATE_ constants, or 4, which like 14 shows the result screen.
     */
    public static int screenState = 10;
    /**
     * Chooses where the result screen leads. 4, set by startLevel, goes to the level list; 14, set
     * by the pause menu's restart, starts the level again.
     */
    public static int returnCode = 14;

    /**
     * Frame countdown for the title, result and level-number screens. 50 frames of at least 66 ms
     * each last 3.3 s or more.
     */
    public int timer = 0;

    /**
     * In play, true while the pan-the-map view is shown instead of the moving player.
     */
    private boolean mapView = false;
    /**
     * True once the held key has been acted on or released. keyPressed clears it, so each press
     * acts at most once in the menus.
     */
    private boolean inputConsumed = false;
    public static Graphics graphics;

    /**
     * Rules scroll position, moved by screenHeight / 16 - 2 per key; a 320-pixel screen gives
     * steps of 18.
     */
    private int scrollPos = 0;
    /**
     * Credits page counter, never taken below 0.
     */
    private int selectCount = 0;
    /**
     * Set when the last drawRules or drawCredits call returned 0; it stops the forward keys on
     * those screens.
     */
    private boolean noneAvailable = false;

    /**
     * Pause menu row, 0 to 2, wrapping.
     */
    private int optionIndex = 0;

    /**
     * False while startLevel loads a level and starts music, true after.
     */
    private boolean midiReady = false;

    /**
     * Raw key codes of the soft keys; -1230 means not known yet.
     */
    public static int softKeyLeft = -1230;
    public static int softKeyRight = -1230;

    /**
     * Synthetic actions for the left and right soft keys, outside the values getGameAction
     * returns.
     */
    public static int cancelCode = 1111;
    public static int confirmCode = -1111;

    /**
     * Screen states. 4 and 14 have no name here and both show the result screen.
     */
    private static final int STATE_GAME = 2;
    private static final int STATE_LEVEL_LIST = 1;
    private static final int STATE_PAUSE_MENU = 12;
    private static final int STATE_LEVEL_NUMBER = 3;
    private static final int STATE_TITLE = 10;
    private static final int STATE_MAIN_MENU = 6;
    private static final int STATE_SPLASH = 0;
    private static final int STATE_RULES = 7;
    private static final int STATE_ENDING = 5;
    private static final int STATE_CREDITS = 8;
    private static final int STATE_SOUND = 11;
    private static final int STATE_LOADING = 9;
    private static final int STATE_VOLUME_SLIDER = 13;

    /**
     * Set on every key release, on each ready frame in play and throughout map view. While it is
     * false in play, pressing again the key whose action is held turns keyAction into -124.
     */
    public static boolean keyLatched = false;
    /**
     * When set, any key release clears keyAction, not only the release of the key that set it.
     */
    public static boolean forceRelease = false;

    public NutsCanvas() {
        // false keeps key events flowing to keyPressed and keyReleased instead of suppressing
        // them.
        super(false);
    }

    /**
     * Full-screen mode is set before getGraphics so the buffer covers the whole display.
     * screenWidth and screenHeight stay 0 until setupScreen runs, which render() does while in
     * STATE_TITLE, the start state set here. Play starts from the highest unlocked level.
     */
    public final void initialize() {
        LevelScene.streamLoaded = false;
        setFullScreenMode(true);
        graphics = getGraphics();
        exitRequested = false;
        screenState = STATE_TITLE;
        inputConsumed = false;
        // Starting value for the countdown in updateTitle: 50 frames of at least 66 ms each,
        // about 3.3 s or more.
        timer = 50;
        // loadProgress also restores introDone, the scroll flag and, once the intro is done, the
        // volume; without a save it returns 1.
        maxLevel = loadProgress();
        currentLevel = maxLevel;
        // Reads the key and ski resources into Utils before the first level is built.
        loadAssets();
        // Builds world now because the first title frame calls world.drawTitle.
        loadLevel(currentLevel);
        flushGraphics();
    }

    /**
     * Ends the run loop, which then calls notifyDestroyed, and runs hideNotify directly.
     */
    public final void pause() {
        exitRequested = true;
        hideNotify();
    }

    /**
     * Repeats are ignored, so a held key gives one keyPressed; play keeps moving because keyAction
     * stays set until release.
     */
    public final void keyRepeated(int keyCode) {}

    /**
     * Turns a key code into keyAction, clears inputConsumed and dispatches menu states through
     * handleState on the event thread. Play, splash, title and the timed screens read keyAction
     * from the run loop instead.
     */
    public final void keyPressed(int keyCode) {
        // In play, a new press of the key whose action is already held, before any release or
        // ready frame has latched, becomes -124 and is not dispatched.
        if (screenState == STATE_GAME) {
            if (!keyLatched && !inputConsumed) {
                if (getGameAction(keyCode) == this.keyAction) {
                    this.keyAction = -124;
                    return;
                }
            }
        }

        // Keys other than the soft keys take their game action; the right soft key becomes
        // confirmCode and the left becomes cancelCode.
        if (keyCode != softKeyLeft && keyCode != softKeyRight) {
            this.keyAction = getGameAction(keyCode);
        } else if (keyCode == softKeyRight) {
            this.keyAction = confirmCode;
        } else {
            this.keyAction = cancelCode;
        }

        // The first unmapped key pressed on the splash screen becomes the right soft key
        if (screenState == STATE_SPLASH) {
            if (softKeyRight == -1230) {
                if (keyAction == 0) {
                    softKeyRight = keyCode;
                }
            }
        }

        // Once the right soft key is known, any other key without a game action acts as cancel, so
        // the left soft key works even when softKeyLeft was never set.
        if (keyAction == 0) {
            if (softKeyRight != -1230) {
                if (keyCode == softKeyRight) {
                    this.keyAction = confirmCode;
                } else {
                    this.keyAction = cancelCode;
                }
            }
        }

        // Clearing inputConsumed before dispatch lets the handler act on this press.
        this.inputConsumed = false;
        this.handleState();
    }

    /**
     * Runs System.gc on every release, then clears the action where it matches and marks input
     * consumed and latched.
     */
    public final void keyReleased(int keyCode) {
        System.gc();
        // Only the release of the key whose action is held clears it, so releasing an older key
        // keeps a newer one active.
        if (getGameAction(keyCode) == this.keyAction) {
            this.keyAction = -1234;
        }

        if (forceRelease) {
            this.keyAction = -1234;
        }

        // Makes every update method ignore keyAction until the next press.
        this.inputConsumed = true;
        keyLatched = true;
    }

    /**
     * Routes to the menu handlers that act on keyAction; other states do nothing here. Called from
     * keyPressed and from run while needsRedraw is set.
     */
    public final void handleState() {
        if (screenState == STATE_LEVEL_LIST)
        {
            updateLevelList();
        } else if (screenState == STATE_MAIN_MENU)
        {
            updateMainMenu();
        } else if (screenState == STATE_ENDING)
        {
            updateEnding();
        } else if (screenState == STATE_RULES)
        {
            updateRules();
        } else if (screenState == STATE_PAUSE_MENU)
        {
            updatePauseMenu();
        } else if (screenState == STATE_SOUND)
        {
            updateSound();
        } else if (screenState == STATE_VOLUME_SLIDER)
        {
            updateVolumeMenu();
        }
    }

    /**
     * Draws the current screen into the off-screen buffer and flushes it. The loading state draws
     * and flushes nothing, so the frame startLevel drew stays on screen.
     */
    public final void render() {

        if (screenState != STATE_LOADING)
        {
            if (screenState == STATE_GAME)
            {
                // Play clears to black first. The map view draws tiles at the pan offsets;
                // otherwise world.updateSprites draws the scene.
                clearScreen();

                if (mapView) {
                    world.drawTiles(offsetX, offsetY);
                } else {
                    world.updateSprites();
                }

                // While 16 to 19 time units remain, label 1 is drawn on odd frames, so it blinks.
                if (LevelScene.timeLeft < 20 && LevelScene.timeLeft > 15) {
                    if (frameCount % 2 == 1) {
                        Utils.drawLabel(halfWidth - 14, screenHeight - 12, 1, Utils.ALIGN_CENTER, 0);
                    }
                }
            } else if (screenState == STATE_SPLASH)
            {
                renderSplash();
            } else if (screenState == STATE_LEVEL_LIST)
            {
                renderLevelList();
            } else if (screenState == STATE_LEVEL_NUMBER)
            {
                renderLevelNumber();
            } else if (screenState != 4 && screenState != 14) {
                if (screenState == STATE_ENDING)
                {
                    renderEnding();
                } else if (screenState == STATE_MAIN_MENU)
                {
                    renderMainMenu();
                } else if (screenState == STATE_CREDITS)
                {
                    renderCredits();
                } else if (screenState == STATE_RULES)
                {
                    renderRules();
                } else if (screenState == STATE_VOLUME_SLIDER)
                {
                    renderSliderMenu();
                } else if (screenState == STATE_TITLE)
                {
                    // The title state calls setupScreen every frame, so the canvas size is reread
                    // and the title redrawn while it lasts.
                    setupScreen();
                } else if (screenState == STATE_SOUND)
                {
                    renderSound();
                } else if (screenState == STATE_PAUSE_MENU)
                {
                    renderPauseMenu();
                }
            } else {
                this.renderResult();
            }

            this.flushGraphics();
        }
    }

    /**
     * Sound question. Two rows sit at halfHeight - 16 and halfHeight, with style 3 marking the
     * current choice as in the other menus: row 49 is marked when volume is 0 and row 48
     * otherwise.
     */
    public final void renderSound() {
        world.drawLogo();

        Utils.drawLabel(halfWidth - 14, 3, 47, Utils.ALIGN_CENTER, 4);

        if (volume == 0) {
            Utils.drawLabel(halfWidth - 14, halfHeight - 16, 48, Utils.ALIGN_CENTER, 1);
            Utils.drawLabel(halfWidth - 14, halfHeight, 49, Utils.ALIGN_CENTER, 3);
        } else {
            Utils.drawLabel(halfWidth - 14, halfHeight - 16, 48, Utils.ALIGN_CENTER, 3);
            Utils.drawLabel(halfWidth - 14, halfHeight, 49, Utils.ALIGN_CENTER, 1);
        }
    }

    /**
     * Pause menu over the map. baseY = halfHeight - optionIndex * 16 keeps the selected row at
     * halfHeight, so with halfHeight 160 and optionIndex 2 the rows sit at 128, 144 and 160.
     */
    public final void renderPauseMenu() {
        clearScreen();
        world.drawTiles(offsetX, offsetY);
        int baseY = halfHeight - optionIndex * 16;
        int x = halfWidth - 14;
        Utils.drawLabel(halfWidth - 14, 3, 33, Utils.ALIGN_CENTER, 4);
        if (optionIndex == 0) {
            Utils.drawLabel(x, baseY + 0, 34, Utils.ALIGN_CENTER, 3);
        } else {
            Utils.drawLabel(x, baseY + 0, 34, Utils.ALIGN_CENTER, 1);
        }
        if (optionIndex == 1) {
            Utils.drawLabel(x, baseY + 16, 35, Utils.ALIGN_CENTER, 3);
        } else {
            Utils.drawLabel(x, baseY + 16, 35, Utils.ALIGN_CENTER, 1);
        }
        if (optionIndex == 2) {
            Utils.drawLabel(x, baseY + 32, 36, Utils.ALIGN_CENTER, 3);
        } else {
            Utils.drawLabel(x, baseY + 32, 36, Utils.ALIGN_CENTER, 1);
        }

        Utils.drawLabel(0, screenHeight - 12, 46, Utils.ALIGN_LEFT, 4);
        Utils.drawLabel(screenWidth - 28, screenHeight - 12, 43, Utils.ALIGN_RIGHT, 0);
    }

    /**
     * Draws the loading screen. startLevel flushes it itself because render skips the loading
     * state.
     */
    public final void renderLoading() {
        world.drawLogo();

        Utils.drawLabel(halfWidth - 14, screenHeight - 12, 2, Utils.ALIGN_CENTER, 4);

        // Clearing forceRedraw here returns the run loop to its 65 ms pacing.
        forceRedraw = false;
    }

    /**
     * Closing screen after the last level: the logo, the effect sprite set up in updateGame, four
     * lines of text around halfHeight and soft-key hints.
     */
    public final void renderEnding() {
        world.drawLogo();

        // Restart the effect animation at a random spot once it has played through
        LevelScene.effectSprite.nextFrame();
        if (LevelScene.effectSprite.getFrame() >= LevelScene.effectSprite.getFrameSequenceLength() - 1) {
            LevelScene.effectSprite.setPosition(
                    Utils.randomInt(screenWidth - LevelScene.effectSprite.getWidth()),
                    Utils.randomInt(screenHeight - LevelScene.effectSprite.getHeight()));
            LevelScene.effectSprite.setFrame(0);
        }
        LevelScene.effectSprite.paint(graphics);

        int centerY = halfHeight;
        int x = halfWidth - 14;
        Utils.drawLabel(x, centerY - 32, 40, Utils.ALIGN_CENTER, 1);
        Utils.drawLabel(x, centerY - 16, 41, Utils.ALIGN_CENTER, 1);
        Utils.drawLabel(x, centerY, 3, Utils.ALIGN_CENTER, 1);
        Utils.drawLabel(x, centerY + 16, 4, Utils.ALIGN_CENTER, 1);

        Utils.drawLabel(x, 3, 37, Utils.ALIGN_CENTER, 4);
        Utils.drawLabel(0, screenHeight - 12, 10, Utils.ALIGN_LEFT, 4);
        Utils.drawLabel(screenWidth - 28, screenHeight - 12, 39, Utils.ALIGN_RIGHT, 0);
    }

    /**
     * Level-number screen shown between levels, with the level's label and group label 32 pixels
     * apart over label 5. Nothing is cleared, so it draws over whatever the buffer holds from the
     * last play frame.
     */
    public final void renderLevelNumber() {
        Utils.drawLabel(halfWidth - 14, screenHeight - 12 - 16, LevelScene.levelLabel(currentLevel - 1), Utils.ALIGN_CENTER, 1);
        Utils.drawLabel(halfWidth - 14 + 32, screenHeight - 12 - 16, LevelScene.levelGroupLabel(currentLevel - 1), Utils.ALIGN_CENTER, 1);
        Utils.drawLabel(halfWidth - 14, screenHeight - 12, 5, Utils.ALIGN_CENTER, 1);
    }

    /**
     * Result screen for states 4 and 14; like the level-number screen, it draws over the buffer
     * without clearing.
     */
    public final void renderResult() {

        // Running out of time is checked before health, so when both are at 0 the time message 6
        // shows; label 8 covers neither case.
        if (LevelScene.timeLeft <= 0) {
            Utils.drawLabel(halfWidth - 14, screenHeight - 12 - 16 - 16, 6, Utils.ALIGN_CENTER, 2);
        } else if (LevelScene.health <= 0) {
            Utils.drawLabel(halfWidth - 14, screenHeight - 12 - 16 - 16, 7, Utils.ALIGN_CENTER, 2);
        } else {
            Utils.drawLabel(halfWidth - 14, screenHeight - 12 - 16 - 16, 8, Utils.ALIGN_CENTER, 2);
        }

        Utils.drawLabel(halfWidth - 14, screenHeight - 12 - 16, LevelScene.levelLabel(currentLevel - 1), Utils.ALIGN_CENTER, 2);
        Utils.drawLabel(halfWidth - 14 + 32, screenHeight - 12 - 16, LevelScene.levelGroupLabel(currentLevel - 1), Utils.ALIGN_CENTER, 2);
        Utils.drawLabel(halfWidth - 14, screenHeight - 12, 9, Utils.ALIGN_CENTER, 2);

    }

    /**
     * Level list. baseY = halfHeight - currentLevel * 16 puts the selected level's row (index
     * currentLevel - 1) at halfHeight - 16; with halfHeight 160 and currentLevel 3, baseY is 112
     * and that row is at 144.
     */
    public final void renderLevelList() {
        int baseY = halfHeight - currentLevel * 16;
        world.drawLogo();

        for (int level = 0; level < LevelScene.levelCount; ++level) {
            // Rows at or below the bottom edge are skipped; rows above the top are still drawn and
            // clipped.
            if (level * 16 + baseY < screenHeight) {
                // Levels up to maxLevel use style 3 when selected and style 1 otherwise. The first
                // test covers those before the highest unlocked one, and the second covers that
                // one.
                if (level < maxLevel - 1) {
                    if (level == currentLevel - 1) {
                        Utils.drawLabel(halfWidth - 14, level * 16 + baseY, LevelScene.levelLabel(level), Utils.ALIGN_CENTER, 3);
                        Utils.drawLabel(halfWidth - 14 + 32, level * 16 + baseY, LevelScene.levelGroupLabel(level), Utils.ALIGN_CENTER, 3);
                    } else {
                        Utils.drawLabel(halfWidth - 14, level * 16 + baseY, LevelScene.levelLabel(level), Utils.ALIGN_CENTER, 1);
                        Utils.drawLabel(halfWidth - 14 + 32, level * 16 + baseY, LevelScene.levelGroupLabel(level), Utils.ALIGN_CENTER, 1);
                    }
                }

                if (level == maxLevel - 1) {
                    if (level == currentLevel - 1) {
                        Utils.drawLabel(halfWidth - 14, level * 16 + baseY, LevelScene.levelLabel(level), Utils.ALIGN_CENTER, 3);
                        Utils.drawLabel(halfWidth - 14 + 32, level * 16 + baseY, LevelScene.levelGroupLabel(level), Utils.ALIGN_CENTER, 3);
                    } else {
                        Utils.drawLabel(halfWidth - 14, level * 16 + baseY, LevelScene.levelLabel(level), Utils.ALIGN_CENTER, 1);
                        Utils.drawLabel(halfWidth - 14 + 32, level * 16 + baseY, LevelScene.levelGroupLabel(level), Utils.ALIGN_CENTER, 1);
                    }
                }

                // Levels past maxLevel are drawn in style 2, and updateLevelList never selects
                // them.
                if (level > maxLevel - 1) {
                    Utils.drawLabel(halfWidth - 14, level * 16 + baseY, LevelScene.levelLabel(level), Utils.ALIGN_CENTER, 2);
                    Utils.drawLabel(halfWidth - 14 + 32, level * 16 + baseY, LevelScene.levelGroupLabel(level), Utils.ALIGN_CENTER, 2);
                }
            }
        }

        Utils.drawLabel(halfWidth - 14, 3, 45, Utils.ALIGN_CENTER, 4);
        Utils.drawLabel(0, screenHeight - 12, 10, Utils.ALIGN_LEFT, 4);
        Utils.drawLabel(screenWidth - 28, screenHeight - 12, 42, Utils.ALIGN_RIGHT, 0);
    }

    /**
     * Volume slider with 11 rows for the values 0 to 10. rowY starts at halfHeight - volume * 16
     * and each row is drawn at rowY + 16, so the selected value sits at halfHeight + 16.
     */
    public final void renderSliderMenu() {
        int rowY = halfHeight - volume * 16;
        int x = halfWidth - 14;

        world.drawLogo();

        for (int step = 0; step < 11; ++step) {
            // Rows under the 16-pixel title band or past the bottom edge are skipped.
            if (rowY + 16 > 16 && rowY + 16 < screenHeight) {

                if (step == 0) {
                    if (volume == 0) {
                        Utils.drawLabel(x, rowY + 16, 14, Utils.ALIGN_CENTER, 3);
                    } else {
                        Utils.drawLabel(x, rowY + 16, 14, Utils.ALIGN_CENTER, 1);
                    }
                } else {
                    // Rows 1 to 10 show ten marks: one '&' for each unit up to the row's value and
                    // '%' for the rest, so row 3 reads &&&%%%%%%%.
                    String bar = "";

                    for (int i = 0; i < 10; ++i) {
                        if (i < step) {
                            bar = (new StringBuffer()).append(bar).append("&").toString();
                        } else {
                            bar = (new StringBuffer()).append(bar).append("%").toString();
                        }
                    }

                    // The selected row gets a style 3 bar behind it; the other rows use style 1.
                    if (volume == step) {
                        Utils.drawFontBar(x + 28, rowY + 16, 240, 16, 3);
                        Utils.drawText(x + 28, rowY + 16, bar, Utils.ALIGN_CENTER, 3);
                    } else {
                        Utils.drawFontBar(x, rowY + 16, 240, 16, 1);
                        Utils.drawText(x + 28, rowY + 16, bar, Utils.ALIGN_CENTER, 1);
                    }
                }
            }

            rowY += 16;
        }

        Utils.drawLabel(halfWidth - 14, 3, 13, Utils.ALIGN_CENTER, 4);
        Utils.drawLabel(0, screenHeight - 12, 46, Utils.ALIGN_LEFT, 4);
        Utils.drawLabel(screenWidth - 28, screenHeight - 12, 43, Utils.ALIGN_RIGHT, 0);
    }

    /**
     * Six-row main menu, scrolled like the pause menu so the selected row sits at halfHeight. Each
     * row is drawn only if it lies below the 16-pixel title band and above the bottom edge.
     */
    public final void renderMainMenu() {
        int baseY = halfHeight - menuIndex * 16;
        int x = halfWidth - 14;

        world.drawLogo();

        if (baseY + 0 > 16 && baseY + 0 < screenHeight) {
            if (menuIndex == 0) {
                Utils.drawLabel(x, baseY + 0, 12, Utils.ALIGN_CENTER, 3);
            } else {
                Utils.drawLabel(x, baseY + 0, 12, Utils.ALIGN_CENTER, 1);
            }
        }

        // Row 1 shows the volume label with a ten-mark bar built as in renderSliderMenu, or label
        // 14 alone when volume is 0.
        if (baseY + 16 > 16 && baseY + 16 < screenHeight) {
            if (volume != 0) {
                String bar = "";

                for (int i = 0; i < 10; ++i) {
                    if (i < volume) {
                        bar = (new StringBuffer()).append(bar).append("&").toString();
                    } else {
                        bar = (new StringBuffer()).append(bar).append("%").toString();
                    }
                }

                if (menuIndex == 1) {
                    Utils.drawLabel(x, baseY + 16, 13, Utils.ALIGN_CENTER, 3);
                    Utils.drawText(x + 32 + 14, baseY + 16, bar, Utils.ALIGN_CENTER, 3);
                } else {
                    Utils.drawLabel(x, baseY + 16, 13, Utils.ALIGN_CENTER, 1);
                    Utils.drawText(x + 32 + 14, baseY + 16, bar, Utils.ALIGN_CENTER, 1);
                }
            } else if (menuIndex == 1) {
                Utils.drawLabel(x, baseY + 16, 14, Utils.ALIGN_CENTER, 3);
            } else {
                Utils.drawLabel(x, baseY + 16, 14, Utils.ALIGN_CENTER, 1);
            }
        }

        // Row 2 shows label 16 or 17 depending on LevelScene.scrollEnabled, which menu option 2
        // toggles.
        if (baseY + 32 > 16 && baseY + 32 < screenHeight) {
            if (!LevelScene.scrollEnabled) {
                if (menuIndex == 2) {
                    Utils.drawLabel(x, baseY + 32, 16, Utils.ALIGN_CENTER, 3);
                } else {
                    Utils.drawLabel(x, baseY + 32, 16, Utils.ALIGN_CENTER, 1);
                }
            } else if (menuIndex == 2) {
                Utils.drawLabel(x, baseY + 32, 17, Utils.ALIGN_CENTER, 3);
            } else {
                Utils.drawLabel(x, baseY + 32, 17, Utils.ALIGN_CENTER, 1);
            }
        }

        if (baseY + 48 > 16 && baseY + 48 < screenHeight) {
            if (menuIndex == 3) {
                Utils.drawLabel(x, baseY + 48, 18, Utils.ALIGN_CENTER, 3);
            } else {
                Utils.drawLabel(x, baseY + 48, 18, Utils.ALIGN_CENTER, 1);
            }
        }

        if (baseY + 64 > 16 && baseY + 64 < screenHeight) {
            if (menuIndex == 4) {
                Utils.drawLabel(x, baseY + 64, 19, Utils.ALIGN_CENTER, 3);
            } else {
                Utils.drawLabel(x, baseY + 64, 19, Utils.ALIGN_CENTER, 1);
            }
        }

        if (baseY + 80 > 16 && baseY + 80 < screenHeight) {
            if (menuIndex == 5) {
                Utils.drawLabel(x, baseY + 80, 21, Utils.ALIGN_CENTER, 3);
            } else {
                Utils.drawLabel(x, baseY + 80, 21, Utils.ALIGN_CENTER, 1);
            }
        }

        // The main menu draws only a right-hand hint at the bottom.
        Utils.drawLabel(halfWidth - 14, 3, 11, Utils.ALIGN_CENTER, 4);
        Utils.drawLabel(screenWidth - 28, screenHeight - 12, 43, Utils.ALIGN_RIGHT, 4);
    }

    /**
     * Splash: the logo and one corner hint, redrawn every frame by updateSplash.
     */
    public final void renderSplash() {
        world.drawLogo();
        Utils.drawLabel(screenWidth - 28, screenHeight - 12, 22, Utils.ALIGN_RIGHT, 4);
    }

    /**
     * Reads the canvas size each time it runs; the halves use integer division, so a width of 175
     * gives halfWidth 87. The clip is reset to the full canvas before world.drawTitle.
     */
    public final void setupScreen() {
        // Fills the whole canvas red before drawTitle draws over it.
        getGraphics().setColor(255, 0, 0);
        getGraphics().fillRect(0, 0, getWidth(), getHeight());
        screenHeight = getHeight();
        screenWidth = getWidth();
        getGraphics().setClip(0, 0, getWidth(), getHeight());
        halfHeight = getHeight() / 2;
        halfWidth = getWidth() / 2;
        world.drawTitle();
    }

    public final void renderCredits() {
        clearScreen();
        this.noneAvailable = false;
        // A zero return sets noneAvailable, which hides the right-hand label and stops
        // updateCredits from advancing selectCount.
        if (Utils.drawCredits() == 0) {
            this.noneAvailable = true;
        }
        Utils.drawLabel(halfWidth - 14, 3, 19, Utils.ALIGN_CENTER, 4);
        Utils.drawLabel(0, screenHeight - 12, 46, Utils.ALIGN_LEFT, 4);
        if (!this.noneAvailable) {
            // Label 32 is right-aligned at the very screen edge, unlike the other hints at
            // screenWidth - 28.
            Utils.drawLabel(screenWidth, screenHeight - 12, 32, Utils.ALIGN_RIGHT, 0);
        }
    }

    /**
     * Rules page, laid out like the credits page but with title label 31.
     */
    public final void renderRules() {
        clearScreen();
        this.noneAvailable = false;
        // A zero return sets noneAvailable, which hides the right-hand label and stops updateRules
        // from scrolling further.
        if (Utils.drawRules() == 0) {
            this.noneAvailable = true;
        }
        Utils.drawLabel(halfWidth - 14, 3, 31, Utils.ALIGN_CENTER, 4);
        Utils.drawLabel(0, screenHeight - 12, 46, Utils.ALIGN_LEFT, 4);
        if (!this.noneAvailable) {
            Utils.drawLabel(screenWidth, screenHeight - 12, 32, Utils.ALIGN_RIGHT, 0);
        }
    }

    /**
     * Game thread body. It paces frames, counts the one-second timer and calls the update method
     * for screenState until exitRequested is set, then destroys the MIDlet.
     */
    public final void run() {
        while (!this.exitRequested) {
            frameTime = System.currentTimeMillis();

            // Spin until the next frame is due
            if (frameTime - lastFrameTime <= 65L && !forceRedraw) {
                continue;
            }

            // tickCounter counts gated frames, so decrementTimer runs once every 15 frames, about
            // once per second at 66 ms or more per frame. It only runs during play, not while
            // scrolling the map view (mapView).
            --tickCounter;
            if (tickCounter <= 0L) {
                if (screenState == STATE_GAME && !mapView) {
                    world.decrementTimer();
                }

                tickCounter = 15L;
            }

            // Only gated frames move lastFrameTime, so the gap is measured from the last frame
            // actually run.
            lastFrameTime = frameTime;
            // Play, splash, level number, credits, loading, title and result states update every
            // frame. The remaining menu states run through handleState only when needsRedraw asks,
            // since keyPressed drives them otherwise.
            if (screenState == STATE_GAME) {
                updateGame();
            } else if (screenState == STATE_SPLASH)
            {
                updateSplash();
            } else if (screenState == STATE_LEVEL_NUMBER)
            {
                updateLevelNumber();
            } else if (screenState != 4 && screenState != 14) {
                if (screenState == STATE_CREDITS)
                {
                    updateCredits();
                } else if (screenState == STATE_LOADING)
                {
                    updateLoading();
                } else if (screenState == STATE_TITLE)
                {
                    updateTitle();
                } else if (needsRedraw) {
                    handleState();
                }
            } else {
                updateResult();
            }

            // Waits 1 ms per pass to give other threads time; an interrupt is ignored.
            try {
                synchronized (this) {
                    wait(1L);
                }
            } catch (Exception e) {
            }
        }

        // Reached only after exitRequested is set, so the MIDlet ends once the loop stops.
        this.midlet.notifyDestroyed();
    }

    /**
     * Starts a new animation for the player. imageIndex picks the image set, and the sprite is
     * re-centred using that set's offsets because the sets differ. moveFrame restarts at 0,
     * because it indexes the sequence's moveX and moveY. transform 2 is Sprite.TRANS_MIRROR, used
     * for the left-facing sequences.
     */
    public static final void setupSprite(int[] frames, int moveDir, int transform, int imageIndex) {
        LevelScene.playerFrameIndex = imageIndex;
        // setImage comes before setFrameSequence because changing a Sprite's image can reset its
        // frame sequence.
        LevelScene.playerSprite.setImage(LevelScene.playerImages[imageIndex], LevelScene.frameWidths[imageIndex], LevelScene.frameHeights[imageIndex]);
        LevelScene.playerSprite.setFrameSequence(frames);
        LevelScene.playerSprite.setTransform(transform);
        LevelScene.playerSprite.setPosition(
                halfWidth + LevelScene.spriteOffsetX[imageIndex] + LevelScene.playerDrawX + LevelScene.cameraOffsetX,
                halfHeight + LevelScene.spriteOffsetY[imageIndex] + LevelScene.playerDrawY + LevelScene.cameraOffsetY
        );
        // 0xFE blocks further direction input until a ready frame in updateGame sets it back to
        // 0xFF. currentMode mirrors moveState for LevelScene.
        moveState = moveDir;
        moveKeyState = 0xFE;
        LevelScene.moveFrame = 0;
        LevelScene.currentMode = moveDir;
    }

    private void updateLoading() {
        if (inputConsumed) {
            if (midiReady) {
                inputConsumed = true;
            }
        }
    }

    /**
     * With mapView set, direction keys pan the map view and FIRE returns to play. Otherwise this
     * runs one frame of play: end-of-level checks, the step timer, new key input, then one frame
     * of the current move.
     */
    private void updateGame() {
        if (mapView) {
            // Map view keeps keys latched, so keyPressed does not turn presses of the held key
            // into -124.
            keyLatched = true;

            if (!inputConsumed) {

                if (keyAction == 8) {
                    screenState = STATE_GAME;
                    mapView = false;
                    inputConsumed = true;
                }

                // LEFT raises offsetX up to the cells across minus the map width plus 3: with a
                // 240-pixel screen, 16-pixel tiles, overlayScale 2 and a 20-cell map that is 240 /
                // 8 - 20 + 3 = 13. RIGHT lowers it to no less than -2.
                if (keyAction == 2 && offsetX < screenWidth / (LevelScene.tileWidth / LevelScene.overlayScale) - LevelScene.mapWidth + 3) {
                    ++offsetX;
                }

                if (keyAction == 5 && offsetX > -2) {
                    --offsetX;
                }

                // UP and DOWN bound offsetY the same way, using heights.
                if (keyAction == 1 && offsetY < screenHeight / (LevelScene.tileHeight / LevelScene.overlayScale) - LevelScene.mapHeight + 3) {
                    ++offsetY;
                }

                if (keyAction == 6 && offsetY > -2) {
                    --offsetY;
                }
            }
        } else {
            // The end of a level waits until the player's animation is back on frame 0, then shows
            // the result screen for 50 frames.
            if (LevelScene.levelDone && LevelScene.playerSprite.getFrame() == 0) {
                moveState = 254;
                screenState = 4;
                timer = 50;
                return;
            }

            if (!inputConsumed) {

                // FIRE opens the pause menu unless the level is ending, centring the map offsets
                // on the cursor: cursorX 10 on a screen 30 cells wide gives offsetX = -10 + 15 =
                // 5.
                if (keyAction == 8) {
                    if (!LevelScene.levelFinished && !LevelScene.levelDone) {
                        offsetX = -LevelScene.cursorX + screenWidth / (Utils.cellWidth / LevelScene.overlayScale) / 2;
                        offsetY = -LevelScene.cursorY + screenHeight / (Utils.cellHeight / LevelScene.overlayScale) / 2;
                        inputConsumed = true;
                        world.clearOverlay();
                        screenState = STATE_PAUSE_MENU;
                        optionIndex = 0;
                        needsRedraw = true;
                    }
                }

            }

            if (LevelScene.levelFinished && LevelScene.playerSprite.getFrame() == 0) {
                // Levels are numbered 1..levelCount. Before the last one, the level-number
                // screen shows for 50 frames and then advances. After the last one, currentLevel
                // is clamped and the closing screen with its effect sprite is shown.
                if (currentLevel <= LevelScene.levelCount - 1) {
                    screenState = STATE_LEVEL_NUMBER;
                    timer = 50;
                } else {
                    currentLevel = LevelScene.levelCount;
                    screenState = STATE_ENDING;
                    needsRedraw = true;
                    // The effect sprite cuts the happy image into 6 frames stacked vertically and
                    // is placed 20 px left of and 35 px above the player start, plus the camera
                    // offset.
                    LevelScene.effectSprite = new Frog(LevelScene.happyImage, LevelScene.happyImage.getWidth(), LevelScene.happyImage.getHeight() / 6);
                    LevelScene.effectSprite.setFrameSequence(LevelScene.happyFrames);
                    LevelScene.effectSprite.setPosition(
                            LevelScene.playerStartX - 20 + LevelScene.cameraOffsetX,
                            LevelScene.playerStartY - 35 + LevelScene.cameraOffsetY
                    );
                }
            }

            // stepReady is 1 only on a frame where the scene reports a tick or the last move
            // completed and actionTimer has run out. The direction blocks below check the next
            // cell only then.
            int stepReady = 0;
            // While the level is ending, the sprite keeps animating but takes no input.
            if (LevelScene.levelDone || LevelScene.levelFinished) {
                LevelScene.playerSprite.nextFrame();
            } else {
                // actionTimer drops by one per such frame, and the frame on which it reaches 0 is
                // ready too: from 2, the first frame makes it 1 and the second makes it 0 and sets
                // stepReady. Each ready frame frees direction input, restarts moveFrame and
                // latches keys.
                if (world.tick() || moveDone) {
                    if (LevelScene.actionTimer == 0) {
                        moveKeyState = 0xFF;
                        stepReady = 1;
                        moveDone = false;
                        LevelScene.moveFrame = 0;
                        keyLatched = true;
                    } else {
                        --LevelScene.actionTimer;
                    }

                    if (LevelScene.actionTimer == 0) {
                        moveKeyState = 0xFF;
                        stepReady = 1;
                        moveDone = false;
                        LevelScene.moveFrame = 0;
                        keyLatched = true;
                    }
                }

                // New moves start only with the sprite on frame 0, an unconsumed key held and the
                // level still running. Nothing here consumes the key, so holding a direction
                // starts a new move each time the previous one has ended.
                if (!LevelScene.levelDone && LevelScene.playerSprite.getFrame() == 0 && !inputConsumed && keyAction != -1234) {
                    // For each direction, a nonzero actionTimer starts an action (kind 1).
                    // Otherwise it starts a step when already idle facing that way (20 +
                    // direction) and a turn when not. Pressing LEFT while moveState is 22 calls
                    // setupSprite with stepLeft, move 2, mirror transform 2 and image set 0.
                    switch (keyAction) {
                        case 1:
                            if (moveKeyState == 0 || moveKeyState == 0xFF) {
                                if (LevelScene.actionTimer == 0) {
                                    if (moveState == 20) {
                                        setupSprite(LevelScene.stepUpSequence.frameIndices, 0, 0, 1);
                                    } else {
                                        setupSprite(LevelScene.turnUpSequence.frameIndices, 16, 0, 1);
                                    }
                                } else {
                                    setupSprite(LevelScene.actionUpSequence.frameIndices, 4, 0, 3);
                                }
                            }
                            break;
                        // Left and right share image set 0, with left mirrored by transform 2. The
                        // up, down and left actions use set 3 and the right action uses set 2.
                        case 2:
                            if (moveKeyState == 2 || moveKeyState == 0xFF) {
                                if (LevelScene.actionTimer == 0) {
                                    if (moveState == 22) {
                                        setupSprite(LevelScene.stepLeftSequence.frameIndices, 2, 2, 0);
                                    } else {
                                        setupSprite(LevelScene.turnLeftSequence.frameIndices, 18, 2, 0);
                                    }
                                } else {
                                    setupSprite(LevelScene.actionLeftSequence.frameIndices, 6, 2, 3);
                                }
                            }
                            break;
                        case 5:
                            if (moveKeyState == 3 || moveKeyState == 0xFF) {
                                if (LevelScene.actionTimer == 0) {
                                    if (moveState == 23) {
                                        setupSprite(LevelScene.stepRightSequence.frameIndices, 3, 0, 0);
                                    } else {
                                        setupSprite(LevelScene.turnRightSequence.frameIndices, 19, 0, 0);
                                    }
                                } else {
                                    setupSprite(LevelScene.actionRightSequence.frameIndices, 7, 0, 2);
                                }
                            }
                            break;
                        case 6:
                            if (moveKeyState == 1 || moveKeyState == 0xFF) {
                                if (LevelScene.actionTimer == 0) {
                                    if (moveState == 21) {
                                        setupSprite(LevelScene.stepDownSequence.frameIndices, 1, 0, 2);
                                    } else {
                                        setupSprite(LevelScene.turnDownSequence.frameIndices, 17, 0, 2);
                                    }
                                } else {
                                    setupSprite(LevelScene.actionDownSequence.frameIndices, 5, 0, 3);
                                }
                            }
                            break;
                    }
                }

                // Each case walks one sequence frame per call. moveFrame must stay below the
                // sequence length, and the last frame resets it to 0, sets moveDone and settles on
                // idle facing that way.
                switch (moveState) {
                    case 0:
                    case 4:
                    case 8:
                    case 12:
                    case 16: {
                        // On a ready frame where canMove refuses the cell above, the switch stops
                        // here if that cell has no pickup. If it has one, the blocked-up sequence
                        // (12) starts.
                        if (stepReady != 0 && !world.canMove(LevelScene.cursorX, LevelScene.cursorY - 1, 0, -1)) {
                            if (!LevelScene.hasPickup(LevelScene.cursorX, LevelScene.cursorY - 1)) {
                                break;
                            }
                            setupSprite(LevelScene.blockedUpSequence.frameIndices, 12, 0, 1);
                        }

                        // On a ready frame whose target cell has blocked false, the move ends as
                        // idle facing up (20) with no animation; otherwise one frame of the
                        // current move runs.
                        if (!(stepReady == 0 || stepReady != 0 && LevelScene.tileAt(LevelScene.cursorX, LevelScene.cursorY - 1).blocked)) {
                            moveState = 20;
                            moveKeyState = 0xFF;
                            LevelScene.moveFrame = 0;
                        } else {
                            if (moveState == 0) {
                                // The sequence's per-frame offsets are passed to shiftView
                                // negated, one entry per moveFrame.
                                world.shiftView(
                                        -LevelScene.stepUpSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.stepUpSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                if (LevelScene.moveFrame < LevelScene.stepUpSequence.moveY.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 20;
                                }
                            }

                            // Codes 8 and 12 both play the blocked-up sequence.
                            if (moveState == 8 || moveState == 12) {
                                world.shiftView(
                                        -LevelScene.blockedUpSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.blockedUpSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                if (LevelScene.moveFrame < LevelScene.blockedUpSequence.moveY.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 20;
                                }
                            }

                            if (moveState == 4) {
                                world.shiftView(
                                        -LevelScene.actionUpSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.actionUpSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                // During an action the sprite is also nudged vertically by
                                // pickupOffsets[moveFrame]. At moveFrame 10 it switches to image
                                // set 1 and is re-centred from that set's offsets.
                                if (LevelScene.moveFrame < LevelScene.actionUpSequence.moveY.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.playerSprite.move(0, LevelScene.pickupOffsets[LevelScene.moveFrame]);

                                    ++LevelScene.moveFrame;

                                    if (LevelScene.moveFrame == 10) {
                                        LevelScene.playerFrameIndex = 1;
                                        LevelScene.playerSprite.setImage(
                                                LevelScene.playerImages[LevelScene.playerFrameIndex],
                                                LevelScene.frameWidths[LevelScene.playerFrameIndex],
                                                LevelScene.frameHeights[LevelScene.playerFrameIndex]);
                                        LevelScene.playerSprite.setPosition(
                                                screenWidth / 2 + LevelScene.spriteOffsetX[LevelScene.playerFrameIndex] + LevelScene.playerDrawX + LevelScene.cameraOffsetX,
                                                halfHeight + LevelScene.spriteOffsetY[LevelScene.playerFrameIndex] + LevelScene.playerDrawY + LevelScene.cameraOffsetY);
                                    }
                                } else {
                                    // actionTimer is zeroed so the next direction press starts a
                                    // step rather than another action; checkTile and spawnDust
                                    // run once per completed action.
                                    LevelScene.actionTimer = 0;
                                    world.checkTile();
                                    LevelScene.spawnDust();
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 20;
                                    LevelScene.actionTimer = 0;
                                }
                            }

                            // Turns only animate, with no view shift.
                            if (moveState == 16) {
                                if (LevelScene.moveFrame < LevelScene.turnUpSequence.moveX.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 20;
                                }
                            }
                        }
                        break;
                    }

                    // Down follows the up case with cursorY + 1, blocked-down (13) and idle 21,
                    // and the action switches to image set 2 at moveFrame 10.
                    case 1:
                    case 5:
                    case 9:
                    case 13:
                    case 17: {
                        if (stepReady != 0 && !world.canMove(LevelScene.cursorX, LevelScene.cursorY + 1, 0, 1)) {
                            if (!LevelScene.hasPickup(LevelScene.cursorX, LevelScene.cursorY + 1)) {
                                break;
                            }
                            setupSprite(LevelScene.blockedDownSequence.frameIndices, 13, 0, 2);
                        }

                        if (!(stepReady == 0 || stepReady != 0 && LevelScene.tileAt(LevelScene.cursorX, LevelScene.cursorY + 1).blocked)) {
                            moveState = 21;
                            moveKeyState = 0xFF;
                            LevelScene.moveFrame = 0;
                        } else {
                            if (moveState == 1) {
                                world.shiftView(
                                        -LevelScene.stepDownSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.stepDownSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                if (LevelScene.moveFrame < LevelScene.stepUpSequence.moveY.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 21;
                                }
                            }

                            if (moveState == 9 || moveState == 13) {
                                world.shiftView(
                                        -LevelScene.blockedDownSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.blockedDownSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                if (LevelScene.moveFrame < LevelScene.blockedDownSequence.moveY.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 21;
                                }
                            }

                            if (moveState == 5) {
                                world.shiftView(
                                        -LevelScene.actionDownSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.actionDownSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                if (LevelScene.moveFrame < LevelScene.actionDownSequence.moveY.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.playerSprite.move(0, LevelScene.pickupOffsets[LevelScene.moveFrame]);

                                    ++LevelScene.moveFrame;

                                    if (LevelScene.moveFrame == 10) {
                                        LevelScene.playerFrameIndex = 2;
                                        LevelScene.playerSprite.setImage(
                                                LevelScene.playerImages[LevelScene.playerFrameIndex],
                                                LevelScene.frameWidths[LevelScene.playerFrameIndex],
                                                LevelScene.frameHeights[LevelScene.playerFrameIndex]);
                                        LevelScene.playerSprite.setPosition(
                                                screenWidth / 2 + LevelScene.spriteOffsetX[LevelScene.playerFrameIndex] + LevelScene.playerDrawX + LevelScene.cameraOffsetX,
                                                halfHeight + LevelScene.spriteOffsetY[LevelScene.playerFrameIndex] + LevelScene.playerDrawY + LevelScene.cameraOffsetY);
                                    }
                                } else {
                                    LevelScene.actionTimer = 0;
                                    world.checkTile();
                                    LevelScene.spawnDust();
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 21;
                                    LevelScene.actionTimer = 0;
                                }
                            }

                            if (moveState == 17) {
                                if (LevelScene.moveFrame < LevelScene.turnDownSequence.moveX.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 21;
                                }
                            }
                        }
                        break;
                    }

                    // Left follows the up case with cursorX - 1, mirrored blocked-left (14) and
                    // idle 22, and the action switches to mirrored image set 0 at moveFrame 10.
                    case 2:
                    case 6:
                    case 10:
                    case 14:
                    case 18: {
                        if (stepReady != 0 && !world.canMove(LevelScene.cursorX - 1, LevelScene.cursorY, -1, 0)) {
                            if (!LevelScene.hasPickup(LevelScene.cursorX - 1, LevelScene.cursorY)) {
                                break;
                            }
                            setupSprite(LevelScene.blockedLeftSequence.frameIndices, 14, 2, 0);
                        }

                        if (!(stepReady == 0 || stepReady != 0 && LevelScene.tileAt(LevelScene.cursorX - 1, LevelScene.cursorY).blocked)) {
                            moveState = 22;
                            moveKeyState = 0xFF;
                            LevelScene.moveFrame = 0;
                        } else {
                            if (moveState == 2) {
                                world.shiftView(
                                        -LevelScene.stepLeftSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.stepLeftSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                if (LevelScene.moveFrame < LevelScene.stepLeftSequence.moveX.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 22;
                                }
                            }

                            if (moveState == 10 || moveState == 14) {
                                world.shiftView(
                                        -LevelScene.blockedLeftSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.blockedLeftSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                if (LevelScene.moveFrame < LevelScene.blockedLeftSequence.moveX.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 22;
                                }
                            }

                            if (moveState == 6) {
                                world.shiftView(
                                        -LevelScene.actionLeftSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.actionLeftSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                if (LevelScene.moveFrame < LevelScene.actionLeftSequence.moveX.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.playerSprite.move(0, LevelScene.pickupOffsets[LevelScene.moveFrame]);

                                    ++LevelScene.moveFrame;

                                    if (LevelScene.moveFrame == 10) {
                                        LevelScene.playerFrameIndex = 0;
                                        LevelScene.playerSprite.setTransform(2);
                                        LevelScene.playerSprite.setImage(
                                                LevelScene.playerImages[LevelScene.playerFrameIndex],
                                                LevelScene.frameWidths[LevelScene.playerFrameIndex],
                                                LevelScene.frameHeights[LevelScene.playerFrameIndex]);
                                        LevelScene.playerSprite.setPosition(
                                                screenWidth / 2 + LevelScene.spriteOffsetX[LevelScene.playerFrameIndex] + LevelScene.playerDrawX + LevelScene.cameraOffsetX,
                                                halfHeight + LevelScene.spriteOffsetY[LevelScene.playerFrameIndex] + LevelScene.playerDrawY + LevelScene.cameraOffsetY);
                                    }
                                } else {
                                    LevelScene.actionTimer = 0;
                                    world.checkTile();
                                    LevelScene.spawnDust();
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 22;
                                    LevelScene.actionTimer = 0;
                                }
                            }

                            if (moveState == 18) {
                                if (LevelScene.moveFrame < LevelScene.turnLeftSequence.moveX.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 22;
                                }
                            }
                        }
                        break;
                    }

                    // Right follows the up case with cursorX + 1, blocked-right (15) and idle 23,
                    // and the action switches to unmirrored image set 0 at moveFrame 10.
                    case 3:
                    case 7:
                    case 11:
                    case 15:
                    case 19: {
                        if (stepReady != 0 && !world.canMove(LevelScene.cursorX + 1, LevelScene.cursorY, 1, 0)) {
                            if (!LevelScene.hasPickup(LevelScene.cursorX + 1, LevelScene.cursorY)) {
                                break;
                            }
                            setupSprite(LevelScene.blockedRightSequence.frameIndices, 15, 0, 0);
                        }

                        if (!(stepReady == 0 || stepReady != 0 && LevelScene.tileAt(LevelScene.cursorX + 1, LevelScene.cursorY).blocked)) {
                            moveState = 23;
                            moveKeyState = 0xFF;
                            LevelScene.moveFrame = 0;
                        } else {
                            if (moveState == 3) {
                                world.shiftView(
                                        -LevelScene.stepRightSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.stepRightSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                if (LevelScene.moveFrame < LevelScene.stepRightSequence.moveX.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 23;
                                }
                            }

                            if (moveState == 11 || moveState == 15) {
                                world.shiftView(
                                        -LevelScene.blockedRightSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.blockedRightSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                if (LevelScene.moveFrame < LevelScene.blockedRightSequence.moveX.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 23;
                                }
                            }

                            if (moveState == 7) {
                                world.shiftView(
                                        -LevelScene.actionRightSequence.moveX[LevelScene.moveFrame],
                                        -LevelScene.actionRightSequence.moveY[LevelScene.moveFrame],
                                        moveState);

                                if (LevelScene.moveFrame < LevelScene.actionRightSequence.moveX.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.playerSprite.move(0, LevelScene.pickupOffsets[LevelScene.moveFrame]);

                                    ++LevelScene.moveFrame;

                                    if (LevelScene.moveFrame == 10) {
                                        LevelScene.playerFrameIndex = 0;
                                        LevelScene.playerSprite.setImage(
                                                LevelScene.playerImages[LevelScene.playerFrameIndex],
                                                LevelScene.frameWidths[LevelScene.playerFrameIndex],
                                                LevelScene.frameHeights[LevelScene.playerFrameIndex]);
                                        LevelScene.playerSprite.setPosition(
                                                screenWidth / 2 + LevelScene.spriteOffsetX[LevelScene.playerFrameIndex] + LevelScene.playerDrawX + LevelScene.cameraOffsetX,
                                                halfHeight + LevelScene.spriteOffsetY[LevelScene.playerFrameIndex] + LevelScene.playerDrawY + LevelScene.cameraOffsetY);
                                    }
                                } else {
                                    LevelScene.actionTimer = 0;
                                    world.checkTile();
                                    LevelScene.spawnDust();
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 23;
                                    LevelScene.actionTimer = 0;
                                }
                            }

                            if (moveState == 19) {
                                if (LevelScene.moveFrame < LevelScene.turnRightSequence.moveX.length - 1) {
                                    LevelScene.playerSprite.nextFrame();
                                    ++LevelScene.moveFrame;
                                } else {
                                    LevelScene.playerSprite.nextFrame();
                                    LevelScene.moveFrame = 0;
                                    moveDone = true;
                                    moveState = 23;
                                }
                            }
                        }
                        break;
                    }

                    // With no move yet, the view is still given a zero shift each frame.
                    case 254:
                        world.shiftView(0, 0, moveState);
                        break;

                    default:
                        break;
                }

            }
        }

        // Counts every play frame, map view included.
        ++frameCount;

        // Skips drawing on the frame a finished level hands over to the next screen; that screen
        // renders from its own update on the next frame.
        if (!LevelScene.levelFinished && !LevelScene.levelDone || LevelScene.playerSprite.getFrame() != 0) {
            this.render();
        }

    }

    /**
     * Pause menu with three options that wrap around: 0 returns to map view (mapView), 1 restarts
     * through world.die with returnCode 14, 2 goes to the main menu. LEFT or cancel resumes play.
     */
    private void updatePauseMenu() {

        // actionHandled records whether a key was read, and that decides the redraw at the end.
        actionHandled = false;

        if (!inputConsumed) {

            actionHandled = true;

            if (keyAction == 1) {
                inputConsumed = true;
                if (optionIndex > 0) {
                    --optionIndex;
                } else {
                    optionIndex = 2;
                }
            }

            if (keyAction == 6) {
                inputConsumed = true;
                if (optionIndex < 2) {
                    ++optionIndex;
                } else {
                    optionIndex = 0;
                }
            }

            if (keyAction == 2 || keyAction == cancelCode) {
                screenState = STATE_GAME;
                mapView = false;
                inputConsumed = true;
            }

            if (keyAction == 8 || keyAction == 5 || keyAction == confirmCode) {
                switch (optionIndex) {
                    case 0:
                        screenState = STATE_GAME;
                        mapView = true;
                        inputConsumed = true;
                        break;
                    // Restart clears levelFinished, calls world.die and sets returnCode 14, so the
                    // result screen leads back to startLevel.
                    case 1:
                        screenState = STATE_GAME;
                        mapView = false;
                        LevelScene.levelFinished = false;
                        world.die();
                        inputConsumed = true;
                        returnCode = 14;
                        break;
                    case 2:
                        screenState = STATE_MAIN_MENU;
                        mapView = false;
                        LevelScene.levelFinished = false;
                        inputConsumed = true;
                        needsRedraw = true;
                        // Going back to the main menu starts the n track under Utils.soundPath as
                        // MIDI.
                        Utils.playSound(
                                getClass().getResourceAsStream(Utils.soundPath + "n"),
                                "audio/midi");
                        break;
                }
            }
        }

        // needsRedraw is cleared only after drawing, so a request made by the choice above shows
        // at once.
        if (actionHandled || needsRedraw) {
            this.render();
            needsRedraw = false;
        }

    }

    /**
     * With sound on, builds a track number from Utils.randomInt(3) + 1 and plays soundPath + "i_0"
     * + that number as MIDI, so track 2 loads soundPath + "i_02". Nothing plays at volume 0.
     */
    public final void playRandomMusic() {
        if (volume > 0) {
            int track = Utils.randomInt(3) + 1;
            Utils.playSound(getClass().getResourceAsStream(Utils.soundPath + "i_0" + track), "audio/midi");
        }
    }

    /**
     * Counts the level-number screen down. On the frame the timer hits 0, the next level is
     * selected and unlocked, progress is saved and the level list opens: from currentLevel 3 with
     * maxLevel 3, both become 4.
     */
    private void updateLevelNumber() {
        --timer;
        if (timer == 0) {
            ++currentLevel;
            if (currentLevel >= maxLevel) {
                maxLevel = currentLevel;
            }

            saveProgress();
            screenState = STATE_LEVEL_LIST;
            needsRedraw = true;
            // Stops the level's music before the list shows.
            Utils.stopSound();
        }
        this.render();
    }

    /**
     * After 50 frames, returnCode 4 goes back to the level list and any other code, such as 14
     * from restart, reloads the level through startLevel.
     */
    private void updateResult() {
        --timer;
        if (timer == 0) {
            if (returnCode != 4) {
                startLevel();
            } else {
                screenState = STATE_LEVEL_LIST;
                needsRedraw = true;
            }
        }

        this.render();
    }

    /**
     * Confirm keys end the application through exitRequested; LEFT or cancel returns to the level
     * list.
     */
    private void updateEnding() {
        actionHandled = false;
        if (!inputConsumed) {
            actionHandled = true;
            if (keyAction == 5 || keyAction == 8 || keyAction == confirmCode) {
                exitRequested = true;
            }
            if (keyAction == 2 || keyAction == cancelCode) {
                inputConsumed = true;
                screenState = STATE_LEVEL_LIST;
                needsRedraw = true;
                return;
            }
        }

        if (actionHandled || needsRedraw) {
            this.render();
        }
    }

    private void updateMainMenu() {
        actionHandled = false;
        if (!inputConsumed) {
            actionHandled = true;
            if (keyAction == 5 || keyAction == 8 || keyAction == confirmCode) {
                inputConsumed = true;
                // menuIndex 0 opens the level list, 1 the volume slider (remembering the volume
                // for cancel), 2 toggles scrolling in place, 3 the rules from the top, 4 the
                // credits and 5 exits.
                switch (menuIndex) {
                    case 0:
                        screenState = STATE_LEVEL_LIST;
                        needsRedraw = true;
                        break;
                    case 1:
                        screenState = STATE_VOLUME_SLIDER;
                        needsRedraw = true;
                        savedVolume = volume;
                        break;
                    case 2:
                        LevelScene.scrollEnabled = !LevelScene.scrollEnabled;
                        break;
                    case 3:
                        screenState = STATE_RULES;
                        needsRedraw = true;
                        scrollPos = 0;
                        break;
                    case 4:
                        screenState = STATE_CREDITS;
                        needsRedraw = true;
                        break;
                    case 5:
                        this.exitRequested = true;
                }

                // Every confirm saves progress, and that is how the scroll toggle persists.
                saveProgress();
            }

            if (keyAction == 1) {
                inputConsumed = true;
                if (menuIndex > 0) {
                    --menuIndex;
                } else {
                    menuIndex = 5;
                }
            }

            if (keyAction == 6) {
                inputConsumed = true;
                if (menuIndex < 5) {
                    ++menuIndex;
                } else {
                    menuIndex = 0;
                }
            }
        }

        if (actionHandled || needsRedraw) {
            this.render();
            needsRedraw = false;
        }
    }

    /**
     * UP lowers and DOWN raises the volume within 0 to 10, matching the slider where higher values
     * sit lower. Each change is passed to Utils.setVolume at once.
     */
    private void updateVolumeMenu() {
        actionHandled = false;
        if (!inputConsumed) {
            actionHandled = true;
            if (keyAction == 1) {
                inputConsumed = true;
                if (volume > 0) {
                    --volume;
                    Utils.setVolume(volume);
                }
            }

            if (keyAction == 6) {
                inputConsumed = true;
                if (volume < 10) {
                    ++volume;
                    // Rising from 0 to 1 starts the n track.
                    if (volume == 1) {
                        Utils.playSound(getClass().getResourceAsStream(Utils.soundPath + "n"), "audio/midi");
                    }
                    Utils.setVolume(volume);
                }
            }

            // Confirm keeps the new volume and saves it; cancel below restores savedVolume and
            // does not save.
            if (keyAction == 5 || keyAction == confirmCode || keyAction == 8) {
                mapView = false;
                screenState = STATE_MAIN_MENU;
                inputConsumed = true;
                saveProgress();
            }

            if (keyAction == 2 || keyAction == cancelCode) {
                volume = savedVolume;
                Utils.setVolume(volume);
                mapView = false;
                screenState = STATE_MAIN_MENU;
                inputConsumed = true;
            }
        }

        if (actionHandled || needsRedraw) {
            this.render();
            needsRedraw = false;
        }
    }

    /**
     * Confirm starts the selected level at once. LEFT or cancel goes to the main menu, playing the
     * n track only when volume is exactly 1. UP and DOWN move the selection without wrapping.
     */
    private void updateLevelList() {
        actionHandled = false;
        if (!inputConsumed) {
            actionHandled = true;
            if (keyAction == 5 || keyAction == 8 || keyAction == confirmCode) {
                startLevel();
                // Returns because startLevel has already switched to play.
                return;
            }
            if (keyAction == 2 || keyAction == cancelCode) {
                screenState = STATE_MAIN_MENU;
                mapView = false;
                inputConsumed = true;
                if (volume == 1) {
                    Utils.playSound(getClass().getResourceAsStream(Utils.soundPath + "n"), "audio/midi");
                }
            }

            if (keyAction == 1) {
                inputConsumed = true;
                if (currentLevel > 1) {
                    --currentLevel;
                }
            }

            if (keyAction == 6) {
                inputConsumed = true;
                // The level can move only within 1..min(levelCount, maxLevel), so locked
                // levels cannot be chosen.
                if (currentLevel < LevelScene.levelCount && currentLevel < maxLevel) {
                    ++currentLevel;
                }
            }
        }

        if (actionHandled || needsRedraw) {
            this.render();
            needsRedraw = false;
        }

    }

    /**
     * Shows the loading screen, loads currentLevel, starts music and enters play.
     */
    private void startLevel() {
        mapView = false;
        // STATE_LOADING makes render draw nothing, so the run loop does not overwrite the loading
        // frame drawn here.
        screenState = STATE_LOADING;
        forceRedraw = true;
        midiReady = false;
        renderLoading();

        try {
            synchronized (this) {
                wait(1L);
            }
        } catch (Exception e) {
        }

        // Flushes before loadLevel so the loading screen is visible during the load.
        this.flushGraphics();
        loadLevel(currentLevel);
        returnCode = 4;
        // The key that started the level stays consumed, so it does not also act in play.
        inputConsumed = true;
        playRandomMusic();
        midiReady = true;
        // Play begins only after world has been replaced and the music started.
        screenState = STATE_GAME;
    }

    /**
     * Waits on the splash for RIGHT, FIRE or confirm, then opens the main menu; the splash is
     * redrawn every frame.
     */
    private void updateSplash() {
        if (!inputConsumed
                && (keyAction == 5 || keyAction == 8 || keyAction == confirmCode)) {
            screenState = STATE_MAIN_MENU;
            inputConsumed = true;
        }

        this.render();
    }

    /**
     * First-run sound question. UP or DOWN toggles volume between 0 and 1. RIGHT or FIRE accepts,
     * sets introDone so later runs skip the question, and saves.
     */
    private void updateSound() {
        actionHandled = false;
        if (!inputConsumed) {
            actionHandled = true;
            if (keyAction == 5 || keyAction == 8) {
                introDone = 1;
                if (volume != 0) {
                    Utils.playSound(getClass()
                            .getResourceAsStream(Utils.soundPath + "n"), "audio/midi");
                }
                inputConsumed = true;
                screenState = STATE_SPLASH;
                saveProgress();
            }

            if (keyAction == 1 || keyAction == 6) {
                inputConsumed = true;
                if (volume == 0) {
                    volume = 1;
                } else {
                    volume = 0;
                }
            }
        }

        if (actionHandled || needsRedraw) {
            this.render();
            needsRedraw = false;
        }

    }

    /**
     * The title lasts until timer reaches 0. It then goes to the splash if the sound question was
     * answered before, starting the n track when sound is on, or else to the sound question.
     */
    private void updateTitle() {
        --timer;
        if (timer <= 0) {
            if (introDone != 0) {
                if (volume != 0) {
                    Utils.playSound(getClass().getResourceAsStream(Utils.soundPath + "n"), "audio/midi");
                }
                screenState = STATE_SPLASH;
            } else {
                screenState = STATE_SOUND;
                savedVolume = volume;
            }
        }
        this.render();
    }

    /**
     * LEFT or cancel leaves. UP steps selectCount back, not below 0, and DOWN, RIGHT, FIRE or
     * confirm step it forward unless drawCredits last returned 0.
     */
    private void updateCredits() {
        if (!inputConsumed) {
            if (keyAction == 2 || keyAction == cancelCode) {
                screenState = STATE_MAIN_MENU;
                inputConsumed = true;
            }

            if (keyAction == 1) {
                this.noneAvailable = false;
                inputConsumed = true;
                if (selectCount > 0) {
                    --selectCount;
                }
            }

            if (keyAction == 6 || keyAction == confirmCode || keyAction == 5 || keyAction == 8) {
                inputConsumed = true;
                if (!this.noneAvailable) {
                    ++selectCount;
                }
            }
        }

        if (actionHandled || needsRedraw) {
            this.render();
        }
    }

    /**
     * LEFT or cancel leaves. UP scrolls back by one step while scrollPos is above 0, and DOWN,
     * RIGHT, FIRE or confirm scroll forward unless drawRules last returned 0.
     */
    private void updateRules() {
        if (!inputConsumed) {
            if (keyAction == 2 || keyAction == cancelCode) {
                screenState = STATE_MAIN_MENU;
                inputConsumed = true;
            }

            if (keyAction == 1) {
                this.noneAvailable = false;
                inputConsumed = true;
                if (scrollPos > 0) {
                    scrollPos -= screenHeight / 16 - 2;
                }
            }

            if (keyAction == 6 || keyAction == confirmCode || keyAction == 5 || keyAction == 8) {
                inputConsumed = true;
                if (!noneAvailable) {
                    scrollPos += screenHeight / 16 - 2;
                }
            }
        }

        if (actionHandled || needsRedraw) {
            this.render();
        }

    }

    /**
     * Replaces the record store "Nuts" with one holding a single 4-byte record: maxLevel, volume,
     * introDone, and 1 or 0 for scrollEnabled. Deleting the store first gives the new record ID 1,
     * which loadProgress reads.
     */
    private void saveProgress() {
        RecordStore store = null;
        byte[] data = new byte[4];

        if (this.hasSave()) {
            this.deleteSave();
        }

        // Each step swallows its own exception, and the old store is already gone by then, so a
        // failed open or write leaves no readable record.
        try {
            store = RecordStore.openRecordStore("Nuts", true);
        } catch (Exception e) {
        }

        // Each cast keeps the low 8 bits of its value.
        data[0] = (byte) maxLevel;
        data[1] = (byte) volume;
        data[2] = (byte) introDone;
        if (LevelScene.scrollEnabled) {
            data[3] = 1;
        } else {
            data[3] = 0;
        }

        try {
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }

        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Returns the saved maxLevel, or 1 with no save. It also restores introDone, scrollEnabled
     * and, only when introDone is nonzero, volume.
     */
    private int loadProgress() {
        if (!this.hasSave()) {
            return 1;
        } else {
            byte level = 1;
            byte[] data = new byte[4];
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("Nuts", false);
            } catch (Exception e) {
            }

            try {
                // Reads record 1 as written by saveProgress. If this throws, level stays 1 and the
                // other settings are left unchanged.
                store.getRecord(1, data, 0);
                level = data[0];
                introDone = data[2];

                if (introDone != 0) {
                    volume = data[1];
                }
                if (data[3] == 1) {
                    LevelScene.scrollEnabled = true;
                } else {
                    LevelScene.scrollEnabled = false;
                }
                InputStream stream;
                // A saved level with no resourcePath + level resource falls back to level 1.
                if ((stream = getClass()
                        .getResourceAsStream(Utils.resourcePath + level)) == null) {
                    level = 1;
                }

                stream.close();
            } catch (Exception e) {
            }

            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

            return level;
        }
    }

    /**
     * Tests for the store by opening it without creating it; any failure to open counts as no
     * save.
     */
    private boolean hasSave() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("Nuts", false);
        } catch (Exception e) {
            return false;
        }

        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Removes the whole store; a missing store or any other error is ignored.
     */
    private void deleteSave() {
        try {
            RecordStore.deleteRecordStore("Nuts");
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new scene from the resource resourcePath + level. If that resource is missing, it
     * loads level 1 and sets currentLevel to 1. It then moves the view so the spawn tile lies
     * under the player and sets the idle animation.
     */
    private void loadLevel(int level) {
        // The old scene is dropped and the collector run before the new one is built, so the two
        // are not held at once.
        this.world = null;
        System.gc();
        this.world = new LevelScene();

        try {
            InputStream stream;
            if ((stream = getClass()
                    .getResourceAsStream((new StringBuffer()).append(Utils.resourcePath).append(level).toString())) != null) {
                this.world.loadLevel(stream);
                stream.close();
            } else {
                InputStream fallback;
                try {
                    if ((fallback = getClass()
                            .getResourceAsStream(Utils.resourcePath + "1")) != null) {
                        this.world.loadLevel(fallback);
                        fallback.close();
                        currentLevel = 1;
                    }
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
        }

        // Move the view so the spawn tile sits under the player sprite
        int tilesX = (world.getTileWidth() * world.getSpawnTileX())
                - LevelScene.playerSprite.getX()
                - world.getTileWidth() / 2
                - (25 + LevelScene.spriteOffsetX[LevelScene.playerFrameIndex] - 25);

        // With tileHeight 16, spawn row 4, sprite y 120 and spriteOffsetY -20, this gives 64 - 120
        // - 8 - 5 = -69, so shiftView gets 69. The X sum above follows the same steps with the
        // term 25 + spriteOffsetX - 25.
        int tilesY = (world.getTileHeight() * world.getSpawnTileY())
                - LevelScene.playerSprite.getY()
                - world.getTileHeight() / 2
                - (25 + LevelScene.spriteOffsetY[LevelScene.playerFrameIndex]);
        // 254 is the no-move code, as in updateGame's idle case.
        world.shiftView(-tilesX, -tilesY, 254);
        LevelScene.moveFrame = 0;
        LevelScene.playerSprite.setFrameSequence(LevelScene.idleSequence.frameIndices);
        xOffsets[2] = LevelScene.playerSprite.getX() / 2;
        xOffsets[3] = -(LevelScene.playerSprite.getX() / 2);
        xOffsets[0] = 0;
        xOffsets[1] = 0;
        yOffsets[2] = 0;
        yOffsets[3] = 0;
        yOffsets[0] = LevelScene.playerSprite.getY() / 2;
        yOffsets[1] = -(LevelScene.playerSprite.getY() / 2);
    }

    /**
     * Hands the key and ski resource streams under resourcePath to Utils.setSoftKeys and
     * Utils.setForceRelease.
     */
    private void loadAssets() {
        Utils.setSoftKeys(getClass()
                .getResourceAsStream(Utils.resourcePath + "key"));
        Utils.setForceRelease(getClass()
                .getResourceAsStream(Utils.resourcePath + "ski"));
    }

    /**
     * Fills the canvas black through the shared graphics. Before setupScreen has run, the width
     * and height are 0 and nothing is filled.
     */
    public static final void clearScreen() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

}
