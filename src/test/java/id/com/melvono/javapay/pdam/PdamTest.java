package id.com.melvono.javapay.pdam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;
import android.widget.EditText;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.History;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Touch;
import id.com.melvono.javapay.payment.Konfirmasi;
import id.com.melvono.javapay.payment.Pembayaran;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** PDAM water bills: pick the region, check the bill, pay it with the PIN typed by hand. */
@RunWith(RobolectricTestRunner.class)
public class PdamTest {
    private final AppHost host = new AppHost();

    /** Bayar, then "PIN Manual" on the fingerprint prompt, then the PIN typed into the dialog. */
    private void payWithPin(Pembayaran pay, String pin) {
        host.waitUntil("Bayar enabled by the balance", 10, () -> pay.findViewById(R.id.b_beli).isEnabled());
        pay.findViewById(R.id.b_beli).performClick();
        host.step();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "PIN Manual");
        Touch.answer(host, Touch.dialog(host, "MASUKKAN PIN", 10), pin);
    }

    @Test
    public void payPdamBillWithThePinAfterAWrongOne() {
        long saldo = Touch.agent("saldo");
        Touch.row(host, host.logIn().findViewById(R.id.rv_main), "PDAM");
        Payment menu = host.waitFor(Payment.class, 10);
        ((EditText) menu.findViewById(R.id.pencarian)).setText("bandung");
        Touch.row(host, menu.findViewById(R.id.rv_main), "PDAM Bandung");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 10);
        ((EditText) konfirmasi.findViewById(R.id.et_idpel)).setText("20054321");
        konfirmasi.findViewById(R.id.b_cek).performClick();
        Pembayaran pay = host.waitFor(Pembayaran.class, 20);
        List<String> rows = Touch.rows(host, pay.findViewById(R.id.rv_main));
        assertTrue(rows.toString(), rows.containsAll(List.of("NAMA DEDI KURNIAWAN", "TOTAL TAGIHAN 56.500", "FEE 700", "POTONGAN SALDO 55.800")));
        payWithPin(pay, "654321");
        Touch.press(host, Touch.dialog(host, "PIN YANG ANDA MASUKKAN SALAH", 20), android.R.id.button1);
        assertEquals(saldo, Touch.agent("saldo"));
        host.waitFor(Konfirmasi.class, 10).findViewById(R.id.b_cek).performClick();
        payWithPin(host.waitFor(Pembayaran.class, 20), AppHost.PIN);
        host.waitFor(History.class, 20);
        assertEquals(saldo - 55800, Touch.agent("saldo"));
    }
}
