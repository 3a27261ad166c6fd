package unnamed;

/**
 * A mission in the missions log.
 */
public final class LogEntry {
    public int id;
    public String text;
    public int state;

    public LogEntry(int id, String text) {
        this.id = id;
        this.text = text;
    }
}
