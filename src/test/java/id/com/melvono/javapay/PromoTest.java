package id.com.melvono.javapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import library.Sharedpref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Test
    public void promotionLinksOpenTheProductsTheyPromote() throws Exception {
        Promo promo = openPromo();
        WebView page = promo.findViewById(R.id.mybrowser);
        String url = shadowOf(page).getLastLoadedUrl();
        // Only the prefix is checked, so the imei value the app appends can be anything.
        assertTrue(url, url.startsWith(new Sharedpref(app).getBaseUrl() + "promo?kode=" + AppHost.KODE + "&imei="));

        List<String> links = new ArrayList<>();
        Matcher href = Pattern.compile("href=\"([^\"]*act=[^\"]*)\"").matcher(Standin.get(url));
        while (href.find()) {
            // The HTML escapes "&" as "&amp;", so it is undone here to give the client the same
            // URL a tap would pass it.
            links.add(href.group(1).replace("&amp;", "&"));
        }
        // The four feature links are expected in page order: pulsa, game, denom, then pdam; the
        // found list is shown if the count differs.
        assertEquals(links.toString(), 4, links.size());
        assertEquals(id.com.melvono.javapay.pulsa.Gsm.class.getName(), tap(page, links.get(0)).getComponent().getClassName());

        Intent game = tap(page, links.get(1));
        assertEquals(id.com.melvono.javapay.game.Konfirmasi.class.getName(), game.getComponent().getClassName());
        assertEquals("FREE FIRE", game.getStringExtra("keterangan"));
        assertEquals("game", game.getStringExtra("jenis"));
        assertEquals("ID Player", game.getStringExtra("label"));

        Intent denom = tap(page, links.get(2));
        assertEquals(id.com.melvono.javapay.denom.Konfirmasi.class.getName(), denom.getComponent().getClassName());
        assertEquals("DANA Bebas Nominal", denom.getStringExtra("keterangan"));
        assertEquals("DANABBS", denom.getStringExtra("kode_produk"));
        assertEquals("10000", denom.getStringExtra("min_denom"));

        assertEquals(id.com.melvono.javapay.pdam.Payment.class.getName(), tap(page, links.get(3)).getComponent().getClassName());
    }

    @Test
    public void aLinkWithoutAFeatureStaysOnThePage() throws Exception {
        Promo promo = openPromo();
        WebView page = promo.findViewById(R.id.mybrowser);
        String link = new Sharedpref(app).getBaseUrl() + "promo?kode=" + AppHost.KODE + "&act=PULSA";
        // A false return leaves loading to the WebView itself, so the app starts no new screen.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        host.settle(1);
        assertEquals(promo, host.current());
    }

    /** Logs in and opens the promotions page from Home. */
    private Promo openPromo() {
        host.logIn().findViewById(R.id.konfitmasi_title).performClick();
        return host.waitFor(Promo.class, 10);
    }

    /** Taps a link of the page, as the WebView hands it to its client, and returns the screen asked for. */
    private Intent tap(WebView page, String link) throws InterruptedException {
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        // Polls for up to 20 seconds, because the next screen may start only after the app's
        // background work. Each pass runs the main looper's queued tasks and then sleeps 50 ms.
        // getNextStartedActivity takes the intent off Robolectric's list, so each tap sees only
        // what it started.
        long end = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) == null) {
            assertTrue("nothing opened for " + link, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return next;
    }
}
