/*
 * Shows the member list as a web page and sends a PIN-confirmed action for a member over XMPP.
 * setharga loads the list into a WebView whose script can call ok.performClick; authenticate3 gets
 * the PIN from a biometric prompt or falls back to a manual PIN dialog. eksekusi waits on a worker
 * thread for plugin's dialog value, then kirimpesan sends it and polls for the server's reply. A
 * biometric success skips the manual PIN dialog through the shared biometricMode field and
 * plugin's dialog value, where "-" means no input yet.
 */
package id.com.melvono.javapay.lain.agen;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

public class Listmember extends AppCompatActivity {

    private EditText etNomorhp, etIdagen;
    private EditText etPin;
    private Button bLogin;
    private provider provider;
    private plugin plugin;
    private Sharedpref preferences;
    private format formatter;
    private Button btn_lanjut;
    private String username, password, nama, nomorhp, getUrl, pin, operator, recMsg, asig, idagen, passwordBaru, passwordBaru2, versi, msg, imei, value, tipe;
    private AsyncTask<Void, Void, Boolean> connectionThread;
    private int timeout, pendingCount;
    private boolean statPass, statPin;
    private EditText txtpass, txtpass2;
    private MyXMPP messenger;
    private tbSetting settings;
    public static Activity vI;
    SwipeRefreshLayout swLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        plugin = new plugin();
        formatter = new format();
        preferences = new Sharedpref(this);
        messenger = new MyXMPP();
        messenger.isLogin();
        vI = this;

        provider = new provider();
        plugin = new plugin();
        preferences = new Sharedpref(this);
        preferences.setnodialog(100);
        preferences.setCommit();


