package id.com.melvono.javapay.emoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;
import id.com.melvono.javapay.Standin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmoneyTest {
    private static Konfirmasi open(AppHost host, Home home) {
        host.tap(home.findViewById(R.id.rv_main), "E-Money");
        Payment payment = host.waitFor(Payment.class, 20);
        host.tap(payment.findViewById(R.id.rv_main), "DANA");
        return host.waitFor(Konfirmasi.class, 20);
    }

    @Test
    public void topsUpAScannedWallet() throws Exception {
        AppHost host = new AppHost();
        // Granted so the scan button can open the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Home home = host.logIn();
        long saldo = Standin.saldo();
        String nomor = Shop.number("0857");
        Konfirmasi konfirmasi = open(host, home);
        // Tapping a product before a wallet number is set gets this refusal.
        host.tap(konfirmasi.findViewById(R.id.rv_main), "DN20");
        assertEquals("NO TUJUAN TIDAK VALID", host.waitMessage("TIDAK VALID", 40));
        host.press(DialogInterface.BUTTON_POSITIVE);

        konfirmasi.findViewById(R.id.b_barcode).performClick();
        Shop.scan(host, konfirmasi, nomor);
        host.tap(konfirmasi.findViewById(R.id.rv_main), "DN20");
        // Fully qualified because this package has its own Konfirmasi.
        id.com.melvono.javapay.pulsa.Konfirmasi beli = host.waitFor(id.com.melvono.javapay.pulsa.Konfirmasi.class, 20);
        assertEquals(nomor, host.text(beli, R.id.txt_tujuan));
        host.buy(beli, AppHost.PIN);
        Shop.inHistory(host, nomor);
        // A DN20 order takes 20,700 from saldo.
        assertEquals(saldo - 20700, Standin.saldo());
    }

    /** A contact picked for the customer's phone goes to that field, not over the wallet number. */
    @Test
    public void aContactForTheCustomerLeavesTheWallet() throws Exception {
        AppHost host = new AppHost();
        // Granted so the contact picker can open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Konfirmasi konfirmasi = open(host, host.logIn());
        ((EditText) konfirmasi.findViewById(R.id.et_idpel)).setText("085712345678");
        // This button picks a contact for the customer's phone field.
        konfirmasi.findViewById(R.id.b_cari2).performClick();
        Shop.pickContact(host, konfirmasi, "+62 812-3456-7890");
        assertEquals("085712345678", host.text(konfirmasi, R.id.et_idpel));
        // Requires only the digits 3456, so the format the picked number is stored in is not
        // fixed.
        assertTrue(host.text(konfirmasi, R.id.et_hppelanggan).contains("3456"));
    }

    /** Nothing in the app starts the e-money payment screen: the host does, with what the price list's direct mode hands on. */
    @Test
    public void paysOnTheEmoneyPaymentScreen() throws Exception {
        AppHost host = new AppHost();
        host.logIn();
        long saldo = Standin.saldo();
        String nomor = Shop.number("0856");
        // another app starts it: the e-money menu and price list were never opened
        Konfirmasi.activity = null;
        Payment.currentActivity = null;
        // The extras stand for what the price list would hand on: the inquiry answer, a payment
        // command with [IDPEL] and [PIN] to fill, and a regex naming the name's place.
        Pembayaran pembayaran = (Pembayaran) host.start(new Intent(RuntimeEnvironment.getApplication(), Pembayaran.class)
                .putExtra("idpel", nomor)
                .putExtra("keterangan", "CEK.DANA." + nomor + " SDG DIPROSES. SUKSES NAMA:PELANGGAN " + nomor.substring(8) + "/ DANA UNTUK " + nomor)
                .putExtra("kode_bayar", "DN50.[IDPEL].[PIN]")
                .putExtra("detail_regex_sukses", "[{\"DETAIL_REGEX\":\"NAMA:[NAMA]/\"}]")
                .putExtra("txtkodeproduk", "DN50")
                .putExtra("txtharga", "Rp. 50700")
                .putExtra("txtdeskripsi", "DANA 50.000")
                .putExtra("enduser", ""));
        // The regex NAMA:[NAMA]/ takes the text between NAMA: and the slash. For a 12-digit
        // number, substring(8) is its last four digits, so the row reads NAMA PELANGGAN plus those
        // digits.
        assertEquals(List.of("NAMA PELANGGAN " + nomor.substring(8), "KODE PRODUK DN50"), host.rows(pembayaran.findViewById(R.id.rv_main)).subList(0, 2));
        pembayaran.findViewById(R.id.b_beli).performClick();
        // Types the seeded PIN into the PIN prompt.
        host.answer("MASUKKAN PIN", AppHost.PIN);
        host.waitFor(Home.class, 20);
        // After ordering, the app returns to Home and the payment screen is closed.
        assertTrue(pembayaran.isDestroyed());
        host.waitUntil("the order", 20, () -> Standin.saldo() == saldo - 50700);
    }
}
