/*
 * Drives the Free Fire top-up from Home through the game menu and the confirmation screens, and
 * checks the balance that Standin reports before and after each purchase. `open` walks the menu,
 * from the Game tile through the FREE FIRE row, and returns the game Konfirmasi. `startPayment`
 * instead launches Pembayaran directly with the extras another app would pass. The tests cover an
 * invalid player id and then a valid one, a contact that fills only the customer phone field, and
 * the parsing of the success text by the `detail_regex_sukses` pattern.
 */
package id.com.melvono.javapay.game;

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
public class GameTest {
    /**
     * Each menu step waits for the next screen before tapping in it, because the tap only starts
     * that screen.
     */
    private static Konfirmasi open(AppHost host, Home home) {
        host.tap(home.findViewById(R.id.rv_main), "Game");
        Payment payment = host.waitFor(Payment.class, 20);
        host.tap(payment.findViewById(R.id.rv_main), "FREE FIRE");
        return host.waitFor(Konfirmasi.class, 20);
    }

    @Test
    public void buysDiamondsForAPlayer() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        // Read before any purchase, so the final assertion measures only this purchase's debit.
        long saldo = Standin.saldo();
        Konfirmasi konfirmasi = open(host, home);
        EditText id = konfirmasi.findViewById(R.id.et_idpel);
        id.setText("1234567");
        host.tap(konfirmasi.findViewById(R.id.rv_main), "FF100");
        // `waitMessage` returns the whole dialog text that contains the fragment, so this compares
        // the full message.
        assertEquals("NO TUJUAN TIDAK VALID", host.waitMessage("TIDAK VALID", 40));
        // Closes the dialog before the id is retyped, so the second tap reaches the list.
        host.press(DialogInterface.BUTTON_POSITIVE);

        id.setText("123456789");
        host.tap(konfirmasi.findViewById(R.id.rv_main), "FF100");
        // Spelled out in full because the pulsa Konfirmasi has the same simple name as this
        // package's Konfirmasi.
        id.com.melvono.javapay.pulsa.Konfirmasi beli = host.waitFor(id.com.melvono.javapay.pulsa.Konfirmasi.class, 20);
        // The player's name arrives later from the backend, and buying is held off until it shows
        // in parentheses.
        host.waitUntil("the player's name", 20, () -> host.text(beli, R.id.txt_keterangan).equals("( SULTANFF )"));
        host.buy(beli, AppHost.PIN);
        Shop.inHistory(host, "123456789");
        // FF100 costs 14200 here, so the balance must drop by exactly that amount.
        assertEquals(saldo - 14200, Standin.saldo());
    }

    /** A contact picked for the customer's phone fills that field alone, its country prefix made a 0. */
    @Test
    public void aContactForTheCustomerLeavesThePlayerId() throws Exception {
        AppHost host = new AppHost();
        // Granted before the screen opens, so the contact button can go on to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Konfirmasi konfirmasi = open(host, host.logIn());
        ((EditText) konfirmasi.findViewById(R.id.et_idpel)).setText("123456789");
        konfirmasi.findViewById(R.id.b_cari2).performClick();
        Shop.pickContact(host, konfirmasi, "+62 812-3456-7890");
        assertEquals("123456789", host.text(konfirmasi, R.id.et_idpel));
        // "+62 812-3456-7890" loses its spaces and dashes, and +62 becomes 0, giving
        // "081234567890".
        assertEquals("081234567890", host.text(konfirmasi, R.id.et_hppelanggan));
    }

    /** Nothing in the app starts the game payment screen: the host does, with what the price list's direct mode hands on. */
    @Test
    public void paysOnTheGamePaymentScreen() throws Exception {
        AppHost host = new AppHost();
        host.logIn();
        long saldo = Standin.saldo();
        // "NAMA:[NAMA]/" captures the text between "NAMA:" and the next "/", which is RAJABOOYAH.
        Pembayaran pembayaran = startPayment(host, "CEK.FF.987654321 SDG DIPROSES. SUKSES NAMA:RAJABOOYAH/ FREE FIRE UNTUK 987654321", "NAMA:[NAMA]/");
        // Row 0 comes from the pattern and row 1 from the txtkodeproduk extra.
        assertEquals(List.of("NAMA RAJABOOYAH", "KODE PRODUK FF50"), host.rows(pembayaran.findViewById(R.id.rv_main)).subList(0, 2));
        pembayaran.findViewById(R.id.b_beli).performClick();
        host.answer("MASUKKAN PIN", AppHost.PIN);
        host.waitFor(Home.class, 20);
        // After the PIN the app goes back to Home and closes the payment screen.
        assertTrue(pembayaran.isDestroyed());
        // Polled because the order settles after the screen closes; 7300 matches the txtharga
        // extra.
        host.waitUntil("the order", 20, () -> Standin.saldo() == saldo - 7300);
    }

    /** A plain segment of the pattern only skips text: the field after it keeps its last character. */
    @Test
    public void aFieldAfterAPlainSegmentIsReadWhole() {
        AppHost host = new AppHost();
        host.logIn();
        Pembayaran pembayaran = startPayment(host, "CEK.FF.987654321 SDG DIPROSES. SUKSES NAMA:RAJABOOYAH", "SUKSES~NAMA:[NAMA]");
        // The whole name is expected, with no final character dropped after the plain SUKSES
        // segment.
        assertEquals("NAMA RAJABOOYAH", host.rows(pembayaran.findViewById(R.id.rv_main)).get(0));
    }

    /** Starts the payment screen for FF50 to 987654321 as another app would: the game menu and price list were never opened. */
    private static Pembayaran startPayment(AppHost host, String keterangan, String detailRegex) {
        Konfirmasi.vI = null;
        Payment.vI = null;
        // The pattern is spliced into the JSON string unescaped, so it must hold no quote or
        // backslash.
        return (Pembayaran) host.start(new Intent(RuntimeEnvironment.getApplication(), Pembayaran.class)
                .putExtra("idpel", "987654321")
                .putExtra("keterangan", keterangan)
                .putExtra("kode_bayar", "FF50.[IDPEL].[PIN]")
                .putExtra("detail_regex_sukses", "[{\"DETAIL_REGEX\":\"" + detailRegex + "\"}]")
                .putExtra("txtkodeproduk", "FF50")
                .putExtra("txtharga", "Rp. 7300")
                .putExtra("txtdeskripsi", "Free Fire 50 Diamond")
                .putExtra("enduser", ""));
    }
}
