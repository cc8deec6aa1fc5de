/*
 * Shows the price list as a server page in a WebView, or a connection-failure screen when there is
 * no network. onCreate checks the network first and picks the layout; setharga loads the page and
 * runs again on pull-to-refresh. A load error swaps in the failure screen, whose button closes the
 * activity. On resume the background Services is started if it is not running.
 */
package id.com.melvono.javapay;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import library.Sharedpref;
import library.format;
import library.plugin;

public class Daftar_harga extends AppCompatActivity {
    private plugin p;
    private format f;
    private Sharedpref sp;
    private Context context;
    private WebView webView;
    SwipeRefreshLayout swLayout;
    private TextView tvIsi;
    private int timeout=0;
    String getUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        p = new plugin();
        f = new format();
        sp = new Sharedpref(this);
        // With no network the price page is never requested; the failure layout's button just
        // closes the screen.
        if(p.isNetworkAvailable(this)){
            setContentView(R.layout.syaratketentuan);
            swLayout = (SwipeRefreshLayout) findViewById(R.id.swlayout);
            swLayout.setRefreshing(true);
            // Each pull-to-refresh installs a new client and reloads the page.
            swLayout.setOnRefreshListener(() -> setharga());
            setharga();
            ((TextView) findViewById(R.id.page_title)).setText(("DAFTAR HARGA"));
            ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }else{
            setContentView(R.layout.konesigagal);
            addListenerButton();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            if (!isMyServiceRunning(Services.class)) {
                this.startService(new Intent(this, Services.class));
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
     * Loads daftar_harga for the stored reseller code and the device id with dashes removed; the
     * spinner stops when the page finishes or fails.
     */
    private void setharga() {
        webView=(WebView)findViewById(R.id.mybrowser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            // plain http links open in the external browser
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("http://")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    // Other links, including https ones, stay inside this WebView.
                    return false;
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                try {
                    view.stopLoading();
                } catch (Exception e) {
                }
                // On error the view stops, backs out and blanks, then the screen switches to the
                // failure layout and its button is wired again, because setContentView dropped the
                // old views.
                if (view.canGoBack()) {
                    view.goBack();
                }
                swLayout.setRefreshing(false);
                view.loadUrl("about:blank");
                setContentView(R.layout.konesigagal);
                addListenerButton();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            public void onPageFinished(WebView view, String url) {
                swLayout.setRefreshing(false);
            }
        });
        webView.loadUrl(sp.getBaseUrl()+"daftar_harga?kode="+ sp.getKode()+"&imei="+p.getImei(Daftar_harga.this).replace("-",""));
    }

    /**
     * Called only after the failure layout is set as content, where btnlanjutkan is looked up;
     * tapping it finishes the activity.
     */
    private void addListenerButton() {
        TextView btn=(TextView)findViewById(R.id.btnlanjutkan);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }
}
