package online.mivarel.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app's screen, answering from the call notification, session tokens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TOKEN = "customer-token-0123456789";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    static WebView web(final MainActivity main) {
        return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void opensPageKeepsSessionAndTracksForeground() {
        MivarelNotifications.showMessage(app, "Ada", "Bonjour", "m1", null, null, null);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("mivarel_url", "/chat?x=1")).setup();
        final WebView view = web(controller.get());
        final ShadowWebView web = shadowOf(view);
        assertEquals("https://business.mivarel.online/chat?x=1", web.getLastLoadedUrl());
        assertTrue(MainActivity.inForeground);
        assertEquals(0, nm.getActiveNotifications().length);

        ((MainActivity) web.getJavascriptInterface("MivarelApp")).saveSession("customer_token", TOKEN);
        assertTrue(MivarelSession.restoreScript(app).contains(TOKEN));
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        assertEquals(MivarelSession.restoreScript(app), web.getLastEvaluatedJavascript());

        ((MainActivity) web.getJavascriptInterface("MivarelApp")).clearSession("customer_token");
        assertFalse(MivarelSession.restoreScript(app).contains(TOKEN));
        controller.pause();
        assertFalse(MainActivity.inForeground);
        controller.stop().destroy();
    }

    @Test public void answerFromCallNotificationTakesTheCall() {
        MivarelNotifications.showCall(app, "9", "Ada", false, "/appel", null);
        final Notification call = nm.getActiveNotifications()[0].getNotification();
        final Intent answer = shadowOf(call.actions[0].actionIntent).getSavedIntent();

        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, answer).create();
        assertEquals(0, nm.getActiveNotifications().length);
        assertTrue(shadowOf(web(controller.get())).getLastLoadedUrl()
                .startsWith("https://business.mivarel.online/appel?callAction=accept&cid=9&t="));
        controller.destroy();
    }

    @Test public void sessionKeepsOnlyAllowedLongTokensAndRestoresMissingKeysUnquoted() {
        MivarelSession.save(app, "admin_token", TOKEN);
        MivarelSession.save(app, "agent_token", "court");
        MivarelSession.save(app, "company_token", "it's-a-\\company-token-0123");
        final String script = MivarelSession.restoreScript(app);
        assertFalse(script.contains("admin_token"));
        assertFalse(script.contains("agent_token"));
        assertTrue(script.contains("if(!localStorage.getItem('company_token')){"
                + "localStorage.setItem('company_token','its-a-company-token-0123');n++;}"));
    }
}
