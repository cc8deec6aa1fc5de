/*
 * Lets the user check a bill or product before paying, using a screen whose patterns and templates
 * come entirely from intent extras. When the "sa" extra is blank it shows a plain form with a
 * check button; otherwise `setHarga` fetches a price list from that URL on a worker thread and
 * fills an operator spinner and a product RecyclerView. The check button runs `js`, which fills
 * the "jenis" command template, sends it through `MyXMPP` and polls for a reply that matches the
 * "~"-separated success or failure patterns; on success it opens `Pembayaran`. The `dones` flag
 * and `cekThread` each keep one fetch or one check running at a time, and the `data` list is
 * shared by the fetch, the list adapter and `matchDetailRegex`. Contact picking and barcode
 * scanning fill the text fields.
 */
package id.com.melvono.javapay.vcr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import data.provider;

import database.tbHistory;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;
import id.com.melvono.javapay.Setting.CaptureActivityPortrait;

import java.util.ArrayList;
import java.util.List;

import library.DataFish;
import library.RecyclerViewAdapter;
import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

public class Konfirmasi extends AppCompatActivity  {

    /**
     * `onActivityResult` routes only this code to the contact branch; every other request code is
     * handed to the barcode parser.
     */
    static final int PICK_CONTACT_REQUEST = 1;  // The request code
    private EditText etNomortujuan, etPelangan,etCari;
    private TextView t_harga, t_tujuan,t_deskripsi,t_kode;
    private Button bBeli;
    private RecyclerView recyclerView;
    private Spinner sNominal,sBank;
    /**
     * r_sukses, r_gagal, kb and drs keep the uppercased extras unchanged, so `js` can restore its
     * working copies from them before each run; kimpet holds the "jenis" command template with its
     * [IDPEL] and [PIN] placeholders.
     */
    private String r_sukses,r_gagal, kb,kimpet,tmp,nomorTujuan,drs;
    private ProgressBar prog;
    private MyXMPP messenger;
    private ImageView bCari,bCari2;
    private CheckBox ccek;
    /**
     * timeout counts polling passes in `js` and ends the wait at 60; counter is the history
     * sequence number put into the command.
     */
    private int timeout = 0,counter;
    private plugin pluginHelper;
    private String regex_sukses,regex_gagal,msg,detail_regex_sukses,kode_bayar,kode_produk,nominal,uril;
    private format formatter;
    private Sharedpref prefs;
    private tbHistory history;
    private JSONArray JARR;
    private Context context;
    /**
     * Spinner position to restore after the operator list is rebuilt: 0 is "SEMUA", and operator x
     * sits at x + 1. It keeps its last value when no operator matches.
     */
    private int sel = 0;
    /**
     * Static handle to the most recently created instance, set in `onCreate`.
     */
    public static Activity vI;
    RecyclerViewAdapter adapter;
    /**
     * 1 means no price fetch is running. `setHarga` sets it to 0, and its finishing paths set it
     * back to 1 on the UI thread, so every write happens on the main thread.
     */
    private int dones =1;
    /**
     * Thread of the current check; `js` returns early while it is alive.
     */
    private Thread cekThread;
    Toolbar toolbar;
    /**
     * Product rows built by the `setHarga` worker and shown by the adapter from
     * `addItemsOnSpinnerNominal()`; `matchDetailRegex` also clears this list.
     */
    List<DataFish> data = new ArrayList<DataFish>();
    private provider provider;

