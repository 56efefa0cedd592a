package emc.userapp;

import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import emc.userapp.menu.LoginScreen;
import emc.userapp.menu.PreviewScreen;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;

/**
 * The start: EMCDriverApp run as Codename One runs it (init, then start, on the EDT).
 */
public class EMCDriverAppTest {

    /** The tables initSubsystems registers, then those AppBootstrap adds. */
    private static final String TABLES = "AssetTeamsEntity AssetsEntity AttachmentsEntity AvailableSerialNumbers Customers "
            + "Items JobsEntity MachineHours NotesEntity ParametersEntity AssetCheckList AssetCheckListPhoto CheckListDetails "
            + "CheckListLines CheckListMaster CheckListOutcomes CheckListUtilization CompletedCheckLists SurveyAnswers "
            + "SurveyQuestions SurveyResponse TripCheckList TripDetails TripLines TripMaster TripScrap "
            + "EMCGeneratorTable LocalReceipt EMCProperties EMCStoredPasswords EMCMessages EMCConnectionDetails "
            + "EMCPermissionRequests EMCGeofencingLog CurrentGeofencing EMCLocationTrackingLog EMCDataDownloadStatus "
            + "EMCAppParameters";

    private static boolean waitForForm(Class<?> form, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (form.isInstance(b.a.q.i.d())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void startShowsSplashThenLoginWithTheTablesCreated() throws Exception {
        Cn1.init();
        Cn1.onEdt(() -> {
            EMCDriverApp app = new EMCDriverApp();
            app.init(null);
            app.start();
        });
        assertTrue("splash first", waitForForm(PreviewScreen.class, 3000));
        assertTrue("then login", waitForForm(LoginScreen.class, 15000));

        Set<String> tables = new TreeSet<>();
        b.a.g.b_2 db = b.a.q.t.l0().o1(AppBootstrap.getDatabase().getDbName());
        b.a.g.a_2 c = db.c("SELECT name FROM sqlite_master WHERE type = 'table'");
        while (c.next()) {
            tables.add(c.e().a(0));
        }
        c.close();
        db.a();
        assertTrue("missing: " + tables, tables.containsAll(Arrays.asList(TABLES.split(" "))));
    }
}
