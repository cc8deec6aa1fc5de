/*
 * Confirmation screen for paying a bill. onCreate matches the biller's reply text (the keterangan
 * extra) against pattern templates from detail_regex_sukses, fills the list with label/value rows
 * through parseDetail, and starts balance checks through ceksaldo. The spinner chooses between
 * paying from balance and a QRIS or ALFAMART hand-off. For QRIS and ALFAMART, the buy button
 * passes the amounts to Inject and closes the confirmation screens. For balance, it runs
 * authenticate, then js, which builds the XMPP command from the intent's template and PIN, sends
 * it and polls MyXMPP's shared received-message fields until a reply, a retry or a timeout. js and
 * sudahpernah run on background threads and talk to plugin's dialogs through the shared value that
 * plugin.getValueDialog returns.
 */
package id.com.melvono.javapay.payment;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

public class Pembayaran extends AppCompatActivity {
    static final int PICK_CONTACT_REQUEST = 1;
    private static final int RESULT_PICK_CONTACT = 85500;

    /**
     * Pass counter for the reply wait in js. It is reset to 0 when js or sudahpernah starts and
     * again after a send.
     */
    private int timeout = 0;
    private plugin plugin;

    /**
     * Local history table. js opens and closes it around each use, and its per-command counter
     * numbers repeated payments of the same bill.
     */
    private tbHistory history;
    private MyXMPP messenger;
    Toolbar toolbar;
    private provider provider;
    /**
     * Starts as the command template from the intent. js reloads the template from the intent on
     * every attempt before filling it in, so a retry never builds on an earlier filled command.
     */
    private String kode_bayar;
    private String kode_produk;
    private format formatter;
    private Sharedpref prefs;
    private String msg;
    private int listPosition;
    private ArrayList alRecFrom;
    private int counter;
    /**
     * Raw fee from the intent. onCreate replaces it with formatted text, so the total-minus-fee
     * arithmetic there re-reads the intent extra instead of this field.
     */
    private String fee;
    private String enduser;
    private TextView txtsaldojp;
    RecyclerViewAdapterPPOB adapter;
    /**
     * Rows shown in the list. onCreate adds the fixed rows, parseDetail appends one row per
     * matched label, and the adapter is built over this same list.
     */
    List<DataPPOB> data_2 = new ArrayList<DataPPOB>();
    private RecyclerView recyclerView;
    private TextView t_harga;
    private TextView t_idpel;
    private TextView t_kode_produk;
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private EditText etNomortujuan;
    private Button bBeli;
    private Button bCari;
    private  TextView total_layanan;
    private  TextView total_harganya;
    private  TextView txttotallayanan;
    private  TextView txttotalharganya;
    /**
     * 1 while the PIN comes from the biometric prompt, so js skips its PIN dialog. 0 when the user
     * must type the PIN.
     */
    private int biometricUsed = 0;

    private Spinner spinner;
    private Spinner sNominal;
    private int pendingFlag=0;
    /**
     * Total price as a plain integer string from the intent. The QRIS and ALFAMART branches parse
     * it, and the buy button passes it to Inject.
     */
    private String totalharga;
    private String keterangan;
    /**
     * Amount the balance must cover when SALDO PAYAPP is selected. It stays 0 unless onCreate
     * finds both fee and totalharga and stores total minus fee here.
     */
    private Integer potongan_saldo=0;
    private int pendingFlag2=0;
    private RelativeLayout tidakcukup;

    /**
     * Static handle on the most recently created instance, set in onCreate.
     */
    public static AppCompatActivity vI;

    

