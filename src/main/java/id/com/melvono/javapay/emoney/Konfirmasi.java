/*
 * Shows an e-money product screen: on creation it requests a price list from the URL passed in the
 * "sa" extra, builds an operator spinner from it and loads recent transactions into a second list
 * and into the destination field's autocomplete. Network calls run on plain background threads,
 * and their results reach the views through runOnUiThread. The lists data and data2 back the two
 * RecyclerView adapters. The first price load (lt 0) only fills the operator spinner; selecting an
 * operator starts a second load (lt 1) that fills the product list. Typed, picked or scanned
 * numbers all pass through the destination field's watcher, and onActivityResult routes contact
 * and QR results, using etCari to choose the field.
 */
package id.com.melvono.javapay.emoney;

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
    static final int PICK_CONTACT_REQUEST = 1;
    Toolbar toolbar;
    private String msg, kb, kode_produk, tmp, nominal, detail_regex_sukses, nomorTujuan, kode_bayar, drs, regex_gagal, uril;
    private AutoCompleteTextView etNomortujuan;
    private EditText etPelangan;
    private Spinner sBank, sNominal;
    private TextView t_tujuan, t_harga, t_kode, t_hppelangan, t_deskripsi;
    private ImageView bCari, bCari2;
    private Button bBeli;
    private ProgressBar prog;
    /**
     * sel is the spinner index chosen after the first price load; it is offset by one because
     * "SEMUA" always occupies index 0.
     */
    private int counter, timeout = 0, sel = 0;
    private CheckBox ccek;
    private format formatter;
    private Sharedpref prefs;
    private Context context;
    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    public static Activity activity;
    private plugin plugin;
    private MyXMPP messenger;
    private provider provider;
    private tbHistory history;
    RecyclerViewAdapter adapter;
    RecyclerViewAdaptermenulast adapter2;
    private RecyclerView recyclerView, recyclerView2;
    /**
     * Operator array from the last price response; it is written on the worker thread and read
     * inside the runOnUiThread block that follows.
     */
    private JSONArray JARR;
    private SwitchMaterial showAllSwitch;
    TabLayout tabLayout;

    /**
     * data backs the product list adapter and data2 backs the recent-transaction adapter; both
     * lists are replaced in place so the adapters keep the same list objects.
     */
    List<DataFish> data = new ArrayList<DataFish>();
    List<DataFish2> data2 = new ArrayList<DataFish2>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppob);
        context=this;

        TextView TvTitle=findViewById(R.id.page_title);
        // The "keterangan" and "kode_bayar" extras must be present, because toUpperCase is called
        // on them directly.
        TvTitle.setText(getIntent().getStringExtra("keterangan").toUpperCase());

        ImageButton btnBalik=findViewById(R.id.btn_back);
        btnBalik.setOnClickListener(view -> finish());

        ImageButton btnHistory=findViewById(R.id.btn_histori);
        btnHistory.setOnClickListener(view -> {
            Intent i = new Intent(Konfirmasi.this, History.class);
            i.putExtra("jmlPsn", format.getJmlpsn());
            startActivity(i);
        });

        prog =  findViewById(R.id.progressBar);
        activity = this;
        history = new tbHistory(this);
        messenger = new MyXMPP();
        messenger.isLogin();
        formatter = new format();
        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        prefs.setnodialog(100);
        prefs.setCommit();
        plugin = new plugin();

        sBank = (Spinner) findViewById(R.id.s_bank);
        etNomortujuan = (AutoCompleteTextView) findViewById(R.id.et_idpel);
        etPelangan = (EditText) findViewById(R.id.et_hppelanggan);


        t_hppelangan = (TextView) findViewById(R.id.tv_hppelanggan);
        kb = getIntent().getStringExtra("kode_bayar").toUpperCase();
        String sa = getIntent().getStringExtra("sa");
        bBeli = (Button) findViewById(R.id.b_cek);
        ccek = (CheckBox) findViewById(R.id.cb_setuju);
        uril = sa;

        // Seeding the spinner with a single "SEMUA" entry gives setHarga a selected item to read
        // before any operator list exists.
        addItemsOnSpinnerNominal(new String[]{"SEMUA"});
        prog.setVisibility(View.VISIBLE);
        sBank.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setVisibility(View.VISIBLE);
        bBeli.setVisibility(View.INVISIBLE);
        etPelangan.setVisibility(View.INVISIBLE);
        bCari2 = (ImageView) findViewById(R.id.b_cari2);
        bCari2.setVisibility(View.INVISIBLE);
        ccek.setVisibility(View.INVISIBLE);
        t_hppelangan.setVisibility(View.INVISIBLE);

        recyclerView2 = (RecyclerView) findViewById(R.id.rv_main2);
        recyclerView2.setVisibility(View.GONE);

        // lt 0 is the first load: it builds the operator spinner and leaves the product list
        // empty.
        setHarga(etNomortujuan.getText().toString(), 0);
        addListenerSpiner();

        detail_regex_sukses = drs;
        kode_bayar = kb;
        addListenerButton();
        tabLayout = (TabLayout) findViewById(R.id.tabnya);
        showAllSwitch = (SwitchMaterial) findViewById(R.id.testing);
        // The tab bar is placed below the switch, and the spinner below the tab bar, by setting
        // layout rules in code.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.testing);
        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.et_idpel);
        tabLayout.setLayoutParams(params);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.BELOW, R.id.tabnya);
        params2.addRule(RelativeLayout.ALIGN_LEFT, R.id.et_idpel);
        params2.setMargins(10, 20, 10, 5);
        sBank.setLayoutParams(params2);

        TextView tv2 = (TextView) findViewById(R.id.tv_idpel);

        tv2.setText(getIntent().getStringExtra("label"));

        // The text after "id=" in the price URL, upper-cased, becomes the id for the
        // recent-transaction request; for "...?id=ab" that is "AB". When "id=" is absent, indexOf
        // returns -1, so the substring starts at index 2.
        int f = uril.indexOf("id=", 0);

        last_trx("", uril.substring(f + 3).toUpperCase());

        LinearLayoutManager lin = new LinearLayoutManager(this);
        recyclerView2.setLayoutManager(lin);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the operator spinner and product list; any other tab hides them and
                // shows the recent-transaction list.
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


        //bagian ini seting switch
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The switch sits below the destination field and stretches from that field's left edge to
        // the search button's right edge.
        params3.addRule(RelativeLayout.BELOW, R.id.et_idpel);
        params3.addRule(RelativeLayout.ALIGN_LEFT, R.id.et_idpel);
        params3.addRule(RelativeLayout.ALIGN_RIGHT, R.id.b_cari);
        showAllSwitch.setLayoutParams(params3);

        showAllSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Each row is rebuilt as a new DataFish copying every field, with only lihat changed:
            // "1" when the switch is on and "0" when it is off. setHarga reads the same switch, so
            // rows loaded later match the switch state.
            if (showAllSwitch.isChecked()) {
                for (int i = 0; i < data.size(); i++) {
                    DataFish df = new DataFish();
                    df.kode_produk = data.get(i).kode_produk;
                    df.harga = data.get(i).harga;
                    df.deskripsi = data.get(i).deskripsi;
                    df.ss = data.get(i).ss;
                    df.nama_operator=data.get(i).nama_operator;
                    df.lokasi = data.get(i).lokasi;
                    df.hargajual=data.get(i).hargajual;
                    df.jenis = data.get(i).jenis;
                    df.detail_regex = data.get(i).detail_regex;
                    df.kb = data.get(i).kb;
                    df.lihat = "1";
                    data.set(i, df);
                    adapter.notifyDataSetChanged();
                }
            } else {

                for (int i = 0; i < data.size(); i++) {
                    DataFish df = new DataFish();
                    df.kode_produk = data.get(i).kode_produk;
                    df.harga = data.get(i).harga;
                    df.deskripsi = data.get(i).deskripsi;
                    df.ss = data.get(i).ss;
                    df.lokasi = data.get(i).lokasi;
                    df.nama_operator=data.get(i).nama_operator;
                    df.hargajual=data.get(i).hargajual;
                    df.jenis = data.get(i).jenis;
                    df.detail_regex = data.get(i).detail_regex;
                    df.kb = data.get(i).kb;
                    df.lihat = "0";
                    data.set(i, df);
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }



    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!isMyServiceRunning(Services.class))
                startService(new Intent(Konfirmasi.this, Services.class));
        } catch (Exception e) {
        }
    }

    /**
     * Attaches the watcher that cleans the destination number and toggles the buy button.
     */
    private void addListenerEdittext() {

        //ini fungsi untuk merubah awalan +62 dan 62 menjadi 0
        etNomortujuan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener removes itself first, because each setText below would otherwise
                // call afterTextChanged again and recurse.
                etNomortujuan.removeTextChangedListener(this);

                // Cleanup starts only at four or more characters. For example, "+62 812-345" loses
                // its spaces, then its dash, giving "+62812345", and the prefix rule turns it into
                // "0812345".
                if (etNomortujuan.length() >= 4) {

                    String str = s.toString();

                    if (str.contains(" ")) {
                        str = str.replace(" ", "");
                        etNomortujuan.setText(str);
                    }

                    if (str.contains("-")) {
                        str = str.replace("-", "");
                        etNomortujuan.setText(str);
                    }

                    if (str.startsWith("+62")) {
                        str = "0" + str.substring(3);
                        etNomortujuan.setText(str);
                    }

                    // This rule is checked after the "+62" one, so a number already rewritten to
                    // start with "0" does not match it; plain input such as "62812" becomes
                    // "0812".
                    if (str.startsWith("62")) {
                        str = "0" + str.substring(2);
                        etNomortujuan.setText(str);

                    }
                    if (str.contains("(") || str.contains(")")) {
                        str = str.replace("(", "").replace(")", "");
                        etNomortujuan.setText(str);
                    }

                    // Any edit switches back to the product tab.
                    TabLayout tablayout = (TabLayout) findViewById(R.id.tabnya);
                    TabLayout.Tab firstab = tablayout.getTabAt(0);
                    firstab.select();

                    // When no products are loaded yet, a first load (lt 0) is started again.
                    if(data.size()<=0){
                        setHarga(str, 0);
                    }



                    etNomortujuan.setSelection(etNomortujuan.length());
                }


                // The listener is restored only after all setText calls are done.
                etNomortujuan.addTextChangedListener(this);


                // The buy button is enabled only when the input is longer than two characters.
                if (s.length() > 2) {
                    TabLayout tablayout = (TabLayout) findViewById(R.id.tabnya);
                    TabLayout.Tab firstab = tablayout.getTabAt(0);
                    firstab.select();
                    bBeli.setEnabled(true);
                } else {
                    bBeli.setEnabled(false);
                }
            }
        });
    }

    /**
     * Replaces the destination field's suggestion list with the given numbers.
     */
    private void addItemsOnautocomplite(String[] arrayData) {

        ArrayAdapter ad = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, arrayData);
        etNomortujuan.setAdapter(ad);

    }

    /**
     * Fetches recent transactions on a worker thread. When id2 is the empty literal, the query
     * filters by product code kp; otherwise it filters by id2. Spaces in the URL are replaced with
     * %20.
     */
    private void last_trx(String kp, String id2) {
        new Thread() {
            public void run() {
                String uri = "";
                if (id2 == "") {
                    uri = (prefs.getBaseUrl() + "get_last_trx/?id=&produk=" + kp + "&" + "kode=" + prefs.getKode() + "&" + "imei=" + plugin.getImei(Konfirmasi.this).replace("-", "") + "&" + "opr=SEMUA").replace(" ", "%20");
                } else {
                    uri = (prefs.getBaseUrl() + "get_last_trx/?" + "id=" + id2 + "&produk=&" + "kode=" + prefs.getKode() + "&" + "imei=" + plugin.getImei(Konfirmasi.this).replace("-", "") + "&" + "opr=SEMUA").replace(" ", "%20");
                }
                System.out.println(uri);
                JSONArray jreturn = null;
                String p = plugin.getURL(uri);
                JSONObject produkB;
                try {
                    JSONObject jsonResponse = new JSONObject(p);
                    p = jsonResponse.getString("last_trx");
                    List<String> log = new ArrayList<String>();
                    jreturn = new JSONArray(p);
                    data2.clear();
                    // Only entries 0 to 4 (the first five) go into the visible recent list, but
                    // every entry's "tujuan" goes into the autocomplete suggestions.
                    for (int ln = 0; ln < jreturn.length(); ln++) {
                        produkB = jreturn.getJSONObject(ln);
                        if (ln <= 4) {
                            DataFish2 df = new DataFish2();
                            df.deskripsi = produkB.getString("tujuan");
                            df.nama_operator = produkB.getString("nama");
                            df.tgl = produkB.getString("tgl_entri");
                            df.sn = "SN : " + produkB.getString("sn");
                            data2.add(df);
                        }
                        log.add(produkB.getString("tujuan"));
                    }
                    runOnUiThread(() -> {
                        String[] stockArr = new String[log.size()];
                        stockArr = log.toArray(stockArr);
                        addItemsOnautocomplite(stockArr);
                        addItemsOnSpinnerlast();
                    });
                } catch (JSONException e) {
                    // On a malformed response the thread simply ends, and neither the suggestions
                    // nor the list are refreshed.
                    return;
                }
            }
        }.start();
    }

    /**
     * Binds a new adapter over data2 and the destination field to the recent-transaction
     * RecyclerView.
     */
    public void addItemsOnSpinnerlast() {
        RecyclerView rv2 = (RecyclerView) findViewById(R.id.rv_main2);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        rv2.setLayoutManager(lm);
        adapter2 = new RecyclerViewAdaptermenulast(this, data2, etNomortujuan);
        rv2.setAdapter(adapter2);
    }

    /**
     * Looks for a running service whose class name equals the given class's name.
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

    /**
     * Setting a new adapter on the spinner resets its selection; callers that need a specific
     * operator call setSelection afterwards.
     */
    private void addItemsOnSpinnerNominal(String[] arrayData) {
        sBank = (Spinner) findViewById(R.id.s_bank);
        ArrayAdapter<String> bankAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, arrayData);
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sBank.setAdapter(bankAdapter);
    }

    /**
     * Binds a fresh RecyclerViewAdapter over the shared data list and hands it the destination
     * field, agreement checkbox and customer-phone field.
     */
    public void addItemsOnSpinnerNominal() {
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdapter(this, data, etNomortujuan, ccek, etPelangan);
        rv.setAdapter(adapter);

        LinearLayoutManager lin = new LinearLayoutManager(this);
        rv.setLayoutManager(lin);

    }


    private void addListenerSpiner() {
        sBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Every operator selection clears the product list and starts a full load (lt 1)
            // filtered by the chosen operator.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                recyclerView.setAdapter(null);
                setHarga(etNomortujuan.getText().toString(), 1);

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Loads the price list on a worker thread. nom is not used in the request. lt 0 builds the
     * spinner from the response's operator array, and lt 1 fills the product list. The tab bar is
     * hidden while loading and shown again only for lt 1.
     */
    private void setHarga(String nom, int lt) {

        new Thread() {
            public void run() {
                if (lt == 1)
                    runOnUiThread(() -> prog.setVisibility(View.VISIBLE));

                runOnUiThread(()-> tabLayout.setVisibility(View.INVISIBLE));


                // The selected spinner text is sent as the opr filter and stored in tmp, which the
                // lt 0 branch later compares against operator names.
                tmp = sBank.getSelectedItem().toString();
                String url = (uril + "&kode=" + prefs.getKode() + "&n=&opr=" + tmp).replace(" ", "%20");
                JSONArray jreturn = null;
                System.out.println(url);
                String p = plugin.getURL(url);
                JSONObject produkB;

                // A "xxx" reply from plugin.getURL takes the failure path. The loop calls
                // plugin.setDelay(1) and then checks plugin.getValueDialog(). It ends only when
                // that value is "1" or the check throws; either way it clears the field, hides the
                // progress bar and shows a dialog.
                if (p.equals("xxx")) {
                    // server unreachable: poll the dialog flag, then report the failure
                    do {
                        plugin.setDelay(1);
                        try {
                            if (plugin.getValueDialog().equals("1")) {
                                runOnUiThread(() -> {
                                    etNomortujuan.setText("");
                                    prog.setVisibility(View.INVISIBLE);
                                    plugin.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");
                                });
                                return;
                            }
                        } catch (Exception e) {
                            runOnUiThread(() -> {
                                etNomortujuan.setText("");
                                prog.setVisibility(View.INVISIBLE);
                                plugin.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER");
                            });
                            return;
                        }
                    } while (true);

                } else {
                    try {
                        JSONObject jsonResponse = new JSONObject(p);
                        p = jsonResponse.getString("hrg");
                        String p2 = jsonResponse.getString("operator");
                        jreturn = new JSONArray(p);
                        // Rows are built into a local list and copied into data only on the UI
                        // thread, so the adapter's list is changed on that thread.
                        List<DataFish> rows = new ArrayList<DataFish>();
                        for (int ln = 0; ln < jreturn.length(); ln++) {
                            produkB = jreturn.getJSONObject(ln);
                            DataFish df = new DataFish();
                            df.kode_produk = produkB.getString("kode");

                            df.harga = "Rp. " + produkB.getString("harga_jual");
                            df.deskripsi = produkB.getString("nama");
                            df.jenis = "emoney";

                            df.ss = produkB.getString("status");
                            df.detail_regex = detail_regex_sukses;
                            df.nama_operator = produkB.getString("nama_operator");
                            df.lokasi = produkB.getString("lokasi");
                            df.kb = kb;
                            df.hargajual="Rp. "+produkB.getString("hrg");
                            // The new row's lihat flag follows the current switch state.
                            if (showAllSwitch.isChecked()) {
                                df.lihat = "1";
                            } else {
                                df.lihat = "0";
                            }
                            rows.add(df);
                        }

                        JARR = new JSONArray(p2);
                        runOnUiThread(() -> {
                            data.clear();
                            data.addAll(rows);
                            // For lt 0 the rows just added are cleared again, so the first load
                            // shows no products. The spinner gets "SEMUA" plus each operator name.
                            // sel becomes ln + 1 for the last name contained in tmp; with
                            // operators ["A","B"] and tmp "B", sel is 2.
                            if (lt == 0) {
                                data.clear();
                                List<String> log = new ArrayList<String>();
                                log.add("SEMUA");
                                for (int ln = 0; ln < JARR.length(); ln++) {
                                    try {
                                        JSONObject operator = JARR.getJSONObject(ln);
                                        String nama = operator.getString("nama");
                                        if (tmp.contains(nama)) {
                                            sel = ln + 1;
                                        }
                                        log.add(operator.getString("nama"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                String[] stockArr = new String[log.size()];
                                stockArr = log.toArray(stockArr);
                                addItemsOnSpinnerNominal(stockArr);
                            } else {
                                addItemsOnSpinnerNominal();
                                prog.setVisibility(View.INVISIBLE);
                            }

                            // Setting the selection after the new adapter lets the spinner
                            // listener run and start the lt 1 load for that operator.
                            if (lt == 0)
                                sBank.setSelection(sel);
                        });
                    } catch (JSONException e) {
                        // A malformed reply shows the same server-failure dialog and clears the
                        // destination field.
                        runOnUiThread(() -> {
                            etNomortujuan.setText("");
                            prog.setVisibility(View.INVISIBLE);
                            plugin.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");
                        });

                    }
                }

                runOnUiThread(()-> {
                    if(lt!=0)
                        tabLayout.setVisibility(View.VISIBLE);
                });

            }
        }.start();

    }

    /**
     * With contact permission, opens the phone-number picker under request code 1, which equals
     * PICK_CONTACT_REQUEST. Without it, permission is requested on Android 6 and above, and the
     * picker does not open during this call.
     */
    public void pickContact(View v) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, 1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_CONTACT_REQUEST) {

            if (resultCode == RESULT_OK) {

                // The picker returns a single phone entry; only its NUMBER column is read from the
                // first cursor row.
                Uri contactUri = data.getData();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                Cursor cursor = getContentResolver()
                        .query(contactUri, projection, null, null, null);

                cursor.moveToFirst();

                int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(column);
                cursor.close();

                // The number goes to the field the picker was opened for. Clearing first makes sure
                // the destination's watcher sees it as a fresh edit, so it is normalised like typed
                // input.
                etCari.setText("");
                etCari.setText(number);
                etCari.setSelection(etCari.length());
            }

        } else {
            // Any other request code is handed to the ZXing parser. A non-empty scan result
            // replaces the destination text, so it goes through the same normalising watcher.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null && result.getContents() != null) {
                etNomortujuan.setText(result.getContents());
            }
        }
    }

    private static final int RESULT_PICK_CONTACT = 85500;
    /**
     * Target field for the next contact pick, set by the search button handlers just before
     * pickContact.
     */
    private EditText etCari;

    private void addListenerButton() {
        // The barcode button starts a scan; its result arrives in onActivityResult's non-contact
        // branch.
        ImageView bscan = (ImageView) findViewById(R.id.b_barcode);
        bscan.setOnClickListener(view -> {
            scankamera();
        });

        bCari = (ImageView) findViewById(R.id.b_cari);
        // The two search buttons share one picker, and each one records its own field in etCari
        // first.
        bCari.setOnClickListener(v -> {
            etCari = etNomortujuan;
            pickContact(v);
        });

        bCari2 = (ImageView) findViewById(R.id.b_cari2);
        bCari2.setOnClickListener(v -> {
            etCari = etPelangan;
            pickContact(v);
        });

        bBeli = (Button) findViewById(R.id.b_cek);
    }

    //QR CODE
    public void scankamera() {
        // With camera permission, starts a portrait ZXing scan with a locked orientation and a
        // beep. Without it, permission is requested under code 2109 on Android 6 and above.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            final IntentIntegrator qrScan = new IntentIntegrator(this);
            qrScan.setPrompt("Scan a barcode");
            qrScan.setCameraId(0);
            qrScan.setOrientationLocked(true);
            qrScan.setBeepEnabled(true);
            qrScan.setCaptureActivity(CaptureActivityPortrait.class);
            qrScan.initiateScan();
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 2109);

            }
        }
    }


}
