/*
 * Orders balance top-ups on Tiket's deposit tab and checks the screens that follow. Bank transfer,
 * Indomaret and Alfamart lead to Detail_tiket, QRIS to a message, and OVO and the gateways to
 * Tiket_nohp. `tiket` logs in and waits until the deposit limits have loaded. `amount` picks a
 * method and reports whether PESAN is enabled, and `pesan` confirms the order. Payment is then
 * simulated with `Standin.admin("pay", ...)`, using the code that `Standin.code` returns for the
 * channel. The tests then check Standin's balance and the history and mutation tabs. Other tests
 * check the per-method amount limits and what happens when a tab's page fails to load.
 */
package id.com.melvono.javapay.lain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.material.tabs.TabLayout;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** Top-up of the balance from Lain's Deposit tile: Tiket, Detail_tiket and Tiket_nohp. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class TiketTest {
    /**
     * German grouping uses dots, so 20300 becomes "20.300", the form the app's texts use.
     */
    static String money(long v) {
        return String.format(Locale.GERMANY, "%,d", v);
    }

    private static Tiket tiket(AppHost host) {
        Home home = host.logIn();
        Tiket tiket = AdminSteps.open(host, home, Tiket.class, "Deposit", null);
        // The text is set on every poll, so the check reruns once the limits have arrived; PESAN
        // opens for 10000 only after that.
        host.waitUntil("Tiket's limits", 20, () -> {
            ((EditText) tiket.findViewById(R.id.et_tiket)).setText("10000");
            return tiket.findViewById(R.id.b_pesan).isEnabled();
        });
        return tiket;
    }

    /** Picks the method on the deposit tab and types the amount; tells whether PESAN can be pressed. */
    private static boolean amount(AppHost host, Tiket tiket, int method, String amount) {
        ((TabLayout) tiket.findViewById(R.id.tabnya)).getTabAt(0).select();
        // Clicked only when not already checked, so an active method is not selected again.
        RadioButton radio = tiket.findViewById(method);
        if (!radio.isChecked()) {
            radio.performClick();
        }
        ((EditText) tiket.findViewById(R.id.et_tiket)).setText(amount);
        // Lets the amount watcher run before the button state is read.
        host.step();
        return tiket.findViewById(R.id.b_pesan).isEnabled();
    }

    /** Orders a ticket through the center (PESAN, then yes) and waits for the answer's screen. */
    private static void pesan(AppHost host, Tiket tiket, int method, String amount) {
        assertTrue(amount, amount(host, tiket, method, amount));
        tiket.findViewById(R.id.b_pesan).performClick();
        // The question echoes the amount exactly as typed, with its dots.
        host.waitMessage("Anda Memesan Tiket Sejumlah " + amount + "?", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void ticketsByBankTransferAndIndomaretArePaidAndTheBalanceRises() throws Exception {
        AppHost host = new AppHost();
        long before = Standin.saldo();
        Tiket tiket = tiket(host);
        // The header balance equals Standin's balance before any order, in the grouped format.
        assertEquals("Rp " + money(before), host.text(tiket, R.id.txtsaldojp));

        pesan(host, tiket, R.id.transfer, "50.000");
        Detail_tiket detail = host.waitFor(Detail_tiket.class, 20);
        String page = AdminSteps.page(host, detail.findViewById(R.id.mybrowser));
        JSONObject transfer = Standin.code("TRANSFER");
        // The transfer amount is taken from the code record rather than assumed to be 50000, while
        // Indomaret's is checked to be exactly 100000.
        assertTrue(page, page.contains(transfer.getString("code")) && page.contains("Transfer tepat Rp " + money(transfer.getLong("amount"))));
        detail.finish();

        pesan(host, tiket, R.id.indomaret, "100.000");
        detail = host.waitFor(Detail_tiket.class, 20);
        page = AdminSteps.page(host, detail.findViewById(R.id.mybrowser));
        JSONObject indomaret = Standin.code("INDOMARET");
        assertEquals(100000, indomaret.getLong("amount"));
        assertTrue(page, page.contains("Tunjukkan kode bayar " + indomaret.getString("code") + " ke kasir INDOMARET"));
        detail.finish();

        Standin.admin("pay", "code", transfer.getString("code"));
        Standin.admin("pay", "code", indomaret.getString("code"));
        // Each paid code adds its own amount, so the balance rises by the transfer's recorded
        // amount plus 100000.
        assertEquals(before + transfer.getLong("amount") + 100000, Standin.saldo());

        host.waitFor(Tiket.class, 10);
        ((TabLayout) tiket.findViewById(R.id.tabnya)).getTabAt(1).select();
        page = AdminSteps.page(host, tiket.findViewById(R.id.mybrowser));
        assertTrue(page, page.contains("HISTORI DEPOSIT") && page.contains("INDOMARET</td><td>Rp 100.000</td><td>PAID"));
        ((TabLayout) tiket.findViewById(R.id.tabnya)).getTabAt(2).select();
        page = AdminSteps.page(host, tiket.findViewById(R.id.mybrowser));
        assertTrue(page, page.contains("DEPOSIT INDOMARET " + indomaret.getString("code")) && page.contains("Saldo: Rp " + money(Standin.saldo())));
    }

    @Test
    public void alfamartTicketShowsHowToPayAndQrisTicketGoesToTheHistory() throws Exception {
        AppHost host = new AppHost();
        Tiket tiket = tiket(host);

        pesan(host, tiket, R.id.alfamart, "75.000");
        Detail_tiket detail = host.waitFor(Detail_tiket.class, 20);
        String page = AdminSteps.page(host, detail.findViewById(R.id.mybrowser));
        JSONObject alfamart = Standin.code("ALFAMART");
        assertTrue(page, page.contains("Tunjukkan kode bayar " + alfamart.getString("code") + " ke kasir ALFAMART dan bayar Rp 75.000"));
        detail.finish();

        host.waitFor(Tiket.class, 10);
        pesan(host, tiket, R.id.qris, "30.000");
        // QRIS leads to a message on Tiket instead of Detail_tiket.
        host.waitMessage("Kami telah menerima request deposit anda", 20);
        // The deposit tab now POSTs the ticket's channel to the history page.
        page = AdminSteps.page(host, tiket.findViewById(R.id.mybrowser));
        JSONObject qris = Standin.code("QRIS");
        // The QRIS amount is 30000 plus something below 1000, strictly between the two bounds.
        assertTrue(qris.getLong("amount") > 30000 && qris.getLong("amount") < 31000);
        // The ticket is not paid, so it stays PENDING in the history.
        assertTrue(page, page.contains("QRIS</td><td>Rp " + money(qris.getLong("amount")) + "</td><td>PENDING"));
    }

    @Test
    public void ovoTopUpShowsTheSuccessOncePaid() throws Exception {
        AppHost host = new AppHost();
        long before = Standin.saldo();
        Tiket tiket = tiket(host);
        assertTrue(amount(host, tiket, R.id.ovo, "20.000"));
        tiket.findViewById(R.id.b_pesan).performClick();
        Tiket_nohp ovo = host.waitFor(Tiket_nohp.class, 10);
        assertEquals("TOPUP SALDO VIA OVO", host.text(ovo, R.id.page_title));
        // For 20.000 the charge is 300, and the total is 20.000 + 300 = 20.300.
        assertEquals("300", host.text(ovo, R.id.et_charge));
        assertEquals("20.300", host.text(ovo, R.id.et_saldofix));
        ((EditText) ovo.findViewById(R.id.et_tiket)).setText("0812987");
        // The 7-digit number "0812987" keeps PESAN disabled.
        assertFalse(ovo.findViewById(R.id.b_pesan).isEnabled());
        ((EditText) ovo.findViewById(R.id.et_tiket)).setText("081298765432");
        ovo.findViewById(R.id.b_pesan).performClick();
        // The OVO panel appears only after the center answers the order.
        host.waitUntil("the OVO panel", 20, () -> ovo.findViewById(R.id.RelativeLayout2).getVisibility() == View.VISIBLE);
        assertEquals("Cek Notifikasi Akun OVO\n081298765432", host.text(ovo, R.id.tv_keterangan_ovo));
        assertEquals("Total Pembayaran = Rp 20.300", host.text(ovo, R.id.tv_keterangan_ovo2));
        JSONObject code = Standin.code("OVO");
        assertEquals("081298765432", code.getString("phone"));
        String paid = code.getString("code");
        Standin.admin("pay", "code", paid);
        // Each poll advances the main looper's clock by 200 ms, so the app's CountDownTimer checks
        // the paid code and writes "SUKSES, SN: <code>".
        AdminSteps.waitTicking(host, "the OVO result", 20, () -> host.text(ovo, R.id.tv_keterangan_ovo_waktu).startsWith("SUKSES, SN: " + paid));
        // Only the 20000 ordered is credited, not the 20.300 total with its charge.
        assertEquals(before + 20000, Standin.saldo());
    }

    @Test
    public void gatewayPagesOpenWithTheAmountAndLinkAjaIsPaid() throws Exception {
        AppHost host = new AppHost();
        long before = Standin.saldo();
        Tiket tiket = tiket(host);
        // The methods, titles and pages arrays are read by the same index i, so all three keep the
        // same order.
        int[] methods = {R.id.linkaja, R.id.qrisbayar, R.id.alfamartdoku, R.id.indomaretwinpay};
        String[] titles = {"LinkAja", "QRIS", "ALFAMART", "INDOMARET"};
        String[] pages = {"Pembayaran LinkAja", "TOPUP VIA QRIS", "TOPUP VIA ALFAMART", "TOPUP VIA INDOMARET"};
        for (int i = 0; i < methods.length; i++) {
            assertTrue(titles[i], amount(host, tiket, methods[i], "40.000"));
            tiket.findViewById(R.id.b_pesan).performClick();
            Tiket_nohp gateway = host.waitFor(Tiket_nohp.class, 10);
            assertEquals("TOPUP SALDO VIA " + titles[i], host.text(gateway, R.id.page_title));
            // The gateway screen's own PESAN loads the payment page into its WebView.
            gateway.findViewById(R.id.b_pesan).performClick();
            host.step();
            WebView web = gateway.findViewById(R.id.mybrowser);
            String page = AdminSteps.page(host, web);
            assertTrue(page, page.contains(pages[i]) && page.contains("Rp 40.000"));
            assertEquals(View.VISIBLE, web.getVisibility());
            gateway.finish();
            host.waitFor(Tiket.class, 10);
        }
        // Only the LinkAja code is paid, so the balance rises by one 40000.
        Standin.admin("pay", "code", Standin.code("LINKAJA").getString("code"));
        assertEquals(before + 40000, Standin.saldo());
    }

    @Test
    public void anOrderOutlastsTheHistoryPageAndTheFailedPageComesBack() {
        AppHost host = new AppHost();
        Tiket tiket = tiket(host);
        pesan(host, tiket, R.id.transfer, "25.000");
        // the history page (loaded on resume) finishes while the order waits for the center
        host.waitUntil("the order sent", 10, () -> host.dialog() instanceof android.app.ProgressDialog);
        WebView web = tiket.findViewById(R.id.mybrowser);
        AdminSteps.page(host, web);
        // The order's answer still opens Detail_tiket after the page has finished.
        host.waitFor(Detail_tiket.class, 20).finish();
        host.waitFor(Tiket.class, 10);
        // the page fails, then the screen comes back from under another one
        ((PostingWebView) org.robolectric.shadow.api.Shadow.extract(web)).getWebViewClient().onReceivedError(web, -2, "offline", web.getUrl());
        // Starting and finishing Detail_tiket puts Tiket under another screen and brings it back.
        host.start(new Intent(tiket, Detail_tiket.class).putExtra("jns", "100").putExtra("nominal", "10000")).finish();
        host.step();
        tiket.findViewById(R.id.btnlanjutkan).performClick();
        // After the failed page, btnlanjutkan closes Tiket.
        assertTrue(tiket.isFinishing());
    }

    @Test
    public void depositLimitsFollowTheMethodAndAnOfflineTabCloses() {
        AppHost host = new AppHost();
        Tiket tiket = tiket(host);
        // getdep: Indomaret up to 5.000.000, Alfamart up to 2.500.000, whole thousands from 10.000
        assertTrue(amount(host, tiket, R.id.indomaret, "3.000.000"));
        // 3.000.000 is within Indomaret's limit but above Alfamart's, and 2.500.000 is exactly
        // Alfamart's limit.
        assertFalse(amount(host, tiket, R.id.alfamart, "3.000.000"));
        assertTrue(amount(host, tiket, R.id.alfamart, "2.500.000"));
        assertFalse(amount(host, tiket, R.id.indomaret, "5.001.000"));
        // Refused: 9.000 is below 10.000 and 10.500 is not a whole thousand; an empty field also
        // keeps PESAN off.
        assertFalse(amount(host, tiket, R.id.transfer, "9.000"));
        assertFalse(amount(host, tiket, R.id.transfer, "10.500"));
        assertTrue(amount(host, tiket, R.id.transfer, "10.000"));
        assertFalse(amount(host, tiket, R.id.transfer, ""));
        // QRIS-bayar takes any amount in its limits; Indomaret-Winpay, picked after it, whole thousands only
        assertTrue(amount(host, tiket, R.id.qrisbayar, "10.500"));
        assertFalse(amount(host, tiket, R.id.indomaretwinpay, "10.500"));
        // Picking Indomaret-Winpay unchecks QRIS-bayar, so only the last method counts.
        assertFalse(((RadioButton) tiket.findViewById(R.id.qrisbayar)).isChecked());

        // the mutation tab's page fails to load: the screen offers to close
        ((TabLayout) tiket.findViewById(R.id.tabnya)).getTabAt(2).select();
        WebView web = tiket.findViewById(R.id.mybrowser);
        ((PostingWebView) org.robolectric.shadow.api.Shadow.extract(web)).getWebViewClient().onReceivedError(web, -2, "offline", web.getUrl());
        tiket.findViewById(R.id.btnlanjutkan).performClick();
        assertTrue(tiket.isFinishing());
    }
}
