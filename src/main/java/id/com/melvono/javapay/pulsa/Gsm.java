/*
 * Lets the user type or pick a phone number, cleans it, and loads price lists for it from the
 * server whose base URL Sharedpref supplies, filtered by an operator spinner. onCreate wires the
 * listeners and starts last_trx, which loads recent transactions into data2 and the autocomplete
 * list on a worker thread. Typing four or more characters runs afterTextChanged, which normalises
 * the number and calls setHarga. setHarga fetches prices off the UI thread and fills the shared
 * data list and the spinner, guarded by the dones flag. Tab 0 shows prices and the spinner, tab 1
 * recent transactions.
 */
package id.com.melvono.javapay.pulsa;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;

import data.provider;

import database.tbHistory;

import id.com.melvono.javapay.History;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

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

public class Gsm extends AppCompatActivity {

    private Sharedpref sharedPrefs;
    private format formatHelper;
    private plugin pluginHelper;
    private provider dataProvider;
    private tbHistory historyDb;
    private MyXMPP messenger;

    private JSONArray JARR;
    private SwitchMaterial showAllSwitch;
    private AutoCompleteTextView etNomortujuan;
    private ProgressBar prog;
    private RecyclerView recyclerView;
    View bottom_sheet;
    /**
     * Static reference to the last created instance, assigned in onCreate and not cleared anywhere
     * in this class.
     */
    public static Activity activeInstance;

    /**
     * Request code passed to startActivityForResult in pickContact and checked again in
     * onActivityResult.
     */
    static final int PICK_CONTACT_REQUEST = 1;
    private static final int RESULT_PICK_CONTACT = 85500;

    private ImageView bCari;
    private TableLayout tabLayout;
    private RecyclerView lastTrxRecycler;

    private int counter;
    private String nomorTujuan;
    private String nominal;
    /**
     * Operator name read from the spinner when a price request starts; compared with the spinner
     * when the response arrives to detect a change in between.
     */
    private String tmp;
    private String tujuan;
    /**
     * Spinner position to restore after the operator list is rebuilt; offset by one because
     * position 0 is the "SEMUA" entry.
     */
    private int selectedIndex=0;
    /**
     * 1 while no price request runs, 0 while one is running; read and reset only through setHarga.
     */
    private int dones=1;
    private Spinner sBank;
    private Spinner sNominal;
    RecyclerViewAdapter adapter;
    RecyclerViewAdaptermenulast adapter2;
    /**
     * Price items shared by setHarga, the switch listener and the RecyclerViewAdapter built in
     * addItemsOnSpinnerNominal; it is changed only on the UI thread.
     */
    List<DataFish> data = new ArrayList<>();
    /**
     * Recent-transaction rows, filled on the last_trx worker thread before their adapter is
     * created on the UI thread.
     */
    List<DataFish2> data2 = new ArrayList<>();
    private RecyclerView recyclerView2;
    private RecyclerView recyclerView3;

