package emc.userapp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Codename One's Android stub for the start class {@code emc.userapp.EMCDriverApp}: the activity Android starts. It
 * holds the app's instance and tells the push classes whether the app is in the foreground.
 */
public class EMCDriverAppStub extends Activity {

    private static final String START_CLASS = "emc.userapp.EMCDriverApp";

    private static EMCDriverAppStub instance;
    private static PushTarget app;
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    public static EMCDriverAppStub getInstance() {
        return instance;
    }

    public static PushTarget getPushTarget() {
        return app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created once per process on the first resume and kept in a static field, so later
        // activities reuse the same app instance.
        if (app == null) {
            try {
                app = (PushTarget) Class.forName(START_CLASS).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                // A start class that cannot be built stops the resume, with the class name as the
                // message.
                throw new IllegalStateException(START_CLASS, ex);
            }
        }
        running = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the push classes see the app as not running from the
        // start of the pause.
        running = false;
        super.onPause();
    }
}
