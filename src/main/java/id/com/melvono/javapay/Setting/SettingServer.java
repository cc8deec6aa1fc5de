/*
 * Lets the user pick which server center the app talks to. onCreate stamps the active time in
 * prefs and wires the back button. get_jenis_deposit then fetches the center list on a background
 * thread and fills the sBank spinner on the UI thread, preselecting the center already stored in
 * prefs. The login button set up by addListenerButton writes the chosen entry back to prefs as the
 * new center and shows a confirmation dialog.
 */
package id.com.melvono.javapay.Setting;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.model.Model;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;
import id.com.melvono.javapay.apimaster.SMSReceiver;

import java.util.ArrayList;
import java.util.List;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingServer extends AppCompatActivity {
    private MyXMPP messenger;
    public static Activity vI;
    private Sharedpref prefs;
    private Button btn_lanjut, bLogin;
    private EditText etNomorhp;
    private EditText etPin;

    private EditText txtpass;
    private EditText txtpass2;
    private EditText txtpass3;
    private Spinner sBank;
    private boolean statPass, statPin;
    private String password, passwordBaru;

    private String nomorhp, pin, getUrl;
    private tbSetting settingTable;
    String krm;
    private String recMsg; //message yg diterima server
    private ArrayList alRecFrom;
    private String nama, idagen, username, token, versi, msg, imei, tipe, operator;
    private String v;
    private String[] data;
    private format formatter;
    private String passwordBaru2;
    private SMSReceiver smsReceiver;
    private String asig;


    private int mlk = 0;

    private plugin utils;
    private AsyncTask<Void, Void, Boolean> connectionThread;
    private EditText etIdagen;
    private int timeout;

    ArrayList<Model> models;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        utils = new plugin();
        formatter = new format();
        messenger = new MyXMPP();
        messenger.isLogin();
        vI = this;
        AppSignatureHashHelper appSignatureHashHelper = new AppSignatureHashHelper(this);
        // Takes the first signature hash from the helper and replaces every "+" with "$!"; get(0)
        // assumes the helper returns at least one entry.
        asig = ((String) appSignatureHashHelper.getAppSignatures().get(0)).replace("+", "$!");
        // permitAll lifts StrictMode's thread checks, so disk or network calls made on the main
        // thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        tipe = utils.getPhonemodel();
        imei = utils.getImei(SettingServer.this);
        operator = utils.getOperator(SettingServer.this);
        prefs = new Sharedpref(this);
        // Records the current time as the active time and sets nodialog to 100; setCommit follows
        // the setters, as it also does after setCenter in the login listener.
        prefs.setActive_time(formatter.getNown());
        prefs.setnodialog(100);
        prefs.setCommit();
        TextView txt_page = findViewById(R.id.page_title);
        txt_page.setText("Setting Server");
        btn_lanjut = findViewById(R.id.btn_lanjut);
        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(v -> finish());
        sBank = findViewById(R.id.connectserver);
        // The spinner is filled asynchronously, so until the fetch finishes sBank has no items and
        // a login tap does nothing.
        get_jenis_deposit();
        addListenerButton();
    }


    // loads the list of servers into the spinner and selects the saved one
    private void get_jenis_deposit() {

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Runs off the UI thread; the string returned by utils.getURL is passed to the UI
                // thread and parsed there as a JSON array of objects, each with a "center" field.
                String url = utils.getURL(prefs.getBaseUrl() + "centerandroid");
                runOnUiThread(() -> {
                    try {
                        JSONArray arrone = null;
                        List<String> list = new ArrayList<String>();
                        arrone = new JSONArray(url);
                        models = new ArrayList<Model>();

                        // Stays 0 when no center matches, so the first entry is shown.
                        int select = 0;
                        for (int a = 0; a < arrone.length(); a++) {
                            String bank = arrone.getJSONObject(a).getString("center");
                            list.add(bank.toUpperCase());
                            // The saved center is a lower-cased name with a domain suffix, so a
                            // stored "abc" plus suffix contains "abc" and that row is picked; if
                            // several names are substrings of it, say "ab" and "abc", the last one
                            // in the array wins.
                            if (prefs.getCenter().contains(bank))
                                select = a;
                        }

                        String[] stringArray = list.toArray(new String[list.size()]);
                        addItemsOnSpinner(stringArray, sBank);
                        sBank.setSelection(select);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }
        };
        thread.start();
    }

    private void addItemsOnSpinner(String[] list, Spinner spn) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spn.setAdapter(dataAdapter);
    }

    private void addListenerButton() {
        Button bLogin = findViewById(R.id.btnLogin);
        bLogin.setOnClickListener(view -> {
            // Nothing is selected while the list is still loading or came back empty, so nothing
            // is saved.
            if (sBank.getSelectedItem() == null) return;
            // Lower-cases the upper-case display name and appends the fixed domain, undoing the
            // toUpperCase in get_jenis_deposit so that the next load's contains check matches
            // again.
            prefs.setCenter(sBank.getSelectedItem().toString().toLowerCase() + "@ceklaporan.com");
            prefs.setCommit();
            utils.setDialog(SettingServer.this, "Konfigurasi berhasil diubah");
        });
    }

}
