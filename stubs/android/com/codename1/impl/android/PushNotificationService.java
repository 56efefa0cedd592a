/*
 * Stand-in for Codename One's Android port class com.codename1.impl.android.PushNotificationService (the Android
 * port is not served by the registries reached here): the members the app's PushNotificationService and
 * PushReceiver call.
 */
package com.codename1.impl.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.codename1.push.PushCallback;

public abstract class PushNotificationService extends Service {

    /** The running app, to hand pushes to. */
    public abstract PushCallback getPushCallbackInstance();

    /** The app's stub activity. */
    public abstract Class getStubClass();

    /** A setting of the notification channel. */
    public void setProperty(String key, String value) {
        if (value == null) {
            AndroidImplementation.properties.remove(key);
        } else {
            AndroidImplementation.properties.setProperty(key, value);
        }
    }

    /** Starts the push service, which stands in for the Play Store's push delivery. */
    public static void startServiceIfRequired(Class service, Context context) {
        context.startService(new Intent(context, service));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
