/*
 * Shows the about page from the server in a WebView, or the failure layout at once when the
 * network check fails. The page loads behind a progress dialog while a background watchdog counts
 * up the shared timeout field and closes the activity at 120. The WebViewClient stops that
 * watchdog by raising the field once the page finishes, and swaps in the failure layout if loading
 * fails.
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

public class About extends Activity {
    private plugin utils;
    /**
     * Written by both the watchdog thread and the UI thread: the watchdog counts it up, and
     * onPageFinished jumps it to 121 so the watchdog loop ends.
     */
    private volatile int timeout = 0;
    private TextView tvIsi;
    private format formatter;
    String getUrl;
    WebView myBrowser;
    private Sharedpref prefs;
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new plugin();
        formatter = new format();
        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        if (utils.isNetworkAvailable(this)) {
            setContentView(R.layout.syaratketentuan);
            // The watchdog runs only here, where its progress dialog exists.
            setTimeout();
            ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
            btnBack.setOnClickListener(view -> {
                finish();
            });

            webView = (WebView) findViewById(R.id.mybrowser);

            webView.getSettings().setJavaScriptEnabled(true);
            utils.setProgresdialog(this,"","Mohon tunggu");

            webView.setWebViewClient(new WebViewClient() {
                // Plain http links open in an external browser
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The null check keeps startsWith from throwing; any other URL, https
                    // included, returns false and loads inside this WebView.
                    if (url != null && url.startsWith("http://")) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {

                    // Any exception from stopLoading is ignored so the failure screen is still
                    // shown.
                    try {
                        view.stopLoading();
                    } catch (Exception e) {
                    }

                    if (view.canGoBack()) {
                        view.goBack();
                    }
                    view.loadUrl("about:blank");
                    // The failure layout replaces the whole content view, so addListenerButton
                    // must run after it; called earlier, findViewById would search the old layout.
                    setContentView(R.layout.konesigagal);
                    addListenerButton();
                    super.onReceivedError(view, errorCode, description, failingUrl);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The counter is raised only while the dialog is still showing, so a later
                    // page finish leaves it alone.
                    if (utils.getProgresdialogshow()) {
                        utils.stopProgresdialog();
                        synchronized (About.this) {
                            // 121 is past the watchdog limit: the next increment gives 122, the
                            // test for 120 fails and timeout <= 120 ends the loop without closing.
                            timeout = 121;
                        }
                    }
                }
            });

            // The page is chosen by the n query parameter appended to the stored base URL.
            webView.loadUrl(prefs.getBaseUrl() + "get_page_android?n=ABOUT_US");

        } else {
            setContentView(R.layout.konesigagal);
            addListenerButton();
        }
    }

    private void addListenerButton() {

        TextView btnRespect = (TextView) findViewById(R.id.btnlanjutkan);
        btnRespect.setOnClickListener(v -> {
            finish();
        });
    }


    // Closes the page if loading has not finished after about 120 seconds
    private void setTimeout() {
        new Thread() {
            @Override
            public void run() {
                // Each pass adds one and waits utils.setDelay(1); on the pass where the count
                // equals 120 it posts the close to the UI thread and breaks.
                do {
                    synchronized (About.this) {
                        timeout++;
                    }
                    utils.setDelay(1);

                    if (timeout == 120) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                utils.stopProgresdialog();
                                utils.setToast(getBaseContext(), "TIMEOUT, Silahkan perikasa jaringan dan ulangi lagi");
                                finish();
                            }
                        });
                        break;
                    }

                } while (timeout <= 120);
            }
        }.start();
    }
}
