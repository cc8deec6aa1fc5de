package id.com.melvono.javapay.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.Profil;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import library.Sharedpref;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Used for Sharedpref reads and for Intents that start screens directly.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so each test drives its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Test
    public void changeNameWithThePin() throws Exception {
        // Read before any change, so the second change and the finally block can both bring the
        // name back to this value.
        String before = Standin.agent().getString("nama");
        Setting setting = openSetting();
        try {
            // Passing false makes changeName hand AppHost.PIN to host.fingerprint, the typed-PIN
            // path. The answer comes back in capitals.
            assertEquals("NAMA ANDA BERHASIL DIUBAH MENJADI TOKO SENTOSA", changeName(setting, "Toko Sentosa", false));
            assertEquals("TOKO SENTOSA", Standin.agent().getString("nama"));
            // with the fingerprint instead, the stored PIN goes with the command
            assertEquals("NAMA ANDA BERHASIL DIUBAH MENJADI " + before, changeName(setting, before, true));
        } finally {
            // Sends GN.<name>.<PIN> only if the name still differs from before, for example when
            // an assertion between the two changes failed.
            command("GN." + before + "." + AppHost.PIN, () -> Standin.agent().getString("nama").equals(before));
        }
    }

    @Test
    public void changePinAndTheOldOneIsRefusedAfter() throws Exception {
        Setting setting = openSetting();
        String pin = "246810";
        try {
            assertEquals("PIN ANDA BERHASIL DIUBAH, GUNAKAN PIN BARU UNTUK TRANSAKSI BERIKUTNYA", changePin(setting, AppHost.PIN, pin, pin));
            assertEquals(pin, Standin.agent().getString("pin"));
            assertEquals(pin, new Sharedpref(app).getPin());

            // the old PIN no longer passes, and the stored PIN stays the new one, also when the answer
            // comes late because the chat connection dropped meanwhile
            library.sessionXMPP.getConnection().disconnect();
            // This is the old PIN, which no longer matches, with a fresh new PIN. The server
            // refuses it and nothing changes.
            assertEquals("GANTI PIN GAGAL, PIN LAMA SALAH", changePin(setting, AppHost.PIN, "135790", "135790"));
            assertEquals(pin, Standin.agent().getString("pin"));
            assertEquals(pin, new Sharedpref(app).getPin());
        } finally {
            // The done check, the agent's PIN being AppHost.PIN again, decides both whether the
            // command is sent and whether it worked.
            command("GP." + AppHost.PIN + "." + pin, () -> Standin.agent().getString("pin").equals(AppHost.PIN));
        }
    }

    @Test
    public void pinChangeIsCheckedBeforeItIsSent() throws Exception {
        Setting setting = openSetting();
        assertEquals("Buat PIN dan Ulangi PIN tidak sama", changePin(setting, AppHost.PIN, "246810", "246811"));
        // Closes the screen left in front after the refusal, so the next click starts from Setting
        // again.
        host.current().finish();
        // New PIN equal to old one, also refused on the screen.
        assertEquals("PIN Baru Tidak Boleh sama dengan PIN Lama", changePin(setting, AppHost.PIN, AppHost.PIN, AppHost.PIN));
        assertEquals(AppHost.PIN, Standin.agent().getString("pin"));
    }

    @Test
    public void senderListShowsTheAccountsNumbers() throws Exception {
        JSONObject agent = Standin.agent();
        Setting setting = openSetting();
        click(setting, "List Pengirim");
        ListPengirim list = host.waitFor(ListPengirim.class, 10);
        ListView lv = list.findViewById(R.id.lv_list);
        // The adapter is only set once the senders arrive, so its presence marks the load.
        host.waitUntil("the senders", 30, () -> lv.getAdapter() != null);
        List<String> senders = items(lv);
        // Exactly two senders: the phone number first, then the chat account.
        assertEquals(2, senders.size());
        assertEquals(agent.getString("phone") + " (WhatsApp/SMS)", senders.get(0));
        assertEquals(agent.getString("username") + "@xmpp.example (aplikasi)", senders.get(1));
    }

    @Test
    public void chooseTheServer() throws Exception {
        Setting setting = openSetting();
        // no screen of the app opens SettingServer: the host starts it from its manifest entry
        SettingServer screen = (SettingServer) host.start(new android.content.Intent(app, SettingServer.class));
        Spinner servers = screen.findViewById(R.id.connectserver);
        // The spinner is filled from the server list, and its adapter appears once that list
        // loads.
        host.waitUntil("the servers", 30, () -> servers.getAdapter() != null);
        assertEquals("YM_USER", servers.getSelectedItem());
        screen.findViewById(R.id.btnLogin).performClick();
        // Pressing the button stores the chosen server's chat address as the center.
        assertEquals("ym_user@ceklaporan.com", new Sharedpref(app).getCenter());
        assertEquals("Konfigurasi berhasil diubah", host.message());
        // a command to the chosen server is answered (the name set to the one it has)
        String nama = Standin.agent().getString("nama");
        // The agent's current name is sent unchanged, so the answer proves the new center replies
        // without changing the agent.
        assertEquals("NAMA ANDA BERHASIL DIUBAH MENJADI " + nama, changeName(setting, nama, true));
    }

    @Test
    public void aServerListThatFailsKeepsTheServer() throws Exception {
        Sharedpref prefs = new Sharedpref(app);
        String center = prefs.getCenter();
        // A base URL on an unknown host makes the server list fail. setCommit writes it before
        // SettingServer reads it.
        prefs.setBaseUrl("https://unknown.example/");
        prefs.setCommit();
        SettingServer screen = (SettingServer) host.start(new android.content.Intent(app, SettingServer.class));
        // Gives the failing load time to finish before the button is pressed.
        host.settle(2);
        screen.findViewById(R.id.btnLogin).performClick();
        // With no list loaded, the stored center must stay as it was.
        assertEquals(center, new Sharedpref(app).getCenter());
    }

    @Test
    public void pagesShowTheServersPages() throws Exception {
        Setting setting = openSetting();
        // A null title skips the page_title check for pages that don't show one.
        assertPage(setting, "About", About.class, "ABOUT_US", null);
        assertPage(setting, "Contact US", Contact.class, "CONTACT_US", null);
        assertPage(setting, "Versi Aplikasi\n- 2.6.4", Version.class, "VERSION", null);
        assertPage(setting, "Syarat & Ketentuan", Syarats.class, "SYARAT", "Syarat & Ketentuan");
        assertPage(setting, "Kebijakan Privasi", Syarats.class, "KEBIJAKAN", "Kebijakan Privasi");

        // Profil, from Home's navigation, shows the account, and its top-up link opens Tiket
        setting.finish();
        Home home = host.waitFor(Home.class, 10);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.btm_nav)).setSelectedItemId(R.id.nav_profile);
        Profil profil = host.waitFor(Profil.class, 10);
        WebView page = profil.findViewById(R.id.mybrowser);
        String url = shadowOf(page).getLastLoadedUrl();
        // Only the prefix is compared, since the imei value depends on the device.
        assertTrue(url, url.startsWith(new Sharedpref(app).getBaseUrl() + "profil?kode=" + AppHost.KODE + "&imei="));
        String html = Standin.get(url);
        assertTrue(html, html.contains(Standin.agent().getString("nama")));
        // Takes the text between the page's first href=" and "\">Topup". For example, <a
        // href="X">Topup yields X, so the top-up link must be the first href in the page.
        String topup = html.substring(html.indexOf("href=\"") + 6, html.indexOf("\">Topup"));
        // A true result means the app's client handled the address itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, topup));
        host.waitFor(id.com.melvono.javapay.lain.Tiket.class, 10);
    }

    private void assertPage(Setting setting, String item, Class<? extends Activity> type, String name, String title) throws Exception {
        click(setting, item);
        Activity page = host.waitFor(type, 10);
        if (title != null) {
            assertEquals(title, host.text(page, R.id.page_title));
        }
        String url = shadowOf((WebView) page.findViewById(R.id.mybrowser)).getLastLoadedUrl();
        assertEquals(new Sharedpref(app).getBaseUrl() + "get_page_android?n=" + name, url);
        String html = Standin.get(url);
        assertTrue(html, html.contains("<p>") && !html.contains("tidak ada."));
        page.finish();
        host.waitFor(Setting.class, 10);
    }

    /**
     * Logs in, then opens Setting through Home's options menu item.
     */
    private Setting openSetting() {
        Home home = host.logIn();
        shadowOf(home).clickMenuItem(R.id.action_setting);
        return host.waitFor(Setting.class, 10);
    }

    /**
     * Finds the entry by its shown text. When it is absent, the assertion message lists the
     * entries there are.
     */
    private void click(Setting setting, String item) {
        ListView lv = setting.findViewById(R.id.lv_list);
        int position = items(lv).indexOf(item);
        assertTrue(item + " in " + items(lv), position >= 0);
        shadowOf(lv).performItemClick(position);
    }

    /** Ganti Nama: the name, then the fingerprint or ("PIN Manual") the typed PIN; returns the server's answer. */
    private String changeName(Setting setting, String name, boolean fingerprint) {
        click(setting, "Ganti Nama");
        GantiNama screen = host.waitFor(GantiNama.class, 10);
        ((EditText) screen.findViewById(R.id.et_nama)).setText(name);
        // Taken before pressing, so answer can tell the new answer dialog from an older one still
        // reported as latest.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.btn_lanjut).performClick();
        host.fingerprint(fingerprint ? null : AppHost.PIN);
        return answer(before);
    }

    /** PIN Transaksi: new PIN, repeated, old PIN; returns the answer shown. */
    private String changePin(Setting setting, String old, String pin, String repeat) {
        click(setting, "PIN Transaksi");
        GantiPin screen = host.waitFor(GantiPin.class, 10);
        ((EditText) screen.findViewById(R.id.et_pass)).setText(pin);
        ((EditText) screen.findViewById(R.id.et_upass2)).setText(repeat);
        ((EditText) screen.findViewById(R.id.et_pinlama)).setText(old);
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.btn_lanjut).performClick();
        return answer(before);
    }

    /** Waits for the answer dialog (not the one shown before), presses its OK and returns its text. */
    private String answer(Dialog before) {
        // Needs both a dialog other than the earlier one and a message in it, for up to 30
        // seconds.
        host.waitUntil("the answer", 30, () -> host.dialog() != before && host.message() != null);
        String text = host.message();
        host.press(DialogInterface.BUTTON_POSITIVE);
        // Lets the screen react to OK before the caller goes on.
        host.settle(2);
        return text;
    }

    /**
     * Uses String.valueOf on each adapter item, so non-string items appear through their toString.
     * It expects the adapter to be set.
     */
    private static List<String> items(ListView lv) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            items.add(String.valueOf(lv.getAdapter().getItem(i)));
        }
        return items;
    }

    /**
     * Lets checks throw, as Standin's JSON reads can.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /** Puts the seeded agent back with a command of its own chat account, when a test changed it. */
    private static void command(String text, Check done) throws Exception {
        // Already restored, so no extra login or command is made.
        if (done.holds()) {
            return;
        }
        JSONObject agent = Standin.agent();
        // A separate login of the agent's own account, under the resource "test".
        XMPPTCPConnection own = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("xmpp.example").setHostAddress(InetAddress.getByName("xmpp.example"))
                .setUsernameAndPassword(agent.getString("username"), agent.getString("password"))
                .setResource("test").setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        try {
            own.connect().login();
            ChatManager.getInstanceFor(own).chatWith(JidCreate.entityBareFrom("ym_user@chat.example")).send(text);
            for (int i = 0; i < 50 && !done.holds(); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Runs even when the login or the send fails, so the extra connection is closed.
            own.disconnect();
        }
        // Fails the test when the agent is still not back after the wait.
        assertTrue("the seeded agent is back: " + Standin.agent(), done.holds());
    }
}
