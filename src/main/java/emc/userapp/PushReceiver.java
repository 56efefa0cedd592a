/*
 * Receives push broadcasts and routes them by intent action: registration results, incoming
 * messages and boot completion. While the app runs, an incoming message goes to the push target on
 * the Codename One event thread. Otherwise the message is appended to the pending list and, for
 * some message types, shown as a system notification built from the pending lines. A registration
 * stores the id in SharedPreferences and in Preferences under push_key, registers it on the
 * server, then tells the target. After boot the push service is started when hasAndroidMarket
 * reports false.
 */
package emc.userapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.codename1.io.Preferences;
import com.codename1.io.Util;
import com.codename1.push.PushCallback;
import com.codename1.ui.Display;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PushReceiver extends BroadcastReceiver {

    /**
     * Both names are used in handleRegistration: the first names the SharedPreferences file and
     * the second is the key the registration id is stored under.
     */
    private static String preferencesName = "";
    private static String registrationKeyName = "registrationKey";

    /**
     * Downloads a bitmap from the given url
     *
     * @param strUrl {@link String} url to download image from
     * @return {@link Bitmap} of the image
     */
    private Bitmap downloadBitmap(final String strUrl) {
        // Any failure, from a malformed URL to undecodable data, is printed and leaves the result
        // null, so callers get null instead of an exception.
        Bitmap bitmap = null;
        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream input = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            // Log exception
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Handles a received push message.
     */
    private void handleMessage(final Context context, Intent intent) {
        //get the sdkVersion
        int sdkVersion = Build.VERSION.SDK_INT;
        // messageType selects the handling below, while message, image and category are passed
        // through to the push content, pending-list and notification helpers.
        final String messageType = intent.getExtras().getString("messageType");
        final String message = intent.getExtras().getString("message");
        String image = intent.getExtras().getString("image");
        String category = intent.getExtras().getString("category");

        System.out.println("Push message received: " + message);
        System.out.println("Push type: " + messageType);
        System.out.println("Is running: " + EMCDriverAppStub.isRunning());
        if (EMCDriverAppStub.isRunning()) {
            EMCDriverAppStub.getInstance();
            PushTarget target = EMCDriverAppStub.getPushTarget();
            if (target != null && (target instanceof PushCallback)) {
                // Save the type of the last push received
                Display.getInstance().setProperty("pushType", messageType);
                // The push is delivered on the Codename One event thread through callSerially, and
                // initPushContent runs before the target receives the message.
                Display.getInstance().callSerially(new Runnable() {
                    public void run() {
                        com.codename1.impl.android.AndroidImplementation.initPushContent(message, image, messageType, category, context);
                        // Types 3 and 6 carry two parts separated by ';', and each part is pushed
                        // in turn: "a;b" pushes "a" then "b". Type 101 starts with a count and a
                        // space, which are stripped: "3 New jobs" pushes "New jobs".
                        if (messageType != null && !messageType.equals("") && (Integer.parseInt(messageType) == 3 || Integer.parseInt(messageType) == 6)) {
                            String[] splitMessage = message.split(";");
                            target.push(splitMessage[0]);
                            target.push(splitMessage[1]);
                        } else if ("101".equals(messageType)) {
                            target.push(message.substring(message.indexOf(" ") + 1));
                        } else {
                            target.push(message);
                        }
                    }
                });
            }
        }

        // The message is stored and a system notification considered only when the app is not
        // running, because a running app already received it above.
        if (!EMCDriverAppStub.isRunning()) {
            com.codename1.impl.android.AndroidImplementation.appendNotification(messageType, message, image, category, context);
            int number = -1;
            if ("101".equals(messageType)) {
                // For type 101, the number before the first space becomes the badge count: "3 New
                // jobs" gives 3. For other types, number stays -1 and the line count is used
                // instead.
                String countText = message.substring(0, message.indexOf(" "));
                number = Integer.parseInt(countText);
            }
            // A notification is built only when messageType is null or empty, parses below 2, or
            // is exactly 3, 4, 5, 6 or 101. Types 2 and 7, for example, are only appended to the
            // pending list and show nothing.
            if (!(messageType != null && !messageType.equals("") && Integer.parseInt(messageType) >= 2
                    && (!messageType.equals("3")) && (!messageType.equals("4")) && (!messageType.equals("5")) && (!messageType.equals("6")) && (!messageType.equals("101")))) {

                String title = "Operator";
                String tickerText = "";
                if ("101".equals(messageType)) {
                    tickerText = message.substring(message.indexOf(" ") + 1);
                } else {
                    tickerText = message;
                }
                // For types 3 and 6, the ticker shows only the first ';' part. Type 4 uses its
                // first part as the title and its second as the ticker: "Job;Arrived" gives title
                // Job and ticker Arrived.
                if (messageType != null && !messageType.equals("") && (Integer.parseInt(messageType) == 3 || Integer.parseInt(messageType) == 6)) {
                    String[] splitMessage = message.split(";");
                    tickerText = splitMessage[0];
                }

                if (messageType != null && !messageType.equals("") && Integer.parseInt(messageType) == 4) {
                    String[] splitMessage = message.split(";");
                    tickerText = splitMessage[1];
                    title = splitMessage[0];
                }

                final NotificationManager nManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent notificationIntent = new Intent(context, EMCDriverAppStub.class);
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

                Bitmap bm = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_notification)).getBitmap();
                final NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_small_notification)
                        .setLargeIcon(bm)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setTicker(tickerText);
                // Types 5 and 6 are silent; every other shown type, including a missing type,
                // plays the default notification sound.
                if (messageType == null || messageType.equals("") || Integer.parseInt(messageType) != 5 && Integer.parseInt(messageType) != 6) {
                    nBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
                if (sdkVersion >= 21) { // Lollipop and later
                    nBuilder.setCategory("Notification");
                }

                com.codename1.impl.android.AndroidImplementation.setNotificationChannel(nManager, nBuilder, context);

                // A single pending line for this type becomes the content text, and several lines
                // are listed in an inbox style, so three lines give three inbox rows.
                String[] lines = com.codename1.impl.android.AndroidImplementation.getPendingPush(messageType, context);
                if (lines.length == 1) {
                    nBuilder.setContentText(lines[0]);
                } else {
                    NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

                    for (int j = 0; j < lines.length; j++) {
                        inbox.addLine(lines[j]);
                    }
                    nBuilder.setStyle(inbox);
                }
                // On API 22 and later, the badge number is the parsed type 101 count when there is
                // one, else the number of pending lines, so three inbox lines give 3.
                if (sdkVersion >= 22) { // Lollipop MR1 and later
                    if (number >= 0) {
                        nBuilder.setNumber(number);
                    } else {
                        nBuilder.setNumber(lines.length);
                    }
                }
                // Actions and the big picture are added only for a single pending line, since
                // several lines already use the inbox style and setStyle would replace it.
                if (category != null && lines.length == 1) {
                    try {
                        com.codename1.impl.android.AndroidImplementation.addActionsToNotification(null, category, nBuilder, notificationIntent, context);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (image != null && lines.length == 1) {
                    final String imageUrl = image;
                    // The image is downloaded off the receiving thread with AsyncTask.execute, and
                    // the notification is posted only afterwards; if the download fails, the big
                    // picture is null.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                            style.bigPicture(downloadBitmap(imageUrl));
                            nBuilder.setStyle(style);
                            nManager.notify(1, nBuilder.build());
                        }
                    });
                } else {
                    // Every notification is posted with id 1, so each new one replaces the one
                    // already shown.
                    nManager.notify(1, nBuilder.build());
                }
            }
        }
    }

    /**
     * Handles the result of a push registration.
     */
    private void handleRegistration(final Context context, Intent intent) {
        final String registrationId = intent.getStringExtra("registration_id");
        System.out.println("Push handleRegistration() received: " + registrationId);

        EMCDriverAppStub.getInstance();

        // The error extra is checked first, so an intent carrying an error reports only the error
        // (with code 0), even if a registration id is present.
        if (intent.getStringExtra("error") != null) {
            // registration failed
            final String error = intent.getStringExtra("error");
            System.out.println("Push handleRegistration() error: " + error);

            PushTarget target = EMCDriverAppStub.getPushTarget();
            if (target != null && (target instanceof PushCallback)) {
                Display.getInstance().callSerially(new Runnable() {
                    public void run() {
                        target.pushRegistrationError(error, 0);
                    }
                });
            }
        } else if (intent.getStringExtra("unregistered") != null) {
            // unregistration is done
            System.out.println("Push deregistered!");
        } else if (registrationId != null) {
            System.out.println("Push handleRegistration() Sending registration to server!");

            // The id is written to SharedPreferences and to Preferences as push_key before the
            // server registration and before the target is told.
            SharedPreferences prefs = context.getSharedPreferences(preferencesName, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(registrationKeyName, registrationId);

            // Save the push key to the preferences
            Preferences.set("push_key", registrationId);
            editor.commit();

            // The server address is getBaseUrl's result followed by /emc.userapp.
            com.codename1.impl.CodenameOneImplementation.registerPushOnServer(registrationId, getBaseUrl("") + "/emc.userapp", (byte) 1, "", "emc.userapp");

            PushTarget target = EMCDriverAppStub.getPushTarget();
            if (target != null && (target instanceof PushCallback)) {
                Display.getInstance().callSerially(new Runnable() {
                    public void run() {
                        target.registeredForPush(registrationId);
                    }
                });
            }
        }
    }

    /**
     * Returns suffix run through Util.xorDecode; within this receiver it is called only from
     * handleRegistration.
     */
    public String getBaseUrl(String suffix) {
        return Util.xorDecode(suffix);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each known action is compared with equals on getAction(), and any other action is
        // ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleMessage(context, intent);
        } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // After boot, the push service is started through startServiceIfRequired only when
            // hasAndroidMarket returns false.
            if (!com.codename1.impl.android.AndroidImplementation.hasAndroidMarket(context)) {
                com.codename1.impl.android.PushNotificationService.startServiceIfRequired(PushNotificationService.class, context);
            }
        }
    }

}
