/*
 * Lets the user file a complaint about one transaction: the date, destination and product code
 * arrive as intent extras, the user adds a note, and the button sends an "ADR." message through
 * MyXMPP to the center stored in prefs. A worker thread then polls the static received-sender and
 * received-message slots of MyXMPP once per delay tick, resetting the sender to "-" after each
 * read. It stops on a wrong-PIN reply, on a "KELUHAN SUDAH" reply or after ten ticks. Fields msg
 * and timeout are shared between that thread and the Runnables it posts to the UI thread, and
 * onResume restarts Services whenever it is not running.
 */
package id.com.melvono.javapay.lain.komplain;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import database.tbHistory;

import id.com.melvono.javapay.Chat;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.jxmpp.stringprep.XmppStringprepException;

public class Komplaintransaksi extends AppCompatActivity {

    private Button bKomplain;
    private EditText etKeterangan, et_kode_produk, etNomortujuan, sTanggal;
    private MyXMPP xmppClient;
    private format formatter;
    private tbHistory history;
    private Sharedpref prefs;

    /**
     * msg holds the latest reply; the polling thread writes it and posted UI Runnables read it
     * later, so they see whatever value it has when they run.
     */
    private String nominal, nomortujuan, keterangan,tanggals,
            msg;

    /**
     * Counts polling ticks since the send; it is set to 0 before each thread starts and on every
     * exit path.
     */
    private int timeout =0;
    private  String tanggal[];
    private plugin pluginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_komplaintransaksi);

        xmppClient= new MyXMPP();
        xmppClient.isLogin();
        formatter = new format();
        pluginHelper = new plugin();
        history = new tbHistory(this);
        prefs = new Sharedpref(this);
        // Passes formatter.getNown() to setActive_time and 100 to setnodialog; neither value is
        // read back in this class, and setCommit follows the setters as in every prefs write here.
        prefs.setActive_time(formatter.getNown());
        prefs.setnodialog(100);
        prefs.setCommit();

        // Fields are wired before the button exists; the watcher only touches bKomplain when the
        // note text changes, which cannot happen until onCreate has run addListenerButton.
        addListenerEdittext();
        addListenerButton();

        TextView tvTitle = (TextView) findViewById(id.com.melvono.javapay.R.id.page_title);
        tvTitle.setText("KOMPLAIN TRANSAKSI");

        ImageButton btnBack = (ImageButton) findViewById(id.com.melvono.javapay.R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Checked on every resume; any exception from the check or from startService is
            // swallowed so the screen still shows.
            if (!isMyServiceRunning(Services.class)) {
                startService(new Intent(Komplaintransaksi.this,
                        Services.class));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scans the running-service list for a class name equal to serviceClass.getName(); an empty
     * list gives false.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void addListenerEdittext(){
        et_kode_produk = (EditText) findViewById(R.id.et_kode_produk);
        etNomortujuan = (EditText) findViewById(R.id.et_nomortujuan);
        etKeterangan = (EditText) findViewById(R.id.et_keterangan);
        sTanggal = (EditText) findViewById(R.id.s_tanggal);

        // The extras are set before the watcher is attached, so prefilling never enables the
        // button; it stays disabled until the note is edited. A missing extra gives null, which an
        // EditText shows as empty.
        try {
            sTanggal.setText(getIntent().getStringExtra("tanggal"));
            etNomortujuan.setText(getIntent().getStringExtra("tujuan"));
            et_kode_produk.setText(getIntent().getStringExtra("kode"));
        } catch (Exception e) {
        }



        etKeterangan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires only at exactly 120 characters, e.g. when the 120th is typed; it warns but
                // trims nothing.
                if(s.length()==120){
                    pluginHelper.setToast(Komplaintransaksi.this.getBaseContext(),"Max 120 karakter");
                }
                // Note, product code and destination must all be non-empty; the date field is not
                // checked. Only the note has this watcher, so edits to the other two fields alone
                // do not update the button.
                if(etKeterangan.length()>0 && et_kode_produk.length()>0 && etNomortujuan.length()>0){
                    bKomplain.setEnabled(true);
                }else{
                    bKomplain.setEnabled(false);
                }
            }
        });
    }

    private void addListenerButton(){
        bKomplain  = (Button)findViewById(R.id.b_komplain);
        bKomplain.setEnabled(false);
        bKomplain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled on click so a second tap cannot send twice; no path below re-enables
                // it, so another attempt needs an edit to the note.
                bKomplain.setEnabled(false);

                nomortujuan = etNomortujuan.getText().toString();
                nominal = et_kode_produk.getText().toString();
                try{
                    // Keeps the text before the last dot, e.g. "AB5.2" becomes "AB5". With no dot
                    // lastIndexOf gives -1, substring throws, and the catch leaves the whole code
                    // in place.
                    nominal = nominal.substring(0,nominal.lastIndexOf("."));
                }catch (Exception e){}
                keterangan = etKeterangan.getText().toString();
                tanggals = sTanggal.getText().toString();
                // For code "AB5", destination "0812" and note "N" the text becomes "Trx AB5.0812
                // tgl <date field> N", which is sent with an "ADR." prefix.
                keterangan = "Trx "+nominal+"."+nomortujuan+" tgl "+tanggals+" "+keterangan;

                pluginHelper.setProgresdialog(Komplaintransaksi.this, "", "Mohon tunggu");
                // Clears the sender slot before sending so a reply left from an earlier exchange
                // is not taken as this one's answer.
                MyXMPP.setReceivedFrom("-");
                try {
                    // A send failure closes the progress dialog and shows a message; polling
                    // does not start.
                    xmppClient.sendMessanges(prefs.getToken(),prefs.getCenter(), "ADR." + keterangan, prefs.getImei() ,
                            prefs.getTipe(), prefs.getUsername(),prefs.getPassword(),prefs.getPin(),prefs.getNama(),prefs.getKode());
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                    pluginHelper.stopProgresdialog();
                    pluginHelper.setDialog(Komplaintransaksi.this, "Gagal mengirim pesan. Silahkan coba lagi");
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    pluginHelper.stopProgresdialog();
                    pluginHelper.setDialog(Komplaintransaksi.this, "Gagal mengirim pesan. Silahkan coba lagi");
                    return;
                }
                // Reset here because the field outlives each click.
                timeout = 0;
                new Thread() {
                    public void run() {
                        // Poll for the server reply once per delay tick
                        while(1==1){
                            timeout++;
                            // Sender is reset to "-" before sending and right after each read,
                            // so a reply is examined on the tick after it arrives.
                            msg = MyXMPP.getReceivedMsg();

                            // Each pass waits setDelay(1); ten passes without an accepted reply
                            // end in the timeout at the bottom.
                            pluginHelper.setDelay(1);
                            String from = MyXMPP.getReceivedFrom();
                            MyXMPP.setReceivedFrom("-");
                            // Accepts any sender that is a substring of the center value from
                            // prefs, so an exact match is not required.
                            if (from != null && prefs.getCenter().contains(from)) {
                                // Read again after the delay so the message paired with this
                                // sender is the one examined.
                                msg = MyXMPP.getReceivedMsg();
                                // Upper-cased first, so the match ignores case. A wrong PIN logs
                                // out, clears keep-login, opens Loginr and closes both this screen
                                // and Home.currentActivity.
                                if(msg.toUpperCase().contains("SALAH PIN")){
                                    pluginHelper.stopProgresdialog();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pluginHelper.setDialog(Komplaintransaksi.this,"PIN SUDAH DI UBAH, SILAHKAN LOGIN ULANG");
                                        }
                                    });
                                    timeout = 0;
                                    xmppClient.logout();
                                    prefs.setKeeplogin(false);
                                    prefs.setCommit();
                                    Intent intent = new Intent(Komplaintransaksi.this, Loginr.class);
                                    startActivity(intent);
                                    finish();
                                    Home.currentActivity.finish();
                                    break;

                                }
                                // This phrase confirms the complaint; the dialog shows the reply
                                // without its "ADR." prefix plus a pointer to the complaint
                                // history menu.
                                if(msg.toUpperCase().contains("KELUHAN SUDAH")) {
                                    pluginHelper.stopProgresdialog();
                                    // Set to "-" before the dialog opens so the wait loop below
                                    // blocks until the dialog stores an answer.
                                    pluginHelper.setValueDialog("-");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pluginHelper.setYesNoDialog(Komplaintransaksi.this,
                                                    msg.replace("ADR.",
                                                            "")

                                                            + " \n---\nCEK BERKALA DI MENU HISTORI KOMPLAIN ", "OK", "", false);
                                        }
                                    });

                                    // Busy-waits on this worker thread, one delay tick per pass,
                                    // while the value is still "-"; the timeout counter does not
                                    // advance here.
                                    do {
                                        pluginHelper.setDelay(1);
                                    } while (pluginHelper.getValueDialog().equals("-"));
                                    // Only "1" opens Chat, passing format.getJmlpsn() as jmlPsn,
                                    // and calls finish on Komplaininfo.vI and on this screen; any
                                    // other answer leaves the screen open and just stops polling.
                                    if (pluginHelper.getValueDialog().equals("1")) {
                                        Intent intent = new Intent(Komplaintransaksi.this, Chat.class);
                                        intent.putExtra("jmlPsn", format.getJmlpsn());
                                        startActivity(intent);
                                        try {
                                            // Exceptions from this call are swallowed so this
                                            // screen is still finished afterwards.
                                            Komplaininfo.vI.finish();
                                        } catch (Exception e) {
                                        }
                                        try {
                                            Komplaintransaksi.this.finish();
                                        } catch (Exception e) {
                                        }
                                    }
                                    timeout = 0;
                                    break;
                                }
                                // A center reply with neither phrase is dropped; this skips the
                                // timeout check for this tick only, and the next tick reads a "-"
                                // sender again.
                                continue;
                            }
                            // Counted from the send, so dropped replies still use up ticks; after
                            // 10 passes the progress dialog is closed and a timeout message is
                            // shown.
                            if (timeout >= 10) {
                                pluginHelper.stopProgresdialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pluginHelper.setDialog(Komplaintransaksi.this,
                                                "TIMEOUT, Tidak ada respon dari server. Silahkan cek mutasi anda");
                                    }
                                });
                                timeout = 0;
                                break;
                            }
                        }
                    }
                }.start();
            }
        });
    }


    public void js(){
        new Thread(){
            public void run() {

            }
        }.start();
    }
}
