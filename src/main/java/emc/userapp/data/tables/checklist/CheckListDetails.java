/*
 * Defines the CheckListDetails table, one row per check point within a section line. Each row is
 * keyed to its line by an integer record id and ordered by checkOrder. createColumns fills the
 * four public Column fields, addColumns registers them in declaration order, and finalizeColumns
 * returns the list as given.
 */
package emc.userapp.data.tables.checklist;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

/**
 * The CheckListDetails table.
 */
public class CheckListDetails extends EmcTable {
    public Column linesRecordId;
    public Column checkId;
    public Column description;
    public Column checkOrder;

    /**
     * Create `CheckListDetails` table.
     */
    public CheckListDetails() {
        super("CheckListDetails");
    }

    @Override
    protected void addColumns(final List<Column> columns) {
        // The order used here is the order of the table's column list, and it needs createColumns
        // to have assigned these fields already.
        columns.add(linesRecordId);
        columns.add(checkId);
        columns.add(description);
        columns.add(checkOrder);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        /** The record id of the section line these details belong to. **/
        this.linesRecordId = new Column(ColumnType.INTEGER, "linesRecordId",
                Integer.valueOf(0));

        /** The identification of the details. **/
        this.checkId = new Column(ColumnType.STRING, "checkId", null);

        /** The description. **/
        this.description = new Column(ColumnType.STRING, "description", null);


        /** The check order. **/
        this.checkOrder = new Column(ColumnType.INTEGER, "checkOrder",
                Integer.valueOf(0));
    }

    @Override
    protected List<Column> finalizeColumns(final List<Column> columns) {
        return columns;
    }

}
