/*
 * Checks with the server whether this handset is registered for the agent code it was given, using
 * the cek_imei query with the cleaned IMEI, the phone model and the normalized phone number. A
 * first background request fills a locked text field with a server-provided message that the user
 * must send to an SMS or WhatsApp center. A second thread then repeats the same query every few
 * seconds until the server confirms, and swaps the form for the success view. Each request writes
 * the shared getUrl field and the JSON held by pluginHelper, so each decode depends on the reply
 * fetched just before it. Buttons copy the message, open the messaging apps, return to Loginr, or
 * continue to Inputpin with the login extras.
 */
package id.com.melvono.javapay.Login;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

public class Validasi extends AppCompatActivity {
    private Sharedpref sharedPref;
    private tbSetting tbSettings;
    private plugin pluginHelper;
    private format formatter;

    private AsyncTask<Void, Void, Boolean> connectionThread;

    private String imei,pesan,nomorhp ="",idagen,  password, pin, tipe, username, getUrl, operator,nama, versi,id
            ,passwordBaru,passwordBaru2, asig, v;

    private int timeout;
    private String[] data;

    private MyXMPP xmppClient;
    /**
     * Time in milliseconds of the last back press that showed the warning toast; zero means there
     * has been none yet.
     */
    private long backPressedTime = 0;

    @Override
    public void onBackPressed() {
        long tMilli = System.currentTimeMillis();
        // Two presses within 2000 ms close the screen: a press at 10000 stores that time, and a
        // press at 11500 differs by 1500, so it reaches super.onBackPressed().
        if (tMilli - backPressedTime > 2000) {
            backPressedTime = tMilli;
            Toast toast = Toast.makeText(Validasi.this, "Sedang menunggu validasi, Tekan lagi untuk menutup aplikasi ", 1);
            toast.setDuration(0);
            // 17 is Gravity.CENTER, so the toast appears mid-screen.
            toast.setGravity(17, 0, 0);
            toast.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validasi);
        pluginHelper = new plugin();
        formatter = new format();
        tipe = pluginHelper.getPhonemodel();
        imei = pluginHelper.getImei(this);
        operator = pluginHelper.getOperator(this);
        nomorhp = getIntent().getStringExtra("nope");
        idagen = getIntent().getStringExtra("kode");

        password = getIntent().getStringExtra("pass");

        // LupaPin hands the new PIN on as "otp".
        pin = getIntent().hasExtra("otp") ? getIntent().getStringExtra("otp") : getIntent().getStringExtra("pin");
        id = getIntent().getStringExtra("id");
        // Replaces the raw model read above: hyphens become spaces, and any other character
        // outside letters, digits and whitespace also becomes a space, so "SM-A5_0" becomes "SM A5
        // 0".
        tipe = pluginHelper.getPhonemodel().replace("-", " ").replaceAll("[^A-Za-z0-9\\s]", " ");
        // Unlike the model, the IMEI has its disallowed characters removed instead of turned into
        // spaces.
        imei = pluginHelper.getImei(this).replaceAll("[^A-Za-z0-9\\s]", "");
        sharedPref = new Sharedpref(this);
        // The number passed in as "nope" is overwritten here by the stored one, and the stored
        // number is what appears in the instructions and the queries.
        nomorhp = sharedPref.getNomorhp();
        // Converts a local prefix to the international form: "08123" loses its first two
        // characters to leave "123", which becomes "+628123".
        if (nomorhp.startsWith("08")) {
            int p = nomorhp.length();
            String r = nomorhp.substring(2);
            nomorhp = "+628"+r;
        }
        LinearLayout lnj = (LinearLayout) findViewById(R.id.suksesview);
        lnj.setVisibility(View.GONE);

        String hasil = new AppSignatureHashHelper(this).getAppSignatures().get(0);
        // Every "+" in the first signature hash is replaced with "$!".
        asig = hasil.replace("+","$!");
        // Lifts StrictMode thread checks on the UI thread, so network or disk calls made there are
        // not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setMain();
        copyText();
    }

