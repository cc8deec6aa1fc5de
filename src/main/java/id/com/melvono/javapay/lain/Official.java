/*
 * Shows a quiz page from the server in a WebView and lets the page send commands back over XMPP.
 * onCreate picks the web layout or an offline layout, then calls setharga to load the page and
 * attach a JavaScript bridge. When the page calls the bridge, a worker thread waits for a yes/no
 * answer and then calls eksekusi. eksekusi sends the command and polls for a reply. Results are
 * shown as dialogs posted to the main looper, and the page is then reloaded. The ad view stays
 * hidden until an ad loads.
 */
package id.com.melvono.javapay.lain;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import data.provider;
import data.server;

import database.tbSetting;

import id.com.melvono.javapay.R;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.jxmpp.stringprep.XmppStringprepException;

public class Official extends AppCompatActivity {
    private tbSetting settings;
    private plugin plugin;
    private String pin;
    private String versi;
    private String password;
    private boolean statPass;
    private boolean statPin;
    private provider dataProvider;
    private Sharedpref prefs;
    SwipeRefreshLayout swLayout;

    private EditText txtpass;
    private EditText txtpass2;
    private AsyncTask<Void, Void, Boolean> connectionThread;
    private MyXMPP xmppClient;
    private int maxLimit = 0;
    /**
     * Public static field set to the instance in onCreate, so code outside this class can reach
     * the running activity; it points at the most recently created instance.
     */
    public static Activity mainActivity;
    private String nama;
    private format formatter;
    private String asig;
    private String passwordBaru;
    private String operator;
    private String passwordBaru2;
    private String nomorhp;
    private Button btn_lanjut;
    private EditText etIdagen;
    private EditText etNomorhp;
    private EditText etPin;
    /**
     * Poll counter for eksekusi; set to 0 before each wait and counted up to 30.
     */
    private int timeout;
    private String idagen;
    private String getUrl;
    private String imei;
    private String tipe;
    private Button bLogin;
    private String recMsg;
    private String value;
    /**
     * msg holds the reply text read in eksekusi; the dialog lambda posted to the main looper reads
     * this field when it runs, not a copy taken at post time.
     */
    private String username,msg;
    String harga;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        plugin = new plugin();
        formatter = new format();
        prefs = new Sharedpref(this);
        xmppClient = new MyXMPP();
        xmppClient.isLogin();
        mainActivity=this;

