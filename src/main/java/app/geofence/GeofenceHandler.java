package app.geofence;

import app.session.AppBootstrap;

/**
 * Only callback a acts; b does nothing.
 */
public class GeofenceHandler implements app.geofence.GeofenceListener {
    // Forwards the geofence id with event type 1.
    @Override
    public void onExit(String geofenceId) {
        AppBootstrap.recordGeofenceEvent(geofenceId, 1);
    }

    @Override
    public void onEntered(String geofenceId) {
    }

}
