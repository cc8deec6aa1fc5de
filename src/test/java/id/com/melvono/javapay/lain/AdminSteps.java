package id.com.melvono.javapay.lain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What a user does on the admin screens: tiles, list and PIN dialogs, and the pages' WebViews. */
public final class AdminSteps {
    private AdminSteps() {
    }

    /** The seeded agent as the stand-in holds it now. */
    public static JSONObject agent(String kode) {
        try {
            return new JSONObject(Standin.admin("agent", "kode", kode));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static long saldo() {
        return agent(AppHost.KODE).optLong("saldo");
    }

    /** Home's "Menu Lain" tile (menu tag "admin"). */
    public static Lain lain(AppHost host, Home home) {
        return tile(host, home, "Menu Lain", Lain.class);
    }

    /** Home's menu tile with this name. */
    public static <T extends Activity> T tile(AppHost host, Home home, String name, Class<T> screen) {
        RecyclerView menu = home.findViewById(R.id.rv_main);
        host.waitUntil("Home's tile " + name, 30, () -> row(menu, R.id.tv_kode, name) != null);
        row(menu, R.id.tv_kode, name).performClick();
        return host.waitFor(screen, 10);
    }

    /** The row of a RecyclerView whose TextView (by id) shows this text, as the list draws it. */
    public static View row(RecyclerView list, int id, String text) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            @SuppressWarnings("unchecked")
            RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
            RecyclerView.ViewHolder holder = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(holder, i);
            TextView label = holder.itemView.findViewById(id);
            if (label != null && text.contentEquals(label.getText())) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** Lain's grid tile with this label. */
    public static void tile(Lain lain, String label) {
        GridView grid = lain.findViewById(R.id.gv_payment);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (label.contentEquals(((TextView) tile.findViewById(R.id.tv_menu)).getText())) {
                grid.performItemClick(tile, i, i);
                return;
            }
        }
        throw new AssertionError("no tile " + label);
    }

    /** Opens Lain's tile (from Home unless Lain is on screen) and, for the tiles that ask, picks an item of its list. */
    public static <T extends Activity> T open(AppHost host, Home home, Class<T> screen, String tile, String item) {
        host.step();
        Lain lain = host.current() instanceof Lain ? (Lain) host.current() : lain(host, home);
        tile(lain, tile);
        if (item != null) {
            choose(host, item);
        }
        return host.waitFor(screen, 15);
    }

    /** Picks an item of the list dialog on screen. */
    public static void choose(AppHost host, String item) {
        host.waitUntil("a list with " + item, 10, () -> list(host) != null);
        ListView list = list(host);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.step();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in the list");
    }

    private static ListView list(AppHost host) {
        Dialog d = host.dialog();
        return d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView() : null;
    }

    /** The message of the dialog on screen, or "". */
    public static String message(AppHost host) {
        Dialog d = host.dialog();
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /** Waits for a dialog whose message holds the text, and returns the message. */
    public static String waitMessage(AppHost host, int seconds, String part) {
        host.waitUntil("a dialog saying " + part, seconds, () -> message(host).contains(part));
        return message(host);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the dialog on screen. */
    public static void press(AppHost host, int which) {
        Dialog d = host.dialog();
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        b.performClick();
        host.step();
    }

    /**
     * Answers the app's BiometricPrompt: with a fingerprint when the PIN is null, else with "PIN
     * Manual" and the PIN typed into the app's input dialog.
     */
    public static void pin(AppHost host, String pin) {
        host.waitUntil("the fingerprint prompt", 10, () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        if (pin == null) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON, "PIN Manual");
            type(host, pin);
        }
        host.step();
    }

    /** Types into the input dialog on screen (the PIN, a price) and presses OK. */
    public static void type(AppHost host, String text) {
        host.waitUntil("an input dialog", 15, () -> host.dialog() != null && edit(host.dialog().getWindow().getDecorView()) != null);
        edit(host.dialog().getWindow().getDecorView()).setText(text);
        press(host, android.content.DialogInterface.BUTTON_POSITIVE);
    }

    private static EditText edit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Plays the phone's WebView for the page the app last asked for: sends the same request (GET,
     * or the app's POST) to the stand-in, follows its redirects, tells the app's WebViewClient the
     * page started and finished, and returns the page.
     */
    public static String page(AppHost host, WebView view) {
        PostingWebView web = Shadow.extract(view);
        String url = web.getLastLoadedUrl();
        assertTrue("the WebView loads nothing", url != null && url.startsWith("http"));
        String[] page = fetch(url, web.posted);
        if (!page[0].equals(url)) {
            web.arrive(page[0]);
        }
        web.getWebViewClient().onPageStarted(view, view.getUrl(), null);
        web.getWebViewClient().onPageFinished(view, view.getUrl());
        host.step();
        return page[1];
    }

    /** GETs (or POSTs the form to) a stand-in address; returns the address it ended on and the body. */
    public static String[] fetch(String url, byte[] form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form);
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                in.transferTo(body);
            }
            return new String[] {c.getURL().toString(), body.toString(StandardCharsets.UTF_8)};
        } catch (java.io.IOException e) {
            throw new AssertionError("the page " + url + " failed", e);
        }
    }

    /** The user taps a link of the page: the app's WebViewClient decides. */
    public static void tap(AppHost host, WebView view, String url) {
        PostingWebView web = Shadow.extract(view);
        if (!web.getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
        host.step();
    }

    /** The page calls its JavaScript bridge (WebView.addJavascriptInterface) with these arguments. */
    public static void bridge(WebView view, String name, String method, String... args) {
        Object ok = ((PostingWebView) Shadow.extract(view)).getJavascriptInterface(name);
        try {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            java.lang.reflect.Method m = ok.getClass().getMethod(method, types);
            m.setAccessible(true);
            m.invoke(ok, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the page's button (onclick="ok.performClick('...')") whose label is given. */
    public static String onclick(String page, String label) {
        int at = page.indexOf(">" + label + "</button>");
        assertTrue("no button " + label + " in " + page, at > 0);
        int start = page.lastIndexOf("ok.performClick(", at) + "ok.performClick(".length();
        String arg = page.substring(start, page.indexOf(")\"", start));
        String js = arg.replace("&#39;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        return js.substring(1, js.length() - 1).replace("\\'", "'").replace("\\\\", "\\");
    }

    /** Steps with the main looper's clock running, for the app's timers (CountDownTimer). */
    public static void waitTicking(AppHost host, String what, int seconds, BooleanSupplier condition) {
        host.waitUntil(what, seconds, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }
}
