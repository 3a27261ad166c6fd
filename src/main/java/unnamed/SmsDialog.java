package unnamed;

/**
 * The full-screen SMS payment dialog that StoryEngine drives.
 */
public final class SmsDialog {
    public StoryEngine engine;
    public boolean addToVerify;
    public boolean pending;
    public int amount;
    public int code;
    public int total;
    public int current;
    public int sent;
    public String header;
    public String message;
    public boolean finished;
    public boolean failed;
    public boolean recordFailed;
    public int scroll;
    public int scrollDir;
    public int repeat;
    public int cooldown;
    /** Text x, text y, text width, scroll track height. */
    public int[] layout = {12, 8, Metrics.SCREEN_W - 30, Metrics.SCREEN_H - 40};
    /** Text lines the dialog shows at once. */
    public int viewHeight = (Metrics.SCREEN_H - 44) / Metrics.LINE_HEIGHT;
    public int lineY = Metrics.SCREEN_H - 32;
    public int backKey = 1;
    public String retryLabel = "左软键";
    public String quitLabel = "右软键";

    public SmsDialog(StoryEngine engine) {
        this.engine = engine;
    }

    /** Ends the dialog; pending stays true only when every message went out. */
    public final void close() {
        boolean all = total > 0 && sent >= total;
        engine.smsMode = false;
        engine.finishSms(all);
        pending = all;
    }
}