    /**
     * Builds the screen from intent extras. The buy button starts disabled and is enabled only by
     * a balance check that finds enough saldo, or by choosing QRIS or ALFAMART.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfirmasi_ppob);
        recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Pembayaran.vI = this;

        history = new tbHistory(this);
        messenger = new MyXMPP();
        formatter = new format();

        prefs = new Sharedpref(this);
        // Records the current time as the active time and stores 100 as the dialog number, then
        // commits both.
        prefs.setActive_time(formatter.getNown());
        prefs.setnodialog(100);

        prefs.setCommit();

        TextView ex = (TextView) findViewById(R.id.page_title);
        ex.setText("KONFIRMASI PEMBAYARAN");

        plugin = new plugin();

        bBeli = (Button) findViewById(R.id.b_beli);
        bBeli.setEnabled(false);
        kode_bayar = getIntent().getStringExtra("kode_bayar");
        enduser= getIntent().getStringExtra("enduser");

        fee = getIntent().getStringExtra("fee");
        totalharga = getIntent().getStringExtra("totalharga");
        total_layanan = (TextView) findViewById(R.id.total_layanan);
        total_harganya = (TextView) findViewById(R.id.total_harganya);

        txttotallayanan = (TextView) findViewById(R.id.txt_biaya);
        txttotalharganya = (TextView) findViewById(R.id.txt_total_harnya);

        // The templates and the reply text are both upper-cased, so the literal matching in
        // parseDetail works the same whatever case either side uses.
        String detail_regex_sukses = getIntent().getStringExtra("detail_regex_sukses");
        detail_regex_sukses = detail_regex_sukses.toUpperCase();
        String detail = getIntent().getStringExtra("keterangan");
        detail = detail.toUpperCase();

        tidakcukup = (RelativeLayout) findViewById(R.id.tidakcukup);


        ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each element of the JSON array is one candidate template (its DETAIL_REGEX string). The
        // first one that parseDetail accepts decides the rows shown.
        try {
            JSONArray jo = new JSONArray(detail_regex_sukses);
            for (int l = 0; l < jo.length(); l++) {
                // Cleared on every pass, so rows that a failed template added before parseDetail
                // returned 0 are dropped before the next template is tried.
                data_2.clear();

                DataPPOB data = new DataPPOB();
                data.judul = "KODE PRODUK";
                data.desk = getIntent().getStringExtra("txtkodeproduk");
                data_2.add(data);

                DataPPOB data1 = new DataPPOB();
                data1.desk="";
                data1.judul = getIntent().getStringExtra("txtdeskripsi");
                data_2.add(data1);

                JSONObject jo_inside = jo.getJSONObject(l);
                String raw_detail = jo_inside.getString("DETAIL_REGEX");
                // Returns 1 when the template matched the reply (or was empty) and 0 otherwise. On
                // success it has already appended the parsed label rows.
                int result = parseDetail(detail, raw_detail);
                if (result > 0) {
                    DataPPOB data2 = new DataPPOB();
                    if (fee != null) {
                        try {
                            fee = formatter.getMoneyformat(fee);
                        } catch (Exception e) {
                        }

                        data2.judul = "FEE";
                        data2.desk = fee;
                        data_2.add(data2);

                        if (totalharga != null) {
                            // Example: totalharga "52500" and fee extra "2500" give a deduction of
                            // 50000. That amount is checked against the balance now and kept in
                            // potongan_saldo for when SALDO PAYAPP is selected again.
                            Integer tot_harga = Integer.parseInt(totalharga);
                            Integer fee_bay = Integer.parseInt(getIntent().getStringExtra("fee"));
                            Integer potongan = tot_harga - fee_bay;
                            ceksaldo(potongan_saldo = potongan);
                            String pot = potongan.toString();
                            try{
                                pot = formatter.getMoneyformat(pot);
                            }catch (Exception e){

                            }
                            DataPPOB data5 = new DataPPOB();
                            data5.judul = "POTONGAN SALDO";
                            data5.desk = pot;
                            data_2.add(data5);

                        }
                    }

                    String biaya_admotPajak = "";
                    // The price text is reduced to digits before parsing. "Rp. 50.000" becomes
                    // "RP. 50.000", then "RP 50000" with dots gone, "RP50000" with spaces gone,
                    // and finally "50000".
                    if (getIntent().getStringExtra("txtharga") != null) {
                        biaya_admotPajak = getIntent().getStringExtra("txtharga");
                        biaya_admotPajak  = biaya_admotPajak.toUpperCase();

                        biaya_admotPajak = biaya_admotPajak.toUpperCase();
                        biaya_admotPajak = biaya_admotPajak.replace(",", "");
                        biaya_admotPajak = biaya_admotPajak.replace(".", "");
                        biaya_admotPajak = biaya_admotPajak.replace(" ", "");
                        biaya_admotPajak = biaya_admotPajak.replace("RP", "");
                        // This is a second, independent balance request when a fee row was also
                        // added. Each request updates the same views when its response arrives.
                        ceksaldo(Integer.parseInt(biaya_admotPajak));

                        try{
                            // The formatted display value is rebuilt from the original extra,
                            // because the stripped copy above was only needed for the number.
                            biaya_admotPajak = getIntent().getStringExtra("txtharga").toUpperCase();
                            biaya_admotPajak = formatter.getMoneyformat(biaya_admotPajak);

                        }catch (Exception e){

                        }

                        DataPPOB data3 = new DataPPOB();
                        data3.judul = "HARGA";
                        data3.desk = biaya_admotPajak;


                        data_2.add(data3);

                    }

                    // The adapter is bound only here, so when no template matches the list gets no
                    // adapter at all.
                    addItemsOnSpinnerNominal();

                    // Stops at the first matching template, so later templates are never tried.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        addListenerButton();

        TextView bonus_saldo = (TextView) findViewById(R.id.topupsaldo);
        bonus_saldo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Pembayaran.this, Tiket.class));

            }
        });

        // Runs after the listeners are in place, because selecting a spinner item changes the buy
        // button's state.
        spin();

    }

    /**
     * Restarts Services whenever the screen returns to the foreground and it is not running. Any
     * failure to check or start it is ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (!isMyServiceRunning(Services.class)) {
                startService(new Intent(this, Services.class));
            }
        } catch (Exception e) {

        }

    }

    /**
     * Compares the fully qualified class name against ActivityManager's running-service list. On
     * recent Android versions that list covers only the app's own services.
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

    /**
     * Position 0, SALDO PAYAPP, is the default selection. Its branch in the listener therefore
     * runs first and starts a balance check.
     */
    private void spin() {
        List<String> listnya = new ArrayList<String>();

        listnya.add("SALDO PAYAPP");
        listnya.add("QRIS");
        listnya.add("ALFAMART");
        String[] spin_saldo = listnya.toArray(new String[listnya.size()]);
        addItemsOnSpinnerNominalnya(spin_saldo);
    }

