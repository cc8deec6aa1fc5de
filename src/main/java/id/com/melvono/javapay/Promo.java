/*
 * Shows the promo page in a WebView (reusing the profil layout), or shows the connection-failure
 * layout when offline. An incoming "url" extra is loaded instead of the default page only when its
 * scheme is http or https and its host matches the base URL's host. Links carrying act= followed
 * by &fitur= become native navigation. Some act values open a screen directly. Others fetch a
 * product list from the server on a background thread (setGame, setdenom), parse it on the UI
 * thread and open a confirmation screen for the first item whose name contains the fitur text. A
 * watchdog thread shares the timeout counter with onPageFinished and finishes the activity after
 * 120 pauses without a finished page.
 */
package id.com.melvono.javapay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import library.format;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promo extends AppCompatActivity {

    private plugin plugin;
    private library.format format;
    private library.Sharedpref sharedPref;
    private WebView webView;
    private TextView tvIsi;
    /**
     * Shared between the watchdog thread and onPageFinished: 120 triggers the timeout, and 121
     * marks a finished page and stops the watchdog.
     */
    private volatile int timeout = 0;
    SwipeRefreshLayout swLayout;
    String getUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        plugin = new plugin();
        format = new format();
        this.sharedPref = new library.Sharedpref(Promo.this);
        this.sharedPref.setActive_time(this.format.getNown());

        if (plugin.isNetworkAvailable(this)) {
            // Uses the same layout as the profile screen, which provides the swlayout and
            // mybrowser views.
            setContentView(R.layout.profil);
            swLayout = findViewById(R.id.swlayout);

            swLayout.setRefreshing(true);
            // The watchdog starts once, before the first load, and refreshes do not restart it.
            setTimeout(); //Untuk checking jika ada timeout dari koneksi

            swLayout.setOnRefreshListener(this::setharga);

            setharga();
        } else {
            setContentView(R.layout.konesigagal);
            addListenerButton();
        }

    }

    private void addListenerButton() {

        TextView btnlanjutkan = findViewById(R.id.btnlanjutkan);
        btnlanjutkan.setOnClickListener(view -> finish());

    }

    /**
     * query is the upper-cased fitur text, and act is the endpoint path (game, emoney or voucher).
     * The server reply is a JSON object whose "hrg" field is read as a string and parsed again as
     * an array. The match opens the game Konfirmasi with "jenis" fixed to "game" whatever act was.
     */
    private void setGame(String query, String act) {
        plugin.setProgresdialog(Promo.this, "", "Mohon tunggu...");

        Thread thread = new Thread() {
            @Override
            public void run() {
                // For act "voucher" this requests base URL + "voucher?kode=" + kode. The network
                // call runs off the UI thread, and parsing and startActivity are posted back to
                // it.
                String jsonData = plugin.getURL(sharedPref.getBaseUrl() + act + "?kode=" + sharedPref.getKode());

                runOnUiThread(() -> {
                    try {
                        JSONObject jObject = new JSONObject(jsonData);
                        String obj = jObject.getString("hrg");

                        JSONArray jsonarray = new JSONArray(obj);

                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);

                            // The name is upper-cased and the query arrives upper-cased, so the
                            // match ignores letter case. For example, fitur "paket%20a" becomes
                            // "PAKET A", which matches an item named "Paket A 10".
                            if (jsonobject.getString("nama").toUpperCase().contains(query)) {
                                Intent intrasok2 = new Intent(Promo.this, id.com.melvono.javapay.game.Konfirmasi.class);
                                intrasok2.putExtra("keterangan", jsonobject.getString("nama"));
                                intrasok2.putExtra("kode_bayar", jsonobject.getString("kode_bayar"));
                                intrasok2.putExtra("sa", jsonobject.getString("sa"));
                                intrasok2.putExtra("jenis", "game");
                                intrasok2.putExtra("label", jsonobject.getString("label"));
                                startActivity(intrasok2);
                                // Only the first matching item opens a screen. If nothing matches,
                                // nothing happens and no message is shown.
                                break;
                            }

                        }

                    } catch (JSONException e) {

                        // A missing key or malformed reply is only printed, and the user sees no
                        // message.
                        e.printStackTrace();
                    }

                });

                // This runs right after the runnable is posted, so the dialog can close before the
                // parsing has run on the UI thread.
                plugin.stopProgresdialog();

            }
        };

        thread.start();


    }

    /**
     * Fetches the list from the fixed "denom" endpoint and opens the denom Konfirmasi for the
     * first item whose upper-cased "nama" contains query.
     */
    private void setdenom(String query, String act, String kategori) {
        plugin.setProgresdialog(Promo.this, "", "Mohon tunggu...");

        Thread thread = new Thread() {
            @Override
            public void run() {
                String jsonData = plugin.getURL(sharedPref.getBaseUrl() + "denom" + "?kode=" + sharedPref.getKode());

                runOnUiThread(() -> {
                    try {
                        JSONObject jObject = new JSONObject(jsonData);
                        String obj = jObject.getString("hrg");

                        JSONArray jsonarray = new JSONArray(obj);
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);

                            if (jsonobject.getString("nama").toUpperCase().contains(query)) {
                                Intent intrasok2 = new Intent(Promo.this, id.com.melvono.javapay.denom.Konfirmasi.class);
                                intrasok2.putExtra("kode_produk", jsonobject.getString("kode_produk"));
                                intrasok2.putExtra("nama_produk", jsonobject.getString("nama_produk"));
                                intrasok2.putExtra("min_denom", jsonobject.getString("min_denom"));
                                intrasok2.putExtra("max_denom", jsonobject.getString("max_denom"));
                                intrasok2.putExtra("keterangan", jsonobject.getString("nama"));
                                intrasok2.putExtra("kode_bayar", jsonobject.getString("kode_bayar"));
                                intrasok2.putExtra("detail_regex_sukses", jsonobject.getString("detail_regex_sukses"));
                                // Some extra names differ from their JSON keys. "regex" goes out
                                // as "regex_sukses", "kode" as "jenis", and the "timeout" value is
                                // sent under both "rto" and "timeout".
                                intrasok2.putExtra("regex_sukses", jsonobject.getString("regex"));
                                intrasok2.putExtra("regex_gagal", jsonobject.getString("regex_gagal"));
                                intrasok2.putExtra("fee", jsonobject.getString("fee"));
                                intrasok2.putExtra("jenis", jsonobject.getString("kode"));
                                intrasok2.putExtra("rto", jsonobject.getString("timeout"));
                                intrasok2.putExtra("sa", jsonobject.getString("sa"));
                                intrasok2.putExtra("timeout", jsonobject.getString("timeout"));
                                intrasok2.putExtra("label", jsonobject.getString("label"));
                                startActivity(intrasok2);
                                break;
                            }
                        }

                    } catch (JSONException e) {

                        // A missing field in the matched item aborts the whole screen launch, and
                        // the error is only printed.
                        e.printStackTrace();
                    }

                });

                plugin.stopProgresdialog();

            }
        };

        thread.start();


    }

    private void setharga() {
        webView = findViewById(R.id.mybrowser);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The link must contain act= and then &fitur= after it. For
                // "…?act=game&fitur=paket%20a", the act part is the text from just after "act=" up
                // to "&fitur=", which is "game".
                if (url.contains("act=") && url.indexOf("&fitur=") > url.indexOf("act=")) {
                    // The navigation is posted to the UI thread, so it runs after this method has
                    // returned true.
                    runOnUiThread(() -> {
                        Intent intrasok2;

                        // The branches are tested in order and the first substring hit wins. An
                        // act text such as "EMONEYGAME" is therefore handled as GAME.
                        if (url.substring(url.indexOf("act=") + 4, url.indexOf("&fitur=")).toUpperCase().contains("GAME")) {

                            // fitur is everything after "&fitur=" to the end of the URL. Only %20
                            // is decoded, so other percent escapes stay in the query as written.
                            setGame(url.substring(url.indexOf("&fitur=") + 7).toUpperCase().replace("%20", " "), "game");
                        } else if (url.substring(url.indexOf("act=") + 4, url.indexOf("&fitur=")).toUpperCase().contains("PAKETDATA")) {

                            intrasok2 = new Intent(Promo.this, id.com.melvono.javapay.paketinet.Inet.class);
                            startActivity(intrasok2);
                        } else if (url.substring(url.indexOf("act=") + 4, url.indexOf("&fitur=")).toUpperCase().contains("PULSA")) {

                            intrasok2 = new Intent(Promo.this, id.com.melvono.javapay.pulsa.Gsm.class);
                            startActivity(intrasok2);
                        } else if (url.substring(url.indexOf("act=") + 4, url.indexOf("&fitur=")).toUpperCase().contains("EMONEY")) {

                            // Emoney and voucher links reuse setGame with their own endpoint, and
                            // the match still launches the game confirmation screen.
                            setGame(url.substring(url.indexOf("&fitur=") + 7).toUpperCase().replace("%20", " "), "emoney");
                        } else if (url.substring(url.indexOf("act=") + 4, url.indexOf("&fitur=")).toUpperCase().contains("DENOM")) {

                            setdenom(url.substring(url.indexOf("&fitur=") + 7).toUpperCase().replace("%20", " "), "denom", "denom");
                        } else if (url.substring(url.indexOf("act=") + 4, url.indexOf("&fitur=")).toUpperCase().contains("VOUCHER")) {

                            setGame(url.substring(url.indexOf("&fitur=") + 7).toUpperCase().replace("%20", " "), "voucher");
                        } else if (url.substring(url.indexOf("act=") + 4, url.indexOf("&fitur=")).toUpperCase().contains("PDAM")) {

                            intrasok2 = new Intent(Promo.this, id.com.melvono.javapay.pdam.Payment.class);
                            startActivity(intrasok2);
                        }
                    });

                    // Any act/fitur link is consumed, even when no act branch matches, and such a
                    // link then does nothing.
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swLayout.setRefreshing(false);
                synchronized (Promo.this) {
                    // 121 is past the watchdog's loop bound, so the thread stops at its next check
                    // without finishing the activity.
                    timeout = 121;
                }
            }

        });
        // An extra url that is null, has another scheme or points at another host falls back to
        // the default promo page built from kode and the dash-free IMEI.
        String extraUrl = getIntent().getStringExtra("url");
        if (extraUrl != null && isBaseHost(extraUrl)) {
            webView.loadUrl(extraUrl);
        } else {
            webView.loadUrl(sharedPref.getBaseUrl() + "promo" + "?kode=" + sharedPref.getKode() + "&imei=" + plugin.getImei(Promo.this).replace("-", ""));
        }
    }

    /**
     * Compares only scheme and host, ignoring case. Port and path are not checked. A URL with no
     * host returns false, and so does any URL when the base URL has no host.
     */
    private boolean isBaseHost(String url) {
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        String host = target.getHost();
        String baseHost = Uri.parse(String.valueOf(sharedPref.getBaseUrl())).getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(baseHost);
    }

    // Back key walks back through the web history before closing the page
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed in both branches, so the system default back action never runs
        // here. Other keys use the default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds one to the counter after each plugin.setDelay(1) pause until it reaches 120, or until
     * onPageFinished pushes it past 120.
     */
    private void setTimeout() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                do {
                    synchronized (Promo.this) {
                        timeout += 1;
                    }
                    plugin.setDelay(1);
                    if (timeout == 120) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Checks the counter again on the UI thread. If the page finished
                                // between the post and this run, the counter is 121 and the
                                // activity stays open.
                                if (timeout != 120) {
                                    return;
                                }
                                plugin.setToast(getBaseContext(), "TIMEOUT, Silahkan perikasa jaringan dan ulangi lagi");
                                finish();
                            }
                        });
                        break;
                    }
                } while (timeout <= 120);
            }
        };

        thread.start();
    }
}
