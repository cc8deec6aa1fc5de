/*
 * Shows the details of a pending transaction and sends it after the user enters a PIN. onCreate
 * reads the status text and a JSON list of patterns from the intent, tries each pattern with
 * parseDetail until one succeeds, and shows the extracted label and value rows, plus product code,
 * description and price, from the shared data list. Tapping the buy button disables it and runs
 * js, which waits on a worker thread for the PIN, fills the transaction code, logs it in the
 * history table and sends it through MyXMPP. A successful send finishes this screen along with
 * Konfirmasi.vI and Payment.instance; a failed one re-enables the button.
 */
package id.com.melvono.javapay.vcr;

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

public class Pembayaran extends AppCompatActivity {
    private String keterangan;
    private Sharedpref prefs;
    private tbHistory historyDb;
    private EditText etNomortujuan;
    private Button bBeli,bCari;
    private format formatter;
    private int counter;
    private provider dataProvider;
    private String enduser;
    private String kode_bayar;
    private MyXMPP messenger;
    private String msg;
    private TextView t_idpel,t_kode_produk;

    RecyclerViewAdapterPPOB adapter;
    private RecyclerView  recyclerView;
    List<DataPPOB> data = new ArrayList<>();
    Toolbar toolbar;

    private int timeout=0;
    private plugin pluginHelper;
    private Spinner sNominal;
    private String kode_produk;
    public static AppCompatActivity instance;

