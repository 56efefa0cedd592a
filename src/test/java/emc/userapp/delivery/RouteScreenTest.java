/*
 * Drives the Route screen through JUnit tests that share one app session and run in name order, so
 * each test resumes on the screen the previous one left. The class setup starts the app and logs
 * in once. The tests then download the trip by route id, start the route after a machine-hours
 * reading, open the stop list, and check that completion is refused away from home. The assertions
 * check both the screens shown and the rows stored locally.
 */
package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emc.userapp.Cn1;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.model.TripMaster;
import emc.userapp.tables.Customers;
import emc.userapp.tables.MachineHours;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Route screen's three steps for VER's driver (route R300 on the server stand-in), in order:
 * download the trip by its route id, start the route (a machine reading first), the stop list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouteScreenTest {

    @BeforeClass
    public static void login() throws Exception {
        Cn1.startApp("VER");
        Cn1.login("dan.driver@ver.test", "dan-pass");
        Cn1.tap("Route");
        // The No answer must be followed by the Physical Scanner prompt; if it is not, the setup
        // fails and none of the tests run.
        Cn1.tap("No");
        assertEquals("Physical Scanner", Cn1.ok());
    }

    @Test
    public void a_downloadsTripByRouteId() throws Exception {
        Cn1.tap("Start Route");
        assertEquals("Route", Cn1.ok());
        Cn1.tap("Scan QR Code");
        // An unknown route id is scanned first, so the download has to fail before the valid id
        // R300 is typed.
        Cn1.scan("R999");
        assertEquals("Download Failed", Cn1.ok());

        Cn1.type("", "R300");
        Cn1.tap("Start Route");
        assertEquals("Route Info", Cn1.ok());
        Cn1.await("Your Trip information has been downloaded. You may start the trip now.");
        // R300 is expected to give one master row, two lines, two details on pallet PAL-01 and two
        // customers; changing the route's data changes these counts.
        assertEquals(1, Cn1.rows(TripMaster.class, "tripId", "R300").size());
        assertEquals(2, Cn1.rows(TripLines.class, "tripId", "R300").size());
        assertEquals(2, Cn1.rows(TripDetails.class, "tripId", "R300", "palletId", "PAL-01").size());
        assertEquals(2, Cn1.rows(Customers.class, "tripId", "R300").size());
    }

    @Test
    public void b_startsRouteAfterMachineReading() throws Exception {
        Cn1.tap("Start Route");
        assertEquals("Machine Hours", Cn1.ok());
        Cn1.type("", "120500");
        Cn1.tap("OK");
        Cn1.tap("Back");
        // The reading is stored against asset TRK-01 before Start Route is tapped again, and this
        // time that tap opens the stop list.
        assertEquals(1, Cn1.rows(MachineHours.class, "assetNo", "TRK-01").size());

        Cn1.tap("Start Route");
        Cn1.await("Harbour Tyres");
        assertTrue(Cn1.rows(TripMaster.class, "tripId", "R300").get(0).started.<Boolean>get());
    }

    @Test
    public void c_stopListOpensTheVisit() throws Exception {
        // This relies on test b having left the stop list open; run on its own, it fails.
        Cn1.await("1 Quay Street, Port Town");
        Cn1.await("Hill Motors");
        Cn1.tap("Harbour Tyres");
        assertEquals("Harbour Tyres", Cn1.title());
        Cn1.await("Start Customer Visit");
    }

    /** The test's port reports the position 0,0, far from the route's home. */
    @Test
    public void d_routeIsCompletedOnlyBackHome() throws Exception {
        Cn1.tap("Back");
        Cn1.tap("Complete Route");
        Cn1.await("You may only complete a route once you are back home.");
        Cn1.await("Navigate Back Home");
        // Completion is refused before any outstanding-visit list is shown.
        assertNull(Cn1.find("Outstanding Visits"));
    }
}
