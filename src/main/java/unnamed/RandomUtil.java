/*
 * Supplies small shared helpers: a bounded random draw, a clamp, and length-prefixed int and short
 * array streaming where a null array round-trips as length -1. It also builds MenuEntry rows from
 * plain labels or from ItemData lists. Each row builder clears the target Vector first, so a
 * caller can pass a reusable list and get only fresh rows. Item and skill rows both go through
 * entryFor, so they share the same icon and colour slots in params.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Random numbers, clamping, array I/O and the building of menu rows.
 */
public final class RandomUtil {
    private static Random random = new Random();

    private RandomUtil() {
    }

    /** 0 to n - 1. */
    public static int next(int n) {
        // Masking the sign bit keeps the remainder non-negative, so next(6) gives 0 to 5; an n of
        // zero or below gives 0 instead of dividing by zero.
        return n <= 0 ? 0 : (random.nextInt() & 0x7fffffff) % n;
    }

    /** v kept within 0 and max. */
    public static int clamp(int v, int max) {
        return v < 0 ? 0 : v > max ? max : v;
    }

    public static void writeArray(DataOutputStream out, int[] values) throws IOException {
        // A null array is written as length -1, so the matching reader hands back null rather than
        // an empty array.
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static void writeArray(DataOutputStream out, short[] values) throws IOException {
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    /**
     * Reads what writeArray(int[]) wrote; any negative length means null.
     */
    public static int[] readIntArray(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static short[] readShortArray(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /** Replaces rows with one entry per label; without kinds every row opens nothing (-1). */
    public static void fillMenu(Vector rows, String[] labels, String[] details, int[] kinds) {
        rows.removeAllElements();
        for (int i = 0; i < labels.length; i++) {
            // When given, details and kinds must be at least as long as labels; without details
            // each row gets an empty detail text.
            MenuEntry entry = new MenuEntry(labels[i], details != null ? details[i] : "", kinds != null ? kinds[i] : -1);
            entry.refIndex = i;
            rows.addElement(entry);
        }
    }

    /** Replaces rows with one entry per skill in ids that defs holds; refIndex points into defs. */
    public static void fillSkillEntries(short[] ids, Vector defs, Vector rows, int kind) {
        rows.removeAllElements();
        for (int i = 0; ids != null && i < ids.length; i++) {
            ItemData skill;
            // Ids of zero or below, ids GameData does not know and skills not held in defs give no
            // row, so rows can come out shorter than ids.
            if (ids[i] > 0 && (skill = GameData.getItem(ids[i])) != null && defs.indexOf(skill) >= 0) {
                rows.addElement(entryFor(skill, defs.indexOf(skill), kind));
                ((MenuEntry) rows.lastElement()).params[2] = skill.params[2];
            }
        }
    }

    /**
     * Replaces rows with the items of defs that are not all equipped, grouped in the order of
     * kinds; refIndex points into defs.
     */
    public static void fillOrder(short[] kinds, Vector defs, Vector rows, int kind) {
        rows.removeAllElements();
        for (int k = 0; k < kinds.length; k++) {
            for (int i = 0; i < defs.size(); i++) {
                ItemData item = (ItemData) defs.elementAt(i);
                // Only the free amount counts: count 5 with 2 reserved gives a row showing 3 in
                // params[2], while count 2 with 2 reserved gives none. Items whose kind is not in
                // kinds never appear.
                if (item.kind == kinds[k] && item.count - item.reserved > 0) {
                    MenuEntry entry = entryFor(item, i, kind);
                    entry.params[2] = item.count - item.reserved;
                    rows.addElement(entry);
                }
            }
        }
    }

    private static MenuEntry entryFor(ItemData item, int index, int kind) {
        MenuEntry entry = new MenuEntry(item.name, item.description, kind);
        entry.refIndex = index;
        // params[0] names the sprite set and params[1] the frame in it, which is taken from the
        // item's params[0].
        entry.params[0] = GameData.SPR_ITEM_ICON;
        entry.params[1] = item.params[0];
        // Kinds 10 to 14 get a name colour in params[4], picked by their params[2] from Painter's
        // rarity colours.
        if (item.kind >= 10 && item.kind <= 14) {
            entry.params[4] = Painter.RARITY_COLORS[item.params[2]];
        }
        return entry;
    }
}
