/*
 * Defines the "CurrentGeofencing" table with a string linkedId and double lat and lon columns
 * after the base columns. These are the same three values that GeofencePoint holds.
 */
package app.geofence;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;
import java.util.List;

public class CurrentGeofencingTable extends BaseTable {
    public Column linkedId;
    public Column lat;
    public Column lon;

    public CurrentGeofencingTable() {
        super("CurrentGeofencing");
    }

    @Override
    protected void addColumns(List<Column> list) {
        list.add(linkedId);
        list.add(lat);
        list.add(lon);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        // The names "linkedId", "lat" and "lon" also appear in EMCGeofencingLog, which works
        // because each table indexes only its own columns.
        linkedId = new Column(ColumnType.STRING, "linkedId", null);
        lat = new Column(ColumnType.DOUBLE, "lat", null);
        lon = new Column(ColumnType.DOUBLE, "lon", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {
        return list;
    }
}
