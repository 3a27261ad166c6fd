package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one MIDI player at a time over the /N.mid resources. A phone without a
 * sound device plays nothing and the game goes on.
 */
public final class Music {
    private static Player player;
    private static String name;
    private static int volume = 33;

    private Music() {
    }

    /** loop is the play count, -1 for endless. A volume of 0 remembers the tune but stays silent. */
    public static synchronized void play(String tune, int loop) {
        stop();
        name = tune;
        if (tune == null || volume <= 0) {
            return;
        }
        try {
            InputStream in = Music.class.getResourceAsStream("/" + tune);
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loop == 0 ? 1 : loop);
            applyVolume();
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public static synchronized void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    /** The tune last asked for, or null. */
    public static synchronized String current() {
        return name;
    }

    /** 0 to 100; 0 stops the music. */
    public static synchronized void setVolume(int level) {
        volume = level;
        if (volume <= 0) {
            stop();
        } else {
            applyVolume();
        }
    }

    private static void applyVolume() {
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Throwable e) {
        }
    }
}
