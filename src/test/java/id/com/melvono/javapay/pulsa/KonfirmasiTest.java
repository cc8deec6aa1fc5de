/*
 * Exercises the Pulsa purchase screen Konfirmasi and holds open, the path from Home to it that
 * GsmTest also uses. The tests cover a wrong PIN, a second order of the same product to the same
 * number, and editing the selling price before paying with a code. Each reads Standin's balance
 * first and compares it at the end, so what was debited is checked as a difference.
 */
package id.com.melvono.javapay.pulsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.History;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;
import id.com.melvono.javapay.Standin;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KonfirmasiTest {
    /** Opens Pulsa from Home, types the number and taps the product; returns the purchase screen. */
    static Konfirmasi open(AppHost host, Home home, String nomor, String kode) {
        // home must be the Home from host.logIn, since the Pulsa tap goes through its main list.
        host.tap(home.findViewById(R.id.rv_main), "Pulsa");
        Gsm gsm = host.waitFor(Gsm.class, 20);
        ((EditText) gsm.findViewById(R.id.et_nomortujuan)).setText(nomor);
        host.tap(gsm.findViewById(R.id.rv_main), kode);
        return host.waitFor(Konfirmasi.class, 20);
    }

    @Test
    public void aWrongPinIsShownAndBuyIsOfferedAgain() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Standin.saldo();
        Konfirmasi konfirmasi = open(host, home, Shop.number("0813"), "S5");
        host.buy(konfirmasi, "999999");
        // Only the PIN differs from a normal buy, so the center's refusal is expected rather than
        // a debit.
        assertTrue(host.waitMessage("SALAH", 40).contains("PIN YANG ANDA MASUKKAN SALAH"));
        host.press(DialogInterface.BUTTON_POSITIVE);
        // The buy button comes back only after the dialog is dismissed, so the test waits for it.
        host.waitUntil("buy enabled again", 10, () -> konfirmasi.findViewById(R.id.b_beli).isEnabled());
        assertEquals(saldo, Standin.saldo());
    }

    /**
     * The center answers a second order of the same product to the same number with its sequence
     * number "already done"; the user repeats it as the next number. The phone runs on Indonesian
     * time, as the history counter expects.
     */
    @Test
    public void aDuplicateOrderIsRepeatedAsTheNextNumber() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is saved first and restored in finally. Otherwise
        // later tests in the same JVM would run on Jakarta time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
        try {
            long saldo = Standin.saldo();
            String nomor = Shop.number("0896");
            host.buy(open(host, home, nomor, "T5"), AppHost.PIN);
            // A successful buy ends in History. Closing it must return to Home before the second
            // order starts.
            host.waitFor(History.class, 40).finish();
            host.waitFor(Home.class, 20);

            // the number again, from the recent transactions
            host.tap(home.findViewById(R.id.rv_main), "Pulsa");
            Gsm gsm = host.waitFor(Gsm.class, 20);
            host.tap(gsm.findViewById(R.id.rv_main2), nomor);
            host.tap(gsm.findViewById(R.id.rv_main), "T5");
            Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
            host.buy(konfirmasi, AppHost.PIN);
            // The question counts this as transaction 2 of the same product to the same number.
            assertTrue(host.waitMessage("Sudah pernah", 40).endsWith("mau transaksi lagi yang ke : 2?"));
            host.press(DialogInterface.BUTTON_POSITIVE);
            host.fingerprint(null);
            host.waitFor(History.class, 40);
            // Both orders are debited at 5900 each, so the balance falls by 11800.
            assertEquals(saldo - 2 * 5900, Standin.saldo());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The selling price may only rise above the buying price; the fee and total follow it. */
    @Test
    public void theSellingPriceIsEditedAndPaidAtAlfamart() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Standin.saldo();
        String nomor = Shop.number("0822");
        host.tap(home.findViewById(R.id.rv_main), "Pulsa");
        Gsm gsm = host.waitFor(Gsm.class, 20);
        gsm.findViewById(R.id.testing).performClick();
        ((EditText) gsm.findViewById(R.id.et_nomortujuan)).setText(nomor);
        host.tap(gsm.findViewById(R.id.rv_main), "S25");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
        // The unedited price has no thousands dot ("Rp. 27000"), unlike the edited text ("Rp
        // 30.000"), so each assertion matches its own format.
        assertEquals("Rp. 27000", host.text(konfirmasi, R.id.txt_harga));

        konfirmasi.findViewById(R.id.editharga).performClick();
        // 25000 is refused with the message below, and a second edit to 30000 is accepted.
        host.answer("Edit Harga Jual", "25000");
        assertEquals(" HARGA JUAL HARUS LEBIH BESAR DARI HARGA BELI", host.waitMessage("HARGA JUAL", 40));
        host.press(DialogInterface.BUTTON_POSITIVE);
        konfirmasi.findViewById(R.id.editharga).performClick();
        host.answer("Edit Harga Jual", "30000");
        host.waitUntil("the new price", 10, () -> host.text(konfirmasi, R.id.txt_harga).equals("Rp 30.000"));
        // The edit must also reach Standin's price list for this KODE, which is polled until it
        // shows the new price.
        host.waitUntil("the stand-in's selling price", 10, () -> Standin.get("https://reports.example/android/harga/?id=GSM&kode=" + AppHost.KODE + "&n=0822&opr=SEMUA")
                .contains("\"hrg\":\"30000\",") );

        ((Spinner) konfirmasi.findViewById(R.id.txtsaldojp)).setSelection(2);
        host.step();
        assertEquals("Rp. 2.500", host.text(konfirmasi, R.id.total_layanan));
        // The fee is 2.500 on the edited 30.000, giving 32.500. The code's amount must match it.
        assertEquals("Rp. 32.500", host.text(konfirmasi, R.id.total_harganya));
        konfirmasi.findViewById(R.id.b_beli).performClick();
        Inject inject = host.waitFor(Inject.class, 20);
        host.waitUntil("the barcode", 20, () -> ((ImageView) inject.findViewById(R.id.gbr)).getDrawable() != null);
        JSONObject code = Standin.code(null);
        // The code text on Inject must equal the one Standin issued.
        assertEquals(code.getString("code"), host.text(inject, R.id.keterangan));
        assertEquals(nomor, code.getString("tujuan"));
        assertEquals(32500, code.getLong("amount"));
        assertEquals("Rp  32.500", host.text(inject, R.id.total));
        // The balance is unchanged, since the order waits on the code's payment.
        assertEquals(saldo, Standin.saldo());
    }
}
