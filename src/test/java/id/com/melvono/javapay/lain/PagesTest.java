/*
 * Opens the app's WebView pages from Home, Lain and the floating button, and plays them against
 * Standin through `AdminSteps.page`. Some pages call back into the app through the "ok" JavaScript
 * bridge. Those tests replay the call a page button makes, then answer the app's confirmation, PIN
 * or fingerprint step. The tests check both the center's reply and the reloaded page.
 */
package id.com.melvono.javapay.lain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Daftar_harga;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.Mutasi;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;
import id.com.melvono.javapay.Struk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The admin menu's and Home's pages: WebViews on the backend, some calling back into the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class PagesTest {
    /**
     * Finishes the screen after reading it, so the next `AdminSteps.open` finds Lain or Home on
     * top.
     */
    private static String page(AppHost host, Activity screen, int web) {
        String page = AdminSteps.page(host, screen.findViewById(web));
        screen.finish();
        return page;
    }

    @Test
    public void infoPagesOpenFromTheMenus() {
        AppHost host = new AppHost();
        Home home = host.logIn();
        // Only the first open taps Home's "Menu Lain". Once a page screen finishes, Lain is
        // current again, so Rating, Mutasi and Referal open one after another from it.
        String page = page(host, AdminSteps.open(host, home, Rating.class, "Rating", null), R.id.mybrowser);
        assertTrue(page, page.contains("<h3>RATING</h3>") && page.contains("TOKO MAJU JAYA (JP0001)"));
        page = page(host, AdminSteps.open(host, home, Mutasi.class, "Mutasi", null), R.id.mybrowser);
        assertTrue(page, page.contains("MUTASI SALDO") && page.contains("TRX X25.081999990022"));
        page = page(host, AdminSteps.open(host, home, Referal.class, "Referal", null), R.id.mybrowser);
        assertTrue(page, page.contains("Kode referal anda: <b>JP0001") && page.contains("JP0101 WARUNG SARI") && page.contains("JP0102 KIOS ABADI"));
        // Lain is closed here so that the next taps reach Home's own menu.
        host.waitFor(Lain.class, 10).finish();
        host.waitFor(Home.class, 10);

        host.tap(home.findViewById(R.id.rv_main), "Cetak Struk");
        Struk struk = host.waitFor(Struk.class, 10);
        assertTrue(host.dialog() != null);
        page = AdminSteps.page(host, struk.findViewById(R.id.webView));
        assertNull(host.dialog());
        assertTrue(page, page.contains("CETAK STRUK") && page.contains("name=\"idpel\""));
        // Fetches the report the Struk form would request for this idpel, and checks the backend's
        // answer directly.
        String found = Standin.get("https://struk.reports.example/?header=0&idpel=512399990033");
        assertTrue(found, found.contains("PLN PASCABAYAR") && found.contains("RUDI HARTONO"));
        struk.finish();
        host.tap(home.findViewById(R.id.rv_main), "Daftar Harga");
        page = page(host, host.waitFor(Daftar_harga.class, 10), R.id.mybrowser);
        assertTrue(page, page.contains("DAFTAR HARGA") && page.contains("<td>S10</td><td>Telkomsel 10.000</td>"));
    }

    /** The quiz page's button for a choice: the bridge call it makes, then YA, and the center's answer. */
    private static String tebak(AppHost host, WebView web, String choice) {
        String page = AdminSteps.page(host, web);
        // `onclick` unescapes the HTML and JavaScript quoting of the button's argument; the quiz
        // sends commands that begin with "TEBAK.".
        String call = AdminSteps.onclick(page, choice);
        assertTrue(call, call.startsWith("TEBAK."));
        AdminSteps.bridge(web, "ok", "performClick", call);
        host.waitMessage("Kamu akan memilih " + choice + " pada event ", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        // The center's reply is kept and joined with the reloaded page, so one `contains` check
        // covers both.
        String answer = host.waitMessage("TEBAKAN " + choice, 30);
        host.press(DialogInterface.BUTTON_POSITIVE);
        return answer + "\n" + AdminSteps.page(host, web);
    }

    @Test
    public void quizAndSubscriptionsSendTheirCommands() {
        AppHost host = new AppHost();
        Home home = host.logIn();
        home.findViewById(R.id.fab).performClick();
        Official official = host.waitFor(Official.class, 10);
        // The ad view is hidden on the Official screen.
        assertEquals(View.GONE, official.findViewById(R.id.adView).getVisibility());
        String done = tebak(host, official.findViewById(R.id.mybrowser), "PERSIB");
        assertTrue(done, done.contains("SUDAH DICATAT") && done.contains("Pilihan anda: PERSIB"));
        official.finish();

        // Started directly, with no menu path; it shows the same quiz under the title KUIS.
        MarkupDownline kuis = (MarkupDownline) host.start(new Intent(RuntimeEnvironment.getApplication(), MarkupDownline.class));
        assertEquals("KUIS", host.text(kuis, R.id.page_title));
        done = tebak(host, kuis.findViewById(R.id.mybrowser), "SERI");
        assertTrue(done, done.contains("Pilihan anda: SERI"));
        kuis.finish();

        Terjadwal jadwal = AdminSteps.open(host, home, Terjadwal.class, "Langganan", null);
        WebView web = jadwal.findViewById(R.id.mybrowser);
        String page = AdminSteps.page(host, web);
        assertFalse(page, page.contains("081299990055"));
        // the page's "Simpan" sends JADWAL.<product>.<destination>.<day>#<question>
        AdminSteps.bridge(web, "ok", "performClick", "JADWAL.S10.081299990055.5#Jadwalkan S10 ke 081299990055 setiap tanggal 5");
        host.waitMessage("Jadwalkan S10 ke 081299990055 setiap tanggal 5 ?", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.fingerprint(AppHost.PIN);
        host.waitMessage("S10 KE 081299990055 SETIAP TANGGAL 5 BERHASIL DISIMPAN", 30);
        host.press(DialogInterface.BUTTON_POSITIVE);
        page = AdminSteps.page(host, web);
        assertTrue(page, page.contains("<td>S10</td><td>081299990055</td><td>tgl 5</td>"));
        // The Hapus button of the saved row produces the delete command that the bridge sends.
        AdminSteps.bridge(web, "ok", "performClick", AdminSteps.onclick(page, "Hapus"));
        host.waitMessage("Hapus jadwal nomor ", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.fingerprint(null);
        host.waitMessage("BERHASIL DIHAPUS", 30);
        host.press(DialogInterface.BUTTON_POSITIVE);
        // Reloaded after the delete, the page no longer lists the number.
        assertFalse(AdminSteps.page(host, web).contains("081299990055"));
    }
}
