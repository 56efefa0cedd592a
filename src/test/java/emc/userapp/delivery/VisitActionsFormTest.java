package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emc.userapp.Cn1;
import emc.userapp.data.model.TripLines;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A customer visit on VER's route R300 (Harbour Tyres, line 1): starting it, then the visit's buttons. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitActionsFormTest {

    @Test
    public void a_startsTheVisit() throws Exception {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Harbour Tyres");
        TripLines line = Cn1.rows(TripLines.class, "tripId", "R300", "lineNumber", 1).get(0);
        assertTrue(line.started.<Boolean>get());
        assertNotNull(line.startDate.get());
        assertEquals("Harbour Tyres", Cn1.title());
    }

    @Test
    public void b_buttonsOpenTheVisitsSections() throws Exception {
        Cn1.tap("Instructions");
        Cn1.await("Deliver at the back gate");
        assertEquals("Instructions", Cn1.ok());
        // Each section must come back to the visit, shown by Complete Visit, before the next
        // button is tapped.
        for (String section : new String[] {"Deliveries", "Collections", "Returns", "Scrap"}) {
            Cn1.tap(section);
            assertEquals(section, Cn1.title());
            Cn1.tap("Back");
            Cn1.await("Complete Visit");
        }
        Cn1.tap("Complete Visit");
        Cn1.await("Signature Name");
        // no replacements and no survey at this customer: neither is offered, and both count as done
        Cn1.tap("Back");
        Cn1.await("Complete Visit");
        assertNull(Cn1.find("Replacements"));
        assertNull(Cn1.find("Survey"));
        TripLines line = Cn1.rows(TripLines.class, "tripId", "R300", "lineNumber", 1).get(0);
        assertTrue(line.replacementCompleted.<Boolean>get() && line.surveyCompleted.<Boolean>get());
    }

    @Test
    public void c_stopWhoseCustomerIsNotStoredOpens() throws Exception {
        // The stop is built in memory only, with customer C404. The form must fall back to that id
        // for its title and must refuse navigation for lack of GPS coordinates.
        TripLines stop = new TripLines();
        stop.tripId.set("R300");
        stop.lineNumber.set(3);
        stop.customerId.set("C404");
        // The form is constructed on the UI thread.
        Cn1.onEdt(() -> new VisitActionsForm(stop));
        assertEquals("C404", Cn1.title());
        Cn1.tap("Navigate To Customer");
        Cn1.await("Customer GPS Coordinates not set up.");
        assertEquals("GPS Coordinates", Cn1.ok());
    }
}
