package id.com.melvono.javapay.lain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;

import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What a user does on the admin screens (Lain's tiles, list dialogs) and what the pages' WebViews do. */
public final class AdminSteps {
    private AdminSteps() {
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
        if (!(host.current() instanceof Lain)) {
            host.tap(home.findViewById(R.id.rv_main), "Menu Lain");
        }
        tile(host.waitFor(Lain.class, 10), tile);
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

    /**
     * Plays the phone's WebView for the page the app last asked for: sends the same request (GET,
     * or the app's POST) to the stand-in, follows its redirects, tells the app's WebViewClient the
     * page started and finished, and returns the page.
     */
    public static String page(AppHost host, WebView view) {
        PostingWebView web = Shadow.extract(view);
        String url = web.getLastLoadedUrl();
        assertTrue("the WebView loads nothing", url != null && url.startsWith("http"));
        String[] page = Standin.fetch(url, web.posted);
        if (!page[0].equals(url)) {
            web.arrive(page[0]);
        }
        web.getWebViewClient().onPageStarted(view, view.getUrl(), null);
        web.getWebViewClient().onPageFinished(view, view.getUrl());
        host.step();
        return page[1];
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
        Object ok = shadowOf(view).getJavascriptInterface(name);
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
