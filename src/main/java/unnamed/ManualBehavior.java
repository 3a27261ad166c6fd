package unnamed;

/**
 * The player's behaviour: walks with the arrow keys.
 */
public class ManualBehavior extends Behavior {
    public ManualBehavior(StoryEngine engine) {
        super(engine);
    }
}
