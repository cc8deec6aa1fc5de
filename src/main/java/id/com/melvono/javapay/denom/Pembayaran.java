/*
 * Shows a payment confirmation screen for a bill. It parses the bill description from the
 * launching intent into label/value rows, adds fee, balance-deduction and product rows, and offers
 * three payment options. The QRIS option and the flat-fee option compute a service fee and hand
 * off to the Inject activity. The wallet option checks the balance over HTTP, gets a PIN by
 * biometric prompt or by manual dialog, then sends a templated command through MyXMPP. A
 * background thread then polls for the reply and either records history, offers a repeat with a
 * higher counter, or shows the reply. The UI dialogs and these polling threads pass values to each
 * other through the string held by plugins' getValueDialog/setValueDialog, where "-" means still
 * waiting.
 */
package id.com.melvono.javapay.denom;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import data.provider;
import data.server;

import database.tbHistory;

import id.com.melvono.javapay.History;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;
import id.com.melvono.javapay.lain.Tiket;
import id.com.melvono.javapay.pulsa.Inject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import library.DataPPOB;
import library.MyXMPP;
import library.RecyclerViewAdapterPPOB;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

public class Pembayaran  extends AppCompatActivity {

    static final int PICK_CONTACT_REQUEST = 1;
    private static final int RESULT_PICK_CONTACT = 85500;
    private Button bBeli;
    private MyXMPP messenger;
    private String nama_produk;
    private String fee;
    private EditText etNomortujuan;
    private String kode;
    private String keterangan;
    private format format;
    private Button bCari;
    private plugin plugins;
    private Spinner sNominal;
    private Sharedpref sharedPrefs;
    RecyclerViewAdapterPPOB adapter;
    private TextView t_kode_produk, t_idpel, t_harga;
    private String kode_produk;
    private int counter;
    private int emp;
    private int emp2;
    private String pepek;
    private int lp;
    private Spinner spinner;
    private TextView txtsaldojp;
    private String enduser;
    private String totalharga;
    private String kode_bayar;
    private RelativeLayout tidakcukup;
    private String msg;
    private TextView total_layanan,total_harganya;
    Toolbar toolbar;
    private Executor executor;
    private TextView txttotallayanan, txttotalharganya;
    /**
     * Amount taken from the wallet balance, equal to totalharga minus fee. It stays 0 unless
     * onCreate finds both extras, and it is rechecked each time the wallet option is selected.
     */
    private Integer potongan_saldo;
    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    public static AppCompatActivity vI = null;
    /**
     * Counts reply-polling passes in js; at 20 passes the wait ends with a timeout dialog.
     */
    private int timeout=0;
    private BiometricPrompt biometricPrompt;
    private provider providerRef;
    private tbHistory historyDb;
    /**
     * Set to 1 while the PIN comes from the biometric path; js opens the manual PIN dialog only
     * when this is 0.
     */
    private int bio=0;
    private ArrayList alRecFrom;
    /**
     * Rows shown in the list. parseDetail clears it at its start, so only the rows from the last
     * parse, plus those onCreate appends after a match, are displayed.
     */
    List<DataPPOB> data_items = new ArrayList<DataPPOB>();

    private RecyclerView recyclerView;

