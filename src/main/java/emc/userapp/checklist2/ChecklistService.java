/*
 * Turns a checklist master into per-asset check rows and reports whether an asset's checklist is
 * open, completed today or pending. createChecklist queries the master's lines, then each line's
 * details, and saves one AssetCheckList row per detail under a shared group id, with an optional
 * photo row. getChecklistStatus looks for open rows first, then for a completion dated today.
 * checkRequiredChecklists runs getChecklistStatus for each of a trip's checklists of one required
 * type and stops at the first that is not completed today. A query that throws WrappedException
 * leaves its list null, which is handled like an empty result.
 */
package emc.userapp.checklist2;

import app.config.AppSettings;
import app.dialogs.Dialogs;
import app.emc.tables.AppParametersTable;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;

import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;

import emc.userapp.checklist.ChecklistScreen;
import emc.userapp.data.model.TripCheckList;
import emc.userapp.data.model.TripMaster;
import emc.userapp.data.tables.checklist.AssetCheckList;
import emc.userapp.data.tables.checklist.AssetCheckListPhoto;
import emc.userapp.data.tables.checklist.CheckListDetails;
import emc.userapp.data.tables.checklist.CheckListLines;
import emc.userapp.data.tables.checklist.CheckListMaster;
import emc.userapp.data.tables.checklist.CompletedCheckLists;

import java.util.Date;
import java.util.List;

public class ChecklistService {
    
    /**
     * Codes returned by getChecklistStatus; checkRequiredChecklists accepts only
     * STATUS_COMPLETED_TODAY.
     */
    public static int STATUS_OPEN = 0;
    public static int STATUS_COMPLETED_TODAY = 1;
    /**
     * Means there is neither an open row nor a completion row dated today.
     */
    public static int STATUS_PENDING = 2;
    
    /**
     * Writes one AssetCheckList row per check detail, all sharing one group id and timestamp.
     * Every exit path calls hideProgress to balance showProgress.
     */
    public static void createChecklist(String assetNo, CheckListMaster master, boolean showMessage, boolean masterMode) {
        DataUtils.showProgress();
        
        QueryBuilder builder = new QueryBuilder(StatementType.SELECT, CheckListLines.class);
        // Lines are matched to this master by its recordId, not by its checkListId.
        builder.addCondition(CheckListLines.class, "masterRecordId", ComparisonOperator.EQUALS, master.recordId.getValue());

        List<CheckListLines> list = null;
        try {
            list = AppBootstrap.getDatabase().query(builder, CheckListLines.class);
        }
        catch (WrappedException wx) {
        }

        // A null list comes from a failed query; both cases end with the same message and no rows
        // are written.
        if ((list == null) || list.isEmpty()) {
            DataUtils.hideProgress();
            Dialogs.showMessage("Checklist", "No checks found for the checklist.");
            return;
        }
        
        // The group id is the employee number plus the current milliseconds, for example
        // "host_1700000000000". Two calls within the same millisecond would share an id.
        String groupId =  AppSettings.getEmployeeNumber()+"_"+(System.currentTimeMillis());
        Date checkedDate = new Date();        
        // Set once any line yields details; lines with no details are passed over, so a master
        // whose lines all lack details saves nothing.
        boolean detailsFound = false;
        for (CheckListLines lines : list) {
            builder = new QueryBuilder(StatementType.SELECT, CheckListDetails.class);
            builder.addCondition(CheckListDetails.class, "linesRecordId", ComparisonOperator.EQUALS, lines.recordId.getValue());

            List<CheckListDetails> details = null;
            try {
                details = AppBootstrap.getDatabase().query(builder, CheckListDetails.class);
            }
            catch (WrappedException wx) {
            }            

            // A line with no details, or whose query failed, is skipped rather than ending the
            // whole run.
            if ((details == null) || details.isEmpty()) {
                continue;
            }
            
            detailsFound = true;
            for (CheckListDetails detail : details) {
                // Each row takes the checklist id from the master, the section from the line and
                // the check from the detail; for example, two lines with 3 and 4 details give 7
                // rows.
                AssetCheckList checked = new AssetCheckList();                            
                checked.groupId.setValue(groupId);
                checked.checkedDate.setValue(checkedDate);
                checked.assetNo.setValue(assetNo);                
                checked.checkListId.setValue(master.checkListId.getValue());
                checked.sectionId.setValue(lines.sectionId.getValue());
                checked.checkId.setValue(detail.checkId.getValue());

                try {
                    AppBootstrap.getDatabase().save(checked);
                }
                catch (QueryException qx) {
                    // Stops at the first failed save; rows saved earlier in this call are not
                    // removed here.
                    DataUtils.hideProgress();
                    Dialogs.showMessage("Checklist", "Failed to save the Asset Checklist Details. Please try again.");
                    return;
                }                    
            }
        }                
        
        //See if there is an photo parameter.
        AppParametersTable param = AppBootstrap.getParameter("Force Photo at Start of Checklist");
        // The parameter must exist, hold a non-null booleanValue and be true; the cast expects
        // that value to be a Boolean.
        if ((param != null) && (param.booleanValue.getValue() != null) && (Boolean) param.booleanValue.getValue()) {
            AssetCheckListPhoto masterImage = new AssetCheckListPhoto();
            masterImage.assetNo.setValue(assetNo);            
            masterImage.checkListId.setValue(master.checkListId.getValue());
            // The photo row carries the same groupId so it goes with this run's check rows; this
            // step runs before the detailsFound test.
            masterImage.groupId.setValue(groupId);
            
            try {
                // A failed photo save is ignored and the method carries on.
                AppBootstrap.getDatabase().save(masterImage);
            }
            catch (QueryException qx) {
            }
        }
        
        if (!detailsFound) {
            DataUtils.hideProgress();
            Dialogs.showMessage("Checklist", "No checks found for the checklist.");
            return;                
        }
        
        DataUtils.hideProgress();
        // With showMessage false the method returns silently once progress is hidden.
        if (showMessage) {
            Dialogs.showMessage("Checklist", "New Checklist Added.");
            // The screen opens only when showMessage is true, whatever masterMode is.
            new ChecklistScreen(masterMode);
        }        
    }    
    
