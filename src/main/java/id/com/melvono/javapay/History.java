/*
 * Shows an agent's transaction report as four tabbed lists: individual transactions, plus the
 * summary arrays terlaris, grouptujuan and grouptanggal from the same server reply. get_menu
 * builds a query URL from the filter values kept in Sharedpref and fetches it on a worker thread.
 * On the UI thread it then rebuilds all four lists together with each list's row count, base total
 * and sell total. The tab listener and setposisi copy the counters of the selected tab, tracked in
 * posisi, into the summary labels. The filter sheet loads its status choices through get_status,
 * saves the chosen filter back to Sharedpref and reloads. onCreate seeds the filter with today's
 * date when none is stored, and onDestroy clears the dates so the next opening starts from today
 * again.
 */
package id.com.melvono.javapay;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import database.tbHistory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import library.DataHistori;
import library.JP_RecyclerViewHistori;
import library.JP_RecyclerViewTanggal;
import library.JP_RecyclerViewTerlaris;
import library.JP_RecyclerViewTujuan;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends AppCompatActivity {
    /**
     * Supplies the device identifier and the HTTP GET used by both loaders; getURL returns the
     * reply as a String directly, so it is only called from worker threads here.
     */
    private plugin networkPlugin;
    private int timeout = 0;
    private tbHistory historyDb;
    private TabLayout tabLayout;

    /**
     * Holds the filter (dates, status, keterangan, price flag) along with the base URL and agent
     * id that both request URLs are built from; filter writes in this class are followed by
     * setCommit.
     */
    private Sharedpref sharedPrefs;

    ViewPager viewpager;
    SwipeRefreshLayout swLayout;
    JP_RecyclerViewHistori adapter;
    JP_RecyclerViewTerlaris adapterterlaris;
    JP_RecyclerViewTujuan adaptertujuan;
    JP_RecyclerViewTanggal adaptertanggal;
    RecyclerView recyclerView;
    RecyclerView recyclerViewterlaris;
    RecyclerView recyclerViewttujuan;
    RecyclerView recyclerViewtanggal;
    /**
     * Backing lists for tabs 0 to 3 in order: transactions, terlaris, grouptujuan and
     * grouptanggal. get_menu clears and refills each list in place and then hands it to a new
     * adapter.
     */
    List<DataHistori> data = new ArrayList<DataHistori>();
    List<DataHistori> data2 = new ArrayList<DataHistori>();
    List<DataHistori> data3 = new ArrayList<DataHistori>();
    List<DataHistori> data4 = new ArrayList<DataHistori>();

    private WebView webView;
    private format formatter;
    /**
     * Index of the selected tab, 0 to 3, written by the tab listener; setposisi reads it after a
     * reload to choose which counters to show. It starts at 0 to match the first tab.
     */
    private int posisi =0;
    TextView txttotalharga,txttotalhargamargin,txt_total_hargafix;
    /**
     * Counters for tab 0: number of rows listed, sum of harga, and sum of harga_jual. The margin
     * label shows totalhargafix - totalharga; for example, 11500 - 10000 passes 1500 to
     * getMoneyformat.
     */
    private int jml_data =0;
    private int totalharga =0;
    private int totalhargafix =0;

    TextView txtjmlhrg;
    /**
     * Counters for tab 1, summed from total_harga (into totalharga_terlaris) and harga_fix (into
     * grandtotalharga_terlaris) of the terlaris rows; their difference is the margin label.
     */
    private int jml_data_terlaris =0;
    private int totalharga_terlaris =0;
    private int grandtotalharga_terlaris =0;

    /**
     * Sell total for tab 2, from harga_fix of the grouptujuan rows.
     */
    private int grandtotalharga_tujuan =0;
    public static Context activityContext;
    /**
     * Sell total for tab 3, from harga_fix of the grouptanggal rows.
     */
    private int grandtotalharga_tanggal =0;

    /**
     * Row counts and harga totals for tabs 2 and 3; like the other counters, they are reset only
     * when get_menu reaches their section of a reply.
     */
    private int jml_data_tujuan =0;
    private int totalharga_tujuan =0;
    private int jml_data_tanggal =0;
    private int totalharga_tanggal =0;
    /**
     * The views below belong to the layout's own bottom_sheet; the dialog shown by
     * showBottomSheetDialog uses a separately inflated layout held in view.
     */
    View bottom_sheet;
    TextView btnfilter2;
    RelativeLayout cetak  ;
    ImageView btnfilter;
    CheckBox hargaCheckBox;
    Button btn_sub;
    Spinner status_otomax;
    BottomSheetBehavior sheetBehavior;
    BottomSheetDialog sheetDialog;
    /**
     * view is the most recently inflated sheet layout. The get_status reply finds the spinner
     * through it, so if a second sheet is opened before the first reply arrives, that reply fills
     * the newer sheet.
     */
    View view,view2;
    /**
     * Spinner position to restore, computed by get_status; 0 is the leading Semua Status entry.
     */
    private int sel=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history2);
        swLayout = findViewById(R.id.swlayout);
        // The refresh indicator is shown at once because get_menu starts loading below; its reply
        // handler turns the indicator off on both success and failure.
        swLayout.setRefreshing(true);
        ImageButton btn_back;
        TextView page_title;
        networkPlugin = new plugin();
        formatter = new format();

        sharedPrefs = new Sharedpref(this);
        // A start date shorter than 6 characters, such as the empty value onDestroy stores, counts
        // as no filter. Both dates then default to today in dd-MM-yyyy, and status, keterangan and
        // the price flag go back to their defaults.
        if(sharedPrefs.getTgl_awal().length() < 6 ) {
            final String timeStamp = new SimpleDateFormat("dd-MM-yyyy",
                    Locale.getDefault()).format(new Date());
            sharedPrefs.setTgl_awal(timeStamp);
            sharedPrefs.setTgl_akhir(timeStamp);
            sharedPrefs.setStatusOtomax("Semua Status");
            sharedPrefs.setKeterangan("");
            sharedPrefs.setCheckHarga("");
            sharedPrefs.setCommit();
        }
        sharedPrefs.setActive_time(formatter.getNown());
        formatter = new format();
        networkPlugin = new plugin();

        // Static handle on the open instance, cleared in onDestroy. The adapters and the date
        // picker use History.this, so a reply arriving after onDestroy still has a Context.
        activityContext = this;

        page_title = findViewById(R.id.page_title);
        page_title.setText("Laporan & Histori");
        txtjmlhrg = findViewById(R.id.jml_trx);
        txttotalharga = findViewById(R.id.total_hrg);
        txttotalhargamargin = findViewById(R.id.total_hrg_margin);
        btn_back = findViewById(R.id.btn_back);
        txt_total_hargafix = findViewById(R.id.txt_total_harga);

        btn_back
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        recyclerView = findViewById(R.id.rv_main);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerViewterlaris = findViewById(R.id.rv_main_terlaris);
        recyclerViewterlaris.setLayoutManager(new LinearLayoutManager(this));

        recyclerViewttujuan = findViewById(R.id.rv_main_tujuan);
        recyclerViewttujuan.setLayoutManager(new LinearLayoutManager(this));

        recyclerViewtanggal = findViewById(R.id.rv_main_tanggal);
        recyclerViewtanggal.setLayoutManager(new LinearLayoutManager(this));

        // The first load starts here. Its reply is posted to the UI thread and so runs only after
        // onCreate returns, by which time sheetBehavior below is set; showBottomSheetDialog, which
        // an empty result opens, reads it.
        get_menu();
        // A swipe reloads using the filter already stored in Sharedpref.
        swLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get_menu();
            }
        });
        bottom_sheet = findViewById(R.id.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet);
        btnfilter2 = findViewById(R.id.btnfilter);
        btnfilter2
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBottomSheetDialog();
                    }
                });
        btnfilter = findViewById(R.id.gbrfilter);
        btnfilter
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBottomSheetDialog();
                    }
                });

        tabclick();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activityContext == this) {
            activityContext = null;
        }
        // Clearing the dates makes the length check in onCreate reset the whole filter, status
        // included, on the next opening, so a filter lasts only while this screen is alive.
        sharedPrefs.setTgl_awal("");
        sharedPrefs.setTgl_akhir("");
        sharedPrefs.setKeterangan("");
        sharedPrefs.setCheckHarga("");
        sharedPrefs.setCommit();

    }


    /**
     * Fills the spinner inside the sheet layout held in view, looking the spinner up again from
     * that view. It therefore needs showBottomSheetDialog to have assigned view first.
     */
    private void addItemsOnSpinnerNominal(String[] items) {
        status_otomax = view.findViewById(R.id.status_otomax);
        ArrayAdapter<String> dataAdapterNominal = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        dataAdapterNominal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        status_otomax.setAdapter(dataAdapterNominal);
    }

    /**
     * Builds a new sheet on each call, prefilled from the stored filter. Because the submit button
     * stays disabled until the spinner has an adapter, the submit handler's getSelectedItem is
     * never reached on an empty spinner.
     */
    private void showBottomSheetDialog() {

        view = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        final BottomSheetDialog sheet = new BottomSheetDialog(this,R.style.BottomSheetDialog);
        btn_sub = view.findViewById(R.id.bt_subscribe);
        // the submit button stays disabled until the status list has loaded
        btn_sub.setBackgroundColor(Color.parseColor("#CCD1D1"));
        btn_sub.setEnabled(false);
        // The status fetch starts before the fields below are looked up; its reply arrives later
        // on the UI thread and reaches the spinner through the view field assigned above.
        get_status();
        final EditText tgl_akhir = view.findViewById(R.id.tgl_akhir);
        hargaCheckBox = view.findViewById(R.id.cb_harga);
        final EditText tgl_awal = view.findViewById(R.id.tgl_awal);
        final EditText txtketerangan = view.findViewById(R.id.etketerangan);
        status_otomax = view.findViewById(R.id.status_otomax);
        tgl_awal.setText(sharedPrefs.getTgl_awal());
        tgl_akhir.setText(sharedPrefs.getTgl_akhir());
        txtketerangan.setText(sharedPrefs.getKeterangan());
        // Only the stored value "1" ticks the box; any other value leaves it unticked.
        if(sharedPrefs.getCheckHarga().equals("1") ) {
            hargaCheckBox.setChecked(true);
        }
        // Both date fields are filled through the picker in shocalender, which writes dd-MM-yyyy
        // text back into the tapped field.
        tgl_awal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shocalender(tgl_awal);
            }
        });
        tgl_akhir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shocalender(tgl_akhir);
            }
        });
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // Reset writes the default filter to Sharedpref and to the form straight away, but it
        // neither reloads nor closes the sheet; the defaults take effect at the next reload.
        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String timeStamp = new SimpleDateFormat("dd-MM-yyyy",
                        Locale.getDefault()).format(new Date());
                sharedPrefs.setTgl_awal(timeStamp);
                sharedPrefs.setTgl_akhir(timeStamp);
                sharedPrefs.setKeterangan("");
                sharedPrefs.setCheckHarga("");
                hargaCheckBox.setChecked(false);
                sharedPrefs.setStatusOtomax("Semua Status");
                sharedPrefs.setCommit();
                status_otomax.setSelection(0);
                tgl_awal.setText(timeStamp);
                tgl_akhir.setText(timeStamp);
                txtketerangan.setText("");
            }
        });
        // Apply stores every field, with the price flag stored as "1" or "", then turns on the
        // refresh indicator, reloads with the new filter and closes the sheet.
        view.findViewById(R.id.bt_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharedPrefs.setTgl_awal(tgl_awal.getText().toString());
                sharedPrefs.setTgl_akhir(tgl_akhir.getText().toString());
                sharedPrefs.setKeterangan(txtketerangan.getText().toString());
                sharedPrefs.setStatusOtomax(status_otomax.getSelectedItem().toString());
                if(hargaCheckBox.isChecked() ) {
                    sharedPrefs.setCheckHarga("1");
                }else{

                    sharedPrefs.setCheckHarga("");
                }
                sharedPrefs.setCommit();
                swLayout.setRefreshing(true);
                get_menu();
                sheet.dismiss();
            }
        });

        // sheetDialog refers to the open dialog only while it is shown; the dismiss listener sets
        // it back to null.
        sheetDialog = sheet;
        sheetDialog.setContentView(view);
        sheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        sheetDialog.show();
        sheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sheetDialog = null;
            }
        });

    }

    /**
     * Wires the tabs: positions 0 to 3 show the transactions, terlaris, tujuan and tanggal lists,
     * one at a time, and copy that tab's counters into the four summary labels. It finds the same
     * RecyclerViews that onCreate stored, looking them up again by id.
     */
    private void tabclick(){
        tabLayout = (TabLayout) findViewById(R.id.tabnya);
        final RecyclerView lhistori = findViewById(R.id.rv_main);
        final RecyclerView lterlaris = findViewById(R.id.rv_main_terlaris);
        final RecyclerView ltujuan = findViewById(R.id.rv_main_tujuan);
        final RecyclerView tanggal = findViewById(R.id.rv_main_tanggal);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    lhistori.setVisibility(View.VISIBLE);
                    lterlaris.setVisibility(View.GONE);
                    ltujuan.setVisibility(View.GONE);
                    tanggal.setVisibility(View.GONE);
                    txtjmlhrg.setText(jml_data + " Data");
                    txttotalharga.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalharga)));
                    txt_total_hargafix.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalhargafix)));
                    // Margin is the sell total minus the base total of the shown rows, for example
                    // 11500 - 10000 = 1500.
                    txttotalhargamargin.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalhargafix - totalharga)));

                    // Remembered so that the setposisi call after a later reload shows this tab's
                    // figures rather than tab 0's.
                    posisi = 0;
                } else if (tab.getPosition() == 1) {
                    lhistori.setVisibility(View.GONE);
                    lterlaris.setVisibility(View.VISIBLE);
                    ltujuan.setVisibility(View.GONE);
                    tanggal.setVisibility(View.GONE);
                    txtjmlhrg.setText(jml_data_terlaris + " Data");
                    txttotalharga.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalharga_terlaris)));
                    txt_total_hargafix.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_terlaris)));
                    txttotalhargamargin.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_terlaris - totalharga_terlaris)));

                    posisi = 1;
                } else if (tab.getPosition() == 2) {
                    lhistori.setVisibility(View.GONE);
                    lterlaris.setVisibility(View.GONE);
                    ltujuan.setVisibility(View.VISIBLE);
                    tanggal.setVisibility(View.GONE);
                    txtjmlhrg.setText(jml_data_tujuan + " Data");
                    txttotalharga.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalharga_tujuan)));
                    txt_total_hargafix.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_tujuan)));
                    txttotalhargamargin.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_tujuan - totalharga_tujuan)));

                    posisi = 2;
                } else if (tab.getPosition() == 3) {
                    lhistori.setVisibility(View.GONE);
                    lterlaris.setVisibility(View.GONE);
                    ltujuan.setVisibility(View.GONE);
                    tanggal.setVisibility(View.VISIBLE);
                    txtjmlhrg.setText(jml_data_tanggal + " Data");
                    txttotalharga.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalharga_tanggal)));
                    txt_total_hargafix.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_tanggal)));
                    txttotalhargamargin.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_tanggal - totalharga_tanggal)));

                    posisi = 3;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Rewrites the summary labels from the counters of the tab in posisi, using the same branches
     * as the tab listener. runOnUiThread runs the block at once when already on the UI thread, as
     * it is when get_menu calls it.
     */
    private void setposisi(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (posisi == 0) {
                    txtjmlhrg.setText(jml_data + " Data");
                    txttotalharga.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalharga)));
                    txt_total_hargafix.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalhargafix)));
                    txttotalhargamargin.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalhargafix - totalharga)));

                } else if (posisi == 1) {
                    txtjmlhrg.setText(jml_data_terlaris + " Data");
                    txttotalharga.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalharga_terlaris)));
                    txt_total_hargafix.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_terlaris)));
                    txttotalhargamargin.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_terlaris - totalharga_terlaris)));

                } else if (posisi == 2) {
                    txtjmlhrg.setText(jml_data_tujuan + " Data");
                    txttotalharga.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalharga_tujuan)));
                    txt_total_hargafix.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_tujuan)));
                    txttotalhargamargin.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_tujuan - totalharga_tujuan)));

                } else if (posisi == 3) {
                    txtjmlhrg.setText(jml_data_tanggal + " Data");
                    txttotalharga.setText("Rp " + formatter.getMoneyformat(String.valueOf(totalharga_tanggal)));
                    txt_total_hargafix.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_tanggal)));
                    txttotalhargamargin.setText("Rp " + formatter.getMoneyformat(String.valueOf(grandtotalharga_tanggal - totalharga_tanggal)));

                }
            }
        });


    }
    /**
     * Loads the report for the stored filter on a worker thread, then rebuilds the four lists and
     * their counters on the UI thread. Each call starts a new thread, so overlapping refreshes are
     * each applied when their reply arrives.
     */
    private void get_menu() {

        Thread networkThread = new Thread() {
            public void run() {
                String Urls;
                // The status parameter is left out while the filter is Semua Status; any other
                // status is sent URL-encoded. The dates and the hrg flag are appended without
                // encoding, and dashes are removed from the identifier.
                if (sharedPrefs.getStatusOtomax().contains("Semua Status")) {
                    Urls = sharedPrefs.getBaseUrl() + "get_json_trx?kd=" + sharedPrefs.getIdagen()+ "&imei=" + networkPlugin.getImei(History.this).replace("-","") +   "&ket=" +encodeParam(sharedPrefs.getKeterangan())+ "&tgl_awal=" + sharedPrefs.getTgl_awal()+ "&tgl_akhir=" + sharedPrefs.getTgl_akhir()+ "&ket=" + encodeParam(sharedPrefs.getKeterangan())+"&hrg="+sharedPrefs.getCheckHarga();
                } else {
                    Urls = sharedPrefs.getBaseUrl() + "get_json_trx?kd=" + sharedPrefs.getIdagen() + "&imei=" + networkPlugin.getImei(History.this).replace("-","") +   "&ket=" +encodeParam(sharedPrefs.getKeterangan())+ "&status=" + encodeParam(sharedPrefs.getStatusOtomax())+ "&tgl_awal=" + sharedPrefs.getTgl_awal()+ "&tgl_akhir=" + sharedPrefs.getTgl_akhir()+ "&ket=" + encodeParam(sharedPrefs.getKeterangan())+"&hrg="+sharedPrefs.getCheckHarga();
                }
                // Any spaces still in the unencoded parts become %20; the encoded values no longer
                // contain spaces.
                Urls = Urls.replace(" ", "%20");
                // This call waits for the reply, which is why it runs on its own thread; the
                // handling that follows touches views and is therefore posted to the UI thread.
                final String response = networkPlugin.getURL(Urls);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The labels are zeroed first; setposisi at the end rewrites them from
                            // the counters whether or not parsing succeeded.
                            txtjmlhrg.setText( "0" + " Data");
                            txttotalharga.setText("Rp "+ "0" );
                            viewpager =findViewById(R.id.viewPager);

                            // The reply is expected to be an object whose trx, terlaris,
                            // grouptujuan and grouptanggal fields are arrays; getString returns
                            // each array's text, which is then parsed as a JSONArray.
                            JSONObject obj = new JSONObject(response);
                            String trx = obj.getString("trx");
                            JSONArray posts = new JSONArray(trx);
                            int a = 0;
                            // A missing key or a malformed reply throws JSONException and skips
                            // all remaining sections. Sections already handled keep their new
                            // data, while the later ones keep their previous lists and counters.
                            data.clear();
                            jml_data =0;
                            totalharga =0;
                            totalhargafix =0;
                            // The three grand totals are zeroed together with their matching
                            // totalharga_* counters, when their own section is reached.
                            for (int i = 0; i < posts.length(); i++) {
                                JSONObject jo = posts.getJSONObject(i);
                                DataHistori fillHistori = new DataHistori();
                                fillHistori.tgl_entri = jo.getString("tgl_entri");
                                fillHistori.kode_produk = jo.getString("kode_produk");
                                fillHistori.tujuan = jo.getString("tujuan");
                                fillHistori.harga = jo.getString("harga");
                                fillHistori.status_trx = jo.getString("status_trx");
                                fillHistori.nama_produk = jo.getString("nama_produk");
                                fillHistori.harga_jual = jo.getString("harga_jual");

                                fillHistori.margin = jo.getString("margin");
                                // The sn value is stored in keterangan with an SN : prefix.
                                fillHistori.keterangan = "SN : " +jo.getString("sn");
                                fillHistori.struk = jo.getString("struk");
                                fillHistori.kode = jo.getString("kode");

                                fillHistori.judul_struk = jo.getString("nama");
                                fillHistori.regek_sn = jo.getString("regeksn");
                                fillHistori.info = jo.getString("info");


                                // a equals data.size() at this point, so add(a, ...) appends rows
                                // in reply order.
                                data.add(a,fillHistori);
                                a ++;
                                try {
                                    // Amounts are cleaned before parsing: "Rp 12.500" becomes "RP
                                    // 12.500" and then "12500", giving 12500. A value that still
                                    // fails to parse, or is outside int range, is skipped while
                                    // its row stays listed; if harga parses but harga_jual does
                                    // not, only totalharga grows.
                                    totalharga += Integer.parseInt(jo.getString("harga").toUpperCase().replace("RP", "").replace(".", "").replace(",", "").replace(" ", ""));
                                    totalhargafix += Integer.parseInt(jo.getString("harga_jual").toUpperCase().replace("RP", "").replace(".", "").replace(",", "").replace(" ", ""));
                                }catch(java.lang.NumberFormatException exep){

                                }
                            }
                            // The count includes rows whose amounts were skipped.
                            jml_data=a;

                            // no transactions found: open the filter sheet
                            if(a <= 0 ) {
                                // Already on the UI thread, so runOnUiThread runs this at once and
                                // the filter sheet opens before the adapters below are set.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showBottomSheetDialog();
                                    }
                                });
                            }
                            // Each load sets a new adapter over the same list object and replaces
                            // the layout manager as well.
                            adapter = new JP_RecyclerViewHistori(History.this,data);
                            recyclerView.setAdapter(adapter);
                            recyclerView.setLayoutManager(new LinearLayoutManager(History.this));

                            // terlaris rows reuse DataHistori fields with other meanings:
                            // total_harga is stored in harga, the count jml in status_trx, and
                            // harga_fix in harga_jual.
                            String terlaris = obj.getString("terlaris");
                            posts = new JSONArray(terlaris);
                            a = 0;
                            data2.clear();
                            jml_data_terlaris =0;
                            totalharga_terlaris =0;
                            grandtotalharga_terlaris = 0;
                            for (int i = 0; i < posts.length(); i++) {
                                JSONObject jo = posts.getJSONObject(i);
                                DataHistori fillHistori = new DataHistori();
                                fillHistori.kode_produk = jo.getString("kode_produk");
                                fillHistori.harga = jo.getString("total_harga");
                                fillHistori.status_trx = jo.getString("jml");
                                fillHistori.nama_produk = jo.getString("nama_produk");
                                fillHistori.harga_jual = jo.getString("harga_fix");
                                fillHistori.margin = jo.getString("margin");
                                data2.add(a,fillHistori);
                                a ++;
                                try {
                                    totalharga_terlaris += Integer.parseInt(jo.getString("total_harga").toUpperCase().replace("RP", "").replace(".", "").replace(",", "").replace(" ", ""));
                                    grandtotalharga_terlaris += Integer.parseInt(jo.getString("harga_fix").toUpperCase().replace("RP", "").replace(".", "").replace(",", "").replace(" ", ""));
                                }catch(java.lang.NumberFormatException exep){

                                }
                            }
                            jml_data_terlaris=a;
                            adapterterlaris= new JP_RecyclerViewTerlaris(History.this,data2);
                            recyclerViewterlaris.setAdapter(adapterterlaris);
                            recyclerViewterlaris.setLayoutManager(new LinearLayoutManager(History.this));


                            // grouptujuan rows are keyed by tujuan, which is stored in
                            // kode_produk; nama_produk is not set for these rows.
                            String tujuan = obj.getString("grouptujuan");
                            posts = new JSONArray(tujuan);
                            a = 0;
                            data3.clear();
                            jml_data_tujuan =0;
                            totalharga_tujuan =0;
                            grandtotalharga_tujuan = 0;
                            for (int i = 0; i < posts.length(); i++) {
                                JSONObject jo = posts.getJSONObject(i);
                                DataHistori fillHistori = new DataHistori();
                                fillHistori.kode_produk = jo.getString("tujuan");
                                fillHistori.harga = jo.getString("total_harga");
                                fillHistori.status_trx = jo.getString("jml");
                                fillHistori.harga_jual = jo.getString("harga_fix");
                                fillHistori.margin = jo.getString("margin");
                                data3.add(a,fillHistori);
                                a ++;
                                try {
                                    totalharga_tujuan += Integer.parseInt(jo.getString("total_harga").toUpperCase().replace("RP", "").replace(".", "").replace(",", "").replace(" ", ""));
                                    grandtotalharga_tujuan += Integer.parseInt(jo.getString("harga_fix").toUpperCase().replace("RP", "").replace(".", "").replace(",", "").replace(" ", ""));
                                }catch(java.lang.NumberFormatException exep){

                                }
                            }
                            jml_data_tujuan=a;
                            adaptertujuan= new JP_RecyclerViewTujuan(History.this,data3) ;
                            recyclerViewttujuan.setAdapter(adaptertujuan);
                            recyclerViewttujuan.setLayoutManager(new LinearLayoutManager(History.this));


                            // grouptanggal rows are keyed by tgl, which is stored in kode_produk,
                            // with the same field reuse as the other summary sections.
                            String tanggal = obj.getString("grouptanggal");
                            posts = new JSONArray(tanggal);
                            a = 0;
                            data4.clear();
                            jml_data_tanggal =0;
                            totalharga_tanggal =0;
                            grandtotalharga_tanggal = 0;
                            for (int i = 0; i < posts.length(); i++) {
                                JSONObject jo = posts.getJSONObject(i);
                                DataHistori fillHistori = new DataHistori();
                                fillHistori.kode_produk = jo.getString("tgl");
                                fillHistori.harga = jo.getString("total_harga");
                                fillHistori.status_trx = jo.getString("jml");
                                fillHistori.harga_jual = jo.getString("harga_fix");
                                fillHistori.margin = jo.getString("margin");
                                data4.add(a,fillHistori);
                                a ++;
                                try {
                                    totalharga_tanggal += Integer.parseInt(jo.getString("total_harga").toUpperCase().replace("RP", "").replace(".", "").replace(",", "").replace(" ", ""));
                                    grandtotalharga_tanggal += Integer.parseInt(jo.getString("harga_fix").toUpperCase().replace("RP", "").replace(".", "").replace(",", "").replace(" ", ""));
                                }catch(java.lang.NumberFormatException exep){

                                }
                            }
                            jml_data_tanggal=a;
                            adaptertanggal= new JP_RecyclerViewTanggal(History.this,data4) ;
                            recyclerViewtanggal.setAdapter(adaptertanggal);
                            recyclerViewtanggal.setLayoutManager(new LinearLayoutManager(History.this));


                            swLayout.setRefreshing(false);
                        } catch (JSONException e) {
                            // The indicator also stops on failure so that a swipe can start a new
                            // load.
                            swLayout.setRefreshing(false);
                            e.printStackTrace();
                        }



                        // Runs after both success and failure; after a failure it shows whatever
                        // counters the completed sections left.
                        setposisi();
                    }
                });     }
        };
        networkThread.start();
    }
    /**
     * URLEncoder produces form encoding, where a space becomes +. A literal + in the input has
     * already become %2B, so replacing + with %20 changes only spaces: "isi pulsa" becomes
     * "isi%20pulsa". UTF-8 is a charset every Java platform must support, so the fallback to the
     * raw value does not occur.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    /**
     * Opens a date picker starting at today and writes the picked date into txt as dd-MM-yyyy.
     */
    private void shocalender(final EditText txt){
        Calendar newCalendar = Calendar.getInstance();
        DatePickerDialog dpd = new DatePickerDialog(History.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // Calendar months are zero-based like monthOfYear, so monthOfYear 2 is stored as
                // the third month and printed as 03.
                newDate.set(year, monthOfYear, dayOfMonth);
                // Locale.US keeps the digits ASCII whatever the device locale is.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                txt.setText( dateFormatter.format(newDate.getTime()));

            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // Dates after the current moment cannot be picked.
        dpd.getDatePicker().setMaxDate(System.currentTimeMillis());
        dpd.show();
    }
    /**
     * Fetches the status choices for the filter sheet, fills its spinner, reselects the stored
     * status and only then enables the submit button.
     */
    private void get_status() {

        Thread networkThread = new Thread() {
            public void run() {
                // Asks for at most 100 statuses, identifying the agent and the device the same way
                // get_menu does.
                String Urls = sharedPrefs.getBaseUrl() + "get_status_trx?kd=" + sharedPrefs.getIdagen() + "&imei=" + networkPlugin.getImei(History.this).replace("-","") + "&limit=100";
                final String response = networkPlugin.getURL(Urls);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String data = new JSONObject(response).getString("status_trx");
                            JSONArray json = new JSONArray(data);
                            List<String> listUnik = new ArrayList<String>();
                            // Semua Status is always item 0, so server item i sits at spinner
                            // position i + 1.
                            listUnik.add("Semua Status");
                            sel =0 ;
                            for (int i = 0; i < json.length(); i++) {
                                try {
                                    JSONObject c = json.getJSONObject(i);
                                    // The stored status is matched by substring and the last match
                                    // wins. For example, a stored Sukses with the server list
                                    // [Gagal, Sukses] gives sel = 2.
                                    if(sharedPrefs.getStatusOtomax().contains(c.getString("keterangan"))){
                                        sel = i +1 ;
                                    }
                                    listUnik.add(c.getString("keterangan"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            String[] array = listUnik.toArray(new String[listUnik.size()]);
                            // The adapter must be set before setSelection can apply; the call also
                            // reassigns status_otomax to the spinner in the current view.
                            addItemsOnSpinnerNominal(array);
                            status_otomax.setSelection(sel);
                            // Only a parsed reply enables submit; after a JSONException the button
                            // stays grey and disabled, leaving reset or dismissal.
                            btn_sub.setBackgroundColor(Color.parseColor("#FA6D4F"));
                            btn_sub.setEnabled(true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });
            }
        };
        networkThread.start();
    }
}
