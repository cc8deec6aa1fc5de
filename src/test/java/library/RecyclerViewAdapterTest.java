package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.payment.Konfirmasi;
import id.com.melvono.javapay.payment.Payment;
import id.com.melvono.javapay.payment.Pembayaran;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewAdapterTest {
    /** Opens Token PLN's price list, ticked, and taps PLN20 for the meter. */
    private static Konfirmasi checkPln20(AppHost host, String meter) {
        Home home = host.logIn();
        host.tap(home.findViewById(R.id.rv_main), "Tagihan");
        Payment payment = host.waitFor(Payment.class, 20);
        host.tap(payment.findViewById(R.id.rv_main), "Token PLN");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
        ((EditText) konfirmasi.findViewById(R.id.et_idpel)).setText(meter);
        ((CheckBox) konfirmasi.findViewById(R.id.cb_setuju)).setChecked(true);
        host.tap(konfirmasi.findViewById(R.id.rv_main), "PLN20");
        return konfirmasi;
    }

    /** Ticked, a product row sends the check itself, waits for its answer and opens the payment. */
    @Test
    public void aTickedPriceListChecksTheMeterItself() throws Exception {
        AppHost host = new AppHost();
        Konfirmasi konfirmasi = checkPln20(host, "32110987654");
        Pembayaran pembayaran = host.waitFor(Pembayaran.class, 30);
        assertEquals("PLN20.[IDPEL].[PIN]", pembayaran.getIntent().getStringExtra("kode_bayar"));
        assertTrue(pembayaran.getIntent().getStringExtra("keterangan").contains("NAMA:HENDRA WIJAYA/"));
        pembayaran.finish();
        host.waitFor(Konfirmasi.class, 20);
        assertTrue(host.rows(konfirmasi.findViewById(R.id.rv_main)).toString().contains("PLN50"));
    }

    /** A meter that the center refuses has its refusal shown, and no payment or order screen opens. */
    @Test
    public void aRefusedMeterShowsTheRefusal() throws Exception {
        AppHost host = new AppHost();
        Konfirmasi konfirmasi = checkPln20(host, "32119999999");
        host.waitMessage("TIDAK DITEMUKAN", 20);
        assertEquals(konfirmasi, host.current());
    }
}
