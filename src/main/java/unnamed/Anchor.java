package unnamed;

/**
 * A sprite on the map, placed on a tile and drawn at pixel x, y.
 */
public final class Anchor {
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
    private int mapWidth;
    private int mapHeight;
    private byte[] mapCells;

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

    public final void attachMap(int width, int height, byte[] cells) {
        mapWidth = width;
        mapHeight = height;
        mapCells = cells;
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

    /** Runs the sprite's action script. */
    public final void startAction(int n) {
    }

    public final void dispose() {
        GameData.releaseSprite(imageId);
    }
}
