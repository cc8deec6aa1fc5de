/*
 * Shows the e-money products as a three-column grid of tiles fetched from the server for the
 * stored agent code. onCreate attaches an adapter over the still-empty list. setHarga then
 * downloads on a worker thread and hands the JSON to the UI thread, which refills the shared data
 * list and attaches a fresh adapter. The activity stores itself in a static field so the payment
 * screen of this package can finish it after a transaction is sent. Each resume starts the
 * background Services when it is not already running.
 */
package id.com.melvono.javapay.emoney;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

import java.util.ArrayList;
import java.util.List;

import library.DataMenu;
import library.RecyclerViewAdaptermenuemoney;
import library.Sharedpref;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends AppCompatActivity {
    private plugin plugin;
    private Sharedpref prefs;
    /**
     * Set in onCreate and read by Pembayaran, which finishes this menu after a successful send.
     */
    public static Activity currentActivity;

    /**
     * Shared by setHarga and addItemsOnSpinnerNominal; every adapter built here wraps this same
     * list, so it is only changed on the UI thread.
     */
    List<DataMenu> data = new ArrayList<DataMenu>();
    Context context;
    RecyclerViewAdaptermenuemoney adapter;
    private RecyclerView recyclerView;
    Toolbar toolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment2);

        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        // Replaced by the three-column grid as soon as addItemsOnSpinnerNominal runs a few lines
        // below.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        currentActivity=this;

        plugin =  new plugin();
        prefs= new Sharedpref(this);
        // Pembayaran sets nodialog to 100 while its confirmation is open and back to 0 after a
        // send; this screen sets 0.
        prefs.setnodialog(0);
        prefs.setCommit();

        // setHarga returns at once, so the call after it shows an empty grid until the download
        // has been parsed.
        setHarga();
        addItemsOnSpinnerNominal();
        TextView mTitle= (TextView) findViewById(R.id.page_title);
        mTitle.setText("EMONEY");

        ImageButton back=(ImageButton) findViewById(R.id.btn_back);
        back.setOnClickListener((View v) -> {
            finish();
        });
    }


    @Override
    protected void onResume(){
        super.onResume();
        try{
            // Any failure while checking or starting the service is ignored, so it cannot stop the
            // resume.
            if (!isMyServiceRunning(Services.class)) {
                startService(new Intent(this, Services.class));
            }

        }catch (Exception e){

        }
    }

    /**
     * Scans every running service the system reports (limit Integer.MAX_VALUE) and matches on the
     * fully qualified class name; returns false when none matches.
     */
    private boolean isMyServiceRunning(final Class<?> serviceClass) {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	// Loads the e-money product list in the background and shows it in the grid.
	private void setHarga(){
        // The dialog is shown on the UI thread before the worker starts and is closed from the
        // worker below.
        plugin.setProgresdialog(this,"","Mohon tunggu...");
        new Thread(){
			public void run(){
                // Blocking network call, hence the worker thread; the URL is the stored base URL
                // plus "emoney?kode=" and the agent code.
                final String open = plugin.getURL(prefs.getBaseUrl()+"emoney?kode="+prefs.getKode());
					// Parsing and list changes run on the UI thread because the adapter reads data
					// there.
					Payment.this.runOnUiThread(() -> {
                        try {
                            JSONObject jsonob= new JSONObject(open);
                            // "hrg" is read as a string and parsed again as a JSON array; a
                            // missing key or text that is not an array throws JSONException and
                            // ends in the toast.
                            String hrg= jsonob.getString("hrg");

                            JSONArray jsonarray= new JSONArray(hrg);
                            // The old list is replaced only after every entry parses. A malformed
                            // response keeps the previous items.
                            List<DataMenu> baru = new ArrayList<DataMenu>();

                            for(int i=0;i<jsonarray.length();i++){
                                JSONObject reader = jsonarray.getJSONObject(i);
                                DataMenu model = new DataMenu();
                                model.uri = reader.getString("url");
                                model.deskripsi = reader.getString("nama");

                                model.kode_bayar = reader.getString("kode_bayar");
                                model.sa = reader.getString("sa");
                                // Every tile from this screen is tagged "emoney" whatever the
                                // server sends.
                                model.jenis = "emoney";
                                model.label = reader.getString("label");
                                baru.add(model);
                            }
                            data.clear();
                            data.addAll(baru);
                            // A new adapter is attached instead of notifying the old one, so the
                            // grid redraws from the refilled list.
                            addItemsOnSpinnerNominal();
                        }catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Payment.this, "Gagal memuat data", Toast.LENGTH_SHORT).show();
                        }

                    });
                // Runs on the worker right after the parse has been queued on the UI thread, not
                // after it has finished.
                plugin.stopProgresdialog();
			}
		}.start();
	}

    public void addItemsOnSpinnerNominal() {
        // Looks the view up again and builds a new adapter over the shared list on each call; the
        // grid set here replaces the linear layout from onCreate.
        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdaptermenuemoney(this, data);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
    }

}
