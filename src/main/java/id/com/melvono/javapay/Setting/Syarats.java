/*
 * Shows either the terms page or the privacy page from the server in a WebView, with a progress
 * dialog and a countdown that gives up after 120 ticks. The countdown thread and onPageFinished
 * share the timeout field. A finished page closes the dialog and pushes timeout past the limit so
 * the loop ends. Otherwise, at 120 the activity shows a timeout toast and finishes. A load error,
 * or no network at start, swaps in the failure layout, whose button closes the activity.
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

public class Syarats extends Activity {

    private WebView webView;
    private int timeout = 0;
    private TextView tvIsi;
    private plugin utils;
    private format formatter;
    private Sharedpref prefs;
    WebView myBrowser;
    String getUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new plugin();
        formatter = new format();
        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        if (utils.isNetworkAvailable(Syarats.this)) {
            setContentView(R.layout.syaratketentuan);
            // The countdown runs only here, where its progress dialog exists.
            setTimeout();
            ImageButton btn_back = findViewById(R.id.btn_back);
            btn_back.setOnClickListener(v -> finish());
            webView = findViewById(R.id.mybrowser);
            webView.getSettings().setJavaScriptEnabled(true);
            utils.setProgresdialog(Syarats.this, "", "Mohon tunggu");
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only plain http links leave the app through an ACTION_VIEW intent; https and
                    // other schemes keep loading in this WebView.
                    if (url != null && url.startsWith("http://")) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else {
                        return false;
                    }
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
                    // Replacing the layout discards the old views, so addListenerButton must run
                    // after it to wire the failure screen's button.
                    setContentView(R.layout.konesigagal);
                    addListenerButton();
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                public void onPageFinished(WebView view, String url) {
                    // Acts only while the dialog is still showing, so only the first finished page
                    // stops the countdown.
                    if (utils.getProgresdialogshow()) {
                        utils.stopProgresdialog();
                        // 121 is past the loop's limit: at its next check the thread sees timeout
                        // is not 120 and is above 120, so it exits without firing the timeout.
                        timeout = 121;
                    }
                }
            });

            String s = getIntent().getStringExtra("id");
            // An "id" extra such as "0" or "10" selects the terms page; any value without a 0
            // selects the privacy page.
            if (s.contains("0")) {
                TextView txt_page = findViewById(R.id.page_title);
                txt_page.setText("Syarat & Ketentuan");
                webView.loadUrl(prefs.getBaseUrl() + "get_page_android?n=SYARAT");
            } else {
                TextView txt_page = findViewById(R.id.page_title);
                txt_page.setText("Kebijakan Privasi");
                webView.loadUrl(prefs.getBaseUrl() + "get_page_android?n=KEBIJAKAN");
            }
        } else {
            setContentView(R.layout.konesigagal);
            addListenerButton();
        }
    }

    private void addListenerButton() {
        TextView btnlanjutkan = findViewById(R.id.btnlanjutkan);
        btnlanjutkan.setOnClickListener(v -> finish());
    }

    private void setTimeout() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // timeout is incremented before each delay, so the timeout fires on the 120th
                // pass, after 120 calls to utils.setDelay(1).
                do {
                    timeout++;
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
                        // The break ends the thread right after posting the timeout, so the
                        // timeout action is posted only once.
                        break;
                    }
                } while (timeout <= 120);
            }
        };
        thread.start();
    }

}
