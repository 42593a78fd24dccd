/*
 * Walks the start-up and each main-menu job by key presses, starting every test from a wiped
 * store. The tests then read the texts, private fields and record-store bytes to check what the
 * MIDlet shows and stores across restarts.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The start-up and the main menu's jobs, each walked with the keys a player presses. */
public class MenuTest {

    private Phone phone;

    @Before
    public void firstRun() {
        Phone.wipe();
        phone = Phone.start();
    }

    @After
    public void end() {
        // A test that failed while starting leaves phone null.
        if (phone != null)
            phone.quit();
    }

    @Test
    public void startRestoresLanguageAndSoundOnLaterRuns() throws Exception {
        phone.awaitScreen(9);
        // Until a language is chosen, the texts are German.
        assertEquals("the texts before a choice are German", "Neues Spiel", phone.view().strings[11]);
        phone.toMainMenu(true);
        assertEquals("New game", phone.view().strings[11]);
        phone.quit();

        phone = Phone.start();
        // With a language stored, start opens on the sound question (screen 1) instead of the
        // language menu (screen 9).
        phone.awaitScreen(1);
        assertEquals("the stored language is back", "New game", phone.view().strings[11]);
        // The right soft key answers no sound and leads to the title screen (14).
        phone.back(14);
        phone.press(Phone.FIRE);
        phone.awaitScreen(10);
        phone.quit();

        phone = Phone.start();
        // With sound stored as off, the next start skips the question and opens on screen 14.
        phone.awaitScreen(14);
        assertEquals("with sound off, no sound question", 0, Phone.record(1)[0]);
    }

    @Test
    public void languageFromSettingsReloadsTextsAndIsStored() throws Exception {
        phone.toMainMenu(false);
        phone.pick(2, 11);
        // Settings item 3 opens the language menu (screen 9); its item 3 is Italian, and the texts
        // reload before settings show again.
        phone.pick(3, 9);
        phone.pick(3, 11);
        assertEquals("Impostazioni", phone.view().strings[12]);
        phone.back(10);
        assertEquals("Italian is stored", 3, Phone.record(1)[3]);
    }

    @Test
    public void settingsStoreSoundVolumeAndName() throws Exception {
        phone.toMainMenu(false);
        phone.pick(2, 11);
        // FIRE toggles sound on; then, from volume 2, the four RIGHTs stop at the top and the LEFT
        // leaves 4.
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT);
        // Item 1 opens the name editor; the keys that follow enter "BL", which is stored padded to
        // six bytes at offset 4 of record 1.
        phone.pick(1, 18);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScreen(11);
        assertEquals("BL    ", new String(Phone.record(1), 4, 6));
        phone.back(10);
        byte[] settings = Phone.record(1);
        assertEquals("sound switched on", 1, settings[0]);
        assertEquals("volume 2 up to the top, then one down", 4, settings[2]);
        phone.quit();

        phone = Phone.start();
        phone.awaitScreen(1);
        // volumeLevel is filled from record 1 at start.
        assertEquals("the volume is back on the next run", 4, Phone.field(phone.view(), "volumeLevel"));
    }

    @Test
    public void helpPagesScrollAndAboutNamesDeviceAndVersion() {
        phone.toMainMenu(false);
        phone.pick(3, 12);
        phone.pick(0, 2);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // Each DOWN or UP moves the help page by one line.
        assertEquals(2, phone.view().scrollOffset);
        phone.press(Phone.UP);
        assertEquals(1, phone.view().scrollOffset);
        phone.back(12);
        phone.pick(1, 5);
        phone.back(12);
        phone.pick(2, 3);
        phone.back(12);
        phone.back(10);
        phone.pick(4, 4);
        String about = phone.view().strings[27].replace('\n', ' ');
        // Newlines in the about text are turned to spaces so that the version line can be matched
        // as one string.
        assertTrue(about, about.startsWith("\u00a7BrainTacho") && about.contains("Version: 176x208 1.0.0"));
    }

    @Test
    public void highscoresShowTheDefaultTable() throws Exception {
        phone.toMainMenu(false);
        phone.pick(1, 21);
        byte[] table = Phone.record(2);
        assertEquals("FDG   ", new String(table, 70, 6));
        // The score byte is read unsigned, since 250 would be negative as a Java byte.
        assertEquals("the best default score is last", 250, table[79] & 0xff);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScreen(10);
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() {
        phone.toMainMenu(false);
        // Item 5 asks on screen 7; No returns to the main menu, and Yes ends the MIDlet.
        phone.pick(5, 7);
        phone.back(10);
        phone.pick(5, 7);
        phone.press(Phone.LEFT_SOFT);
        Phone.awaitEnd();
    }
}
