/*
 * Shows a purchase screen for one payment code: it loads operators and product prices from the
 * server, filters the products by the operator chosen in a spinner, and lists recent transaction
 * targets. onCreate reads the title, payment code and request URL from the launching Intent, then
 * starts an operator load through setHarga and a history load through last_trx. Each load runs on
 * its own thread and posts its result back with runOnUiThread. The operator spinner drives product
 * reloads, the tabs switch between the product list and the recent-transactions list, and a switch
 * flips a display flag on every product row. Destination numbers can also come from the contact
 * picker or a barcode scan; both arrive through onActivityResult.
 */
package id.com.melvono.javapay.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import data.provider;

import database.tbHistory;

import id.com.melvono.javapay.History;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;
import id.com.melvono.javapay.Setting.CaptureActivityPortrait;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import library.DataFish;
import library.DataFish2;
import library.RecyclerViewAdapter;
import library.RecyclerViewAdaptermenulast;
import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Konfirmasi extends AppCompatActivity {

    /**
     * Request code for the contact picker; onActivityResult hands any other code to the barcode
     * scanner's result parser.
     */
    static final int PICK_CONTACT_REQUEST = 1;
    private static final int RESULT_PICK_CONTACT = 85500;
    private String kb;
    /**
     * uril is the request URL from the "sa" extra; it must contain "id=". tmp holds the operator
     * name that the running setHarga load was started with.
     */
    private String uril, tmp, nomorTujuan, nominal, kode_produk, msg, kode_bayar;

    private TextView t_harga, t_deskripsi, t_tujuan, t_kode, t_hppelangan;
    private ImageView bCari, bCari2;
    private Button bBeli;
    private EditText etCari, etPelangan;
    private ProgressBar prog;
    private CheckBox ccek;
    private SwitchMaterial switchMaterial;

    private int counter, timeout = 0;
    private MyXMPP messenger;
    private plugin dialogHelper;
    private provider dataProvider;
    private tbHistory historyDb;
    private String detail_regex_sukses,regex_gagal,drs;

    /**
     * Holds the most recently created instance, so code outside this class can reach the screen.
     */
    public static Activity vI;

    private RecyclerView recyclerView,recyclerView2;
    RecyclerViewAdapter adapter;
    RecyclerViewAdaptermenulast adapter2;
    private Spinner sBank,sNominal;
    private Context context;
    Toolbar toolbar;
    private Sharedpref sharedPrefs;
    private format formatter;
    /**
     * Spinner position to restore after the operator list is rebuilt. It is offset by one for the
     * leading "SEMUA" entry, and it keeps its previous value when no operator name matches.
     */
    private int sel=0;
    private int dones = 1;
    /**
     * Operator array from the latest successful load, read on the UI thread to rebuild the
     * spinner.
     */
    private JSONArray JARR;
    private AutoCompleteTextView etNomortujuan;

    /**
     * Product rows. The loader thread refills this list, and RecyclerViewAdapter displays the same
     * list object, so it is cleared and refilled rather than replaced.
     */
    List<DataFish> data = new ArrayList<>();
    /**
     * Up to five recent transactions, filled by last_trx and shown in the second list.
     */
    List<DataFish2> data2 = new ArrayList<>();

    TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppob);

        toolbar = findViewById(R.id.toolbar);
        context = this;
        TextView pageTitle = findViewById(R.id.page_title);
        String st = getIntent().getStringExtra("keterangan");
        // The launching Intent must carry "keterangan"; without it this throws before the layout
        // is wired.
        Objects.requireNonNull(st);
        pageTitle.setText(st.toUpperCase());

        ImageButton back = findViewById(R.id.btn_back);
        back.setOnClickListener(view -> finish());
        prog =  findViewById(R.id.progressBar);
        vI = this;

        historyDb = new tbHistory(this);
        messenger = new MyXMPP();
        messenger.isLogin();
        formatter = new format();
        sharedPrefs = new Sharedpref(this);

        sharedPrefs.setActive_time(formatter.getNown());

        sharedPrefs.setnodialog(100);
        sharedPrefs.setCommit();
        dialogHelper = new plugin();

        sBank     	= findViewById(R.id.s_bank);
        etNomortujuan	= findViewById(R.id.et_idpel);
        etPelangan	= findViewById(R.id.et_hppelanggan);
        t_hppelangan	= findViewById(R.id.tv_hppelanggan);

        Intent m = getIntent();

        // "kode_bayar" is likewise required; it is uppercased once here and copied into every
        // product row as kb.
        kb = m.getStringExtra("kode_bayar").toUpperCase();
        String sa	= m.getStringExtra("sa");

        bBeli		= findViewById(R.id.b_cek);
        ccek		= findViewById(R.id.cb_setuju);

        uril = sa;

        // A one-item placeholder ensures the spinner has a selected item before setHarga's thread
        // reads getSelectedItem().
        String[] loading = {"SEMUA"};
        addItemsOnSpinnerNominal(loading);
        prog.setVisibility(View.VISIBLE);
        sBank.setVisibility(View.VISIBLE);
        recyclerView = findViewById(R.id.rv_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setVisibility(View.VISIBLE);
        bBeli.setVisibility(View.INVISIBLE);
        etPelangan.setVisibility(View.INVISIBLE);
        bCari2 = findViewById(R.id.b_cari2);
        bCari2.setVisibility(View.INVISIBLE);
        ccek.setVisibility(View.INVISIBLE);
        t_hppelangan.setVisibility(View.INVISIBLE);
        switchMaterial = (SwitchMaterial) findViewById(R.id.testing);
        // tipe 0 loads operators only: it rebuilds the spinner, and the spinner's selection then
        // triggers the product load.
        setHarga(etNomortujuan.getText().toString(),0);
        // The listener is attached after the placeholder adapter is set, so selections come from
        // the spinner itself rather than from this setup code.
        addListenerSpiner();
        // drs is never assigned in this class, so every product row gets whatever value this field
        // holds when the load parses.
        detail_regex_sukses = drs;
        kode_bayar = kb;
        addListenerButton();

        ImageButton histori = findViewById(R.id.btn_histori);
        histori.setOnClickListener(v -> {
            Intent intent = new Intent(Konfirmasi.this, History.class);
            intent.putExtra("jmlPsn",format.getJmlpsn());
            startActivity(intent);
        });

        TextView jd = findViewById(R.id.tv_idpel);
        jd.setText(getIntent().getStringExtra("label"));

        tabLayout = (TabLayout) findViewById(R.id.tabnya);
        tabLayout.setVisibility(View.INVISIBLE);

        // Places the tabs under the switch and the spinner under the tabs, so the spinner sits
        // between the tabs and the list.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.testing);
        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.et_idpel);
        tabLayout.setLayoutParams(params);


        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.BELOW, R.id.tabnya);
        params2.addRule(RelativeLayout.ALIGN_LEFT, R.id.et_idpel);
        params2.setMargins(10,20,10,5);
        sBank.setLayoutParams(params2);

        // Takes everything after "id=" as the customer id. For example, ".../x?id=abc" gives
        // "abc", sent uppercased as "ABC". If "id=" is absent, indexOf returns -1 and the
        // substring starts at index 2.
        int hx=uril.indexOf("id=",0);
        String hp=uril.substring(hx+3);
        last_trx("", hp.toUpperCase());

        recyclerView2 = findViewById(R.id.rv_main2);
        recyclerView2.setVisibility(View.INVISIBLE);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this));

        // Tab 0 shows the operator spinner and product list. Any other tab hides them with GONE,
        // so the recent list moves up in the layout.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    sBank.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView2.setVisibility(View.INVISIBLE);
                } else {
                    sBank.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    recyclerView2.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        addListenerEdittext();

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.BELOW, R.id.et_idpel);
        params1.addRule(RelativeLayout.ALIGN_LEFT, R.id.et_idpel);
        params1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.b_cari);
        switchMaterial.setLayoutParams(params1);
        // Each row is rebuilt as a new DataFish with every field copied, and only lihat is
        // changed: "1" when checked, "0" otherwise. setHarga reads the same switch, so rows loaded
        // later match the current state.
        switchMaterial.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (switchMaterial.isChecked()) {
                for(int i=0; i<data.size();i++) {
                    DataFish tes = new DataFish();
                    tes.kode_produk = data.get(i).kode_produk;
                    tes.harga = data.get(i).harga;
                    tes.deskripsi = data.get(i).deskripsi;
                    tes.ss = data.get(i).ss;
                    tes.nama_operator = data.get(i).nama_operator;
                    tes.lokasi = data.get(i).lokasi;
                    tes.hargajual = data.get(i).hargajual;
                    tes.jenis = data.get(i).jenis;
                    tes.api_cek = data.get(i).api_cek;
                    tes.detail_regex = data.get(i).detail_regex;
                    tes.kb = data.get(i).kb;
                    tes.lihat = "1";
                    data.set(i,tes);
                    adapter.notifyDataSetChanged();
                }
            } else {
                for(int i=0; i<data.size();i++) {
                    DataFish tes = new DataFish();
                    tes.kode_produk = data.get(i).kode_produk;
                    tes.harga = data.get(i).harga;
                    tes.deskripsi = data.get(i).deskripsi;
                    tes.ss = data.get(i).ss;
                    tes.lokasi = data.get(i).lokasi;
                    tes.nama_operator = data.get(i).nama_operator;
                    tes.hargajual = data.get(i).hargajual;
                    tes.jenis = data.get(i).jenis;
                    tes.api_cek = data.get(i).api_cek;
                    tes.detail_regex = data.get(i).detail_regex;
                    tes.kb = data.get(i).kb;
                    tes.lihat = "0";
                    data.set(i,tes);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void addListenerEdittext () {

        etNomortujuan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once more than two characters are typed, the product tab is brought forward and
                // the buy button is enabled. For example, "081" enables it and "08" disables it.
                if (s.length() > 2) {
                    ((TabLayout) findViewById(R.id.tabnya)).getTabAt(0).select();
                    bBeli.setEnabled(true);
                } else {
                    bBeli.setEnabled(false);
                }
            }
        });
    }

    private void addItemsOnautocomplite (String[] array) {
        ArrayAdapter<String> adapter = new ArrayAdapter<> (this , android.R.layout.simple_dropdown_item_1line, array);
        etNomortujuan.setAdapter(adapter);
    }

    /**
     * Fetches recent transactions on a background thread. kp is sent as the product when id is the
     * empty literal; otherwise the id is sent with an empty product. The operator is always
     * "SEMUA".
     */
    private void last_trx(String kp, String id) {
        Thread thread = new Thread() {
            public void run() {

                String serverUrl;
                if (id=="") {
                    serverUrl = sharedPrefs.getBaseUrl() + "get_last_trx/?id=" + "&produk=" + kp + "&kode=" +
                            sharedPrefs.getKode() + "&imei=" + dialogHelper.getImei(Konfirmasi.this).replace("-", "") + "&opr=" + "SEMUA";
                } else {
                    serverUrl = sharedPrefs.getBaseUrl() + "get_last_trx/?id=" + id + "&produk=" + "" + "&kode=" +
                            sharedPrefs.getKode() + "&imei=" + dialogHelper.getImei(Konfirmasi.this).replace("-", "") + "&opr=" + "SEMUA";
                }

                // Only spaces are escaped. Other characters in kode or the IMEI go into the URL
                // unchanged.
                String finalURL = serverUrl.replace(" ", "%20");

                // Blocking network call, which is why it runs off the UI thread.
                String result = dialogHelper.getURL(finalURL);

                JSONObject jObj;

                try {

                    jObj = new JSONObject(result);
                    String TL = jObj.getString("last_trx");
                    List<String> isi = new ArrayList<>();

                    // "last_trx" is itself a JSON string that holds the array, so it is read as a
                    // string first and then parsed again.
                    JSONArray JALA = new JSONArray(TL);
                    data2.clear();
                    for(int i = 0; i < JALA.length(); i++) {
                        JSONObject jOBJECT = JALA.getJSONObject(i);

                        // only the five most recent transactions are listed
                        if (i<=4) {
                            DataFish2 animalData = new DataFish2();
                            animalData.deskripsi = jOBJECT.getString("tujuan");
                            animalData.nama_operator = jOBJECT.getString("nama");
                            animalData.tgl = jOBJECT.getString("tgl_entri");
                            animalData.sn = "SN : " + jOBJECT.getString("sn");

                            data2.add(animalData);
                        }

                        // Every entry's target goes into the autocomplete list, including those
                        // beyond the first five listed.
                        isi.add(jOBJECT.getString("tujuan"));
                    }

                    // updating UI from Background Thread
                    runOnUiThread(() -> {
                        // If the response does not parse, the JSONException is swallowed and
                        // neither list is updated.
                        String[] list = isi.toArray(new String[isi.size()]);
                        addItemsOnautocomplite(list);
                        addItemsOnSpinnerlast();
                    });
                } catch (JSONException e) {
                }
            }
        };

        // run the thread
        thread.start();
    }

    /**
     * A new adapter is bound on each call, showing data2 and writing the chosen entry into the
     * destination field it is given.
     */
    public void addItemsOnSpinnerlast () {
        RecyclerView rv = findViewById(R.id.rv_main2);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter2 = new RecyclerViewAdaptermenulast(this, data2, etNomortujuan);
        rv.setAdapter(adapter2);
    }


    @Override
    protected void onResume() {
        super.onResume();
        try{
            // Starts Services if no running service reports its class name; any exception from the
            // lookup or the start is ignored.
            if(!isMyServiceRunning(Services.class)) {
                startService(new Intent(this, Services.class));
            }
        } catch (Exception e) {

        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the cap on the number of entries returned. The match is by
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the operator spinner's entries. setHarga calls this with "SEMUA" first, followed by
     * the operator names.
     */
    private void addItemsOnSpinnerNominal (String[] nominal) {
        sBank = findViewById(R.id.s_bank);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this , android.R.layout.simple_spinner_item, nominal);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sBank.setAdapter(adapter);
    }

    /**
     * Binds the product list to data. The adapter also gets the destination field, the agreement
     * checkbox and the customer-phone field.
     */
    public void addItemsOnSpinnerNominal () {
        RecyclerView rv = findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdapter(this, data, etNomortujuan, ccek,etPelangan);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this));
    }

    private void addListenerSpiner() {
        sBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Clears the old products at once, so they don't stay visible for the wrong
                // operator while the new load runs.
                recyclerView.setAdapter(null);
                setHarga(etNomortujuan.getText().toString(),1);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    /**
     * Loads operators and prices on a background thread. tipe 0 rebuilds the operator spinner;
     * tipe 1 shows the spinner and fills the product list. dones is 0 while a load runs, and a
     * call made during that time is dropped; a tipe 1 load that ends after the operator changed
     * loads again for the new operator. Every path that ends the load sets dones back to 1 on
     * the UI thread.
     */
    private void setHarga(String el, int tipe) {
        if (dones == 1) {
            dones = 0;
            Thread thread = new Thread() {

                @SuppressLint("SetTextI18n")
                public void run() {

                    // Only product loads show the progress bar; the tabs are hidden for every load
                    // until it ends.
                    if (tipe==1) {
                        runOnUiThread(() -> prog.setVisibility(View.VISIBLE));
                    }
                    runOnUiThread(() -> tabLayout.setVisibility(View.INVISIBLE));

                    // The selected operator is captured once. The UI callback later compares it
                    // with the spinner to detect a change made during the load.
                    tmp		= sBank.getSelectedItem().toString();
                    // For example, with kode "K1" and operator "SEMUA" this appends
                    // "&kode=K1&n=&opr=SEMUA" to uril.
                    String serverURL   = uril + "&kode=" + sharedPrefs.getKode() + "&n=&opr=" + tmp;
                    String finalURL = serverURL.replace(" ", "%20");
                    String result = dialogHelper.getURL(finalURL);

                    // "xxx" is the result getURL signals on failure; this branch waits for the
                    // dialog helper to report a value.
                    if(result.equals("xxx")) {
                        // wait until the connection-failure dialog reports a value
                        while(true) {
                            // Polls at the helper's delay step. Only the value "1" or an exception
                            // ends the wait and resets the field, progress bar and dones.
                            dialogHelper.setDelay(1);
                            try {
                                if (dialogHelper.getValueDialog() != null) {
                                    String nn = dialogHelper.getValueDialog();
                                    if(nn.equals("1")){
                                        runOnUiThread(() -> {
                                            etNomortujuan.setText("");
                                            prog.setVisibility(View.INVISIBLE);
                                            dialogHelper.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");

                                            dones = 1;
                                        });
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                runOnUiThread(() -> {
                                    etNomortujuan.setText("");
                                    prog.setVisibility(View.INVISIBLE);

                                    dones = 1;
                                });
                                break;
                            }
                        }
                    } else {
                        JSONObject jObj;

                        try {
                            jObj = new JSONObject(result);
                            String hg = jObj.getString("hrg");
                            String oprr = jObj.getString("operator");

                            // "hrg" is a JSON string that holds the price array, so it is parsed a
                            // second time, as with "operator" below.
                            JSONArray JA = new JSONArray(hg);
                            data.clear();
                            for (int i = 0; i < JA.length(); i++) {
                                JSONObject json = JA.getJSONObject(i);

                                DataFish animalData = new DataFish();
                                animalData.kode_produk = json.getString("kode");
                                // harga shows "harga_jual", and hargajual shows the separate "hrg"
                                // field; both get the "Rp. " prefix.
                                animalData.harga = "Rp. " + json.getString("harga_jual");
                                animalData.deskripsi = json.getString("nama");
                                // jenis and api_cek come from the launching Intent and are the
                                // same for every row.
                                animalData.jenis = getIntent().getStringExtra("jenis");
                                animalData.ss = json.getString("status");
                                animalData.detail_regex = detail_regex_sukses;
                                animalData.nama_operator = json.getString("nama_operator");
                                animalData.lokasi = json.getString("lokasi");
                                animalData.kb = kb;
                                animalData.api_cek = getIntent().getStringExtra("api");

                                animalData.hargajual = "Rp. " + json.getString("hrg");

                                if (switchMaterial.isChecked()) {
                                    animalData.lihat = "1";
                                } else {
                                    animalData.lihat = "0";
                                }

                                data.add(animalData);

                            }

                            // Kept in a field because the spinner is rebuilt later on the UI
                            // thread.
                            JARR = new JSONArray(oprr);

                            // updating UI from Background Thread
                            runOnUiThread(() -> {
                                // An operator load discards the parsed products. The list is
                                // filled only by the tipe 1 load that the spinner selection
                                // starts.
                                if (tipe == 0) {
                                    data.clear();
                                    List<String> isi = new ArrayList<>();
                                    isi.add("SEMUA");

                                    for (int i = 0; i < JARR.length(); i++) {
                                        try {
                                            JSONObject jObjx = JARR.getJSONObject(i);
                                            String X1 = jObjx.getString("nama");
                                            // Matching uses contains on the name captured at load
                                            // start, and the last match wins. For example, with
                                            // names ["A","B"] and tmp "B", the list becomes
                                            // [SEMUA, A, B] and sel becomes 2.
                                            if (tmp.contains(X1)) {
                                                sel = i + 1;
                                            }

                                            isi.add(jObjx.getString("nama"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    String[] array = isi.toArray(new String[isi.size()]);

                                    addItemsOnSpinnerNominal(array);
                                } else if (tmp.equals(sBank.getSelectedItem().toString())) {
                                    addItemsOnSpinnerNominal();
                                    prog.setVisibility(View.INVISIBLE);
                                }

                                if (tipe == 0) {
                                    // Selecting a position on the spinner fires its listener,
                                    // which starts the product load for that operator.
                                    sBank.setSelection(sel);
                                }
                                // The flag is cleared before the retry check, because a call to
                                // setHarga made while dones is 0 would be dropped.
                                dones = 1;
                                // For example, if the user switches from A to B while A loads, A's
                                // products are not shown and a new load for B starts here.
                                if (tipe == 1 && !tmp.equals(sBank.getSelectedItem().toString())) {
                                    setHarga(etNomortujuan.getText().toString(), 1);
                                }
                            });

                        } catch (JSONException e) {
                            runOnUiThread(() -> {
                                etNomortujuan.setText("");
                                prog.setVisibility(View.INVISIBLE);
                                dialogHelper.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");

                                dones = 1;
                            });
                        }
                    }
                    // Posted after every path, failures included, so the tabs reappear after any
                    // product load.
                    runOnUiThread(() -> {
                        if (tipe != 0) {
                            tabLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }

            };
            thread.start();
        }
    }

    /**
     * With READ_CONTACTS granted, this opens a picker limited to phone entries. Otherwise, on
     * Android 6 and later, it only requests the permission, and the picker is not opened by this
     * call.
     */
    public void pickContact(View v) {
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(i, PICK_CONTACT_REQUEST);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_CONTACT_REQUEST) {

            if (resultCode == RESULT_OK) {
                // Reads the number column of the first row of the picked contact; etCari is the
                // field chosen by the last contact button tapped.
                Uri contactUri = data.getData();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                @SuppressLint("Recycle") Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                cursor.moveToFirst();
                int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(column);
                cursor.close();

                // strip formatting characters from the picked number
                if(number.contains(" ")) {
                    number = number.replace(" ","");
                    etCari.setText(number);
                }

                if(number.contains("-")) {
                    number = number.replace("-","");
                    etCari.setText(number);
                }

                // The country prefix becomes a leading 0 in the chosen field.
                if(number.startsWith("+62")) {
                    // Drops the three prefix characters and adds "0": "+628123" becomes "08123".
                    String r = number.substring(3);
                    number = "0" + r;
                    etCari.setText(number);
                }

                // Parentheses are removed after the prefix check, so "(+62)812" ends as "+62812"
                // without the leading 0.
                if(number.contains("(") || number.contains(")")) {
                    number = number.replace("(","").replace(")","");
                    etCari.setText(number);
                }

                // show
                etCari.setText(number);
            }
        } else {
            // Any other request code is passed to the ZXing parser, which returns null for codes
            // it did not start. A scanned value goes into the destination field.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if(result.getContents() != null) {
                    String contents = result.getContents();
                    etNomortujuan.setText(contents);
                }
            }
        }
    }

    /**
     * Each contact button first sets etCari to its target field, so the picked number lands where
     * the user asked.
     */
    private void addListenerButton() {
        bCari		= findViewById(R.id.b_cari);
        bCari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etCari = etNomortujuan;
                pickContact(v);
            }
        });

        bCari2		= findViewById(R.id.b_cari2);
        bCari2.setOnClickListener(v -> {
            etCari = etPelangan;
            pickContact(v);
        });

        bBeli		= findViewById(R.id.b_cek);

        ImageView barcode = findViewById(R.id.b_barcode);
        barcode.setOnClickListener(v -> scankamera());

    }

    public void scankamera(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            scanIntegrator.setPrompt("Scan a barcode");
            // Camera 0 with orientation locked and the portrait capture activity. Without camera
            // permission, on Android 6 and later, it only requests it with code 2109, and the scan
            // is not started by this call.
            scanIntegrator.setCameraId(0);
            scanIntegrator.setOrientationLocked(true);
            scanIntegrator.setBeepEnabled(true);
            scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
            scanIntegrator.initiateScan();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2109);
        }
    }
}
