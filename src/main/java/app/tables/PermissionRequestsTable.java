/*
 * Defines table EMCPermissionRequests with a single BOOLEAN column, recordingRequested, that
 * starts as Boolean.FALSE. createColumns must run before addColumns appends it, or a null entry is
 * added. createRecord returns a RecordPersister bound to this table, and finalizeColumns returns
 * the list unchanged.
 */
package app.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;

import java.util.List;

public class PermissionRequestsTable extends BaseTable {

    public Column recordingRequested;

    public PermissionRequestsTable() {

        super("EMCPermissionRequests");
    }

    @Override
    protected void addColumns(List<Column> list) {

        list.add(recordingRequested);
    }

    @Override
    public RecordPersister createRecord() {

        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {

        this.recordingRequested = new Column(ColumnType.BOOLEAN, "recordingRequested", Boolean.FALSE);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {

        return list;
    }

}
