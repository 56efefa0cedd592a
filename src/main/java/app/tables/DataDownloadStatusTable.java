/*
 * Defines table EMCDataDownloadStatus with a string id and label, two integer counts and a date
 * column. createColumns builds the Column objects, then addColumns appends them in field order.
 * createRecord returns a RecordPersister bound to this table, and finalizeColumns returns the list
 * unchanged.
 */
package app.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;

import java.util.List;

public class DataDownloadStatusTable extends BaseTable {

    public Column statusId;
    public Column label;
    public Column totalCount;
    public Column downloadedCount;
    public Column lastDownloadDate;

    public DataDownloadStatusTable() {

        super("EMCDataDownloadStatus");
    }

    @Override
    protected void addColumns(List<Column> list) {

        list.add(this.statusId);
        list.add(this.label);
        list.add(this.totalCount);
        list.add(this.downloadedCount);
        list.add(this.lastDownloadDate);
    }

    @Override
    public RecordPersister createRecord() {

        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {

        // The Java field is called statusId, but the stored column name is id.
        this.statusId = new Column(ColumnType.STRING, "id", null);
        this.label = new Column(ColumnType.STRING, "label", null);
        // Both counts default to Integer 0 rather than null, so new rows start with zero counts.
        this.totalCount = new Column(ColumnType.INTEGER, "totalCount", Integer.valueOf(0));
        this.downloadedCount = new Column(ColumnType.INTEGER, "downloadedCount", Integer.valueOf(0));
        this.lastDownloadDate = new Column(ColumnType.DATE, "lastDownloadDate", null);

    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {

        return list;
    }

}
