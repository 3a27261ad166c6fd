package unnamed;

/**
 * Map tiles (short[2] each) that run a script when the player steps on one.
 */
public final class TriggerZone {
    public Object[] cells;
    public Object[] script;

    public TriggerZone(Object[] cells, Object[] script) {
        this.cells = cells;
        this.script = script;
    }
}
