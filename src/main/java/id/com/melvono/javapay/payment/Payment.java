/*
 * Shows a list of payment menu entries downloaded from the server and lets the user filter it by
 * typing in a search box. onCreate starts setHarga, which fetches the price list on a background
 * thread. It then parses the list on the UI thread into DataMenu objects in the shared data list
 * and binds them through addItemsOnSpinnerNominal. The search watcher rebuilds the same list from
 * the cached priceJson text on every keystroke. onResume restarts Services whenever it is not
 * running.
 */
package id.com.melvono.javapay.payment;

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
import library.RecyclerViewAdaptermenu;
import library.Sharedpref;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends AppCompatActivity  {
    private RecyclerView recyclerView;
    private plugin pluginHelper;
    /**
     * Backing list handed to each new adapter. Every fill path clears it and then appends, and all
     * changes to it happen on the UI thread.
     */
    List<DataMenu> data = new ArrayList<DataMenu>();
    Toolbar toolbar;
    private Sharedpref prefs;
    Context context;
    /**
     * Raw text of the server's "hrg" value. It stays null until the first load reaches it, which
     * is why search returns early, and it is parsed again on every keystroke.
     */
    String priceJson;
    /**
     * Static reference to the latest created instance, set in onCreate; nothing in this class
     * clears it.
     */
    public  static Activity currentActivity;

    RecyclerViewAdaptermenu adapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_payment);

        TextView title = findViewById(R.id.page_title);
        title.setText("PILIH MENU PAYMENT");
        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(v -> finish());
        currentActivity = Payment.this;
        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        pluginHelper = new plugin();


        prefs = new Sharedpref (this);
        prefs.setnodialog(0);
        prefs.setCommit();
        // setHarga returns as soon as the download thread starts, so the next call binds an empty
        // list. The real entries appear when the posted parse calls addItemsOnSpinnerNominal
        // again.
        setHarga();
        addItemsOnSpinnerNominal();



        EditText pencarian = (EditText) findViewById(R.id.pencarian);

        pencarian.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String cari = pencarian.getText().toString();

                // The price list may not be loaded yet
                if (priceJson == null) {
                    return;
                }
                try {

                    JSONArray json = new JSONArray(priceJson);
                    // Rebuilding from priceJson filters the full list rather than the previous
                    // result. For example, typing "pl" and then deleting back to "" restores every
                    // entry.
                    data.clear();
                    for (int i3=0;i3 < json.length(); i3++) {
                        JSONObject job = json.getJSONObject(i3);

                        // Case-insensitive substring match on "nama": the query "pln" matches
                        // "Token PLN", and an empty query matches every row.
                        if (job.getString("nama").toUpperCase().contains(cari.toUpperCase())) {

                            DataMenu obj  = new DataMenu();
                            obj.uri = job.getString("url");
                            obj.deskripsi = job.getString("nama");
                            obj.kode = job.getString("kode");
                            obj.regex_sukses = job.getString("regex");
                            obj.regex_gagal = job.getString("regex_gagal");
                            obj.kode_bayar = job.getString("kode_bayar");
                            obj.detail_regex_sukses = job.getString("detail_regex_sukses");
                            obj.sa = job.getString("sa");
                            obj.rto = job.getString("timeout");
                            obj.kode_produk = job.getString("kode_produk");
                            obj.nama_produk = job.getString("nama_produk");
                            obj.fee = job.getString("fee");
                            // jenis is fixed to "token" for every entry, and rto and timeout both
                            // copy the "timeout" key.
                            obj.jenis = "token";
                            obj.timeout = job.getString("timeout");
                            obj.label = job.getString("label");

                            data.add(obj);
                        }
                    }
                    addItemsOnSpinnerNominal();
                } catch (JSONException e ) {
                    e.printStackTrace();
                    // A missing key or bad element ends the loop early, so the redraw shows only
                    // the matches added before it.
                    addItemsOnSpinnerNominal();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Checks on every return to the foreground; any exception from the check or the start
            // is swallowed so resuming carries on.
            if (!isMyServiceRunning(Services.class)) {
                startService(new Intent(this, Services.class));
            }
        } catch (Exception e){

        }
    }


    /**
     * Walks every running service and matches by fully qualified class name; returns false when
     * none match.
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

        pluginHelper.setProgresdialog(this,"", "Mohon tunggu...");
        Thread thread = new Thread() {
            public void run() {
                // Blocking fetch on the worker thread; the URL is the stored base URL followed by
                // "payment?kode=" and the stored kode.
                String priceBuilt = pluginHelper.getURL(prefs.getBaseUrl()+"payment?kode="+prefs.getKode());

                // Parsing and list changes are posted to the UI thread, the same thread the search
                // watcher runs on, so data is never changed from two threads.
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(priceBuilt);

                        // priceJson is stored before the array is parsed, so search can use it
                        // even if a later element fails.
                        priceJson = json.getString("hrg");
                        JSONArray hrg = new JSONArray(priceJson);

                        data.clear();
                        for (int i=0;i < hrg.length(); i++) {
                            JSONObject job = hrg.getJSONObject(i);

                            DataMenu obj  = new DataMenu();
                            obj.uri = job.getString("url");
                            obj.deskripsi = job.getString("nama");
                            obj.kode = job.getString("kode");
                            obj.regex_sukses = job.getString("regex");
                            obj.regex_gagal = job.getString("regex_gagal");
                            obj.kode_bayar = job.getString("kode_bayar");
                            obj.detail_regex_sukses = job.getString("detail_regex_sukses");
                            obj.sa = job.getString("sa");
                            obj.rto = job.getString("timeout");
                            obj.kode_produk = job.getString("kode_produk");
                            obj.nama_produk = job.getString("nama_produk");
                            obj.fee = job.getString("fee");
                            obj.jenis = "token";
                            obj.timeout = job.getString("timeout");
                            obj.label = job.getString("label");
                            data.add(obj);

                        }
                        addItemsOnSpinnerNominal();
                    } catch (JSONException e ) {
                        e.printStackTrace();
                        // On failure only a toast is shown; the adapter is not rebuilt here.
                        Toast.makeText(Payment.this, "Gagal memuat data", Toast.LENGTH_SHORT).show();
                    }
                });
                // Runs on the worker right after the parse is queued, so the dialog is dismissed
                // whether or not parsing succeeds.
                pluginHelper.stopProgresdialog();
            }
        };
        thread.start();
    }




    /**
     * Creates a new adapter over the same data list instead of notifying the old one, and installs
     * a fresh LinearLayoutManager; it must run on the UI thread.
     */
    public void addItemsOnSpinnerNominal() {

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_main);
        rv.setAdapter(adapter = new RecyclerViewAdaptermenu(this, data));
        rv.setLayoutManager(new LinearLayoutManager(this));

    }
}
