/**
 * The table that the guarded methods check their static fields against: entries 0 to 7 belong to
 * MenuScreen.tamperGuard0..7, entries 8 to 13 to TCanvas.guardValue8..13.
 */
public final class Flags {

    public static final int[] guards = {0x59bd, 0x21aa, 0x60da, 0x8751, 0x7555, 0x63bb, 0xbfb6, 0x0995,
            43783, 46630, 24893, 46503, 16358, 18387};

    /**
     * Both names refer to the same array, so a change through either shows in both.
     */
    public static final int[] guardValues = guards;
}
