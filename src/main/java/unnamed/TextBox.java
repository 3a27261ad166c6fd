package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The dialogue box: StoryEngine types its text into the offscreen buffer, pages it two lines at
 * a time, and reads the option picked.
 */
public final class TextBox {
    public StoryEngine engine;
    public boolean visible;
    public boolean autoClose;
    public boolean typing;
    public boolean buffered;
    public String text;
    public String options;
    public Vector optionList = new Vector();
    public int textLength;
    public int charIndex;
    public int portrait;
    public int selected;
    public int timer;
    public int frame;
    public int color;
    public int cursorX;
    public int cursorY;
    public int linesShown;
    public int boxX;
    public int boxY;
    public int boxWidth = Metrics.SCREEN_W;
    public int boxHeight = 2 * Metrics.LINE_HEIGHT + 22;
    public int textX;
    public int textY;
    public int lineWidth;
    public int visibleLines = 2;

    public TextBox(StoryEngine engine) {
        this.engine = engine;
    }

    /** Opens the box; it holds one busy and one lock count until it closes. */
    public final void show(String speaker, int portrait, String text, String options, boolean info) {
        this.text = speaker != null ? speaker + ":" + text : text;
        this.textLength = this.text.length();
        this.portrait = portrait;
        this.options = options;
        this.autoClose = info;
        optionList.removeAllElements();
        if (options != null) {
            String[] labels = (String[]) SaveManager.split(options, '\n', '|')[0];
            for (int i = 0; i < labels.length; i++) {
                optionList.addElement(labels[i]);
            }
        }
        if (options != null) {
            boxHeight = 3 * Metrics.LINE_HEIGHT + 22;
        } else {
            boxHeight = 2 * Metrics.LINE_HEIGHT + 22;
        }
        boxX = 0;
        boxY = Metrics.SCREEN_H - boxHeight;
        textX = boxX + 15;
        textY = boxY + 3;
        lineWidth = boxWidth - 30;
        // StoryEngine types at box-relative places into the shared buffer and copies the box's
        // own rectangle back, so the buffer is shifted to the box while it is shown.
        Graphics buffer = Draw.bufferGraphics;
        buffer.translate(boxX - buffer.getTranslateX(), boxY - buffer.getTranslateY());
        selected = 0;
        timer = 0;
        frame = 0;
        charIndex = 0;
        cursorX = 0;
        cursorY = 0;
        linesShown = 0;
        color = Draw.textColor;
        buffered = false;
        typing = !info;
        if (!visible) {
            engine.busyCount++;
            engine.lockCount++;
        }
        visible = true;
    }
}
