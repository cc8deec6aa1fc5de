/*
 * Reset-PIN screen that asks the user to send a generated message over WhatsApp and then polls the
 * server until the reset is recognised. onCreate reads the intent extras, rewrites an "08…" number
 * into "+628…", strips the device model and IMEI, and takes the app signature hash. setMain stores
 * the OTP, shows "RISETPIN#" plus the encrypted OTP, and wires the copy and WhatsApp buttons.
 * ulang then starts a cycle: one second later sigin queries the server on a worker thread, and
 * login either schedules the next round or moves on to Validasi or Inputpin.
 */
package id.com.melvono.javapay.Login;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;

import java.util.Objects;

import library.AESUtils;
import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

public class LupaPin extends AppCompatActivity {
    CountDownTimer Countnew;
    private String nomorhp, password, id, imei, versi, nama, username, passwordBaru,pesan, passwordBaru2,
        idagen, tipe, operator,asig, getUrl, data[], pin;
    private int timeout;
    private format formatter;
    private plugin pluginHelper;
    private Sharedpref prefs;
    private tbSetting settings;
    private AsyncTask<Void, Void, Boolean> connectionThread;
    private MyXMPP xmppClient;
    private String stringValue;
    /**
     * Time of the last back press in milliseconds; onBackPressed and keluar share it, so a press
     * on either one arms the other.
     */
    private long backPressedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_risetpin);
        pluginHelper = new plugin();
        formatter = new format();
        tipe = pluginHelper.getPhonemodel();
        TextView title = findViewById(R.id.page_title);
        title.setText("Lupa PIN");

        imei = pluginHelper.getImei(this);
        operator = pluginHelper.getOperator(this);
        // nomorhp must be present, since it is dereferenced below without a check; "kode" is sent
        // as the k parameter on every poll.
        nomorhp = getIntent().getStringExtra("nope");
        idagen = getIntent().getStringExtra("kode");
        password = getIntent().getStringExtra("pass");
        id = getIntent().getStringExtra("id");

        tipe= pluginHelper.getPhonemodel();
        // Hyphens become spaces, then anything other than a letter, digit or whitespace becomes a
        // space: "SM-A105F/DS" turns into "SM A105F DS". sigin later turns the spaces into %20.
        tipe = tipe.replace("-", " ");
        tipe = tipe.replaceAll("[^A-Za-z0-9\\s]", " ");
        imei = pluginHelper.getImei(this);
        // Every character other than a letter, digit or whitespace is removed, so "35-1234"
        // becomes "351234".
        imei = imei.replaceAll("[^A-Za-z0-9\\s]", "");
        prefs = new Sharedpref(this);
        // substring(2) drops the leading "08", so "0812345678" becomes "+62812345678". Numbers
        // already starting with "62" or "+62" are kept unchanged.
        if (nomorhp.startsWith("08")){
            nomorhp.length();
            nomorhp = "+628"+nomorhp.substring(2);
        }
        ImageView back = findViewById(R.id.btn_back);
        back.setOnClickListener(v-> keluar());

        AppSignatureHashHelper app_Signature = new AppSignatureHashHelper(LupaPin.this);
        // Takes the first signature hash and replaces each "+" with "$!" before the value is put
        // into the poll URL as asig.
        asig = app_Signature.getAppSignatures().get(0).replace("+","$!");
        // Any exception from setMain, such as a missing "otp" extra, is only printed, and the
        // screen then has no message and no polling.
        try {
            setMain();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {

        // A second press within 2000 ms closes the screen; otherwise a toast is shown and the
        // timer restarts. A press at 10000 followed by one at 11500 closes it, while one at 12500
        // shows the toast again.
        long t = System.currentTimeMillis();
        if (t - backPressedTime > 2000) {    // 2 secs
            backPressedTime = t;
            Toast mToast = Toast.makeText(this, "Sedang menunggu validasi, Tekan lagi untuk menutup aplikasi ", Toast.LENGTH_LONG);
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
        } else {
            super.onBackPressed();
        }
    }
    private void keluar() {

        long t = System.currentTimeMillis();
        if (t - backPressedTime > 2000) {    // 2 secs
            backPressedTime = t;
            Toast mToast = Toast.makeText(this, "Sedang menunggu validasi, Tekan lagi untuk menutup aplikasi ", Toast.LENGTH_LONG);
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
        } else {
            // super.onBackPressed() skips this class's override, so the two-press check runs only
            // once per tap on the back image.
            super.onBackPressed();
        }
    }
    private void setMain() throws Exception {

        String otp = getIntent().getStringExtra("otp");
        // Throws NullPointerException when the "otp" extra is missing; onCreate catches and prints
        // it.
        Objects.requireNonNull(otp);
        prefs.setOTP(otp);
        prefs.setCommit();
        String pesan = "RISETPIN#"+AESUtils.encrypt(otp);
        EditText txtPesan =  findViewById(R.id.txt_pesan);
        txtPesan.setText(pesan);

        // The OTP doubles as the "pins" value sent on every poll and is later passed to Inputpin.
        pin = otp;
        copyText();
        // The poll cycle starts only after the buttons are wired, and its first request runs one
        // second from now.
        ulang();

    }
    private void copyText() {
        TextView txtNope =  findViewById(R.id.lbl_nomor_hp);
        txtNope.setText(nomorhp);
        final ProgressBar progremBar = (ProgressBar) findViewById(R.id.llProgressBar);
        final Button kirim = (Button) findViewById(R.id.btnLogin);
        // This button only disables itself and shows progress; it sends nothing, because polling
        // already runs on its own.
        kirim.setOnClickListener(v -> {
            kirim.setEnabled(false);
            progremBar.setVisibility(View.VISIBLE);
        });

        TextView copy_list =  findViewById(R.id.lbl_copy);
        // Copies whatever txt_pesan currently holds, so edits the user made are copied as well,
        // and re-enables the send button.
        copy_list.setOnClickListener(v -> {
            progremBar.setVisibility(View.VISIBLE);
            kirim.setEnabled(true);

            EditText edt =  findViewById(R.id.txt_pesan);
            String copy = edt.getText().toString();

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", copy);
            clipboard.setPrimaryClip(clip);

            Toast a = Toast.makeText(getApplicationContext(), "TEXT DISALIN", Toast.LENGTH_SHORT);
            a.show();
        });
        TextView btnsendwa =  findViewById(R.id.btnsendwa);
        TextView btnsendwa2 =  findViewById(R.id.btnsendwa2);
        EditText txtPesan =  findViewById(R.id.txt_pesan);
        btnsendwa.setOnClickListener(v -> {
            progremBar.setVisibility(View.VISIBLE);
            kirim.setEnabled(true);

            try {
                // Only spaces, "#" and "+" are percent-encoded, so "RISETPIN#ab+c" becomes
                // "RISETPIN%23ab%2Bc"; other reserved characters pass through unchanged.
                String url = "https://api.whatsapp.com/send?phone=620000000001&text=" + txtPesan.getText().toString().replace(" ","%20").replace("#","%23").replace("+","%2B");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("com.whatsapp");
                i.setData(Uri.parse(url));

                startActivity(i);
            } catch (Exception e) {
                // If startActivity throws, for example ActivityNotFoundException when the standard
                // WhatsApp package is missing, the same link is retried in the business package.
                // If that also fails, a dialog tells the user to copy and send the text by hand.
                try {
                    String url = "https://api.whatsapp.com/send?phone=620000000001&text=" + txtPesan.getText().toString().replace(" ","%20").replace("#","%23").replace("+","%2B");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setPackage("com.whatsapp.w4b");
                    i.setData(Uri.parse(url));

                    startActivity(i);
                } catch (Exception ed) {
                    runOnUiThread(() -> {
                        pluginHelper.setDialog(LupaPin.this, "GAGAL MEMBUKA WHATSAPP, SILAHKAN COPY TEXT DAN KIRIM MANUAL");

                    });

                }
            }


        });

        // Same flow as the first button, sent to the second recipient number.
        btnsendwa2.setOnClickListener(v -> {
            kirim.setEnabled(true);
            progremBar.setVisibility(View.VISIBLE);

            try {
                String url = "https://api.whatsapp.com/send?phone=620000000002&text=" + txtPesan.getText().toString().replace(" ","%20").replace("#","%23").replace("+","%2B");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("com.whatsapp");
                i.setData(Uri.parse(url));

                startActivity(i);
            } catch (Exception e) {
                try {
                    String url = "https://api.whatsapp.com/send?phone=620000000002&text=" + txtPesan.getText().toString().replace(" ","%20").replace("#","%23").replace("+","%2B");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setPackage("com.whatsapp.w4b");
                    i.setData(Uri.parse(url));

                    startActivity(i);
                } catch (Exception ed) {
                    runOnUiThread(() -> {
                        pluginHelper.setDialog(LupaPin.this, "GAGAL MEMBUKA WHATSAPP, SILAHKAN COPY TEXT DAN KIRIM MANUAL");

                    });

                }
            }
        });

    }

    /**
     * Runs one poll on a new thread. It commits the device data and number to preferences first,
     * then builds the URL. The response is kept in getUrl, and login is called whether or not that
     * response passed the check.
     */
    private void sigin() {
        new Thread() {
            public void run() {

                prefs.setImei(imei);
                prefs.setTipe(tipe);
                prefs.setOperator(operator);
                prefs.setNomorhp(nomorhp);
                prefs.setCommit();
                // Only "+" in the number is escaped, so "+62812…" is sent as "%2B62812…"; pins
                // carries the OTP.
                String u = "https://app-server.example/jpm/ver.php?k=" + idagen + "&n=" + nomorhp.replace("+", "%2B") + "&pins=" +pin+ "&im=" + imei + "&ph=" + tipe + "&a=login&token=" + prefs.getToken()+"&asig="+asig + "&pkg="+getPackageName().trim();
                // Spaces anywhere in the URL, such as those left in the cleaned model name, become
                // %20.
                u = u.trim().replace("\n", "").replace(" ", "%20");

                // getUrl is shared with login, which runs right after on this same worker thread.
                getUrl = pluginHelper.getURL(u);
                if (!(getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1)) {
                    System.out.println(getUrl);
                    pluginHelper.setDecode_json(getUrl);
                }
                LupaPin.this.login();
            }
        }.start();
    }
    /**
     * Runs on sigin's worker thread. It resets the shared dialog value, then retries through ulang
     * when the response is "xxx", empty or doesn't start with "{". Otherwise it branches on the
     * decoded fields "s", "f" and "o".
     */
    private void login() {
        pluginHelper.setValueDialog("-");
        String sts = getUrl.trim();
        if (sts.equals("xxx") || sts.length() < 1 || !sts.startsWith("{")) {

            ulang();

        } else {

            // An "err" status moves on only when "f" mentions "verifikasi"; any other error
            // schedules another poll.
            if (pluginHelper.getDecode_json("s").equals("err")) {
                if (pluginHelper.getDecode_json("f").contains("verifikasi")) {
                    // Keep-login is cleared and committed before every hand-off to Validasi. The
                    // original extras are forwarded, not the rewritten nomorhp.
                    prefs.setKeeplogin(false);
                    prefs.setCommit();
                    Intent i = new Intent(this, Validasi.class);
                    i.putExtra("kode", getIntent().getStringExtra("kode"));
                    i.putExtra("nope", getIntent().getStringExtra("nope"));
                    i.putExtra("pass",getIntent().getStringExtra("pass"));
                    i.putExtra("pin", "");
                    i.putExtra("area", getIntent().getStringExtra("area"));
                    i.putExtra("user_id", getIntent().getStringExtra("user_id"));
                    i.putExtra("otp", getIntent().getStringExtra("otp"));
                    startActivity(i);
                    // Both this screen and the Loginr instance held in vI are finished, so neither
                    // remains behind Validasi.
                    Loginr.vI.finish();
                    finish();
                } else {
                    ulang();
                }
            } else {
                // On success, "o" equal to "0" leads to Validasi. Any other value opens Inputpin
                // with the OTP as the pin.
                if(pluginHelper.getDecode_json("o").equals("0")){
                    prefs.setKeeplogin(false);
                    prefs.setCommit();
                    Intent i = new Intent(this, Validasi.class);
                    i.putExtra("kode", getIntent().getStringExtra("kode"));
                    i.putExtra("nope", getIntent().getStringExtra("nope"));
                    i.putExtra("pass",getIntent().getStringExtra("pass"));
                    i.putExtra("pin", "");
                    i.putExtra("area", getIntent().getStringExtra("area"));
                    i.putExtra("user_id", getIntent().getStringExtra("user_id"));
                    i.putExtra("otp", getIntent().getStringExtra("otp"));
                    startActivity(i);
                    Loginr.vI.finish();
                    finish();
                }else {
                    Intent i = new Intent(this, Inputpin.class);
                    // Each of these four extras must be present; otherwise requireNonNull throws
                    // before Inputpin starts.
                    i.putExtra("kode", Objects.requireNonNull(getIntent().getStringExtra("kode")));
                    i.putExtra("nope", Objects.requireNonNull(getIntent().getStringExtra("nope")));
                    i.putExtra("pass", Objects.requireNonNull(getIntent().getStringExtra("pass")));
                    i.putExtra("otp", Objects.requireNonNull(getIntent().getStringExtra("otp")));
                    i.putExtra("pin", pin);
                    startActivity(i);
                    finish();
                }
            }
        }
    }
    /**
     * Schedules the next poll one second later on the main looper. Each round runs sigin and then
     * login, which calls ulang again until a hand-off finishes the screen.
     */
    private void ulang() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            // The destroyed check stops the cycle once the activity is gone, so no request starts
            // after finish.
            if (!isDestroyed()) sigin();
        }, 1000);
    }
}
