/*
 * Drives the mechanic's uploads end to end. Each test saves rows into the app's DataStore the way
 * the screens do, runs the sync, then reads back what the server store kept under a command name
 * for company DEMO and whether the named files exist in its file area. The server and database
 * handles are static and set once by loggedIn, so all three tests share one session and one server
 * store. Counts taken through kept therefore include anything another test in the class sent under
 * the same command, and each test checks commands of its own.
 */
package emc.userapp.checklist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import app.store.DataStore;
import app.store.DataUtils;
import emc.userapp.Cn1;
import emc.userapp.data.tables.checklist.AssetCheckList;
import emc.userapp.data.tables.checklist.AssetCheckListPhoto;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.MachineHours;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.server.CompanyServer;

/**
 * The mechanic's uploads as the program runs them: rows stored as their screens store them, then sync passes on
 * the sync thread (AppBootstrap.sync, as Force Sync runs it) while Codename One's EDT runs, against the company
 * server's stand-in. Each checklist, reading and job reaches the server once, with its files.
 */
public class MechanicSyncUploadTest {

    private static CompanyServer server;
    private static DataStore db;

    /**
     * Runs once before any test of the class. The app is started for DEMO and logged in before the
     * server and database handles are taken, so every test saves into and reads from that
     * logged-in session.
     */
    @BeforeClass
    public static void loggedIn() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        server = Cn1.server();
        db = AppBootstrap.getDatabase();
    }

    /**
     * Every document the server store holds for the command under DEMO; the filter accepts all, so
     * nothing narrows the list to the calling test.
     */
    private static List<JSONObject> kept(String cmd) {
        return server.store().find(cmd, "DEMO", d -> true);
    }

    /**
     * True only when the store's path for the module and file name is an existing regular file; a
     * missing file or a directory gives false.
     */
    private static boolean stored(String module, String fileName) {
        return Files.isRegularFile(server.store().file(module, fileName));
    }

    @Test
    public void checklistWithPhotosGoesUpOnceWithItsFiles() throws Throwable {
        // ChecklistService.createChecklist's rows, answered in CheckListDetailForm (one Finding with a photo), the
        // reading photo of ChecklistPhotoScreen, then Done (ChecklistScreen2)
        String group = "E200_" + System.currentTimeMillis();
        // One date for both rows, so the checkDate sent can be compared with DataUtils.formatDate
        // of this same value.
        Date checked = new Date();
        String findingPhoto = Cn1.photo();
        // Two rows in one group: only F-FORKS is a Finding with remarks and the photo, while
        // F-CHAINS is OK with empty remarks and an empty photo path.
        for (String check : new String[] {"F-FORKS", "F-CHAINS"}) {
            AssetCheckList row = new AssetCheckList();
            row.groupId.setValue(group);
            row.checkedDate.setValue(checked);
            row.assetNo.setValue("FL-002");
            row.checkListId.setValue("CL-FORK-DAILY");
            row.sectionId.setValue("F1");
            row.checkId.setValue(check);
            row.outcome.setValue(check.equals("F-FORKS") ? "Finding" : "OK");
            row.remarks.setValue(check.equals("F-FORKS") ? "Bent tine" : "");
            row.photoPath.setValue(check.equals("F-FORKS") ? findingPhoto : "");
            row.detailDone.setValue(true);
            row.lineDone.setValue(true);
            row.masterDone.setValue(true);
            db.save(row);
        }
        // The reading photo row shares the group, asset and checklist of the check rows but has no
        // check id; the test expects its server id under the key photo of ids.
        AssetCheckListPhoto reading = new AssetCheckListPhoto();
        reading.groupId.setValue(group);
        reading.assetNo.setValue("FL-002");
        reading.checkListId.setValue("CL-FORK-DAILY");
        reading.photoPath.setValue(Cn1.photo());
        db.save(reading);

        Cn1.syncTwice();

        List<JSONObject> up = kept("uploadCheckList");
        // Two check rows and a reading photo must yield a single upload, with both checks in its
        // checks array.
        assertEquals(1, up.size());
        JSONObject sent = up.get(0).getJSONObject("data");
        assertEquals(2, sent.getJSONArray("checks").length());
        JSONObject first = sent.getJSONArray("checks").getJSONObject(0);
        assertEquals(group, first.getString("group"));
        // The expected operator is the same prefix the group id was built from.
        assertEquals("E200", first.getString("operator"));
        assertEquals(DataUtils.formatDate(checked), first.getString("checkDate"));
        JSONObject ids = sent.getJSONObject("ids");
        // Files are named by the server id plus _Check_Photo: the reading photo's id under the key
        // photo, the Finding's under its check id F-FORKS.
        assertTrue("reading photo", stored("Fixed Asset Maintenance", ids.getLong("photo") + "_Check_Photo"));
        assertTrue("finding photo", stored("Fixed Asset Maintenance", ids.getLong("F-FORKS") + "_Check_Photo"));
        assertEquals(1, kept("checkListUploaded").size());
        // The acknowledgement names the upload it answers: its recId is that upload's numeric id
        // as a string.
        assertEquals(String.valueOf(up.get(0).getLong("id")), kept("checkListUploaded").get(0).getJSONObject("data").getString("recId"));
        // No filter is given, so this asserts that no AssetCheckList row at all is left in the
        // local store after the sync.
        assertEquals(0, Cn1.rows(AssetCheckList.class).size());
    }

    @Test
    public void machineReadingGoesUpOnceAndGetsTheServerId() throws Throwable {
        // NewReadingScreen's new reading from the asset's last reading, then the dialog's OK
        MachineHours reading = new MachineHours();
        reading.assetNo.setValue("FL-001");
        reading.start.setValue(1520.5);
        reading.startDate.setValue(DataUtils.formatDate(new Date()));
        reading.startTime.setValue(DataUtils.formatTime(new Date()));
        reading.end.setValue(Double.valueOf("1534.25"));
        reading.endDate.setValue(DataUtils.formatDate(new Date()));
        reading.endTime.setValue(DataUtils.formatTime(new Date()));
        db.save(reading);

        Cn1.syncTwice();

        List<JSONObject> up = kept("APP_SET_USER_APP_DATA");
        assertEquals(1, up.size());
        JSONObject log = up.get(0).getJSONObject("data");
        assertEquals("FL-001", log.getString("assetNo"));
        // 1520.5 and 1534.25 are exact binary fractions, so both reads can be compared with a
        // delta of 0.
        assertEquals(1520.5, log.getDouble("startRead"), 0);
        assertEquals(1534.25, log.getDouble("endRead"), 0);
        // The local row is found by its own recordID; its emcRecordId is read as a Double and must
        // equal the id the server gave the upload.
        MachineHours stored = Cn1.rows(MachineHours.class, "recordID", reading.recordId.value).get(0);
        assertEquals(up.get(0).getLong("id"), ((Double) stored.emcRecordId.value).longValue());
    }

    @Test
    public void jobSavedByItsScreenAfterTheFirstUploadIsCreatedOnceAndCompletedOnceWithItsPhoto() throws Throwable {
        // no background pass in between: the screen reads the job before its first upload
        AppBootstrap.cancelDownloadPoll();
        Cn1.quiet();
        // NewPreventativeJobForm's OK, and a photo taken for the job (PhotoSourceScreen)
        Jobs job = new Jobs();
        job.jobType.set("Preventative");
        job.jobStatus.set("Open");
        job.assetNo.set("FL-002");
        job.jobDescription.set("Replace mast chain");
        job.jobDate.set(new Date());
        job.jobPriority.set("Finding");
        db.save(job);
        // the job screen opened from the list before the upload
        Cn1.onEdt(() -> new emc.userapp.jobs.forms.PreventativeScreen(job));
        // The photo is tied to the job by the job's local recordId, not by a server id.
        Attachments photo = new Attachments();
        photo.jobRecordId.set(job.recordId.get());
        photo.attachmentFilePath.set(Cn1.photo());
        db.save(photo);

        // the upload stores the server's id
        Cn1.syncTwice();
        List<JSONObject> created = kept("setMechanicData");
        assertEquals(1, created.size());
        // After the first sync there is exactly one setMechanicData, and the local job's
        // jobRecordId, held as an Integer, equals its id.
        assertEquals(created.get(0).getLong("id"), ((Integer) Cn1.rows(Jobs.class, "recordID", job.recordId.value).get(0).jobRecordId.value).longValue());

        // Notes (which saves the job's date), back, then Done marks it completed
        Cn1.tap("Notes");
        Cn1.onEdt(() -> new emc.userapp.jobs.forms.PreventativeScreen(job));
        Cn1.tap("Done");
        Cn1.ok();
        Cn1.syncTwice();

        List<JSONObject> sent = kept("setMechanicData");
        // The first sync's create plus this completion; any further setMechanicData would make the
        // count 3.
        assertEquals("created once, completed once", 2, sent.size());
        JSONObject completed = sent.get(1).getJSONObject("data").getJSONObject("job");
        assertEquals("Completed", completed.getString("jobStatus"));
        // The completion carries the id from the create, so it refers to the same server record
        // rather than a new one.
        assertEquals(created.get(0).getLong("id"), completed.getLong("jobRecordId"));
        String name = photo.attachmentFilePath.get().toString().replaceAll(".*/", "");
        // The job photo is expected under the created job's server id, an underscore and that file
        // name.
        assertTrue("photo kept", stored("Fixed Asset Maintenance", created.get(0).getLong("id") + "_" + name));
        assertEquals(1, kept("jobUploaded").size());
        // completedId must match the second upload's id, the completion, not the create.
        assertEquals(String.valueOf(sent.get(1).getLong("id")), kept("jobUploaded").get(0).getJSONObject("data").getString("completedId"));
        // The local job must carry an upload date once the completion has gone up.
        assertNotNull(Cn1.rows(Jobs.class, "recordID", job.recordId.value).get(0).uploadedDate.value);
    }
}
