/*
 * Plays the game from New game by pressing keys through Phone, with each test starting on a wiped
 * first run at the main menu and quitting afterwards. The right and wrong answers come from the
 * canvas's private puzzle and colour fields, read by reflection. The tests check scoring, the
 * wrong counters and time bar, the result and highscore screens, the in-game menu, and pausing on
 * hide.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game from the main menu's New game: play, game over, result, highscore, in-game menu and pause. */
public class GameTest {

    private Phone phone;

    @Before
    public void toMainMenu() {
        // The wipe has to come before start; with a stored language the start skips screen 9,
        // which toMainMenu waits for first.
        Phone.wipe();
        phone = Phone.start();
        phone.toMainMenu(false);
    }

    @After
    public void end() {
        phone.quit();
    }

    /** New game, and the soft key that picks the player. */
    private void newGame(int playerKey) {
        // Item 0 of the main menu is New game; screen 22 asks who is playing, and the soft key
        // passed in picks the player.
        phone.pick(0, 22);
        phone.press(playerKey);
        awaitPlay();
    }

    /** The in-game menu, opened with the right soft key. */
    private void openMenu() {
        phone.back(13);
    }

    /** Waits until the game is shown and takes answers. */
    private void awaitPlay() {
        // Both conditions are awaited, so that answer keys are only pressed once the game shows
        // and takes input.
        Phone.await("play", () -> phone.canvas.state == TCanvas.STATE_GAME && phone.view().transitionOver);
    }

    private byte[] puzzle() {
        // The current puzzle is the row picked by puzzleIndex: two operands, an operator code and
        // the answer in slot 3.
        return ((byte[][]) Phone.value(phone.canvas, "puzzles"))[phone.field(phone.canvas, "puzzleIndex")];
    }

    /** The key of the arrow drawn in the mixed colour: the arrows are left, up and right. */
    private int rightArrow() {
        // Slot 2 of the current palette is the mixed colour; the arrow whose stageTwoColors entry
        // matches it is the right key.
        int mixed = ((int[][]) Phone.value(phone.canvas, "palettes"))[phone.field(phone.canvas, "colorIndex")][2];
        int[] arrows = (int[]) Phone.value(phone.canvas, "stageTwoColors");
        return mixed == arrows[0] ? Phone.LEFT : mixed == arrows[1] ? Phone.UP : Phone.RIGHT;
    }

    private int wrongDigit() {
        // (answer % 9) + 1 is never the answer for answers 0 to 9: 4 gives '5', 8 gives '9' and 9
        // wraps to '1'.
        return '0' + puzzle()[3] % 9 + 1;
    }

    /** Three wrong sums end the game; the next key opens the result screen. */
    private void toResult() {
        for (int i = 0; i < 3; i++)
            phone.press(wrongDigit());
        // After the third wrong, resultShown turns 1 and the next FIRE opens screen 19.
        Phone.await("game over", () -> phone.field(phone.canvas, "resultShown") == 1);
        phone.press(Phone.FIRE);
        phone.awaitScreen(19);
    }

    private long barTime() {
        // Time used of the current bar; a fresh bar reads near 0.
        return System.currentTimeMillis() - phone.canvas.levelStartTime;
    }

    @Test
    public void whoIsPlayingPicksBoyOrGirlAndStartsAFreshGame() {
        newGame(Phone.LEFT_SOFT);
        assertTrue("boy", phone.canvas.useMaleBottom);
        assertEquals(0, phone.canvas.score);
        // Under 2000 ms since levelStartTime means the bar has just been set.
        assertTrue("full time bar", barTime() < 2000);
        openMenu();
        // Item 5 of the in-game menu leads to screen 8; its left soft key goes back to the main
        // menu.
        phone.pick(5, 8);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScreen(10);
        newGame(Phone.RIGHT_SOFT);
        assertFalse("girl", phone.canvas.useMaleBottom);
        assertEquals(0, phone.canvas.score);
    }

    @Test
    public void answersScoreOrCountAsWrongAndThreeWrongsEndTheGame() {
        newGame(Phone.LEFT_SOFT);
        byte[] sum = puzzle();
        // Operator codes 10, 11 and 12 are plus, minus and times, and any other code divides, so
        // 7, 3 with code 12 must give 21.
        assertEquals("the sum is right", sum[3], sum[2] == 10 ? sum[0] + sum[1] : sum[2] == 11 ? sum[0] - sum[1]
                : sum[2] == 12 ? sum[0] * sum[1] : sum[0] / sum[1]);
        phone.press('0' + sum[3]);
        assertEquals(1, phone.canvas.score);
        phone.press(rightArrow());
        assertEquals(2, phone.canvas.score);
        phone.press(wrongDigit());
        assertEquals(1, phone.field(phone.canvas, "wrongStageOne"));
        int arrow = rightArrow();
        // Any arrow other than the right one counts as wrong: UP when the right arrow is not UP,
        // otherwise LEFT.
        phone.press(arrow == Phone.UP ? Phone.LEFT : Phone.UP);
        assertEquals(1, phone.field(phone.canvas, "wrongStageTwo"));
        assertEquals(2, phone.canvas.score);

        // Moving the start back 10 s lets the bar run out, which counts as a second stage-one
        // wrong and starts a new bar.
        phone.canvas.levelStartTime -= 10000;
        Phone.await("the run-out bar to count", () -> phone.field(phone.canvas, "wrongStageOne") == 2);
        assertTrue("a new bar starts", barTime() < 2000);
        phone.press(wrongDigit());
        Phone.await("game over", () -> phone.field(phone.canvas, "resultShown") == 1);
        // A key after game over changes no counter, so wrongStageTwo staying 1 shows the game
        // ended on the third wrong.
        phone.press(Phone.UP);
        assertEquals("the game ended with the third wrong", 1, phone.field(phone.canvas, "wrongStageTwo"));
    }

