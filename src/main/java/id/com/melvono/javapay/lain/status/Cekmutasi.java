/*
 * Lets the user pick a day of the current month and asks the server for that day's mutation
 * listing by sending "STATMUTTGL.<day>" through MyXMPP. A worker thread polls the received-sender
 * slot each tick, and replies from server.getYmCenter() are appended to msg until the text holds
 * "SELESAI". The joined text and the chosen date label are then stored in prefs and Tcekmutasi
 * opens. A reply holding "CEK GAGAL" shows the server's reason instead, and 90 ticks without a
 * matching reply end in a timeout dialog.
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

import id.com.melvono.javapay.R;

import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.jxmpp.stringprep.XmppStringprepException;

public class Cekmutasi extends Activity {

    private MyXMPP xmppClient;
    private format formatter;
    private Sharedpref prefs;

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
        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        prefs.setCommit();

        pluginHelper = new plugin();
        addListenerSpinner();
        addListenerButton();


    }

    private void addListenerSpinner(){
        sTanggal = (Spinner) findViewById(R.id.s_tanggal);

        // One entry per day so far this month: on the 5th the array holds 5 labels, "1" through
        // "5", each followed by the current "/MM/yyyy", so day numbers are not zero-padded.
        tanggal = new String[Integer.valueOf(formatter.getToday("dd"))];
        for (int i = 0; i < Integer.valueOf(formatter.getToday("dd")); i++) {
            tanggal[i] = (i + 1) + formatter.getToday("/MM/yyyy");
        }
        addItemsOnSpinner(tanggal, sTanggal);
        // Selects the last entry, which is today.
        sTanggal.setSelection(tanggal.length -1);
    }

    private void addListenerButton(){
        etTujuan  = (EditText)findViewById(R.id.et_tujuan);
        // The shared layout's destination field and label are hidden because this check needs only
        // a date.
        etTujuan.setVisibility(View.GONE);

        tvTujuan  = (TextView)findViewById(R.id.tv_tujuan);
        tvTujuan.setVisibility(View.GONE);

        bCek = (Button) findViewById(R.id.b_cek);
        bCek.setText("Cek Mutasi");
        bCek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Entry i holds day i+1, so position+1 is the day of month sent to the server.
              tgl = sTanggal.getSelectedItemPosition()+1;
                // Both slots are cleared before sending so only a reply arriving after this send
                // matches below.
                xmppClient.setReceivedFrom("-");
                xmppClient.setReceivedMsg("-");

                try {
                    // Sent before the progress dialog opens, so a send failure only needs the
                    // error dialog.
                    xmppClient.sendMessanges(prefs.getToken(),prefs.getCenter(), "STATMUTTGL." + tgl, prefs.getImei() ,
                            prefs.getTipe(), prefs.getUsername(),prefs.getPassword(),prefs.getPin(),prefs.getNama(),prefs.getKode());
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                    pluginHelper.setDialog(Cekmutasi.this, "Gagal mengirim pesan. Silahkan coba lagi");
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    pluginHelper.setDialog(Cekmutasi.this, "Gagal mengirim pesan. Silahkan coba lagi");
                    return;
                }

                pluginHelper.setProgresdialog(Cekmutasi.this, "", "Mohon tunggu");
                // Cleared per click because reply chunks are concatenated into it.
                msg ="";
                timeout = 0;
                new Thread() {
                    public void run() {
                        while (1==1) {
                            timeout++;
                            pluginHelper.setDelay(1);

                            // Needs an exact match with server.getYmCenter(), unlike the contains
                            // check used by the complaint screen.
                            if (xmppClient.getReceivedFrom().equals(server.getYmCenter())) {
                                // Chunks accumulate: "A" then "B SELESAI" gives "AB SELESAI", and
                                // the whole concatenation is what gets stored.
                                msg += xmppClient.getReceivedMsg();
                                if(msg.contains("SELESAI")) {
                                    prefs.setMsg(msg);
                                    prefs.setTemp(sTanggal.getSelectedItem().toString());
                                    prefs.setCommit();
                                    pluginHelper.stopProgresdialog();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(Cekmutasi.this, Tcekmutasi.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    break;
                                }else{
                                    if(msg.contains("CEK GAGAL")){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Shows the text after "GAGAL, ", e.g. "CEK GAGAL,
                                                // X" gives "X"; without that marker indexOf gives -1
                                                // and the text starts at index 6.
                                                pluginHelper.setDialog(Cekmutasi.this,msg.substring(msg.indexOf("GAGAL, ")+7));
                                            }
                                        });
                                        pluginHelper.stopProgresdialog();
                                        break;
                                    }else{
                                        // Resetting both slots after a partial chunk lets the next
                                        // chunk be detected and keeps this one from being appended
                                        // twice.
                                        xmppClient.setReceivedFrom("-");
                                        xmppClient.setReceivedMsg("-");
                                    }
                                }
                            }else {
                                // Checked only on ticks with no matching reply, but the counter
                                // runs from the send, so a slow multi-part reply can still reach
                                // 90.
                                if( timeout >= 90) {
                                    pluginHelper.stopProgresdialog();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pluginHelper.setDialog(Cekmutasi.this, "TIMEOUT, Tidak ada respon dari server. Silahkan periksa koneksi internet dan ulang kembali");
                                        }
                                    });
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
     * Fills the spinner with data using the platform's simple item and dropdown layouts.
     */
    private void addItemsOnSpinner(String[] data, Spinner spinner) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, data);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }



}
