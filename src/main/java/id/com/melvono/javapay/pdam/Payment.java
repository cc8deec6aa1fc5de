/*
 * Shows the list of PDAM payment entries downloaded from the server and filters it as the user
 * types in the search box. onCreate looks up the search field, starts setHarga and binds the
 * initially empty list. setHarga downloads the "hrg" price text on a background thread, then
 * parses it on the UI thread into DataMenu objects that addItemsOnSpinnerNominal binds to the
 * RecyclerView. Each keystroke rebuilds the same data list from the cached priceJson text.
 * onResume starts Services if it is not running, and onDestroy clears the static activity
 * reference only while it still points at this instance.
 */
package id.com.melvono.javapay.pdam;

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
import library.RecyclerViewAdaptermenupdam;
import library.Sharedpref;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends AppCompatActivity  {
    private RecyclerView recyclerView;
    private plugin pluginHelper;
    /**
     * List given to every adapter this activity creates. Both fill paths clear it before
     * appending, and both run on the UI thread.
     */
    List<DataMenu> data = new ArrayList<DataMenu>();
            List<DataMenu> datapencarian = new ArrayList<DataMenu>();
    Toolbar toolbar;
    private Sharedpref prefs;
    Context context;
    /**
     * Text of the server's "hrg" value. It is null until the first load gets that far, and the
     * search watcher depends on it.
     */
    String priceJson;
    /**
     * Static handle on the most recent instance, set in onCreate and cleared in onDestroy.
     */
    public  static Activity currentActivity;
    /**
     * Kept as a field because the watcher reads its text directly instead of using the
     * CharSequence argument.
     */
    EditText pencarian;
    RecyclerViewAdaptermenupdam adapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_payment);
         pencarian = (EditText) findViewById(R.id.pencarian);

        TextView title = findViewById(R.id.page_title);
        title.setText("PILIH MENU PDAM");

        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(v -> finish());
        currentActivity = Payment.this;
        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        pluginHelper = new plugin();

        prefs = new Sharedpref (this);
        prefs.setnodialog(0);
        prefs.setCommit();
        // setHarga only starts a thread, so addItemsOnSpinnerNominal first binds an empty list.
        // The loaded entries are bound later from the UI-thread callback.
        setHarga();
        addItemsOnSpinnerNominal();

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
                    // Each keystroke filters the complete parsed list, not the previous result.
                    // Typing "ko" and then clearing the box brings back every row.
                    data.clear();
                    for (int i3=0;i3 < json.length(); i3++) {
                        JSONObject job = json.getJSONObject(i3);

                        // Both sides are uppercased, so "kota" matches "PDAM KOTA"; an empty query
                        // matches every entry.
                        if (job.getString("nama").toUpperCase().contains(cari.toUpperCase())) {


                            DataMenu obj  = new DataMenu();
                            obj.uri = job.getString("url");
                            obj.deskripsi = job.getString("nama");
                            obj.kode = job.getString("kode");
                            obj.regex_sukses = job.getString("regex");
                            obj.regex_gagal = job.getString("regex_gagal");
                            obj.kode_bayar = job.getString("kode_bayar");
                            obj.rto = job.getString("timeout");
                            obj.detail_regex_sukses = job.getString("detail_regex_sukses");
                            obj.sa = job.getString("sa");
                            obj.kode_produk = job.getString("kode_produk");
                            obj.nama_produk = job.getString("nama_produk");
                            obj.fee = job.getString("fee");
                            // Every entry gets jenis "token", and rto and timeout both take the
                            // "timeout" key.
                            obj.jenis = "token";
                            obj.timeout = job.getString("timeout");
                            // All keys are mandatory. If one is absent, JSONException stops the
                            // loop and the catch redraws the entries built so far.
                            obj.label = job.getString("label");


                            data.add(obj);
                        }
                    }
                    addItemsOnSpinnerNominal();
                } catch (JSONException e ) {
                    e.printStackTrace();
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
            // Runs on each resume; failures in the check or in startService are caught and
            // ignored.
            if (!isMyServiceRunning(Services.class)) {
                startService(new Intent(this, Services.class));
            }
        } catch (Exception e){

        }
    }


    @Override
    protected void onDestroy() {
        // Clears the reference only if no newer instance has replaced it, so closing an old screen
        // leaves the current one reachable.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Linear search of all running services by fully qualified class name; false when nothing
     * matches.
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
                // Blocking network call made off the UI thread; the URL is the stored base URL
                // plus "pdam?kode=" and the stored kode.
                String priceBuilt = pluginHelper.getURL(prefs.getBaseUrl()+"pdam?kode="+prefs.getKode());

                // Parsing and list updates are posted back to the UI thread, so they never overlap
                // with the search watcher.
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(priceBuilt);

                        // The value is kept as text before array parsing, so search works even if
                        // a later element throws.
                        priceJson = json.getString("hrg");
                        JSONArray hrg = new JSONArray(priceJson);

                        // The loop requires the same keys as the search path; a missing key throws
                        // and leaves only the entries built before it.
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
                            obj.rto = job.getString("timeout");
                            obj.detail_regex_sukses = job.getString("detail_regex_sukses");
                            obj.sa = job.getString("sa");
                            obj.kode_produk = job.getString("kode_produk");
                            obj.nama_produk = job.getString("nama_produk");
                            obj.fee = job.getString("fee");
                            obj.timeout = job.getString("timeout");
                            obj.label = job.getString("label");
                            obj.jenis = "token";
                            data.add(obj);

                        }
                        addItemsOnSpinnerNominal();
                    } catch (JSONException e ) {
                        e.printStackTrace();
                        // The failure path shows a toast and does not rebind the adapter.
                        Toast.makeText(Payment.this, "Gagal memuat data", Toast.LENGTH_SHORT).show();
                    }
                });
                // Called on the worker as soon as the parse is queued, so the dialog closes on
                // both success and failure.
                pluginHelper.stopProgresdialog();
            }
        };
        thread.start();
    }




    /**
     * Builds a fresh adapter over the shared data list and sets a new LinearLayoutManager each
     * time instead of notifying the existing adapter. Callers invoke it from the UI thread.
     */
    public void addItemsOnSpinnerNominal() {

        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_main);
        rv.setAdapter(adapter = new RecyclerViewAdaptermenupdam(this, data));
        rv.setLayoutManager(new LinearLayoutManager(this));

    }



}
