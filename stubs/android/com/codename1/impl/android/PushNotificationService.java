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

    /** getPushCallbackInstance: the running app, to hand pushes to. */
    public abstract PushCallback f();

    /** getStubClass: the app's stub activity. */
    public abstract Class g();

    /** setProperty: a setting of the notification channel. */
    public void h(String key, String value) {
        if (value == null) {
            com.codename1.impl.android.e.properties.remove(key);
        } else {
            com.codename1.impl.android.e.properties.setProperty(key, value);
        }
    }

    /** startServiceIfRequired: starts the push service, which stands in for the Play Store's push delivery. */
    public static void i(Class service, Context context) {
        context.startService(new Intent(context, service));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
