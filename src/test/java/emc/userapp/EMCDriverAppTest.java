/*
 * Runs the app's startup the way the platform does, with init and then start on the event dispatch
 * thread. It then polls until the splash form and after it the login form become the current form.
 * Once the login form shows, it opens the app's own database file and reads SQLite's catalog to
 * check that every expected table exists.
 */
package emc.userapp;

import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import emc.userapp.menu.LoginScreen;
import emc.userapp.menu.PreviewScreen;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;

import com.codename1.db.Cursor;
import com.codename1.db.Database;
import com.codename1.ui.CN;
import com.codename1.ui.Display;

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

    /**
     * Polls every 20 ms until the current form is an instance of the given class, and returns
     * false once the deadline passes. A null current form makes isInstance false, so polling can
     * start before any form exists.
     */
    private static boolean waitForForm(Class<?> form, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (form.isInstance(CN.getCurrentForm())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void startShowsSplashThenLoginWithTheTablesCreated() throws Exception {
        Cn1.init();
        // Both calls run inside one EDT task so that start always follows init; init gets null
        // instead of a context object.
        Cn1.onEdt(() -> {
            EMCDriverApp app = new EMCDriverApp();
            app.init(null);
            app.start();
        });
        assertTrue("splash first", waitForForm(PreviewScreen.class, 3000));
        // The login wait gets 15 seconds because it begins only after the splash appeared and has
        // to cover the rest of startup.
        assertTrue("then login", waitForForm(LoginScreen.class, 15000));

        Set<String> tables = new TreeSet<>();
        // Opens the database by the name AppBootstrap reports, so the query reads the same file
        // the app created.
        Database db = Display.getInstance().openOrCreate(AppBootstrap.getDatabase().getDbName());
        // sqlite_master lists one row per table. The TreeSet sorts the names, which keeps the
        // failure message readable.
        Cursor c = db.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'");
        while (c.next()) {
            tables.add(c.getRow().getString(0));
        }
        c.close();
        db.close();
        // TABLES is split on single spaces, so names must be separated by exactly one space with
        // none at the ends. containsAll lets extra tables pass.
        assertTrue("missing: " + tables, tables.containsAll(Arrays.asList(TABLES.split(" "))));
    }
}
