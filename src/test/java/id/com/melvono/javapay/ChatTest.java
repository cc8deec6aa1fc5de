/*
 * Logs in, opens Chat from Home's icon and sends a question with a unique number in it.
 * Standin.admin posts the customer-service answer, and Standin.get reads the conversation on the
 * backend. The test checks that the input closes when the question is sent and stays closed until
 * the answer arrives, then opens again. It ends by checking that the notifications tab loads the
 * account's notification page into the WebView.
 */
package id.com.melvono.javapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import library.Sharedpref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Test
    public void messageToCustomerServiceWaitsForTheAnswer() {
        Home home = host.logIn();
        String base = new Sharedpref(RuntimeEnvironment.getApplication()).getBaseUrl();
        String conversation = base + "chat?kode=" + AppHost.KODE;
        String question = "Deposit jam " + System.currentTimeMillis() % 100000 + " belum masuk";
        if (Standin.get(base + "cek_balasan?kode=" + AppHost.KODE).contains("\"0\"")) {
            // an earlier question still waits: customer service answers it first
            Standin.admin("cs", "kode", AppHost.KODE, "text", "Sudah kami proses");
        }
        home.findViewById(R.id.iv_icon).performClick();
        Chat chat = host.waitFor(Chat.class, 10);
        EditText input = chat.findViewById(R.id.et_pesan);
        host.waitUntil("the input", 20, () -> input.isEnabled() && "Ketik pesan anda".equals(String.valueOf(input.getHint())));

        input.setText(question);
        chat.findViewById(R.id.btn_kirim).performClick();
        // Checked straight after the click, so the send closes the input within performClick
        // itself.
        assertFalse(input.isEnabled());
        host.waitUntil("the question at customer service", 20, () -> Standin.get(conversation).contains(question));
        // the input stays closed while the question has no answer
        host.waitUntil("the wait for an answer", 15, () -> "Mohon tunggu balasan...".equals(String.valueOf(input.getHint())));
        // Waiting again and re-checking shows that the input stays closed over time, not just at
        // the moment of sending.
        host.settle(6);
        assertFalse(input.isEnabled());

        String reply = "Sudah masuk, silahkan cek saldo " + System.currentTimeMillis() % 100000;
        Standin.admin("cs", "kode", AppHost.KODE, "text", reply);
        host.waitUntil("the answer", 20, () -> input.isEnabled() && "Ketik pesan anda".equals(String.valueOf(input.getHint())));
        assertTrue(Standin.get(conversation).contains(reply));

        // the second tab shows the account's notifications
        ((TabLayout) chat.findViewById(R.id.tabnya)).getTabAt(1).select();
        // Only the prefix up to "&imei=" is compared, so whatever follows it may vary.
        String url = shadowOf((WebView) chat.findViewById(R.id.mybrowser)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(base + "notification?kode=" + AppHost.KODE + "&imei="));
        assertTrue(Standin.get(url).contains("NOTIFIKASI"));
    }
}
