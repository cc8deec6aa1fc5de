/*
 * Confirms and sends a payment. onCreate reads intent extras and upper-cases keterangan and the
 * detail_regex_sukses JSON array. It tries each DETAIL_REGEX pattern with parseDetail against
 * keterangan. The first match keeps its extracted rows in the shared data list, adds product,
 * description and price rows when txtharga is present, and binds them to a vertical list. The buy
 * button runs js on a worker thread, which waits for a PIN, fills [IDPEL] and [PIN] into
 * kode_bayar, writes a history row and sends the code through MyXMPP. On success it finishes
 * Konfirmasi.vI, Payment.vI and itself; on failure it restores kode_bayar and re-enables the
 * button.
 */
package id.com.melvono.javapay.game;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import data.provider;

import database.tbHistory;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import library.DataPPOB;
import library.RecyclerViewAdapterPPOB;
import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

public class Pembayaran extends AppCompatActivity {
    private MyXMPP messenger;
    private plugin dialogPlugin;
    private tbHistory historyDb;

    private Button bBeli;
    private Button bCari;

    private TextView t_idpel;
    private TextView t_kode_produk;
    private EditText etNomortujuan;
    private Spinner sNominal;

    private String msg;
    private provider dataProvider;
    private Sharedpref prefs;
    private format formatter;

    private RecyclerView recyclerView;

    Toolbar toolbar;
    RecyclerViewAdapterPPOB adapter;

    private int timeout = 0;
    static final int PICK_CONTACT_REQUEST = 1;  // The request code
    private static final int RESULT_PICK_CONTACT = 85500;

    private String keterangan;
    private String enduser;
    /**
     * Holds the kode_bayar template from the intent. js substitutes placeholders into it in place,
     * and a failed send reloads it from the intent.
     */
    private String kode_produk;
    private String kode_bayar;
    private int counter;

    /**
     * Set in onCreate so that other code can reach this screen statically.
     */
    public static AppCompatActivity vI;

