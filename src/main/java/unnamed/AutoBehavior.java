package unnamed;

/**
 * Wanders at random: now and then a step in a random direction.
 */
public class AutoBehavior extends Behavior {
    public AutoBehavior(StoryEngine engine) {
        super(engine);
    }

    public void update(Anchor sprite) {
        if (RandomUtil.next(40) == 0) {
            sprite.step(RandomUtil.next(4));
        }
    }
}
