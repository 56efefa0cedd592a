/*
 * Declares the "Customers" table of eight columns: five strings, two doubles and one boolean.
 * createColumns assigns every public Column field, addColumns appends them to the caller's list in
 * declaration order, and finalizeColumns passes that list back unchanged.
 */
package emc.userapp.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class Customers extends EmcTable {

    public Column customerId;
    public Column name;
    public Column physicalAddress;
    public Column gpsLat;
    public Column gpsLon;
    public Column tripId;
    public Column instructions;
    public Column location;

    public Customers() {
        super("Customers");
    }

    @Override
    protected void addColumns(List<Column> cols) {
        cols.add(customerId);
        cols.add(name);
        cols.add(physicalAddress);
        cols.add(gpsLat);
        cols.add(gpsLon);
        cols.add(tripId);
        cols.add(instructions);
        cols.add(location);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        customerId = new Column(ColumnType.STRING, "customerId", null);
        name = new Column(ColumnType.STRING, "name", null);
        physicalAddress = new Column(ColumnType.STRING, "physicalAddress", null);
        // The coordinate columns are DOUBLE yet take null as their third argument, unlike the 0.0
        // given to DOUBLE columns in Assets, so no numeric value is supplied for them here.
        gpsLat = new Column(ColumnType.DOUBLE, "gpsLat", null);
        gpsLon = new Column(ColumnType.DOUBLE, "gpsLon", null);
        tripId = new Column(ColumnType.STRING, "tripId", null);
        instructions = new Column(ColumnType.STRING, "instructions", null);
        // location is a BOOLEAN column given false, not a text field.
        location = new Column(ColumnType.BOOLEAN, "location", false);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> cols) {
        return cols;
    }

}
