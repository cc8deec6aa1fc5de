/*
 * Collects a deposit complaint (bank, sender name, amount, one of the last five dates, hour,
 * minute and a note) and sends it as one "ADR."-prefixed message through MyXMPP, then waits for
 * the reply on a worker thread. Text watchers keep hour and minute in range, reformat the amount
 * and call cekAll, which enables the submit button only when all five text fields are non-empty.
 * The bank list loads in the background from the "komplaindeposit" URL. After sending, the worker
 * polls MyXMPP's static last sender and message once per setDelay(1) pause and acts on a wrong-PIN
 * reply, a "KELUHAN SUDAH" reply or ten passes with no recognised sender. The fields msg and
 * timeout are written by that worker thread.
 */
package id.com.melvono.javapay.lain.komplain;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import data.server;

import database.tbHistory;

import id.com.melvono.javapay.Chat;
import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

import java.util.ArrayList;
import java.util.List;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.jxmpp.stringprep.XmppStringprepException;

public class Komplaindeposit extends AppCompatActivity {

    private plugin pluginHelper;
    private Sharedpref prefs;
    /**
     * Form values are read into these at submit time; jumlah is also rewritten by the amount
     * watcher on each edit.
     */
    private String msg,nama,jumlah,bank,tanggals,jam,menit,waktu,keterangan;
    private String[] tanggal;
    /**
     * now and temp only build the date list; timeout counts the reply-polling passes and is reset
     * to 0 whenever the wait ends.
     */
    private int now,temp,timeout;

    //UI

    private Spinner sBank,sTanggal;
    private EditText etNama,etJumlah,etJam,etMenit,etKeterangan;
    private Button bKomplain;

    //HELPER
    private tbHistory historyTable;
    private MyXMPP messenger;

