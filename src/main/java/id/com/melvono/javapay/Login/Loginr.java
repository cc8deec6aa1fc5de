/*
 * Phone-number entry screen that starts sign-in: it saves the server base URLs, stores the Play
 * install referrer, and enables the login button only once the number is long enough. On click it
 * checks the number's prefix, then a worker thread sends the AES-encrypted number and device IMEI
 * to the server. It routes on the JSON "status": "0" opens Inputpin, "1" opens Inputpassword, "3"
 * and "5" show dialogs, and any other value offers registration through eksekusi. The static vI
 * lets LupaPin finish this screen later.
 */
package id.com.melvono.javapay.Login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Setting.Syarats;

import library.AESUtils;
import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

public class Loginr extends AppCompatActivity {
    private Sharedpref prefs;
    private Button bLogin;
    private EditText etNomorhp, etIdagen, etPin;
    /**
     * The click handler sets nomorhp before its worker thread starts; that thread and eksekusi
     * read it later and pass it on as the "nope" extra.
     */
    private String username, password, passwordBaru, passwordBaru2, nama, tiket, tipe, operator,asig;
    private String versi, imei, stringValue, idagen, recMsg, getUrl, data[], pin, refrer = "", token,nomorhp;
    private int timeout;
    private format formatter;
    private plugin pluginHelper;
    private boolean statPass, statPin;
    private TextView txtreferal;
    private tbSetting settings;
    private AsyncTask<Void, Void, Boolean> connectionThread;
    private MyXMPP xmppClient;
    /**
     * Set in onCreate to the current instance; LupaPin calls finish() on it when it hands off to
     * Validasi, so this screen closes as well.
     */
    public static Activity vI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginr);

        // Device model, IMEI and operator are read once here and kept for the lifetime of the
        // screen; only imei is sent by this class.
        pluginHelper = new plugin();
        formatter = new format();
        vI=this;
        tipe = pluginHelper.getPhonemodel();
        imei = pluginHelper.getImei(this);
        operator = pluginHelper.getOperator(this);

        prefs = new Sharedpref(this);
        // Both base URLs are written and committed before any request can run, because the click
        // handler builds its URL from getBaseUrl().
        prefs.setBaseUrl("https://app-server.example/android/");
        prefs.setBaseJPM("https://app-server.example/jpm/");
        prefs.setCommit();

        etNomorhp = findViewById(R.id.et_nomorhp);
        etNomorhp.requestFocus();

        // addListenerButton looks up bLogin itself, so the button is wired before it is fetched
        // again below and disabled; it stays disabled until the text watcher sees more than 8
        // characters.
        addListenerButton();

        bLogin =  findViewById(R.id.b_cari);
        bLogin.setEnabled(false);

        TextView syarat = findViewById(R.id.syarat);
        syarat.setOnClickListener(v -> {
            Intent i = new Intent(Loginr.this, Syarats.class);
            i.putExtra("id", "0");
            startActivity(i);
        });
        TextView kebijakan = findViewById(R.id.kebijakan);
        kebijakan.setOnClickListener(v -> {
            Intent i = new Intent(Loginr.this, Syarats.class);
            i.putExtra("id", "1");
            startActivity(i);
        });
        // The field starts without the clear icon; the watcher adds it once the text is longer
        // than 2 characters.
        etNomorhp.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // Tapping the clear icon on the right side empties the field.
        etNomorhp.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 is the right-hand drawable. The tap's x is relative to the view, so a
                // 400px-wide field with a 48px icon clears on taps at x >= 352. The field is only
                // cleared when the icon is present.
                if (etNomorhp.getCompoundDrawables()[2] != null) {
                    if (event.getX() >= (etNomorhp.getRight() - etNomorhp.getLeft() - etNomorhp.getCompoundDrawables()[2].getBounds().width())) {
                        etNomorhp.setText("");
                        etNomorhp.setCompoundDrawables(null, null, null, null);
                    }
                }
            }

            // Returning false lets the EditText still handle the touch normally, for focus and
            // cursor placement.
            return false;
        });
        addListenerEdittext();

        cekreeral();
    }
    /**
     * Connects to the Play install referrer service once. Only an OK response saves anything;
     * spaces in the referrer string become "+" before it is committed. Every other response code
     * saves nothing, and the connection is ended in all setup outcomes because endConnection
     * follows the switch.
     */
    private void cekreeral(){
        InstallReferrerClient mReferrerClient = InstallReferrerClient.newBuilder(this).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = mReferrerClient.getInstallReferrer();
                            String referralUrl = response.getInstallReferrer();

                            prefs.setReferal(referralUrl.replace(" ","+"));
                            prefs.setCommit();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                mReferrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
    private void addListenerEdittext() {
        etNomorhp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before,
                                          int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length decides both the button and the icon. With 9 or more characters, such as
                // "081234567", the button is enabled and the icon is shown. With 3 to 8
                // characters, such as "0812345", the icon is shown and the button stays disabled.
                // With 0 to 2 characters, neither is shown.
                if (s.length() > 8) {
                    bLogin.setEnabled(true);
                    Drawable x = getResources().getDrawable(
                            R.drawable.ic_x);
                    etNomorhp.setCompoundDrawablesWithIntrinsicBounds(null, null, x, null);

                } else if (s.length() > 2) {
                    bLogin.setEnabled(false);

                    Drawable x = getResources().getDrawable(
                            R.drawable.ic_x);
                    etNomorhp.setCompoundDrawablesWithIntrinsicBounds(null, null, x, null);
                } else {
                    bLogin.setEnabled(false);
                    etNomorhp.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        });

    }
    /**
     * Posts to the UI thread, so it can be called from a worker thread. It shows the progress
     * overlay and disables the button so a second request can't start.
     */
    private void buka(){
        runOnUiThread(() -> {

            LinearLayout progresBar = findViewById(R.id.llProgressBar);
            progresBar.setVisibility(View.VISIBLE);
            bLogin.setEnabled(false);

        });
    }
    /**
     * Hides the overlay and re-enables the button whatever the current text length is.
     */
    private void tutup(){
        runOnUiThread(() -> {

            LinearLayout progresBar = findViewById(R.id.llProgressBar);
            progresBar.setVisibility(View.GONE);
            bLogin.setEnabled(true);

        });
    }
    private void addListenerButton() {
        bLogin =  findViewById(R.id.b_cari);
        bLogin.setOnClickListener(v -> {

            // Read on the UI thread before the worker starts, so the thread uses the number as it
            // was at click time.
            nomorhp = etNomorhp.getText().toString();

            if (TextUtils.isEmpty(nomorhp)) {
                etNomorhp.requestFocus();
                etNomorhp.setError("Nomor HP harus diisi..");
                return;
            }
            // Only these prefixes pass: "0812…", "62812…" and "+62812…" are accepted, while "812…"
            // is rejected with a field error.
            if (!(nomorhp.startsWith("62") || nomorhp.startsWith("08") || nomorhp.startsWith("+62"))) {
                etNomorhp.requestFocus();
                etNomorhp.setError("Nomor HP tidak valid");
                return;
            }
            buka();

            new Thread() {
                public void run() {

                    try {

                        // Only the phone number is encrypted; the IMEI is appended as-is. Newlines
                        // are stripped from the whole assembled URL, including any inside the
                        // encrypted value.
                        String u = (prefs.getBaseUrl() + "get_kode_by_nomor?nomor_hp=" + AESUtils.encrypt(nomorhp) +"&imei="+imei).trim().replace("\n", "");

                        getUrl = pluginHelper.getURL(u);
                        // The overlay is closed as soon as a response string arrives, before
                        // parsing, so every outcome below leaves the button usable again.
                        tutup();
                        // A response is parsed only if it starts with "{", is longer than 1
                        // character, is not "xxx" and contains no "css". Anything else shows the
                        // connection-failure dialog.
                        if (!(getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 || !getUrl.startsWith("{"))) {
                            pluginHelper.setDecode_json(getUrl);
                            try {
                                // Each branch reads "status" again from the decoded JSON. The
                                // Inputpin and Inputpassword branches pass the same extras; the
                                // server's "p" field travels as "s" and "pin" is empty.
                                if (pluginHelper.getDecode_json("status").equals("0")) {
                                    Intent login = new Intent(Loginr.this, Inputpin.class);
                                    login.putExtra("kode", pluginHelper.getDecode_json("kode"));
                                    login.putExtra("id", pluginHelper.getDecode_json("id"));
                                    login.putExtra("nope", nomorhp);
                                    login.putExtra("status", pluginHelper.getDecode_json("status"));
                                    login.putExtra("pin", "");
                                    login.putExtra("s", pluginHelper.getDecode_json("p"));
                                    startActivity(login);

                                } else if (pluginHelper.getDecode_json("status").equals("3")) {
                                    runOnUiThread(() -> {
                                        pluginHelper.setDialog(Loginr.this, "Mohon tunggu akun anda sedang di aktifkan");

                                    });

                                } else if (pluginHelper.getDecode_json("status").equals("5")) {
                                    runOnUiThread(() -> {
                                        pluginHelper.setDialog(Loginr.this, "Anda sudah sering melakukan percobaan login, coba lagi besok");

                                    });

                                } else if (pluginHelper.getDecode_json("status").equals("1")) {
                                    Intent login = new Intent(Loginr.this, Inputpassword.class);
                                    login.putExtra("kode", pluginHelper.getDecode_json("kode"));
                                    login.putExtra("id", pluginHelper.getDecode_json("id"));
                                    login.putExtra("nope", nomorhp);
                                    login.putExtra("status", pluginHelper.getDecode_json("status"));
                                    login.putExtra("pin", "");
                                    login.putExtra("s", pluginHelper.getDecode_json("p"));
                                    startActivity(login);

                                } else {
                                    // Any status other than 0, 1, 3 or 5 ends here, with the
                                    // server's "id" passed on for registration.
                                    runOnUiThread(() -> {
                                        eksekusi(pluginHelper.getDecode_json("id"));

                                    });
                                }


                            } catch (Exception e) {
                                // If reading any JSON field throws, this not-registered dialog is
                                // shown instead of a navigation.
                                runOnUiThread(() -> pluginHelper.setDialog(Loginr.this, "NoHP Belum terdaftar"));
                            }

                        } else {
                            runOnUiThread(() -> {
                                pluginHelper.setDialog(Loginr.this, "Oupss....Gagal koneksi ke server");
                            });
                        }
                    } catch (Exception e) {
                        runOnUiThread(() -> pluginHelper.setDialog(Loginr.this, "Oupss....Gagal koneksi ke server"));
                    }
                }
            }.start();
        });
    }
    /**
     * A worker thread resets the shared dialog value to "-" and shows the yes/no prompt on the UI
     * thread. It then polls once per setDelay(1) tick. The reset matters because a value left over
     * from an earlier dialog would otherwise end the loop at once.
     */
    private void eksekusi(String id) {
        new Thread() {
            public void run() {


                pluginHelper.setValueDialog("-");
                runOnUiThread(() -> pluginHelper.setYesNoDialog(Loginr.this, "No Handphone yang anda masukan belum terdaftar,\nsilahkan pilih BUAT AKUN untuk mendaftar", "BUAT AKUN", "TIDAK", false));

                // Poll the dialog result until the user answers.
                while (true) {
                    pluginHelper.setDelay(1);
                    String pesan = pluginHelper.getValueDialog();
                    // "1" opens Register with the number and the server id; "2" and "c" end the
                    // thread. Any other value, including the "-" reset, keeps polling.
                    switch (pesan) {
                        case "1":
                            Intent n = new Intent(Loginr.this, Register.class);
                            n.putExtra("nope",nomorhp);
                            n.putExtra("id",id);
                            startActivity(n);
                            return;
                        case "2":
                            return;
                        case "c":
                            return;

                    }
                }
            }
        }.start();
    }
}
