/*
 * Shows a purchase confirmation screen built from intent extras, and lets the user pay either from
 * the account balance or by handing off to the Inject screen for QRIS or ALFAMART. Choosing a
 * spinner item recomputes the fee and total. For the balance option it instead fetches the balance
 * over HTTP and enables the buy button only when the balance covers the price. Balance purchases
 * go through authenticate4, which gets the PIN from biometrics or a dialog. Then eksekusi sends an
 * XMPP order message and polls static MyXMPP fields for the reply, writing history rows and
 * closing the calling screens on success. Worker threads and dialogs coordinate through the value
 * held by pluginref: "-" means still waiting, an empty value ends the waiting loops, and other
 * strings are the user's answer or PIN.
 */
package id.com.melvono.javapay.pulsa;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import data.server;

import database.tbHistory;

import id.com.melvono.javapay.History;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;
import id.com.melvono.javapay.lain.Tiket;
import id.com.melvono.javapay.paketinet.Inet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import library.AESUtils;
import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

public class Konfirmasi extends AppCompatActivity {

    /**
     * biometricUsed is 1 while the PIN comes from the biometric prompt, which makes eksekusi skip
     * its PIN dialog. timeout counts one-delay polling steps while eksekusi waits for a reply.
     * When doneFlag is 0 at the moment of success, the History screen opens.
     */
    int proceedFlag, timeout = 0, doneFlag, biometricUsed = 0;

    private TextView total_layanan, txtketerangan, txtsaldojp, total_harganya, t_harga,
            txt_kode_produk, txt_hp, txt_tujuan, page_title;
    /**
     * Sequence number of this order for the same product and destination, read from the history
     * database in eksekusi, never below 1, and embedded in the order message.
     */
    private int counter;
    private Sharedpref sp;
    private MyXMPP ym;
    private plugin pluginref;
    private tbHistory db;
    private RelativeLayout tidakcukup;
    private format formatting;
    /**
     * eksekusi fills these: nominal holds the product code extra, not an amount, and nomorTujuan
     * the destination. jenis selects which calling screen to close. enduser, when non-empty, is
     * appended as the last field of the order message.
     */
    private String nomorTujuan, nominal, jenis, enduser;
    /**
     * Snapshot of the queued XMPP messages, taken only so the buy handler knows how many entries
     * to remove.
     */
    private ArrayList alRecFrom;
    private Button b_beli;
    private Spinner spinner;
    public static Activity vI;

