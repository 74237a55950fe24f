package online.mivarel.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Session (tokens) en SharedPreferences natives, restaurées dans le
 * localStorage du WebView via restoreScript().
 *
 * Tokens surveillés : KEYS. Ne stocker que l'un de ces noms.
 */
final class MivarelSession {

    private MivarelSession() {}

    /**
     * This file is separate from the "mivarel" prefs, which hold fcm_token and registration
     * diagnostics.
     */
    private static final String PREFS = "mivarel_session";
    /** Clés autorisées. Toute autre valeur est refusée. */
    static final String[] KEYS = {"customer_token", "company_token", "agent_token"};

    /**
     * Only exact matches count. Null or unknown names return false.
     */
    static boolean allowed(String name) {
        for (String k : KEYS) if (k.equals(name)) return true;
        return false;
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sauve un token. */
    static void save(Context ctx, String key, String token) {
        // Null tokens and tokens under 20 characters are dropped silently. Every accepted save
        // triggers a push re-registration.
        if (!allowed(key) || token == null || token.length() < 20) return;
        sp(ctx).edit().putString(key, token).apply();
        // Token frais → on (re)pousse le token FCM de l'appareil vers l'API.
        registerPush(ctx);
    }

    /** Efface un token (logout). */
    static void clear(Context ctx, String key) {
        if (!allowed(key)) return;
        sp(ctx).edit().remove(key).apply();
    }

    /**
     * Code JS à injecter. Si une clé sauvegardée manque dans localStorage,
     * on la restaure puis on force reload une seule fois (flag sessionStorage).
     */
    static String restoreScript(Context ctx) {
        StringBuilder s = new StringBuilder();
        s.append("(function(){try{");
        s.append("var n=0;");
        for (String k : KEYS) {
            String tok = sp(ctx).getString(k, "");
            if (tok.isEmpty()) continue;
            // Single quotes and backslashes are removed so the value cannot end the JS string
            // literal. A token containing them is restored without them.
            String escaped = tok.replace("'", "").replace("\\", "");
            // Only missing keys are written, so a value already in localStorage always wins.
            s.append("if(!localStorage.getItem('").append(k).append("')){")
             .append("localStorage.setItem('").append(k).append("','")
             .append(escaped).append("');n++;}");
        }
        // The sessionStorage flag allows one reload per tab session, so a page that keeps losing
        // its token cannot reload in a loop.
        s.append("if(n&&!sessionStorage.getItem('mivarel_restored')){sessionStorage.setItem('mivarel_restored','1');location.reload();}");
        s.append("}catch(e){}})()");
        return s.toString();
    }

    /**
     * POST /api/push/fcm-token avec le token FCM de cet appareil, pour chaque
     * token de session enregistré. Un 401 efface la session correspondante ;
     * le dernier code (ou l'erreur) est mémorisé dans les prefs "mivarel".
     */
    static void registerPush(Context ctx) {
        // The application context lets the background thread outlive any activity.
        final Context appCtx = ctx.getApplicationContext();
        SharedPreferences app = appCtx.getSharedPreferences("mivarel", Context.MODE_PRIVATE);
        final String fcm = app.getString("fcm_token", "");
        // Nothing is sent until an FCM token exists. save() calls this again for each new session
        // token.
        if (fcm.isEmpty()) return; // pas encore de token FCM
        new Thread(new Runnable() { public void run() {
            for (String k : KEYS) {
                String tok = sp(appCtx).getString(k, "");
                if (tok.isEmpty()) continue;
                try {
                    String endpoint = "https://business.mivarel.online/api/push/fcm-token";
                    HttpURLConnection c =
                            (HttpURLConnection) new URL(endpoint).openConnection();
                    c.setRequestMethod("POST");
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("Authorization", "Bearer " + tok);
                    // Double quotes are removed from the device string so it stays one JSON
                    // string.
                    String body = "{\"token\":\"" + fcm + "\",\"platform\":\"android\",\"device\":\""
                            + (Build.MANUFACTURER + " " + Build.MODEL)
                                .replace("\"", "") + "\"}";
                    OutputStream os = c.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                    int code = c.getResponseCode();
                    // Diagnostic : mémorise le dernier code.
                    appCtx.getSharedPreferences("mivarel", Context.MODE_PRIVATE).edit()
                            .putInt("register_code", code)
                            .putLong("register_at", System.currentTimeMillis())
                            .apply();
                    // A 401 clears only this key. The remaining keys are still tried.
                    if (code == 401) clear(appCtx, k); // session morte → on efface
                    c.disconnect();
                } catch (Exception e) {
                    // Diagnostic : mémorise l'erreur réseau.
                    appCtx.getSharedPreferences("mivarel", Context.MODE_PRIVATE).edit()
                            .putInt("register_code", -1)
                            .putString("fcm_error", "Enregistrement : " + e.getMessage())
                            .apply();
                }
            }
        }}).start();
    }

    /**
     * POST JSON best-effort vers l'API avec chaque token de session disponible
     * (Bearer), jusqu'au premier succès. after = callback exécuté quoi qu'il arrive.
     */
    static void postAction(Context ctx, final String path, final String json,
                           final String okMarker, final Runnable after) {
        final Context appCtx = ctx.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            try {
                // Keys are tried in KEYS order (customer, company, agent), stopping at the first
                // success.
                for (String k : KEYS) {
                    String tok = sp(appCtx).getString(k, "");
                    if (tok.isEmpty()) continue;
                    try {
                        HttpURLConnection c =
                                (HttpURLConnection) new URL(
                                        "https://business.mivarel.online" + path).openConnection();
                        c.setRequestMethod("POST");
                        c.setConnectTimeout(8000);
                        c.setReadTimeout(8000);
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json");
                        c.setRequestProperty("Authorization", "Bearer " + tok);
                        OutputStream os = c.getOutputStream();
                        os.write(json.getBytes("UTF-8"));
                        os.close();
                        int code = c.getResponseCode();
                        // Lit le corps (succès OU erreur) pour vérifier le marqueur attendu.
                        String body = "";
                        try {
                            // getErrorStream may return null, which leaves the body empty.
                            InputStream in = code >= 400
                                    ? c.getErrorStream() : c.getInputStream();
                            if (in != null) {
                                ByteArrayOutputStream b = new ByteArrayOutputStream();
                                byte[] buf = new byte[512]; int r;
                                while ((r = in.read(buf)) > 0) b.write(buf, 0, r);
                                body = b.toString("UTF-8");
                            }
                        } catch (Exception ignored) {}
                        c.disconnect();
                        // OK seulement si HTTP 200 ET (pas de marqueur = OK simple,
                        // sinon le marqueur attendu, espaces ignorés).
                        if (code == 200) {
                            // Spaces are removed before matching, so `"rejected": true` matches
                            // the marker `"rejected":true`.
                            if (okMarker == null
                                    || body.replace(" ", "").contains(okMarker)) return;
                        }
                    } catch (Exception ignored) {}
                }
            } finally {
                // after runs exactly once, whether a key succeeded, all failed, or none were
                // stored.
                if (after != null) after.run();
            }
        }}).start();
    }

    /** Rejet d'appel sans ouvrir la webview. */
    static void rejectCall(Context ctx, String callId) {
        // String.valueOf turns null into "null". Double quotes are stripped so the JSON string
        // stays closed.
        String cid = String.valueOf(callId).replace("\"", "");
        postAction(ctx, "/api/call/reject", "{\"callId\":\"" + cid + "\"}",
                "\"rejected\":true", null);
    }
}
