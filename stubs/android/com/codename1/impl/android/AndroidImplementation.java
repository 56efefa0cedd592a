/*
 * Stand-in for Codename One's Android port class com.codename1.impl.android.AndroidImplementation (the Android port
 * is not served by the registries reached here): the static members the push classes call.
 */
package com.codename1.impl.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.codename1.push.PushAction;
import com.codename1.push.PushActionCategory;
import com.codename1.push.PushActionsProvider;
import com.codename1.push.PushContent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AndroidImplementation {

    /** The file pushes wait in while the app is not running. */
    static final String PENDING = "CN1$AndroidPendingNotifications";

    /** Settings the push service sets (PushNotificationService.setProperty), read when the notification channel is made. */
    static final Properties properties = new Properties();

    /** What the app can read about the push it is about to get. */
    public static void initPushContent(String message, String image, String type, String category, Context context) {
        PushContent.reset();
        PushContent.setBody(message);
        PushContent.setImageUrl(image);
        PushContent.setCategory(category);
        if (type != null && !type.isEmpty()) {
            PushContent.setType(Integer.parseInt(type));
        }
    }

    /** Queues a push for the app's next start. */
    public static void appendNotification(String type, String message, String image, String category, Context context) {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(PENDING, Context.MODE_APPEND))) {
            out.writeUTF(type == null ? "" : type);
            out.writeUTF(message == null ? "" : message);
            out.writeUTF(image == null ? "" : image);
            out.writeUTF(category == null ? "" : category);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** The queued pushes' texts, as the notification shows them. */
    public static String[] getPendingPush(String type, Context context) {
        List<String> lines = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(context.openFileInput(PENDING))) {
            while (true) {
                String t = in.readUTF();
                String body = in.readUTF();
                in.readUTF();
                in.readUTF();
                if (t.equals("3") || t.equals("6")) {
                    body = body.split(";")[0];
                } else if (t.equals("4")) {
                    body = body.split(";")[1];
                } else if (t.equals("101")) {
                    body = body.substring(body.indexOf(' ') + 1);
                }
                lines.add(body);
            }
        } catch (EOFException | FileNotFoundException end) {
            // all read
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return lines.toArray(new String[0]);
    }

    /** The channel the push service's settings describe (Android 8 and later). */
    public static void setNotificationChannel(NotificationManager manager, NotificationCompat.Builder builder, Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        String id = properties.getProperty("android.NotificationChannel.id", "cn1-channel");
        NotificationChannel channel = new NotificationChannel(id,
                properties.getProperty("android.NotificationChannel.name", "Notifications"),
                Integer.parseInt(properties.getProperty("android.NotificationChannel.importance",
                        String.valueOf(NotificationManager.IMPORTANCE_DEFAULT))));
        channel.setDescription(properties.getProperty("android.NotificationChannel.description"));
        channel.enableLights(Boolean.parseBoolean(properties.getProperty("android.NotificationChannel.enableLights")));
        if (properties.getProperty("android.NotificationChannel.lightColor") != null) {
            channel.setLightColor(Integer.parseInt(properties.getProperty("android.NotificationChannel.lightColor")));
        }
        channel.enableVibration(Boolean.parseBoolean(properties.getProperty("android.NotificationChannel.enableVibration")));
        manager.createNotificationChannel(channel);
        builder.setChannelId(id);
    }

    /** A button for each action of the push's category. */
    public static void addActionsToNotification(PushActionsProvider provider, String category, NotificationCompat.Builder builder,
                          Intent intent, Context context) throws IOException {
        if (provider == null) {
            return; // the categories come from the app's provider
        }
        int request = 1;
        for (PushActionCategory c : provider.getPushActionCategories()) {
            if (c.getId().equals(category)) {
                for (PushAction action : c.getActions()) {
                    Intent actionIntent = new Intent(intent).putExtra("pushActionId", action.getId());
                    builder.addAction(0, action.getTitle(),
                            PendingIntent.getActivity(context, request++, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        }
    }

    /** Whether the Play Store is installed. */
    public static boolean hasAndroidMarket(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }
}
