/*
 * Shows one transaction's details from Intent extras and lets the user copy the destination or SN,
 * share a screenshot, raise the selling price, open a complaint, or print a receipt over
 * Bluetooth. Printing starts on a worker thread: buka shows the progress overlay, then printer()
 * runs if a printer name is saved, otherwise listsho() offers the paired devices. printer() goes
 * through FindBluetoothDevice, which matches the saved name. openBluetoothPrinter then connects a
 * socket off the UI thread and hands off to printData on the UI thread, which writes a bitmap of
 * the layout followed by text rows and alignment and bold command bytes. The fields koneksi,
 * bluetoothDevice, bluetoothSocket and the two streams carry state between these steps, and
 * disconnectBT closes them when the activity is destroyed. The dialog-driven steps, resetulang and
 * js, poll pluginHelper's dialog value from a background thread until it changes.
 */
package id.com.melvono.javapay;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import database.tbHistory;

import id.com.melvono.javapay.lain.komplain.Komplaintransaksi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import library.AESUtils;
import library.DataHistori;
import library.PrintPic;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONObject;

/**
 * Every check of the "struk" extra tests whether it contains "1". That case hides the price-edit
 * button, prints the "STRUK PEMBAYARAN" header and labels the amount "TAGIHAN"; any other value is
 * treated as a purchase receipt.
 */
public class Detail_history extends AppCompatActivity {
    /**
     * Both streams are assigned only in openBluetoothPrinter after a socket connects, so printData
     * needs that step to have run first.
     */
    OutputStream outputStream;
    InputStream inputStream;
    Thread thread;

    /**
     * Bytes received since the last newline; readBufferPosition is the next free index and goes
     * back to 0 at each newline byte.
     */
    byte[] readBuffer;
    int readBufferPosition;

    /**
     * Volatile because disconnectBT and the listener's own catch set it from other threads, while
     * the listener loop reads it.
     */
    volatile boolean stopWorker;
    /**
     * Static reference to the running instance; onDestroy clears it only if it still points at
     * this activity, so a newer instance is not wiped out.
     */
    public static Context vI;
    ViewPager viewpager;



    BluetoothSocket bluetoothSocket;
    private static final int REQUEST_ENABLE_BT = 1;
    private tbHistory historyDb;
    /**
     * Each command is ESC, 'a', then n, where n is 0 for left, 1 for centre and 2 for right; the
     * active alignment applies to all bytes sent after it until it is changed.
     */
    public static final byte[] ESC_ALIGN_LEFT = new byte[] { 0x1b, 'a', 0x00 };
    public static final byte[] ESC_ALIGN_RIGHT = new byte[] { 0x1b, 'a', 0x02 };
    public static final byte[] ESC_ALIGN_CENTER = new byte[] { 0x1b, 'a', 0x01 };
    public static final byte[] ESC_CANCEL_BOLD = new byte[] { 0x1B, 0x45, 0 }; //cancel bold
    public static final byte[] ESC_BOLD = new byte[] { 0x1B, 0x45, 1 }; //CAPTION BOLD
    BluetoothDevice bluetoothDevice;
    BluetoothAdapter bluetoothAdapter;
    /**
     * A single newline byte written after each text row to advance the paper.
     */
    public static byte[] FEED_LINE = {10};


    private format formatter;
    private plugin pluginHelper;
    private WebView webView;
    private int timeout = 0;

    private Sharedpref prefs;

    RelativeLayout cetak;

    TextView et_pesan, edhrg, harga;

    List<DataHistori> data = new ArrayList<>();
    // 1 while connected to the printer
    private int koneksi=0;
    /**
     * Set while listsho's catch path retries printing, so a retry that fails back into the same
     * catch returns instead of recursing again.
     */
    private boolean listshoRetry;

