/*
 * Shows the user's transaction history in a WebView loaded from the base URL's "history" page with
 * kode and the dash-free IMEI, and swipe-to-refresh reloads it. Links carrying the same kode, IMEI
 * and "tujuan=" open Komplaintransaksi with tujuan, kode and tanggal taken from the URL instead of
 * loading. A worker thread counts up to 120 pauses and closes the screen with a toast unless
 * onPageFinished pushes the counter past 120 first. A load error swaps in the konesigagal layout,
 * whose button finishes the screen.
 */
package id.com.melvono.javapay.lain.komplain;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

import library.Sharedpref;
import library.format;
import library.plugin;

public class Komplaininfo extends AppCompatActivity {

    Context context;
    SwipeRefreshLayout swLayout;
    WebView myBrowser;
    String getUrl;

    Toolbar toolbar;

    /**
     * Set to the most recently created instance in onCreate.
     */
    public static Activity vI;
    private plugin pluginHelper;
    private format formatter;
    private Sharedpref prefs;
    private WebView webView;
    /**
     * Shared between the counter thread and onPageFinished, which writes 121 to stop the counter.
     */
    private int timeout = 0;
    private TextView tvIsi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        swLayout = findViewById(R.id.swlayout);
        swLayout.setRefreshing(true);

        vI = this;

        pluginHelper = new plugin();
        formatter = new format();

        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());

        // The counter starts before the first load, so a slow page still ends the screen.
        setTimeout();
        swLayout.setOnRefreshListener(() -> {
            setharga();
        });
        setharga();

        TextView ti17 = (TextView)this.findViewById(R.id.page_title);
        ti17.setText("KOMPLAIN TRANSAKSI");

        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(view -> {
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if(!isMyServiceRunning(Services.class)){
                Intent service = new Intent(this, Services.class);
                startService(service);
            }
        }catch (Exception e){}
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only bound after the error layout is set, since btnlanjutkan is looked up in that layout.
     */
    private void addListenerButton(){
        TextView tvKomplain = (TextView)findViewById(R.id.btnlanjutkan);
        tvKomplain.setOnClickListener(view -> {
            finish();
        });
    }

    private void setharga(){
        // Each call reassigns the client and reloads the page, which is how a refresh works.
        webView = (WebView)findViewById(R.id.mybrowser);
        //Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Links to a transaction open the complaint form instead of loading
                String bypass = "kode="+prefs.getKode()
                        +"&imei="+pluginHelper.getImei(Komplaininfo.this).replace("-","")
                        +"&tujuan=";
                // Case-insensitive match. It expects tujuan=, &ket= and &tgl= in that order:
                // "...tujuan=T1&ket=K1&tgl=D1" gives tujuan "T1", kode "K1" and tanggal "D1".
                if (url.toUpperCase().contains(bypass.toUpperCase())) {
                    runOnUiThread(() -> {
                        Intent intent = new Intent(Komplaininfo.this,Komplaintransaksi.class);
                        intent.putExtra("tujuan",url.substring(url.indexOf("tujuan=")+7,url.indexOf("&ket=")));
                        intent.putExtra("kode",url.substring(url.indexOf("&ket=")+5,url.indexOf("&tgl=")));
                        intent.putExtra("tanggal",url.substring(url.indexOf("&tgl=")+5));
                        startActivity(intent);
                    });
                }else{
                    return super.shouldOverrideUrlLoading(view,url);
                }
                // Returning true stops the WebView from loading the matched link.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try{
                    view.stopLoading();
                }
                catch(Exception e){}

                if(view.canGoBack()){
                    view.goBack();
                }

                swLayout.setRefreshing(false);
                view.loadUrl("about:blank");

                // Replacing the layout must come before addListenerButton so its findViewById sees
                // the error layout's button.
                setContentView(R.layout.konesigagal);
                addListenerButton();

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swLayout.setRefreshing(false);
                // 121 makes the counter loop's condition false, so it ends without the timeout
                // toast.
                timeout=121;
            }

        });

        webView.loadUrl(prefs.getBaseUrl()+"history?kode="
                + prefs.getKode() + "&imei=" + pluginHelper.getImei(Komplaininfo.this).replace("-",""));

    }

    private void setTimeout(){
        final Thread thread = new Thread(){
            @Override
            public void run() {
                do{
                    timeout++;
                    pluginHelper.setDelay(1);
                    // The toast and finish fire only when the counter reaches exactly 120.
                    if(timeout == 120){
                        runOnUiThread(() -> {
                            pluginHelper.setToast(getBaseContext(),"TIMEOUT, Silahkan perikasa jaringan dan ulangi lagi");
                            finish();
                        });
                        break;
                    }
                }while(timeout<=120);
            }

        };thread.start();
    }

}
