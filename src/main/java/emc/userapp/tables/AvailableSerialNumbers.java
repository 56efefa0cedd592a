/*
 * Models a single-column table named "AvailableSerialNumbers" holding one string serialNumber;
 * createColumns creates it, addColumns appends it, and createRecord wraps this table in a
 * RecordPersister.
 */
package emc.userapp.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class AvailableSerialNumbers extends EmcTable {

    public Column serialNumber;

    public AvailableSerialNumbers() {
        super("AvailableSerialNumbers");
    }

    @Override
    protected void addColumns(List<Column> cols) {
        // Adds null if createColumns has not yet assigned the field.
        cols.add(serialNumber);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        serialNumber = new Column(ColumnType.STRING, "serialNumber", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> cols) {
        return cols;
    }

}
