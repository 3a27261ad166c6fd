package unnamed;

/**
 * A map sprite's animation, named "dirs*frames*rate": how many directions and frames a sheet
 * holds, and how many ticks a frame shows.
 */
public final class Animation {
    public int directions;
    public int frames;
    public int rate;

    public Animation(String spec) {
        String[] parts = (String[]) SaveManager.split(spec, '\n', '*')[0];
        directions = Integer.parseInt(parts[0]);
        frames = Integer.parseInt(parts[1]);
        rate = Integer.parseInt(parts[2]);
    }
}
