package id.com.melvono.javapay.game;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.History;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void buysDiamondsForAPlayer() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Shop.agent().getLong("saldo");
        Shop.tap(host, home, R.id.rv_main, "Game");
        Payment payment = host.waitFor(Payment.class, 20);
        Shop.tap(host, payment, R.id.rv_main, "FREE FIRE");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
        ((EditText) konfirmasi.findViewById(R.id.et_idpel)).setText("123456789");
        Shop.tap(host, konfirmasi, R.id.rv_main, "FF100");
        id.com.melvono.javapay.pulsa.Konfirmasi beli = host.waitFor(id.com.melvono.javapay.pulsa.Konfirmasi.class, 20);
        host.waitUntil("the player's name", 20, () -> Shop.text(beli, R.id.txt_keterangan).contains("SULTANFF"));
        Shop.buyWithPin(host, beli, R.id.b_beli, AppHost.PIN);
        host.waitFor(History.class, 40);
        System.out.println(host.describe());
        System.out.println(saldo + " -> " + Shop.agent().getLong("saldo"));
    }
}
