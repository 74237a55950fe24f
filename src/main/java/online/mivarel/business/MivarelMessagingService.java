package online.mivarel.business;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM data pushes and shows the native call or message notification.
 */
public class MivarelMessagingService extends FirebaseMessagingService {

    @Override public void onNewToken(final String token) {
        // The sent flag is reset to false so the new token counts as not yet sent.
        getSharedPreferences("mivarel", MODE_PRIVATE).edit()
            .putString("fcm_token", token).putBoolean("fcm_token_sent", false).apply();
        MivarelSession.registerPush(this);
        MainActivity.onFcmToken(token);
    }

    @Override public void onMessageReceived(final RemoteMessage message) {
        final Map<String, String> d = message.getData();
        if (d == null || d.isEmpty()) return;

        MivarelNotifications.createChannels(this);
        // A push without "kind" is handled as a message.
        final String kind = d.get("kind") == null ? "message" : d.get("kind");
        final String callId = d.get("callId");

        // Call ended → drop the ringing UI
        if ("call_cancel".equals(kind)) {
            // A missing callId is passed as "", while the call path below uses "0".
            MivarelNotifications.cancelCall(this, callId == null ? "" : callId);
            return;
        }

        // Global toggle off → swallow notifications (but never the call-kill above).
        if (!MivarelNotifications.enabled(this)) return;

        if ("call".equals(kind)) {
            // Ignore stale pushes.
            final long sentAt = parse(d.get("sentAt"));
            // sentAt is epoch milliseconds. A missing or unparsable value gives 0 and skips the
            // age check. A push sent 60 000 ms ago is dropped.
            if (sentAt > 0 && System.currentTimeMillis() - sentAt > 50_000) return;

            // No native call screen while the app is in the foreground.
            if (MainActivity.inForeground) return;

            MivarelNotifications.showCall(this,
                    callId == null ? "0" : callId,
                    d.get("fromName"),
                    "video".equals(d.get("callType")),
                    d.get("url"),
                    d.get("photo"));
            return;
        }

        // In the foreground, only notify when "chat" is "0".
        final String chat = d.get("chat");
        // A missing "chat" counts as not "0", so such messages are suppressed while the app is in
        // the foreground.
        if (MainActivity.inForeground && !"0".equals(chat)) return;

        MivarelNotifications.showMessage(this,
                d.get("title"), d.get("body"), d.get("tag"), d.get("url"), d.get("photo"),
                d.get("group"), d.get("channel"),
                d.get("convId"), d.get("threadId"));
    }

    /**
     * Null or non-numeric input yields 0, which callers treat as "no timestamp".
     */
    private static long parse(final String s) {
        try { return Long.parseLong(s); } catch (Exception e) { return 0L; }
    }
}
