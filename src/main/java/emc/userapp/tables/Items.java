/*
 * Defines the "Items" table of four string columns, each created with null as its third argument.
 * createColumns fills the fields, addColumns copies them in declaration order to the given list,
 * and createRecord returns a RecordPersister bound to this table.
 */
package emc.userapp.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class Items extends EmcTable {

    public Column itemId;
    public Column description;
    public Column tripId;
    public Column type;

    public Items() {
        super("Items");
    }

    @Override
    protected void addColumns(List<Column> cols) {
        // Running this before createColumns would append four nulls, since the fields start out
        // null.
        cols.add(itemId);
        cols.add(description);
        cols.add(tripId);
        cols.add(type);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        itemId = new Column(ColumnType.STRING, "itemId", null);
        description = new Column(ColumnType.STRING, "description", null);
        tripId = new Column(ColumnType.STRING, "tripId", null);
        type = new Column(ColumnType.STRING, "type", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> cols) {
        return cols;
    }

}
