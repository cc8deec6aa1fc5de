/*
 * Shows a deposit top-up screen for an amount passed in the launching Intent, where the "jns"
 * extra selects one of five payment channels ("1", "2", "3", "10", "20"). onCreate fills in the
 * amount, fee and total fields. The order button then does one of two things: for channel "1" it
 * runs eksekusi, which sends a command through MyXMPP on a background thread and polls MyXMPP's
 * static reply fields; for the others it calls a method that posts AES-encrypted, URL-encoded form
 * fields into the embedded WebView. The button handler sets the tiket field before any of these
 * read it, and the timeout field is a counter shared by eksekusi's two loops and the WebView
 * callbacks. Without a network connection only the failure layout is shown.
 */
package id.com.melvono.javapay.lain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import data.server;

import database.tbHistory;

import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.Profil;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;
import id.com.melvono.javapay.Setting.Syarats;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import library.AESUtils;
import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Each branch here and in the order handler reads the same "jns" extra again. A value outside the
 * five handled codes leaves the fee fields as the layout defines them, and the order button then
 * only clears queued messages and disables itself.
 */
public class Tiket_nohp extends AppCompatActivity {
    /**
     * Static handle to the latest instance, set in onCreate. eksekusi's wrong-PIN path uses it to
     * finish the activity from its worker thread.
     */
    public static Activity currentActivity;
    private tbHistory historyDb;
    private MyXMPP messenger;
    private Sharedpref prefs;
    /**
     * Receives MyXMPP.getAlMsg() in the order handler only so its pending entries can be counted
     * and removed before a new order.
     */
    private ArrayList alRecFrom;
    private plugin pluginHelper;
    private ProgressBar prog;
    private format formatter;
    /**
     * Last reply text read from MyXMPP. Both eksekusi's worker thread and the countdown timer
     * write it, and runOnUiThread lambdas read it later, so they see whatever value it holds when
     * they actually run.
     */
    private String msg;
    /**
     * Shared attempt counter. eksekusi counts send retries and then reply polls on this same
     * variable, so retries use up part of the reply window. Each WebView onPageFinished stores
     * 121, which is above both loop limits.
     */
    private int timeout = 0;
    /**
     * Set to 4 by eksekusi. onCreate and the order handler declare local Strings with the same
     * name that shadow this field, so they read the Intent extra instead.
     */
    private int jns = 1;
    private Button b_pesan;
    private TextView tvreplay;
    private ImageView hasil;

    /**
     * Looked up again and reconfigured by each of the four WebView posting methods before it loads
     * anything.
     */
    private WebView webView;
    /**
     * et_keterangan shows the formatted deposit amount, et_charge the fee and et_saldofix the
     * amount plus fee. etNohp takes an account phone number and is visible only on channel "1".
     */
    private EditText et_keterangan, etNohp, et_charge,et_saldofix;
    private Spinner sBank;
    /**
     * Deposit amount with dots removed, e.g. "50.000" becomes "50000". It is set on each order
     * click, then read by eksekusi or passed to a WebView post.
     */
    private String tiket;
    /**
     * Countdown started once a reply says the order is in process. It is cancelled in onDestroy,
     * and by the timer itself when a later reply from a known sender arrives.
     */
    private CountDownTimer Count;
    /**
     * Same view as b_pesan, since both come from R.id.b_pesan. This reference carries the click
     * listener and is disabled on click; b_pesan is the one re-enabled by eksekusi and by the
     * phone-number watcher.
     */
    private Button bPesan;

    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        formatter = new format();
        pluginHelper = new plugin();
        historyDb = new tbHistory(this);
        prefs = new Sharedpref(Tiket_nohp.this);
        // Records the current time as the last active time before the network check, so it happens
        // on both the normal and the failure path.
        prefs.setActive_time(formatter.getNown());

