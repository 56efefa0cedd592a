/*
 * Describes the "TripScrap" table of item types and integer quantities per trip line. Its four
 * columns are built by createColumns and appended by addColumns in the same order. createRecord
 * wraps this table in a new RecordPersister, and finalizeColumns passes the list through
 * unchanged.
 */
package emc.userapp.data.model;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;
import java.util.List;

/**
 * Trip scrap container.
 */

public class TripScrap extends BaseTable
{
    // Column definitions.
    public Column tripId;
    public Column lineNumber;
    public Column itemType;
    public Column quantity;

    public TripScrap()
    {
        super("TripScrap");
    }



    @Override
    protected void addColumns(List<Column> columns) {
        columns.add(this.tripId);
        columns.add(this.lineNumber);
        columns.add(this.itemType);
        columns.add(this.quantity);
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
        // lineNumber is DOUBLE, as in TripLines, while TripDetails uses INTEGER for its
        // lineNumber.
        this.lineNumber = new Column(ColumnType.DOUBLE, "lineNumber", null);
        this.itemType = new Column(ColumnType.STRING, "itemType", null);
        this.quantity = new Column(ColumnType.INTEGER, "quantity", null);
    }
}
