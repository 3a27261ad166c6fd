package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Items, fighter templates and sprites. Sprites load from /img/ID.png on first use; ids are
 * 1000 + n map characters, 2000 + n battle backgrounds and image maps, 3000 + n portraits and
 * markers (3000 + hero id + 20 a hero's face), 4000 + n effects, 5000 + id battle bodies, and
 * the interface sprites below.
 */
public final class GameData {
    public static final int SPRITE_TITLE_BG = 3900;
    public static final int SPRITE_TITLE = 3901;
    public static final int SPRITE_LOGO = 3902; // frames at + 1 and + 2
    public static final int SPRITE_TITLE_ANIM = 3905; // three images
    public static final int SPRITE_TITLE_ICON = 3908; // icon at + 1
    public static final int SPRITE_TITLE_EXTRA = 3910;
    public static final int SPRITE_MENU_ITEM = 3911;
    public static final int SPRITE_MENU_SIDE = 3912;
    public static final int SPRITE_ARROW_UP = 3913;
    public static final int SPRITE_ARROW_DOWN = 3914;
    public static final int SPRITE_COIN = 3915;
    public static final int SPRITE_ARROWS = 3916;
    public static final int SPR_OPTION = 3920;
    public static final int SPR_MORE = 3921;
    public static final int SPR_POINTER = 3922;
    public static final int SPR_DIGITS = 3923;
    public static final int SPR_GAUGE = 3924;
    public static final int SPR_MARK_ENEMY = 3925;
    public static final int SPR_MARK_HERO = 3926;
    public static final int SPR_ITEM_ICON = 3927;
    public static final int ICON_MENU = 3928;
    public static final int SPR_ARROW = 3929;
    public static final int SPR_LIST_BG = 3930;
    public static final int SPR_MONEY = 3931;
    public static final int SPR_SKILL = 3932;
    public static final int SPR_SLOT = 3933;
    public static final int SPR_BAR = 3934;
    public static final int SPR_CURSOR = 3935;
    public static final int SPR_FRAME = 3936;
    public static final int SPR_LEVEL = 3937;
    public static final int SPR_NUMBER = 3938;
    public static final int SPR_FOOTER = 3939;
    public static final int SPR_HEAD = 3940;
    public static final int SPR_MASK_CORNERS = 3941;
    /** BattleScreen's command ring: four commands, then the same four highlighted. */
    public static final int SPR_RING = 3942;

    /** Sprite id, frame count: every sprite not listed is a single frame. */
    private static final int[] FRAMES = {
        // interface: the title menu's plates have one frame per row of Tables.MAIN_ITEMS
        SPRITE_MENU_ITEM, 7, SPRITE_MENU_SIDE, 7, SPRITE_ARROW_UP, 4, SPRITE_ARROW_DOWN, 4,
        SPRITE_ARROWS, 2, SPR_POINTER, 4, SPR_DIGITS, 10, SPR_NUMBER, 10, SPR_MONEY, 10,
        SPR_GAUGE, 2, SPR_MARK_ENEMY, 4, SPR_ITEM_ICON, 8, ICON_MENU, 8, SPR_CURSOR, 16,
        SPR_ARROW, 2, SPR_FRAME, 2, SPR_BAR, 2, SPR_LEVEL, 2, SPR_SKILL, 6, SPR_SLOT, 6,
        SPR_HEAD, 4, SPR_LIST_BG, 1, SPR_MASK_CORNERS, 4, SPR_RING, 8,
        // map characters (1000 + n): four directions of two frames
        1001, 8, 1002, 8, 1003, 8, 1004, 8, 1005, 8, 1006, 8, 1007, 8, 1008, 8, 1009, 8, 1011, 8,
        // battle effects (4000 + n) and fighters' battle bodies (5000 + id)
        4001, 3, 4002, 3, 4003, 4, 4004, 4, 4005, 4, 4006, 3, 4007, 4,
        5001, 4, 5002, 4, 5011, 4, 5012, 4};

    private static Hashtable sprites = new Hashtable();
    private static Hashtable items = new Hashtable();
    private static Vector itemOrder = new Vector();
    private static Hashtable templates = new Hashtable();

    private GameData() {
    }

    public static Sprite sprite(int id) {
        Integer key = new Integer(id);
        Sprite sprite = (Sprite) sprites.get(key);
        if (sprite == null) {
            try {
                Image image = Image.createImage("/img/" + id + ".png");
                sprite = new Sprite(image, frameCount(id));
                sprites.put(key, sprite);
            } catch (Exception e) {
                return null;
            }
        }
        return sprite;
    }

    private static int frameCount(int id) {
        for (int i = 0; i < FRAMES.length; i += 2) {
            if (FRAMES[i] == id) {
                return FRAMES[i + 1];
            }
        }
        return 1;
    }

    public static void releaseSprite(int id) {
        sprites.remove(new Integer(id));
    }

    public static boolean isSpriteLoaded(int id) {
        return sprites.containsKey(new Integer(id));
    }

    /** Effect sprites are kept under id + 4000. */
    public static Sprite loadEffectSprite(int id) {
        return sprite(id + 4000);
    }

    /**
     * One item a line: id, name, description, kind, params, effects, price, count (tab
     * separated; params and effects are comma-separated numbers, "-" for none).
     */
    public static void loadItems(String data) {
        items.clear();
        itemOrder.removeAllElements();
        Object[] lines = SaveManager.split(data, '\n', '\t');
        for (int i = 0; i < lines.length; i++) {
            String[] f = (String[]) lines[i];
            if (f.length < 8 || f[0].length() == 0 || f[0].charAt(0) == '#') {
                continue;
            }
            ItemData item = new ItemData();
            item.id = Integer.parseInt(f[0]);
            item.name = f[1];
            item.description = f[2];
            item.kind = Integer.parseInt(f[3]);
            item.params = shorts(f[4]);
            item.effects = shorts(f[5]);
            item.price = Integer.parseInt(f[6]);
            item.count = Integer.parseInt(f[7]);
            if (item.params == null) {
                item.params = new short[8];
            }
            items.put(new Integer(item.id), item);
            itemOrder.addElement(item);
        }
    }

    /**
     * One template a line: number, name, values (id, rank, 19 stat bases), skill ids, drops
     * (item id and percent pairs).
     */
    public static void loadProperties(String data) {
        templates.clear();
        Object[] lines = SaveManager.split(data, '\n', '\t');
        for (int i = 0; i < lines.length; i++) {
            String[] f = (String[]) lines[i];
            if (f.length < 5 || f[0].length() == 0 || f[0].charAt(0) == '#') {
                continue;
            }
            Template t = new Template();
            t.name = f[1];
            short[] values = shorts(f[2]);
            t.values = new int[values.length];
            for (int v = 0; v < values.length; v++) {
                t.values[v] = values[v];
            }
            t.skillIds = shorts(f[3]);
            t.sprites = shorts(f[4]);
            templates.put(new Integer(Integer.parseInt(f[0])), t);
        }
    }

    /** Comma-separated numbers, or null for "-" or an empty field. */
    static short[] shorts(String text) {
        if (text == null || text.length() == 0 || text.equals("-")) {
            return null;
        }
        String[] parts = (String[]) SaveManager.split(text, '\n', ',')[0];
        short[] out = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (short) Integer.parseInt(parts[i].trim());
        }
        return out;
    }

    public static Template getTemplate(int n) {
        return (Template) templates.get(new Integer(n));
    }

    public static ItemData getItem(int id) {
        return (ItemData) items.get(new Integer(id));
    }

    public static void addItemCount(int id, int n) {
        ItemData item = getItem(id);
        if (item != null) {
            item.count += n;
            if (item.count < 0) {
                item.count = 0;
            }
        }
    }

    /** The party holds at least n copies of the item that are not equipped (what a shop may sell). */
    public static boolean hasItem(int id, int n) {
        ItemData item = getItem(id);
        return item != null && item.count - item.reserved >= n;
    }

    /** Adds the held items of the given kinds (null for every kind) to out, in file order. */
    public static void collectItems(short[] kinds, Vector out) {
        out.removeAllElements();
        for (int i = 0; i < itemOrder.size(); i++) {
            ItemData item = (ItemData) itemOrder.elementAt(i);
            if (item.count > 0 && (kinds == null || indexOf(kinds, item.kind) >= 0)) {
                out.addElement(item);
            }
        }
    }

    /** Adds the skills among ids to out, once each, leaving out the excluded kinds. */
    public static void collectSkills(short[] ids, Vector out, short[] excludedKinds) {
        for (int i = 0; ids != null && i < ids.length; i++) {
            ItemData skill;
            if (ids[i] > 0 && (skill = getItem(ids[i])) != null && !out.contains(skill)
                    && (excludedKinds == null || indexOf(excludedKinds, skill.kind) < 0)) {
                out.addElement(skill);
            }
        }
    }

    static int indexOf(short[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Every item in file order, for saving and loading the bag. */
    static Vector allItems() {
        return itemOrder;
    }
}
