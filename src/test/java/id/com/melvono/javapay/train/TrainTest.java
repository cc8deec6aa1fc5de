package id.com.melvono.javapay.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.History;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;
import id.com.melvono.javapay.lain.AdminSteps;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Train tickets: Train shows the stand-in's booking page; the page's "Bayar" button calls the app's
 * JavaScript bridge "ok". Robolectric's WebView runs no page script, so the test loads the pages
 * and calls the bridge as the button would.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainTest {
    private final AppHost host = new AppHost();
    private WebView web;
    private String bookingUrl;

    /** Opens Train from Home's tile and books KA03 in its page; returns the page's pay command. */
    private String book() {
        host.tap(host.logIn().findViewById(R.id.rv_main), "Kereta Api");
        web = host.waitFor(Train.class, 10).findViewById(R.id.mybrowser);
        bookingUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(bookingUrl, bookingUrl.startsWith("https://reports.example/train?kode=" + AppHost.KODE + "&imei="));
        assertTrue(Standin.get(bookingUrl).contains("SRI TANJUNG"));
        String review = Standin.get(bookingUrl.replace("/train?", "/train/review?") + "&jadwal=KA03&tgl=2030-01-02&nama=ANI&hp=081298765432");
        Matcher button = Pattern.compile("ok\\.performClick\\('([^']*)'\\)").matcher(review);
        assertTrue(review, button.find());
        return button.group(1);
    }

    @Test
    public void bookAndPayTrainTicketWithFingerprint() {
        long saldo = Standin.saldo();
        String command = book();
        AdminSteps.bridge(web, "ok", "performClick", command);
        host.waitMessage("Bayar sekarang ?", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.fingerprint(null);
        host.waitFor(History.class, 20);
        assertEquals(saldo - 94000, Standin.saldo());
        String code = command.substring(4, command.indexOf('#'));
        assertTrue(Standin.get(bookingUrl).contains(code + " ANI LUNAS"));
        host.waitUntil("trx_temp posted", 10, () -> Standin.trx(code).optString("info").startsWith("Dicatat aplikasi"));
    }

    /** The command goes to the center only after YA and a PIN: TIDAK sends nothing, an empty PIN asks again, a wrong one gets the center's answer. */
    @Test
    public void trainCommandAsksForThePinBeforeItIsSent() {
        long saldo = Standin.saldo();
        String command = book();
        String code = command.substring(4, command.indexOf('#'));
        AdminSteps.bridge(web, "ok", "performClick", command);
        host.waitMessage("Bayar sekarang ?", 10);
        host.press(DialogInterface.BUTTON_NEGATIVE);
        host.settle(2);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        AdminSteps.bridge(web, "ok", "performClick", command);
        host.waitMessage("Bayar sekarang ?", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.fingerprint("");
        host.answer("MASUKKAN PIN", "654321");
        host.waitMessage("PIN YANG ANDA MASUKKAN SALAH", 20);
        assertTrue(Standin.get(bookingUrl).contains(code + " ANI BOOKED"));
        assertEquals(saldo, Standin.saldo());
    }
}
