package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * How a fighter looks in battle: its place, its animations and its status marks.
 */
public final class CombatView {
    public Combatant owner;
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int slot;
    public int layer;
    public int action;
    public int frame;
    public boolean visible = true;
    public boolean dirty;
    public boolean frozen;
    public int offsetX;
    public int offsetY;

    public CombatView(Combatant owner) {
        this.owner = owner;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.targetX = x;
        this.targetY = y;
    }

    public final void play(int animation) {
    }

    public final void playEffect(int effect) {
    }

    /** Advances the animation; false while it is still playing. */
    public final boolean step() {
        return true;
    }

    public final boolean isPlaying() {
        return false;
    }

    public final void refreshStatus(int stat) {
    }

    public final void paint(Graphics g) {
    }

    public final void paintStatus(Graphics g) {
    }
}