        // Without a network only the failure layout is loaded, and its continue button just closes
        // the screen. None of the fee fields or listeners below are set up in that case.
        if (pluginHelper.isNetworkAvailable( this)) {
            setContentView(R.layout.activity_tiket_nohp);
            RelativeLayout Limit_Notifikasi = findViewById(R.id.RelativeLayout2);
            // The notification panel stays hidden until eksekusi receives an in-process reply.
            Limit_Notifikasi.setVisibility(View.GONE);

            LinearLayout sukvi = findViewById(R.id.suksesview);
            sukvi.setVisibility(View.GONE);

            TextView page_title = findViewById(R.id.page_title);
            ImageButton btn_back = findViewById(R.id.btn_back);
            btn_back.setOnClickListener(v -> finish());

            prefs.setnodialog(100);
            prefs.setCommit();

            // The progress bar stays hidden on the form and is shown only once a WebView channel
            // starts loading.
            prog = findViewById(R.id.progressBar);
            prog.setVisibility(View.INVISIBLE);

            hasil = findViewById(R.id.hasil);
            hasil.setVisibility(View.INVISIBLE);

            messenger = new MyXMPP();

            et_keterangan = findViewById(R.id.et_keterangan);
            etNohp = findViewById(R.id.et_tiket);
            TextView tv_tiket = findViewById(R.id.tv_tiket);
            b_pesan = findViewById(R.id.b_pesan);

            // The "jns" extra is required: if it is missing, requireNonNull throws
            // NullPointerException and the activity fails to start. Only the exact codes "1", "2",
            // "3", "10" and "20" are handled.
            String jns = getIntent().getStringExtra("jns");
            Objects.requireNonNull(jns);
            if (jns.equals("1")) {
                page_title.setText("TOPUP SALDO VIA OVO");
                // The channel "1" fee is a percentage read from preferences: fee = ceil(nominal ×
                // rate / 100). With nominal 50000 and rate 1.5, 75000 / 100 = 750, giving fee 750
                // and total 50750. With nominal 10001 and rate 1, the 100.01 rounds up to 101.
                // parseDouble throws if the stored rate is not numeric.
                double charges = Double.parseDouble(prefs.getOVO());
                etNohp.setVisibility(View.VISIBLE);
                tv_tiket.setVisibility(View.VISIBLE);
                b_pesan = findViewById(R.id.b_pesan);
                // Starts disabled because this channel needs a phone number. The watcher from
                // addListenerEdittext enables it once more than eight characters are typed.
                b_pesan.setEnabled(false);
                et_keterangan.setText(formatter.getMoneyformat(getIntent().getStringExtra("nominal")));
                et_charge = findViewById(R.id.et_charge);
                String jml = getIntent().getStringExtra("nominal");
                Objects.requireNonNull(jml);
                // The "nominal" extra must be a plain integer string; a formatted value such as
                // "50.000" makes parseInt throw NumberFormatException. The int is multiplied by a
                // double, so the division and ceil work on the exact fraction.
                int jml_billing = Integer.parseInt(jml);
                double tot = jml_billing * charges;
                int total = (int) Math.ceil(tot / 100);
                et_charge.setText(formatter.getMoneyformat(String.valueOf(total)));
                et_saldofix = findViewById(R.id.et_saldofix);
                et_saldofix.setText(formatter.getMoneyformat(String.valueOf(jml_billing+total)));
            }else{
                String jns1 = getIntent().getStringExtra("jns");
                Objects.requireNonNull(jns1);
                if (jns1.equals("2")) {
                    page_title.setText("TOPUP SALDO VIA LinkAja");
                    // Channels "2" and "3" hide the phone field and allow ordering at once. Their
                    // fee uses the same percentage formula, each with its own stored rate.
                    etNohp.setVisibility(View.GONE);
                    tv_tiket.setVisibility(View.GONE);
                    b_pesan = findViewById(R.id.b_pesan);
                    b_pesan.setEnabled(true);

                    double charges = Double.parseDouble(prefs.getlink());
                    et_keterangan.setText(formatter.getMoneyformat(getIntent().getStringExtra("nominal")));
                    et_charge = findViewById(R.id.et_charge);
                    String jml = getIntent().getStringExtra("nominal");
                    Objects.requireNonNull(jml);
                    int jml_billing = Integer.parseInt(jml);
                    double tot = jml_billing * charges;
                    int total = (int) Math.ceil(tot / 100);
                    et_charge.setText(formatter.getMoneyformat(String.valueOf(total)));
                    et_saldofix = findViewById(R.id.et_saldofix);
                    et_saldofix.setText(formatter.getMoneyformat(String.valueOf(jml_billing+total)));
                }else{
                    String jns2 = getIntent().getStringExtra("jns");
                    Objects.requireNonNull(jns2);
                    if (jns2.equals("3")) {
                        page_title.setText("TOPUP SALDO VIA QRIS");
                        etNohp.setVisibility(View.GONE);
                        tv_tiket.setVisibility(View.GONE);
                        b_pesan = findViewById(R.id.b_pesan);
                        b_pesan.setEnabled(true);

                        double charges = Double.parseDouble(prefs.getqris());
                        et_keterangan.setText(formatter.getMoneyformat(getIntent().getStringExtra("nominal")));
                        et_charge = findViewById(R.id.et_charge);
                        String jml = getIntent().getStringExtra("nominal");
                        Objects.requireNonNull(jml);
                        int jml_billing = Integer.parseInt(jml);
                        double tot = jml_billing * charges;
                        int total = (int) Math.ceil(tot / 100);
                        et_charge.setText(formatter.getMoneyformat(String.valueOf(total)));
                        et_saldofix = findViewById(R.id.et_saldofix);
                        et_saldofix.setText(formatter.getMoneyformat(String.valueOf(jml_billing+total)));
                    }else{
                        String jns3 = getIntent().getStringExtra("jns");
                        Objects.requireNonNull(jns3);
                        if (jns3.equals("10")) {
                            page_title.setText("TOPUP SALDO VIA ALFAMART");
                            etNohp.setVisibility(View.GONE);
                            tv_tiket.setVisibility(View.GONE);
                            b_pesan = findViewById(R.id.b_pesan);
                            b_pesan.setEnabled(true);

                            et_keterangan.setText(formatter.getMoneyformat(getIntent().getStringExtra("nominal")));
                            et_charge = findViewById(R.id.et_charge);
                            String jml = getIntent().getStringExtra("nominal");
                            Objects.requireNonNull(jml);
                            int jml_billing = Integer.parseInt(jml);
                            // Channel "10" charges a flat fee parsed as an int from preferences
                            // instead of a percentage. For example, a stored fee of 2500 with
                            // nominal 50000 gives a total of 52500.
                            int total = Integer.parseInt(prefs.getalfa());
                            et_charge.setText(formatter.getMoneyformat(String.valueOf(total)));
                            et_saldofix = findViewById(R.id.et_saldofix);
                            et_saldofix.setText(formatter.getMoneyformat(String.valueOf(jml_billing+total)));
                        }else{
                            String jns4 = getIntent().getStringExtra("jns");
                            Objects.requireNonNull(jns4);
                            if (jns4.equals("20")) {
                                page_title.setText("TOPUP SALDO VIA INDOMARET");
                                etNohp.setVisibility(View.GONE);
                                tv_tiket.setVisibility(View.GONE);
                                b_pesan = findViewById(R.id.b_pesan);
                                b_pesan.setEnabled(true);

                                et_keterangan.setText(formatter.getMoneyformat(getIntent().getStringExtra("nominal")));
                                et_charge = findViewById(R.id.et_charge);
                                String jml = getIntent().getStringExtra("nominal");
                                Objects.requireNonNull(jml);
                                int jml_billing = Integer.parseInt(jml);
                                // Channel "20" also uses a flat integer fee, read from its own
                                // preference key.
                                int total = Integer.parseInt(prefs.getindo());
                                et_charge.setText(formatter.getMoneyformat(String.valueOf(total)));
                                et_saldofix = findViewById(R.id.et_saldofix);
                                et_saldofix.setText(formatter.getMoneyformat(String.valueOf(jml_billing+total)));
                            }
                        }
                    }
                }
            }
            // Listeners are attached only on this path, after the channel fields are filled,
            // because the handlers read et_keterangan, etNohp and et_saldofix.
            addListenerButton();
            addListenerEdittext();
        } else {
            setContentView(R.layout.konesigagal);
            addListenerButton6();
        }
    }
    @Override
    protected void onDestroy() {
        // Stops the countdown so its onTick no longer reads MyXMPP or updates views after the
        // activity is destroyed.
        if (Count != null) {
            Count.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen resumes with a network, the Services component is started if the
        // activity manager does not list it as running. Any exception from the check or the start
        // is ignored.
        if (pluginHelper.isNetworkAvailable(this)) {
            try {
                if (!isMyServiceRunning(Services.class)) {
                    startService(new Intent(this, Services.class));
                }
            } catch (Exception ignored) {
            }
        }
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against the services the platform reports.
        // Integer.MAX_VALUE asks for no limit on the size of that list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    private void addListenerEdittext(){
        etNohp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables ordering at nine or more characters and disables it again at eight or
                // fewer. For example, "08123456" (8) keeps it off and "081234567" (9) turns it on.
                // No digit or format check is made.
                if(s.length()>8){
                    b_pesan.setEnabled(true);
                }
                else{
                    b_pesan.setEnabled(false);
                }
            }
        });
    }
    private void addListenerButton6(){
        // Wires the failure layout, both at start-up and after a WebView load error replaces the
        // content view. Its continue button only closes the screen.
        TextView btn5=findViewById(R.id.btnlanjutkan);;
        btn5.setOnClickListener(arg0 -> finish());
    } 
    private void addListenerButton(){
        TextView syar =  findViewById(R.id.syarat);
        // Both links open Syarats and differ only in the "id" extra: "0" for the syarat link, "1"
        // for the kebijakan link.
        syar.setOnClickListener(arg0 -> {
            Intent myIntent = new Intent(Tiket_nohp.this, Syarats.class);
         myIntent.putExtra("id", "0");
         startActivity(myIntent);
        });
        TextView kebij =  findViewById(R.id.kebijakan);
        kebij.setOnClickListener(arg0 -> {
            Intent myIntent = new Intent(Tiket_nohp.this, Syarats.class);
         myIntent.putExtra("id", "1");
         startActivity(myIntent);
        });
        bPesan = findViewById(R.id.b_pesan);
        bPesan.setOnClickListener(arg0 -> {
            try {
                // Empties MyXMPP's message list before a new order. Each removal at index 0 shifts
                // the remaining entries down, so x removals clear every entry that was counted.
                // Any exception, such as a null list, is swallowed.
                alRecFrom = MyXMPP.getAlMsg();
                if (alRecFrom.size() > 0) {
                    int x = alRecFrom.size();
                    for (int A = 0; A < x; A++) {
                        MyXMPP.removeAlFromMsg(0);
                    }
                }
            } catch (Exception ignored) {
            }
            // Disabled at once so a second click cannot start another order while one is pending.
            // eksekusi re-enables it on an error reply or timeout; the WebView channels never
            // re-enable it.
            bPesan.setEnabled(false);
            pluginHelper.setValueDialog("-");
            // The field holds the formatted amount, so dots are stripped to leave digits, e.g.
            // "1.250.000" becomes "1250000".
            tiket = et_keterangan.getText().toString();
            tiket = tiket.replace(".", "");
            String jns = getIntent().getStringExtra("jns");
            Objects.requireNonNull(jns);
                // Channel "1" goes through the messenger. Every other handled channel hides both
                // form panels, shows the WebView container and the spinner, then posts to its own
                // server path.
                if (jns.equals("1")) {
                    eksekusi();
                }else{
                    String jns1 = getIntent().getStringExtra("jns");
                    Objects.requireNonNull(jns1);
                    if (jns1.equals("10")) {
                        RelativeLayout butok = findViewById(R.id.RelativeLayout);
                        butok.setVisibility(View.GONE);

                        RelativeLayout LINFOR = findViewById(R.id.RelativeLayout2);
                        LINFOR.setVisibility(View.GONE);
                        LinearLayout ha = findViewById(R.id.sideweb);

                        ha.setVisibility(View.VISIBLE);

                        prog = findViewById(R.id.progressBar);
                        prog.setVisibility(View.VISIBLE);

                        postalfa(tiket);
                    }else {
                        String jns2 = getIntent().getStringExtra("jns");
                        Objects.requireNonNull(jns2);
                        if (jns2.equals("2")) {
                            RelativeLayout butok = findViewById(R.id.RelativeLayout);
                            butok.setVisibility(View.GONE);

                            RelativeLayout LINFOR = findViewById(R.id.RelativeLayout2);
                            LINFOR.setVisibility(View.GONE);
                            LinearLayout ha = findViewById(R.id.sideweb);

                            ha.setVisibility(View.VISIBLE);

                            prog = findViewById(R.id.progressBar);
                            prog.setVisibility(View.VISIBLE);


                            gethist(tiket);
                        } else {
                            String jns3 = getIntent().getStringExtra("jns");
                            Objects.requireNonNull(jns3);
                            if (jns3.equals("3")) {
                                RelativeLayout butok = findViewById(R.id.RelativeLayout);
                                butok.setVisibility(View.GONE);

                                RelativeLayout LINFOR = findViewById(R.id.RelativeLayout2);
                                LINFOR.setVisibility(View.GONE);
                                LinearLayout ha = findViewById(R.id.sideweb);

                                ha.setVisibility(View.VISIBLE);

                                prog = findViewById(R.id.progressBar);
                                prog.setVisibility(View.VISIBLE);
                                getqrispromo(tiket);
                            }else{
                                String jns4 = getIntent().getStringExtra("jns");
                                Objects.requireNonNull(jns4);
                                if (jns4.equals("20")) {
                                    RelativeLayout butok = findViewById(R.id.RelativeLayout);
                                    butok.setVisibility(View.GONE);

                                    RelativeLayout LINFOR = findViewById(R.id.RelativeLayout2);
                                    LINFOR.setVisibility(View.GONE);
                                    LinearLayout ha = findViewById(R.id.sideweb);

                                    ha.setVisibility(View.VISIBLE);

                                    prog = findViewById(R.id.progressBar);
                                    prog.setVisibility(View.VISIBLE);


                                    postindo(tiket);
                                }
                            }
                        }
                    }
                }
        });
        TextView lanjut = findViewById(R.id.btnlanjutkan);
        // The continue button on this layout also just closes the screen.
        lanjut.setOnClickListener(arg0 -> finish());

    }

    private void getqrispromo(final String nominal) {
        // Runs on the UI thread because it touches the WebView. JavaScript is enabled, and a wide
        // viewport with overview mode and an initial scale of 1 fits the returned page to the
        // screen width.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView = findViewById(R.id.mybrowser);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.setVisibility(View.GONE);
                webView.setInitialScale(1);

                // The view is hidden on every page start and shown again in onPageFinished, along
                // with hiding the spinner, so only finished pages appear. onPageFinished also sets
                // timeout to 121.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        webView.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        timeout = 121;
                        prog.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);

                    }

                    // On a load error the view stops, steps back if it has history and loads a
                    // blank page. The whole content view is then replaced by the failure layout,
                    // which removes both the form and the WebView from the screen.
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        try {
                            view.stopLoading();
                        } catch (Exception ignored) {
                        }
                        if (view.canGoBack()) {
                            view.goBack();
                        }
                        // Closes any progress dialog pluginHelper is holding, since the failure
                        // layout takes over.
                        pluginHelper.stopProgresdialog();
                        view.loadUrl("about:blank");
                        setContentView(R.layout.konesigagal);
                        addListenerButton6();
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }


                });

                // Each form field is encrypted with AESUtils and then URL-encoded as UTF-8: the
                // device identifier with dashes removed, the reseller code, the stored phone
                // number and the amount. If any of these steps throws, the trace is printed and
                // postData keeps its null value.
                String postData = null;
                try {
                    postData = "imei=" + URLEncoder.encode(AESUtils.encrypt(pluginHelper.getImei(Tiket_nohp.this).replace("-", "")), "UTF-8")
                            + "&kode=" + URLEncoder.encode(AESUtils.encrypt(prefs.getKode()), "UTF-8")
                            + "&nohp=" + URLEncoder.encode(AESUtils.encrypt(prefs.getNomorhp()), "UTF-8")
                            + "&nom=" + URLEncoder.encode(AESUtils.encrypt(nominal), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The POST goes to the base URL from preferences plus this channel's path, and the
                // WebView displays the page the server returns.
                webView.postUrl(prefs.getBaseUrl() + "/android/qrisbayar", postData.getBytes());
            }
        });
    }

    /**
     * Same WebView setup, callbacks and encrypted form as getqrispromo; it differs only in the
     * server path posted to.
     */
    private void postalfa(final String nominal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView = findViewById(R.id.mybrowser);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.setVisibility(View.GONE);
                webView.setInitialScale(1);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        webView.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        timeout = 121;
                        prog.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        try {
                            view.stopLoading();
                        } catch (Exception ignored) {
                        }
                        if (view.canGoBack()) {
                            view.goBack();
                        }
                        pluginHelper.stopProgresdialog();
                        view.loadUrl("about:blank");
                        setContentView(R.layout.konesigagal);
                        addListenerButton6();
                        super.onReceivedError(view, errorCode, description, failingUrl);

                    }


                });

                String postData = null;
                try {
                    postData = "imei=" + URLEncoder.encode(AESUtils.encrypt(pluginHelper.getImei(Tiket_nohp.this).replace("-", "")), "UTF-8")
                            + "&kode=" + URLEncoder.encode(AESUtils.encrypt(prefs.getKode()), "UTF-8")
                            + "&nohp=" + URLEncoder.encode(AESUtils.encrypt(prefs.getNomorhp()), "UTF-8")
                            + "&nom=" + URLEncoder.encode(AESUtils.encrypt(nominal), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                webView.postUrl(prefs.getBaseUrl() + "/android/reqalfamart", postData.getBytes());
            }
        });
    }
    private void postindo(final String nominal) {
        // Prints the amount to standard output before the load is scheduled.
        System.out.println("deposit lewat winpay"+nominal);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView = findViewById(R.id.mybrowser);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.setVisibility(View.GONE);
                webView.setInitialScale(1);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        webView.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        timeout = 121;
                        prog.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        try {
                            view.stopLoading();
                        } catch (Exception ignored) {
                        }
                        if (view.canGoBack()) {
                            view.goBack();
                        }
                        pluginHelper.stopProgresdialog();
                        view.loadUrl("about:blank");
                        setContentView(R.layout.konesigagal);
                        addListenerButton6();
                        super.onReceivedError(view, errorCode, description, failingUrl);

                    }


                });

                String postData = null;
                try {
                    postData = "imei=" + URLEncoder.encode(AESUtils.encrypt(pluginHelper.getImei(Tiket_nohp.this).replace("-", "")), "UTF-8")
                            + "&kode=" + URLEncoder.encode(AESUtils.encrypt(prefs.getKode()), "UTF-8")
                            + "&nohp=" + URLEncoder.encode(AESUtils.encrypt(prefs.getNomorhp()), "UTF-8")
                            + "&nom=" + URLEncoder.encode(AESUtils.encrypt(nominal), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                webView.postUrl(prefs.getBaseUrl() + "/android/reqindowinpay", postData.getBytes());
            }
        });
    }

    /**
     * Sends the same encrypted form as the other WebView channels. Its callbacks, however, inspect
     * the current URL to decide whether to show the page or close the screen.
     */
    private void gethist(final String noka) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView = findViewById(R.id.mybrowser);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.setVisibility(View.GONE);
                webView.setInitialScale(1);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        webView.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Checks the page already loaded (webView.getUrl()), not the url being
                        // navigated to, and hides the view while that page matches the hard-coded
                        // host prefix. requireNonNull throws if the view has no URL yet.
                        String current = webView.getUrl();
                        Objects.requireNonNull(current);
                        if (current.contains("https://pay.doku.com/MIB")) {
                            webView.setVisibility(View.GONE);
                        }
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        timeout = 121;
                        String current = webView.getUrl();
                        Objects.requireNonNull(current);
                        if (current.contains("https://payment")) {

                            prog.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        } else {
                            current = webView.getUrl();
                            Objects.requireNonNull(current);
                            if (current.contains(prefs.getBaseUrl() + "redoku")) {
                                finish();
                            } else {
                                current = webView.getUrl();
                                Objects.requireNonNull(current);
                                if (current.contains("https://pay.doku.com/MIB")) {
                                    webView.setVisibility(View.GONE);
                                    finish();
                                }
                            }
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        try {
                            view.stopLoading();
                        } catch (Exception ignored) {
                        }
                        if (view.canGoBack()) {
                            view.goBack();
                        }
                        pluginHelper.stopProgresdialog();
                        view.loadUrl("about:blank");
                        setContentView(R.layout.konesigagal);
                        addListenerButton6();
                        super.onReceivedError(view, errorCode, description, failingUrl);

                    }


                });

                String postData = null;
                try {
                    postData = "imei=" + URLEncoder.encode(AESUtils.encrypt(pluginHelper.getImei(Tiket_nohp.this).replace("-", "")), "UTF-8")
                            + "&kode=" + URLEncoder.encode(AESUtils.encrypt(prefs.getKode()), "UTF-8")
                            + "&nohp=" + URLEncoder.encode(AESUtils.encrypt(prefs.getNomorhp()), "UTF-8")
                            + "&nom=" + URLEncoder.encode(AESUtils.encrypt(noka), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                webView.postUrl(prefs.getBaseUrl() + "/android/reqla", postData.getBytes());
            }
        });
    }
    @SuppressLint("CutPasteId")
    private void eksekusi() {
        // Runs on a plain thread because it blocks on network sends and delays. Every dialog and
        // view update goes back through runOnUiThread.
        new Thread(){
            @Override
            public void run() {
                runOnUiThread(() -> pluginHelper.setProgresdialog(Tiket_nohp.this, "", "Mohon tunggu"));
                // Resets the shared reply fields to "-" so the polling loop below reacts only to
                // what arrives after this point.
                MyXMPP.setReceivedFrom("-");
                MyXMPP.setReceivedMsg("-");
                // Day value from formatter.getToday("s"); 0 is raised to 1, so the command never
                // carries a zero in that segment.
                int hari = Integer.parseInt(formatter.getToday("s"));
                if (hari==0){
                    hari = hari +1;
                }
                // The amount drops its last three digits, so it is sent in thousands. For example,
                // tiket "50000", hari 3 and phone "081234567890" give the segments "50", "3" and
                // "081234567890", followed by the PIN. A tiket shorter than three characters makes
                // substring throw.
                String cmd = "R.DEPOOVO." + tiket.substring(0, tiket.length()-3) + "." + hari + "." + etNohp.getText() + "." + prefs.getPin();
                jns = 4;
                timeout = 0;

                // Send retries: timeout starts at 0 and rises after each failed attempt, with a 3
                // s pause between attempts. The loop runs while timeout is at most 18, so there
                // are at most 19 tries (about 57 s). A return code of 1 stops retrying; exceptions
                // leave code 0 and count as failures.
                do {
                    int code = 0;
                    try {
                        code = messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), cmd, prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(),prefs.getNama(),prefs.getKode());
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (code == 1) {
                        break;
                    }
                    pluginHelper.setDelay(3);
                    timeout = timeout + 1;
                } while (timeout <= 18);

                // Reply polling continues on the same counter in 1 s steps while it is below 20.
                // After a first-try send, timeout is 0 and there are 20 polls. After 19 failed
                // sends, timeout is 19 and only one poll runs before the timeout dialog.
                do {
                    timeout = timeout + 1;
                    pluginHelper.setDelay(1);

                    // A reply counts only when the last sender stored in MyXMPP appears in
                    // server.getYmSender(). The uppercased text is then matched against the three
                    // outcomes below, and the thread returns after handling whichever one applies.
                    if (server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
                        msg = MyXMPP.getReceivedMsg();

                        // A wrong-PIN reply logs the messenger out, clears keep-login and opens
                        // the login screen. It then finishes Lain and Profil through their static
                        // vI handles, ignoring exceptions when those are not set, and finally
                        // finishes this screen.
                        if (msg.toUpperCase().contains("SALAH PIN")) {
                            pluginHelper.stopProgresdialog();
                            runOnUiThread(() -> pluginHelper.setDialog(Tiket_nohp.this,"PIN SUDAH DI UBAH, SILAHKAN LOGIN ULANG"));
                            timeout = 0;
                            messenger.logout();
                            prefs.setKeeplogin(false);
                            prefs.setCommit();
                            Intent intent = new Intent(Tiket_nohp.this,Loginr.class);
                            startActivity(intent);
                            try {
                                Lain.vI.finish();
                            } catch (Exception ignored) {
                            }
                            try {
                                Profil.vI.finish();
                            } catch (Exception ignored) {
                            }

                            Tiket_nohp.currentActivity.finish();
                        }
                        else if (msg.toUpperCase().contains("SDG DIPROSES")) {
                            // An in-process reply sends the deposit record through volleyPost and
                            // swaps the form for the notification panel. It then starts a 60 s
                            // countdown that waits for the final result.
                            pluginHelper.stopProgresdialog();
                            runOnUiThread(() -> {
                                volleyPost(tiket);
                                RelativeLayout Limit_Notifikasi = findViewById(R.id.RelativeLayout2);
                                Limit_Notifikasi.setVisibility(View.VISIBLE);
                                RelativeLayout butok = findViewById(R.id.RelativeLayout);
                                butok.setVisibility(View.GONE);
                                TextView inputmoney = findViewById(R.id.tv_keterangan_ovo);
                                inputmoney.setText("Cek Notifikasi Akun OVO\n" + etNohp.getText());
                                TextView invno = findViewById(R.id.tv_keterangan_ovo2);
                                invno.setText("Total Pembayaran = Rp " + et_saldofix.getText());
                                TextView jml2 = findViewById(R.id.tv_jml2);
                                jml2.setText("Untuk Pembelian Deposit = Rp " + et_keterangan.getText());
                                @SuppressLint("SetTextI18n") final TextView textic = findViewById(R.id.tv_keterangan_ovo_waktu);
                                    // Clears the reply fields again so the timer's first ticks do
                                    // not mistake the in-process reply for the final result.
                                    MyXMPP.setReceivedFrom("-");
                                    MyXMPP.setReceivedMsg("-");
                                    msg="";
                                    // Ticks every second; for example, 45000 ms remaining shows
                                    // "Exp 00:45". Each tick checks the shared reply fields, and
                                    // once a known sender has replied it updates the panel and
                                    // cancels the timer.
                                    Count = new CountDownTimer(60000, 1000) {
                                        @SuppressLint("ResourceAsColor")
                                        public void onTick(long millisUntilFinished) {
                                            textic.setText("Exp 00:" + (millisUntilFinished / 1000));
                                            msg = MyXMPP.getReceivedMsg();
                                            if (server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
                                                msg = MyXMPP.getReceivedMsg().toUpperCase();
                                                try {
                                                    runOnUiThread(() -> {
                                                        TextView inputmoney = findViewById(R.id.tv_keterangan_ovo);
                                                        inputmoney.setText("Status Topup Dengan Akun OVO\n" + etNohp.getText());
                                                        // The status is cut from "SUKSES, SN:" or from
                                                        // "GAGAL" onward, but only when the reply also
                                                        // contains the typed phone number. A reply from a
                                                        // known sender that matches neither case still
                                                        // cancels the timer and leaves the countdown text as
                                                        // it was.
                                                        if (msg.toUpperCase().contains(etNohp.getText()) && msg.toUpperCase().contains("SUKSES")) {
                                                            textic.setText(msg.substring(msg.indexOf("SUKSES, SN:")));
                                                            textic.setTextColor(Color.parseColor("#48C9B0"));
                                                        } else if (msg.toUpperCase().contains(etNohp.getText()) && msg.toUpperCase().contains("GAGAL")) {
                                                            textic.setText(msg.substring(msg.indexOf("GAGAL")));
                                                            textic.setTextColor(Color.parseColor("#EC7063"));
                                                        }
                                                        Count.cancel();
                                                    });
                                                }catch (Exception ignored){}
                                            }
                                        }

                                        // Reached only if no known sender replied within the 60 s.
                                        public void onFinish() {
                                            textic.setText("BATAS WAKTU SUDAH HABIS, SILAHKAN CEK DI HISTORI DEPOSIT");
                                        }
                                    };
                                    Count.start();
                            });
                        }
                        else {
                            // Any other reply text is shown unchanged in a dialog, and ordering is
                            // re-enabled.
                            pluginHelper.stopProgresdialog();
                            runOnUiThread(() -> {
                                pluginHelper.setDialog(Tiket_nohp.this, msg);
                                b_pesan.setEnabled(true);
                            });
                        }
                        return;
                    }

                } while (timeout < 20);

                // Reached when neither loop got a recognised reply within its budget. The button
                // is re-enabled and the counter reset for the next order.
                pluginHelper.stopProgresdialog();
                runOnUiThread(() -> pluginHelper.setDialog(Tiket_nohp.this, "TIMEOUT, Tidak ada respon dari server. Silahkan cek histori transaksi anda"));
                runOnUiThread(() -> b_pesan.setEnabled(true));
                timeout = 0;
            }
        }.start();
    }

    private void volleyPost(String i){
        // jsonObject.put returns the same object, so each put at index 0 stores that one object
        // again. The array ends with a single element holding all four keys: reseller code, local
        // time as "yyyy-MM-dd HH:mm:ss", a fixed channel label and the amount without dots.
        final JSONArray jsonArray = new JSONArray();
        final JSONObject jsonObject = new JSONObject();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String time = simpleDateFormat.format(new Date());
        try {
            jsonArray.put(0, jsonObject.put("kode_reseller", prefs.getKode()));
            jsonArray.put(0, jsonObject.put("waktu", time));
            jsonArray.put(0, jsonObject.put("mochan", "OVO"));
            jsonArray.put(0, jsonObject.put("jumlah", i.replace(".","")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The target URL carries the reseller code and the dashless device identifier as query
        // parameters. The one-element JSON array is handed to pluginHelper.volleyTiket to send.
        String page = prefs.getBaseUrl()+"/android/deposit?kode="+prefs.getKode()+"&imei="+ pluginHelper.getImei(Tiket_nohp.this).replace("-","");
        pluginHelper.volleyTiket(Tiket_nohp.this,page,jsonArray);
    }
}
