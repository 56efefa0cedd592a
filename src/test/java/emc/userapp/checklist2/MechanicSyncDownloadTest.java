/*
 * Logs in as a mechanic and checks what the data download stored locally: assets, checklist
 * masters with their sections, checks and outcomes, asset-checklist links, teams and parameters.
 * The later tests change local rows to copy an older or interrupted download, run the side menu's
 * Force Sync, and poll the database until the new values land. The tests share one logged-in
 * session, and each starts from the rows the previous one left.
 */
package emc.userapp.checklist2;

import static org.junit.Assert.assertEquals;

import app.emc.tables.BaseTable;
import app.session.AppBootstrap;
import app.tables.DataDownloadStatusTable;
import emc.userapp.Cn1;
import emc.userapp.data.tables.checklist.CheckListDetails;
import emc.userapp.data.tables.checklist.CheckListLines;
import emc.userapp.data.tables.checklist.CheckListMaster;
import emc.userapp.data.tables.checklist.CheckListOutcomes;
import emc.userapp.data.tables.checklist.CheckListUtilization;
import emc.userapp.tables.AssetTeams;
import emc.userapp.tables.Assets;
import emc.userapp.tables.Parameters;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mechanic's data download (MechanicSync.downloadData) as ben.mechanic of DEMO gets it from the server
 * stand-in: at login, then with the side menu's Force Sync.
 */
public class MechanicSyncDownloadTest {

    @BeforeClass
    public static void login() throws Exception {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
    }

    /**
     * Flattens rows to a single list, row by row and column by column within each row. Two rows
     * with three columns give six values in that order, which lets one equals check cover order
     * and content together.
     */
    private static List<Object> values(List<? extends BaseTable> rows, String... columns) {
        List<Object> values = new ArrayList<>();
        for (BaseTable row : rows) {
            for (String c : columns) {
                values.add(row.getColumn(c).value);
            }
        }
        return values;
    }

    @Test
    public void loginDownloadsTheAssetsChecklistsTeamsAndParameters() throws Throwable {
        // the user's team assets, the retired FL-009 left out
        List<Assets> assets = Cn1.rows(Assets.class);
        // Row order follows download order. FL-009 is missing because the server leaves the
        // retired asset out.
        assertEquals(List.of("TRK-01", "FL-001", "FL-002"), values(assets, "assetNo"));
        // subList(1, 2) picks only FL-001. The numbers come back as Double.
        assertEquals(List.of("Forklift 1.5t", "FL-001 Forklift 1.5t", 1520.5, 20000.0, "FL-001-manual.txt"),
                values(assets.subList(1, 2), "description", "assetName", "lastReading", "maxReading", "manualAttached"));
        // Each asset is linked to the checklists it uses through CheckListUtilization rows keyed
        // by assetNumber.
        assertEquals(List.of("CL-FORK-DAILY", "CL-FORK-MONTHLY"), values(Cn1.rows(CheckListUtilization.class, "assetNumber", "FL-001"), "checkListId"));

        // each checklist with its sections, checks and three outcomes a check
        CheckListMaster truck = Cn1.rows(CheckListMaster.class, "checkListId", "CL-TRUCK-DAILY").get(0);
        assertEquals(List.of("Truck pre-trip check", "Daily", "Daily"), values(List.of(truck), "description", "operatorInterval", "requiredType"));
        // Sections point to their master by masterRecordId, and checks point to their section by
        // linesRecordId. The chain follows these local record ids, not the checklist ids.
        List<CheckListLines> sections = Cn1.rows(CheckListLines.class, "masterRecordId", truck.recordId.value);
        assertEquals(List.of("S1", "Outside", "Walk around the truck", "S2", "Cab", "Check from the driver's seat"),
                values(sections, "sectionId", "description", "instructions"));
        List<CheckListDetails> checks = Cn1.rows(CheckListDetails.class, "linesRecordId", sections.get(0).recordId.value);
        assertEquals(List.of("T-TYRES", "Tyres and wheel nuts", "T-LIGHTS", "Lights and indicators"), values(checks, "checkId", "description"));
        // The tyres check has three outcomes, flattened as type, id and description each:
        // Critical/CRIT, Finding/FIND, In Order/OK.
        assertEquals(List.of("Critical", "CRIT", "Critical - do not drive", "Finding", "FIND", "Finding - report", "In Order", "OK", "In order"),
                values(Cn1.rows(CheckListOutcomes.class, "detailRecordID", checks.get(0).recordId.value), "outcomeType", "outcomeId", "outcomeDesc"));
        assertEquals(List.of("CL-TRUCK-DAILY", "CL-FORK-DAILY", "CL-FORK-MONTHLY"), values(Cn1.rows(CheckListMaster.class), "checkListId"));

        assertEquals(List.of("T-NORTH", "TRK-01", "North Depot", "T-NORTH", "FL-001", "North Depot", "T-SOUTH", "FL-002", "South Depot"),
                values(Cn1.rows(AssetTeams.class), "teamId", "assetNumber", "description"));
        assertEquals(List.of(50000.0, 250.0, true, true), values(Cn1.rows(Parameters.class), "maxMeterRead", "maxTravelDistance", "sendCritical", "sendFinding"));
    }

