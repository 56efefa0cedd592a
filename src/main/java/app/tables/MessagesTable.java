/*
 * Defines table EMCMessages with an INTEGER messageType defaulting to 0 and two STRING columns,
 * messageKey and message, defaulting to null. createColumns creates them and addColumns appends
 * them in that order. createRecord returns a RecordPersister bound to this table, and
 * finalizeColumns leaves the list as it is.
 */
package app.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;

import java.util.List;

public class MessagesTable extends BaseTable {

    public Column messageType;
    public Column messageKey;
    public Column message;

    public MessagesTable() {

        super("EMCMessages");
    }

    @Override
    protected void addColumns(List<Column> list) {

        list.add(this.messageType);
        list.add(this.messageKey);
        list.add(this.message);
    }

    @Override
    public RecordPersister createRecord() {

        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {

        this.messageType = new Column(ColumnType.INTEGER, "messageType", Integer.valueOf(0));
        this.messageKey = new Column(ColumnType.STRING, "messageKey", null);
        this.message = new Column(ColumnType.STRING, "message", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {

        return list;
    }

}
