/*
 * An Android screen for a purchase that is paid by denomination. The user types or picks a
 * destination number and an amount, and the screen sends a product command over MyXMPP, then waits
 * for the server's reply. onCreate reads the product settings from intent extras: the command
 * template, success and failure patterns, detail templates, fee and the denom limits. It also
 * starts an HTTP fetch of recent transactions that fills the autocomplete and a RecyclerView.
 * Pressing the buy button runs js on a background thread, which checks the input, records history,
 * sends the command, and then polls for a reply until the reply matches the success patterns, the
 * failure patterns or a timeout. On success, parseResponseTemplate pulls fee and price values out
 * of the reply, and js opens Pembayaran. The background thread and the UI thread share fields such
 * as msg, fee, pot_saldo, denom, the regex copies and gagalKirim.
 */
package id.com.melvono.javapay.denom;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import data.provider;
import data.server;

import database.tbHistory;

import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

import java.util.ArrayList;
import java.util.List;

import library.DataFish;
import library.DataFish2;
import library.InputFilterMinMax;
import library.MyXMPP;
import library.RecyclerViewAdapter;
import library.RecyclerViewAdaptermenulast;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Activity whose fields are filled once in onCreate from intent extras. js and its UI-thread
 * callbacks then read and overwrite those fields during each purchase attempt.
 */
