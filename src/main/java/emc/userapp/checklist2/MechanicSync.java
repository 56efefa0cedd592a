/*
 * Synchronises the local store with a remote service. uploadData pushes local changes and stops at
 * the first step that returns false: completed trip lines and trips, geofence events, the
 * uploadLocations step, finished checklists, pending machine-hour logs, new preventative jobs and
 * completed jobs. Each upload builds a map, serialises it through Result as the "payload"
 * parameter and treats a result code of 1 with a non-empty result list as success. After that it
 * stores server ids, marks rows uploaded or deletes them, so the next run skips them. downloadData
 * fetches assets, checklist definitions, teams and parameters and reconciles the local tables with
 * them. canLogOut refuses logout while a route or checklist is open.
 */
package emc.userapp.checklist2;

import com.codename1.processing.Result;

import emc.userapp.tables.AssetTeams;
import emc.userapp.tables.Assets;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Customers;
import emc.userapp.tables.Items;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.MachineHours;
import emc.userapp.tables.Notes;
import emc.userapp.tables.Parameters;
import emc.userapp.data.tables.checklist.AssetCheckList;
import emc.userapp.data.tables.checklist.AssetCheckListPhoto;
import emc.userapp.data.tables.checklist.CheckListDetails;
import emc.userapp.data.tables.checklist.CheckListLines;
import emc.userapp.data.tables.checklist.CheckListMaster;
import emc.userapp.data.tables.checklist.CheckListOutcomes;
import emc.userapp.data.tables.checklist.CheckListUtilization;
import emc.userapp.data.tables.survey.SurveyResponse;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.model.TripMaster;
import emc.userapp.data.model.TripScrap;

import app.config.AppSettings;
import app.session.AppBootstrap;
import app.geofence.GeofencingLogTable;
import app.soap.SoapRequest;
import app.store.DataStore;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import app.tables.DataDownloadStatusTable;
import app.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends DataStore, so queryList, queryFirst, queryRows, saveEntity, deleteEntity, executeUpdate,
 * findDownloadStatus and updateDownloadStatus are called unqualified on this store. Several steps
 * instead go through AppBootstrap.getDatabase() for the same kind of query.
 */
public class MechanicSync extends DataStore {

    public MechanicSync() throws WrappedException {
        // Passes a fixed store name to DataStore; a WrappedException from the base constructor
        // propagates to whoever creates this object.
        super("EMCUser");
    }

    /**
     * Adds an "attachments" list of {attachmentFilePath, type} maps, one per entity in input
     * order. On a null or empty list the key is left out of map entirely rather than written as an
     * empty list. Reads the raw .value fields, so values go into the payload exactly as stored.
     */
    private void addAttachments(List<Attachments> list, Map<String, Object> map) {
        if (list != null && !list.isEmpty()) {
            List<Map<String, Object>> listAttachments = new ArrayList<>();
            for (Attachments attachments : list) {
                Map<String, Object> mapAttach = new HashMap<>();
                mapAttach.put("attachmentFilePath", attachments.attachmentFilePath.value);
                mapAttach.put("type", attachments.type.value);
                listAttachments.add(mapAttach);
            }
            map.put("attachments", listAttachments);
        }
    }

    /**
     * Copies one machine-hours row into a nested "assetLog" map, renaming start and end to
     * startRead and endRead. Unlike addJob it does no date or time formatting, so the stored
     * values are serialised as they are. uploadData calls it once per pending log and sends each
     * map as its own request.
     */
    private void addAssetLog(MachineHours machineHours, Map<String, Object> map) {
        Map<String, Object> assetLog = new HashMap<>();
        assetLog.put("assetNo", machineHours.assetNo.value);
        assetLog.put("startRead", machineHours.start.value);
        assetLog.put("startDate", machineHours.startDate.value);
        assetLog.put("startTime", machineHours.startTime.value);
        assetLog.put("endRead", machineHours.end.value);
        assetLog.put("endDate", machineHours.endDate.value);
        assetLog.put("endTime", machineHours.endTime.value);

        map.put("assetLog", assetLog);
    }

    /**
     * Builds the nested "job" map in one of two shapes. With completed false it sends only asset,
     * description, type and uniqueIDKey, plus fixed placeholder values; the server answers with an
     * emcRecordId that uploadData stores. With completed true it sends the full record, formatting
     * dates and times through DataUtils. A null date or time becomes "", and readings become text
     * through String.valueOf.
     */
    private void addJob(Jobs job, Map<String, Object> map, boolean completed) {
        Map<String, Object> jobMap = new HashMap<>();
        if (!completed) {
            jobMap.put("assetNo", job.assetNo.value);
            jobMap.put("jobDescription", job.jobDescription.value);
            jobMap.put("jobType", job.jobType.value);
            // A job sent with completed false always carries readings of "0.0", jobRecordId 0 and
            // travelBuddy false, whatever the stored row holds.
            jobMap.put("startRead", "0.0");
            jobMap.put("endRead", "0.0");
            jobMap.put("travelBuddy", false);
            jobMap.put("jobRecordId", 0);
            jobMap.put("uniqueIDKey", job.uniqueIDKey.value);
        } else {
            jobMap.put("assetNo", job.assetNo.value);
            jobMap.put("jobDescription", job.jobDescription.value);
            jobMap.put("jobType", job.jobType.value);
            jobMap.put("jobRecordId", job.jobRecordId.value);
            jobMap.put("jobNumber", job.jobNumber.value);
            jobMap.put("jobStatus", job.jobStatus.value);
            jobMap.put("reasonCode", job.reasonCode.value);
            // Each date field is cast to Date before formatting, so a non-null value of any other
            // type throws ClassCastException here.
            jobMap.put("jobDate", job.jobDate.value == null ? "" : DataUtils.formatDate((Date) job.jobDate.value));
            // String.valueOf turns a null reading into the text "null" rather than "".
            jobMap.put("startRead", String.valueOf(job.startRead.value));
            jobMap.put("endRead", String.valueOf(job.endRead.value));
            jobMap.put("startDate", job.startDate.value == null ? "" : DataUtils.formatDate((Date) job.startDate.value));
            jobMap.put("startTime", job.startTime.value == null ? "" : DataUtils.formatTime((Date) job.startTime.value));
            jobMap.put("endDate", job.endDate.value == null ? "" : DataUtils.formatDate((Date) job.endDate.value));
            jobMap.put("endTime", job.endTime.value == null ? "" : DataUtils.formatTime((Date) job.endTime.value));
            jobMap.put("employeeId", job.employeeId.value);
            jobMap.put("uniqueIDKey", job.uniqueIDKey.value);
            jobMap.put("travelBuddy", false);
            jobMap.put("didYouTravelToJob", job.didYouTravelToJob.value);
            jobMap.put("didYouUseOtherJobTravelDetails", job.didYouUseOtherJobTravelDetails.value);
        }

        map.put("job", jobMap);
    }

    /**
     * Adds a "notes" list with one {note} map per entity. As with attachments, the key is omitted
     * when the list is null or empty.
     */
    private void addNotes(List<Notes> list, Map<String, Object> map) {
        if (list != null && !list.isEmpty()) {
            List<Map<String, Object>> listNotes = new ArrayList<>();
            for (Notes notes : list) {
                Map<String, Object> mapNotes = new HashMap<>();
                mapNotes.put("note", notes.note.value);
                listNotes.add(mapNotes);
            }
            map.put("notes", listNotes);
        }
    }

    /**
     * Looks up trip details for one trip line by trying three keys in turn: palletId, then
     * lidSerialNumber, then serialNumber. Every stage filters on tripId, lineNumber and
     * detailType, and the main queries also filter on invoice state. The pallet stage returns
     * every match, the lid stage returns at most one row, and the serial stage returns every
     * match. Query errors are swallowed and count as no rows. The result is null when nothing
     * matches, never an empty list.
     */
    public static List<TripDetails> findTripDetails(TripLines tripLine, String serial, String detailType, boolean invoiced) {
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, detailType);
        qb.addCondition(TripDetails.class, "palletId", ComparisonOperator.EQUALS, serial);

        // "NO" in invoiceNo marks a row as not invoiced. invoiced=true keeps rows that pass the
        // NOT comparison with "NO"; false keeps rows whose invoiceNo equals "NO".
        if (invoiced) {
            qb.addCondition(TripDetails.class, "invoiceNo", ComparisonOperator.NOT, "NO");
        } else {
            qb.addCondition(TripDetails.class, "invoiceNo", ComparisonOperator.EQUALS, "NO");
        }

        List<TripDetails> items = null;
        try {
            items = AppBootstrap.getDatabase().queryList(qb, TripDetails.class);
        } catch (WrappedException ex) {
            // ignore exception
        }

        // A swallowed query error leaves items null, so it is replaced with an empty list before
        // the Transfers results are appended.
        if (items == null) {
            items = new ArrayList<>();
        }

        // A Deliveries lookup also merges in Transfers rows with the same palletId. This extra
        // query has no invoiceNo condition, so it matches Transfers rows whatever their invoice
        // state.
        if (detailType.equals("Deliveries")) {
            qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
            qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
            qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
            qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Transfers");
            qb.addCondition(TripDetails.class, "palletId", ComparisonOperator.EQUALS, serial);

            List<TripDetails> detailTransfer = null;
            try {
                detailTransfer = AppBootstrap.getDatabase().queryList(qb, TripDetails.class);
            } catch (WrappedException ex) {
                // ignore exception
            }

            if (detailTransfer != null && !detailTransfer.isEmpty()) {
                items.addAll(detailTransfer);
            }
        }

        // Any pallet match, from either query, ends the search; the lid and serial stages only run
        // when no row carries this value as a pallet id.
        if (!items.isEmpty()) {
            return items;
        }

        // Starts a fresh list; line holds the single lid-serial match found by queryFirst.
        items = new ArrayList<>();
        TripDetails line = null;

        qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, detailType);
        qb.addCondition(TripDetails.class, "lidSerialNumber", ComparisonOperator.EQUALS, serial);

        if (invoiced) {
            qb.addCondition(TripDetails.class, "invoiceNo", ComparisonOperator.NOT, "NO");
        } else {
            qb.addCondition(TripDetails.class, "invoiceNo", ComparisonOperator.EQUALS, "NO");
        }

        try {
            line = AppBootstrap.getDatabase().queryFirst(qb, TripDetails.class);
        } catch (WrappedException ex) {
            // ignore exception
        }

        // For Deliveries with no lid-serial match, a Transfers row with the same lid serial is
        // tried, again without an invoice filter.
        if (detailType.equals("Deliveries") && line == null) {
            qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
            qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
            qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
            qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Transfers");
            qb.addCondition(TripDetails.class, "lidSerialNumber", ComparisonOperator.EQUALS, serial);

            try {
                line = AppBootstrap.getDatabase().queryFirst(qb, TripDetails.class);
            } catch (WrappedException ex) {
                // ignore exception
            }
        }

        // A lid-serial hit returns a one-element list, even though queryFirst may have skipped
        // further matching rows.
        if (line != null) {
            items.add(line);
            return items;
        }

        // Last stage: every row whose serialNumber equals the value, under the same trip, line,
        // type and invoice filters as before.
        qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, detailType);
        qb.addCondition(TripDetails.class, "serialNumber", ComparisonOperator.EQUALS, serial);

        if (invoiced) {
            qb.addCondition(TripDetails.class, "invoiceNo", ComparisonOperator.NOT, "NO");
        } else {
            qb.addCondition(TripDetails.class, "invoiceNo", ComparisonOperator.EQUALS, "NO");
        }

        List<TripDetails> detailSerials = null;
        try {
            detailSerials = AppBootstrap.getDatabase().queryList(qb, TripDetails.class);
        } catch (WrappedException ex) {
            // ignore exception
        }

        if (detailSerials != null && !detailSerials.isEmpty()) {
            items.addAll(detailSerials);
        }

        // line is null on every path that reaches here, so in practice this runs for every
        // Deliveries lookup and adds Transfers rows matched by serialNumber without an invoice
        // filter.
        if (detailType.equals("Deliveries") && line == null) {
            qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
            qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
            qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
            qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Transfers");
            qb.addCondition(TripDetails.class, "serialNumber", ComparisonOperator.EQUALS, serial);

            List<TripDetails> detailTransfer = null;
            try {
                detailTransfer = AppBootstrap.getDatabase().queryList(qb, TripDetails.class);
            } catch (WrappedException ex) {
                // ignore exception
            }

            if (detailTransfer != null && !detailTransfer.isEmpty()) {
                items.addAll(detailTransfer);
            }
        }

        if (line != null) {
            items.add(line);
        }

        if (!items.isEmpty()) {
            return items;
        }

        // Callers must check for null, since no stage matched.
        return null;
    }

    /**
     * Same three-stage search as findTripDetails (palletId, then lidSerialNumber as a single row,
     * then serialNumber) but with no invoiceNo filter and no merging of Transfers rows for
     * Deliveries. Query errors count as no rows, and the result is null rather than an empty list
     * when nothing matches.
     */
    public static List<TripDetails> findTripDetailsBasic(TripLines tripLine, String serial, String detailType) {
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, detailType);
        qb.addCondition(TripDetails.class, "palletId", ComparisonOperator.EQUALS, serial);

        List<TripDetails> items = null;
        try {
            items = AppBootstrap.getDatabase().queryList(qb, TripDetails.class);
        } catch (WrappedException ex) {
            // ignore exception
        }
        if (items == null) {
            items = new ArrayList<>();
        }

        // A pallet match ends the search, so a value that is both a pallet id and a serial only
        // returns the pallet rows.
        if (!items.isEmpty()) {
            return items;
        }

        items = new ArrayList<>();
        TripDetails line = null;

        qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, detailType);
        qb.addCondition(TripDetails.class, "lidSerialNumber", ComparisonOperator.EQUALS, serial);

        try {
            line = AppBootstrap.getDatabase().queryFirst(qb, TripDetails.class);
        } catch (WrappedException ex) {
            // ignore exception
        }

        // A lid-serial match returns just that one row.
        if (line != null) {
            items.add(line);
            return items;
        }

        qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, detailType);
        qb.addCondition(TripDetails.class, "serialNumber", ComparisonOperator.EQUALS, serial);

        List<TripDetails> detailSerials = null;
        try {
            detailSerials = AppBootstrap.getDatabase().queryList(qb, TripDetails.class);
        } catch (WrappedException ex) {
            // ignore exception
        }

        if (detailSerials != null && !detailSerials.isEmpty()) {
            items.addAll(detailSerials);
        }

        if (line != null) {
            items.add(line);
        }

        if (!items.isEmpty()) {
            return items;
        }

        return null;
    }

    /**
     * Uploads finished checklist answers, that is every AssetCheckList row with masterDone true.
     * Rows are grouped by checkListId and each group is sent as one uploadCheckList request. The
     * response may carry record ids for the group photo and, keyed by checkId, for each row photo.
     * The matching files are uploaded to "Fixed Asset Maintenance" as "<id>_Check_Photo", each
     * sent row is deleted locally, and a checkListUploaded acknowledgement follows. A failed
     * request returns false and leaves the groups not yet processed for the next run.
     */
    private boolean uploadCheckLists() {
        boolean success = true;
        try {
            QueryBuilder qb = new QueryBuilder(StatementType.SELECT, AssetCheckList.class);
            qb.addCondition(AssetCheckList.class, "masterDone", ComparisonOperator.EQUALS, true);

            List<AssetCheckList> checks = AppBootstrap.getDatabase().queryList(qb, AssetCheckList.class);
            // A null list means there is nothing to send, which counts as success.
            if (checks == null) {
                return true;
            }

            // All three maps are keyed by checkListId: the JSON rows to send, the single group
            // photo if any, and the entities to delete once the group is accepted.
            Map<String, List<Map<String, Object>>> checksMap = new HashMap<>();
            Map<String, AssetCheckListPhoto> photoMap = new HashMap<>();
            Map<String, List<AssetCheckList>> recordMap = new HashMap<>();

            for (AssetCheckList check : checks) {
                List<Map<String, Object>> existing = checksMap.get((String) check.checkListId.get());
                if (existing == null) {
                    existing = new ArrayList<>();
                    checksMap.put((String) check.checkListId.get(), existing);

                    // The photo lookup runs only when a checkListId is first seen, using the asset
                    // and group of that first row. Later rows with the same checklist id but
                    // another asset or group share that one lookup.
                    qb = new QueryBuilder(StatementType.SELECT, AssetCheckListPhoto.class);
                    qb.addCondition(AssetCheckListPhoto.class, "assetNo", ComparisonOperator.EQUALS, check.assetNo.get());
                    qb.addCondition(AssetCheckListPhoto.class, "checkListId", ComparisonOperator.EQUALS, check.checkListId.get());
                    qb.addCondition(AssetCheckListPhoto.class, "groupId", ComparisonOperator.EQUALS, check.groupId.get());

                    AssetCheckListPhoto photo = AppBootstrap.getDatabase().queryFirst(qb, AssetCheckListPhoto.class);

                    if (photo != null) {
                        photoMap.put((String) check.checkListId.get(), photo);
                    }
                }

                List<AssetCheckList> existingRecord = recordMap.get((String) check.checkListId.get());
                if (existingRecord == null) {
                    existingRecord = new ArrayList<>();
                    recordMap.put((String) check.checkListId.get(), existingRecord);
                }

                // Each row carries the employee number as the operator. createAttachment tells the
                // server to return a record id for this check, keyed by checkId, so the file can
                // be uploaded to it.
                Map<String, Object> rowMap = new HashMap<>();
                rowMap.put("group", check.groupId.get());
                rowMap.put("operator", AppSettings.getEmployeeNumber());
                // checkedDate is cast to Date and formatted by DataUtils; a non-Date value throws
                // ClassCastException.
                rowMap.put("checkDate", DataUtils.formatDate((Date) check.checkedDate.get()));
                rowMap.put("asset", check.assetNo.get());
                rowMap.put("checkListId", check.checkListId.get());
                rowMap.put("sectionId", check.sectionId.get());
                rowMap.put("checkId", check.checkId.get());
                rowMap.put("outcome", check.outcome.get());
                // Blank remarks are sent as "" rather than null.
                rowMap.put("remarks", DataUtils.isBlank((String) check.remarks.get()) ? "" : check.remarks.get());
                rowMap.put("recId", check.recordId.get());
                rowMap.put("createAttachment", !DataUtils.isBlank((String) check.photoPath.get()));

                existing.add(rowMap);
                existingRecord.add(check);
            }

            // Groups come out of a HashMap, so the order in which checklists are uploaded is not
            // defined.
            for (Map.Entry<String, List<Map<String, Object>>> entry : checksMap.entrySet()) {
                List<Map<String, Object>> rows = entry.getValue();
                AssetCheckListPhoto photo = photoMap.get(entry.getKey());

                Map<String, Object> payloadMap = new HashMap<>();
                payloadMap.put("checks", rows);

                // The "photo" key is present only when a group photo exists; otherwise it is left
                // out, not sent as false.
                if (photo != null) {
                    payloadMap.put("photo", true);
                }

                String json = Result.fromContent(payloadMap).toString();

                Map<String, Object> params = new HashMap<>();
                params.put("payload", json);
                SoapRequest request = SoapRequest.create(true);
                // A result code other than 1 ends the whole upload with false. Groups handled
                // earlier in this loop have already been deleted locally, so only the current and
                // later groups are retried.
                List<Map<String, Object>> results = request.requestWithFlag("uploadCheckList", true, params);
                if (request.getResultCode() != 1) {
                    return false;
                }

                if (results == null || results.isEmpty()) {
                    return false;
                }

                // Only the first result map is read; any further maps in the response are ignored.
                Map<String, Object> result = results.get(0);
                if (result != null) {
                    if (result.containsKey("photo")) {
                        // JSON numbers arrive as Double, so the id is cast and truncated to long.
                        // For example 4521.0 gives the file name "4521_Check_Photo".
                        Long recId = ((Double) result.get("photo")).longValue();
                        if (!request.uploadFile((String) photo.photoPath.get(), "Fixed Asset Maintenance", recId + "_Check_Photo")) {
                            success = false;
                        }
                    }

                    // Row photos are sent, and rows deleted, only while no photo upload has
                    // failed; a failed group photo leaves all rows of the group in place.
                    if (success) {
                        List<AssetCheckList> list = recordMap.get(entry.getKey());
                        if (list != null) {
                            for (AssetCheckList check : list) {
                                if (!DataUtils.isBlank((String) check.photoPath.get())) {
                                    // The server returns a record id keyed by checkId only for
                                    // rows sent with createAttachment true, so rows with a photo
                                    // but no such key are deleted without their file.
                                    if (result.containsKey((String) check.checkId.get())) {
                                        Long recId = ((Double) result.get(check.checkId.get())).longValue();
                                        if (!request.uploadFile((String) check.photoPath.get(), "Fixed Asset Maintenance", recId + "_Check_Photo")) {
                                            success = false;
                                            break;
                                        }
                                    }
                                }
                                // Each row is deleted after its photo is handled, including rows
                                // with no photo. A failed row photo breaks out before that row is
                                // deleted, so it and the rows after it stay for the next run.
                                AppBootstrap.getDatabase().deleteEntity(check);
                            }
                        }

                        if (success) {
                            // The server's status value is sent back as recId in the
                            // checkListUploaded acknowledgement, whose response is not checked.
                            String status = (String) result.get("status");
                            if (status != null) {
                                Map<String, Object> ackParams = new HashMap<>();
                                ackParams.put("recId", status);
                                SoapRequest ackRequest = SoapRequest.create(true);
                                ackRequest.requestWithFlag("checkListUploaded", true, ackParams);
                            }
                        }
                    }
                }
            }
        } catch (WrappedException | QueryException ex) {
            // ignore exception
        }
        return success;
    }

    /**
     * Sends the line's Collections rows that have no reference number yet, together with the
     * trip's "APP" items, in one uploadExtraParts request. Each returned {rid, ref} pair writes
     * ref back into the TripDetails row whose recordID equals rid, so those rows leave this query
     * on the next run. Returns true when there is nothing to send; returns false only when the
     * request fails or gives no usable result.
     */
    private boolean uploadTrip(TripLines tripLine) {
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Collections");
        // The EQUALS null condition selects rows that never received a reference; saving the
        // returned ref below is what stops them being resent.
        qb.addCondition(TripDetails.class, "referenceNumber", ComparisonOperator.EQUALS, null);
        // The selection order fixes the row array positions read below: 0 detailType, 1
        // referenceNumber, 2 itemId, 3 serialNumber, through 14 recordID.
        qb.addSelection(TripDetails.class, "detailType");
        qb.addSelection(TripDetails.class, "referenceNumber");
        qb.addSelection(TripDetails.class, "itemId");
        qb.addSelection(TripDetails.class, "serialNumber");
        qb.addSelection(TripDetails.class, "scannedOut");
        qb.addSelection(TripDetails.class, "scannedOutQuantity");
        qb.addSelection(TripDetails.class, "scannedShortQuantity");
        qb.addSelection(TripDetails.class, "shortageReason");
        qb.addSelection(TripDetails.class, "linkedSerial");
        qb.addSelection(TripDetails.class, "vinNumber");
        qb.addSelection(TripDetails.class, "repairOrder");
        qb.addSelection(TripDetails.class, "repairLine");
        qb.addSelection(TripDetails.class, "quantity");
        qb.addSelection(TripDetails.class, "notes");
        qb.addSelection(TripDetails.class, "recordID");

        List<Object[]> rows = null;
        try {
            rows = AppBootstrap.getDatabase().queryRows(qb);
        } catch (WrappedException ex) {
            // ignore exception
        }

        if (rows != null && !rows.isEmpty()) {
            List<Map<String, Object>> newData = new ArrayList<>();

            for (Object[] row : rows) {
                // Rows without an itemId are skipped and never sent.
                if (row[2] == null) {
                    continue;
                }

                row[0] = "Collections";

                Map<String, Object> rowMap = new HashMap<>();
                // The short keys map to positions, e.g. "del" carries scannedOutQuantity (row[5])
                // and "sho" scannedShortQuantity (row[6]); "rid" is the local recordID that the
                // server echoes back.
                rowMap.put("typ", row[0]);
                rowMap.put("ref", row[1]);
                rowMap.put("itm", row[2]);
                rowMap.put("ser", row[3]);
                rowMap.put("sca", row[4]);
                rowMap.put("del", row[5]);
                rowMap.put("sho", row[6]);
                rowMap.put("rea", row[7]);
                rowMap.put("lsr", row[8]);
                rowMap.put("vin", row[9]);
                rowMap.put("ord", row[10]);
                rowMap.put("rln", row[11]);
                rowMap.put("qty", row[12]);
                rowMap.put("nts", row[13]);
                rowMap.put("rid", row[14]);
                // buildTripReference reads the line's startDate and startTime, so this path
                // expects both to be set.
                rowMap.put("crf", buildTripReference(tripLine));
                newData.add(rowMap);
            }

            Map<String, Object> map = new HashMap<>();
            map.put("collections", newData);

            // The trip's items of type "APP" are sent as "newItems" {itm, desc}; items with a null
            // itemId are skipped, and the key is left out when the query finds none.
            qb = new QueryBuilder(StatementType.SELECT, Items.class);
            qb.addCondition(Items.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
            qb.addCondition(Items.class, "type", ComparisonOperator.EQUALS, "APP");
            qb.addSelection(Items.class, "itemId");
            qb.addSelection(Items.class, "description");

            List<Object[]> items = null;
            try {
                items = queryRows(qb);
            } catch (WrappedException ex) {
                // ignore exception
            }

            if (items != null && !items.isEmpty()) {
                // Reassigning newData does not touch the collections list already stored in map
                // under "collections".
                newData = new ArrayList<>();

                for (Object[] row : items) {
                    if (row[0] == null) {
                        continue;
                    }

                    Map<String, Object> rowMap = new HashMap<>();
                    rowMap.put("itm", row[0]);
                    rowMap.put("desc", row[1]);
                    newData.add(rowMap);
                }

                map.put("newItems", newData);
            }

            map.put("tripId", tripLine.tripId.get());
            map.put("customer", tripLine.customerId.get());

            String json = Result.fromContent(map).toString();

            SoapRequest request = SoapRequest.create(true);
            Map<String, Object> params = new HashMap<>();
            params.put("payload", json);
            // A failed request or empty result returns false, which stops uploadCompletedTrips
            // before this line's main upload.
            List<Map<String, Object>> results = request.requestWithFlag("uploadExtraParts", true, params);
            if (request.getResultCode() != 1) {
                return false;
            }

            if (results == null || results.isEmpty() || results.get(0) == null) {
                return false;
            }

            // Every result is applied. A result whose rid matches no local row is skipped, and a
            // save error is ignored, leaving that row without a reference.
            for (Map<String, Object> result : results) {
                qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
                qb.addCondition(TripDetails.class, "recordID", ComparisonOperator.EQUALS, result.get("rid"));

                TripDetails line = null;
                try {
                    line = AppBootstrap.getDatabase().queryFirst(qb, TripDetails.class);
                } catch (WrappedException ex) {
                    // ignore exception
                }

                if (line != null) {
                    line.referenceNumber.set(result.get("ref"));

                    try {
                        AppBootstrap.getDatabase().saveEntity(line);
                    } catch (QueryException ex) {
                        // ignore exception
                    }
                }
            }
        }

        return true;
    }

    /**
     * Sends every geofence log row as its own request, choosing gpsArrival or gpsDeparture from
     * the event type. A log is deleted only after a result code of 1 and a non-empty result, so
     * the first failure returns false and leaves that log and all later ones for the next run. A
     * query or delete exception ends the loop and the method returns true.
     */
    private boolean uploadGpsEvents() {
        try {
            QueryBuilder qb = new QueryBuilder(StatementType.SELECT, GeofencingLogTable.class);

            List<GeofencingLogTable> list = AppBootstrap.getDatabase().queryList(qb, GeofencingLogTable.class);
            if (list != null) {
                for (GeofencingLogTable log : list) {
                    SoapRequest request = SoapRequest.create(true);
                    Map<String, Object> params = new HashMap<>();
                    params.put("customer", log.linkedId.get());
                    params.put("atDate", DataUtils.formatDate((Date) log.logDate.get()));
                    params.put("atTime", DataUtils.formatTime((Date) log.logTime.get()));
                    // Event type 0 is an arrival, anything else a departure
                    List<Map<String, Object>> results = request.requestWithFlag(
                            ((Integer) log.type.get()).intValue() == 0 ? "gpsArrival" : "gpsDeparture", true, params);
                    if (request.getResultCode() != 1) {
                        return false;
                    }

                    if (results == null || results.isEmpty()) {
                        return false;
                    }

                    // Deleting after the response, not before the request, keeps a failed event
                    // available for retry.
                    AppBootstrap.getDatabase().deleteEntity(log);
                }
            }
        } catch (WrappedException | QueryException ex) {
            // ignore exception
        }

        return true;
    }

    /**
     * Runs in two phases. First, each completed trip line not yet uploaded is sent as an
     * uploadTrip payload. After the server accepts it, the signature, scrap photo or part
     * attachments are uploaded and the line is marked uploaded; any failure returns false at once.
     * Then every completed master whose lines are all uploaded is closed with completeTrip, and on
     * status OK all of the trip's local rows are deleted. A failing master only sets the result to
     * false; the later masters are still tried.
     */
    private boolean uploadCompletedTrips() {
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripLines.class);
        qb.addCondition(TripLines.class, "completed", ComparisonOperator.EQUALS, true);
        qb.addCondition(TripLines.class, "uploaded", ComparisonOperator.EQUALS, false);

        List<TripLines> lines = null;
        try {
            lines = AppBootstrap.getDatabase().queryList(qb, TripLines.class);
        } catch (WrappedException ex) {
            // ignore exception
        }

        // The flag is read once per run. It both triggers uploadTrip for each line and widens the
        // detail selection from 8 to 15 columns.
        boolean full = RouteValidator.isPartLinkEnabled();

        if (lines != null && !lines.isEmpty()) {
            for (TripLines tripLine : lines) {
                // uploadTrip runs before the detail query below, so references it saves are
                // already present in the rows read for the main payload.
                if (full) {
                    if (!uploadTrip(tripLine)) {
                        return false;
                    }
                }

                Map<String, Object> map = new HashMap<>();

                qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
                qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
                qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
                qb.addSelection(TripDetails.class, "detailType");
                qb.addSelection(TripDetails.class, "referenceNumber");
                qb.addSelection(TripDetails.class, "itemId");
                qb.addSelection(TripDetails.class, "serialNumber");
                qb.addSelection(TripDetails.class, "scannedOut");
                qb.addSelection(TripDetails.class, "scannedOutQuantity");
                qb.addSelection(TripDetails.class, "scannedShortQuantity");
                qb.addSelection(TripDetails.class, "shortageReason");

                // These selections must stay in this order, because the row handling below reads
                // row[8] to row[14] by position.
                if (full) {
                    qb.addSelection(TripDetails.class, "linkedSerial");
                    qb.addSelection(TripDetails.class, "vinNumber");
                    qb.addSelection(TripDetails.class, "repairOrder");
                    qb.addSelection(TripDetails.class, "repairLine");
                    qb.addSelection(TripDetails.class, "quantity");
                    qb.addSelection(TripDetails.class, "notes");
                    qb.addSelection(TripDetails.class, "recordID");
                }

                List<Object[]> rows = null;
                try {
                    rows = AppBootstrap.getDatabase().queryRows(qb);
                } catch (WrappedException ex) {
                    // ignore exception
                }

                if (rows != null && !rows.isEmpty()) {
                    List<Map<String, Object>> deliveries = new ArrayList<>();
                    List<Map<String, Object>> collections = new ArrayList<>();
                    List<Map<String, Object>> transfers = new ArrayList<>();
                    List<Map<String, Object>> returns = new ArrayList<>();
                    List<Map<String, Object>> replacements = new ArrayList<>();

                    for (Object[] row : rows) {
                        // Details without an itemId are skipped, as in uploadTrip.
                        if (row[2] == null) {
                            continue;
                        }

                        Map<String, Object> rowMap = new HashMap<>();
                        rowMap.put("typ", row[0]);
                        rowMap.put("ref", row[1]);
                        rowMap.put("itm", row[2]);
                        rowMap.put("ser", row[3]);
                        rowMap.put("sca", row[4]);
                        rowMap.put("del", row[5]);
                        rowMap.put("sho", row[6]);
                        rowMap.put("rea", row[7]);

                        // In full mode each row also carries its linked data and the trip
                        // reference, and picks up attachment paths.
                        if (full) {
                            rowMap.put("lsr", row[8]);
                            rowMap.put("vin", row[9]);
                            rowMap.put("ord", row[10]);
                            rowMap.put("rln", row[11]);
                            rowMap.put("qty", row[12]);
                            rowMap.put("nts", row[13]);
                            rowMap.put("rid", row[14]);
                            // The reference is computed per row from the line's start date and
                            // time, so every row of one line carries the same value. A line closed
                            // unvisited (Complete Route) has no start and no reference.
                            rowMap.put("crf", tripLine.startDate.get() == null ? null : buildTripReference(tripLine));

                            // Attachments are linked by the detail's recordID (row[14]) stored in
                            // their jobRecordId. Type PN goes to "pnI", WT to "wtI" and OV to
                            // "ovrI". Other types are ignored, and a second attachment of the same
                            // type overwrites the first.
                            qb = new QueryBuilder(StatementType.SELECT, Attachments.class);
                            qb.addCondition(Attachments.class, "jobRecordId", ComparisonOperator.EQUALS, row[14]);
                            qb.addSelection(Attachments.class, "type");
                            qb.addSelection(Attachments.class, "attachmentFilePath");

                            List<Object[]> attachmentRows = null;
                            try {
                                attachmentRows = queryRows(qb);
                            } catch (WrappedException ex) {
                                // ignore exception
                            }

                            if (attachmentRows != null && !attachmentRows.isEmpty()) {
                                for (Object[] attachmentRow : attachmentRows) {
                                    switch ((String) attachmentRow[0]) {
                                        case "PN":
                                            rowMap.put("pnI", attachmentRow[1]);
                                            break;

                                        case "WT":
                                            rowMap.put("wtI", attachmentRow[1]);
                                            break;

                                        case "OV":
                                            rowMap.put("ovrI", attachmentRow[1]);
                                            break;
                                    };
                                }
                            }
                            // In full mode every row is filed under collections whatever its
                            // detailType, while its "typ" entry keeps the stored detail type.
                            row[0] = "Collections";
                        }

                        // Outside full mode rows are sorted by detailType; a type other than these
                        // five is dropped from the payload.
                        switch ((String) row[0]) {
                            case "Deliveries":
                                deliveries.add(rowMap);
                                break;

                            case "Collections":
                                collections.add(rowMap);
                                break;

                            case "Transfers":
                                transfers.add(rowMap);
                                break;

                            case "Returns":
                                returns.add(rowMap);
                                break;

                            case "Replacements":
                                replacements.add(rowMap);
                                break;
                        }
                    }

                    // Each list is added only when non-empty, so the payload has no key at all for
                    // detail types with no rows.
                    if (!deliveries.isEmpty()) {
                        map.put("deliveries", deliveries);
                    }

                    if (!collections.isEmpty()) {
                        map.put("collections", collections);
                    }

                    if (!transfers.isEmpty()) {
                        map.put("transfers", transfers);
                    }

                    if (!returns.isEmpty()) {
                        map.put("returns", returns);
                    }

                    if (!replacements.isEmpty()) {
                        map.put("replacements", replacements);
                    }
                }

                // Scrap entries for the line are sent as {type, qty}; the "scrap" key is omitted
                // when there are none.
                qb = new QueryBuilder(StatementType.SELECT, TripScrap.class);
                qb.addCondition(TripScrap.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
                qb.addCondition(TripScrap.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());

                List<TripScrap> scraps = null;
                try {
                    scraps = AppBootstrap.getDatabase().queryList(qb, TripScrap.class);
                } catch (WrappedException ex) {
                    // ignore exception
                }

                if (scraps != null && !scraps.isEmpty()) {
                    List<Map<String, Object>> listTripScrap = new ArrayList<>();
                    for (TripScrap tripScrap : scraps) {
                        Map<String, Object> scrapMap = new HashMap<>();
                        scrapMap.put("type", tripScrap.itemType.get());
                        scrapMap.put("qty", tripScrap.quantity.get());
                        listTripScrap.add(scrapMap);
                    }
                    map.put("scrap", listTripScrap);
                }

                map.put("tripId", tripLine.tripId.get());
                map.put("customer", tripLine.customerId.get());

                // Missing start and end dates and times are sent as "" rather than null.
                if (tripLine.startDate.get() != null) {
                    map.put("startDate", DataUtils.formatDate((Date) tripLine.startDate.get()));
                } else {
                    map.put("startDate", "");
                }

                if (tripLine.startTime.get() != null) {
                    map.put("startTime", DataUtils.formatTime((Date) tripLine.startTime.get()));
                } else {
                    map.put("startTime", "");
                }

                if (tripLine.endDate.get() != null) {
                    map.put("endDate", DataUtils.formatDate((Date) tripLine.endDate.get()));
                } else {
                    map.put("endDate", "");
                }

                if (tripLine.endTime.get() != null) {
                    map.put("endTime", DataUtils.formatTime((Date) tripLine.endTime.get()));
                } else {
                    map.put("endTime", "");
                }

                // Signature and scrap photo are sent as local paths; the files themselves are
                // uploaded only after the server answers with visitId and scrapId.
                map.put("signature", tripLine.signatureFilePath.get());
                map.put("photo", tripLine.scrapFilePath.get());
                map.put("cancelled", tripLine.cancelled.get());
                map.put("signedBy", tripLine.signatureName.get());

                // Only the first survey response for this trip and customer is sent, wrapped in a
                // one-element list.
                qb = new QueryBuilder(StatementType.SELECT, SurveyResponse.class);
                qb.addCondition(SurveyResponse.class, "masterId", ComparisonOperator.EQUALS, tripLine.tripId.get());
                qb.addCondition(SurveyResponse.class, "customerId", ComparisonOperator.EQUALS, tripLine.customerId.get());

                SurveyResponse response = null;
                try {
                    response = AppBootstrap.getDatabase().queryFirst(qb, SurveyResponse.class);
                } catch (WrappedException ex) {
                    // ignore exception
                }

                if (response != null) {
                    List<Map<String, Object>> answerList = new ArrayList<>();
                    Map<String, Object> mapAnswer = new HashMap<>();
                    mapAnswer.put("customer", response.customerId.get());
                    mapAnswer.put("answered", response.answered.get());
                    mapAnswer.put("answer", response.answer.get());
                    mapAnswer.put("comment", response.comment.get());
                    mapAnswer.put("questionId", response.questionId.get());
                    answerList.add(mapAnswer);
                    map.put("surveyResponse", answerList);
                }

                String json = Result.fromContent(map).toString();

                SoapRequest request = SoapRequest.create(true);
                Map<String, Object> params = new HashMap<>();
                params.put("payload", json);
                List<Map<String, Object>> results = request.requestWithFlag("uploadTrip", true, params);
                if (request.getResultCode() != 1) {
                    return false;
                }

                if (results == null || results.isEmpty() || results.get(0) == null) {
                    return false;
                }

                Map<String, Object> result = results.get(0);
                // Any status other than "OK" returns false, so later lines wait for the next run.
                if (result.containsKey("status") && "OK".equals(result.get("status"))) {
                    // Without a visitId, a cancelled line is marked uploaded with no files sent. A
                    // line that is not cancelled stays unuploaded and is sent again on the next
                    // run.
                    if (result.get("visitId") == null) {
                        if ((Boolean) tripLine.cancelled.get()) {
                            tripLine.uploaded.set(true);
                            try {
                                AppBootstrap.getDatabase().saveEntity(tripLine);
                            } catch (QueryException ex) {
                                // Ignore exception
                            }
                        }

                        continue;
                    }

                    // visitId arrives as Double and is truncated to int; for example 1234.0 gives
                    // "1234_Signature.png" under "Warranty".
                    String visitId = String.valueOf(((Double) result.get("visitId")).intValue());
                    if (request.uploadFile((String) tripLine.signatureFilePath.get(), "Warranty", visitId + "_Signature.png")) {
                        // When a scrap photo path is set, this branch handles the line and the
                        // part attachments in the else branch are not sent.
                        if (!DataUtils.isBlank((String) tripLine.scrapFilePath.get())) {
                            String scrapId = String.valueOf(((Double) result.get("scrapId")).intValue());
                            // A scrapId of "0", e.g. from 0.0, marks the line uploaded without
                            // sending the scrap photo.
                            if ("0".compareTo(scrapId) == 0) {
                                tripLine.uploaded.set(true);
                                try {
                                    AppBootstrap.getDatabase().saveEntity(tripLine);
                                } catch (QueryException ex) {
                                    // Ignore exception
                                }
                            } else {
                                if (request.uploadFile((String) tripLine.scrapFilePath.get(), "Warranty", scrapId + "_Photo.png")) {
                                    tripLine.uploaded.set(true);
                                    try {
                                        AppBootstrap.getDatabase().saveEntity(tripLine);
                                    } catch (QueryException ex) {
                                        // Ignore exception
                                    }
                                } else {
                                    return false;
                                }
                            }
                        } else {
                            // Each part map carries "t", the local jobRecordId of its attachments,
                            // and "c", used as the file name prefix. For example c=77 with a WT
                            // attachment uploads "77_Warranty_Tag.png".
                            List<Map<String, Object>> parts = (List<Map<String, Object>>) result.get("parts");
                            // A failed upload stops this part's attachments; the remaining parts are still sent
                            boolean partsUploaded = true;
                            if (parts != null && !parts.isEmpty()) {
                                for (Map<String, Object> part : parts) {
                                    qb = new QueryBuilder(StatementType.SELECT, Attachments.class);
                                    qb.addCondition(Attachments.class, "jobRecordId", ComparisonOperator.EQUALS, part.get("t"));

                                    List<Attachments> attachments = null;
                                    try {
                                        attachments = queryList(qb, Attachments.class);
                                    } catch (WrappedException ex) {
                                        // ignore exception
                                    }

                                    if (attachments != null && !attachments.isEmpty()) {
                                        for (Attachments attachment : attachments) {
                                            // Attachments already marked uploaded are skipped, so
                                            // a retry resends only the files that did not go
                                            // through.
                                            if ((Boolean) attachment.uploaded.get()) {
                                                continue;
                                            }

                                            boolean success = false;
                                            switch ((String) attachment.type.get()) {
                                                case "PN":
                                                    success = request.uploadFile((String) attachment.attachmentFilePath.get(), "Warranty", part.get("c") + "_Part_Number.png");
                                                    break;

                                                case "WT":
                                                    success = request.uploadFile((String) attachment.attachmentFilePath.get(), "Warranty", part.get("c") + "_Warranty_Tag.png");
                                                    break;

                                                case "OV":
                                                    success = request.uploadFile((String) attachment.attachmentFilePath.get(), "Warranty", part.get("c") + "_Overview.png");
                                                    break;

                                                // Unknown attachment types count as success and are
                                                // marked uploaded without sending any file.
                                                default:
                                                    success = true;
                                                    break;

                                            };
                                            if (success) {
                                                try {
                                                    attachment.uploaded.set(true);
                                                    saveEntity(attachment);
                                                } catch (QueryException ex) {
                                                    // Ignore exception
                                                }
                                            } else {
                                                partsUploaded = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // The line stays unuploaded and the method returns false, so the next
                            // run resends the whole line payload and its pending attachments.
                            if (!partsUploaded) {
                                return false;
                            }
                            tripLine.uploaded.set(true);
                            try {
                                AppBootstrap.getDatabase().saveEntity(tripLine);
                            } catch (QueryException ex) {
                                // Ignore exception
                            }
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        // Second phase: closes masters. completed becomes false when any master fails, but every
        // master is still tried.
        boolean completed = true;

        qb = new QueryBuilder(StatementType.SELECT, TripMaster.class);
        qb.addCondition(TripMaster.class, "completed", ComparisonOperator.EQUALS, true);
        qb.addCondition(TripMaster.class, "uploaded", ComparisonOperator.EQUALS, false);

        List<TripMaster> masters = null;
        try {
            masters = AppBootstrap.getDatabase().queryList(qb, TripMaster.class);
        } catch (WrappedException ex) {
            // ignore exception
        }

        if (masters != null && !masters.isEmpty()) {
            for (TripMaster trip : masters) {
                SoapRequest request = SoapRequest.create(true);
                Map<String, Object> params = new HashMap<>();

                qb = new QueryBuilder(StatementType.SELECT, TripLines.class);
                qb.addCondition(TripLines.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());

                List<TripLines> tripLines = null;
                try {
                    tripLines = AppBootstrap.getDatabase().queryList(qb, TripLines.class);
                } catch (WrappedException ex) {
                    // ignore exception
                }

                // A master is closed only when every one of its lines is uploaded. A master with
                // no lines, or whose line query failed, counts as complete.
                boolean incomplete = false;
                if (tripLines != null && !tripLines.isEmpty()) {
                    for (TripLines tripLine : tripLines) {
                        if (!(Boolean) tripLine.uploaded.get()) {
                            incomplete = true;
                        }
                    }
                }

                if (incomplete) {
                    continue;
                }

                params.put("tripId", trip.tripId.get());
                // Start and end values are cast to Date and formatted with no "" fallback, unlike
                // the line payload.
                params.put("startDate", DataUtils.formatDate((Date) trip.startDate.get()));
                params.put("startTime", DataUtils.formatTime((Date) trip.startTime.get()));
                params.put("endDate", DataUtils.formatDate((Date) trip.endDate.get()));
                params.put("endTime", DataUtils.formatTime((Date) trip.endTime.get()));

                // Unlike the line phase, a failure here moves on to the next master instead of
                // returning.
                List<Map<String, Object>> results = request.requestWithFlag("completeTrip", true, params);
                if (request.getResultCode() != 1) {
                    completed = false;
                    continue;
                }

                if (results == null || results.isEmpty() || results.get(0) == null) {
                    completed = false;
                    continue;
                }

                Map<String, Object> result = results.get(0);
                // On "OK" the trip's rows are deleted table by table, ending with TripMaster. Each
                // delete error is ignored, so a failed delete leaves that table's rows while the
                // later deletes still run.
                if (result.containsKey("status") && "OK".equals(result.get("status"))) {

                    qb = new QueryBuilder(StatementType.DELETE, Customers.class);
                    qb.addCondition(Customers.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());

                    try {
                        AppBootstrap.getDatabase().executeUpdate(qb);
                    } catch (WrappedException ex) {
                        // Ignore exception
                    }

                    qb = new QueryBuilder(StatementType.DELETE, Items.class);
                    qb.addCondition(Items.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());

                    try {
                        AppBootstrap.getDatabase().executeUpdate(qb);
                    } catch (WrappedException ex) {
                        // Ignore exception
                    }

                    qb = new QueryBuilder(StatementType.DELETE, Attachments.class);
                    qb.addCondition(Attachments.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());

                    try {
                        AppBootstrap.getDatabase().executeUpdate(qb);
                    } catch (WrappedException ex) {
                        // Ignore exception
                    }

                    qb = new QueryBuilder(StatementType.DELETE, TripDetails.class);
                    qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());

                    try {
                        AppBootstrap.getDatabase().executeUpdate(qb);
                    } catch (WrappedException ex) {
                        // Ignore exception
                    }

                    qb = new QueryBuilder(StatementType.DELETE, TripLines.class);
                    qb.addCondition(TripLines.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());

                    try {
                        AppBootstrap.getDatabase().executeUpdate(qb);
                    } catch (WrappedException ex) {
                        // Ignore exception
                    }

                    qb = new QueryBuilder(StatementType.DELETE, TripMaster.class);
                    qb.addCondition(TripMaster.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());

                    try {
                        AppBootstrap.getDatabase().executeUpdate(qb);
                    } catch (WrappedException ex) {
                        // Ignore exception
                    }
                } else {
                    completed = false;
                }
            }
        }

        return completed;
    }

    /**
     * Builds the reference "<employee>-<YY>-<MM>-<DD>_<hour>:<MM>-<customer>" from the line's
     * start date and start time in the default calendar. For example day 5, month index 2, hour 9
     * and minute 7 give "...-05_9:07-..."; the hour is the plain integer, while day, month and
     * minute are zero-padded. Both startDate and startTime must be set.
     */
    public String buildTripReference(TripLines tripLine) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime((Date) tripLine.startDate.get());

        Calendar startTime = Calendar.getInstance();
        startTime.setTime((Date) tripLine.startTime.get());

        String day = String.valueOf(startDate.get(Calendar.DATE));
        if (day.length() != 2) {
            day = "0" + day;
        }
        // Calendar.MONTH is zero-based, so 1 is added; values 1 to 9 then get a leading "0".
        String month = String.valueOf(startDate.get(Calendar.MONTH) + 1);
        if (month.length() != 2) {
            month = "0" + month;
        }
        // Subtracting 2000 leaves the last two digits for years 2010 to 2099, e.g. 2024 gives
        // "24".
        String year = String.valueOf(startDate.get(Calendar.YEAR) - 2000);

        int startHour = startTime.get(Calendar.HOUR_OF_DAY);
        String hour = String.valueOf(startHour);
        if (hour.length() != 2) {
            hour = "0" + hour;
        }
        String minute = String.valueOf(startTime.get(Calendar.MINUTE));
        if (minute.length() != 2) {
            minute = "0" + minute;
        }

        return AppSettings.getEmployeeNumber() + "-"
                + year + "-"
                + month + "-"
                + day + "_"
                + startHour + ":"
                + minute + "-"
                + tripLine.customerId.get();
    }

    /**
     * Blocks logout, with a dialog, while any TripMaster is not completed or any AssetCheckList
     * row has masterDone false; otherwise the DataStore check decides. A query error counts as
     * nothing in progress.
     */
    @Override
    public boolean canLogOut() {
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripMaster.class);
        qb.addCondition(TripMaster.class, "completed", ComparisonOperator.EQUALS, false);

        List<TripMaster> masters = null;
        try {
            masters = queryList(qb, TripMaster.class);
        } catch (WrappedException ex) {
            // ignore exception
        }
        if (masters != null && !masters.isEmpty()) {
            Dialogs.showMessage("Logout", "A Route is currently in progress. "
                    + "Please Complete or Cancel the route before logging out.");
            return false;
        }

        qb = new QueryBuilder(StatementType.SELECT, AssetCheckList.class);
        qb.addCondition(AssetCheckList.class, "masterDone", ComparisonOperator.EQUALS, false);

        List<AssetCheckList> lists = null;
        try {
            lists = queryList(qb, AssetCheckList.class);
        } catch (WrappedException ex) {
            // ignore exception
        }
        if (lists != null && !lists.isEmpty()) {
            Dialogs.showMessage("Logout", "A Check List is currently in progress. "
                    + "Please Complete the Check List before logging out.");
            return false;
        }

        return super.canLogOut();
    }

    /**
     * Sends APP_GET_USER_APP_DATA and reconciles the local tables with the first result map.
     * Assets are upserted by number with their checklist links replaced. Checklist masters,
     * sections, checks and outcomes are upserted and stale ones removed. On an initial load, teams
     * and parameters are written; otherwise a second refreshMechanicData request updates
     * parameters, removes assets and refreshes team membership. Most save failures return false
     * midway, keeping the writes made so far. The last sync date is set only when the end is
     * reached.
     */
    @Override
    public boolean downloadData(boolean initDB) {
        // When the logged-in setting is off, the whole download step is skipped and counted as
        // success.
        if (!AppSettings.isLoggedIn()) {
            return true;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("employeeNumber", AppSettings.getEmployeeNumber());
        map.put("initData", initDB);

        DataDownloadStatusTable status = null;

        // The "ASS" status row is created with a count of 0 when missing. This lets the asset
        // count sent to the server and the progress updates below read downloadedCount.
        status = findDownloadStatus("ASS");
        if (status == null) {
            status = new DataDownloadStatusTable();
            status.statusId.value = "ASS";
            try {
                saveEntity(status);
            } catch (QueryException ex) {
                // ignore exception
            }
        }
        // The stored download count is sent as assetCount, cast to Integer.
        map.put("assetCount", (Integer) status.downloadedCount.value);

        SoapRequest request = SoapRequest.create(true);
        List<Map<String, Object>> results = request.requestWithFlag("APP_GET_USER_APP_DATA", false, map);
        if (request.getResultCode() != 1) {
            return false;
        }

        if (results == null || results.isEmpty()) {
            return false;
        }

        // Only the first result map is used; a key missing from it skips that whole section.
        Map<String, Object> result = results.get(0);
        int count = 0;

        List<Map<String, Object>> assets = (List<Map<String, Object>>) result.get("assets");
        if (assets != null) {
            List<String> assetNos = new ArrayList<>();
            count = 0;
            for (Map<String, Object> assetData : assets) {
                ++count;
                QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Assets.class);
                qb.addCondition(Assets.class, "assetNo", ComparisonOperator.EQUALS, assetData.get("asset"));

                Assets asset = null;
                try {
                    asset = queryFirst(qb, Assets.class);
                } catch (WrappedException ex) {
                    // ignore exception
                }

                // Upsert by assetNo: an existing row is overwritten field by field, otherwise a
                // new one is created.
                if (asset == null) {
                    asset = new Assets();
                }

                asset.assetNo.value = assetData.get("asset");
                asset.description.value = assetData.get("desc");
                asset.lastReading.value = assetData.get("lastReading");
                asset.manualAttached.value = assetData.get("manualAttached");
                asset.maxReading.value = assetData.get("maxReading");
                asset.assetName.value = assetData.get("dispDesc");

                try {
                    saveEntity(asset);
                } catch (QueryException ex) {
                    return false;
                }

                List<Map<String, Object>> checks = (List<Map<String, Object>>) assetData.get("checkLists");
                // When the asset has a "checkLists" key, all its CheckListUtilization rows are
                // deleted and one is created per entry. The server's list thus replaces the local
                // links, while an asset without the key keeps its old ones.
                if (checks != null) {
                    qb = new QueryBuilder(StatementType.SELECT, CheckListUtilization.class);
                    qb.addCondition(CheckListUtilization.class, "assetNumber", ComparisonOperator.EQUALS, asset.assetNo.get());

                    List<CheckListUtilization> lists = null;
                    try {
                        lists = queryList(qb, CheckListUtilization.class);
                    } catch (WrappedException ex) {
                        // ignore exception
                    }

                    if (lists != null && !lists.isEmpty()) {
                        for (CheckListUtilization utilization : lists) {
                            try {
                                deleteEntity(utilization);
                            } catch (QueryException ex) {
                                // ignore exception
                            }
                        }
                    }

                    for (Map<String, Object> checkListData : checks) {
                        CheckListUtilization utilization = new CheckListUtilization();
                        utilization.assetNumber.value = asset.assetNo.value;
                        utilization.checkListId.value = checkListData.get("checkListId");

                        try {
                            saveEntity(utilization);
                        } catch (QueryException ex) {
                            return false;
                        }
                    }
                }

                assetNos.add((String) asset.assetNo.get());

                // Record download progress every 10 assets
                if (initDB && count % 10 == 0) {
                    // count is reset after each update and added to the stored total. For example
                    // 23 assets starting from a stored 0 write 10, then 20 here, then 23 in the
                    // remainder step below.
                    Integer downloaded = (Integer) status.downloadedCount.get();
                    if (downloaded == null) {
                        downloaded = 0;
                    }
                    updateDownloadStatus("ASS", new java.util.Date(), downloaded.intValue() + count);
                    // Re-reads the row so the next batch adds to the count just written, not to
                    // the stale in-memory value.
                    status = findDownloadStatus("ASS");
                    count = 0;
                }
            }

            // Writes the last partial batch, e.g. the final 3 of 23 assets.
            if (initDB && count != 0) {
                Integer downloaded = (Integer) status.downloadedCount.get();
                if (downloaded == null) {
                    downloaded = 0;
                }
                updateDownloadStatus("ASS", new java.util.Date(), downloaded.intValue() + count);
                status = findDownloadStatus("ASS");
                count = 0;
            }
        }

        // Checklists form a tree: a master keyed by checkListId, sections keyed by master recordId
        // and sectionId, checks keyed by section recordId and checkId, and three outcomes per
        // check. Each level is upserted from the server data. Children are looked up with the
        // parent's recordId read after its save.
        List<Map<String, Object>> checkLists = (List<Map<String, Object>>) result.get("checkLists");
        if (checkLists != null) {
            List<String> checkListIds = new ArrayList<>();
            for (Map<String, Object> checkListData : checkLists) {
                QueryBuilder qb = new QueryBuilder(StatementType.SELECT, CheckListMaster.class);
                qb.addCondition(CheckListMaster.class, "checkListId", ComparisonOperator.EQUALS, checkListData.get("checkListId"));

                CheckListMaster master = null;
                try {
                    master = queryFirst(qb, CheckListMaster.class);
                } catch (WrappedException ex) {
                    // ignore exception
                }

                if (master == null) {
                    master = new CheckListMaster();
                }

                master.checkListId.value = checkListData.get("checkListId");
                master.description.value = checkListData.get("description");
                master.operatorInterval.value = checkListData.get("operatorInterval");
                master.requiredType.value = checkListData.get("requiredType");

                try {
                    saveEntity(master);
                } catch (QueryException ex) {
                    return false;
                }

                List<Map<String, Object>> lines = (List<Map<String, Object>>) checkListData.get("lines");
                if (lines != null) {
                    List<String> sectionIds = new ArrayList<>();
                    for (Map<String, Object> lineData : lines) {
                        qb = new QueryBuilder(StatementType.SELECT, CheckListLines.class);
                        qb.addCondition(CheckListLines.class, "masterRecordId", ComparisonOperator.EQUALS, master.recordId.get());
                        qb.addCondition(CheckListLines.class, "sectionId", ComparisonOperator.EQUALS, lineData.get("sectionId"));

                        CheckListLines line = null;
                        try {
                            line = queryFirst(qb, CheckListLines.class);
                        } catch (WrappedException ex) {
                            // ignore exception
                        }

                        if (line == null) {
                            line = new CheckListLines();
                        }

                        line.masterRecordId.value = master.recordId.value;
                        line.sectionId.value = lineData.get("sectionId");
                        line.description.value = lineData.get("description");
                        line.checkOrder.value = lineData.get("checkOrder");
                        line.instructions.value = lineData.get("instructions");

                        try {
                            saveEntity(line);
                        } catch (QueryException ex) {
                            return false;
                        }

                        List<Map<String, Object>> details = (List<Map<String, Object>>) lineData.get("details");
                        if (details != null) {
                            List<String> detailIds = new ArrayList<>();
                            for (Map<String, Object> detailData : details) {
                                qb = new QueryBuilder(StatementType.SELECT, CheckListDetails.class);
                                qb.addCondition(CheckListDetails.class, "linesRecordId", ComparisonOperator.EQUALS, line.recordId.get());
                                qb.addCondition(CheckListDetails.class, "checkId", ComparisonOperator.EQUALS, detailData.get("checkId"));

                                CheckListDetails detail = null;
                                try {
                                    detail = queryFirst(qb, CheckListDetails.class);
                                } catch (WrappedException ex) {
                                    // ignore exception
                                }

                                if (detail == null) {
                                    detail = new CheckListDetails();
                                }

                                detail.linesRecordId.value = line.recordId.value;
                                detail.checkId.value = detailData.get("checkId");
                                detail.description.value = detailData.get("description");
                                detail.checkOrder.value = detailData.get("checkOrder");

                                try {
                                    saveEntity(detail);
                                } catch (QueryException ex) {
                                    return false;
                                }

                                // Each check has one outcome row per type, Critical, Finding and
                                // In Order, keyed by detailRecordID and outcomeType. Ids and
                                // descriptions come from criticalId/criticalDesc,
                                // findingId/findingDesc and inOrderId/inOrderDesc.
                                qb = new QueryBuilder(StatementType.SELECT, CheckListOutcomes.class);
                                qb.addCondition(CheckListOutcomes.class, "detailRecordID", ComparisonOperator.EQUALS, detail.recordId.get());
                                qb.addCondition(CheckListOutcomes.class, "outcomeType", ComparisonOperator.EQUALS, "Critical");

                                CheckListOutcomes outcome = null;
                                try {
                                    outcome = queryFirst(qb, CheckListOutcomes.class);
                                } catch (WrappedException ex) {
                                    // ignore exception
                                }

                                if (outcome == null) {
                                    outcome = new CheckListOutcomes();
                                    outcome.detailRecordID.set(detail.recordId.get());
                                    // The link and type are set only on a new row; an existing row
                                    // already matches both through the query.
                                    outcome.outcomeType.set("Critical");
                                }

                                outcome.outcomeId.value = detailData.get("criticalId");
                                outcome.outcomeDesc.value = detailData.get("criticalDesc");

                                try {
                                    saveEntity(outcome);
                                } catch (QueryException ex) {
                                    return false;
                                }

                                qb = new QueryBuilder(StatementType.SELECT, CheckListOutcomes.class);
                                qb.addCondition(CheckListOutcomes.class, "detailRecordID", ComparisonOperator.EQUALS, detail.recordId.get());
                                qb.addCondition(CheckListOutcomes.class, "outcomeType", ComparisonOperator.EQUALS, "Finding");

                                outcome = null;
                                try {
                                    outcome = queryFirst(qb, CheckListOutcomes.class);
                                } catch (WrappedException ex) {
                                    // ignore exception
                                }

                                if (outcome == null) {
                                    outcome = new CheckListOutcomes();
                                    outcome.detailRecordID.set(detail.recordId.get());
                                    outcome.outcomeType.set("Finding");
                                }

                                outcome.outcomeId.value = detailData.get("findingId");
                                outcome.outcomeDesc.value = detailData.get("findingDesc");

                                try {
                                    saveEntity(outcome);
                                } catch (QueryException ex) {
                                    return false;
                                }

                                qb = new QueryBuilder(StatementType.SELECT, CheckListOutcomes.class);
                                qb.addCondition(CheckListOutcomes.class, "detailRecordID", ComparisonOperator.EQUALS, detail.recordId.get());
                                qb.addCondition(CheckListOutcomes.class, "outcomeType", ComparisonOperator.EQUALS, "In Order");

                                outcome = null;
                                try {
                                    outcome = queryFirst(qb, CheckListOutcomes.class);
                                } catch (WrappedException ex) {
                                    // ignore exception
                                }

                                if (outcome == null) {
                                    outcome = new CheckListOutcomes();
                                    outcome.detailRecordID.set(detail.recordId.get());
                                    outcome.outcomeType.set("In Order");
                                }

                                outcome.outcomeId.value = detailData.get("inOrderId");
                                outcome.outcomeDesc.value = detailData.get("inOrderDesc");

                                try {
                                    saveEntity(outcome);
                                } catch (QueryException ex) {
                                    return false;
                                }

                                detailIds.add((String) detail.checkId.get());
                            }

                            // Remove details that the server no longer sends
                            qb = new QueryBuilder(StatementType.SELECT, CheckListDetails.class);
                            qb.addCondition(CheckListDetails.class, "linesRecordId", ComparisonOperator.EQUALS, line.recordId.get());

                            try {
                                // Cleanup runs only when the server sent "details" for this
                                // section. For each local check not in detailIds, the
                                // AssetCheckList answers for the same checklist, section and
                                // checkId are deleted first, then all its outcomes, then the
                                // check. A WrappedException ends the cleanup silently.
                                for (CheckListDetails detail : queryList(qb, CheckListDetails.class)) {
                                    if (!detailIds.contains((String) detail.checkId.get())) {
                                        // Reusing qb here does not affect the loop, which iterates
                                        // a list already fetched.
                                        qb = new QueryBuilder(StatementType.DELETE, AssetCheckList.class);
                                        qb.addCondition(AssetCheckList.class, "checkListId", ComparisonOperator.EQUALS, master.checkListId.get());
                                        qb.addCondition(AssetCheckList.class, "sectionId", ComparisonOperator.EQUALS, line.sectionId.get());
                                        qb.addCondition(AssetCheckList.class, "checkId", ComparisonOperator.EQUALS, detail.checkId.get());
                                        executeUpdate(qb);

                                        // Delete critical finding information
                                        qb = new QueryBuilder(StatementType.DELETE, CheckListOutcomes.class);
                                        qb.addCondition(CheckListOutcomes.class, "detailRecordID", ComparisonOperator.EQUALS, detail.recordId.get());
                                        executeUpdate(qb);

                                        try {
                                            deleteEntity(detail);
                                        } catch (QueryException ex) {
                                            return false;
                                        }
                                    }
                                }
                            } catch (WrappedException ex) {
                                // Ignore exception
                            }
                        }
                        sectionIds.add((String) line.sectionId.get());
                    }

                    // Remove sections that the server no longer sends
                    qb = new QueryBuilder(StatementType.SELECT, CheckListLines.class);
                    qb.addCondition(CheckListLines.class, "masterRecordId", ComparisonOperator.EQUALS, master.recordId.get());

                    try {
                        for (CheckListLines line : queryList(qb, CheckListLines.class)) {
                            // A stale section first loses every AssetCheckList answer for its
                            // checklist and section, then the section row itself.
                            if (!sectionIds.contains((String) line.sectionId.get())) {
                                // Make sure to delete all the check list for this asset for this section
                                qb = new QueryBuilder(StatementType.DELETE, AssetCheckList.class);
                                qb.addCondition(AssetCheckList.class, "checkListId", ComparisonOperator.EQUALS, master.checkListId.get());
                                qb.addCondition(AssetCheckList.class, "sectionId", ComparisonOperator.EQUALS, line.sectionId.get());
                                executeUpdate(qb);

                                try {
                                    deleteEntity(line);
                                } catch (QueryException ex) {
                                    return false;
                                }
                            }
                        }
                    } catch (WrappedException ex) {
                        // Ignore exception
                    }
                }

                checkListIds.add((String) master.checkListId.get());
            }

            // Remove check lists that the server no longer sends
            QueryBuilder qb = new QueryBuilder(StatementType.SELECT, CheckListMaster.class);

            try {
                // This cleanup runs whenever the "checkLists" key is present, so an empty list
                // removes every local master together with its AssetCheckList rows.
                for (CheckListMaster master : queryList(qb, CheckListMaster.class)) {
                    if (!checkListIds.contains((String) master.checkListId.get())) {
                        qb = new QueryBuilder(StatementType.DELETE, AssetCheckList.class);
                        qb.addCondition(AssetCheckList.class, "checkListId", ComparisonOperator.EQUALS, master.checkListId.get());
                        executeUpdate(qb);

                        try {
                            deleteEntity(master);
                        } catch (QueryException ex) {
                            return false;
                        }
                    }
                }
            } catch (WrappedException ex) {
                // Ignore exception
            }
        }

        // Teams and parameters are written only on an initial load; the refresh request below
        // covers them otherwise.
        if (initDB) {
            List<Map<String, Object>> assetTeams = (List<Map<String, Object>>) result.get("assetTeams");
            if (assetTeams != null && !assetTeams.isEmpty()) {
                for (Map<String, Object> teamData : assetTeams) {
                    QueryBuilder qb = new QueryBuilder(StatementType.SELECT, AssetTeams.class);
                    // Teams are upserted by teamId and asset. A save failure shows a dialog and
                    // returns false.
                    qb.addCondition(AssetTeams.class, "teamId", ComparisonOperator.EQUALS, teamData.get("teamId"));
                    qb.addCondition(AssetTeams.class, "assetNumber", ComparisonOperator.EQUALS, teamData.get("asset"));

                    AssetTeams team = null;
                    try {
                        team = queryFirst(qb, AssetTeams.class);
                    } catch (WrappedException ex) {
                        // ignore exception
                    }

                    if (team == null) {
                        team = new AssetTeams();
                    }

                    team.assetNumber.value = teamData.get("asset");
                    team.description.value = teamData.get("desc");
                    team.teamId.value = teamData.get("teamId");

                    try {
                        saveEntity(team);
                    } catch (QueryException ex) {
                        Dialogs.showMessage("Download", "Failed to download data: "
                                + ex.getMessage());
                        return false;
                    }
                }
            }

            List<Map<String, Object>> parameters = (List<Map<String, Object>>) result.get("paramList");
            if (parameters != null && !parameters.isEmpty()) {
                for (Map<String, Object> parameterData : parameters) {
                    QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Parameters.class);

                    // Parameters is kept as a single row. The query has no condition, so every
                    // entry overwrites that row.
                    Parameters parameter = null;
                    try {
                        parameter = queryFirst(qb, Parameters.class);
                    } catch (WrappedException ex) {
                        // ignore exception
                    }

                    if (parameter == null) {
                        parameter = new Parameters();
                    }

                    // maxRead and maxTravelDistance must arrive as Double. The send flags arrive
                    // as text, and Boolean.valueOf gives true only for "true" in any case, so null
                    // or anything else gives false.
                    parameter.maxMeterRead.value = ((Double) parameterData.get("maxRead"));
                    parameter.maxTravelDistance.value = ((Double) parameterData.get("maxTravelDistance"));
                    parameter.sendCritical.value = Boolean.valueOf((String) parameterData.get("sendCritical"));
                    parameter.sendFinding.value = Boolean.valueOf((String) parameterData.get("sendFinding"));

                    try {
                        saveEntity(parameter);
                    } catch (QueryException ex) {
                        // Ignore exception
                    }
                }
            }
        }

        // Only when not an initial load, a refresh request sends the status row's modifiedDate, or
        // its createdDate when that is null, as assetsList, with an empty jobsList and zero
        // counts.
        if (!initDB) {
            String assetLog;
            if (status == null) {
                assetLog = "NEW_LOG";
            } else {
                assetLog = status != null && status.modifiedDate.get() == null
                        ? DataUtils.formatDate((Date) status.createdDate.get())
                        : DataUtils.formatDate((Date) status.modifiedDate.get());
            }

            Map<String, Object> params = new HashMap<>();
            params.put("employeeId", AppSettings.getEmployeeNumber());
            params.put("jobsList", "");
            params.put("assetsList", assetLog);
            params.put("itemCount", 0);
            params.put("assetCount", 0);
            request = SoapRequest.create(true);
            results = request.requestWithFlag("refreshMechanicData", false, params);
            // A failed or empty refresh is not treated as an error; the download still ends with
            // true and sets the sync date.
            if (request.getResultCode() == 1 && results != null && !results.isEmpty()) {
                Map<String, Object> refresh = results.get(0);

                List<Map<String, Object>> parameters = (List<Map<String, Object>>) refresh.get("paramList");
                if (parameters != null && !parameters.isEmpty()) {
                    for (Map<String, Object> parameterData : parameters) {
                        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Parameters.class);

                        Parameters parameter = null;
                        try {
                            parameter = queryFirst(qb, Parameters.class);
                        } catch (WrappedException ex) {
                            // ignore exception
                        }

                        if (parameter == null) {
                            parameter = new Parameters();
                        }

                        parameter.maxMeterRead.value = ((Double) parameterData.get("maxRead"));
                        parameter.maxTravelDistance.value = ((Double) parameterData.get("maxTravelDistance"));
                        parameter.sendCritical.value = Boolean.valueOf((String) parameterData.get("sendCritical"));
                        parameter.sendFinding.value = Boolean.valueOf((String) parameterData.get("sendFinding"));

                        try {
                            saveEntity(parameter);
                        } catch (QueryException ex) {
                            // Ignore exception
                        }
                    }
                }

                List<Map<String, Object>> assetsToRemove = (List<Map<String, Object>>) refresh.get("assetsToRemove");
                if (assetsToRemove != null && !assetsToRemove.isEmpty()) {
                    // Assets named in "assetsToRemove" are deleted by number. Numbers not held
                    // locally are skipped, and a delete failure shows a dialog and returns false.
                    for (Map<String, Object> removed : assetsToRemove) {
                        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Assets.class);
                        qb.addCondition(Assets.class, "assetNo", ComparisonOperator.EQUALS, removed.get("asset"));

                        Assets asset = null;
                        try {
                            asset = queryFirst(qb, Assets.class);
                        } catch (WrappedException ex) {
                            // ignore exception
                        }

                        if (asset == null) {
                            continue;
                        }

                        try {
                            deleteEntity(asset);
                        } catch (QueryException ex) {
                            Dialogs.showMessage("Download", "Failed to download data: "
                                    + ex.getMessage());
                            return false;
                        }
                    }
                }

                // The refresh uses the keys "assetNumber" and "description", unlike "asset" and
                // "desc" in the initial team data. teamIds collects each distinct teamId for the
                // stale-member pass below.
                List<Map<String, Object>> teamsToUpdate = (List<Map<String, Object>>) refresh.get("assetsTeamsToUpdate");
                if (teamsToUpdate != null && !teamsToUpdate.isEmpty()) {
                    List<String> teamIds = new ArrayList<>();
                    for (Map<String, Object> teamData : teamsToUpdate) {
                        if (!teamIds.contains((String) teamData.get("teamId"))) {
                            teamIds.add((String) teamData.get("teamId"));
                        }

                        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, AssetTeams.class);
                        qb.addCondition(AssetTeams.class, "teamId", ComparisonOperator.EQUALS, teamData.get("teamId"));
                        qb.addCondition(AssetTeams.class, "assetNumber", ComparisonOperator.EQUALS, teamData.get("assetNumber"));

                        AssetTeams team = null;
                        try {
                            team = queryFirst(qb, AssetTeams.class);
                        } catch (WrappedException ex) {
                            // ignore exception
                        }

                        if (team == null) {
                            team = new AssetTeams();
                        }

                        try {
                            team.teamId.set(teamData.get("teamId"));
                            team.description.set(teamData.get("description"));
                            team.assetNumber.set(teamData.get("assetNumber"));
                            saveEntity(team);
                        } catch (QueryException ex) {
                            Dialogs.showMessage("Download", "Failed to download data: "
                                    + ex.getMessage());
                            return false;
                        }
                    }

                    // Remove team assets that are no longer sent for the updated teams
                    for (String teamId : teamIds) {
                        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, AssetTeams.class);
                        qb.addCondition(AssetTeams.class, "teamId", ComparisonOperator.EQUALS, teamId);
                        qb.addSelection(AssetTeams.class, "assetNumber");

                        List<Object[]> rows = null;
                        try {
                            rows = AppBootstrap.getDatabase().queryRows(qb);
                        } catch (WrappedException ex) {
                            // ignore exception
                        }

                        if (rows != null) {
                            // Starts from every local asset of the team and removes those the
                            // server sent for it; the rest are deleted. For example local A1, A2
                            // and A3 with server A1 and A3 deletes A2. List.remove drops only the
                            // first occurrence.
                            List<String> staleAssets = new ArrayList<>();
                            for (Object[] row : rows) {
                                staleAssets.add((String) row[0]);
                            }

                            for (Map<String, Object> teamData : teamsToUpdate) {
                                // Team ids are matched here ignoring case, while the queries above
                                // match them with EQUALS.
                                if (!teamId.equalsIgnoreCase((String) teamData.get("teamId"))) {
                                    continue;
                                }
                                staleAssets.remove((String) teamData.get("assetNumber"));
                            }

                            for (String assetNumber : staleAssets) {
                                qb = new QueryBuilder(StatementType.DELETE, AssetTeams.class);
                                qb.addCondition(AssetTeams.class, "teamId", ComparisonOperator.EQUALS, teamId);
                                qb.addCondition(AssetTeams.class, "assetNumber", ComparisonOperator.EQUALS, assetNumber);

                                try {
                                    executeUpdate(qb);
                                } catch (WrappedException ex) {
                                    Dialogs.showMessage("Download", "Failed to delete data: "
                                            + ex.getMessage());
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        AppBootstrap.setLastSyncDate(new java.util.Date());
        return true;
    }

    /**
     * Runs the upload steps in a fixed order and returns false at the first one that fails,
     * leaving the later ones for the next run. The last download date is set only when every step
     * succeeds.
     */
    @Override
    public boolean uploadData() {
        if (!uploadCompletedTrips()) {
            return false;
        }

        if (!uploadGpsEvents()) {
            return false;
        }

        if (!uploadLocations()) {
            return false;
        }

        if (!uploadCheckLists()) {
            return false;
        }

        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, MachineHours.class);
        // emcRecordId -1 marks hour logs the server has not accepted; storing the returned id
        // takes them out of this query.
        qb.addCondition(MachineHours.class, "emcRecordId", ComparisonOperator.EQUALS, -1);

        List<MachineHours> pendingHours = null;
        try {
            pendingHours = queryList(qb, MachineHours.class);
        } catch (WrappedException ex) {
            // Ignore exception
        }

        if (pendingHours != null && !pendingHours.isEmpty()) {
            for (MachineHours machineHours : pendingHours) {
                HashMap<String, Object> map = new HashMap<>();
                addAssetLog(machineHours, map);

                String json = Result.fromContent(map).toString();
                SoapRequest request = SoapRequest.create(true);
                Map<String, Object> params = new HashMap<>();
                params.put("payload", json);
                List<Map<String, Object>> results = request.requestWithFlag("APP_SET_USER_APP_DATA", false, params);
                if (request.getResultCode() != 1) {
                    return false;
                }

                // An empty first result map also counts as failure.
                if (results == null || results.isEmpty() || results.get(0).isEmpty()) {
                    return false;
                }

                // The row is re-read by recordID before the server id is written; if that query
                // throws, the object from the list is updated instead. The id must arrive as
                // Double.
                if (results.get(0).get("emcRecordId") != null) {
                    qb = new QueryBuilder(StatementType.SELECT, MachineHours.class);
                    qb.addCondition(MachineHours.class, "recordID", ComparisonOperator.EQUALS, machineHours.recordId.value);
                    try {
                        machineHours = queryFirst(qb, MachineHours.class);
                    } catch (WrappedException ex) {
                        // Ignore exception
                    }

                    machineHours.emcRecordId.value = (Double) results.get(0).get("emcRecordId");

                    try {
                        saveEntity(machineHours);
                    } catch (QueryException ex) {
                        Dialogs.showMessage("Upload", "Failed to upload data: "
                                + ex.getMessage());
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        qb = new QueryBuilder(StatementType.SELECT, Jobs.class);
        // jobRecordId 0 with type Preventative marks a job not yet known to the server. Each is
        // sent with completed false and its description as the request title.
        qb.addCondition(Jobs.class, "jobRecordId", ComparisonOperator.EQUALS, 0);
        qb.addCondition(Jobs.class, "jobType", ComparisonOperator.EQUALS, "Preventative");

        List<Jobs> jobs = new ArrayList<>();
        try {
            jobs = queryList(qb, Jobs.class);
        } catch (WrappedException ex) {
            // Ignore exception
        }

        if (jobs != null && !jobs.isEmpty()) {
            for (Jobs job : jobs) {
                HashMap<String, Object> map = new HashMap<>();
                addJob(job, map, false);

                String json = Result.fromContent(map).toString();
                SoapRequest request = SoapRequest.create(true);
                Map<String, Object> params = new HashMap<>();
                params.put("payload", json);
                List<Map<String, Object>> results = request.requestWithTitle("setMechanicData", false, params, (String) job.jobDescription.value);
                if (request.getResultCode() != 1) {
                    return false;
                }

                if (results == null || results.isEmpty() || results.get(0).isEmpty()) {
                    return false;
                }

                // Here emcRecordId is expected as text and is parsed with Integer.valueOf, so
                // "3051" becomes 3051 and a non-numeric value throws NumberFormatException.
                if (DataUtils.isBlank((String) results.get(0).get("emcRecordId"))) {
                    return false;
                }

                qb = new QueryBuilder(StatementType.SELECT, Jobs.class);
                qb.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, job.recordId.value);

                Jobs stored = null;
                try {
                    stored = queryFirst(qb, Jobs.class);
                } catch (WrappedException ex) {
                    // Ignore exception
                }
                // Uses the freshly read row when found, so the new id is saved onto current data.
                if (stored != null) {
                    job = stored;
                }

                job.jobRecordId.value = Integer.valueOf((String) results.get(0).get("emcRecordId"));
                try {
                    saveEntity(job);
                } catch (QueryException ex) {
                    Dialogs.showMessage("Upload", "Failed to upload data: "
                            + ex.getMessage());
                    return false;
                }
            }
        }

        // Completed jobs not yet uploaded are sent in full, with their attachments and notes
        // linked by the job's recordId, using the job number as the request title.
        qb = new QueryBuilder(StatementType.SELECT, Jobs.class);
        qb.addCondition(Jobs.class, "jobStatus", ComparisonOperator.EQUALS, "Completed");

        try {
            jobs = queryList(qb, Jobs.class);
        } catch (WrappedException ex) {
            // Ignore exception
        }

        if (jobs != null && !jobs.isEmpty()) {
            for (Jobs job : jobs) {
                // Skip jobs that were already uploaded
                // A job counts as already uploaded when uploadedDate holds any time other than
                // epoch zero. A null date or a zero date means it still has to be sent.
                if (job.uploadedDate.value != null
                        && 0 != ((Date) job.uploadedDate.value).getTime()) {
                    continue;
                }

                HashMap<String, Object> map = new HashMap<>();
                addJob(job, map, true);

                qb = new QueryBuilder(StatementType.SELECT, Attachments.class);
                qb.addCondition(Attachments.class, "jobRecordId", ComparisonOperator.EQUALS, job.recordId.value);

                List<Attachments> attachments = null;
                try {
                    attachments = queryList(qb, Attachments.class);
                } catch (WrappedException ex) {
                    // Ignore exception
                }

                addAttachments(attachments, map);

                qb = new QueryBuilder(StatementType.SELECT, Notes.class);
                qb.addCondition(Notes.class, "jobRecordId", ComparisonOperator.EQUALS, job.recordId.value);

                List<Notes> notes = null;
                try {
                    notes = queryList(qb, Notes.class);
                } catch (WrappedException ex) {
                    // Ignore exception
                }

                addNotes(notes, map);

                String json = Result.fromContent(map).toString();
                SoapRequest request = SoapRequest.create(true);
                Map<String, Object> params = new HashMap<>();
                params.put("payload", json);

                List<Map<String, Object>> results = request.requestWithTitle("setMechanicData", true, params, (String) job.jobNumber.value);
                if (request.getResultCode() != 1) {
                    return false;
                }

                if (results == null || results.isEmpty() || results.get(0).isEmpty()) {
                    return false;
                }

                Long serverJobRecId = null;

                // Result entries with a filePath ask for a local file to be uploaded to their
                // module as "<jobRecordId>_<fileName>". For example jobRecordId 3051 and fileName
                // "a.jpg" give "3051_a.jpg". An entry with recordID gives the server's
                // completed-job id. The first failed upload returns false before uploadedDate is
                // set, so the job is resent next run.
                for (Map<String, Object> result : results) {
                    if (!DataUtils.isBlank((String) result.get("filePath"))) {
                        String filePath = (String) result.get("filePath");
                        String module = (String) result.get("module");
                        String fileName = (String) result.get("fileName");

                        if (!request.uploadFile(filePath, module, job.jobRecordId.value + "_" + fileName)) {
                            return false;
                        }

                    } else if (result.containsKey("recordID")) {
                        serverJobRecId = ((Double) result.get("recordID")).longValue();
                    }
                }

                // The jobUploaded acknowledgement is sent only when a recordID arrived; its
                // response is not checked, and blank priority or team is sent as "".
                if (serverJobRecId != null) {
                    params = new HashMap<>();
                    SoapRequest ackRequest = SoapRequest.create(true);
                    params.put("jobType", job.jobType.get());
                    params.put("completedId", serverJobRecId);
                    params.put("priority", DataUtils.isBlank((String) job.jobPriority.get()) ? "" : job.jobPriority.get());
                    params.put("teamId", DataUtils.isBlank((String) job.teamId.get()) ? "" : job.teamId.get());
                    ackRequest.requestWithTitle("jobUploaded", true, params, (String) job.jobNumber.value);
                }

                qb = new QueryBuilder(StatementType.SELECT, Jobs.class);
                qb.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, job.recordId.value);

                Jobs stored = null;
                try {
                    stored = AppBootstrap.getDatabase().queryFirst(qb, Jobs.class);
                } catch (WrappedException ex) {
                    // Ignore exception
                }
                // The job is re-read before marking; if the row no longer exists the upload ends
                // with false.
                if (stored == null) {
                    return false;
                }

                // A non-zero uploadedDate is what makes the skip check above pass over this job on
                // later runs.
                stored.uploadedDate.value = new java.util.Date();
                try {
                    saveEntity(stored);
                } catch (QueryException ex) {
                    Dialogs.showMessage("Upload", "Failed to upload data: "
                            + ex.getMessage());
                    return false;
                }
            }
        }

        AppBootstrap.setLastDownloadDate(new java.util.Date());
        return true;
    }
}
