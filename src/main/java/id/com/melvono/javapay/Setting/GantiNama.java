/*
 * Lets the user change the account name and sends the change, with a PIN, as a message through
 * MyXMPP. btn_lanjut is enabled only for a name longer than two characters after trimming;
 * pressing it shows a biometric prompt, whose success supplies the stored PIN and whose error
 * falls back to a manual PIN dialog. Both paths meet in execute, which polls the value shared
 * through utils.getValueDialog() and hands it to kirimpesan. kirimpesan sends the request, polls
 * MyXMPP's static sender field for a reply, shows it and closes the screen, or reports a timeout.
 */
package id.com.melvono.javapay.Setting;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import data.server;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;
import id.com.melvono.javapay.apimaster.SMSReceiver;

import java.util.concurrent.Executor;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.jxmpp.stringprep.XmppStringprepException;

public class GantiNama extends AppCompatActivity {
    private Button btn_lanjut, bLogin;
    private EditText et_nama, etIdagen, etNomorhp, etPin;
    private String versi,asig,token,idagen,tipe,imei,password,msg,nama,operator,nomorhp,pin;
    private plugin utils;
    private int timeout;
    private format formatter;
    private Sharedpref prefs;
    private tbSetting settingTable;
    private boolean statPin,statPass;
    private String sentText;
    /**
     * biometricState is 1 while the biometric prompt supplies the PIN and 0 when execute must show
     * the manual PIN dialog.
     */
    private int emptyCount,loginAttempts=0,biometricState=0;;
    private String[] dataParts;
    public static Activity vI;
    private AsyncTask<Void, Void, Boolean> connectionThread;
    private SMSReceiver smsReceiver;
    private MyXMPP messenger;
    private String username,passwordBaru,passwordBaru2,text,recMsg,getUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gantinama);
        utils = 	new plugin();
        formatter=  new format();
        messenger= new MyXMPP();
        messenger.isLogin();
        GantiNama.vI=GantiNama.this;
        AppSignatureHashHelper appSignatureHashHelper = new AppSignatureHashHelper(this);
        asig=(String) appSignatureHashHelper.getAppSignatures().get(0);
        asig=asig.replace("+","$!");
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        tipe=utils.getPhonemodel();
        imei=utils.getImei(GantiNama.this);
        operator=utils.getOperator(GantiNama.this);

        et_nama= (EditText) findViewById(R.id.et_nama);
        prefs	= 	new Sharedpref(GantiNama.this);
        prefs.setActive_time(formatter.getNown());
        prefs.setnodialog(100);
        prefs.setCommit();

        // The name is set before the text watcher is added at the end of onCreate, so it does not
        // run cekvalidasi; the button stays disabled until the first edit.
        et_nama.setText(prefs.getNama());
        TextView tvHead = (TextView) findViewById(R.id.page_title);
        tvHead.setText("GANTI NAMA AKUN");
        btn_lanjut= (Button) findViewById(R.id.btn_lanjut);

        ImageButton btnBack =(ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> {
            finish();
        });
        btn_lanjut.setEnabled(false);
        addListenerEdittext();
        addListenerButton();
    }
    private void cekvalidasi(){
        // Example: " ab " keeps the button off, while " abc " trims to three characters and turns
        // it on.
        if(et_nama.getText().toString().trim().length()>2){
            btn_lanjut.setEnabled(true);
        } else {
            btn_lanjut.setEnabled(false);
        }
    }

    // Asks for the PIN (unless biometrics already supplied it) and waits for the dialog result
    private void execute(){

        final Thread thread = new Thread() {
            @Override
            public void run() {
                messenger.isLogin();
                runOnUiThread(() -> {
                    messenger.isLogin();
                    // After a biometric success the PIN is already in the shared value, so no
                    // dialog is shown and the loop below picks it up at once.
                    if(biometricState==0) {
                        // Only the last argument differs, chosen by whether getjpin() returns "1".
                        if(prefs.getjpin().equals("1")){
                            utils.setInputDialog2(GantiNama.this, "MASUKKAN PIN", "OK", true,true);
                        }else {
                            utils.setInputDialog2(GantiNama.this, "MASUKKAN PIN", "OK", true,false);
                        }
                    }
                });
                // Polls the shared value once per utils.setDelay(1): "-" means still waiting,
                // "-0-" resets it and starts execute again on a new thread, an empty string ends
                // the loop without sending, and anything else is taken as the PIN.
                while(!utils.getValueDialog().equals("")) {
                    if (utils.getValueDialog().equals("-0-")) {
                        utils.setValueDialog("-");
                        execute();
                        break;
                    }
                    if (!utils.getValueDialog().equals("-")) {
                        kirimpesan();
                        break;
                    }

                    utils.setDelay(1);
                }
            }
        };
        thread.start();
    }
    /**
     * Runs on its own thread and blocks there while it sends and waits; it reads the PIN from the
     * shared dialog value, so that value must hold the PIN when it is called.
     */
    public void kirimpesan(){
        final Thread trd= new Thread() {
            @Override
            public void run() {
                timeout=0;
                pin=utils.getValueDialog();
                // Resetting to "-" right after reading the PIN lets the reply dialog below be
                // detected by the value changing again.
                utils.setValueDialog("-");
                runOnUiThread(() -> utils.setProgresdialog(GantiNama.this,"","Mohon tunggu..."));
                // Clears the static sender before sending, so a sender stored for an earlier
                // message does not count as this reply.
                MyXMPP.setReceivedFrom("-");
                try
                {
                    // Send failures are logged and shown to the user; the reply loop is skipped.
                    messenger.sendMessanges(prefs.getToken(),prefs.getCenter(),"GN."+et_nama.getText()+"."+pin,prefs.getImei(),prefs.getTipe(),prefs.getUsername(),prefs.getPassword(),prefs.getPin(),prefs.getNama(),prefs.getKode());
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {utils.stopProgresdialog(); utils.setDialog(GantiNama.this,"Gagal mengirim pesan. Silahkan coba lagi");});
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {utils.stopProgresdialog(); utils.setDialog(GantiNama.this,"Gagal mengirim pesan. Silahkan coba lagi");});
                    return;
                }
                timeout=0;
                // Up to ten passes, each after utils.setDelay(2); a reply counts only if its
                // sender is contained in server.getYmSender().
                do {
                    timeout++;
                    utils.setDelay(2);
                    if(MyXMPP.getReceivedFrom()!=null) {
                        if (server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
                            msg=MyXMPP.getReceivedMsg();
                            utils.stopProgresdialog();
                            utils.setValueDialog("-");
                            runOnUiThread(() -> utils.setYesNoDialog(GantiNama.this, msg, "OK", "", false));
                            // Waits until the reply dialog changes the shared value from "-", then
                            // closes the screen and returns, skipping the timeout message.
                            do {
                                utils.setDelay(1);
                            } while (utils.getValueDialog().equals("-"));
                            finish();
                            timeout = 0;
                            return;
                        }
                    }
                } while (timeout < 10);
                // Reached after ten passes without a matching reply; the screen stays open so the
                // user can try again.
                utils.stopProgresdialog();
                runOnUiThread(() -> utils.setDialog(GantiNama.this,"TIMEOUT, Tidak ada respon dari server. Silahkan cek mutasi anda"));
                timeout=0;
            }
        };
        trd.start();
    }


    @Override
    protected void onDestroy() {
        // Clears vI only if it still points at this instance, so destroying an older instance does
        // not drop a newer one's reference.
        if (GantiNama.vI == this) {
            GantiNama.vI = null;
        }
        super.onDestroy();
    }

    private void addListenerButton() {
        btn_lanjut.setOnClickListener(view -> {runOnUiThread(this::authenticateBiometric);});
    }
    private void authenticateBiometric(){

        try{
            // Set before the prompt shows, so execute skips the PIN dialog unless a callback or
            // the catch below resets it to 0.
            biometricState=1;
            // Reset to "-" so the polling in execute waits instead of reusing a value left from an
            // earlier attempt.
            utils.setValueDialog("-");
            Executor executor = ContextCompat.getMainExecutor(GantiNama.this);
            BiometricPrompt biometricPrompt = new BiometricPrompt(GantiNama.this,
                    executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode,
                                                  CharSequence errString) {
                    // An error, including the PIN Manual negative button, switches to the manual
                    // PIN dialog with biometricState 0.
                    super.onAuthenticationError(errorCode, errString);
                    Toast.makeText(getApplicationContext(),
                            "Input PIN Manual", Toast.LENGTH_SHORT).show();
                    biometricState=0;
                    execute();
                }

                @Override
                public void onAuthenticationSucceeded(
                        BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    biometricState=1;
                    // Puts the stored PIN into the shared value; execute then skips the dialog and
                    // its loop passes the PIN straight to kirimpesan.
                    utils.setValueDialog(prefs.getPin());
                    execute();
                }

                @Override
                public void onAuthenticationFailed() {
                    // A single failed match only shows a toast; the prompt stays open for another
                    // try.
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(),  "Authentication failed",
                            Toast.LENGTH_SHORT).show();
                }
            });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("JAVAPAY")
                    .setSubtitle("Authenticate PIN")
                    .setNegativeButtonText("PIN Manual")
                    .build();

            biometricPrompt.authenticate(promptInfo);
        }catch (Exception ex){
            // If the prompt cannot be built or shown, this falls back to the manual PIN dialog.
            utils.setValueDialog("-");
            biometricState=0;
            execute();
        }
    }
    private void addListenerEdittext() {
        et_nama.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                cekvalidasi();
            }
        });
    }
}
