/*
 * Checks that starting a route begins device tracking and that a reported position is written to
 * the local tracking log. It then checks that syncing uploads the log under logLocation and
 * empties it.
 */
package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import app.tables.LocationTrackingLogTable;
import com.codename1.location.Device;
import emc.userapp.Cn1;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The route's location tracking: Start Route starts the tracking service, each position the
 * device reports is logged, and the sync uploads the log with logLocation.
 */
public class RouteTrackingTest {

    @Test
    public void startedRouteLogsTheDevicesPositionsAndUploadsThem() throws Throwable {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Harbour Tyres");
        assertTrue("tracking started with the route", Device.tracked());
        // The download poll is cancelled before the move, so the counts below see only this one
        // position.
        AppBootstrap.cancelDownloadPoll();
        Cn1.quiet();

        Device.moveTo(-33.9249, 18.4241);
        List<LocationTrackingLogTable> log = Cn1.rows(LocationTrackingLogTable.class);
        assertEquals(1, log.size());
        assertEquals(18.4241, (Double) log.get(0).longitude.get(), 0);

        // After two syncs, exactly one logLocation record must be on the server, with the latitude
        // at data.gps[0].lat, and the local log must be empty.
        Cn1.syncTwice();
        List<JSONObject> up = Cn1.server().store().find("logLocation", "VER", r -> true);
        assertEquals(1, up.size());
        assertEquals(-33.9249, up.get(0).getJSONObject("data").getJSONArray("gps").getJSONObject(0).getDouble("lat"), 0);
        assertEquals(0, Cn1.rows(LocationTrackingLogTable.class).size());
    }
}