    /**
     * The Intent must carry "struk", "tujuan", "nama_produk" and the other extras read here;
     * "struk" is dereferenced right away, so a missing value throws during creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_history);
        formatter = new format();
        pluginHelper = new plugin();
        prefs = new Sharedpref(this);
        // Records the current time as the last-active moment in shared preferences when the screen
        // opens.
        prefs.setActive_time(formatter.getNown());
        vI = this;

        TextView textView = findViewById(R.id.page_title);
        textView.setText("DETAIL TRANSAKSI");

        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(v -> finish());

        TextView btnLanjutkan = findViewById(R.id.btnlanjutkan);
        TextView btnLanprint = findViewById(R.id.btnlanprint);
        edhrg = findViewById(R.id.editharga);
        // This visibility rule is reapplied wherever printData or sharing hides the button for a
        // capture and then restores it.
        if (getIntent().getStringExtra("struk").contains("1")) {
            edhrg.setVisibility(View.GONE);
        } else {
            edhrg.setVisibility(View.VISIBLE);
        }
        TextView tgl = findViewById(R.id.txttgl);
        tgl.setText(getIntent().getStringExtra("tgl_entri"));
        TextView pr = findViewById(R.id.produk);
        pr.setText(getIntent().getStringExtra("nama_produk"));
        harga = findViewById(R.id.harga);
        harga.setText(getIntent().getStringExtra("harga"));
        TextView ket = findViewById(R.id.keterangan);
        ket.setText(getIntent().getStringExtra("keterangan"));
        et_pesan = findViewById(R.id.tujuan);
        et_pesan.setText(getIntent().getStringExtra("tujuan"));


        TextView statustransaksi = findViewById(R.id.statustransaksi);
        statustransaksi.setText(getIntent().getStringExtra("status_trx"));

        // Only attaches the click listeners; nothing is copied until a label is tapped.
        copyText();

        btnLanjutkan.setOnClickListener(v -> {
            showBottomSheetDialog();

        });


        // The print flow runs on a new thread because device lookup and setup can block; each UI
        // change inside it is posted through runOnUiThread.
        btnLanprint.setOnClickListener(v -> {

            new Thread() {
                @Override
                public void run() {

                    try {
                        buka();

                        // A saved printer name longer than one character counts as configured;
                        // anything shorter sends the user to the device picker instead.
                        if (prefs.getPrinter().length() > 1) {
                            printer();
                        } else {
                            listsho();
                        }
                    } catch (Exception c) {

                        // On any failure from the first attempt on API 23 and up, the flow is
                        // retried once if BLUETOOTH_CONNECT is already granted. Otherwise the
                        // permission is requested with code 2109, and onRequestPermissionsResult
                        // resumes printing when it is granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(Detail_history.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                buka();

                                if (prefs.getPrinter().length() > 1) {
                                    printer();
                                } else {
                                    listsho();
                                }


                            } else {
                                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2109);
                            }
                        }
                    }
                }
            }.start();


        });
        // Opens the price-edit dialog; see js for the check against the buying price.
        edhrg.setOnClickListener(v -> js());

        TextView tvKomplin = findViewById(R.id.btnkomplin);

        // Passes the destination, the product code as "kode" and the entry date as "tanggal" to
        // the complaint screen.
        tvKomplin.setOnClickListener(v -> {

            Intent komplin = new Intent(Detail_history.this, Komplaintransaksi.class);

            komplin.putExtra("tujuan", getIntent().getStringExtra("tujuan"));
            komplin.putExtra("kode", getIntent().getStringExtra("kode_produk"));
            komplin.putExtra("tanggal", getIntent().getStringExtra("tgl_entri"));
            startActivity(komplin);
        });







    }
    /**
     * Results from the Bluetooth-enable request, sent with code REQUEST_ENABLE_BT from listsho or
     * 0 from FindBluetoothDevice, arrive here alongside code 2109.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println(resultCode + "sdfsdfsd" + requestCode);
        // A successful enable result does not print by itself. It asks the user to print again and
        // resets koneksi, so the next attempt repeats the device lookup.
        if (resultCode == RESULT_OK && requestCode != 2109) {
            runOnUiThread(() -> {
                pluginHelper.setDialog(Detail_history.this, "SILAHKAN PRINT ULANG");
                koneksi = 0;
            });

        } else if (requestCode == 2109 && resultCode == RESULT_OK) {

            buka();

            if (prefs.getPrinter().length() > 1) {
                printer();
            } else {
                listsho();
            }


        }

    }
    /**
     * Only the BLUETOOTH_CONNECT request (code 2109) is handled here. The storage request from
     * showBottomSheetDialog uses code 0 and is ignored, so sharing needs another tap after the
     * permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2109 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            buka();
            if (prefs.getPrinter().length() > 1) {
                printer();
            } else {
                listsho();
            }
        }
    }
    /**
     * Shows the progress overlay. It is posted to the UI thread so worker threads can call it;
     * tutup below is its counterpart and hides it.
     */
    private void buka() {
        runOnUiThread(() -> {
            LinearLayout llProgressBar = findViewById(R.id.llProgressBar);
            llProgressBar.setVisibility(View.VISIBLE);
        });
    }
    private void tutup(){
        runOnUiThread(()->{
            LinearLayout llProgressBar = findViewById(R.id.llProgressBar);
            llProgressBar.setVisibility(View.GONE);
        });
    }

