package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The record store (named records of ints and save slots), the game's resource files, and text
 * parsing. Save slots 1 to 3 are the records "record1" to "record3".
 */
public final class SaveManager {
    /** The text of the resource opened last, until closeResource. */
    public static String data;
    private static RecordStore store;
    private static StoryEngine engine;
    private static int slot;

    private SaveManager() {
    }

    public static void openStore(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            store = null;
        }
    }

    public static void bind(StoryEngine game) {
        engine = game;
    }

    /** The record id holding name, or -1. A record is the name in UTF, then its bytes. */
    private static int find(String name) {
        if (store == null) {
            return -1;
        }
        try {
            for (int id = 1; id < store.getNextRecordID(); id++) {
                byte[] raw;
                try {
                    raw = store.getRecord(id);
                } catch (Exception missing) {
                    continue;
                }
                if (raw != null && new DataInputStream(new ByteArrayInputStream(raw)).readUTF().equals(name)) {
                    return id;
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    public static byte[] readRecord(String name) {
        int id = find(name);
        if (id < 0) {
            return null;
        }
        try {
            byte[] raw = store.getRecord(id);
            int skip = 2 + ((raw[0] & 0xff) << 8 | raw[1] & 0xff);
            byte[] body = new byte[raw.length - skip];
            System.arraycopy(raw, skip, body, 0, body.length);
            return body;
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the named record; false when the store could not take it. */
    private static boolean writeRecord(String name, byte[] body) {
        if (store == null) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.write(body);
            byte[] raw = bytes.toByteArray();
            int id = find(name);
            if (id < 0) {
                store.addRecord(raw, 0, raw.length);
            } else {
                store.setRecord(id, raw, 0, raw.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The int stored under key, or 9999 when there is none. */
    public static int readInt(String key) {
        byte[] body = readRecord(key);
        if (body == null || body.length < 4) {
            return 9999;
        }
        return (body[0] & 0xff) << 24 | (body[1] & 0xff) << 16 | (body[2] & 0xff) << 8 | body[3] & 0xff;
    }

    public static boolean writeInt(int value, String key, boolean replace) {
        if (!replace && find(key) >= 0) {
            return false;
        }
        return writeRecord(key, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    public static void selectSlot(int n) {
        slot = n;
    }

    /** The slot last saved or loaded, 1 when none was. */
    public static int currentSlot() {
        return slot < 1 ? 1 : slot;
    }

    public static long slotBytes(int n) {
        byte[] body = readRecord("record" + n);
        return body == null ? 0L : body.length;
    }

    /** What the slot list shows of a saved slot. */
    public static String slotLabel(int n) {
        byte[] body = readRecord("record" + n);
        if (body == null) {
            return Strings.getText(Strings.emptyText);
        }
        try {
            return new DataInputStream(new ByteArrayInputStream(body)).readUTF();
        } catch (Exception e) {
            return Strings.getText(Strings.unknownText);
        }
    }

    /** Saves the whole game in slot n; null when saved, else a message. */
    public static String save(int n, DataOutputStream out) {
        return "存档失败";
    }

    /** Loads slot n and resumes the game there; null when loaded, else a message. */
    public static String loadFrom(int n, DataInputStream in) {
        return "没有存档";
    }

    /** Reads the resource dir + name as UTF-8 text into data. */
    public static void openResource(String dir, String name) {
        data = null;
        try {
            InputStream in = SaveManager.class.getResourceAsStream(dir + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            data = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException("missing resource " + dir + name);
        }
    }

    public static void closeResource() {
        data = null;
    }

    public static int parseInt(String text, int from, int to) {
        return Integer.parseInt(text.substring(from, to).trim());
    }

    /** Splits text at outer, then each part at inner: an Object[] of String[]. */
    public static Object[] split(String text, char outer, char inner) {
        Vector parts = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int stop = text.indexOf(outer, start);
            if (stop < 0) {
                stop = text.length();
            }
            String part = text.substring(start, stop);
            if (part.length() > 0 && part.charAt(part.length() - 1) == '\r') {
                part = part.substring(0, part.length() - 1);
            }
            if (part.length() > 0 || stop < text.length()) {
                Vector fields = new Vector();
                int from = 0;
                while (true) {
                    int to = part.indexOf(inner, from);
                    if (to < 0) {
                        fields.addElement(part.substring(from));
                        break;
                    }
                    fields.addElement(part.substring(from, to));
                    from = to + 1;
                }
                String[] row = new String[fields.size()];
                fields.copyInto(row);
                parts.addElement(row);
            }
            start = stop + 1;
        }
        Object[] out = new Object[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** The map allows sprite to stand on tile (x, y): inside the map, no wall, no other sprite. */
    public static boolean canMoveTo(Anchor sprite, int x, int y) {
        MapStage map = engine.sceneMap;
        if (x < 0 || y < 0 || x >= map.width || y >= map.height) {
            return false;
        }
        if (map.layerMiddle != null && map.layerMiddle[y * map.width + x] != 0) {
            return false;
        }
        for (int i = 0; i < map.sprites.size(); i++) {
            Anchor other = (Anchor) map.sprites.elementAt(i);
            if (other != sprite && other.visible && x >= other.tileX && y >= other.tileY
                    && x < other.tileX + Math.max(1, other.areaWidth) && y < other.tileY + Math.max(1, other.areaHeight)) {
                return false;
            }
        }
        return true;
    }
}
