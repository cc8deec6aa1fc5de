/*
 * Hosts a train booking web page in a WebView and turns a page-script call into a PIN-confirmed
 * XMPP transaction. The page URL is built from the stored base, the account code and the dash-free
 * IMEI. Script calls window.ok.performClick, and after a yes/no confirmation aut tries biometrics
 * or falls back to a manual PIN. eksekusi then waits for a PIN value, and kirimpesan sends
 * "command.PIN" and polls for a reply from the configured sender. Threads coordinate only through
 * helper's dialog value string, each polling once per setDelay(1) and reacting to marker values
 * such as "-", "1", "2", "c", "" and "-0-". A "SDG DIPROSES" reply records the transaction, opens
 * History and closes this screen.
 */
package id.com.melvono.javapay.train;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import data.server;

import id.com.melvono.javapay.History;
import id.com.melvono.javapay.R;

import java.util.concurrent.Executor;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.jxmpp.stringprep.XmppStringprepException;

public class Train extends AppCompatActivity {
    private MyXMPP ym;
    private Sharedpref sharedPrefs;
    private plugin helper;
    private String msg;

    private TextView tvIsi;
    private WebView webView;
    /**
     * Written on the main thread by setharga and onPageStarted, and read on the WebView's
     * background thread by performClick, so it needs to be volatile.
     */
    private volatile String pageUrl;

    /**
     * bio is 1 while biometrics are in use or have succeeded, and 0 for manual PIN entry. eksekusi
     * shows the PIN dialog only at 0. timeout counts polling rounds in kirimpesan.
     */
    private int timeout = 0, bio = 0;
    private format formatter;

    String getUrl;
    SwipeRefreshLayout swLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new plugin();
        formatter = new format();
        MyXMPP messenger = new MyXMPP();
        ym = messenger;
        messenger.isLogin();
        sharedPrefs = new Sharedpref(this);
        sharedPrefs.setActive_time(formatter.getNown());

