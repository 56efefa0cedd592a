/*
 * Describes the "JobsEntity" table, the widest here at 24 columns, covering identifiers, status
 * text, numeric readings, date and time fields and travel answers. createColumns must assign every
 * field before addColumns runs, since addColumns only reads them, and the 24 add calls match the
 * field declarations one to one, so a new column needs a field, a constructor call in
 * createColumns and an add call. finalizeColumns returns the list unchanged and createRecord binds
 * a RecordPersister to this instance.
 */
package emc.userapp.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class Jobs extends EmcTable {

    public Column jobRecordId;
    public Column jobType;
    public Column jobNumber;
    public Column assetNo;
    public Column jobDescription;
    public Column jobStatus;
    public Column reasonCode;
    public Column jobDate;
    public Column startRead;
    public Column endRead;
    public Column startDate;
    public Column startTime;
    public Column endDate;
    public Column endTime;
    public Column employeeId;
    public Column uniqueIDKey;
    public Column jobMasterKey;
    public Column didYouTravelToJob;
    public Column didYouUseOtherJobTravelDetails;
    public Column dpDriveDate;
    public Column dpDriveTimeStart;
    public Column dpDriveTimeEnd;
    public Column jobPriority;
    public Column teamId;

    public Jobs() {
        super("JobsEntity");
    }

    @Override
    protected void addColumns(List<Column> cols) {
        // The order of these calls sets the order of the column list, as finalizeColumns does not
        // reorder it.
        cols.add(jobRecordId);
        cols.add(jobType);
        cols.add(jobNumber);
        cols.add(assetNo);
        cols.add(jobDescription);
        cols.add(jobStatus);
        cols.add(reasonCode);
        cols.add(jobDate);
        cols.add(startRead);
        cols.add(endRead);
        cols.add(startDate);
        cols.add(startTime);
        cols.add(endDate);
        cols.add(endTime);
        cols.add(employeeId);
        cols.add(uniqueIDKey);
        cols.add(jobMasterKey);
        cols.add(didYouTravelToJob);
        cols.add(didYouUseOtherJobTravelDetails);
        cols.add(dpDriveDate);
        cols.add(dpDriveTimeStart);
        cols.add(dpDriveTimeEnd);
        cols.add(jobPriority);
        cols.add(teamId);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        // jobRecordId is INTEGER here, while Attachments and Notes declare their jobRecordId
        // columns as DOUBLE.
        jobRecordId = new Column(ColumnType.INTEGER, "jobRecordId", 0);
        jobType = new Column(ColumnType.STRING, "jobType", null);
        jobNumber = new Column(ColumnType.STRING, "jobNumber", null);
        assetNo = new Column(ColumnType.STRING, "assetNo", null);
        jobDescription = new Column(ColumnType.STRING, "jobDescription", null);
        jobStatus = new Column(ColumnType.STRING, "jobStatus", null);
        reasonCode = new Column(ColumnType.STRING, "reasonCode", null);
        // jobDate, startDate and endDate use DATE and startTime and endTime use TIME, while the
        // dpDrive date and time columns below are plain STRING.
        jobDate = new Column(ColumnType.DATE, "jobDate", null);
        startRead = new Column(ColumnType.DOUBLE, "startRead", 0.0);
        endRead = new Column(ColumnType.DOUBLE, "endRead", 0.0);
        startDate = new Column(ColumnType.DATE, "startDate", null);
        startTime = new Column(ColumnType.TIME, "startTime", null);
        endDate = new Column(ColumnType.DATE, "endDate", null);
        endTime = new Column(ColumnType.TIME, "endTime", null);
        employeeId = new Column(ColumnType.STRING, "employeeId", null);
        // uniqueIDKey is a BOOLEAN column given false as its third argument.
        uniqueIDKey = new Column(ColumnType.BOOLEAN, "uniqueIDKey", false);
        jobMasterKey = new Column(ColumnType.STRING, "jobMasterKey", null);
        // These two STRING columns are the only ones in this table given non-null text, "Yes" and
        // "No", as their third argument.
        didYouTravelToJob = new Column(ColumnType.STRING, "didYouTravelToJob", "Yes");
        didYouUseOtherJobTravelDetails = new Column(ColumnType.STRING, "didYouUseOtherJobTravelDetails", "No");
        dpDriveDate = new Column(ColumnType.STRING, "dpDriveDate", null);
        dpDriveTimeStart = new Column(ColumnType.STRING, "dpDriveTimeStart", null);
        dpDriveTimeEnd = new Column(ColumnType.STRING, "dpDriveTimeEnd", null);
        jobPriority = new Column(ColumnType.STRING, "jobPriority", null);
        teamId = new Column(ColumnType.STRING, "teamId", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> cols) {
        return cols;
    }

}