        // Without a network only the konesigagal layout is set, so no list, refresh or back-button
        // wiring happens.
        if (plugin.isNetworkAvailable(Listmember.this)) {
            setContentView(R.layout.activity_table2);
            swLayout = findViewById(R.id.swlayout);
            // The spinner stays on until onPageFinished or onReceivedError turns it off.
            swLayout.setRefreshing(true);
            setharga();
            // Pull-to-refresh calls setharga again, which re-registers the script bridge and
            // client and reloads the list URL.
            swLayout.setOnRefreshListener(this::setharga);
            TextView title = findViewById(R.id.page_title);
            title.setText("List Member");
            ImageButton button = findViewById(R.id.btn_back);
            button.setOnClickListener(view -> finish());
        } else {
            setContentView(R.layout.konesigagal);
        }

    }

    String harga;

    /**
     * This blocks the calling thread, so it is only called from eksekusi's worker thread and never
     * from the UI thread. A send exception is shown to the user, and no reply is awaited.
     */
    private void kirimpesan(String cek) {
        new Handler(Looper.getMainLooper()).post(() -> plugin.setProgresdialog(Listmember.this, "", "Mohon tunggu"));
        MyXMPP.setReceivedFrom("-");
        try {
            // The body is the member value, a dot, then the PIN from the dialog, so "081" with PIN
            // "1234" gives "081.1234", sent together with the stored account fields.
            messenger.sendMessanges(preferences.getToken(), preferences.getCenter(), cek + "." + plugin.getValueDialog(), preferences.getImei(), preferences.getTipe(), preferences.getUsername(), preferences.getPassword(), preferences.getPin(), preferences.getNama(), preferences.getKode());
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(() -> {plugin.stopProgresdialog(); plugin.setDialog(Listmember.this, "Gagal mengirim pesan. Silahkan coba lagi");});
            return;
        } catch (Exception e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(() -> {plugin.stopProgresdialog(); plugin.setDialog(Listmember.this, "Gagal mengirim pesan. Silahkan coba lagi");});
            return;
        }

        // Poll for a reply from the server sender, giving up after 30 attempts
        this.timeout = 0;
        do {
            this.timeout++;
            // The sender is reset to "-" before sending, so a reply recorded at any time after
            // that counts.
            msg = MyXMPP.getReceivedMsg();
            plugin.setDelay(1);
            if (MyXMPP.getReceivedFrom() == null || !server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
                if (this.timeout >= 30) {
                    plugin.stopProgresdialog();
                    new Handler(Looper.getMainLooper()).post(() -> plugin.setDialog(Listmember.this, "TIMEOUT"));
                    return;
                }
            } else {
                plugin.stopProgresdialog();
                // Read again after the sender matched, because the read above may have come before
                // the reply arrived.
                msg = MyXMPP.getReceivedMsg();
                new Handler(Looper.getMainLooper()).post(() -> {
                    plugin.setDialog(Listmember.this, msg);
                    // Reloads the list so it reflects the server's reply.
                    setharga();
                });


                return;
            }
        } while (true);
    }

    private void eksekusi(final String username) {
        final Thread t = new Thread() {
            public void run() {
                messenger.isLogin();
                runOnUiThread(() -> {
                    messenger.isLogin();
                    // Mode 0 means no biometric PIN was supplied, so the manual PIN dialog is
                    // shown; with mode 1 the PIN is already in the dialog value.
                    if (biometricMode == 0) {
                        if (preferences.getjpin().equals("1")) {
                            plugin.setInputDialog2(Listmember.this, "MASUKKAN PIN", "OK", true, true);
                        } else {
                            plugin.setInputDialog2(Listmember.this, "MASUKKAN PIN", "OK", true, false);
                        }
                    }
                });
                // Polls the dialog value: "" ends without sending, "-0-" resets to "-" and starts
                // a fresh eksekusi thread while this one exits, "-" keeps waiting, and anything
                // else is taken as the PIN and sent.
                while (true) {
                    if (plugin.getValueDialog().equals("")) {
                        break;
                    } else if (plugin.getValueDialog().equals("-0-")) {
                        plugin.setValueDialog("-");
                        eksekusi(username);
                        break;
                    } else if (!plugin.getValueDialog().equals("-")) {
                        kirimpesan(username);
                        break;
                    } else plugin.setDelay(1);
                }
            }
        };
        t.start();
    }

    private void setharga() {
        WebView mWebView;
        mWebView = findViewById(R.id.mybrowser);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // JavascriptInterface methods run on a WebView background thread, so the work is moved to
        // the UI thread, where getUrl must be called.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void performClick(String strl) {
                runOnUiThread(() -> {
                    // Only a page whose scheme, host and port match the base URL can start PIN
                    // authentication.
                    if (isBaseUrl(mWebView.getUrl())) {
                        authenticate3(strl);
                    }
                });
            }
        }, "ok");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                swLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                try {
                    webView.stopLoading();
                } catch (Exception ignored) {
                }

                if (webView.canGoBack()) {
                    webView.goBack();
                }
                swLayout.setRefreshing(false);
                // After an error the page is blanked and the whole content is replaced by the
                // konesigagal layout, so the list is gone until the activity is reopened.
                webView.loadUrl("about:blank");
                setContentView(R.layout.konesigagal);
                super.onReceivedError(webView, errorCode, description, failingUrl);

            }
        });
        System.out.println(preferences.getBaseUrl() + "downline?kode=" + preferences.getKode() + "&imei=" + plugin.getImei(this).replace("-", ""));
        // The IMEI is sent with its hyphens removed, so "12-34" becomes "1234".
        mWebView.loadUrl(preferences.getBaseUrl() + "downline?kode=" + preferences.getKode() + "&imei=" + plugin.getImei(this).replace("-", ""));
    }

    /**
     * Compares origin only; the path is ignored. Uri.getPort returns -1 when no port is written,
     * so a page URL that spells out 443 fails against a base URL that omits it.
     */
    private boolean isBaseUrl(String url) {
        if (url == null) return false;
        Uri page = Uri.parse(url);
        // String.valueOf turns a null base URL into "null", which parses with no scheme, so
        // equalsIgnoreCase(null) returns false and the check fails.
        Uri base = Uri.parse(String.valueOf(preferences.getBaseUrl()));
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getPort() == base.getPort();
    }

    private void authenticate3(String username) {

        try {
            // Set before the prompt so eksekusi does not open the manual dialog while biometrics
            // are in progress; error paths reset it to 0.
            biometricMode = 1;
            // Clears any earlier dialog value so it is not taken as a PIN by eksekusi's poll loop.
            plugin.setValueDialog("-");
            Executor executor = ContextCompat.getMainExecutor(Listmember.this);
            BiometricPrompt biometricPrompt = new BiometricPrompt(Listmember.this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // Also reached when the "PIN Manual" negative button is pressed, since
                    // BiometricPrompt reports that as an error.
                    Toast.makeText(getApplicationContext(), "Input PIN Manual", Toast.LENGTH_SHORT).show();
                    biometricMode = 0;
                    eksekusi(username);
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    biometricMode = 1;
                    // Putting the stored PIN into the dialog value makes eksekusi's loop send at
                    // once without a dialog.
                    plugin.setValueDialog(preferences.getPin());
                    eksekusi(username);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    // A failed match does not close the prompt, so the user can retry; nothing
                    // else changes here.
                    Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
                }
            });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("JAVAPAY")
                    .setSubtitle("Authenticate PIN")
                    .setNegativeButtonText("PIN Manual")
                    .build();
            biometricPrompt.authenticate(promptInfo);
        } //try
        catch (Exception error) {
            plugin.setValueDialog("-");
            biometricMode = 0;
            eksekusi(username);
        }
    }

    /**
     * 0 makes eksekusi show the manual PIN dialog; 1 means the PIN comes from a successful
     * biometric check.
     */
    private int biometricMode = 0;
    private int manualLockFlag = 0;

}