    private void addItemsOnSpinnerNominalnya(final String[] listnya) {
        txtsaldojp = (TextView) findViewById(R.id.saldojp);
        spinner = (Spinner) findViewById(R.id.txtsaldojp);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, listnya);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // Setting the adapter selects position 0, and Android delivers an initial onItemSelected
        // for it. The SALDO branch therefore runs once right after the screen opens.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // QRIS uses a percentage fee from prefs, rounded up. Example: total 10001 at 0.7
                // gives 70.007, rounded up to 71, so the total shown is 10072.
                if (parent.getItemAtPosition(position).toString().equals("QRIS")) {
                    // Hides the insufficient-balance notice and clears the balance text, because
                    // the balance is not used for this method.
                    tidakcukup.setVisibility(View.GONE);
                    txtsaldojp.setText("");
                    String qris = prefs.getqris();
                    double qrisfee = Double.parseDouble(qris);
                    int total_harga = Integer.parseInt(totalharga);
                    double totalharga2 = total_harga;
                    double totalfee =Math.ceil((double) (totalharga2 * qrisfee/100));

                    total_layanan.setText("Rp. " + formatter.getMoneyformat(String.valueOf((int) totalfee)));
                    total_harganya.setText("Rp. " + formatter.getMoneyformat(String.valueOf((int) totalfee + total_harga)));
                    txttotallayanan.setText("Biaya Layanan QRIS");

                    total_layanan.setVisibility(View.VISIBLE);
                    total_harganya.setVisibility(View.VISIBLE);
                    txttotallayanan.setVisibility(View.VISIBLE);
                    txttotalharganya.setVisibility(View.VISIBLE);
                    bBeli.setEnabled(true);

                } else if (parent.getItemAtPosition(position).toString().equals("ALFAMART")) {
                    tidakcukup.setVisibility(View.GONE);
                    txtsaldojp.setText("");
                    int total_harga = Integer.parseInt(totalharga);
                    String alfa = prefs.getalfa();
                    int alfafee = Integer.parseInt(alfa);


                    total_layanan.setText("Rp. " + formatter.getMoneyformat(String.valueOf(alfafee)));
                    total_harganya.setText("Rp. " + formatter.getMoneyformat(String.valueOf(alfafee + total_harga)));
                    txttotallayanan.setText("Biaya Layanan ALFAMART");

                    total_layanan.setVisibility(View.VISIBLE);
                    total_harganya.setVisibility(View.VISIBLE);
                    txttotallayanan.setVisibility(View.VISIBLE);
                    txttotalharganya.setVisibility(View.VISIBLE);
                    bBeli.setEnabled(true);

                }

