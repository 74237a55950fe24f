package online.mivarel.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The incoming call screen, as showCall starts it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static IncomingCallActivity open(final String callId) {
        final Intent call = new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class)
                .putExtra("mivarel_call_id", callId).putExtra("mivarel_url", "/chat?x=1")
                .putExtra("name", "Ada Lovelace").putExtra("video", true);
        return Robolectric.buildActivity(IncomingCallActivity.class, call).setup().get();
    }

    /** The TextViews of the screen, in order. */
    static List<TextView> texts(final View v, final List<TextView> into) {
        if (v instanceof TextView) into.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    /** Clicks the action whose label is label. */
    static void click(final IncomingCallActivity screen, final String label) {
        for (TextView t : texts(screen.getWindow().getDecorView(), new ArrayList<>())) {
            if (label.equals(t.getText().toString())) ((View) t.getParent()).performClick();
        }
    }

    @Test public void showsCallerRingsAndAnswerOpensCallPage() {
        final IncomingCallActivity screen = open("77");
        final List<String> shown = new ArrayList<>();
        for (TextView t : texts(screen.getWindow().getDecorView(), new ArrayList<>())) shown.add(t.getText().toString());
        assertTrue(shown.toString(), shown.containsAll(List.of("MIVAREL", "Appel vidéo entrant", "Ada Lovelace")));
        final Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());

        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        click(screen, "Répondre");
        final Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getStringExtra("mivarel_url").startsWith("/chat?x=1&callAction=accept&cid=77&t="));
        assertTrue(screen.isFinishing());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test public void closesOnItsOwnOrAnonymousCloseAndAfterTimeout() {
        final IncomingCallActivity screen = open("77");
        app.sendBroadcast(new Intent(IncomingCallActivity.ACTION_CLOSE).putExtra("mivarel_call_id", "78"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        app.sendBroadcast(new Intent(IncomingCallActivity.ACTION_CLOSE).putExtra("mivarel_call_id", "77"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        final IncomingCallActivity other = open("79");
        app.sendBroadcast(new Intent(IncomingCallActivity.ACTION_CLOSE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());

        final IncomingCallActivity unanswered = open("80");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertFalse(unanswered.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(unanswered.isFinishing());
    }
}
