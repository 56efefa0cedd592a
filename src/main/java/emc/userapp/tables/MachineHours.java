/*
 * Defines the "MachineHours" table of eight columns: an emcRecordId, an asset number, and a DOUBLE
 * start and end, each paired with a date and time kept as strings. createColumns builds the
 * fields, addColumns lists them in declaration order, finalizeColumns returns that list as is, and
 * createRecord ties a RecordPersister to this table.
 */
package emc.userapp.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class MachineHours extends EmcTable {

    public Column emcRecordId;
    public Column assetNo;
    public Column start;
    public Column startDate;
    public Column startTime;
    public Column end;
    public Column endDate;
    public Column endTime;

    public MachineHours() {
        super("MachineHours");
    }

    @Override
    protected void addColumns(List<Column> cols) {
        cols.add(emcRecordId);
        cols.add(assetNo);
        cols.add(start);
        cols.add(startDate);
        cols.add(startTime);
        cols.add(end);
        cols.add(endDate);
        cols.add(endTime);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        // emcRecordId gets the int -1 as its third argument, whereas the other two DOUBLE columns
        // in this table get 0.0.
        emcRecordId = new Column(ColumnType.DOUBLE, "emcRecordId", -1);
        assetNo = new Column(ColumnType.STRING, "assetNo", null);
        start = new Column(ColumnType.DOUBLE, "start", 0.0);
        startDate = new Column(ColumnType.STRING, "startDate", null);
        startTime = new Column(ColumnType.STRING, "startTime", null);
        end = new Column(ColumnType.DOUBLE, "end", 0.0);
        endDate = new Column(ColumnType.STRING, "endDate", null);
        endTime = new Column(ColumnType.STRING, "endTime", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> cols) {
        return cols;
    }

}
