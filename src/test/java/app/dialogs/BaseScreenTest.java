package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import app.store.DataUtils;
import emc.userapp.Cn1;
import emc.userapp.EMCDriverApp;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.codename1.ui.Command;
import com.codename1.ui.Toolbar;

/**
 * What every root screen offers when logged in (shown on Home): the status dialog behind the
 * network dot with View Messages and Backup Data, and the side menu's Force Sync.
 */
public class BaseScreenTest {

    @BeforeClass
    public static void start() throws Exception {
        // The app starts and logs in once for the whole class. Each test then begins from a fresh
        // Home screen.
        Cn1.startApp("DEMO");
        Cn1.await("Log In");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
    }

    @Before
    public void home() throws Exception {
        // Built on the EDT, as all Codename One UI must be.
        Cn1.onEdt(() -> AppBootstrap.getHomeClass().newInstance());
    }

    @Test
    public void networkDotShowsTheStatusDialog() throws Exception {
        tapDot();
        Cn1.await("View Messages");
        // The dialog's title shows the connection state.
        assertEquals("Online", Cn1.title());
        assertNotNull(Cn1.find("Backup Data"));
        // the last download and upload (the poll uploads every few seconds: their dates, not times)
        assertNull(Cn1.find("Awaiting Download"));
        assertNull(Cn1.find("Awaiting Upload"));
        // Compared as a formatted date, so an upload seconds later does not make the text differ.
        assertNotNull(Cn1.find(DataUtils.formatDate(AppBootstrap.getLastSyncDate())));
        Cn1.ok();
        assertEquals("Home", Cn1.title());
    }

    @Test
    public void viewMessagesListsThePushReceived() throws Exception {
        // a push as Codename One hands it to the app
        new EMCDriverApp().push("Route R200 was moved to tomorrow.");
        tapDot();
        Cn1.tap("View Messages");
        Cn1.await("Route R200 was moved to tomorrow.");
        assertEquals("Messages", Cn1.title());
        // The entry is listed under its source, "Push".
        assertNotNull(Cn1.find("Push"));
    }

    @Test
    public void backupDataIsKeptByTheServer() throws Exception {
        tapDot();
        Cn1.tap("Backup Data");
        Cn1.await("Your data has been backed up.");
        // Cn1.ok returns the title of the dialog it dismisses.
        assertEquals("DB Backup", Cn1.ok());

        // Exactly one backup for company DEMO under module "Base"; no other test in this class
        // makes one.
        List<JSONObject> kept = Cn1.server().store().find("newUploadFile", "DEMO", r -> "Base".equals(r.optString("module")));
        assertEquals(1, kept.size());
        String name = kept.get(0).getJSONObject("data").getString("fileName");
        // The file name is the app id and the user name joined with underscores, followed by more
        // text.
        assertTrue(name, name.startsWith("EMCUser_ben.mechanic@demo.test_"));
        boolean db = false;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Cn1.server().store().file("Base", name)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // The flag is set by any entry whose name ends with the database file suffix.
                db |= e.getName().endsWith("_emc_db_file");
            }
        }
        assertTrue("the database is in the backup", db);
    }

    @Test
    public void forceSyncUploadsAndDownloads() throws Exception {
        // a position the location service hands to the app, waiting for the upload
        AppBootstrap.recordLocation(51.5, -0.12, System.currentTimeMillis());
        Date before = new Date();
        // Sleeps 10 ms so the clock passes `before`, since after() is strict.
        Thread.sleep(10);
        Cn1.menu("Force Sync");
        // the download (every 5 minutes otherwise) is done when its time is taken
        long end = System.currentTimeMillis() + 30000;
        // Polls every 100 ms for up to 30 s.
        while (!AppBootstrap.getLastSyncDate().after(before) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("downloaded", AppBootstrap.getLastSyncDate().after(before));
        // The one recorded position reaches the server as a single logLocation row.
        assertEquals(1, Cn1.server().store().find("logLocation", "DEMO", r -> true).size());
    }

    /** Taps the network dot: the toolbar command showing the status icon. */
    private static void tapDot() throws Exception {
        // The network dot is the first right bar command that has an icon.
        Cn1.touch(Cn1.get(() -> {
            Toolbar bar = Cn1.form().getToolbar();
            for (Command c : bar.getRightBarCommands()) {
                if (c.getIcon() != null) {
                    return bar.findCommandComponent(c);
                }
            }
            throw new AssertionError("no network dot");
        }));
    }
}
