/*
 * Defines the "EMCGeofencingLog" table, which adds a date, a time, a lat/lon position, an integer
 * type and a string linkedId after the base columns. All six are built with null as the third
 * constructor argument.
 */
package app.geofence;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;
import java.util.List;

public class GeofencingLogTable extends BaseTable {
    public Column logDate;
    public Column logTime;
    public Column lat;
    public Column lon;
    public Column type;
    public Column linkedId;

    public GeofencingLogTable() {
        super("EMCGeofencingLog");
    }

    @Override
    protected void addColumns(List<Column> list) {
        // This order puts logDate at position 15 of getColumns(), right after the 14 base columns,
        // followed by logTime, lat, lon, type and linkedId.
        list.add(logDate);
        list.add(logTime);
        list.add(lat);
        list.add(lon);
        list.add(type);
        list.add(linkedId);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        logDate = new Column(ColumnType.DATE, "logDate", null);
        logTime = new Column(ColumnType.DATE, "logTime", null);
        lat = new Column(ColumnType.DOUBLE, "lat", null);
        lon = new Column(ColumnType.DOUBLE, "lon", null);
        type = new Column(ColumnType.INTEGER, "type", null);
        linkedId = new Column(ColumnType.STRING, "linkedId", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {
        return list;
    }
}
