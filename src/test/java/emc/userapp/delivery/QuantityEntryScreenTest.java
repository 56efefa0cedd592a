package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emc.userapp.Cn1;
import emc.userapp.data.model.TripDetails;
import org.junit.Test;

/** The quantity of an uncoded item (ACID-5L, 4 expected) delivered at VER's first stop (route R300, Harbour Tyres). */
public class QuantityEntryScreenTest {

    @Test
    public void deliveredQuantityIsStored() throws Exception {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Harbour Tyres");
        Cn1.tap("Deliveries");
        Cn1.tap("ACID-5L");
        assertEquals("Deliveries - ACID-5L", Cn1.title());
        Cn1.await("Required : 4");
        Cn1.type("", "5");
        Cn1.tap("OK");
        Cn1.await("Quantity may not exceed the required quantity.");
        assertEquals("Quantity", Cn1.ok());

        Cn1.type("5", "4");
        Cn1.tap("OK");
        assertEquals("Deliveries", Cn1.title());
        Cn1.await("4/4");
        TripDetails acid = Cn1.rows(TripDetails.class, "tripId", "R300", "itemId", "ACID-5L").get(0);
        assertEquals(4.0, acid.scannedOutQuantity.<Double>get(), 0);
        assertTrue(acid.scannedOut.<Boolean>get());
    }
}
