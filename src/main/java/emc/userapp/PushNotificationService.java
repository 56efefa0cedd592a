/*
 * Supplies the Android push service with the app's push callback and notification channel
 * settings. A callback is handed out only while the app is running and its push target implements
 * PushCallback; otherwise null is returned. At creation, after the base service is created, the
 * channel id, name, description, importance, light and vibration settings are set as properties.
 */
package emc.userapp;

import com.codename1.push.PushCallback;

public class PushNotificationService extends com.codename1.impl.android.PushNotificationService {

    @Override
    public PushCallback getPushCallbackInstance() {
        if(EMCDriverAppStub.isRunning()) {
            EMCDriverAppStub.getInstance();
            PushTarget target = EMCDriverAppStub.getPushTarget();
            // A target that does not implement PushCallback is treated the same as having no
            // callback.
            if (target instanceof PushCallback) {
                return target;
            }
        }
        return null;
    }

    /**
     * Returns the application's stub class.
     */
    @Override
    public Class getStubClass() {
        return EMCDriverAppStub.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channel settings for this application
        setProperty("android.NotificationChannel.id", "cn1-channel");
        setProperty("android.NotificationChannel.name", "Notifications");
        setProperty("android.NotificationChannel.description", "Remote notifications");
        setProperty("android.NotificationChannel.importance", "2");
        setProperty("android.NotificationChannel.enableLights", "true");
        setProperty("android.NotificationChannel.lightColor", "-65536");
        setProperty("android.NotificationChannel.enableVibration", "false");
        setProperty("android.NotificationChannel.vibrationPattern", null);
    }
}
