/*
 * Pays for phone credit with a code instead of the balance. The test sets the number, sees a
 * closed product refused, then picks I25 and selects the second payment choice, whose fee and
 * total it checks. After the purchase it waits for the code image, reads the code Standin issued
 * and pays it through Standin's admin call. Finally it checks the center's answer, the transaction
 * report and that the balance never moved.
 */
package id.com.melvono.javapay.pulsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;
import id.com.melvono.javapay.Standin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InjectTest {
    @Test
    public void paysCreditByQrisOnceTheCodeIsPaid() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Standin.saldo();
        String nomor = Shop.number("0857");
        host.tap(home.findViewById(R.id.rv_main), "Pulsa");
        Gsm gsm = host.waitFor(Gsm.class, 20);
        ((EditText) gsm.findViewById(R.id.et_nomortujuan)).setText(nomor);
        host.tap(gsm.findViewById(R.id.rv_main), "I100");
        // a closed product can't be ordered
        assertTrue(host.current() instanceof Gsm);
        host.tap(gsm.findViewById(R.id.rv_main), "I25");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
        ((Spinner) konfirmasi.findViewById(R.id.txtsaldojp)).setSelection(1);
        // The step comes between the selection and the reads, so the change is handled before the
        // fee text is checked.
        host.step();
        // 0.7 % of 25.200, rounded up
        assertEquals("Rp. 177", host.text(konfirmasi, R.id.total_layanan));
        // The total is the price plus the fee: 25.200 + 177 = 25.377. The issued code must carry
        // the same amount.
        assertEquals("Rp. 25.377", host.text(konfirmasi, R.id.total_harganya));
        konfirmasi.findViewById(R.id.b_beli).performClick();
        Inject inject = host.waitFor(Inject.class, 20);
        // The image appears only after loading, so the test polls for a drawable instead of
        // checking once.
        host.waitUntil("the QR code", 20, () -> ((ImageView) inject.findViewById(R.id.gbr)).getDrawable() != null);
        assertEquals(nomor, host.text(inject, R.id.tujuan));

        JSONObject code = Standin.code(null);
        assertEquals(nomor, code.getString("tujuan"));
        assertEquals(25377, code.getLong("amount"));
        // Paying the code must draw the center's "SDG DIPROSES" answer for I25 to this number.
        assertTrue(Standin.admin("pay", "code", code.getString("code")).contains("I25." + nomor + " SDG DIPROSES"));
        assertTrue(Standin.get("https://reports.example/android/get_json_trx?kode=" + AppHost.KODE).contains("\"tujuan\":\"" + nomor + "\""));
        // Nothing is taken from the balance, because the order was paid with the code.
        assertEquals(saldo, Standin.saldo());
    }
}
