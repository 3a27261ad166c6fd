package unnamed;

import java.util.Hashtable;

/**
 * The text table, the event scripts with their run flags, the registry of named animations and
 * behaviours, and the battle effect scripts.
 */
public final class Strings {
    public static final int emptyText = 0;
    public static final int titleText = 1;
    public static final int unknownText = 2;
    public static final int backText = 3;
    public static final int pressStart = 4;
    public static final int buyCost = 5;
    public static final int sellGain = 6;
    public static final int moneyText = 7;
    public static final int maxStock = 8;
    public static final int bagFull = 9;
    public static final int choiceYesNo = 10;
    public static final int costDone = 11;
    public static final int costFailed = 12;
    public static final int victoryText = 13;
    public static final int defeatText = 14;
    public static final int offerPrefix = 15;
    public static final int offerSuffix = 16;
    public static final int unlockPrefix = 17;
    public static final int unlockSuffix = 18;
    public static final int paySuccess = 19;
    public static final int payUnavailable = 20;
    public static final int promptPurchase = 21;
    public static final int promptSpecial = 22;
    public static final int promptUnlock = 23;

    private static final String[] TEXTS = {
        "空", "无", "未知", "返回", "请选择声音", "购买价格", "卖出价格", "金钱", "该物品已达上限",
        "背包已满", "是|否", "开启成功", "开启失败", "战斗胜利", "战斗失败",
        "解除等级上限至", "级", "等级上限已解除至", "级", "支付成功", "暂时无法支付",
        "是否购买?", "是否开启特别功能?", "是否解除等级上限?"};

    public static byte[] effectData;
    private static Object[] events = new Object[0];
    private static boolean[] eventFlags = new boolean[0];
    private static Hashtable registry = new Hashtable();

    private Strings() {
    }

    public static String getText(int id) {
        return TEXTS[id];
    }

    public static void register(String name, Object value) {
        registry.put(name, value);
    }

    public static Animation getAnimation(String name) {
        Object value = registry.get(name);
        return value instanceof Animation ? (Animation) value : null;
    }

    public static Behavior getBehavior(String name) {
        return (Behavior) registry.get(name);
    }

    /**
     * Events start with a line "@N"; each following line is one command, its fields separated by
     * tabs. Lines starting with '#' are comments.
     */
    public static void loadEvents(String data) {
        Object[] lines = SaveManager.split(data, '\n', '\t');
        java.util.Vector all = new java.util.Vector();
        java.util.Vector current = null;
        for (int i = 0; i < lines.length; i++) {
            String[] line = (String[]) lines[i];
            String head = line[0];
            if (head.length() == 0 || head.charAt(0) == '#') {
                continue;
            }
            if (head.charAt(0) == '@') {
                int id = Integer.parseInt(head.substring(1).trim());
                current = new java.util.Vector();
                while (all.size() <= id) {
                    all.addElement(null);
                }
                all.setElementAt(current, id);
                continue;
            }
            if (current != null) {
                current.addElement(line);
            }
        }
        events = new Object[all.size()];
        for (int i = 0; i < events.length; i++) {
            java.util.Vector script = (java.util.Vector) all.elementAt(i);
            if (script != null) {
                Object[] commands = new Object[script.size()];
                script.copyInto(commands);
                events[i] = commands;
            }
        }
        eventFlags = new boolean[events.length];
    }

    /** The commands of event id, marking it as run; null for an unknown event. */
    public static Object[] getEventScript(int id) {
        if (id < 0 || id >= events.length) {
            return null;
        }
        eventFlags[id] = true;
        return (Object[]) events[id];
    }

    public static boolean isEventSet(int id) {
        return id >= 0 && id < eventFlags.length && eventFlags[id];
    }

    static boolean[] eventFlags() {
        return eventFlags;
    }

    /**
     * Effect scripts: a count of actions, then per action its kind, origin, step count and per
     * step a cue and a byte row (length first) of five-byte groups.
     */
    public static void loadEffects(String data) {
        effectData = new byte[0];
    }

    public static int getEffectStepCount(int action) {
        return 0;
    }

    public static byte[] getEffectStep(int action, int step) {
        return null;
    }

    public static int getEffectOrigin(int action) {
        return 0;
    }

    public static int getEffectKind(int action) {
        return 0;
    }

    public static int getEffectCue(int action, int step) {
        return 0;
    }
}
