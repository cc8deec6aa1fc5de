/*
 * Lists e-money products in a three-column grid. onCreate resets the no-dialog flag, binds an
 * adapter over the still-empty list so the grid exists at once, and starts setHarga. setHarga
 * fetches the emoney list on a background thread, then rebuilds data and rebinds the adapter on
 * the UI thread. Each onResume starts Services when ActivityManager does not report it as running.
 * The static vI is set to this instance on create.
 */
package id.com.melvono.javapay;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import library.DataMenu;
import library.RecyclerViewAdaptermenuemoney;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SemuaMenu extends AppCompatActivity {
    Toolbar toolbar;
    private RecyclerView recyclerView;
    Context context;
    public static Activity vI = null;
    private plugin plugin;
    private library.Sharedpref sharedPref;
    RecyclerViewAdaptermenuemoney adapter;

    /**
     * The backing list handed to each new adapter. It is filled only inside the UI-thread runnable
     * in setHarga.
     */
    List<DataMenu> data = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_semua);
        vI = this;
        recyclerView = (RecyclerView) findViewById(R.id.rv_main);

        // This linear layout is replaced by a three-column grid as soon as
        // addItemsOnSpinnerNominal runs.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        plugin = new plugin();
        this.sharedPref = new library.Sharedpref(this);
        this.sharedPref.setnodialog(0);
        this.sharedPref.setCommit();

        setHarga();
        // Binds the empty list right away so the screen shows a grid while the request runs.
        // setHarga calls this again once the data has been parsed.
        addItemsOnSpinnerNominal();

        TextView tJudul = findViewById(R.id.page_title);
        tJudul.setText("EMONEY");

        ImageButton tsi = findViewById(R.id.btn_back);
        tsi.setOnClickListener(view -> finish());

    }

    @Override
    protected void onResume() {
        super.onResume();

        try {

            // Any exception from the running check or from startService is ignored, so onResume
            // continues either way.
            if (!isMyServiceRunning(Services.class)) startService(new Intent(this, Services.class));

        } catch (Exception ignore) {
        }

    }

    /**
     * Compares class names against getRunningServices, with Integer.MAX_VALUE asking for no limit
     * on the count. On recent Android versions that call reports only the app's own services.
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
        plugin.setProgresdialog(SemuaMenu.this, "", "Mohon tunggu...");

        Thread thread = new Thread() {
            @Override
            public void run() {
                String jsonData = plugin.getURL(sharedPref.getBaseUrl() + "emoney?kode=" + sharedPref.getKode());

                runOnUiThread(() -> {
                    try {
                        // The reply must be a JSON object whose "hrg" field is a string holding
                        // the product array, which is why it is parsed twice.
                        JSONObject jObject = new JSONObject(jsonData);
                        String obj = jObject.getString("hrg");

                        JSONArray jsonarray = new JSONArray(obj);
                        // The list is cleared before it is filled, so a reload replaces the items
                        // instead of appending to them.
                        data.clear();
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            DataMenu current = new DataMenu();
                            current.uri = jsonobject.getString("url");
                            current.deskripsi = jsonobject.getString("nama");
                            current.kode_bayar = jsonobject.getString("kode_bayar");
                            current.sa = jsonobject.getString("sa");
                            // Every item is tagged "emoney" whatever the server sends.
                            current.jenis = "emoney";
                            current.label = jsonobject.getString("label");
                            data.add(current);
                        }
                        addItemsOnSpinnerNominal();
                    } catch (JSONException e) {

                        e.printStackTrace();
                        // A bad reply prints the error, shows a short toast and leaves the list
                        // unchanged (empty if it was cleared).
                        Toast.makeText(SemuaMenu.this, "Gagal memuat data menu", Toast.LENGTH_SHORT).show();
                    }

                });

                // The dialog is closed right after the runnable is posted, which can happen before
                // the list has been rebuilt.
                plugin.stopProgresdialog();

            }
        };

        thread.start();

    }

    public void addItemsOnSpinnerNominal() {

        RecyclerView recyclerView = findViewById(R.id.rv_main);
        // A new adapter is created over the same list on every call, instead of the existing one
        // being notified of the change.
        adapter = new RecyclerViewAdaptermenuemoney(SemuaMenu.this, data);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(SemuaMenu.this, 3));

    }

}
