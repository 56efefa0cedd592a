package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emc.userapp.Cn1;
import emc.userapp.data.model.TripDetails;
import org.junit.Test;

/** Deliveries at VER's first stop (route R300, Harbour Tyres): the pallet PAL-01 holds both BAT-100 batteries. */
public class DeliveryScreenTest {

    @Test
    public void palletScanDeliversItsItems() throws Exception {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Harbour Tyres");
        Cn1.tap("Deliveries");
        Cn1.tap("Start Scanning");
        // one battery of the pallet is refused: the pallet is scanned as a whole
        Cn1.scan("SN100001");
        Cn1.await("The serial number scanned is in a pallet. Please scan the pallet number to deliver the items in that pallet number.");
        assertEquals("Serial Number", Cn1.ok());
        // A pallet scan delivers every item on the pallet, here both batteries.
        Cn1.scan("PAL-01");
        // ACID-5L is still to deliver, so the next scan is asked for
        Cn1.await("Scanning not supported. Please enter the value manually.");
        Cn1.tap("Cancel");
        // 2/2 counts both batteries delivered by the one pallet scan.
        Cn1.await("2/2");
        for (TripDetails d : Cn1.rows(TripDetails.class, "tripId", "R300", "palletId", "PAL-01")) {
            assertTrue(d.scannedOut.<Boolean>get());
            // Each serial counts as a quantity of 1.
            assertEquals(1.0, d.scannedOutQuantity.<Double>get(), 0);
        }
    }
}
