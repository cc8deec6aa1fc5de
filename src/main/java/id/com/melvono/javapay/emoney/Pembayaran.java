/*
 * Confirmation screen for an e-money payment: it extracts labelled fields from the reply text
 * passed in the intent and lists them, then on the buy button asks for a PIN and sends the payment
 * code over XMPP. onCreate tries each pattern of the detail_regex_sukses array with parseDetail,
 * which refills the shared data list, and shows the list for the first pattern that matches. js
 * runs on a worker thread, waits for the PIN dialog, builds the final code from the intent's
 * placeholders, records it in tbHistory and sends it. A successful send finishes the confirmation
 * screen, the e-money menu and this screen; a failed one restores the code template and enables
 * the button again.
 */
package id.com.melvono.javapay.emoney;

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

import java.util.ArrayList;
import java.util.List;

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
    static final int PICK_CONTACT_REQUEST = 1;  // The request code
    private static final int RESULT_PICK_CONTACT =85500;
    private EditText etNomortujuan;
    private Spinner sNominal;
    private TextView t_kode_produk;
    private TextView t_idpel;
    private MyXMPP messenger;
    /**
     * kode_bayar starts as the template from the intent and is rewritten in js; enduser may be
     * null.
     */
    private String keterangan,msg,enduser,kode_bayar,kode_produk;
    /**
     * counter holds the history number fetched for the latest send; timeout is only reset to 0 in
     * the shown code.
     */
    private int counter,timeout=0;
    /**
     * Static reference so other screens can reach this activity.
     */
    public static AppCompatActivity currentActivity;

    private plugin plugin;
    private tbHistory history;
    private provider  provider;
    private Button bCari,bBeli;
    private Sharedpref prefs;
    private format formatter;
    RecyclerViewAdapterPPOB adapter;
    private RecyclerView recyclerView;
    Toolbar toolbar;
    /**
     * Rows shown on this screen; parseDetail clears and refills it, and onCreate appends the
     * product rows after a match.
     */
    List<DataPPOB> data = new ArrayList<DataPPOB>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfirmasi_ppob);

        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        currentActivity = this;
        history=new tbHistory(this);
        messenger = new MyXMPP();
        formatter=new format();

        prefs=new Sharedpref(this);
        // Records when this screen opened and sets nodialog to 100 until a successful send resets
        // it to 0.
        prefs.setActive_time(formatter.getNown());
        prefs.setnodialog(100);
        prefs.setCommit();

        plugin = new plugin();
        bBeli=(Button)findViewById(R.id.b_beli);
        kode_bayar=getIntent().getStringExtra("kode_bayar");
        enduser=getIntent().getStringExtra("enduser");

        // Upper-cased so it compares with the patterns, which are upper-cased with the whole JSON
        // on the next line; a missing extra throws at toString.
        keterangan=getIntent().getStringExtra("keterangan").toString().toUpperCase();
        // Upper-casing the whole JSON text also upper-cases its keys, hence the lookup of
        // "DETAIL_REGEX".
        String m=getIntent().getStringExtra("detail_regex_sukses").toString().toUpperCase();
        try {
            JSONArray jsonarray = new JSONArray(m);
            for (int idx = 0; idx < jsonarray.length(); idx++) {
                JSONObject jsonobj = jsonarray.getJSONObject(idx);

                // parseDetail clears data first, so rows from a pattern that failed part way are
                // dropped when the next one is tried; if none matches, no adapter is attached.
                if (parseDetail(keterangan, jsonobj.getString("DETAIL_REGEX")) > 0) {
                    if (getIntent().getStringExtra("txtharga") != null) {
                        // Keeps the raw upper-cased price when money formatting throws.
                        String amount = getIntent().getStringExtra("txtharga").toString().toUpperCase();
                        try {
                            amount = formatter.getMoneyformat(getIntent().getStringExtra("txtharga").toUpperCase());
                        } catch (Exception e) {
                        }

                        // Three product rows follow the parsed fields: the product code, the
                        // description with an empty title, and the price.
                        DataPPOB d = new DataPPOB();
                        d.judul = "KODE PRODUK";
                        d.desk = getIntent().getStringExtra("txtkodeproduk");
                        data.add(d);

                        DataPPOB d2 = new DataPPOB();
                        d2.judul = "";
                        d2.desk = getIntent().getStringExtra("txtdeskripsi");
                        data.add(d2);

                        DataPPOB d3 = new DataPPOB();
                        d3.judul = "HARGA";
                        d3.desk = amount;
                        data.add(d3);
                    }
                    addItemsOnSpinnerNominal();
                    // Only the first matching pattern is used.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        addListenerButton();
    }


    @Override
    protected void onResume(){
        super.onResume();
        try{
            // Starts Services when it is not running; any failure in the check or the start is
            // ignored.
            if (!isMyServiceRunning(Services.class)) {
                startService(new Intent(this, Services.class));
            }

        }catch (Exception e){

        }
    }

    /**
     * Compares the class names of all running services the system reports; returns false when none
     * matches.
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

    // Walks the "~"-separated detail pattern and adds every "[LABEL]" value found in rawData to the list.
    // Returns 0 when a field could not be matched or parsing failed.
    private int parseDetail(String rawData, String strRegEx){
        // Cleared at the start, so each call leaves only the rows of this pattern, even when it
        // returns 0.
        data.clear();
        String output="", temp="";
        String[] operand = new String[4];
        String str1;
        int idx, b, x=0, y=0, a, len=0, len1=0, status=1;

        // An empty pattern adds no rows and counts as a match by returning 1.
        if (strRegEx.length() > 0) {
            try {
                String raw = rawData;
                String cds = strRegEx; //Detail Regex
                // a stays 2 while "~" separators remain and drops to 0 when the last segment is
                // taken, which ends the loop after that segment.
                a=2;
                //-----looping regex key value
                while (a>1) {
                    // Each pass cuts one "~"-separated segment into temp and keeps the rest in
                    // cds; for "NAMA:[NAMA] OK~REF" the first pass gives "NAMA:[NAMA] OK" and
                    // leaves "REF".
                    idx=cds.indexOf("~");
                    if(idx<0){
                        len=cds.length();
                        temp= cds.substring(0, len-0);
                        a=0;
                    }else{
                        temp= cds.substring(0, idx-0);
                        cds= cds.substring(idx+1, cds.length()+idx+1-(idx+1));
                    }
                    // Segments of zero or one character are skipped.
                    if(temp.length()>1){
                        //---delimiter [ ]
                        if(temp.indexOf("[")>0) {
                            // Reached only when text comes before the first "[" of the segment; a
                            // segment starting with "[" or holding none is handled as literal text
                            // in the else branch.
                            len1=raw.length();
                            String[] array = new String[4];
                            b=0;
                            // str1 is the part of the reply still to search; it only moves forward
                            // as fields are read.
                            str1=raw;
                            // One pass per label; b becomes 1 once the text after the current
                            // label holds no further "[...]".
                            while(b<1){
                                // split into: text before the label, text after it, and the label itself
                                for (int d = 0; d < 2; d++) {
                                    // For d == 0, array[0] gets the prefix, array[2] the label,
                                    // and temp is cut to what follows "]"; for d == 1, array[1]
                                    // gets the text up to the next "[", or all of temp when no
                                    // label remains, and this becomes the suffix. "NAMA:[NAMA] OK"
                                    // gives prefix "NAMA:", label "[NAMA]", suffix " OK" and b =
                                    // 1.
                                    len=temp.length();
                                    x=temp.indexOf("[");
                                    y=temp.indexOf("]");
                                    if (x < 0 || y<0) {
                                        array[d] = temp.substring(0, 0+len-0);
                                        b = 1;
                                        break;
                                    }
                                    array[d] = temp.substring(0,0+x-0);
                                    String label = temp.substring(x,x+y+1-x);
                                    if (d == 0) {
                                        array[2] = label;
                                        temp = temp.substring(y + 1, y + 1 + len - (y + 1));
                                    } else {
                                        array[3] = label;
                                    }
                                }
                                operand[0] = array[0];
                                operand[1] = array[1];
                                operand[2] = array[2];
                                len = str1.length();
                                // The prefix must occur in the remaining reply; if it does not,
                                // the whole pattern fails with 0.
                                x = str1.indexOf(operand[0]);
                                if (x < 0) {
                                    return 0;
                                }
                                x = x + operand[0].length();
                                if (len >= x) {
                                    // Drops everything up to the end of the prefix, so str1 now
                                    // starts at the value.
                                    str1 = str1.substring(x, x + len - x);
                                }
                                if (operand[1] == null || operand[1].equals("")) {
                                    // With no suffix the value runs to the end of the remaining
                                    // text.
                                    y = len - x;
                                } else {
                                    y = str1.indexOf(operand[1]);
                                }
                                // A missing suffix fails the whole pattern.
                                if (y < 0) {
                                    return 0;
                                }
                                status=1;
                                String title=operand[2].replace("[","").replace("]","");
                                // Example: reply "REF:AB12 NAMA:BUDI OK" with the pattern above;
                                // the prefix ends at index 14, str1 becomes "BUDI OK", the suffix
                                // " OK" is found at 4, so the value is "BUDI".
                                String value=str1.substring(0,y);
                                // Short digit-only values (under 7 characters, e.g. "5000") go
                                // through money formatting; "1234567" or mixed text stays as it
                                // is, and a failed format keeps the raw value.
                                if(value.length()<7 && value.trim().matches("^[0-9]*$")) {
                                    try {
                                        value = formatter.getMoneyformat(value);
                                    }catch (Exception ee){

                                    }
                                }
                                output=output+title.toUpperCase()+str1.substring(0,y);
                                output=output+"\r\n";
                                DataPPOB d = new DataPPOB();
                                d.judul = title.toUpperCase();
                                d.desk = value;
                                data.add(d);

                                // raw moves to one character past the start of the suffix ("OK" in
                                // the example) and feeds the next "~" segment, while further
                                // labels in this segment keep searching str1.
                                if (!operand[1].equals("")) {
                                    raw = str1.substring(y + 1, y + 1 + str1.length() - (y + 1));
                                }
                            }
                        } else {

                            // A segment without a field is looked up in the remaining reply and
                            // raw moves past it when found; when absent it is passed over and does
                            // not fail the pattern.
                            x=raw.indexOf(temp);
                            if(x>=0){
                                raw=raw.substring(x+temp.length(), raw.length());
                            }

                        }
                    }

                }
            } catch (Exception e) {
                // Any runtime error, such as an out-of-range substring or a null operand, makes
                // the pattern fail with 0.
                return 0;
            }
            // Reaching here means every field of every segment was found.
            return status;
        }
        return 1;
    }

    /**
     * Builds a new adapter over the shared list on each call and shows it as a vertical list.
     */
    public void addItemsOnSpinnerNominal() {
            recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdapterPPOB(this, data);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Title-cases ASCII words: a letter at the start or after a space becomes upper case and every
     * other A-Z letter lower case, so "BAYAR TAGIHAN" gives "Bayar Tagihan"; other characters are
     * unchanged. The i == 0 test short-circuits, so ch[i - 1] is not read at index 0.
     */
    private String convert(String str) {
        char ch[] = str.toCharArray();
        for (int i = 0; i < str.length(); i++) {
            if (i == 0 && ch[i] != ' ' ||
                    ch[i] != ' ' && ch[i - 1] == ' ') {
                if (ch[i] >= 'a' && ch[i] <= 'z') {
                    ch[i] = (char) (ch[i] - 'a' + 'A');
                }
            } else if (ch[i] >= 'A' && ch[i] <= 'Z')
                ch[i] = (char) (ch[i] + 'a' - 'A');
        }
        String st = new String(ch);
        return st;
    }

    /**
     * Runs the whole send on a worker thread so it can block on the PIN dialog and the network;
     * the button handler calls it after disabling the button.
     */
    public void js(){
        new Thread() {
            public void run() {
                timeout=0;
                // "-" marks that no PIN has been entered yet; the loop below polls until the
                // dialog replaces it.
                plugin.setValueDialog("-");
                plugin.setDelay(1);
                Pembayaran.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The login check and the dialog run on the UI thread while the worker
                        // goes on to the wait loop.
                        messenger.isLogin();
                        plugin.setInputDialog(Pembayaran.this, "MASUKKAN PIN", "OK", true, false);
                    }
                });

                // wait until the PIN dialog returns a value
                while (plugin.getValueDialog().equals("-")) {
                    // Polls with plugin.setDelay between checks and has no time limit, so the
                    // thread stays here until the dialog sets a value.
                    plugin.setDelay(1);
                }

                history.open();
                String idpel= getIntent().getStringExtra("idpel").toString();
                // The history counter for this customer number is put in front of it, e.g. counter
                // 3 and idpel "0812" give "3.0812".
                counter=history.getCounter("."+idpel);

                String txtidp= String.valueOf(counter)+"."+idpel;
                kode_bayar=kode_bayar.replace("[IDPEL]",txtidp);
                // msid is taken before the PIN is filled in, so the history key and the toast
                // carry the code without ".[PIN]". Template "EM10.[IDPEL].[PIN]" gives msid
                // "EM10.3.0812" and sends "EM10.3.0812.1234" for PIN "1234".
                String msid=kode_bayar.replace(".[PIN]","");
                kode_bayar=kode_bayar.replace("[PIN]", plugin.getValueDialog());

                // With an end user, ".enduser" is appended both to the sent code and to the
                // history key after ".pin".
                if(enduser==null || enduser.equals("")){
                    // The history row is written before sending, so it exists even when the send
                    // fails.
                    history.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"), msid+".pin", "1");
                }else{
                    kode_bayar=kode_bayar+"."+enduser;
                    history.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"), msid+".pin"+"."+enduser, "1");
                }
                // A failed send is shown and the screens stay open, with the code taken afresh
                // from the intent for another try.
                boolean terkirim = false;
                try{
                    // Sends the code with the stored token, center and account fields from prefs;
                    // any exception counts as a failed send.
                    messenger.sendMessanges(prefs.getToken(),prefs.getCenter(),kode_bayar,
                            prefs.getImei(),prefs.getTipe(),
                            prefs.getUsername(),prefs.getPassword(),prefs.getPin(),
                            prefs.getNama(),prefs.getKode());
                    terkirim = true;
                }catch (XmppStringprepException e){
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }


                // Closed on both paths before the UI is touched.
                history.close();
                if (!terkirim) {
                    // The placeholders were already replaced, so the template is read again from
                    // the intent for the next try.
                    kode_bayar = getIntent().getStringExtra("kode_bayar");
                    runOnUiThread(() -> {
                        plugin.setDialog(Pembayaran.this, "Gagal mengirim pesan. Silahkan coba lagi");
                        bBeli.setEnabled(true);
                    });
                    return;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        plugin.setToast(getBaseContext(), "Transaksi " + msid + " sukses dikirim...");
                        // Resets the nodialog value set to 100 in onCreate.
                        prefs.setnodialog(0);
                        prefs.setCommit();
                        try {
                            // Closes the confirmation screen when it is open; an error, such as a
                            // null static reference, is ignored.
                            Konfirmasi.activity.finish();
                        } catch (Exception e) {
                        }
                    }
                });
                // Finishes the e-money menu (Payment) of this package too, where it was opened.
                try {
                    Payment.currentActivity.finish();
                } catch (Exception e) {
                }
                // Ends this screen after the toast and the other finishes have been queued.
                finish();

            }
        }.start();
    }

    private void addListenerButton() {
        bBeli=(Button)findViewById(R.id.b_beli);
        bBeli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Disabled on the first tap so js starts only once. The screen finishes once
                // the order is sent; only a failed send enables the button again.
                bBeli.setEnabled(false);

                js();

            }

        });
    }
}
