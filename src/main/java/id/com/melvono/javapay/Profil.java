/*
 * Shows the profile page from the server in a WebView with pull-to-refresh, or shows the
 * connection-failure layout when offline. The static vI exposes the live instance. It is set in
 * onCreate and cleared in onDestroy only while it still points at this instance. Any link whose
 * URL contains "jambu" opens the Tiket screen instead of loading in the page. No timeout watchdog
 * runs here, so the spinner stops only when a page finishes or fails.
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

import library.plugin;

public class Profil extends AppCompatActivity {
    /**
     * Holds the most recently created Profil, or null once that instance is destroyed.
     */
    public static Activity vI = null;
    private plugin plugin;
    private library.Sharedpref sharedPref;
    SwipeRefreshLayout swLayout;
    private int timeout = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile layout is set before the network check, and the offline branch then replaces
        // it with the failure layout.
        this.setContentView(R.layout.profil);

        vI = this;

        plugin = new plugin();
        library.format format = new library.format();
        this.sharedPref = new library.Sharedpref(Profil.this);
        this.sharedPref.setActive_time(format.getNown());
        if (plugin.isNetworkAvailable(this)) {
            swLayout = findViewById(R.id.swlayout);

            swLayout.setRefreshing(true);
            setharga();

            swLayout.setOnRefreshListener(this::setharga);
        } else {

            setContentView(R.layout.konesigagal);
            addListenerButton();

        }
    }

    @Override
    protected void onDestroy() {
        // An older instance destroyed after a newer one was created leaves the newer instance's
        // reference in place.
        if (vI == this) {
            vI = null;
        }
        super.onDestroy();
    }

    private void addListenerButton() {

        TextView btnlanjutkan = findViewById(R.id.btnlanjutkan);
        btnlanjutkan.setOnClickListener(view -> finish());

    }

    private void setharga() {

        WebView myBrowser = findViewById(R.id.mybrowser);

        myBrowser.getSettings().setJavaScriptEnabled(true);
        myBrowser.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The match is a plain substring test anywhere in the URL. Returning true stops
                // the WebView from loading the link, and the Tiket screen is started through a
                // posted runnable.
                if (url.contains("jambu")) {
                    runOnUiThread(() -> {

                        Intent intrasok2 = new Intent(Profil.this, Tiket.class);
                        startActivity(intrasok2);

                    });

                    return true;
                }

                // Every other link gets the WebViewClient default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swLayout.setRefreshing(false);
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

                // Turns off the spinner, blanks the page and swaps in the failure layout, whose
                // button closes this screen.
                swLayout.setRefreshing(false);

                view.loadUrl("about:blank");
                setContentView(R.layout.konesigagal);
                addListenerButton();

                super.onReceivedError(view, errorCode, description, failingUrl);
            }


        });

        // Builds the URL as base URL + "profil?kode=" + stored kode + "&imei=" + IMEI with its
        // dashes removed.
        myBrowser.loadUrl(sharedPref.getBaseUrl() + "profil?kode=" + sharedPref.getKode() + "&imei=" + plugin.getImei(Profil.this).replace("-", ""));

    }

}
