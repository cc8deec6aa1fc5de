/*
 * Lets an agent switch a member ON or OFF by member code and sends that order to the server over
 * MyXMPP. The spinner picks the mode, and the text watcher enables the button once the code is
 * longer than four characters. A click sends mode.code.PIN, logs the order to history, and closes
 * both this screen and the one held in Lain.lA. Each resume starts the background Services if it
 * is not running.
 */
package id.com.melvono.javapay.lain.agen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import database.tbHistory;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;
import id.com.melvono.javapay.lain.Lain;

import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.jxmpp.stringprep.XmppStringprepException;

public class Aktifasimember extends Activity {

    private Button bOk;
    private EditText etKodemember;
    private String jenis, kodemember;
    private Spinner sJenis;
    private MyXMPP messenger;
    private plugin pluginHelper;
    private tbHistory history;
    private format formatter;
    private String[] choice;
    private Sharedpref prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aktifasimember);

        messenger = new MyXMPP();
        messenger.isLogin();
        history = new tbHistory(this);
        pluginHelper = new plugin();
        formatter = new format();
        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        prefs.setCommit();
        addSpinner();
        addListinerEditText();
        // bOk is assigned here, after the text watcher is attached; the watcher reads bOk only
        // when the text changes, which happens after onCreate.
        addListenerButon();

    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any exception from the check or the start is ignored, so the screen stays usable.
            if (!isMyServiceRunning(Services.class)) {
                startService(new Intent(this, Services.class));
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Matches by class name against the running services; on newer Android getRunningServices
     * lists only the app's own services, which is enough for this check.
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
    private void addSpinner() {
        sJenis = (Spinner) findViewById(R.id.s_jenis);
        // The spinner position indexes this array, so position 0 sends OFF and position 1 sends
        // ON.
        choice = new String[]{"OFF", "ON"};
        addItemsOnSpinner(choice, sJenis);
    }

    private void addListinerEditText() {
        etKodemember = (EditText) findViewById(R.id.et_kodemember);
        etKodemember.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // A code of 5 or more characters enables sending; 4 or fewer disables it.
                if (s.length() > 4) {
                    bOk.setEnabled(true);
                } else {
                    bOk.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    private void addListenerButon() {
        bOk = (Button) findViewById(R.id.b_ok);
        bOk.setEnabled(false);
        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jenis = choice[sJenis.getSelectedItemPosition()];
                kodemember = etKodemember.getText().toString();

                try {
                    // The message text is mode.code.PIN, e.g. ON.ABC12.1234 when the stored PIN is
                    // 1234.
                    messenger.sendMessanges(prefs.getToken(),prefs.getCenter(), jenis + "." + kodemember + "." + prefs.getPin(), prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(),prefs.getKode());
                } catch(XmppStringprepException e) {
                    e.printStackTrace();
                    // On a send failure a toast is shown and the screen stays open for another
                    // try.
                    pluginHelper.setToast(getBaseContext(), "Gagal mengirim pesan. Silahkan coba lagi");
                    return;
                } catch(Exception e) {
                    e.printStackTrace();
                    pluginHelper.setToast(getBaseContext(), "Gagal mengirim pesan. Silahkan coba lagi");
                    return;
                }

                history.open();
                // History stores the literal text pin in place of the real PIN, with status 1.
                history.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"), jenis + "." + kodemember + ".pin", "1");
                history.close();

                pluginHelper.setToast(getBaseContext(), "Aktifasi Member Sedang Diproses");
                // Closes the screen held in Lain.lA and this one right after sending; no reply is
                // awaited.
                Lain.lA.finish();
                finish();
            }
        });
    }

    private void addItemsOnSpinner(String[] items, Spinner spinnerView) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(adapter);
    }

}
