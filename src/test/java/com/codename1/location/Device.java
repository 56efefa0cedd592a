package com.codename1.location;

/** The device's side of Codename One's location support in the tests: a position reported to the listener the app set, as the port reports it. */
public final class Device {

    public static boolean tracked() {
        // A null listener means the app is not tracking location.
        return LocationManager.getLocationManager().getListener() != null;
    }

    public static void moveTo(double lat, double lon) {
        Location l = new Location();
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTimeStamp(System.currentTimeMillis());
        // Runs on the calling thread, not the EDT. It throws NullPointerException when no listener
        // is set, so check tracked first.
        LocationManager.getLocationManager().getListener().locationUpdated(l);
    }
}
