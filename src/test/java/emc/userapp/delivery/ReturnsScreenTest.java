/*
 * Checks a return at one stop: checking with no serial is refused, and scanning the listed battery
 * marks its row scanned out with quantity 1 and the stop's returns done.
 */
package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emc.userapp.Cn1;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import org.junit.Test;

/** Returns at VER's first stop (route R300, Harbour Tyres): battery SN070555 goes back. */
public class ReturnsScreenTest {

    @Test
    public void scannedBatteryIsReturned() throws Exception {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Harbour Tyres");
        Cn1.tap("Returns");
        // Check Serial Number with an empty field asks for a serial in a dialog titled Serial
        // Number.
        Cn1.tap("Check Serial Number");
        Cn1.await("Please enter or scan the serial number.");
        assertEquals("Serial Number", Cn1.ok());
        Cn1.tap("Start Scanning");
        Cn1.scan("SN070555");
        Cn1.await("1/1");
        TripDetails d = Cn1.rows(TripDetails.class, "tripId", "R300", "serialNumber", "SN070555").get(0);
        assertTrue(d.scannedOut.<Boolean>get());
        assertEquals(1.0, d.scannedOutQuantity.<Double>get(), 0);
        assertTrue(Cn1.rows(TripLines.class, "tripId", "R300", "lineNumber", 1).get(0).returnsCompleted.<Boolean>get());
    }
}