public class Konfirmasi extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult in pickContact and matched in
     * onActivityResult.
     */
    static final int PICK_CONTACT_REQUEST = 1;
    private static final int RESULT_PICK_CONTACT = 85500;
    /**
     * Static handle to the live instance, set in onCreate. js uses it to finish this screen after
     * a wrong-PIN reply.
     */
    public static Activity vI;
    private JSONArray JARR;
    private ProgressBar prog;
    private CheckBox ccek;
    RecyclerViewAdaptermenulast adapter2;
    RecyclerViewAdapter adapter;
    private plugin plugin;
    private Spinner sNominal, sBank;
    private EditText etPelangan, etDenom;
    private AutoCompleteTextView etNomortujuan;
    private String nominal;
    private String nomorTujuan;
    private Button bBeli;
    private format formatter;
    private MyXMPP messenger;
    /**
     * Count of polling ticks in js. It is set to 0 when js starts and again on several exits; it
     * is compared against 9-10, 30 and 60.
     */
    private int timeout = 0;
    /**
     * Volatile because it is written inside a runOnUiThread block and read by the polling loop on
     * the background thread.
     */
    private volatile boolean gagalKirim;
    private int selection = 0;
    /**
     * Working copies of the patterns. js resets them from r_sukses, r_gagal, detailRegexSukses and
     * kodeBayar on every attempt, because the polling loop rewrites regex_sukses and regex_gagal
     * in place.
     */
    private String msg, kode_produk, kode_bayar, pot_saldo, regex_sukses, detail_regex_sukses, nama_produk, denom, fee, max_denom, min_denom;
    private ImageView bCari;
    private EditText etCari;
    private tbHistory history;
    private int counter;
    private Context context;
    private ArrayList alRecFrom;
    private Sharedpref sharedPref;
    private String tmp;
    private String detailRegexSukses;
    private String kodeBayar;
    private String tujuanMinLength;
    private String r_sukses, r_gagal;
    private String uril;
    private provider provider;
    private String kimpet, kode;
    Toolbar toolbar;
    private TextView infoView, t_kode, t_harga, t_tujuan, t_deskripsi;
    private String regex_gagal;
    /**
     * Cleared at the start of every parseResponseTemplate call; handed to RecyclerViewAdapter in
     * addItemsOnSpinnerNominal().
     */
    List<DataFish> data_2 = new ArrayList<DataFish>();
    /**
     * Holds at most five recent transactions, refilled by last_trx and shown through
     * RecyclerViewAdaptermenulast.
     */
    List<DataFish2> data2 = new ArrayList<DataFish2>();
    private RecyclerView recyclerView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_denom);
        context=this;
        TextView judul = findViewById(R.id.page_title);
        // Every extra read below with toUpperCase or trim must be present, because a missing one
        // makes the call throw a NullPointerException and onCreate stops.
        String dapetin = getIntent().getStringExtra("keterangan");

        judul.setText(dapetin.toUpperCase());
        ImageView back = (ImageView) findViewById(R.id.btn_back);
        back.setOnClickListener(view -> finish());
        vI = this;
        history = new tbHistory(this);
        messenger = new MyXMPP();
        formatter = new format();
        sharedPref = new Sharedpref(Konfirmasi.this);
        // Stores the current time as the active time and sets the no-dialog value to 100 before
        // committing, the same value js writes again on every polling tick.
        sharedPref.setActive_time(formatter.getNown());
        sharedPref.setnodialog(100);
        sharedPref.setCommit();
        plugin = new plugin();
        sBank = (Spinner) findViewById(R.id.s_bank);
        etNomortujuan = (AutoCompleteTextView) findViewById(R.id.et_idpel);
        etPelangan = (EditText) findViewById(R.id.et_hppelanggan);
        // etDenom and etPelangan are bound to the same view, et_hppelanggan. The denom watcher and
        // the RecyclerViewAdapter therefore work on one input field.
        etDenom = (EditText) findViewById(R.id.et_hppelanggan);
        infoView = (TextView) findViewById(R.id.tv_ket);
        // kimpet is the command template. js copies it into kode_produk and replaces its [IDPEL],
        // [QTY] and [PIN] placeholders.
        kimpet = getIntent().getStringExtra("jenis");
        // Minimum destination length as text. js requires the destination to be strictly longer
        // than it and uses 7 when the value is missing, zero or not a number.
        tujuanMinLength = getIntent().getStringExtra("rto");
        r_sukses = getIntent().getStringExtra("regex_sukses").toUpperCase();
        r_gagal = getIntent().getStringExtra("regex_gagal").toUpperCase();
        kodeBayar = getIntent().getStringExtra("kode_bayar").toUpperCase();
        detailRegexSukses = getIntent().getStringExtra("detail_regex_sukses").toUpperCase();
        kode = getIntent().getStringExtra("kode_produk").toUpperCase();
        nama_produk = getIntent().getStringExtra("nama_produk").toUpperCase();
        min_denom = getIntent().getStringExtra("min_denom").toUpperCase();
        max_denom = getIntent().getStringExtra("max_denom").toUpperCase();
        ((TextView) findViewById(R.id.tv_idpel)).setText(getIntent().getStringExtra("label"));
        ((TextView) findViewById(R.id.tv_ket2)).setText("Proses Pengecekan +/- " + getIntent().getStringExtra("timeout") + " Detik");
        fee = getIntent().getStringExtra("fee").toUpperCase();
        String dt1=getIntent().getStringExtra("sa");
        bBeli = (Button) findViewById(R.id.b_cek);
        // Only a non-blank "sa" extra is stored in uril and passed to the array variant of
        // addItemsOnSpinnerNominal.
        if (dt1.trim().length()>0){
            uril=dt1;
            String baru[]={"SEMUA"};
            addItemsOnSpinnerNominal(baru);
        }
        bBeli.setVisibility(View.VISIBLE);
        // The button starts disabled; the two afterTextChanged watchers in addListenerButton turn
        // it on once both fields are long enough.
        bBeli.setEnabled(false);
        regex_sukses = r_sukses;
        regex_gagal = r_gagal;
        detail_regex_sukses = detailRegexSukses;
        kode_bayar = kodeBayar;
        // Must run after etNomortujuan and etDenom are bound, because it attaches watchers to
        // both.
        addListenerButton();
        // min_denom and max_denom must parse as ints, or onCreate throws NumberFormatException.
        // formatRupiah turns the formatter's commas into dots for display.
        infoView.setText("Input denom kelipatan " + formatRupiah(1000) + ", antara " + formatRupiah(Integer.parseInt(min_denom)) + " s/d " + formatRupiah(Integer.parseInt(max_denom)));
        ((EditText) findViewById(R.id.et_hppelanggan)).setFilters(new InputFilter[]{new InputFilterMinMax("1", max_denom)});
        ((TextView) findViewById(R.id.page_title)).setSelected(true);
        // The empty id selects the query by product code.
        last_trx(kode,"");
        addListenerEdittext();
    }
    /**
     * Fetches recent transactions on a worker thread. It queries by product when id is empty and
     * by transaction id otherwise. It reads the "last_trx" field, which holds a JSON array encoded
     * as a string, and fills data2 and the autocomplete list. The views are updated through
     * runOnUiThread; a JSONException skips the UI update.
     */
    private void last_trx(final String kodeproduk,final String id) {
        Thread thread=new Thread(){
            @Override
            public void run() {
                String params;
                // This compares references. The literal "" passed from onCreate is the same
                // interned object, so that call takes the product branch.
                if(id=="") {
                    params = ("https://api.example/android/get_last_trx/?id=&produk=" + kodeproduk + "&kode=" + sharedPref.getKode() + "&imei=" + plugin.getImei(Konfirmasi.this).replace("-", "") + "&opr=SEMUA");
                }
                else{
                    params = ("https://api.example/android/get_last_trx/?id=" + id + "&produk=&kode=" + sharedPref.getKode() + "&imei=" + plugin.getImei(Konfirmasi.this).replace("-", "") + "&opr=SEMUA");
                }
                // Only spaces are escaped; every other character in the product code or id goes
                // into the URL as is.
                params=params.replace(" ","%20");
                String sRet=plugin.getURL(params);
                try{
                    JSONObject object=new JSONObject(sRet);
                    String last_trx=object.getString("last_trx");
                    JSONArray arr=new JSONArray(last_trx);
                    JSONObject jso;
                    final List<String> lst1=new ArrayList<>();
                    data2.clear();
                    for (int i=0;i<arr.length();i++){
                        jso=arr.getJSONObject(i);
                        // Indexes 0 through 4 give the five newest rows for the recent list, while
                        // the autocomplete below gets every entry.
                        if(i<=4) {
                            DataFish2 data = new DataFish2();
                            data.deskripsi = jso.getString("tujuan");
                            data.nama_operator = jso.getString("nama");
                            data.tgl = jso.getString("tgl_entri");
                            data.sn = "SN : "+jso.getString("sn");
                            data2.add(data);
                        }

                        // Duplicate destinations are kept, so the dropdown can show the same
                        // number more than once.
                        lst1.add(jso.getString("tujuan"));
                    }
                    // The adapters are attached on the main thread because this callback runs on
                    // the worker thread.
                    runOnUiThread(() -> {
                        String[] aray1=(String[]) lst1.toArray(new String[lst1.size()]);
                        addItemsOnautocomplite(aray1);
                        addItemsOnSpinnerlast();
                    });
                } catch (JSONException e) {
                }
            }
        };
        thread.start();
    }
    /**
     * Builds a new adapter over data2 on each call and gives it etNomortujuan, so the list adapter
     * has access to the destination field.
     */
    public void addItemsOnSpinnerlast(){
        RecyclerView recyclerView=findViewById(R.id.rv_main2);
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter2 =new RecyclerViewAdaptermenulast(this,data2,etNomortujuan);
        recyclerView.setAdapter(adapter2);
    }
    /**
     * Attaches the recent destinations as the dropdown source for the destination field.
     */
    private void addItemsOnautocomplite(String[] arr){
        ArrayAdapter<String> adapter2=new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,arr);
        etNomortujuan.setAdapter(adapter2);
    }
    @Override
    protected void onResume() {
        // Starts Services whenever this screen returns to the front and the service is not found
        // among running services; any exception from the check or the start is ignored.
        super.onResume();
        try {
            if (!isMyServiceRunning(Services.class)) {
                startService(new Intent(Konfirmasi.this, Services.class));
            }
        }catch(Exception ex){

        }
    }
    /**
     * Matches by fully qualified class name against each entry that getRunningServices reports,
     * with no cap on the number of entries.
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

    private void addItemsOnSpinnerNominal(String[] aNominal) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, aNominal);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


    }
    /**
     * Binds data_2, which is filled through parseResponseTemplate, to rv_main together with the
     * destination, checkbox and customer-number fields.
     */
    public void addItemsOnSpinnerNominal() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        adapter =new RecyclerViewAdapter(this,data_2,etNomortujuan,ccek,etPelangan);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutmanager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutmanager);

    }

    // Walks the "~"-separated template over the response and reads the values named in
    // [brackets]; returns 1 when the fields were found, 0 otherwise.
    private int parseResponseTemplate(String xres, String template) {
        // berhasil starts at 1, so an empty template returns 1 after only clearing data_2.
        int berhasil = 1;
        data_2.clear();
        if (template.length() > 0) {
            String s1,rest,parText,parPosisi,parTemplate,parTemplateText,value;
            int parPose,parPoseText;
            boolean stop=false;
            String res = xres;
            String strResult = "";
            while (stop==false) {
                try {
                    // The template is consumed one "~" segment at a time; template is set to the
                    // remainder at the end of each pass.
                    int i1 = template.indexOf("~");


                    // With no "~" left, the whole template is the last segment and stop ends the
                    // loop after this pass.
                    if (i1 < 0) {
                        s1 = template;
                        rest = template;
                        stop = true;
                    } else {
                        s1 = template.substring(0, i1);
                        rest = template.substring(i1 + 1, template.length());
                    }

                    // Segments of zero or one character are skipped but still consumed.
                    if (s1.length() > 1) {
                        // A "[" after the first character marks a field segment. A segment without
                        // brackets, or starting with "[", only moves res past its first occurrence
                        // in the reply.
                        if (s1.indexOf("[") > 0) {
                            boolean stop2=false;
                            String[] str=new String[4];
                            parTemplateText=res;
                            while(stop2==false){
                                // Splits a segment such as "NAMA:[NAMA];" into the start text
                                // str[0] "NAMA:", the field token str[2] "[NAMA]" and the end text
                                // str[1] ";". A second bracket pair keeps stop2 false, so the
                                // outer loop repeats on the rest of the segment and extracts the
                                // next field from where the last one ended.
                                for(int j = 0;j < 2;j++) {
                                    int l = s1.length();
                                    int open = s1.indexOf("[");
                                    int close = s1.indexOf("]");
                                    if (open < 0 || close < 0) {
                                        str[j] = s1.substring(0, 0 + l);
                                        stop2 = true;
                                        break;
                                    } else {
                                        str[j] = s1.substring(0, 0 + open);
                                        String token = s1.substring(open, open + close + 1 - open);
                                        if (j == 0) {
                                            str[2] = token;
                                            s1 = s1.substring(close + 1, (close + 1 + l) - close - 1);
                                        }else{
                                            str[3] = token;
                                        }
                                    }
                                }
                                parText=str[0];
                                parPosisi=str[1];
                                parTemplate=str[2];
                                // A start text that is missing from the remaining reply fails the
                                // whole template at once.
                                if (parTemplateText.indexOf(parText) < 0) {
                                    return 0;
                                }
                                // Trace: for the reply "NAMA:BUDI;HARGA:50.000;", parPose is 5, so
                                // the remainder becomes "BUDI;HARGA:50.000;". The end ";" is at 4,
                                // so the value is "BUDI", and res moves to "HARGA:50.000;".
                                parPose = parTemplateText.indexOf(parText) + parText.length();
                                int txtLength = parTemplateText.length();
                                if (txtLength >= parPose) {
                                    parTemplateText = parTemplateText.substring(parPose, parPose + txtLength - parPose);
                                }
                                if((parPosisi!=null) && !parPosisi.isEmpty()) {
                                    parPoseText = parTemplateText.indexOf(parPosisi);
                                }else {
                                    // With no end text, the value runs to the end of the remaining
                                    // reply.
                                    parPoseText = txtLength-parPose;
                                }
                                // The end marker was not found, so the whole template fails.
                                if (parPoseText < 0) {
                                    return 0;
                                }
                                parTemplate = parTemplate.replace("[", "").replace("]", "");
                                strResult = strResult + parTemplate.toUpperCase() + parTemplateText.substring(0, parPoseText) + "\r\n";
                                value = parTemplateText.substring(0, parPoseText);
                                try {
                                    // A QTY field multiplies the base fee extra by the value, e.g.
                                    // fee "2500" and QTY "3" give "7500". Parse errors leave fee
                                    // unchanged.
                                    if (parTemplate.toUpperCase().contains("QTY")) {
                                        fee=(Integer.parseInt(getIntent().getStringExtra("fee")) * Integer.parseInt(value)) + "";
                                    }
                                } catch (Exception ex) {
                                }
                                try{
                                    // A HARGA field drops the thousands dots, e.g. "50.000"
                                    // becomes "50000". It is stored in pot_saldo and later sent as
                                    // totalharga.
                                    if (parTemplate.toUpperCase().contains("HARGA")) {
                                        pot_saldo=Integer.parseInt(value.replace(".","")) + "";
                                    }
                                } catch (Exception ex) {
                                }
                                if(value.trim().matches("^[0-9]*$")){
                                    try {
                                        formatter.getMoneyformat(value);
                                    } catch (Exception ex) {

                                    }
                                }
                                if (!parPosisi.isEmpty()) {
                                    // Skips exactly one character past the start of the end text,
                                    // which is the whole end text when that text is a single
                                    // character.
                                    res = parTemplateText.substring(parPoseText + 1, parTemplateText.length());
                                }
                                berhasil = 1;
                            }
                        }else {
                            int i = res.indexOf(s1);
                            if (i >= 0) {
                                res = res.substring(i + s1.length(), res.length());
                            }
                        }
                    }
                    template = rest;
                } catch (Exception ex) {
                    berhasil = 0;
                    stop = true;
                }

            }

        }

        return berhasil;
    }



    /**
     * Falls back to the plain digits when the formatter throws. Commas are then swapped for dots,
     * so the result uses dot grouping.
     */
    private String formatRupiah(Integer price) {
        String laksana = price.toString();
        try {
            laksana = formatter.getMoneyformat(price.toString());
        } catch (Exception ex) {

        }
        return laksana.replace(",",".");
    }

    /**
     * Runs one purchase attempt on a new thread. It checks the input, builds and records the
     * command, asks the UI thread to send it, then polls for the reply. Every exit re-enables
     * bBeli or leaves the screen.
     */
    public void js() {
        Thread background = new Thread() {
            public void run() {
                timeout = 0;
                kode_produk=kimpet;
                // The views are looked up again here, and their text is read from this background
                // thread.
                etNomortujuan = (AutoCompleteTextView) findViewById(R.id.et_idpel);
                etDenom = (EditText) findViewById(R.id.et_hppelanggan);
                int nik=0;
                try{
                    nik=Integer.parseInt(tujuanMinLength);
                }catch (Exception e){}
                // The default minimum is 7, so by default a destination needs at least 8
                // characters.
                if(nik==0){
                    nik=7;
                }
                // The destination length must exceed nik, and the denom field must not be empty.
                if (nik<etNomortujuan.getText().toString().length() && etDenom.getText().toString().length() > 0) {
                    // Removing the dots turns the formatted text back into digits, e.g. "25.000"
                    // into "25000".
                    denom = etDenom.getText().toString().replace(".", "");
                    boolean mina=Integer.parseInt(denom)>=Integer.parseInt(min_denom);
                    // The field must have more than three characters, the amount must end in
                    // "000", and it must be at least min_denom. For example, "25.000" passes when
                    // min_denom is 10000 or less.
                    if (etDenom.getText().toString().length()>3 && denom.endsWith("000") && mina==true) {
                        // The amount is sent in thousands: "25000" becomes "25". This is also the
                        // qty passed to Pembayaran.
                        denom = denom.substring(0, denom.length() - 3);
                        regex_sukses = r_sukses;
                        regex_gagal = r_gagal;
                        detail_regex_sukses = detailRegexSukses;
                        kode_bayar = kodeBayar;

                        history.open();
                        // Reads the history counter for this destination and adds one. It is used
                        // as a prefix, e.g. 2 for "0812345678" gives "3.0812345678", which
                        // replaces [IDPEL].
                        counter = history.getCounter("." + etNomortujuan.getText().toString());
                        counter += 1;
                        String x = String.valueOf(counter) + "." + etNomortujuan.getText().toString();
                        kode_produk = kode_produk.replace("[IDPEL]", x);
                        kode_produk = kode_produk.replace("[QTY]", denom);
                        String kodeproduk_nopin = kode_produk.replace(".[PIN]", "");
                        // History stores the command with ".[PIN]" removed and ".pin" appended, so
                        // the stored text never has the real PIN, which is inserted only on the
                        // next line.
                        history.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"), kodeproduk_nopin + ".pin", "1");
                        kode_produk = kode_produk.replace("[PIN]", sharedPref.getPin());
                        history.close();

                        // Resetting the last sender makes the loop react only to a sender recorded
                        // after this point.
                        MyXMPP.setReceivedFrom("-");
                        gagalKirim = false;
                        // The send runs on the UI thread. A failure sets gagalKirim, which the
                        // polling loop below checks before reading any reply.
                        runOnUiThread(() -> {
                            plugin.setProgresdialog(Konfirmasi.this, "", "Mohon tunggu...");

                            try {
                                messenger.sendMessanges(sharedPref.getToken(), sharedPref.getCenter(), kode_produk,sharedPref.getImei(),sharedPref.getTipe(),sharedPref.getUsername(),sharedPref.getPassword(),sharedPref.getPin(),sharedPref.getNama(),sharedPref.getKode());
                            } catch (XmppStringprepException xse) {
                                xse.printStackTrace();
                                gagalKirim = true;
                            } catch(Exception ex){
                                ex.printStackTrace();
                                gagalKirim = true;
                            }
                            if (gagalKirim) {
                                plugin.stopProgresdialog();
                                plugin.setDialog(Konfirmasi.this, "Gagal mengirim pesan. Silahkan coba lagi");
                                bBeli.setEnabled(true);
                            }
                        });
                        // adahola records an "SDG DIPROSES" reply. It keeps the wait going past
                        // the 9-10 tick cutoff, and it makes later long replies go through pattern
                        // matching instead of being shown as they are.
                        Boolean adahola = false;
                        // Poll once per delay tick for the server's reply
                        while (true) {
                            timeout += 1;
                            sharedPref.setnodialog(100);
                            // The sender is reset before sending and right after each read, so a
                            // reply is examined on the pass after it arrives.
                            plugin.setDelay(1);
                            // A failed send is shown by the UI thread above and ends the wait.
                            if (gagalKirim) {
                                return;
                            }
                            // Reading and then resetting the sender means each reply is handled on
                            // one tick only.
                            String from = MyXMPP.getReceivedFrom();
                            MyXMPP.setReceivedFrom("-");
                            // Only senders listed by server.getYmSender() are considered; any
                            // other tick goes to the timeout checks below.
                            if (from != null && server.getYmSender().contains(from)) {
                                msg = MyXMPP.getReceivedMsg();

                                // Replies that do not mention this destination are ignored, and
                                // the loop polls again without checking the timeout on that tick.
                                if (msg.toUpperCase().contains(etNomortujuan.getText().toString())) {

                                    // The attempt restarts: js runs again on a new thread and
                                    // rebuilds kode_produk from kimpet with a fresh counter read.
                                    // This thread then ends.
                                    if (msg.toUpperCase().contains("SDH PERNAH")) {
                                        plugin.stopProgresdialog();
                                        js();
                                        break;
                                    }
                                    // The progress text changes and the wait continues to the
                                    // pattern checks below.
                                    if (msg.toUpperCase().contains("SDG DIPROSES")) {
                                        runOnUiThread(() -> plugin.setprogdialog("Sedang menyiapkan tagihan..."));
                                        adahola = true;
                                    }
                                    // A wrong-PIN reply logs out of messaging, turns off
                                    // keep-login, opens Loginr and finishes this screen,
                                    // Payment.currentActivity and Home.currentActivity.
                                    if (msg.toUpperCase().contains("SALAH PIN")) {
                                        plugin.stopProgresdialog();
                                        runOnUiThread(() ->plugin.setDialog(Konfirmasi.this, "PIN SUDAH DI UBAH, SILAHKAN LOGIN ULANG"));
                                        timeout=0;


                                        messenger.logout();
                                        sharedPref.setKeeplogin(false);
                                        sharedPref.setCommit();
                                        Intent it = new Intent(Konfirmasi.this, Loginr.class);
                                        startActivity(it);
                                        Konfirmasi.vI.finish();
                                        Payment.currentActivity.finish();
                                        Home.currentActivity.finish();
                                        break;
                                    }
                                    // Before any "processing" notice, any reply longer than ten
                                    // characters is shown as it is and ends the wait. The patterns
                                    // below apply only after that notice, or to replies of ten
                                    // characters or fewer.
                                    if (adahola == false && msg.length() > 10) {
                                        plugin.stopProgresdialog();
                                        runOnUiThread(() -> {
                                            plugin.setDialog(Konfirmasi.this, msg);
                                            bBeli.setEnabled(true);
                                        });

                                        timeout = 0;
                                        break;
                                    }
                                    boolean procOK, procError;
                                    // Fills [IDPEL] with the destination. After the first
                                    // replacement, later passes in this attempt change nothing.
                                    regex_sukses = regex_sukses.replace("[IDPEL]", etNomortujuan.getText());
                                    String[] strSukses = regex_sukses.split("~");
                                    String[] strGagal = regex_gagal.split("~");
                                    int i = 0;
                                    String message = msg;
                                    procOK = false;
                                    // The pieces must appear in order, and each search starts one
                                    // character past the end of the previous match. Example: the
                                    // pattern "TAGIHAN~0812~RP" against "TAGIHAN 0812 RP 50.000"
                                    // matches all three pieces, so i reaches 3.
                                    for (String pola : strSukses) {
                                        if (message
                                                .toUpperCase()
                                                .contains(pola.toUpperCase())) {
                                            i++;
                                            message = message
                                                    .substring(message
                                                            .toUpperCase()
                                                            .indexOf(pola.toUpperCase())
                                                            + pola.length() + 1);
                                        } else {
                                            break;
                                        }
                                    }
                                    if (i == strSukses.length) {
                                        procOK = true;
                                    }

                                    // On success, each DETAIL_REGEX template in the JSON array is
                                    // tried in order until one parses. An empty array leaves
                                    // datannya true, so Pembayaran still opens.
                                    if (procOK == true) {
                                        plugin.stopProgresdialog();
                                        runOnUiThread(() -> {
                                            bBeli.setEnabled(true);
                                            try {
                                                String regex = detail_regex_sukses;
                                                JSONArray js = new JSONArray(regex);
                                                boolean datannya = true;
                                                for (int i1 = 0; i1 < js.length(); i1++) {
                                                    String regex_detailDB = js.getJSONObject(i1).getString("DETAIL_REGEX");
                                                    String strResult = msg.toUpperCase();
                                                    int evl = parseResponseTemplate(strResult, regex_detailDB);
                                                    if (evl > 0) {
                                                        datannya = true;
                                                        break;
                                                    }
                                                    datannya = false;
                                                }

                                                if (datannya == true) {
                                                    Intent intent = new Intent(Konfirmasi.this, Pembayaran.class);
                                                    intent.putExtra("kode_produk", kode);
                                                    intent.putExtra("nama_produk", nama_produk);
                                                    intent.putExtra("idpel", etNomortujuan.getText().toString());
                                                    intent.putExtra("qty", denom);
                                                    intent.putExtra("fee",fee);
                                                    // pot_saldo is set only by a HARGA field; without
                                                    // one it keeps the value from an earlier parse, or
                                                    // null.
                                                    intent.putExtra("totalharga",pot_saldo);
                                                    intent.putExtra("keterangan", msg);
                                                    intent.putExtra("kode_bayar", kode_bayar);
                                                    intent.putExtra("detail_regex_sukses", detail_regex_sukses);
                                                    startActivity(intent);
                                                } else {
                                                    runOnUiThread(() -> plugin.setDialog(Konfirmasi.this, msg));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        });
                                        break;
                                    }
                                    // The failure patterns go through the same ordered walk. A
                                    // leftover "SDH PERNAH" in the remaining text also counts as
                                    // failure.
                                    procError = false;
                                    regex_gagal=regex_gagal.replace("[IDPEL]",etNomortujuan.getText().toString());
                                    i = 0;
                                    message = msg;
                                    for (String polaGagal : strGagal) {
                                        if (message.toUpperCase().contains(polaGagal.toUpperCase())) {
                                            i++;
                                            message = message.substring(message.toUpperCase().indexOf(polaGagal.toUpperCase()) + polaGagal.length() + 1);
                                        } else {
                                            break;
                                        }
                                    }

                                    if ((i == strGagal.length) || (message.toUpperCase().contains("SDH PERNAH"))) {
                                        procError = true;
                                    }

                                    // A reply that matches neither pattern set ends nothing;
                                    // polling continues and the tick count keeps rising.
                                    if (procError == true) {
                                        plugin.stopProgresdialog();
                                        runOnUiThread(() -> {
                                            plugin.setDialog(Konfirmasi.this, msg.toLowerCase());
                                            bBeli.setEnabled(true);
                                        });
                                        break;
                                    }
                                }
                            } else {
                                // Sixty ticks without a matching reply end the wait with a timeout
                                // dialog.
                                if (timeout >= 60) {
                                    plugin.stopProgresdialog();
                                    runOnUiThread(() -> {
                                        plugin.setDialog(Konfirmasi.this, "TIMEOUT, Tidak ada respon dari server. Silahkan cek histori transaksi anda");
                                        bBeli.setEnabled(true);
                                    });
                                    timeout = 0;
                                    break;

                                } else if (timeout >= 9 && timeout <= 10 ) {
                                    if (adahola != true) {
                                        plugin.stopProgresdialog();
                                        runOnUiThread(() -> {
                                            plugin.setDialog(Konfirmasi.this, "TIMEOUT, Tidak ada respon dari server. Silahkan cek histori transaksi anda");
                                            bBeli.setEnabled(true);
                                        });
                                        timeout = 0;
                                        break;
                                    }
                                }else if (timeout >= 30){
                                    runOnUiThread(() -> {
                                        plugin.setprogdialog("Mohon tunggu transaksi masih dalam proses...");
                                    });
                                }

                            }
                        }
                    } else {
                        // The amount is under min_denom, has three or fewer characters, or is not
                        // a whole thousand.
                        runOnUiThread(() -> {
                            plugin.setDialog(Konfirmasi.this, "DENOM TIDAK VALID");
                            bBeli.setEnabled(true);
                        });

                    }

                } else {
                    // The destination is too short for nik, or the amount field is empty.
                    runOnUiThread(() -> {
                        plugin.setDialog(Konfirmasi.this, "TUJUAN / DENOM TIDAK VALID");
                        bBeli.setEnabled(true);
                    });
                }
                plugin.setDelay(1);
            }
        };

        background.start();
    }
    /**
     * Opens the phone-number picker when READ_CONTACTS is granted. Otherwise, on Android 6 and
     * later, it only asks for the permission, so the user must tap again after granting it.
     */
    public void pickContact(View view) {
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(contactPickerIntent, PICK_CONTACT_REQUEST);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
            }
        }
    }

    /**
     * Normalizes a typed destination once it has at least four characters. Example: "+62 812-3456"
     * becomes "08123456". The listener is removed during setText so its own edits do not call it
     * again.
     */
    private void addListenerEdittext(){
        etNomortujuan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                etNomortujuan.removeTextChangedListener(this);
                if(etNomortujuan.length()>=4) {
                    String nomorHP = editable.toString();
                    if (nomorHP.contains(" ")) {

                        nomorHP = nomorHP.replace(" ", "");
                        etNomortujuan.setText(nomorHP);
                    }
                    if (nomorHP.contains("-")) {

                        nomorHP = nomorHP.replace("-", "");
                        etNomortujuan.setText(nomorHP);
                    }
                    // Only the "+62" form is rewritten here; a bare "62" prefix is rewritten only
                    // for numbers picked from contacts.
                    if (nomorHP.startsWith("+62")) {

                        nomorHP = "0" + nomorHP.substring(3);
                        etNomortujuan.setText(nomorHP);

                    }
                    if (nomorHP.contains("(") || nomorHP.contains(")")) {
                        nomorHP = nomorHP.replace("(", "").replace(")", "");
                        etNomortujuan.setText(nomorHP);
                    }
                    etNomortujuan.setSelection(etNomortujuan.length());
                }
                etNomortujuan.addTextChangedListener(this);


            }
        });
    }

    /**
     * Reads the NUMBER column of the picked contact and normalizes it like typed input, with the
     * bare "62" prefix rewritten as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_CONTACT_REQUEST: {
                if (resultCode == RESULT_OK) {
                    Uri contactUri = data.getData();
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    Cursor cursor = getContentResolver()
                            .query(contactUri, projection, null, null, null);
                    cursor.moveToFirst();

                    // Retrieve the phone number from the NUMBER column
                    int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String nomorHP = cursor.getString(column);
                    if (nomorHP.contains(" ")) {

                        nomorHP = nomorHP.replace(" ", "");
                        etNomortujuan.setText(nomorHP);
                    }
                    if (nomorHP.contains("-")) {

                        nomorHP = nomorHP.replace("-", "");
                        etNomortujuan.setText(nomorHP);
                    }
                    if (nomorHP.startsWith("+62")) {

                        nomorHP = "0" + nomorHP.substring(3);
                        etNomortujuan.setText(nomorHP);

                    }
                    if (nomorHP.startsWith("62")) {

                        nomorHP = "0" + nomorHP.substring(2);
                        etNomortujuan.setText(nomorHP);

                    }
                    if (nomorHP.contains("(") || nomorHP.contains(")")) {
                        nomorHP = nomorHP.replace("(", "").replace(")", "");
                        etNomortujuan.setText(nomorHP);
                    }
                    // The final set covers numbers that needed no normalization. Clearing first
                    // makes the watchers run on an empty field, then on the final value, so the
                    // buy button state is checked again.
                    etNomortujuan.setText("");
                    etNomortujuan.setText(nomorHP);
                    etNomortujuan.setSelection(etNomortujuan.length());
                }
            }
            break;

        }
    }

    /**
     * Wires the contact search icon to pickContact and the buy button to js. It also attaches the
     * formatting and enable watchers to both fields.
     */
    private void addListenerButton() {

        bCari = (ImageView) findViewById(R.id.b_cari);

        // add button listener
        bCari.setOnClickListener(view -> {
            etCari = etNomortujuan;
            pickContact(view);
        });
        bBeli = (Button) findViewById(R.id.b_cek);

        // add button listener
        bBeli.setOnClickListener(view -> {
            try {
                // Drains MyXMPP's stored messages by removing index 0 once for each entry counted
                // at the start. Each path, including an exception, disables the button and runs
                // js.
                alRecFrom =  MyXMPP.getAlMsg();
                if (alRecFrom.size() > 0) {
                    for (int i = 0, size = alRecFrom.size(); i < size; i++) {
                        MyXMPP.removeAlFromMsg(0);
                    }
                    bBeli.setEnabled(false);
                    js();
                } else {
                    bBeli.setEnabled(false);
                    js();
                }
            }catch (Exception ex){
                bBeli.setEnabled(false);
                js();
            }
        });
        etDenom.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // On each change, the text is stripped of dots and spaces and reformatted with
                // formatRupiah. The listener is detached during setText so the change does not
                // trigger this method again.
                String val = charSequence.length() != 0 ?etDenom.getText().toString(): "";
                if (val.length()>0) {
                    etDenom.removeTextChangedListener(this);
                    val = val.replace(".", "").replace(" ", "");
                    String laksana = formatRupiah(Integer.parseInt(val));
                    try {
                        etDenom.setText(laksana);
                        etDenom.setSelection(laksana.length());
                    } catch (Exception ex) {

                    }
                    etDenom.addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The button is enabled when the destination has at least 7 characters and the
                // amount text has at least 4 (for example "1.000"). js still checks the stricter
                // limits.
                if (etNomortujuan.length()>=7 && etDenom.length()>=4){
                    bBeli.setEnabled(true);
                }else {
                    bBeli.setEnabled(false);
                }
            }
        });
        etNomortujuan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule as the denom watcher, so a change in either field updates the button.
                if (etNomortujuan.length()>=7 && etDenom.length()>=4){
                    bBeli.setEnabled(true);
                }else {
                    bBeli.setEnabled(false);
                }
            }
        });


    }

}