    @Test
    public void forceSyncRefreshesTheParametersAndTheTeams() throws Throwable {
        // what the last download left: an older limit, and an asset since moved off the south team
        Parameters parameters = Cn1.rows(Parameters.class).get(0);
        // Lowers the stored limit so the test can tell when a fresh parameter download has
        // overwritten it.
        parameters.maxMeterRead.setValue(100.0);
        AppBootstrap.getDatabase().save(parameters);
        // A stale team link. Force Sync has to remove it, so the team rows are replaced and not
        // just added to.
        AssetTeams moved = new AssetTeams();
        moved.teamId.setValue("T-SOUTH");
        moved.assetNumber.setValue("FL-007");
        AppBootstrap.getDatabase().save(moved);

        Cn1.menu("Force Sync");
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 seconds until the parameter is back at 50000.0. The loop ends either
        // way, and the asserts then report a timeout.
        while ((Double) Cn1.rows(Parameters.class).get(0).maxMeterRead.value != 50000.0 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // Lets the app settle before the teams are checked, since they may be written after the
        // parameters.
        Cn1.idle();

        assertEquals(List.of(50000.0), values(Cn1.rows(Parameters.class), "maxMeterRead"));
        assertEquals(List.of("FL-002"), values(Cn1.rows(AssetTeams.class, "teamId", "T-SOUTH"), "assetNumber"));
        assertEquals(List.of("TRK-01", "FL-001"), values(Cn1.rows(AssetTeams.class, "teamId", "T-NORTH"), "assetNumber"));
    }

    @Test
    public void assetsSentAgainKeepOneLinkToEachOfTheirChecklists() throws Throwable {
        // the login's download stopped before it counted its assets, so the next one gets them all again
        DataDownloadStatusTable status = Cn1.rows(DataDownloadStatusTable.class, "id", "ASS").get(0);
        // A zero downloaded count for the ASS status row makes the next download fetch every asset
        // again.
        status.downloadedCount.setValue(0);
        AppBootstrap.getDatabase().save(status);

        Cn1.menu("Force Sync");
        // Force Sync first shows a "Downloading Data" dialog, and Cn1.ok() returns that title.
        assertEquals("Downloading Data", Cn1.ok());
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 seconds until AppBootstrap reports the download complete.
        while (!AppBootstrap.isDownloadComplete() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        Cn1.quiet();

        // FL-001 still has exactly one link to each checklist after its assets arrive a second
        // time, so the links are not duplicated.
        assertEquals(List.of("CL-FORK-DAILY", "CL-FORK-MONTHLY"), values(Cn1.rows(CheckListUtilization.class, "assetNumber", "FL-001"), "checkListId"));
        assertEquals(List.of("CL-FORK-DAILY"), values(Cn1.rows(CheckListUtilization.class, "assetNumber", "FL-002"), "checkListId"));
    }
}