        if (helper.isNetworkAvailable(this)) {

            setContentView(R.layout.profil);

            swLayout = findViewById(R.id.swlayout);
            // The spinner stays until onPageFinished, which also disables the layout, so
            // pull-to-refresh only works before the first page finishes loading.
            swLayout.setRefreshing(true);
            swLayout.setOnRefreshListener(() -> {
                setharga(sharedPrefs.getBaseTRAIN() + "?kode=" + sharedPrefs.getKode() + "&imei=" + helper.getImei(this).replace("-", ""));
            });

            // The same URL is built for the first load and for refresh. For example, an IMEI of
            // "35-1234" becomes "imei=351234".
            setharga(sharedPrefs.getBaseTRAIN() + "?kode=" + sharedPrefs.getKode() + "&imei=" + helper.getImei(this).replace("-", ""));
            System.out.println(sharedPrefs.getBaseTRAIN() + "?kode=" + sharedPrefs.getKode() + "&imei=" + helper.getImei(this).replace("-", ""));
        } else {
            setContentView(R.layout.konesigagal);
            addListenerButton();
        }
    }


    @SuppressLint("NewApi")
    private void addListenerButton() {
        final TextView btnlanjutkan = findViewById(R.id.btnlanjutkan);
        btnlanjutkan.setOnClickListener(v -> finish());
    }

    @SuppressLint("JavascriptInterface")
    private void setharga(String url) {
        webView = findViewById(R.id.mybrowser);
        webView.getSettings().setJavaScriptEnabled(true);

        // Exposed to page script as window.ok. Its methods run on a WebView background thread
        // rather than the main thread, so dialogs are posted to the main looper. Calls are
        // ignored unless the current page has the same origin as the built URL.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void performClick(String strInput) {
                // Only the part before the first "#" is used as the command. For example,
                // "KAI.ABC123#x" gives perintah "KAI.ABC123". kirimpesan later reads the parts
                // before and after the first dot, so the command needs one.
                String[] strTemp = strInput.split("#");
                if (strTemp.length > 0 && pageUrl != null && isSameOrigin(pageUrl, url)) {
                    String perintah = strTemp[0];

                    {
                        // A worker thread polls the dialog value, which is reset to "-" first so
                        // an earlier answer is not mistaken for this one. "1" (YA) starts aut on
                        // the UI thread, and "2" or "c" end the thread. Any other value keeps the
                        // loop polling with no limit.
                        new Thread() {
                            public void run() {
                                helper.setValueDialog("-");

                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> helper.setYesNoDialog(Train.this, "Bayar sekarang ?", "YA", "TIDAK", false));
                                while (true) {
                                    helper.setDelay(1);
                                    switch (helper.getValueDialog()) {
                                        case "1":
                                            runOnUiThread(() -> {
                                                aut(perintah);
                                            });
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
            }
        }, "ok");

        webView.setWebViewClient(new Browser_Home());

        String extraUrl = getIntent().getStringExtra("url");
        // A "url" extra is loaded only when it shares scheme, host and port with the built URL.
        // Otherwise the built URL is loaded.
        if (extraUrl != null && isSameOrigin(extraUrl, url)) {
            pageUrl = extraUrl;
            webView.loadUrl(extraUrl);
        } else {
            pageUrl = url;
            webView.loadUrl(url);
        }
    }

    private boolean isSameOrigin(String candidate, String reference) {
        Uri target = Uri.parse(candidate);
        Uri base = Uri.parse(reference);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    /**
     * Sets bio to 1 and clears the dialog value before prompting. Success writes the stored PIN
     * into the dialog value, so eksekusi sends at once without showing a dialog. An error, which
     * includes pressing the "PIN Manual" negative button, sets bio to 0 and moves to manual entry.
     * A single failed match only shows a toast and leaves the prompt open. An exception while
     * building the prompt also falls back to manual entry.
     */
    private void aut(String perintah) {
        try {
            bio = 1;
            helper.setValueDialog("-");
            Executor executor = ContextCompat.getMainExecutor(this);
            BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    Toast.makeText(getApplicationContext(), "Input PIN Manual", Toast.LENGTH_SHORT).show();
                    bio = 0;
                    eksekusi(perintah);
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    bio = 1;
                    helper.setValueDialog(sharedPrefs.getPin());
                    eksekusi(perintah);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
                }
            });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("javapay")
                    .setSubtitle("Authenticate PIN")
                    .setNegativeButtonText("PIN Manual")
                    .build();

            biometricPrompt.authenticate(promptInfo);
        } catch (Exception e) {
            helper.setValueDialog("-");
            bio = 0;
            eksekusi(perintah);
        }
    }

    /**
     * The PIN dialog shows only when bio is 0, with the last argument set from whether getjpin is
     * "1". The polling loop stops without sending on "". On "-0-" it resets to "-" and starts a
     * fresh eksekusi, which shows the dialog again. Any other value besides "-" is taken as the
     * PIN and passed to kirimpesan on this worker thread.
     */
    private void eksekusi(String perintah) {
        new Thread() {
            public void run() {
                ym.isLogin();
                runOnUiThread(() -> {
                    ym.isLogin();

                    if (bio == 0) {
                        if (sharedPrefs.getjpin().equals("1")) {
                            helper.setInputDialog2(Train.this, "MASUKKAN PIN", "OK", true, true);
                        } else {
                            helper.setInputDialog2(Train.this, "MASUKKAN PIN", "OK", true, false);
                        }
                    }
                });

                while (true) {
                    if (helper.getValueDialog().equals("")) {
                        break;
                    }
                    if (helper.getValueDialog().equals("-0-")) {
                        helper.setValueDialog("-");
                        eksekusi(perintah);
                        break;
                    } else {
                        if (!helper.getValueDialog().equals("-")) {
                            kirimpesan(perintah);
                            break;
                        }
                    }
                    helper.setDelay(1);
                }
            }
        }.start();
    }

    /**
     * Runs on a worker thread, so dialogs are posted to the main looper. The received-from value
     * is reset to "-" before sending, so the sender of an earlier reply cannot satisfy the check
     * below. Either send failure shows the retry dialog and returns before polling.
     */
    private void kirimpesan(String stringpesan) {
        final Handler handler1 = new Handler(Looper.getMainLooper());
        handler1.post(() -> helper.setProgresdialog(this, "", "Mohon tunggu"));

        MyXMPP.setReceivedFrom("-");
        try {
            ym.sendMessanges(sharedPrefs.getToken(), server.getYmCenter(), stringpesan + "." + helper.getValueDialog(), sharedPrefs.getImei(), sharedPrefs.getTipe(), sharedPrefs.getUsername(), sharedPrefs.getPassword(), sharedPrefs.getPin(), sharedPrefs.getNama(), sharedPrefs.getKode());
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            handler1.post(() -> {
                helper.stopProgresdialog();
                helper.setDialog(this, "Gagal mengirim pesan. Silahkan coba lagi");
            });
            return;
        } catch (Exception e) {
            e.printStackTrace();
            handler1.post(() -> {
                helper.stopProgresdialog();
                helper.setDialog(this, "Gagal mengirim pesan. Silahkan coba lagi");
            });
            return;
        }

        // Each round waits setDelay(1), and after 30 rounds without a match from the sender
        // "TIMEOUT" is shown.
        timeout = 0;
        while (true) {
            timeout = timeout + 1;
            // The sender is reset before sending, so a reply arriving at any time after that is
            // taken.
            msg = MyXMPP.getReceivedMsg();
            helper.setDelay(1);
            // A reply counts when the configured sender string contains the received-from value.
            if (MyXMPP.getReceivedFrom() != null && server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
                // With stringpesan "KAI.ABC123.1234", rc is "KAI" and sn is "ABC123". The trailing
                // PIN is ignored.
                String rc = stringpesan.split("\\.")[0];
                String sn = stringpesan.split("\\.")[1];
                msg = MyXMPP.getReceivedMsg();

                // "SDG DIPROSES" records the transaction, opens History and closes this screen. Any
                // other reply from the sender, e.g. one naming sn or reporting a wrong PIN, is shown
                // as it is.
                if (msg.toUpperCase().contains("SDG DIPROSES")) {
                    final Handler handler3 = new Handler(Looper.getMainLooper());
                    handler3.post(() -> {
                        helper.stopProgresdialog();
                        // Records the transaction through trx_temp before History is opened and
                        // this screen finishes.
                        volleyPost(rc, sn);
                        helper.setDelay(1);
                        startActivity(new Intent(this, History.class));
                        try {
                            finish();
                        } catch (Exception e) {
                        }
                    });
                } else {
                    final Handler handler3 = new Handler(Looper.getMainLooper());
                    handler3.post(() -> {
                        helper.stopProgresdialog();
                        helper.setDialog(this, msg);
                    });
                }
                break;
            }

            if (timeout >= 30) {
                helper.stopProgresdialog();
                final Handler handler4 = new Handler(Looper.getMainLooper());
                handler4.post(() -> helper.setDialog(this, "TIMEOUT"));
                break;
            }
        }
    }

    /**
     * Adds the account code and the dash-free IMEI to the trx_temp URL, and hands the code, sn and
     * rc to the plugin's POST helper.
     */
    private void volleyPost(String rc, String sn) {
        String mUrl = "https://api.example/android/trx_temp?kode=" + sharedPrefs.getKode() + "&imei=" + helper.getImei(this).replace("-", "");

        helper.volleyPost(this, mUrl, sharedPrefs.getKode(), sn, rc);
    }


    private class Browser_Home extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Keeps pageUrl on the page now loading, so performClick checks the origin of the
            // current page and not only the first one.
            pageUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            swLayout.setRefreshing(false);
            swLayout.setEnabled(false);
        }
    }

    /**
     * Consumes Back. When the WebView has history and the current URL contains "/review", "/seat",
     * "/payment_status" or "/train", the screen closes instead of stepping back. With no history
     * it also closes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView != null && webView.canGoBack()) {
                String mUrl = webView.getUrl();
                if (mUrl.contains("/review") || mUrl.contains("/seat") || mUrl.contains("/payment_status") || mUrl.contains("/train")) {
                    finish();
                } else {
                    webView.goBack();
                }
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
