package id.com.melvono.javapay.Login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import database.dbHelper;

import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;

import java.security.SecureRandom;
import java.util.Locale;

import library.Sharedpref;
import library.plugin;

/**
 * PIN step of the login, reached from Loginr, Inputpassword, Validasi, Buatpassword and LupaPin.
 * The PIN is checked with ver.php on the baseJPM host, the same call LupaPin polls. On success
 * this is where the logged-in account is stored, which Splash, Home and Services read, and Home
 * opens. A PIN handed in as the "pin" extra (after a PIN reset or a device validation) is sent
 * at once.
 */
public class Inputpin extends AppCompatActivity {

    private plugin plugin;
    private Sharedpref sharedPref;
    private EditText etPin;
    private Button bLogin;
    private String nomorhp, imei, tipe, operator, asig, getUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inputpin);
        plugin = new plugin();
        sharedPref = new Sharedpref(this);

        // Device values in the form LupaPin sends and stores them.
        tipe = plugin.getPhonemodel().replace("-", " ").replaceAll("[^A-Za-z0-9\\s]", " ");
        imei = plugin.getImei(this).replaceAll("[^A-Za-z0-9\\s]", "");
        operator = plugin.getOperator(this);
        nomorhp = getIntent().getStringExtra("nope");
        if (nomorhp.startsWith("08")) {
            nomorhp = "+628" + nomorhp.substring(2);
        }
        asig = new AppSignatureHashHelper(this).getAppSignatures().get(0).replace("+", "$!");

        etPin = findViewById(R.id.et_pin);
        bLogin = findViewById(R.id.b_cari);
        bLogin.setOnClickListener(v -> {
            if (TextUtils.isEmpty(etPin.getText())) {
                etPin.requestFocus();
                etPin.setError("PIN harus diisi..");
            } else {
                sigin(etPin.getText().toString());
            }
        });
        ImageButton imgBack = findViewById(R.id.btn_back);
        imgBack.setOnClickListener(v -> finish());
        TextView lupapin = findViewById(R.id.lupapin);
        lupapin.setOnClickListener(v -> lupaPin());

        String pin = getIntent().getStringExtra("pin");
        if (pin != null && !pin.isEmpty()) {
            etPin.setText(pin);
            sigin(pin);
        }
    }

    private void buka() {
        runOnUiThread(() -> {
            LinearLayout lprogressBar = findViewById(R.id.llProgressBar);
            lprogressBar.setVisibility(View.VISIBLE);
            bLogin.setEnabled(false);
        });
    }

    private void tutup() {
        runOnUiThread(() -> {
            LinearLayout lprogressBar = findViewById(R.id.llProgressBar);
            lprogressBar.setVisibility(View.GONE);
            bLogin.setEnabled(true);
        });
    }

    /**
     * LupaPin has the user send the new PIN (otp) by WhatsApp from the registered number and
     * polls until the backend has taken it over, so a fresh six-digit one is made here.
     */
    private void lupaPin() {
        String pass = getIntent().getStringExtra("pass");
        Intent i = new Intent(Inputpin.this, LupaPin.class);
        i.putExtra("kode", getIntent().getStringExtra("kode"));
        i.putExtra("nope", getIntent().getStringExtra("nope"));
        i.putExtra("pass", pass == null ? "" : pass);
        i.putExtra("id", getIntent().getStringExtra("id"));
        i.putExtra("otp", String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000)));
        startActivity(i);
    }

    private void sigin(final String pin) {
        buka();
        new Thread() {
            public void run() {
                sharedPref.setImei(imei);
                sharedPref.setTipe(tipe);
                sharedPref.setOperator(operator);
                sharedPref.setNomorhp(nomorhp);
                sharedPref.setCommit();
                String u = sharedPref.getBaseJPM() + "ver.php?k=" + getIntent().getStringExtra("kode") + "&n=" + nomorhp.replace("+", "%2B") + "&pins=" + pin + "&im=" + imei + "&ph=" + tipe + "&a=login&token=" + sharedPref.getToken() + "&asig=" + asig + "&pkg=" + getPackageName().trim();
                getUrl = plugin.getURL(u.trim().replace("\n", "").replace(" ", "%20"));
                tutup();
                if (getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 || !getUrl.startsWith("{")) {
                    runOnUiThread(() -> plugin.setDialog(Inputpin.this, "Oups....Gagal koneksi ke server"));
                    return;
                }
                plugin.setDecode_json(getUrl);
                String pesan = plugin.getDecode_json("f");
                if (plugin.getDecode_json("s").equals("err")) {
                    if (pesan.contains("verifikasi")) {
                        validasi(pin);
                    } else {
                        runOnUiThread(() -> plugin.setDialog(Inputpin.this, pesan));
                    }
                } else if (plugin.getDecode_json("o").equals("0")) {
                    validasi(pin);
                } else {
                    simpan(pin);
                }
            }
        }.start();
    }

    /**
     * This device is not validated for the account yet. Validasi comes back here with the PIN.
     */
    private void validasi(String pin) {
        sharedPref.setKeeplogin(false);
        sharedPref.setCommit();
        Intent i = new Intent(Inputpin.this, Validasi.class);
        i.putExtra("id", getIntent().getStringExtra("id"));
        i.putExtra("kode", getIntent().getStringExtra("kode"));
        i.putExtra("nope", nomorhp);
        i.putExtra("pass", getIntent().getStringExtra("pass"));
        i.putExtra("pin", pin);
        i.putExtra("status", getIntent().getStringExtra("status"));
        startActivity(i);
        finish();
    }

    private void simpan(String pin) {
        sharedPref.setUsername(plugin.getDecode_json("username"));
        sharedPref.setPassword(plugin.getDecode_json("password"));
        sharedPref.setPin(pin);
        sharedPref.setKode(plugin.getDecode_json("kode"));
        sharedPref.setIdagen(getIntent().getStringExtra("kode"));
        sharedPref.setNama(plugin.getDecode_json("nama"));
        sharedPref.setKeeplogin(true);
        sharedPref.setCommit();
        dbHelper.setDb_name(plugin.getDecode_json("kode"));

        finishAffinity();
        startActivity(new Intent(Inputpin.this, Home.class));
    }
}
