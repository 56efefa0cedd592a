/*
 * Describes the "TripDetails" table: rows keyed by a trip id and an integer line number, with
 * columns for item references, serials, a scan flag, quantities and free-text notes. createColumns
 * builds every Column and addColumns then appends all twenty-three in declaration order, so both
 * methods must change together when a column is added or removed. A field skipped in createColumns
 * stays null and would be appended as null. finalizeColumns passes the list through untouched, and
 * createRecord wraps this table in a new RecordPersister.
 */
package emc.userapp.data.model;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;
import java.util.List;

/**
 * Trip details container.
 */

public class TripDetails extends BaseTable
{
    // Column definitions.
    public Column tripId;
    public Column lineNumber;
    public Column detailType;
    public Column referenceNumber;
    public Column itemId;
    public Column serialNumber;
    public Column lidSerialNumber;
    public Column palletId;
    public Column scannedOut;
    public Column emcRouteLineRecordId;
    public Column requiredQuantity;
    public Column scannedOutQuantity;
    public Column scannedShortQuantity;
    public Column shortageReason;
    public Column invoiceNo;
    public Column replacementSerial;
    public Column replacementLidSerial;
    public Column vinNumber;
    public Column repairOrder;
    public Column repairLine;
    public Column linkedSerial;
    public Column quantity;
    public Column notes;

    public TripDetails()
    {
        super("TripDetails");
    }


    /**
     * The order of these calls sets the order of the columns in the list passed in; it mirrors the
     * field declarations and the assignments in createColumns.
     */
    @Override
    protected void addColumns(List<Column> columns) {
        columns.add(this.tripId);
        columns.add(this.lineNumber);
        columns.add(this.detailType);
        columns.add(this.referenceNumber);
        columns.add(this.itemId);
        columns.add(this.serialNumber);
        columns.add(this.lidSerialNumber);
        columns.add(this.palletId);
        columns.add(this.scannedOut);
        columns.add(this.emcRouteLineRecordId);
        columns.add(this.requiredQuantity);
        columns.add(this.scannedOutQuantity);
        columns.add(this.scannedShortQuantity);
        columns.add(this.shortageReason);
        columns.add(this.invoiceNo);
        columns.add(this.replacementSerial);
        columns.add(this.replacementLidSerial);
        columns.add(this.vinNumber);
        columns.add(this.repairOrder);
        columns.add(this.repairLine);
        columns.add(this.linkedSerial);
        columns.add(this.quantity);
        columns.add(this.notes);
    }

    /**
     * Each call yields a new RecordPersister bound to this table instance, so callers do not share
     * one persister.
     */
    @Override
    public RecordPersister createRecord() {
        // Create the record persister.
        return (new RecordPersister(this));
    }

    /**
     * Returns the same list instance with no filtering or reordering, so the columns are exactly
     * those addColumns produced.
     */
    @Override
    protected List<Column> finalizeColumns(List<Column> columns) {
        return columns;
    }

    @Override
    public void createColumns() {
        // Create the columns.
        this.tripId = new Column(ColumnType.STRING, "tripId", null);
        // lineNumber is INTEGER here, whereas TripLines and TripScrap type their lineNumber as
        // DOUBLE.
        this.lineNumber = new Column(ColumnType.INTEGER, "lineNumber", null);
        this.detailType = new Column(ColumnType.STRING, "detailType", null);
        this.referenceNumber = new Column(ColumnType.STRING, "referenceNumber", null);
        this.itemId = new Column(ColumnType.STRING, "itemId", null);
        this.serialNumber = new Column(ColumnType.STRING, "serialNumber", null);
        this.lidSerialNumber = new Column(ColumnType.STRING, "lidSerialNumber", null);
        this.palletId = new Column(ColumnType.STRING, "palletId", null);
        // scannedOut is this table's only BOOLEAN column and the only one given Boolean.FALSE as
        // its third argument; every other column gets null.
        this.scannedOut = new Column(ColumnType.BOOLEAN, "scannedOut", Boolean.FALSE);
        this.emcRouteLineRecordId = new Column(ColumnType.INTEGER, "emcRouteLineRecordId", null);
        // The three scan quantities are DOUBLE, while quantity further down is INTEGER, so
        // arithmetic that mixes them needs a conversion between the two types.
        this.requiredQuantity = new Column(ColumnType.DOUBLE, "requiredQuantity", null);
        this.scannedOutQuantity = new Column(ColumnType.DOUBLE, "scannedOutQuantity", null);
        this.scannedShortQuantity = new Column(ColumnType.DOUBLE, "scannedShortQuantity", null);
        this.shortageReason = new Column(ColumnType.STRING, "shortageReason", null);
        this.invoiceNo = new Column(ColumnType.STRING, "invoiceNo", null);
        this.replacementSerial = new Column(ColumnType.STRING, "replacementSerial", null);
        this.replacementLidSerial = new Column(ColumnType.STRING, "replacementLidSerial", null);
        this.vinNumber = new Column(ColumnType.STRING, "vinNumber", null);
        this.repairOrder = new Column(ColumnType.STRING, "repairOrder", null);
        this.repairLine = new Column(ColumnType.STRING, "repairLine", null);
        this.linkedSerial = new Column(ColumnType.STRING, "linkedSerial", null);
        this.quantity = new Column(ColumnType.INTEGER, "quantity", null);
        this.notes = new Column(ColumnType.STRING, "notes", null);
    }
}
