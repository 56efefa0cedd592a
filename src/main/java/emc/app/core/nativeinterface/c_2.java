package emc.app.core.nativeinterface;

/**
 * Native background location tracking (AppBootstrap.startLocationTracking/resumeLocation). The
 * native side records each position through app.session.AppBootstrap.recordLocation.
 */
public interface c_2 extends b.a.p.NativeInterface {
    // Stops (pauses) tracking.
    void a();

    // Prepares the service and asks for the location permission.
    void b();

    // Starts tracking.
    void c();

    // True when tracking is already running.
    boolean d();

    // True when the location permission is granted.
    boolean e();

    // True when the service is ready to start.
    boolean f();
}