    @SuppressLint({"MissingInflatedId", "CutPasteId"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfirmasi_ppob);
        // Starts at zero, so if no fee or total is given the wallet balance check compares against
        // 0.
        potongan_saldo=0;
        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        vI=this;
        historyDb = new tbHistory(this);

        messenger=new MyXMPP();
        messenger.isLogin();

        format = new format();
        sharedPrefs = new Sharedpref(this);
        sharedPrefs.setActive_time(format.getNown());
        sharedPrefs.setnodialog(100);
        sharedPrefs.setCommit();

        plugins = new plugin();

        bBeli = (Button) findViewById(R.id.b_beli);
        // Stays disabled until a payment option or a sufficient balance check enables it.
        bBeli.setEnabled(false);
         TextView txt_title = (TextView) findViewById(R.id.page_title);
        txt_title.setText("KONFIRMASI PEMBAYARAN");

        kode_bayar = getIntent().getStringExtra("kode_bayar");
        enduser = getIntent().getStringExtra("enduser");
        fee =getIntent().getStringExtra("fee");
         total_layanan = (TextView) findViewById(R.id.total_layanan);
         total_harganya = (TextView) findViewById(R.id.total_harganya);
         txttotallayanan = (TextView) findViewById(R.id.txt_biaya);
         txttotalharganya = (TextView) findViewById(R.id.txt_total_harnya);

        totalharga = getIntent().getStringExtra("totalharga");
        String ket=getIntent().getStringExtra("keterangan").toString();
        // Uppercased because the detail patterns are uppercased too, so prefixes and separators
        // are compared in the same case.
        ket=ket.toUpperCase();
        String detail_regex=getIntent().getStringExtra("detail_regex_sukses").toString();
        // The whole JSON text is uppercased, keys included, which is why the key below is looked
        // up as "DETAIL_REGEX".
        detail_regex=detail_regex.toUpperCase();

        ImageButton btn_back= (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
               finish();
            }
        });

        tidakcukup=(RelativeLayout) findViewById(R.id.tidakcukup);
        TextView txt_saldo=(TextView) findViewById(R.id.topupsaldo);
        txt_saldo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(Pembayaran.this, Tiket.class);
                startActivity(i);

            }
        });

        // Tries each pattern in order; the first one that parseDetail accepts builds the rows and
        // ends the loop. If none is accepted, the adapter is never attached and the list stays
        // empty.
        try {
            JSONArray jarr = new JSONArray(detail_regex);
            for (int i = 0; i < jarr.length(); i++) {
                String regex = jarr.getJSONObject(i).getString("DETAIL_REGEX");
                // parseDetail clears data_items first, so partial rows left by an earlier failed
                // pattern are discarded here.
                int hasil = parseDetail(ket, regex);
                if(hasil>0){
                    kode_produk = getIntent().getStringExtra("kode_produk").toUpperCase();
                    nama_produk = getIntent().getStringExtra("nama_produk").toUpperCase();
                    //Jika fee ngk kosong berarti mengaktifkan potongan saldo
                    DataPPOB dt1;
                    if(fee!=null)
                    {
                        String biaya=fee;
                        try {
                            DecimalFormat formatter = new DecimalFormat("#,###,###");
                            // Groups thousands, e.g. 2500 becomes 2,500 under a comma-grouping
                            // locale; a fee that does not parse is shown exactly as received.
                            biaya = formatter.format(Integer.parseInt(biaya));
                        }catch (Exception e){}

                        dt1 = new DataPPOB();
                        dt1.judul="FEE";
                        dt1.desk=biaya;
                        data_items.add(dt1);


                        //SET POTONGAN

                        if(totalharga!=null)
                        {
                            // Worked example: totalharga "52500" and fee "2500" give 50000.
                            // ceksaldo(50000) then enables buying only if the balance is at least
                            // 50000.
                            Integer totalharganya=Integer.parseInt(totalharga);
                            Integer biayanya=Integer.parseInt(getIntent().getStringExtra("fee"));
                            Integer total_potongan=(Integer)totalharganya-biayanya;
                            potongan_saldo = total_potongan;
                            ceksaldo(total_potongan);

                            String plain_saldo = total_potongan.toString();

                            try {
                                DecimalFormat formatter2 = new DecimalFormat("#,###,###");
                                plain_saldo = formatter2.format(Integer.parseInt(plain_saldo));
                            }catch (Exception e){}

                            //POTONGAN SALDO
                             dt1 = new DataPPOB();
                            dt1.judul="POTONGAN SALDO";
                            dt1.desk=plain_saldo;
                            data_items.add(dt1);
                        }
                    }

                    //KODE PRODUK
                     dt1 = new DataPPOB();
                    dt1.judul="KODE PRODUK";
                    dt1.desk=kode_produk;
                    data_items.add(dt1);

                    //NAMA PRODUK
                     dt1 = new DataPPOB();
                    // Product name row has an empty label, so only the name is shown.
                    dt1.judul="";
                    dt1.desk=nama_produk;
                    data_items.add(dt1);

                    // Attaches the rows to the list only after a pattern has matched.
                    addItemsOnSpinnerNominal();

                    break;
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

        // The spinner is wired last because its selection handler reads totalharga and
        // potongan_saldo, which are set above.
        addListenerButton();
        spin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try
        {
            // Restarts the background service on every resume if it is not in the running list;
            // any error here is ignored.
            boolean res=isMyServiceRunning(Services.class);
            if(!res)
            {
                Intent myservice = new Intent(this, Services.class);
                startService(myservice);
            }
        }catch (Exception e){}
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every running service the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    private void spin()
    {
        // The wallet option comes first, so it is the default selection.
        List<String> list = new ArrayList<String>();
        list.add( "SALDO DOMPET");
        list.add( "QRIS");
        list.add( "ALFAMART");

        String[] array = new String[list.size()];
        list.toArray( array );
        addItemsOnSpinnerNominalnya(array);
    }
    private void addItemsOnSpinnerNominalnya(String[] array)
    {
        txtsaldojp = (TextView) findViewById(R.id.saldojp);
        spinner = (Spinner) findViewById(R.id.txtsaldojp);

        ArrayAdapter dataAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, array);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {

                // QRIS fee is a percentage from preferences, rounded up to a whole unit. Example:
                // "0.7" on a total of 12345 gives 86.415, ceil 87, and the shown total is 12432.
                if(parent.getItemAtPosition(position).toString().equals("QRIS")) {
                    tidakcukup.setVisibility(View.GONE);
                    txtsaldojp.setText("");
                    String persentase_qris=sharedPrefs.getqris();
                    double bayarqris = Double.parseDouble(persentase_qris);
                    String pl = totalharga.toString();
                    int ntotalharga = (int)Integer.parseInt(pl);

                    double tbntotalharga = Double.parseDouble(String.valueOf(ntotalharga));
                    double totalbayarqris = ((bayarqris * tbntotalharga) / 100);
                    int tb = (int) Math.ceil(totalbayarqris);
                    total_layanan.setText("Rp. "+format.getMoneyformat(String.valueOf(tb)));
                    total_harganya.setText("Rp. "+format.getMoneyformat(String.valueOf(tb+ntotalharga)));
                    txttotallayanan.setText("Biaya Layanan QRIS");
                    total_layanan.setVisibility(View.VISIBLE);
                    total_harganya.setVisibility(View.VISIBLE);
                    txttotallayanan.setVisibility(View.VISIBLE);
                    txttotalharganya.setVisibility(View.VISIBLE);

                    // No balance is needed for this option, so buying is enabled at once.
                    bBeli.setEnabled(true);
                }else  if(parent.getItemAtPosition(position).toString().equals("ALFAMART")) {
                    tidakcukup.setVisibility(View.GONE);
                    txtsaldojp.setText("");
                    String pl = totalharga.toString();
                    int ntotalharga = (int)Integer.parseInt(pl);
                    String biaya_alfa=sharedPrefs.getalfa();
                    int tb = (int)Integer.parseInt(biaya_alfa);
                    total_layanan.setText("Rp. "+format.getMoneyformat(String.valueOf(tb)));
                    total_harganya.setText("Rp. "+format.getMoneyformat(String.valueOf(tb+ntotalharga)));
                    txttotallayanan.setText("Biaya Layanan ALFAMART");
                    total_layanan.setVisibility(View.VISIBLE);
                    total_harganya.setVisibility(View.VISIBLE);
                    txttotallayanan.setVisibility(View.VISIBLE);
                    txttotalharganya.setVisibility(View.VISIBLE);
                    bBeli.setEnabled(true);
                }else{
                    // Wallet option: totals are hidden and the button is disabled until ceksaldo
                    // finds the balance covers potongan_saldo. The insufficient-balance panel,
                    // hidden by the other options, can be shown again by that check.
                    bBeli.setEnabled(false);
                    total_layanan.setVisibility(View.GONE);
                    total_harganya.setVisibility(View.GONE);
                    txttotallayanan.setVisibility(View.GONE);
                    txttotalharganya.setVisibility(View.GONE);
                    txtsaldojp.setText("Rp. 0");
                    ceksaldo(potongan_saldo);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

    /**
     * n is passed through to js: 0 for a fresh purchase, 1 for a repeat after a "SDH PERNAH"
     * reply, which makes js skip counters already in history.
     */
    private void authenticate( int n) {
        try {
            // Set before the prompt so that, on success, js skips the manual PIN dialog.
            bio = 1;
            // "-" is the waiting value that js polls on; resetting it stops a stale PIN from being
            // sent.
            plugins.setValueDialog("-");
            executor = ContextCompat.getMainExecutor(this);
            biometricPrompt = new BiometricPrompt(Pembayaran.this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int i, @NonNull CharSequence errString) {
                    // Also reached through the negative "PIN Manual" button. Clearing bio makes js
                    // open the manual PIN dialog instead.
                    super.onAuthenticationError(i, errString);
                    Toast.makeText(Pembayaran.this.getApplicationContext(), "Input PIN Manual", Toast.LENGTH_SHORT).show();
                    plugins.setValueDialog("-");
                    bio=0;
                    js(n);

                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    bio = 1;
                    // Puts the stored PIN into the shared dialog value, so the polling loop in js
                    // takes it as if it had been typed.
                    plugins.setValueDialog(sharedPrefs.getPin());
                    js(n);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(Pembayaran.this.getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT)
                            .show();
                    plugins.setValueDialog("-");
                }
            });
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Estate Management")
                    .setSubtitle("Authenticate PIN")
                    .setNegativeButtonText("PIN Manual")
                    .build();
            biometricPrompt.authenticate(promptInfo);
        }catch (Exception e)
        {

            // If the prompt cannot be built or shown, the code falls back to the manual PIN
            // dialog.
            plugins.setValueDialog("-");
            bio = 0;
            js(n);
        }

    }

    //Cek Saldo
    private void ceksaldo(final Integer n)
    {
        // Identifies the account by kode and by the device IMEI with dashes removed.
        final String url ="https://www.server.example/android/get_saldo?" +
                "kode="+sharedPrefs.getKode()+
                "&imei="+plugins.getImei(this).replace("-","");

        // The network call runs off the main thread, and all view updates go back through
        // runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String res = plugins.getURL(url);

                // A missing or non-JSON response is swallowed, leaving the balance display and
                // button unchanged.
                try {
                    final JSONObject jobj = new JSONObject(res);
                    runOnUiThread(new Runnable() {
                        @SuppressLint({"SetTextI18n", "ResourceAsColor"})
                        @Override
                        public void run()
                        {
                            txtsaldojp = (TextView) findViewById(R.id.saldojp);

                            try {

                                // The raw value is shown first, so a non-numeric saldo is still
                                // displayed even though the parse below fails.
                                txtsaldojp.setText("Rp. "+jobj.getString("saldo"));

                            try {

                                // A balance at or above n turns green and enables buying.
                                // Otherwise the insufficient panel is shown and the button keeps
                                // its current state.
                                if (Integer.parseInt(jobj.getString("saldo")) >= n) {
                                    Button Beli= (Button) findViewById(R.id.b_beli);
                                    txtsaldojp.setTextColor(Color.parseColor("#148F77"));
                                    Beli.setEnabled(true);
                                }else{
                                    tidakcukup.setVisibility(View.VISIBLE);
                                }

                                DecimalFormat formatter = new DecimalFormat("#,###,###");
                                String yourFormattedString = formatter.format(Integer.parseInt(jobj.getString("saldo")));
                                // Example: 1234567 is formatted as "1,234,567" and shown as
                                // "1.234.567".
                                yourFormattedString=yourFormattedString.replace(",",".");

                                txtsaldojp.setText("Rp. "+yourFormattedString);

                            }catch (Exception e){}

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                } catch (Exception e) {

                }

            }

        };
        thread.start();
    }

    // Reads label/value rows out of the message using a "~"-separated pattern of
    // "prefix[LABEL]separator" parts; returns 0 when a separator is not found.
    private int parseDetail(String message, String regex) {
        // An empty pattern returns 1 with no rows, which onCreate treats as a match.
        data_items.clear();
        if (regex.length() > 0) {

            // isivariable holds the unconsumed part of the message and moves forward after each
            // field.
            String isivariable = message;
            String s = regex;
            String kade = "";
            int lp = 2;
            int h = 1;
            // lp becomes 0 when the last "~" segment is taken, so the loop runs once per segment.
            while (lp > 1) {
                try {
                    int z = s.indexOf("~");
                    String next;
                    if (z < 0) {
                        next = s;
                        lp = 0;
                    } else {
                        // The end index reduces to s.length(), so next is everything after the
                        // first "~" and s keeps the part before it.
                        next = s.substring(z + 1, (s.length() + z + 1) - (z + 1));
                        s = s.substring(0, z);
                    }

                    // Segments of zero or one character are skipped.
                    if (s.length() > 1) {
                        // A "[" must come after a non-empty prefix. Segments without one, or
                        // starting with "[", are literal text handled in the else branch.
                        if (s.indexOf("[") > 0) {

                            String[] keywords = new String[4];
                            int startflagpisah = 0;
                            String sisa = isivariable;

                            while (startflagpisah < 1) {
                                // On the z=0 pass the prefix and "[LABEL]" are split off and the
                                // tail is kept; on the z=1 pass a tail without brackets becomes
                                // the separator and the split ends. Example: "NAMA:[NAMA]/" gives
                                // prefix "NAMA:", label "[NAMA]", separator "/".
                                for (z = 0; z < 2; z++) {

                                    int lenstr = s.length();
                                    int mulaisub = s.indexOf("[");
                                    int panjangsub = s.indexOf("]");

                                    if (mulaisub >= 0 && panjangsub >= 0) {
                                        keywords[z] = s.substring(0 + 0, 0 + mulaisub);
                                        // The end index reduces to panjangsub + 1, so the label
                                        // keeps both brackets.
                                        keywords[z + 2] = s.substring(mulaisub + 0, (mulaisub + panjangsub + 1) - (mulaisub + 0));
                                        if (z == 0) {
                                            int startint2 = panjangsub + 1;
                                            s = s.substring(startint2, (startint2 + lenstr) - startint2);
                                        }
                                    } else {
                                        keywords[z] = s.substring(0 + 0, 0 + lenstr);
                                        startflagpisah = 1;
                                        break;
                                    }
                                }

                                // Trace: message "NAMA:BUDI/TOTAL:15000/" with pattern
                                // "NAMA:[NAMA]/~TOTAL:[TOTAL]/" yields NAMA→BUDI, then isivariable
                                // becomes "TOTAL:15000/" and TOTAL→15000 grouped.
                                String isikata = keywords[0];
                                String karakterpemisah = keywords[1];
                                String cartext = keywords[2];

                                // If the prefix is missing from the remaining text, the whole
                                // pattern fails with 0.
                                if (sisa.indexOf(isikata) < 0) {
                                    return 0;
                                }
                                int x = sisa.indexOf(isikata) + isikata.length();
                                int lenstr = sisa.length();
                                if (lenstr >= x) {
                                    // The end index reduces to lenstr, so sisa becomes the text
                                    // after the prefix.
                                    sisa = sisa.substring(x + 0, (x + lenstr) - x);
                                }

                                int y;

                                if (karakterpemisah == null || karakterpemisah.isEmpty()) {
                                    // With no separator the value runs to the end: lenstr is the
                                    // length before the cut, so lenstr - x equals the new length
                                    // of sisa.
                                    y = lenstr - x;
                                } else {

                                    y = sisa.indexOf(karakterpemisah);

                                }

                                if (y < 0) {
                                    return 0;
                                }

                                String jenis_kartu = cartext.replace("[", "").replace("]", "");
                                kade = kade + jenis_kartu.toUpperCase() + sisa.substring(0 + 0, 0 + y) + "\r\n";

                                String nilai = sisa.substring(0 + 0, 0 + y);

                                try {
                                    // Only digit-only values of up to 7 characters are grouped,
                                    // and labels containing ID PELANGGAN or PERIODE are always
                                    // kept raw. Example: "15000" is grouped, while "12345678" is
                                    // not. A failed parse leaves the raw value.
                                    if (nilai.length() <= 7 &&
                                            !jenis_kartu.toUpperCase().contains("ID PELANGGAN") &&
                                            !jenis_kartu.toUpperCase().contains("PERIODE") &&
                                            nilai.trim().matches("^[0-9]*$")
                                    ) {
                                        DecimalFormat formatter = new DecimalFormat("#,###,###");
                                        nilai = formatter.format(Integer.parseInt(nilai));
                                    }
                                } catch (Exception e) {
                                }
                                DataPPOB dt1 = new DataPPOB();
                                dt1.judul=jenis_kartu.toUpperCase();
                                dt1.desk=nilai;
                                data_items.add(dt1);

                                // With a separator, the next field is searched after it. Without
                                // one, isivariable is not advanced, so the next field is searched
                                // from the same point.
                                if (karakterpemisah != null && !karakterpemisah.isEmpty()) {
                                    isivariable = sisa.substring(
                                            y + 1,
                                            (y + 1 + sisa.length()) - (y + 1));
                                }
                                h = 1;
                            }
                        } else {
                            // Literal segment: skips past its first occurrence if it is present;
                            // its absence is not treated as a failure.
                            int x = isivariable.indexOf(s);
                            if (x >= 0) {
                                isivariable = isivariable.substring(x + s.length());
                            }
                        }

                    }
                    s = next;
                } catch (Exception e) {
                    // Any exception while slicing makes the pattern fail with 0.
                    return 0;
                }

            }

            // h is only ever 1, so a pattern that gets through every segment returns 1.
            return h;
        }

        return 1;
    }

    /**
     * Builds a new adapter over data_items each time it is called.
     */
    public void addItemsOnSpinnerNominal() {
        RecyclerView rv= (RecyclerView)findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdapterPPOB(this, data_items);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this));


    }


    /**
     * Title-cases ASCII letters: the first letter of each space-separated word goes to upper case
     * and other capitals go to lower case. Example: "hELLO wORLD" becomes "Hello World". For i ==
     * 0 the first test short-circuits, so tArray[i - 1] is never read out of range.
     */
    private String convert(String str) {

        char[] tArray = str.toCharArray();

        for (int i = 0; i < str.length(); i++) {
            if((i == 0 && tArray[i] != ' ')||(tArray[i] != ' ' && tArray[i - 1] == ' ')) {

                if ((tArray[i] >= 'a' && tArray[i] <= 'z')) {
                    tArray[i] = (char)(tArray[i] - 'a' + 'A');
                }
            } else if (tArray[i] >= 'A' && tArray[i] <= 'Z') {
                tArray[i] = (char)(tArray[i] + 'a' - 'A');
            }
        }

        return new String(tArray);
    }

    /**
     * Builds the history timestamp. The time of day comes from the text between the first "@" and
     * the next ",", and the date and seconds come from the clock. Example: "...@14:05, ..." gives
     * today's date, a space, "14:05", a colon and the current seconds.
     */
    private String buat_jam(String msg) {

        String nows = format.getToday("yyyy-MM-dd HH:mm:ss");
        String nows1 = format.getToday("yyyy-MM-dd");
        String nows2 = format.getToday("ss");

        // Without an "@", or without a "," after it, the full current timestamp is returned.
        int z = msg.indexOf("@");
        if (z < 0) {
        } else {
            int y = 1;

            String data = msg.substring(z + y, (msg.length() + z + y) - (z + y));
            int x = data.indexOf(",");
            if (x < 0) {
            } else {
                nows = data.substring(0 + 0, 0 + x);
                nows = nows1 + " " + nows + ":" + nows2;
            }
        }

        return nows;
    }

    /**
     * s is the product code. It is handed to plugins.volleyPost together with an account-scoped
     * URL, kode and idpel.
     */
    private void volleyPost(String s, final String idpel)
    {
        final String post_url="https://www.server.example/android/trx_temp?" +
                "kode="+sharedPrefs.getKode()+
                "&imei="+plugins.getImei(this).replace("-","");


        plugins.volleyPost(
                Pembayaran.this,
                post_url,
                sharedPrefs.getKode(),
                idpel,
                s
        );

    }

    /**
     * Runs the wallet purchase on a background thread: it waits for a PIN in the shared dialog
     * value, sends the command, then polls for a reply.
     */
    public void js(final int n)
    {

        emp = 1;
        emp2 = 0;
        // idpel and tujuan are the same customer id, used both in the command and when matching
        // replies.
        final String idpel = getIntent().getStringExtra("idpel");
        final String qty = getIntent().getStringExtra("qty");
        final String tujuan = idpel;

        final Thread thread = new Thread() {
            @Override
            public void run() {
                timeout = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messenger.isLogin();
                        // Manual PIN dialog only on the non-biometric path; a jpin preference of
                        // "1" switches its last argument to true.
                        if(bio==0)
                        {
                            plugins.setValueDialog("-");
                            if(sharedPrefs.getjpin().equals("1"))
                                plugins.setInputDialog2(Pembayaran.this, "MASUKKAN PIN","OK", true,true);
                            else
                                plugins.setInputDialog2(Pembayaran.this, "MASUKKAN PIN","OK", true,false);
                        }
                    }
                });

                // Polls the shared value: "" cancels and leads to re-enabling the button, "-0-"
                // restarts, "-" keeps waiting, and anything else is taken as the PIN.
                while (true)
                {
                    if(plugins.getValueDialog().equals("")) break;

                    if(plugins.getValueDialog().equals("-0-"))
                    {
                        plugins.setValueDialog("-");
                        // Restarts with n = 0 on a new thread; this thread returns, so only one
                        // poller remains.
                        js(0);
                        return;
                    }

                    if(plugins.getValueDialog().equals("-"))
                    {
                        plugins.setDelay(1);
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                plugins.setProgresdialog(Pembayaran.this,"","Mohon tunggu");
                                bBeli.setEnabled(false);
                            }
                        });

                        historyDb.open();

                        // Both strings are ".idpel" keys used for the history counter lookups
                        // below.
                        String ppobnonpra="."+tujuan;
                        String detail_id="."+idpel;
                        String msg = kode_bayar;
                        // msg2 is the template with its placeholders removed, e.g.
                        // "BYR.[IDPEL].[PIN]" becomes "BYR", and serves as the history key.
                        msg = msg.replace(".[IDPEL]", "");
                        msg = msg.replace(".[PIN]", "");
                        msg = msg.replace("[QTY]", "");
                        String msg2 = msg;

                        String message = kode_bayar;
                        message = message.replace("[IDPEL]", tujuan);
                        message = message.replace("[QTY]", qty);
                        message.replace(".[PIN]", "");
                        message = message.replace("[PIN]",plugins.getValueDialog());

                        // The counter comes from history; 0 becomes 1 so the first transaction is
                        // numbered 1.
                        counter = historyDb.getCounter2(ppobnonpra, msg2);
                        if (counter == 0) {
                            counter = 1;
                        }

                        // For a repeat (n == 1), the counter is raised while the history lookup
                        // still reports a positive count for that counter plus ".idpel".
                        if(n==1) {
                            // skip counters that are already in the history
                            while (historyDb.getCounter2(counter + detail_id, msg2) > 0) {
                                counter++;
                            }
                        }
                        // Puts the counter before every occurrence of the id, e.g.
                        // "BYR.12345.1111" with counter 2 becomes "BYR.2.12345.1111".
                        message = message.replace(tujuan, counter + "." + tujuan);

                        MyXMPP.setReceivedFrom("-");
                        boolean terkirim = false;
                        try {
                            messenger.sendMessanges(
                                    sharedPrefs.getToken(),
                                    sharedPrefs.getCenter(),
                                    message,
                                    sharedPrefs.getImei(),
                                    sharedPrefs.getTipe(),
                                    sharedPrefs.getUsername(),
                                    sharedPrefs.getPassword(),
                                    sharedPrefs.getPin(),
                                    sharedPrefs.getNama(),
                                    sharedPrefs.getKode()
                            );
                            // terkirim becomes true only if sendMessanges returns without
                            // throwing.
                            terkirim = true;
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        historyDb.close();
                        // On a send failure, the error dialog's OK button closes the screen, so
                        // the button is not re-enabled here.
                        if (!terkirim) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    plugins.stopProgresdialog();
                                    setDialog("Gagal mengirim pesan. Silahkan coba lagi", false);
                                }
                            });
                            return;
                        }

                        timeout=0;

                        while(true)
                        {
                            // Counted at the top of the loop, so the continue paths below still
                            // move toward the timeout.
                            timeout++;
                            sharedPrefs.setnodialog(100);

                            // The sender is reset before sending and right after each read, so a
                            // reply is examined on the pass after it arrives.
                            plugins.setDelay(1);
                            String from = MyXMPP.getReceivedFrom();
                            MyXMPP.setReceivedFrom("-");
                            if (from != null)
                            {
                                // Only replies from configured senders count. The uppercased reply
                                // must contain idpel as given, otherwise the pass is skipped.
                                if(server.getYmSender().contains(from)){

                                    String reply = MyXMPP.getReceivedMsg();
                                    if(!reply.toUpperCase().contains(idpel))
                                    {
                                        continue;
                                    }
                                    else
                                    {
                                        plugins.stopProgresdialog();
                                    }
                                    // Success path: posts to trx_temp, records two history
                                    // entries, closes both earlier screens through their static
                                    // references and opens History.
                                    if (reply.toUpperCase().contains("SDG DIPROSES")) {

                                        volleyPost(Pembayaran.this.getIntent().getStringExtra("kode_produk"), idpel);

                                        plugins.setDelay(1);
                                        historyDb.open();
                                        historyDb.insertHistory(format.getToday("yyyy-MM-dd HH:mm:ss"), message, "1");

                                        String tmpmsg = message;
                                        int zz = tmpmsg.indexOf("." + qty);

                                        // The stored id is the text from index 2 up to the first
                                        // "." followed by qty.
                                        tmpmsg = tmpmsg.substring(2, zz);
                                         historyDb.insertHistory2(buat_jam(reply), tmpmsg, "1", tujuan);
                                        historyDb.close();
                                          Konfirmasi.vI.finish();
                                        Payment.currentActivity.finish();
                                        Intent i = new Intent(Pembayaran.this, History.class);
                                        i.putExtra("jmlPsn",format.getJmlpsn());
                                        startActivity(i);
                                        Pembayaran.this.finish();
                                        break;
                                    } else {

                                        if (reply.toUpperCase().contains("SDH PERNAH"))
                                        {
                                            // Trims the reply to the part from "JAM" up to ". TRX"
                                            // when both are found past index 0, then asks through
                                            // sudahpernah whether to repeat.
                                            int z = reply.indexOf("JAM");
                                            int zz = reply.indexOf(". TRX");
                                            if(zz>0 && z>0)
                                            {
                                                reply = reply.substring(z, zz);
                                            }
                                            emp = 0;
                                            emp2 = 2;
                                            String msgfinish = reply;

                                            historyDb.open();
                                            historyDb.insertHistory(format.getToday("yyyy-MM-dd HH:mm:ss"), message, "1");
                                            historyDb.close();

                                            sudahpernah(counter, message, msgfinish);

                                             break;
                                        }else
                                        {
                                            // Any other reply is shown as-is, and its OK button
                                            // closes the screen.
                                            String msgfinish = reply;

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setDialog(msgfinish, false);
                                                    return;
                                                }
                                            });
                                            emp2 = 2;
                                            break;
                                        }

                                    }
                                }

                            }

                            // After 20 passes without a matching reply, the timeout dialog is
                            // shown.
                            if(timeout<20)
                            {
                                continue;

                            }else
                            {
                                plugins.stopProgresdialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setDialog("TIMEOUT, Tidak ada respon dari server. Silahkan cek histori transaksi anda", false);

                                    }
                                });
                                timeout=0;
                                break;
                            }

                        }


                        historyDb.close();
                        return;
                    }
                }
                // Reached only when the dialog value is "", i.e. the PIN dialog was cancelled;
                // buying becomes possible again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button Beli= (Button) findViewById(R.id.b_beli);
                        Beli.setEnabled(true);
                    }
                });

            }

        };

        thread.start();
    }

    /**
     * Asks whether to repeat a transaction that was already made, proposing counter + 1, and polls
     * the shared dialog value for the answer.
     */
    private void sudahpernah(final Integer counter, final String history_replace, final String msg)
    {

        Thread thread2 = new Thread() {
            @Override
            public void run() {
                timeout=0;

                // Reset before the dialog opens so an old answer is not read as this one.
                plugins.setValueDialog("-");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        plugins.setYesNoDialog(Pembayaran.this,
                                "Transaksi Sudah pernah " +
                                        msg +
                                        " mau transaksi lagi yang ke : "+(counter+1)+"?",
                                "YA",
                                "TIDAK",
                                false
                        );
                    }
                });
                for (;;){
                    plugins.setDelay(1);

                    String output = plugins.getValueDialog();

                    switch(output){
                        // "1" (yes) repeats through authenticate(1), which makes js skip counters
                        // already in history. "2" and "c" end the thread and leave the screen as
                        // it is.
                        case "1":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    authenticate(1);
                                }
                            });
                            return;
                        case "2": {
                            return;
                        }

                        case "c": {

                            return;
                        }
                        default:
                            continue;
                    }
                }
            }

        };

        thread2.start();
    }



    /**
     * The dialog cannot be dismissed by tapping outside it, and OK finishes the activity, so every
     * result dialog ends this screen. h does not change the behaviour.
     */
    public void setDialog(String msg,boolean h)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Pembayaran.this);
        alertDialogBuilder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private void addListenerButton()
    {
        bBeli = (Button) findViewById(R.id.b_beli);
        bBeli.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String beli =  spinner.getSelectedItem().toString();

                // QRIS and the flat-fee option go to Inject with the raw total as nominal and the
                // displayed total, fee included, as harga.
                if(beli.equals("QRIS") || beli.equals("ALFAMART") )
                {
                    Intent i = new Intent(Pembayaran.this, Inject.class);
                    i.putExtra("jenis", beli);
                    i.putExtra("nominal", String.valueOf(totalharga));
                    i.putExtra("tujuan", getIntent().getStringExtra("idpel"));
                    i.putExtra("kode_produk", getIntent().getStringExtra("kode_produk"));
                    i.putExtra("harga", total_harganya.getText());
                    i.putExtra("nama", getIntent().getStringExtra("nama_produk").toUpperCase());
                    startActivity(i);

                    // Each earlier screen is finished inside its own try, so a missing one does
                    // not stop the hand-off.
                    try{
                        Konfirmasi.vI.finish();
                    }catch (Exception e) {}
                    try{
                        Payment.currentActivity.finish();
                    }catch (Exception e) {}
                    finish();
                }else{
                    try {

                    // Wallet path: empties the list returned by getAlMsg by removing its head as
                    // many times as it had entries before the loop, then disables the button and
                    // starts authentication with n = 0.
                    alRecFrom = MyXMPP.getAlMsg();
                        if (alRecFrom.size() > 0) {
                            int p = alRecFrom.size();
                            for (int x = 0; x < p; x++) {
                                MyXMPP.removeAlFromMsg(0);
                            }
                            bBeli.setEnabled(false);
                            authenticate(0);
                        } else {
                            bBeli.setEnabled(false);
                            authenticate(0);
                        }
                    }catch (Exception e)
                    {
                        bBeli.setEnabled(false);
                        authenticate(0);
                    }
                }

            }
        });
    }

}
