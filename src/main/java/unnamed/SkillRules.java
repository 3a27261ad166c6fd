package unnamed;

/**
 * The paid features, rule ids 0 to 7, kept in the record store.
 */
public final class SkillRules {
    private SkillRules() {
    }

    public static boolean isEnabled(byte rule) {
        return false;
    }

    public static boolean isUnlocked(byte rule, int slot) {
        return false;
    }

    public static boolean isActive(byte rule, int slot) {
        return false;
    }

    public static boolean isTriggered(byte rule, int slot) {
        return false;
    }

    public static void setTrigger(byte rule, int slot, boolean on) {
    }

    public static boolean canAfford(byte rule, int slot) {
        return false;
    }

    /** Makes the rule active: 1 done, 2 failed, 3 done but not saved. */
    public static byte apply(byte rule, int slot) {
        return 2;
    }

    public static int amountOf(int rule, int slot) {
        return 0;
    }

    public static int find(int rule, int from, int value, int mode) {
        return -1;
    }
}
