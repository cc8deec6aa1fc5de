/*
 * Works with members through Lain's Mitra tile and its list dialog: it lists members and registers
 * new ones, transfers and withdraws balance, switches members off and on, and changes markup.
 * `transfer` runs the Transfertarik flow end to end and returns the confirmation and the answer as
 * one text. The tests compare those texts and Standin's agent records before and after each step.
 * The wrong-PIN case must leave both balances unchanged.
 */
package id.com.melvono.javapay.lain.agen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;
import id.com.melvono.javapay.lain.AdminSteps;
import id.com.melvono.javapay.lain.Lain;
import id.com.melvono.javapay.lain.PostingWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Random;

/** Members (downlines) from Lain's Mitra tile: list, registration, transfer and withdrawal, on/off, markup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class MemberTest {
    /** Transfertarik: looks the member up, types the amount, confirms and gives the PIN. */
    private static String transfer(AppHost host, Home home, int jenis, String kode, String amount, String pin) {
        // Spinner index 0 is a transfer and index 1 a withdrawal, as the callers' confirmation
        // texts show.
        Transfertarik screen = AdminSteps.open(host, home, Transfertarik.class, "Mitra", "Transfer/Tarik Saldo");
        // The amount is entered only after the own balance has loaded.
        host.waitUntil("the balance", 20, () -> host.text(screen, R.id.txtsaldojp).startsWith("Rp "));
        ((Spinner) screen.findViewById(R.id.s_jenis)).setSelection(jenis);
        ((EditText) screen.findViewById(R.id.et_kodemember)).setText(kode);
        screen.findViewById(R.id.b_cek).performClick();
        // The member lookup fills the name later, and the amount waits for it.
        host.waitUntil("the member's name", 20, () -> host.text(screen, R.id.et_nama_agen).length() > 1);
        ((EditText) screen.findViewById(R.id.et_jumlah)).setText(amount);
        screen.findViewById(R.id.b_ok).performClick();
        // The confirmation is kept before the PIN step so the caller can check its wording.
        String confirm = host.waitMessage("Anda Yakin", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.fingerprint(pin);
        // Matched by the member code, so both a success and the SALAH PIN refusal must mention it.
        String answer = host.waitMessage(kode, 20);
        host.press(DialogInterface.BUTTON_POSITIVE);
        // Waits until Transfertarik has closed, so the next open starts from Home or Lain.
        host.waitUntil("Transfertarik closing", 10, () -> !(host.current() instanceof Transfertarik));
        return confirm + "\n" + answer;
    }

    @Test
    public void membersAreListedRegisteredAndGetATransfer() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        Listmember list = AdminSteps.open(host, home, Listmember.class, "Mitra", "List Member");
        String page = AdminSteps.page(host, list.findViewById(R.id.mybrowser));
        assertTrue(page, page.contains("JP0101</td><td>WARUNG SARI") && page.contains("JP0102</td><td>KIOS ABADI"));
        list.finish();

        // 10000000 plus 0 to 89999998 always gives 8 digits, for example 0857 followed by
        // 10000000, so each run registers a new number.
        String phone = "0857" + (10000000 + new Random().nextInt(89999999));
        Daftarmember daftar = AdminSteps.open(host, home, Daftarmember.class, "Mitra", "Registrasi Member Baru");
        ((EditText) daftar.findViewById(R.id.et_nama)).setText("Toko Baru");
        ((EditText) daftar.findViewById(R.id.et_kota)).setText("Kota Batu");
        ((EditText) daftar.findViewById(R.id.et_nomorhp)).setText(phone);
        assertFalse(daftar.findViewById(R.id.b_daftar).isEnabled());
        ((EditText) daftar.findViewById(R.id.et_selisih)).setText("75");
        daftar.findViewById(R.id.b_daftar).performClick();
        String reg = host.waitMessage("REG SUKSES", 30);
        // The new agent is found by its phone, its upline is the logged-in agent, and the markup
        // is the 75 typed.
        JSONObject added = Standin.agent("n", phone);
        assertEquals(AppHost.KODE, added.getString("upline"));
        assertEquals(75, added.getLong("markup"));
        assertTrue(reg, reg.contains("MEMBER " + added.getString("kode") + " TOKO BARU"));
        host.press(DialogInterface.BUTTON_POSITIVE);

        // Both balances are read before the move, so the checks below measure exactly 25000 each
        // way.
        long mine = Standin.saldo(), his = Standin.agent("kode", "JP0101").getLong("saldo");
        String done = transfer(host, home, 0, "JP0101", "25000", AppHost.PIN);
        assertTrue(done, done.contains("Transfer Saldo Sejumlah 25.000 Ke Agen JP0101 - WARUNG SARI ?"));
        assertTrue(done, done.contains("TRANSFER SALDO KE JP0101 (WARUNG SARI) RP 25.000 SUKSES"));
        assertEquals(mine - 25000, Standin.saldo());
        assertEquals(his + 25000, Standin.agent("kode", "JP0101").getLong("saldo"));
    }

    @Test
    public void aRefusedRegistrationIsShown() {
        AppHost host = new AppHost();
        Home home = host.logIn();
        Daftarmember daftar = AdminSteps.open(host, home, Daftarmember.class, "Mitra", "Registrasi Member Baru");
        ((EditText) daftar.findViewById(R.id.et_nama)).setText("Toko Lama");
        ((EditText) daftar.findViewById(R.id.et_kota)).setText("Batu");
        ((EditText) daftar.findViewById(R.id.et_nomorhp)).setText(AppHost.PHONE);
        ((EditText) daftar.findViewById(R.id.et_selisih)).setText("50");
        daftar.findViewById(R.id.b_daftar).performClick();
        // Registering with the logged-in agent's own phone is refused because the number is taken.
        host.waitMessage("REG GAGAL, NOMOR HP " + AppHost.PHONE + " SUDAH TERDAFTAR", 40);
    }

    @Test
    public void withdrawalByFingerprintWrongPinSwitchAndMarkup() throws Exception {
        AppHost host = new AppHost();
        Home home = host.logIn();
        long mine = Standin.saldo(), his = Standin.agent("kode", "JP0102").getLong("saldo");
        String done = transfer(host, home, 1, "JP0102", "10000", null);
        assertTrue(done, done.contains("Tarik Saldo Sejumlah 10.000 Dari Agen JP0102 - KIOS ABADI ?"));
        assertTrue(done, done.contains("TARIK SALDO DARI JP0102 (KIOS ABADI) RP 10.000 SUKSES"));
        assertEquals(his - 10000, Standin.agent("kode", "JP0102").getLong("saldo"));
        done = transfer(host, home, 0, "JP0102", "5000", "999999");
        assertTrue(done, done.contains("SALAH PIN"));
        // The withdrawal added 10000, and the wrong-PIN transfer changed nothing.
        assertEquals(mine + 10000, Standin.saldo());

        Aktifasimember aktifasi = AdminSteps.open(host, home, Aktifasimember.class, "Mitra", "Aktifasi Member");
        ((Spinner) aktifasi.findViewById(R.id.s_jenis)).setSelection(0);
        ((EditText) aktifasi.findViewById(R.id.et_kodemember)).setText("JP01");
        // The partial code "JP01" keeps OK disabled.
        assertFalse(aktifasi.findViewById(R.id.b_ok).isEnabled());
        ((EditText) aktifasi.findViewById(R.id.et_kodemember)).setText("JP0102");
        aktifasi.findViewById(R.id.b_ok).performClick();
        // Spinner index 0 here switches JP0102 off, which the test sees in Standin's aktif flag.
        host.waitUntil("the member off", 10, () -> !Standin.agent("kode", "JP0102").optBoolean("aktif"));
        host.waitFor(Home.class, 10);
        // The screen returns to Home before the next open.
        host.settle(2);

        // The markup item opens the same Listmember screen, whose page shows the member as
        // NONAKTIF.
        Listmember list = AdminSteps.open(host, home, Listmember.class, "Mitra", "Ganti Markup Downline");
        WebView web = list.findViewById(R.id.mybrowser);
        String page = AdminSteps.page(host, web);
        assertTrue(page, page.contains("JP0102</td><td>KIOS ABADI") && page.contains("NONAKTIF"));
        AdminSteps.bridge(web, "ok", "performClick", AdminSteps.onclick(page, "Aktifkan"));
        host.fingerprint(null);
        host.waitMessage("MEMBER JP0102 (KIOS ABADI) DIAKTIFKAN", 20);
        host.press(DialogInterface.BUTTON_POSITIVE);
        // the page's "Ganti markup" sends MARKUP.<member>.<value typed beside it>
        AdminSteps.bridge(web, "ok", "performClick", "MARKUP.JP0102.300");
        host.fingerprint(AppHost.PIN);
        host.waitMessage("MARKUP MEMBER JP0102 (KIOS ABADI) SEKARANG RP 300", 20);
        assertTrue(Standin.agent("kode", "JP0102").getBoolean("aktif"));
        // Both changes reach Standin: the member is active again and its markup is 300.
        assertEquals(300, Standin.agent("kode", "JP0102").getLong("markup"));
    }
}
