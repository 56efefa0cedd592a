/*
 * Defines the CheckListUtilization table, pairing a check list id with an asset number as two
 * string columns built in createColumns and listed by addColumns.
 */
package emc.userapp.data.tables.checklist;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

/**
 * The CheckListUtilization table.
 *
 */
public class CheckListUtilization extends EmcTable {
    public Column checkListId;
    /**
     * Named assetNumber here, while AssetCheckList and CompletedCheckLists name their asset column
     * assetNo, so queries across these tables must use each table's own name.
     */
    public Column assetNumber;


	/**
     * Create `CheckListUtilization` table.
     */
    public CheckListUtilization() {
        super("CheckListUtilization");
    }

    @Override
    protected void addColumns(final List<Column> columns) {
        columns.add(checkListId);
        columns.add(assetNumber);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {

        /** The check list id. */
        this.checkListId = new Column(ColumnType.STRING, "checkListId", null);

        /** The asset number. */
        this.assetNumber = new Column(ColumnType.STRING, "assetNumber", null);
    }

    @Override
    protected List<Column> finalizeColumns(final List<Column> columns) {
        return columns;
    }

}
