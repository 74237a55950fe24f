/*
 * Shows a full-screen incoming-call screen that turns the display on, appears over the lock
 * screen, rings and vibrates, and waits for the user to answer or reject. onCreate reads the call
 * id, return URL, caller name, video flag and photo URL from the launching intent. It builds the
 * views in code, starts an optional photo download and begins ringing. Answering opens
 * MainActivity with the call details, and rejecting reports the call through the session layer.
 * Either path, a matching close broadcast or a 45-second timeout ends in finishCall, and the done
 * flag then blocks further responses, photo updates and ring repeats.
 */
package online.mivarel.business;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The dedicated incoming-call screen shown over the lock screen.
 * Plays the default ringtone and vibration until answered, rejected or closed.
 */
public class IncomingCallActivity extends Activity {

    /**
     * Broadcast action the closer receiver listens for; its call-id extra decides whether this
     * screen closes.
     */
    static final String ACTION_CLOSE = "online.mivarel.business.CALL_CLOSE";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_VIDEO = "video";
    static final String EXTRA_PHOTO = "photo";

    /**
     * May be null if the launching intent lacks the extra; respond passes an empty string to
     * cancelCall in that case.
     */
    private String callId;
    private String url;
    /**
     * Kept so stopRinging can silence playback and vibration when the call ends.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * Kept so the background photo download can replace the initials bitmap.
     */
    private ImageView avatar;
    /**
     * Set once the call is finishing or the activity is destroyed. respond, finishCall, the photo
     * callback and the re-ring loop check it so none acts twice or after teardown.
     */
    private boolean done;
    /**
     * Main-thread handler used for the timeout, the re-ring loop and posting the downloaded photo
     * to the view.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver closer = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Close on a generic close (no call id) or on one for this call.
            final String closeId = i.getStringExtra(MivarelNotifications.EXTRA_CALL_ID);
            if (closeId == null || closeId.isEmpty() || closeId.equals(callId)) finishCall();
        }
    };

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Show over the lock screen and turn the display on.
        try {
            // setShowWhenLocked and setTurnScreenOn exist from API 27, and the window flags below
            // are added on every release as well. Any failure in this block is swallowed so the
            // call screen still appears.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
                final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (km != null) km.requestDismissKeyguard(this, null);
            }
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                  | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                  | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                  | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            // Transparent status bar; the navigation bar takes the darkest gradient colour used in
            // build so the bottom edge blends in.
            getWindow().setStatusBarColor(0x00000000);
            getWindow().setNavigationBarColor(0xFF04331C);
        } catch (Throwable ignored) { }

        final Intent in = getIntent();
        callId = in.getStringExtra(MivarelNotifications.EXTRA_CALL_ID);
        url = in.getStringExtra(MivarelNotifications.EXTRA_URL);
        String name = in.getStringExtra(EXTRA_NAME);
        final boolean video = in.getBooleanExtra(EXTRA_VIDEO, false);
        // The fallback name also feeds the avatar, where initials("MIVAREL") draws "M".
        if (name == null || name.isEmpty()) name = "MIVAREL";

        // The views must exist before loadPhoto, because its callback writes into avatar.
        setContentView(build(name, video));
        loadPhoto(in.getStringExtra(EXTRA_PHOTO));

        // Registered before ringing starts. finishCall and onDestroy both unregister, inside try
        // blocks because a second unregister throws.
        registerReceiver(closer, new IntentFilter(ACTION_CLOSE));
        startRinging();

        // Safety: stop after 45s if never answered/ended.
        ui.postDelayed(new Runnable() { @Override public void run() { finishCall(); } }, 45000);
    }

    @Override public void onBackPressed() { /* must respond first */ }

    /**
     * Converts dp to pixels, rounding half up. At density 2.0, dp(24) = 24 × 2 + 0.5 = 48.5, cast
     * to 48 px; at 1.5, dp(150) = 225.5, giving 225.
     */
    private int dp(final int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Builds the layout in code: a gradient FrameLayout holding one centred vertical column. The
     * column holds the brand, call type, round avatar, caller name, subtitle, a flexible spacer
     * and the button row.
     */
    private View build(final String name, final boolean video) {
        final FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0B7A3E, 0xFF064E3B, 0xFF04331C}));

        final LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(72), dp(24), dp(56));
        root.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        final TextView brand = text("MIVAREL", 14, 0xFFB7E4C7, true);
        brand.setLetterSpacing(0.25f);
        col.addView(brand);

        final TextView kind = text(video ? "Appel vidéo entrant" : "Appel vocal entrant", 16, 0xFFFFFFFF, false);
        kind.setPadding(0, dp(10), 0, 0);
        col.addView(kind);

        avatar = new ImageView(this);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF1F9D55);
        circle.setStroke(dp(4), 0x66FFFFFF);
        avatar.setBackground(circle);
        // Clipping to the oval background's outline makes both the initials bitmap and a
        // downloaded photo appear circular.
        avatar.setClipToOutline(true);
        final LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(150), dp(150));
        ap.topMargin = dp(44);
        col.addView(avatar, ap);
        avatar.setImageBitmap(initials(name));

        final TextView who = text(name, 30, 0xFFFFFFFF, true);
        who.setGravity(Gravity.CENTER);
        who.setPadding(0, dp(28), 0, 0);
        // Long names wrap to at most two lines.
        who.setMaxLines(2);
        col.addView(who);

        final TextView sub = text(video ? "Appel vidéo MIVAREL" : "Appel vocal MIVAREL", 15, 0xFFB7E4C7, false);
        sub.setPadding(0, dp(8), 0, 0);
        col.addView(sub);

        // Spacer pushes the action buttons to the bottom, thumb-reachable.
        col.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));

        final LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);

        actions.addView(action("Rejeter", "#E5484D", "☎", false));
        // Fixed 96 dp gap between the reject and answer buttons.
        actions.addView(new View(this), new LinearLayout.LayoutParams(dp(96), 1));
        actions.addView(action("Répondre", "#22C55E", video ? "🎥" : "☎", true));
        col.addView(actions);

        return root;
    }

    private TextView text(final String s, final int sp, final int color, final boolean bold) {
        final TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Returns a column with a coloured circular button over its label. The click listener sits on
     * the wrapper, so tapping either the circle or the label calls respond. The circle's symbol is
     * chosen only by accept.
     */
    private View action(final String label, final String hex, final String glyph, final boolean accept) {
        final LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        final TextView btn = new TextView(this);
        btn.setText(accept ? "✆" : "✖");
        btn.setTextSize(30);
        btn.setTextColor(0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER);
        final GradientDrawable c = new GradientDrawable();
        c.setShape(GradientDrawable.OVAL);
        // hex must be a colour string Color.parseColor accepts, such as "#E5484D"; otherwise this
        // throws.
        c.setColor(Color.parseColor(hex));
        btn.setBackground(c);
        btn.setElevation(dp(6));
        wrap.addView(btn, new LinearLayout.LayoutParams(dp(76), dp(76)));
        final TextView l = text(label, 14, 0xFFFFFFFF, false);
        l.setPadding(0, dp(10), 0, 0);
        wrap.addView(l);
        wrap.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) { respond(accept); }
        });
        return wrap;
    }

    /**
     * Draws a square bitmap the size of the avatar view, filled with the circle colour. It shows
     * up to two uppercase initials, taken from the first letters of the first two
     * whitespace-separated words: "ab cd ef" gives "AC", and a single word gives one letter.
     */
    private Bitmap initials(final String name) {
        final int size = dp(150);
        final Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas cv = new Canvas(bmp);
        final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(0xFF1F9D55);
        cv.drawRect(0, 0, size, size, bg);
        final StringBuilder ini = new StringBuilder();
        // Trimming first avoids an empty leading part. A blank name splits into one empty part,
        // which the isEmpty check skips, so no letters are drawn.
        for (final String part : name.trim().split("\\s+")) {
            if (!part.isEmpty() && ini.length() < 2) ini.append(Character.toUpperCase(part.charAt(0)));
        }
        final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(0xFFFFFFFF);
        tp.setTextSize(size * 0.40f);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setTypeface(Typeface.DEFAULT_BOLD);
        // The baseline is pushed down by 35% of the text size so the letters sit roughly centred
        // vertically.
        cv.drawText(ini.toString(), size / 2f, size / 2f + tp.getTextSize() * 0.35f, tp);
        return bmp;
    }

    private void loadPhoto(final String url) {
        // Only https URLs are fetched; null or anything else keeps the initials.
        if (url == null || !url.startsWith("https://")) return;
        // Network work runs off the main thread with 3-second connect and read timeouts; any
        // exception is ignored and the initials stay.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(3000); c.setReadTimeout(3000);
                    final Bitmap b;
                    try (InputStream in = c.getInputStream()) {
                        b = BitmapFactory.decodeStream(in);
                    } finally { c.disconnect(); }
                    // A null decode result leaves the initials. The view is updated on the main
                    // thread, and not at all once the call has finished.
                    if (b != null) ui.post(new Runnable() { @Override public void run() {
                        if (!done) avatar.setImageBitmap(b);
                    } });
                } catch (Exception ignored) { }
            }
        }).start();
    }

    private void startRinging() {
        try {
            // Uses the device's default ringtone with ringtone usage and native looping on API
            // 28+, then starts vibration. Each part fails silently on its own, so a missing
            // ringtone does not stop vibration.
            final Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(this, uri);
            if (ringtone != null) {
                final AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                ringtone.setAudioAttributes(aa);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
                ringtone.play();
            }
        } catch (Throwable ignored) { }
        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Timings in ms alternate off and on: no delay, 900 vibrate, 700 pause. Repeat index 0
            // restarts the pattern until cancel.
            final long[] pattern = new long[]{0, 900, 700};
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Throwable ignored) { }
        // API < 28 has no ringtone looping: re-trigger every 1.5s.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ui.postDelayed(new Runnable() { @Override public void run() {
                // The loop ends once done is set or no ringtone exists. Otherwise it replays only
                // when playback has stopped and reschedules itself.
                if (done || ringtone == null) return;
                if (!ringtone.isPlaying()) ringtone.play();
                ui.postDelayed(this, 1500);
            } }, 1500);
        }
    }

    /**
     * Called from both finishCall and onDestroy; each stop is null-checked and any exception
     * ignored.
     */
    private void stopRinging() {
        try { if (ringtone != null) ringtone.stop(); } catch (Throwable ignored) { }
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) { }
    }

    /**
     * Ignored after the call has finished. Rejecting clears the notification, reports the
     * rejection and closes the screen; answering instead opens MainActivity with the call details.
     */
    private void respond(final boolean accept) {
        if (done) return;
        if (!accept) {
            MivarelNotifications.cancelCall(this, callId != null ? callId : "");
            MivarelSession.rejectCall(this, callId);
            finishCall();
            return;
        }
        final Intent open = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP lets an existing MainActivity instance receive the intent
        // instead of a new copy being stacked on it.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Appends the call parameters with ? or & depending on whether the base already has a
        // query. "/chat" becomes "/chat?callAction=accept&cid=7&t=…", and "/chat?x=1" becomes
        // "/chat?x=1&callAction=…". The timestamp makes each URL distinct.
        final String base = (url != null && !url.isEmpty()) ? url : "/";
        open.putExtra(MivarelNotifications.EXTRA_URL, base + (base.contains("?") ? "&" : "?")
                + "callAction=" + (accept ? "accept" : "reject")
                + "&cid=" + callId + "&t=" + System.currentTimeMillis());
        open.putExtra(MivarelNotifications.EXTRA_CALL, true);
        open.putExtra(MivarelNotifications.EXTRA_CALL_ID, callId);
        open.putExtra(MivarelNotifications.EXTRA_CALL_ACTION, accept ? "accept" : "reject");
        open.setAction("mivarel.call." + callId + "." + (accept ? "a" : "r")); // unique per call and action
        // Drop the native call notification now that the call is answered.
        MivarelNotifications.cancelCall(this, callId != null ? callId : "");
        startActivity(open);
        finishCall();
    }

    /**
     * The first call sets done, stops sound and vibration, unregisters the close receiver and
     * finishes the activity. Later calls from the timeout, a close broadcast or a button return at
     * once.
     */
    private void finishCall() {
        if (done) return;
        done = true;
        stopRinging();
        try { unregisterReceiver(closer); } catch (Throwable ignored) { }
        finish();
    }

    @Override protected void onDestroy() {
        // Repeats the teardown for destruction that did not pass through finishCall. After
        // finishCall, this second unregister throws and is swallowed.
        done = true;
        stopRinging();
        try { unregisterReceiver(closer); } catch (Throwable ignored) { }
        super.onDestroy();
    }
}
