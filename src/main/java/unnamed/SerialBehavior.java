package unnamed;

/**
 * Walks the moves queued in the sprite's serial buffer.
 */
public class SerialBehavior extends Behavior {
    public SerialBehavior(StoryEngine engine) {
        super(engine);
    }
}
