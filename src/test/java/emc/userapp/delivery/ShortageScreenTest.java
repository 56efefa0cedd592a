package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emc.userapp.Cn1;
import emc.userapp.data.model.TripDetails;
import org.junit.Test;

/** A battery short at VER's first stop (route R300, Harbour Tyres), with the reason it was not delivered. */
public class ShortageScreenTest {

    @Test
    public void shortItemIsStoredWithItsReason() throws Exception {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Harbour Tyres");
        Cn1.tap("Deliveries");
        Cn1.tap("Short Delivery");
        assertEquals("Short Deliveries", Cn1.title());
        Cn1.tap("Start Scanning");
        Cn1.scan("SN100002");
        // OK with no reason chosen is refused; then the first reason is chosen in the picker
        Cn1.await("Please provide the reason why the item could not be delivered.");
        Cn1.tap("OK");
        Cn1.await("Please slect the reason for the short delivery.");
        assertEquals("Reason", Cn1.ok());
        Cn1.tap(" ");
        Cn1.tap("Done");
        Cn1.tap("OK");
        // the other battery is still to be accounted for: the next scan is asked for
        Cn1.await("Scanning not supported. Please enter the value manually.");
        Cn1.tap("Cancel");
        TripDetails d = Cn1.rows(TripDetails.class, "tripId", "R300", "serialNumber", "SN100002").get(0);
        assertEquals("Not On Truck", d.shortageReason.get());
        assertEquals(1.0, d.scannedShortQuantity.<Double>get(), 0);
        assertTrue(d.scannedOut.<Boolean>get());
    }
}
