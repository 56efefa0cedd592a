/*
 * Checks the collection scan at one stop: an unknown serial is refused, then the listed serial
 * marks its detail row scanned out and the stop's collection done, with the counter going from 1
 * of 1 to 0 of 1.
 */
package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emc.userapp.Cn1;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import org.junit.Test;

/** Collections at VER's first stop (route R300, Harbour Tyres): one pallet, serial PS-8001. */
public class CollectionsFormTest {

    @Test
    public void scannedItemIsCollected() throws Exception {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Harbour Tyres");
        Cn1.tap("Collections");
        Cn1.await("1 of 1");
        Cn1.tap("Start Scanning");
        // A serial that is not on the stop is refused with a dialog titled Collections.
        Cn1.scan("PS-9999");
        Cn1.await("Invalid barcode scanned.");
        assertEquals("Collections", Cn1.ok());
        Cn1.scan("PS-8001");
        Cn1.await("0 of 1");
        assertTrue(Cn1.rows(TripDetails.class, "tripId", "R300", "serialNumber", "PS-8001").get(0).scannedOut.<Boolean>get());
        assertTrue(Cn1.rows(TripLines.class, "tripId", "R300", "lineNumber", 1).get(0).collectionCompleted.<Boolean>get());
    }
}
