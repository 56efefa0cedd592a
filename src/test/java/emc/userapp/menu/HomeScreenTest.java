package emc.userapp.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.AppSettings;
import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.checklist2.ChecklistService;
import emc.userapp.data.tables.checklist.AssetCheckList;
import emc.userapp.data.tables.checklist.CheckListMaster;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Home: its tiles and side-menu items per company (RouteValidator), and Log Out with its guard.
 * Each test starts and ends on the login screen, setting the Server Preferences it needs.
 */
public class HomeScreenTest {

    @BeforeClass
    public static void start() throws Exception {
        Cn1.startApp("DEMO");
        Cn1.await("Log In");
    }

    @Test
    public void tilesAndSideMenuFollowTheCompany() throws Exception {
        logIn("DEMO", "ben.mechanic@demo.test", "ben-pass");
        for (String tile : new String[] {"Route", "Checklist", "Preventative", "Day Readings", "Log Out"}) {
            assertNotNull(tile, Cn1.find(tile));
        }
        Cn1.tap("Route");
        // On DEMO the Route tile only shows a "Not Available" dialog instead of opening a screen.
        Cn1.await("Implementation and setup required.");
        assertEquals("Not Available", Cn1.ok());
        openSideMenu();
        assertNotNull(Cn1.find("Preventative Jobs"));
        assertNotNull(Cn1.find("Machine Day Readings"));
        Cn1.tap("Log Out");
        Cn1.await("Log In");

        // WAIDLER keeps only the Route tile; the other three tiles and both side-menu items must
        // be absent.
        logIn("WAIDLER", "carl.collector@waidler.test", "carl-pass");
        assertNotNull(Cn1.find("Route"));
        for (String tile : new String[] {"Checklist", "Preventative", "Day Readings"}) {
            assertNull(tile, Cn1.find(tile));
        }
        openSideMenu();
        assertNull(Cn1.find("Preventative Jobs"));
        assertNull(Cn1.find("Machine Day Readings"));
        Cn1.tap("Log Out");
        Cn1.await("Log In");
    }

    @Test
    public void logOutIsRefusedWhileAChecklistIsOpenThenReturnsToTheLoginScreen() throws Throwable {
        logIn("DEMO", "ben.mechanic@demo.test", "ben-pass");
        // a checklist added as New Checklist's "Yes" adds it, not yet done
        QueryBuilder master = new QueryBuilder(StatementType.SELECT, CheckListMaster.class);
        master.addCondition(CheckListMaster.class, "checkListId", ComparisonOperator.EQUALS, "CL-FORK-DAILY");
        CheckListMaster daily = (CheckListMaster) AppBootstrap.getDatabase().fetchOne(master, CheckListMaster.class);
        // Creates the checklist on the EDT; a stored AssetCheckList row is what the Log Out below
        // is expected to object to.
        Cn1.onEdt(() -> ChecklistService.createChecklist("FL-001", daily, false, false));

        Cn1.menu("Log Out");
        Cn1.await("A Check List is currently in progress. Please Complete the Check List before logging out.");
        // The refused Log Out leaves the user logged in and on Home.
        assertEquals("Logout", Cn1.ok());
        assertEquals("Home", Cn1.title());
        assertTrue(AppSettings.isLoggedIn());

        // no screen drops an open checklist: the test does, and Log Out goes through
        AppBootstrap.getDatabase().executeUpdate(new QueryBuilder(StatementType.DELETE, AssetCheckList.class));
        // APP_LOGOUT records for user U200 are counted before and after, so earlier logouts in
        // other tests do not affect the expected +1.
        int logouts = Cn1.server().store().find("APP_LOGOUT", "DEMO", r -> "U200".equals(r.optString("userId"))).size();
        Cn1.tap("Log Out");
        Cn1.await("Log In");
        assertEquals("Login", Cn1.title());
        assertFalse(AppSettings.isLoggedIn());
        assertEquals(logouts + 1, Cn1.server().store().find("APP_LOGOUT", "DEMO", r -> "U200".equals(r.optString("userId"))).size());
    }

    @Test
    public void serverPreferencesOutliveLogOutAndARestart() throws Exception {
        logIn("DEMO", "anna.driver@demo.test", "anna-pass");
        Cn1.tap("Log Out");
        Cn1.await("Log In");

        // the app started again: a new process holds none of the preferences until init reads them back
        AppBootstrap.setServerHost(null);
        AppBootstrap.setServerPort(null);
        AppBootstrap.setServerAppId(null);
        Cn1.onEdt(() -> new emc.userapp.EMCDriverApp().init(null));
        assertEquals("127.0.0.1", AppBootstrap.getServerHost());
        assertEquals(String.valueOf(Cn1.server().port()), AppBootstrap.getServerPort());
        assertEquals("DEMO", AppBootstrap.getServerAppId());
        Cn1.login("anna.driver@demo.test", "anna-pass");
        assertEquals("Home", Cn1.title());
    }

    /** Server Preferences (side menu of the login screen) for the company at the stand-in, then Log In. */
    private static void logIn(String company, String email, String password) throws Exception {
        // Runs from the login screen; it both types the preferences and waits for "Log In" before
        // calling Cn1.login.
        Cn1.menu("Server Preferences");
        Cn1.typeAfter("Company ID", company);
        Cn1.typeAfter("Server IP", "127.0.0.1");
        Cn1.typeAfter("Server Port", String.valueOf(Cn1.server().port()));
        Cn1.tap("Save");
        Cn1.await("Log In");
        Cn1.login(email, password);
    }

    private static void openSideMenu() throws Exception {
        // Opens the side menu through the current form's toolbar on the EDT, then waits for its
        // "Settings" item to appear.
        Cn1.onEdt(() -> Cn1.form().getToolbar().openSideMenu());
        Cn1.await("Settings");
    }
}
