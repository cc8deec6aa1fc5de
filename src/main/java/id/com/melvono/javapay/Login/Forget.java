/*
 * Offers two tappable layouts that each ask the server's req_otp endpoint for a one-time code,
 * sending "w" or "s" as the type. The request runs on a background thread. The progress overlay is
 * shown before it and hidden after it, and every dialog is posted back to the UI thread. The
 * values kode and nope come from the launching intent's extras. On success they are forwarded to
 * OtpActivity together with status, pin, the returned id and the chosen type, and this screen
 * finishes.
 */
package id.com.melvono.javapay.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;

import library.AESUtils;
import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

public class Forget extends AppCompatActivity {

    private String[] data;
    private plugin plugin;
    private format formatter;
    private Button bLogin;

    private EditText etPin,etNomorhp,etIdagen;
    private tbSetting settings;

    private String nama,nomorhp,pin,password,token,version,imei,getUrl,recMsg,operator,tipe,passwordBaru,username,passwordBaru2,versi, asig,idagen;
    private int timeout;
    /**
     * Public static reference to the most recently created instance, set in onCreate.
     */
    public static Activity vI;

    private MyXMPP xmpp;
    private Sharedpref sharedPref;
    private boolean statPass,statPin;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget);
        plugin = new plugin();
        formatter = new format();
        vI = this;
        tipe = plugin.getPhonemodel();
        imei = plugin.getImei(Forget.this);
        operator = plugin.getOperator(Forget.this);
        sharedPref = new Sharedpref(this);
        ImageButton imgBack = findViewById(R.id.btn_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Takes the first app signature hash and replaces each "+" with "$!" before req encrypts
        // it and sends it as asig; get(0) throws if the helper returns an empty list.
        AppSignatureHashHelper appSignatureHashHelper = new AppSignatureHashHelper(this);
        asig = appSignatureHashHelper.getAppSignatures().get(0);
        asig=asig.replace("+","$!");

        // Replaces the thread policy with one that permits everything, so StrictMode does not flag
        // disk or network work on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        addListenerButton();

    }


    /**
     * buka and tutup each post to the UI thread, so the request thread can call them directly.
     */
    private void buka() {

        runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout lprogressBar = findViewById(R.id.llProgressBar);
                lprogressBar.setVisibility(View.VISIBLE);
            }
        });
    }


    private void tutup() {

        runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout lprogressBar = findViewById(R.id.llProgressBar);
                lprogressBar.setVisibility(View.GONE);

            }
        });
    }



    private void addListenerButton() {
        LinearLayout wa = (LinearLayout) findViewById(R.id.promo);
        wa.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                req("w");
            }
        });

        LinearLayout sms = (LinearLayout) findViewById(R.id.promo2);
        sms.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                req("s");
            }
        });
    }

    /**
     * Builds the request URL with kode, nohp and asig AES-encrypted and the type re in plain text,
     * then fetches it on a new thread so the UI stays responsive.
     */
    private void req(String re) {
        buka();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try{

                    String values = sharedPref.getBaseUrl()+"req_otp?kode="+AESUtils.encrypt(getIntent().getStringExtra("kode")) +
                            "&nohp="+ AESUtils.encrypt(getIntent().getStringExtra("nope")) +
                            "&asig="+ AESUtils.encrypt(asig) +
                            "&type="+re;
                    System.out.println(values);
                    // Trims the URL and strips newlines first, because encrypted values may
                    // contain line breaks that would break the query string.
                    getUrl = plugin.getURL(values.trim().replace("\n", ""));

                    // A reply counts as a connection failure unless it looks like a JSON object;
                    // for example "xxx", an empty string, or an HTML page starting with "<" all
                    // show the error dialog.
                    if (getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 || !getUrl.startsWith("{")) {
                        runOnUiThread(new Runnable() {
                            public void run() {

                                tutup();
                                plugin.setDialog(Forget.this, "Oups....Gagal koneksi ke server");
                            }
                        });

                    } else {
                        plugin.setDecode_json(getUrl);
                        tutup();
                        try {

                            // The request succeeds only when the returned id is longer than three
                            // characters; "a1b2" opens the OTP screen, while "0" shows the
                            // server's keterangan text instead.
                            if (plugin.getDecode_json("id").length()>3) {

                                Intent intent = new Intent(Forget.this, OtpActivity.class);
                                intent.putExtra("kode", getIntent().getStringExtra("kode"));
                                intent.putExtra("id", plugin.getDecode_json("id"));
                                intent.putExtra("nope", getIntent().getStringExtra("nope"));
                                intent.putExtra("status", getIntent().getStringExtra("status"));
                                intent.putExtra("pin", getIntent().getStringExtra("pin"));
                                intent.putExtra("type", re);
                                startActivity(intent);
                                finish();

                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        plugin.setDialog(Forget.this, plugin.getDecode_json("keterangan"));
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            // Reached when decoding or reading a field fails; the overlay was
                            // already hidden just above, so only the dialog is needed here.
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    plugin.setDialog(Forget.this, "Gagal Request OTP");
                                }
                            });
                        }

                    }
                }
                catch (Exception ex){
                    // Catches failures while building, encrypting or fetching the URL; this path
                    // also hides the overlay, since the success path was never reached.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            tutup();
                            plugin.setDialog(Forget.this, "Oups....Gagal koneksi ke server");
                        }
                    });
                }

            }


        };
        thread.start();


    }


}