    @Test
    public void resultBelowTheTableGoesToTheMainMenu() {
        newGame(Phone.RIGHT_SOFT);
        toResult();
        assertEquals("girl, rank 1", phone.view().strings[51], ((String[]) Phone.value(phone.view(), "itemLabels"))[0]);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScreen(10);
    }

    @Test
    public void monoScoresTenForStarAndAHighscoreIsEnteredInTheTable() throws Exception {
        // Settings is item 2 (screen 11), and its item 2 opens the name editor (screen 18); the
        // following keys enter the name that the table later stores as "MONO  ".
        phone.pick(2, 11);
        phone.pick(2, 18);
        phone.press(Phone.DOWN);
        for (int key : new int[] {Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE,
                Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.FIRE})
            phone.press(key);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScreen(11);
        phone.back(10);

        newGame(Phone.LEFT_SOFT);
        for (int i = 0; i < 5; i++)
            phone.press('*');
        // Five stars give 50, ten each.
        assertEquals(50, phone.canvas.score);
        toResult();
        assertEquals("boy, rank 3", phone.view().strings[49], ((String[]) Phone.value(phone.view(), "itemLabels"))[0]);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScreen(18);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScreen(21);
        // Record 2 holds 10-byte entries from lowest to best, each with a 6-byte name and the
        // score in its last byte. The new 50 fills entry 3 (bytes 30 to 39), the old 50 moves to
        // entry 2 (score at 29), and the old lowest drops out, so entry 0 now holds 30.
        byte[] table = Phone.record(2);
        assertEquals("MONO  ", new String(table, 30, 6));
        assertEquals(50, table[39]);
        assertEquals("the old 50 moves down", 50, table[29]);
        assertEquals("the lowest drops out", 30, table[9]);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScreen(10);
    }

    @Test
    public void inGameMenuContinuesRestartsSavesAndComesBackFromSettingsAndHelp() throws Exception {
        newGame(Phone.LEFT_SOFT);
        phone.press('0' + puzzle()[3]);
        long played = barTime();
        openMenu();
        // The 1500 ms spent in the menu must not show on the bar after Continue.
        Phone.pause(1500);
        phone.press(Phone.LEFT_SOFT);
        awaitPlay();
        assertTrue("the bars lose no menu time", barTime() - played < 1000);
        assertEquals(1, phone.canvas.score);

        openMenu();
        phone.pick(3, 11);
        phone.back(13);
        phone.pick(4, 12);
        phone.back(13);
        byte[] settings = Phone.record(1);
        RecordStore store = RecordStore.openRecordStore("BrainTacho", false);
        // Zeroing record 1 shows that Save (item 2) writes the settings anew rather than leaving
        // the old record in place.
        store.setRecord(1, new byte[10], 0, 10);
        store.closeRecordStore();
        phone.pick(2, 13);
        assertArrayEquals("Save stored the settings again", settings, Phone.record(1));

        // DOWN from Save moves to item 3, Restart, which sets the score back to 0.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        awaitPlay();
        assertEquals("Restart", 0, phone.canvas.score);

        openMenu();
        // Item 6 asks on screen 7; No goes back to screen 13, and Yes ends the MIDlet.
        phone.pick(6, 7);
        phone.back(13);
        phone.pick(6, 7);
        phone.press(Phone.LEFT_SOFT);
        Phone.awaitEnd();
    }

    @Test
    public void hidingPausesTheTimeBars() {
        newGame(Phone.LEFT_SOFT);
        long played = barTime();
        phone.canvas.hideNotify();
        assertEquals(TCanvas.STATE_PAUSED, phone.canvas.state);
        Phone.pause(1500);
        phone.canvas.showNotify();
        assertEquals(TCanvas.STATE_GAME, phone.canvas.state);
        assertTrue("the bars stood still while hidden", barTime() - played < 1000);

        openMenu();
        Phone.pause(1500);
        // A hide and show while the menu is open leaves the menu on screen 13, and the bars still
        // lose none of the menu time.
        phone.canvas.hideNotify();
        phone.canvas.showNotify();
        phone.awaitScreen(13);
        phone.press(Phone.LEFT_SOFT);
        awaitPlay();
        assertTrue("a hide in the menu keeps the whole menu time off the bars", barTime() - played < 1000);
    }
}
