/*
 * Files two complaints through the Komplain tile and checks that each arrives on the agent's chat
 * page, which chats() fetches through Standin.get. The deposit form is filled field by field and
 * its submit button is checked for enabling and amount formatting. The transaction complaint
 * starts from a link in Komplaininfo's WebView page, whose target Komplaintransaksi comes up
 * prefilled. Both flows end in the same confirmation dialog, then the Chat screen.
 */
package id.com.melvono.javapay.lain.komplain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Chat;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;
import id.com.melvono.javapay.lain.AdminSteps;
import id.com.melvono.javapay.lain.PostingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Complaints from Lain's Komplain tile: about a deposit, and about a transaction picked from the list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class KomplainTest {
    /** The complaints the backend keeps for the agent (its chat page). */
    private static String chats() {
        return Standin.get("https://app-server.example/android/chat?kode=" + AppHost.KODE + "&imei=-");
    }

    @Test
    public void complaintsAboutADepositAndATransactionAreReceived() {
        AppHost host = new AppHost();
        Home home = host.logIn();
        Komplaindeposit deposit = AdminSteps.open(host, home, Komplaindeposit.class, "Komplain", "Deposit");
        Spinner bank = deposit.findViewById(R.id.s_bank);
        // The bank list arrives asynchronously; more than one entry is required so that position
        // 1, chosen next, exists.
        host.waitUntil("the banks", 20, () -> bank.getAdapter() != null && bank.getAdapter().getCount() > 1);
        bank.setSelection(1);
        ((EditText) deposit.findViewById(R.id.et_nama)).setText("Budi");
        EditText jumlah = deposit.findViewById(R.id.et_jumlah);
        jumlah.setText("1500000");
        ((EditText) deposit.findViewById(R.id.et_waktu)).setText("9");
        ((EditText) deposit.findViewById(R.id.et_menit)).setText("75");
        ((EditText) deposit.findViewById(R.id.et_keterangan)).setText("belum masuk");
        assertTrue(deposit.findViewById(R.id.b_komplain).isEnabled());
        // Clearing a required field must disable the submit button, and refilling it must enable
        // it again.
        jumlah.setText("");
        assertFalse(deposit.findViewById(R.id.b_komplain).isEnabled());
        jumlah.setText("1500000");
        // The amount field groups thousands with dots as it is typed: 1500000 becomes 1.500.000.
        assertEquals("1.500.000", jumlah.getText().toString());
        // The preselected day is read before submitting because the chat line embeds it.
        String day = ((Spinner) deposit.findViewById(R.id.s_tanggal)).getSelectedItem().toString();
        deposit.findViewById(R.id.b_komplain).performClick();
        String answer = host.waitMessage("KELUHAN SUDAH KAMI TERIMA", 20);
        assertTrue(answer, answer.endsWith("\n---\nCEK BERKALA DI MENU HISTORI KOMPLAIN "));
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(Chat.class, 10);
        assertTrue(chats(), chats().contains("Deposit " + bank.getSelectedItem() + " a/n Budi sejumlah 1.500.000 pada " + day + " 09:07 : belum masuk"));

        // Closes the Chat screen so that the next AdminSteps.open starts from the menu again.
        host.current().finish();
        Komplaininfo info = AdminSteps.open(host, home, Komplaininfo.class, "Komplain", "Transaksi");
        WebView web = info.findViewById(R.id.mybrowser);
        String page = AdminSteps.page(host, web);
        // Takes the first href whose URL contains tujuan=081999990022; group 1 is the URL handed
        // to AdminSteps.tap.
        Matcher link = Pattern.compile("href=\"([^\"]*tujuan=081999990022[^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        AdminSteps.tap(host, web, link.group(1));
        Komplaintransaksi trx = host.waitFor(Komplaintransaksi.class, 10);
        // The link prefills the form: the product code and destination come from the tapped
        // transaction.
        assertEquals("X25.1", host.text(trx, R.id.et_kode_produk));
        assertEquals("081999990022", host.text(trx, R.id.et_nomortujuan));
        String tanggal = host.text(trx, R.id.s_tanggal);
        ((EditText) trx.findViewById(R.id.et_keterangan)).setText("sn belum masuk");
        trx.findViewById(R.id.b_komplain).performClick();
        host.waitMessage("KELUHAN SUDAH KAMI TERIMA", 20);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(Chat.class, 10);
        // Komplaininfo must have closed itself once the complaint was sent.
        assertTrue(info.isFinishing());
        // The chat line joins product X25 and the destination with a dot, without the ".1" shown
        // in the form.
        assertTrue(chats(), chats().contains("Trx X25.081999990022 tgl " + tanggal + " sn belum masuk"));
    }
}