                else {
                    bBeli.setEnabled(false);

                    total_layanan.setVisibility(View.GONE);
                    total_harganya.setVisibility(View.GONE);
                    txttotallayanan.setVisibility(View.GONE);
                    txttotalharganya.setVisibility(View.GONE);
                    txtsaldojp.setText("Rp. " + 0);
                    ceksaldo(potongan_saldo);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
    }

    /**
     * Fetches the balance on a new thread and updates the views on the UI thread. It enables the
     * buy button only when the balance reaches potongan; otherwise it shows the
     * insufficient-balance notice. It never disables the button itself.
     */
    private void ceksaldo(final Integer potongan) {
        Thread t = new Thread() {
            public void run() {
                // The request carries the stored account code and the device id with its dashes
                // removed.
                String url = "https://payment-server.example/android/get_saldo?kode=" + prefs.getKode() + "&imei=" + plugin.getImei(Pembayaran.this).replace("-", "");
                String data = plugin.getURL(url);
                try {
                    final JSONObject object = new JSONObject(data);
                    Pembayaran.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtsaldojp = (TextView) findViewById(R.id.saldojp);

                            try {
                                txtsaldojp.setText("Rp. " + object.getString("saldo"));

                                try {
                                    // Example: saldo "40000" against a potongan of 50000 shows the
                                    // notice and leaves the button as it was. Saldo "60000" turns
                                    // the amount green and enables the button.
                                    if (Integer.parseInt(object.getString("saldo")) >= potongan) {
                                        Button bBeli = (Button) findViewById(R.id.b_beli);
                                        txtsaldojp.setTextColor(Color.parseColor("#148F77"));
                                        bBeli.setEnabled(true);
                                    } else {
                                        tidakcukup.setVisibility(View.VISIBLE);

                                    }
                                    // Formatted for display, with commas turned into dots. When
                                    // saldo is not an integer, the catch below skips this step and
                                    // the raw value stays on screen.
                                    String saldo = formatter.getMoneyformat(object.getString("saldo"));

                                    saldo = saldo.replace(",", ".");

                                    txtsaldojp.setText("Rp. " + saldo);
                                } catch (Exception e) {
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {

                }

            }
        };
        t.start();
    }


    /**
     * Matches a template against the reply. Segments split on "~" are handled left to right, and
     * text in square brackets names a value taken from the reply between the literals around it.
     * Example: reply "NAMA:BUDI TAGIHAN:50000" with template "NAMA:[NAMA] TAGIHAN:[TAGIHAN]" adds
     * NAMA=BUDI and TAGIHAN=50000 (money-formatted). It returns 1 when everything matched and 0
     * when a literal is missing or anything throws.
     */
    private int parseDetail(String msg, String raw) {
        // An empty template counts as a match and adds no rows.
        if (!(raw.length() > 0)) {
            return 1;
        }

        String ringkasan = "";
        int res = 1;
        boolean finishing = false;
        while (!finishing) {
            try {
                String raw_kiri = raw;
                String raw_kanan = "";
                int pos_satuan = raw.indexOf("~");
                if (pos_satuan < 0) {
                    finishing = true;
                } else {
                    raw_kiri = raw.substring(0, pos_satuan);
                    // raw_kanan gets everything after the first "~", and that becomes the next
                    // segment once this one is done.
                    raw_kanan = raw.substring(pos_satuan + 1, raw.length() + pos_satuan + 1 - pos_satuan - 1);
                    raw = raw_kiri;
                }

                // Segments of zero or one character are skipped.
                if (raw.length() > 1) {
                    int pos_label = raw.indexOf("[");
                    // A "[" at index 0 fails this test, and that segment is treated as plain
                    // literal text in the branch below.
                    if (pos_label > 0) { //kalau terdapat brace
                        String label[] = new String[4];
                        int job_todo = 1;
                        String substring = msg;
                        // label[0] is the literal before a label, label[2] is the label, and
                        // label[1] is the literal after it, which ends the value. When i is 1, raw
                        // is not advanced, so the next pass's label[0] is this pass's label[1].
                        while (job_todo > 0) {
                            // label[0] teks kiri, label[1] teks kanan, label[2] dan label[3] nama label
                            for (int i = 0; i < 2; i++) {
                                pos_satuan = raw.length();
                                pos_label = raw.indexOf("[");
                                int pos_label_end = raw.indexOf("]");
                                // No further label: the rest of the segment becomes this slot's
                                // literal and ends the job loop. An empty rest means the value
                                // runs to the end of the reply.
                                if ((pos_label < 0) || (pos_label_end < 0)) {
                                    label[i] = raw.substring(0, 0 + pos_satuan);
                                    job_todo = 0;
                                    break;
                                } else {
                                    label[i] = raw.substring(0, 0 + pos_label);
                                    String isi_label = raw.substring(pos_label, pos_label + pos_label_end + 1 - pos_label);
                                    if (i == 0) {
                                        label[2] = isi_label;
                                        raw = raw.substring(pos_label_end + 1, pos_label_end + 1 + pos_satuan - pos_label_end - 1);
                                    } else {
                                        label[3] = isi_label;
                                    }
                                }
                            }

                            // The anchor literal must appear in what remains of the reply.
                            // Otherwise the whole template fails.
                            if (substring.indexOf(label[0]) < 0) {
                                return 0;
                            }
                            int pos_label_depan = substring.indexOf(label[0]) + label[0].length();
                            pos_label = substring.length();

                            if (pos_label >= pos_label_depan) {
                                substring = substring.substring(pos_label_depan, pos_label_depan + pos_label - pos_label_depan);
                            }
                            // With a closing literal the value ends where that literal starts.
                            // Otherwise it takes the rest. In the example, "50000" follows
                            // "TAGIHAN:" in an 18-character remainder, so the value length is 18 -
                            // 13 = 5.
                            if (label[1]!=null && !label[1].isEmpty()) {
                                pos_label = substring.indexOf(label[1]);
                            }else{
                                pos_label = pos_label - pos_label_depan;
                            }

                            if (pos_label >= 0) {
                                String nama_label = label[2].replace("[","").replace("]","");

                                ringkasan += nama_label.toUpperCase() + substring.substring(0, 0 + pos_label);
                                ringkasan += "\r\n";

                                String hasil = substring.substring(0, 0 + pos_label);

                                // Values of at most seven digits get money formatting, except
                                // under labels containing ID PELANGGAN or PERIODE. "50000" is
                                // formatted, while "12345678" stays as it is.
                                if(hasil.length()<=7 && !nama_label.toUpperCase().contains("ID PELANGGAN") && !nama_label.toUpperCase().contains("PERIODE")) {
                                    if (hasil.trim().matches("^[0-9]*$")) {
                                        try {
                                            hasil = formatter.getMoneyformat(hasil);
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                                DataPPOB data2 = new DataPPOB();
                                data2.judul = nama_label.toUpperCase();
                                data2.desk = hasil;
                                data_2.add(data2);

                                // Moves msg past the value, so later "~" segments search from
                                // there. The job loop keeps using its own trimmed copy in
                                // substring.
                                if (!"".equals(label[1])) {
                                    msg = substring.substring(pos_label + 1, pos_label + 1 + substring.length() - pos_label - 1);
                                }
                                res = 1;
                            } else {
                                // The closing literal is missing from the reply, so the template
                                // fails. Rows already appended stay in data_2 until onCreate
                                // clears them.
                                return 0;
                            }
                        }
                    } else if ((pos_label = msg.indexOf(raw)) >= 0) {
                        msg = msg.substring(pos_label + raw.length(), msg.length());
                    }

                }

                raw = raw_kanan;
            } catch (Exception e) {
                res = 0;
                break;
            }
        }
        return res;

    }

    /**
     * Builds a fresh adapter over data_2 and attaches it to the list along with a new layout
     * manager.
     */
    public void addItemsOnSpinnerNominal() {

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_main);
        adapter = new RecyclerViewAdapterPPOB(this, data_2);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));


    }

    private String buat_jam(String msg) {
        String jam = formatter.getToday("yyyy-MM-dd HH:mm:ss");
        String date = formatter.getToday("yyyy-MM-dd");
        String sec = formatter.getToday("ss");
        int pos_at = msg.indexOf("@");
        String hasil = "";

        if (pos_at >= 0) {
            hasil = msg.substring(pos_at + 1, pos_at + 2 + msg.length() - pos_at - 2);
            pos_at = hasil.indexOf(",");

            if (pos_at >= 0) {
                hasil = hasil.substring(0, 0 + pos_at); //jam
                jam = date + " " + hasil + ":" + sec;
            }
        }
        return jam;
    }

    /**
     * Posts the product code and customer id to the trx_temp endpoint through plugin, together
     * with the account code.
     */
    private void volleyPost(String kode,String msisdn) {

        String url = "https://payment-server.example/android/trx_temp?kode=" + prefs.getKode() + "&imei=" + plugin.getImei(this).replace("-", "");
        plugin.volleyPost(this, url, prefs.getKode(), msisdn,kode);
    }

    /**
     * Runs the balance payment. The UI thread shows the PIN dialog unless the biometric prompt
     * already supplied the PIN. A background thread polls the dialog value, builds and sends the
     * command, and then polls for the reply.
     */
    public void js() {
        pendingFlag = 1;
        pendingFlag2 = 0;
        Thread t = new Thread() {
            public void run() {

                timeout = 0;
                runOnUiThread(new Runnable() {
                    public void run() {
                        messenger.isLogin();
                        // With biometricUsed at 1, authenticate has already stored the saved PIN
                        // as the dialog value, so the loop below proceeds at once.
                        if(biometricUsed == 0){ //jika belum pakai biometric
                            plugin.setValueDialog("-");

                            if (prefs.getjpin().equals("1")) {
                                plugin.setInputDialog2(Pembayaran.this, "MASUKKAN PIN", "OK", true,true);
                            } else {
                                plugin.setInputDialog2(Pembayaran.this, "MASUKKAN PIN", "OK", true,false);
                            }
                        }

                    }
                });

                // Dialog value protocol: "" ends the wait and re-enables the button, "-0-"
                // restarts js, "-" means still waiting, and anything else is the PIN. Each branch
                // that handles a PIN ends in a return.
                while (!plugin.getValueDialog().equals("")) {
                    if (plugin.getValueDialog().equals("-0-")) {
                        plugin.setValueDialog("-");
                        js();
                        return;
                    } else if (!plugin.getValueDialog().equals("-")) {
                        history.open();
                        String idpel = getIntent().getStringExtra("idpel");
                        counter =0;
                        kode_bayar = getIntent().getStringExtra("kode_bayar");
                        // Example: template "PLN.[IDPEL].[PIN]", idpel 1234, PIN 9999 and a stored
                        // counter of 0 give "PLN.1.1234.9999".
                        kode_bayar = kode_bayar.replace("[IDPEL]", idpel);

                        // The history key leaves out the PIN and the counter, for example
                        // "PLN.1234", so repeat payments of one bill share a counter.
                        String kode_belobang = kode_bayar.replace(".[PIN]", "");

                        kode_bayar = kode_bayar.replace("[PIN]", plugin.getValueDialog());
                        counter = history.getCounter(kode_belobang);

                        counter += 1;
                        // Puts the attempt number in front of the customer id, which makes each
                        // repeat a distinct command.
                        kode_bayar = kode_bayar.replace(idpel, String.valueOf(counter) + "." + idpel);

                        if(enduser!=null) {
                            kode_bayar = kode_bayar + "." + enduser;
                        }
                        // The sender is cleared before sending, so a reply left over from an
                        // earlier exchange is not taken as the answer to this one.
                        MyXMPP.setReceivedFrom("-");
                        boolean terkirim = false;
                        try {
                            messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), kode_bayar, prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
                            terkirim = true;
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                plugin.setProgresdialog(Pembayaran.this, "", "Mohon tunggu");
                            }
                        });
                        history.close();
                        // On a send failure, the dialog closes the screen when dismissed.
                        if (!terkirim) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    plugin.stopProgresdialog();
                                    setDialog("Gagal mengirim pesan. Silahkan coba lagi", false);
                                }
                            });
                            return;
                        }
                        timeout = 0;
                        while (true) {
                            timeout++;
                            prefs.setnodialog(100);


                            // The sender is reset before sending and right after each read, so a
                            // reply is examined on the pass after it arrives.
                            plugin.setDelay(1);
                            String from = MyXMPP.getReceivedFrom();
                            MyXMPP.setReceivedFrom("-");
                            // Only messages from a sender listed in server.getYmSender are
                            // examined. A known sender whose message lacks the customer id keeps
                            // the loop waiting without counting toward the timeout branch.
                            if (from != null && server.getYmSender().contains(from)) {
                                String msg = MyXMPP.getReceivedMsg();

                                if (msg.toUpperCase().contains(idpel)) {
                                    plugin.stopProgresdialog();

                                    //tambahkan history lokal sebagai penanda sudah pernah transaksi
                                    history.open();
                                    // The first attempt is recorded, so a later payment for the
                                    // same bill starts from a stored counter.
                                    if (counter == 1) {
                                        history.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"),kode_belobang,"1");
                                    }
                                    history.close();

                                    // Processing reply: the transaction is posted, logged with its
                                    // reply time, and the user is sent to History.
                                    if (msg.toUpperCase().contains("SDG DIPROSES")) {
                                        plugin.setDelay(1);

                                        volleyPost(getIntent().getStringExtra("txtkodeproduk"),idpel);

                                        history.open();

                                        if (counter == 1) {
                                            history.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"),kode_belobang,"1");
                                        }

                                        // The command prefix before the first dot, for example
                                        // "PLN" from "PLN.1.1234.9999", is what goes into the
                                        // second history table.
                                        String kode_awal = kode_bayar.substring(0,kode_bayar.indexOf("."));
                                        history.insertHistory2(buat_jam(msg),kode_awal,"1",idpel);
                                        history.close();
                                        try {
                                            // Earlier confirmation screens are closed if they
                                            // still exist. A null or already-finished handle only
                                            // throws, and that is ignored.
                                            Konfirmasi.vI.finish();
                                        } catch (Exception e) {
                                        }

                                        try {
                                            Payment.currentActivity.finish();
                                        } catch (Exception e) {
                                        }

                                        Intent cd = new Intent(Pembayaran.this, History.class);
                                        cd.putExtra("jmlPsn", format.getJmlpsn());

                                        startActivity(cd);
                                        Pembayaran.this.finish();
                                        return;
                                    } else if (msg.toUpperCase().contains("SDH PERNAH ")) {
                                        String action = "";
                                        // Keeps the time part, for example "JAM 10:00" from "...
                                        // JAM 10:00. TRX ...". When either marker is absent or at
                                        // index 0, the whole reply is shown.
                                        int pos_action = msg.indexOf("JAM");
                                        int pos_action_end = msg.indexOf(". TRX");
                                        if (pos_action_end > 0 && pos_action > 0) {
                                            action = msg.substring(pos_action, pos_action_end);
                                        } else {
                                            action = msg;
                                        }

                                        pendingFlag=0;
                                        pendingFlag2=1;
                                        sudahpernah(counter,kode_belobang,action);
                                        return;

                                    } else {
                                        // Any other reply for this customer is shown as-is, and
                                        // dismissing it closes the screen.
                                        final String pesan = msg;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                setDialog(pesan,false);
                                            }
                                        });
                                        pendingFlag2=1;
                                        return;
                                    }
                                }
                            } else {
                                // Pass 20 without a reply resends the same command once, on the UI
                                // thread.
                                if (timeout == 20) {
                                    plugin.stopProgresdialog();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            history.open();
                                            try {
                                                messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), kode_bayar, prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
                                            } catch (XmppStringprepException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    plugin.setProgresdialog(Pembayaran.this, "", "Mohon tunggu");
                                                }
                                            });
                                            history.close();
                                        }
                                    });
                                } else if (timeout >= 20) {
                                    plugin.stopProgresdialog();

                                    final String Pesan = "TIMEOUT, Tidak ada respon dari server. Silahkan cek histori transaksi anda";
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setDialog(Pesan,false);
                                        }
                                    });

                                    timeout = 0;
                                    return;
                                }
                            }
                        }
                    }
                    plugin.setDelay(1);
                }
                // Reached only when the dialog value becomes "", so the user can press the button
                // again.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Button bBayar = (Button) findViewById(R.id.b_beli);
                        bBayar.setEnabled(true);
                    }
                });

            }
        };
        t.start();
    }

    /**
     * Asks on a background thread whether to repeat an already-paid bill. "1" restarts
     * authentication and then js, which rereads the counter from history. "2" or "c" drops the
     * attempt and leaves the button disabled.
     */
    private void sudahpernah(final Integer counter, final String kode_bayar,final String action){
        Thread t = new Thread() {
            public void run() {
                timeout = 0;

                plugin.setValueDialog("-");
                plugin.setDelay(1);
                runOnUiThread(new Runnable() {
                    public void run() {
                        plugin.setYesNoDialog(Pembayaran.this, "Transaksi Sudah pernah " + action + " mau transaksi lagi yang ke : " + (counter+1) +"?", "YA", "TIDAK", false);
                    }
                });
                while (true) {
                    plugin.setDelay(1);
                    // Any other value, including the "-" set above, keeps polling.
                    switch (plugin.getValueDialog()) {
                        case "1":
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    authenticate();
                                }
                            });
                            return;
                        case "2":
                        case "c":
                            return;
                        default:
                            break;
                    }

                }

            }
        };
        t.start();
    }

    /**
     * The dialog cannot be cancelled, and its OK button finishes this activity, so every message
     * shown here ends the screen.
     */
    public void setDialog(String pesan, final boolean flag) {
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(Pembayaran.this);
        myBuilder.setMessage(pesan)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog myAlert = myBuilder.create();
        myAlert.show();
    }

    /**
     * Installs the buy action, chosen by the spinner's current text.
     */
    private void addListenerButton() {
        bBeli = (Button) findViewById(R.id.b_beli);
        bBeli.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String jenis = spinner.getSelectedItem().toString();
                // For QRIS and ALFAMART, the price, customer id, product and the displayed total
                // go to Inject. The confirmation screens in both packages and this one are then
                // closed.
                if (jenis.equals("QRIS") || jenis.equals("ALFAMART")) {
                    Intent intent = new Intent(Pembayaran.this, Inject.class);
                    intent.putExtra("jenis", jenis);
                    intent.putExtra("nominal", String.valueOf(totalharga));
                    intent.putExtra("tujuan", getIntent().getStringExtra("idpel"));
                    intent.putExtra("kode_produk", getIntent().getStringExtra("txtkodeproduk"));
                    intent.putExtra("harga", total_harganya.getText());
                    intent.putExtra("nama",getIntent().getStringExtra("txtdeskripsi").toUpperCase());
                    startActivity(intent);
                    // Each finish is wrapped separately, so a missing screen does not stop the
                    // others from closing.
                    try {
                        Konfirmasi.vI.finish();
                    } catch (Exception e) {
                    }

                    try {
                        id.com.melvono.javapay.denom.Konfirmasi.vI.finish();
                    } catch (Exception e) {
                    }

                    try {
                        id.com.melvono.javapay.denom.Payment.currentActivity.finish();
                    } catch (Exception e) {
                    }

                    try {
                        Payment.currentActivity.finish();
                    } catch (Exception e) {
                    }
                    finish();
                } else {
                    // Empties MyXMPP's queued messages before paying from balance. The button is
                    // disabled and authentication starts on every path, including when the queue
                    // cannot be read.
                    try {
                        alRecFrom = MyXMPP.getAlMsg();
                        if (alRecFrom.size() > 0) {
                            // Removing index 0 once per element present at the click clears
                            // exactly those messages.
                            for (int i = 0, size = alRecFrom.size(); i < size; i++) {
                                MyXMPP.removeAlFromMsg(0);
                            }
                            bBeli.setEnabled(false);
                            authenticate();
                        } else {
                            bBeli.setEnabled(false);
                            authenticate();
                        }
                    } catch (Exception e) {
                        bBeli.setEnabled(false);
                        authenticate();
                    }
                }
            }
        });

    }

    /**
     * Shows the biometric prompt. Success fills the dialog value with the stored PIN and runs js,
     * which sends without asking. An error switches to manual PIN entry through js.
     */
    private void authenticate(){
        try {
            biometricUsed = 1;
            plugin.setValueDialog("-");

            executor = ContextCompat.getMainExecutor(Pembayaran.this);
            biometricPrompt = new BiometricPrompt(Pembayaran.this, executor,
                    new BiometricPrompt.AuthenticationCallback() {

                        // The "PIN Manual" negative button also arrives here, because
                        // BiometricPrompt reports it as an error. It leads to the typed-PIN dialog
                        // in js.
                        @Override
                        public void onAuthenticationError(int errorCode,
                                                          CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            Toast.makeText(getApplicationContext(),
                                    "Input PIN Manual", Toast.LENGTH_SHORT).show();
                            biometricUsed = 0; //input manual
                            js();
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            biometricUsed = 1; //biometric
                            plugin.setValueDialog(prefs.getPin());
                            js();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            Toast.makeText(getApplicationContext(), "Authentication failed",
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("payapp")
                    .setSubtitle("Authenticate PIN")
                    .setNegativeButtonText("PIN Manual")
                    .build();
            biometricPrompt.authenticate(promptInfo);
        }catch(Exception e){
            plugin.setValueDialog("-");
            biometricUsed = 0; //input manual;
            js();
        }
    }
}
