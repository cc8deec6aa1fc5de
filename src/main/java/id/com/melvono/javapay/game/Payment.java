/*
 * Shows a three-column grid of game items loaded from the server. onCreate sets up the grid, sets
 * the nodialog preference to 0 and starts setHarga. setHarga fetches the list on a background
 * thread, then rebuilds the shared data list on the UI thread and binds it again. The static vI
 * field holds the live screen so that Pembayaran can finish it after a successful send. onResume
 * starts Services when ActivityManager does not list it as running.
 */
package id.com.melvono.javapay.game;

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
    private RecyclerView recyclerView;
    Context context;
    RecyclerViewAdaptermenugame adapter;
    Toolbar toolbar;
    private plugin dialogPlugin;
    private Sharedpref prefs;
    /**
     * Set in onCreate and read by Pembayaran, which calls finish on it. onDestroy clears it only
     * while it still points at this instance, so a newer instance's reference is not wiped.
     */
    public static Activity vI;

    /**
     * setHarga clears and refills this list on the UI thread, and addItemsOnSpinnerNominal wraps
     * it in a new adapter.
     */
    List<DataMenu> data = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment2);

        vI=this;
        recyclerView = (RecyclerView) findViewById(R.id.rv_main);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);
        // using a grid layout manager
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        dialogPlugin = new plugin();

        prefs = new Sharedpref(Payment.this);
        // Pembayaran sets nodialog to 100 while it is open and back to 0 after a send, so this
        // screen resets it on creation.
        prefs.setnodialog(0);
        prefs.setCommit();

        setHarga();

        // Binds the adapter while the list is still empty, so the grid exists before the fetch
        // returns; setHarga binds it again once items arrive.
        addItemsOnSpinnerNominal();

        TextView page_title = (TextView) findViewById(R.id.page_title);
        page_title.setText("GAME");
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any exception from the check or from startService is swallowed, so a failure only
            // means the service is not started from this screen.
            if (!isMyServiceRunning(Services.class)) {
                Intent intentkeepalive = new Intent(Payment.this, Services.class);
                startService(intentkeepalive);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        if (vI == this) {
            vI = null;
        }
        super.onDestroy();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and each one's fully qualified class
        // name is compared with the requested class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void setHarga() {
        // The progress dialog opens before the worker thread starts, and the worker closes it.
        dialogPlugin.setProgresdialog(this, "", "Mohon tunggu...");
        new Thread() {
            public void run() {
                String hrgUrl = prefs.getBaseUrl() + "game?kode=" + prefs.getKode();
                String hrg = dialogPlugin.getURL(hrgUrl);

                runOnUiThread(() -> {
                    try{
                        // The response must be a JSON object whose "hrg" field is a string holding
                        // a JSON array. Each element needs url, nama, kode_bayar, sa, api and
                        // label. A missing key throws JSONException, which stops the loop, skips
                        // the rebind and shows a toast.
                        JSONObject jObject = new JSONObject(hrg);
                        String hrg_array = jObject.getString("hrg");

                        JSONArray hrgArray = new JSONArray(hrg_array);
                        // The list is cleared only after "hrg" parses, so a response without it
                        // leaves the previous items in place.
                        data.clear();

                        for (int i = 0; i < hrgArray.length(); i++) {
                            JSONObject hrgDetail = hrgArray.getJSONObject(i);

                            DataMenu mCurrent = new DataMenu();
                            mCurrent.uri = hrgDetail.getString("url");
                            mCurrent.deskripsi = hrgDetail.getString("nama");
                            mCurrent.kode_bayar = hrgDetail.getString("kode_bayar");
                            mCurrent.sa = hrgDetail.getString("sa");
                            // Every item from this endpoint is tagged "game", whatever the server
                            // sends.
                            mCurrent.jenis = "game";
                            mCurrent.api_cek = hrgDetail.getString("api");
                            mCurrent.label = hrgDetail.getString("label");
                            data.add(mCurrent);
                        }
                        addItemsOnSpinnerNominal();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(Payment.this, "Gagal memuat data", Toast.LENGTH_SHORT).show();
                    }
                });

                // This runs on the worker right after the parse is posted to the UI thread, not
                // after the parse has run.
                dialogPlugin.stopProgresdialog();
            }
        }.start();
    }

    /**
     * Each call makes a new adapter over the same list and a new three-column GridLayoutManager,
     * replacing the manager set in onCreate.
     */
    public void addItemsOnSpinnerNominal() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdaptermenugame(this, data);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
    }
}
