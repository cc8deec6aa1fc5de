package id.com.melvono.javapay.vcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import id.com.melvono.javapay.AppHost;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Shop;
import id.com.melvono.javapay.Standin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Nothing in the app starts the voucher check screen (the voucher menu's tiles open the game price
 * list): the host starts it, with what a check menu's row hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class VcrTest {
    private static Konfirmasi check(AppHost host, String sa, String kodeBayar) {
        host.logIn();
        // another app starts it: the voucher menu and the bill lists were never opened
        Payment.instance = null;
        id.com.melvono.javapay.payment.Konfirmasi.vI = null;
        return (Konfirmasi) host.start(new Intent(RuntimeEnvironment.getApplication(), Konfirmasi.class)
                .putExtra("keterangan", "GOOGLE PLAY")
                .putExtra("jenis", "CEK.VGOOGLE.[IDPEL].[PIN]")
                .putExtra("regex_sukses", "SDG DIPROSES~SUKSES~[IDPEL]")
                .putExtra("regex_gagal", "SDG DIPROSES~GAGAL")
                .putExtra("kode_bayar", kodeBayar)
                .putExtra("detail_regex_sukses", "[{\"DETAIL_REGEX\":\"NAMA:[NAMA]/\"}]")
                .putExtra("sa", sa));
    }

    /** The center's check answer ends with the account checked; a failed check is shown as it came. */
    @Test
    public void checksAnAccountAndPaysTheVoucher() throws Exception {
        AppHost host = new AppHost();
        Konfirmasi konfirmasi = check(host, "", "GPL20.[IDPEL].[PIN]");
        long saldo = Standin.saldo();
        String akun = Shop.number("0877");
        EditText id = konfirmasi.findViewById(R.id.et_idpel);
        id.setText("1234567");
        konfirmasi.findViewById(R.id.b_cek).performClick();
        assertEquals("ID PEL TIDAK VALID", host.waitMessage("TIDAK VALID", 40));
        host.press(DialogInterface.BUTTON_POSITIVE);

        id.setText("ani-1234");
        konfirmasi.findViewById(R.id.b_cek).performClick();
        assertEquals("cek.vgoogle.ani-1234 sdg diproses. gagal, id ani-1234 tidak valid. ", host.waitMessage("gagal", 40));
        host.press(DialogInterface.BUTTON_POSITIVE);

        id.setText(akun);
        konfirmasi.findViewById(R.id.b_cek).performClick();
        Pembayaran pembayaran = host.waitFor(Pembayaran.class, 30);
        assertEquals(List.of("NAMA PELANGGAN " + akun.substring(8)), host.rows(pembayaran.findViewById(R.id.rv_main)));
        pembayaran.findViewById(R.id.b_beli).performClick();
        host.answer("MASUKKAN PIN", AppHost.PIN);
        host.waitFor(Home.class, 20);
        host.waitUntil("the order", 20, () -> Standin.saldo() == saldo - 20500);
    }

    /** Ticked, the price list checks the account itself; the list stays as it was. */
    @Test
    public void thePriceListChecksTheAccountItself() throws Exception {
        AppHost host = new AppHost();
        Konfirmasi konfirmasi = check(host, "https://reports.example/android/harga/?id=VGOOGLE", "[KODE_PRODUK].[IDPEL].[PIN]");
        String akun = Shop.number("0877");
        ((EditText) konfirmasi.findViewById(R.id.et_idpel)).setText(akun);
        ((CheckBox) konfirmasi.findViewById(R.id.cb_setuju)).setChecked(true);
        host.tap(konfirmasi.findViewById(R.id.rv_main), "GPL50");
        id.com.melvono.javapay.payment.Pembayaran bayar = host.waitFor(id.com.melvono.javapay.payment.Pembayaran.class, 30);
        assertEquals("GPL50.[IDPEL].[PIN]", bayar.getIntent().getStringExtra("kode_bayar"));
        assertEquals(akun, bayar.getIntent().getStringExtra("idpel"));
        bayar.finish();
        host.waitFor(Konfirmasi.class, 20);
        assertTrue(host.rows(konfirmasi.findViewById(R.id.rv_main)).toString().contains("GPL20"));

        // unticked, a row opens the purchase screen, and the order ends in the history
        ((CheckBox) konfirmasi.findViewById(R.id.cb_setuju)).setChecked(false);
        host.tap(konfirmasi.findViewById(R.id.rv_main), "GPL20");
        host.buy(host.waitFor(id.com.melvono.javapay.pulsa.Konfirmasi.class, 20), AppHost.PIN);
        Shop.inHistory(host, akun);
    }
}
