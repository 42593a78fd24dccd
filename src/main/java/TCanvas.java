/*
 * Runs a small two-part reaction game on a full-screen canvas and also drives the app's main loop.
 * The run thread fades a logo in and out, builds the MenuScreen view and reads layout offsets,
 * then loops until state becomes STATE_EXIT. Each pass handles the last recorded key, plays any
 * queued track, leaves the game for the menu when the in-game menu was requested, and repaints.
 * Key callbacks only record codes and times, and handleInput on the run thread turns them into
 * menu calls or answers. In game, the left half shows an arithmetic task answered with digit keys,
 * and the right half shows two colours whose mix is picked with left, up or right. Each half has a
 * ten-second bar, and three misses on either half end the round; hideNotify, showNotify and the
 * in-game menu shift those timers so paused time is not counted.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state, timers and the view live on this one object and are shared between the run thread
 * and the key and paint callbacks.
 */
public final class TCanvas extends FullCanvas implements Runnable {

    /**
     * Values of state; STATE_PAUSED is entered only in hideNotify and left only in showNotify,
     * which restores previousState.
     */
    public static final int STATE_EXIT = 1;

    public static final int STATE_INTRO = 2;

    public static final int STATE_MENU = 3;

    public static final int STATE_GAME = 4;

    public static final int STATE_PAUSED = 5;

    /**
     * Set once in the constructor to a fixed 176 x 208 rather than read from the canvas; centerX
     * and centerY are half of those.
     */
    public int width, height, centerX, centerY;

    public BrainTacho midlet;

    /**
     * Null until run has finished the intro, which is why hideNotify checks it before use.
     */
    public MenuScreen view;

    // volatile: the run loop spins on it while paused and must see showNotify and the exit set it
    public volatile byte state = STATE_INTRO;

    /**
     * State saved by hideNotify and put back by showNotify.
     */
    public byte previousState;

    /**
     * Key code waiting for handleInput; 0 means nothing to handle.
     */
    private int lastKey;

    /**
     * Key handled on the previous pass, kept so a held key can repeat; cleared on release and
     * after keys that must not repeat.
     */
    private int pendingKey;

    /**
     * Game action of lastKey, left at 0 for the two soft keys.
     */
    private int gameAction;

    /**
     * Soft key codes, read from the app properties in the constructor.
     */
    private int leftSoftKey;

    private int rightSoftKey;

    /**
     * menuOpen is set when the right soft key pauses a game; the run loop then switches to the
     * menu once the view's transition is over.
     */
    public boolean keyRepeating, menuOpen;

    /**
     * painted is cleared before each repaint in the run loop and set again at the end of paint.
     */
    private boolean hasPendingTrack, painted;

    /**
     * Time of the last key press; the basis of the 600 ms delay before repeating.
     */
    private long keyPressTime;

    /**
     * Time of the last handled key; the basis of the 150 ms repeat interval.
     */
    private long keyRepeatTime;

    /**
     * levelStartTime and guessStartTime start the arithmetic and colour timers; pauseTime is when
     * the game was paused, 0 when running.
     */
    public long pauseTime, levelStartTime, guessStartTime;

    /**
     * Grey level of the intro background, stepped from 0 to 255 and back by run.
     */
    private short fadeLevel;

    private String pendingTrack;

    /**
     * Holds the intro logo first; loadImages(true) replaces it with the game background.
     */
    private Image background;

    /**
     * A strip of IMAGE_COLUMNS equal cells, one drawn at a time by drawNumber.
     */
    private Image numbersImage;

    /**
     * Optional; when null, drawGame spreads the layout over the full height instead of the top
     * three quarters.
     */
    private Image bottomImage;

    public boolean useMaleBottom;

    public short score;

    private Random random;

    /**
     * Current row of puzzles and of palettes.
     */
    private int puzzleIndex, colorIndex;

    /**
     * Misses on the arithmetic and colour halves; either reaching WRONG_ANSWER_LIMIT ends the
     * round.
     */
    private int wrongStageOne, wrongStageTwo;

    /**
     * Previous picks, so two puzzles or palettes in a row never repeat.
     */
    private int lastPuzzleIndex, lastColorIndex;

    /**
     * The three candidate results shown under the arithmetic task, one of them correct.
     */
    private byte[] stageOneCodes = new byte[3];

    /**
     * The three candidate mixed colours shown as arrows, in left, up, right order.
     */
    private int[] stageTwoColors = new int[3];

    /**
     * Four numbers read from the "/p" resource: arrow size, digit-row y shift, answer-row y shift
     * and a horizontal inset.
     */
    private int[] layoutOffsets;

    /**
     * roundFinished ends the round; resultShown is set once paint has drawn the result, and a key
     * press is only taken as leaving after that.
     */
    private boolean roundFinished;

    private boolean resultShown;

    private static final int IMAGE_COLUMNS = 13;

