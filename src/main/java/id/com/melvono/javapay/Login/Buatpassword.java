/*
 * Lets the user set a new password and saves it to the server before handing over to the PIN entry
 * screen. Text watchers keep the save button disabled until both fields hold at least five
 * characters. A click checks that the two entries match and calls ubahpassword. ubahpassword shows
 * the loading overlay through buka and sends the encrypted update on a worker thread. On success
 * it blocks that thread until the confirmation dialog is answered, then opens Inputpin and
 * finishes. buka and tutup post their view changes to the UI thread so the worker can call them.
 * Leaving with back needs two presses within two seconds.
 */
package id.com.melvono.javapay.Login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;

import java.util.Date;

import library.AESUtils;
import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

public class Buatpassword extends AppCompatActivity {
    private String nama;
    private EditText etNomorhp, etPin, etIdagen, txtpass, txtpass2;
    private format formatter;
    private String asig;
    private Sharedpref sharedPref;
    private MyXMPP xmpp;
    private int timeout = 0;
    private String nomorhp, idagen;
    private String passwordBaru, passwordBaru2;
    private plugin plugin;
    private String token;
    private Button bLogin, bubah;
    private boolean statPass;
    private boolean statPin;
    private String[] data;
    private String getUrl, username, password, imei, operator;
    private String recMsg, tipe;
    private tbSetting settings;
    private String pin;
    private String versi;
    private String v;
    /**
     * Time in milliseconds of the last back press that showed the hint; starting at 0 makes the
     * first press always show it.
     */
    private long backPressedTime = 0;
    /**
     * Static reference to the running instance, assigned in onCreate.
     */
    public static Activity vI;
    private int visibilityState = 0;
    private int visibilityState2 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buatpassword);
        plugin = new plugin();
        formatter = new format();
        vI = this;

        tipe = plugin.getPhonemodel();
        imei = plugin.getImei(this);
        operator = plugin.getOperator(this);
        sharedPref = new Sharedpref(this);

        ImageButton btn_back = findViewById(R.id.btn_back);
        bubah = findViewById(R.id.bubah);
        txtpass = (EditText) findViewById(R.id.et_pass);
        txtpass2 = (EditText) findViewById(R.id.et_upass2);

        TextView textView = (TextView) findViewById(R.id.page_title);
        textView.setText("BUAT PASSWORD");

        btn_back.setOnClickListener(view -> finish());

        AppSignatureHashHelper appSignatureHashHelper = new AppSignatureHashHelper(this);
        // Takes the first signature hash and turns each '+' into "$!", the same as the PIN screen
        // does.
        asig = appSignatureHashHelper.getAppSignatures().get(0);
        asig = asig.replace("+", "$!");
        // Permits all operations on the calling (main) thread, so StrictMode does not flag disk or
        // network work done there.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        addListenerButton();
        addListenerEdittext();
        // Starts disabled; the text watchers enable it once both fields are long enough.
        bubah.setEnabled(false);

        // Tapping the right-hand icon toggles showing and hiding the password
        txtpass.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (txtpass.getCompoundDrawables()[2] != null) {
                    // The view width minus the right icon's width marks the icon area: with a
                    // 500-pixel field and a 40-pixel icon, only a release at x ≥ 460 toggles.
                    // Returning false lets the field still handle the tap.
                    if (event.getX() >= (txtpass.getRight() - txtpass.getLeft() - txtpass.getCompoundDrawables()[2].getBounds().width())) {
                        // State 0 means masked and 1 means shown; the icon and the transformation
                        // change together.
                        if (visibilityState == 0) {
                            visibilityState = 1;
                            Drawable d = getResources().getDrawable(R.drawable.ic_melek);
                            txtpass.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                            txtpass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            visibilityState = 0;
                            Drawable d = getResources().getDrawable(R.drawable.ic_merem);
                            txtpass.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                            txtpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        // Puts the cursor back at the end of the text after the display changes.
                        txtpass.setSelection(txtpass.getText().length());
                    }
                }
            }
            return false;
        });
        // Same toggle for the confirmation field, with its own visibilityState2.
        txtpass2.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (txtpass2.getCompoundDrawables()[2] != null) {
                    if (event.getX() >= (txtpass2.getRight() - txtpass2.getLeft() - txtpass2.getCompoundDrawables()[2].getBounds().width())) {
                        if (visibilityState2 == 0) {
                            visibilityState2 = 1;
                            Drawable d = getResources().getDrawable(R.drawable.ic_melek);
                            txtpass2.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                            txtpass2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            visibilityState2 = 0;
                            Drawable d = getResources().getDrawable(R.drawable.ic_merem);
                            txtpass2.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                            txtpass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        txtpass2.setSelection(txtpass2.getText().length());
                    }
                }
            }
            return false;
        });
    }

    @Override
    public void onBackPressed() {
        // Toast.LENGTH_LONG is 1, but setDuration below replaces it with LENGTH_SHORT before the
        // toast is shown.
        int toastMessageType = 1;

        long t = System.currentTimeMillis();
        // First press at t=10000 with backPressedTime 0 shows the hint and stores 10000. A press
        // at 11500 (gap 1500 ≤ 2000) closes the screen, while a press at 12500 shows the hint
        // again. A gap of exactly 2000 also closes.
        if (t - backPressedTime > 2000) {    // 2 secs
            backPressedTime = t;
            Toast toast = Toast.makeText(Buatpassword.this, " Tekan sekali lagi untuk kembali", toastMessageType);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            super.onBackPressed();
        }

    }

    private void cekvalidasi() {
        // Strictly longer than 4: five characters in each field enables the button, and four in
        // either disables it.
        if ((txtpass.getText().length() > 4) && (txtpass2.getText().length() > 4)) {
            bubah.setEnabled(true);
        } else {
            bubah.setEnabled(false);
        }
    }

    private void addListenerEdittext() {
        txtpass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Under four characters disables the button directly. At exactly four, cekvalidasi
                // still disables it, so in effect the button is on only when both fields have five
                // or more characters.
                int length = s.length();
                if (length >= 4) {
                    cekvalidasi();
                } else {
                    bubah.setEnabled(false);
                }
            }

        });
        txtpass2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Mirrors the first field's watcher, so editing either field re-evaluates both
                // lengths.
                int length = s.length();
                if (length >= 4) {
                    cekvalidasi();
                } else {
                    bubah.setEnabled(false);
                }
            }

        });
    }

    /**
     * Shows the loading overlay and disables the button while the request runs; posting to the UI
     * thread lets the worker thread call it.
     */
    private void buka() {
        runOnUiThread(() -> {
            final LinearLayout loading = findViewById(R.id.llProgressBar);
            loading.setVisibility(View.VISIBLE);
            bubah.setEnabled(false);
        });
    }

    /**
     * Hides the overlay and re-enables the button without re-checking the field lengths.
     */
    private void tutup() {
        runOnUiThread(() -> {
            final LinearLayout loading = findViewById(R.id.llProgressBar);
            loading.setVisibility(View.GONE);
            bubah.setEnabled(true);
        });
    }

    private void addListenerButton() {
        // Looks up the same view already stored in onCreate before attaching the click handler.
        bubah = (Button) findViewById(R.id.bubah);
        bubah.setOnClickListener(v -> {
            // Same view ID as txtpass, so the password sent is the first field's text once both
            // fields match.
            EditText etPasswordBaru = (EditText) findViewById(R.id.et_pass);
            if (txtpass.getText().toString().equals(txtpass2.getText().toString())) {
                ubahpassword(etPasswordBaru.getText().toString());
            } else {
                runOnUiThread(() -> plugin.setDialog(Buatpassword.this, "Password baru dan ulangi password tidak sama"));
            }
        });
    }

    /*
	Fungsi ini melakukan perubahan password berdasarkan parameter password baru yang diberikan
	 */
    private void ubahpassword(final String password) {
        // The overlay goes up on the UI thread before the worker starts, and every exit path of
        // the worker calls tutup.
        buka();
        final Date d = new Date();
        Thread t = new Thread() {
            public void run() {
                try {
                    // kode, nope, otp, the new password and imei are encrypted, while id is sent
                    // as it came in the intent.
                    String url = sharedPref.getBaseUrl() + "updpass?kode=" + AESUtils.encrypt(getIntent().getStringExtra("kode")) + "&nohp=" + AESUtils.encrypt(getIntent().getStringExtra("nope")) + "&otp=" + AESUtils.encrypt(getIntent().getStringExtra("otp")) + "&id=" + getIntent().getStringExtra("id") + "&p=" + AESUtils.encrypt(password) + "&imei=" + AESUtils.encrypt(plugin.getImei(Buatpassword.this));
                    url = url.trim().replace("\n", "");
                    getUrl = plugin.getURL(url);
                    // Same reply check as the PIN screen: only text starting with "{", longer than
                    // one character, not "xxx" and without "css" is parsed as JSON.
                    if (getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 || !getUrl.startsWith("{")) {
                        runOnUiThread(() -> {
                            tutup();
                            plugin.setDialog(Buatpassword.this, "Oups....Gagal koneksi ke server");
                        });
                    } else {
                        plugin.setDecode_json(getUrl);
                        // Hides the overlay before the reply is examined, so a rejected reply
                        // leaves the button usable for another try.
                        tutup();
                        try {
                            // Resets the shared dialog value to "-" before the success dialog is
                            // shown; the loop below treats "-" as not yet answered.
                            plugin.setValueDialog("-");
                            // Success needs the status text to contain "1" and the trimmed,
                            // upper-cased keterangan to contain "OK". For example, status "1" with
                            // keterangan " ok " passes, while status "0" shows keterangan in a
                            // dialog.
                            if (plugin.getDecode_json("status").contains("1") && plugin.getDecode_json("keterangan").trim().toUpperCase().contains("OK")) {
                                runOnUiThread(() -> plugin.setDialog(Buatpassword.this, "Password anda berhasil di ubah, simpan baik-baik passwordnya ya.. :) "));

                                // Wait until the dialog has been answered
                                while (plugin.getValueDialog().equals("-")) {
                                    // Polls on the worker thread, so the UI stays responsive while
                                    // the user reads the dialog.
                                    plugin.setDelay(1);
                                }

                                // Passes kode, id, the phone number, the new password, an empty
                                // pin and status on to the PIN screen. finish then takes this
                                // screen off the back stack.
                                Intent okeregis = new Intent(Buatpassword.this, Inputpin.class);
                                okeregis.putExtra("kode", getIntent().getStringExtra("kode"));
                                okeregis.putExtra("id", getIntent().getStringExtra("id"));
                                okeregis.putExtra("nope", getIntent().getStringExtra("nope"));
                                okeregis.putExtra("pass", password);
                                okeregis.putExtra("pin", "");
                                okeregis.putExtra("status", getIntent().getStringExtra("status"));
                                startActivity(okeregis);
                                finish();

                            } else {
                                runOnUiThread(() -> plugin.setDialog(Buatpassword.this, plugin.getDecode_json("keterangan")));
                            }
                        } catch (Exception e) {
                            // Shown when reading the reply or waiting on the dialog throws.
                            runOnUiThread(() -> plugin.setDialog(Buatpassword.this, "Gagal Save Password"));
                        }
                    }
                } catch (Exception ex) {
                    // Covers failures while building the URL or fetching; hides the overlay before
                    // the error dialog appears.
                    runOnUiThread(() -> {
                        tutup();
                        plugin.setDialog(Buatpassword.this, "Oups....Gagal koneksi ke server");
                    });
                }
            }
        };
        t.start();
    }
}
