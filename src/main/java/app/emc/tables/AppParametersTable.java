/*
 * Defines the "EMCAppParameters" table as one string key column plus three value columns of
 * string, double and boolean type, placed after the 14 base columns from BaseTable. BaseTable's
 * constructor calls createColumns() before addColumns(), so these fields are set by the time they
 * are listed.
 */
package app.emc.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import java.util.List;

public class AppParametersTable extends BaseTable {
    public Column key;
    public Column alphaValue;
    public Column numericValue;
    public Column booleanValue;

    public AppParametersTable() {
        super("EMCAppParameters");
    }

    @Override
    protected void addColumns(List<Column> list) {
        // The order here fixes where these columns appear in getColumns(): key first, directly
        // after the base columns.
        list.add(key);
        list.add(alphaValue);
        list.add(numericValue);
        list.add(booleanValue);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        key = new Column(ColumnType.STRING, "paramKey", null);
        alphaValue = new Column(ColumnType.STRING, "paramAlphaValue", null);
        numericValue = new Column(ColumnType.DOUBLE, "paramNumericValue", null);
        booleanValue = new Column(ColumnType.BOOLEAN, "paramBooleanValue", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {
        return list;
    }
}
