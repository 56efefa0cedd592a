/*
 * Checks quantity entry for an uncoded item. A quantity above the required one is refused and the
 * required one is saved. Then, with rows changed by hand, a new entry is added to the row that
 * still has room. Tests run in name order: the second starts on the Deliveries screen the first
 * left open and reuses its row.
 */
package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import emc.userapp.Cn1;
import emc.userapp.data.model.TripDetails;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The quantity of an uncoded item (ACID-5L, 4 expected) delivered at VER's first stop (route R300, Harbour Tyres). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuantityEntryScreenTest {

    @Test
    public void deliveredQuantityIsStored() throws Exception {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Harbour Tyres");
        Cn1.tap("Deliveries");
        Cn1.tap("ACID-5L");
        assertEquals("Deliveries - ACID-5L", Cn1.title());
        Cn1.await("Required : 4");
        // 5 is over the required 4, so a dialog titled Quantity refuses it.
        Cn1.type("", "5");
        Cn1.tap("OK");
        Cn1.await("Quantity may not exceed the required quantity.");
        assertEquals("Quantity", Cn1.ok());

        // Replaces the 5 still in the field with 4.
        Cn1.type("5", "4");
        Cn1.tap("OK");
        assertEquals("Deliveries", Cn1.title());
        Cn1.await("4/4");
        TripDetails acid = Cn1.rows(TripDetails.class, "tripId", "R300", "itemId", "ACID-5L").get(0);
        assertEquals(4.0, acid.scannedOutQuantity.<Double>get(), 0);
        assertTrue(acid.scannedOut.<Boolean>get());
    }

    /** ACID-5L on two notes: 1.5 of the first's 4 delivered, the second's 2 in full; then 1 more (after a typing slip). */
    @Test
    public void entryAddsToTheSavedTotalsOfRowsWithRoom() throws Throwable {
        // The row the first test filled to 4 is set back to 1.5 and marked not done.
        TripDetails first = Cn1.rows(TripDetails.class, "tripId", "R300", "itemId", "ACID-5L").get(0);
        first.scannedOutQuantity.set(1.5);
        first.scannedOut.set(false);
        TripDetails second = new TripDetails();
        second.tripId.set("R300");
        second.lineNumber.set(1);
        second.detailType.set("Deliveries");
        second.itemId.set("ACID-5L");
        second.requiredQuantity.set(2.0);
        second.scannedOutQuantity.set(2.0);
        second.scannedOut.set(true);
        AppBootstrap.getDatabase().save(first);
        AppBootstrap.getDatabase().save(second);
        Cn1.tap("ACID-5L");
        Cn1.await("Delivered: 3");
        // Text that is not a number is refused with a dialog titled Entered Quantity.
        Cn1.type("", "abc");
        Cn1.tap("OK");
        Cn1.await("Please enter the quantity.");
        assertEquals("Entered Quantity", Cn1.ok());
        Cn1.type("abc", "1");
        Cn1.tap("OK");
        Cn1.await("Start Scanning");
        // The 1 goes to the first row, which has 4 - 1.5 = 2.5 of room, giving 1.5 + 1 = 2.5; the
        // second row is already at its 2 and stays at 2.
        java.util.List<TripDetails> acid = Cn1.rows(TripDetails.class, "tripId", "R300", "itemId", "ACID-5L");
        assertEquals(2.5, acid.get(0).scannedOutQuantity.<Double>get(), 0);
        assertEquals(2.0, acid.get(1).scannedOutQuantity.<Double>get(), 0);
    }
}