    static final int PICK_CONTACT_REQUEST = 1;
    private static final int RESULT_PICK_CONTACT = 85500;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfirmasi_ppob);
        recyclerView = findViewById(R.id.rv_main);
        // Layout Manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        instance=this;

        historyDb = new tbHistory(this);
        messenger=new MyXMPP();
        messenger.isLogin();
        formatter = new format();
        prefs=new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        // nodialog stays 100 while this screen is open; js sets it back to 0 after a successful
        // send.
        prefs.setnodialog(100);
        prefs.setCommit();
        pluginHelper = new plugin();
        bBeli = (Button)findViewById(R.id.b_beli);

        // kode_bayar is a template whose [IDPEL] and [PIN] placeholders js fills in.
        kode_bayar = getIntent().getStringExtra("kode_bayar");
        enduser= getIntent().getStringExtra("enduser");
        // keterangan and detail_regex_sukses are required extras: toString on a missing one throws
        // NullPointerException and onCreate fails. Both are uppercased so patterns and text are
        // compared in one case.
        keterangan = getIntent().getStringExtra("keterangan").toString().toUpperCase();
        // The whole JSON text is uppercased, keys included, which is why each pattern is read
        // under DETAIL_REGEX.
        String detail_regex_sukses = getIntent().getStringExtra("detail_regex_sukses").toString().toUpperCase();
        try {
            JSONArray jsonarray = new JSONArray(detail_regex_sukses);

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                String regex = jsonobject.getString("DETAIL_REGEX");

                // parseDetail clears data before it starts, so rows left by a pattern that failed
                // partway are dropped on the next try.
                int ret = parseDetail(keterangan,regex);

                // The first pattern with a positive result wins. When none does, no adapter is
                // ever set and the list stays blank. An empty pattern returns 1 and counts as a
                // match with no detail rows.
                if (ret > 0){

                    if(getIntent().getStringExtra("txtharga")!=null)
                    {
                        String txtharga=getIntent().getStringExtra("txtharga").toString().toUpperCase();
                        try {
                            // If getMoneyformat throws, the uppercased raw price from the line
                            // above is shown instead.
                            txtharga = formatter.getMoneyformat(getIntent().getStringExtra("txtharga").toUpperCase());
                        }catch (Exception er){}
                            DataPPOB map2 = new DataPPOB();
                            map2.judul="KODE PRODUK";
                            map2.desk=getIntent().getStringExtra("txtkodeproduk");
                            data.add(map2);
                            DataPPOB map = new DataPPOB();
                            map.judul="";
                            map.desk=getIntent().getStringExtra("txtdeskripsi");
                            data.add(map);
                            DataPPOB map3 = new DataPPOB();
                            map3.judul="HARGA";
                            map3.desk=txtharga;
                            data.add(map3);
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
            if(!isMyServiceRunning(Services.class)) {
                Intent intent = new Intent(this, Services.class);
                startService(intent);
            }
        }catch (Exception er){}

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
     * Groups digits with US separators; for example 1500000 becomes 1,500,000.
     */
    private String getFormatedAmount(int amount) {
        return NumberFormat.getNumberInstance(Locale.US).format(amount);
    }
    // Walks the "~"-separated pattern and fills data with the values found in keterangan
    // for each bracketed label; returns 0 when a value cannot be located.
    private int parseDetail(String keterangan, String detail_regex_sukses){
        String text = keterangan;
        String text2 = detail_regex_sukses;
        String delimiter = "~";

        int start = 0;
        int end = 0;
        int arrresult = 0;
        boolean hasNext = true;
        String starttxt = "";
        String endlbl = "";
        String lbl = "";
        int ret=1;
        String txtresult="";
        data.clear();
        // Worked example: text NAMA:BUDI/TOTAL:5000/ with pattern NAMA:[NAMA]/~TOTAL:[TOTAL]/
        // gives the row NAMA with BUDI and the row TOTAL with 5000 after money formatting, and
        // returns 1.
        if (text2.length() > 0){
            while (hasNext){
                try {
                    String value = text2;
                    String hasil="";
                    // Each pass takes the segment before the next ~ and keeps the rest in text2;
                    // the last segment, which has no ~, ends the loop.
                    int start_loc = value.indexOf(delimiter);

                    if (start_loc < 0) {
                        start = 0;
                        end = value.length();
                        hasil = value.substring(start, end);
                        hasNext = false;
                    } else {
                        start = 0;
                        end = start_loc;
                        hasil = value.substring(start, end);
                        start_loc = start_loc + 1;
                        text2 = value.substring(start_loc, start_loc + value.length() - start_loc);
                    }

                    // Segments of one character or less are skipped. Only a segment with literal
                    // text before its first [ is treated as a capture; one that starts with [ or
                    // has no [ is matched literally.
                    if (hasil.length() > 1){
                        if (hasil.indexOf("[") > 0){
                            String vresult = text;

                            arrresult = 0;
                            String[] parts = new String[4];

                            // Splits the segment into prefix, bracketed label and trailing end
                            // marker: NAMA:[NAMA]/ yields parts[0] NAMA:, parts[2] [NAMA] and
                            // parts[1] /.
                            while (arrresult < 1) {
                                int i = 0;

                                while (i < 2) {
                                    int len= 0;
                                    int lenx = 0;

                                    len = hasil.length();

                                        lenx = hasil.indexOf("[");

                                        start_loc = hasil.indexOf("]");

                                        // When no bracket pair is left, the remaining text becomes
                                        // the end marker and the split is complete.
                                        if ((lenx < 0) || (start_loc < 0)){
                                            parts[i] = hasil.substring(0, 0 + len);
                                            arrresult = 1;
                                            break;
                                        }else{
                                            parts[i] = hasil.substring(0, 0 + lenx);
                                            value = hasil.substring(lenx, lenx + start_loc + 1 - lenx);

                                            if (i == 0){
                                                parts[2] = value;
                                                start_loc = start_loc + 1;
                                                hasil = hasil.substring(start_loc, start_loc + len - start_loc);
                                            }else{
                                                parts[3] = value;
                                            }
                                        }

                                    i++;
                                }

                                starttxt = parts[0];
                                endlbl = parts[1];
                                lbl = parts[2];

                                String endx = endlbl;

                                // A prefix that does not appear in the text makes the whole
                                // pattern fail with 0.
                                start = vresult.indexOf(starttxt);
                                if (start < 0){
                                    ret = 0;
                                    hasNext = false;
                                    break;
                                }
                                start = start + starttxt.length();
                                end = vresult.length();

                                if (end >= start){
                                    vresult = vresult.substring(start, start + end - start);
                                }

                                // An empty end marker means the value runs to the end of the
                                // remaining text.
                                if ((endx != null) && !endx.isEmpty()){
                                    start_loc = vresult.indexOf(endx);
                                }else{
                                    start_loc = end - start;
                                }

                                if (start_loc < 0){
                                    ret = 0;
                                    hasNext = false;
                                    break;
                                }else{
                                    lbl = lbl.replace("[","").replace("]","");
                                    txtresult = txtresult + lbl.toUpperCase() + vresult.substring(0,start_loc);
                                    txtresult = txtresult + "\r\n";

                                    // extract variable value from keterangan
                                    String getter = vresult.substring(0,start_loc);
                                    // Values shorter than seven characters that are all digits
                                    // after trimming go through getMoneyformat, and the raw text
                                    // is kept if it throws; an empty value also passes this test.
                                    if (getter.length() < 7 && getter.trim().matches("^[0-9]*$")){
                                        try {
                                            getter = formatter.getMoneyformat(getter);
                                        }catch (Exception er){}
                                    }
                                    DataPPOB map2 = new DataPPOB();
                                    map2.judul=lbl.toUpperCase();
                                    map2.desk=getter;
                                    data.add(map2);

                                    // Searching resumes one character past the start of the end
                                    // marker, so later segments only see text after this value;
                                    // with no end marker, text is left unchanged.
                                    if ((endx != null) && !endx.isEmpty()){
                                        text = vresult.substring(start_loc + 1, vresult.length());
                                    }

                                    ret = 1;
                                }
                            }
                        }
                        else{
                            // A literal segment moves the search position past its first
                            // occurrence; when it is absent, nothing changes and parsing
                            // continues.
                            start = text.indexOf(hasil);

                            if (start >= 0){
                                end = text.length();
                                start_loc = start + hasil.length();

                                text = text.substring(start_loc, start_loc + end - start_loc);
                            }
                        }
                    }
                }catch(Exception e){
                    // Any exception, such as an out-of-range substring, fails the whole pattern.
                    ret = 0;
                    break;
                }
            }
        }
        // 0 means a capture was not found or an exception occurred, and rows added before that
        // point remain in data.
        return ret;
    }
    public void addItemsOnSpinnerNominal() {

        RecyclerView r = findViewById(R.id.rv_main);

        adapter = new RecyclerViewAdapterPPOB(this, data);
        r.setAdapter(adapter);
        r.setLayoutManager(new LinearLayoutManager(this));

    }
    /**
     * Title-cases ASCII letters word by word, with words split on spaces: HALO dunia becomes Halo
     * Dunia, and other characters are left unchanged. Because the i == 0 test comes first, ch[i -
     * 1] is never read at index 0.
     */
    private String convert(String str) {

        char[] ch = str.toCharArray();
        for (int i = 0; i < str.length(); i++) {
            // converting first character of a word to Uppercase
            if (i == 0 && ch[i] != ' ' || (ch[i] != ' ' && ch[i - 1] == ' ')) {
                if (ch[i] >= 'a' && ch[i] <= 'z') {
                    ch[i] = (char) (ch[i] - 'a' + 'A');
                }
            }
            // converting remaining characters to Lowercase
            else if (ch[i] >= 'A' && ch[i] <= 'Z') {

                ch[i] = (char) (ch[i] + 'a' - 'A');
            }
        }
        String st = new String(ch);
        return st;
    }
    public void js() {
        new Thread() {
            public void run() {
                timeout = 0;
                // The loop below polls until something replaces -, and the entered PIN is then
                // read through the same getValueDialog.
                pluginHelper.setValueDialog("-");
                pluginHelper.setDelay(1);
                // The PIN dialog is created on the UI thread while this worker thread waits.
                runOnUiThread(() -> {
                    messenger.isLogin();
                    pluginHelper.setInputDialog(Pembayaran.this, "MASUKKAN PIN", "OK", true, false);
                });

                while (pluginHelper.getValueDialog().equals("-")) {
                    pluginHelper.setDelay(1);
                }

                historyDb.open();
                // idpel is a required extra, read only once the PIN has been entered.
                final String idpel=getIntent().getStringExtra("idpel").toString();
                // Example: kode_bayar VCR.[IDPEL].[PIN] with idpel 0812 and counter 3 gives v_code
                // VCR.3.0812, and the code sent is VCR.3.0812 followed by a dot and the PIN, so
                // the PIN never reaches the history entry.
                counter = historyDb.getCounter("."+idpel);
                final String kode_transaksi =String.valueOf(counter)+"."+idpel;
                // These replacements overwrite the field, so after a failed send the placeholders
                // are gone until it is reloaded from the intent.
                kode_bayar=kode_bayar.replace("[IDPEL]", kode_transaksi);
                final String v_code=kode_bayar.replace(".[PIN]","");
                kode_bayar=kode_bayar.replace("[PIN]", pluginHelper.getValueDialog());

                // History is written before sending, so an entry exists even when the send fails;
                // an end user is appended to both the sent code and the logged code.
                if(enduser==null||enduser.isEmpty()){
                    historyDb.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"),v_code+".pin","1");
                }else {
                    kode_bayar=kode_bayar+"."+enduser;
                    historyDb.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"), v_code+".pin."+enduser, "1");
                }
                boolean terkirim = false;
                try {
                    // A failed send is shown and the screens stay open, with the code taken afresh
                    // from the intent for another try.
                    messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), kode_bayar, prefs.getImei(), prefs.getTipe(),prefs.getUsername(),prefs.getPassword(),prefs.getPin(),prefs.getNama(),prefs.getKode());
                    terkirim = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                historyDb.close();
                if (!terkirim) {
                    kode_bayar = getIntent().getStringExtra("kode_bayar");
                    runOnUiThread(() -> {
                        pluginHelper.setDialog(Pembayaran.this, "Gagal mengirim pesan. Silahkan coba lagi");
                        bBeli.setEnabled(true);
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pluginHelper.setToast(getBaseContext(),"Transaksi "+v_code+" sukses dikirim...");
                        prefs.setnodialog(0);
                        prefs.setCommit();
                        // Konfirmasi.vI and Payment.instance are finished where
                        // they were opened.
                        try {
                            Konfirmasi.vI.finish();
                        } catch (Exception e) {
                        }
                    }
                });
                // Runs on the worker thread; a null Payment.instance throws, and that exception,
                // like any other here, is ignored.
                try {
                    Payment.instance.finish();
                } catch (Exception e) {
                }
                finish();

            }
        }.start();
    }
    private void addListenerButton() {

        // The button is disabled before js starts, so repeated taps cannot open a second PIN
        // prompt; only a failed send enables it again.
        bBeli = (Button)findViewById(R.id.b_beli);

        bBeli.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                bBeli.setEnabled(false);

                js();

            }

        });
    }
}
