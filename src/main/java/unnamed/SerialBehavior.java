package unnamed;

/**
 * Walks the moves queued in the sprite's serial buffer. A move is a String[] {direction} for one
 * step or {direction, tiles} (as "3,2" in cserial: two tiles right); a blocked move waits. Moves
 * are used up, so the sprite stands still once its serial is empty.
 */
public class SerialBehavior extends Behavior {
    public SerialBehavior(StoryEngine engine) {
        super(engine);
    }

    public void update(Anchor sprite) {
        RingBuffer moves = sprite.serial;
        if (moves == null || moves.size == 0) {
            return;
        }
        String[] move = (String[]) moves.peekAt(0);
        if (sprite.step(Integer.parseInt(move[0]))) {
            int left = move.length > 1 ? Integer.parseInt(move[1]) - 1 : 0;
            if (left > 0) {
                move[1] = String.valueOf(left);
            } else {
                moves.pop();
            }
        }
    }
}
