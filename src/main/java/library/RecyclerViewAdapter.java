/*
 * Shows products as tappable rows and, on a tap, either opens a confirmation screen or runs an
 * inquiry over the messenger. Each row is bound from a DataFish, and its matching fields are
 * copied into the holder. The holder's click handler reads the destination and customer-number
 * fields owned by the host screen. When the host's checkbox is checked, js clears queued incoming
 * messages, sends a filled-in command on a background thread and polls for a reply. That reply is
 * checked against "~"-separated success and failure patterns, then against the JSON detail
 * patterns handled by matchDetailRegex.
 */
package library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import data.provider;
import data.server;

import database.tbHistory;

import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.payment.Konfirmasi;
import id.com.melvono.javapay.payment.Payment;
import id.com.melvono.javapay.payment.Pembayaran;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.jxmpp.stringprep.XmppStringprepException;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing rows, replaced by the list given to the constructor; the adapter only reads it,
     * through get and size.
     */
    List<DataFish> data_2 = Collections.emptyList();
    int currentPos = 0;
    private LayoutInflater inflater;
    private Context context;
    ProgressDialog progressDoalog;
    TextView test;
    private int counter;
    private plugin dialogHelper;
    private MyXMPP messenger;
    private Sharedpref prefs;
    private provider dataProvider;
    private tbHistory historyDb;
    /**
     * Counts polling passes in js; it is set to 0 before each wait and again after a timeout, a
     * failure match or a wrong-PIN reply.
     */
    private Integer timeout;
    private format formatter;
    /**
     * The polling loop in js runs while this is 1; it is left only through the loop's break
     * statements.
     */
    private int waiting;
    /**
     * Destination field of the host screen; it is read on every tap, not at bind time.
     */
    private EditText activityTv;
    /**
     * When this is non-null and checked, a tap runs the inquiry in js instead of opening the
     * confirmation screen.
     */
    private CheckBox ccek;
    private ArrayList alRecFrom;
    private String regex_su;
    private String regex_ga;
    private String kode_bayar;
    private String jenis;
    private String msg;
    private String kode_produk;
    /**
     * Optional customer-number field; it may be null, and then the holder's nopelangan keeps its
     * earlier value.
     */
    private EditText hppel;

    /**
     * Stamps the active time and resets the dialog flag in shared preferences, committing both,
     * before storing the host's views; messenger.isLogin() is called once here.
     */
    public RecyclerViewAdapter(Context context, List<DataFish> data, final EditText act, CheckBox cek, final EditText hp)
    {

        messenger = new MyXMPP();
        messenger.isLogin();

        formatter = new format();

        prefs = new Sharedpref(context);
        prefs.setActive_time(formatter.getNown());
        prefs.setnodialog(0);
        prefs.setCommit();

        dialogHelper = new plugin();

        dataProvider = new provider();

        historyDb = new tbHistory(context);

        inflater = LayoutInflater.from(context);

        this.context = context;

        this.data_2 = data;
        this.activityTv = act;
        this.ccek = cek;

        this.hppel = hp;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.activity_listview, parent, false);
        MyHolder holder = new MyHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MyHolder myHolder = (MyHolder) holder;
        DataFish current = data_2.get(position);
        myHolder.txtdeskripsi.setText(current.deskripsi);
        myHolder.txtharga.setText(current.harga);
        myHolder.txtkodeproduk.setText(current.kode_produk);

        // An empty operator name hides the header instead of leaving blank space.
        if (current.nama_operator.length() > 0) {
            myHolder.nama_opr.setText(current.nama_operator);
        } else {
            myHolder.nama_opr.setVisibility(View.GONE);
            myHolder.nama_opr.setText("");
        }

        // The match ignores case, so any ss containing "open" shows OPEN and everything else shows
        // CLOSE; the click handler acts only on this label.
        if (current.ss.toUpperCase().contains("OPEN")) {
            myHolder.status.setText("OPEN");
            myHolder.status.setBackgroundColor(Color.parseColor("#3ec757"));
        } else {
            myHolder.status.setText("CLOSE");
            myHolder.status.setBackgroundColor(Color.parseColor("#E74C3C"));
        }

        // Rotating from 45 to 40 degrees around the top-left corner, with zero duration and
        // fillAfter, leaves the status label fixed at a 40-degree tilt.
        Animation shake = new RotateAnimation(45, 40, 0, 0);
        shake.setFillAfter(true);
        shake.setDuration(0);

        myHolder.status.setAnimation(shake);

        // These holder fields are not displayed; the click handler passes them to js or to the
        // confirmation screen.
        myHolder.jenis = current.jenis;
        myHolder.regex_sukses = current.regex_sukses;
        myHolder.regex_gagal = current.regex_gagal;
        myHolder.detail_regex = current.detail_regex;
        myHolder.cek = current.ccek;
        myHolder.api = current.api_cek;
        myHolder.lokasi = current.lokasi;
        myHolder.kbnya = current.kb;
        myHolder.nama_operator = current.nama_operator;
        myHolder.shrg = current.lihat;
                
        // A lihat value containing "1" shows the selling price in place of the base price. Both
        // views keep their space, because INVISIBLE only hides them.
        if (current.lihat.toUpperCase().contains("1")) {
            myHolder.hargajual.setText(current.hargajual);
            myHolder.hargajual.setVisibility(View.VISIBLE);
            myHolder.txtharga.setVisibility(View.INVISIBLE);
        } else {
            myHolder.hargajual.setText(current.hargajual);
            myHolder.hargajual.setVisibility(View.INVISIBLE);
            myHolder.txtharga.setVisibility(View.VISIBLE);
        }

        // Marks the bound holder as not recyclable, so it is not reused for another position.
        myHolder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return data_2.size();
    }

    /**
     * Holds one row's views plus the matching strings from its DataFish; tujuan and nopelangan are
     * filled on click.
     */
    class MyHolder extends RecyclerView.ViewHolder {
        public View view;
        TextView txtdeskripsi, txtharga, txtkodeproduk, status, nama_opr, hargajual;
        String jenis, cek, regex_sukses, regex_gagal, detail_regex, api, lokasi, kbnya, nama_operator, shrg, tujuan, nopelangan;

        public MyHolder(View view) {
            super(view);
            txtdeskripsi = view.findViewById(R.id.tv_deskripsi);
            txtharga = view.findViewById(R.id.tv_harga);
            txtkodeproduk = view.findViewById(R.id.tv_kode);
            status = view.findViewById(R.id.tv_status);
            status = view.findViewById(R.id.tv_status);
            nama_opr = view.findViewById(R.id.tv_header);
            hargajual = view.findViewById(R.id.tv_hargajual);

            this.view = view;
            // The destination is read at tap time, and taps on rows showing CLOSE do nothing.
            view.setOnClickListener((phone) -> {

                tujuan = activityTv.getText().toString();
                if (status.getText().toString().toUpperCase().trim().contains("OPEN")) {

                    // With no customer-number field, nopelangan keeps its earlier value, which is
                    // null on the first tap.
                    if (hppel != null) {
                        nopelangan = hppel.getText().toString();
                    }
                    // Destination number must be longer than 7 characters
                    if (tujuan.length() > 7) {

                        /*Apabila dikonfigurasi confirmasi via inputan*/
                        if (ccek != null) {
                            if (ccek.isChecked()) {

                                // Every queued incoming message is removed by deleting index 0
                                // once per queued item, so the wait in js starts from an empty
                                // queue. Any exception while clearing is ignored, and the send
                                // still goes ahead.
                                try {
                                    alRecFrom = MyXMPP.getAlMsg();

                                    if (alRecFrom.size() > 0) {
                                        int iSize = alRecFrom.size();
                                        for (int itemp = 0; itemp < iSize; itemp++) {
                                            MyXMPP.removeAlFromMsg(0);
                                        }
                                    }

                                } catch (Exception af_){}

                                // Arguments are positional. The product code fills js's kb slot
                                // and becomes kode_bayar, while the holder's cek string fills
                                // kd_produk and is the command template that gets sent.
                                js(tujuan, txtkodeproduk.getText().toString(),
                                        cek, regex_sukses, regex_gagal,
                                        detail_regex, kbnya, txtkodeproduk.getText().toString(),
                                        txtharga.getText().toString(), txtdeskripsi.getText().toString(),
                                        jenis, nopelangan, shrg, hargajual.getText().toString(), lokasi);

                            } else {

                                // Without the checkbox flow, row values go to the confirmation
                                // screen; the view texts are passed as CharSequence extras.
                                Intent i = new Intent(context, id.com.melvono.javapay.pulsa.Konfirmasi.class);
                                i.putExtra("kode_produk", txtkodeproduk.getText());
                                i.putExtra("deskripsi", txtdeskripsi.getText());
                                i.putExtra("tujuan", tujuan);
                                i.putExtra("harga", txtharga.getText());
                                i.putExtra("jenis", jenis);
                                i.putExtra("enduser", nopelangan);
                                i.putExtra("lokasi", lokasi);
                                i.putExtra("api", api);
                                i.putExtra("hargajual", hargajual.getText());
                                i.putExtra("shrg", shrg);
                                context.startActivity(i);
                            }
                        } else {
                            // Same extras as the unchecked branch, used when the host screen has
                            // no checkbox.
                            Intent i = new Intent(context, id.com.melvono.javapay.pulsa.Konfirmasi.class);
                            i.putExtra("kode_produk", txtkodeproduk.getText());
                            i.putExtra("deskripsi", txtdeskripsi.getText());
                            i.putExtra("tujuan", tujuan);
                            i.putExtra("harga", txtharga.getText());
                            i.putExtra("jenis", jenis);
                            i.putExtra("enduser", nopelangan);
                            i.putExtra("lokasi", lokasi);
                            i.putExtra("api", api);
                            i.putExtra("hargajual", hargajual.getText());
                            i.putExtra("shrg", shrg);
                            context.startActivity(i);
                        }
                    } else {
                        // Shown for destinations of 7 characters or fewer.
                        dialogHelper.setDialog(context, "NO TUJUAN TIDAK VALID");
                    }
                }
            });
        }
    }


    // Walks the "~"-separated detail regex over the message; returns 1 when it matched, 0 otherwise
    private int matchDetailRegex(String rec, String regex) {


        // Each "~"-separated segment is applied in order to msg. A segment of one character or
        // less is skipped. A segment with no "[", or with "[" at index 0, only moves msg past that
        // literal when it is found. A segment such as "ID:[ID] NAMA:[NAMA]" is read as labels and
        // placeholders: the text between two labels is a value, and the last value runs to the
        // end. Any exception gives 0.
        String msg = rec,
                reg = regex,
                fnd = "",
                untuk_split = "",
                fl_regex = "";
        int pos_st = 0,
                lenght_msg = 0,
                lenregex = 0,
                pos1 = 0,
                pos2 = 0,
                lenktmp = 0;
        boolean lanjut_cek = false,
                return_cek = true;

        lanjut_cek = true;
        // An empty pattern counts as a match.
        if (reg.length() > 0) {
            lenght_msg = msg.length();
            do {
                try {
                    // Splits off the next segment; when no "~" is left, this is the last pass.
                    pos_st = reg.indexOf("~");
                    if (pos_st < 0) {
                        untuk_split = reg.substring(0, reg.length());
                        lanjut_cek = false;
                    } else {
                        untuk_split = reg.substring(0, pos_st);
                        pos_st = pos_st + 1;
                        lenregex = reg.length();
                        reg = reg.substring(pos_st, pos_st + lenregex - pos_st);
                    }

                    if (untuk_split.length() > 1) {
                        // Worked example with msg "ID:123 NAMA:ABC" and the segment above. The
                        // first pass takes var_1 "ID:" and var_2 " NAMA:", reads "123" and moves
                        // msg to "NAMA:ABC". The second pass takes var_1 " NAMA:" with an empty
                        // var_2, reads "ABC" to the end, sets keLuar and stops.
                        if (untuk_split.indexOf("[") > 0) {

                            String[] tmpvalarr;
                            tmpvalarr = new String[4];
                            lenght_msg = msg.length();
                            String sisa_msg = msg;
                            boolean keLuar = false;
                            do {
                                if (keLuar) break;
                                // Slots 0 and 1 get the labels before the first and second
                                // placeholder, and slot 2 gets the first placeholder. When no
                                // second placeholder remains, slot 1 gets the remaining text and
                                // the outer loop ends after this pass.
                                for (int ix = 0; ix < 2; ix++) {
                                    lenktmp = untuk_split.length();
                                    pos1 = untuk_split.indexOf("[");
                                    pos2 = untuk_split.indexOf("]");
                                    if (pos1 >= 0 && pos2 >= 0) {
                                        tmpvalarr[ix] = untuk_split.substring(0, 0 + pos1);

                                        fnd = untuk_split.substring(pos1, pos1 + pos2 + 1 - (pos1));

                                        if (ix == 0) {
                                            tmpvalarr[2] = fnd;
                                            // Only the first placeholder is consumed, so the next
                                            // pass starts with the second label as its var_1; this
                                            // is how the walk moves along the segment.
                                            untuk_split = untuk_split.substring(pos2 + 1, (pos2 + 1) + lenktmp - (pos2 + 1));
                                        } else {
                                            tmpvalarr[3] = fnd;
                                        }
                                    } else {
                                        tmpvalarr[ix] = untuk_split.substring(0, 0 + lenktmp);
                                        keLuar = true;
                                        break;
                                    }
                                }

                                String var_1 = tmpvalarr[0],
                                        var_2 = tmpvalarr[1],
                                        var_3 = tmpvalarr[2];

                                // A missing label fails the whole match. Labels are case-sensitive
                                // and the caller passes upper-case text, so patterns need
                                // upper-case labels.
                                pos1 = sisa_msg.indexOf(var_1);
                                if (pos1 < 0) {
                                    return 0;
                                }
                                pos1 = pos1 + var_1.length();
                                lenght_msg = sisa_msg.length();
                                if (lenght_msg >= pos1) {
                                    sisa_msg = sisa_msg.substring(pos1, (pos1) + lenght_msg - (pos1));
                                }

                                int idx;
                                // With no following label, the value runs to the end of the
                                // remaining text; in the example, 12 characters less the 9
                                // consumed gives 3.
                                if (var_2 == null || var_2.isEmpty()) {
                                    idx = lenght_msg - (pos1);
                                } else {
                                    idx = sisa_msg.indexOf(var_2);
                                }

                                // A following label that is not found fails the whole match.
                                if (idx >= 0) {
                                    String value_hsl = "";

                                    value_hsl = sisa_msg.substring(0, idx);
                                    String itemvar = var_3.replace("[", "").replace("]", "").toUpperCase(),
                                            mega = "";

                                    fl_regex = fl_regex + itemvar + value_hsl;
                                    fl_regex = fl_regex +  "\r\n";

                                    mega = sisa_msg.substring(0, idx);
                                    if(mega.trim().matches("^[0-9]*$")){
                                        try {
                                            formatter.getMoneyformat(mega);

                                        } catch (Exception io) {

                                        }
                                    }

                                    // Moves msg past the value and one more character. sisa_msg is
                                    // not advanced here, so the next pass searches again from just
                                    // after the previous label.
                                    if (!var_2.isEmpty()) {
                                        idx = idx + 1;
                                        msg = sisa_msg.substring(idx, idx + sisa_msg.length() - (idx));
                                    }

                                    return_cek = true;

                                } else {
                                    return 0;
                                }

                            } while (true);

                        } else {

                            // Literal segment: msg jumps past it when present and is left
                            // unchanged when absent.
                            int idx = msg.indexOf(untuk_split);
                            if (idx >= 0) {
                                msg = msg.substring(idx + untuk_split.length());
                            }
                        }
                    }

                } catch (Exception ig) {
                    return 0;
                }

            } while (lanjut_cek == true);

            // return_cek is never set false, so reaching this line means every segment passed.
            return return_cek ? 1 : 0;

        } else {

            return 1;
        }
    }

    
    /**
     * Runs one inquiry on a new thread: it fills the command template, records it in history,
     * sends it, then polls for a reply from a server sender. Depending on the reply it opens the
     * payment, login or confirmation screen. Fields such as regex_su, kode_produk, msg, timeout
     * and counter are overwritten by each run, so concurrent runs share them.
     */
    public void js(final String no_tujuan, final String kb, final String kd_produk, final String reg_sukses, final String reg_gagal, final String dt_reg, final String kbnya, final String txtkodeproduk,
                               final String txtharga, final String txtdeskripsi, final String jns, final String nope, final String sshrg, final String hrgjualnya, final String lokasi) {

        Thread thread = new Thread() {
            public void run() {

                prefs.setnodialog(100);
                prefs.setCommit();
                timeout = 0;
                dialogHelper.setDelay(1);
                regex_su = reg_sukses;
                regex_ga = reg_gagal;
                // Only the failure pattern is upper-cased here; success parts are upper-cased
                // during comparison, so both checks ignore case.
                regex_ga = regex_ga.toUpperCase();
                kode_bayar = kb;
                kode_produk = kd_produk;

                historyDb.open();
                // The counter stored under "." plus the destination is bumped to tag the request.
                // For example, a stored 4 with destination "12345678" gives sig "5.12345678".
                counter = historyDb.getCounter("." + no_tujuan);
                counter++;
                String sig = String.valueOf(counter) + '.' + no_tujuan;

                // Template "CEK.[IDPEL].[PIN]" becomes "CEK.5.12345678.[PIN]", and history stores
                // "CEK.5.12345678.pin". The PIN is substituted only after that insert, so it
                // reaches the sent text but not this history row.
                kode_produk = kode_produk.replace("[IDPEL]", sig);
                String vsh = kode_produk.replace(".[PIN]", "");
                historyDb.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"), vsh + ".pin", "1");
                kode_produk = kode_produk.replace("[PIN]", prefs.getPin());

                // A failed send is shown after the progress dialog opens, and the loop below is
                // skipped.
                MyXMPP.setReceivedFrom("-");
                boolean terkirim = false;
                try {
                    // Any exception from the send leaves terkirim false.
                    messenger.sendMessanges(prefs.getToken(), prefs.getCenter(),
                            kode_produk, prefs.getImei(), prefs.getTipe(),
                            prefs.getUsername(), prefs.getPassword(),
                            prefs.getPin(), prefs.getNama(), prefs.getKode());
                    terkirim = true;
                } catch (XmppStringprepException ic) {
                    ic.printStackTrace();
                } catch (Exception icdd) {
                    icdd.printStackTrace();
                }

                // History is closed once the send attempt ends, whatever its outcome.
                historyDb.close();

                // The progress dialog is posted to the main thread first. A failed send posts its
                // close right after, so the two run in that order there.
                new Handler(Looper.getMainLooper()).post(() -> {
                    dialogHelper.setProgresdialog(context, "", "Mohon tunggu");
                });
                if (!terkirim) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        dialogHelper.stopProgresdialog();
                        dialogHelper.setDialog(context, "Gagal mengirim pesan. Silahkan coba lagi");
                    });
                    return;
                }

                waiting = 1;
                while (waiting == 1) {
                    timeout++;
                    // msg is read on every pass but is used only when the sender check below
                    // passes. Each pass pauses through setDelay(1) and adds one timeout tick.
                    msg = MyXMPP.getReceivedMsg();
                    dialogHelper.setDelay(1);
                    // Only replies from a known server sender are handled
                    if (MyXMPP.getReceivedFrom() != null && server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
                        msg = MyXMPP.getReceivedMsg();

                        // A reply containing "SDH PERNAH" starts a fresh run with the same
                        // arguments. That run bumps the counter again and so sends a new tag, and
                        // this thread then ends.
                        if (msg.toUpperCase().contains("SDH PERNAH")) {
                            dialogHelper.stopProgresdialog();
                            js(no_tujuan, kb, kd_produk, reg_sukses, reg_gagal, dt_reg, kbnya,
                                    txtkodeproduk, txtharga, txtdeskripsi, jns, nope, sshrg, hrgjualnya, lokasi);
                            break;

                        } else if (msg.toUpperCase().contains("SALAH PIN")) {

                            // A "SALAH PIN" reply logs out, clears keep-login, opens the login
                            // screen and finishes the three screens held in static fields. Those
                            // static references must be non-null at this point.
                            dialogHelper.stopProgresdialog();
                            timeout = 0;
                            messenger.logout();
                            prefs.setKeeplogin(false);
                            prefs.setCommit();
                            Intent logintent = new Intent(context, Loginr.class);
                            context.startActivity(logintent);

                            Konfirmasi.vI.finish();
                            Payment.currentActivity.finish();
                            Home.currentActivity.finish();
                            break;

                        } else {

                            // The destination replaces [IDPEL] in both patterns; on later passes
                            // there is nothing left to replace.
                            regex_su = regex_su.replace("[IDPEL]", no_tujuan);
                            regex_ga = regex_ga.replace("[IDPEL]", no_tujuan);

                            int isukses = 0, igagal = 0;
                            String arrsuksess[], arrgagall[], perbaiki_su, perbaiki_ga;
                            arrsuksess = regex_su.split("~");
                            arrgagall = regex_ga.split("~");

                            perbaiki_su = msg;
                            perbaiki_ga = msg;

                            // Parts must appear in order, ignoring case, and after each hit the
                            // text is cut one character past the part. Example: "SUKSES~TAGIHAN"
                            // against "CEK SUKSES. TAGIHAN 5000" finds SUKSES at 4, keeps "
                            // TAGIHAN 5000" from 11, then finds TAGIHAN, giving 2 of 2. An empty
                            // pattern becomes one empty part, which every reply contains.
                            for (String as1 : arrsuksess) {
                                if (perbaiki_su.toUpperCase().contains(as1.toUpperCase())) {

                                    int pp1 = perbaiki_su.toUpperCase().indexOf(as1.toUpperCase());
                                    perbaiki_su = perbaiki_su.substring(Math.min(pp1 + as1.length() + 1, perbaiki_su.length()));
                                    isukses = isukses + 1;

                                } else
                                    break;
                            }

                            // If any success part is missing, the failure pattern is tried the same
                            // way; without a full match of either, the loop keeps polling.
                            if (isukses == arrsuksess.length) {

                                // The dialog is stopped from this thread, while the screen change
                                // is posted to the main thread.
                                dialogHelper.stopProgresdialog();
                                new Handler(Looper.getMainLooper()).post(() -> {

                                    try{
                                        // dt_reg is a JSON array of objects with a DETAIL_REGEX
                                        // key. The first entry that matches the upper-cased reply
                                        // is enough, and an empty array counts as a match.
                                        JSONArray detail_regex = new JSONArray(dt_reg);
                                        int iggg;
                                        boolean reg_ketemu = true;
                                        
                                        for(iggg=0; iggg < detail_regex.length(); iggg++) {
                                            String dt_str = detail_regex.getJSONObject(iggg).getString("DETAIL_REGEX");
                                            
                                            int hasil = matchDetailRegex(msg.toUpperCase(), dt_str);
                                            
                                            if(hasil > 0){
                                                reg_ketemu = true;
                                                break;
                                            }
                                            reg_ketemu = false;
                                        }

                                        if(reg_ketemu == true)
                                        {
                                            // [KODE_PRODUK] in kbnya takes the product code saved
                                            // as kode_bayar, and the full reply is passed on as
                                            // keterangan.
                                            String expression = kbnya.replace("[KODE_PRODUK]", kode_bayar);
                                            Intent i = new Intent(context, Pembayaran.class);
                                            i.putExtra("idpel", no_tujuan);
                                            i.putExtra("keterangan", msg);
                                            i.putExtra("lokasi", lokasi);
                                            i.putExtra("kode_bayar", expression);
                                            i.putExtra("detail_regex_sukses", dt_reg);
                                            i.putExtra("txtkodeproduk", txtkodeproduk);
                                            i.putExtra("txtharga", txtharga);
                                            i.putExtra("txtdeskripsi", txtdeskripsi);
                                            i.putExtra("enduser", nope);
                                            i.putExtra("hargajual", hrgjualnya);
                                            i.putExtra("shrg", sshrg);
                                            context.startActivity(i);

                                        }else {
                                            // No detail pattern matched the reply.
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                dialogHelper.setDialog(context, "Gagal Load Data, Silahkan Hub CS");
                                            });
                                        }

                                    }catch (JSONException b){
                                        // A malformed dt_reg is only logged, and no screen or
                                        // dialog follows.
                                        b.printStackTrace();
                                    }

                                });

                                break;
                            } else {

                                // Failure parts are matched the same way as success parts, against
                                // the untouched reply.
                                for (String as0 : arrgagall) {
                                    if (perbaiki_ga.toUpperCase().contains(as0.toUpperCase())) {

                                        int pp1 = perbaiki_ga.toUpperCase().indexOf(as0.toUpperCase());
                                        perbaiki_ga = perbaiki_ga.substring(Math.min(pp1 + as0.length() + 1, perbaiki_ga.length()));
                                        igagal = igagal + 1;

                                    } else
                                        break;
                                }

                                // A full failure match shows the reply and ends the polling.
                                if (igagal == arrgagall.length) {
                                    dialogHelper.stopProgresdialog();
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        // The server's reply itself is shown as the message.
                                        dialogHelper.setDialog(context, msg);
                                    });
                                    timeout = 0;
                                    break;
                                }
                            }
            
                        }

                    } else {
                        // Only passes without a server reply reach this check. A server reply that
                        // matches neither pattern keeps the loop polling without ever timing out
                        // here.
                        if (timeout >= 30) {
                            dialogHelper.stopProgresdialog();

                            new Handler(Looper.getMainLooper()).post(() -> {

                                // Falls back to the confirmation screen with an empty api value,
                                // carrying the row values that were passed to js.
                                Intent i = new Intent(context, id.com.melvono.javapay.pulsa.Konfirmasi.class);
                                i.putExtra("kode_produk", txtkodeproduk);
                                i.putExtra("deskripsi", txtdeskripsi);
                                i.putExtra("tujuan", no_tujuan);
                                i.putExtra("harga", txtharga);
                                i.putExtra("lokasi", lokasi);
                                i.putExtra("jenis", jns);
                                i.putExtra("enduser", nope);
                                i.putExtra("api", "");
                                i.putExtra("hargajual", hrgjualnya);
                                i.putExtra("shrg", sshrg);
                                context.startActivity(i);
                            });

                            timeout = 0;
                            break;
                        }
                    }
                }
            }
        };
        // The click handler returns at once; the waiting and all results happen on this thread and
        // through posts to the main thread.
        thread.start();
    }

}
