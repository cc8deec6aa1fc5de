package id.com.melvono.javapay.emoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmoneyTest {
    private static Konfirmasi open(AppHost host, Home home) {
        Shop.tap(host, home, R.id.rv_main, "E-Money");
        Payment payment = host.waitFor(Payment.class, 20);
        Shop.tap(host, payment, R.id.rv_main, "DANA");
        return host.waitFor(Konfirmasi.class, 20);
    }

    @Test
    public void topsUpAScannedWallet() throws Exception {
        AppHost host = new AppHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Home home = host.logIn();
        long saldo = Shop.saldo();
        String nomor = Shop.number("0857");
        Konfirmasi konfirmasi = open(host, home);
        Shop.tap(host, konfirmasi, R.id.rv_main, "DN20");
        assertEquals("NO TUJUAN TIDAK VALID", Shop.message(host, "TIDAK VALID"));
        Shop.press(host, android.R.id.button1);

        konfirmasi.findViewById(R.id.b_barcode).performClick();
        Shop.scan(host, konfirmasi, nomor);
        Shop.tap(host, konfirmasi, R.id.rv_main, "DN20");
        id.com.melvono.javapay.pulsa.Konfirmasi beli = host.waitFor(id.com.melvono.javapay.pulsa.Konfirmasi.class, 20);
        assertEquals(nomor, Shop.text(beli, R.id.txt_tujuan));
        Shop.buyWithPin(host, beli, R.id.b_beli, AppHost.PIN);
        Shop.inHistory(host, nomor);
        assertEquals(saldo - 20700, Shop.saldo());
    }

    /** Nothing in the app starts the e-money payment screen: the host does, with what the price list's direct mode hands on. */
    @Test
    public void paysOnTheEmoneyPaymentScreen() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Shop.saldo();
        String nomor = Shop.number("0856");
        open(host, home);
        Pembayaran pembayaran = (Pembayaran) host.start(new Intent(RuntimeEnvironment.getApplication(), Pembayaran.class)
                .putExtra("idpel", nomor)
                .putExtra("keterangan", "CEK.DANA." + nomor + " SDG DIPROSES. SUKSES NAMA:PELANGGAN " + nomor.substring(8) + "/ DANA UNTUK " + nomor)
                .putExtra("kode_bayar", "DN50.[IDPEL].[PIN]")
                .putExtra("detail_regex_sukses", "[{\"DETAIL_REGEX\":\"NAMA:[NAMA]/\"}]")
                .putExtra("txtkodeproduk", "DN50")
                .putExtra("txtharga", "Rp. 50700")
                .putExtra("txtdeskripsi", "DANA 50.000")
                .putExtra("enduser", ""));
        assertTrue(Shop.rows(pembayaran, R.id.rv_main).startsWith("NAMA\nPELANGGAN " + nomor.substring(8) + "\nKODE PRODUK\nDN50\n"));
        pembayaran.findViewById(R.id.b_beli).performClick();
        Shop.answer(host, "MASUKKAN PIN", AppHost.PIN);
        host.waitFor(Home.class, 20);
        host.waitUntil("the order", 20, () -> Shop.saldo() == saldo - 50700);
    }
}
