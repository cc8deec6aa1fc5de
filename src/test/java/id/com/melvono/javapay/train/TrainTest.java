package id.com.melvono.javapay.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.webkit.WebView;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.History;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Touch;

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
        Touch.row(host, host.logIn().findViewById(R.id.rv_main), "Kereta Api");
        web = host.waitFor(Train.class, 10).findViewById(R.id.mybrowser);
        bookingUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(bookingUrl, bookingUrl.startsWith("https://reports.example/train?kode=" + AppHost.KODE + "&imei="));
        assertTrue(Touch.page(bookingUrl).contains("SRI TANJUNG"));
        String review = Touch.page(bookingUrl.replace("/train?", "/train/review?") + "&jadwal=KA03&tgl=2030-01-02&nama=ANI&hp=081298765432");
        Matcher button = Pattern.compile("ok\\.performClick\\('([^']*)'\\)").matcher(review);
        assertTrue(review, button.find());
        return button.group(1);
    }

    private void tapBayar(String command) throws ReflectiveOperationException {
        Object bridge = shadowOf(web).getJavascriptInterface("ok");
        java.lang.reflect.Method click = bridge.getClass().getMethod("performClick", String.class);
        click.setAccessible(true);
        click.invoke(bridge, command);
    }

    private void waitForPrompt() {
        host.waitUntil("the fingerprint prompt", 10, () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
    }

    @Test
    public void bookAndPayTrainTicketWithFingerprint() throws ReflectiveOperationException {
        long saldo = Touch.agent("saldo");
        String command = book();
        tapBayar(command);
        Touch.press(host, Touch.dialog(host, "Bayar sekarang ?", 10), android.R.id.button1);
        waitForPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.waitFor(History.class, 20);
        assertEquals(saldo - 94000, Touch.agent("saldo"));
        String code = command.substring(4, command.indexOf('#'));
        assertTrue(Touch.page(bookingUrl).contains(code + " ANI LUNAS"));
        host.waitUntil("trx_temp posted", 10, () -> Touch.trx(code).optString("info").startsWith("Dicatat aplikasi"));
    }

    /** The command goes to the center only after YA and a PIN: TIDAK sends nothing, an empty PIN asks again, a wrong one gets the center's answer. */
    @Test
    public void trainCommandAsksForThePinBeforeItIsSent() throws ReflectiveOperationException {
        long saldo = Touch.agent("saldo");
        String command = book();
        String code = command.substring(4, command.indexOf('#'));
        tapBayar(command);
        Touch.press(host, Touch.dialog(host, "Bayar sekarang ?", 10), android.R.id.button2);
        host.settle(2);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        tapBayar(command);
        Touch.press(host, Touch.dialog(host, "Bayar sekarang ?", 10), android.R.id.button1);
        waitForPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "PIN Manual");
        Touch.answer(host, Touch.dialog(host, "MASUKKAN PIN", 10), "");
        Touch.answer(host, Touch.dialog(host, "MASUKKAN PIN", 10), "654321");
        Touch.dialog(host, "PIN YANG ANDA MASUKKAN SALAH", 20);
        assertTrue(Touch.page(bookingUrl).contains(code + " ANI BOOKED"));
        assertEquals(saldo, Touch.agent("saldo"));
    }
}
