/*
 * Shows the server's version page in a WebView behind a progress dialog, guarded by a background
 * countdown that closes the activity with a timeout toast after 120 ticks. onPageFinished and
 * onDestroy both set the volatile stopCountdown flag. The loop checks this flag on each pass, and
 * the posted UI action checks it again before acting, so a finished page or a destroyed activity
 * cancels the timeout. Load errors, or no network at start, show the failure layout, whose button
 * finishes the activity.
 */
package id.com.melvono.javapay.Setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import id.com.melvono.javapay.R;

import library.Sharedpref;
import library.format;
import library.plugin;

public class Version extends Activity {
    private WebView webView;
    private int timeout = 0;
    /**
     * Volatile so that a write from the UI thread is seen by the countdown thread without other
     * synchronization.
     */
    private volatile boolean stopCountdown = false;
    private TextView tvIsi;
    private plugin utils;
    private format formatter;
    private Sharedpref prefs;
    String getUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new plugin();
        formatter = new format();
        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        if (utils.isNetworkAvailable(Version.this)) {
            setContentView(R.layout.syaratketentuan);
            ImageButton btn_back = findViewById(R.id.btn_back);
            btn_back.setOnClickListener(v -> finish());
            setTimeout();
            webView = findViewById(R.id.mybrowser);
            webView.getSettings().setJavaScriptEnabled(true);
            utils.setProgresdialog(Version.this, "", "Mohon tunggu");
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link, whatever its scheme, opens through an ACTION_VIEW intent, and
                    // the WebView stays on its page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    try {
                        view.stopLoading();
                    } catch (Exception e) {
                    }

                    if (view.canGoBack()) {
                        view.goBack();
                    }

                    view.loadUrl("about:blank");
                    setContentView(R.layout.konesigagal);
                    addListenerButton();
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                public void onPageFinished(WebView view, String url) {
                    if (utils.getProgresdialogshow()) {
                        utils.stopProgresdialog();
                        timeout = 121;
                        // Setting the flag as well as timeout lets both the loop and the
                        // already-posted timeout action see that the page finished.
                        stopCountdown = true;
                    }
                }
            });
            webView.loadUrl(prefs.getBaseUrl() + "get_page_android?n=VERSION");
        } else {
            setContentView(R.layout.konesigagal);
            addListenerButton();
        }
    }

    private void addListenerButton() {
        TextView btnlanjutkan = findViewById(R.id.btnlanjutkan);
        btnlanjutkan.setOnClickListener(v -> finish());

    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so a later tick does not close the dialog or call finish on a
        // destroyed activity.
        stopCountdown = true;
        super.onDestroy();
    }

    private void setTimeout() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                do {
                    timeout++;
                    utils.setDelay(1);
                    if (timeout == 120) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again here because the page can finish, or the activity
                                // can be destroyed, between posting this action and its running on
                                // the UI thread.
                                if (stopCountdown) {
                                    return;
                                }
                                utils.stopProgresdialog();
                                utils.setToast(getBaseContext(), "TIMEOUT, Silahkan perikasa jaringan dan ulangi lagi");
                                finish();
                            }
                        });
                        break;
                    }
                } while (timeout <= 120 && !stopCountdown);
            }
        };
        thread.start();
    }
}
