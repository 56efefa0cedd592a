/*
 * Robolectric tests of the app's push receiver: each test sends a broadcast to the application,
 * runs the main looper so the receiver handles it, then checks what was recorded by the shadow
 * notification manager, the shared preferences, Codename One's Preferences or the started-service
 * queue. Notifications are read by id 1, so a later push that replaces an earlier one shows in the
 * same slot. MemoryStorage gives Preferences a Storage that keeps everything in a map, for the
 * registration test.
 */
package emc.userapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.codename1.io.Preferences;
import com.codename1.io.Storage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system notification manager, which records every notification posted, by id,
     * for the asserts.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is only queued on the main looper; idling the looper runs the receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent push(String type, String message) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageType", type).putExtra("message", message);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text null, so the assert fails on a
        // mismatch instead of a NullPointerException.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void pushWhileTheAppIsNotRunningPostsANotification() {
        // Type 4 splits the message at the semicolon: Route change becomes the title and the rest
        // the text, with a count of 1.
        broadcast(push("4", "Route change;Trip 12 starts at 9:00"));
        Notification n = notifications.getNotification(1);
        assertEquals("Route change", text(n, Notification.EXTRA_TITLE));
        assertEquals("Trip 12 starts at 9:00", text(n, Notification.EXTRA_TEXT));
        assertEquals(1, n.number);

        // A type 1 push reposts id 1 with the title Operator and adds its text as a second line
        // under the earlier one, so the count goes to 2.
        broadcast(push("1", "Call the office"));
        n = notifications.getNotification(1);
        assertEquals("Operator", text(n, Notification.EXTRA_TITLE));
        assertArrayEquals(new CharSequence[]{"Trip 12 starts at 9:00", "Call the office"},
                n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals(2, n.number);
    }

    @Test
    public void aPushWithNoTypePostsItsText() {
        broadcast(push("", "Call the office"));
        assertEquals("Call the office", String.valueOf(notifications.getNotification(1).tickerText));
    }

    @Test
    public void registrationStoresTheKey() {
        // Preferences needs a Storage under Robolectric; the map-backed one keeps push_key for the
        // assert.
        Storage.setStorageInstance(new MemoryStorage());
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-key-1"));
        assertEquals("device-key-1", app.getSharedPreferences("", 0).getString("registrationKey", null));
        assertEquals("device-key-1", Preferences.get("push_key", null));
    }

    @Test
    public void bootStartsTheFallbackPushServiceWhenThereIsNoMarket() {
        broadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals(PushNotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void anImageThatCannotBeFetchedStillPostsTheNotification() throws InterruptedException {
        broadcast(push("1", "See the picture").putExtra("image", "no-such-picture"));
        // Polls at most 100 times at 50 ms, about five seconds, and stops as soon as any
        // notification is posted.
        for (int i = 0; i < 100 && notifications.size() == 0; i++) {
            Thread.sleep(50); // the picture is fetched off the main thread
        }
        assertEquals("See the picture", text(notifications.getNotification(1), Notification.EXTRA_TEXT));
    }

    /** The device storage Codename One's Android port gives the app's preferences. */
    static class MemoryStorage extends Storage {
        private final Map<String, Object> files = new HashMap<>();

        @Override
        public boolean exists(String name) {
            return files.containsKey(name);
        }

        @Override
        public boolean writeObject(String name, Object o, boolean report) {
            files.put(name, o);
            return true;
        }

        @Override
        public Object readObject(String name, boolean report) {
            return files.get(name);
        }
    }
}
