/*
 * Shows a three-column grid of voucher products fetched from the server for the user's stored
 * code. onCreate prepares the list and preferences, then setHarga downloads on a worker thread and
 * rebuilds the shared data list on the UI thread, and addItemsOnSpinnerNominal binds a fresh
 * adapter to that list. The static instance lets Pembayaran finish this activity once a
 * transaction is sent, and onResume starts Services whenever the system does not report it
 * running.
 */
package id.com.melvono.javapay.vcr;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

import java.util.ArrayList;
import java.util.List;

import library.DataMenu;
import library.RecyclerViewAdaptermenugame;
import library.Sharedpref;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends AppCompatActivity {
    Context context;
    private Sharedpref prefs;
    RecyclerViewAdaptermenugame adapter;
    private RecyclerView recyclerView;
    List<DataMenu> data = new ArrayList<DataMenu>();
    Toolbar toolbar;
    private plugin pluginHelper;
    /**
     * Points at the live activity from onCreate until onDestroy so another screen can close it; it
     * is null before the first onCreate and after this activity is destroyed.
     */
    public static Activity instance;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment2);
        instance=this;
        recyclerView = findViewById(R.id.rv_main);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);
        // Grid Layout Manager
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        pluginHelper=new plugin();
        prefs = new Sharedpref(this);
        prefs.setnodialog(0);
        prefs.setCommit();
        setHarga();
        // data is still empty here, because the parse that setHarga posts to the UI thread cannot
        // run until onCreate returns, so the grid gets an adapter before any items arrive.
        addItemsOnSpinnerNominal();
        TextView title=findViewById(R.id.page_title);
        title.setText("VOUCHER");
        ImageButton btn_back=findViewById(R.id.btn_back);
        btn_back.setOnClickListener(view -> finish());
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if(!isMyServiceRunning(Services.class)) {
                Intent intent = new Intent(this, Services.class);
                startService(intent);
            }
        }catch (Exception er){}
    }
    @Override
    protected void onDestroy() {
        // Clears the static reference only when it still points at this activity, so a newer
        // instance that has replaced it is not dropped.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
    /**
     * Compares fully qualified class names against every running service the system reports;
     * returns false when none matches.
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
    private void setHarga(){
        pluginHelper.setProgresdialog(this,"","Mohon tunggu...");
        new Thread() {
            public void run() {
                // Blocking network call, hence the worker thread; the request is the base URL
                // followed by voucher?kode= and the stored code.
                final String txtResult = pluginHelper.getURL(prefs.getBaseUrl() + "voucher?kode=" + prefs.getKode());
                runOnUiThread(() -> {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(txtResult);
                        // The product list under hrg is read as text and then parsed a second time
                        // as an array; if any element lacks url, nama, kode_bayar, sa or label,
                        // the load stops with the toast and the grid is not rebound.
                        String harga=obj.getString("hrg");
                            JSONArray jsonarray = new JSONArray(harga);
                            data.clear();

                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject jsonobject = jsonarray.getJSONObject(i);

                                DataMenu map = new DataMenu();
                                map.uri = jsonobject.getString("url");
                                map.deskripsi = jsonobject.getString("nama");
                                map.kode_bayar=jsonobject.getString("kode_bayar");
                                map.sa=jsonobject.getString("sa");
                                // Every item is tagged vcr, whatever the server sends.
                                map.jenis="vcr";
                                map.label=jsonobject.getString("label");

                                data.add(map);
                            }
                            addItemsOnSpinnerNominal();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(Payment.this, "Gagal memuat data", Toast.LENGTH_SHORT).show();
                    }

                });
                pluginHelper.stopProgresdialog();
            }
        }.start();

    }
    public void addItemsOnSpinnerNominal() {

        RecyclerView r = findViewById(R.id.rv_main);

        // A new adapter over the same list is built on each call, so the grid shows whatever data
        // holds at that moment.
        adapter = new RecyclerViewAdaptermenugame(this, data);
        r.setAdapter(adapter);
        r.setLayoutManager(new GridLayoutManager(this, 3));

    }
}