    /**
     * Returns true when the trip has no checklists of requiredType, or when the query fails;
     * otherwise each one must be STATUS_COMPLETED_TODAY, and the first that is not shows a message
     * and returns false.
     */
    public static boolean checkRequiredChecklists(TripMaster trip, String requiredType) {
        QueryBuilder builder = new QueryBuilder(StatementType.SELECT, TripCheckList.class);
        // The join lets the filter on the master's requiredType apply to the trip's checklist
        // rows.
        builder.addJoinCondition(TripCheckList.class, "checkListId", CheckListMaster.class, "checkListId");
        builder.addCondition(TripCheckList.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.getValue());        
        builder.addCondition(CheckListMaster.class, "requiredType", ComparisonOperator.EQUALS, requiredType);

        List<TripCheckList> list = null;
        try {
            list = AppBootstrap.getDatabase().query(builder, TripCheckList.class);
        }
        catch (WrappedException wx) {
        }
        
        if ((list == null) || list.isEmpty()) {            
            return true;
        }
        
        for (TripCheckList tripList : list) {
            // The casts expect the asset number and checklist id to hold Strings.
            int state = getChecklistStatus((String) trip.assetNo.getValue(), (String) tripList.checkListId.getValue());
            if (state != STATUS_COMPLETED_TODAY) {
                Dialogs.showMessage("Route", "You have not completed the required checklists for asset "+(trip.assetNo.getValue())+" yet.");
                return false;
            }
        }
        
        return true;
    }

    /**
     * An open row takes precedence: any row with masterDone false returns STATUS_OPEN, even if a
     * completion exists for today.
     */
    public static int getChecklistStatus(String assetNo, String checkListId) {
        //See if there's an open list.        
        QueryBuilder builder = new QueryBuilder(StatementType.SELECT, AssetCheckList.class);
        builder.addCondition(AssetCheckList.class, "assetNo", ComparisonOperator.EQUALS, assetNo);        
        builder.addCondition(AssetCheckList.class, "checkListId", ComparisonOperator.EQUALS, checkListId);               
        builder.addCondition(AssetCheckList.class, "masterDone", ComparisonOperator.EQUALS, false);        

        List<AssetCheckList> list = null;
        try {
            list = AppBootstrap.getDatabase().query(builder, AssetCheckList.class);
        }
        catch (WrappedException wx) {
        }
        
        if ((list != null) && !list.isEmpty()) {
            //Found one.
            return STATUS_OPEN;
        }

        builder = new QueryBuilder(StatementType.SELECT, CompletedCheckLists.class);
        builder.addCondition(CompletedCheckLists.class, "assetNo", ComparisonOperator.EQUALS, assetNo);        
        builder.addCondition(CompletedCheckLists.class, "checkListId", ComparisonOperator.EQUALS, checkListId);               
        // Matched against today's date as formatted by DataUtils, so a completion recorded on an
        // earlier day leads to STATUS_PENDING.
        builder.addCondition(CompletedCheckLists.class, "checkedDate", ComparisonOperator.EQUALS, DataUtils.formatDate(new Date()));        
        
        List<CompletedCheckLists> completed = null;
        try {
            completed = AppBootstrap.getDatabase().query(builder, CompletedCheckLists.class);
        }
        catch (WrappedException wx) {
        }
        
        if ((completed != null) && !completed.isEmpty()) {
            //Found one.
            return STATUS_COMPLETED_TODAY;
        }
        
        // Also reached when both queries fail.
        return STATUS_PENDING;
    }
}
