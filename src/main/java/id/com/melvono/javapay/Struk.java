/*
 * Receipt screen that loads a fixed page in a JavaScript-enabled WebView behind a progress dialog.
 * A watchdog thread closes the screen after 120 ticks unless onPageFinished stops it first, by
 * pushing the shared counter past its limit. Links tapped in the page open in an outside app
 * rather than in the WebView. A load error, or no network at the start, swaps in the offline
 * layout, whose button finishes the activity. onResume restarts Services whenever it is not found
 * running.
 */
package id.com.melvono.javapay;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import library.Sharedpref;
import library.format;
import library.plugin;

public class Struk extends Activity {

    private plugin plugin;
    private Sharedpref prefs;
    private format formatter;
    private WebView webView;
    /**
     * Watchdog counter shared by the tick thread and onPageFinished, updated under a lock on the
     * activity.
     */
    private volatile int timeout=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		plugin = new plugin();
		formatter = new format();
        prefs = new Sharedpref(Struk.this);
        prefs.setActive_time(formatter.getNown());

        if (plugin.isNetworkAvailable(Struk.this)) {
				setContentView(R.layout.activity_web);
                webView = (WebView) findViewById(R.id.webView);
                // The dialog and the watchdog both start before the load, so the timeout covers
                // the whole page fetch.
                webView.getSettings().setJavaScriptEnabled(true);

                plugin.setProgresdialog(Struk.this,"","Mohon tunggu...");
                setTimeout();
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        return true;
                    }

                    @Override
                    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
						try {
							view.stopLoading();
						} catch (Exception e) {
						}

						// The page is stopped and blanked before the layout is replaced, so the
						// old WebView no longer shows the failed content.
						if (view.canGoBack()) {
							view.goBack();
						}
							view.loadUrl("about:blank");
						setContentView(R.layout.konesigagal);
						addListenerButton();

                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Setting 121 makes the watchdog's loop end without its timeout branch:
                        // 121 is not equal to 120 and fails the while test.
                        if(plugin.getProgresdialogshow()){
                            plugin.stopProgresdialog();
                            synchronized (Struk.this) {
                                timeout=121;
                            }
                        }
                    }
                });

                webView.loadUrl("https://struk.reports.example/?header=0");


			}else{
				setContentView(R.layout.konesigagal);
				addListenerButton();
			}

    }

    @Override
    protected void onResume() {
        super.onResume();

        try{
            boolean isService = isMyServiceRunning(Services.class);
            if(!isService){
                startService(new Intent(Struk.this, Services.class));
            }
        }catch (Exception e){
        }
    }

    private void addListenerButton() {
        TextView btnAdd = (TextView) findViewById(R.id.btnlanjutkan);
        btnAdd.setOnClickListener(view -> finish());
    }

    /**
     * Matches on class name against the running services that ActivityManager lists.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void setTimeout(){
		Thread t = new Thread() {

			@Override
			public void run() {
				// Each pass adds one to the counter and then waits setDelay(1). At exactly 120, it
				// shows a timeout toast, closes the dialog and finishes the activity on the UI
				// thread.
				do{
					synchronized (Struk.this) {
						timeout++;
					}
					plugin.setDelay(1);

					if (timeout == 120) {
						runOnUiThread(() ->{
							plugin.stopProgresdialog();
							plugin.setToast(getBaseContext(),"TIMEOUT, Silahkan perikasa jaringan dan ulangi lagi");
							finish();
						});
						break;
					}
				}while (timeout<=120);

			}
		};	t.start();

    }

}
