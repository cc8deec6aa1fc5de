/*
 * Shows a web page in a WebView inside a pull-to-refresh layout, picking the URL from the intent
 * extras "jns", "cap", "url" and "nominal", and hands any download the page starts to the system
 * DownloadManager. onCreate records the active time, starts a background timeout counter, then
 * calls setharga; pull-to-refresh calls setharga again. The counter thread and the WebViewClient
 * share timeout and pageLoaded. When the page finishes, onPageFinished sets pageLoaded and pushes
 * timeout past 120 so the thread exits; if 120 delay ticks pass first, the activity shows a toast
 * and finishes.
 */
package id.com.melvono.javapay.lain;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import id.com.melvono.javapay.R;

import java.util.Objects;

import library.Sharedpref;
import library.format;
import library.plugin;

public class Detail_tiket extends Activity {
    private Sharedpref prefs;
    private format formatter;
    private plugin utils;
    private WebView  webView;
    private TextView tvIsi;
    private String nominal,jns;
    Context context;
    String getUrl;
    WebView myBrowser;
    Toolbar toolbar ;
    SwipeRefreshLayout swLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profil);
        swLayout = (SwipeRefreshLayout)findViewById(R.id.swlayout);
        // The spinner stays on from here until onPageFinished turns it off.
        swLayout.setRefreshing(true);

        utils = new plugin();
        formatter = new format();
        // start rread preferences
        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
       // The counter starts before the first load so that a page that never finishes still ends
       // the activity.
       setTimeout();

        nominal=getIntent().getStringExtra("nominal");
        // The jns extra must be present, because setharga calls jns.equals on it.
        jns=getIntent().getStringExtra("jns");
        swLayout.setOnRefreshListener(() -> setharga());
        setharga();
    }

    private void setharga() {

        // Each call looks up the WebView again and installs a new client and download listener, so
        // a refresh reloads the chosen URL with the same handlers.
        webView = (WebView) findViewById(R.id.mybrowser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("http://")) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swLayout.setRefreshing(false);
                // stops the timeout thread
                pageLoaded = true;
                // Setting 121 sends the counter thread into its "greater than 120" branch, so it
                // returns without closing the activity.
                timeout=121;
            }
        });

        // The request carries the page's cookies for that URL and the WebView's user agent, so the
        // server sees the same session. The file is saved under the guessed file name in the
        // public Downloads directory, and a notification is shown when it completes.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            String cookies = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("cookie", cookies);
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading File...");
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show(); //Notify client that download is beginning
        });
        // Three cases. If jns is "0", the URL is the base URL plus the "cap" extra, with kode, the
        // IMEI with dashes removed, and the raw "url" extra appended as the query. If jns contains
        // "100" (for example "100" or "2100") or there is no "url" extra, topup_page is loaded
        // with n=nominal. Otherwise the "url" extra is loaded as is.
        if (jns.equals("0"))
            webView.loadUrl(prefs.getBaseUrl()+getIntent().getStringExtra("cap") + "?kode=" + prefs.getKode() + "&imei=" + utils.getImei(this).replace("-","")+ "&"+getIntent().getStringExtra("url"));

        else if (jns.contains("100") || getIntent().getStringExtra("url") == null)
            webView.loadUrl(prefs.getBaseUrl()+"topup_page?kode=" + prefs.getKode() + "&imei=" + utils.getImei(this).replace("-","")+"&n="+nominal);
        else
            webView.loadUrl(Objects.requireNonNull(getIntent().getStringExtra("url")));
    }

    /**
     * Counts delay ticks for the load timeout; onPageFinished sets it to 121 to stop the counter.
     */
    private int timeout = 0;
    private volatile boolean pageLoaded = false;
    private void setTimeout() {
        Thread str = new Thread(){
            @Override
            public void run(){
                // Each pass increments and then waits one utils.setDelay(1) tick. Exactly at 120
                // the thread posts the timeout action and returns. The runnable checks pageLoaded
                // again on the UI thread because the page may finish after the post, and in that
                // case nothing happens.
                while (true){
                    timeout++;
                    utils.setDelay(1);

                    if (timeout == 120){
                        Detail_tiket.this.runOnUiThread(() -> {
                            if (pageLoaded) return;
                            utils.setToast(getBaseContext(), "TIMEOUT, Silahkan perikasa jaringan dan ulangi lagi");
                            finish();
                        });
                        return;}
                    else if(timeout>120)
                        return;

                }
            }
        };str.start();

    }

}
