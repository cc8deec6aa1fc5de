/*
 * Shows a scheduled-subscription web page inside a WebView and turns actions taken on that page
 * into server messages. The page calls a JavaScript bridge named ok. performClick asks a yes/no
 * question. authenticate2 then tries biometrics, and execute collects a PIN through the dialog
 * value held in plugin. kirimpesan sends the order over MyXMPP and polls for a reply before
 * reloading the page. kontak opens the contact picker, and onActivityResult writes the chosen
 * number back into the page through setidnya. Both bridge calls are honoured only while the
 * current page has the same scheme, host and port as the stored base URL.
 */
package id.com.melvono.javapay.lain;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import data.provider;
import data.server;

import database.tbSetting;

import id.com.melvono.javapay.R;

import java.util.concurrent.Executor;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.jxmpp.stringprep.XmppStringprepException;

public class Terjadwal extends AppCompatActivity {
    private Button bLogin;
    private AsyncTask<Void, Void, Boolean> connectionThread;
    private EditText etIdagen;
    private EditText etNomorhp;
    private EditText etPin;
    private format formatter;
    private String getUrl;
    private String idagen;
    private String imei;
    String price;
    private plugin pluginHelper;
    private String password;
    private String pin;
    private provider dataProvider;
    private Sharedpref prefs;
    private String recMsg;
    private String username;
    private String v;
    private String versi;
    private MyXMPP messenger;
    private String msg;
    private Button btn_lanjut;
    private boolean statPin;
    private EditText txtpass;
    private EditText txtpass2;
    private boolean statPass;
    private String passwordBaru;
    private String passwordBaru2;
    private String tipe;
    private String operator;
    private String asig;
    private String nomorhp;
    private String nama;
    private tbSetting settings;
    static final int PICK_CONTACT_REQUEST = 1;  // The request code
    /**
     * Static handle to the latest instance, assigned in onCreate.
     */
    public static Activity vI;
    SwipeRefreshLayout swLayout;

    private int emp2 =0;
    private int timeout;
    /**
     * Written by onPageStarted on the UI thread and read by the bridge methods, which the WebView
     * calls on its own thread, so it is volatile.
     */
    private volatile String pageUrl;

    /**
     * Returns true only when scheme, host and port all match the base URL, ignoring case in scheme
     * and host; a null URL or one without a host or scheme gives false.
     */
    private boolean isBasePage(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(String.valueOf(prefs.getBaseUrl()));
        return page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
                && page.getPort() == base.getPort();
    }

