package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Controller 4: the walkable map, loaded from /scene/N.sce.
 */
public final class MapStage extends Scene {
    public StoryEngine engine;
    public int sceneId;
    public int width;
    public int height;
    public byte[] layerBase;
    public byte[] layerMiddle;
    public byte[] layerTop;
    public Image mapImage;
    public Graphics mapBuffer;
    public int originX;
    public int originY;
    public int mapOffsetX;
    public int mapOffsetY;
    public boolean dirty;
    public Vector sprites = new Vector();
    public Vector overlays = new Vector();
    public Object[] triggers;
    public Object[] startScript;
    public Anchor focus;
    public boolean panning;
    public int panX;
    public int panY;
    public int panSpeed;
    public int[] encounterTable;
    public byte[][] encounterRates;
    public int encounterSteps;

    public MapStage(StoryEngine engine) {
        super(engine);
        this.engine = engine;
    }

    public final void load(String data, int id, int x, int y, int direction) {
        sceneId = id;
    }

    public final Anchor getSprite(int id) {
        for (int i = 0; i < sprites.size(); i++) {
            Anchor sprite = (Anchor) sprites.elementAt(i);
            if (sprite.id == id) {
                return sprite;
            }
        }
        return null;
    }

    public final void addSprite(Anchor sprite) {
        sprites.addElement(sprite);
    }

    public final void resetEncounter() {
        encounterSteps = 10 + RandomUtil.next(10);
    }

    /** Pauses (false) or resumes (true) the map. */
    public final void setActive(boolean on) {
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
    }
}
