package emc.userapp.data.tables.checklist;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

/**
 * Table of recorded check outcomes, one row per check point of an asset's check list, with
 * completion flags at check point, section and list level.
 */
public class AssetCheckList extends EmcTable {
    public Column groupId;
    public Column checkedDate;
    public Column assetNo;
    public Column checkListId;
    public Column sectionId;
    public Column checkId;
    public Column outcome;
    public Column remarks;
    public Column photoPath;
    public Column detailDone;
    public Column lineDone;
    public Column masterDone;

    /**
     * Create AssetCheckList table.
     */
    public AssetCheckList() {
        // The name passed here is the table's stored name, so renaming it points the class at a
        // different table.
        super("AssetCheckList");
    }

    /**
     * Columns are added in a different order from the one createColumns builds them in; this order
     * is the one handed to the base class.
     */
    @Override
    protected void addColumns(final List<Column> columns) {
        // These fields stay null until createColumns has run, so it must run before this method.
        columns.add(groupId);
        columns.add(checkedDate);
        columns.add(assetNo);
        columns.add(checkListId);
        columns.add(sectionId);
        columns.add(checkId);
        columns.add(outcome);
        columns.add(remarks);
        columns.add(photoPath);
        columns.add(detailDone);
        columns.add(lineDone);
        columns.add(masterDone);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    /**
     * The three done flags default to FALSE, so a new row counts as not completed until one is set
     * explicitly.
     */
    @Override
    public void createColumns() {
        /** Group identification. **/
        this.groupId = new Column(ColumnType.STRING, "groupId", null);

        /** Date of check list. **/
        this.checkedDate = new Column(ColumnType.DATE, "checkedDate", null);

        /** Asset number. **/
        this.assetNo = new Column(ColumnType.STRING, "assetNo", null);

        /** Check list id **/
        this.checkListId = new Column(ColumnType.STRING, "checkListId", null);

        /** Section id. **/
        this.sectionId = new Column(ColumnType.STRING, "sectionId", null);

        /** Id for a check point. **/
        this.checkId = new Column(ColumnType.STRING, "checkId", null);

        /** The outcome for the check point. **/
        this.outcome = new Column(ColumnType.STRING, "outcome", null);

        /** Indicates whether the check point has been completed or not. **/
        this.detailDone = new Column(ColumnType.BOOLEAN, "detailDone", Boolean.FALSE);

        /**
         * Indicates whether the check list section (`sectionId`) has been
         * completely done or not.
         **/
        this.lineDone = new Column(ColumnType.BOOLEAN, "lineDone", Boolean.FALSE);

        /**
         * Indicates whether the check list has been completely done or not.
         **/
        this.masterDone = new Column(ColumnType.BOOLEAN, "masterDone", Boolean.FALSE);

        /** Remarks for the check point. **/
        this.remarks = new Column(ColumnType.STRING, "remarks", null);

        /** The file path of the photo. **/
        this.photoPath = new Column(ColumnType.STRING, "photoPath", null);
    }

    @Override
    protected List<Column> finalizeColumns(final List<Column> columns) {
        return columns;
    }

}
