/*
 * Buys a data package for a number picked from contacts and pays with a fingerprint, failing once
 * first. The test grants contact access, opens the Paket Data tile, fills the number through
 * Shop.pickContact and taps product XD3. On Konfirmasi it buys and drives the biometric prompt
 * with ShadowBiometricPrompt. The balance in Standin must stay put after the failed finger and
 * drop by the price after the right one.
 */
package id.com.melvono.javapay.paketinet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;
import id.com.melvono.javapay.Standin;
import id.com.melvono.javapay.pulsa.Konfirmasi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class InetTest {
    @Test
    public void buysADataPackageForAContactWithAFingerprint() throws Exception {
        AppHost host = new AppHost();
        // Permission is granted before the picker is used, so the contact search can read
        // contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Home home = host.logIn();
        long saldo = Standin.saldo();
        String nomor = Shop.number("0817");
        host.tap(home.findViewById(R.id.rv_main), "Paket Data");
        Inet inet = host.waitFor(Inet.class, 20);
        inet.findViewById(R.id.b_cari).performClick();
        // The contact is stored in international form: for a number 0817123456, substring(1, 4)
        // drops the leading 0 and gives "+62 817-123456".
        Shop.pickContact(host, inet, "+62 " + nomor.substring(1, 4) + "-" + nomor.substring(4));
        host.tap(inet.findViewById(R.id.rv_main), "XD3");
        Konfirmasi konfirmasi = host.waitFor(Konfirmasi.class, 20);
        // Konfirmasi shows the picked contact back in its local 0-prefixed form.
        assertEquals(nomor, host.text(konfirmasi, R.id.txt_tujuan));
        host.waitUntil("the balance", 20, () -> konfirmasi.findViewById(R.id.b_beli).isEnabled());
        konfirmasi.findViewById(R.id.b_beli).performClick();
        // a finger the phone doesn't know, then the right one
        host.waitUntil("the fingerprint prompt", 20, () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A failed attempt keeps the prompt open; host.step() runs the pending callbacks before
        // the balance is checked.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        host.step();
        assertEquals(saldo, Standin.saldo());
        host.fingerprint(null);
        Shop.inHistory(host, nomor);
        // XD3 costs 34000 from the balance.
        assertEquals(saldo - 34000, Standin.saldo());
    }
}
