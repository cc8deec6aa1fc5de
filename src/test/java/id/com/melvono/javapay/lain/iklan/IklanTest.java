/*
 * Drives the ad-footer admin screens end to end through AppHost. The status helper picks a
 * position in Aktifasiiklan's spinner, confirms it and returns to Home. The cek helper presses
 * Editiklan's check button and reads the text it shows. The single test switches the ad off and
 * on, then builds a new text with the placeholder buttons, previews it and saves it. It ends with
 * status choice 2, after which the check reports no ad. Results are read back from
 * Standin.agent(), so each step polls that record instead of asserting at once.
 */
package id.com.melvono.javapay.lain.iklan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Standin;
import id.com.melvono.javapay.lain.AdminSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ads footer from Lain's Iklan tile: switching it (Aktifasiiklan) and editing it (Editiklan). */
@RunWith(RobolectricTestRunner.class)
public class IklanTest {
    /**
     * choice is a spinner position: the test uses 1 to turn the ad off, 0 to turn it on, and 2,
     * after which Editiklan reports "Belum ada iklan". The wait for Home relies on the screen
     * closing itself after OK.
     */
    private static void status(AppHost host, Home home, int choice) {
        Aktifasiiklan screen = AdminSteps.open(host, home, Aktifasiiklan.class, "Iklan", "Aktifkan/Non Aktifkan");
        ((Spinner) screen.findViewById(R.id.s_status)).setSelection(choice);
        screen.findViewById(R.id.b_ok).performClick();
        host.waitFor(Home.class, 10);
        // the center's answer, which the screen does not wait for, comes about a second later
        host.settle(2);
    }

    private static String cek(AppHost host, Editiklan screen) {
        screen.findViewById(R.id.b_cek).performClick();
        // Both conditions are needed: a non-empty text alone could be read while a progress dialog
        // is still open, and the dialog closing alone could come before the text is set.
        host.waitUntil("the current ad", 20, () -> host.text(screen, R.id.tv_cek).length() > 0 && host.dialog() == null);
        return host.text(screen, R.id.tv_cek);
    }

    @Test
    public void footerIsSwitchedEditedAndReset() {
        AppHost host = new AppHost();
        Home home = host.logIn();
        status(host, home, 1);
        // Polls the agent record instead of the screen, because the screen reports nothing once
        // the center answers.
        host.waitUntil("the ad off", 10, () -> !Standin.agent().optBoolean("iklan_aktif"));
        status(host, home, 0);
        host.waitUntil("the ad on", 10, () -> Standin.agent().optBoolean("iklan_aktif"));

        Editiklan edit = AdminSteps.open(host, home, Editiklan.class, "Iklan", "Edit Iklan");
        assertEquals(Standin.agent().optString("iklan"), cek(host, edit));
        EditText text = edit.findViewById(R.id.et_edit);
        // An empty text must leave the save button disabled.
        text.setText("");
        assertFalse(edit.findViewById(R.id.b_simpan).isEnabled());
        text.setText("Pulsa murah di ");
        // The cursor is placed at the end so that the placeholder buttons insert there; the
        // assertion below expects a single [namareseller] even though its button is pressed twice.
        text.setSelection(text.length());
        edit.findViewById(R.id.b_nama).performClick();
        edit.findViewById(R.id.b_nama).performClick();
        text.getText().append(", SN ");
        text.setSelection(text.length());
        edit.findViewById(R.id.b_sn).performClick();
        assertEquals("Pulsa murah di [namareseller], SN [sn]", text.getText().toString());
        edit.findViewById(R.id.b_test).performClick();
        // The preview fills [namareseller] with the agent's name and [sn] with a sample serial;
        // startsWith allows more text after it.
        assertTrue(host.message(), host.message().startsWith("Pulsa murah di TOKO MAJU JAYA, SN 159357456852"));
        host.press(DialogInterface.BUTTON_POSITIVE);
        edit.findViewById(R.id.b_simpan).performClick();
        host.waitFor(Home.class, 10);
        // The saved text keeps the raw placeholders, not the previewed values.
        host.waitUntil("the new ad", 10, () -> Standin.agent().optString("iklan").equals("Pulsa murah di [namareseller], SN [sn]"));

        status(host, home, 2);
        edit = AdminSteps.open(host, home, Editiklan.class, "Iklan", "Edit Iklan");
        assertEquals("Belum ada iklan", cek(host, edit));
    }
}
