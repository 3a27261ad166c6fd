package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The text table, the event scripts with their run flags, the registry of named animations and
 * behaviours, and the battle effect scripts.
 */
public final class Strings {
    public static final int emptyText = 0;
    public static final int noneText = 1;
    public static final int unknownText = 2;
    public static final int backText = 3;
    public static final int soundPrompt = 4;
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
    /** The left soft key's label in the footer. */
    public static final int okText = 24;

    private static final String[] TEXTS = {
        "空", "无", "未知", "返回", "请选择声音", "购买价格", "卖出价格", "金钱", "该物品已达上限",
        "背包已满", "是|否", "开启成功", "开启失败", "战斗胜利", "战斗失败",
        "解除等级上限至", "级", "等级上限已解除至", "级", "支付成功", "暂时无法支付",
        "是否购买?", "是否开启特别功能?", "是否解除等级上限?", "确定"};

    public static Object[] effectData;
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
        Vector all = new Vector();
        Vector current = null;
        for (int i = 0; i < lines.length; i++) {
            String[] line = (String[]) lines[i];
            String head = line[0];
            if (head.length() == 0 || head.charAt(0) == '#') {
                continue;
            }
            if (head.charAt(0) == '@') {
                int id = Integer.parseInt(head.substring(1).trim());
                current = new Vector();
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
            Vector script = (Vector) all.elementAt(i);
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
     * Effect scripts from /effect.bin, one action a line, tab separated: the action id, its kind,
     * its origin, then one field a step: the cue, then for each sprite drawn in that step a '/'
     * and five numbers "sprite,frame,x,y,layer". Lines starting with '#' are comments. Each loaded
     * action is kept as {int[] {kind, origin, cue, cue, ...}, byte[][] steps}.
     */
    public static void loadEffects(String data) {
        Object[] lines = SaveManager.split(data, '\n', '\t');
        int size = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] f = (String[]) lines[i];
            if (f.length >= 3 && f[0].length() > 0 && f[0].charAt(0) != '#') {
                size = Math.max(size, number(f[0]) + 1);
            }
        }
        effectData = new Object[size];
        for (int i = 0; i < lines.length; i++) {
            String[] f = (String[]) lines[i];
            if (f.length < 3 || f[0].length() == 0 || f[0].charAt(0) == '#') {
                continue;
            }
            int[] head = new int[f.length - 1];
            head[0] = number(f[1]);
            head[1] = number(f[2]);
            byte[][] steps = new byte[f.length - 3][];
            for (int s = 0; s < steps.length; s++) {
                Object[] parts = SaveManager.split(f[s + 3], '/', ',');
                head[s + 2] = number(((String[]) parts[0])[0]);
                steps[s] = new byte[(parts.length - 1) * 5];
                for (int p = 1; p < parts.length; p++) {
                    String[] group = (String[]) parts[p];
                    for (int k = 0; k < 5; k++) {
                        steps[s][(p - 1) * 5 + k] = (byte) number(group[k]);
                    }
                }
            }
            effectData[number(f[0])] = new Object[] {head, steps};
        }
    }

    private static int number(String text) {
        return SaveManager.parseInt(text, 0, text.length());
    }

    /** The loaded action, or null for an action the file does not have. */
    private static Object[] effect(int action) {
        if (effectData == null || action < 0 || action >= effectData.length) {
            return null;
        }
        return (Object[]) effectData[action];
    }

    public static int getEffectStepCount(int action) {
        Object[] effect = effect(action);
        return effect == null ? 0 : ((byte[][]) effect[1]).length;
    }

    /** Step i of the action: five-byte groups of sprite id, frame, x, y, layer. */
    public static byte[] getEffectStep(int action, int step) {
        Object[] effect = effect(action);
        return effect == null ? null : ((byte[][]) effect[1])[step];
    }

    /** 0 draws the action at its first target, anything else at the middle of the target's side. */
    public static int getEffectOrigin(int action) {
        return ((int[]) effect(action)[0])[1];
    }

    public static int getEffectKind(int action) {
        return ((int[]) effect(action)[0])[0];
    }

    /** Positive: the BattleScreen state to set; negative: the hit animation targets play; 0: none. */
    public static int getEffectCue(int action, int step) {
        return ((int[]) effect(action)[0])[step + 2];
    }
}
