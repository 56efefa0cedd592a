package emc.userapp.collections.link;

import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emc.userapp.Cn1;
import emc.userapp.data.model.TripDetails;
import emc.userapp.tables.Attachments;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Part linking at WAIDLER's second stop (route R100, Hill Motors, whose collections are linked to
 * QR serials from the range 500000-500999): a serial is checked (validatePartSerial), linked to
 * the collected tyre with its three photos and notes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartLinkDialogTest {

    /**
     * Runs first by name; b_ continues on the Collections screen and with the login this test
     * leaves behind.
     */
    @Test
    public void a_serialOutOfRangeOrLinkedBeforeIsRefused() throws Exception {
        Cn1.visit("WAIDLER", "carl.collector@waidler.test", "carl-pass", "R100", "Hill Motors");
        Cn1.tap("Collections");
        Cn1.tap("Start Scanning");
        // 400000 is below the route's range, and 5001AB below is not numeric; both are refused.
        Cn1.scan("400000");
        Cn1.await("Invalid Serial Number. Please try a different Number");
        assertEquals("Invalid", Cn1.ok());
        Cn1.tap("Start Scanning");
        Cn1.scan("5001AB");
        Cn1.await("Invalid Serial Number. Please try a different Number");
        assertEquals("Invalid", Cn1.ok());

        // 500777 went up linked to a part on an earlier trip: the server refuses it
        Cn1.server().store().add("uploadTrip", "WAIDLER", new JSONObject().put("tripId", "R100")
                .put("collections", new JSONArray().put(new JSONObject().put("lsr", "500777"))));
        // The earlier trip's record must be on the server before this scan, since a serial that
        // reached the server before is refused even though it is in range.
        Cn1.tap("Start Scanning");
        Cn1.scan("500777");
        Cn1.await("Invalid Serial Number. Please try a different Number");
        assertEquals("Invalid", Cn1.ok());
        // After each refusal the form stays on Collections.
        assertEquals("Collections", Cn1.title());
    }

    @Test
    public void b_partIsLinkedWithItsPhotosAndNotes() throws Exception {
        Cn1.tap("TYRE-22");
        Cn1.tap("VIN1HGCM82633A004352");
        assertEquals("Link Part", Cn1.ok());
        Cn1.scan("500123");
        Cn1.await("500123");
        Cn1.touch(button("Link Part"));
        // notes typed, then the photos taken and one viewed: the notes are still there
        Cn1.type("", "Left rear tyre");
        for (String photo : new String[] {"Part Number Image", "Overview Image", "Warranty Tag Image"}) {
            Cn1.tap(photo);
            Cn1.pick(Cn1.image());
        }
        Cn1.tap("Part Number Image");
        Cn1.tap("View");
        assertEquals("Photo", Cn1.title());
        Cn1.tap("Back");
        // The notes typed before the photos must still be there after viewing one.
        Cn1.await("Left rear tyre");
        Cn1.touch(button("Back"));
        Cn1.await("Items To Collect");

        TripDetails tyre = Cn1.rows(TripDetails.class, "tripId", "R100", "itemId", "TYRE-22").get(0);
        assertEquals("500123", tyre.linkedSerial.get());
        assertEquals("Left rear tyre", tyre.notes.get());
        assertTrue(tyre.scannedOut.<Boolean>get());
        // The three photos are tied to the tyre through its local recordId.
        assertEquals(3, Cn1.rows(Attachments.class, "jobRecordId", tyre.recordId.get()).size());
    }

    /** The button showing the text on the form itself (the title may show the same text). */
    private static Component button(String text) throws Exception {
        Cn1.await(text);
        return Cn1.get(() -> find(Cn1.form().getContentPane(), text));
    }

    /**
     * Depth-first search that returns the first Button with exactly this text, or null if none.
     * Searching from the content pane leaves out the title.
     */
    private static Component find(Component c, String text) {
        if (c instanceof Button && text.equals(((Button) c).getText())) {
            return c;
        }
        // The instanceof test in the condition lets leaf components end the loop at once.
        for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            Component r = find(((Container) c).getComponentAt(i), text);
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
