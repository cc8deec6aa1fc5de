/*
 * Asks for the account password and checks it against the server's cek_pass endpoint on a
 * background thread. On success it opens Inputpin with the login extras plus the typed password.
 * The field etNomorhp holds the password; a TextWatcher keeps the submit button disabled until at
 * least four characters are typed, and tapping the field's end icon switches between visible and
 * hidden text. An SMS Retriever receiver registered at start cuts the password out of a matching
 * message, fills it in and submits it, then unregisters. A link passes the same extras on to
 * Forget.
 */
package id.com.melvono.javapay.Login;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;
import id.com.melvono.javapay.apimaster.SMSReceiver;

import library.AESUtils;
import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

public class Inputpassword extends AppCompatActivity implements SMSReceiver.OTPReceiveListener {

    private String[] data;
    private plugin plugin;
    private format formatter;
    private Button bLogin;

    private EditText etPin,etNomorhp,etIdagen;
    private tbSetting settings;

    private String nama,nomorhp,pin,password,token,version,imei,getUrl,recMsg,operator,tipe,passwordBaru,username,passwordBaru2,versi, asig,idagen;
    String sendValue;
    private int timeout;
    /**
     * Public static reference to the most recently created instance, set in onCreate.
     */
    public static Activity vI;

    private MyXMPP xmpp;
    private Sharedpref sharedPref;
    private AsyncTask<Void, Void, Boolean> connectionThread;
    private SMSReceiver smsReceiver;

    private boolean statPass,statPin;

