/*
 * Defines the CheckListMaster table, one row per check list, holding its id, description, operator
 * interval and required type as strings. createColumns must fill the public fields before
 * addColumns copies them into the column list. finalizeColumns then returns that list untouched.
 */
package emc.userapp.data.tables.checklist;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

/**
 * The CheckListMaster table.
 *
 */
public class CheckListMaster extends EmcTable {
    public Column checkListId;
    public Column description;
    public Column operatorInterval;
    public Column requiredType;

    /**
     * Create `CheckListMaster` table.
     */
    public CheckListMaster() {
        super("CheckListMaster");
    }

    @Override
    protected void addColumns(final List<Column> columns) {
        columns.add(checkListId);
        columns.add(description);
        columns.add(operatorInterval);
        columns.add(requiredType);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        /** The identification of the check list. */
    	this.checkListId = new Column(ColumnType.STRING, "checkListId", null);

        /** The check list description. */
        this.description = new Column(ColumnType.STRING, "description", null);

        /** The operator interval.*/
        this.operatorInterval =
                new Column(ColumnType.STRING, "operatorInterval", null);

        /** The required type.*/
        this.requiredType =
                new Column(ColumnType.STRING, "requiredType", null);
    }

    /**
     * Adds, removes and reorders nothing, so the list built by addColumns is the final column set.
     */
    @Override
    protected List<Column> finalizeColumns(final List<Column> columns) {
        return columns;
    }

}
