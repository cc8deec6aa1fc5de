/*
 * Profile screen that shows a server page in a JavaScript-enabled WebView inside a
 * swipe-to-refresh layout. Each refresh calls setharga again, which rebuilds the WebView client
 * and reloads the profile address from the stored base URL, code and device id. Links whose
 * address contains a fixed marker open Tiket instead of loading in the page. A load error, or no
 * network at the start, swaps in the offline layout, whose button finishes the activity.
 */
package id.com.melvono.javapay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import id.com.melvono.javapay.lain.Tiket;

import library.Sharedpref;
import library.format;
import library.plugin;

public class Website extends AppCompatActivity {

    private plugin plugin;
    private Sharedpref prefs;
    SwipeRefreshLayout swLayout;

    private int timeout=0;
    /**
     * Static. onCreate sets it to the most recently created instance, and onDestroy clears it
     * when that instance is destroyed.
     */
    public static Activity vI = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profil);
        vI = this;
        plugin = new plugin();
        format formatter = new format();
        prefs = new Sharedpref(Website.this);
        prefs.setActive_time(formatter.getNown());
        if (plugin.isNetworkAvailable(Website.this)) {
            swLayout = (SwipeRefreshLayout)findViewById(R.id.swlayout);
            // The spinner starts at once and stays on until onPageFinished or onReceivedError
            // turns it off.
            swLayout.setRefreshing(true);
            setharga();
            swLayout.setOnRefreshListener(() -> setharga());
        }else{
            setContentView(R.layout.konesigagal);
            addListenerButton();
        }

    }

    @Override
    protected void onDestroy() {
        if (vI == this) {
            vI = null;
        }
        super.onDestroy();
    }

    private void addListenerButton() {
        TextView btnAdd = (TextView) findViewById(R.id.btnlanjutkan);
        btnAdd.setOnClickListener(view -> finish());
    }

    private void setharga(){
            // This runs on every refresh, each time replacing the client and starting a new load.
            WebView browser = (WebView) findViewById(R.id.mybrowser);
            browser.getSettings().setJavaScriptEnabled(true);
            browser.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Any address containing this text opens Tiket, and returning true keeps the
                    // WebView from loading it.
                    if(url.contains("jambu")){
                        runOnUiThread(() -> {
                            Intent aa = new Intent(Website.this, Tiket.class);
                            startActivity(aa);
                        });
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    swLayout.setRefreshing(false);
                }

                @Override
                public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                    try {
                        view.stopLoading();
                    } catch (Exception e) {
                    }

                    if (view.canGoBack()) {
                        view.goBack();
                    }

                    // The spinner is stopped before the layout swap, since a failed load may never
                    // reach onPageFinished.
                    swLayout.setRefreshing(false);
                    view.loadUrl("about:blank");
                    setContentView(R.layout.konesigagal);
                    addListenerButton();
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });

            // Dashes are removed from the device id, so "12-34" is sent as "1234".
            browser.loadUrl(prefs.getBaseUrl()+"profil?kode="+prefs.getKode()+"&imei="+plugin.getImei(Website.this).replace("-",""));


    }




}
