package online.mivarel.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/** The pushes that FCM hands to MivarelMessagingService, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private MivarelMessagingService service;

    @Before public void setUp() {
        MainActivity.inForeground = false;
        // Android lets an app that targets 33 and declares USE_FULL_SCREEN_INTENT use it;
        // Robolectric's notification service answers false.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                INotificationManager.class.getClassLoader(), new Class<?>[]{INotificationManager.class},
                (proxy, method, args) -> method.getName().equals("canUseFullScreenIntent")));
        service = Robolectric.setupService(MivarelMessagingService.class);
    }

    /** Hands the service a data push as FCM does; pairs are key, value. */
    static void push(final MivarelMessagingService service, final String... pairs) {
        final Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) b.putString(pairs[i], pairs[i + 1]);
        service.onMessageReceived(new RemoteMessage(b));
    }

    static String title(final Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

    static String[] actions(final Notification n) {
        final String[] titles = new String[n.actions == null ? 0 : n.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = n.actions[i].title.toString();
        return titles;
    }

    private Notification only(final String channel) {
        Notification found = null;
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            if ((s.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                assertNull("a single notification", found);
                found = s.getNotification();
            }
        }
        assertNotNull("a notification", found);
        assertEquals(channel, found.getChannelId());
        return found;
    }

    @Test public void messagePushShowsNotificationWithMarkReadAndSummary() {
        push(service, "title", "Ada", "body", "Bonjour", "convId", "m-42", "tag", "msg-1");

        final Notification n = only(MivarelNotifications.CH_MESSAGES);
        assertEquals("Ada", title(n));
        assertEquals("Bonjour", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Marquer comme lu", actions(n)[0]);
        assertEquals(2, nm.getActiveNotifications().length);
        boolean summary = false;
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            summary |= (s.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0
                    && n.getGroup().equals(s.getNotification().getGroup());
        }
        assertTrue(summary);
    }

    @Test public void callPushShowsCallNotificationAndStartsCallScreen() {
        push(service, "kind", "call", "callId", "7", "fromName", "Ada Lovelace", "callType", "video");

        final Notification n = only(MivarelNotifications.CH_CALLS);
        assertEquals("Ada Lovelace", title(n));
        assertEquals("Appel vidéo entrant", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Répondre,Refuser", String.join(",", actions(n)));
        assertEquals(IncomingCallActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Ada Lovelace", started.getStringExtra("name"));
        assertEquals("7", started.getStringExtra("mivarel_call_id"));
    }

    @Test public void callCancelPushRemovesNotificationAndClosesCallScreen() {
        push(service, "kind", "call", "callId", "7", "fromName", "Ada");
        final IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        push(service, "kind", "call_cancel", "callId", "7");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, nm.getActiveNotifications().length);
        assertTrue(screen.isFinishing());
    }

    @Test public void staleCallPushIsDroppedButBadSentAtIsShown() {
        push(service, "kind", "call", "callId", "1", "sentAt", String.valueOf(System.currentTimeMillis() - 60_000));
        assertEquals(0, nm.getActiveNotifications().length);

        push(service, "kind", "call", "callId", "2", "sentAt", String.valueOf(System.currentTimeMillis() - 5_000));
        push(service, "kind", "call", "callId", "3", "sentAt", "hier");
        assertEquals(2, nm.getActiveNotifications().length);
    }

    @Test public void inForegroundOnlyChatZeroMessagesShow() {
        MainActivity.inForeground = true;
        push(service, "kind", "call", "callId", "1");
        push(service, "title", "Ada", "body", "dans le chat");
        assertEquals(0, nm.getActiveNotifications().length);

        push(service, "title", "Ada", "body", "ailleurs", "chat", "0");
        only(MivarelNotifications.CH_MESSAGES);
    }

    @Test public void notificationsOffShowNothingButCallCancelStillCloses() {
        shadowOf(nm).setNotificationsEnabled(false);
        final Intent call = new Intent(app, IncomingCallActivity.class).putExtra("mivarel_call_id", "5");
        final IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, call).setup().get();

        push(service, "kind", "call", "callId", "6");
        push(service, "title", "Ada", "body", "Bonjour");
        assertEquals(0, nm.getActiveNotifications().length);
        assertNull(shadowOf(app).getNextStartedActivity());

        push(service, "kind", "call_cancel", "callId", "5");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test public void channelFieldPicksChannelAndOnlyMessagesGetMarkRead() {
        final String[][] cases = {
                {"orders", MivarelNotifications.CH_ORDERS}, {"appointments", MivarelNotifications.CH_APPTS},
                {"activity", MivarelNotifications.CH_ACTIVITY}, {"announce", MivarelNotifications.CH_ANNOUNCE},
                {"promo", MivarelNotifications.CH_MESSAGES}};
        for (String[] c : cases) {
            nm.cancelAll();
            push(service, "title", c[0], "body", "x", "channel", c[0], "threadId", "9");
            final Notification n = only(c[1]);
            assertEquals(c[0], c[1].equals(MivarelNotifications.CH_MESSAGES) ? 1 : 0, actions(n).length);
        }
    }
}