    /**
     * parseDetail clears and fills this list, and onCreate appends product rows after it. The
     * adapter shows rows in insertion order: extracted values first, then KODE PRODUK, description
     * and HARGA.
     */
    List<DataPPOB> data = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfirmasi_ppob);

        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        vI=this;
        historyDb = new tbHistory(this);

        messenger = new MyXMPP();
        // isLogin is called here and again just before the PIN dialog opens in js.
        messenger.isLogin();
        formatter = new format();
        prefs = new Sharedpref(Pembayaran.this);
        prefs.setActive_time(formatter.getNown());
        // nodialog stays at 100 while this screen is active, and js resets it to 0 after a
        // successful send.
        prefs.setnodialog(100);
        prefs.setCommit();

        dialogPlugin = new plugin();

        bBeli  = (Button) findViewById(R.id.b_beli);

        kode_bayar = this.getIntent().getStringExtra("kode_bayar");
        enduser     = this.getIntent().getStringExtra("enduser");

        keterangan = this.getIntent().getStringExtra("keterangan").toString().toUpperCase();
        // The whole JSON text is upper-cased, so its keys must be read as "DETAIL_REGEX". Patterns
        // and keterangan are both upper case, so matching ignores the case of the original text.
        String detail_sukses = this.getIntent().getStringExtra("detail_regex_sukses").toString().toUpperCase();

        JSONArray json = null;
        try {
            json = new JSONArray(detail_sukses);

            for(int x=0;x < json.length();x++){
                JSONObject ck = json.getJSONObject(x);
                String detail_err_  = ck.getString("DETAIL_REGEX");
                int dTrx = parseDetail(keterangan, detail_err_);
                // The first pattern scoring above 0 wins, and the break keeps its rows in data. An
                // empty DETAIL_REGEX scores 1 with no rows. If no pattern matches, nothing is
                // bound.
                if(dTrx >0){
                    if(this.getIntent().getStringExtra("txtharga") != null){
                        String keterangan_ = this.getIntent().getStringExtra("txtharga").toString().toUpperCase() ;
                        try{
                            // If getMoneyformat throws, the price shows the raw upper-cased
                            // txtharga.
                            keterangan_ = formatter.getMoneyformat(this.getIntent().getStringExtra("txtharga").toString().toUpperCase());
                        }catch (Exception e){ }

                        DataPPOB harga = new DataPPOB();
                        harga.judul = "KODE PRODUK";
                        harga.desk = this.getIntent().getStringExtra("txtkodeproduk");
                        data.add(harga);

                        DataPPOB keter = new DataPPOB();
                        keter.judul = "";
                        keter.desk = this.getIntent().getStringExtra("txtdeskripsi");
                        data.add(keter);

                        DataPPOB ket = new DataPPOB();
                        ket.judul = "HARGA";
                        ket.desk = keterangan_;
                        data.add(ket);


                    }
                    addItemsOnSpinnerNominal();
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        addListenerButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!isMyServiceRunning(Services.class)) {
                Intent intentkeepalive = new Intent(Pembayaran.this, Services.class);
                startService(intentkeepalive);
            }
        } catch (Exception e) {

        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats with US digit grouping, so 1500000 becomes "1,500,000".
     */
    private String getFormatedAmount(int amount) {
        return NumberFormat.getNumberInstance(Locale.US).format(amount);
    }

    /**
     * Reads values out of message m using pattern d, which holds "~"-separated segments; segments
     * of one character or less are ignored. "SN:[SN]/" on "SN:AB12/OK" adds the row ("SN", "AB12")
     * and continues with "OK". A segment with no "[" past its first character only skips past that
     * text in m. It returns 0 when a label's start or end text is missing or an exception occurs,
     * else 1. An empty d returns 1 with no rows.
     */
    private int parseDetail(String m, String d){
        // The list is cleared on each call, so a failed pattern's partial rows are wiped by the
        // next attempt.
        data.clear();
        int cek = 1;
        if(d.length()>0) {
            String msg_ = m;
            String det = d;
            String detail_msg = "";
            try {
                // Starting p at 2 enters the loop; p becomes 0 once the last segment (the one with
                // no "~") is taken.
                int p = 2;
                while (p > 1) {
                    String lab = "";
                    int k = det.indexOf("~");

                    if (k < 0) {
                        lab = det.substring(0, (det.length() - 0));
                        p = 0;
                    } else {
                        lab = det.substring(0, (k - 0));
                        // The end index reduces to det.length(), so det keeps everything after the
                        // first "~".
                        det = det.substring(k + 1, ((det.length() + (k + 1)) - (k + 1)));
                    }
                    if (lab.length() > 1) {
                        if(lab.indexOf("[")>0){
                            String msg_x = msg_;
                            String[] datSp = new String[4];

                            boolean dx = false;
                            // Placeholders chain: with "A[X]B[Y]C" on "A1B2C", the first pass
                            // reads X as "1" between "A" and "B". lab keeps "B[Y]C", so the second
                            // pass reads Y as "2" between "B" and "C". After that the last "[" is
                            // gone and dx ends the loop.
                            while(!dx){
                                for (int x_loop = 0 ; x_loop < 2; x_loop++) {
                                    int pjg = (lab.length() - 0);
                                    int aw = lab.indexOf("[");
                                    int ak = lab.indexOf("]");
                                    if ((aw < 0) || (ak < 0)) {
                                        datSp[x_loop] = lab.substring(0, (0 + pjg));
                                        //selesai
                                        dx = true;
                                        break;
                                    } else {
                                        datSp[x_loop] = lab.substring(0, (0 + aw));
                                        // The end index reduces to ak + 1, so data_label includes
                                        // both brackets, for example "[SN]".
                                        String data_label = lab.substring(aw, (aw + (ak + 1)) - aw);
                                        if (x_loop == 0) {
                                            datSp[2] = data_label;

                                            int p1 = ak + 1;
                                            // The end index reduces to pjg, so lab keeps the text
                                            // after the first "]"; when "]" is last, lab becomes
                                            // empty and datSp[1] is set to "".
                                            lab = lab.substring(p1, (p1 + pjg) - p1);
                                        } else {
                                            datSp[3] = data_label;
                                        }
                                    }
                                }
                                String awal = datSp[0];
                                String akhir = datSp[1];
                                String val = datSp[2];
                                if (msg_x.indexOf(awal) < 0) {
                                    return 0;
                                }
                                // This is the index just past the start text; after the substring
                                // below, msg_x begins at the value.
                                int d_awal = (msg_x.indexOf(awal)) + (awal.length() - 0);
                                int ms = msg_x.length();
                                if (ms >= d_awal) {
                                    msg_x = msg_x.substring(d_awal, ((msg_x.length() + d_awal) - d_awal));
                                }

                                if( (akhir == null) || akhir.isEmpty() ){
                                    // With no end text the value runs to the end of the message:
                                    // "SN:[SN]" on "REF SN:AB12" gives 11 - 7 = 4, so the value is
                                    // "AB12".
                                    d_awal = ms - d_awal;
                                }else{
                                    d_awal = msg_x.indexOf(akhir);
                                }

                                if(d_awal < 0){
                                    return 0;
                                }
                                val = val.replace("[", "");
                                val = val.replace("]", "");

                                detail_msg = detail_msg +val.toUpperCase()+(msg_x.substring(0, d_awal-0))+"\r\n";

                                String msg___ = msg_x.substring(0, (d_awal-0));
                                int g = msg___.length();
                                // Values under seven characters that are all digits after trimming
                                // go through getMoneyformat; if it throws, the raw text is kept.
                                if((g < 7)&&(msg___.trim().matches("^[0-9]*$"))){
                                    try{
                                        msg___ = formatter.getMoneyformat(msg___) ;
                                    }catch (Exception e){ }
                                }
                                DataPPOB komisi = new DataPPOB();
                                komisi.judul = val.toUpperCase();
                                komisi.desk = msg___;
                                data.add(komisi);

                                // msg_ moves past the end text only when there is one, so the next
                                // segment searches from there.
                                if(!akhir.isEmpty()){
                                    msg_ = msg_x.substring(d_awal + 1, ((msg_x.length() + (d_awal + 1)) - (d_awal + 1)));
                                }
                                cek = 1;
                            }
                        }else{
                            String msg_x = msg_;
                            // A plain segment that is absent from the message leaves msg_
                            // unchanged and does not fail the match.
                            int d_awal = msg_x.indexOf(lab);
                            if(d_awal >= 0) {
                                msg_ = msg_x.substring(d_awal + (lab.length() - 0), ((msg_x.length() ) - 0));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a substring index out of range, counts as no match.
                cek = 0;
            }
        }
        return cek;
    }

    public void addItemsOnSpinnerNominal() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_main);

        adapter = new RecyclerViewAdapterPPOB(this, data);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private String convert(String str)
    {
        // Title-cases ASCII text word by word: a letter after a space or at the start becomes
        // upper case and the other capitals become lower case, so "hELLO wORLD" gives "Hello
        // World". The i == 0 test short-circuits, so index -1 is never read.
        char[] charArray = str.toCharArray();

        for(int i=0; i < str.length(); i++)
        {
            if( i == 0 && charArray[i] != ' ' || charArray[i] != ' ' && charArray[i-1] == ' ')
            {
                if(charArray[i] >= 'a' && charArray[i] <= 'z')
                {
                    charArray[i] = (char)(charArray[i] - 'a' + 'A');
                }
            }
            else if(charArray[i] >= 'A' && charArray[i] <= 'Z')
                charArray[i] = (char)(charArray[i] + 'a' - 'A');
        }

        String kata = new String(charArray);
        return kata;
    }

    public void js() {
        Thread threadPayment = new Thread() {
            public void run() {
                timeout = 0;

                // Resetting the value to "-" before the dialog opens keeps the poll below from
                // picking up a PIN from an earlier attempt.
                dialogPlugin.setValueDialog("-");
                dialogPlugin.setDelay(1);

                // The dialog has to open on the UI thread, while this worker goes straight on into
                // the poll loop.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messenger.isLogin();
                        dialogPlugin.setInputDialog(Pembayaran.this, "MASUKKAN PIN", "OK", true, false);
                    }
                });

                // wait until the PIN dialog returns a value
                while(dialogPlugin.getValueDialog().equals("-")){
                    dialogPlugin.setDelay(1);
                }

                historyDb.open();
                String idpel = Pembayaran.this.getIntent().getStringExtra("idpel").toString();
                // The history counter for keys ending in "." plus idpel is prefixed to the id, so
                // counter 3 and idpel "0812" give "3.0812".
                counter = historyDb.getCounter("."+idpel);
                idpel = counter+"."+idpel;

                kode_bayar =kode_bayar.replace("[IDPEL]", idpel);

                // pinless is taken before the PIN is inserted and drops ".[PIN]", so the history
                // key and the toast never contain the PIN. For example, "GAME.3.0812.[PIN]" gives
                // pinless "GAME.3.0812".
                String pinless = kode_bayar.replace(".[PIN]","");
                kode_bayar =kode_bayar.replace("[PIN]", dialogPlugin.getValueDialog());

                // With an enduser, the id is appended to the sent code and to the history key as
                // ".pin." plus enduser; without one, the key ends in ".pin".
                if ((enduser != null)&&(!enduser.isEmpty())) {
                    kode_bayar =kode_bayar +"."+enduser;
                    String iduser = pinless+".pin."+enduser;
                    historyDb.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"),iduser,"1");
                } else {
                    String iduser = pinless+".pin";
                    historyDb.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"),iduser,"1");
                }

                // History is already written at this point, which only moves the counter on. A
                // failed send is shown and the screens stay open, with the code taken afresh from
                // the intent for another try.
                boolean terkirim = false;
                try {
                    // The stored token, center, device, account and PIN preferences go with the
                    // code. Any exception leaves terkirim false.
                    messenger.sendMessanges(prefs.getToken(),prefs.getCenter(), kode_bayar, prefs.getImei(), prefs.getTipe(), prefs.getUsername(),prefs.getPassword(),prefs.getPin(),prefs.getNama(),prefs.getKode() );
                    terkirim = true;
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                historyDb.close();
                if (!terkirim) {
                    kode_bayar = getIntent().getStringExtra("kode_bayar");
                    runOnUiThread(() -> {
                        dialogPlugin.setDialog(Pembayaran.this, "Gagal mengirim pesan. Silahkan coba lagi");
                        bBeli.setEnabled(true);
                    });
                    return;
                }

                // The toast, the preference reset and finishing Konfirmasi.vI run on the UI
                // thread. The try block absorbs a null reference when that screen is not open.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogPlugin.setToast(getBaseContext(), "Transaksi "+pinless+" sukses dikirim...");
                        prefs.setnodialog(0);
                        prefs.setCommit();

                        try {
                            Konfirmasi.vI.finish();
                        } catch (Exception e) {
                        }
                    }
                });

                // Finishes the game menu (Payment.vI) and Konfirmasi.vI where screens opened
                // earlier set them.
                try {
                    Payment.vI.finish();
                } catch (Exception e) {
                }
                finish();

            }
        };
        threadPayment.start();
    }

    private void addListenerButton(){
        // The button is looked up again from the same id that onCreate used.
        bBeli  = (Button) findViewById(R.id.b_beli);
        bBeli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the thread starts so a second tap cannot send the payment twice;
                // only a failed send enables it again.
                bBeli.setEnabled(false);
                js();
            }
        });
    }
}
