/**
 * The work thread behind the loading and saving screens, started by MenuScreen.setScreen while
 * the progress bar runs: mode 0 (screen 17) loads the stored session and the texts, mode 1
 * (screen 16) reloads the texts in the chosen language, mode 2 (screen 15) stores the settings
 * and the score table. Each then ends the progress bar and shows the next stacked screen.
 */
public final class Animator extends Thread {

    private final MenuScreen view;

    private final byte mode;

    public Animator(MenuScreen view, byte mode) {
        this.view = view;
        this.mode = mode;
    }

    public void run() {
        if (mode == 0) {
            view.loadSession();
            view.loadLanguageText();
        } else if (mode == 1) {
            view.loadLanguageText();
        } else {
            view.saveSettings();
            view.updateScores();
        }
        // The progress bar is ended only after the work, so the loading or saving screen stays
        // until it has finished.
        view.showProgress = false;
        view.goBack();
    }
}
