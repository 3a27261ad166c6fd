package unnamed;

/**
 * An item or a skill: kind groups it (0-9 items, 6 of them skill books, 10-14 equipment slots, 20-26 skills),
 * count is how many the party holds and reserved how many of them are equipped.
 */
public final class ItemData {
    public int id;
    public String name;
    public String description;
    public int kind;
    public short[] params;
    public short[] effects;
    public int count;
    public int reserved;
    public int price;
}
