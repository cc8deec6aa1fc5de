/*
 * Shows a searchable list of denomination products fetched from the server. setHarga downloads the
 * list on a worker thread, then on the UI thread keeps the raw "hrg" JSON array text in priceList
 * and fills the shared data list with DataMenu entries. The search box's watcher re-parses
 * priceList on every keystroke and rebuilds data with only the entries whose name matches. Both
 * paths end in addItemsOnSpinnerNominal, which binds data to a new adapter. onResume starts
 * Services whenever it is not running.
 */
package id.com.melvono.javapay.denom;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

import java.util.ArrayList;
import java.util.List;

import library.DataMenu;
import library.RecyclerViewAdaptermenudenom;
import library.Sharedpref;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends AppCompatActivity {
    Context context;
    private RecyclerView recyclerView;
    /**
     * Set to the most recent instance in onCreate, so other code can reach this screen through a
     * static reference.
     */
    public static Activity currentActivity;
    private Sharedpref sharedPrefs;
    private plugin pluginHelper;
    /**
     * Raw JSON array text taken from the response's "hrg" field; it stays null until a fetch
     * parses, and while null the search box does nothing.
     */
    private String priceList;

    /**
     * Shared by the fetch and the filter, which both clear and refill it before rebinding the
     * adapter.
     */
    List<DataMenu> data = new ArrayList<DataMenu>();

    RecyclerViewAdaptermenudenom adapter;
    Toolbar toolbar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        TextView tvTitle = findViewById(R.id.page_title);
        tvTitle.setText("PILIH MENU DENOM");

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());
        currentActivity = this;

        recyclerView = findViewById(R.id.rv_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        pluginHelper = new plugin();
        sharedPrefs = new Sharedpref(this);
        // The flag is reset to 0 and persisted with setCommit before the list is loaded.
        sharedPrefs.setnodialog(0);
        sharedPrefs.setCommit();

        // setHarga returns at once, so the next call binds the still-empty list until the fetch
        // fills it.
        setHarga();
        addItemsOnSpinnerNominal();

        EditText pencarian = findViewById(R.id.pencarian);
        pencarian.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both sides are upper-cased, so the match ignores case: typing "pln" keeps an
                // entry named "Token PLN". An empty box matches every entry, because contains("")
                // is always true.
                String inputan = pencarian.getText().toString();
                try {
                    if(priceList != null){
                        JSONArray jsonArr = new JSONArray(priceList);
                        // Cleared first, so each keystroke rebuilds the list from the full price
                        // list and never stacks on the previous result.
                        data.clear();
                        for(int i=0; i< jsonArr.length(); i++) {
                            // Any missing key throws JSONException, which ends the rebuild early;
                            // the catch below still refreshes the adapter.
                            JSONObject jObj = jsonArr.getJSONObject(i);

                            if(jObj.getString("nama").toUpperCase().contains(inputan.toUpperCase())){
                                DataMenu current=new DataMenu();
                                current.uri = jObj.getString("url");
                                current.deskripsi = jObj.getString("nama");
                                current.kode = jObj.getString("kode");
                                current.regex_sukses = jObj.getString("regex");
                                current.regex_gagal = jObj.getString("regex_gagal");
                                current.kode_bayar = jObj.getString("kode_bayar");
                                current.detail_regex_sukses = jObj.getString("detail_regex_sukses");
                                current.sa = jObj.getString("sa");
                                current.rto = jObj.getString("timeout");
                                current.kode_produk = jObj.getString("kode_produk");
                                current.nama_produk = jObj.getString("nama_produk");
                                current.min_denom = jObj.getString("min_denom");
                                current.max_denom = jObj.getString("max_denom");
                                current.fee = jObj.getString("fee");
                                // Every entry built here is marked "token", the same as in
                                // setHarga.
                                current.jenis = "token";
                                current.timeout = jObj.getString("waktu_timeout");
                                current.label = jObj.getString("label");
                                data.add(current);
                            }
                        }

                        addItemsOnSpinnerNominal();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse failure the adapter is still rebound, so it shows the entries
                    // added before the failing one.
                    addItemsOnSpinnerNominal();
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any exception from the check or the start is swallowed, so a failure here never
            // stops the screen from resuming.
            if (!isMyServiceRunning(Services.class)) {
                startService(new Intent(this, Services.class));
            }
        }catch (Exception e){}
    }

    /**
     * Walks every running service reported by ActivityManager and returns true on the first one
     * whose class name equals the given class's full name.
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

    private void setHarga() {
        pluginHelper.setProgresdialog(this,"","Mohon tunggu...");
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Blocking network call, kept off the UI thread; the base URL and code come from
                // Sharedpref, and the returned text is parsed as JSON below.
                final String url=pluginHelper.getURL(sharedPrefs.getBaseUrl() + "denom?kode="+sharedPrefs.getKode());

                runOnUiThread(() -> {
                    try {
                        // A response that is not JSON, or that has no "hrg" field, throws before
                        // priceList is changed, and only the failure toast is shown.
                        JSONObject obj = new JSONObject(url);
                        // Stored before the entries are read, so the search box can still filter
                        // even if a later entry fails to parse.
                        priceList = obj.getString("hrg");
                        JSONArray jsonArr = new JSONArray(priceList);
                        data.clear();
                        for(int i=0; i< jsonArr.length(); i++) {
                            JSONObject jObj = jsonArr.getJSONObject(i);
                            DataMenu current=new DataMenu();
                            current.uri = jObj.getString("url");
                            current.deskripsi = jObj.getString("nama");
                            current.kode = jObj.getString("kode");
                            current.regex_sukses = jObj.getString("regex");
                            current.regex_gagal = jObj.getString("regex_gagal");
                            current.kode_bayar = jObj.getString("kode_bayar");
                            current.detail_regex_sukses = jObj.getString("detail_regex_sukses");
                            current.sa = jObj.getString("sa");
                            current.rto = jObj.getString("timeout");
                            current.kode_produk = jObj.getString("kode_produk");
                            current.nama_produk = jObj.getString("nama_produk");
                            current.min_denom = jObj.getString("min_denom");
                            current.max_denom = jObj.getString("max_denom");
                            current.fee = jObj.getString("fee");
                            current.timeout = jObj.getString("waktu_timeout");
                            current.label = jObj.getString("label");
                            current.jenis = "token";
                            data.add(current);
                        }

                        addItemsOnSpinnerNominal();
                    }catch (JSONException e){
                        e.printStackTrace();
                        Toast.makeText(Payment.this, "Gagal memuat data", Toast.LENGTH_SHORT).show();
                    }
                });

                // Runs on the worker thread right after the block is posted, so the dialog can
                // close before the list is built.
                pluginHelper.stopProgresdialog();
            }
        };
        thread.start();
    }

    /**
     * Each call installs a new adapter and layout manager over the same data list instead of
     * notifying the old adapter.
     */
    public void addItemsOnSpinnerNominal() {
        RecyclerView rvMain = (RecyclerView) findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdaptermenudenom(this,data);
        rvMain.setAdapter(adapter);
        rvMain.setLayoutManager(new LinearLayoutManager(this));
    }
}
