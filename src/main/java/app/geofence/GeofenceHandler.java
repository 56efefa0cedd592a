package app.geofence;

import app.session.AppBootstrap;

/**
 * Only callback a acts; b does nothing.
 */
public class GeofenceHandler implements app.geofence.GeofenceListener {
    // Forwards the geofence id with event type 1.
    @Override
    public void a(String loc) {
        AppBootstrap.recordGeofenceEvent(loc, 1);
    }

    @Override
    public void b(String loc) {
    }

}
