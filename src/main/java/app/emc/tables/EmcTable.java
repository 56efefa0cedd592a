package app.emc.tables;

/**
 * Table base the app's own tables extend; the protocol is BaseTable's.
 */
public abstract class EmcTable extends BaseTable {
    /**
     * The table name goes to BaseTable unchanged. This class adds no members of its own.
     */
    public EmcTable(String tableName) {
        super(tableName);
    }
}
