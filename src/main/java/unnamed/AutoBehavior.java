package unnamed;

/**
 * Wanders at random.
 */
public class AutoBehavior extends Behavior {
    public AutoBehavior(StoryEngine engine) {
        super(engine);
    }
}
