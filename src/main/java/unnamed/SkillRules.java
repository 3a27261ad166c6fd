package unnamed;

/**
 * The paid features, rule ids 0 to 7, each with slots: 0 level caps (a hero gains no experience
 * at the slot's level until it is paid), 1 money caps, 2 double reward (experience percent,
 * money doubled), 3 a gift, 4 double experience, 5 revive when the party falls, 6 a bonus,
 * 7 an experience bonus percent. A rule's paid slots are kept in the record store as a bit mask
 * under "rule" + id, its script triggers under "trigger" + id. Only apply, after a payment went
 * through, makes a slot active.
 */
public final class SkillRules {
    /** Per rule, the amount of each slot. */
    private static final int[][] AMOUNTS = {{4}, {9999}, {200}, {1}, {200}, {1}, {1}, {150}};

    private SkillRules() {
    }

    private static boolean has(int rule, int slot) {
        return rule >= 0 && rule < AMOUNTS.length && slot >= 0 && slot < AMOUNTS[rule].length;
    }

    private static int bits(String key) {
        int value = SaveManager.readInt(key);
        return value == 9999 ? 0 : value;
    }

    public static boolean isEnabled(byte rule) {
        return has(rule, 0);
    }

    /** The slot is on sale. */
    public static boolean isUnlocked(byte rule, int slot) {
        return has(rule, slot);
    }

    /** The slot was paid for. */
    public static boolean isActive(byte rule, int slot) {
        return has(rule, slot) && (bits("rule" + rule) & 1 << slot) != 0;
    }

    public static boolean isTriggered(byte rule, int slot) {
        return has(rule, slot) && (bits("trigger" + rule) & 1 << slot) != 0;
    }

    public static void setTrigger(byte rule, int slot, boolean on) {
        if (has(rule, slot)) {
            int mask = bits("trigger" + rule);
            SaveManager.writeInt(on ? mask | 1 << slot : mask & ~(1 << slot), "trigger" + rule, true);
        }
    }

    /** The slot can still be bought. */
    public static boolean canAfford(byte rule, int slot) {
        return has(rule, slot) && !isActive(rule, slot);
    }

    /** Makes the slot active with the payment that went through: 1 done, 2 failed, 3 done but not saved. */
    public static byte apply(byte rule, int slot) {
        if (!has(rule, slot) || !SmsBilling.spend()) {
            return 2;
        }
        return SaveManager.writeInt(bits("rule" + rule) | 1 << slot, "rule" + rule, true) ? (byte) 1 : (byte) 3;
    }

    public static int amountOf(int rule, int slot) {
        return has(rule, slot) ? AMOUNTS[rule][slot] : 0;
    }

    /**
     * The first slot after from that is not active and whose amount matches value: mode 0 equal,
     * 1 above value, 2 reached (at or below value); -1 when none does.
     */
    public static int find(int rule, int from, int value, int mode) {
        for (int slot = from + 1; has(rule, slot); slot++) {
            int amount = AMOUNTS[rule][slot];
            if (!isActive((byte) rule, slot) && (mode == 0 ? amount == value : mode == 1 ? amount > value : amount <= value)) {
                return slot;
            }
        }
        return -1;
    }
}
