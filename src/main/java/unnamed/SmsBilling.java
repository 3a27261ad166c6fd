package unnamed;

/**
 * Works out the SMS messages a payment takes and sends them through the operator's billing
 * (SmsGateway). A payment went through once every message of it was sent.
 */
public final class SmsBilling {
    /** Yuan one message costs. */
    private static final int PRICE = 1;
    private static int amount;
    private static int count;
    private static int sent;

    private SmsBilling() {
    }

    /**
     * Starts a payment of amount yuan; quote is set when the amount is only shown in a cost
     * prompt for now, and prepares it the same way.
     */
    public static void prepare(int amount, boolean quote) {
        SmsBilling.amount = amount;
        count = (amount + PRICE - 1) / PRICE;
        sent = 0;
    }

    public static int messageCount() {
        return count;
    }

    /** Sends one message: 1 sent, 0 failed (StoryEngine also knows 3 sent but not recorded, 2 failed). */
    public static int send(int code) {
        if (!SmsGateway.send(code)) {
            return 0;
        }
        sent++;
        return 1;
    }

    public static boolean isComplete() {
        return count > 0 && sent >= count;
    }

    public static String priceText() {
        return amount + "\u5143";
    }

    /** Uses up the payment that went through, once: false when there is none. */
    static boolean spend() {
        if (!isComplete()) {
            return false;
        }
        count = 0;
        sent = 0;
        return true;
    }
}
