/*
 * Models the two-column "NotesEntity" table, a DOUBLE jobRecordId and a STRING note; createColumns
 * assigns both fields and addColumns appends them in that order.
 */
package emc.userapp.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class Notes extends EmcTable {

    public Column jobRecordId;
    public Column note;

    public Notes() {
        super("NotesEntity");
    }

    @Override
    protected void addColumns(List<Column> cols) {
        cols.add(jobRecordId);
        cols.add(note);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        // The third argument is the int 0, boxed as an Integer, like the jobRecordId column in
        // Attachments.
        jobRecordId = new Column(ColumnType.DOUBLE, "jobRecordId", 0);
        note = new Column(ColumnType.STRING, "note", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> cols) {
        return cols;
    }

}
