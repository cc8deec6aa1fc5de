/*
 * An Android screen where the user enters a customer ID and submits a request that is sent as a
 * chat message through MyXMPP. It then waits for the reply on a background thread, checks it
 * against tilde-separated success and failure patterns, extracts fields such as QTY and TOTAL
 * TAGIHAN, and opens Pembayaran with them. When the launching intent carries a non-blank "sa" URL,
 * the screen also loads a per-operator price list into one list and shows recent transactions in a
 * second tab. With a blank "sa", only the ID field, the submit button and the recent list are
 * shown. Network fetches and the reply wait run on plain threads that post UI work back with
 * runOnUiThread, and those threads share fields such as data_2, fee, pot_saldo and the pattern
 * strings with the UI thread.
 */
package id.com.melvono.javapay.payment;

import android.Manifest;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import data.provider;
import data.server;

import database.tbHistory;

import id.com.melvono.javapay.History;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;
import id.com.melvono.javapay.Setting.CaptureActivityPortrait;

import java.util.ArrayList;
import java.util.List;

import library.DataFish;
import library.DataFish2;
import library.MyXMPP;
import library.RecyclerViewAdapter;
import library.RecyclerViewAdaptermenulast;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

public class Konfirmasi extends AppCompatActivity {

    /**
     * Static handle to the current instance, set in onCreate, so that js() can finish this screen
     * together with Payment and Home when a wrong-PIN reply arrives.
     */
    public static Activity vI;
    RecyclerViewAdapter adapter;
    RecyclerViewAdaptermenulast adapter2;
    Toolbar toolbar;
    private ImageView bCari, bCari2;
    /**
     * Field that receives a picked contact number; the contact buttons set it just before calling
     * pickContact, and onActivityResult writes into it.
     */
    private EditText etCari;
    private provider dataProvider;
    private SwitchMaterial ss;
    private TextView t_kode, t_harga, t_deskripsi, t_tujuan, txtidpel;
    /**
     * regex_sukses, regex_gagal, detail_regex_sukses and kode_bayar are working copies. js()
     * rewrites regex_sukses and regex_gagal with the entered ID, so it reloads all four from
     * r_sukses, r_gagal, drs and kb at the start of each run.
     */
    private String regex_sukses, regex_gagal, detail_regex_sukses, kode, kode_produk, kode_bayar, nominal, msg, kb, nama_produk, rto;
    /**
     * Fee as a decimal string. parseDetailRegex multiplies it by a QTY value, so js() resets it
     * from the "fee" extra before each pattern attempt to keep multiplications from stacking.
     */
    private String fee;
    private CheckBox ccek;
    private Button bBeli;
    private int counter;
    private ArrayList alRecFrom;
    /**
     * Request template from the "jenis" extra; js() replaces its [IDPEL] and [PIN] placeholders
     * when they are present.
     */
    private String kimpet;
    private int timeoutnya = 30;
    private String r_sukses;
    private String r_gagal;
    private String drs;
    private plugin plugin;
    private Context context;
    /**
     * Poll tick count for the current js() run; it is zeroed at the start and on each exit from
     * the wait loop.
     */
    private int timeout = 0;
    private AutoCompleteTextView etNomortujuan;
    private RecyclerView recyclerView, recyclerView2;
    private Spinner sBank;
    private Spinner sNominal;
    /**
     * Spinner position to restore after the operator list is rebuilt. Position 0 always holds
     * "SEMUA", so an operator at array index i sits at position i + 1.
     */
    private int sel = 0;
    /**
     * Operator array from the most recent price response; it is read on the UI thread to fill the
     * spinner.
     */
    private JSONArray JARR;
    private tbHistory historyDb;
    private MyXMPP messenger;
    private Sharedpref prefs;
    private format formatter;
    /**
     * Price-list URL taken from the "sa" extra; setHarga appends kode, an empty n and the operator
     * filter to it.
     */
    private String uril;
    /**
     * Spinner text at request time, kept so that the UI-thread step of setHarga can tell which
     * rebuilt entry to select again.
     */
    private String tmp;
    /**
     * Total taken from the TOTAL TAGIHAN field with dots removed, then passed on as "totalharga".
     * It keeps its previous value, null on first use, when that field is missing or does not
     * parse.
     */
    private String pot_saldo;
    private EditText etPelangan;
    private String nomorTujuan;
    private ProgressBar prog;
    /**
     * Product rows behind RecyclerViewAdapter. setHarga rebuilds them, and the visibility switch
     * replaces them one at a time.
     */
    List<DataFish> data_2 = new ArrayList<DataFish>();
    /**
     * Recent-transaction rows behind the second list; last_trx fills them.
     */
    List<DataFish2> data2 = new ArrayList<DataFish2>();
    /**
     * Request code for the contact picker; onActivityResult hands every other request code to the
     * barcode parser.
     */
    static final int PICK_CONTACT_REQUEST = 1;
    private static final int RESULT_PICK_CONTACT = 85500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppob);
        context = this;

        TextView tv = (TextView) findViewById(R.id.page_title);
        // The launching intent must carry "keterangan" and every extra that is uppercased below,
        // or onCreate throws on the null value.
        tv.setText(getIntent().getStringExtra("keterangan").toUpperCase());

        ImageButton back = (ImageButton) findViewById(R.id.btn_back);
        back.setOnClickListener((view) -> this.finish());

        ImageButton history = (ImageButton) findViewById(R.id.btn_histori);
        history.setOnClickListener((view) -> {
            Intent i = new Intent(this, History.class);
            int jmlpsn = format.getJmlpsn();
            i.putExtra("jmlPsn", jmlpsn);
            startActivity(i);
        });
        prog = (ProgressBar) findViewById(R.id.progressBar);
        vI = this;
        this.historyDb = new tbHistory(this);
        messenger = new MyXMPP();
        formatter = new format();
        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        prefs.setnodialog(100);
        prefs.setCommit();
        plugin = new plugin();
        sBank = ((Spinner) findViewById(R.id.s_bank));
        etNomortujuan = (AutoCompleteTextView) findViewById(R.id.et_idpel);
        etPelangan = (EditText) findViewById(R.id.et_hppelanggan);
        kimpet = getIntent().getStringExtra("jenis");
        rto = getIntent().getStringExtra("rto");
        // The patterns are uppercased once here. Uppercasing drs also uppercases the JSON key
        // inside it, which is why js() reads that key as "DETAIL_REGEX".
        r_sukses = getIntent().getStringExtra("regex_sukses").toUpperCase();
        r_gagal = getIntent().getStringExtra("regex_gagal").toUpperCase();
        kb = getIntent().getStringExtra("kode_bayar").toUpperCase();
        drs = getIntent().getStringExtra("detail_regex_sukses").toUpperCase();
        kode = getIntent().getStringExtra("kode_produk").toUpperCase();
        fee = getIntent().getStringExtra("fee").toUpperCase();
        nama_produk = getIntent().getStringExtra("nama_produk").toUpperCase();
        txtidpel = (TextView) findViewById(R.id.tv_idpel);
        txtidpel.setText(getIntent().getStringExtra("label"));
        // Must be non-null because it is trimmed at the next branch. A blank value means the
        // screen has no price list.
        String sa = getIntent().getStringExtra("sa");

        bBeli = ((Button) findViewById(R.id.b_cek));
        ccek = (CheckBox) findViewById(R.id.cb_setuju);
        recyclerView2 = findViewById(R.id.rv_main2);
        ss = (SwitchMaterial) findViewById(R.id.testing);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this));
        // Without a price URL, only the ID field, the button (enabled once there is input) and the
        // recent list are shown, with the list laid out directly under the button. Recent
        // transactions are then looked up by product code.
        if (sa.trim().length() <= 0) {
            ccek.setVisibility(View.INVISIBLE);
            ss.setVisibility(View.INVISIBLE);
            prog.setVisibility(View.INVISIBLE);
            sBank.setVisibility(View.INVISIBLE);
            recyclerView = findViewById(R.id.rv_main);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setVisibility(View.INVISIBLE);
            bBeli.setVisibility(View.VISIBLE);
            bBeli.setEnabled(false);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.b_cek);
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.b_cek);
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.b_cek);
            recyclerView2.setLayoutParams(layoutParams);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabnya);
            tabLayout.setVisibility(View.INVISIBLE);
            last_trx(kode, "");
        } else {
            // With a price URL, tab 0 shows the operator spinner and product list, tab 1 shows the
            // recent list, and bBeli stays hidden.
            uril = sa;
            // Seeds the spinner with "SEMUA" so that setHarga has a selected item to read before
            // the operator list arrives.
            addItemsOnSpinnerNominal(new String[]{"SEMUA"});
            prog.setVisibility(View.VISIBLE);
            sBank.setVisibility(View.VISIBLE);
            recyclerView = findViewById(R.id.rv_main);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setVisibility(View.VISIBLE);
            bBeli.setVisibility(View.INVISIBLE);
            ccek.setVisibility(View.VISIBLE);
            recyclerView2.setVisibility(View.INVISIBLE);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabnya);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int wlife = tab.getPosition();
                    if (wlife == 0) {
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
            // Recent transactions are looked up by everything after "id=" in the URL, uppercased.
            // For example, a URL ending in "?id=abc" gives "ABC", and any later parameters would
            // be included as well.
            int indeks = sa.indexOf("id=", 0);
            last_trx("", sa.substring(indeks + 3).toUpperCase());
            // The first load (truth 0) fetches with the "SEMUA" filter and rebuilds the spinner
            // from the returned operators.
            setHarga(etNomortujuan.getText().toString(), 0);
            addListenerSpiner();
            // Each product is replaced by a field-by-field copy with lihat set to "1" when the
            // switch is on and "0" when it is off, and the adapter is notified after every
            // replacement. setHarga reads the same switch state for newly loaded rows.
            ss.setOnCheckedChangeListener((buttonView, isChecked) -> {
                boolean isitCrash = ss.isChecked();
                if (isitCrash) {
                    for (int k = 0; k < data_2.size(); k++) {
                        DataFish cb = new DataFish();
                        cb.kode_produk = data_2.get(k).kode_produk;
                        cb.harga = data_2.get(k).harga;
                        cb.deskripsi = data_2.get(k).deskripsi;
                        cb.jenis = data_2.get(k).jenis;
                        cb.ss = data_2.get(k).ss;
                        cb.ccek = data_2.get(k).ccek;
                        cb.nama_operator = data_2.get(k).nama_operator;
                        cb.regex_sukses = data_2.get(k).regex_sukses;
                        cb.regex_gagal = data_2.get(k).regex_gagal;
                        cb.detail_regex = data_2.get(k).detail_regex;
                        cb.kb = data_2.get(k).kb;
                        cb.hargajual = data_2.get(k).hargajual;
                        cb.lihat = "1";
                        data_2.set(k, cb);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    for (int k = 0; k < data_2.size(); k++) {
                        DataFish cb = new DataFish();
                        cb.kode_produk = data_2.get(k).kode_produk;
                        cb.harga = data_2.get(k).harga;
                        cb.deskripsi = data_2.get(k).deskripsi;
                        cb.jenis = data_2.get(k).jenis;
                        cb.ss = data_2.get(k).ss;
                        cb.ccek = data_2.get(k).ccek;
                        cb.nama_operator = data_2.get(k).nama_operator;
                        cb.regex_sukses = data_2.get(k).regex_sukses;
                        cb.regex_gagal = data_2.get(k).regex_gagal;
                        cb.detail_regex = data_2.get(k).detail_regex;
                        cb.kb = data_2.get(k).kb;
                        cb.hargajual = data_2.get(k).hargajual;
                        cb.lihat = "0";
                        data_2.set(k, cb);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        // The ID-field watcher and the button listeners are attached in both modes.
        addListenerEdittext();
        regex_sukses = r_sukses;
        regex_gagal = r_gagal;
        detail_regex_sukses = drs;
        kode_bayar = kb;
        addListenerButton();
        // setSelected(true) is what allows a TextView with marquee ellipsizing to scroll its text.
        TextView txtSwipe = findViewById(R.id.page_title);
        txtSwipe.setSelected(true);

        lokalisasi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the background Services when it does not appear among the running services; any
        // failure while checking or starting is ignored.
        try {
            if (!isMyServiceRunning(Services.class)) {
                Intent intent = new Intent(this, Services.class);
                startService(intent);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Stores the last known location in prefs. Without either location permission, it only
     * requests fine location and returns, so nothing is stored on that call. If the fused provider
     * has no last fix, the null location throws inside the try and prefs keep their earlier
     * values.
     */
    private void lokalisasi() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            return;
        }
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
            String lat = "", lgt = "";
            try {
                lat = String.valueOf(location.getLatitude());
                lgt = String.valueOf(location.getLongitude());
                prefs.setLatitude(lat);
                prefs.setLongtitude(lgt);
                prefs.setCommit();
            } catch (Exception e) {

            }
        });
    }

    /**
     * Enables the submit button once the ID field holds at least 3 characters and selects tab 0 on
     * every such edit; js() applies its own, stricter length check later.
     */
    private void addListenerEdittext() {
        etNomortujuan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                int len = s.length();
                if (len > 2) {
                    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabnya);
                    tabLayout.getTabAt(0).select();
                    bBeli.setEnabled(true);

                } else {
                    bBeli.setEnabled(false);

                }
            }
        });
    }

    /**
     * Fills the ID field's drop-down suggestions with earlier destinations from last_trx.
     */
    private void addItemsOnautocomplite(String[] kat) {
        final ArrayAdapter tahundaftar = new ArrayAdapter(
                this, android.R.layout.simple_dropdown_item_1line, kat);
        etNomortujuan.setAdapter(tahundaftar);
    }

    /**
     * Fetches recent transactions on a background thread, either by product code or by price-list
     * id. It then fills data2 and, on the UI thread, the autocomplete suggestions and the recent
     * list.
     */
    private void last_trx(String kodeproduk, String id) {
        new Thread() {
            public void run() {
                String adrutime = "";
                // An empty id selects the product-based query; otherwise the id is sent and produk
                // is left empty. Both forms send opr=SEMUA and the IMEI with its dashes removed.
                if (id == "") {
                    adrutime = prefs.getBaseUrl() + "get_last_trx/?" +
                            "id=" +
                            "&produk=" + kodeproduk +
                            "&kode=" + prefs.getKode() +
                            "&imei=" + plugin.getImei(Konfirmasi.this).replace("-", "") +
                            "&opr=SEMUA";
                } else {
                    adrutime = prefs.getBaseUrl() + "get_last_trx/?" +
                            "id=" + id +
                            "&produk=" +
                            "&kode=" + prefs.getKode() +
                            "&imei=" + plugin.getImei(Konfirmasi.this).replace("-", "") +
                            "&opr=SEMUA";
                }
                // Only spaces are escaped; every other character goes into the URL unchanged.
                adrutime = adrutime.replace(" ", "%20");
                String jsonStr = plugin.getURL(adrutime);
                try {
                    // The reply must hold a "last_trx" string containing a JSON array of objects
                    // with tujuan, tgl_entri and sn. A JSON error ends the thread without any
                    // message.
                    JSONObject mainObj = new JSONObject(jsonStr);
                    String ItemJSON = mainObj.getString("last_trx");
                    JSONArray JARR = new JSONArray(ItemJSON);
                    List<String> catNames = new ArrayList<String>();
                    data2.clear();
                    for (int i = 0; i < JARR.length(); i++) {
                        JSONObject itemJ = JARR.getJSONObject(i);
                        DataFish2 cb = new DataFish2();
                        cb.deskripsi = itemJ.getString("tujuan");
                        cb.tgl = itemJ.getString("tgl_entri");
                        cb.sn = itemJ.getString("sn");
                        data2.add(cb);
                        catNames.add(itemJ.getString("tujuan"));
                    }
                    // Adapters are built on the UI thread only after data2 has been filled.
                    runOnUiThread(() -> {
                        String[] kats = catNames.toArray(new String[catNames.size()]);
                        addItemsOnautocomplite(kats);
                        addItemsOnSpinnerlast();
                    });
                } catch (JSONException e) {
                }
            }
        }.start();
    }

    /**
     * Creates a new adapter over data2 on every call so refreshed entries appear, and hands it the
     * ID field.
     */
    public void addItemsOnSpinnerlast() {
        RecyclerView recyclerView = findViewById(R.id.rv_main2);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter2 = new RecyclerViewAdaptermenulast(this, data2, etNomortujuan);
        recyclerView.setAdapter(adapter2);
    }

    /**
     * Compares fully qualified class names against the running-services list. On newer Android
     * versions this list reports only the app's own services, which covers the service checked
     * here.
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
     * Replaces the spinner's entries with a new adapter; the selection listener from
     * addListenerSpiner stays attached.
     */
    private void addItemsOnSpinnerNominal(String[] kat) {
        sBank = (Spinner) findViewById(R.id.s_bank);
        final ArrayAdapter tahundaftar = new ArrayAdapter(
                this, android.R.layout.simple_spinner_item, kat);
        tahundaftar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sBank.setAdapter(tahundaftar);
    }

    /**
     * Binds the rows in data_2 to the main list with a new RecyclerViewAdapter, passing it the ID
     * field, the agreement checkbox and the customer-phone field.
     */
    public void addItemsOnSpinnerNominal() {
        RecyclerView recyclerView = findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdapter(this, data_2, etNomortujuan, ccek, etPelangan);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Any operator selection clears the product list and reloads prices for that operator with
     * truth 1, which leaves the spinner entries as they are.
     */
    private void addListenerSpiner() {
        this.sBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recyclerView.setAdapter(null);
                Konfirmasi.this.setHarga(etNomortujuan.getText().toString(), 1);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Fetches the price list for the selected operator on a background thread. With truth 0, the
     * rows are discarded and only the spinner is rebuilt from the returned operators and then
     * reselected. With truth 1, the rows are bound to the product list.
     */
    private void setHarga(String s, int truth) {
        new Thread() {
            public void run() {
                runOnUiThread(() -> prog.setVisibility(View.VISIBLE));
                // The spinner is read from the background thread, and tmp keeps the value for the
                // later UI-thread step.
                tmp = sBank.getSelectedItem().toString();
                String adrutime = uril + "&kode=" + prefs.getKode() + "&n=&opr=" + tmp;
                String jsonStr = plugin.getURL(adrutime);
                // A reply of "xxx" is treated as a connection failure. The thread waits one delay
                // tick at a time until plugin.getValueDialog() returns "1", then clears the ID
                // field, hides the list and shows the failure dialog. If that call throws, the
                // dialog is shown at once. In every case the method returns without parsing.
                if (jsonStr.equals("xxx")) {
                    while (true) {
                        plugin.setDelay(1);
                        try {
                            String taik = plugin.getValueDialog();
                            if (taik.equals("1")) {
                                runOnUiThread(() -> {
                                    etNomortujuan.setText("");
                                    recyclerView.setVisibility(View.INVISIBLE);
                                    prog.setVisibility(View.INVISIBLE);
                                    plugin.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");
                                });
                                break;
                            }
                            continue;
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    etNomortujuan.setText("");
                                    recyclerView.setVisibility(View.INVISIBLE);
                                    prog.setVisibility(View.INVISIBLE);
                                    plugin.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER");
                                }
                            });
                        }
                        break;
                    }
                    return;
                }
                try {
                    JSONObject mainObj = new JSONObject(jsonStr);
                    // The reply must hold "hrg" and "operator" as strings containing JSON arrays.
                    // A missing key or bad JSON leads to the failure dialog in the catch block
                    // below.
                    String ItemJSON = mainObj.getString("hrg");
                    String resJSOPN = mainObj.getString("operator");
                    JSONArray hrgArray = new JSONArray(ItemJSON);
                    data_2.clear();
                    for (int i = 0; i < hrgArray.length(); i++) {
                        JSONObject itemJ = hrgArray.getJSONObject(i);
                        DataFish cb = new DataFish();
                        cb.kode_produk = itemJ.getString("kode");
                        // Both prices get an "Rp. " prefix: harga comes from harga_jual and
                        // hargajual from hrg.
                        cb.harga = "Rp. " + itemJ.getString("harga_jual");
                        cb.deskripsi = itemJ.getString("nama");
                        cb.jenis = "token";
                        cb.ss = itemJ.getString("status");
                        // Each row carries this screen's "jenis" template and pattern strings.
                        cb.ccek = getIntent().getStringExtra("jenis").toString();
                        cb.nama_operator = itemJ.getString("nama_operator");
                        cb.regex_sukses = r_sukses;
                        cb.regex_gagal = r_gagal;
                        cb.detail_regex = detail_regex_sukses;
                        cb.kb = kb;
                        cb.hargajual = "Rp. " + itemJ.getString("hrg");
                        // New rows follow the current state of the visibility switch.
                        if (ss.isChecked()) {
                            cb.lihat = "1";
                        } else {
                            cb.lihat = "0";
                        }
                        data_2.add(cb);
                    }
                    JARR = new JSONArray(resJSOPN);

                    runOnUiThread(() -> {
                        // On the first load, the rows just built are dropped. Rebuilding the
                        // spinner leads, through its selection listener, to a second call with
                        // truth 1 that binds the products.
                        if (truth == 0) {
                            data_2.clear();
                            List<String> catNames = new ArrayList<String>();
                            catNames.add("SEMUA");
                            for (int i = 0; i < JARR.length(); i++) {
                                try {
                                    JSONObject itemJ = JARR.getJSONObject(i);
                                    String qwewq = itemJ.getString("nama");
                                    // The test is contains, not equals, so an operator whose name
                                    // appears inside the selected text also matches, and the last
                                    // match wins. For example, operators [X, Y] with tmp "Y" give
                                    // sel 2.
                                    if (tmp.contains(qwewq)) {

                                        sel = (i + 1);
                                    }
                                    catNames.add(itemJ.getString("nama"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            String[] kats = catNames.toArray(new String[catNames.size()]);
                            addItemsOnSpinnerNominal(kats);
                        } else {
                            addItemsOnSpinnerNominal();
                        }
                        prog.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        if (truth == 0) {
                            // Selects the restored position after the adapter is replaced, because
                            // a new adapter starts at position 0.
                            sBank.setSelection(sel);

                        }
                    });
                } catch (JSONException e) {
                    // Any JSON error clears the ID field, hides the list and reports the failed
                    // connection.
                    runOnUiThread(() -> {
                        etNomortujuan.setText("");
                        recyclerView.setVisibility(View.INVISIBLE);
                        prog.setVisibility(View.INVISIBLE);
                        plugin.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");
                    });
                }

            }
        }.start();
    }

    // Walks the "~"-separated DETAIL_REGEX pattern over the reply, picking out the bracketed
    // fields (QTY scales fee, TOTAL TAGIHAN sets pot_saldo); returns 0 on a mismatch.
    private int parseDetailRegex(String isi, String detailRegex) {
        // Empties the product rows shared with the product-list adapter; js() calls this method on
        // the UI thread.
        data_2.clear();
        // An empty pattern counts as a match and returns 1 without touching fee or pot_saldo.
        int sal = 1;
        if (detailRegex.length() > 0) {
            int rc2 = 2;
            int wherei = 0;
            String detlaiiz = detailRegex;
            String rcvmg = isi;
            String resl = "";
            String regexItem;
            // rc2 drops to 0 once the last "~" segment has been taken, so the loop ends after
            // handling that segment.
            while (rc2 > 1) {
                try {
                    String sisaI = "";
                    wherei = detlaiiz.indexOf("~");
                    if (wherei < 0) {
                        regexItem = detlaiiz;
                        rc2 = 0;
                    } else {
                        regexItem = detlaiiz.substring(0, wherei);
                        // sisaI is everything after the first "~"; this two-argument substring is
                        // equivalent to substring(wherei + 1).
                        sisaI = detlaiiz.substring((wherei + 1), ((wherei + 1) + (detlaiiz.length() - (wherei + 1))));
                    }
                    detlaiiz = sisaI;
                    // Segments of 0 or 1 characters are skipped.
                    if (regexItem.length() > 1) {
                        int posA = regexItem.indexOf("[");
                        // A "[" at index 0 does not count as a field, so such a segment goes to
                        // the literal branch. A field segment needs literal text before its
                        // bracket.
                        if (posA > 0) {

                            int rct = rcvmg.length();
                            int rc22 = 2;
                            int rc3 = 4;
                            int rc4 = 1;
                            // Slots of data: 0 holds the text before the bracket (X), 1 the text
                            // after it up to any further bracket (Y), 2 the bracketed name (Z),
                            // and 3 a second bracketed name.
                            String data[] = new String[rc3];
                            String sisaData = rcvmg;
                            while (rc4 > 0) {

                                // Trace for "QTY:[QTY]BLN": pass 0 sets X to "QTY:" and Z to
                                // "[QTY]" and leaves "BLN". Pass 1 finds no bracket, so Y becomes
                                // "BLN" and rc4 becomes 0, ending the outer loop after one
                                // extraction.
                                for (int kcd = 0; kcd < rc22; kcd++) {
                                    rct = regexItem.length();
                                    int posa = regexItem.indexOf("[");
                                    int posb = regexItem.indexOf("]");
                                    if ((posa < 0) || (posb < 0)) {
                                        data[kcd] = regexItem.substring(0, (0 + rct));
                                        rc4 = 0;
                                        break;
                                    } else {
                                        data[kcd] = regexItem.substring(0, (0 + posa));
                                        // Evaluates to substring(posa, posb + 1), which keeps the
                                        // brackets, for example "[QTY]".
                                        String qtyBrs = regexItem.substring(posa, ((posa + posb + 1) - posa));
                                        if (kcd == 0) {
                                            data[2] = qtyBrs;
                                            regexItem = regexItem.substring((posb + 1), ((posb + 1) + (rct - (posb + 1))));
                                        } else {
                                            data[3] = qtyBrs;
                                        }
                                    }
                                }
                                String X = data[0];
                                String Y = data[1];
                                String Z = data[2];
                                int len = X.length();
                                // X must occur in the remaining reply; otherwise the whole parse
                                // fails with 0.
                                int locBeginIn = sisaData.indexOf(X);
                                if (locBeginIn < 0) {
                                    sal = 0;
                                    break;
                                }
                                locBeginIn = locBeginIn + len;
                                rct = sisaData.length();
                                // sisaData becomes the text right after X.
                                if ((rct >= locBeginIn)) {
                                    sisaData = sisaData.substring(locBeginIn, ((locBeginIn) + (rct - locBeginIn)));
                                }
                                int recBal;
                                // With a trailing literal Y, the value runs up to Y. Without one,
                                // recBal equals the remaining length, so the value runs to the end
                                // of the reply.
                                if (Y != null && !Y.isEmpty()) {
                                    recBal = sisaData.indexOf(Y);
                                } else {
                                    recBal = rct - locBeginIn;
                                }
                                if (recBal < 0) {
                                    sal = 0;
                                    break;
                                } else {
                                    // Example: a reply containing "QTY:3BLN" gives pk "3", and
                                    // with fee "2500" the QTY branch turns fee into "7500". A fee
                                    // or value that is not an integer leaves fee unchanged.
                                    String zcz = Z.replace("[", "");
                                    zcz = zcz.replace("]", "");
                                    String pk = sisaData.substring(0, recBal);
                                    resl = resl + zcz.toUpperCase() + sisaData.substring(0, recBal);
                                    resl = resl + "\r\n";
                                    try {
                                        if (zcz.toUpperCase().contains("QTY")) {

                                            int nil1 = Integer.parseInt(fee);
                                            int nil2 = Integer.parseInt(pk);
                                            fee = ((Integer) (nil1 * nil2)).toString();
                                        }
                                    } catch (Exception e) {

                                    }
                                    try {
                                        if (zcz.toUpperCase().contains("TOTAL TAGIHAN")) {

                                            // Thousands dots are removed, so "150.000" becomes
                                            // "150000". A value that does not parse keeps the
                                            // previous pot_saldo.
                                            pot_saldo = ((Integer) (Integer.parseInt(pk.replace(".", "")))).toString();
                                        }
                                    } catch (Exception e) {

                                    }
                                    pk.trim().matches("^[0-9]*$");
                                    // The next segment's search resumes one character after where
                                    // Y begins. When there is no Y, rcvmg is not advanced.
                                    if (!Y.isEmpty()) {
                                        rcvmg = sisaData.substring((recBal + 1), ((recBal + 1) + (sisaData.length() - recBal - 1)));
                                    }
                                    sal = 1;
                                }
                            }
                            if (sal == 0) {
                                break;
                            }
                        } else {
                            // A literal segment only moves the cursor past itself when it is
                            // found; a missing literal does not fail the parse.
                            int posOK = rcvmg.indexOf(regexItem);
                            if (posOK >= 0) {
                                rcvmg = rcvmg.substring(posOK + regexItem.length());
                            }
                        }
                    }
                    regexItem = detlaiiz;
                } catch (Exception e) {

                    sal = 0;
                    break;
                }
            }
        }
        return sal;
    }

    /**
     * Runs one request cycle on a new thread: a length check, a history entry, a send over MyXMPP,
     * then a poll loop. The loop ends on a wrong-PIN reply, a repeat reply, a plain reply, a
     * success or failure pattern match, or a timeout, and a success leads on to Pembayaran.
     */
    public void js() {
        new Thread() {
            public void run() {
                timeout = 0;
                // Starts from the unfilled template on every run, because the placeholders in
                // kode_produk are replaced below.
                kode_produk = kimpet;
                etNomortujuan = (AutoCompleteTextView) findViewById(R.id.et_idpel);
                int rtot = 0;
                try {
                    // rto is the length threshold; a value that does not parse, or zero, falls
                    // back to 7. The ID must be strictly longer, so "10" requires at least 11
                    // characters.
                    rtot = Integer.parseInt(rto);

                } catch (Exception e) {

                }
                if (rtot == 0) {
                    rtot = 7;
                }
                if (etNomortujuan.getText().toString().length() > rtot) {
                    runOnUiThread(() -> plugin.setProgresdialog(Konfirmasi.this, "", "Mohon tunggu"));
                    regex_sukses = r_sukses;
                    regex_gagal = r_gagal;
                    detail_regex_sukses = drs;
                    kode_bayar = kb;
                    fee = getIntent().getStringExtra("fee").toUpperCase();
                    historyDb.open();
                    counter = 0;
                    // The per-ID sequence number is whatever getCounter returns for ".<ID>", plus
                    // one.
                    counter = historyDb.getCounter("." + etNomortujuan.getText().toString());
                    counter = (counter + 1);
                    String cid = String.valueOf(counter) + "." + etNomortujuan.getText().toString();
                    kode_produk = kode_produk.replace("[IDPEL]", cid);
                    // Example: template "CEK.[IDPEL].[PIN]" with ID "12345" and a count of 2 gives
                    // "CEK.3.12345.[PIN]", which is logged as "CEK.3.12345.pin". The PIN is filled
                    // in only after the history row is written.
                    String sss = kode_produk.replace(".[PIN]", "");
                    historyDb.close();
                    historyDb.open();
                    historyDb.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"), sss + ".pin", "1");
                    System.out.println("=================" + sss);
                    kode_produk = kode_produk.replace("[PIN]", prefs.getPin());
                    // Clears the last sender before sending, so an earlier reply is not taken as
                    // this request's answer.
                    MyXMPP.setReceivedFrom("-");
                    boolean terkirim = false;
                    try {
                        messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), kode_produk, prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
                        terkirim = true;

                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    historyDb.close();
                    // A failed send ends the run before polling starts and re-enables the button.
                    if (!terkirim) {
                        runOnUiThread(() -> {
                            plugin.stopProgresdialog();
                            plugin.setDialog(Konfirmasi.this, "Gagal mengirim pesan. Silahkan coba lagi");
                            bBeli.setEnabled(true);
                        });
                        return;
                    }

                    // Set once a "SDG DIPROSES" reply arrives. It lifts the early 9-tick timeout
                    // and turns off the plain-reply handling below.
                    boolean sdg_proses = false;

                    // Poll once per delay tick for the server's reply to this request
                    while (true) {
                        timeout++;
                        prefs.setnodialog(100);
                        // The sender is reset before sending and right after each read, so a reply
                        // is examined on the pass after it arrives.
                        plugin.setDelay(1);
                        String from = MyXMPP.getReceivedFrom();
                        MyXMPP.setReceivedFrom("-");
                        // Only replies from a sender listed in server.getYmSender() are examined.
                        // A listed reply that does not mention the entered ID is ignored, and the
                        // timeout limits are not checked on that pass.
                        if (from != null && server.getYmSender().contains(from)) {
                            msg = MyXMPP.getReceivedMsg();
                            System.out.println(msg);
                            if (msg.toUpperCase().contains(etNomortujuan.getText().toString())) {
                                // A wrong-PIN reply logs out, clears keep-login, opens Loginr and
                                // closes this screen along with Payment and Home.
                                if (msg.toUpperCase().contains("SALAH PIN")) {
                                    plugin.stopProgresdialog();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            plugin.setDialog(Konfirmasi.this, "PIN SUDAH DI UBAH, SILAHKAN LOGIN ULANG");
                                        }
                                    });
                                    timeout = 0;
                                    messenger.logout();
                                    prefs.setKeeplogin(false);
                                    prefs.setCommit();
                                    Intent intent = new Intent(Konfirmasi.this, Loginr.class);
                                    startActivity(intent);
                                    Konfirmasi.vI.finish();
                                    Payment.currentActivity.finish();
                                    Home.currentActivity.finish();
                                    break;
                                } else if (msg.toUpperCase().contains("SDH PERNAH")) {
                                    plugin.stopProgresdialog();
                                    js();
                                    break;
                                } else if (msg.toUpperCase().contains("SDG DIPROSES")) {
                                    runOnUiThread(() -> plugin.setprogdialog("Sedang menyiapkan tagihan..."));
                                    sdg_proses = true;
                                }
                                // Until "SDG DIPROSES" has been seen, any handled reply longer
                                // than 10 characters is shown as-is and ends the run. The pattern
                                // checks below therefore see only replies that arrive after that
                                // flag is set, or replies of 10 characters or fewer.
                                if (sdg_proses == false) {
                                    if (msg.length() > 10) {
                                        plugin.stopProgresdialog();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                plugin.setDialog(Konfirmasi.this, msg);
                                                bBeli.setEnabled(true);
                                            }
                                        });
                                        timeout = 0;
                                        break;
                                    }
                                }
                                // Success test: every "~" piece must appear in order, ignoring
                                // case, with each search starting one character past the end of
                                // the previous hit. For example, "TAGIHAN~12345" against "Tagihan
                                // 12345 ok" finds both pieces.
                                regex_sukses = regex_sukses.replace("[IDPEL]", etNomortujuan.getText());
                                String data[] = regex_sukses.split("~");
                                String data2[] = regex_gagal.split("~");
                                String rcvmg = msg;
                                int counter = 0;
                                for (String X : data) {
                                    if (rcvmg.toUpperCase().contains(X.toUpperCase())) {
                                        int len = X.length();
                                        int locBeginIn = rcvmg.toUpperCase().indexOf(X.toUpperCase());
                                        locBeginIn = locBeginIn + len;
                                        rcvmg = rcvmg.substring(Math.min(locBeginIn + 1, rcvmg.length()));
                                        counter++;
                                    } else {
                                        break;
                                    }
                                }
                                // All pieces found means success, and the reply is then parsed on
                                // the UI thread.
                                if (counter == data.length) {
                                    plugin.stopProgresdialog();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            bBeli.setEnabled(true);
                                            try {
                                                int sal = 1;

                                                String detlaiiz = detail_regex_sukses.toString();
                                                // detail_regex_sukses is a JSON array of objects.
                                                // Each "DETAIL_REGEX" value is tried in turn, and
                                                // the first one that parses stops the loop. An empty
                                                // array leaves sal at 1.
                                                JSONArray mainObj = new JSONArray(detlaiiz);
                                                for (int i = 0; i < mainObj.length(); i++) {

                                                    JSONObject itemJ = mainObj.getJSONObject(i);
                                                    detlaiiz = itemJ.getString("DETAIL_REGEX");
                                                    // fee is reset before each attempt so that a QTY
                                                    // multiplication from a failed attempt does not
                                                    // carry over.
                                                    fee = getIntent().getStringExtra("fee").toUpperCase();
                                                    sal = parseDetailRegex(msg.toUpperCase(), detlaiiz);

                                                    if (sal > 0) {
                                                        break;
                                                    }
                                                }

                                                // A successful parse opens Pembayaran with the fee
                                                // possibly scaled by QTY and the extracted total as
                                                // "totalharga".
                                                if (sal == 1) {

                                                    Intent ii = new Intent(Konfirmasi.this, Pembayaran.class);
                                                    ii.putExtra("txtkodeproduk", kode);
                                                    ii.putExtra("txtdeskripsi", nama_produk);
                                                    ii.putExtra("idpel", etNomortujuan.getText().toString());
                                                    ii.putExtra("keterangan", msg);
                                                    ii.putExtra("kode_bayar", kode_bayar);
                                                    ii.putExtra("fee", fee);
                                                    ii.putExtra("totalharga", pot_saldo);
                                                    ii.putExtra("detail_regex_sukses", detail_regex_sukses);
                                                    ii.putExtra("enduser", etPelangan.getText().toString());
                                                    startActivity(ii);
                                                } else {
                                                    runOnUiThread(() -> {
                                                        AlertDialog.Builder alertDialogBuilder3 = new AlertDialog.Builder(context);
                                                        alertDialogBuilder3.setTitle("Javapay");
                                                        alertDialogBuilder3
                                                                .setMessage("Gagal Load Data, Silahkan Hub CS")
                                                                .setPositiveButton("OK", (dialog, id) -> {
                                                                });

                                                        AlertDialog alertDialog2 = alertDialogBuilder3.create();
                                                        alertDialog2.show();
                                                    });

                                                }
                                            } catch (JSONException e) {

                                                // A malformed pattern array is only logged; no
                                                // screen or dialog follows it.
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    break;
                                }

                                // The failure patterns use the same in-order piece search; a full
                                // match shows the reply and ends the run.
                                regex_gagal = regex_gagal.replace("[IDPEL]", etNomortujuan.getText());
                                rcvmg = msg;
                                counter = 0;
                                for (String X : data2) {
                                    if (rcvmg.toUpperCase().contains(X.toUpperCase())) {
                                        int len = X.length();
                                        int locBeginIn = rcvmg.toUpperCase().indexOf(X.toUpperCase());
                                        locBeginIn = locBeginIn + len;
                                        rcvmg = rcvmg.substring(Math.min(locBeginIn + 1, rcvmg.length()));
                                        counter++;
                                    } else {
                                        break;
                                    }
                                }
                                if (counter == data2.length) {
                                    plugin.stopProgresdialog();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            bBeli.setEnabled(true);
                                            plugin.setDialog(Konfirmasi.this, msg);
                                        }
                                    });
                                    timeout = 0;
                                    break;
                                }
                            }
                        } else {
                            // rtot is reused as a 60-tick ceiling. From tick 30 the progress text
                            // changes, and at tick 60 the wait gives up with a timeout dialog.
                            rtot = 60;
                            if (timeout >= rtot) {
                                plugin.stopProgresdialog();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        bBeli.setEnabled(true);
                                    }
                                });
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        plugin.setDialog(Konfirmasi.this, "TIMEOUT, Tidak ada respon dari server. Silahkan cek histori transaksi anda");
                                    }
                                });
                                timeout = 0;
                                break;
                            } else if (timeout >= 30) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        plugin.setprogdialog("Mohon tunggu transaksi masih dalam proses...");
                                    }
                                });
                            }
                            // Without a "SDG DIPROSES" reply, the wait stops early at tick 9; the
                            // range also covers tick 10.
                            if ((timeout >= 9) && (timeout <= 10)) {
                                if (sdg_proses == false) {
                                    plugin.stopProgresdialog();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            plugin.setDialog(Konfirmasi.this, "TIMEOUT, Tidak ada respon dari server. Silahkan cek histori transaksi anda");
                                            bBeli.setEnabled(true);
                                        }
                                    });
                                    timeout = 0;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    runOnUiThread(() -> {
                        plugin.setDialog(Konfirmasi.this, txtidpel.getText().toString().toUpperCase() + " TIDAK VALID");
                        bBeli.setEnabled(true);
                    });
                }

                plugin.setDelay(1);


            }
        }.start();

    }

    /**
     * Opens the phone-number picker when READ_CONTACTS is granted. Otherwise it requests the
     * permission on Android 6 and later, and the picker does not open on this tap.
     */
    public void pickContact(View v) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, PICK_CONTACT_REQUEST);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {Manifest.permission.READ_CONTACTS};
                requestPermissions(permissions, 0);
            }
        }
    }

    /**
     * Starts a portrait ZXing scan when camera permission is granted, and the scan result returns
     * through onActivityResult. Without permission, it only requests it with code 2109.
     */
    public void scankamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            IntentIntegrator scan = new IntentIntegrator(this);
            scan.setPrompt("Scan a barcode");
            scan.setCameraId(0);
            scan.setOrientationLocked(true);
            scan.setBeepEnabled(true);
            scan.setCaptureActivity(CaptureActivityPortrait.class);
            scan.initiateScan();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {Manifest.permission.CAMERA};
                requestPermissions(permissions, 2109);
            }
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Contact results are written to etCari, which the tapped contact button set beforehand.
        if (requestCode == PICK_CONTACT_REQUEST) {

            if (resultCode == RESULT_OK) {
                Uri contactUri = intent.getData();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                // The query uses only the first row of the picked contact.
                cursor.moveToFirst();

                int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(column);
                cursor.close();
                // The number is normalized step by step: spaces removed, a leading "+62" turned
                // into "0", then dashes and parentheses removed. For example, "+62 812-3456-789"
                // becomes "08123456789".
                if (number.contains(" ")) {
                    number = number.replace(" ", "");
                    etCari.setText(number);
                }
                if (number.startsWith("+62")) {
                    number = "0" + number.substring(3);
                    etCari.setText(number);
                }
                if (number.contains("-")) {
                    number = number.replace("-", "");
                    etCari.setText(number);
                }
                if (number.contains("(") || number.contains(")")) {
                    number = number.replace("(", "").replace(")", "");
                    etCari.setText(number);
                }
                etCari.setText(number);
            }
        } else {
            // Every other request code is offered to ZXing. A null result or an empty scan leaves
            // the ID field unchanged.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null && scanResult.getContents() != null) {
                String scanContent = scanResult.getContents();
                etNomortujuan.setText(scanContent);
            }
        }
    }

    /**
     * Wires the barcode, both contact buttons and the submit button.
     */
    private void addListenerButton() {
        bCari = (ImageView) findViewById(R.id.b_cari);
        ((ImageView) findViewById(R.id.b_barcode)).setOnClickListener((view) -> {
            scankamera();
        });
        bCari.setOnClickListener((view) -> {
            // Both contact buttons point etCari at their own field before picking, so the result
            // lands in the matching field.
            etCari = etNomortujuan;
            pickContact(view);
        });
        bCari2 = (ImageView) findViewById(R.id.b_cari2);
        bCari2.setOnClickListener((view) -> {
            etCari = etPelangan;
            pickContact(view);
        });
        bBeli = ((Button) findViewById(R.id.b_cek));
        bBeli.setOnClickListener((view) -> {
            try {
                // Empties MyXMPP's message list by removing index 0 once for each item counted at
                // the start, so queued messages are cleared before a new request.
                alRecFrom = MyXMPP.getAlMsg();
                if (alRecFrom.size() > 0) {
                    for (int k = 0, len = alRecFrom.size(); k < len; k++) {
                        MyXMPP.removeAlFromMsg(0);
                    }
                    // Every path, including an exception while clearing, disables the button and
                    // starts js(). js() turns the button back on when it shows its result, timeout
                    // or validation dialog.
                    bBeli.setEnabled(false);
                    js();
                } else {
                    bBeli.setEnabled(false);
                    js();
                }
            } catch (Exception e) {
                bBeli.setEnabled(false);
                js();
            }
        });
    }
}