    BottomSheetBehavior sheetBehavior;
    BottomSheetDialog sheetDialog;
    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gsm);
        activeInstance = this;
        formatHelper = new format();
        sharedPrefs = new Sharedpref(this);
        sharedPrefs.setActive_time(formatHelper.getNown());
        sharedPrefs.setnodialog(0);
        sharedPrefs.setCommit();
        pluginHelper = new plugin();
        dataProvider = new provider();
        historyDb = new tbHistory(this);
        etNomortujuan = (AutoCompleteTextView) findViewById(R.id.et_nomortujuan);
        prog = (ProgressBar) findViewById(R.id.progressBar);

        addListenerButton();
        addListenerEditText();

        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setVisibility(View.INVISIBLE);
        prog.setVisibility(View.INVISIBLE);
        sBank = (Spinner) findViewById(R.id.s_bank);
        // A one-item placeholder adapter, so sBank.getSelectedItem() in setHarga returns "SEMUA"
        // instead of null before any operators are loaded.
        addItemsOnSpinnerNominalnya(new String[]{"SEMUA"});

        // Auto tampilkan keyboard ketika aplikasi dibuka
        etNomortujuan.requestFocus();

        addListenerSpiner();
        ((TextView) findViewById(R.id.page_title)).setText("Pulsa");
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(v -> finish());
        ((ImageButton) findViewById(R.id.btn_histori)).setOnClickListener(v -> {
            Intent intent = new Intent(Gsm.this, History.class);
            intent.putExtra("jmlPsn",format.getJmlpsn());
            startActivity(intent);
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabnya);
        lastTrxRecycler = (RecyclerView) findViewById(R.id.rv_main2);
        
        // Runs on its own thread, so the recent list appears whenever the response arrives,
        // independent of the tab setup below.
        last_trx();
        

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the operator spinner and the price list; any other tab hides both
                // and shows the recent transactions.
                if (tab.getPosition() == 0) {
                    sBank.setVisibility(View.VISIBLE);
                    lastTrxRecycler.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    sBank.setVisibility(View.GONE);
                    lastTrxRecycler.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The listener is already registered, so selecting tab 1 here runs onTabSelected and
        // starts the screen on the recent-transaction view.
        tabLayout.getTabAt(1).select();




        showAllSwitch = findViewById(R.id.testing);
        // Replaces every loaded item with a copy whose lihat is "1" when the switch is on and "0"
        // when off, then refreshes the adapter; with an empty list the loop does nothing.
        showAllSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (showAllSwitch.isChecked()){

                for(int i = 0; i < data.size(); i++) {
                    DataFish dataObj = new DataFish();
                    dataObj.kode_produk = data.get(i).kode_produk;
                    dataObj.harga = data.get(i).harga;
                    dataObj.deskripsi = data.get(i).deskripsi;
                    dataObj.ss = data.get(i).ss;
                    dataObj.nama_operator = data.get(i).nama_operator;
                    dataObj.lokasi = data.get(i).lokasi;
                    dataObj.hargajual = data.get(i).hargajual;
                    dataObj.jenis = data.get(i).jenis;
                    dataObj.lihat = "1";
                    data.set(i, dataObj);
                    adapter.notifyDataSetChanged();
                };

            } else {
                for(int i = 0; i < data.size(); i++) {
                    DataFish dataObj = new DataFish();
                    dataObj.kode_produk = data.get(i).kode_produk;
                    dataObj.harga = data.get(i).harga;
                    dataObj.deskripsi = data.get(i).deskripsi;
                    dataObj.ss = data.get(i).ss;
                    dataObj.nama_operator = data.get(i).nama_operator;
                    dataObj.lokasi = data.get(i).lokasi;
                    dataObj.hargajual = data.get(i).hargajual;
                    dataObj.jenis = data.get(i).jenis;
                    dataObj.lihat = "0";
                    data.set(i, dataObj);
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts Services only when it is not in the running-service list; any exception from the
        // check or the start is ignored and the screen carries on.
        try{
            if (!isMyServiceRunning(Services.class)) {
                Intent intent1 = new Intent(Gsm.this,Services.class);
                startService(intent1);
            }} catch (Exception e) {

            };
    }

    /**
     * Compares the class name with each entry from getRunningServices; on newer Android versions
     * that call returns only the app's own services, which is enough to find Services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass){
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)){
            if(serviceClass.getName().equals(service.service.getClassName())){
                return true;
            }
        }
        return false;
    }

    /**
     * Choosing an operator clears the shown list and, when more than three characters are typed,
     * reloads prices with lt 1 for that operator; the call is dropped if a request is still
     * running.
     */
    private void addListenerSpiner() {
        sBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                recyclerView.setAdapter(null);
                if(etNomortujuan.getText().length() > 3){
                    setHarga(etNomortujuan.getText().toString(),1);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });
    }

    /**
     * Replaces the spinner's adapter with the given names; the view is looked up again because
     * this is called before sBank is first assigned in onCreate.
     */
    private void addItemsOnSpinnerNominalnya(String[] DATA) {
        sBank = (Spinner) findViewById(R.id.s_bank);
        ArrayAdapter dataAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, DATA);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sBank.setAdapter(dataAdapter);
    }

    /**
     * Uses recent destination numbers as suggestions in the number field.
     */
    private void addItemsOnautocomplite(String[] DATA) {

        ArrayAdapter dataAdapter = new ArrayAdapter(this,
                android.R.layout.simple_dropdown_item_1line, DATA);
        etNomortujuan.setAdapter(dataAdapter);
    }

    /**
     * Loads recent transactions for the fixed operator "SEMUA". The query carries the base URL,
     * kode and the IMEI with dashes removed, and only spaces are escaped as %20. The reply is an
     * object whose "last_trx" value is a string holding a JSON array. On a JSONException nothing
     * on screen changes.
     */
    private void last_trx(){
        new Thread() {
            public void run() {
                String dt = sharedPrefs.getBaseUrl();
                String str = dt + "get_last_trx/?id=GSM&kode="+sharedPrefs.getKode()+"&imei="+pluginHelper.getImei(Gsm.this).replace("-", "")+"&opr="+"SEMUA";
                str=str.replace(" ","%20");
                String URL = pluginHelper.getURL(str);

                try {
                    JSONObject jsonOb = new JSONObject(URL);
                    String LastTrx = jsonOb.getString("last_trx");
                    List<String> nomorTujuanList = new ArrayList<>();
                    JSONArray JARR = new JSONArray(LastTrx);
                    data2.clear();
                    for(int i= 0;i< JARR.length();i++){
                        JSONObject jo = JARR.getJSONObject(i);

                       // Indices 0 to 4, so at most five rows reach the recent list, while every
                       // entry, duplicates included, becomes an autocomplete suggestion.
                       if(i <=4){
                            DataFish2 objDataFish = new DataFish2();
                            objDataFish.deskripsi = jo.getString("tujuan");
                            objDataFish.nama_operator = jo.getString("nama");
                            objDataFish.tgl = jo.getString("tgl_entri");
                            objDataFish.sn = "SN : " + jo.getString("sn");
                            data2.add(objDataFish);
                        }
                        nomorTujuanList.add(jo.getString("tujuan"));
                    }
                    // Adapters are created on the UI thread because they touch views; the lists
                    // were built on the worker thread first.
                    runOnUiThread(() -> {
                        String[] nomorTujuanArray = nomorTujuanList.toArray(new String[nomorTujuanList.size()]);
                        addItemsOnautocomplite(nomorTujuanArray);
                        addItemsOnSpinnerlast();
                    });


                } catch (JSONException e) {

                }
            }
        }.start();
    }
    /**
     * lt 0 is the first load after typing and only rebuilds the operator spinner; lt 1 shows the
     * prices for the chosen operator. With lt 0 the spinner selection then makes its listener call
     * setHarga with lt 1, so one typed number costs two requests.
     */
    private void setHarga(String nomorTujuan,int lt){
        // dones acts as a busy flag so that only one price request runs at a time. Every exit path
        // sets it back to 1 on the UI thread. A call made while a request is running is dropped,
        // not queued; a price load that ends after the operator changed loads again for the new
        // operator.
        if(dones == 1) {
            dones=0;
            new Thread() {
                public void run() {
                    runOnUiThread(() -> {
                        prog.setVisibility(View.VISIBLE);
                    });
                    // The operator sent is the spinner's current text, kept in tmp so the reply
                    // can be checked against the spinner later.
                    tmp = sBank.getSelectedItem().toString();
                    String dt = sharedPrefs.getBaseUrl();
                    String str = dt + "harga/?id=GSM&kode=" + sharedPrefs.getKode() + "&n=" + nomorTujuan+"&opr="+tmp;
                    str = str.replace(" ", "%20");
                    String URL = pluginHelper.getURL(str);
                    // When getURL returns the marker "xxx", the worker polls instead of parsing.
                    // When the dialog value becomes "1", it clears the number, hides the progress
                    // bar, shows the failure dialog, resets dones and ends. If reading that value
                    // throws, it does the same cleanup with a shorter message and leaves the loop.
                    if (URL.equals("xxx")) {

                        // wait until the connection-failure dialog flag is set
                        while (true) {
                            pluginHelper.setDelay(1);
                            try {
                                if (pluginHelper.getValueDialog().equals("1")) {
                                    runOnUiThread(()-> {
                                        etNomortujuan.setText("");
                                        prog.setVisibility(View.INVISIBLE);
                                        pluginHelper.setDialog(Gsm.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");
                                        dones=1;
                                    });
                                    return;
                                }
                            } catch (Exception e) {
                                runOnUiThread(()-> {
                                    etNomortujuan.setText("");
                                    prog.setVisibility(View.INVISIBLE);
                                    pluginHelper.setDialog(Gsm.this, " GAGAL TERHUBUNG DENGAN SERVER");
                                    dones=1;
                                });

                                break;
                            }
                        }
                    } else {
                        try {

                            // The reply has "hrg", a string holding the price array, and
                            // "operator", a string holding the operator array whose items carry
                            // "nama". A missing key in any item throws and sends the whole reply
                            // to the failure path below. Both prices get an "Rp. " prefix.
                            JSONObject jsonOb = new JSONObject(URL);
                            String hargaJson = jsonOb.getString("hrg");
                            String opr = jsonOb.getString("operator");

                            JSONArray hargaArray = new JSONArray(hargaJson);
                            List<DataFish> hasil = new ArrayList<>();
                            for (int i = 0; i < hargaArray.length(); i++) {
                                JSONObject jo = hargaArray.getJSONObject(i);
                                DataFish objDataFish = new DataFish();
                                objDataFish.kode_produk = jo.getString("kode");
                                objDataFish.harga = "Rp. " + jo.getString("harga_jual");
                                objDataFish.deskripsi = jo.getString("nama");
                                objDataFish.ss = jo.getString("status");
                                objDataFish.nama_operator = jo.getString("nama_operator");
                                objDataFish.lokasi = jo.getString("lokasi");
                                objDataFish.hargajual = "Rp. " + jo.getString("hrg");
                                objDataFish.jenis = "pulsa";

                                // Items take the switch state at parse time, so a fresh list
                                // matches the switch without a toggle.
                                if (showAllSwitch.isChecked()){
                                    objDataFish.lihat = "1";
                                } else {
                                    objDataFish.lihat = "0";
                                }

                                hasil.add(objDataFish);
                            }
                            JARR = new JSONArray(opr);
                            runOnUiThread(() -> {
                                data.clear();
                                data.addAll(hasil);
                                // For lt 0, data is cleared again right after being filled, so the
                                // price list stays empty and only the spinner is rebuilt.
                                if(lt == 0) {
                                    data.clear();
                                    List<String> nomorTujuanList = new ArrayList<>();
                                    nomorTujuanList.add("SEMUA");
                                    for (int i = 0; i < JARR.length(); i++) {
                                        JSONObject jo;
                                        try {
                                            jo = JARR.getJSONObject(i);
                                            String nama = jo.getString("nama");
                                            // Uses contains, not equals, and a later match
                                            // overwrites an earlier one. Example: operators [A, B]
                                            // with tmp "B" give selectedIndex 2, because "SEMUA"
                                            // sits at position 0.
                                            if (tmp.contains(nama)) {
                                                selectedIndex = i + 1;
                                            }
                                            nomorTujuanList.add(jo.getString("nama"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    String[] nomorTujuanArray = nomorTujuanList.toArray(new String[nomorTujuanList.size()]);
                                    addItemsOnSpinnerNominalnya(nomorTujuanArray);
                                } else if (tmp.equals(sBank.getSelectedItem().toString())) {
                                    addItemsOnSpinnerNominal();
                                }

                                prog.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                                if(lt == 0) {
                                    // dones is reset in this same UI-thread task, before the
                                    // spinner's listener for this selection can run, so its lt 1
                                    // request is not dropped.
                                    sBank.setSelection(selectedIndex);
                                }
                                dones=1;
                                if(lt != 0 && !tmp.equals(sBank.getSelectedItem().toString()) && etNomortujuan.getText().length() > 3){
                                    setHarga(etNomortujuan.getText().toString(),1);
                                }
                            });
                        } catch (JSONException e) {
                            runOnUiThread(() -> {
                                etNomortujuan.setText("");
                                recyclerView.setVisibility(View.INVISIBLE);
                                prog.setVisibility(View.INVISIBLE);
                                pluginHelper.setDialog(Gsm.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");
                                dones=1;
                            });
                        }
                    }

                }
            }.start();

        }
    }

    public void addListenerButton() {
        // load click listener
        bCari = (ImageView) findViewById(R.id.b_cari);
        // The search icon opens the contact picker, or asks for contact permission first.
        bCari.setOnClickListener(this::pickContact);
    }


    public void addListenerEditText() {
        etNomortujuan.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The watcher removes itself before editing so its own setText calls do not re-enter
            // it, and adds itself back at the end. The length test uses the raw text before
            // cleaning.
            public void afterTextChanged(Editable s) {
                etNomortujuan.removeTextChangedListener(this);
                if (etNomortujuan.length() >= 4) {
                    String nomorTujuan = s.toString();
                    // Cleans step by step. Example: "+62 812-345" becomes "+62812-345", then
                    // "+62812345", then "0812345". Parentheses are stripped after the prefix
                    // checks, so "(+62)812" ends as "+62812" and is rejected.
                    if (nomorTujuan.contains(" ")) {
                        nomorTujuan = nomorTujuan.replace(" ", "");
                        etNomortujuan.setText(nomorTujuan);
                    }

                    if (nomorTujuan.contains("-")) {
                        nomorTujuan = nomorTujuan.replace("-", "");
                        etNomortujuan.setText(nomorTujuan);
                    }

                    if (nomorTujuan.startsWith("+62")) {
                        nomorTujuan = "0" + nomorTujuan.substring(3);
                        etNomortujuan.setText(nomorTujuan);
                    }
                    if (nomorTujuan.startsWith("62")) {
                        nomorTujuan = "0" + nomorTujuan.substring(2);
                        etNomortujuan.setText(nomorTujuan);
                    }
                    if(nomorTujuan.contains("(") || nomorTujuan.contains(")")){
                        nomorTujuan = nomorTujuan.replace("(", "").replace(")", "");
                        etNomortujuan.setText(nomorTujuan);
                    }

                    // A cleaned number starting with 0 switches to the price tab. A new lt 0 load
                    // starts only while data is empty, so once prices are shown, further typing
                    // does not fetch again.
                    if (nomorTujuan.startsWith("0")) {
                        TabLayout tabnya = findViewById(R.id.tabnya);
                        TabLayout.Tab tab = tabnya.getTabAt(0);
                        tab.select();
                        if(data.size() <= 0){
                            setHarga(nomorTujuan,0);
                        }
                    } else {
                        // Other prefixes show a format error and empty the field; the watcher is
                        // detached, so that empty text does not run the reset branch now.
                        pluginHelper.setDialog(Gsm.this,nomorTujuan+", Format nomor salah");
                        etNomortujuan.setText("");
                    }
                    // setText moves the cursor to the start, so it is put back at the end for
                    // continued typing.
                    etNomortujuan.setSelection(etNomortujuan.length());
                } else {
                    // Under four characters everything resets: recent tab, empty list, spinner
                    // back to "SEMUA" and data cleared. The next valid number then starts again
                    // with an lt 0 load.
                    TabLayout tabnya = findViewById(R.id.tabnya);
                    TabLayout.Tab tab = tabnya.getTabAt(1);
                    tab.select();
                    recyclerView.setAdapter(null);
                    sBank.setAdapter(null);
                    addItemsOnSpinnerNominalnya(new String[]{"SEMUA"});
                    data.clear();
                }
                etNomortujuan.addTextChangedListener(this);
            }
        });
    }

    /**
     * Builds a new RecyclerViewAdapter over the shared data list on each call; the adapter field
     * it sets is the one the switch listener refreshes.
     */
    public void addItemsOnSpinnerNominal() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdapter(this, data,etNomortujuan,null,null);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Shows the recent-transaction rows from data2; the adapter also receives the number field.
     */
    public void addItemsOnSpinnerlast() {
        recyclerView2 = (RecyclerView) findViewById(R.id.rv_main2);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this));
        adapter2 = new RecyclerViewAdaptermenulast(this, data2,etNomortujuan);
        recyclerView2.setAdapter(adapter2);
    }
    // Kontak
    public void pickContact(View v) {
        // With contact permission, opens a picker limited to phone entries. Otherwise, on Android
        // 6.0 and later, it asks for the permission with request code 0; the picker opens only on
        // a later tap once permission is granted.
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED){
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
            startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
    }
    @Override
    protected void onActivityResult(int RC, int RQC, Intent I) {
        super.onActivityResult(RC, RQC, I);
        // Takes the number from the first row of the picked contact. The field is first emptied,
        // which runs the under-four-characters reset, so the new number is cleaned by the watcher
        // and loads from scratch.
        if (RC==PICK_CONTACT_REQUEST && RQC==RESULT_OK) {
            recyclerView.setVisibility(View.INVISIBLE);
            Uri response = I.getData();
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor cursor = getContentResolver().query(response, projection, null, null, null);
            cursor.moveToFirst();
            int indexNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number = cursor.getString(indexNumber);
            cursor.close();
            etNomortujuan.setText("");
            etNomortujuan.setText(number);
            etNomortujuan.setSelection(etNomortujuan.length());

        }
    }


}