    private static final int WRONG_ANSWER_LIMIT = 3;

    // left operand, right operand, operator image, result
    private final byte[][] puzzles = {{1, 8, 10, 9}, {2, 7, 10, 9}, {3, 6, 10, 9}, {4, 5, 10, 9}, {1, 7, 10, 8},
            {2, 6, 10, 8}, {3, 5, 10, 8}, {4, 4, 10, 8}, {1, 6, 10, 7}, {2, 5, 10, 7}, {3, 4, 10, 7}, {1, 5, 10, 6},
            {2, 4, 10, 6}, {3, 3, 10, 6}, {1, 4, 10, 5}, {2, 3, 10, 5}, {1, 3, 10, 4}, {2, 2, 10, 4}, {1, 2, 10, 3},
            {1, 1, 10, 2}, {5, 4, 10, 9}, {7, 1, 10, 8}, {6, 2, 10, 8}, {5, 3, 10, 8}, {6, 1, 10, 7}, {5, 2, 10, 7},
            {4, 3, 10, 7}, {5, 1, 10, 6}, {4, 2, 10, 6}, {4, 1, 10, 5}, {3, 2, 10, 5}, {3, 1, 10, 4}, {2, 1, 10, 3},
            {1, 1, 12, 1}, {1, 2, 12, 2}, {1, 3, 12, 3}, {1, 4, 12, 4}, {1, 5, 12, 5}, {1, 6, 12, 6}, {1, 7, 12, 7},
            {1, 8, 12, 8}, {1, 9, 12, 9}, {2, 2, 12, 4}, {2, 3, 12, 6}, {2, 4, 12, 8}, {3, 3, 12, 9}, {2, 1, 12, 2},
            {3, 1, 12, 3}, {4, 1, 12, 4}, {5, 1, 12, 5}, {6, 1, 12, 6}, {7, 1, 12, 7}, {8, 1, 12, 8}, {9, 1, 12, 9},
            {3, 2, 12, 6}, {4, 2, 12, 8}, {9, 1, 11, 8}, {9, 2, 11, 7}, {8, 1, 11, 7}, {9, 3, 11, 6}, {8, 2, 11, 6},
            {7, 1, 11, 6}, {9, 4, 11, 5}, {8, 3, 11, 5}, {7, 2, 11, 5}, {6, 1, 11, 5}, {9, 5, 11, 4}, {8, 4, 11, 4},
            {7, 3, 11, 4}, {6, 2, 11, 4}, {5, 1, 11, 4}, {9, 6, 11, 3}, {8, 5, 11, 3}, {7, 4, 11, 3}, {6, 3, 11, 3},
            {5, 2, 11, 3}, {4, 1, 11, 3}, {9, 7, 11, 2}, {8, 6, 11, 2}, {7, 5, 11, 2}, {6, 4, 11, 2}, {5, 3, 11, 2},
            {4, 2, 11, 2}, {3, 1, 11, 2}, {9, 8, 11, 1}, {8, 7, 11, 1}, {7, 6, 11, 1}, {6, 5, 11, 1}, {5, 4, 11, 1},
            {4, 3, 11, 1}, {3, 2, 11, 1}, {2, 1, 11, 1}, {9, 1, 13, 9}, {9, 3, 13, 3}, {9, 9, 13, 1}, {8, 1, 13, 8},
            {8, 2, 13, 4}, {8, 4, 13, 2}, {8, 8, 13, 1}, {7, 1, 13, 7}, {7, 7, 13, 1}, {6, 1, 13, 6}, {6, 2, 13, 3},
            {6, 3, 13, 2}, {6, 6, 13, 1}, {5, 1, 13, 5}, {5, 5, 13, 1}, {4, 1, 13, 4}, {4, 2, 13, 2}, {4, 4, 13, 1},
            {3, 1, 13, 3}, {3, 3, 13, 1}, {2, 1, 13, 2}, {2, 2, 13, 1}, {1, 1, 13, 1}};

    // first color, second color, mixed color
    private final int[][] palettes = {{15080980, 16776960, 16748800}, {3292370, 16776960, 3320370},
            {3292370, 15080980, 8061334}, {15080980, 16748800, 16737025}, {16776960, 16748800, 16762624},
            {16776960, 3320370, 13167104}, {3292370, 3320370, 234190}, {3292370, 8061334, 3998116},
            {15080980, 8061334, 12458335}};

    /**
     * Each method starts by comparing one of these with the matching entry of Flags.guardValues
     * and returns at once when they differ.
     */
    public static int guardValue8 = 43783;

    public static int guardValue9 = 46630;

    public static int guardValue10 = 24893;

    public static int guardValue11 = 46503;

    public static int guardValue12 = 16358;

    public static int guardValue13 = 18387;

