package unnamed;

/**
 * A sprite on the map, placed on a tile and drawn at pixel x, y. Directions are 0 down, 1 up,
 * 2 left, 3 right (the opposite of d is d ^ 1); a sheet holds its frames direction by direction.
 * While it walks, tileX, tileY already name the tile it walks to and x, y catch up moveSpeed
 * pixels a tick.
 */
public final class Anchor {
    static final int[] DX = {0, 0, -1, 1};
    static final int[] DY = {1, -1, 0, 0};
    public int id;
    public String name;
    public int tileX;
    public int tileY;
    public int x;
    public int y;
    public int width = 16;
    public int height = 16;
    public int imageId;
    public byte direction;
    public boolean visible;
    public boolean manual;
    public boolean reversed;
    public Object[] actions;
    public byte moveSpeed;
    public byte animSpeed;
    public short fightScene;
    public short areaWidth;
    public short areaHeight;
    public Animation animation;
    public Behavior behavior;
    public RingBuffer serial;
    /** The animation frame, and the ticks spent on it. */
    int frame;
    private int ticks;

    public Anchor(int id, String name, int tileX, int tileY, byte direction, byte moveLevel, byte animLevel,
            byte visible, Animation animation, int imageId, Behavior behavior, RingBuffer serial,
            byte fightScene, Object[] actions) {
        this.id = id;
        this.name = name;
        this.direction = direction;
        this.moveSpeed = Speeds.moveSpeeds[moveLevel];
        this.animSpeed = Speeds.animSpeeds[animLevel];
        this.visible = visible != 0;
        this.animation = animation;
        this.imageId = imageId;
        this.behavior = behavior;
        this.serial = serial;
        this.fightScene = fightScene;
        this.actions = actions;
        this.manual = behavior instanceof ManualBehavior;
        moveTo(tileX, tileY, direction);
    }

    /** Nothing to keep: walls come from SaveManager.canMoveTo, which reads the map itself. */
    public final void attachMap(int width, int height, byte[] cells) {
    }

    public final void setSerial(RingBuffer buffer) {
        serial = buffer;
    }

    public final void setBehavior(Behavior b) {
        behavior = b;
    }

    public final void setAnimation(Animation a) {
        animation = a;
    }

    public final void moveTo(int tileX, int tileY, byte direction) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.x = tileX << 4;
        this.y = tileY << 4;
        this.direction = direction;
    }

    /** Turns back toward a player facing it in direction facing, and queues its action script. */
    public final void startAction(int facing) {
        if (animation != null && animation.directions == 4 && facing >= 0 && facing < 4) {
            direction = (byte) (facing ^ 1);
        }
        behavior.engine.queueCommands(actions, false);
    }

    public final void dispose() {
        GameData.releaseSprite(imageId);
    }

    /** The sprite is between two tiles. */
    final boolean walking() {
        return x != tileX << 4 || y != tileY << 4;
    }

    /** Turns to dir and starts a step that way when the tile is free; false when blocked. */
    final boolean step(int dir) {
        direction = (byte) dir;
        int toX = tileX + DX[dir];
        int toY = tileY + DY[dir];
        if (!SaveManager.canMoveTo(this, toX, toY)) {
            return false;
        }
        tileX = toX;
        tileY = toY;
        return true;
    }

    /**
     * One tick: a walking sprite moves toward its tile and steps its frame; one standing asks its
     * behaviour what to do. Returns true on the tick it arrives on a tile.
     */
    final boolean update() {
        if (!walking()) {
            if (behavior != null) {
                behavior.update(this);
            }
            if (!walking()) {
                if (animation != null && animation.directions == 1 && animation.frames > 1) {
                    animate(animSpeed * animation.rate);
                } else {
                    frame = 0;
                }
                return false;
            }
        }
        x = approach(x, tileX << 4);
        y = approach(y, tileY << 4);
        animate(animSpeed);
        return !walking();
    }

    private int approach(int from, int to) {
        if (from < to) {
            return Math.min(from + moveSpeed, to);
        }
        return Math.max(from - moveSpeed, to);
    }

    private void animate(int period) {
        if (++ticks >= period) {
            ticks = 0;
            frame++;
        }
    }
}
