package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.session.AppBootstrap;
import app.store.QueryBuilder;
import app.tables.ConnectionDetailsTable;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.server.DetailsHost;

import com.codename1.ui.Button;

/**
 * Server Preferences (side menu of the login screen): Save with its checks, and Load Server Details
 * from the server-details text the stand-in serves on the fixed https host.
 */
public class ServerDetailsDialogTest {

    @BeforeClass
    public static void start() throws Exception {
        // the fixed host points at this machine through a hosts file read at the JVM's first name
        // lookup, and its certificate is trusted through a trust store: both set before anything starts
        Path dir = Files.createTempDirectory(Path.of("target"), "details-host");
        // The hosts file and trust store properties are set before startApp, ahead of the JVM's
        // first name lookup.
        DetailsHost.systemProperties(dir).forEach(System::setProperty);
        Cn1.startApp("DEMO");
        Cn1.await("Log In");
        // The details host listens on 443 with the name the app requests, serving files from the
        // same directory.
        Cn1.server().startDetailsHost(443, "config.example", dir);
    }

    @Before
    public void serverPreferences() throws Exception {
        Cn1.onEdt(() -> AppBootstrap.getLoginClass().newInstance());
        Cn1.menu("Server Preferences");
        // The label is matched exactly as the screen spells it.
        Cn1.await("Load Sever Details");
    }

    @Test
    public void saveRefusesAnEmptyFieldThenStoresTheDetails() throws Throwable {
        String port = String.valueOf(Cn1.server().port());
        // Typed in lower case but stored upper case, as the WAIDLER check below shows.
        Cn1.typeAfter("Company ID", "waidler");
        Cn1.typeAfter("Server IP", "");
        Cn1.tap("Save");
        Cn1.await("Please set your Server IP");
        // The dialog's title names the field that is empty.
        assertEquals("Server IP", Cn1.ok());

        Cn1.typeAfter("Server IP", "127.0.0.1");
        Cn1.tap("Save");
        Cn1.await("Log In");

        ConnectionDetailsTable row = (ConnectionDetailsTable) AppBootstrap.getDatabase()
                .queryFirst(new QueryBuilder(StatementType.SELECT, ConnectionDetailsTable.class), ConnectionDetailsTable.class);
        assertEquals("WAIDLER", row.companyId.getValue());
        assertEquals("127.0.0.1", row.host.getValue());
        // The port field was not typed, so it keeps the test server's port that was already filled
        // in.
        assertEquals(port, row.port.getValue());
    }

    @Test
    public void loadServerDetailsFillsTheFieldsForTheCompany() throws Exception {
        String port = String.valueOf(Cn1.server().port());
        // An empty Company ID is refused before any request is made.
        Cn1.typeAfter("Company ID", "");
        Cn1.tap("Load Sever Details");
        Cn1.await("Please enter your Company ID first.");
        assertEquals("Server Details", Cn1.ok());

        Cn1.typeAfter("Server IP", "");
        Cn1.typeAfter("Server Port", "");
        Cn1.typeAfter("Company ID", "ver");
        // the load fills the fields from the network thread, then checks the IP on the EDT once the
        // request ends: pressed on the EDT and waited for, so the fields are cleared below only after that check
        Button load = (Button) Cn1.await("Load Sever Details");
        Cn1.onEdt(() -> {
            load.pressed();
            load.released();
        });

        // The company id comes back upper case: "ver" shows as VER.
        assertNotNull(Cn1.await("VER"));
        assertNotNull(Cn1.await("127.0.0.1"));
        assertNotNull(Cn1.await(port));

        // a company id that only begins another's (WAIDLER) has no details
        Cn1.typeAfter("Server IP", "");
        Cn1.typeAfter("Server Port", "");
        Cn1.typeAfter("Company ID", "waid");
        Cn1.tap("Load Sever Details");
        Cn1.await("No server details found for your company.");
        assertEquals("Server Details", Cn1.ok());
        // The failed lookup leaves the cleared fields empty.
        assertNull(Cn1.find("127.0.0.1"));
    }
}
