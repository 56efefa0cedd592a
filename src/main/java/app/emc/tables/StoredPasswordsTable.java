/*
 * Defines the "EMCStoredPasswords" table with two string columns, userName and password, both
 * built with null as the third argument and placed after the base columns.
 */
package app.emc.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import java.util.List;

public class StoredPasswordsTable extends BaseTable {
    public Column userName;
    public Column password;

    public StoredPasswordsTable() {
        super("EMCStoredPasswords");
    }

    @Override
    protected void addColumns(List<Column> list) {
        list.add(userName);
        list.add(password);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        // The name "userName" is also used in EMCProperties; names only have to be unique within
        // one table, because each BaseTable keeps its own name map.
        userName = new Column(ColumnType.STRING, "userName", null);
        password = new Column(ColumnType.STRING, "password", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {
        return list;
    }
}
