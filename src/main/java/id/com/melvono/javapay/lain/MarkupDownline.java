/*
 * When the network is available, loads the "tebakan_berhadiah" page into a WebView titled "KUIS";
 * otherwise it shows the konesigagal layout. The page talks back through a JavaScript object named
 * "ok". Its performClick method splits a "//"-separated string and either shows a message or asks
 * for a yes/no confirmation. After a yes, eksekusi sends the command over XMPP with the stored
 * credentials and polls for a reply from a known server sender for up to 30 ticks. It then shows
 * the reply or "TIMEOUT" and reloads the page through setharga.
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
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import data.provider;
import data.server;

import database.tbSetting;

import id.com.melvono.javapay.R;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.jxmpp.stringprep.XmppStringprepException;

public class MarkupDownline extends AppCompatActivity {
    private Sharedpref prefs;
    private provider dataProvider;
    private tbSetting settings;
    private plugin utils;
    private MyXMPP messenger;
    private format formatter;
    private String asig;
    private int timeout;
    private boolean pinStatus, passwordStatus;
    private String msg,value,getUrl;
    private AsyncTask<Void, Void, Boolean> connectionThread;
    private Button btn_lanjut, bLogin;
    private EditText etNomorhp, txtpass,txtpass2, etIdagen, etPin;
    private String idagen, username, imei, versi, nama, pin, password, tipe,operator, passwordBaru,passwordBaru2,nomorhp;
    public static Activity vI;
    String price,recMsg;
    private int lockFlag = 0;
    SwipeRefreshLayout swLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new plugin();
        formatter = new format();
        prefs = new Sharedpref(this);
        messenger = new MyXMPP();
        messenger.isLogin();
        vI = this;
        dataProvider = new provider();
        utils = new plugin();
        prefs = new Sharedpref(this);
        prefs.setnodialog(100);
        prefs.setCommit();
        // swLayout is only assigned in this branch, and setharga and the WebViewClient use it, so
        // they run only when the network check passed.
        if (utils.isNetworkAvailable(this)) {
            setContentView(R.layout.activity_table2);
            swLayout = (SwipeRefreshLayout) findViewById(R.id.swlayout);
            swLayout.setRefreshing(true);
            setharga();
            swLayout.setOnRefreshListener(this::setharga);
            ((TextView) findViewById(R.id.page_title)).setText("KUIS");
            ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(v -> finish());
        } else {
            setContentView(R.layout.konesigagal);
        }
    }

    /**
     * Runs on a background thread (the confirmation thread from performClick), so every dialog and
     * reload is posted to the main looper.
     */
    private void eksekusi(String query) {
        new Handler(Looper.getMainLooper()).post(() -> utils.setProgresdialog(MarkupDownline.this, "", "Mohon tunggu"));
        // Marking the sender as "-" before sending stops a reply from an earlier exchange from
        // being taken as the answer to this query.
        MyXMPP.setReceivedFrom("-");
        boolean sent = false;
        try {
            messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), query, prefs.getImei(), prefs.getTipe(),
                    prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
            sent = true;
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If sending threw, the user sees a failure dialog and the page reloads, and polling is
        // skipped.
        if (!sent) {
            new Handler(Looper.getMainLooper()).post(() -> {
                utils.stopProgresdialog();
                utils.setDialog(MarkupDownline.this, "Gagal mengirim pesan. Silahkan coba lagi");
                setharga();
            });
            return;
        }
        // Up to 30 passes, each reading the latest message and waiting one utils.setDelay(1) tick.
        // The first time the last sender is contained in server.getYmSender(), the message is
        // shown and the page is reloaded.
        timeout = 0;
        do {
            timeout++;
            msg = MyXMPP.getReceivedMsg();
            utils.setDelay(1);
            if (MyXMPP.getReceivedFrom() != null && server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
                utils.stopProgresdialog();
                msg = MyXMPP.getReceivedMsg();
                new Handler(Looper.getMainLooper()).post(() -> {
                    utils.setDialog(MarkupDownline.this, msg);
                    setharga();
                });
                return;
            }
        } while (timeout < 30);
        // jika tdak ada datang pesan balik
        utils.stopProgresdialog();
        new Handler(Looper.getMainLooper()).post(() -> {
            utils.setDialog(MarkupDownline.this, "TIMEOUT");
            setharga();
        });
    }

    /**
     * Called on create and on every pull-to-refresh. Each call re-registers the "ok" interface and
     * the client before loading the page.
     */
    private void setharga() {
        WebView myBrowser = (WebView) findViewById(R.id.mybrowser);
        myBrowser.getSettings().setJavaScriptEnabled(true);
        myBrowser.getSettings().setJavaScriptEnabled(true);
        myBrowser.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void performClick(String strl2) {
                // Fields are command, code, event, mode and message. For example
                // "CMD//A1//ev5//1//Sure?" gives perintah "CMD", kodePos "A1", jns "ev5", jns1 "1"
                // and pesan "Sure?". Strings with fewer than five parts are ignored.
                String[] spch2 = strl2.split("//");
                if (spch2.length >= 5) {
                    String kodePos = spch2[1];
                    String jns = spch2[2];
                    String perintah = spch2[0];
                    String jns1 = spch2[3];
                    String pesan = spch2[4];
                    // Mode "0" only shows the message. Any other mode asks for confirmation before
                    // sending the command. JavaScript interface calls arrive off the main thread,
                    // hence the posted dialog.
                    if (jns1.equals("0"))
                        new Handler(Looper.getMainLooper()).post(() -> utils.setDialog(MarkupDownline.this, pesan));

                    else {
                        new Thread() {
                            @Override public void run() {
                                // Resetting the value to "-" before the dialog appears means the
                                // poll below reacts only to this dialog's answer. "1" (YA) runs
                                // eksekusi on this same thread. "2" (TIDAK) and "c" end the thread
                                // without sending.
                                utils.setValueDialog("-");
                                new Handler(Looper.getMainLooper()).post(() -> utils.setYesNoDialog(MarkupDownline.this, "Kamu akan memilih " + kodePos + " pada event " + jns + " ?", "YA", "TIDAK", false));
                                // wait until the user answers the dialog
                                while (true) {
                                    utils.setDelay(1);
                                    switch (utils.getValueDialog()) {
                                        case "1":
                                            eksekusi(perintah);
                                            return;
                                        case "2":
                                        case "c":
                                            return;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }.start();
                    }

                }
            }
        }, "ok");

        myBrowser.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that Official.isSameOrigin accepts against the base URL stay in the
                // WebView. All others are handed to an ACTION_VIEW intent, and if no app can open
                // them nothing happens.
                if (Official.isSameOrigin(url, prefs.getBaseUrl())) {
                    return false;
                }
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swLayout.setRefreshing(false);
            }

            // On a load error the page is stopped, stepped back if possible, blanked, and the
            // whole screen is swapped for the konesigagal layout.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                try {
                    view.stopLoading();

                } catch (Exception ex) {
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
        // The page URL carries the stored kode and the device IMEI with dashes removed.
        myBrowser.loadUrl(prefs.getBaseUrl() + "tebakan_berhadiah?kode=" + prefs.getKode() + "&imei=" + utils.getImei(this).replace("-", ""));
    }
}
