package id.com.melvono.javapay.denom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;
import id.com.melvono.javapay.Standin;
import id.com.melvono.javapay.lain.Tiket;
import id.com.melvono.javapay.pulsa.Inject;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DenomTest {
    private static Konfirmasi open(AppHost host) {
        Home home = host.logIn();
        host.tap(home.findViewById(R.id.rv_main), "Bebas Nominal");
        Payment payment = host.waitFor(Payment.class, 20);
        host.tap(payment.findViewById(R.id.rv_main), "DANA Bebas Nominal");
        return host.waitFor(Konfirmasi.class, 20);
    }

    /** Types the destination and amount, checks them with the center and returns the payment screen. */
    private static Pembayaran inquire(AppHost host, Konfirmasi konfirmasi, String tujuan, String amount) {
        ((EditText) konfirmasi.findViewById(R.id.et_idpel)).setText(tujuan);
        ((EditText) konfirmasi.findViewById(R.id.et_hppelanggan)).setText(amount);
        // Lets the typed text settle before the check button reads it.
        host.step();
        konfirmasi.findViewById(R.id.b_cek).performClick();
        return host.waitFor(Pembayaran.class, 40);
    }

    @Test
    public void paysADenomFromTheBalance() throws Exception {
        AppHost host = new AppHost();
        Konfirmasi konfirmasi = open(host);
        // Read after login and before the order, so the later comparison counts only this payment.
        long saldo = Standin.saldo();
        Pembayaran pembayaran = inquire(host, konfirmasi, "081298765432", "50000");
        assertTrue(host.rows(pembayaran.findViewById(R.id.rv_main)).contains("NAMA BUDI SANTOSO"));
        // Confirms the purchase with the seeded PIN.
        host.buy(pembayaran, AppHost.PIN);
        Shop.inHistory(host, "081298765432");
        // 50.000 + 1.500 admin, less the fee of 10 a thousand
        assertEquals(saldo - 51000, Standin.saldo());
    }

    @Test
    public void paysADenomAtAlfamartOnceTheCodeIsPaid() throws Exception {
        AppHost host = new AppHost();
        Konfirmasi konfirmasi = open(host);
        long saldo = Standin.saldo();
        Pembayaran pembayaran = inquire(host, konfirmasi, "085712345678", "25000");
        ((Spinner) pembayaran.findViewById(R.id.txtsaldojp)).setSelection(2);
        host.step();
        assertEquals("Rp. 2.500", host.text(pembayaran, R.id.total_layanan));
        // 25.000 amount plus 1.500 admin plus 2.500 service gives 29.000, the amount the code must
        // carry.
        assertEquals("Rp. 29.000", host.text(pembayaran, R.id.total_harganya));
        pembayaran.findViewById(R.id.b_beli).performClick();
        Inject inject = host.waitFor(Inject.class, 20);
        host.waitUntil("the barcode", 20, () -> ((ImageView) inject.findViewById(R.id.gbr)).getDrawable() != null);
        // Takes the newest code of any method, the one this order just made.
        JSONObject code = Standin.code(null);
        assertEquals(code.getString("code"), host.text(inject, R.id.keterangan));
        assertEquals("DANABBS", code.getString("product"));
        assertEquals(29000, code.getLong("amount"));
        assertTrue(Standin.admin("pay", "code", code.getString("code")).contains("BYR.DANABBS.085712345678 SDG DIPROSES"));
        // Paid by code, so saldo stays the same.
        assertEquals(saldo, Standin.saldo());
    }

    /** An amount must be whole thousands from the minimum on; the fee is the product's, per thousand, on every inquiry. */
    @Test
    public void theAmountIsCheckedAndTheFeeFollowsEachInquiry() throws Exception {
        AppHost host = new AppHost();
        Konfirmasi konfirmasi = open(host);
        ((EditText) konfirmasi.findViewById(R.id.et_idpel)).setText("085712345678");
        ((EditText) konfirmasi.findViewById(R.id.et_hppelanggan)).setText("5500");
        host.step();
        konfirmasi.findViewById(R.id.b_cek).performClick();
        // 5500 is not whole thousands, so the center refuses it.
        assertEquals("DENOM TIDAK VALID", host.waitMessage("TIDAK VALID", 40));
        host.press(DialogInterface.BUTTON_POSITIVE);

        Pembayaran pembayaran = inquire(host, konfirmasi, "085712345678", "50000");
        // The rows must appear next to each other in this order. For 50.000: 50,000 + 1,500 admin
        // − 500 fee (10 per thousand) = 51,000.
        assertTrue(Collections.indexOfSubList(host.rows(pembayaran.findViewById(R.id.rv_main)), List.of("FEE 500", "POTONGAN SALDO 51,000")) >= 0);
        // Closing Pembayaran returns to the same Konfirmasi for the second inquiry.
        pembayaran.finish();
        host.waitFor(Konfirmasi.class, 20);
        pembayaran = inquire(host, konfirmasi, "085712345678", "100000");
        // For 100.000: 100,000 + 1,500 − 1,000 = 100,500, so the fee follows the amount.
        assertTrue(Collections.indexOfSubList(host.rows(pembayaran.findViewById(R.id.rv_main)), List.of("FEE 1,000", "POTONGAN SALDO 100,500")) >= 0);
    }

    @Test
    public void aShortBalanceOffersATopUp() throws Exception {
        AppHost host = new AppHost();
        Konfirmasi konfirmasi = open(host);
        // 2,000,000 + 1,500 admin − 20,000 fee = 1,981,500, which the seeded balance must not
        // reach.
        assertTrue("the seeded agent has less than 1.981.500", Standin.saldo() < 1981500);
        Pembayaran pembayaran = inquire(host, konfirmasi, "081298765432", "2000000");
        host.waitUntil("the short-balance panel", 20, () -> pembayaran.findViewById(R.id.tidakcukup).getVisibility() == View.VISIBLE);
        // While the balance is short, buying stays disabled and only the top-up link leads on.
        assertFalse(pembayaran.findViewById(R.id.b_beli).isEnabled());
        pembayaran.findViewById(R.id.topupsaldo).performClick();
        host.waitFor(Tiket.class, 20);
    }
}
