/*
 * Registers a new member from a four-field form and waits for the server's answer. The button is
 * enabled only while name, city, number and the selisih field are all non-empty. A click runs js
 * on a worker thread, which sends REG#name#city#number#selisih over MyXMPP and polls for a reply
 * from a sender listed in server.getYmSender(). The reply is shown in a dialog and the screen then
 * closes; a send failure keeps the form open and shows an error dialog.
 */
package id.com.melvono.javapay.lain.agen;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import data.server;

import database.tbHistory;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.jxmpp.stringprep.XmppStringprepException;

public class Daftarmember extends AppCompatActivity {

    private EditText etNama, etKota, etNomor, etSelisih;
    private Button bDaftar;
    private String nama, kota, nomor, selisih;
    private plugin pluginHelper;
    private MyXMPP messenger;
    private format formatter;
    private Sharedpref prefs;
    private tbHistory history;
    private  String msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daftarmember);

        messenger = new MyXMPP();
        messenger.isLogin();
        pluginHelper = new plugin();
        formatter = new format();
        history = new tbHistory(this);
        prefs = new Sharedpref(this);
        ((TextView) findViewById(R.id.page_title)).setText("Registrasi Members");
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(view -> finish());
        prefs.setActive_time(formatter.getNown());
        prefs.setCommit();

        addListenerEditText();
        addListenerButton();

    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Starts the background Services if the check does not find it; any exception is
            // ignored.
            if (!isMyServiceRunning()) {
                startService(new Intent(this, Services.class));
            }
        } catch (Exception ignored) {
        }
    }
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Services.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void addListenerEditText() {
        etNama = (EditText) findViewById(R.id.et_nama);
        etKota = (EditText) findViewById(R.id.et_kota);
        etNomor = (EditText) findViewById(R.id.et_nomorhp);
        etSelisih = (EditText) findViewById(R.id.et_selisih);
        // One shared watcher rechecks all four fields after any edit.
        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                cekEdiText();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        etNama.addTextChangedListener(tw);
        etKota.addTextChangedListener(tw);
        etNomor.addTextChangedListener(tw);
        etSelisih.addTextChangedListener(tw);
    }

    /**
     * Runs on a worker thread because it blocks while polling. The form values are read at the
     * start, and the city loses all spaces, e.g. Kota Baru becomes KotaBaru.
     */
    public void js() {
        new Thread() {
            @Override
            public void run() {
                nama = etNama.getText().toString();
                kota = etKota.getText().toString().replace(" ", "");
                nomor = etNomor.getText().toString();
                selisih = etSelisih.getText().toString();

                runOnUiThread(() -> pluginHelper.setProgresdialog(Daftarmember.this, "", "Mohon tunggu..."));
                // Clearing the sender first means only a reply arriving after this send can end
                // the wait.
                MyXMPP.setReceivedFrom("-");

                try {
                    messenger.sendMessanges(prefs.getToken(),prefs.getCenter(),"REG#" + nama + "#" + kota + "#" + nomor + "#" + selisih, prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(),prefs.getKode());
                } catch(XmppStringprepException e) {
                    e.printStackTrace();
                    gagalKirim();
                    return;
                } catch(Exception e) {
                    e.printStackTrace();
                    gagalKirim();
                    return;
                }

                // Each round pauses with setDelay(2) and counts toward a limit of 15.
                timeout =0;

                while (true) {
                    timeout++;
                    pluginHelper.setDelay(2);
                    if (MyXMPP.getReceivedFrom() != null && server.getYmSender().contains(MyXMPP.getReceivedFrom())) {

                        msg = MyXMPP.getReceivedMsg();

                        // Keep waiting until the balance transfer reply arrives, for at most 15 rounds;
                        // after that the last server reply is shown instead.
                        if (!msg.toUpperCase().contains("TRANSFER SALDO KE") && timeout < 15) {
                            continue;
                        }

                        pluginHelper.stopProgresdialog();
                        pluginHelper.setValueDialog("-");
                        runOnUiThread(() -> {
                            pluginHelper.setYesNoDialog(Daftarmember.this, msg, "OK", "", false);
                        });
                        // Blocks this worker thread until the OK dialog moves the value away from
                        // -.
                        do {
                            pluginHelper.setDelay(1);
                        } while (pluginHelper.getValueDialog().equals("-"));

                        // finish runs whatever the answer is, and timeout is reset for a later
                        // run.
                        if (pluginHelper.getValueDialog().equals("1")) {

                            finish();

                        }

                        finish();
                        timeout = 0;
                    } else {
                        // With no matching reply, polling continues until round 15, then TIMEOUT
                        // is reported.
                        if (timeout < 15) {
                            continue;
                        }
                        pluginHelper.stopProgresdialog();
                        runOnUiThread(() -> {
                            pluginHelper.setDialog(Daftarmember.this, "TIMEOUT, Tidak ada respon dari server. Silahkan cek mutasi anda");
                        });

                        timeout = 0;
                    }
                    break;
                }

                // Every path out of the loop reaches this line, so the screen closes after either
                // the reply or the timeout dialog; only a send failure returns early and keeps the
                // form open.
                finish();
            }
        }.start();
    }

    /**
     * Shows the send-failure dialog on the UI thread, since js calls it from its worker thread.
     */
    private void gagalKirim() {
        runOnUiThread(() -> {
            pluginHelper.stopProgresdialog();
            pluginHelper.setDialog(Daftarmember.this, "Gagal mengirim pesan. Silahkan coba lagi");
        });
    }

    private void addListenerButton() {
        bDaftar = (Button) findViewById(R.id.b_daftar);
        bDaftar.setEnabled(false);
        bDaftar.setOnClickListener(v -> js());
    }

    /**
     * All four fields must hold at least one character for the button to be enabled.
     */
    private void cekEdiText() {
        if (etNama.length() > 0 && etKota.length() > 0 && etNomor.length() > 0 && etSelisih.length() > 0) {
            bDaftar.setEnabled(true);
        } else {
            bDaftar.setEnabled(false);
        }
    }

    /**
     * Round counter for the polling loop in js; set to 0 before each wait and again after it ends.
     */
    private int timeout = 0;
}
