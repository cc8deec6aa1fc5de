package id.com.melvono.javapay.paketinet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.History;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;
import id.com.melvono.javapay.pulsa.Konfirmasi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InetTest {
    @Test
    public void buysADataPackageForAContactWithAFingerprint() throws Exception {
        AppHost host = new AppHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Home home = host.logIn();
        long saldo = Shop.agent().getLong("saldo");
        String nomor = "0817" + (System.currentTimeMillis() % 100000000L);
        Shop.tap(host, home, R.id.rv_main, "Paket Data");
        Inet inet = host.waitFor(Inet.class, 20);
        inet.findViewById(R.id.b_cari).performClick();
        Shop.pickContact(host, inet, "+62 " + nomor.substring(1, 4) + "-" + nomor.substring(4));
        Shop.tap(host, inet, R.id.rv_main, "XD3");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
        assertEquals(nomor, Shop.text(konfirmasi, R.id.txt_tujuan));
        host.waitUntil("the balance", 20, () -> konfirmasi.findViewById(R.id.b_beli).isEnabled());
        konfirmasi.findViewById(R.id.b_beli).performClick();
        Shop.fingerprint(host, true);
        host.waitFor(History.class, 40);
        assertEquals(saldo - 34000, Shop.agent().getLong("saldo"));
    }
}
