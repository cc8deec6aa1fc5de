package id.com.melvono.javapay.emoney;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.History;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmoneyTest {
    @Test
    public void topsUpAScannedWallet() throws Exception {
        AppHost host = new AppHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Home home = host.logIn();
        long saldo = Shop.agent().getLong("saldo");
        String nomor = "0857" + (System.currentTimeMillis() % 100000000L);
        Shop.tap(host, home, R.id.rv_main, "E-Money");
        Payment payment = host.waitFor(Payment.class, 20);
        Shop.tap(host, payment, R.id.rv_main, "DANA");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
        konfirmasi.findViewById(R.id.b_barcode).performClick();
        host.step();
        Shop.scan(host, konfirmasi, nomor);
        Shop.tap(host, konfirmasi, R.id.rv_main, "DN20");
        id.com.melvono.javapay.pulsa.Konfirmasi beli = host.waitFor(id.com.melvono.javapay.pulsa.Konfirmasi.class, 20);
        assertEquals(nomor, Shop.text(beli, R.id.txt_tujuan));
        Shop.buyWithPin(host, beli, R.id.b_beli, AppHost.PIN);
        host.waitFor(History.class, 40);
        assertEquals(saldo - 20700, Shop.agent().getLong("saldo"));
    }
}
