package unnamed;

/**
 * A fighter template: values are id, rank, then one base per stat; sprites holds the drops as
 * pairs of item id and percent.
 */
public final class Template {
    public String name;
    public int[] values;
    public short[] skillIds;
    public short[] sprites;
}
