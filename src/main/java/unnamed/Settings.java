package unnamed;

/**
 * Player settings chosen on the title screen and in the game menu.
 */
public final class Settings {
    /** 0 off, 1 low, 2 high. */
    public static int volumeLevel = 1;
    public static boolean useProxy = false;

    private Settings() {
    }
}
