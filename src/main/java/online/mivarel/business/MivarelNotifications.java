/*
 * Builds and posts the app's notifications: createChannels registers the message, topic and call
 * channels on Android 8+, showMessage posts a message notification plus a group summary, and
 * showCall posts a ringing call notification with answer and reject actions and opens the
 * incoming-call screen. Every notification starts from base() for the shared icon, color and
 * timestamp. idFor turns a message or call id into the notification id, which is also reused as
 * the PendingIntent request code, so cancelCall can find a call by its call id alone. On Android
 * 8+ createChannels should run before anything is posted, because a notification sent to a channel
 * that does not exist is not shown.
 */
package online.mivarel.business;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Canaux de notifications + rendu (heads-up, photo circulaire, appel VoIP). */
final class MivarelNotifications {

    /**
     * Also the fallback channel: channelFor returns it for a null or unknown kind.
     */
    static final String CH_MESSAGES = "mivarel_messages";
    /**
     * The "_v2" suffix is needed because an existing channel's sound and vibration cannot be
     * changed. The old "mivarel_calls" id is deleted in createChannels.
     */
    static final String CH_CALLS = "mivarel_calls_v2";
    /**
     * The three ids below are created by the loop in createChannels and chosen by channelFor from
     * the payload kind.
     */
    static final String CH_ORDERS = "mivarel_orders";
    static final String CH_APPTS = "mivarel_appointments";
    static final String CH_ACTIVITY = "mivarel_activity";
    static final String CH_ANNOUNCE = "mivarel_announce";
    /**
     * Extra keys written on the intents built by open, showCall and cancelCall.
     */
    static final String EXTRA_URL = "mivarel_url";
    static final String EXTRA_CALL = "mivarel_call";
    static final String EXTRA_CALL_ID = "mivarel_call_id";
    static final String EXTRA_CALL_ACTION = "mivarel_call_action";
    /** Groupe par défaut des notifications (sans groupId). */
    private static final String GROUP = "mivarel_group";
    /**
     * ARGB value whose top byte 0xFF makes it fully opaque; it tints the small icon and the LED.
     */
    private static final int COLOR = 0xFF009E49;
    /**
     * Group summaries are posted under group.hashCode(), not under this value; idFor only uses it
     * to keep per-message ids off 1.
     */
    private static final int SUMMARY_ID = 1;

    /**
     * Static-only holder; never instantiated.
     */
    private MivarelNotifications() {}

