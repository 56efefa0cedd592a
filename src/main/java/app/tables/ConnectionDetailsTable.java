/*
 * Defines table EMCConnectionDetails as six STRING columns, all defaulting to null, named
 * WS_PROTOCALL, WS_HOST, WS_PORT, WS_NAME, WS_PATH and COMPANY_ID. createColumns builds the Column
 * objects and addColumns appends them in declaration order. createRecord returns a RecordPersister
 * bound to this table, and finalizeColumns passes the list through unchanged.
 */
package app.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;

import java.util.List;

public class ConnectionDetailsTable extends BaseTable {

    public Column protocol;
    public Column host;
    public Column port;
    public Column name;
    public Column path;
    public Column companyId;

    public ConnectionDetailsTable() {

        super("EMCConnectionDetails");
    }

    @Override
    protected void addColumns(List<Column> list) {

        // createColumns must have run first; otherwise these fields are still null and null
        // entries are appended.
        list.add(protocol);
        list.add(host);
        list.add(port);
        list.add(name);
        list.add(path);
        list.add(companyId);
    }

    @Override
    public RecordPersister createRecord() {

        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {

        protocol = new Column(ColumnType.STRING, "WS_PROTOCALL", null);
        host = new Column(ColumnType.STRING, "WS_HOST", null);
        port = new Column(ColumnType.STRING, "WS_PORT", null);
        name = new Column(ColumnType.STRING, "WS_NAME", null);
        path = new Column(ColumnType.STRING, "WS_PATH", null);
        companyId = new Column(ColumnType.STRING, "COMPANY_ID", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {

        return list;
    }

}