    private static final int RESULT_PICK_CONTACT = 85500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppob);
        this.context = this;

        toolbar = findViewById(R.id.toolbar);
        // `convert` title-cases the "keterangan" extra, so "token PLN" becomes "Token Pln". A
        // missing extra makes `convert` throw a NullPointerException.
        toolbar.setTitle((convert(getIntent().getStringExtra("keterangan"))));
        toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        setSupportActionBar(toolbar);

        prog = findViewById(R.id.progressBar);
        vI = this;
        history = new tbHistory(this);
        messenger = new MyXMPP();
        messenger.isLogin();


        formatter = new format();
        prefs = new Sharedpref(this);
        // Both values are set before the single `setCommit()` call.
        prefs.setActive_time(formatter.getNown());
        prefs.setnodialog(100);
        prefs.setCommit();
        pluginHelper = new plugin();

        sBank =  findViewById(R.id.s_bank);
        etNomortujuan = findViewById(R.id.et_idpel);
        etPelangan = findViewById(R.id.et_hppelanggan);
        // Each of these six extras is dereferenced with `toString()`, so a caller that omits any
        // of them makes this screen throw here. Uppercasing drs also uppercases the JSON keys
        // inside it, which is why `js` reads "DETAIL_REGEX".
        kimpet =  getIntent().getStringExtra("jenis").toString();
        r_sukses =  getIntent().getStringExtra("regex_sukses").toString().toUpperCase();
        r_gagal =  getIntent().getStringExtra("regex_gagal").toString().toUpperCase();
        kb =  getIntent().getStringExtra("kode_bayar").toString().toUpperCase();
        drs =  getIntent().getStringExtra("detail_regex_sukses").toString().toUpperCase();
        String ss = getIntent().getStringExtra("sa").toString();

        bBeli =findViewById(R.id.b_cek);
        ccek =  findViewById(R.id.cb_setuju);
        // A blank "sa" value selects manual mode: list, spinner and checkbox are hidden and only
        // the check button acts.
        if(ss.trim().length()<=0){
            ccek.setVisibility(View.INVISIBLE);
            prog.setVisibility(View.INVISIBLE);
            sBank.setVisibility(View.INVISIBLE);
            recyclerView =  findViewById(R.id.rv_main);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setVisibility(View.INVISIBLE);
            bBeli.setVisibility(View.VISIBLE);

        }else{
            uril = ss;
            // The spinner is seeded with "SEMUA" because the fetch calls
            // `getSelectedItem().toString()`, which would throw on an empty spinner.
            addItemsOnSpinnerNominal(new String[]{"SEMUA"});
            prog.setVisibility(View.VISIBLE);
            sBank.setVisibility(View.VISIBLE);
            recyclerView =  findViewById(R.id.rv_main);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setVisibility(View.VISIBLE);
            bBeli.setVisibility(View.INVISIBLE);
            ccek.setVisibility(View.VISIBLE);
            // Mode 0 only rebuilds the operator spinner. The listener is attached afterwards, and
            // any selection event that arrives while this fetch runs is dropped by the `dones`
            // guard.
            setHarga(etNomortujuan.getText().toString(),0);
            addListenerSpiner();
        }

        // `js` overwrites regex_sukses while substituting [IDPEL], so these working copies are
        // reset from the originals at the start of each check.
        regex_sukses = r_sukses;
        regex_gagal = r_gagal;
        detail_regex_sukses = drs;
        kode_bayar = kb;

        addListenerButton();
    }

    /**
     * Compares class names against every running service the system reports. On newer Android
     * versions this list holds only the app's own services, which is enough for this check.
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

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception from the lookup or the start is swallowed, so resuming the screen never
        // fails because of the service.
        try {
            boolean run = isMyServiceRunning(Services.class);
            if (!run) {
                startService(new Intent(this,Services.class));
            }
        } catch (Exception e) { }
    }


    /**
     * Setting a new adapter resets the spinner's selection, so `setHarga` calls
     * `setSelection(sel)` after using this overload.
     */
    private void addItemsOnSpinnerNominal(String[] strings) {
        sBank =  findViewById(R.id.s_bank);
        ArrayAdapter<String> bank = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,strings);
        bank.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sBank.setAdapter(bank);
    }

    /**
     * Builds a new adapter each time over the shared `data` list, passing the id field, the
     * checkbox and the customer field so rows can act on them.
     */
    public  void addItemsOnSpinnerNominal() {
        RecyclerView recyclerView =  findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdapter(this, data, etNomortujuan,ccek,etPelangan);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

    }

    private String convert(String s){
        char[] chars = s.toCharArray();
        for (int i = 0; i < s.length(); i++) {
            // `&&` binds tighter than `||`: a letter is capitalised if it is the first character
            // and not a space, or if it is not a space and follows one. `chars[i - 1]` is read
            // only when i > 0, because at i == 0 one of the earlier tests already decides the
            // result.
            if(i == 0 && chars[i] != ' ' || chars[i] != ' ' && chars[i - 1] == ' '){
                if( chars[i] >= 'a' && chars[i] <= 'z'){
                    chars[i] = (char)(chars[i] - 'a' + 'A');
                }
            }
            else if(chars[i] >= 'A' && chars[i] <= 'Z'){
                chars[i] = (char)(chars[i] + 'a' - 'A');
            }
        }
        return new String(chars);
    }


    private void addListenerSpiner() {

        sBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void
            onItemSelected(AdapterView<?> parent, View view,
                           int pos, long id) {
                // The list is emptied before the refetch. If another fetch is still running,
                // `setHarga` returns at once and the list stays empty until a mode-1 fetch sets a
                // new adapter.
                recyclerView.setAdapter(null);
                setHarga(etNomortujuan.getText().toString(),1);
            }

            public void
            onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Mode 0 rebuilds the operator spinner from the reply, and mode 1 shows the product rows. The
     * idpel argument is not read.
     */
    private void setHarga(final String idpel,final int mode) {
        if(dones == 1) {
            dones = 0;
            new Thread() {
                public void run() {
                    // The spinner is read from the worker thread; only visibility changes are
                    // posted to the UI thread.
                    runOnUiThread(() -> prog.setVisibility(View.VISIBLE));
                    tmp = sBank.getSelectedItem().toString();
                    // "sa" must already hold a query string, since parameters are appended with
                    // "&": selecting "SEMUA" adds "&kode=<user code>&n=&opr=SEMUA". Only spaces
                    // are encoded, as %20; all other characters are sent unchanged.
                    String curl = uril + "&kode=" + prefs.getKode() + "&n=&opr=" + tmp;

                    curl = curl.replace(" ", "%20");
                    String resw = pluginHelper.getURL(curl);
                    // A reply of exactly "xxx" takes the failure path. The loop leaves only when
                    // `getValueDialog()` returns "1" or throws; otherwise it keeps polling with
                    // `dones` still 0, and that blocks later fetches.
                    if (resw.equals("xxx")) {
                        for (; ; ) {
                            pluginHelper.setDelay(1);
                            try {
                                if (pluginHelper.getValueDialog().equals("1")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            etNomortujuan.setText("");
                                            recyclerView.setVisibility(View.INVISIBLE);
                                            prog.setVisibility(View.INVISIBLE);
                                            pluginHelper.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");
                                            dones = 1;
                                        }
                                    });
                                    return;
                                }
                            }catch (final Exception e){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        etNomortujuan.setText("");
                                        recyclerView.setVisibility(View.INVISIBLE);
                                        prog.setVisibility(View.INVISIBLE);
                                        pluginHelper.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER");
                                        dones = 1;

                                    }
                                });
                                return;
                            }

                        }
                    }else{
                        final String value = resw;
                        try {

                            // "hrg" and "operator" are read as strings and parsed a second time as
                            // JSON arrays. If a key is missing from the reply or from any item, a
                            // JSONException is thrown and the failure dialog is shown.
                            JSONObject jsondata = new JSONObject(value);
                            final String jsonArray = jsondata.getString("hrg");
                            final String operator = jsondata.getString("operator");
                            final JSONArray JRA = new JSONArray(jsonArray);
                            // The list is rebuilt from scratch on every fetch.
                            data.clear();
                            for (int x = 0; x < JRA.length(); x++) {
                                JSONObject jon = JRA.getJSONObject(x);
                                DataFish df = new DataFish();
                                df.kode_produk = jon.getString("kode");
                                // The price is only prefixed, not formatted: "harga_jual":"20500"
                                // becomes "Rp. 20500".
                                df.harga = "Rp. " + jon.getString("harga_jual");
                                df.deskripsi = jon.getString("nama");
                                df.lokasi = jon.getString("lokasi");
                                df.jenis = "token";
                                df.ss = jon.getString("status");
                                df.ccek = getIntent().getStringExtra("jenis");
                                df.regex_sukses = r_sukses;
                                df.regex_gagal = r_gagal;
                                df.detail_regex = detail_regex_sukses;
                                df.nama_operator = jon.getString("nama_operator");
                                df.kb = kb;
                                df.lihat = "0";
                                data.add(df);
                            }
                            // Kept in a field so the UI runnable below can read it.
                            JARR = new JSONArray(operator);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // In mode 0 the parsed products are dropped again, so the
                                    // first load fills only the spinner. Product rows appear only
                                    // after a mode-1 fetch, which the spinner listener requests.
                                    if(mode ==0) {
                                        String[] array;
                                        data.clear();
                                        List<String> list = new ArrayList<String>();
                                        list.add("SEMUA");
                                        for (int x = 0; x < JARR.length(); x++) {
                                            JSONObject operatorObject = null;
                                            try {
                                                operatorObject = JARR.getJSONObject(x);
                                                String ops = operatorObject.getString("nama");
                                                // tmp is the item that was selected when the fetch
                                                // started. `contains` is used, so the last operator
                                                // whose name occurs in tmp wins. With operators [A,
                                                // B] and tmp "B", sel becomes 2.
                                                if (tmp.contains(ops)) {
                                                    sel = x + 1;
                                                }
                                                String xx = operatorObject.getString("nama");
                                                list.add(xx);
                                            } catch (JSONException e) {
                                                e.printStackTrace();

                                            }
                                        }
                                        array = list.toArray(new String[list.size()]);
                                        addItemsOnSpinnerNominal(array);
                                    }else{
                                        addItemsOnSpinnerNominal();
                                    }

                                    prog.setVisibility(View.INVISIBLE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    // The selection is applied after the new adapter is set, so it
                                    // indexes the rebuilt list.
                                    if (mode == 0) {

                                        sBank.setSelection(sel);
                                    }
                                    dones = 1;
                                }
                            });



                        } catch (JSONException t) {
                            // A malformed reply clears the id field, hides the list and releases
                            // the guard so the user can try again.
                            runOnUiThread(() -> {
                                etNomortujuan.setText("");
                                recyclerView.setVisibility(View.INVISIBLE);
                                prog.setVisibility(View.INVISIBLE);

                                pluginHelper.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");
                                dones = 1;
                            });
                        }

                    }
                }
            }.start();
        }
    }

   // Walks the "~"-separated detail pattern through the message; returns 1 while every bracketed field is found
   private int matchDetailRegex(String msg, String detail_regex){
       // Any value above 1 keeps the outer loop going; it is set to 0 once the last segment (the
       // one without "~") is taken.
       int count = 2;
       // This clears the shared product list that the RecyclerView adapter displays.
       data.clear();
       int hasil = 1;
       if(detail_regex.length()>0){
           String detail_sukses = detail_regex, detail, keterangan = "";
           String msgSukses = msg;
           try {
               while (count > 1) {
                   int cut = detail_sukses.indexOf("~");
                   if(cut<0){
                       detail = detail_sukses.substring(0,detail_sukses.length());
                       count = 0;
                   }else {
                       detail = detail_sukses.substring(0,cut);
                       detail_sukses = detail_sukses.substring(cut + 1, detail_sukses.length());
                   }

                   // Segments of zero or one character are skipped. A trailing "~" therefore
                   // yields an empty final segment, and the loop simply ends.
                   if(detail.length()<=1){
                       continue;
                   }
                   // A segment with no "[", or one that starts with "[", is a literal anchor. If
                   // it is found, the remaining message is cut to just after it; if it is missing,
                   // nothing happens.
                   if(detail.indexOf("[")<=0){
                       int cari = msgSukses.indexOf(detail);
                       if(cari>=0)
                           msgSukses = msgSukses.substring(cari+detail.length(),msgSukses.length());
                       continue;
                   }

                   // detailReg: [0] text before the field, [1] text after it, [2] field label, [3] next label
                   String[] detailReg = new String[4];
                   // pengguna is consumed field by field. Later fields in the same segment search
                   // only the text after the previous prefix.
                   String pengguna = msgSukses;
                   boolean last = false;
                   while (!last) {
                       // If a second bracket follows, detailReg[1] is the text between the two
                       // fields. `detail` is not cut on the i == 1 pass, so the next inner pass
                       // starts with that text as its prefix and takes the second field.
                       for (int i = 0; i < 2; i++) {
                           int open = detail.indexOf("[");
                           int close = detail.indexOf("]");
                           if (open < 0 || close < 0) {
                               detailReg[i] = detail.substring(0, detail.length());
                               last = true;
                               break;
                           }
                           detailReg[i] = detail.substring(0, open);
                           String bracket = detail.substring(open, close + 1);
                           if (i == 0) {
                               detailReg[2] = bracket;
                               detail = detail.substring(close + 1, detail.length());
                           } else {
                               detailReg[3] = bracket;
                           }
                       }
                       String unitPengguna = detailReg[0];
                       String unit_harga = detailReg[1];
                       String label = detailReg[2];
                       // Worked example: segment "NAMA:[NAMA]/" gives prefix "NAMA:", suffix "/"
                       // and label "[NAMA]". For the message "NAMA:BUDI/TARIF:R1", pos is 0, start
                       // is 5, pengguna becomes "BUDI/TARIF:R1", end is 4 and the value is "BUDI".
                       int pos = pengguna.indexOf(unitPengguna);
                       if (pos < 0) {
                           return 0;
                       }
                       int start = pos + unitPengguna.length();
                       int length = pengguna.length();
                       if (length >= start) {
                           pengguna = pengguna.substring(start, length);
                       }
                       int end;
                       // With no suffix, end equals the length of the shortened pengguna, so the
                       // field runs to the end of the message.
                       if (unit_harga != null && !unit_harga.isEmpty()) {
                           end = pengguna.indexOf(unit_harga);
                       } else {
                           end = length - start;
                       }
                       // A missing suffix fails the field, and with it the whole pattern.
                       if (end < 0) {
                           return 0;
                       }
                       keterangan = keterangan + label.replace("[", "").replace("]", "").toUpperCase()
                               + pengguna.substring(0, end) + "\r\n";
                       String nilai = pengguna.substring(0, end);
                       if (nilai.trim().matches("^[0-9]*$")) {
                           try {
                               formatter.getMoneyformat(nilai);
                           } catch (Exception e) { }
                       }
                       // Only the first character of the suffix is skipped. In the example, the
                       // remaining message becomes "TARIF:R1".
                       if (unit_harga != null && !unit_harga.isEmpty()) {
                           msgSukses = pengguna.substring(end + 1, pengguna.length());
                       }
                       hasil = 1;
                   }
               }
           } catch (Exception e) {
              // Any exception, such as a substring index out of range, counts as a failed match.
              return 0;
           }
       }else{
           return 1;
       }

        return hasil;
   }

    /**
     * A tap while a check is still polling is ignored.
     */
    public void js() {
        if (cekThread != null && cekThread.isAlive()) {
            return;
        }

         cekThread = new Thread() {
            public void run() {
                timeout = 0;
                // Starts from the "jenis" template each time, because the placeholders below are
                // replaced in kode_produk.
                kode_produk = kimpet;
                pluginHelper.setDelay(1);

                // The field is read from the worker thread.
                etNomortujuan =  findViewById(R.id.et_idpel);
                String idpel = etNomortujuan.getText().toString();
                // The id must be at least 8 characters long, so "1234567" is rejected.
                if(idpel.length()>7) {

                     regex_sukses = r_sukses;
                     regex_gagal = r_gagal;
                     detail_regex_sukses = drs;
                     kode_bayar = kb;
                     history.open();
                    // With counter 3 and id "12345678", put is "3.12345678". A template
                    // "CEK.[IDPEL].[PIN]" then becomes "CEK.3.12345678.[PIN]". History stores
                    // "CEK.3.12345678.pin" with ".[PIN]" removed, and only the sent text gets the
                    // real PIN.
                    counter= history.getCounter(".".concat(etNomortujuan.getText().toString()));
                    String put =String.valueOf(counter).concat(".").concat(etNomortujuan.getText().toString());
                    kode_produk = kode_produk.replace("[IDPEL]",put);
                    String pin =kode_produk.replace(".[PIN]","");
                    history.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"),pin.concat(".pin"),"1");
                    kode_produk = kode_produk.replace("[PIN]",prefs.getPin());
                    MyXMPP.setReceivedFrom("-");
                    boolean terkirim = false;
                    try {
                        messenger.sendMessanges(prefs.getToken(),prefs.getCenter(),kode_produk,prefs.getImei(),prefs.getTipe(),prefs.getUsername(),prefs.getPassword(),prefs.getPin(),prefs.getNama(),prefs.getKode());
                        terkirim = true;

                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // History is closed after the send attempt, whether or not the send succeeded.
                    history.close();
                    // If the send fails, the user sees a dialog and no polling starts.
                    if (!terkirim) {
                        runOnUiThread(() -> pluginHelper.setDialog(Konfirmasi.this, " GAGAL TERHUBUNG DENGAN SERVER"));
                        return;
                    }
                    runOnUiThread(() -> pluginHelper.setProgresdialog(Konfirmasi.this,"","Mohon tunggu"));
                    // The sender is reset to "-" once before sending. Each pass waits one delay
                    // step and then checks the latest reply.
                    for (; ; ) {
                        // There are 60 passes at most, each one `setDelay(1)` step; a reply that
                        // matches neither pattern does not stop the loop.
                        timeout = timeout + 1;
                        prefs.setnodialog(100);

                        pluginHelper.setDelay(1);
                        if (MyXMPP.getReceivedFrom() != null) {
                            // A reply counts only when the configured center string contains its
                            // sender.
                            if ((prefs.getCenter()).contains(MyXMPP.getReceivedFrom())) {
                                msg = MyXMPP.getReceivedMsg();

                                // Substituting [IDPEL] changes the field itself, which is why `js`
                                // restores it from r_sukses before each run.
                                regex_sukses = regex_sukses.replace("[IDPEL]", etNomortujuan.getText());

                                String[] sukses = regex_sukses.split("~");
                                String[] gagal = regex_gagal.split("~");

                                String tmp_msg = msg;
                                int benar = 0;
                                // Parts must appear in order. After each match, the text is cut
                                // one character past the part. For "SUKSES~NAMA" and "CEK SUKSES
                                // NAMA:BUDI", "SUKSES" is found at 4, so the cut at 11 leaves
                                // "NAMA:BUDI". "NAMA" is found there too, and benar reaches 2.
                                for (String aSukses : sukses) {
                                    if (tmp_msg.toUpperCase().contains(aSukses.toUpperCase())) {
                                        tmp_msg = tmp_msg.substring(Math.min(tmp_msg.toUpperCase().indexOf(aSukses.toUpperCase()) + aSukses.length() + 1, tmp_msg.length()));
                                        benar = benar + 1;
                                    } else {
                                        break;
                                    }

                                }


                                if (benar == sukses.length) {
                                    pluginHelper.stopProgresdialog();

                                    // detail_regex_sukses is parsed as a JSON array of objects.
                                    // The reply passes if any entry's DETAIL_REGEX matches, and
                                    // ceks starts true, so an empty array passes as well. A
                                    // JSONException only prints a stack trace and opens nothing.
                                    runOnUiThread(() -> {
                                        try {
                                            String strJson= detail_regex_sukses;
                                            JSONArray json = new JSONArray(strJson);
                                            boolean ceks = true;
                                            for (int i = 0; i < json.length(); i++) {
                                                JSONObject jsonObject = json.getJSONObject(i);
                                                String detail = jsonObject.getString("DETAIL_REGEX");
                                                // This runs on the UI thread and clears the shared
                                                // product list as a side effect.
                                                int hasil =  matchDetailRegex(msg.toUpperCase(),detail);
                                                if(hasil>0){
                                                    ceks = true;
                                                    break;
                                                }else{
                                                    ceks = false;
                                                }

                                            }

                                            if(ceks) {
                                                Intent in = new Intent(Konfirmasi.this, Pembayaran.class);
                                                in.putExtra("idpel", etNomortujuan.getText().toString());
                                                in.putExtra("keterangan", msg);
                                                in.putExtra("kode_bayar", kode_bayar);
                                                in.putExtra("detail_regex_sukses", detail_regex_sukses);
                                                in.putExtra("enduser", etPelangan.getText().toString());
                                                startActivity(in);
                                            }else{

                                                Konfirmasi.this.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                                        alertDialogBuilder.setTitle("Javapay");
                                                        alertDialogBuilder.setMessage( "Gagal Load Data, Silahkan Hub CS");
                                                        alertDialogBuilder.setPositiveButton("OK",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                                    }
                                                                });
                                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                                        alertDialog.show();
                                                    }
                                                });

                                            }
                                            } catch(JSONException e){
                                                e.printStackTrace();

                                            }

                                    });
                                    // Polling stops after a success match, whether or not the
                                    // detail check passed.
                                    break;
                                } else {
                                    // The failure pattern uses the same ordered matching. The
                                    // reply also counts as a failure if the text left after the
                                    // last matched part contains "SDH PERNAH".
                                    regex_gagal = regex_gagal.replace("[IDPEL]", etNomortujuan.getText().toString());
                                    tmp_msg = msg;
                                    benar = 0;
                                    for (String aGagal : gagal) {
                                        if (tmp_msg.toUpperCase().contains(aGagal.toUpperCase())) {
                                            tmp_msg = tmp_msg.substring(Math.min(tmp_msg.toUpperCase().indexOf(aGagal.toUpperCase()) + aGagal.length() + 1, tmp_msg.length()));
                                            benar = benar + 1;
                                        } else {
                                            break;
                                        }

                                    }
                                    if (benar == gagal.length || tmp_msg.toUpperCase().contains("SDH PERNAH")) {
                                        pluginHelper.stopProgresdialog();
                                        // The server's message is shown in lowercase.
                                        runOnUiThread(() -> pluginHelper.setDialog(Konfirmasi.this,msg.toLowerCase()));
                                        break;
                                    }

                                }
                            }
                        }
                        // The timeout check runs after the reply check in the same pass, so a
                        // reply that matches on pass 60 is still handled first.
                        if (timeout >= 60) {
                            pluginHelper.stopProgresdialog();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pluginHelper.setDialog(Konfirmasi.this,
                                            "TIMEOUT, Tidak ada respon dari server. Silahkan cek histori transaksi anda");
                                }
                            });
                            timeout = 0;
                            break;
                        }
                    }
                }else{
                    // Runs when the id is 7 characters or fewer; nothing is sent or recorded.
                    runOnUiThread(() -> pluginHelper.setDialog(Konfirmasi.this,"ID PEL TIDAK VALID"));
                }
            }
        };
        cekThread.start();
    }

    /**
     * etCari must already point at a field; only the two search buttons set it before calling
     * this.
     */
    public void pickContact(View v) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
                    Uri.parse("content://contacts")); // Show user only contacts w/ phone numbers
            pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
        } else {

            // Without the permission, this only asks for it. The picker is not started now; the
            // user has to tap again after granting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // ZXing's `parseActivityResult` returns null for request codes it did not start, so other
        // results fall through here without effect.
        if (requestCode != PICK_CONTACT_REQUEST) {  // Barcode scan result
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                if (result.getContents() != null) {
                    etNomortujuan.setText(result.getContents());
                }
            }
        } else if (resultCode == RESULT_OK) {
            Uri contactUri = intent.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

            // A query that finds no row would fail on `moveToFirst`/`getString`; the cursor is
            // closed right after reading the number.
            @SuppressLint("Recycle")
            Cursor cursor = getContentResolver()
                    .query(contactUri, projection, null, null, null);
            cursor.moveToFirst();

            int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number = cursor.getString(column);
            cursor.close();
            // The number is normalised in this order: spaces, "+62" to "0", dashes, then
            // parentheses. "+62 812-3456-789" becomes "08123456789". The final `setText` writes
            // the result whether or not any step changed it.
            if(number.contains(" ")) {
                number =number.replace(" ","");
                etCari.setText(number);
            }
            if(number.contains("+62")){
                number =number.replace("+62","0");
                etCari.setText(number);
            }

            if(number.contains("-")){
                number =number.replace("-","");
                etCari.setText(number);
            }
            if(number.contains("(") || number.contains(")")){
                number = number.replace("(","").replace(")","");
                etCari.setText(number);
            }
            etCari.setText(number);
        }
    }



    private void addListenerButton(){
        bCari =  findViewById(R.id.b_cari);
        // Each search button chooses which field the picked number goes to before opening the
        // picker.
        bCari.setOnClickListener(v->{
            etCari = etNomortujuan;
            pickContact(v);
        });

        bCari2 = findViewById(R.id.b_cari2);
        bCari2.setOnClickListener(v->{
            etCari = etPelangan;
            pickContact(v);
        });

        bBeli =  findViewById(R.id.b_cek);
        bBeli.setOnClickListener(view->js());

        final ImageView scan = findViewById(R.id.b_barcode);
        scan.setOnClickListener( v-> scankamera());
    }

    public void scankamera(){

        if (ContextCompat.checkSelfPermission(Konfirmasi.this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            // Camera 0, locked portrait capture and a beep. The result returns through
            // `onActivityResult` under ZXing's own request code and fills the id field.
            IntentIntegrator intentIntegrator = new IntentIntegrator(Konfirmasi.this);
            intentIntegrator.setPrompt("Scan a barcode");
            intentIntegrator.setCameraId(0);
            intentIntegrator.setOrientationLocked(true);
            intentIntegrator.setBeepEnabled(true);
            intentIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
            intentIntegrator.initiateScan();


        }else{

            // Without the camera permission, this only asks for it with code 2109; the scan starts
            // on a later tap once the permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 2109);
            }

        }
    }
}
