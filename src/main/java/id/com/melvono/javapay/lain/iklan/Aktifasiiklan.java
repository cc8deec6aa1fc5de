/*
 * Lets the user pick AKTIF, NONAKTIF or RESET from a spinner and send that choice to the center
 * through MyXMPP, using the credentials read from Sharedpref. onCreate creates the messenger,
 * helpers and prefs, then fills the spinner and wires the OK button. The OK listener builds a
 * command from the selected position and sends it. Only if the send does not throw does it finish
 * Lain.lA and this activity. onResume starts Services again whenever it is not found among the
 * running services.
 */
package id.com.melvono.javapay.lain.iklan;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;
import id.com.melvono.javapay.lain.Lain;

import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.jxmpp.stringprep.XmppStringprepException;

public class Aktifasiiklan extends AppCompatActivity {
	
	private Spinner sStatus;
	private Button bOk;
    /**
     * Spinner labels, in spinner order; the selected spinner position is used directly as an index
     * into this array.
     */
    private String[] choice;
    private String status;

    private MyXMPP messenger;
    private plugin utils;
    private format formatter;
    private Sharedpref prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aktifasiiklan);

        messenger = new MyXMPP();
        messenger.isLogin();
        utils = new plugin();
        formatter = new format();

        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        prefs.setCommit();

        addSpinner();
        addListenerButon();

        TextView tvTitle = (TextView) findViewById(R.id.page_title);
        tvTitle.setText("AKTIFASI IKLAN");

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> finish());
	}

    private void addSpinner() {
        sStatus = findViewById(R.id.s_status);
        choice = new String[3];
        choice[0] = "AKTIF";
        choice[1] = "NONAKTIF";
        choice[2] = "RESET";
        addItemsOnSpinner(choice, sStatus);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any exception from the lookup or the start is swallowed, so resuming the screen never
        // fails because of the service check.
        try {
            if (!isMyServiceRunning(Services.class))
                startService(new Intent(this, Services.class));
        } catch (Exception ignored) {}
    }

    /**
     * Compares the fully qualified class name with every service the ActivityManager reports;
     * Integer.MAX_VALUE leaves the number of returned entries uncapped.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    private void addListenerButon() {
        bOk = (Button) findViewById(R.id.b_ok);
        bOk.setOnClickListener(view -> {
            // Positions 0, 1 and 2 give AKTIF, NONAKTIF and RESET, because the adapter was built
            // from this same array.
            status = choice[sStatus.getSelectedItemPosition()];
            // RESET sends the bare IKLAN# command with nothing after it. The other two choices
            // become a status command, for example STATIKLAN.NONAKTIF.
            if (status.equals("RESET")) {
                try {
                    messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), "IKLAN#", prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                    utils.setToast(getBaseContext(), "Gagal mengirim pesan. Silahkan coba lagi");
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    utils.setToast(getBaseContext(), "Gagal mengirim pesan. Silahkan coba lagi");
                    return;
                }
            } else {
                try {
                    messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), "STATIKLAN." + status, prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
                } catch (Exception e) {
                    e.printStackTrace();
                    utils.setToast(getBaseContext(), "Gagal mengirim pesan. Silahkan coba lagi");
                    return;
                }
            }

            // This toast shows only when the send did not throw; a failed send stays on this screen.
            utils.setToast(getBaseContext(), "Aktifasi iklan Sedang Diproses");

            // Both closes happen only after a send that did not throw.
            Lain.lA.finish();
            finish();
        });
    }

    /**
     * Uses the platform's simple spinner layouts for the closed view and for the drop-down rows.
     */
    private void addItemsOnSpinner(String[] choice, Spinner sStatus) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, choice);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sStatus.setAdapter(dataAdapter);
    }
}
