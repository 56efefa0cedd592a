/*
 * Defines table EMCLocationTrackingLog with two DATE columns and two DOUBLE columns stored as lat
 * and lon, all defaulting to null. createColumns must run before addColumns appends them.
 * createRecord returns a RecordPersister bound to this table, and finalizeColumns returns the list
 * unchanged.
 */
package app.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;

import java.util.List;

public class LocationTrackingLogTable extends BaseTable {

    public Column logDate;
    public Column logTime;
    public Column latitude;
    public Column longitude;

    public LocationTrackingLogTable() {

        super("EMCLocationTrackingLog");
    }

    @Override
    protected void addColumns(List<Column> list) {

        list.add(this.logDate);
        list.add(this.logTime);
        list.add(this.latitude);
        list.add(this.longitude);
    }

    @Override
    public RecordPersister createRecord() {

        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {

        this.logDate = new Column(ColumnType.DATE, "logDate", null);
        // logTime is typed DATE rather than TIME, so it maps to the same INTEGER SQL type as
        // logDate.
        this.logTime = new Column(ColumnType.DATE, "logTime", null);
        this.latitude = new Column(ColumnType.DOUBLE, "lat", null);
        this.longitude = new Column(ColumnType.DOUBLE, "lon", null);

    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {

        return list;
    }

}
