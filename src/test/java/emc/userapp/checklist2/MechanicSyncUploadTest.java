package emc.userapp.checklist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.config.AppSettings;
import app.emc.tables.BaseTable;
import app.geofence.GeofencingLogTable;
import app.session.AppBootstrap;
import app.store.DataStore;
import app.store.DataUtils;
import app.store.QueryBuilder;
import app.tables.LocationTrackingLogTable;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.EMCDriverApp;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.model.TripMaster;
import emc.userapp.data.tables.checklist.AssetCheckList;
import emc.userapp.data.tables.checklist.AssetCheckListPhoto;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.MachineHours;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stub.server.CompanyServer;

/**
 * The mechanic's uploads in the sync (MechanicSync.isReady, run by AppBootstrap.sync's flushQueue) against
 * the company server's stand-in: asset checklists, machine readings and preventative jobs, stored as their
 * screens store them.
 */
public class MechanicSyncUploadTest {

    private CompanyServer server;
    private DataStore db;

    @Before
    public void startAppAndServer() throws Throwable {
        Cn1.init();
        server = CompanyServer.start(0, Path.of("../stubs/server/data.json"), Files.createTempDirectory(Path.of("target"), "store"));
        Cn1.onEdt(() -> new EMCDriverApp().init(null));
        db = AppBootstrap.getDatabase();
        // nothing left for the sync from other tests
        for (Class<? extends BaseTable> c : Arrays.<Class<? extends BaseTable>>asList(TripMaster.class, TripLines.class,
                TripDetails.class, GeofencingLogTable.class, LocationTrackingLogTable.class, AssetCheckList.class,
                AssetCheckListPhoto.class, MachineHours.class, Jobs.class)) {
            db.executeUpdate(new QueryBuilder(StatementType.DELETE, c));
        }
        // Server Preferences for DEMO, and LoginScreen.onLoginSuccess for ben.mechanic
        AppBootstrap.setServerProtocol("http");
        AppBootstrap.setActiveUserName("127.0.0.1");
        AppBootstrap.setActiveUserToken(String.valueOf(server.port()));
        AppBootstrap.setServerUser("emc");
        AppBootstrap.setServerKey("app");
        AppBootstrap.setServerAppId("DEMO");
        AppSettings.setRegion("U200");
        AppSettings.setServerAddress("E200");
        AppSettings.setAccountEmail("Ben");
        AppSettings.setAuthCode("Mechanic");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<JSONObject> kept(String cmd) {
        return server.store().find(cmd, "DEMO", d -> true);
    }

    @Test
    public void finishedChecklistIsUploadedAcknowledgedAndRemoved() throws Throwable {
        // ChecklistService.createChecklist's rows, each answered "In Order" (CheckListDetailForm), then Done (ChecklistScreen2)
        String group = "E200_" + System.currentTimeMillis();
        Date checked = new Date();
        for (String check : new String[] {"F-FORKS", "F-CHAINS"}) {
            AssetCheckList row = new AssetCheckList();
            row.groupId.setValue(group);
            row.checkedDate.setValue(checked);
            row.assetNo.setValue("FL-002");
            row.checkListId.setValue("CL-FORK-DAILY");
            row.sectionId.setValue("F1");
            row.checkId.setValue(check);
            row.outcome.setValue("OK");
            row.remarks.setValue("");
            row.detailDone.setValue(true);
            row.lineDone.setValue(true);
            row.masterDone.setValue(true);
            db.save(row);
        }

        assertTrue(db.isReady());

        List<JSONObject> up = kept("uploadCheckList");
        assertEquals(1, up.size());
        JSONObject checks = up.get(0).getJSONObject("data");
        assertEquals(2, checks.getJSONArray("checks").length());
        JSONObject first = checks.getJSONArray("checks").getJSONObject(0);
        assertEquals(group, first.getString("group"));
        assertEquals("FL-002", first.getString("asset"));
        assertEquals("E200", first.getString("operator"));
        assertEquals("OK", first.getString("outcome"));
        assertEquals(DataUtils.formatDate(checked), first.getString("checkDate"));
        assertEquals(String.valueOf(up.get(0).getLong("id")), kept("checkListUploaded").get(0).getJSONObject("data").getString("recId"));
        assertEquals(0, db.queryList(new QueryBuilder(StatementType.SELECT, AssetCheckList.class), AssetCheckList.class).size());
    }

    @Test
    public void machineReadingIsUploadedAndGetsTheServerId() throws Throwable {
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

        assertTrue(db.isReady());

        List<JSONObject> up = kept("APP_SET_USER_APP_DATA");
        assertEquals(1, up.size());
        JSONObject log = up.get(0).getJSONObject("data");
        assertEquals("FL-001", log.getString("assetNo"));
        assertEquals(1520.5, log.getDouble("startRead"), 0);
        assertEquals(1534.25, log.getDouble("endRead"), 0);
        assertEquals(reading.endDate.value, log.getString("endDate"));
        QueryBuilder q = new QueryBuilder(StatementType.SELECT, MachineHours.class);
        q.addCondition(MachineHours.class, "recordID", ComparisonOperator.EQUALS, reading.recordId.value);
        MachineHours stored = (MachineHours) db.queryFirst(q, MachineHours.class);
        assertEquals(up.get(0).getLong("id"), ((Double) stored.emcRecordId.value).longValue());
    }

    @Test
    public void preventativeJobIsCreatedOnTheServerThenCompletedAndMarkedUploaded() throws Throwable {
        // NewPreventativeJobForm's OK
        Jobs job = new Jobs();
        job.jobType.set("Preventative");
        job.jobStatus.set("Open");
        job.assetNo.set("FL-002");
        job.jobDescription.set("Replace mast chain");
        job.jobDate.set(new Date());
        job.jobPriority.set("Finding");
        db.save(job);
        QueryBuilder q = new QueryBuilder(StatementType.SELECT, Jobs.class);
        q.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, job.recordId.value);

        assertTrue(db.isReady());
        List<JSONObject> created = kept("setMechanicData");
        assertEquals(1, created.size());
        assertEquals("Replace mast chain", created.get(0).getJSONObject("data").getJSONObject("job").getString("jobDescription"));
        Jobs stored = (Jobs) db.queryFirst(q, Jobs.class);
        assertEquals(created.get(0).getLong("id"), ((Integer) stored.jobRecordId.value).longValue());

        // PreventativeScreen's Done
        stored.jobDate.set(new Date());
        stored.jobStatus.set("Completed");
        db.saveEntity(stored);

        assertTrue(db.isReady());
        List<JSONObject> sent = kept("setMechanicData");
        assertEquals(2, sent.size());
        JSONObject completed = sent.get(1).getJSONObject("data").getJSONObject("job");
        assertEquals("Completed", completed.getString("jobStatus"));
        assertEquals(created.get(0).getLong("id"), completed.getLong("jobRecordId"));
        JSONObject ack = kept("jobUploaded").get(0).getJSONObject("data");
        assertEquals(String.valueOf(sent.get(1).getLong("id")), ack.getString("completedId"));
        assertEquals("Finding", ack.getString("priority"));
        assertNotNull(((Jobs) db.queryFirst(q, Jobs.class)).uploadedDate.value);
    }
}
