package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * How a fighter looks in battle: its place, its animations and its status marks.
 * (x, y) is its place on the field, the middle of its feet. The body is drawn centred on
 * x + offsetX with its top at y - offsetY: offsetX is how far it has stepped aside, offsetY the
 * height of its head above y. targetX and targetY are where the current action (1 attack, 2 skill,
 * 3 item) takes it; with any other action it walks back. Each paint moves it one step.
 */
public final class CombatView {
    // Body frames: standing, attacking, casting, hurt.
    private static final int POSE_ATTACK = 1, POSE_CAST = 2, POSE_HURT = 3;

    // Frames each animation plays: play(1) hit, 2 heavy hit, 3 and 4 dodge, 5 the HP/MP change.
    private static final int[] LENGTHS = {0, 6, 8, 4, 6, 14};

    // Frames an effect from playEffect plays.
    private static final int EFFECT_LENGTH = 14;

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
    // The HP/MP change numbers are shown.
    public boolean dirty;
    // The fighter's speed is down to 0: it stands still.
    public boolean frozen;
    public int offsetX;
    public int offsetY;

    // The animation playing: 0 none, 1 to 5 from play, -n effect sprite n from playEffect.
    private int animation;
    private int tick;
    private int length;

    // How far the body has moved from (x, y).
    private int moveX;
    private int moveY;

    private int bodyWidth;

    public CombatView(Combatant owner) {
        this.owner = owner;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.targetX = x;
        this.targetY = y;
        moveX = 0;
        moveY = 0;
        visible = !owner.dead;
        action = 0;
        animation = 0;
        dirty = false;
    }

    public final void play(int animation) {
        this.animation = animation;
        tick = 0;
        length = LENGTHS[animation];
        if (animation == 5) {
            dirty = true;
        }
        // A fighter brought back to life shows again.
        if (!owner.dead && !owner.hidden) {
            visible = true;
        }
    }

    /** Plays effect sprite n over the body, showing the HP/MP change when dirty is set. */
    public final void playEffect(int effect) {
        animation = -effect;
        tick = 0;
        length = EFFECT_LENGTH;
    }

    /** Advances the animation; false while it is still playing. */
    public final boolean step() {
        if (animation == 0) {
            return true;
        }
        if (++tick < length) {
            return false;
        }
        animation = 0;
        dirty = false;
        return true;
    }

    public final boolean isPlaying() {
        return animation != 0;
    }

    /** Nothing to do: paint reads the fighter's statuses and speed on every frame. */
    public final void refreshStatus(int stat) {
    }

    private static int half(int d) {
        return d / 2 == 0 ? d : d / 2;
    }

    public final void paint(Graphics g) {
        int toX = 0, toY = 0;
        if (action >= 1 && action <= 3) {
            toX = targetX - x;
            toY = targetY - y;
        }
        moveX += half(toX - moveX);
        moveY += half(toY - moveY);
        boolean arrived = moveX == toX && moveY == toY;
        if (arrived && toX == 0 && toY == 0) {
            targetX = x;
            targetY = y;
        }
        frozen = owner.getStatTotal(10) <= 0;
        if (!frozen) {
            frame++;
        }
        if (!visible) {
            return;
        }

        // Hits push the body away from the other side, dodges slide it back and forth.
        int away = owner.isAlly ? -1 : 1;
        int shift = 0;
        if (animation == 1 || animation == 2) {
            shift = away * (length - tick) * animation;
        } else if (animation == 3 || animation == 4) {
            shift = away * 3 * Math.min(tick, length - tick);
        }

        int pose = 0;
        if (frozen || animation == 1 || animation == 2 || animation == 5 && owner.hpDelta < 0 && tick < 6) {
            pose = POSE_HURT;
        } else if (action == 1 && arrived) {
            pose = POSE_ATTACK;
        } else if (action == 2 || action == 3) {
            pose = POSE_CAST;
        }

        Sprite body = GameData.sprite(owner.bodySpriteId);
        int height = 0;
        if (body != null) {
            height = body.height();
            bodyWidth = body.width();
        }
        offsetX = moveX + shift;
        offsetY = height - moveY;
        int centerX = x + offsetX;
        int top = y - offsetY;
        if (body != null) {
            body.draw(g, pose, centerX - bodyWidth / 2, top);
        }

        if (animation < 0) {
            Sprite effect = GameData.loadEffectSprite(-animation);
            if (effect != null) {
                effect.draw(g, tick / 2, centerX - effect.width() / 2, top + (height - effect.height()) / 2);
            }
        }

        // The change numbers rise from the head for eight frames, then stay.
        if (dirty) {
            int numberY = top - 12 - Math.min(tick, 8);
            if (owner.hpDelta != 0) {
                drawChange(g, owner.hpDelta, GameData.sprite(GameData.SPR_DIGITS), centerX, numberY);
                numberY += 12;
            }
            if (owner.mpDelta != 0) {
                drawChange(g, owner.mpDelta, GameData.sprite(GameData.SPR_NUMBER), centerX, numberY);
            }
        }
    }

    private static void drawChange(Graphics g, int value, Sprite digits, int centerX, int top) {
        if (digits == null) {
            return;
        }
        value = Math.abs(value);
        int count = 1;
        for (int v = value; v >= 10; v /= 10) {
            count++;
        }
        Painter.drawNumber(value, 0, digits, g, centerX - count * digits.width() / 2, top);
    }

    /** A mark above the head for each status the fighter is under. */
    public final void paintStatus(Graphics g) {
        if (!visible || owner.dead) {
            return;
        }
        int markX = x + offsetX - bodyWidth / 2;
        for (int i = 0; i < 19; i++) {
            if (!owner.isStatusActive(i)) {
                continue;
            }
            g.setColor(i == 14 ? 0x30c030 : i == 15 ? 0xa040c0 : 0xe0c020);
            g.fillRect(markX, y - offsetY - 6, 4, 4);
            markX += 6;
        }
    }
}
