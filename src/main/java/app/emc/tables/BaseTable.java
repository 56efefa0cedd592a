/*
 * Provides the shared column set and name lookup for table definitions. The constructor runs
 * initialize(), which builds the 14 recordID, version and created, modified, downloaded and
 * uploaded columns, then calls the subclass's createColumns(). It lists the base columns first and
 * the subclass columns after them through addColumns(), then indexes all of them by name. A
 * subclass must build each column in createColumns() and also list it in addColumns(), or
 * getColumn() and getColumns() will not return it.
 */
package app.emc.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseTable {
    private Map<String, Column> columnsByName;
    private List<Column> uniqueColumns;

    public Column recordId;
    public Column version;
    public Column createdBy;
    public Column createdDate;
    public Column createdTime;
    public Column modifiedBy;
    public Column modifiedDate;
    public Column modifiedTime;
    public Column downloadedBy;
    public Column downloadedDate;
    public Column downloadedTime;
    public Column uploadedBy;
    public Column uploadedDate;
    public Column uploadedTime;

    private final String tableName;

    /**
     * initialize() calls overridden methods from this constructor, so they run before the
     * subclass's own field initializers; a subclass column field given an initializer, even "=
     * null", would be reset after super() returns.
     */
    public BaseTable(String tableName) {
        this.tableName = tableName;
        initialize();
    }

    private void addBaseColumns(List<Column> list) {
        list.add(recordId);
        list.add(version);
        list.add(createdBy);
        list.add(createdDate);
        list.add(createdTime);
        list.add(modifiedBy);
        list.add(modifiedDate);
        list.add(modifiedTime);
        list.add(downloadedBy);
        list.add(downloadedDate);
        list.add(downloadedTime);
        list.add(uploadedBy);
        list.add(uploadedDate);
        list.add(uploadedTime);
    }

    // Builds the base and table-specific columns and indexes them by name in insertion order.
    private void initialize() {
        createBaseColumns();
        createColumns();

        List<Column> allColumns = new ArrayList<>();
        addBaseColumns(allColumns);
        addColumns(allColumns);

        columnsByName = new LinkedHashMap<>();
        // A later column with the same name replaces the earlier value but keeps the earlier
        // position in the LinkedHashMap, so duplicate names shorten getColumns().
        for (Column column : allColumns) {
            columnsByName.put(column.getName(), column);
        }

        // Subclasses shown return the empty list they are given, so getUniqueColumns() is empty for
        // them.
        uniqueColumns = finalizeColumns(new ArrayList<>());
    }

    private void createBaseColumns() {
        recordId = new Column(ColumnType.INTEGER, "recordID", null);
        version = new Column(ColumnType.INTEGER, "version", null);
        createdBy = new Column(ColumnType.STRING, "createdBy", null);
        createdDate = new Column(ColumnType.DATE, "createdDate", null);
        createdTime = new Column(ColumnType.TIME, "createdTime", null);
        modifiedBy = new Column(ColumnType.STRING, "modifiedBy", null);
        modifiedDate = new Column(ColumnType.DATE, "modifiedDate", null);
        modifiedTime = new Column(ColumnType.TIME, "modifiedTime", null);
        downloadedBy = new Column(ColumnType.STRING, "downloadedBy", null);
        downloadedDate = new Column(ColumnType.DATE, "downloadedDate", null);
        downloadedTime = new Column(ColumnType.TIME, "downloadedTime", null);
        uploadedBy = new Column(ColumnType.STRING, "uploadedBy", null);
        uploadedDate = new Column(ColumnType.DATE, "uploadedDate", null);
        uploadedTime = new Column(ColumnType.TIME, "uploadedTime", null);
    }

    public String getTableName() {
        return tableName;
    }

    public Column getColumn(String name) {
        // Returns null for an unknown name, and the match is case-sensitive: "recordId" does not
        // find the "recordID" column.
        return columnsByName.get(name);
    }

    /**
     * Each call builds a new list, so callers can change it without affecting the table; order is
     * base columns, then subclass columns.
     */
    public List<Column> getColumns() {
        return new ArrayList<>(columnsByName.values());
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller's changes are seen by later
     * callers.
     */
    public List<Column> getUniqueColumns() {
        return uniqueColumns;
    }

    public abstract void createColumns();
    protected abstract void addColumns(List<Column> list);
    protected abstract List<Column> finalizeColumns(List<Column> list);
    public abstract RecordPersister createRecord();
}
