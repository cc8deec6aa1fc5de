/*
 * Pays a PDAM Bandung bill from the PDAM tile, first with a wrong PIN and then with AppHost.PIN.
 * The bill is searched, checked with the customer ID and shown on Pembayaran before each purchase.
 * The wrong PIN ends in a dialog with the balance untouched and the app back on Konfirmasi. There
 * a new check and purchase succeed and History opens.
 */
package id.com.melvono.javapay.pdam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.History;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;
import id.com.melvono.javapay.payment.Konfirmasi;
import id.com.melvono.javapay.payment.Pembayaran;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PDAM water bills: pick the region, check the bill, pay it with the PIN typed by hand. */
@RunWith(RobolectricTestRunner.class)
public class PdamTest {
    private final AppHost host = new AppHost();

    @Test
    public void payPdamBillWithThePinAfterAWrongOne() {
        long saldo = Standin.saldo();
        host.tap(host.logIn().findViewById(R.id.rv_main), "PDAM");
        Payment menu = host.waitFor(Payment.class, 10);
        ((EditText) menu.findViewById(R.id.pencarian)).setText("bandung");
        host.tap(menu.findViewById(R.id.rv_main), "PDAM Bandung");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 10);
        ((EditText) konfirmasi.findViewById(R.id.et_idpel)).setText("20054321");
        konfirmasi.findViewById(R.id.b_cek).performClick();
        Pembayaran pay = host.waitFor(Pembayaran.class, 20);
        List<String> rows = host.rows(pay.findViewById(R.id.rv_main));
        // 56.500 − 700 fee = 55.800 taken from the balance.
        assertTrue(rows.toString(), rows.containsAll(List.of("NAMA DEDI KURNIAWAN", "TOTAL TAGIHAN 56.500", "FEE 700", "POTONGAN SALDO 55.800")));
        host.buy(pay, "654321");
        host.waitMessage("PIN YANG ANDA MASUKKAN SALAH", 20);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(saldo, Standin.saldo());
        // After the rejection the app is back on Konfirmasi, so the bill must be checked again to
        // get a new Pembayaran.
        host.waitFor(Konfirmasi.class, 10).findViewById(R.id.b_cek).performClick();
        host.buy(host.waitFor(Pembayaran.class, 20), AppHost.PIN);
        host.waitFor(History.class, 20);
        assertEquals(saldo - 55800, Standin.saldo());
    }
}
