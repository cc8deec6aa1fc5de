package id.com.melvono.javapay.pulsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.History;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;
import id.com.melvono.javapay.Standin;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KonfirmasiTest {
    private static Konfirmasi open(AppHost host, Home home, String nomor, String kode) {
        Shop.tap(host, home, R.id.rv_main, "Pulsa");
        Gsm gsm = host.waitFor(Gsm.class, 20);
        ((EditText) gsm.findViewById(R.id.et_nomortujuan)).setText(nomor);
        Shop.tap(host, gsm, R.id.rv_main, kode);
        return host.waitFor(Konfirmasi.class, 20);
    }

    @Test
    public void aWrongPinIsShownAndBuyIsOfferedAgain() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Shop.saldo();
        Konfirmasi konfirmasi = open(host, home, Shop.number("0813"), "S5");
        Shop.buyWithPin(host, konfirmasi, R.id.b_beli, "999999");
        assertTrue(Shop.message(host, "SALAH").contains("PIN YANG ANDA MASUKKAN SALAH"));
        Shop.press(host, android.R.id.button1);
        host.waitUntil("buy enabled again", 10, () -> konfirmasi.findViewById(R.id.b_beli).isEnabled());
        assertEquals(saldo, Shop.saldo());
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
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
        try {
            long saldo = Shop.saldo();
            String nomor = Shop.number("0896");
            Shop.buyWithPin(host, open(host, home, nomor, "T5"), R.id.b_beli, AppHost.PIN);
            host.waitFor(History.class, 40).finish();
            host.waitFor(Home.class, 20);

            // the number again, from the recent transactions
            Shop.tap(host, home, R.id.rv_main, "Pulsa");
            Gsm gsm = host.waitFor(Gsm.class, 20);
            Shop.tap(host, gsm, R.id.rv_main2, nomor);
            Shop.tap(host, gsm, R.id.rv_main, "T5");
            Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
            Shop.buyWithPin(host, konfirmasi, R.id.b_beli, AppHost.PIN);
            assertTrue(Shop.message(host, "Sudah pernah").endsWith("mau transaksi lagi yang ke : 2?"));
            Shop.press(host, android.R.id.button1);
            Shop.fingerprint(host, true);
            host.waitFor(History.class, 40);
            assertEquals(saldo - 2 * 5900, Shop.saldo());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The selling price may only rise above the buying price; the fee and total follow it. */
    @Test
    public void theSellingPriceIsEditedAndPaidAtAlfamart() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Shop.saldo();
        String nomor = Shop.number("0822");
        Shop.tap(host, home, R.id.rv_main, "Pulsa");
        Gsm gsm = host.waitFor(Gsm.class, 20);
        gsm.findViewById(R.id.testing).performClick();
        ((EditText) gsm.findViewById(R.id.et_nomortujuan)).setText(nomor);
        Shop.tap(host, gsm, R.id.rv_main, "S25");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
        assertEquals("Rp. 27000", Shop.text(konfirmasi, R.id.txt_harga));

        konfirmasi.findViewById(R.id.editharga).performClick();
        Shop.answer(host, "Edit Harga Jual", "25000");
        assertEquals(" HARGA JUAL HARUS LEBIH BESAR DARI HARGA BELI", Shop.message(host, "HARGA JUAL"));
        Shop.press(host, android.R.id.button1);
        konfirmasi.findViewById(R.id.editharga).performClick();
        Shop.answer(host, "Edit Harga Jual", "30000");
        host.waitUntil("the new price", 10, () -> Shop.text(konfirmasi, R.id.txt_harga).equals("Rp 30.000"));
        host.waitUntil("the stand-in's selling price", 10, () -> Shop.api("harga/?id=GSM&kode=" + AppHost.KODE + "&n=0822&opr=SEMUA")
                .contains("\"hrg\":\"30000\",") );

        ((Spinner) konfirmasi.findViewById(R.id.txtsaldojp)).setSelection(2);
        host.step();
        assertEquals("Rp. 2.500", Shop.text(konfirmasi, R.id.total_layanan));
        assertEquals("Rp. 32.500", Shop.text(konfirmasi, R.id.total_harganya));
        konfirmasi.findViewById(R.id.b_beli).performClick();
        Inject inject = host.waitFor(Inject.class, 20);
        JSONArray codes = new JSONArray(Standin.admin("codes", "kode", AppHost.KODE));
        JSONObject code = codes.getJSONObject(codes.length() - 1);
        host.waitUntil("the payment code", 20, () -> Shop.text(inject, R.id.keterangan).equals(code.optString("code")));
        assertEquals(nomor, code.getString("tujuan"));
        assertEquals(32500, code.getLong("amount"));
        assertEquals("Rp  32.500", ((TextView) inject.findViewById(R.id.total)).getText().toString());
        assertEquals(saldo, Shop.saldo());
    }
}