    TextView txttotalharganya, txttotallayanan;
    /**
     * Requires the extras kode_produk, deskripsi and shrg, and reads harga or hargajual. A missing
     * kode_produk, deskripsi or shrg throws here, because their values are dereferenced directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfirmasi);
        counter = 0;
        // Only registers the click handler. The spinner it reads is assigned later by spin(),
        // which is fine because the handler reads it at click time.
        addListenerButton();
        db = new tbHistory(this);

        ym = new MyXMPP();
        ym.isLogin();

        formatting = new format();
        sp = new Sharedpref(Konfirmasi.this);
        // The same nodialog value of 100 is written again on every polling step in eksekusi.
        sp.setActive_time(formatting.getNown());
        sp.setnodialog(100);
        sp.setCommit();


        pluginref = new plugin();

        txt_kode_produk = findViewById(R.id.txt_kode_produk);
        txt_kode_produk.setText(getIntent().getStringExtra("kode_produk").toUpperCase());

        txt_hp = findViewById(R.id.txt_deskripsi);
        txt_hp.setText(getIntent().getStringExtra("deskripsi").toUpperCase());

        txt_tujuan = findViewById(R.id.txt_tujuan);
        txt_tujuan.setText(getIntent().getStringExtra("tujuan"));

        t_harga = findViewById(R.id.txt_harga);

        total_harganya = findViewById(R.id.total_harganya);
        txttotallayanan = findViewById(R.id.txt_biaya);
        txttotalharganya = findViewById(R.id.txt_total_harnya);

        TextView editharga = findViewById(R.id.editharga);

        // shrg containing "1" selects the editable mode: the label shows hargajual and the edit
        // link opens js(). Later code parses this label after removing "Rp", dots and spaces, so
        // hargajual must reduce to plain digits that way.
        if (getIntent().getStringExtra("shrg").contains("1")) {
            t_harga.setText(getIntent().getStringExtra("hargajual"));
            editharga.setVisibility(View.VISIBLE);
            editharga.setOnClickListener(view -> js());
        } else {
            t_harga.setText(getIntent().getStringExtra("harga"));
            editharga.setVisibility(View.INVISIBLE);
        }
        jenis = getIntent().getStringExtra("jenis");
        enduser = getIntent().getStringExtra("enduser");

        total_layanan = findViewById(R.id.total_layanan);

        page_title = findViewById(R.id.page_title);
        page_title.setText("KONFIRMASI PEMBELIAN");

        tidakcukup = findViewById(R.id.tidakcukup);

        ImageView btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(view -> finish());

        TextView topup = findViewById(R.id.topupsaldo);
        topup.setOnClickListener(view -> startActivity(new Intent(Konfirmasi.this, Tiket.class)));


        b_beli = findViewById(R.id.b_beli);
        // Stays disabled until a QRIS or ALFAMART selection, or a balance check that covers the
        // price, enables it.
        b_beli.setEnabled(false);

        txtketerangan = findViewById(R.id.txt_keterangan);
        txtketerangan.setText("");

        // The api extra is optional. When it is absent, contains() throws on null, the catch
        // swallows it and no lookup runs. Only values containing "api" start cekapigame.
        try {
            String api = getIntent().getStringExtra("api");
            if (api.contains("api")) {
                cekapigame(api);
            }
        } catch (Exception ignored) {

        }

        // Setting the adapter selects position 0 and the spinner reports that to its listener, so
        // the balance option is processed, and ceksaldo runs, when the screen opens.
        spin();
    }

    //edit harga
    public void js() {
        // Runs on a worker thread because it busy-waits on the dialog value. It sets "-", shows
        // the input dialog on the UI thread, then checks once per delay step until the value
        // changes. An empty value ends the edit with no change.
        new Thread() {
            public void run() {
                pluginref.setValueDialog("-");
                runOnUiThread(() -> pluginref.setInputDialog2(Konfirmasi.this, "Edit Harga Jual", "OK", false, true));

                while (pluginref.getValueDialog().equals("-")) {
                    pluginref.setDelay(1);
                }

                if (pluginref.getValueDialog().equals("")) {
                    return;
                }

                runOnUiThread(() -> {
                    // Values containing "-0-" are ignored. Any other non-empty value must parse as
                    // an integer price.
                    if (pluginref.getValueDialog().length() > 0 && !pluginref.getValueDialog().contains("-0-")) {
                        // The base price extra is reduced to digits by removing "RP" after
                        // upper-casing, then dots, commas and spaces. For example, "Rp 10.000"
                        // becomes 10000.
                        Integer hrg = Integer.parseInt(getIntent().getStringExtra("harga").toUpperCase().replace("RP", "").replace(".", "").replace(",", "").replace(" ", ""));
                        Integer editharga = Integer.parseInt(pluginref.getValueDialog());

                        // Only a strictly higher selling price is accepted. An equal or lower one
                        // shows the warning from tampil().
                        if (editharga > hrg) {
                            // The label and totals change at once. ubahharga restores them if
                            // the server fails or rejects the new price.
                            ubahharga("https://backend.example/android/updhrgjual", pluginref.getValueDialog(), getIntent().getStringExtra("kode_produk"));

                            t_harga.setText("Rp " + formatting.getMoneyformat(pluginref.getValueDialog()));

                            // Repeats the spinner listener's calculation so the totals follow the
                            // new label. Any change to the fee rules must be made in both places.
                            String selectedSpinner = spinner.getSelectedItem().toString();
                            if (selectedSpinner.equals("QRIS")) {
                                tidakcukup.setVisibility(View.INVISIBLE);
                                txtsaldojp.setText("");
                                // The QRIS fee is a percentage taken from preferences, applied to
                                // the price shown on the label.
                                double hargatopup = Double.parseDouble(sp.getqris());

                                if (getIntent().getStringExtra("shrg").contains("1")) {
                                    int harganya = Integer.parseInt(t_harga.getText().toString().replace("Rp", "").replace(".", "").replace(" ", ""));
                                    // The product is computed in double and rounded up. For
                                    // example, price 10500 at rate "0.7" gives 73.5, so the fee is
                                    // 74 and the total is 10574.
                                    double ff = Math.ceil(harganya * hargatopup / 100);
                                    int hf = (int) ff;
                                    total_layanan.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf)));
                                    total_harganya.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf + harganya)));
                                } else {
                                    int harganya = Integer.parseInt(getIntent().getStringExtra("harga").replace("Rp", "").replace(".", "").replace(" ", ""));
                                    double ff = Math.ceil(harganya * hargatopup / 100);
                                    int hf = (int) ff;
                                    total_layanan.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf)));
                                    total_harganya.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf + harganya)));
                                }

                                txttotallayanan.setText("Biaya Layanan QRIS");

                                total_layanan.setVisibility(View.VISIBLE);
                                total_harganya.setVisibility(View.VISIBLE);
                                txttotallayanan.setVisibility(View.VISIBLE);
                                txttotalharganya.setVisibility(View.VISIBLE);

                                b_beli.setEnabled(true);
                            } else if (selectedSpinner.equals("ALFAMART")) {
                                tidakcukup.setVisibility(View.INVISIBLE);
                                txtsaldojp.setText("");

                                if (getIntent().getStringExtra("shrg").contains("1")) {
                                    int harganya = Integer.parseInt(t_harga.getText().toString().replace("Rp", "").replace(".", "").replace(" ", ""));
                                    // The ALFAMART fee is a flat amount from preferences. For
                                    // example, a price of 10000 with a fee of "2500" gives a total
                                    // of 12500.
                                    int hf = Integer.parseInt(sp.getalfa());
                                    total_layanan.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf)));
                                    total_harganya.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf + harganya)));
                                } else {
                                    int harganya = Integer.parseInt(getIntent().getStringExtra("harga").replace("Rp", "").replace(".", "").replace(" ", ""));
                                    int hf = Integer.parseInt(sp.getalfa());
                                    total_layanan.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf)));
                                    total_harganya.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf + harganya)));
                                }

                                txttotallayanan.setText("Biaya Layanan ALFAMART");

                                total_layanan.setVisibility(View.VISIBLE);
                                total_harganya.setVisibility(View.VISIBLE);
                                txttotallayanan.setVisibility(View.VISIBLE);
                                txttotalharganya.setVisibility(View.VISIBLE);

                                b_beli.setEnabled(true);
                            } else {
                                // For the balance option, the totals are hidden and the button
                                // stays disabled until ceksaldo confirms that the balance is
                                // enough.
                                b_beli.setEnabled(false);

                                total_layanan.setVisibility(View.INVISIBLE);
                                total_harganya.setVisibility(View.INVISIBLE);
                                txttotallayanan.setVisibility(View.INVISIBLE);
                                txttotalharganya.setVisibility(View.INVISIBLE);

                                txtsaldojp.setText("Rp. 0");
                                ceksaldo();
                            }
                        } else {
                            tampil();
                        }
                    }

                });
            }
        }.start();

    }

    /**
     * Called from code already on the UI thread, where runOnUiThread runs the dialog call at once.
     */
    private void tampil() {
        runOnUiThread(() -> pluginref.setDialog(this, " HARGA JUAL HARUS LEBIH BESAR DARI HARGA BELI"));
    }

