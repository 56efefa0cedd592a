package app.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.session.AppBootstrap;
import app.store.DataStore;
import emc.userapp.Cn1;
import emc.userapp.tables.Customers;
import java.util.List;
import org.junit.Test;

/**
 * The arrival and departure log at a route's customers: arrival as the visit start records it
 * when the fix lies within the radius, departure through the geofence handler the port calls when the device
 * leaves the customer's fence; then the sync uploads both.
 */
public class GeofenceLogTest {

    @Test
    public void arrivalAndDepartureAtACustomerAreLoggedAndUploaded() throws Throwable {
        // Company VER is used, while the other tests use DEMO.
        Cn1.startApp("VER");
        Cn1.login("dan.driver@ver.test", "dan-pass");
        DataStore db = AppBootstrap.getDatabase();
        // no background pass uploads the log before it is read
        AppBootstrap.cancelDownloadPoll();
        Cn1.quiet();
        // the customer as the route download stores it, its geofence registered on customerId, gpsLat, gpsLon
        Customers customer = new Customers();
        customer.customerId.set("C001");
        customer.gpsLat.set(-33.91);
        customer.gpsLon.set(18.42);
        // The lat and lon saved here are what the log rows read back.
        db.save(customer);

        // Start Customer Visit with the device at the customer (VisitActionsForm)
        Cn1.onEdt(() -> AppBootstrap.recordGeofenceEvent("C001", 0));
        assertEquals("C001", AppBootstrap.loadCurrentGeofence().getLinkedId());
        // the device leaves the customer's fence
        Cn1.onEdt(() -> new GeofenceHandler().onExit("C001"));
        assertNull(AppBootstrap.loadCurrentGeofence());

        List<GeofencingLogTable> log = Cn1.rows(GeofencingLogTable.class);
        assertEquals(2, log.size());
        // Rows are in the order logged: arrival first, then departure.
        assertEquals(Integer.valueOf(0), log.get(0).type.get());
        assertEquals(Integer.valueOf(1), log.get(1).type.get());
        assertEquals("C001", log.get(1).linkedId.get());
        // The arrival takes its latitude from the customer row, -33.91.
        assertEquals(-33.91, (Double) log.get(0).lat.get(), 0);

        Cn1.syncTwice();
        // Each event is uploaded once, the arrival as gpsArrival and the departure as
        // gpsDeparture.
        assertEquals(1, Cn1.server().store().find("gpsArrival", "VER", r -> "C001".equals(r.optString("customer"))).size());
        assertEquals(1, Cn1.server().store().find("gpsDeparture", "VER", r -> "C001".equals(r.optString("customer"))).size());
    }
}
