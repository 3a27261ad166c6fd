package unnamed;

/**
 * How a map sprite moves; this one ("still") stands still.
 */
public class Behavior {
    public StoryEngine engine;

    public Behavior(StoryEngine engine) {
        this.engine = engine;
    }

    /** Called once a tick for a sprite that is not walking between tiles. */
    public void update(Anchor sprite) {
    }
}