    /**
     * The labels are compared as exact strings elsewhere: only "QRIS" and "ALFAMART" are special,
     * and every other item is treated as payment from balance. The first item is the default
     * selection.
     */
    private void spin() {
        List nominal = new ArrayList();
        nominal.add("SALDO PAYAPP");
        nominal.add("QRIS");
        nominal.add("ALFAMART");

        // The cast holds because toArray with a String[] argument returns a String[].
        String[] arraynominal = (String[]) nominal.toArray(new String[nominal.size()]);
        addItemsOnSpinnerNominalnya(arraynominal);

    }

    private void addItemsOnSpinnerNominalnya(String[] nominal) {
        // The balance label is bound here under the id saldojp and the spinner under the id
        // txtsaldojp. js and ceksaldo rely on txtsaldojp being set, so this must run before them.
        txtsaldojp = findViewById(R.id.saldojp);
        spinner = findViewById(R.id.txtsaldojp);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nominal);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Recomputes fee, total and button state on every selection, including the initial
                // one and the replay done by ubahharga after a failed price update.
                String selectedSpinner = adapterView.getItemAtPosition(i).toString();
                if (selectedSpinner.equals("QRIS")) {
                    tidakcukup.setVisibility(View.INVISIBLE);
                    txtsaldojp.setText("");
                    double hargatopup = Double.parseDouble(sp.getqris());

                    // In editable mode the label may hold an edited price, so it is parsed instead
                    // of the harga extra.
                    if (getIntent().getStringExtra("shrg").contains("1")) {
                        int harganya = Integer.parseInt(t_harga.getText().toString().replace("Rp", "").replace(".", "").replace(" ", ""));
                        // The fee is the percentage rounded up to a whole unit. For example, 20000
                        // at "1.5" gives 300 and a total of 20300.
                        double ff = Math.ceil(harganya * hargatopup / 100);
                        int hf = (int) ff;
                        total_layanan.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf)));
                        total_harganya.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf + harganya)));
                    } else {
                        int harganya = Integer.parseInt(getIntent().getStringExtra("harga").replace("Rp", "").replace(".", "").replace(" ", ""));
                        double ff = Math.ceil(harganya * hargatopup / 100);
                        int hf = (int) ff;
                        total_layanan.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf)));
                        total_harganya.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf + harganya)));
                    }

                    txttotallayanan.setText("Biaya Layanan QRIS");

                    total_layanan.setVisibility(View.VISIBLE);
                    total_harganya.setVisibility(View.VISIBLE);
                    txttotallayanan.setVisibility(View.VISIBLE);
                    txttotalharganya.setVisibility(View.VISIBLE);

                    b_beli.setEnabled(true);
                } else if (selectedSpinner.equals("ALFAMART")) {
                    tidakcukup.setVisibility(View.INVISIBLE);
                    txtsaldojp.setText("");

                    if (getIntent().getStringExtra("shrg").contains("1")) {
                        int harganya = Integer.parseInt(t_harga.getText().toString().replace("Rp", "").replace(".", "").replace(" ", ""));
                        // A flat fee, added to the price without rounding.
                        int hf = Integer.parseInt(sp.getalfa());
                        total_layanan.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf)));
                        total_harganya.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf + harganya)));
                    } else {
                        int harganya = Integer.parseInt(getIntent().getStringExtra("harga").replace("Rp", "").replace(".", "").replace(" ", ""));
                        int hf = Integer.parseInt(sp.getalfa());
                        total_layanan.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf)));
                        total_harganya.setText("Rp. " + formatting.getMoneyformat(String.valueOf(hf + harganya)));
                    }

                    txttotallayanan.setText("Biaya Layanan ALFAMART");

                    total_layanan.setVisibility(View.VISIBLE);
                    total_harganya.setVisibility(View.VISIBLE);
                    txttotallayanan.setVisibility(View.VISIBLE);
                    txttotalharganya.setVisibility(View.VISIBLE);

                    b_beli.setEnabled(true);
                } else {
                    // Hides the totals and disables buying until the balance reply arrives. The
                    // button is enabled only in ceksaldo when the balance covers the price.
                    b_beli.setEnabled(false);

                    total_layanan.setVisibility(View.INVISIBLE);
                    total_harganya.setVisibility(View.INVISIBLE);
                    txttotallayanan.setVisibility(View.INVISIBLE);
                    txttotalharganya.setVisibility(View.INVISIBLE);

                    txtsaldojp.setText("Rp. 0");
                    ceksaldo();
                }
            }

            // Leaves the last computed totals and button state as they are.
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }


    /**
     * Looks up a display name for the destination and shows it in parentheses under the product.
     * The text in ini is appended directly after the base path, so it carries its own path and the
     * start of the query. Any failure, such as a bad reply or a missing "name", leaves the label
     * empty. The progress dialog is stopped in every case, because that call sits outside both try
     * blocks.
     */
    private void cekapigame(String ini) {
        new Thread() {
            public void run() {

                runOnUiThread(() -> pluginref.setProgresdialog(Konfirmasi.this, "", "Checking..."));
                String idnya = ini;

                // Dashes are removed from the device identifier, as in every other request made by
                // this screen.
                String url = "https://backend.example/android/" + idnya + "&kode=" + sp.getKode() + "&imei=" + pluginref.getImei(Konfirmasi.this).replace("-", "") + "&tujuan=" + getIntent().getStringExtra("tujuan");
                String hasil = pluginref.getURL(url);

                try {
                    JSONObject obj = new JSONObject(hasil);
                    runOnUiThread(() -> {
                        try {

                            txtketerangan.setText("( " + obj.getString("name") + " )");

                        } catch (Exception ignored) {

                        }
                    });
                } catch (Exception ignored) {
                }
                runOnUiThread(() -> {
                    pluginref.stopProgresdialog();
                });
            }
        }.start();
    }

    /**
     * Fetches the balance on a worker thread and updates the label on the UI thread. A reply that
     * does not parse as JSON changes nothing.
     */
    private void ceksaldo() {
        new Thread() {
            public void run() {

                String hasil = pluginref.getURL("https://backend.example/android/get_saldo?kode=" + sp.getKode() + "&imei=" + pluginref.getImei(Konfirmasi.this).replace("-", ""));

                try {
                    JSONObject obj = new JSONObject(hasil);
                    runOnUiThread(() -> {
                        txtsaldojp = findViewById(R.id.saldojp);
                        try {

                            txtsaldojp.setText("Rp. " + obj.getString("saldo"));

                            try {
                                // The balance is compared with the harga extra, not the label, so
                                // an edited selling price does not change this check. For example,
                                // saldo "15000" against "Rp 10.000" (10000) turns the label green
                                // and enables the button. A lower balance shows the not-enough
                                // notice instead.
                                if (Integer.parseInt(obj.getString("saldo")) >= Integer.parseInt(Konfirmasi.this.getIntent().getStringExtra("harga").replace("Rp", "").replace(".", "").replace(" ", ""))) {
                                    Button bt = findViewById(R.id.b_beli);
                                    txtsaldojp.setTextColor(Color.parseColor("#148F77"));
                                    bt.setEnabled(true);
                                } else {
                                    tidakcukup.setVisibility(View.VISIBLE);
                                }
                                // After the comparison, the label is reformatted and commas become
                                // dots. If the saldo is not an integer, parseInt throws first and
                                // the raw text set above stays.
                                String saldo = obj.getString("saldo");
                                String uang = formatting.getMoneyformat(saldo);
                                txtsaldojp.setText("Rp. " + uang.replace(",", "."));
                            } catch (Exception ignored) {

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }.start();
    }


    private void authenticate4() {

        try {
            // Sets biometric mode and resets the shared value before the prompt. A biometric
            // success places the stored PIN there, so eksekusi sends at once without a dialog.
            biometricUsed = 1;
            pluginref.setValueDialog("-");
            Executor executor = ContextCompat.getMainExecutor(this);
            BiometricPrompt biometricPrompt = new BiometricPrompt(Konfirmasi.this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode,
                                                  @NonNull CharSequence errString) {
                    // Errors, including a tap on the "PIN Manual" negative button, fall back to
                    // the manual PIN dialog by clearing biometricUsed before eksekusi.
                    super.onAuthenticationError(errorCode, errString);

                    Toast.makeText(getApplicationContext(),
                            "Input PIN Manual", Toast.LENGTH_SHORT).show();

                    biometricUsed = 0;
                    eksekusi();
                }

                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    biometricUsed = 1;
                    pluginref.setValueDialog(sp.getPin());
                    eksekusi();

                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected attempt only shows a toast. The prompt stays open for another
                    // try, and eksekusi is not started.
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
        } catch (Exception ignored) {
            // If the prompt cannot be built or shown, the manual PIN path is used instead.
            pluginref.setValueDialog("-");
            biometricUsed = 0;
            eksekusi();
        }
    }

    private String buat_jam(String stx) {

        String jam_skrg = formatting.getToday("yyyy-MM-dd HH:mm:ss");
        String tgl_skrg = formatting.getToday("yyyy-MM-dd");
        String second = formatting.getToday("ss");

        String tstp = stx;
        int tt = 0;
        int tg = 0;
        if (tstp.indexOf("@") >= 0) {
            tt = tstp.indexOf("@");
            tt = tt + 1;
            tstp = tstp.substring(tt);
            tg = tstp.indexOf(",");
            if (tg >= 0) {
                jam_skrg = tgl_skrg + " " + tstp.substring(0, tg) + ":" + second;
            }
        }
        return jam_skrg;
    }

    /**
     * Posts the new selling price form-encoded, with every field passed through AESUtils.encrypt.
     * If encryption throws, the fields put so far are still sent. An error, or a reply whose
     * status is not "1", restores the previous label and totals. One queue is shared across calls.
     */
    public void ubahharga(String url, final String harga, final String kode_produk) {
        JSONObject responseAPI = new JSONObject();
        // Captured before the caller updates the label. js calls this method first and sets the
        // new label afterwards, so this holds the old price the failure path restores.
        final String hargaLama = t_harga.getText().toString();
        Response.ErrorListener gagal = error -> {
            System.out.println(error);
            t_harga.setText(hargaLama);
            // Replays the spinner listener for the current position so the fee and total are
            // recomputed from the restored label. For the balance option this also reruns the
            // balance check. A null view is passed because the listener does not use it.
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, spinner.getSelectedItemPosition(), 0);
            Toast.makeText(getApplicationContext(), "Gagal mengubah harga jual", Toast.LENGTH_SHORT).show();
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    System.out.println(response);
                    try {
                        // A missing status counts as success through the default "1", and a reply
                        // that is not JSON is also left as success.
                        if (!new JSONObject(response).optString("status", "1").equals("1")) {
                            gagal.onErrorResponse(null);
                        }
                    } catch (JSONException ignored) {
                    }
                }, gagal) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("imei", AESUtils.encrypt(pluginref.getImei(Konfirmasi.this).replace("-", "")));
                    params.put("kode", AESUtils.encrypt(sp.getKode()));
                    params.put("nohp", AESUtils.encrypt(sp.getNomorhp()));
                    params.put("kode_produk", AESUtils.encrypt(kode_produk));
                    params.put("harga", AESUtils.encrypt(harga));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        //adding the request to request queue
        plugin.getRequestQueue(this).add(stringRequest);

    }

    /**
     * The balance path authenticates and then sends the order over XMPP. The QRIS and ALFAMART
     * paths pass the order to Inject and close this screen.
     */
    private void addListenerButton() {
        final Button button = findViewById(R.id.b_beli);
        button.setOnClickListener(arg0 -> {  //qris alfa
            String selectedSpinner = spinner.getSelectedItem().toString();
            if (!selectedSpinner.equals("QRIS") && !selectedSpinner.equals("ALFAMART")) {
                try {
                    // Removing the head entry size times empties the list as it stood. The button
                    // is disabled on every path, including when reading the list throws, so a
                    // second tap cannot start another authentication.
                    alRecFrom = MyXMPP.getAlMsg();
                    int size = alRecFrom.size();

                    // check the items in arrylist
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            MyXMPP.removeAlFromMsg(0);
                        }

                        button.setEnabled(false);
                        authenticate4();
                    } else {
                        button.setEnabled(false);
                        authenticate4();
                    }
                } catch (Exception e) {
                    button.setEnabled(false);
                    authenticate4();
                }
            } else {
                //jika beli pakai qris atau alfamart
                Intent intent = new Intent(Konfirmasi.this, Inject.class);

                // The base price extra is used unless editable mode takes the label. For example,
                // "Rp 10.000" becomes 10000. The "harga" extra sent on carries the displayed
                // total, fee included.
                int harganya = Integer.parseInt(getIntent().getStringExtra("harga").replace("Rp", "").replace(".", "").replace(" ", ""));
                if (getIntent().getStringExtra("shrg").contains("1")) {
                    harganya = Integer.parseInt(t_harga.getText().toString().replace("Rp", "").replace(".", "").replace(" ", ""));
                }

                intent.putExtra("jenis", selectedSpinner);
                intent.putExtra("nominal", String.valueOf(harganya));
                intent.putExtra("tujuan", getIntent().getStringExtra("tujuan"));
                intent.putExtra("kode_produk", getIntent().getStringExtra("kode_produk"));
                intent.putExtra("harga", total_harganya.getText());
                intent.putExtra("nama", getIntent().getStringExtra("deskripsi").toUpperCase());
                startActivity(intent);

                // Each jenis value expects the matching static instance to be live. Only the token
                // case catches an exception. "game" and "vcr" both close the same game screen.
                if (jenis.equals("pulsa")) {
                    Gsm.activeInstance.finish();
                }
                if (jenis.equals("inet")) {
                    Inet.activityContext.finish();
                }
                if (jenis.equals("token")) {
                    try {
                        id.com.melvono.javapay.payment.Konfirmasi.vI.finish();
                    } catch (Exception e) {
                    }
                }
                if (jenis.equals("emoney")) {
                    id.com.melvono.javapay.emoney.Konfirmasi.activity.finish();
                }
                if (jenis.equals("game")) {
                    id.com.melvono.javapay.game.Konfirmasi.vI.finish();
                }
                if(jenis.equals("vcr")){
                    id.com.melvono.javapay.game.Konfirmasi.vI.finish();
                }

                finish();
            }
        });
    }

    /**
     * Called once the server reports the order as in process. The helper receives the account
     * code, the destination and the product code.
     */
    private void volleyPost(String kode, String nomor) {
        String url = "https://backend.example/android/trx_temp?kode=" + sp.getKode() + "&imei=" + pluginref.getImei(this).replace("-", "");

        pluginref.volleyPost(this, url, sp.getKode(), nomor, kode);
    }

    /**
     * Starts one send-and-wait cycle. It resets the flags, reads the counter for the key formed by
     * the product code, a dot and the destination, and turns 0 into 1, so the first order for a
     * key uses 1.
     */
    private void eksekusi() {
        counter = 0;
        proceedFlag = 1;
        doneFlag = 0;
        db.open();
        String tujuan = getIntent().getStringExtra("tujuan");

        nomorTujuan = tujuan;
        nominal = getIntent().getStringExtra("kode_produk");


        counter = db.getCounter(nominal + "." + nomorTujuan);
        if (counter == 0) counter = 1;

        new Thread() {
            public void run() {
                runOnUiThread(() -> {
                    ym.isLogin();

                    // The PIN dialog is shown only in manual mode. In biometric mode the shared
                    // value already holds the PIN.
                    if (biometricUsed == 0) {
                        if (sp.getjpin().equals("1")) {
                            pluginref.setInputDialog2(Konfirmasi.this, "MASUKKAN PIN", "OK", true, true);
                        } else {
                            pluginref.setInputDialog2(Konfirmasi.this, "MASUKKAN PIN", "OK", true, false);
                        }
                    }

                });


                // Outer wait: an empty value ends the loop and re-enables the button. "-0-"
                // restarts eksekusi on a new thread and ends this one. "-" keeps waiting. Any
                // other value is taken as the PIN.
                while (!pluginref.getValueDialog().equals("")) {
                    if (pluginref.getValueDialog().equals("-0-")) {
                        pluginref.setValueDialog("-");
                        eksekusi();
                        return;
                    }

                    if (!pluginref.getValueDialog().equals("-")) {
                        db.open();

                        runOnUiThread(() -> pluginref.setProgresdialog(Konfirmasi.this, "", "Mohon tunggu"));
                        MyXMPP.setReceivedFrom("-");
                        boolean terkirim = false;
                        try {
                            if (enduser != null && !enduser.equals("")) {
                                // The message is the product code, counter, destination and PIN
                                // joined by dots, with enduser appended as a fifth field when
                                // present. For example, with counter 2:
                                // product.2.destination.<pin>.
                                ym.sendMessanges(sp.getToken(), sp.getCenter(), nominal + "." + counter + "." + nomorTujuan + "." + pluginref.getValueDialog() + "." + enduser, sp.getImei(), sp.getTipe(), sp.getUsername(), sp.getPassword(), sp.getPin(), sp.getNama(), sp.getKode());
                            } else {
                                ym.sendMessanges(sp.getToken(), sp.getCenter(), nominal + "." + counter + "." + nomorTujuan + "." + pluginref.getValueDialog(), sp.getImei(), sp.getTipe(), sp.getUsername(), sp.getPassword(), sp.getPin(), sp.getNama(), sp.getKode());
                            }
                            terkirim = true;
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        db.close();
                        // Only a send that returned without throwing sets terkirim. Otherwise the
                        // user sees an error and can tap buy again.
                        if (!terkirim) {
                            runOnUiThread(() -> {
                                pluginref.stopProgresdialog();
                                pluginref.setDialog(Konfirmasi.this, "Gagal mengirim pesan. Silahkan coba lagi");
                                b_beli.setEnabled(true);
                            });
                            return;
                        }

                        timeout = 0;


                        // The last sender is reset to "-" before sending and right after each
                        // read, so a reply is examined on the pass after it arrives. timeout
                        // counts these steps, 20 of them before giving up.
                        do {
                            timeout++;

                            sp.setnodialog(100);

                            pluginref.setDelay(1);
                            String from = MyXMPP.getReceivedFrom();
                            MyXMPP.setReceivedFrom("-");

                            if (from != null) {
                                // Replies are examined only from senders listed by the server
                                // configuration. Any other sender falls through to the timeout
                                // check.
                                if (server.getYmSender().contains(from)) {
                                    String qStr = MyXMPP.getReceivedMsg();
                                    // Only the reply is upper-cased, so the product code and
                                    // destination must contain no lowercase letters to match.
                                    // These checks run in order, so an in-process reply is
                                    // recognized before the broader destination match below.
                                    if (qStr.toUpperCase().contains(nominal + "." + nomorTujuan + " SDG DIPROSES")) {

                                        volleyPost(nominal, nomorTujuan);


                                        pluginref.setDelay(1);
                                        db.open();
                                        // The first order for a key also writes a row stamped with
                                        // the full current time. Every accepted order writes a
                                        // second row with the time taken from the reply by
                                        // buat_jam.
                                        if (counter == 1) {
                                            db.insertHistory(formatting.getToday("yyyy-MM-dd HH:mm:ss"), nominal + "." + nomorTujuan, "1");
                                        }
                                        db.insertHistory2(buat_jam(qStr), nominal, "1", nomorTujuan);
                                        db.close();

                                        pluginref.stopProgresdialog();

                                        if (jenis.equals("pulsa")) {
                                            Gsm.activeInstance.finish();
                                        }
                                        if (jenis.equals("inet")) {
                                            Inet.activityContext.finish();
                                        }
                                        if (jenis.equals("token")) {
                                            try {
                                                id.com.melvono.javapay.payment.Konfirmasi.vI.finish();
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (jenis.equals("emoney")) {
                                            id.com.melvono.javapay.emoney.Konfirmasi.activity.finish();
                                        }
                                        if (jenis.equals("game")) {
                                            id.com.melvono.javapay.game.Konfirmasi.vI.finish();
                                        }
                                        if(jenis.equals("vcr")){
                                            id.com.melvono.javapay.game.Konfirmasi.vI.finish();
                                        }
                                        finish();

                                        // doneFlag is reset to 0 at the start of eksekusi and set
                                        // to 1 only on paths that return, so History opens after a
                                        // normal success.
                                        if (doneFlag == 0) {
                                            Intent intent = new Intent(Konfirmasi.this, History.class);
                                            intent.putExtra("jmlPsn", format.getJmlpsn());
                                            startActivity(intent);
                                        }


                                        return;
                                    } else if (qStr.toUpperCase().contains(nominal + "." + nomorTujuan + " SDH PERNAH ")) {

                                        pluginref.stopProgresdialog();

                                        String ket = qStr;
                                        // The part from "JAM" up to ". TRX" becomes the text shown
                                        // in the repeat question. For example, "...JAM 10:00.
                                        // TRX..." yields "JAM 10:00". If either marker is missing
                                        // or at index 0, the whole reply is shown.
                                        int indexjam = qStr.indexOf("JAM");
                                        int indeksip = qStr.indexOf(". TRX");
                                        if (indeksip > 0 && indexjam > 0) {
                                            ket = qStr.substring(indexjam, indeksip);
                                        }

                                        proceedFlag = 0;
                                        doneFlag = 1;
                                        sudahpernah(counter, nominal + "." + nomorTujuan, ket);


                                        return;
                                    } else if (qStr.toUpperCase().contains(nomorTujuan) || qStr.toUpperCase().contains("PIN YANG ANDA MASUKKAN SALAH.")) {
                                        pluginref.stopProgresdialog();

                                        String pesan = qStr;
                                        runOnUiThread(() -> pluginref.setDialog(Konfirmasi.this, pesan));
                                        runOnUiThread(() -> ((Button) findViewById(R.id.b_beli)).setEnabled(true));


                                        do {
                                            pluginref.setDelay(1);
                                            String nos = pluginref.getValueDialog();
                                            switch (nos) {
                                                case "1":
                                                case "c":
                                                case "2":
                                                    doneFlag = 1;
                                                    return;
                                            }

                                        }
                                        while (true);
                                    } else {
                                        // unrelated server message: keep waiting without the timeout check
                                        continue;
                                    }
                                }
                            }

                            // A continue skips this check on that pass. If timeout reaches 20 on a
                            // skipped pass, the >= branch below ends the wait on a later pass
                            // instead.
                            if (timeout == 20) {
                                pluginref.stopProgresdialog();

                                runOnUiThread(() -> pluginref.setDialog(Konfirmasi.this, "TIMEOUT, Tidak ada respon dari server. Silahkan cek histori transaksi anda"));
                                runOnUiThread(() -> ((Button) findViewById(R.id.b_beli)).setEnabled(true));
                                timeout = 0;

                                return;
                            } else {
                                if (timeout >= 20) {
                                    pluginref.stopProgresdialog();
                                    runOnUiThread(() -> pluginref.setDialog(Konfirmasi.this, "TIMEOUT, Tidak ada respon dari server. Silahkan cek histori transaksi anda"));
                                    runOnUiThread(() -> ((Button) findViewById(R.id.b_beli)).setEnabled(true));
                                    timeout = 0;
                                    return;
                                }
                            }
                        }
                        while (true);

                    }
                    // One delay step between checks of the shared value while the PIN dialog is
                    // open.
                    pluginref.setDelay(1);
                }

                // Reached only when the shared value becomes empty, so the user can try again.
                runOnUiThread(() -> ((Button) findViewById(R.id.b_beli)).setEnabled(true));
            }

        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Starts the background service each time the screen returns to the foreground, unless
            // the service is already running. Any exception from the check or the start is
            // ignored.
            if (!isMyServiceRunning()) startService(new Intent(this, Services.class));
        } catch (Exception ignored) {
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Newer Android versions return only the caller's own services here, which is enough to
        // find this app's own service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Services.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks whether to repeat an order that the server says was already made, offering the next
     * number cok + 1. It runs on its own thread because it waits on the shared dialog value.
     */
    private void sudahpernah(final Integer cok, final String trx, final String msg) {
        new Thread() {
            public void run() {
                String key_response = trx;

                timeout = 0;
                // Clears the previous answer, such as the PIN, so only this dialog's reply is
                // read.
                pluginref.setValueDialog("-");

                pluginref.setDelay(1);
                runOnUiThread(() -> pluginref.setYesNoDialog(Konfirmasi.this, "Transaksi Sudah pernah " + msg + " mau transaksi lagi yang ke : " + (cok + 1) + "?", "YA", "TIDAK", true));
                do {
                    pluginref.setDelay(1);
                    switch (pluginref.getValueDialog()) {
                        // "1" records a history row for the key and authenticates again, after
                        // which eksekusi reads the counter for the key anew. The missing break is
                        // what makes "1" also reach the return, so the loop ends after one answer.
                        case "1":
                            db.open();
                            db.insertHistory(formatting.getToday("yyyy-MM-dd HH:mm:ss"), key_response, "1");
                            db.close();

                            runOnUiThread(Konfirmasi.this::authenticate4);
                        case "2":
                        case "c":
                            return;
                    }
                } while (true);

            }
        }.start();
    }
}
