/*
 * Drives the Pulsa screen through AppHost under Robolectric. One test buys credit with the PIN and
 * checks the price shown, the history and the balance. The other types numbers in several forms
 * and checks how the field rewrites them, refuses them or blocks an order. Standin's balance is
 * read before the buy and compared after, so the debit is checked only as a difference.
 */
package id.com.melvono.javapay.pulsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;
import id.com.melvono.javapay.Standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsmTest {
    @Test
    public void buysCreditFromTheBalanceWithThePin() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long saldo = Standin.saldo();
        String nomor = Shop.number("0812");
        // Reaches the purchase screen through KonfirmasiTest.open, which taps Pulsa, types the
        // number and taps the product.
        Konfirmasi konfirmasi = KonfirmasiTest.open(host, home, nomor, "S10");
        assertEquals(nomor, host.text(konfirmasi, R.id.txt_tujuan));
        assertEquals("Rp. 10950", host.text(konfirmasi, R.id.txt_harga));
        host.buy(konfirmasi, AppHost.PIN);
        Shop.inHistory(host, nomor);
        // The balance falls by exactly the 10950 shown as the price, so no fee is added for a
        // balance purchase.
        assertEquals(saldo - 10950, Standin.saldo());
    }

    /** Typed numbers lose spaces, dashes and +62; others are refused, and a short one can't be ordered. */
    @Test
    public void numbersAreNormalisedAndChecked() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        host.tap(home.findViewById(R.id.rv_main), "Pulsa");
        Gsm gsm = host.waitFor(Gsm.class, 20);
        EditText nomor = gsm.findViewById(R.id.et_nomortujuan);
        nomor.setText("+62 878-1234 5678");
        // Traced from the assertion: the spaces and dash go, and "+62" becomes a leading "0",
        // giving 087812345678.
        assertEquals("087812345678", nomor.getText().toString());
        host.tap(gsm.findViewById(R.id.rv_main), "X10");
        // A valid number lets the product open Konfirmasi. Closing it must bring Gsm back before
        // the next input.
        host.waitFor(Konfirmasi.class, 20).finish();
        host.waitFor(Gsm.class, 20);

        nomor.setText("");
        nomor.setText("55512345");
        // The refusal text starts with the number as typed, and pressing OK then empties the
        // field.
        assertEquals("55512345, Format nomor salah", host.waitMessage("Format nomor salah", 40));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", nomor.getText().toString());

        nomor.setText("0878123");
        host.tap(gsm.findViewById(R.id.rv_main), "X10");
        // Seven digits pass the format check with no message, but the product tap is answered with
        // this refusal, and Gsm stays on screen.
        assertEquals("NO TUJUAN TIDAK VALID", host.waitMessage("TIDAK VALID", 40));
        assertTrue(host.current() instanceof Gsm);
    }
}
