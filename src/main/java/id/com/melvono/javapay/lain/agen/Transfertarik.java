/*
 * An Android screen that lets an agent either transfer balance to another member or withdraw
 * balance from one, with the member picked by code. On creation it loads the user's own balance in
 * a background thread and builds the two-entry type spinner and the listeners. The check button
 * looks up the member's name, balance and area, and the submit button depends on those fields.
 * Submitting checks the relevant balance, asks for confirmation, authenticates by biometric prompt
 * or PIN dialog, and sends a dot-separated command over XMPP, then waits for a reply. Threads and
 * dialogs coordinate through a shared string value in the plugin object, which background loops
 * poll with plugin.setDelay(1) between checks.
 */
package id.com.melvono.javapay.lain.agen;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import data.server;

import database.tbHistory;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

import java.util.concurrent.Executor;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

public class Transfertarik extends AppCompatActivity {

    private Spinner sJenis;
    private Button bOk;
    /**
     * et_jumlah_saldo_agen shows the looked-up member's balance; on submit it is parsed (dots
     * removed) for the withdrawal check.
     */
    private EditText etJumlah,etKodemember,etnama,et_alamat,et_jumlah_saldo_agen;
    private ImageView bCari;
    /**
     * Spinner labels: index 0 maps to the command word "TS" and index 1 to "TARIK" wherever jenis
     * is computed.
     */
    private String[] choise;
    private String jenis,tujuan;
    /**
     * pos keeps its default 0 here, so the spinner starts on Transfer. bio is 1 while the
     * biometric path is running or has succeeded; with 0, eksekusi shows the PIN dialog.
     */
    private int pos,bio=0;
    private MyXMPP messenger;
    private format formatter;
    /**
     * Scratch values refilled on each submit; jumlah holds the amount with its thousands dots
     * removed.
     */
    private String msg,jumlah,kode, nama;
    private Sharedpref sharedPref;
    private plugin plugin;

    /**
     * Request code passed to startActivityForResult in pickContact and matched in
     * onActivityResult.
     */
    static final int PICK_CONTACT_REQUEST = 1;  // The request code
    private static final int RESULT_PICK_CONTACT =85500;
    private tbHistory sqliteHelper;
    /**
     * Counts polling steps in js while it waits for a reply; reaching 10 ends the wait with a
     * timeout dialog.
     */
    private int timeout=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(id.com.melvono.javapay.R.layout.activity_transfertarik);
        plugin = new plugin();



        formatter = new format();
        messenger = new MyXMPP();
        messenger.isLogin();

        TextView page_title =  (TextView) findViewById(id.com.melvono.javapay.R.id.page_title);
        et_jumlah_saldo_agen = (EditText) findViewById(id.com.melvono.javapay.R.id.et_jumlah_saldo_agen);
        et_alamat = (EditText) findViewById(id.com.melvono.javapay.R.id.et_alamat);

        page_title.setText("Transfer Tarik");

        ImageButton btnBack =  (ImageButton) findViewById(id.com.melvono.javapay.R.id.btn_back);
        btnBack.setOnClickListener((View v)->{
            finish();
        });

        sqliteHelper =new tbHistory(this);

        sharedPref = new Sharedpref(this);
        // Sets the active time to now and nodialog to 100; both setters run before setCommit.
        sharedPref.setActive_time(formatter.getNown());
        sharedPref.setnodialog(100);
        sharedPref.setCommit();

        // Runs on its own thread and posts the result to the UI, so the views below may be wired
        // before the balance appears.
        ceksaldo();

