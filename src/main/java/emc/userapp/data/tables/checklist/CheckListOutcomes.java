/*
 * Defines the CheckListOutcomes table. Each row points to a detail row by an integer record id and
 * carries an outcome id, a description and a type as strings. Column objects are made in
 * createColumns, gathered in addColumns and passed through finalizeColumns unchanged.
 */
package emc.userapp.data.tables.checklist;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

/**
 * The CheckListOutcomes table.
 *
 */
public class CheckListOutcomes extends EmcTable {
    /**
     * Spelled detailRecordID with a capital ID, unlike the other record id columns. The string
     * name in createColumns uses the same spelling, so queries must match it exactly.
     */
    public Column detailRecordID;
    public Column outcomeId;
    public Column outcomeDesc;
    public Column outcomeType;

    /**
     * Create `CheckListOutcomes` table.
     */
    public CheckListOutcomes() {
        super("CheckListOutcomes");
    }

    @Override
    protected void addColumns(final List<Column> columns) {
        columns.add(detailRecordID);
        columns.add(outcomeId);
        columns.add(outcomeDesc);
        columns.add(outcomeType);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        /** The record id of the detail this outcome belongs to.*/
    	this.detailRecordID = new Column(ColumnType.INTEGER, "detailRecordID",null);

        /** The identification of this outcome.*/
    	this.outcomeId = new Column(ColumnType.STRING, "outcomeId", null);

        /** The outcome description.*/
        this.outcomeDesc = new Column(ColumnType.STRING, "outcomeDesc", null);

        /** The outcome type.*/
        this.outcomeType = new Column(ColumnType.STRING, "outcomeType", null);
    }

    @Override
    protected List<Column> finalizeColumns(final List<Column> columns) {
        return columns;
    }

}
