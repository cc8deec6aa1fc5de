/*
 * Shows a payment code for a purchase, either a QR code or an Alfagroup Code 128 barcode, chosen
 * by the "jenis" intent extra. When the network is available, onCreate picks the layout and fills
 * in the price, product name and destination from the extras. It then encrypts the device and
 * account fields and hands them to volleyPost for one of two endpoints. The response string
 * becomes a bitmap through generateQRCode, and buka and tutup show and hide the progress overlay
 * around the request. The static currentActivity points at the live instance from onCreate until
 * that instance is destroyed.
 */
package id.com.melvono.javapay.pulsa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import database.tbHistory;

import id.com.melvono.javapay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

import library.AESUtils;
import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

public class Inject extends AppCompatActivity {
    private WebView webView;
    private Spinner sBank;
    private ImageView hasil;
    private TextView tvreplay;

    private EditText etNohp;
    private EditText et_saldofix;
    private EditText et_charge;
    private EditText et_keterangan;

    private Button bPesan;
    private MyXMPP ym;
    private Sharedpref sharedPrefs;
    private plugin helper;
    private String msg, tiket;
    private format formatter;
    private tbHistory historyDb;

    private ProgressBar prog;
    private Button b_pesan;
    private ArrayList alRecFrom;

    private int timeout = 0,jns=1;
    private CountDownTimer Count;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
     * older screen being destroyed does not clear a newer one that has replaced it.
     */
    public static Activity currentActivity = null;

    MultiFormatWriter multi = new MultiFormatWriter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;

        formatter = new format();
        helper = new plugin();
        historyDb = new tbHistory(this);
        sharedPrefs = new Sharedpref(this);
        sharedPrefs.setActive_time(formatter.getNown());