        dataProvider = new provider();
        plugin = new plugin();
        prefs = new Sharedpref(this);
        prefs.setnodialog(100);
        prefs.setCommit();
        // Offline, only the konesigagal layout is set and nothing else here runs, so swLayout and
        // the ad view are never assigned.
        if(plugin.isNetworkAvailable(this)) {
            setContentView(R.layout.activity_table2);
            swLayout = (SwipeRefreshLayout) findViewById(R.id.swlayout);
            // The spinner is shown before the first load; onPageFinished or onReceivedError in
            // setharga turns it off.
            swLayout.setRefreshing(true);
            setharga();
            // Pull-to-refresh reruns setharga, which re-adds the bridge and the client and reloads
            // the page.
            swLayout.setOnRefreshListener(this::setharga);
            ((TextView) findViewById(R.id.page_title)).setText("KUIS");
            ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(view -> finish());

            // ADS
            MobileAds.initialize(this, initializationStatus -> {
            });
            AdView mAdView = (AdView) findViewById(R.id.adView);
            // The banner starts hidden and only onAdLoaded makes it visible, so a failed request
            // leaves no empty space.
            mAdView.setVisibility(View.GONE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                }

                @Override
                public void onAdImpression() {
                }

                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdOpened() {
                }
            });
        }else{
            setContentView(R.layout.konesigagal);
        }
    }

    /**
     * Blocks the calling thread while it polls, so it must run off the main thread, as the worker
     * thread in performClick does. It shows the reply or "TIMEOUT" as a dialog and reloads the
     * page.
     */
    private void eksekusi(String perintah) {
        new android.os.Handler(Looper.getMainLooper()).post(() -> plugin.setProgresdialog(this,"","Mohon tunggu"));
        // The previous sender is overwritten before sending, so the loop below waits for a sender
        // recorded after this send and does not match an earlier reply.
        MyXMPP.setReceivedFrom("-");
        try {
            xmppClient.sendMessanges(prefs.getToken(), prefs.getCenter(), perintah, prefs.getImei(),prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            gagalKirim();
            return;
        }catch (Exception e){
            e.printStackTrace();
            gagalKirim();
            return;
        }
        timeout=0;
        do {
            timeout++;
            msg = MyXMPP.getReceivedMsg();
            plugin.setDelay(1);
            // A reply counts only when its sender is non-null and contained in
            // server.getYmSender(); messages from other senders leave the loop polling.
            if (!(MyXMPP.getReceivedFrom() == null) && server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
                plugin.stopProgresdialog();
                msg = MyXMPP.getReceivedMsg();
                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                    plugin.setDialog(this, msg);
                    setharga();
                });
                return;
            }
        }while (timeout<30);
        plugin.stopProgresdialog();
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            plugin.setDialog(this, "TIMEOUT");
            setharga();
        });
    }

    /**
     * Both the dialog calls are posted to the main looper because eksekusi calls this from a
     * worker thread.
     */
    private void gagalKirim() {
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            plugin.stopProgresdialog();
            plugin.setDialog(this, "Gagal mengirim pesan. Silahkan coba lagi");
        });
    }

    /**
     * Each call loads the quiz URL and attaches a JavaScript object named "ok". Through it, page
     * script can call performClick with one "//"-separated string.
     */
    private void setharga(){
        WebView webView = findViewById(R.id.mybrowser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void performClick(String data) {
                // Expected form is command//name//category//alert//message, and strings with fewer
                // than five parts are ignored. For example, "X//Budi//Final//0//Closed" only shows
                // "Closed". With any alert other than "0", a yes/no dialog appears and YA sends
                // "X".
                String[] xx = data.split("//");
                if(xx.length >=5){
                    String nama = xx[1];
                    String kategori = xx[2];
                    String perintah = xx[0];
                    String alert = xx[3];
                    String pesan = xx[4];
                    if(alert.equals("0")){
                        new android.os.Handler(Looper.getMainLooper()).post(() -> plugin.setDialog(Official.this, pesan));
                    }else{
                        new Thread() {
                            public void run() {
                                // The dialog value is reset before the dialog opens, so the poll
                                // below cannot read an answer left over from an earlier dialog.
                                plugin.setValueDialog("-");
                                new android.os.Handler(Looper.getMainLooper()).post(() -> plugin.setYesNoDialog(Official.this, "Kamu akan memilih "+nama+" pada event "+kategori+" ?", "YA", "TIDAK", false));
                                do{
                                    plugin.setDelay(1);
                                    // "1" (YA) sends the command, while "2" and "c" end without
                                    // sending. Any other value, including the "-" set above, keeps
                                    // the loop polling.
                                    switch (plugin.getValueDialog()) {
                                        case "c":
                                        case "2": return;
                                        case "1":
                                            eksekusi(perintah);
                                            return;
                                    }

                                }while (true);
                            }
                        }.start();
                    }
                }
            }
        },"ok");
        webView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same-origin links return false so the WebView loads them itself. Other links go
                // to an external app via ACTION_VIEW; a missing handler is ignored, and true stops
                // the WebView from loading them.
                if (isSameOrigin(url, prefs.getBaseUrl())) {
                    return false;
                }
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                swLayout.setRefreshing(false);
            }

            // On a load error the page is stopped, sent back if possible and blanked, the spinner
            // is stopped, and the offline layout replaces the screen.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    view.stopLoading();
                } catch (Exception e) {
                }

                if (view.canGoBack()) {
                    view.goBack();
                }
                swLayout.setRefreshing(false);
                view.loadUrl("about:blank");
                setContentView(R.layout.konesigagal);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // Hyphens are stripped from the IMEI before it goes into the query, so "12-34" becomes
        // "1234".
        webView.loadUrl(prefs.getBaseUrl()+"tebakan_berhadiah?kode="+ prefs.getKode()+"&imei="+plugin.getImei(this).replace("-",""));
    }

    static boolean isSameOrigin(String url, String baseUrl) {
        if (url == null || baseUrl == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(baseUrl);
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getPort() == target.getPort();
    }

}
