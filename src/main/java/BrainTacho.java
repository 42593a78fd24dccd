import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it shows the game canvas and starts the canvas thread, which runs the game until
 * the player exits and then calls notifyDestroyed.
 */
public final class BrainTacho extends MIDlet {

    private TCanvas canvas;

    protected void startApp() {
        // startApp runs again when the MIDlet resumes after pauseApp; this keeps a second canvas
        // and game thread from starting.
        if (canvas != null)
            return;
        canvas = new TCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
