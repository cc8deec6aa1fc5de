/*
 * Runs a chat screen built from a WebView conversation page, a polling thread and an XMPP send
 * path. onCreate starts three background jobs: a one-second timeout watcher, an initial empty post
 * that loads the conversation, and a loop that polls the server to decide whether the input may be
 * used. Sending a message pushes it over XMPP and then reposts it to the chat page so the WebView
 * reloads. Both threads raise the shared timeout counter, and page loads push it past its limit.
 * Only the volatile destroyed flag ends the polling loop.
 */
package id.com.melvono.javapay;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import data.server;

import database.tbHistory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import library.DataPPOB;
import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends AppCompatActivity {

    private MyXMPP ym;
    private format f;
    private plugin p;
    private Sharedpref sp;
    private tbHistory th;
    private EditText psn;
    private Button btn;
    private WebView webView;
    SwipeRefreshLayout swLayout;
    private TabLayout tabLayout;
    /**
     * Shared counter raised by the watcher and polling threads under the activity lock; reaching
     * 120 or 121 closes the screen, while finished page loads set it to 121 so the watcher exits
     * instead.
     */
    private int timeout=0;
    /**
     * Set in onDestroy and read by the polling thread on each pass; volatile so that thread sees
     * the change and stops.
     */
    private volatile boolean destroyed;
    private String getUrl;
    List<DataPPOB> data_2 = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web2);
        ((TextView) findViewById(R.id.page_title)).setText(("Pesan"));
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        ym=new MyXMPP();
        ym.isLogin();
        p = new plugin();
        f = new format();
        sp = new Sharedpref(this);
        sp.setActive_time(f.getNown());
        sp.setnodialog(100);
        sp.setCommit();
        th = new tbHistory(this);
        th.open();
        th.selectHistoryall();
        th.close();
        // Start order matters: the watcher begins counting before the initial chat page load,
        // whose onPageFinished raises the counter to 121 and so stops it; if no page finishes
        // within about 120 ticks, the screen closes.
        setTimeout();
        // Posting an empty message loads the current conversation into the chat WebView.
        setHarga("");
        addListenerButton();
        // Input stays disabled until a poll reports that no reply is pending.
        cekchat();
        tabLayout = findViewById(R.id.tabnya);
        RelativeLayout coldep = findViewById(R.id.coldep);
        RelativeLayout colhis = findViewById(R.id.colhis);
        swLayout = (SwipeRefreshLayout) findViewById(R.id.swlayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the chat column; any other tab reloads the notification history
                // before showing it.
                if (tab.getPosition() == 0) {
                    coldep.setVisibility(View.VISIBLE);
                    colhis.setVisibility(View.GONE);
                }
                else{
                    gethist();
                    coldep.setVisibility(View.GONE);
                    colhis.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Pull-to-refresh reloads only the history page, not the chat.
        swLayout.setOnRefreshListener(() -> gethist());
        // An extra jns of "2" opens the history tab and any other jns value selects the chat tab;
        // without the extra the tab layout's default stays.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                if(key.equals("jns")){
                    String jnsPage = getIntent().getStringExtra("jns");
                    if(jnsPage.equals("2")){
                        tabLayout.getTabAt(1).select();
                    }else{
                        tabLayout.getTabAt(0).select();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // Starts the background Services on each resume if it is not among the running
            // services; any failure here is ignored.
            if (!isMyServiceRunning(Services.class)) {
                this.startService(new Intent(this, Services.class));
            }
        }catch (Exception e){}
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Loads the notification page for this reseller code and the device id, with dashes removed,
     * into the history WebView; the spinner runs until the page finishes or fails.
     */
    private void gethist() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swLayout.setRefreshing(true);
                webView = (WebView) findViewById(R.id.mybrowser);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        swLayout.setRefreshing(false);
                        // past the limit, so the timeout watcher stops
                        timeout = 121;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description,
                                                String failingUrl) {
                        try {
                            view.stopLoading();
                        } catch (Exception e) {
                        }
                        // On a load error the view backs out and blanks itself, and the whole
                        // screen is replaced by the connection-failure layout.
                        if (view.canGoBack()) {
                            view.goBack();
                        }
                        swLayout.setRefreshing(false);
                        view.loadUrl("about:blank");
                        setContentView(R.layout.konesigagal);
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }
                });
                webView.loadUrl(sp.getBaseUrl()+"notification?kode="+ sp.getKode()+"&imei="+p.getImei(Chat.this).replace("-",""));
            }
        });
    }

    /**
     * Matches by fully qualified class name against every service the ActivityManager reports as
     * running.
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

    private void addListenerButton() {
        final ImageView btnKirim = (ImageView) findViewById(R.id.btn_kirim);
        btnKirim.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final EditText textPsn=(EditText)findViewById(R.id.et_pesan);
                // Whitespace-only text is not sent; it only makes the field focusable again.
                if(textPsn.getText().toString().trim().length()>0){
                    btnKirim.setEnabled(false);
                    // Outgoing text gets the prefix ADR., so typing halo sends ADR.halo.
                    final String Sms="ADR."+textPsn.getText().toString();
                    try {
                        // A send failure is only printed, so the chat page is still reposted
                        // below.
                        ym.sendMessanges(sp.getToken(),server.getYmCenter(),Sms,sp.getImei(),sp.getTipe(),sp.getUsername(),sp.getPassword(),sp.getPin(),sp.getNama(),sp.getKode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reposting the same text reloads the conversation; the input stays disabled
                    // until the polling loop re-enables it.
                    setHarga(Sms);
                    textPsn.setText("");
                    textPsn.setHint("Mohon tunggu ...");
                    btnKirim.setEnabled(false);
                    textPsn.setEnabled(false);
                }else{
                    textPsn.setFocusable(true);
                }
            }
        });
    }

    private void cekchat() {
        Thread t = new Thread() {

            public void run() {
                // Views are looked up on this thread, but every change to them is posted to the UI
                // thread.
                ImageView btnchat=(ImageView) findViewById(R.id.btn_kirim);
                EditText txtchat=(EditText)findViewById(R.id.et_pesan);
                runOnUiThread(() -> {
                txtchat.setHint("Mohon tunggu ...");
                btnchat.setEnabled(false);
                txtchat.setEnabled(false);
                });
                // polls the server for a reply every 5 seconds
                while (!destroyed) {
                    // Each poll also raises the shared timeout counter, so while no page has
                    // finished, polling brings the watcher to its limit sooner.
                    synchronized (Chat.this) {
                        timeout++;
                    }
                    p.setDelay(5);
                    // Network or parsing errors are swallowed so one failed poll does not end the
                    // loop.
                    try{
                        String cekharga=sp.getBaseUrl()+"cek_balasan?kode="+ sp.getKode()+"&imei="+p.getImei(Chat.this);
                        getUrl=p.getURL(cekharga);
                        p.setDecode_json(getUrl);
                        String ada = p.getDecode_json("ada");
                        runOnUiThread(() -> {
                        // Any ada value containing 0 keeps the input locked with a waiting hint;
                        // any other value unlocks it.
                        if(ada.contains("0")){
                            txtchat.setHint("Mohon tunggu balasan...");
                            btnchat.setEnabled(false);
                            txtchat.setEnabled(false);
                        }else{
                            txtchat.setHint("Ketik pesan anda");
                            btnchat.setEnabled(true);
                            txtchat.setEnabled(true);
                        }
                        });

                    }catch (Exception e){}
                }
            }
        };
        t.start();
    }

    /**
     * The new thread only posts the work to the UI thread, where the WebView must be used.
     */
    private void setHarga(final String msg) {
        Thread t = new Thread() {

            public void run() {
                Chat.this.runOnUiThread(() -> {
                    webView=(WebView)findViewById(R.id.webView);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView view, String url) {
                            // A finished chat page pushes the counter past the watcher's limit and
                            // re-enables the send button.
                            timeout=121;
                            ImageView btnchat=findViewById(R.id.btn_kirim);
                            btnchat.setEnabled(true);

                        }
                    });
                    JSONArray dtkirim = new JSONArray();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        // Each put(0, ...) stores the same growing object at index 0, so the array
                        // ends as one object holding kode_reseller, pesan and tgl_entri.
                        dtkirim.put(0, jsonObj2.put("kode_reseller", sp.getKode()));
                        dtkirim.put(0, jsonObj2.put("pesan", msg));
                        dtkirim.put(0, jsonObj2.put("tgl_entri", f.getToday("yyyy-MM-dd HH:mm:ss")));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("crt", dtkirim.toString());
                    String data = null;
                    try {
                        // The JSON array is URL-encoded and sent as the form field username in the
                        // POST body.
                        data = "username=" + URLEncoder.encode(dtkirim.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The POST goes to the chat endpoint with the reseller code and the dash-free
                    // device id in the query string.
                    webView.postUrl(sp.getBaseUrl()+"chat?kode="+ sp.getKode()+"&imei="+p.getImei(Chat.this).replace("-",""), data.getBytes());
                });
            }
        };
        t.start();
    }

    /**
     * The watcher raises the counter once per delay step; at 120 or 121 it shows a timeout toast
     * and finishes the activity. Checking 121 as well catches the case where the polling thread
     * made the step to 120, since both threads share the counter.
     */
    private void setTimeout() {
        Thread t = new Thread() {

            public void run() {
                do {
                    p.setDelay(1);
                    int now;
                    synchronized (Chat.this) {
                        now = ++timeout;
                    }
                    if (now == 120 || now == 121) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                p.setToast(getBaseContext(), "TIMEOUT, Silahkan perikasa jaringan dan ulangi lagi");
                                finish();
                            }
                        });
                        break;
                    }
                } while (timeout <= 120);
            }
        };
        t.start();
    }

}
