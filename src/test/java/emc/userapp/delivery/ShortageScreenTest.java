package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import emc.userapp.Cn1;
import emc.userapp.data.model.TripDetails;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A battery short at VER's first stop (route R300, Harbour Tyres), with the reason it was not delivered. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShortageScreenTest {

    /**
     * Runs before tShort..., which continues on the Short Deliveries scanner this test leaves
     * open.
     */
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
        // The blank first entry of the picker is the first reason, which is stored as "Not On
        // Truck".
        Cn1.tap(" ");
        Cn1.tap("Done");
        Cn1.tap("OK");
        // the other battery is still to be accounted for: the next scan is asked for
        Cn1.await("Scanning not supported. Please enter the value manually.");
        Cn1.tap("Cancel");
        // The scanned battery is marked scanned out with a short quantity of 1.
        TripDetails d = Cn1.rows(TripDetails.class, "tripId", "R300", "serialNumber", "SN100002").get(0);
        assertEquals("Not On Truck", d.shortageReason.get());
        assertEquals(1.0, d.scannedShortQuantity.<Double>get(), 0);
        assertTrue(d.scannedOut.<Boolean>get());
    }

    /** Pallet PAL-02 holds two lines of BAT-200, the first of 2 not yet delivered and the second of 1 delivered: one battery of it is short. */
    @Test
    public void tShortOnAPalletGoesToTheLineWithRoom() throws Throwable {
        TripDetails[] lines = new TripDetails[2];
        for (int i = 0; i < 2; i++) {
            lines[i] = new TripDetails();
            lines[i].tripId.set("R300");
            lines[i].lineNumber.set(1);
            lines[i].detailType.set("Deliveries");
            lines[i].itemId.set("BAT-200");
            lines[i].palletId.set("PAL-02");
            lines[i].invoiceNo.set("NO");
            lines[i].requiredQuantity.set(2.0 - i);
            lines[i].scannedOutQuantity.set((double) i);
            lines[i].scannedOut.set(i == 1);
        }
        AppBootstrap.getDatabase().save(lines[0]);
        AppBootstrap.getDatabase().save(lines[1]);
        // Continues on the Short Deliveries screen left by the previous test.
        Cn1.tap("Start Scanning");
        Cn1.scan("PAL-02");
        Cn1.await("Please provide the reason why the item could not be delivered.");
        Cn1.tap(" ");
        Cn1.tap("Done");
        Cn1.tap("OK");
        Cn1.await("Scanning not supported. Please enter the value manually.");
        Cn1.tap("Cancel");
        java.util.List<TripDetails> pallet = Cn1.rows(TripDetails.class, "palletId", "PAL-02");
        assertEquals(1.0, pallet.get(0).scannedShortQuantity.<Double>get(), 0);
        assertEquals(0.0, pallet.get(0).scannedOutQuantity.<Double>get(), 0);
        assertEquals(1.0, pallet.get(1).scannedOutQuantity.<Double>get(), 0);
    }
}
