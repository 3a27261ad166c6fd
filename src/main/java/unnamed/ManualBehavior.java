package unnamed;

/**
 * The player's behaviour: walks with the arrow keys (2 up, 3 down, 4 left, 5 right). A step
 * into a blocked tile only turns the sprite.
 */
public class ManualBehavior extends Behavior {
    public ManualBehavior(StoryEngine engine) {
        super(engine);
    }

    public void update(Anchor sprite) {
        int dir = -1;
        if (Keys.isPressed(2)) {
            dir = 1;
        } else if (Keys.isPressed(3)) {
            dir = 0;
        } else if (Keys.isPressed(4)) {
            dir = 2;
        } else if (Keys.isPressed(5)) {
            dir = 3;
        }
        if (dir >= 0) {
            sprite.step(dir);
        }
    }
}
