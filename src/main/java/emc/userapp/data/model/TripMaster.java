/*
 * Describes the "TripMaster" table: one set of columns per trip id, holding an asset number, start
 * and end date and time, three boolean status flags and a GPS latitude and longitude pair.
 * createColumns fills the eleven fields that addColumns later appends, so it must run first or
 * nulls are appended. finalizeColumns leaves the list unchanged, and createRecord returns a new
 * RecordPersister for this table.
 */
package emc.userapp.data.model;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;
import java.util.List;

/**
 * Trip master container.
 */

public class TripMaster extends BaseTable
{
    // Column definitions.
    public Column tripId;
    public Column assetNo;
    public Column startDate;
    public Column startTime;
    public Column endDate;
    public Column endTime;
    public Column started;
    public Column completed;
    public Column uploaded;
    public Column gpsLat;
    public Column gpsLon;

    public TripMaster()
    {
        super("TripMaster");
    }


    @Override
    protected void addColumns(List<Column> columns) {
        columns.add(this.tripId);
        // These entries name the fields without the this. prefix; they are the same instance
        // fields as the this.-qualified lines around them.
        columns.add(assetNo);
        columns.add(startDate);
        columns.add(startTime);
        columns.add(endDate);
        columns.add(endTime);
        columns.add(started);
        columns.add(completed);
        columns.add(uploaded);
        columns.add(this.gpsLat);
        columns.add(this.gpsLon);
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
        this.assetNo = new Column(ColumnType.STRING, "assetNo", null);
        this.startDate = new Column(ColumnType.DATE, "startDate", null);
        this.startTime = new Column(ColumnType.TIME, "startTime", null);
        this.endDate = new Column(ColumnType.DATE, "endDate", null);
        this.endTime = new Column(ColumnType.TIME, "endTime", null);
        this.started = new Column(ColumnType.BOOLEAN, "started", Boolean.FALSE);
        this.completed = new Column(ColumnType.BOOLEAN, "completed", Boolean.FALSE);
        this.uploaded = new Column(ColumnType.BOOLEAN, "uploaded", Boolean.FALSE);
        // Both coordinates are DOUBLE columns with null as the third argument, unlike the three
        // flags above, which get Boolean.FALSE.
        this.gpsLat = new Column(ColumnType.DOUBLE, "gpsLat", null);
        this.gpsLon = new Column(ColumnType.DOUBLE, "gpsLon", null);
    }
}
