package app.ui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import emc.userapp.Cn1;
import org.junit.Test;

/**
 * The initial data download after the first login, and Download Status (side menu) over its rows.
 */
public class DataDownloadPanelTest {

    @Test
    public void initialDownloadCompletesAndDownloadStatusShowsIt() throws Exception {
        Cn1.startApp("DEMO");
        Cn1.await("Log In");
        Cn1.type("Email Address", "ben.mechanic@demo.test");
        Cn1.type("Password", "ben-pass");
        Cn1.tap("Log In");
        Cn1.await("We will start the downloading of the data required by the app now.");
        // ok returns the dialog's title, which shows which dialog was answered.
        assertEquals("Downloading Data", Cn1.ok());
        Cn1.await("Your data download has completed.");
        assertEquals("Download", Cn1.ok());
        assertEquals("Home", Cn1.title());

        Cn1.menu("Download Status");
        Cn1.await("Refresh");
        assertEquals("Data Download", Cn1.title());
        // ben's teams hold three assets in service (stubs/server/data.json)
        assertNotNull(Cn1.find("Assets"));
        // The Assets row shows 3/3 once all three assets in the server's data are held.
        assertNotNull(Cn1.find("3/3"));
        // Refresh reads the rows again, in place of the ones shown
        int shown = Cn1.texts().split("3/3").length;
        Cn1.tap("Refresh");
        assertEquals(shown, Cn1.texts().split("3/3").length);
    }
}
