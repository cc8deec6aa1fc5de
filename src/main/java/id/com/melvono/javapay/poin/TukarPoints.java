/*
 * Shows a partner's point and coin balances, a grid of point rewards and a rewarded-ad button, and
 * lets the user turn coins into points. onCreate wires the views and starts three independent
 * jobs. ceksaldo and get_menu each fetch JSON over HTTP on a new thread and post results back with
 * runOnUiThread, while loadRewardedAd initializes Mobile Ads and enables the ad button once an ad
 * arrives. Tapping the coin text runs konevertkoin, which waits on a background thread for a
 * yes/no answer and then calls eksekusi to send a TUKARKOIN command over XMPP and poll for the
 * reply. The swipe-to-refresh spinner is shared between the balance and ad jobs.
 */
package id.com.melvono.javapay.poin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;

import data.server;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.SMSReceiver;

import java.util.ArrayList;
import java.util.List;

import library.AESUtils;
import library.DataMenu;
import library.MyXMPP;
import library.RecyclerViewAdaptermenupoint;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

public class TukarPoints extends AppCompatActivity {
    /**
     * Static reference set to the running instance in onCreate, so it points at the most recently
     * created screen until another one replaces it.
     */
    public static Activity currentActivity = null;
    private String idagen, nama, password, passwordBaru, passwordBaru2, versionText, versi, pin, nomorhp;
    private RelativeLayout mAddFab;
    /**
     * Holds the loaded rewarded ad; null means nothing is ready, which showRewardedAd checks
     * before showing.
     */
    private RewardedAd mRewardedAd;
    private final String TAG = "--->AdMob";
    private Button bLogin, btn_lanjut;
    private EditText txtpass, txtpass2;
    private int cok;
    private boolean statPass, statPin;
    private TextView help, txtkoin, txtkoinconvert;
    private String msg, imei, recMsg, operator, tipe, getUrl, asig;
    private SMSReceiver smsReceiver;
    private plugin pluginHelper;
    private format formatter;
    private Sharedpref sharedPref;
    private AsyncTask<Void, Void, Boolean> connection_thread;
    private tbSetting settingTable;
    private EditText etIdagen, etPin, etNomorhp;
    private int lockCount = 0;
    RecyclerViewAdaptermenupoint adapter;
    String krm;
    /**
     * Backing list for the rewards grid; get_menu clears and refills it on the main thread, and
     * the adapter built in addItemsOnSpinnerNominal reads it.
     */
    List<DataMenu> data_2 = new ArrayList<DataMenu>();
    SwipeRefreshLayout swLayout;
    private MyXMPP xmppClient;
    /**
     * Poll counter for eksekusi; as a field it is shared by every call of eksekusi.
     */
    private int timeout;
    private String username;
    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poin);
        swLayout = findViewById(R.id.swlayout);
        // The spinner stays on until ceksaldo or the ad load started below switches it off,
        // whichever finishes first.
        swLayout.setRefreshing(true);
        pluginHelper = new plugin();
        formatter = new format();
        sharedPref = new Sharedpref(this);
        xmppClient = new MyXMPP();
        xmppClient.isLogin();
        currentActivity = this;

        TextView page_title = findViewById(R.id.page_title);

        txtkoinconvert = findViewById(R.id.txtkoinconvert);
        txtkoin = findViewById(R.id.txtkoin);
        page_title.setText("POIN & KOIN MITRA");
        ceksaldo();
        ImageButton button = (ImageButton) findViewById(R.id.btn_back);
        button.setOnClickListener(v -> {
            finish();
        });

        // konevertkoin reads the number currently shown in txtkoin, so the amount converted is
        // whatever ceksaldo last displayed.
        txtkoinconvert.setOnClickListener(v -> {
            konevertkoin();
        });

        // Consent is written through Unity Ads metadata and committed before any ad loads;
        // IronSource is given the same consent below.
        MetaData metaData = new MetaData(this);
