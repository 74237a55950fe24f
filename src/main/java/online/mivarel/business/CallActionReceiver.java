/*
 * Reacts to two notification-action broadcasts. A reject action clears the call notification and
 * tells the session layer to reject the call. A read action removes the message notification and
 * posts a mark-read request.
 */
package online.mivarel.business;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles notification actions: rejecting an incoming call and marking a
 * message as read on the server.
 */
public class CallActionReceiver extends BroadcastReceiver {
    static final String ACTION_REJECT = "online.mivarel.business.ACTION_CALL_REJECT";
    static final String ACTION_READ   = "online.mivarel.business.ACTION_MARK_READ";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields 0, which the read branch treats as no notification to cancel.
        final int nid = intent.getIntExtra("nid", 0);
        final NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (ACTION_REJECT.equals(intent.getAction())) {
            final String callId = intent.getStringExtra(MivarelNotifications.EXTRA_CALL_ID);
            // A null call id becomes the empty string for cancelCall but reaches rejectCall
            // unchanged.
            MivarelNotifications.cancelCall(context, callId == null ? "" : callId);
            MivarelSession.rejectCall(context, callId);
        } else if (ACTION_READ.equals(intent.getAction())) {
            final String kind = intent.getStringExtra("kind");
            final String id   = intent.getStringExtra("id");
            if (manager != null && nid != 0) manager.cancel(nid);
            if (kind != null && id != null) {
                // Non-digits are stripped so the id is written as a bare JSON number; for example,
                // "m-42" becomes "id":42.
                MivarelSession.postAction(context, "/api/mark-read",
                        "{\"kind\":\"" + kind + "\",\"id\":" + id.replaceAll("[^0-9]", "") + "}",
                        "\"ok\":true", null);
            }
        }
    }
}