        addSpinner();
        addListenerButton();
        addListenerEditText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Restarts Services whenever it is not found among the running services; any exception
            // is swallowed so resuming the screen never fails here.
            Boolean isRunning = isMyServiceRunning(Services.class);
            if (!isRunning) {
                startService(new Intent(this, Services.class));
            }
        }catch (Exception e){

        }
    }

    /**
     * Compares the requested class name with every running service's class name. On recent Android
     * versions getRunningServices lists only the caller's own services, which is enough for this
     * app's own class.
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


    private void addSpinner() {

        sJenis = (Spinner) findViewById(id.com.melvono.javapay.R.id.s_jenis);
        choise=new String[2];
        choise[0]="Transfer";
        choise[1]="Tarik";
        addItemsOnSpinner(choise, sJenis);
        sJenis.setSelection(pos);

    }

    private void ceksaldo(){
        new Thread() {
            @Override
            public void run() {
                // Builds the get_saldo query from the stored code, the IMEI with hyphens stripped,
                // the token and the package name. The string returned by plugin.getURL is parsed
                // as JSON, so it is treated as the response body.
                final String url=plugin.getURL(sharedPref.getBaseUrl() + "get_saldo?kode=" + sharedPref.getKode() + "&imei=" + plugin.getImei(Transfertarik.this).replace("-","")+"&token="+sharedPref.getToken()+"&pkg="+getPackageName().trim());
                try {
                    // Text that is not JSON, like any other failure in this block, falls to the
                    // catch and shows "GAGAL CEK SALDO".
                    final JSONObject object = new JSONObject(url);

                    runOnUiThread(()->{
                        TextView txtSaldo= (TextView) findViewById(id.com.melvono.javapay.R.id.txtsaldojp);
                        // Layered fallback: first "Rp. 0", then the raw saldo, then the formatted
                        // saldo with commas turned into dots. Each step overwrites the text only
                        // if it succeeds. If the formatter returns "150,000", the label reads "Rp
                        // 150.000", and submit later parses it back to 150000.
                        txtSaldo.setText("Rp. 0");
                        try {
                            txtSaldo.setText("Rp "+object.getString("saldo"));
                            try{
                                txtSaldo.setText("Rp "+formatter.getMoneyformat(object.getString("saldo")).replace(",","."));
                            }catch (Exception e){

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    });


                }catch (Exception e){
                    // Any failure, whether network, JSON or view, ends in the same dialog, posted
                    // to the UI thread.
                    runOnUiThread(()-> plugin.setDialog(Transfertarik.this, "GAGAL CEK SALDO"));
                }
            }
        }.start();

    }

    private void addListenerEditText(){

        etJumlah = (EditText) findViewById(id.com.melvono.javapay.R.id.et_jumlah);
        etKodemember = (EditText) findViewById(id.com.melvono.javapay.R.id.et_kodemember);
        etnama = (EditText) findViewById(id.com.melvono.javapay.R.id.et_nama_agen);
        et_alamat = (EditText) findViewById(id.com.melvono.javapay.R.id.et_alamat);
        et_jumlah_saldo_agen = (EditText) findViewById(id.com.melvono.javapay.R.id.et_jumlah_saldo_agen);

        // The check button is enabled by the code watcher once the code reaches 3 characters.
        final Button b1=(Button) findViewById(id.com.melvono.javapay.R.id.b_cek);
        b1.setOnClickListener((View v)->{
            if(TextUtils.isEmpty(etKodemember.getText().toString())){
                etKodemember.setError("Kode Member harus diisi..");
            }else{
                // The progress dialog opened here is closed inside setHarga on both its success
                // and not-found paths.
                plugin.setProgresdialog(Transfertarik.this,"","Verifikasi data, mohon tunggu..");
                setHarga(String.valueOf(etKodemember.getText()));
            }


        });

        etJumlah.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s){
                // The watcher detaches itself before calling setText, which would otherwise
                // re-enter afterTextChanged, and reattaches at the end.
                etJumlah.removeTextChangedListener(this);
                // An amount is accepted only after a member name longer than one character has
                // been loaded. Otherwise the field is cleared and focus returns to the member
                // code.
                if(etnama.getText().length()>1){
                    // The limit of under 12 characters counts the dots. Typing "1.0000" strips to
                    // "10000", is reformatted, and the cursor moves to the end.
                    if(s.length() < 12 && s.length()>0) {
                        jumlah = String.valueOf(s);
                        jumlah = jumlah.replace(".", "");
                        etJumlah.setText(formatter.getMoneyformat(jumlah));
                        etJumlah.setSelection(etJumlah.getText().length());
                        cekEdiText();
                    }else if(s.length()<=0){
                        etJumlah.setText("");
                        cekEdiText();
                    }
                }else{
                    etJumlah.setText("");
                    etKodemember.requestFocus();
                }
                etJumlah.addTextChangedListener(this);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
        });

        // Any edit to the member code clears the looked-up name, amount, area and member balance.
        // That keeps submit disabled until a new check succeeds.
        etKodemember.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // The same view as etKodemember, looked up again.
                final EditText et_kodemember = (EditText) findViewById(id.com.melvono.javapay.R.id.et_kodemember);

                if (et_kodemember.length() >= 3 ) {
                    b1.setEnabled(true);
                } else {
                    b1.setEnabled(false);
                }

                etnama.setText("");
                // Clearing the amount fires the amount watcher. Because the name is already empty,
                // that watcher clears the amount again and moves focus back to the member code.
                etJumlah.setText("");
                et_alamat.setText("");
                et_jumlah_saldo_agen.setText("");
                cekEdiText();

            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        if (String.valueOf(tujuan).equals("null")) {

        } else {

        }
    }

    /**
     * Looks up member hp with get_reseller on a background thread. A raw reply of "xxx" is handled
     * as not found; anything else is parsed as JSON for nama, saldo and kode_area.
     */
    private void setHarga(final String hp) {
        new Thread() {
            @Override
            public void run() {
                String content=sharedPref.getBaseUrl()+"get_reseller?kode=" + sharedPref.getKode() + "&imei=" + plugin.getImei(Transfertarik.this).replace("-","")+"&kode_reseller="+hp;
                final String url=plugin.getURL(content);
                System.out.println(content);
                // On "xxx" the progress dialog closes, and the loop waits until the shared dialog
                // value reads "1" (or reading it throws). Only then does it clear the name and
                // show the not-found dialog.
                if(url.equals("xxx")){
                    plugin.stopProgresdialog();
                    Boolean loop = true;
                    while (loop) {
                        plugin.setDelay(1);
                        try {
                            if (plugin.getValueDialog().equals("1")) {
                                runOnUiThread(()->{
                                    etnama.setText("");
                                    plugin.setDialog(Transfertarik.this, "MEMBER TIDAK DITEMUKAN");
                                });
                                loop = false;
                            }
                        }catch (Exception e){
                            loop = false;
                        }

                    }
                } else{
                    runOnUiThread(()-> {
                        plugin.stopProgresdialog();
                        JSONObject object;
                        try {
                            // A missing nama, saldo or kode_area key throws JSONException, which
                            // clears the fields and shows "GAGAL CEK DATA".
                            object = new JSONObject(url);

                            String nama = object.getString("nama");
                            String saldo_agen = object.getString("saldo");
                            String alamat = object.getString("kode_area");


                            // The name must be longer than one character after trimming, the same
                            // length the amount watcher and cekEdiText check.
                            if(!nama.trim().equals("") && nama.trim().length() > 1){

                                etnama.setText(nama);
                                // Submit removes only dots from this text before Integer.parseInt.
                                et_jumlah_saldo_agen.setText(formatter.getMoneyformat(saldo_agen));
                                et_alamat.setText(alamat);
                                etJumlah.requestFocus();
                                cekEdiText();

                            }else{
                                plugin.setDialog(Transfertarik.this, "MEMBERS TIDAK DITEMUKAN");
                                etnama.setText("");
                                et_alamat.setText("");
                                et_jumlah_saldo_agen.setText("");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            etnama.setText("");
                            et_alamat.setText("");
                            et_jumlah_saldo_agen.setText("");
                            plugin.setDialog(Transfertarik.this, "GAGAL CEK DATA");
                        }
                    });
                }
                // Runnables posted to the main looper run in order, so this re-check of the submit
                // button comes after the branch above has updated the fields.
                runOnUiThread(()-> cekEdiText());
            }
        }.start();
    }

    private void addListenerButton() {
        bOk = (Button) findViewById(id.com.melvono.javapay.R.id.b_ok);
        bCari = (ImageView) findViewById(id.com.melvono.javapay.R.id.b_cari);

        final TextView txtSaldo = (TextView) findViewById(id.com.melvono.javapay.R.id.txtsaldojp);
        // Submit starts disabled; only cekEdiText enables it.
        bOk.setEnabled(false);

        // The magnifier image opens the contact picker through pickContact.
        bCari.setOnClickListener(this::pickContact);

        bOk.setOnClickListener((View v)->{
            jenis = (sJenis.getSelectedItemPosition() == 0 ? "TS" : "TARIK");
            kode=etKodemember.getText().toString();
            nama=etnama.getText().toString();

            jumlah=etJumlah.getText().toString().replace(".","");

            // Parses the user's own balance from the label by removing dots, spaces and "Rp". "Rp
            // 150.000" gives 150000, and the initial "Rp. 0" gives 0.
            int saldo_full=Integer.parseInt(txtSaldo.getText().toString().replace(".","").replace(" ","").replace("Rp",""));
            int saldo_agen=Integer.parseInt(et_jumlah_saldo_agen.getText().toString().replace(".",""));

            // Transfer is checked against the user's own balance and withdrawal against the
            // member's. With 50000 available and 60000 requested, 50000 minus 60000 is below 0, so
            // the dialog shows and nothing is sent.
            if(sJenis.getSelectedItemPosition() == 0) {
                if((saldo_full-Integer.parseInt(jumlah))<0){
                    plugin.setDialog(this, "GAGAL SALDO TIDAK CUKUP");
                    bOk.setEnabled(true);
                    return;
                }
            }else{
                if((saldo_agen-Integer.parseInt(jumlah))<0){
                    plugin.setDialog(this, "GAGAL SALDO AGEN TIDAK CUKUP");
                    bOk.setEnabled(true);
                    return;
                }
            }

            // Resets the shared value before the confirmation so the loop below reacts only to
            // this answer. It treats "1" as continue, which opens the biometric prompt on the UI
            // thread, and "2" as stop.
            plugin.setValueDialog("-");
            plugin.setYesNoDialog(this, "Anda Yakin " + (sJenis.getSelectedItemPosition() == 0 ?"Transfer Saldo":"Tarik Saldo") + " Sejumlah " + etJumlah.getText().toString() + (sJenis.getSelectedItemPosition()==0?" Ke":" Dari") + " Agen "+kode.toUpperCase()+" - "+nama.toUpperCase()+" ?", "LANJUTKAN", "BATAL", false);
            new Thread(){
                @Override
                public void run() {
                    Boolean loop = true;
                    while (loop) {
                        plugin.setDelay(1);
                        if (plugin.getValueDialog().equals("1")) {

                            runOnUiThread(()->{
                                aut();
                            });

                            loop = false;
                        } else if (plugin.getValueDialog().equals("2")) {
                            loop = false;
                        }
                    }
                }
            }.start();


        });

    }

    /**
     * Asks for the PIN unless biometrics already succeeded, then polls the shared value on a
     * background thread. An empty value aborts, "-0-" resets and starts a fresh eksekusi, and any
     * other value besides "-" is taken as the PIN and passed to js on this same thread.
     */
    private void eksekusi(){
        new Thread(){
            @Override
            public void run() {
                messenger.isLogin();
                runOnUiThread(()-> {
                    messenger.isLogin();
                    if(bio==0) {
                        if (sharedPref.getjpin().equals("1")) {
                            // The last argument follows the stored jpin flag, which is the only
                            // difference between the two calls.
                            plugin.setInputDialog2(Transfertarik.this, "MASUKKAN PIN", "OK", true, true);
                        } else {
                            plugin.setInputDialog2(Transfertarik.this, "MASUKKAN PIN", "OK", true, false);
                        }
                    }
                });


                Boolean loop = true;
                while(loop){
                    if(plugin.getValueDialog().equals(""))break;
                    if(plugin.getValueDialog().equals("-0-")){
                        plugin.setValueDialog("-");
                        eksekusi();
                        break;
                    }
                    if(!plugin.getValueDialog().equals("-")){

                        js();
                        break;
                    }
                    plugin.setDelay(1);
                }
            }
        }.start();
    }

    private void aut(){
        try {
            // bio is set before the prompt, so a success reaching eksekusi skips the PIN dialog.
            // The value is reset so eksekusi's loop waits for a fresh entry.
            bio=1;
            plugin.setValueDialog("-");
            Executor executor = ContextCompat.getMainExecutor(this);
            final BiometricPrompt biometricPrompt = new BiometricPrompt(Transfertarik.this,
                    executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode,
                                                  @NonNull CharSequence errString) {
                    // This callback also runs for the "PIN Manual" negative button
                    // (BiometricPrompt reports that as an error). It switches to the PIN dialog
                    // path.
                    super.onAuthenticationError(errorCode, errString);
                    Toast.makeText(getApplicationContext(),
                            "Input PIN Manual", Toast.LENGTH_SHORT)
                            .show();
                    bio=0;
                    eksekusi();

                }
                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    bio=1;
                    // Putting the stored PIN into the shared value makes eksekusi's loop call js
                    // at once.
                    plugin.setValueDialog(sharedPref.getPin());
                    eksekusi();
                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected attempt only shows a toast; the prompt stays open for another
                    // try.
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(), "Authentication failed",
                            Toast.LENGTH_SHORT)
                            .show();
                }
            });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("JAVAPAY")
                    .setSubtitle("Authenticate PIN")
                    .setNegativeButtonText("PIN Manual")
                    .build();
            biometricPrompt.authenticate(promptInfo);
        }catch (Exception e){
            // If building or starting the prompt throws, the flow falls back to manual PIN entry.
            plugin.setValueDialog("-");
            bio=0;
            eksekusi();
        }

    }

    /**
     * Sends the command and waits for the server's reply. It is called from eksekusi's background
     * thread, which is why UI work here is posted to the main thread.
     */
    private void js() {
        jenis = (sJenis.getSelectedItemPosition() == 0 ? "TS" : "TARIK");
        kode=etKodemember.getText().toString();
        nama=etnama.getText().toString();

        jumlah=etJumlah.getText().toString().replace(".","");
        timeout=0;
        // Resets the static sender marker before sending; the wait loop below compares it against
        // server.getYmSender().
        MyXMPP.setReceivedFrom("-");
        new Handler(Looper.getMainLooper()).post(()->plugin.setProgresdialog(Transfertarik.this, "", "Mohon tunggu"));
        try {
            // The body is type, member code, amount and the shared value (the PIN), joined by
            // dots. A transfer of 50000 to member A0123 starts "TS.A0123.50000." followed by the
            // PIN.
            messenger.sendMessanges(sharedPref.getToken(), sharedPref.getCenter() , jenis + "." + kode + "." + jumlah+"."+plugin.getValueDialog(), sharedPref.getImei(), sharedPref.getTipe(),  sharedPref.getUsername(), sharedPref.getPassword(), sharedPref.getPin(), sharedPref.getNama(), sharedPref.getKode());
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            // Either failure shows the send-failed dialog and returns before any waiting starts.
            gagalKirim();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            gagalKirim();
            return;
        }
        timeout=0;
        Boolean run=true;
        // Each pass adds one to timeout and waits one setDelay step. After 10 passes with no reply
        // from a listed sender, the timeout dialog tells the user to check their transaction
        // history.
        while (run){
            timeout++;
            msg= MyXMPP.getReceivedMsg();
            plugin.setDelay(1);
            if (MyXMPP.getReceivedFrom() != null) {
                // A reply counts only when its sender appears in the configured sender list.
                if (server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
                    msg = MyXMPP.getReceivedMsg();
                    plugin.stopProgresdialog();
                    // The value is reset before showing the reply so the inner loop waits for the
                    // user's answer. The screen finishes after any answer, and right away on "1".
                    plugin.setValueDialog("-");
                    runOnUiThread(()-> plugin.setYesNoDialog(this,msg, "OK", "", false));
                    Boolean loop = true;
                    while (loop) {
                        plugin.setDelay(1);
                        if (!plugin.getValueDialog().equals("-")) {
                            loop = false;
                        }

                        if(plugin.getValueDialog().equals("1")){
                            Transfertarik.this.finish();
                        }

                    }
                   Transfertarik.this.finish();

                    run=false;
                    timeout=0;
                    break;
                }
            }
            if(timeout>=10){
                plugin.stopProgresdialog();
                runOnUiThread(()->{
                    plugin.setDialog(Transfertarik.this, "TIMEOUT, Tidak ada respon dari server. Silahkan cek mutasi anda");
                });
                run=false;
                timeout=0;

                break;
            }

        }


    }

    private void gagalKirim() {
        // Posted to the main looper because js calls this from a background thread.
        new Handler(Looper.getMainLooper()).post(()->{
            plugin.stopProgresdialog();
            plugin.setDialog(Transfertarik.this, "Gagal mengirim pesan. Silahkan coba lagi");
        });
    }

    /**
     * Binds the labels to the spinner and switches the amount caption between transfer and
     * withdrawal wording as the selection changes.
     */
    private void addItemsOnSpinner(String[] pilihan, Spinner sJenis) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pilihan);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sJenis.setAdapter(adapter);
        sJenis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                TextView tv_tagihan = (TextView) findViewById(R.id.tv_tagihan);
                if(arg2 == 0){
                    tv_tagihan.setText("Masukkan Jumlah Transfer");
                }else{
                    tv_tagihan.setText("Masukkan Jumlah Penarikan");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    private void cekEdiText(){

        // Submit needs a non-empty amount, a code longer than 4 characters and a name longer than
        // 1. A 4-character code therefore keeps submit disabled even though the check button is
        // already enabled at 3.
        if (etJumlah.length() > 0 && etKodemember.length() > 4 && etnama.length() > 1) {
            bOk.setEnabled(true);
        } else {
            bOk.setEnabled(false);
        }
    }

    public void pickContact(View view) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Android version is lesser than 6.0 or the permission is already granted.
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(contactPickerIntent, PICK_CONTACT_REQUEST);
        } else if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked number is stripped of spaces, hyphens and parentheses, with "+62" replaced by
        // "0", and is then written into the member code. "+62 812-3456" becomes "08123456". Each
        // setText fires the code watcher, which clears the lookup fields.
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == RESULT_OK) {
                // A contact was picked.  Here we will just display it
                // to the user.

                Uri contactUri  = data.getData();
                String[] projection    = {ContactsContract.CommonDataKinds.Phone.NUMBER};

                Cursor cursor = getContentResolver().query(contactUri, projection,
                        null, null, null);
                // The query projects only the phone number column, and the first row is read.
                cursor.moveToFirst();

                int column = cursor.getColumnIndex(projection[0]);
                String number = cursor.getString(column);
                cursor.close();
                if(number.contains(" ")){ number = number.replace(" ", "");  etKodemember.setText(number);}
                if(number.contains("+62")){ number = number.replace("+62", "0");  etKodemember.setText(number);}
                if(number.contains("-")){ number = number.replace("-", "");  etKodemember.setText(number);}
                if(number.contains("(") || number.contains(")") ){ number = number.replace("(", "").replace(")", "");  etKodemember.setText(number);}
                etKodemember.setText(number);
            }
        }

    }

}
