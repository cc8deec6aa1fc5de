/*
 * Covers points and coins. TukarPoints, reached through Home's bottom navigation, is checked for
 * exchanging a prize, failing for lack of points and converting coins to points. The ledger helper
 * opens each ledger in ListPoinKoin and fetches the page its WebView last loaded through
 * Standin.get. Katalog and Produk are started by intent and read as tables through host.texts.
 * Balances are always compared with Standin.balance, read before and after each action.
 */
package id.com.melvono.javapay.poin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Points and coins: TukarPoints (from Home's "Poin" tab) with its ledgers; Katalog and Produk, which their manifest entries start. */
@RunWith(RobolectricTestRunner.class)
public class PoinTest {
    private final AppHost host = new AppHost();

    /** The ledger page ListPoinKoin's WebView loads, as the stand-in serves it. */
    private String ledger(TukarPoints screen, int tapped, String title) {
        // tapped is the view that opens the ledger: txtpoint for points, lanjut2 for coins. The
        // helper returns to TukarPoints so that the next call starts from it.
        screen.findViewById(tapped).performClick();
        ListPoinKoin list = host.waitFor(ListPoinKoin.class, 10);
        assertEquals(title, host.text(list, R.id.page_title));
        String page = Standin.get(shadowOf((WebView) list.findViewById(R.id.mybrowser)).getLastLoadedUrl());
        list.findViewById(R.id.btn_back).performClick();
        host.waitFor(TukarPoints.class, 10);
        return page;
    }

    @Test
    public void exchangePointsAndCoinsInTukarPoints() {
        // The starting balances are read before login so that the screen's values can be compared
        // against them.
        long poin = Standin.balance("poin"), koin = Standin.balance("koin");
        Home home = host.logIn();
        ((BottomNavigationView) home.findViewById(R.id.btm_nav)).setSelectedItemId(R.id.nav_poin);
        TukarPoints screen = host.waitFor(TukarPoints.class, 10);
        host.waitUntil("the balances of get_saldo", 10, () -> host.text(screen, R.id.txtpoint).equals(String.valueOf(poin)) && host.text(screen, R.id.txtkoin).equals(String.valueOf(koin)));
        // add_fab must be disabled on this screen.
        assertFalse(screen.findViewById(R.id.add_fab).isEnabled());

        host.tap(screen.findViewById(R.id.rv_main), "Stiker JAVAPAY");
        host.waitMessage("menukar 10 Poin\nuntuk Stiker JAVAPAY", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.waitMessage("TUKAR POIN SUKSES", 15);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(poin - 10, Standin.balance("poin"));
        host.tap(screen.findViewById(R.id.rv_main), "Saldo Rp 10.000");
        // The next prize costs more than the points left, so the center refuses it.
        host.waitMessage("POIN TIDAK CUKUP", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);

        screen.findViewById(R.id.txtkoinconvert).performClick();
        host.waitMessage("mengubah koin menjadi poin", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.waitMessage("TUKAR KOIN SUKSES", 15);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", host.text(screen, R.id.txtkoin));
        // Coins convert at ten per point and the rest stays: 57 coins give 5 points and leave 7,
        // while the screen shows 0.
        assertEquals(koin % 10, Standin.balance("koin"));
        assertEquals(poin - 10 + koin / 10, Standin.balance("poin"));
        screen.findViewById(R.id.txtkoinconvert).performClick();
        // The coins left are fewer than ten, so a second conversion is refused.
        host.waitMessage("MINIMAL PENUKARAN 10 KOIN", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(ledger(screen, R.id.txtpoint, "MUTASI POIN").contains("TUKAR Stiker JAVAPAY"));
        assertTrue(ledger(screen, R.id.lanjut2, "MUTASI KOIN").contains("TUKAR KOIN KE " + koin / 10 + " POIN"));
    }

    @Test
    public void exchangeAPrizeInKatalog() {
        long poin = Standin.balance("poin");
        Home home = host.logIn();
        Katalog katalog = (Katalog) host.start(new Intent(home, Katalog.class));
        // The text appears once the point balance has loaded.
        host.waitUntil("the points of SALDO", 15, () -> host.text(katalog, R.id.tv_cek).equals("Poin Anda : " + poin));
        TableLayout table = katalog.findViewById(R.id.tb_status);
        // host.texts ends every cell with a newline, including the last.
        assertEquals("KODE\nNAMA\nPOIN\nTUKAR\n", host.texts(table.getChildAt(0)));
        assertEquals("HD0\nStiker JAVAPAY\n10\nTUKAR\n", host.texts(table.getChildAt(1)));
        // The TUKAR button of the fourth prize row is disabled.
        assertFalse(((TableRow) table.getChildAt(4)).getChildAt(3).isEnabled());
        ((TableRow) table.getChildAt(1)).getChildAt(3).performClick();
        host.waitMessage("Anda Yakin Tukar Stiker JAVAPAY Sejumlah 10 POIN?", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        // Katalog closes right after the confirmation, before the exchange is done, so the balance
        // is polled afterwards.
        host.waitUntil("Katalog closed", 10, katalog::isFinishing);
        assertEquals("Tukar POIN Stiker JAVAPAY sedang diproses", ShadowToast.getTextOfLatestToast());
        host.waitUntil("the exchange in the stand-in", 10, () -> Standin.balance("poin") == poin - 10);
    }

    @Test
    public void readThePointsTableInProduk() {
        Home home = host.logIn();
        Produk produk = (Produk) host.start(new Intent(home, Produk.class));
        TableLayout table = produk.findViewById(R.id.tb_status);
        // The table fills asynchronously; more than one row means the data rows have arrived under
        // the header.
        host.waitUntil("the points table", 15, () -> table.getChildCount() > 1);
        assertEquals("TRANSAKSI\nTG/SMS/GT\nJavaPay\n", host.texts(table.getChildAt(0)));
        assertEquals("Telkomsel 5.000\n1\n2\n", host.texts(table.getChildAt(1)));
    }
}
