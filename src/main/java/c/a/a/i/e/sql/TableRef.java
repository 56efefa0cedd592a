package c.a.a.i.e.sql;

import app.emc.tables.BaseTable;
import c.a.a.i.e.error.WrappedException;

/**
 * Aliased table reference holding a fresh instance of the table class.
 */
public class TableRef {
    public String alias;
    public BaseTable instance;

    public TableRef(Class<? extends BaseTable> type, String alias) throws WrappedException {
        this.alias = alias;
        try {
            // Needs an accessible no-argument constructor; any reflective failure is wrapped
            // below.
            instance = type.newInstance();
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }
}
