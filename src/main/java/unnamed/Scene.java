/*
 * Base for a screen that holds the StoryEngine and must update and paint itself. Subclasses may
 * override the key, drop, drag and hover hooks; by default these consume keys and decline
 * everything else.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {

    public StoryEngine canvas;
    public int mode;
    boolean active;
    public boolean visible = true;
    public boolean heavy;

    public abstract void update();

    public abstract void paint(Graphics g);

    public boolean handleKey(int key) {
        return true;
    }

    public Scene(StoryEngine sd) {
        canvas = sd;
    }

    public void onActiveChanged(boolean state) {
    }

    /**
     * onActiveChanged runs only on a real change, while mode is always stored and garbage
     * collection is requested.
     */
    public final void setActive(boolean a, int mode) {
        if (active != a) {
            active = a;
            onActiveChanged(a);
        }

        this.mode = mode;
        System.gc();
    }

    public boolean drawOverlay(Graphics g, int key) {
        return false;
    }

    public boolean handleDrop(Graphics g, int id, MenuEntry item, int dx, int dy, int key) {
        return false;
    }

    public void onDragDone(Graphics g, int id, MenuEntry item, int dx, int dy) {
    }

    public boolean drawHover(Graphics g, MenuEntry item) {
        return false;
    }
}
