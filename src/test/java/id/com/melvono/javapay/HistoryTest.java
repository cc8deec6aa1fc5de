package id.com.melvono.javapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import id.com.melvono.javapay.lain.AdminSteps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** History (Home's bottom navigation): its tabs and filter, and a transaction's receipt (Detail_history). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    static String money(long v) {
        return "Rp " + String.format(Locale.GERMANY, "%,d", v);
    }

    /** The backend's transactions of the agent between two days. */
    static JSONObject trx(LocalDate from, LocalDate to) throws Exception {
        return new JSONObject(Standin.get("https://app-server.example/android/get_json_trx?kd=" + AppHost.KODE
                + "&tgl_awal=" + from.format(DMY) + "&tgl_akhir=" + to.format(DMY)));
    }

    /** The paper of a paired Bluetooth printer: what the app writes to the printer's socket. */
    static final class Paper extends PipedOutputStream {
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            printed.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            printed.write(b, off, len);
        }

        synchronized String text() {
            return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** The phone's media store, which numbers the images the app saves. */
    public static final class Media extends ContentProvider {
        private int images;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++images);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    static Paper printer(String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName(name);
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        Paper paper = new Paper();
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).setOutputStream(paper);
        return paper;
    }

    static History history(AppHost host) {
        // the reset dates the seeded transactions from now, so that "today" is the day this test reads
        Standin.admin("reset");
        Home home = host.logIn();
        ((BottomNavigationView) home.findViewById(R.id.btm_nav)).setSelectedItemId(R.id.nav_histori);
        History history = host.waitFor(History.class, 10);
        host.waitUntil("the transactions", 20, () -> host.row(history.findViewById(R.id.rv_main), R.id.tv_idpelangan, "081999990022") != null);
        return history;
    }

    /** Taps the transaction to this destination in the first tab. */
    static Detail_history detail(AppHost host, History history, String tujuan) {
        host.row(history.findViewById(R.id.rv_main), R.id.tv_idpelangan, tujuan).performClick();
        return host.waitFor(Detail_history.class, 10);
    }

    /** Prints the receipt on screen: picks the printer the first time, then prints. */
    static String print(AppHost host, Detail_history detail, Paper paper) {
        detail.findViewById(R.id.btnlanprint).performClick();
        AdminSteps.choose(host, "RPP02N");
        host.waitMessage("SILAHKAN COBA PRINT ULANG", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        detail.findViewById(R.id.btnlanprint).performClick();
        host.waitUntil("the receipt printed", 20, () -> paper.text().contains("Terima Kasih"));
        return paper.text();
    }

    @Test
    public void tabsFilterAndAPrintedReceipt() throws Exception {
        AppHost host = new AppHost();
        Paper paper = printer("RPP02N");
        History history = history(host);
        JSONArray today = trx(LocalDate.now(), LocalDate.now()).getJSONArray("trx");
        long harga = 0, jual = 0;
        for (int i = 0; i < today.length(); i++) {
            harga += today.getJSONObject(i).getLong("harga");
            jual += today.getJSONObject(i).getLong("harga_jual");
        }
        assertEquals(today.length() + " Data", host.text(history, R.id.jml_trx));
        assertEquals(money(harga), host.text(history, R.id.total_hrg));
        assertEquals(money(jual), host.text(history, R.id.txt_total_harga));
        assertEquals(money(jual - harga), host.text(history, R.id.total_hrg_margin));
        TabLayout tabs = history.findViewById(R.id.tabnya);
        tabs.getTabAt(1).select();
        assertEquals(trx(LocalDate.now(), LocalDate.now()).getJSONArray("terlaris").length() + " Data", host.text(history, R.id.jml_trx));
        assertTrue(host.row(history.findViewById(R.id.rv_main_terlaris), R.id.tv_kode, "X25") != null);
        tabs.getTabAt(0).select();

        history.findViewById(R.id.btnfilter).performClick();
        Dialog sheet = host.dialog();
        Spinner status = sheet.findViewById(R.id.status_otomax);
        host.waitUntil("the statuses", 20, () -> sheet.findViewById(R.id.bt_subscribe).isEnabled());
        sheet.findViewById(R.id.tgl_awal).performClick();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        ((DatePickerDialog) host.dialog()).updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(yesterday.format(DMY), ((EditText) sheet.findViewById(R.id.tgl_awal)).getText().toString());
        for (int i = 0; i < status.getCount(); i++) {
            if (status.getItemAtPosition(i).equals("SUKSES")) {
                status.setSelection(i);
            }
        }
        ((EditText) sheet.findViewById(R.id.etketerangan)).setText("081299990011");
        sheet.findViewById(R.id.bt_subscribe).performClick();
        host.waitUntil("the filtered list", 20, () -> host.text(history, R.id.jml_trx).equals("2 Data"));
        RecyclerView list = history.findViewById(R.id.rv_main);
        assertTrue(host.row(list, R.id.tv_idpelangan, "081999990022") == null);

        history.findViewById(R.id.btnfilter).performClick();
        host.dialog().findViewById(R.id.bt_close).performClick();
        host.waitUntil("the statuses", 20, () -> host.dialog().findViewById(R.id.bt_subscribe).isEnabled());
        host.dialog().findViewById(R.id.bt_subscribe).performClick();
        host.waitUntil("today's list", 20, () -> host.text(history, R.id.jml_trx).equals(today.length() + " Data"));
        Detail_history detail = detail(host, history, "512399990033");
        assertEquals("PLN Pascabayar", host.text(detail, R.id.produk));
        assertEquals("SUKSES", host.text(detail, R.id.statustransaksi));
        String printed = print(host, detail, paper);
        assertTrue(printed, printed.contains("** TOKO MAJU JAYA **\n"));
        assertTrue(printed, printed.contains("STRUK PEMBAYARAN\nPLN PASCABAYAR\n\n"));
        assertTrue(printed, printed.contains("IDPEL       : 512399990033\n"));
        assertTrue(printed, printed.contains("REF         : 739201846615\nNAMA        : RUDI HARTONO\nPERIODE     : 202611\nTAGIHAN     : 187.500\n"));
        assertTrue(printed, printed.contains("Struk ini adalah bukti pembayaran yang sah.\n\nTerima Kasih"));
    }

    @Test
    public void filterByAProductNameWithASpace() {
        AppHost host = new AppHost();
        History history = history(host);
        history.findViewById(R.id.btnfilter).performClick();
        Dialog sheet = host.dialog();
        host.waitUntil("the statuses", 20, () -> sheet.findViewById(R.id.bt_subscribe).isEnabled());
        ((EditText) sheet.findViewById(R.id.etketerangan)).setText("XL 25.000");
        sheet.findViewById(R.id.bt_subscribe).performClick();
        host.waitUntil("the filtered list", 20, () -> host.text(history, R.id.jml_trx).equals("1 Data"));
        assertTrue(host.row(history.findViewById(R.id.rv_main), R.id.tv_idpelangan, "081999990022") != null);
    }

    @Test
    public void sellingPriceShareAndComplaintFromTheReceipt() throws Exception {
        AppHost host = new AppHost();
        Detail_history detail = detail(host, history(host), "081999990022");
        assertEquals("26500", host.text(detail, R.id.harga));
        detail.findViewById(R.id.editharga).performClick();
        host.answer("Edit Harga Jual", "25000");
        host.waitMessage("HARGA JUAL HARUS LEBIH BESAR DARI HARGA BELI", 10);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("26500", host.text(detail, R.id.harga));
        detail.findViewById(R.id.editharga).performClick();
        host.answer("Edit Harga Jual", "27000");
        host.waitUntil("the new price", 10, () -> host.text(detail, R.id.harga).equals("Rp 27.000"));
        host.waitUntil("the backend's price", 20, () -> {
            try {
                JSONArray t = trx(LocalDate.now(), LocalDate.now()).getJSONArray("trx");
                for (int i = 0; i < t.length(); i++) {
                    if (t.getJSONObject(i).getString("tujuan").equals("081999990022")) {
                        return t.getJSONObject(i).getString("harga_jual").equals("27000");
                    }
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(saved, image);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        detail.findViewById(R.id.btnlanjutkan).performClick();
        host.step();
        Intent chooser = host.outside.stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).findFirst()
                .orElseThrow(() -> new AssertionError(host.outside + " " + host.describe()));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(saved, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(image.size() > 0);

        detail.findViewById(R.id.btnkomplin).performClick();
        id.com.melvono.javapay.lain.komplain.Komplaintransaksi komplain = host.waitFor(id.com.melvono.javapay.lain.komplain.Komplaintransaksi.class, 10);
        assertEquals("X25.1", host.text(komplain, R.id.et_kode_produk));
        assertEquals("081999990022", host.text(komplain, R.id.et_nomortujuan));
        assertTrue(host.text(komplain, R.id.s_tanggal).endsWith(" 09:10:00"));
    }

    @Test
    public void purchaseReceiptPrintsTheCapturedImageThenItsText() throws Exception {
        AppHost host = new AppHost();
        Paper paper = printer("RPP02N");
        Detail_history detail = detail(host, history(host), "081999990022");
        String printed = print(host, detail, paper);
        byte[] bytes = paper.printed.toByteArray();
        // GS v 0: 400 dots (50 bytes) wide, the receipt's height less its width over 450 dots
        android.view.View receipt = detail.findViewById(R.id.RelativeLayout);
        int height = receipt.getHeight() - (receipt.getWidth() - 450);
        assertEquals(List.of(0x1D, 0x76, 0x30, 0, 50, 0, height & 0xFF, height >> 8),
                List.of(bytes[0] & 0xFF, (int) bytes[1], (int) bytes[2], (int) bytes[3], (int) bytes[4], (int) bytes[5], bytes[6] & 0xFF, bytes[7] & 0xFF));
        assertTrue(printed.substring(8 + 50 * height).startsWith("\u001bE\u0001** TOKO MAJU JAYA **\n"));
        assertTrue(printed, printed.contains("STRUK PEMBELIAN\n\n"));
        assertTrue(printed, printed.contains("TUJUAN      : 081999990022\nPRODUK      : XL 25.000\nHARGA       : 26500\n"));
        assertTrue(printed, printed.contains("KETERANGAN / SN \n\u001bE\u0001\u001ba\u00015560021934410023"));
    }
}