//set the consent status to true : 개인 맞춤형 광고 사용에 대한 동의 설정 true
        metaData.set("gdpr.consent", true);
        metaData.commit();

        JSONObject consentMetaData = new JSONObject();
        try {
            consentMetaData.put("gdpr_consent_available", true);
            consentMetaData.put("gdpr", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IronSource.setConsent(true);

        mAddFab = findViewById(R.id.add_fab);
        // The ad button stays grey and disabled until loadRewardedAd receives an ad.
        loadRewardedAd();
        help = findViewById(R.id.help);
        mAddFab.setOnClickListener(v -> {
            try {
                // Exceptions from building the verification options are only printed, and the ad
                // is not shown.
                showRewardedAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        get_menu();
        // Pull-to-refresh reloads only the balances; the rewards grid and the ad are loaded once
        // per onCreate.
        swLayout.setOnRefreshListener(this::ceksaldo);
        TextView txtpoint = findViewById(R.id.txtpoint);
        txtpoint.setOnClickListener(v -> {
            // The three point views open ListPoinKoin with jns "1", and the three coin views below
            // open it with jns "2".
            Intent main_intent = new Intent(TukarPoints.this, ListPoinKoin.class);
            main_intent.putExtra("jns", "1");
            startActivity(main_intent);
        });
        TextView saldoview = findViewById(R.id.txtsaldo1);
        saldoview.setOnClickListener(v -> {
            Intent main_intent = new Intent(TukarPoints.this, ListPoinKoin.class);
            main_intent.putExtra("jns", "1");
            startActivity(main_intent);
        });
        ImageView saldodetail = findViewById(R.id.lanjut);
        saldodetail.setOnClickListener(v -> {
            Intent main_intent = new Intent(TukarPoints.this, ListPoinKoin.class);
            main_intent.putExtra("jns", "1");
            startActivity(main_intent);
        });
        ImageView koindetail = findViewById(R.id.lanjut2);
        koindetail.setOnClickListener(v -> {
            Intent main_intent = new Intent(TukarPoints.this, ListPoinKoin.class);
            main_intent.putExtra("jns", "2");
            startActivity(main_intent);
        });
        TextView koinsaldo = findViewById(R.id.txtsaldo2);
        koinsaldo.setOnClickListener(v -> {
            Intent main_intent = new Intent(TukarPoints.this, ListPoinKoin.class);
            main_intent.putExtra("jns", "2");
            startActivity(main_intent);
        });

        TextView mtxtkoin = findViewById(R.id.txtkoin);
        mtxtkoin.setOnClickListener(v -> {
            Intent main_intent = new Intent(TukarPoints.this, ListPoinKoin.class);
            main_intent.putExtra("jns", "2");
            startActivity(main_intent);
        });
    }

    private void konevertkoin(){
        String valKoin;
        // Displayed coins carry thousand separators, so both '.' and ',' are stripped before
        // parsing: "1.250" becomes 1250 and passes the minimum of 10, while "9" shows the
        // minimum-coin dialog. parseInt needs only digits to remain after stripping.
        valKoin = txtkoin.getText().toString().replace(".","").replace(",","");
        if (Integer.parseInt(valKoin)>=10){
        // Runs on its own thread because the loop below blocks while waiting for the dialog
        // answer, and eksekusi then blocks while waiting for the reply.
        Thread thread = new Thread() {
            @Override
            public void run() {
                    // Resets the shared dialog result to "-" before the dialog is posted, so an
                    // answer left over from an earlier dialog isn't read as this one's.
                    pluginHelper.setValueDialog("-");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> pluginHelper.setYesNoDialog(TukarPoints.this, "Apakah kamu akan mengubah koin menjadi poin ?","YA","TIDAK",false));
                    // poll the dialog result until the user answers
                    while (true) {
                        pluginHelper.setDelay(1);
                        switch (pluginHelper.getValueDialog()) {
                            case "-":
                                break;
                                // "1" (yes) sends TUKARKOIN# plus the coin count re-read and
                                // stripped from txtkoin, e.g. TUKARKOIN#1250, then falls through
                                // to return. "c" and "2" return without sending, and any other
                                // value keeps polling.
                                case "1":
                                    eksekusi("TUKARKOIN#"+txtkoin.getText().toString().replace(".","").replace(",",""));
                                case "c":
                                case "2":
                                    return;
                        }

                    }
            }
        };
        thread.start();
    }else {
         Handler handler = new Handler(Looper.getMainLooper());
         handler.post(() -> pluginHelper.setDialog(TukarPoints.this,"MINIMAL PENUKARAN 10 KOIN"));
    }

    }
    /**
     * Must run off the main thread, since it sleeps in a loop; all UI work is posted to the main
     * looper. It shows a progress dialog, sends pesan over XMPP with the stored credentials, then
     * polls the shared last sender and message.
     */
    private void eksekusi(String pesan) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> pluginHelper.setProgresdialog(this, "", "Mohon tunggu"));
        // Clears the last sender before sending, so a reply recorded for an earlier message
        // doesn't end the wait at once.
        MyXMPP.setReceivedFrom("-");
        try {
            xmppClient.sendMessanges(sharedPref.getToken(), sharedPref.getCenter(), pesan, sharedPref.getImei(), sharedPref.getTipe(),sharedPref.getUsername(),sharedPref.getPassword(),sharedPref.getPin(),sharedPref.getNama(),sharedPref.getKode());
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            // On a send failure the progress dialog is closed and an error dialog shown, and no
            // polling takes place.
            handler.post(() -> {pluginHelper.stopProgresdialog(); pluginHelper.setDialog(this, "Gagal mengirim pesan. Silahkan coba lagi");});
            return;
        }catch (Exception e) {
            e.printStackTrace();
            handler.post(() -> {pluginHelper.stopProgresdialog(); pluginHelper.setDialog(this, "Gagal mengirim pesan. Silahkan coba lagi");});
            return;
        }
        // The counter restarts for each call; each of the 30 polls calls setDelay(1) before
        // checking the sender.
        timeout = 0;
        // wait up to 30 ticks for a reply from a known sender
        do{
            timeout++;
            msg = MyXMPP.getReceivedMsg();
            pluginHelper.setDelay(1);
            // A reply counts only when its sender is contained in server.getYmSender(); a message
            // from any other sender is ignored and polling continues.
            if ((MyXMPP.getReceivedFrom() != null) && (server.getYmSender().contains(MyXMPP.getReceivedFrom()))) {
                pluginHelper.stopProgresdialog();
                msg = MyXMPP.getReceivedMsg();

                Handler handler_msg = new Handler(Looper.getMainLooper());
                handler_msg.post(() -> {
                    // On a reply the balance is re-queried from the server, as on the timeout
                    // path.
                    ceksaldo();
                    pluginHelper.setDialog(this, msg);
                });
                return;
            }
        }while (timeout < 30);
        // Reached only after 30 polls without a matching sender.
        pluginHelper.stopProgresdialog();

        Handler handler_msg = new Handler(Looper.getMainLooper());
        handler_msg.post(() ->{
            ceksaldo();
            pluginHelper.setDialog(this, "TIMEOUT");});
    }
    /**
     * Greys and disables the ad button and shows the progress bar before loading, so the button
     * can't be tapped while no ad is held. It is called again from the full-screen callbacks, so
     * each show, failed show or dismissal starts a new load.
     */
    private void loadRewardedAd() {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        mAddFab.setBackgroundColor(Color.parseColor("#808B96"));
        mAddFab.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        swLayout.setRefreshing(true);

        // Loading waits for Mobile Ads initialization; the request is built inside its completion
        // callback.
        MobileAds.initialize(this, initializationStatus -> {
            for (String adapterClass : initializationStatus.getAdapterStatusMap().keySet()) {
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // After a failed load the button stays disabled and the progress bar
                            // visible; no retry is started here.
                            swLayout.setRefreshing(false);
                            mRewardedAd = null;
                        }

                        @Override
                        public void onAdLoaded(RewardedAd rewardedAd) {
                            swLayout.setRefreshing(false);
                            mRewardedAd = rewardedAd;
                            progressBar.setVisibility(View.GONE);
                            mAddFab.setBackground(ContextCompat.getDrawable(TukarPoints.this, R.drawable.bgbtn));
                            mAddFab.setEnabled(true);
                            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Clears the shown ad at once, so showRewardedAd can't show it
                                    // again while the next one loads.
                                    mRewardedAd = null;
                                    loadRewardedAd();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    loadRewardedAd();
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    loadRewardedAd();
                                }
                            });
                        }
                    });
        });
    }


    private void showRewardedAd() throws Exception {
        if (mRewardedAd != null) {
            // The verification options attach the device IMEI as custom data and the AES-encrypted
            // agent id as user id, so the server-side reward callback carries both.
            ServerSideVerificationOptions options =
                    new ServerSideVerificationOptions.Builder()
                            .setCustomData(pluginHelper.getImei(TukarPoints.this))
                            .setUserId(AESUtils.encrypt(sharedPref.getIdagen()))
                            .build();
            mRewardedAd.setServerSideVerificationOptions(options);
            mRewardedAd.show(this, rewardItem -> {
            });
        } else {
            // Without a loaded ad the tap only logs; in that state the button is normally
            // disabled.
            Log.d(TAG, "The rewarded ad wasn't ready yet.");
        }
    }

    /**
     * Fetches balances from get_saldo on a new thread, sending kode, the IMEI with dashes removed,
     * the token and the package name, then writes them on the main thread. A parse failure of the
     * response still stops the refresh spinner.
     */
    private void ceksaldo() {

        Thread thread = new Thread() {
            @Override
            public void run() {

                String url_input = "";
                String url_param = sharedPref.getBaseUrl() + "get_saldo?" +
                        "kode=" + sharedPref.getKode() +
                        "&imei=" + pluginHelper.getImei(TukarPoints.this).replace("-", "") +
                        "&token=" + sharedPref.getToken() +
                        "&pkg=" + getPackageName().trim();
                url_input = pluginHelper.getURL(url_param);

                try {
                    JSONObject myObject = new JSONObject(url_input);
                    TukarPoints.this.runOnUiThread(() -> {
                        TextView txtpoint = findViewById(R.id.txtpoint);
                        // txtkoin is rebound to the same view id, the view konevertkoin reads.
                        txtkoin = findViewById(R.id.txtkoin);
                        // Both fields are reset to 0 first, so a missing "koin" key leaves 0
                        // shown, and a missing "poin" key leaves both at 0, instead of an old
                        // balance.
                        txtpoint.setText("0");
                        txtkoin.setText("0");
                        try {

                            // Any comma in the formatted value becomes a dot, e.g. 1,250 displays
                            // as 1.250, the separator konevertkoin strips again.
                            txtpoint.setText(formatter.getMoneyformat(myObject.getString("poin")).replace(",", "."));
                            String koin = formatter.getMoneyformat(myObject.getString("koin"));
                            txtkoin.setText(koin.replace(",", "."));
                            Integer val = Integer.valueOf(Integer.parseInt(koin.replace(".", "").replace(",", "")));

                        } catch (Exception e) {
                        }

                        // Reached both on success and after a field parse error.
                        swLayout.setRefreshing(false);
                    });

                } catch (Exception ex) {
                    // An unparseable response, such as an empty one, only stops the spinner, and
                    // the balances shown stay as they were.
                    TukarPoints.this.runOnUiThread(() -> swLayout.setRefreshing(false));
                }
            }
        };
        thread.start();
    }

    /**
     * Fetches the rewards list from hadiah_poin with kode and the dashless IMEI; the "hadiah"
     * value is read as a string and parsed again as a JSON array.
     */
    private void get_menu() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String url_param = sharedPref.getBaseUrl() + "hadiah_poin?" +
                        "kode=" + sharedPref.getKode() +
                        "&imei=" + pluginHelper.getImei(TukarPoints.this).replace("-", "");
                String url_input = pluginHelper.getURL(url_param);
                TukarPoints.this.runOnUiThread(() -> {
                    try {
                        JSONObject myo = new JSONObject(url_input);
                        String data = myo.getString("hadiah");

                        JSONArray jsonArray = new JSONArray(data);
                        // Cleared before refilling so a repeated call doesn't duplicate entries;
                        // if an item lacks a key, the JSONException ends the loop and the grid
                        // isn't rebuilt.
                        data_2.clear();
                        //loop the array
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            DataMenu listData = new DataMenu();
                            listData.uri = object.getString("img_url");
                            listData.deskripsi = object.getString("nama");
                            listData.jumlahpoin = object.getString("jml_poin");
                            listData.kode_bayar = object.getString("kode");
                            listData.status = object.getString("status");
                            data_2.add(listData);
                        }
                        addItemsOnSpinnerNominal();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                });
            }
        };
        thread.start();
    }


    /**
     * Builds a fresh adapter over data_2 on each call and lays it out in a 3-column grid; it
     * touches views, so it must run on the main thread, as get_menu ensures.
     */
    public void addItemsOnSpinnerNominal() {

        RecyclerView rv = findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdaptermenupoint(this, data_2);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new GridLayoutManager(this, 3));
    }
}
