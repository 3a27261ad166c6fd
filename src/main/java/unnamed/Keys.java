package unnamed;

/**
 * Key state by game key index: 0 left soft key, 1 right soft key, 2 up, 3 down, 4 left,
 * 5 right, 6 fire, 8 star, 9 pound. A key counts as pressed while it is held, and for the frame
 * after a press even if it was released before that frame ran.
 */
public final class Keys {
    private static int held;
    private static int tapped;
    private static int last = -1;

    private Keys() {
    }

    public static synchronized void press(int key) {
        held |= 1 << key;
        tapped |= 1 << key;
        last = key;
    }

    public static synchronized void release(int key) {
        held &= ~(1 << key);
    }

    /** Called once a frame, after the game has read the keys. */
    public static synchronized void endFrame() {
        tapped = 0;
        last = -1;
    }

    public static synchronized boolean isPressed(int key) {
        return ((held | tapped) & 1 << key) != 0;
    }

    public static synchronized int lastKey() {
        return last;
    }

    /** Forgets every key, so a key still held counts again only when pressed anew. */
    public static synchronized void reset() {
        held = 0;
        tapped = 0;
        last = -1;
    }
}
