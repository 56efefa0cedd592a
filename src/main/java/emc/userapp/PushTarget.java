package emc.userapp;

import com.codename1.push.PushCallback;

/**
 * The app as the Android stub hands it to the push classes: the start class, which takes Codename One's push
 * callbacks (push, registered, registration error).
 */
public interface PushTarget extends PushCallback {
}
