package id.com.melvono.javapay.pulsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
public class GsmTest {
    @Test
    public void buysCreditFromTheBalanceWithThePin() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Shop.agent().getLong("saldo");
        String nomor = "0812" + (System.currentTimeMillis() % 100000000L);
        Shop.tap(host, home, R.id.rv_main, "Pulsa");
        Gsm gsm = host.waitFor(Gsm.class, 20);
        ((EditText) gsm.findViewById(R.id.et_nomortujuan)).setText(nomor);
        Shop.tap(host, gsm, R.id.rv_main, "S10");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
        assertEquals(nomor, Shop.text(konfirmasi, R.id.txt_tujuan));
        Shop.buyWithPin(host, konfirmasi, R.id.b_beli, AppHost.PIN);
        host.waitFor(History.class, 40);
        assertEquals(saldo - 10950, Shop.agent().getLong("saldo"));
    }
}
