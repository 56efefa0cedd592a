/*
 * Describes the "TripLines" table: per trip and line number, a customer, start and end date and
 * time pairs, signature and scrap file path strings, and a set of boolean progress flags.
 * createColumns must run before addColumns, which appends all nineteen fields in declaration
 * order; any field not created there is still null when appended. finalizeColumns returns the list
 * unchanged, and createRecord wraps this table in a new RecordPersister on each call.
 */
package emc.userapp.data.model;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.BaseTable;
import java.util.List;

/**
 * Trip line container.
 */

public class TripLines extends BaseTable
{
    // Column definitions.
    public Column tripId;
    public Column lineNumber;
    public Column customerId;
    public Column startDate;
    public Column startTime;
    public Column endDate;
    public Column endTime;
    public Column signatureName;
    public Column signatureFilePath;
    public Column scrapFilePath;
    public Column deliveryCompleted;
    public Column collectionCompleted;
    public Column surveyCompleted;
    public Column returnsCompleted;
    public Column started;
    public Column completed;
    public Column uploaded;
    public Column cancelled;
    public Column replacementCompleted;

    public TripLines()
    {
        super("TripLines");
    }



    @Override
    protected void addColumns(List<Column> columns) {
        columns.add(this.tripId);
        columns.add(this.lineNumber);
        columns.add(this.customerId);
        columns.add(this.startDate);
        columns.add(this.startTime);
        columns.add(this.endDate);
        columns.add(this.endTime);
        columns.add(this.signatureName);
        columns.add(this.signatureFilePath);
        columns.add(this.scrapFilePath);
        columns.add(this.deliveryCompleted);
        columns.add(this.collectionCompleted);
        columns.add(this.surveyCompleted);
        columns.add(this.returnsCompleted);
        columns.add(this.started);
        columns.add(this.completed);
        columns.add(this.uploaded);
        columns.add(this.cancelled);
        // replacementCompleted is appended last, matching its place at the end of createColumns; a
        // new column needs a line in both methods.
        columns.add(this.replacementCompleted);
    }

    @Override
    public RecordPersister createRecord() {
        // Create the record persister.
        return (new RecordPersister(this));
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> columns) {
        return columns;
    }

    @Override
    public void createColumns() {
        // Create the columns.
        this.tripId = new Column(ColumnType.STRING, "tripId", null);
        // lineNumber is DOUBLE here, as in TripScrap, but not in TripDetails, where it is INTEGER.
        this.lineNumber = new Column(ColumnType.DOUBLE, "lineNumber", null);
        this.customerId = new Column(ColumnType.STRING, "customerId", null);
        // Dates and times are held as separate DATE and TIME columns, so a full start or end
        // moment takes both halves read together.
        this.startDate = new Column(ColumnType.DATE, "startDate", null);
        this.startTime = new Column(ColumnType.TIME, "startTime", null);
        this.endDate = new Column(ColumnType.DATE, "endDate", null);
        this.endTime = new Column(ColumnType.TIME, "endTime", null);
        this.signatureName = new Column(ColumnType.STRING, "signatureName", null);
        this.signatureFilePath = new Column(ColumnType.STRING, "signatureFilePath", null);
        this.scrapFilePath = new Column(ColumnType.STRING, "scrapFilePath", null);
        // The nine flags from here down are all BOOLEAN and get Boolean.FALSE as their third
        // argument; they are the only columns in this table whose third argument is not null.
        this.deliveryCompleted = new Column(ColumnType.BOOLEAN, "deliveryCompleted", Boolean.FALSE);
        this.collectionCompleted = new Column(ColumnType.BOOLEAN, "collectionCompleted", Boolean.FALSE);
        this.surveyCompleted = new Column(ColumnType.BOOLEAN, "surveyCompleted", Boolean.FALSE);
        this.returnsCompleted = new Column(ColumnType.BOOLEAN, "returnsCompleted", Boolean.FALSE);
        this.started = new Column(ColumnType.BOOLEAN, "started", Boolean.FALSE);
        this.completed = new Column(ColumnType.BOOLEAN, "completed", Boolean.FALSE);
        this.uploaded = new Column(ColumnType.BOOLEAN, "uploaded", Boolean.FALSE);
        this.cancelled = new Column(ColumnType.BOOLEAN, "cancelled", Boolean.FALSE);
        this.replacementCompleted  = new Column(ColumnType.BOOLEAN, "replacementCompleted", Boolean.FALSE);
    }
}
