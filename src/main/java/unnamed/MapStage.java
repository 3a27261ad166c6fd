package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Controller 4: the walkable map, loaded from /scene/N.sce. The file is UTF-8 text, one entry a
 * line, fields separated by tabs ('#' starts a comment line):
 * <pre>
 * size      W  H
 * base      t,t,...   one line a row, H lines (the ground, drawn into mapBuffer)
 * middle    t,t,...   H lines (nonzero cells block walking)
 * top       t,t,...   H lines (drawn over the sprites)
 * sprite    id name x y direction moveLevel animLevel visible animation image behavior fight serial actions
 * zone      x,y/x,y/...  script
 * start     script
 * encounter background  id,id,...   (the enemies' template ids)
 * rates     p,p/p,p/p,p             (per enemy count 1 to 3, percentages adding up to 100)
 * </pre>
 * A script is commands separated by '/', fields by ',' (as caction takes them), "-" for none; a
 * serial is moves "direction,tiles" separated by '/' (see SerialBehavior). The player is sprite 0,
 * placed by load.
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
    private boolean paused;
    /** The point of the map (in pixels) shown at the screen's centre. */
    private int cameraX;
    private int cameraY;
    private int loads;
    private int ticks;

    public MapStage(StoryEngine engine) {
        super(engine);
        this.engine = engine;
    }

    public final void load(String data, int id, int x, int y, int direction) {
        sceneId = id;
        loads++;
        Vector zones = new Vector();
        Object[] lines = SaveManager.split(data, '\n', '\t');
        int row = 0;
        encounterTable = null;
        encounterRates = null;
        for (int i = 0; i < lines.length; i++) {
            String[] f = (String[]) lines[i];
            String key = f[0];
            if (key.equals("size")) {
                width = Integer.parseInt(f[1]);
                height = Integer.parseInt(f[2]);
                layerBase = new byte[width * height];
                layerMiddle = new byte[width * height];
                layerTop = new byte[width * height];
                row = 0;
            } else if (key.equals("base") || key.equals("middle") || key.equals("top")) {
                byte[] cells = key.equals("base") ? layerBase : key.equals("middle") ? layerMiddle : layerTop;
                int r = row++ % height;
                short[] tiles = GameData.shorts(f[1]);
                for (int c = 0; c < width && c < tiles.length; c++) {
                    cells[r * width + c] = (byte) tiles[c];
                }
            } else if (key.equals("sprite")) {
                Object[] serial = script(f[13]);
                Anchor sprite = new Anchor(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                        (byte) Integer.parseInt(f[5]), (byte) Integer.parseInt(f[6]), (byte) Integer.parseInt(f[7]),
                        (byte) Integer.parseInt(f[8]), Strings.getAnimation(f[9]), 1000 + Integer.parseInt(f[10]),
                        Strings.getBehavior(f[11]), serial == null ? null : new RingBuffer(serial),
                        (byte) Integer.parseInt(f[12]), script(f[14]));
                addSprite(sprite);
            } else if (key.equals("zone")) {
                Object[] pairs = SaveManager.split(f[1], '/', ',');
                Object[] cells = new Object[pairs.length];
                for (int c = 0; c < pairs.length; c++) {
                    String[] pair = (String[]) pairs[c];
                    cells[c] = new short[] {(short) Integer.parseInt(pair[0]), (short) Integer.parseInt(pair[1])};
                }
                zones.addElement(new TriggerZone(cells, script(f[2])));
            } else if (key.equals("start")) {
                startScript = script(f[1]);
            } else if (key.equals("encounter")) {
                short[] ids = GameData.shorts(f[2]);
                encounterTable = new int[1 + 4 * ids.length];
                encounterTable[0] = Integer.parseInt(f[1]);
                for (int e = 0; e < ids.length; e++) {
                    encounterTable[(e << 2) + 1] = ids[e];
                }
            } else if (key.equals("rates")) {
                Object[] groups = SaveManager.split(f[1], '/', ',');
                encounterRates = new byte[groups.length][];
                for (int group = 0; group < groups.length; group++) {
                    String[] p = (String[]) groups[group];
                    encounterRates[group] = new byte[p.length];
                    for (int e = 0; e < p.length; e++) {
                        encounterRates[group][e] = (byte) Integer.parseInt(p[e]);
                    }
                }
            }
        }
        triggers = new Object[zones.size()];
        zones.copyInto(triggers);

        String name = engine.players.size() > 0 ? ((Combatant) engine.players.elementAt(0)).name : "";
        Anchor player = new Anchor(0, name, x, y, (byte) direction, engine.speed, (byte) 1, (byte) 1,
                Strings.getAnimation(engine.animationName), engine.playerImageId > 0 ? engine.playerImageId : 1001,
                Strings.getBehavior("manual"), null, (byte) 0, null);
        sprites.insertElementAt(player, 0);

        mapImage = Image.createImage(width << 4, height << 4);
        mapBuffer = mapImage.getGraphics();
        originX = -16;
        originY = -16;
        dirty = true;
        focus = player;
        panning = false;
        paused = false;
        resetEncounter();
        follow();
    }

    /** A script or serial field: '/' between commands, ',' between fields; "-" is none. */
    private static Object[] script(String text) {
        if (text == null || text.length() == 0 || text.equals("-")) {
            return null;
        }
        return SaveManager.split(text, '/', ',');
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
        paused = !on;
    }

    public final void onActiveChanged(boolean on) {
        Keys.reset();
        dirty = true;
        if (!on) {
            // The text box types into the shared buffer shifted to its own place; other screens
            // draw into it unshifted.
            Graphics buffer = Draw.bufferGraphics;
            buffer.translate(-buffer.getTranslateX(), -buffer.getTranslateY());
        }
    }

    public final void update() {
        ticks++;
        if (paused || layerBase == null) {
            return;
        }
        if (panning) {
            cameraX = approach(cameraX, panX, panSpeed);
            cameraY = approach(cameraY, panY, panSpeed);
            if (cameraX == panX && cameraY == panY) {
                panning = false;
                engine.busyCount--;
            }
            follow();
            return;
        }
        int loaded = loads;
        Anchor player = getSprite(0);
        if (player != null && player.reversed && !player.walking()) {
            // backward: one step away from where the player faces, still facing that way
            player.reversed = false;
            byte facing = player.direction;
            player.step(facing ^ 1);
            player.direction = facing;
        }
        for (int i = 0; i < sprites.size(); i++) {
            Anchor sprite = (Anchor) sprites.elementAt(i);
            if (sprite.update() && sprite.id == 0 && sprite.manual) {
                if (!engine.checkTrigger(sprite.tileX, sprite.tileY)) {
                    engine.checkEncounter();
                }
                if (loads != loaded || !active) {
                    return;
                }
            }
        }
        if (player != null && player.manual && !player.walking()) {
            if (Keys.isPressed(6)) {
                Keys.reset();
                Anchor faced = spriteAt(player.tileX + Anchor.DX[player.direction], player.tileY + Anchor.DY[player.direction]);
                if (faced != null) {
                    engine.runSpriteAction(faced.id, player.direction);
                }
            } else if (Keys.isPressed(0)) {
                engine.loadController(1, 0);
                return;
            }
        }
        follow();
    }

    /** The visible sprite other than the player standing on (or covering) the tile. */
    private Anchor spriteAt(int x, int y) {
        for (int i = 0; i < sprites.size(); i++) {
            Anchor s = (Anchor) sprites.elementAt(i);
            if (s.id != 0 && s.visible && x >= s.tileX && y >= s.tileY
                    && x < s.tileX + Math.max(1, s.areaWidth) && y < s.tileY + Math.max(1, s.areaHeight)) {
                return s;
            }
        }
        return null;
    }

    private static int approach(int from, int to, int speed) {
        if (from < to) {
            return Math.min(from + speed, to);
        }
        return Math.max(from - speed, to);
    }

    /** Centres the view on the focus sprite (or the pan point), kept inside the map. */
    private void follow() {
        if (focus != null && !panning) {
            cameraX = focus.x + 8;
            cameraY = focus.y + 8;
        }
        mapOffsetX = offset(cameraX, Metrics.SCREEN_W, width << 4);
        mapOffsetY = offset(cameraY, Metrics.SCREEN_H, height << 4);
    }

    private static int offset(int center, int screen, int size) {
        if (size <= screen) {
            return (screen - size) / 2;
        }
        return Math.max(screen - size, Math.min(0, screen / 2 - center));
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
        // before the first map the stage is a sheet of paper for the poem and the dialogue
        g.setColor(layerBase == null ? 0xf4ecd0 : 0);
        g.fillRect(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
        if (layerBase == null) {
            return;
        }
        if (dirty) {
            for (int i = 0; i < layerBase.length; i++) {
                Draw.drawTile(mapBuffer, originX + (i % width + 1 << 4), originY + (i / width + 1 << 4), layerBase[i] & 0xff);
            }
            dirty = false;
        }
        Sprite picture = engine.imageMapId > 0 ? GameData.sprite(engine.imageMapId) : null;
        if (picture != null) {
            picture.draw(g, mapOffsetX, mapOffsetY);
        } else {
            g.drawImage(mapImage, mapOffsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        paintLayer(g, layerMiddle);
        // one pass of a bubble sort a frame keeps the sprites drawn from the top row down
        for (int i = 1; i < sprites.size(); i++) {
            Anchor a = (Anchor) sprites.elementAt(i - 1);
            Anchor b = (Anchor) sprites.elementAt(i);
            if (a.y > b.y) {
                sprites.setElementAt(b, i - 1);
                sprites.setElementAt(a, i);
            }
        }
        paintSprites(g, sprites);
        paintLayer(g, layerTop);
        paintSprites(g, overlays);
        Vector marks = engine.markers;
        for (int i = 0; i + 3 < marks.size(); i += 4) {
            Sprite mark = GameData.sprite(3000 + ((Integer) marks.elementAt(i + 1)).intValue());
            if (mark != null) {
                int mx = (((Integer) marks.elementAt(i + 2)).intValue() << 4) + mapOffsetX + (16 - mark.width()) / 2;
                int my = (((Integer) marks.elementAt(i + 3)).intValue() << 4) + mapOffsetY - 8 - mark.height() + ticks / 4 % 2;
                mark.draw(g, mx, my);
            }
        }
    }

    private void paintLayer(Graphics g, byte[] cells) {
        int c0 = Math.max(0, -mapOffsetX >> 4);
        int r0 = Math.max(0, -mapOffsetY >> 4);
        int c1 = Math.min(width, (Metrics.SCREEN_W - mapOffsetX + 15) >> 4);
        int r1 = Math.min(height, (Metrics.SCREEN_H - mapOffsetY + 15) >> 4);
        for (int r = r0; r < r1; r++) {
            for (int c = c0; c < c1; c++) {
                int tile = cells[r * width + c] & 0xff;
                if (tile != 0) {
                    Draw.drawTile(g, (c << 4) + mapOffsetX, (r << 4) + mapOffsetY, tile);
                }
            }
        }
    }

    /** Characters stand on their tile's bottom edge, centred; area sprites fill their area. */
    private void paintSprites(Graphics g, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            Anchor s = (Anchor) list.elementAt(i);
            Sprite image;
            if (!s.visible || (image = GameData.sprite(s.imageId)) == null) {
                continue;
            }
            s.width = image.width();
            s.height = image.height();
            int sx = s.x + mapOffsetX;
            int sy = s.y + mapOffsetY;
            if (s.areaWidth > 0) {
                image.draw(g, sx, sy);
                continue;
            }
            int frame = 0;
            Animation a = s.animation;
            if (a != null) {
                frame = (a.directions > 1 ? s.direction % a.directions * a.frames : 0) + s.frame % a.frames;
            }
            image.draw(g, frame, sx + ((16 - s.width) >> 1), sy + 16 - s.height);
        }
    }
}
