package emc.userapp;

import com.codename1.push.PushCallback;

public class PushNotificationService extends com.codename1.impl.android.PushNotificationService {

    @Override
    public PushCallback f() {
        if(EMCDriverAppStub.isRunning()) {
            EMCDriverAppStub.getInstance();
            PushTarget target = EMCDriverAppStub.getPushTarget();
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
    public Class g() {
        return EMCDriverAppStub.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channel settings for this application
        h("android.NotificationChannel.id", "cn1-channel");
        h("android.NotificationChannel.name", "Notifications");
        h("android.NotificationChannel.description", "Remote notifications");
        h("android.NotificationChannel.importance", "2");
        h("android.NotificationChannel.enableLights", "true");
        h("android.NotificationChannel.lightColor", "-65536");
        h("android.NotificationChannel.enableVibration", "false");
        h("android.NotificationChannel.vibrationPattern", null);
    }
}
