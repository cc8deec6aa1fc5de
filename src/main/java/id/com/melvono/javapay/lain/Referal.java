/*
 * Shows the server's referral page in a WebView with a swipe-to-refresh spinner. A background
 * counter closes the activity with a toast if the page has not finished loading in time.
 * onPageFinished pushes the shared timeout counter past the limit, which stops that counter. If
 * there is no network or the load fails, the konesigagal layout is shown, and its continue button
 * closes the activity.
 */
package id.com.melvono.javapay.lain;

import android.content.Context;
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

import id.com.melvono.javapay.R;

import library.Sharedpref;
import library.format;
import library.plugin;

public class Referal extends AppCompatActivity {
    Toolbar toolbar;
    private plugin plugin;
    private format formatter;
    private TextView tvIsi;
    Context context;
    String getUrl;
    private Sharedpref prefs;
    WebView myBrowser;
    SwipeRefreshLayout swLayout;
    private WebView webView;
    /**
     * Read and written by both the UI callbacks and the timeout thread; 121 means the page has
     * finished and the count should stop.
     */
    private int timeout = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        plugin = new plugin();
        formatter = new format();
        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        // With no network, only the offline layout and its button are set up; no page load or
        // timeout thread starts.
        if(plugin.isNetworkAvailable(this)){
            setContentView(R.layout.activity_history);
            swLayout = findViewById(R.id.swlayout);
            swLayout.setRefreshing(true);
            swLayout.setOnRefreshListener(() -> setharga());
            setharga();
            setTimeout();
            ((TextView)findViewById(R.id.page_title)).setText("Referal");
            ((ImageButton)findViewById(R.id.btn_back)).setOnClickListener(view -> finish());
        }
        else{
            setContentView(R.layout.konesigagal);
            // btnlanjutkan exists only in the konesigagal layout, so this runs after that layout
            // is set.
            addListenerButton();
        }

    }

    private void addListenerButton() {
        ((TextView)findViewById(R.id.btnlanjutkan)).setOnClickListener(view -> finish());
    }

    /**
     * Each call, including each refresh, sets a new client and reloads the "referal" path with
     * kode and the IMEI without hyphens.
     */
    private void setharga(){
        webView = findViewById(R.id.mybrowser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ((url != null) && url.startsWith("http://")) {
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
                } catch (Exception e) {}
                if (view.canGoBack()) {
                    view.goBack();
                }
                swLayout.setRefreshing(false);
                view.loadUrl("about:blank");
                // The error path swaps the screen to the offline layout and re-attaches its button
                // listener, since setContentView replaces the views.
                setContentView(R.layout.konesigagal);
                addListenerButton();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            public void onPageFinished(WebView view, String url) {
                swLayout.setRefreshing(false);
                // 121 is past both the equality check and the loop bound, so the timeout thread
                // ends quietly.
                timeout = 121;
            }
        });
        webView.loadUrl(prefs.getBaseUrl() + "referal" + "?kode=" + prefs.getKode() + "&imei=" + plugin.getImei(this).replace("-", ""));
    }
    /**
     * Counts up once per plugin.setDelay(1). The count starts only from onCreate and is not
     * restarted by a refresh.
     */
    private void setTimeout(){
        new Thread() {
            public void run() {
                do {
                    timeout++;
                    plugin.setDelay(1);
                    // The 120th pass posts the timeout toast and finish to the UI thread, then
                    // returns so no further passes run.
                    if (timeout == 120) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // para proses yg brjlan diluar thread ini
                                plugin.setToast(getBaseContext(),"TIMEOUT, Silahkan perikasa jaringan dan ulangi lagi");
                                finish();

                            }
                        });
                        return;
                    }
                } while (timeout <= 120);
            }
        }.start();

    }
}
