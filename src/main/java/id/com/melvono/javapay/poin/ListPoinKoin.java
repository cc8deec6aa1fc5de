/*
 * Shows a server-rendered point or coin mutation page in a WebView. When the device has no network
 * it shows only the connection-failure layout. The intent extra "jns" picks which page loads, and
 * a swipe-to-refresh gesture reruns setharga to reload it.
 */
package id.com.melvono.javapay.poin;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import data.provider;

import id.com.melvono.javapay.R;

import java.util.Objects;

import library.Sharedpref;
import library.plugin;

public class ListPoinKoin extends AppCompatActivity {

	private TableLayout tbStatus;
    private TableRow tbRow;
    private TextView tvRow;
	private provider pr;
	private plugin p;
	private String[] header;
	private String[] col;
	private Sharedpref sp;
	SwipeRefreshLayout swLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pr = new provider();
		p = new plugin();
    	sp = new Sharedpref(this);
    	sp.setnodialog(100);
    	sp.setCommit();
		if (p.isNetworkAvailable(this)) {
			setContentView(R.layout.activity_table2);
			
			swLayout = (SwipeRefreshLayout) findViewById(R.id.swlayout);
			// The spinner is turned on before the first load and turned off by onPageFinished or
			// onReceivedError.
			swLayout.setRefreshing(true);
            setharga();
			swLayout.setOnRefreshListener(this::setharga);
			// Objects.equals treats a missing extra as not equal to "1", so an intent without jns
			// shows the coin page.
			if (Objects.equals(getIntent().getStringExtra("jns"), "1"))
			{
				TextView page_title = (TextView) findViewById(R.id.page_title);
				page_title.setText("MUTASI POIN");
			} else {
				TextView page_title = (TextView) findViewById(R.id.page_title);
				page_title.setText("MUTASI KOIN");
			}
			ImageButton btnback=(ImageButton) findViewById(R.id.btn_back);
			btnback.setOnClickListener(view -> finish());
		} else {
			setContentView(R.layout.konesigagal);
		}
	}
	
	private void setharga(){
		WebView webView = findViewById(R.id.mybrowser);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
	        public void onPageFinished(WebView view, String url) {
	            swLayout.setRefreshing(false);
	        }
	        // On a load error the page is stopped, stepped back when history allows, blanked, and
	        // the whole screen is replaced by the failure layout, which also removes the refresh
	        // view.
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            try {
	                webView.stopLoading();
	            } catch (Exception ignored) {
	            }

	            if (webView.canGoBack()) {
	                webView.goBack();
	            }
	            swLayout.setRefreshing(false);
	        	view.loadUrl("about:blank");
	            setContentView(R.layout.konesigagal);
	            super.onReceivedError(view, errorCode, description, failingUrl);
	        }
	    });
		if (Objects.equals(getIntent().getStringExtra("jns"), "1")) {
			// The device IMEI is sent with its dashes stripped, alongside the user's code from
			// Sharedpref.
			webView.loadUrl(sp.getBaseUrl()+"mutasi_poin?kode=" + sp.getKode() + "&imei=" + p.getImei(this).replace("-", ""));
		} else {
			webView.loadUrl(sp.getBaseUrl()+"mutasi_koin?kode=" + sp.getKode() + "&imei=" + p.getImei(this).replace("-", ""));
		}
    }
}
