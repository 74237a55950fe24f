package online.mivarel.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Reject, mark-read, FCM token registration, API posts and caller photos, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String UNKNOWN = "customer-unknown-token-01";
    private static final String COMPANY = "company-session-token-001";
    private static final String AGENT = "agent-session-token-00001";
    private ApiStub api;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** Started inside the test, after Robolectric has set up TLS. */
    @Before public void startApi() throws Exception {
        api = new ApiStub(new File("src/main/res/drawable"), COMPANY, AGENT);
    }

    @After public void stopApi() { api.stop(); }

    /** Waits, five seconds at most, for the app's background posts. */
    static void await(final BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    private Notification child() {
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            if ((s.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0) return s.getNotification();
        }
        return null;
    }

    @Test public void rejectFromCallNotification() throws Exception {
        MivarelSession.save(app, "company_token", COMPANY);
        MivarelNotifications.showCall(app, "31", "Ada", false, null, null);
        child().actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(child());
        await(() -> api.rejectedCalls.contains("31"));
    }

    @Test public void markReadFromMessageNotification() throws Exception {
        MivarelSession.save(app, "agent_token", AGENT);
        MivarelNotifications.showMessage(app, "Ada", "Bonjour", "m-1", null, null, null, null, "m-42", null);
        child().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(child());
        await(() -> api.markedRead.contains("conv:42"));
    }

    @Test public void newFcmTokenRegistersEachSessionAndReachesOpenApp() throws Exception {
        MivarelSession.save(app, "customer_token", UNKNOWN);
        MivarelSession.save(app, "company_token", COMPANY);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        Robolectric.setupService(MivarelMessagingService.class).onNewToken("fcm-token-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(MainActivityTest.web(main)).getLastEvaluatedJavascript().contains("fcm-token-1"));
        await(() -> api.fcmTokens.containsKey(COMPANY)
                && app.getSharedPreferences("mivarel", Context.MODE_PRIVATE).getInt("register_code", 0) == 200);
        assertEquals("fcm-token-1", api.fcmTokens.get(COMPANY).optString("token"));
        assertFalse(api.fcmTokens.containsKey(UNKNOWN));
        assertFalse(MivarelSession.restoreScript(app).contains(UNKNOWN));

        // A new session token registers the FCM token again.
        MivarelSession.save(app, "agent_token", AGENT);
        await(() -> api.fcmTokens.containsKey(AGENT));
    }

    @Test public void postActionTriesSessionsInOrderUntilTheMarkerIsAnswered() throws Exception {
        MivarelSession.save(app, "customer_token", UNKNOWN);
        MivarelSession.save(app, "company_token", COMPANY);
        MivarelSession.save(app, "agent_token", AGENT);
        final CountDownLatch first = new CountDownLatch(1);
        MivarelSession.postAction(app, "/api/call/reject", "{\"callId\":\"55\"}", "\"rejected\":true", first::countDown);
        assertTrue(first.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("55"), api.rejectedCalls);

        final CountDownLatch all = new CountDownLatch(1);
        MivarelSession.postAction(app, "/api/call/reject", "{\"callId\":\"56\"}", "\"gone\":true", all::countDown);
        assertTrue(all.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("55", "56", "56"), api.rejectedCalls);
    }

    @Test public void callScreenRejectPostsAndCloses() throws Exception {
        MivarelSession.save(app, "company_token", COMPANY);
        final IncomingCallActivity screen = IncomingCallActivityTest.open("61");
        IncomingCallActivityTest.click(screen, "Rejeter");

        assertTrue(screen.isFinishing());
        await(() -> api.rejectedCalls.contains("61"));
    }

    @Test public void httpsPhotoBecomesLargeIconOtherSchemesDoNot() {
        MivarelNotifications.showMessage(app, "Ada", "x", "p1", null,
                "https://business.mivarel.online/ic_stat_mivarel.png", null);
        assertNotNull(child().getLargeIcon());
        nm.cancelAll();
        MivarelNotifications.showMessage(app, "Ada", "x", "p2", null,
                "http://business.mivarel.online/ic_stat_mivarel.png", null);
        assertNull(child().getLargeIcon());
    }
}
