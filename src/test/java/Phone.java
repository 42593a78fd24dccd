import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host and presses keys on its canvas, as a player would. */
final class Phone {

    /**
     * Key codes as the phone sends them: the soft keys are -6 and -7, the arrows -1 to -4, fire
     * -5.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final TCanvas canvas;

    private Phone(TCanvas canvas) {
        this.canvas = canvas;
    }

    /** Starts the MIDlet with a file record store, so that what it stores is there on the next start. */
    static Phone start() {
        // The file record store keeps what was stored across starts; wipe deletes that file.
        Headless.main(new String[] {"--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "--rms", "file",
                "--appclassloader", "system", "BrainTacho"});
        final Object[] current = new Object[1];
        // The lambda cannot assign a local, so the canvas it finds is kept in the array.
        await("the game canvas", () -> (current[0] = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) instanceof TCanvas);
        return new Phone((TCanvas) current[0]);
    }

    /** Deletes what earlier starts stored, so that the next start is a first run. */
    static void wipe() {
        new File(System.getProperty("user.home"), ".microemulator/suite-null/BrainTacho.rs").delete();
    }

    /** Ends the game thread as the main menu's Exit does, and waits until the host has left the MIDlet. */
    void quit() {
        // The game loop leaves when it sees STATE_EXIT, and the MIDlet then calls notifyDestroyed.
        canvas.state = TCanvas.STATE_EXIT;
        awaitEnd();
    }

    /** Waits until the MIDlet has called notifyDestroyed and the host has gone back to its launcher. */
    static void awaitEnd() {
        await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof BrainTacho));
    }

    /** Record 1 holds sound, vibration, volume, language and name; record 2 the score table. */
    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("BrainTacho", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    MenuScreen view() {
        return canvas.view;
    }

    /** Waits until the menu shows the screen and takes input. */
    void awaitScreen(int screen) {
        // readyForInput is checked too, since a screen may be shown before it takes keys.
        Condition shown = () -> view() != null && view().screenState == screen && canvas.state == TCanvas.STATE_MENU
                && !view().showProgress && field(view(), "readyForInput") == 1;
        try {
            // asked twice, since a screen that another thread is still setting up may look ready for a moment
            await("screen " + screen, shown);
            pause(100);
            await("screen " + screen, shown);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", still on " + (view() == null ? "none" : view().screenState + " progress " + view().showProgress + " state " + canvas.state));
        }
    }

    /** First run: English from the language menu, sound on or off, the title screen, then the main menu. */
    void toMainMenu(boolean sound) {
        awaitScreen(9);
        press(DOWN);
        press(LEFT_SOFT);
        awaitScreen(1);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        awaitScreen(14);
        press(FIRE);
        awaitScreen(10);
    }

    /** Moves down to a menu item, picks it and waits for the screen it opens. */
    void pick(int item, int screen) {
        for (int i = 0; i < item; i++)
            press(DOWN);
        press(LEFT_SOFT);
        awaitScreen(screen);
    }

    /** The right soft key, Back or No, and the screen it leads to. */
    void back(int screen) {
        press(RIGHT_SOFT);
        awaitScreen(screen);
    }

    /** Presses a key, holds it until the game loop has taken it, and lets it go. */
    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        // Releasing only after lastKey is back to 0 makes sure the loop read the press before the
        // release.
        await("key " + keyCode + " to be taken", () -> field(canvas, "lastKey") == 0);
        canvas.keyReleased(keyCode);
        pause(30);
    }

    /** A private field of the canvas or the menu, read as a player reads it off the screen. */
    static Object value(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private number or flag (1 for true) of the canvas or the menu. */
    static int field(Object owner, String name) {
        Object value = value(owner, name);
        // Flags read as 1 or 0, so one comparison works for numbers and booleans.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void await(String what, Condition condition) {
        // Every wait fails after fifteen seconds, checking every 20 ms until then.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }
}