    /**
     * Both progress-bar helpers post to the UI thread, so the polling thread can call them
     * directly.
     */
    private void buka() {
        runOnUiThread(() -> {
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.llProgressBar);

            progressBar.setVisibility(View.VISIBLE);
        });

    }private void tutup() {
        runOnUiThread(() -> {
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.llProgressBar);

            progressBar.setVisibility(View.GONE);
        });

    }

    /**
     * Shows a progress dialog and the instruction texts, then runs the first cek_imei request on a
     * worker thread; only a successful reply fills the message field and starts cekdata.
     */
    private void setMain() {
        runOnUiThread(() -> pluginHelper.setProgresdialog(Validasi.this,"","Mohon tunggu"));
        final EditText isi  = (EditText) findViewById(R.id.txt_pesan);
        TextView hadr =  (TextView) findViewById(R.id.lbl_header);
        TextView kirim =  (TextView) findViewById(R.id.lbl_kirim);


        hadr.setText("HP Anda belum terdaftar, untuk mendaftarkan HP Anda, silahkan salin teks berikut");
        kirim.setText("Kirim text pesan diatas ke ( SMS/WA Center ) " +
                "\ndari nomor " + nomorhp + "" +
                "\nyang anda pakai untuk login");
        Thread cekImei;

        cekImei = new Thread() {
            @Override
            public void run() {

                String urls = sharedPref.getBaseUrl()+"cek_imei?" +
                        "k=" + idagen +
                        "&im=" + imei +
                        "&n=" + nomorhp.replace("+", "%2B") +
                        "&ph=" + tipe+"&a=get";
                System.out.println(urls);

                // Spaces are escaped after the URL is assembled, which covers the spaces that
                // cleaning put into the model name.
                urls = urls.replace(" ", "%20");

                getUrl = pluginHelper.getURL(urls);

                // The dialog is stopped before the reply is checked, so it closes on every
                // outcome.
                pluginHelper.stopProgresdialog();

                // A reply is rejected if it contains "css", equals "xxx", is at most one character
                // long, or does not begin with "{"; the thread then simply ends, the field stays
                // empty and polling never starts.
                if (getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() > 1 == false || !getUrl.startsWith("{")) {

                    return;

                }

                pluginHelper.setDecode_json(getUrl);
                String sukses = pluginHelper.getDecode_json("s");

                if (sukses.contains("succ")) {

                    runOnUiThread(() -> {
                        pesan = pluginHelper.getDecode_json("f");
                        // The server template in "f" carries [modelhp] and [imei] placeholders,
                        // which are filled with the cleaned model and IMEI.
                        pesan =  pesan.replace("[modelhp]",tipe).replace("[imei]",imei);
                        isi.setText(pesan);
                        isi.setSelectAllOnFocus(true);
                        isi.setEnabled(false);
                        isi.selectAll();
                        // cekdata is started from inside the UI runnable, so polling begins only
                        // after the message field has been filled.
                        cekdata();
                    });

                } else {
                    // On a non-success reply, the server text in "m" is shown through the waiting
                    // dialog.
                    String message = pluginHelper.getDecode_json("m");
                    executeDialogAction(message);
                    return;
                }

            }
        };
        cekImei.start();
    }

    /**
     * Shows a dialog with the message and watches its result from a worker thread once per
     * setDelay(1), since pluginHelper reports the choice only through getValueDialog.
     */
    private void executeDialogAction(final String message) {
        Thread h = new Thread() {
            @Override
            public void run() {
                // Resetting the value to "-" before showing the dialog stops an earlier dialog's
                // result from ending the loop at once.
                pluginHelper.setValueDialog("-");
                runOnUiThread(() -> pluginHelper.setDialog(Validasi.this,message));
                while (true) {
                    pluginHelper.setDelay(1);
                    // "1" logs out and goes to Loginr, while "2" or "c" just ends the watcher; "-"
                    // and any other value keep it waiting.
                    switch (pluginHelper.getValueDialog()) {
                        case "1": {
                            // Clears every stored login field and sets keeplogin to false, so the
                            // next start does not log in automatically.
                            sharedPref.setKeeplogin(false);
                            sharedPref.setTipe("");
                            sharedPref.setImei("");
                            sharedPref.setOperator("");
                            sharedPref.setKode("");
                            sharedPref.setIdagen("");
                            sharedPref.setUsername("");
                            sharedPref.setPassword("");
                            sharedPref.setPin("");
                            sharedPref.setNama("");
                            sharedPref.setTimeouts(formatter.getNown());
                            sharedPref.setCommit();
                            Intent goLogin = new Intent(Validasi.this, Loginr.class);

                            startActivity(goLogin);
                            finish();
                            return;
                        }
                        case "2":
                            return;
                        case "c":
                            return;
                        case "-":
                            break;
                    }
                }
            }
        };
        h.start();
    }

    private void cekdata() {

        Thread th = new Thread() {
            @Override
            public void run() {
                // Polls until the server reports success with flag "o" containing "1", or the
                // screen is destroyed; every other reply, including errors, leads to another round
                // after setDelay(5).
                for (; !isDestroyed(); ) {

                    // The delay also runs before the first request, so the first check comes one
                    // delay after the message is shown.
                    pluginHelper.setDelay(5);
                    buka();

                    // Unlike setMain, this query uses the raw IMEI and model from pluginHelper;
                    // only spaces and the number's plus are escaped.
                    String urls = sharedPref.getBaseUrl()+"cek_imei?" +
                            "k=" + idagen +
                            "&im=" + pluginHelper.getImei(Validasi.this) +
                            "&n=" + nomorhp.replace("+", "%2B") +
                            "&ph=" + pluginHelper.getPhonemodel()+"&a=get";
                    getUrl = pluginHelper.getURL(urls.replace(" ", "%20"));

                    // The length check runs first and short-circuits, so substring(0, 1) always
                    // has at least two characters to read; a rejected reply hides the bar and
                    // starts the next round.
                    if (getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() > 1 == false || !getUrl.substring(0, 1).equals("{")) {
                        tutup();
                        continue;
                    }

                    pluginHelper.setDecode_json(getUrl);
                    String sukses = pluginHelper.getDecode_json("s");

                    // Registration counts as done only when "s" contains "succ" and "o" contains
                    // "1"; a success without that flag keeps polling.
                    if (sukses.contains("succ") && pluginHelper.getDecode_json("o").contains("1")) {

                        tutup();

                        runOnUiThread(() -> {
                            RelativeLayout rlt = (RelativeLayout) findViewById(R.id.RelativeLayout);
                            rlt.setVisibility(View.GONE);
                            LinearLayout lnj = (LinearLayout) findViewById(R.id.suksesview);
                            lnj.setVisibility(View.VISIBLE);

                        });
                        // The return is what ends the thread; the interrupt only sets its flag.
                        Thread.currentThread().interrupt();
                        return;

                    }
                    tutup();

                }
            }


        };
        th.start();

    }
    /**
     * Reports whether packageManager can resolve packagename, using NameNotFoundException as the
     * "not installed" answer.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Wires every button on the screen; it reads views, so it must run after setContentView.
     */
    private void copyText(){
        final TextView btncopy =  (TextView) findViewById(R.id.lbl_copy);
        btncopy.setOnClickListener(view -> {
            EditText txt = (EditText) findViewById(R.id.txt_pesan);
            String copy = txt.getText().toString();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip carries an empty label; only the message text matters.
            ClipData clip = ClipData.newPlainText("", copy);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), "TEXT DISALIN", Toast.LENGTH_SHORT).show();

        });


        TextView simpan =  (TextView) findViewById(R.id.btnlanjutkan);
        simpan.setOnClickListener(view -> {
            // Continues to Inputpin with the normalized number and the credentials received from
            // the previous screen.
            Intent goLogin = new Intent(Validasi.this, Inputpin.class);
            goLogin.putExtra("id",id);
            goLogin.putExtra("kode",idagen);
            goLogin.putExtra("nope",nomorhp);
            goLogin.putExtra("pass",password);
            goLogin.putExtra("pin",pin);
            // A second put under "id" replaces the first, so the value sent is the one taken
            // straight from the incoming intent.
            goLogin.putExtra("id",  getIntent().getStringExtra("id"));
            goLogin.putExtra("status", getIntent().getStringExtra("status"));
            startActivity(goLogin);
            finish();
        });
        Button kembali =  (Button) findViewById(R.id.b_kembali);
        kembali.setOnClickListener(view -> {
            // Only keeplogin is cleared here; the other stored fields are kept, unlike the "1"
            // choice in executeDialogAction.
            sharedPref.setKeeplogin(false);
            sharedPref.setCommit();
            Intent goLogin = new Intent(Validasi.this, Loginr.class);
            startActivity(goLogin);
            finish();
        });
        final TextView btnsendwa =  (TextView) findViewById(R.id.btnsendwa);
        final TextView btnsendwa2 =  (TextView) findViewById(R.id.btnsendwa2);
        final TextView btnsendsms =  (TextView) findViewById(R.id.btnsendsms);
        final EditText txt = (EditText) findViewById(R.id.txt_pesan);
        // first WhatsApp center: try WhatsApp, then WhatsApp Business
        btnsendwa.setOnClickListener(view -> {
            try {
                // Only spaces and "#" are escaped; an unescaped "#" would start the URI fragment
                // and cut the text short.
                String message = "https://api.whatsapp.com/send?phone=6280000000001&text="+

                        txt.getText().toString().replace(" ","%20").replace("#","%23");
                //Generating intents
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // setPackage restricts the view intent to that app; if it is missing,
                // startActivity throws, and control falls through to the Business attempt below.
                intent.setPackage("com.whatsapp");
                intent.setData(Uri.parse(message));
                startActivity(intent);
                return;
            } catch (Exception e) {

            }
            try {
                String message = "https://api.whatsapp.com/send?phone=6280000000001&text="+
                        txt.getText().toString().replace(" ","%20").replace("#","%23");
                //Generating intents
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.whatsapp.w4b");
                intent.setData(Uri.parse(message));
                startActivity(intent);
                return;
            } catch (Exception e) {
                // Reached only when neither app could open the link, so the user is told to copy
                // and send the text by hand.
                runOnUiThread(() ->
                        pluginHelper.setDialog(Validasi.this,"GAGAL MEMBUKA WHATSAPP, SILAHKAN COPY TEXT DAN KIRIM MANUAL"));
            }
        });
        // second WhatsApp center: try WhatsApp, then WhatsApp Business
        btnsendwa2.setOnClickListener(view -> {
            try {
                String message = "https://api.whatsapp.com/send?phone=6280000000002&text="+

                        txt.getText().toString().replace(" ","%20").replace("#","%23");
                //Generating intents
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.whatsapp");
                intent.setData(Uri.parse(message));
                startActivity(intent);
                return;
            } catch (Exception e) {

            }
            try {
                String message = "https://api.whatsapp.com/send?phone=6280000000002&text="+
                        txt.getText().toString().replace(" ","%20").replace("#","%23");
                //Generating intents
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.whatsapp.w4b");
                intent.setData(Uri.parse(message));
                startActivity(intent);
                return;
            } catch (Exception e) {
                runOnUiThread(() ->
                        pluginHelper.setDialog(Validasi.this,"GAGAL MEMBUKA WHATSAPP, SILAHKAN COPY TEXT DAN KIRIM MANUAL"));
            }
        });

        btnsendsms.setOnClickListener(view -> {


            try {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the SMS composer with the center's number and the message prefilled; if no
                // app handles the intent, the failure is ignored without notice.
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", "080000000002");
                sendIntent.putExtra("sms_body", txt.getText().toString());
                startActivity(sendIntent);
            } catch (Exception e) {
            }
            return;
        });

    }

}
