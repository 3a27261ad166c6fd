package unnamed;

/**
 * Works out the SMS messages a payment takes and sends them through the operator's billing.
 */
public final class SmsBilling {
    private SmsBilling() {
    }

    public static void prepare(int amount, boolean b) {
    }

    public static int messageCount() {
        return 0;
    }

    /** 1 sent, 3 sent but not recorded, 0 or 2 failed. */
    public static int send(int code) {
        return 0;
    }

    public static boolean isComplete() {
        return false;
    }

    public static String priceText() {
        return "";
    }
}