        if (helper.isNetworkAvailable(this)) {
            // "jenis" is read separately here, in volleyPost and in generateQRCode. Any value
            // other than "QRIS", null included, takes the Alfagroup layout, endpoint and barcode
            // path.
            if (Objects.equals(getIntent().getStringExtra("jenis"), "QRIS")) {
                setContentView(R.layout.activity_inject);
                TextView textView = findViewById(R.id.page_title);
                textView.setText("SCAN QRCODE");
            } else {
                setContentView(R.layout.activity_injectalfa);
                TextView textView = findViewById(R.id.page_title);
                textView.setText("BAYAR DI ALFAGROUP");
                TextView desc3 = findViewById(R.id.desc3);
                // String.replace changes every literal "Rp." occurrence, so "Rp.10.000" becomes
                // "Rp 10.000".
                desc3.setText("Tunjukkan kode pembayaran ke kasir dan lakukan pembayaran sebesar " + getIntent().getStringExtra("harga").replace("Rp.","Rp "));
            }

            ImageView btn_back = findViewById(R.id.btn_back);
            btn_back.setOnClickListener(view -> finish());

            TextView textView3 = findViewById(R.id.keterangan);
            textView3.setText(sharedPrefs.getNama().toUpperCase());

            // If any step in the try throws, such as requireNonNull on a missing nominal, tujuan
            // or kode_produk extra, the trace is printed and no request is sent, so no code is
            // drawn.
            Map<String, String> params = new HashMap<>();
            try {
                TextView textView = findViewById(R.id.total);
                textView.setText(getIntent().getStringExtra("harga").replace("Rp.","Rp "));
                TextView textView2 = findViewById(R.id.total2);
                textView2.setText(getIntent().getStringExtra("nama"));
                TextView textView1 = findViewById(R.id.tujuan);
                textView1.setText(getIntent().getStringExtra("tujuan"));

                // Dashes are stripped before encryption, so an IMEI of "35-12-34" is sent as the
                // encryption of "351234".
                params.put("imei", AESUtils.encrypt(helper.getImei(this).replace("-", "")));
                params.put("kode", AESUtils.encrypt(sharedPrefs.getKode()));
                params.put("nohp", AESUtils.encrypt(sharedPrefs.getNomorhp()));
                params.put("nom", AESUtils.encrypt(Objects.requireNonNull(getIntent().getStringExtra("nominal"))));
                params.put("tujuan", AESUtils.encrypt(Objects.requireNonNull(getIntent().getStringExtra("tujuan"))));
                params.put("kode_produk", AESUtils.encrypt(Objects.requireNonNull(getIntent().getStringExtra("kode_produk"))));

                if (Objects.equals(getIntent().getStringExtra("jenis"), "QRIS")) {
                    volleyPost("https://api.example/android/qrisbayarinject",params );
                } else {
                    volleyPost("https://api.example/android/qrisbayarinjectalfa",params );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setContentView(R.layout.konesigagal);
        }
    }

    @Override
    protected void onDestroy() {
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Wraps the change in runOnUiThread, so buka and tutup can be called from Volley callbacks or
     * any other thread.
     */
    private void buka() {
        runOnUiThread(() -> {
            LinearLayout llProgressBar = findViewById(R.id.llProgressBar);
            llProgressBar.setVisibility(View.VISIBLE); // Show progress bar
        });
    }

    private void tutup() {
        runOnUiThread(() -> {
            LinearLayout llProgressBar = findViewById(R.id.llProgressBar);
            llProgressBar.setVisibility(View.GONE); // Hide progress bar
        });
    }

    /**
     * Shows the overlay and queues a form-encoded POST on the shared queue from plugin. A success
     * draws the response as a code. An error only hides the overlay, leaving the image empty.
     */
    public void volleyPost(String Url, Map<String, String> param) {
        buka();

        RequestQueue reqData = plugin.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, Url,
                response -> runOnUiThread(() -> {
                    ImageView imageView = findViewById(R.id.gbr);

                    if (Objects.equals(getIntent().getStringExtra("jenis"), "QRIS")) {
                        imageView.setImageBitmap(generateQRCode(response, 500, 500));
                    } else {
                        // The Alfagroup barcode is 500 by 145. The raw response text also replaces
                        // the upper-cased user name that onCreate put in keterangan, so the
                        // cashier can read the code.
                        imageView.setImageBitmap(generateQRCode(response, 500, 145));

                        TextView textView3 = findViewById(R.id.keterangan);
                        textView3.setText(response);
                    }

                    tutup();
                })
                , error -> runOnUiThread(this::tutup)) {


            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body, matching the content type below.
                return param;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        reqData.add(postRequest);
    }


    /**
     * Encodes value with a UTF-8 hint and copies the BitMatrix into a row-major ARGB array, black
     * for set modules and white otherwise. Returns null on WriterException, which clears the
     * ImageView when passed to setImageBitmap.
     */
    private Bitmap generateQRCode(String value, int width, int height) {
        try {
            BitMatrix bitMatrix;
            Bitmap bitmap;
            Hashtable hintMap = new Hashtable();
            hintMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Sized width × width. For the 500 × 500 QR code that is exact. For the 500 × 145
            // barcode only the first 145 rows, or 72,500 entries, are filled and later read.
            int[] pixels = new int[width * width];

            if (Objects.equals(getIntent().getStringExtra("jenis"), "QRIS")) {
                bitMatrix = new QRCodeWriter().encode(value,
                        BarcodeFormat.QR_CODE, width, height, hintMap);


                for (int y = 0; y < width; y++) {
                    // Row stride is width, so module (3, 2) lands at index 2 × 500 + 3 = 1003.
                    int offset = y * width;
                    for (int x = 0; x < width; x++) {
                        pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
            } else {
                bitMatrix = new Code128Writer().encode(value, BarcodeFormat.CODE_128, width, height, hintMap);

                for (int y = 0; y < height; y++) {
                    int offset = y * width;
                    for (int x = 0; x < width; x++) {
                        pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Stride width and height rows match the fill loops, so the unused tail of the array
            // is never read.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }

}