    /**
     * 0 means the password is masked with the ic_merem icon, 1 means it is shown with the ic_melek
     * icon; the touch listener flips it.
     */
    private int passwordVisibility = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inputpassword);
        plugin = new plugin();
        formatter = new format();
        vI = this;

        // Same signature handling as in Forget: the first hash with each "+" replaced by "$!".
        AppSignatureHashHelper appSignatureHashHelper = new AppSignatureHashHelper(this);
        asig = appSignatureHashHelper.getAppSignatures().get(0);
        asig=asig.replace("+","$!");

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        tipe = plugin.getPhonemodel();
        imei = plugin.getImei(Inputpassword.this);
        operator = plugin.getOperator(Inputpassword.this);
        sharedPref = new Sharedpref(this);


        etNomorhp = (EditText) findViewById(R.id.et_nomorhp);

        etNomorhp.requestFocus();

        // addListenerButton looks up bLogin and attaches its click handler; it must run before
        // addListenerEdittext, whose watcher enables and disables that button.
        addListenerButton();
        bLogin = (Button) findViewById(R.id.b_cari);

        ImageButton imgBack = findViewById(R.id.btn_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // func cek edittext
        addListenerEdittext();
        // The button starts disabled and stays that way until the watcher sees four characters.
        bLogin.setEnabled(false);


        etNomorhp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Index 2 of getCompoundDrawables is the right-hand icon; the toggle reacts only
                // on finger-up and only when that icon exists.
                if(event.getAction() == MotionEvent.ACTION_UP && etNomorhp.getCompoundDrawables()[2] != null) {
                    // getX is relative to the view, so the tap is compared against the view width
                    // minus the icon width; for a 600 px field with a 48 px icon, taps at x >= 552
                    // toggle.
                    if(event.getX() >= (etNomorhp.getRight() - etNomorhp.getLeft() -
                            etNomorhp.getCompoundDrawables()[2].getBounds().width())) {

                        if (passwordVisibility == 0) {
                            // Menampilkan password
                            passwordVisibility = 1;
                            Drawable drawableStart = getResources().getDrawable(R.drawable.ic_melek);
                            etNomorhp.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableStart, null);
                            etNomorhp.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            // Menyembunyikan password
                            passwordVisibility = 0;
                            Drawable drawableStart = getResources().getDrawable(R.drawable.ic_merem);
                            etNomorhp.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableStart, null);
                            etNomorhp.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        etNomorhp.setSelection(etNomorhp.getText().length()); // Menempatkan kursor di akhir teks
                    }
                }
                // Returning false lets the EditText still handle the touch normally, for example
                // focusing and placing the cursor.
                return false;
            }
        });

        startSMSListener();



    }



    private void addListenerEdittext() {
        etNomorhp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable etNomorhp) {
                // For example "abc" leaves the button disabled, "abcd" enables it, and deleting
                // back below four characters disables it again.
                if (etNomorhp.length()>=4) {
                    bLogin.setEnabled(true);
                } else {
                    bLogin.setEnabled(false);
                }

            }
        });
    }

    /**
     * buka also disables the button so the password cannot be submitted again while a request
     * runs; tutup re-enables it regardless of the text length.
     */
    private void buka() {

        runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout lprogressBar = findViewById(R.id.llProgressBar);
                lprogressBar.setVisibility(View.VISIBLE);
                bLogin.setEnabled(false);
            }
        });
    }


    private void tutup() {

        runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout lprogressBar = findViewById(R.id.llProgressBar);
                lprogressBar.setVisibility(View.GONE);
                bLogin.setEnabled(true);
            }
        });
    }


    private void addListenerButton() {
        TextView newtab = findViewById(R.id.lupapassword);
        newtab.setOnClickListener(new TextView.OnClickListener() {
            public void onClick(View v) {

                // The forgot-password link forwards kode, id, nope, status and pin to Forget and
                // closes this screen.
                Intent intent = new Intent(Inputpassword.this, Forget.class);
                intent.putExtra("kode",getIntent().getStringExtra("kode"));
                intent.putExtra("id", getIntent().getStringExtra("id"));
                intent.putExtra("nope", getIntent().getStringExtra("nope"));
                intent.putExtra("status", getIntent().getStringExtra("status"));
                intent.putExtra("pin", getIntent().getStringExtra("pin"));
                startActivity(intent);
                finish();

            }
        });


        bLogin = (Button) findViewById(R.id.b_cari);
        bLogin.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                nomorhp = etNomorhp.getText().toString();

                // The button is normally enabled only at four or more characters, but the empty
                // check still guards the click.
                if (TextUtils.isEmpty(nomorhp)) {
                    etNomorhp.requestFocus();
                    etNomorhp.setError("Password harus diisi..");

                } else {
                    sigin();
                }


            }
        });


    }

    /**
     * Sends id as it is, while kode, nohp and the password are AES-encrypted. nomorhp must be set
     * before this runs, either by the click handler or by onOTPReceived.
     */
    private void sigin() {
        buka();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try{

                    String values = sharedPref.getBaseUrl()+"cek_pass?id="+ getIntent().getStringExtra("id") +
                            "&kode="+ AESUtils.encrypt(getIntent().getStringExtra("kode")) +
                            "&nohp="+ AESUtils.encrypt(getIntent().getStringExtra("nope")) +
                            "&pass="+ AESUtils.encrypt(nomorhp);
                    getUrl = plugin.getURL(values.trim().replace("\n", ""));
                }
                catch (Exception ex){

                }
                // Same rule as in Forget: anything that is not a JSON-looking reply is reported as
                // a connection failure.
                if (getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 || !getUrl.startsWith("{")) {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            tutup();
                            plugin.setDialog(Inputpassword.this, "Oups....Gagal koneksi ke server");
                        }
                    });

                } else {
                    plugin.setDecode_json(getUrl);
                    tutup();
                    try {

                        // Any status containing "1" is accepted, so "1" and also "10" open
                        // Inputpin; anything else shows "Password Salah".
                        if (plugin.getDecode_json("status").contains("1")) {

                            Intent intent = new Intent(Inputpassword.this, Inputpin.class);
                            intent.putExtra("id", getIntent().getStringExtra("id"));
                            intent.putExtra("kode", getIntent().getStringExtra("kode"));
                            intent.putExtra("nope", getIntent().getStringExtra("nope"));
                            intent.putExtra("pass", nomorhp);
                            intent.putExtra("pin", getIntent().getStringExtra("pin"));
                            try {
                                // The "s" extra is forwarded only when it contains "1"; if the
                                // extra is absent, getStringExtra returns null, the call throws,
                                // and the empty catch leaves "s" out.
                                if (getIntent().getStringExtra("s").contains("1")) {
                                    intent.putExtra("s", getIntent().getStringExtra("s"));
                                }
                            }catch (Exception ex){

                            }
                            intent.putExtra("status", getIntent().getStringExtra("status"));
                            startActivity(intent);
                            finish();

                        }else{
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    plugin.setDialog(Inputpassword.this, "Password Salah");
                                }
                            });
                        }
                    }catch(Exception ex){
                        // Decoding errors are reported with the same wrong-password message as a
                        // rejected password.
                        runOnUiThread(new Runnable() {
                            public void run() {

                                plugin.setDialog(Inputpassword.this, "Password Salah");
                            }
                        });
                    }

                }

            }


        };
        thread.start();


    }

    /**
     * Registers the receiver for SMS_RETRIEVED_ACTION with SEND_PERMISSION, so only senders
     * holding that permission can deliver to it, then starts the retriever; any setup exception is
     * only printed.
     */
    private void startSMSListener() {
        try {
            smsReceiver = new SMSReceiver();
            smsReceiver.setOTPListener(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);

            SmsRetrieverClient client = SmsRetriever.getClient(this);

            // Both listeners are empty, so if the retriever fails to start, the only effect is
            // that the password is not filled in automatically.
            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // API successfully started
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Fail to start API
                }
            });
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onOTPReceived(String otp) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // "password anda" is 13 characters, so adding 14 also skips the character
                    // after it; a message "... password anda Ab12 silahkan login" yields "Ab12".
                    // If either phrase is missing, substring throws and the error is ignored, so
                    // nothing is submitted.
                    etNomorhp.setText(otp.substring(otp.indexOf("password anda")+14,otp.indexOf(" silahkan")));
                    nomorhp = otp.substring(otp.indexOf("password anda")+14,otp.indexOf(" silahkan"));
                    sigin();
                }catch(Exception ex){

                }
            }
        });
        // The receiver is unregistered after the first message and set to null, so onDestroy does
        // not unregister it a second time, which would throw IllegalArgumentException.
        if (smsReceiver!=null){
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }

    }

    /**
     * Timeouts and retriever errors are ignored; the user can still type the password by hand.
     */
    @Override
    public void onOTPTimeOut() {
    }

    @Override
    public void onOTPReceivedError(String error) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when no message has arrived yet, because onOTPReceived already clears
        // the field after unregistering.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }


}
