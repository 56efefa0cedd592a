/*
 * Defines the CompletedCheckLists table, recording an asset number, a check list id, and the date
 * and time of the check. createColumns builds the four columns, addColumns lists them in that
 * order, and finalizeColumns returns the list unchanged.
 */
package emc.userapp.data.tables.checklist;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

/**
 * The CompletedCheckLists table.
 *
 */
public class CompletedCheckLists extends EmcTable {
    public Column assetNo;
    public Column checkListId;
    public Column checkedDate;
    public Column checkedTime;

	/**
     * Create `CompletedCheckLists` table.
     */
    public CompletedCheckLists() {
        super("CompletedCheckLists");
    }

    @Override
    protected void addColumns(final List<Column> columns) {
        columns.add(assetNo);
        columns.add(checkListId);
        columns.add(checkedDate);
        columns.add(checkedTime);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {

        /** The asset number. */
        this.assetNo = new Column(ColumnType.STRING, "assetNo", null);

        /** The check list id. */
        this.checkListId = new Column(ColumnType.STRING, "checkListId", null);
        
        /** The date of the check. */
        this.checkedDate = new Column(ColumnType.STRING, "checkedDate", null);
        
        /** The time of the check. */
        this.checkedTime = new Column(ColumnType.STRING, "checkedTime", null);
    }

    @Override
    protected List<Column> finalizeColumns(final List<Column> columns) {
        return columns;
    }

}
