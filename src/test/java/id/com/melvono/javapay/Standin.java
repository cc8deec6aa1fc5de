package id.com.melvono.javapay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in's admin path (stubs/backend, README "Backend stand-in"), with which a test plays
 * the phone, WhatsApp and the cashier, and reads the stand-in's state; and its pages and API, as
 * the phone would load them.
 */
public final class Standin {
    private Standin() {
    }

    /**
     * Sends a stand-in address the request a WebView or browser would: a GET, or a POST of the
     * form; follows the redirects and returns the address it ended on and the body.
     */
    public static String[] fetch(String url, byte[] form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form);
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            return new String[] {connection.getURL().toString(), body.toString(StandardCharsets.UTF_8)};
        } catch (IOException e) {
            throw new AssertionError("stand-in call failed: " + url, e);
        }
    }

    /** GETs an address of the stand-in as a WebView or browser would, and returns the body. */
    public static String get(String url) {
        return fetch(url, null)[1];
    }

    /** GETs https://backend.example/standin/<op>?<name>=<value>&... and returns the body. */
    public static String admin(String op, String... nameValues) {
        StringBuilder url = new StringBuilder("https://backend.example/standin/").append(op);
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        return get(url.toString());
    }

    /** The seeded agent as the stand-in holds it now (saldo, poin, koin, nama, pin...). */
    public static JSONObject agent() {
        return agent("kode", AppHost.KODE);
    }

    /** An agent as the stand-in holds it now, found by its code ("kode") or its phone number ("n"). */
    public static JSONObject agent(String by, String value) {
        try {
            return new JSONObject(admin("agent", by, value));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The seeded agent's balance of saldo, poin or koin. */
    public static long balance(String key) {
        try {
            return agent().getLong(key);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public static long saldo() {
        return balance("saldo");
    }

    /** The seeded agent's newest payment code (Alfamart, QRIS, a deposit...) of a method, or of any method when it is null. */
    public static JSONObject code(String method) {
        try {
            JSONArray codes = new JSONArray(admin("codes", "kode", AppHost.KODE));
            for (int i = codes.length() - 1; i >= 0; i--) {
                if (method == null || codes.getJSONObject(i).getString("method").equals(method)) {
                    return codes.getJSONObject(i);
                }
            }
            throw new AssertionError("no " + method + " code in " + codes);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Today's transaction of the seeded agent to a destination, as the app's API lists it (get_json_trx), or null. */
    public static JSONObject trx(String tujuan) {
        try {
            JSONArray all = new JSONObject(get("https://reports.example/android/get_json_trx?kd=" + AppHost.KODE)).getJSONArray("trx");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("tujuan").equals(tujuan)) {
                    return all.getJSONObject(i);
                }
            }
            return null;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
