/*
 * Shows the balance-mutation page from the server in a WebView, or shows the connection-failure
 * layout when no network is available. onCreate records the active time, loads the page through
 * setharga and starts the setTimeout watchdog thread. The watchdog and the page callbacks share
 * the timeout counter. The thread adds one to it after each plugin.setDelay(1) pause, and
 * onPageFinished sets it to 121 so the thread's loop ends quietly. If the counter reaches 120
 * first, the activity shows a toast and finishes. Pull-to-refresh calls setharga again.
 */
package id.com.melvono.javapay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import library.format;
import library.plugin;

public class Mutasi extends AppCompatActivity {

    WebView myBrowser;
    private plugin plugin;
    private library.format format;
    private library.Sharedpref sharedPref;
    SwipeRefreshLayout swLayout;
    private TextView tvIsi;
    /**
     * Written by the UI thread and by the watchdog thread: values 1 to 120 count pauses, 120
     * triggers the timeout and 121 marks a finished page.
     */
    private volatile int timeout = 0;
    private WebView webView;
    String getUrl;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        plugin = new plugin();
        format = new format();
        this.sharedPref = new library.Sharedpref(Mutasi.this);
        // The active time is recorded and committed before the network check, so it is saved even
        // when the offline layout is shown.
        this.sharedPref.setActive_time(this.format.getNown());
        this.sharedPref.setCommit();

        if (plugin.isNetworkAvailable(this)) {
            setContentView(R.layout.activity_history);
            swLayout = findViewById(R.id.swlayout);

            // The spinner stays on until onPageFinished or onReceivedError turns it off.
            swLayout.setRefreshing(true);
            swLayout.setOnRefreshListener(() -> {
                setharga();
            });

            setharga();
            // The watchdog is started only here, so refreshes do not restart the counter. After a
            // first page has finished, a later slow refresh has no timeout.
            setTimeout(); //Untuk checking jika ada timeout dari koneksi

            TextView tJudul = findViewById(R.id.page_title);
            tJudul.setText("MUTASI SALDO");

            ImageButton tsi = findViewById(R.id.btn_back);
            tsi.setOnClickListener(view -> finish());

        } else {
            // On this path swLayout is never assigned and no watchdog runs.
            setContentView(R.layout.konesigagal);
            addListenerButton();
        }

    }

    private void addListenerButton() {
        TextView btnlanjutkan = findViewById(R.id.btnlanjutkan);
        btnlanjutkan.setOnClickListener(view -> finish());
    }

    /**
     * Re-finds the WebView, installs a fresh client and loads the URL again, so it serves both the
     * first load and each pull-to-refresh.
     */
    private void setharga() {
        webView = findViewById(R.id.mybrowser);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only plain http links are handed to an outside viewer through ACTION_VIEW. https
                // and any other scheme return false and load inside this WebView.
                if (url != null && url.startsWith("http://")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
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

                // onReceivedError leaves the counter below 121, so the watchdog keeps counting and
                // can still finish the activity later.
                swLayout.setRefreshing(false);

                view.loadUrl("about:blank");
                setContentView(R.layout.konesigagal);
                addListenerButton();

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swLayout.setRefreshing(false);
                synchronized (Mutasi.this) {
                    // 121 is above the loop bound of 120, so the watchdog's while test fails and
                    // the thread exits without the toast. Taking the same lock as the increment
                    // keeps the two writes from interleaving.
                    timeout = 121;
                }
            }
        });

        // The IMEI has its dashes removed before it is sent, so "35-1234" is sent as imei=351234.
        webView.loadUrl(sharedPref.getBaseUrl() + "mutasi?kode=" + sharedPref.getKode() + "&imei=" + plugin.getImei(this).replace("-", ""));
    }
    private void setTimeout() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                do {
                    synchronized (Mutasi.this) {
                        // The increment holds the activity lock, but the check below reads the
                        // field without it and relies on volatile.
                        timeout += 1;
                    }
                    plugin.setDelay(1);
                    // The check uses exact equality. After 120 pauses with no finished page the
                    // counter is 120, so the toast and finish are posted to the UI thread. If the
                    // page finished first, the value is 121 or 122, which skips the check and ends
                    // the loop.
                    if (timeout == 120) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                plugin.setToast(getBaseContext(), "TIMEOUT, Silahkan perikasa jaringan dan ulangi lagi");
                                finish();
                            }
                        });
                        break;
                    }
                } while (timeout <= 120);
            }
        };

        thread.start();
    }
}
