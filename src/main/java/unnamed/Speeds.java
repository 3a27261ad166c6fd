package unnamed;

/**
 * Speed levels of map sprites: pixels moved and ticks per animation frame, indexed by level.
 */
public final class Speeds {
    public static final byte[] moveSpeeds = {1, 2, 4, 8};
    public static final byte[] animSpeeds = {6, 4, 3, 2};

    private Speeds() {
    }
}
