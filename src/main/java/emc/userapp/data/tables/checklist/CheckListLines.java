/*
 * Defines the CheckListLines table, one row per section of a check list, tied to its master record
 * by an integer record id. Each row carries a section id, a description, an ordering number and
 * instructions. createColumns creates the Column objects, addColumns lists them, and
 * finalizeColumns passes the list through.
 */
package emc.userapp.data.tables.checklist;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

/**
 * The CheckListLines table.
 */
public class CheckListLines extends EmcTable {
    public Column masterRecordId;
    public Column sectionId;
    public Column description;
    public Column checkOrder;
    public Column instructions;

    /**
     * Create `CheckListLines` table.
     */
    public CheckListLines() {
        super("CheckListLines");
    }

    @Override
    protected void addColumns(final List<Column> columns) {
        // The five columns are added in the order the fields are declared. A column created in
        // createColumns but left out here would not appear in the table's column list.
        columns.add(masterRecordId);
        columns.add(sectionId);
        columns.add(description);
        columns.add(checkOrder);
        columns.add(instructions);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
    	/** The record id of the master record this line belongs to. */
    	this.masterRecordId =
    			new Column(ColumnType.INTEGER, "masterRecordId", Integer.valueOf(0));


        /** The identification of the section. */
    	this.sectionId = new Column(ColumnType.STRING, "sectionId", null);

        /** The section description. */
        this.description = new Column(ColumnType.STRING, "description", null);

        /** The section order.*/
        this.checkOrder =
                new Column(ColumnType.INTEGER, "checkOrder", Integer.valueOf(0));

        /** The section instructions.*/
        this.instructions =
                new Column(ColumnType.STRING, "instructions", null);
    }

    @Override
    protected List<Column> finalizeColumns(final List<Column> columns) {
        return columns;
    }

}
