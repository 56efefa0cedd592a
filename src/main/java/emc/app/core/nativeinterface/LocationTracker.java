package emc.app.core.nativeinterface;

import com.codename1.system.NativeInterface;

/**
 * Native background location tracking (AppBootstrap.startLocationTracking/stopLocationTracking). The
 * native side records each position through app.session.AppBootstrap.recordLocation.
 */
public interface LocationTracker extends NativeInterface {
    // Stops (pauses) tracking.
    void stop();

    // Prepares the service and asks for the location permission.
    void prepare();

    // Starts tracking.
    void start();

    // True when tracking is already running.
    boolean isRunning();

    // True when the location permission is granted.
    boolean hasPermission();

    // True when the service is ready to start.
    boolean isReady();
}
