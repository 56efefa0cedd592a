/*
 * Describes a two-column table named "TripCheckList" that links a trip id to a check list id, both
 * as string columns. createColumns must build the Column objects before addColumns appends them,
 * because until then both fields are null. createRecord hands out a fresh RecordPersister tied to
 * this table.
 */
package emc.userapp.data.model;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;
import java.util.List;

/**
 * Trip check list container.
 */
public class TripCheckList extends BaseTable
{
    // Column definitions.
    public Column tripId;
    public Column checkListId;

    public TripCheckList()
    {
        super("TripCheckList");
    }



    @Override
    protected void addColumns(List<Column> columns) {
        columns.add(this.tripId);
        columns.add(this.checkListId);
    }

    @Override
    public RecordPersister createRecord() {
        // Create the record persister.
        return (new RecordPersister(this));
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> columns) {
        return columns;
    }

    @Override
    public void createColumns() {
        // Create the columns.
        this.tripId = new Column(ColumnType.STRING, "tripId", null);
        this.checkListId = new Column(ColumnType.STRING, "checkListId", null);
    }
}