    private static NotificationManager nm(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Crée les canaux (idempotent — sans effet s'ils existent déjà). */
    static void createChannels(Context ctx) {
        // Channels only exist from Android 8. Older versions rely on the priority set in base()
        // and on the sound and vibration set on each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = nm(ctx);

        // High importance allows heads-up display; private lock-screen visibility hides the
        // message text on a secure lock screen.
        NotificationChannel msg = new NotificationChannel(CH_MESSAGES,
                ctx.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription(ctx.getString(R.string.channel_messages_desc));
        msg.enableVibration(true);
        msg.enableLights(true);
        msg.setLightColor(COLOR);
        msg.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(msg);

        // Canaux thématiques : un canal par sujet, réglable depuis les paramètres.
        for (String[] ch : new String[][]{
                {CH_ORDERS, "Commandes et paiements", "Commandes, paiements et livraisons"},
                {CH_APPTS, "Rendez-vous", "Rendez-vous créés, confirmés ou rappelés"},
                {CH_ACTIVITY, "Activité", "Demandes de contact, avis, compte et alertes"},
                {CH_ANNOUNCE, "Annonces", "Annonces officielles de la plateforme"}}) {
            // Each row is {id, visible name, description}. Creating a channel whose id already
            // exists only refreshes its name and description, so sound or importance settings the
            // user changed are kept.
            NotificationChannel c = new NotificationChannel(ch[0], ch[1],
                    NotificationManager.IMPORTANCE_HIGH);
            c.setDescription(ch[2]);
            c.enableVibration(true);
            c.enableLights(true);
            c.setLightColor(COLOR);
            c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(c);
        }

        // v2 : les sons/vibrations d'un canal existant sont figés → on crée un
        // nouveau canal (sonnerie + vibreur) et on supprime l'ancien.
        NotificationChannel call = new NotificationChannel(CH_CALLS,
                ctx.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH);
        call.setDescription(ctx.getString(R.string.channel_calls_desc));
        call.enableVibration(true);
        // No initial delay, then three 800 ms buzzes separated by 600 ms pauses:
        // 0+800+600+800+600+800 = 3600 ms per cycle.
        call.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800}); // vibreur insistant
        // Son d'appel + lecture en usage sonnerie.
        Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Ringtone usage makes the system play this sound as a ring rather than as a short
        // notification chime.
        call.setSound(ringUri, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        // Calls do not override Do Not Disturb.
        call.setBypassDnd(false);
        // Public visibility keeps the caller's name readable on the lock screen.
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(call);
        // Runs after the new channel exists. The exception is swallowed so channel setup still
        // finishes if deleting the old id fails.
        try { nm.deleteNotificationChannel("mivarel_calls"); } catch (Exception ignored) {}
    }

    /** L'utilisateur autorise-t-il les notifications pour cette app ? */
    static boolean enabled(Context ctx) {
        // Reports the app-wide switch only; a single channel turned off by the user still counts
        // as enabled here.
        return nm(ctx).areNotificationsEnabled();
    }

    /** id stable par message → on peut annuler/remplacer une notification précise. */
    private static int idFor(String messageId, String fallback) {
        // A non-empty messageId wins; otherwise the fallback is used, and a null fallback becomes
        // the text "null". Two id-less messages with the same title therefore share one id, and
        // the second replaces the first.
        String key = (messageId == null || messageId.isEmpty()) ? String.valueOf(fallback) : messageId;
        int h = key.hashCode();
        // A key whose hash is exactly 1 maps to 8 instead.
        return h == SUMMARY_ID ? h + 7 : h;
    }

    /**
     * PendingIntent that opens MainActivity with the optional URL and call extras. reqCode is the
     * notification id, so each notification gets its own PendingIntent.
     */
    private static PendingIntent open(Context ctx, String url, boolean incall, String callId, int reqCode) {
        Intent i = new Intent(ctx, MainActivity.class);
        // Réutilise l'instance existante (délivre via onNewIntent).
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // An empty or null url adds no extra at all.
        if (url != null && !url.isEmpty()) i.putExtra(EXTRA_URL, url);
        if (incall) {
            i.putExtra(EXTRA_CALL, true);
            i.putExtra(EXTRA_CALL_ID, callId);
        }
        // Action unique par PendingIntent → pas de PendingIntent réutilisé
        // avec de vieux extras.
        i.setAction("mivarel.open." + reqCode);
        // FLAG_IMMUTABLE is mandatory for apps targeting Android 12+. FLAG_UPDATE_CURRENT
        // refreshes the extras when the same id is posted again.
        return PendingIntent.getActivity(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Photo → bitmap circulaire. */
    private static Bitmap roundPhoto(String photoUrl) {
        // Only https URLs are fetched; anything else, including http, gives no large icon.
        if (photoUrl == null || !photoUrl.startsWith("https://")) return null;
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(photoUrl).openConnection();
            // Runs on the caller's thread before the notification is posted, so each blocking step
            // is capped at 2 s to keep a slow host from holding the notification back for long.
            c.setConnectTimeout(2000); c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                Bitmap src = BitmapFactory.decodeStream(in);
                if (src == null) return null;
                // Crops to a square on the shorter side. For example, a 300x200 photo gives a
                // 200x200 bitmap, drawn at x = (200-300)/2 = -50 and y = 0, so the centre of the
                // photo is kept.
                int size = Math.min(src.getWidth(), src.getHeight());
                Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(out);
                Paint p = new Paint(
                        Paint.ANTI_ALIAS_FLAG);
                // The opaque circle is drawn first as a mask. SRC_IN then keeps photo pixels only
                // where the circle is, leaving the corners transparent.
                cv.drawCircle(size / 2f, size / 2f, size / 2f, p);
                p.setXfermode(new PorterDuffXfermode(
                        PorterDuff.Mode.SRC_IN));
                cv.drawBitmap(src, (size - src.getWidth()) / 2f,
                        (size - src.getHeight()) / 2f, p);
                return out;
            } finally { c.disconnect(); }
        } catch (Exception e) { return null; }
    }

    /** Canal par kind de payload (défaut : canal messages). */
    static String channelFor(String kind) {
        // Exact, case-sensitive matches; null or unknown kinds fall through to the messages
        // channel.
        if ("orders".equals(kind)) return CH_ORDERS;
        if ("appointments".equals(kind)) return CH_APPTS;
        if ("activity".equals(kind)) return CH_ACTIVITY;
        if ("announce".equals(kind)) return CH_ANNOUNCE;
        return CH_MESSAGES;
    }

    /** Notification de message normale — NE RENVOIE JAMAIS d'exception. */
    static void showMessage(Context ctx, String title, String body, String messageId,
                            String url, String photoUrl, String groupId) {
        // No kind, so the notification uses the messages channel.
        showMessage(ctx, title, body, messageId, url, photoUrl, groupId, null);
    }

    /** Variante avec kind → canal thématique (orders/appointments/activity/announce). */
    static void showMessage(Context ctx, String title, String body, String messageId,
                            String url, String photoUrl, String groupId, String kind) {
        // No conversation or DM id, so no "Marquer comme lu" action is added.
        showMessage(ctx, title, body, messageId, url, photoUrl, groupId, kind, null, null);
    }

    /** + conversationId / dmId → action « Marquer comme lu ». */
    static void showMessage(Context ctx, String title, String body, String messageId,
                            String url, String photoUrl, String groupId, String kind,
                            String conversationId, String dmId) {
        try {
            wake(ctx); // écran éteint → on l'allume quelques secondes
            String channel = channelFor(kind);
            // Non-empty group ids get a "mivarel_" prefix; all others share the default group and
            // therefore one summary.
            String group = (groupId == null || groupId.isEmpty()) ? GROUP : ("mivarel_" + groupId);
            // Without a messageId the title becomes the key; see idFor.
            int id = idFor(messageId, title);

            // BigTextStyle shows the full body when expanded. DEFAULT_ALL only takes effect before
            // Android 8; from Android 8 the channel's settings apply.
            Notification.Builder b = base(ctx, channel)
                    .setContentTitle((title == null || title.isEmpty()) ? "MIVAREL" : title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setGroup(group)
                    .setContentIntent(open(ctx, url, false, null, id))
                    .setDefaults(Notification.DEFAULT_ALL); // son + vibration + LED

            // conversationId takes priority over dmId when both are present.
            String readKind = (conversationId != null && !conversationId.isEmpty()) ? "conv"
                    : ((dmId != null && !dmId.isEmpty()) ? "dm" : null);
            // Only messages-channel notifications get the read action, even if a topic payload
            // carries ids.
            if (readKind != null && CH_MESSAGES.equals(channel)) {
                Intent rd = new Intent(ctx, CallActionReceiver.class)
                        .setAction(CallActionReceiver.ACTION_READ)
                        .putExtra("kind", readKind)
                        .putExtra("id", "conv".equals(readKind) ? conversationId : dmId)
                        .putExtra("nid", id);
                // A per-id data URI together with request code id keeps each read broadcast
                // separate, so FLAG_UPDATE_CURRENT cannot mix up their kind or id extras.
                rd.setData(Uri.parse("mivarel://read/" + id));
                PendingIntent rp = PendingIntent.getBroadcast(ctx, id, rd,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                b.addAction(new Notification.Action.Builder(
                        Icon.createWithResource(ctx, R.drawable.ic_stat_mivarel),
                        "Marquer comme lu", rp).build());
            }

            // Fetched synchronously, up to the timeouts set in roundPhoto, before posting.
            Bitmap bmp = roundPhoto(photoUrl);
            if (bmp != null) b.setLargeIcon(bmp);

            // The individual notification is posted first, then the summary that Android 7+ needs
            // to stack the group.
            nm(ctx).notify(id, b.build());
            // Résumé du groupe (Android 7+ regroupe visuellement)
            Notification.Builder s = base(ctx, channel)
                    .setContentTitle((title == null || title.isEmpty()) ? "MIVAREL" : title)
                    .setContentText("Nouveaux messages")
                    .setGroup(group).setGroupSummary(true)
                    .setAutoCancel(true)
                    .setContentIntent(open(ctx, url, false, null, group.hashCode()));
            nm(ctx).notify(group.hashCode(), s.build());
        } catch (Exception ignored) { /* toast/notif jamais bloquants */ }
    }

    /** Notification d'appel entrant — plein écran, son de sonnerie, ongoing. */
    static void showCall(Context ctx, String callId, String name, boolean video,
                         String url, String photoUrl) {
        try {
            wake(ctx); // réveille l'écran : un appel ne se rate pas
            // The "call:" prefix keeps the key from ever being empty, so the name fallback is
            // never used; that is why cancelCall can pass null and still reach the same id.
            int id = idFor("call:" + callId, name);
            // This single intent serves both as the tap action and as the "answer" button, and it
            // carries EXTRA_CALL and the call id.
            PendingIntent fs = open(ctx, url, true, callId, id);

            // Priority, sound and vibrate set here act on devices older than Android 8; on newer
            // ones the CH_CALLS channel decides.
            Notification.Builder b = base(ctx, CH_CALLS)
                    .setContentTitle((name == null || name.isEmpty()) ? "MIVAREL" : name)
                    .setContentText(ctx.getString(video
                            ? R.string.call_video_incoming : R.string.call_voice_incoming))
                    .setCategory(Notification.CATEGORY_CALL)
                    .setOngoing(true)           // non balayable
                    .setAutoCancel(true)
                    .setContentIntent(fs)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setPriority(Notification.PRIORITY_MAX)
                    // Sonnerie et vibreur redéclarés sur la notification elle-même
                    // (appareils sans canaux).
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                            CallAudioAttributes.RINGTONE)
                    .setVibrate(new long[]{0, 800, 600, 800, 600, 800})
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(ctx, R.drawable.ic_stat_mivarel),
                            ctx.getString(R.string.call_answer), fs).build());
            {   // "Refuser" → rejet direct côté serveur (sans ouvrir l'app)
                // The reject button sends a broadcast, so the call can be refused without opening
                // MainActivity.
                Intent rj = new Intent(ctx, CallActionReceiver.class)
                        .setAction(CallActionReceiver.ACTION_REJECT)
                        .putExtra(EXTRA_CALL_ID, callId)
                        .putExtra("nid", id);
                // Request codes id (open), id+7 (incoming screen) and id+11 (reject), plus
                // distinct data and actions, keep the three PendingIntents of one call separate.
                rj.setData(Uri.parse("mivarel://reject/" + id));
                PendingIntent rjp = PendingIntent.getBroadcast(ctx, id + 11, rj,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                b.addAction(new Notification.Action.Builder(
                        Icon.createWithResource(ctx, R.drawable.ic_stat_mivarel),
                        ctx.getString(R.string.call_reject), rjp).build());
            }
            // Removes the notification after 45 s if nothing handles it; before Android 8 it stays
            // until cancelCall.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter(45_000); // dismiss si non répondu

            // Android 14+ : le plein écran doit être autorisé ; sinon on suppose que oui.
            boolean canFullScreen = true;
            // Resolved by reflection. If the lookup or the call fails, full-screen use is assumed
            // to be allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    java.lang.reflect.Method m = NotificationManager.class.getMethod("canUseFullScreenIntent");
                    canFullScreen = (boolean) m.invoke(nm(ctx));
                } catch (Exception e) { canFullScreen = true; }
            }
            // Écran d'appel entrant dédié
            Intent ia = new Intent(ctx, IncomingCallActivity.class);
            // NEW_TASK is required because ctx need not be an Activity. The other flags keep the
            // screen out of recents and suppress the user-leave hint.
            ia.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            ia.putExtra(EXTRA_CALL_ID, callId);
            ia.putExtra(EXTRA_URL, url);
            ia.putExtra(IncomingCallActivity.EXTRA_NAME, name);
            ia.putExtra(IncomingCallActivity.EXTRA_VIDEO, video);
            ia.putExtra(IncomingCallActivity.EXTRA_PHOTO, photoUrl);
            // Carrying the callId in the action keeps the incoming-screen intents of different
            // calls separate.
            ia.setAction("mivarel.incoming." + callId);
            PendingIntent incoming = PendingIntent.getActivity(ctx, id + 7, ia,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // When full-screen use is denied, the notification stays a heads-up and the direct
            // launch below is tried instead.
            if (canFullScreen) {
                b.setFullScreenIntent(incoming, true);
            }
            // Lance l'activité directement si le plein écran est refusé ou si
            // l'appareil est déverrouillé. Un lancement bloqué est capté par le catch.
            try {
                KeyguardManager km = ctx.getSystemService(KeyguardManager.class);
                // Parsed as !canFullScreen || (km != null && !locked). The screen is started
                // directly when full-screen use is denied or the device is unlocked, since a
                // full-screen intent on an unlocked device shows only a heads-up.
                if (!canFullScreen || km != null && !km.isKeyguardLocked()) {
                    ctx.startActivity(ia);
                }
            } catch (Throwable startErr) {
                /* la notification heads-up suffit */
            }
            Bitmap bmp = roundPhoto(photoUrl);
            if (bmp != null) b.setLargeIcon(bmp);

            // FLAG_INSISTENT is added after build() because the Builder has no setter for it.
            Notification n = b.build();
            // FLAG_INSISTENT : le son se répète jusqu'à ce que l'appel soit géré
            n.flags |= Notification.FLAG_INSISTENT;
            nm(ctx).notify(id, n);
        } catch (Exception ignored) { /* jamais d'exception fatale ici */ }
    }

    /** Réveille l'écran à l'arrivée d'une notification. */
    static void wake(Context ctx) {
        // Only acts when the screen is off. The 4000 ms timeout releases the lock on its own, so
        // no release call is needed.
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) {
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mivarel:notif");
                wl.acquire(4000);
            }
        } catch (Throwable ignored) {}
    }

    /** Ferme la notif ET dit à l'écran d'appel de se clôturer. */
    static void cancelCall(Context ctx, String callId) {
        // Recomputes the id the same way showCall did from "call:"+callId.
        try { nm(ctx).cancel(idFor("call:" + callId, null)); } catch (Exception ignored) {}
        try {
            // Scoped to this package so only the app's own incoming-call screen receives the close
            // request.
            ctx.sendBroadcast(new Intent(IncomingCallActivity.ACTION_CLOSE)
                    .setPackage(ctx.getPackageName())
                    .putExtra(EXTRA_CALL_ID, callId));
        } catch (Exception ignored) {}
    }

    static void cancelAll(Context ctx) {
        // Removes every notification of the app, calls and group summaries included, but sends no
        // close broadcast to the call screen.
        try { nm(ctx).cancelAll(); } catch (Exception ignored) {}
    }

    /** Builder de base : petite icône, couleur, horodatage. */
    private static Notification.Builder base(Context ctx, String channel) {
        // The channel id only applies on Android 8+; older builders ignore it.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, channel)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_mivarel)
         .setColor(COLOR)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true);
        // Before channels existed, high priority is what allows heads-up display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH);
        return b;
    }

    /** Attributs audio de sonnerie pour la notification d'appel. */
    private static final class CallAudioAttributes {
        /**
         * Built once, when the nested class is first used by showCall, and shared by every call
         * notification.
         */
        static final AudioAttributes RINGTONE = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
    }
}
