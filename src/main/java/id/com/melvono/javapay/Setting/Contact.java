/*
 * Loads the contact page from the server into a WebView behind a progress dialog, or shows the
 * failure layout straight away when the network check fails. A background watchdog counts up the
 * shared timeout field and closes the activity at 120, while onPageFinished raises the field past
 * that limit to stop it. Load errors replace the WebView layout with the failure layout, whose
 * button closes the activity.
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

public class Contact extends Activity {

    private TextView tvIsi;
    private plugin utils;
    private format formatter;
    String getUrl;
    WebView myBrowser;
    private WebView webView;
    private int timeout=0;
    private Sharedpref prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils 	= 	new plugin();
        formatter=  new format();

        prefs	= 	new Sharedpref(this);

        prefs.setActive_time(formatter.getNown());

        if (utils.isNetworkAvailable(this)) {

            setContentView(R.layout.syaratketentuan);
            ImageButton btnBack =(ImageButton) findViewById(R.id.btn_back);
            btnBack.setOnClickListener(view -> {
                finish();
            });

            // Started before the WebView is configured, and only on the online path, so the
            // offline screen never closes by itself.
            setTimeout();

            webView = (WebView) findViewById(R.id.mybrowser);

            webView.getSettings().setJavaScriptEnabled(true);
            utils.setProgresdialog(this,"","Mohon tunggu");

            webView.setWebViewClient(new WebViewClient() {
                // Every link opens in an external app
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true keeps the WebView from loading the URL itself; the intent
                    // goes to whichever app handles it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {

                    // A failing stopLoading is ignored so the fallback steps below still run.
                    try {
                        view.stopLoading();
                    } catch (Exception e) {
                    }

                    if (view.canGoBack()) {
                        view.goBack();
                    }
                    view.loadUrl("about:blank");
                    // addListenerButton looks up its button in this new layout, so it must follow
                    // setContentView.
                    setContentView(R.layout.konesigagal);
                    addListenerButton();
                    super.onReceivedError(view, errorCode, description, failingUrl);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Only while the dialog shows: this stops it once and moves the counter to
                    // 121, above the watchdog limit.
                    if (utils.getProgresdialogshow()) {
                        utils.stopProgresdialog();
                        synchronized (Contact.this) {
                            timeout = 121;
                        }
                    }
                }
            });

            // Same endpoint as the about page, with CONTACT_US as the n parameter.
            webView.loadUrl(prefs.getBaseUrl() + "get_page_android?n=CONTACT_US");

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
                // Example: if the page finishes at count 40, the field becomes 121, the next
                // increment gives 122, the equality test fails and timeout <= 120 ends the loop
                // without closing the page.
                do {
                    synchronized (Contact.this) {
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
