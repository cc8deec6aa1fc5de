package id.com.melvono.javapay.denom;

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
public class DenomTest {
    @Test
    public void paysADenomFromTheBalance() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Shop.agent().getLong("saldo");
        Shop.tap(host, home, R.id.rv_main, "Bebas Nominal");
        Payment payment = host.waitFor(Payment.class, 20);
        Shop.tap(host, payment, R.id.rv_main, "DANA Bebas Nominal");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
        ((EditText) konfirmasi.findViewById(R.id.et_idpel)).setText("081298765432");
        ((EditText) konfirmasi.findViewById(R.id.et_hppelanggan)).setText("50000");
        host.step();
        konfirmasi.findViewById(R.id.b_cek).performClick();
        Pembayaran pembayaran = host.waitFor(Pembayaran.class, 40);
        System.out.println(host.describe());
        Shop.buyWithPin(host, pembayaran, R.id.b_beli, AppHost.PIN);
        host.waitFor(History.class, 40);
        System.out.println(host.describe());
        System.out.println(saldo + " -> " + Shop.agent().getLong("saldo"));
    }
}