    //Plugin
    private format formatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_komplaindeposit);
        messenger = new MyXMPP();
        messenger.isLogin();

        TextView ti17 = (TextView)this.findViewById(R.id.page_title);
        ti17.setText("KOMPLAIN DEPOSIT");

        formatter = new format();

        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        prefs.setnodialog(100);
        // setCommit follows the preference setters here and again at logout, so both changes are
        // persisted together.
        prefs.setCommit();

        pluginHelper = new plugin();

        historyTable = new tbHistory(this);
        /*
        ** Deklarasi UI
         */
        addListenerEdittext();
        // Both setup calls run before the user can type, so cekAll, which the text watchers call,
        // finds bKomplain already assigned.
        addListenerButton();

        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(view -> {
            finish();
        });

        //Ambil jenis Deposit
        get_jenis_deposit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Restarts Services whenever this screen returns to the foreground and it is not
            // running; any exception from the check or the start is ignored.
            if(!isMyServiceRunning(Services.class)){
                Intent service = new Intent(this, Services.class);
                startService(service);
            }
        }catch (Exception e){}
    }
    /**
     * Matches the class name against every service that ActivityManager reports as running.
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

    private void addListenerEdittext(){
        //Deklarasi Elemen
        etNama = (EditText)findViewById(R.id.et_nama);
        etJumlah = (EditText)findViewById(R.id.et_jumlah);
        etJam = (EditText)findViewById(R.id.et_waktu);
        etMenit = (EditText)findViewById(R.id.et_menit);
        etKeterangan = (EditText)findViewById(R.id.et_keterangan);

        sBank = (Spinner)findViewById(R.id.s_bank);
        sTanggal = (Spinner)findViewById(R.id.s_tanggal);

        //Membuat 5 Hari ke belakang
        tanggal = new String[5];
        // Entries run oldest to newest, index 4 being today. On the 10th the loop gives days 6 to
        // 10, each followed by the current "/MM/yyyy". When now-(4-z) is zero or less, the day
        // comes from getLastdayofMonth plus temp and the previous month, with January rolling back
        // to month 12 of the previous year.
        now = Integer.parseInt(formatter.getToday("dd"));
        for(int z=0;z<5;z++){
            temp = now-(4-z);
            if(temp >0){
                tanggal[z]=temp+formatter.getToday("/MM/yyyy");
            }else{
                if(Integer.parseInt(formatter.getToday("MM"))==1){
                    // January: the previous month is December of the previous year
                    tanggal[z]=formatter.getLastdayofMonth("dd",0)+temp + "/" + 12 + "/" + (Integer.valueOf(formatter.getToday("yyyy")) - 1);
                }else{
                    tanggal[z]=formatter.getLastdayofMonth("dd",0)+temp + "/" + ((Integer.parseInt(formatter.getToday("MM"))) - 1) +formatter.getToday("/yyyy");
                }

            }
        }
        addItemsOnSpinner(tanggal,sTanggal);
        // Index 4 is today's date, so today is the default choice.
        sTanggal.setSelection(4);

        etNama.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                cekAll();
            }
        });

        etJam.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher removes itself before setText so its own rewrite does not call it
                // again. A value over 23 keeps only the first digit: typing 2 then 5 gives 25,
                // which becomes 2.
                etJam.removeTextChangedListener(this);
                if(editable.length()>0){
                    if(Integer.parseInt(String.valueOf(editable))>23){
                        etJam.setText(editable.toString().substring(0,1));
                        etJam.setSelection(1);
                    }
                }

                etJam.addTextChangedListener(this);
                cekAll();
            }
        });

        etMenit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                etMenit.removeTextChangedListener(this);
                if(editable.length()>0){
                    // Same rule for minutes: typing 7 then 5 gives 75, which is over 59 and
                    // becomes 7.
                    if(Integer.parseInt(String.valueOf(editable))>59){
                        etMenit.setText(editable.toString().substring(0,1));
                        etMenit.setSelection(1);
                    }
                }
                etMenit.addTextChangedListener(this);
                cekAll();
            }
        });

        etJumlah.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Dots are stripped so getMoneyformat receives bare digits on every pass, the
                // cursor is moved to the end of the reformatted text, and the listener is detached
                // while setText runs.
                etJumlah.removeTextChangedListener(this);
                jumlah = String.valueOf(editable);
                jumlah = jumlah.replace(".","");
                if (jumlah.length() > 0) etJumlah.setText(formatter.getMoneyformat(jumlah));
                etJumlah.setSelection(etJumlah.getText().length());
                etJumlah.addTextChangedListener(this);
                cekAll();
            }
        });

        etKeterangan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only warns at a length of exactly 100; nothing is truncated here.
                if(editable.length()==100){
                    pluginHelper.setToast(getBaseContext(),"Max 100 karakter");
                }
                cekAll();
            }
        });
    }

    private void get_jenis_deposit(){
        final Thread thread = new Thread(){
            @Override
            public void run() {

                // The network call runs off the UI thread; the JSON array of strings is applied to
                // sBank on the UI thread. If parsing fails, sBank keeps no items, which the submit
                // handler catches through the null selected item.
                String ret = pluginHelper.getURL(prefs.getBaseUrl() + "komplaindeposit");
                runOnUiThread(() -> {
                    try {
                        JSONArray jsonArray = new JSONArray(ret);
                        List<String> tempLst = new ArrayList<String>();
                        for(int z=0;z<jsonArray.length();z++){
                            tempLst.add(jsonArray.getString(z));
                        }
                        String[] dt = tempLst.toArray(new String[tempLst.size()]);
                        addItemsOnSpinner(dt,sBank);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }
        };thread.start();
    }

    private void addListenerButton(){
        bKomplain = (Button)findViewById(R.id.b_komplain);
        // The button stays disabled until cekAll sees every text field filled.
        bKomplain.setEnabled(false);
        bKomplain.setOnClickListener(view -> {

            if (sBank.getSelectedItem() == null) {
                pluginHelper.setToast(getBaseContext(),"Data bank belum tersedia");
                return;
            }
            bank = sBank.getSelectedItem().toString();
            nama = etNama.getText().toString();
            jumlah = etJumlah.getText().toString();
            tanggals = sTanggal.getSelectedItem().toString();
            jam = etJam.getText().toString();
            menit = etMenit.getText().toString();
            // Pads single digits, so hour 7 and minute 5 become "07:05".
            waktu = (jam.length()==1?"0"+jam:jam)+":"+(menit.length()==1?"0"+menit:menit);
            keterangan = etKeterangan.getText().toString();
            // For example, bank "X", name "A", amount "50.000", date "3/4/2024", time "07:05" and
            // note "n" give "Deposit X a/n A sejumlah 50.000 pada 3/4/2024 07:05 : n".
            keterangan = "Deposit "+bank+" a/n "+nama+" sejumlah "+jumlah+" pada "+tanggals+" "+waktu+" : "+keterangan;

            pluginHelper.setProgresdialog(this,"","Mohon tunggu");
            // Clearing the sender first keeps a reply left over from an earlier request from being
            // treated as the answer.
            MyXMPP.setReceivedFrom("-");

            try {
                // The complaint goes out with the "ADR." prefix. Send errors close the progress
                // dialog and show a send failure, and the wait loop below does not run.
                messenger.sendMessanges(prefs.getToken(),prefs.getCenter(),"ADR."+keterangan,prefs.getImei(),
                        prefs.getTipe(),prefs.getUsername(),prefs.getPassword(),prefs.getPin(),prefs.getNama(),prefs.getKode());
            } catch (XmppStringprepException e) {
                e.printStackTrace();
                pluginHelper.stopProgresdialog();
                pluginHelper.setDialog(this,"Gagal mengirim pesan. Silahkan coba lagi");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                pluginHelper.stopProgresdialog();
                pluginHelper.setDialog(this,"Gagal mengirim pesan. Silahkan coba lagi");
                return;
            }

            timeout = 0;
            final Thread thread = new Thread(){
                @Override
                public void run() {
                    while(1==1){
                        timeout++;
                        // The sender is reset to "-" before sending and right after each read,
                        // so a reply is examined on the pass after it arrives.
                        msg = MyXMPP.getReceivedMsg();
                        pluginHelper.setDelay(1);
                        String from = MyXMPP.getReceivedFrom();
                        MyXMPP.setReceivedFrom("-");
                        // Only senders contained in server.getYmSender() count; any other value,
                        // including "-", falls to the timeout branch.
                        if(from!=null && server.getYmSender().contains(from)){
                            msg = MyXMPP.getReceivedMsg();
                            // Case-insensitive match on the reply text. It logs out, clears
                            // keep-login, opens Loginr and closes both this screen and Home.
                            if(msg.toUpperCase().contains("SALAH PIN")){
                                pluginHelper.stopProgresdialog();
                                runOnUiThread(() -> {
                                    pluginHelper.setDialog(Komplaindeposit.this,"PIN SUDAH DI UBAH, SILAHKAN LOGIN ULANG");
                                });
                                timeout = 0;
                                messenger.logout();
                                prefs.setKeeplogin(false);
                                prefs.setCommit();
                                Intent intent = new Intent(Komplaindeposit.this, Loginr.class);
                                startActivity(intent);
                                finish();

                                //menutup home
                                Home.currentActivity.finish();

                                break;
                            }else if(msg.toUpperCase().contains("KELUHAN SUDAH")){
                                pluginHelper.stopProgresdialog();
                                // Setting "-" before showing the dialog lets the loop below wait
                                // until the dialog writes a different value.
                                pluginHelper.setValueDialog("-");
                                runOnUiThread(() -> {
                                    pluginHelper.setYesNoDialog(Komplaindeposit.this,
                                            msg.replace("ADR.","")+" \n---\nCEK BERKALA DI MENU HISTORI KOMPLAIN ","OK","",false);
                                });

                                do{
                                    pluginHelper.setDelay(1);
                                }while (pluginHelper.getValueDialog().equals("-"));

                                // The answer "1" opens Chat with the message count from
                                // format.getJmlpsn(); any other answer just ends the wait.
                                if(pluginHelper.getValueDialog().equals("1")) {
                                    Intent intent = new Intent(Komplaindeposit.this, Chat.class);
                                    intent.putExtra("jmlPsn",format.getJmlpsn());
                                    startActivity(intent);
                                    finish();
                                }
                                timeout = 0;
                                break;
                            }
                        }else{
                            // timeout grows on every pass, so ten passes without a recognised
                            // sender end the wait with the timeout dialog.
                            if(timeout>=10){
                                pluginHelper.stopProgresdialog();
                                runOnUiThread(() -> {
                                    pluginHelper.setDialog(Komplaindeposit.this,
                                            "TIMEOUT, Tidak ada respon dari server. Silahkan cek mutasi anda");
                                });
                                timeout = 0;
                                break;
                            }
                        }
                    }
                }

            };thread.start();
        });
    }

    /**
     * Backs the given spinner with the array, using the platform's simple item and drop-down
     * layouts.
     */
    private void addItemsOnSpinner(String[] data,Spinner spiner) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, data);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiner.setAdapter(dataAdapter);
    }

    /**
     * The two spinners are not checked here; an empty bank list is handled when the button is
     * pressed.
     */
    private void cekAll(){
        if(etNama.length()>0
                && etJumlah.length()>0
                && etJam.length()>0
                && etMenit.length()>0
                && etKeterangan.length()>0)
        {
            bKomplain.setEnabled(true);
        }else{
            bKomplain.setEnabled(false);
        }
    }
}
