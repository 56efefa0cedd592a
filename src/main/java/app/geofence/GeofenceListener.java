package app.geofence;

/**
 * The app's geofence callback, registered with LocationManager.addGeoFencing: a = onExit,
 * b = onEntered.
 */
public interface GeofenceListener extends com.codename1.location.GeofenceListener {
}
