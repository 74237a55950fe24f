package online.mivarel.business;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The start command, not a test: does Android's part (the launcher opens MainActivity) and FCM's
 * (a push to MivarelMessagingService) under Robolectric, with the API stand-in, and prints what the
 * app shows. -Dpush="kind=call;callId=7;fromName=Ada Lovelace" gives the push.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ApiStub api = new ApiStub(new File("stubs"), "run-app-session-token-01");
        try {
            MivarelSession.save(app, "customer_token", "run-app-session-token-01");
            final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            System.out.println("MainActivity opened " + shadowOf(MainActivityTest.web(main.get())).getLastLoadedUrl());

            final String push = System.getProperty("push", "");
            if (push.isEmpty()) return;
            // The user leaves the app, then the push arrives.
            main.pause().stop();
            shadowOf(app).clearNextStartedActivities();
            final Bundle data = new Bundle();
            for (String pair : push.split(";")) data.putString(pair.split("=", 2)[0], pair.split("=", 2)[1]);
            Robolectric.setupService(MivarelMessagingService.class).onMessageReceived(new RemoteMessage(data));

            for (StatusBarNotification s : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                final Notification n = s.getNotification();
                final StringBuilder actions = new StringBuilder();
                for (int i = 0; n.actions != null && i < n.actions.length; i++) actions.append(" [").append(n.actions[i].title).append(']');
                System.out.println("Notification " + s.getId() + " on " + n.getChannelId() + ": "
                        + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
            }
            final Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) System.out.println("Activity started: " + started.getComponent().getShortClassName());
        } finally {
            api.stop();
        }
    }
}