    /**
     * Builds the printer picker from the names of bonded devices. Choosing one saves it and resets
     * koneksi, so the next print looks the device up by that name; the selection itself prints
     * nothing.
     */
    private void listsho() {
        try {
            final ArrayAdapter<String> arr = new ArrayAdapter<String>(Detail_history.this, android.R.layout.select_dialog_singlechoice);
            // getDefaultAdapter returns null on hardware without Bluetooth, and the isEnabled call
            // then throws into the catch below.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // With Bluetooth off, the system enable prompt is started instead of the list; its
            // result is handled in onActivityResult.
            if (!bluetoothAdapter.isEnabled()) {

                runOnUiThread(() -> {
                    tutup();
                    koneksi = 0;
                });
                Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableAdapter, REQUEST_ENABLE_BT);
            } else {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                // With no bonded devices, no dialog is built and nothing further happens in this
                // branch.
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        arr.add(device.getName());
                    }


                    runOnUiThread(() -> {
                        tutup();
                        AlertDialog.Builder builder = new AlertDialog.Builder(Detail_history.this);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle("PILIH PRINTER");

                        builder.setNegativeButton("cancel", (dialog, which) -> dialog.dismiss());
                        // The tapped row's text is the device name, saved with setCommit so later
                        // prints and FindBluetoothDevice can match it.
                        builder.setAdapter(arr, (dialog, which) -> {
                            String strName = arr.getItem(which);

                            prefs.setPrinter(strName);
                            prefs.setCommit();
                            koneksi = 0;
                            AlertDialog.Builder v = new AlertDialog.Builder(Detail_history.this);
                            v.setMessage("SILAHKAN COBA PRINT ULANG");
                            v.setTitle("KONFIGURASI PRINTER DI SIMPAN");
                            v.setPositiveButton("Ok", (dialog1, which1) -> dialog1.dismiss()).show();
                        });
                        builder.show();
                    });
                }


            }
        } catch (Exception e) {
            // The whole fallback runs on the UI thread, so a retry from here also runs printer()
            // or listsho() on that thread.
            runOnUiThread(() -> {
                tutup();
                pluginHelper.setDialog(Detail_history.this, "GAGAL PRINT SILAHKAN CEK KONEKSI PRINTER / RESTART ALIKASI");
                koneksi = 0;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(Detail_history.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        // The flag is set before the nested attempt and cleared after it, which
                        // allows at most one nested retry per failure chain.
                        if (listshoRetry) {
                            return;
                        }
                        listshoRetry = true;
                        buka();

                        if (prefs.getPrinter().length() > 1) {
                            printer();
                        } else {
                            listsho();
                        }
                        listshoRetry = false;

                    } else {
                        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2109);
                    }
                }
            });
        }

    }


    /**
     * Left-pads value with spaces up to width i; longer strings come back unchanged. Example:
     * kanan("500", 6) gives "   500".
     */
    private String kanan(String value, int i) {

        if (value.length() < i) {
            int y = i - value.length();
            for (int v = 1; v <= y; v++) {
                value = " " + value;
            }
        }
        return value;
    }

    /**
     * Right-pads value with spaces to width i; j is not read. Example: kiri("STATUS", 12, 0) adds
     * six spaces, so every row's ": " starts at column 12. A label of 12 or more characters gets
     * no padding.
     */
    private String kiri(String value, int i, int j) {

        int y = i - value.length();
        for (int v = 1; v <= y; v++) {
            value = value + " ";
        }
        return value;
    }

    /**
     * Runs entirely on the UI thread because it measures and draws views into a bitmap; it also
     * writes the socket stream there. Any exception restores the hidden views and offers
     * resetulang, whose yes path reopens the printer picker.
     */
    void printData() {
        runOnUiThread(() -> {
            TextView cetak = findViewById(R.id.lbl_copy);
            TextView cetakan = findViewById(R.id.copysn);
            try {
                // The copy labels and edit button are hidden so they do not show in the captured
                // image; both the success path and the catch make them visible again.
                edhrg.setVisibility(View.GONE);
                cetak.setVisibility(View.GONE);
                cetakan.setVisibility(View.GONE);
                this.cetak = findViewById(R.id.RelativeLayout);
                Bitmap bitmap = getBitmapFromView(this.cetak);
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                // The capture is scaled to 400 px wide, with height equal to the layout's height
                // minus (width - 450). For example, a 1080 x 1600 layout becomes 400 x (1600 -
                // 630) = 400 x 970.
                Bitmap pp = Bitmap.createScaledBitmap(bitmap, 400, this.cetak.getHeight() - (this.cetak.getWidth() - 450), false);
                pp.compress(Bitmap.CompressFormat.PNG, 99, s);
                // PrintPic is initialised with the scaled bitmap, and printDraw's bytes go out
                // before any text, so the image heads the receipt.
                PrintPic printPic = PrintPic.getInstance();
                printPic.init(pp);
                outputStream.write(printPic.printDraw());
                getIntent().getStringExtra("status_trx");

                outputStream.write(ESC_BOLD);
                // The store name from preferences is printed in bold and upper case between
                // asterisks, followed by the entry date.
                outputStream.write(("** " + prefs.getNama().toUpperCase() + " **\n").getBytes());
                outputStream.write(ESC_CANCEL_BOLD);
                outputStream.write((getIntent().getStringExtra("tgl_entri") + " (CU)\n\n").getBytes());
                outputStream.write(ESC_ALIGN_CENTER);
                outputStream.write(ESC_BOLD);
                String p = "HARGA";

                // The bill-payment case also prints the "judul_struk" extra in upper case and
                // switches the amount label from "HARGA" to "TAGIHAN".
                if (getIntent().getStringExtra("struk").contains("1")) {
                    outputStream.write("STRUK PEMBAYARAN\n".getBytes());
                    outputStream.write((getIntent().getStringExtra("judul_struk").toUpperCase() + "\n\n").getBytes());
                    p = "TAGIHAN";
                } else {
                    outputStream.write("STRUK PEMBELIAN\n\n".getBytes());
                }

                outputStream.write(ESC_CANCEL_BOLD);
                outputStream.write(ESC_ALIGN_LEFT);
                // Each row has the form label padded to 12, then ": ", then the value.
                // Objects.requireNonNull throws for a missing extra, which sends control to the
                // outer catch.
                outputStream.write((kiri("STATUS", 12, 0) + ": " + Objects.requireNonNull(getIntent().getStringExtra("status_trx")) + "").getBytes());

                outputStream.write(FEED_LINE);

                if (getIntent().getStringExtra("struk").contains("1")) {
                    outputStream.write((kiri("IDPEL", 12, 0) + ": " + Objects.requireNonNull(getIntent().getStringExtra("tujuan")) + "").getBytes());
                    outputStream.write(FEED_LINE);
                } else {
                    // Destinations longer than 18 characters are split into 18-character chunks.
                    // The first chunk follows the label; later chunks are indented 14 spaces and
                    // have whitespace removed, and any leftover shorter piece prints last.
                    // Example: 40 characters gives 40/18 = 2 full chunks and a 4-character tail. A
                    // destination of exactly 18 characters takes the single-row branch.
                    if (getIntent().getStringExtra("tujuan").length() > 18) {
                        int sisa = getIntent().getStringExtra("tujuan").length() / 18;
                        String p_string = getIntent().getStringExtra("tujuan");

                        // sisa counts full 18-character chunks only; p_string is shortened by 18
                        // after each one, so what is left afterwards is the tail.
                        for (int i = 0; i < sisa; i++) {
                            String data = "";
                            if (i == 0) {
                                data = kiri("TUJUAN", 12, 0) + ": " + p_string.substring(0, 18);
                            } else {
                                data = kiri(" ", 12, 0) + "  " + p_string.substring(0, 18).replaceAll("\\s+", "");
                            }
                            outputStream.write(data.getBytes());
                            outputStream.write(FEED_LINE);
                            p_string = p_string.substring(18);
                        }

                        if (p_string.length() > 0) {
                            String data = kiri(" ", 12, 0) + "  " + p_string.replaceAll("\\s+", "");
                            outputStream.write(data.getBytes());
                            outputStream.write(FEED_LINE);
                        }
                    } else {
                        outputStream.write((kiri("TUJUAN", 12, 0) + ": " + Objects.requireNonNull(getIntent().getStringExtra("tujuan")) + "").getBytes());
                        outputStream.write(FEED_LINE);
                    }
                }


                // Same wrapping as the destination, except the final tail keeps its whitespace.
                if (getIntent().getStringExtra("nama_produk").length() > 18) {
                    int sisa = getIntent().getStringExtra("nama_produk").length() / 18;
                    String p_string = getIntent().getStringExtra("nama_produk");

                    for (int i = 0; i < sisa; i++) {
                        String data = "";
                        if (i == 0) {
                            data = kiri("PRODUK", 12, 0) + ": " + p_string.substring(0, 18);
                        } else {
                            data = kiri(" ", 12, 0) + "  " + p_string.substring(0, 18).replaceAll("\\s+", "");
                        }
                        outputStream.write(data.getBytes());
                        outputStream.write(FEED_LINE);
                        p_string = p_string.substring(18);
                    }

                    // Non-empty only when the product name's length is not a multiple of 18.
                    if (p_string.length() > 0) {
                        String data = kiri(" ", 12, 0) + "  " + p_string;
                        outputStream.write(data.getBytes());
                        outputStream.write(FEED_LINE);
                    }
                } else {
                    outputStream.write((kiri("PRODUK", 12, 0) + ": " + Objects.requireNonNull(getIntent().getStringExtra("nama_produk")) + "").getBytes());
                    outputStream.write(FEED_LINE);
                }
                // The amount is read from the on-screen TextView rather than the extra, so a price
                // changed through js is the one printed.
                TextView hrg = findViewById(R.id.harga);

                outputStream.write((kiri(p, 12, 0) + ": " + hrg.getText()).getBytes());

                outputStream.write(FEED_LINE);
                try {
                    // An upper-cased "keterangan" that starts with "SN : " is parsed field by
                    // field through the "regek_sn" template, if that template is non-empty and
                    // does not contain "NULL". Otherwise the text after the first five characters
                    // prints under a heading, with each '/' turned into a line break. The parser's
                    // return value is not checked, so rows written before a failed match stay on
                    // the receipt.
                    if (getIntent().getStringExtra("keterangan").toUpperCase().startsWith("SN : ")) {
                        // A missing "regek_sn" throws here, and the catch below then prints the
                        // raw "keterangan" instead.
                        if (getIntent().getStringExtra("regek_sn").length() > 0 && !getIntent().getStringExtra("regek_sn").toUpperCase().contains("NULL")) {
                            printFormattedLines(getIntent().getStringExtra("keterangan").toUpperCase(), getIntent().getStringExtra("regek_sn").toUpperCase());
                        } else {
                            outputStream.write(FEED_LINE);
                            outputStream.write(FEED_LINE);
                            outputStream.write(ESC_ALIGN_CENTER);
                            outputStream.write(("KETERANGAN / SN ").getBytes());
                            outputStream.write(FEED_LINE);
                            outputStream.write(ESC_BOLD);
                            String pesan = getIntent().getStringExtra("keterangan").substring(5);
                            pesan = pesan.replace('/', '\n');
                            outputStream.write(ESC_ALIGN_CENTER);
                            outputStream.write(pesan.getBytes());
                            outputStream.write(ESC_CANCEL_BOLD);
                        }
                    } else {
                        // Text that does not start with "SN : " prints whole, centred, under the
                        // same heading.
                        outputStream.write(FEED_LINE);
                        outputStream.write(FEED_LINE);
                        outputStream.write(ESC_ALIGN_CENTER);
                        outputStream.write(("KETERANGAN / SN ").getBytes());
                        outputStream.write(ESC_BOLD);
                        outputStream.write(FEED_LINE);
                        outputStream.write(ESC_ALIGN_CENTER);
                        outputStream.write((getIntent().getStringExtra("keterangan")).getBytes());
                        outputStream.write(ESC_ALIGN_LEFT);
                        outputStream.write(ESC_CANCEL_BOLD);
                    }
                } catch (Exception e) {
                    // Fallback for any failure in the SN section: the unmodified "keterangan"
                    // prints centred and bold.
                    outputStream.write(FEED_LINE);
                    outputStream.write(FEED_LINE);
                    outputStream.write(ESC_ALIGN_CENTER);
                    outputStream.write(("KETERANGAN / SN").getBytes());
                    outputStream.write(FEED_LINE);
                    outputStream.write(ESC_ALIGN_CENTER);
                    outputStream.write(ESC_BOLD);
                    outputStream.write(((getIntent().getStringExtra("keterangan"))).getBytes());
                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_CANCEL_BOLD);
                }
                outputStream.write(FEED_LINE);
                outputStream.write(FEED_LINE);
                outputStream.write(ESC_ALIGN_CENTER);

                // The optional "info" footer prints only when it has more than four characters.
                if (getIntent().getStringExtra("info") != null) {
                    if (getIntent().getStringExtra("info").length() > 4) {
                        outputStream.write((getIntent().getStringExtra("info") + "\n\n").getBytes());
                    }
                }

                // Three trailing newlines push the end of the receipt past the tear bar before
                // alignment returns to left.
                outputStream.write(("Terima Kasih\n\n\n").getBytes());
                outputStream.write(ESC_ALIGN_LEFT);
                if (getIntent().getStringExtra("struk").contains("1")) {
                    edhrg.setVisibility(View.GONE);
                } else {
                    edhrg.setVisibility(View.VISIBLE);
                }
                cetak.setVisibility(View.VISIBLE);
                cetakan.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                // Restores the same visibility state as the success path before the reset prompt
                // is shown.
                edhrg.setVisibility(getIntent().getStringExtra("struk").contains("1") ? View.GONE : View.VISIBLE);
                cetak.setVisibility(View.VISIBLE);
                cetakan.setVisibility(View.VISIBLE);
                resetulang(1, "","GAGAL PRINT DATA, SETTING ULANG ?");
            }
            // Runs after both the success and failure paths, so the overlay shown by buka is
            // always hidden.
            tutup();
        });
    }
    /**
     * Prints the fields of an SN text s by following the template f. f holds segments separated by
     * "~". A segment with no "[" after its first character is literal text to skip in s; otherwise
     * it is a run of literal prefixes and "[LABEL]" placeholders. Each value is the text between
     * its prefix and the next literal, printed as "LABEL : value" with wrapping. Returns 1, or 0
     * if a prefix is missing or parsing throws, and lines already written stay printed.
     */
    private int printFormattedLines(String s, String f) {
        // Returns 1 even for an empty template, in which case nothing is printed.
        data.clear();
        int flag = 1;
        int jumlahs1 = f.length();
        if (jumlahs1 > 0) {
            String patern = f;
            String tempsn = s;
            int flagawal = 2;
            try {
                while (flagawal > 1) {
                    String tgltempo;

                    // Splits off the first "~" segment: patern becomes that segment and tgltempo
                    // keeps the rest. With no "~" left, this is the last segment and flagawal 0
                    // ends the loop after it.
                    int pos = patern.indexOf("~");
                    if (pos < 0) {
                        tgltempo = patern;
                        flagawal = 0;
                    } else {
                        // The end index reduces to patern.length(), so this is everything after
                        // the "~".
                        tgltempo = patern.substring(0 + pos + 1, 0 + patern.length() + pos + 1 - pos - 1);
                        patern = patern.substring(0, 0 + pos);
                    }

                    // Segments of zero or one character are skipped without consuming any text.
                    if (patern.length() > 1) {
                        // A segment with no "[" after its first character is a literal. The text
                        // is cut after its first occurrence, and left as is if the literal is
                        // absent.
                        if (patern.indexOf("[") <= 0) {
                            pos = tempsn.indexOf(patern);
                            int pos1 = pos + patern.length();
                            if (pos >= 0) {
                                tempsn = tempsn.substring(0 + pos1, 0 + tempsn.length() + pos1 - pos1);
                            }
                        } else {
                            // Literals alternate with placeholders. In each pass, test[0] is the
                            // prefix before the first "[", test[2] is that "[LABEL]", and test[1]
                            // is the literal that ends the value, which is the text before the
                            // next "[" or the rest of the pattern. patern advances past only the
                            // first placeholder, so the next pass starts from the terminator.
                            int jumlahs = tempsn.length();
                            String[] test = new String[4];
                            // text that remains after the printed value
                            String sisasn = tempsn;
                            // Example: pattern "ID:[ID PELANGGAN] NM:[NAMA]" with text "ID:123
                            // NM:ABC". Pass 1 has prefix "ID:", label "ID PELANGGAN" and
                            // terminator " NM:", giving value "123". Pass 2 has prefix " NM:",
                            // label "NAMA" and no terminator, giving value "ABC". Pass 2's value
                            // runs to the end, which stops the whole template.
                            for (int k = 0; k < 1; ) {
                                for (int i = 0; i < 2; i++) {
                                    int jumlahp = patern.length();
                                    int pos2 = patern.indexOf("[");
                                    int posP = patern.indexOf("]");
                                    if (pos2 >= 0) {
                                        if (posP >= 0) {
                                            test[i] = patern.substring(0, 0 + pos2);
                                            String judultes = patern.substring(0 + pos2, 0 + pos2 + posP + 1 - pos2);
                                            if (i == 0) {
                                                test[2] = judultes;
                                                patern = patern.substring(posP + 1, jumlahp);
                                            } else test[3] = judultes;
                                        } else {
                                            test[i] = patern.substring(0, 0 + jumlahp);
                                            k = 1;
                                            break;
                                        }
                                    } else {
                                        test[i] = patern.substring(0, 0 + jumlahp);
                                        k = 1;
                                        break;
                                    }
                                }//for
                                // The prefix is searched in tempsn, which each pass resets to the
                                // start of the previous value, so the next prefix is found after
                                // that value.
                                String subs = test[0];
                                String cari1 = test[1];
                                String cari = test[2];
                                if (tempsn.indexOf(subs) < 0) {
                                    return 0;
                                }
                                // An unmatched prefix returns 0 at the check above; here the text
                                // is cut just past the prefix.
                                pos = tempsn.indexOf(subs) + subs.length();
                                int data = tempsn.length();
                                if (data >= pos) {
                                    tempsn = tempsn.substring(0 + pos, 0 + data + pos - pos);
                                }
                                // Without a terminator the value runs to the end of the text. A
                                // terminator that is absent gives index -1, which makes the
                                // substring below throw, and parsing then returns 0.
                                if (cari1 != "" && cari1 != null && cari1.length() > 0) {
                                    pos = tempsn.indexOf(cari1);
                                } else {
                                    pos = tempsn.length();
                                }
                                cari = cari.replace("[", "");
                                cari = cari.replace("]", "");

                                //hasil tempat data yang dicari

                                String hasil = tempsn.substring(0, 0 + pos);
                                // Values of up to seven characters that are all digits after
                                // trimming are money-formatted, unless the label mentions ID
                                // PELANGGAN or PERIODE; if the formatter throws, the raw value is
                                // kept. An empty value also passes the digit check.
                                if (hasil.length() <= 7 && !(cari.toUpperCase().contains("ID PELANGGAN")) && !(cari.toUpperCase().contains("PERIODE")) && hasil.trim().matches("^[0-9]*$")) {
                                    try {
                                        hasil = formatter.getMoneyformat(hasil);
                                    } catch (Exception ignored) {
                                    }
                                }

                                // Long values wrap at 18 characters with the same indentation as
                                // the destination rows.
                                if (hasil.length() > 18) {
                                    int sisa = hasil.length() / 18;
                                    String d_string = hasil;

                                    for (int i = 0; i < sisa; i++) {
                                        String data1 = "";
                                        if (i == 0) {
                                            data1 = kiri(cari, 12, 0) + ": " + d_string.substring(0, 18);
                                        } else {
                                            data1 = kiri(" ", 12, 0) + "  " + d_string.substring(0, 18).replaceAll("\\s+", "");
                                        }
                                        outputStream.write(data1.getBytes());
                                        outputStream.write(FEED_LINE);
                                        d_string = d_string.substring(18);
                                    }

                                    if (d_string.length() > 0) {
                                        String data1 = kiri(" ", 12, 0) + "  " + d_string.replaceAll("\\s+", "");
                                        outputStream.write(data1.getBytes());
                                        outputStream.write(FEED_LINE);
                                    }
                                } else {
                                    outputStream.write((kiri(cari, 12, 0) + ": " + hasil + "").getBytes());
                                    outputStream.write(FEED_LINE);

                                }

                                // sisasn skips only the first character of the terminator. In the
                                // example, "123 NM:ABC" becomes "NM:ABC" for the next "~" segment.
                                // A value that reached the end of the text ends all remaining
                                // segments.
                                if (pos != tempsn.length()) {
                                    if (cari1 != "") {
                                        sisasn = tempsn.substring(pos + 1, tempsn.length());
                                    }
                                } else {
                                    flagawal = 0;
                                    break;
                                }
                            }
                            // The next "~" segment resumes from sisasn, which is the segment's
                            // starting text if no terminator was passed.
                            tempsn = sisasn;
                        }
                    }
                    patern = tgltempo;
                }
            } catch (Exception e) {
                return 0;
            }
        }
        // flag is never changed, so success always returns 1.
        return flag;

    } //->  END printFormattedLines
    // ------------------------------- BLUETOOTH function -----------------------
    private void printer() {
        // With koneksi 0 the device is looked up and connected, and printing follows the
        // connection. With 1, the already open stream is reused directly.
        if (koneksi == 0) {
            FindBluetoothDevice();
        } else {
            printData();
        }
    }

    // finds the paired device whose name matches the saved printer
    void FindBluetoothDevice() {

        // Same enable prompt as listsho, but with request code 0; onActivityResult treats any
        // successful non-2109 code the same way.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {

            tutup();
            koneksi = 0;
            Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableAdapter, 0);
        } else {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {

                for (BluetoothDevice iterator : pairedDevices) {
                    // Matching is by exact device name against the saved printer; the first match
                    // is kept and koneksi is set to 1.
                    if (iterator.getName().equals(prefs.getPrinter())) {
                        bluetoothDevice = iterator;
                        koneksi = 1;

                        break;
                    }
                }
            }

            // No bonded device carries the saved name, so the user is told the printer is not
            // connected and the saved name stays as it is.
            if (koneksi == 0) {
                runOnUiThread(() -> {
                    tutup();
                    pluginHelper.setDialog(Detail_history.this, " PRINTER TIDAK TERKONEKSI ");
                    koneksi = 0;
                });
            } else {
                openBluetoothPrinter();

            }

        }
    }

    /**
     * A socket connect blocks, so it runs on its own thread. It is started from the UI thread, and
     * printing is posted back there once the streams exist.
     */
    void openBluetoothPrinter() {
        runOnUiThread(() -> {

            new Thread(){
                @Override
                public void run() {
                    try {
                        String uuidString = "00001101-0000-1000-8000-00805f9b34fb";
                        UUID uuid = UUID.fromString(uuidString);
                        // Closes any earlier socket before opening a new one, so repeated prints
                        // do not keep stale connections open.
                        if (bluetoothSocket != null) {
                            try {
                                bluetoothSocket.close();
                            } catch (Exception ignored) {
                            }
                        }
                        // Opens an RFCOMM socket to the service record with the UUID above on the
                        // matched device; connect blocks until it succeeds or throws.
                        bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                        bluetoothSocket.connect();
                        outputStream = bluetoothSocket.getOutputStream();
                        inputStream = bluetoothSocket.getInputStream();
                        runOnUiThread(() -> {
                            beginListenData();
                            printData();
                        });
                    } catch (Exception ex) {
                        // On a failed connect, koneksi goes back to 0 so the next print retries
                        // the lookup, and the reset prompt offers to pick a printer again.
                        tutup();
                        koneksi = 0;
                        resetulang(1, "","PRINTER TIDAK TERKONEKSI, SETTING ULANG ?");
                    }

                }
            }.start();
        });
    }

    /**
     * Starts a background reader that splits incoming printer bytes into lines at each newline. It
     * ends when stopWorker is set, the thread is interrupted or a read throws.
     */
    void beginListenData() {
        try {
            // Byte 10 is the newline that ends a line.
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            thread = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                    try {

                        // available() is polled so the loop does not block on read when the
                        // printer sends nothing.
                        int byteAvailable = inputStream.available();
                        if (byteAvailable > 0) {

                            byte[] packetByte = new byte[byteAvailable];
                            inputStream.read(packetByte);

                            for (int i = 0; i < byteAvailable; i++) {

                                byte b = packetByte[i];
                                if (b == delimiter) {

                                    // Copies the bytes gathered before the newline; the newline
                                    // itself is not stored.
                                    byte[] encodedByte = new byte[readBufferPosition];
                                    System.arraycopy(
                                            readBuffer, 0,
                                            encodedByte, 0,
                                            encodedByte.length
                                    );

                                    final String data = new String(encodedByte, "US-ASCII");
                                    readBufferPosition = 0;

                                } else {
                                    readBuffer[readBufferPosition++] = b;
                                }
                            }
                        }

                    } catch (Exception ex) {
                        // Any read failure, such as the stream closing in disconnectBT, stops the
                        // loop.
                        stopWorker = true;
                    }

                }
            });

            thread.start();
        } catch (Exception ex) {

        }

    }

    /**
     * Clearing the static reference and closing Bluetooth happen before super.onDestroy; a
     * disconnect failure is only logged.
     */
    @Override
    protected void onDestroy() {
        // Compares identity, so only this instance clears the shared reference.
        if (vI == this) {
            vI = null;
        }
        try {
            disconnectBT();
        } catch (Exception er) {
            er.printStackTrace();

        }

        super.onDestroy();
    }

    /**
     * When koneksi is 1, both streams and the socket close and koneksi resets. Otherwise only a
     * socket that exists is closed. stopWorker then ends the listener thread.
     */
    void disconnectBT() {

        try {
            if (koneksi == 1) {
                outputStream.close();
                inputStream.close();
                bluetoothSocket.close();
                koneksi = 0;
            } else if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }

            stopWorker = true;


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
//--------------BLUETOOTH FUNGTION---------------------

    private void copyText() {

        // lbl_copy copies only the destination; copysn copies the destination and the "keterangan"
        // text, separated by a newline.
        TextView cetak = findViewById(R.id.lbl_copy);
        TextView cetakan = findViewById(R.id.copysn);
        cetak.setOnClickListener(v -> {
            String gi = et_pesan.getText().toString();
            ClipboardManager clipboard = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );
            ClipData clip = ClipData.newPlainText("", gi);

            clipboard.setPrimaryClip( clip );
            Toast.makeText( getApplicationContext(), "TEXT TUJUAN DISALIN", Toast.LENGTH_SHORT ).show();
        });

        TextView tvKet = findViewById(R.id.keterangan);
        cetakan.setOnClickListener(v -> {
            // Both values are read when tapped, so an edited view is copied as currently shown.
            String gi =et_pesan.getText().toString()+"\n"+ tvKet.getText();
            ClipboardManager clipboard = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );
            ClipData clip = ClipData.newPlainText("", gi);

            clipboard.setPrimaryClip( clip );
            Toast.makeText( getApplicationContext(), "SN DISALIN", Toast.LENGTH_SHORT ).show();
        });

    }

    /**
     * Requests storage or media permissions by SDK level; API 30 and anything below 23 go through
     * ActivityCompat. Sharing goes ahead when the permissions asked for that level are granted (0
     * is PERMISSION_GRANTED): above API 30 the media or read permission, else both WRITE and READ
     * external storage; otherwise they are requested again.
     */
    private void showBottomSheetDialog() {
        runOnUiThread(()->{
            // The request returns at once, so the check below sees the permission state from
            // before the user answers; on a first tap, sharing waits for another tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);
            }

            // Above API 30 either READ_MEDIA_IMAGES or READ_EXTERNAL_STORAGE is enough; at or
            // below it, both WRITE and READ external storage must be granted.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) == 0 || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == 0 : ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0 && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == 0) {
                TextView cetak = findViewById(R.id.lbl_copy);
                TextView cetakan = findViewById(R.id.copysn);
                try {
                    edhrg.setVisibility(View.GONE);
                    cetak.setVisibility(View.GONE);
                    cetakan.setVisibility(View.GONE);
                    // Captures the "cetaknya" layout, which is a different container from the
                    // RelativeLayout that printData prints.
                    LinearLayout cetak2 = findViewById(R.id.cetaknya);
                    Bitmap bitmap = getBitmapFromView(cetak2);
                    ByteArrayOutputStream s = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, s);
                    // Saves the bitmap to the shared image store under "mitra" plus a
                    // yyyyMMddHHmmss stamp, and shares the returned content URI through a chooser.
                    String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "mitra" + formatter.getToday("yyyyMMddHHmmss"), null);
                    Uri uri = Uri.parse(path);
                    Intent shareintent = new Intent(Intent.ACTION_SEND);
                    shareintent.setType("image/*");
                    shareintent.putExtra(Intent.EXTRA_TEXT, "Detail");
                    shareintent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(shareintent, "Share With..."));
                    // Restores the views hidden for the capture, using the same "struk" rule as
                    // onCreate.
                    if (getIntent().getStringExtra("struk").contains("1")) {
                        edhrg.setVisibility(View.GONE);
                    } else {
                        edhrg.setVisibility(View.VISIBLE);
                    }
                    cetak.setVisibility(View.VISIBLE);
                    cetakan.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    edhrg.setVisibility(getIntent().getStringExtra("struk").contains("1") ? View.GONE : View.VISIBLE);
                    cetak.setVisibility(View.VISIBLE);
                    cetakan.setVisibility(View.VISIBLE);
                    pluginHelper.setDialog(Detail_history.this, "GAGAL SHARE");
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }

        });

    }

    /**
     * Shows a yes/no prompt and waits on a background thread for pluginHelper's dialog value. "1"
     * reopens the printer picker, "2" or "c" ends the wait, and any other value is polled again
     * after each setDelay(1).
     */
    private void resetulang(Integer sec, String act, String msg) {
        new Thread() {
            @Override
            public void run() {

                timeout = 0;
                // The value is reset to "-" before the dialog opens, so an answer left from an
                // earlier dialog is not taken as this one's.
                pluginHelper.setValueDialog("-");

                runOnUiThread(() -> {
                    pluginHelper.setYesNoDialog(Detail_history.this, msg, "YA", "TIDAK", true);
                });


                boolean flag = true;
                while (flag) {
                    pluginHelper.setDelay(1);
                    switch (pluginHelper.getValueDialog()) {

                        case "1":
                            flag = false;
                            runOnUiThread(() -> listsho());
                            break;
                        case "2":
                            flag = false;
                            break;
                        case "c":
                            return;
                        default:
                            break;
                    }
                }
            }
        }.start();
    }
    /**
     * Draws the view's background, or plain white if it has none, and then the view itself into an
     * ARGB bitmap of the view's current size.
     */
    private Bitmap getBitmapFromView(View view) {

        // A view that has not been laid out has zero width or height, and createBitmap then
        // throws; the callers' catch blocks handle that.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }
    /**
     * Each form field is AES-encrypted with AESUtils. If one encryption throws, the fields added
     * before it are still sent. One request queue is shared by all calls.
     */
    public void volleyPost(String url,String harga,String trx_id) {
        JSONObject jsonObject = new JSONObject();
        RequestQueue queue = plugin.getRequestQueue(this);

        // Both the success and error listeners only print to standard output, so the screen does
        // not change based on the server reply.
        StringRequest postRequest =  new StringRequest(Request.Method.POST, url,
                System.out::println,
                System.out::println
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // the POST parameters:

                try {
                    // Dashes are removed from the device identifier before encryption.
                    params.put("imei", AESUtils.encrypt(pluginHelper.getImei(Detail_history.this).replace("-", "")));
                    params.put("kode", AESUtils.encrypt(prefs.getKode()));
                    params.put("nohp", AESUtils.encrypt(prefs.getNomorhp()));
                    params.put("trx_id",AESUtils.encrypt(trx_id));
                    params.put("harga",AESUtils.encrypt(harga));
                } catch (Exception  e) {
                    e.printStackTrace();
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                // The parameters are sent as a URL-encoded form body.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        queue.add(postRequest);
    }

    /**
     * Asks for a new selling price, accepts it only if it is higher than the "hpp" purchase price,
     * then updates the screen and posts the change to the server.
     */
    public void js() {

        new Thread() {
            @Override
            public void run() {
                // Clears any earlier answer so the wait loop below blocks until this dialog sets a
                // value.
                pluginHelper.setValueDialog("-");

                runOnUiThread(() -> {
                    pluginHelper.setInputDialog2(Detail_history.this, "Edit Harga Jual", "OK", false, true);
                });


                // Polls every setDelay(1) step until the dialog stores something other than "-".
                while (pluginHelper.getValueDialog().equals("-")) {
                    pluginHelper.setDelay(1);
                }

                // An empty answer skips the update entirely.
                if (!pluginHelper.getValueDialog().equals("")) {
                    runOnUiThread(() -> {
                        // Answers containing "-0-" are also ignored without any message.
                        if (pluginHelper.getValueDialog().length() > 0 && !pluginHelper.getValueDialog().contains("-0-")) {
                            try {
                            // "hpp" is normalised by removing "RP", dots, commas and spaces, so
                            // "Rp 15.000" becomes 15000.
                            String raw = getIntent().getStringExtra("hpp").toUpperCase();
                            raw = raw.replace("RP", "");
                            raw = raw.replace(".", "");
                            raw = raw.replace(",", "");
                            raw = raw.replace(" ", "");
                            Integer hppjual = Integer.parseInt(raw);
                            int hargadiedit = Integer.parseInt(pluginHelper.getValueDialog());
                            // The new price must be strictly greater: with hpp 15000, an entry of
                            // 15000 is rejected and 15001 is accepted.
                            if (hargadiedit > hppjual) {
                                harga.setText("Rp " + formatter.getMoneyformat(pluginHelper.getValueDialog()));
                                // Posts the raw entered digits and the "trx_id" extra to the base
                                // URL plus "updatehargajual"; the harga view already holds the new
                                // price, which printData reads.
                                volleyPost(prefs.getBaseUrl() + "updatehargajual", pluginHelper.getValueDialog(), getIntent().getStringExtra("trx_id"));

                            } else {
                                tampil();
                            }
                            } catch (NumberFormatException | NullPointerException e) {
                                // Non-numeric input, or a missing or non-numeric hpp, shows the
                                // same warning as a price that is too low.
                                tampil();
                            }

                        }
                    });
                }

            }
        }.start();
    }


    /**
     * Warns on the UI thread that the selling price must exceed the buying price; it can be called
     * from any thread.
     */
    private void tampil() {
        runOnUiThread(()->{
            pluginHelper.setDialog(Detail_history.this, " HARGA JUAL HARUS LEBIH BESAR DARI HARGA BELI");
        });
    }
}
