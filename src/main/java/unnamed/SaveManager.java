/*
 * Keeps one RecordStore in which each record starts with its name as a writeUTF string followed by
 * the body; records are found by scanning ids, and named ints and save slots are built on that.
 * save serialises the bound StoryEngine's state into a slot record, and loadFrom reads the same
 * fields in the same order, so the two must change together. openStore and bind must run before
 * any store or game call, since bind supplies the engine that save, loadFrom and canMoveTo read.
 * openResource fills the shared data field with text, and split cuts such text into rows of
 * fields.
 */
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
    /**
     * Stays null when openStore failed; every record call then reports no record or a failed
     * write.
     */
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
            // Ids run from 1 up to the next unused id; deleted ids throw on getRecord and are
            // skipped. The leading UTF name of each record is compared, so a lookup reads every
            // record before the match.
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
            // The first two bytes are writeUTF's length of the name. For "record1" they are 0 and
            // 7, so skip is 9 and the body starts right after the name.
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
            // A record of the same name is overwritten in place, which keeps names unique; a new
            // name is appended.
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
        // Big-endian, the same byte order that writeInt below uses.
        return (body[0] & 0xff) << 24 | (body[1] & 0xff) << 16 | (body[2] & 0xff) << 8 | body[3] & 0xff;
    }

    public static boolean writeInt(int value, String key, boolean replace) {
        // With replace false, an existing key is left as it is and false comes back, so a first
        // value can be stored only once.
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
        // A missing slot and an empty one both count as 0 bytes.
        return body == null ? 0L : body.length;
    }

    /** What the slot list shows of a saved slot. */
    public static String slotLabel(int n) {
        byte[] body = readRecord("record" + n);
        if (body == null) {
            return Strings.getText(Strings.emptyText);
        }
        try {
            // The label is the first field save writes, so it is read without parsing the rest of
            // the record.
            return new DataInputStream(new ByteArrayInputStream(body)).readUTF();
        } catch (Exception e) {
            return Strings.getText(Strings.unknownText);
        }
    }

    /**
     * Saves the whole game in slot n and selects that slot; null when saved, else a message. The
     * record holds the slot label, the scene, the player's place and look, the music, money, the
     * party and the bench, the bag, the event flags, the missions and the markers.
     */
    public static String save(int n, DataOutputStream out) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            MapStage map = engine.sceneMap;
            Anchor player = map.getSprite(0);
            // The level is stat 0 of the first party member, or 0 with an empty party; it only
            // feeds the label.
            int level = engine.players.size() > 0 ? ((Combatant) engine.players.elementAt(0)).getStat(0, 0) : 0;
            data.writeUTF("\u56fe" + map.sceneId + " Lv" + level);
            data.writeInt(map.sceneId);
            data.writeInt(player.tileX);
            data.writeInt(player.tileY);
            data.writeByte(player.direction);
            data.writeInt(engine.playerImageId);
            data.writeUTF(engine.animationName);
            data.writeByte(engine.speed);
            // A null sound name is stored as an empty string, and loadFrom turns an empty string
            // back into null.
            data.writeUTF(engine.soundName == null ? "" : engine.soundName);
            data.writeInt(engine.soundLoop);
            data.writeInt(engine.money);
            writeHeroes(data, engine.players);
            writeHeroes(data, engine.benchedPlayers);
            Vector items = GameData.allItems();
            // Every known item is written as id, count and reserved, whether held or not; loadFrom
            // reads these back as triples.
            data.writeInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                ItemData item = (ItemData) items.elementAt(i);
                data.writeInt(item.id);
                data.writeInt(item.count);
                data.writeInt(item.reserved);
            }
            boolean[] flags = Strings.eventFlags();
            data.writeInt(flags.length);
            for (int i = 0; i < flags.length; i++) {
                data.writeBoolean(flags[i]);
            }
            data.writeInt(engine.missions.size());
            for (int i = 0; i < engine.missions.size(); i++) {
                LogEntry entry = (LogEntry) engine.missions.elementAt(i);
                data.writeInt(entry.id);
                data.writeUTF(entry.text);
                data.writeInt(entry.state);
            }
            data.writeInt(engine.markers.size());
            for (int i = 0; i < engine.markers.size(); i++) {
                data.writeInt(((Integer) engine.markers.elementAt(i)).intValue());
            }
            byte[] body = bytes.toByteArray();
            // When out is given, the same bytes go to it as well, whether or not the store then
            // takes them.
            if (out != null) {
                out.write(body);
            }
            if (!writeRecord("record" + n, body)) {
                return "\u5b58\u6863\u5931\u8d25";
            }
            // The slot is selected only after the record was written.
            selectSlot(n);
            return null;
        } catch (Exception e) {
            return "\u5b58\u6863\u5931\u8d25";
        }
    }

    /** Each hero as its template number, then Combatant.save. */
    private static void writeHeroes(DataOutputStream data, Vector heroes) throws Exception {
        // The count comes first, so readHeroes knows how many template-and-state pairs follow.
        data.writeInt(heroes.size());
        for (int i = 0; i < heroes.size(); i++) {
            Combatant hero = (Combatant) heroes.elementAt(i);
            data.writeInt(hero.templateId);
            hero.save(data);
        }
    }

    private static Vector readHeroes(DataInputStream data) throws Exception {
        Vector heroes = new Vector();
        for (int i = data.readInt(); i > 0; i--) {
            // A hero is rebuilt from its template number first; load then fills in the saved state
            // in the order Combatant.save wrote it.
            Combatant hero = new Combatant(data.readInt(), false);
            hero.load(data);
            heroes.addElement(hero);
        }
        return heroes;
    }

    /**
     * Copies element references into to, which keeps its identity, so any other holders of the
     * engine's Vectors see the new contents.
     */
    private static void copy(Vector from, Vector to) {
        to.removeAllElements();
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    /**
     * Loads slot n (from in when given) and resumes the game on its scene; null when loaded, else
     * a message. The whole record is read before anything of the running game changes; the map
     * places the player with the restored look.
     */
    public static String loadFrom(int n, DataInputStream in) {
        DataInputStream data = in;
        if (data == null) {
            byte[] body = readRecord("record" + n);
            if (body == null) {
                return "\u8be5\u5b58\u6863\u4e3a\u7a7a";
            }
            data = new DataInputStream(new ByteArrayInputStream(body));
        }
        int sceneId;
        int x;
        int y;
        byte direction;
        int look;
        String animation;
        byte speed;
        String sound;
        int loop;
        int money;
        Vector party;
        Vector bench;
        int[] bag;
        boolean[] flags;
        Vector missions = new Vector();
        Vector markers = new Vector();
        try {
            // The label is skipped; the fields after it must be read in exactly the order save
            // wrote them.
            data.readUTF();
            sceneId = data.readInt();
            x = data.readInt();
            y = data.readInt();
            direction = data.readByte();
            look = data.readInt();
            animation = data.readUTF();
            speed = data.readByte();
            sound = data.readUTF();
            loop = data.readInt();
            money = data.readInt();
            party = readHeroes(data);
            bench = readHeroes(data);
            bag = new int[data.readInt() * 3];
            for (int i = 0; i < bag.length; i++) {
                bag[i] = data.readInt();
            }
            flags = new boolean[data.readInt()];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = data.readBoolean();
            }
            for (int i = data.readInt(); i > 0; i--) {
                LogEntry entry = new LogEntry(data.readInt(), data.readUTF());
                entry.state = data.readInt();
                missions.addElement(entry);
            }
            for (int i = data.readInt(); i > 0; i--) {
                markers.addElement(new Integer(data.readInt()));
            }
        } catch (Exception e) {
            // Any read failure, including a record cut short, returns here before any of the
            // running game has been touched.
            return "\u5b58\u6863\u5df2\u635f\u574f";
        }
        copy(party, engine.players);
        copy(bench, engine.benchedPlayers);
        engine.money = money;
        Vector items = GameData.allItems();
        for (int i = 0; i < items.size(); i++) {
            ItemData item = (ItemData) items.elementAt(i);
            // Every item is zeroed first, so items missing from the record end up with none.
            item.count = 0;
            item.reserved = 0;
        }
        for (int i = 0; i < bag.length; i += 3) {
            ItemData item = GameData.getItem(bag[i]);
            // Ids the game no longer knows are dropped.
            if (item != null) {
                item.count = bag[i + 1];
                item.reserved = bag[i + 2];
            }
        }
        boolean[] events = Strings.eventFlags();
        for (int i = 0; i < events.length; i++) {
            // Flags beyond the saved count become false, and saved flags beyond the current list
            // are ignored.
            events[i] = i < flags.length && flags[i];
        }
        copy(missions, engine.missions);
        engine.playerImageId = look;
        engine.animationName = animation;
        engine.speed = speed;
        engine.soundName = sound.length() == 0 ? null : sound;
        engine.soundLoop = loop;
        // The scene loads with the player at the saved tile and facing, after the look fields
        // above are set, so the map places the player with them.
        engine.loadScene(sceneId, x, y, direction);
        // Markers are put back only after the scene has loaded.
        copy(markers, engine.markers);
        engine.loadController(4, 0);
        Music.play(engine.soundName, engine.soundLoop);
        selectSlot(n);
        return null;
    }

    /** Reads the resource dir + name as UTF-8 text into data. */
    public static void openResource(String dir, String name) {
        data = null;
        try {
            // getResourceAsStream gives null for a missing resource; the exception that follows,
            // like any read error, becomes a RuntimeException naming the path.
            InputStream in = SaveManager.class.getResourceAsStream(dir + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream; a return of 0 would also stop the loop.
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
        // Blanks around the number are trimmed; non-numeric text throws NumberFormatException.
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
            // A trailing carriage return is cut, so text with CR LF line ends splits the same as
            // text with LF alone.
            if (part.length() > 0 && part.charAt(part.length() - 1) == '\r') {
                part = part.substring(0, part.length() - 1);
            }
            // An empty part is kept as a one-field row unless it is the last one, after a final
            // separator. Splitting "a,b\n\nc" at newline and comma gives {a,b}, {""}, {c}; "c\n"
            // gives only {c}, and "" gives no rows.
            if (part.length() > 0 || stop < text.length()) {
                Vector fields = new Vector();
                int from = 0;
                while (true) {
                    // Adjacent inner separators produce empty fields: "a,,b" gives a, "", b.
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
        // A tile outside the map is always blocked.
        if (x < 0 || y < 0 || x >= map.width || y >= map.height) {
            return false;
        }
        // Any non-zero tile in the middle layer blocks; without that layer, only the bounds and
        // the sprites count.
        if (map.layerMiddle != null && map.layerMiddle[y * map.width + x] != 0) {
            return false;
        }
        for (int i = 0; i < map.sprites.size(); i++) {
            Anchor other = (Anchor) map.sprites.elementAt(i);
            // The sprite itself and hidden sprites are ignored. Every other sprite blocks a
            // rectangle from its tile, areaWidth by areaHeight and at least one tile each way.
            if (other != sprite && other.visible && x >= other.tileX && y >= other.tileY
                    && x < other.tileX + Math.max(1, other.areaWidth) && y < other.tileY + Math.max(1, other.areaHeight)) {
                return false;
            }
        }
        return true;
    }
}
