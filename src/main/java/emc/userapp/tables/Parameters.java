/*
 * Declares the "ParametersEntity" table of five columns, two doubles, one integer and two
 * booleans, each given a zero or false third argument. createColumns assigns them, addColumns
 * appends them in declaration order, and createRecord returns a RecordPersister bound to this
 * instance.
 */
package emc.userapp.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class Parameters extends EmcTable {

    public Column maxMeterRead;
    public Column maxTravelDistance;
    public Column firstReconding;
    public Column sendFinding;
    public Column sendCritical;

    public Parameters() {
        super("ParametersEntity");
    }

    @Override
    protected void addColumns(List<Column> cols) {
        cols.add(maxMeterRead);
        cols.add(maxTravelDistance);
        cols.add(firstReconding);
        cols.add(sendFinding);
        cols.add(sendCritical);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        maxMeterRead = new Column(ColumnType.DOUBLE, "maxMeterRead", 0.0);
        maxTravelDistance = new Column(ColumnType.DOUBLE, "maxTravelDistance", 0.0);
        // firstReconding is the only INTEGER column here and takes 0, while the two DOUBLE columns
        // above take 0.0.
        firstReconding = new Column(ColumnType.INTEGER, "firstReconding", 0);
        sendFinding = new Column(ColumnType.BOOLEAN, "sendFinding", false);
        sendCritical = new Column(ColumnType.BOOLEAN, "sendCritical", false);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> cols) {
        // Returning the list untouched keeps the order from addColumns.
        return cols;
    }

}
