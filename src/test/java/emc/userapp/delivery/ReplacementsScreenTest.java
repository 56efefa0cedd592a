/*
 * Checks a battery replacement at one stop. Short Replace without a scan is refused, scanning the
 * old battery prompts for its replacement's barcode, and scanning that replacement marks both rows
 * scanned out and the stop's replacement done.
 */
package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emc.userapp.Cn1;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import org.junit.Test;

/**
 * A replacement at VER's second stop (route R300, Hill Motors): the old battery SN088880 (an
 * invoiced collection) is scanned in, then its replacement SN099990 out.
 */
public class ReplacementsScreenTest {

    @Test
    public void batteryIsSwappedForItsReplacement() throws Exception {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Hill Motors");
        Cn1.tap("Replacements");
        // With nothing scanned yet, Short Replace answers with a dialog titled Scanning Failed.
        Cn1.tap("Short Replace");
        Cn1.await("Please scan in battery to be collected: ");
        assertEquals("Scanning Failed", Cn1.ok());

        Cn1.tap("Start Scanning");
        Cn1.scan("SN088880");
        Cn1.await("Please scan in replacement with barcode : LID099990 : SN099990");
        assertEquals("Replacement", Cn1.ok());
        Cn1.scan("SN099990");
        Cn1.await("1/1");
        // The old battery's row is marked scanned out too, although it is collected rather than
        // delivered.
        assertTrue(Cn1.rows(TripDetails.class, "tripId", "R300", "serialNumber", "SN088880").get(0).scannedOut.<Boolean>get());
        TripDetails replacement = Cn1.rows(TripDetails.class, "tripId", "R300", "serialNumber", "SN099990").get(0);
        assertTrue(replacement.scannedOut.<Boolean>get());
        assertEquals(1.0, replacement.scannedOutQuantity.<Double>get(), 0);
        assertTrue(Cn1.rows(TripLines.class, "tripId", "R300", "lineNumber", 2).get(0).replacementCompleted.<Boolean>get());
    }
}
