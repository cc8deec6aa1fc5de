package id.com.melvono.javapay.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private static Konfirmasi open(AppHost host, Home home) {
        Shop.tap(host, home, R.id.rv_main, "Game");
        Payment payment = host.waitFor(Payment.class, 20);
        Shop.tap(host, payment, R.id.rv_main, "FREE FIRE");
        return host.waitFor(Konfirmasi.class, 20);
    }

    @Test
    public void buysDiamondsForAPlayer() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Shop.saldo();
        Konfirmasi konfirmasi = open(host, home);
        EditText id = konfirmasi.findViewById(R.id.et_idpel);
        id.setText("1234567");
        Shop.tap(host, konfirmasi, R.id.rv_main, "FF100");
        assertEquals("NO TUJUAN TIDAK VALID", Shop.message(host, "TIDAK VALID"));
        Shop.press(host, android.R.id.button1);

        id.setText("123456789");
        Shop.tap(host, konfirmasi, R.id.rv_main, "FF100");
        id.com.melvono.javapay.pulsa.Konfirmasi beli = host.waitFor(id.com.melvono.javapay.pulsa.Konfirmasi.class, 20);
        host.waitUntil("the player's name", 20, () -> Shop.text(beli, R.id.txt_keterangan).equals("( SULTANFF )"));
        Shop.buyWithPin(host, beli, R.id.b_beli, AppHost.PIN);
        Shop.inHistory(host, "123456789");
        assertEquals(saldo - 14200, Shop.saldo());
    }

    /** Nothing in the app starts the game payment screen: the host does, with what the price list's direct mode hands on. */
    @Test
    public void paysOnTheGamePaymentScreen() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Shop.saldo();
        open(host, home);
        Pembayaran pembayaran = (Pembayaran) host.start(new Intent(RuntimeEnvironment.getApplication(), Pembayaran.class)
                .putExtra("idpel", "987654321")
                .putExtra("keterangan", "CEK.FF.987654321 SDG DIPROSES. SUKSES NAMA:RAJABOOYAH/ FREE FIRE UNTUK 987654321")
                .putExtra("kode_bayar", "FF50.[IDPEL].[PIN]")
                .putExtra("detail_regex_sukses", "[{\"DETAIL_REGEX\":\"NAMA:[NAMA]/\"}]")
                .putExtra("txtkodeproduk", "FF50")
                .putExtra("txtharga", "Rp. 7300")
                .putExtra("txtdeskripsi", "Free Fire 50 Diamond")
                .putExtra("enduser", ""));
        assertTrue(Shop.rows(pembayaran, R.id.rv_main).startsWith("NAMA\nRAJABOOYAH\nKODE PRODUK\nFF50\n"));
        pembayaran.findViewById(R.id.b_beli).performClick();
        Shop.answer(host, "MASUKKAN PIN", AppHost.PIN);
        host.waitFor(Home.class, 20);
        host.waitUntil("the order", 20, () -> Shop.saldo() == saldo - 7300);
    }
}