    /**
     * Sets up sizes, the random generator, the intro image and the soft key codes; nothing here
     * depends on the view, which run creates later.
     */
    public TCanvas(BrainTacho midlet) {
        super();

        width = 176;
        height = 208;

        centerX = width >> 1;
        centerY = height >> 1;

        this.midlet = midlet;

        random = new Random();
        try {
            // A missing image is ignored, leaving background null.
            background = Image.createImage("/fdg.png");
        } catch (Exception e) {
        }
        try {
            // getAppProperty gives null when the property is absent, and parseInt then throws, so
            // the catch also covers a missing property.
            leftSoftKey = Integer.parseInt(midlet.getAppProperty("Key1"));
            rightSoftKey = Integer.parseInt(midlet.getAppProperty("Key2"));

        } catch (Exception e) {
            // Fallback codes used when either property is missing or not a number.
            leftSoftKey = -6;
            rightSoftKey = -7;

        }
    }

    /**
     * Body of the app thread: intro first, then the loop, and notifyDestroyed once state is
     * STATE_EXIT.
     */
    public final void run() {
        if (guardValue9 != Flags.guardValues[9])
            return;

        try { // fade the logo in and out
            // 255 is 17 steps of 15, so each fade takes 17 repaints about 60 ms apart, roughly one
            // second.
            for (fadeLevel = 0; fadeLevel <= 255; fadeLevel += 15) {
                repaint();
                Thread.sleep(60);
            }
            Thread.sleep(1000);
            for (fadeLevel = 255; fadeLevel >= 0; fadeLevel -= 15) {
                repaint();
                Thread.sleep(60);
            }
        } catch (Exception e) {
        }
        System.gc();

        // The view is built only after the intro, so paint in STATE_INTRO never touches it.
        view = new MenuScreen(this);
        view.setScreen((byte) 17);

        // Must run before the first game frame, since drawGame reads all four layoutOffsets.
        loadLayout();

        while (true) {
            if (state == STATE_EXIT)
                break;
            // While paused, the loop does no input, sound or painting and only rechecks state.
            if (state != STATE_PAUSED) {
                try {
                    handleInput();
                    // Tracks are started here on the run thread; queueTrack and showNotify only
                    // set the flag.
                    if (hasPendingTrack) {
                        hasPendingTrack = false;
                        view.playTrack(pendingTrack, view.trackLooping);
                        pendingTrack = "";
                    }
                    if (state == STATE_GAME) {
                        // Waiting for the view's transition lets the pause fade finish before
                        // screen 13 replaces the game and the game images are freed.
                        if (view.transitionOver) {
                            if (menuOpen) {
                                menuOpen = false;
                                view.startFade();
                                view.stopTrack();
                                view.setScreen((byte) 13);
                                loadImages(false);
                            }
                        }
                    }
                    // serviceRepaints blocks until paint has run, so each pass draws one frame
                    // before the 10 ms sleep.
                    painted = false;
                    repaint();
                    serviceRepaints();
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }

        }
        midlet.notifyDestroyed();
    }

    /**
     * Draws one of three screens by state; in game it also ticks the round timers through
     * drawGame.
     */
    public final void paint(Graphics g) {
        if (guardValue8 != Flags.guardValues[8])
            return;

        if (state == STATE_GAME) {
            if (view.transitionOver) {
                drawGame(g);
                // After this frame, resultShown lets the next key press close the round.
                if (roundFinished) {
                    view.drawCenteredLine(g, 46);
                    resultShown = true;
                }
                view.drawPulseArrow(g);
            } else {
                // Shown while the view's transition is still running.
                view.drawStripes(g);
            }
        } else if (state == STATE_MENU) {
            view.paint(g);
        } else if (state == STATE_INTRO) { // intro
            g.setClip(0, 0, width, height);
            g.setColor(fadeLevel, fadeLevel, fadeLevel);
            g.fillRect(0, 0, width, height);
            g.drawImage(background, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
        painted = true;
    }

    /**
     * Records the key for handleInput, except when a finished round's result is on screen; then
     * any key leaves to screen 19 with a fade and a new track.
     */
    public final void keyPressed(int keyCode) {
        if (guardValue10 != Flags.guardValues[10])
            return;

        if (roundFinished && resultShown) {
            roundFinished = false;
            queueTrack("/su", false);
            view.setScreen((byte) 19);
            view.startFade();
            return;
        }
        keyPressTime = System.currentTimeMillis();
        lastKey = keyCode;
        gameAction = 0;
        // Soft keys skip getGameAction, so gameAction stays 0 for them.
        if (keyCode == leftSoftKey || keyCode == rightSoftKey)
            return;

        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // gameAction then stays 0.
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
    }

    /**
     * Clears all key and repeat state, which stops any auto-repeat at once.
     */
    public final void keyReleased(int keyCode) {
        if (guardValue9 != Flags.guardValues[9])
            return;

        gameAction = pendingKey = lastKey = 0;
        keyRepeatTime = keyPressTime = 0L;
        keyRepeating = false;
        // On screen 14 of the menu, releasing the key stops the track and goes back a screen.
        if (state == STATE_MENU && view.screenState == 14) {
            view.stopTrack();
            view.goBack();
        }
    }

    /**
     * Saves the state and track and, in game, stores the pause time so the timers can be shifted
     * later.
     */
    public final void hideNotify() {
        if (guardValue9 != Flags.guardValues[9])
            return;

        // A second hide before a show keeps the first saved state.
        if (state == STATE_PAUSED)
            return;
        previousState = state;
        state = STATE_PAUSED;
        // The current track is kept so that showNotify can queue it again through
        // hasPendingTrack.
        if (view != null) {
            pendingTrack = view.currentTrack;
            view.stopTrack();
        }

        // menuOpen means the right soft key has already paused the game for the in-game menu.
        if (previousState != STATE_MENU && !menuOpen) {
            markPause();
        }
    }

    /**
     * Restores the saved state, queues the saved track for the run loop, and shifts the timers
     * when going back to a running game.
     */
    public final void showNotify() {
        if (guardValue9 != Flags.guardValues[9])
            return;

        if (state != STATE_PAUSED)
            return;
        // Replays pendingTrack, which hideNotify set, with the looping flag already in the view.
        hasPendingTrack = true;
        state = previousState;

        // Same condition as in hideNotify, so markResume runs only when markPause was run for this
        // pause.
        if (state != STATE_MENU && !menuOpen) {
            markResume();
        }
    }

    /**
     * Runs on the run thread and turns the recorded key into at most one action per pass, in the
     * menu or in game.
     */
    private final void handleInput() {
        if (guardValue9 != Flags.guardValues[9])
            return;

        // A key held for more than 600 ms starts repeating. After that, the check below lets it
        // through at most every 150 ms.
        if (pendingKey != 0 && System.currentTimeMillis() - keyPressTime > 600L) {
            keyRepeating = true;
            lastKey = pendingKey;
        }
        // Example: a key pressed at t=0 is handled on the next pass; from t=601 it repeats, and
        // each repeat needs at least 150 ms since keyRepeatTime, so about every 150 ms while held.
        if (lastKey == 0 || keyRepeating && System.currentTimeMillis() - keyRepeatTime < 150L)
            return;

        // The '5' key acts as fire. In game state lastKey is not cleared here, so '5' still
        // reaches answerStageOne below.
        if (lastKey == leftSoftKey || gameAction == Canvas.FIRE || lastKey == Canvas.KEY_NUM5) {
            // In the menu, fire clears both keys, so fire does not auto-repeat.
            if (state == STATE_MENU) {
                if (view.screenState == 18 && lastKey == leftSoftKey) {
                    view.saveSettings();
                    view.updateScores();
                    view.resetInput();
                } else if (view.screenState != 22 || (view.screenState == 22 && lastKey == leftSoftKey)) {
                    // screen 22 only reacts to the left soft key
                    view.onFire();
                }
                pendingKey = 0;
                lastKey = 0;
            }
        } else if (lastKey == rightSoftKey) {
            // In game, the right soft key pauses the timers and requests the menu; hasPendingTrack
            // is cleared so no track restarts before the menu takes over.
            if (state == STATE_MENU) {
                view.onCancel();
            } else if (!menuOpen) {
                markPause();
                hasPendingTrack = false;
                menuOpen = true;
            }
            pendingKey = 0;
            lastKey = 0;
        } else if (lastKey == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            if (state == STATE_MENU) {
                view.onUp();
            }
        } else if (lastKey == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            if (state == STATE_MENU) {
                view.onDown();
            }
        } else if (lastKey == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            if (state == STATE_MENU) {
                view.onLeft();
            }
        } else if ((lastKey == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) && state == STATE_MENU) {
            view.onRight();
        }
        // Digits are tested before game actions, so on keypads where '2', '4' or '6' also map to
        // UP, LEFT or RIGHT those keys count as typed answers, and only keys that are not digits
        // answer the colour half. A star press adds 10 to score only when view.cheatMode is set.
        if (state == STATE_GAME && !roundFinished) {
            // Each keypad digit '1' to '9' is taken as a typed answer.
            if (lastKey == Canvas.KEY_NUM1 || lastKey == Canvas.KEY_NUM2 || lastKey == Canvas.KEY_NUM3 || lastKey == Canvas.KEY_NUM4 || lastKey == Canvas.KEY_NUM5 || lastKey == Canvas.KEY_NUM6 || lastKey == Canvas.KEY_NUM7 || lastKey == Canvas.KEY_NUM8 || lastKey == Canvas.KEY_NUM9) {
                answerStageOne(lastKey);
            } else if (gameAction == Canvas.UP || gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT) {
                answerStageTwo(gameAction);
            } else if (view.cheatMode && lastKey == Canvas.KEY_STAR)
                score += 10;
            // Clearing here means an answer key never repeats while held.
            pendingKey = 0;
            lastKey = 0;
        }
        // Whatever key is left becomes pendingKey, which is how menu direction keys repeat.
        keyRepeatTime = System.currentTimeMillis();
        pendingKey = lastKey;
        lastKey = 0;
    }

    /**
     * The track is only stored; the run loop starts it on its next pass.
     */
    public final void queueTrack(String which, boolean loop) {
        if (guardValue11 != Flags.guardValues[11])
            return;

        pendingTrack = which;
        view.trackLooping = loop;
        hasPendingTrack = true;
    }

    /**
     * true loads the game background, digit strip and the bottom image chosen by useMaleBottom;
     * false drops all three so their memory can be reclaimed.
     */
    private final void loadImages(boolean load) {
        if (guardValue10 != Flags.guardValues[10])
            return;

        if (load) {
            try {
                background = Image.createImage("/bg.png");
                numbersImage = Image.createImage("/n.png");
            } catch (Exception e) {
            }
            try {
                bottomImage = Image.createImage(useMaleBottom ? "/bgm.png" : "/bgf.png");
            } catch (Exception e) {
                bottomImage = null;
            }
        } else {
            // The intro image in background is released here as well.
            background = (numbersImage = (bottomImage = null));
            System.gc();
        }
    }

    /**
     * Clears misses, score and picks, then draws the first task of each half and starts both
     * timers now.
     */
    private void resetRound() {
        if (guardValue13 != Flags.guardValues[13])
            return;

        // With puzzleIndex and lastPuzzleIndex both 0, the pick loops below run at least once and
        // cannot start on row 0 of either table.
        puzzleIndex = (colorIndex = (lastColorIndex = (lastPuzzleIndex = (wrongStageTwo = (wrongStageOne = 0)))));
        score = 0;
        roundFinished = false;
        resultShown = false;
        // Reseeding from the clock gives a different order of tasks each game.
        random.setSeed(System.currentTimeMillis());
        pickStageOne();
        pickStageTwo();
        loadImages(true);
        // Both halves start timing at the same moment, with no pause pending.
        levelStartTime = (guessStartTime = System.currentTimeMillis());
        pauseTime = 0;
    }

    /**
     * Queues the looping in-game track, resets the round and fades in; setting state last keeps
     * paint out of the game screen until the round is ready.
     */
    public final void startGame() {
        if (guardValue9 != Flags.guardValues[9])
            return;

        queueTrack("/ig", true);
        resetRound();
        view.startFade();
        System.gc();
        // Game painting and input start from here.
        state = STATE_GAME;
    }

    /**
     * Resumes a game left through the in-game menu: images were freed then, so they are loaded
     * again, and markResume drops the paused time from both timers.
     */
    public final void restoreGame() {
        if (guardValue13 != Flags.guardValues[13])
            return;

        view.startFade();
        loadImages(true);
        queueTrack("/ig", true);
        // Uses the pauseTime stored by the right soft key in handleInput.
        markResume();
        state = STATE_GAME;
    }

    /**
     * resetRound runs twice here, since startGame resets the round again; the second reset sets
     * the final picks and times.
     */
    public final void restartGame() {
        if (guardValue10 != Flags.guardValues[10])
            return;

        resetRound();
        startGame();
    }

    /**
     * Reads layoutOffsets from the "/p" resource as four numbers, each ended by a comma.
     */
    private final void loadLayout() {
        if (guardValue10 != Flags.guardValues[10])
            return;

        DataInputStream in = null;
        try {
            layoutOffsets = new int[4];
            in = new DataInputStream(getClass().getResourceAsStream("/p"));

            // four comma-terminated numbers
            StringBuffer buffer = new StringBuffer();
            int index = 0, i;
            while (index < 4) {
                // At end of stream readByte throws, which the catch takes as the end; entries not
                // yet read stay 0.
                i = in.readByte();
                if (i == ',') {
                    // Example: the bytes "12,3,\r\n0,2," give {12, 3, 0, 2}, since CR and LF are
                    // skipped.
                    layoutOffsets[index++] = Integer.parseInt(buffer.toString());
                    buffer.delete(0, buffer.length());

                } else if (i != '\r' && i != '\n') {
                    buffer.append((char) i);
                }
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shows cell digit-1 of the digit strip by clipping to one cell width and shifting the whole
     * strip left, then resets the clip to the full canvas.
     */
    private final void drawNumber(Graphics g, int x, int y, int digit) {
        if (guardValue12 != Flags.guardValues[12])
            return;

        int width = numbersImage.getWidth() / IMAGE_COLUMNS;
        g.setClip(x, y, width, numbersImage.getHeight());
        // Example: a 130 px wide strip has 10 px cells; for digit 3 the strip is drawn 20 px left
        // of x, so image columns 20 to 29 fall inside the clip.
        g.drawImage(numbersImage, x - width * (digit - 1), y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, this.width, height);
    }

    /**
     * Draws the whole game frame: score, miss markers, both time bars, the arithmetic task with
     * its candidate results and the colour task with its three arrows. It also ends timed-out
     * tasks, so misses by time are counted only while frames are painted.
     */
    private final void drawGame(Graphics g) {
        if (guardValue13 != Flags.guardValues[13])
            return;

        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        // charWidth is the width of '4' as given by the view, used to size the score box and the
        // miss markers.
        int charWidth = view.drawChar(null, 0, 0, '4');
        int w3 = centerX - 1;

        g.setColor(0, 0, 0); // score
        // A box four characters wide, centred on the divider line at w3.
        g.drawRect(w3 - (charWidth << 1) - 1, 9, (charWidth << 2) + 1, view.fontHeight + 1);
        g.setColor(128, 128, 128);
        g.fillRect(w3 - (charWidth << 1), 10, charWidth << 2, view.fontHeight);

        String s = Integer.toString(score);
        view.drawText(g, w3 - (view.measureText(s) >> 1), 10, s, 10 + view.fontHeight);
        g.drawLine(w3, 12 + view.fontHeight, w3, height - 10);
        if (bottomImage != null) {
            g.drawImage(bottomImage, 0, height - bottomImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        // Three markers grow left from the divider for arithmetic misses and three grow right for
        // colour misses; a marker turns red once the matching count reaches it.
        g.setColor(wrongStageOne >= 1 ? 0xFF0000 : 0x808080);
        g.fillRect(w3 - charWidth * 2 + 1, 35, charWidth, view.fontHeight);
        g.setColor(wrongStageOne >= 2 ? 0xFF0000 : 0x808080);
        g.fillRect(w3 - charWidth * 3 - 4, 35, charWidth, view.fontHeight);
        g.setColor(wrongStageOne >= 3 ? 0xFF0000 : 0x808080);
        g.fillRect(w3 - charWidth * 4 - 9, 35, charWidth, view.fontHeight);
        g.setColor(wrongStageTwo >= 1 ? 0xFF0000 : 0x808080);
        g.fillRect(w3 + charWidth, 35, charWidth, view.fontHeight);
        g.setColor(wrongStageTwo >= 2 ? 0xFF0000 : 0x808080);
        g.fillRect(w3 + charWidth * 2 + 5, 35, charWidth, view.fontHeight);
        g.setColor(wrongStageTwo >= 3 ? 0xFF0000 : 0x808080);
        g.fillRect(w3 + charWidth * 3 + 10, 35, charWidth, view.fontHeight);
        g.setColor(128, 128, 128);

        // time bars; a run-out bar counts as a wrong answer
        if (!roundFinished) {
            int top = 35 + (view.fontHeight + 5), width1 = w3 - 4, width2 = w3 - 3, i;
            // The bar shrinks over 10 s. With the fixed width, w3 is 87 and width1 is 83; after
            // 5000 ms i is 41 and the bar is 42 px wide. At 10000 ms i reaches 83 and the task
            // counts as missed.
            i = (int) ((System.currentTimeMillis() - levelStartTime) * width1 / 10000L);
            int j = (int) ((System.currentTimeMillis() - guessStartTime) * width2 / 10000L);
            if (i < width1) {
                g.fillRect(2 + i, top, width1 - i, view.fontHeight >> 1);
            } else if (++wrongStageOne < WRONG_ANSWER_LIMIT) {
                pickStageOne();
                levelStartTime = System.currentTimeMillis();
            } else {
                roundFinished = true;
                view.stopTrack();
            }
            if (j < width2) {
                g.fillRect(w3 + 3, top, width2 - j, view.fontHeight >> 1);
            } else if (++wrongStageTwo < WRONG_ANSWER_LIMIT) {
                pickStageTwo();
                guessStartTime = System.currentTimeMillis();
            } else {
                roundFinished = true;
                view.stopTrack();
            }
        }
        int digitW = numbersImage.getWidth() / IMAGE_COLUMNS;
        // Shift binds looser than minus, so this is (w3 - 5 * digitW) / 2: it centres three digits
        // with one-cell gaps in the left half.
        int x = w3 - digitW * 5 >> 1;

        int stepY, topY;
        // With a bottom image the task row sits a quarter of the way down; without one it sits at
        // half height.
        if (bottomImage != null) {
            stepY = height >> 2;
            topY = numbersImage.getHeight();
        } else {
            stepY = height >> 1;
            topY = numbersImage.getHeight() >> 1;
        }
        int yOne = stepY + topY;
        // Drawn left to right as left operand, operator image, right operand, each two cell widths
        // apart.
        int number = puzzles[puzzleIndex][0]; // the arithmetic task
        int y;
        drawNumber(g, x, (y = yOne + layoutOffsets[1]), number);
        number = puzzles[puzzleIndex][2];
        x += (digitW << 1);
        drawNumber(g, x, y, number);
        number = puzzles[puzzleIndex][1];
        x += (digitW << 1);
        drawNumber(g, x, y, number);
        topY = numbersImage.getHeight() + 4;
        x = (w3 - (topY << 1) - digitW * 3) + 2 >> 1;
        g.setColor(palettes[colorIndex][0]);
        g.fillRect(w3 + x + layoutOffsets[3], y - 2, topY, topY);
        // Draws the strip cell for value 10 between the two colour squares, the same cell used by
        // operator value 10 in puzzles.
        drawNumber(g, w3 + (x += topY + digitW), y, 10);
        x += (topY + (digitW >> 1));
        g.setColor(palettes[colorIndex][1]);
        g.fillRect(w3 + x - layoutOffsets[3], y - 2, topY, topY);

        int h = layoutOffsets[0];
        // Centres three boxes with half-box gaps in the left half: (w3 - 3 * topY - 2 * (topY /
        // 2)) / 2.
        x = w3 - topY * 3 - (topY >> 1) * 2 >> 1;
        stepY = bottomImage != null ? height - (height >> 2) : height;
        y = stepY - (h << 1) + layoutOffsets[2];

        g.setColor(128, 128, 128); // answer boxes of the arithmetic task
        g.drawRect(x + layoutOffsets[3], y - 6, topY, topY);
        drawNumber(g, x + layoutOffsets[3] + (topY >> 2), y - 4, stageOneCodes[0]);
        x += (topY + (topY >> 1));
        g.drawRect(x, y - 6, topY, topY);
        drawNumber(g, x + (topY >> 2), y - 4, stageOneCodes[1]);
        x += (topY + (topY >> 1));
        g.drawRect(x - layoutOffsets[3], y - 6, topY, topY);
        drawNumber(g, x - layoutOffsets[3] + (topY >> 2), y - 4, stageOneCodes[2]);
        // Centres three arrows, 2h apart, in the right half; slot 0 is leftmost, matching the LEFT
        // key in answerStageTwo.
        x = w3 + 4 - h * 5 >> 1; // (zeichnen)Pfeile

        int arrowY = y - 4;
        g.setColor(stageTwoColors[0]);
        MenuScreen.drawArrow(g, w3 + x, arrowY, h, 2);
        g.fillRect(w3 + x + (h >> 1) + (h >> 2), arrowY + (h >> 2), h >> 1, (h >> 1) + 1);
        x += (h << 1);
        g.setColor(stageTwoColors[1]);
        MenuScreen.drawArrow(g, w3 + x, arrowY - (h >> 1), h + 1, 0);
        g.fillRect(w3 + x + (h >> 2), arrowY + (h >> 2), (h >> 1) + 1, (h >> 1) + 1);
        x += (h << 1);
        g.setColor(stageTwoColors[2]);
        MenuScreen.drawArrow(g, w3 + x, arrowY, h, 3);
        g.fillRect(w3 + x + 1 - (h >> 2), arrowY + (h >> 2), h >> 1, (h >> 1) + 1);
    }

    /**
     * Picks a new arithmetic task different from the last one, then fills the three boxes with the
     * correct result and two other distinct results.
     */
    private final void pickStageOne() {
        if (guardValue12 != Flags.guardValues[12])
            return;

        while (lastPuzzleIndex == puzzleIndex) {
            puzzleIndex = Math.abs(random.nextInt()) % puzzles.length;
        }
        lastPuzzleIndex = puzzleIndex;

        // Wrong candidates come from the result column of random rows, so they are always values
        // that some task in the table has.
        byte n1 = puzzles[puzzleIndex][3]; // richtige Lösung
        byte n2 = n1, n3 = n1;
        while (n2 == n1) {
            n2 = puzzles[Math.abs(random.nextInt()) % puzzles.length][3];
        }
        while (n3 == n1 || n3 == n2) { // drei Verschiedene werden ausgesucht
            n3 = puzzles[Math.abs(random.nextInt()) % puzzles.length][3];
        }
        // Example: rnd = 1 puts n1 in box 1, n2 in box 2 and n3 in box 0.
        int rnd = Math.abs(random.nextInt()) % 3; // die richtige Lösung kommt zufällig in eines der drei Felder
        stageOneCodes[rnd] = n1;
        stageOneCodes[(rnd + 1) % 3] = n2;
        stageOneCodes[(rnd + 2) % 3] = n3;
    }

    /**
     * Picks a new colour pair different from the last one and fills the three arrows with its
     * mixed colour and two other distinct mixed colours.
     */
    private final void pickStageTwo() {
        if (guardValue8 != Flags.guardValues[8])
            return;

        while (lastColorIndex == colorIndex) {
            colorIndex = Math.abs(random.nextInt()) % palettes.length;
        }
        lastColorIndex = colorIndex;
        int c = palettes[colorIndex][2]; // correct mixed color
        int c1 = c, c2 = c, c3 = c;
        // c1 and c2 both start equal to c, so this loop draws until c1 differs from c; the next
        // loop then makes c2 differ from both.
        while (c1 == c2) {
            c1 = palettes[Math.abs(random.nextInt()) % palettes.length][2];
        }
        while (c2 == c || c2 == c1) {
            c2 = palettes[Math.abs(random.nextInt()) % palettes.length][2];
        }
        // The correct colour c3 goes to a random slot and the two wrong ones to the next slots in
        // turn.
        int r = Math.abs(random.nextInt()) % 3;
        stageTwoColors[r] = c3;
        stageTwoColors[(r + 1) % 3] = c1;
        stageTwoColors[(r + 2) % 3] = c2;
    }

    /**
     * Scores one point when the typed digit equals the task's result, otherwise counts a miss;
     * either way a new task with a fresh timer follows unless this was the third miss.
     */
    private final void answerStageOne(int key) {
        if (guardValue13 != Flags.guardValues[13])
            return;

        // After three misses, further digits are ignored.
        if (wrongStageOne > 2) {
            return;
        }
        switch (key) {
            case Canvas.KEY_NUM1:
                if (puzzles[puzzleIndex][3] != 1) {
                    wrongStageOne++;
                } else
                    score++;
                break;
            case Canvas.KEY_NUM3:
                if (puzzles[puzzleIndex][3] != 3) {
                    wrongStageOne++;
                } else
                    score++;
                break;
            case Canvas.KEY_NUM2:
                if (puzzles[puzzleIndex][3] != 2) {
                    wrongStageOne++;
                } else
                    score++;
                break;
            case Canvas.KEY_NUM4:
                if (puzzles[puzzleIndex][3] != 4) {
                    wrongStageOne++;
                } else
                    score++;
                break;
            case Canvas.KEY_NUM5:
                if (puzzles[puzzleIndex][3] != 5) {
                    wrongStageOne++;
                } else
                    score++;
                break;
            case Canvas.KEY_NUM6:
                if (puzzles[puzzleIndex][3] != 6) {
                    wrongStageOne++;
                } else
                    score++;
                break;
            case Canvas.KEY_NUM7:
                if (puzzles[puzzleIndex][3] != 7) {
                    wrongStageOne++;
                } else
                    score++;
                break;
            case Canvas.KEY_NUM8:
                if (puzzles[puzzleIndex][3] != 8) {
                    wrongStageOne++;
                } else
                    score++;
                break;
            case Canvas.KEY_NUM9:
                if (puzzles[puzzleIndex][3] != 9) {
                    wrongStageOne++;
                } else
                    score++;
        }
        if (wrongStageOne < WRONG_ANSWER_LIMIT) {
            pickStageOne();
            levelStartTime = System.currentTimeMillis();
        } else {
            roundFinished = true;
            view.stopTrack();
        }
    }

    /**
     * Same scoring as answerStageOne, but the key picks an arrow slot (LEFT 0, UP 1, RIGHT 2), and
     * that slot's colour is compared with the palette's mixed colour.
     */
    private final void answerStageTwo(int gameAction) {
        if (guardValue8 != Flags.guardValues[8])
            return;

        if (wrongStageTwo > 2) {
            return;
        }
        switch (gameAction) {
            case Canvas.UP:
                if (palettes[colorIndex][2] != stageTwoColors[1]) {
                    wrongStageTwo++;
                } else
                    score++;
                break;
            case Canvas.LEFT:
                if (palettes[colorIndex][2] != stageTwoColors[0]) {
                    wrongStageTwo++;
                } else
                    score++;
                break;
            case Canvas.RIGHT:
                if (palettes[colorIndex][2] != stageTwoColors[2]) {
                    wrongStageTwo++;
                } else
                    score++;
                break;
        }
        // A wrong or right answer both replace the task and restart its timer.
        if (wrongStageTwo < WRONG_ANSWER_LIMIT) {
            pickStageTwo();
            guessStartTime = System.currentTimeMillis();
        } else {
            roundFinished = true;
            view.stopTrack();
        }
    }

    /**
     * Stores the pause start; markResume later removes this gap from both timers.
     */
    private void markPause() {
        if (guardValue10 != Flags.guardValues[10])
            return;

        pauseTime = System.currentTimeMillis();
    }

    /**
     * Moves both timer starts forward by the paused time so the bars resume where they stopped.
     */
    private void markResume() {
        if (guardValue13 != Flags.guardValues[13])
            return;

        // Example: a task started at 1000, paused at 4000 and resumed at 9000 gets levelStartTime
        // 6000, so 3000 ms still count as used, as before the pause.
        levelStartTime += System.currentTimeMillis() - pauseTime;
        guessStartTime += System.currentTimeMillis() - pauseTime;
        pauseTime = 0L;
    }
}
