/*
 * Defines the "AssetsEntity" table of seven columns, five strings and two doubles. createColumns
 * assigns the public Column fields, addColumns copies them into the supplied list, and
 * finalizeColumns returns that list untouched, so the order set in addColumns is the final column
 * order.
 */
package emc.userapp.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

/**
 * Assets - databasetable.
 */
public class Assets extends EmcTable {

    public Column assetNo;
    public Column assetName;
    public Column lastReading;
    public Column manualAttached;
    public Column manualDownloaded;
    public Column maxReading;
    public Column description;

    public Assets() {
        super("AssetsEntity");
    }

    @Override
    protected void addColumns(List<Column> cols) {
        cols.add(assetNo);
        cols.add(assetName);
        // description goes in third, after assetName, although its field is declared last, so list
        // order follows these calls rather than field order.
        cols.add(description);
        cols.add(lastReading);
        cols.add(manualAttached);
        cols.add(manualDownloaded);
        cols.add(maxReading);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        assetNo = new Column(ColumnType.STRING, "assetNo", null);
        assetName = new Column(ColumnType.STRING, "assetName", null);
        description = new Column(ColumnType.STRING, "description", null);
        // Both DOUBLE columns receive 0.0 as the third argument, while every STRING column here
        // receives null.
        lastReading = new Column(ColumnType.DOUBLE, "lastReading", 0.0);
        manualAttached = new Column(ColumnType.STRING, "manualAttached", null);
        manualDownloaded = new Column(ColumnType.STRING, "manualDownloaded", null);
        maxReading = new Column(ColumnType.DOUBLE, "maxReading", 0.0);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> cols) {
        return cols;
    }

}