    /**
     * Without a network the failure layout is shown and setharga is never called, so no WebView is
     * set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        pluginHelper = new plugin();
        formatter = new format();

        prefs = new Sharedpref(this);

        messenger = new MyXMPP();
        messenger.isLogin();
        vI=Terjadwal.this;

        dataProvider = new provider();
        pluginHelper = new plugin();
        prefs = new Sharedpref(this);
        prefs.setnodialog(100);
        prefs.setCommit();
        if (pluginHelper.isNetworkAvailable(this)) {
            setContentView(R.layout.activity_table2);
            swLayout = (SwipeRefreshLayout) findViewById(R.id.swlayout);
            // The spinner stays until onPageFinished or onReceivedError clears it.
            swLayout.setRefreshing(true);
            setharga();
            // Pull to refresh reruns setharga, which reconfigures the WebView and reloads the
            // page.
            swLayout.setOnRefreshListener(this::setharga);
            ((TextView) findViewById(R.id.page_title)).setText("LANGGANAN");
            ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(view -> {
                finish();
            });
        }else {
            setContentView(R.layout.konesigagal);
        }
    }


    /**
     * Set to 1 while a biometric prompt supplies the PIN, which stops execute from opening the
     * manual PIN dialog; 0 otherwise.
     */
    private int biometricState=0;
    /**
     * Blocks while polling, so it must run on a worker thread. The PIN that execute collected is
     * read from the dialog value and appended to the answer, e.g. answer X and PIN 1234 send
     * X.1234.
     */
    private void kirimpesan(String jawab) {
        new Handler(Looper.getMainLooper()).post(() -> {
            pluginHelper.setProgresdialog(Terjadwal.this, "", "Mohon tunggu");
        });
        // The sender is cleared before sending, so any reply recorded after the send is accepted
        // and anything older is discarded.
        MyXMPP.setReceivedFrom("-");
        try {
            messenger.sendMessanges(prefs.getToken(),prefs.getCenter(), jawab + "." + pluginHelper.getValueDialog(), prefs.getImei(),
                    prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(),prefs.getKode());
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            gagalKirim();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            gagalKirim();
            return;
        }
        // Poll for the server's reply, at most 30 rounds
        timeout = 0;
        // Each round pauses with setDelay(1), and a reply counts only if its sender appears in
        // server.getYmSender().
        do {
            timeout++;
            msg = MyXMPP.getReceivedMsg();
            pluginHelper.setDelay(1);
            if (MyXMPP.getReceivedFrom() != null) {
                if (server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
                    pluginHelper.stopProgresdialog();
                    msg= MyXMPP.getReceivedMsg();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        pluginHelper.setDialog(Terjadwal.this,msg);
                        // The page is reloaded after a reply so it shows the new state.
                        setharga();
                    });
                    return;
                }
            }
        } while (timeout < 30);
        // After 30 rounds without a matching sender, the progress dialog closes and TIMEOUT is
        // shown.
        pluginHelper.stopProgresdialog();
        new Handler(Looper.getMainLooper()).post(() -> {
            pluginHelper.setDialog(Terjadwal.this,"TIMEOUT");
        });
    }
    /**
     * Reports a send failure on the main thread; kirimpesan returns right after, so no polling
     * happens.
     */
    private void gagalKirim() {
        new Handler(Looper.getMainLooper()).post(() -> {
            pluginHelper.stopProgresdialog();
            pluginHelper.setDialog(Terjadwal.this, "Gagal mengirim pesan. Silahkan coba lagi");
        });
    }
    private int mlkFlag=0;
    /**
     * Collects the PIN on a new thread. It shows the manual PIN dialog only when biometricState is
     * 0, then watches the shared dialog value.
     */
    private void execute(String jawab) {
        new Thread() {
            @Override
            public void run() {
                messenger.isLogin();
                runOnUiThread(()->{
                    messenger.isLogin();
                    if (biometricState==0) {
                        // The last argument of setInputDialog2 follows whether the jpin preference
                        // equals 1.
                        if (prefs.getjpin().equals("1")) {
                            pluginHelper.setInputDialog2(Terjadwal.this, "MASUKKAN PIN", "OK", true, true);
                        } else {
                            pluginHelper.setInputDialog2(Terjadwal.this, "MASUKKAN PIN", "OK", true, false);
                        }
                    }
                });

                // Wait for the PIN dialog result
                while (!pluginHelper.getValueDialog().equals("")) {
                    // A value of -0- resets the value to - and restarts collection in a fresh
                    // thread. A value of - means still waiting. Any other non-empty value is taken
                    // as the PIN and sent. An empty value ends the loop without sending.
                    if (pluginHelper.getValueDialog().equals("-0-")){
                        pluginHelper.setValueDialog("-");
                        execute(jawab);
                        break;
                    }
                    else
                    if (!pluginHelper.getValueDialog().equals("-")) {
                        kirimpesan(jawab);
                        break;
                    }
                    pluginHelper.setDelay(1);
                }
            }


        }.start();


    }

    /**
     * Configures the WebView and loads the subscription page. It runs from onCreate, on each
     * refresh and after each server reply, and adds the bridge and the client again every time.
     */
    private void setharga() {
        WebView myWebView = (WebView) findViewById(R.id.mybrowser);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Bridge called from the page's JavaScript
        myWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void kontak() {
                // Ignored unless the page now loaded is on the base origin.
                if (!isBasePage(pageUrl)) {
                    return;
                }
                pickContact();
            }
            @JavascriptInterface
            public void performClick(String strl) {
                if (!isBasePage(pageUrl)) {
                    return;
                }
                // strl holds the answer and the question joined by #, e.g. X#Renew gives answer X
                // and question Renew; without a # nothing happens.
                String[] parts = strl.split("#");
                if (parts.length > 1) {
                    String jawab = parts[0];
                    String msgb = parts[1];
                    new Thread() {
                        @Override
                        public void run() {
                            // Reset to - so the loop waits for a fresh answer to this yes/no
                            // dialog.
                            pluginHelper.setValueDialog("-");
                            new Handler(Looper.getMainLooper()).post(() -> {
                                pluginHelper.setYesNoDialog(Terjadwal.this, msgb + " ?", "YA", "TIDAK", false);
                            });
                            while(true) {
                                pluginHelper.setDelay(1);
                                // A value of 1 starts biometric authentication on the UI thread
                                // and then falls through to return, as 2 and c do; any other value
                                // keeps polling.
                                switch (pluginHelper.getValueDialog()) {
                                    case "1":
                                       runOnUiThread(()->authenticate2(jawab));
                                    case "c":
                                    case "2":
                                        return;
                                }
                            }
                        }
                    }.start();
                }
            }
        }, "ok");


        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL as loading starts, so bridge calls are checked against the page
                // now in the view.
                pageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Stops the failed load, steps back if it can, blanks the view and replaces the
                // whole layout with the connection-failure screen.
                try {
                    view.stopLoading();
                } catch (Exception e) {
                }
                if (view.canGoBack()) {
                    view.goBack();
                }
                swLayout.setRefreshing(false);
                view.loadUrl("about:blank");
                setContentView(R.layout.konesigagal);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // The page gets the user code and the device IMEI with dashes removed, e.g. 12-34 becomes
        // 1234.
        myWebView.loadUrl(prefs.getBaseUrl() + "terjadwal?kode=" + prefs.getKode() + "&imei=" + pluginHelper.getImei(this).replace("-",""));
    }



    /**
     * Tries biometrics before manual PIN. An error, which includes pressing PIN Manual, sets
     * biometricState to 0 and falls back to execute with the dialog. Success loads the stored PIN
     * into the dialog value, so execute sends at once. A single failed match only shows a toast
     * while the prompt stays open.
     */
    private void authenticate2(String jawab) {
        try {
            biometricState = 1;
            // Cleared first so that execute does not take a leftover value for a PIN.
            pluginHelper.setValueDialog("-");
            Executor executor = ContextCompat.getMainExecutor(this);

            BiometricPrompt biometricPrompt = new BiometricPrompt(Terjadwal.this,
                    executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode,
                                                  @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    Toast.makeText(getApplicationContext(),
                            "Input PIN Manual", Toast.LENGTH_SHORT
                    ).show();
                    biometricState=0;
                    execute(jawab);
                }

                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    biometricState=1;
                    pluginHelper.setValueDialog(prefs.getPin());
                    execute(jawab);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(), "Authentication failed",
                            Toast.LENGTH_SHORT).show();
                }
            });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("JAVAPAY")
                    .setSubtitle("Authenticate PIN")
                    .setNegativeButtonText("PIN Manual").build();

            biometricPrompt.authenticate(promptInfo);
        }catch (Exception e){
            // If the prompt cannot be built or shown, manual PIN entry is used instead.
            pluginHelper.setValueDialog("-");
            biometricState=0;
            execute(jawab);
        }
    }


    /**
     * Opens the phone-number picker when READ_CONTACTS is granted; otherwise it only requests the
     * permission on API 23 and above, and the picker opens on a later kontak call.
     */
    public void pickContact() {

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(contactPickerIntent, PICK_CONTACT_REQUEST);
        } else {
            if (Build.VERSION.SDK_INT >= 23)
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only picker results with RESULT_OK are handled; a cancelled pick leaves the page
        // unchanged.
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Get the URI that points to the selected contact
                Uri contactUri = data.getData();
                // We only need the NUMBER column
                String[] projection = {Phone.NUMBER};

                Cursor cursor = getContentResolver()
                        .query(contactUri, projection, null, null, null);
                cursor.moveToFirst();
                // Retrieve the phone number from the NUMBER column
                int column = cursor.getColumnIndex(Phone.NUMBER);
                String number = cursor.getString(column).replace(" ", "").replace("-","");
                cursor.close();
                // The +62 country prefix becomes a leading 0: +62 812-3456 becomes +628123456
                // after stripping, then 08123456. A number already starting with 0 passes both
                // checks unchanged.
                if (number.startsWith("+62")) {
                    number = "0" + number.substring(3);
                }
                if (number.startsWith("62")) {
                    number = "0"+number.substring(2);
                }
                if (number.contains("(") || number.contains(")")) {
                    number= number.replace("(","").replace(")","");
                }
                // Escape for use inside a JavaScript string literal
                number = number.replace("\\", "\\\\").replace("'", "\\'");
                WebView myWebView = (WebView) findViewById(R.id.mybrowser);
                // Hands the number to the page's setidnya function inside single quotes, which is
                // why backslashes and quotes are escaped.
                myWebView.loadUrl("javascript:setidnya('"+number+"')");
            }
        }
    }
}
