package emc.app.core.nativeinterface;

import app.session.AppBootstrap;

import com.codename1.location.Location;
import com.codename1.location.LocationListener;
import com.codename1.location.LocationManager;

/**
 * Stand-in for the device side of the background location-tracking native interface (LocationTracker), which only
 * a phone's native code has. Codename One's NativeLookup finds it by name on the JavaSE port; it does
 * the device's part through Codename One's own location support (the simulator's location) and feeds
 * each position to AppBootstrap.recordLocation, as the native service does.
 */
public class LocationTrackerImpl implements LocationTracker {

    private boolean running;

    public boolean isSupported() {
        return true;
    }

    public void stop() {
        LocationManager.getLocationManager().setLocationListener(null);
        running = false;
    }

    public void prepare() {
    }

    public void start() {
        LocationManager.getLocationManager().setLocationListener(new LocationListener() {
            public void locationUpdated(Location location) {
                AppBootstrap.recordLocation(location.getLatitude(), location.getLongitude(), location.getTimeStamp());
            }

            public void providerStateChanged(int newState) {
            }
        });
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean hasPermission() {
        return true;
    }

    public boolean isReady() {
        return LocationManager.getLocationManager() != null;
    }
}
