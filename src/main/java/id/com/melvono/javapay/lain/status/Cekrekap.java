/*
 * Same day-picker flow as the mutation check, but it sends "REKTRXTGL.<day>" and treats the first
 * reply from server.getYmCenter() as the complete result. That reply is stored in prefs with the
 * chosen date label, and Tcekrekap opens. Each click opens history, and every exit path (send
 * failure, result or timeout) closes it. A worker thread polls once per tick and gives up with a
 * timeout dialog at 90 ticks.
 */
package id.com.melvono.javapay.lain.status;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import data.server;

import database.tbHistory;

import id.com.melvono.javapay.R;

import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.jxmpp.stringprep.XmppStringprepException;

public class Cekrekap extends Activity {

    private MyXMPP xmppClient;
    private format formatter;
    private Sharedpref prefs;
    private tbHistory history;

    private Spinner sTanggal;
    private EditText etTujuan;
    private TextView tvTujuan;
    private Button bCek;

    private String msg;
    private int timeout = 0;
    private String tanggal[];
    private int tgl;
    private plugin pluginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cek);

        xmppClient= new MyXMPP();
        xmppClient.isLogin();
        formatter = new format();
        pluginHelper = new plugin();
        history = new tbHistory(this);
        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        prefs.setCommit();

        addListenerSpinner();
        addListenerButton();

    }

    private void addListenerSpinner(){
        sTanggal = (Spinner) findViewById(R.id.s_tanggal);

        // On the 12th of a month this gives 12 labels, "1/MM/yyyy" through "12/MM/yyyy" with the
        // current month and year.
        tanggal = new String[Integer.valueOf(formatter.getToday("dd"))];
        for (int i = 0; i < Integer.valueOf(formatter.getToday("dd")); i++) {
            tanggal[i] = (i + 1) + formatter.getToday("/MM/yyyy");
        }
        addItemsOnSpinner(tanggal, sTanggal);
        // Defaults to today, the last entry.
        sTanggal.setSelection(tanggal.length -1);
    }

    private void addListenerButton(){
        etTujuan  = (EditText)findViewById(R.id.et_tujuan);
        // Destination field and label are hidden; only the date is sent.
        etTujuan.setVisibility(View.GONE);

        tvTujuan  = (TextView)findViewById(R.id.tv_tujuan);
        tvTujuan.setVisibility(View.GONE);

        bCek = (Button) findViewById(R.id.b_cek);
        bCek.setText("Cek Rekap");
        bCek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened on every click; every path below closes it again.
                history.open();
                // Position 0 is day 1, so the selection maps straight to the day of month.
                tgl = sTanggal.getSelectedItemPosition()+1;
                // Both slots are cleared so only a reply after this send ends the loop.
                xmppClient.setReceivedFrom("-");
                xmppClient.setReceivedMsg("-");

                try {
                    xmppClient.sendMessanges(prefs.getToken(),prefs.getCenter(), "REKTRXTGL." + tgl, prefs.getImei() ,
                            prefs.getTipe(), prefs.getUsername(),prefs.getPassword(),prefs.getPin(),prefs.getNama(),prefs.getKode());
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                    history.close();
                    pluginHelper.setDialog(Cekrekap.this, "Gagal mengirim pesan. Silahkan coba lagi");
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    history.close();
                    pluginHelper.setDialog(Cekrekap.this, "Gagal mengirim pesan. Silahkan coba lagi");
                    return;
                }

                // Opened only after a successful send, so the failure paths above need not close
                // it.
                pluginHelper.setProgresdialog(Cekrekap.this, "", "Mohon tunggu");
                msg ="";
                new Thread() {
                    public void run() {
                        while (1==1) {
                            timeout++;
                            pluginHelper.setDelay(1);

                            // Exact match with server.getYmCenter(); any message from it, whatever
                            // its text, ends the loop.
                            if (xmppClient.getReceivedFrom().equals(server.getYmCenter())) {
                                // Taken whole, with no check for "SELESAI" or "CEK GAGAL", so a
                                // reply sent in several parts keeps only the part read on this
                                // tick.
                                msg = xmppClient.getReceivedMsg();
                                prefs.setMsg(msg);
                                prefs.setTemp(sTanggal.getSelectedItem().toString());
                                prefs.setCommit();
                                pluginHelper.stopProgresdialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(Cekrekap.this, Tcekrekap.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                                // Closed on the worker thread right after posting the screen
                                // switch, without waiting for it to run.
                                history.close();
                                break;
                            }else {
                                // After 90 ticks with no reply from the center the progress dialog
                                // closes, history is closed and a timeout message is shown.
                                if( timeout >= 90) {
                                    pluginHelper.stopProgresdialog();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pluginHelper.setDialog(Cekrekap.this, "TIMEOUT, Tidak ada respon dari server. Silahkan periksa koneksi internet dan ulang kembali");
                                        }
                                    });
                                    history.close();
                                    timeout = 0;
                                    break;
                                }
                            }
                        }
                    }
                }.start();//end thread

            }
        });
    }

    /**
     * Fills the spinner with the day labels using the platform's simple item and dropdown layouts.
     */
    private void addItemsOnSpinner(String[] data, Spinner spinner) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, data);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }



}
