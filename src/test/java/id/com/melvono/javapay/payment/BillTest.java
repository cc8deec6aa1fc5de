/*
 * Pays bills through the Tagihan tile. The check helper logs in, searches the menu, picks a bill
 * type, types the customer ID and waits for Pembayaran to show the center's answer as rows. The
 * tests pay from the balance with a fingerprint and compare the payment methods QRIS and Alfamart.
 * They also check how the answer's DETAIL_REGEX template is parsed, including when Pembayaran is
 * started directly by intent. The last test checks the customer ID rules on Konfirmasi.
 */
package id.com.melvono.javapay.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.History;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;
import id.com.melvono.javapay.pulsa.Inject;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bills (PLN, BPJS, Telkom): search, check the bill with the center, pay it. */
@RunWith(RobolectricTestRunner.class)
public class BillTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    /** Home's "Tagihan" tile, the search, the bill type, the customer ID and the check: the bill shows. */
    private Pembayaran check(String search, String billType, String idpel) {
        host.tap(host.logIn().findViewById(R.id.rv_main), "Tagihan");
        Payment menu = host.waitFor(Payment.class, 10);
        ((EditText) menu.findViewById(R.id.pencarian)).setText(search);
        host.tap(menu.findViewById(R.id.rv_main), billType);
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 10);
        ((EditText) konfirmasi.findViewById(R.id.et_idpel)).setText(idpel);
        konfirmasi.findViewById(R.id.b_cek).performClick();
        return host.waitFor(Pembayaran.class, 20);
    }

    @Test
    public void payPlnBillFromTheBalanceWithFingerprint() throws JSONException {
        long saldo = Standin.saldo();
        Pembayaran pay = check("pln", "PLN Pascabayar", "512345678901");
        List<String> rows = host.rows(pay.findViewById(R.id.rv_main));
        // POTONGAN SALDO is the total less the fee: 190.000 − 1.000 = 189.000.
        assertTrue(rows.toString(), rows.containsAll(List.of("NAMA BUDI SANTOSO", "PERIODE 202611", "TOTAL TAGIHAN 190.000", "FEE 1.000", "POTONGAN SALDO 189.000")));
        // A null PIN has host.buy confirm with the fingerprint, as this test's name says.
        host.buy(pay, null);
        host.waitFor(History.class, 20);
        assertTrue(host.describe(), host.describe().contains("512345678901"));
        assertEquals(saldo - 189000, Standin.saldo());
        // The purchase is also posted as a trx_temp record, which arrives later, hence the poll on
        // its info text.
        host.waitUntil("trx_temp posted", 10, () -> Standin.trx("512345678901").optString("info").startsWith("Dicatat aplikasi"));
    }

    @Test
    public void payPlnBillByQrisOrAtAlfamart() throws JSONException {
        long saldo = Standin.saldo();
        Pembayaran pay = check("pln", "PLN Pascabayar", "512345678902");
        Spinner how = pay.findViewById(R.id.txtsaldojp);
        // Position 1 is QRIS; host.step() lets the selection listener recompute the fee and total
        // before they are read.
        how.setSelection(1);
        host.step();
        assertEquals("Biaya Layanan QRIS", host.text(pay, R.id.txt_biaya));
        assertEquals("Rp. 692", host.text(pay, R.id.total_layanan));
        // Both totals add the method's fee to the same base of 98.800: 98.800 + 692 = 99.492 with
        // QRIS, 98.800 + 2.500 = 101.300 at Alfamart.
        assertEquals("Rp. 99.492", host.text(pay, R.id.total_harganya));
        how.setSelection(2);
        host.step();
        assertEquals("Rp. 2.500", host.text(pay, R.id.total_layanan));
        assertEquals("Rp. 101.300", host.text(pay, R.id.total_harganya));
        pay.findViewById(R.id.b_beli).performClick();
        Inject alfamart = host.waitFor(Inject.class, 10);
        TextView code = alfamart.findViewById(R.id.keterangan);
        // The payment code is shown once it is twelve digits.
        host.waitUntil("the Alfamart code", 10, () -> code.getText().toString().matches("\\d{12}"));
        // Standin.admin("pay", ...) settles the code from outside the app; the balance stays
        // unchanged because nothing was taken from it.
        assertTrue(Standin.admin("pay", "code", code.getText().toString()).contains("SDG DIPROSES"));
        assertEquals(saldo, Standin.saldo());
        assertEquals("PLNPASCA.1", Standin.trx("512345678902").getString("kode_produk"));
    }

    /** The DETAIL_REGEX rows of the center's answer; QTY multiplies the fee, once per check. */
    @Test
    public void billAnswerIsParsedIntoTheFieldsShown() {
        // 152.500 − 2.000 = 150.500; the fee of 2.000 already counts QTY 2.
        Pembayaran pay = check("bpjs", "BPJS Kesehatan", "8888801234567890");
        List<String> expected = List.of("KODE PRODUK BPJS", "ID PELANGGAN 8888801234567890", "NAMA AHMAD FAUZI", "PERIODE 202612", "QTY 2",
                "TAGIHAN 150.000", "ADMIN 2.500", "TOTAL TAGIHAN 152.500", "FEE 2.000", "POTONGAN SALDO 150.500");
        List<String> rows = host.rows(pay.findViewById(R.id.rv_main));
        assertTrue(rows.toString(), rows.containsAll(expected));
        // Going back and checking again must rebuild the same rows, fee included, rather than
        // multiplying the fee a second time.
        pay.findViewById(R.id.btn_back).performClick();
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 10);
        konfirmasi.findViewById(R.id.b_cek).performClick();
        Pembayaran again = host.waitFor(Pembayaran.class, 20);
        rows = host.rows(again.findViewById(R.id.rv_main));
        assertTrue(rows.toString(), rows.containsAll(expected));
    }

    /** A plain segment of the template only skips text: the field after it keeps its last character. */
    @Test
    public void aFieldAfterAPlainSegmentIsReadWhole() {
        host.logIn();
        // Pembayaran is started directly with the answer and template as extras, skipping the
        // check; the template's "SUKSES" segment only skips text, and "BUDI SANTOSO" must come out
        // whole, with its last character.
        Pembayaran pay = (Pembayaran) host.start(new Intent(RuntimeEnvironment.getApplication(), Pembayaran.class)
                .putExtra("txtkodeproduk", "PLNPASCA")
                .putExtra("idpel", "512345678901")
                .putExtra("kode_bayar", "PLNPASCA.[IDPEL].[PIN]")
                .putExtra("keterangan", "CEK.PLNPASCA.512345678901 SDG DIPROSES. SUKSES NAMA:BUDI SANTOSO")
                .putExtra("detail_regex_sukses", "[{\"DETAIL_REGEX\":\"SUKSES~NAMA:[NAMA]\"}]"));
        List<String> rows = host.rows(pay.findViewById(R.id.rv_main));
        assertTrue(rows.toString(), rows.contains("NAMA BUDI SANTOSO"));
    }

    @Test
    public void customerIdMustBeLongerThanSevenCharactersAndKnown() {
        host.tap(host.logIn().findViewById(R.id.rv_main), "Tagihan");
        host.tap(host.waitFor(Payment.class, 10).findViewById(R.id.rv_main), "Telkom / IndiHome");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 10);
        EditText id = konfirmasi.findViewById(R.id.et_idpel);
        id.setText("03");
        // "03" is too short, so the check button stays disabled.
        assertFalse(konfirmasi.findViewById(R.id.b_cek).isEnabled());
        id.setText("0315551");
        konfirmasi.findViewById(R.id.b_cek).performClick();
        // A seven-character ID can be submitted but is rejected with a message.
        host.waitMessage("NOMOR TELEPON TIDAK VALID", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        id.setText("0315559999");
        konfirmasi.findViewById(R.id.b_cek).performClick();
        host.waitMessage("NOMOR TELEPON 0315559999 TIDAK DITEMUKAN", 15);
        // After an unknown number the app stays on Konfirmasi so the ID can be retyped.
        assertTrue(host.current() instanceof Konfirmasi);
    }
}
