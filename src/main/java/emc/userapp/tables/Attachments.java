/*
 * Declares the "AttachmentsEntity" table with five columns mixing double, string and boolean
 * types. createColumns must run before addColumns, because addColumns only reads the fields it
 * fills, and createRecord ties a new RecordPersister to this instance.
 */
package emc.userapp.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class Attachments extends EmcTable {

    public Column jobRecordId;
    public Column attachmentFilePath;
    public Column type;
    public Column uploaded;
    public Column tripId;

    public Attachments() {
        super("AttachmentsEntity");
    }

    @Override
    protected void addColumns(List<Column> cols) {
        cols.add(jobRecordId);
        cols.add(attachmentFilePath);
        cols.add(type);
        cols.add(uploaded);
        cols.add(tripId);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        // The third argument is the int literal 0, which Java boxes as an Integer, not the 0.0
        // Double that the DOUBLE columns in Assets receive.
        jobRecordId = new Column(ColumnType.DOUBLE, "jobRecordId", 0);
        attachmentFilePath = new Column(ColumnType.STRING, "attachmentFilePath", null);
        type = new Column(ColumnType.STRING, "type", null);
        uploaded = new Column(ColumnType.BOOLEAN, "uploaded", false);
        tripId = new Column(ColumnType.STRING, "tripId", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> cols) {
        return cols;
    }

}
