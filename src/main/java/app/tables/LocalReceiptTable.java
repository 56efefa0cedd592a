/*
 * Defines table LocalReceipt with thirteen columns: seven strings, four dates, a DOUBLE quantity
 * and a BOOLEAN uploaded flag. createColumns creates each Column, and addColumns appends them in
 * an order that differs from the order the fields are declared in. createRecord returns a
 * RecordPersister bound to this table, and finalizeColumns passes the list through.
 */
package app.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;

import java.util.List;

public class LocalReceiptTable extends BaseTable {

    public Column transactionId;
    public Column objectId;
    public Column uploaded;
    public Column lastSyncDate;
    public Column userName;
    public Column cancellationDate;
    public Column expiryDate;
    public Column internalId;
    public Column orderData;
    public Column purchaseDate;
    public Column quantity;
    public Column sku;
    public Column storeCode;

    public LocalReceiptTable() {

        super("LocalReceipt");
    }

    @Override
    protected void addColumns(List<Column> list) {

        // The list starts with userName and ends with the four fields declared first
        // (transactionId, objectId, uploaded, lastSyncDate), so column positions follow this
        // order, not the field declarations.
        list.add(this.userName);
        list.add(this.cancellationDate);
        list.add(this.expiryDate);
        list.add(this.internalId);
        list.add(this.orderData);
        list.add(this.purchaseDate);
        list.add(this.quantity);
        list.add(this.sku);
        list.add(this.storeCode);
        list.add(this.transactionId);
        list.add(this.objectId);
        list.add(this.uploaded);
        list.add(this.lastSyncDate);
    }

    @Override
    public RecordPersister createRecord() {

        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {

        this.userName = new Column(ColumnType.STRING, "userName", null);
        this.cancellationDate = new Column(ColumnType.DATE, "cancellationDate", null);
        this.expiryDate = new Column(ColumnType.DATE, "expiryDate", null);
        this.internalId = new Column(ColumnType.STRING, "internalId", null);
        this.orderData = new Column(ColumnType.STRING, "orderData", null);
        this.purchaseDate = new Column(ColumnType.DATE, "purchaseDate", null);
        // The default is an Integer 0 while the type is DOUBLE, so getValue on a fresh record
        // yields an Integer, not a Double.
        this.quantity = new Column(ColumnType.DOUBLE, "quantity", Integer.valueOf(0));
        this.sku = new Column(ColumnType.STRING, "sku", null);
        this.storeCode = new Column(ColumnType.STRING, "storeCode", null);
        this.transactionId = new Column(ColumnType.STRING, "transactionId", null);
        this.objectId = new Column(ColumnType.STRING, "objectId", null);
        // uploaded starts as Boolean.FALSE, and its BOOLEAN type maps to the SQL type INTEGER in
        // ColumnType.
        this.uploaded = new Column(ColumnType.BOOLEAN, "uploaded", Boolean.FALSE);
        this.lastSyncDate = new Column(ColumnType.DATE, "lastSyncDate", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {

        return list;
    }

}
