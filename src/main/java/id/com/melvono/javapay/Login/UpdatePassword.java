/*
 * Lets the user set or change the login password and submits it to a server. If the "id" intent
 * extra contains "1", a layout with an old-password field is used: the typed old password is
 * checked against the stored one and sent to the server. Otherwise the stored password is sent as
 * the old one. Text watchers enable the submit button once the field lengths pass cekvalidasi, and
 * the click handler runs the comparisons before calling ubahpassword. ubahpassword builds the
 * query on a background thread, parses the JSON reply, and on success saves the new password
 * locally and closes the screen.
 */
package id.com.melvono.javapay.Login;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;

import java.util.Date;
import java.util.Objects;

import library.AESUtils;
import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

public class UpdatePassword extends AppCompatActivity {
    
    private plugin pluginUtil;
    private Sharedpref sp;
    private format formatter;
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy only when it
     * still points at this activity, so a newer instance is never cleared by an older one being
     * destroyed.
     */
    public static Activity vI;
    private tbSetting settings;
    private MyXMPP xmppMessageQueue;
    private long backPressedTime     = 0;

    private boolean statPin, statPass;
    private String versionInfo, recMsg, versi, getUrl, token, username, operator, nomorhp, passwordBaru, passwordBaru2;
    private String password, pin, tipe, imei, id, nama, idagen, asig;
    private String[] data;
    private EditText etIdagen, etPin, etNomorhp, txtpass, txtpass2, txtpass3;
    private Button bLogin, bubah;
    private int timeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // requireNonNull throws NullPointerException if the extra is missing, so callers must
        // always supply "id"; contains("1") means values such as "1" or "10" both select the
        // old-password mode.
        id    =       Objects.requireNonNull(getIntent().getStringExtra("id"));
        if(id.contains("1")){
            setContentView(R.layout.buatpasswordlogin);
        }else{
            setContentView(R.layout.buatpassword);
        }
        pluginUtil = new plugin();
        formatter = new format();

        vI = this;

        tipe = pluginUtil.getPhonemodel();
        imei = pluginUtil.getImei(this);
        operator = pluginUtil.getOperator(this);

        sp = new Sharedpref(this);
        ImageButton btnBack = findViewById(R.id.btn_back);

        bubah  =   findViewById(R.id.bubah);
        txtpass = findViewById(R.id.et_pass);
        txtpass2 = findViewById(R.id.et_upass2);

        // txtpass3 is assigned only in this mode, so every later use of it sits behind the same
        // id.contains("1") check; outside that mode it stays null.
        if(id.contains("1")){
            txtpass3 = findViewById(R.id.et_passlama);

            // tapping the right-hand drawable toggles password visibility
            txtpass3.setOnTouchListener((v, event) -> {
                // Index 2 of getCompoundDrawables is the right-hand drawable, as the array is
                // ordered left, top, right, bottom.
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP && txtpass3.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                    // getX is relative to the view, so a 300-pixel-wide field with a 48-pixel icon
                    // toggles only for touches at x of 252 or more.
                    if(event.getX() >= (txtpass3.getRight() - txtpass3.getLeft() - txtpass3.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if(txtpass3.getTransformationMethod() instanceof PasswordTransformationMethod){
                            Drawable img = getResources().getDrawable( R.drawable.ic_melek );
                            txtpass3.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
                            txtpass3.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }else{
                            Drawable img = getResources().getDrawable( R.drawable.ic_merem );
                            txtpass3.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
                            txtpass3.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        // Moves the cursor back to the end of the text after the display mode has
                        // been swapped.
                        txtpass3.setSelection(txtpass3.getText().length());
                    }
                }
                // Returning false leaves the touch to the EditText, so focus and cursor placement
                // still work after a toggle.
                return false;
            });
        }

        TextView header = findViewById(R.id.page_title);
        header.setText("Ganti Password");

        btnBack.setOnClickListener(vi -> finish());

        // Takes the first app signature hash and replaces each "+" with "$!"; get(0) throws if the
        // helper returns an empty list.
        asig = new AppSignatureHashHelper(this).getAppSignatures().get(0).replace("+","$!");
        // permitAll lifts StrictMode's thread checks for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        addListenerButton();
        addListenerEdittext();
        // The button stays disabled until the text watchers find valid lengths through
        // cekvalidasi.
        bubah.setEnabled(false);

        txtpass.setOnTouchListener((v, event) -> {
            final int DRAWABLE_RIGHT = 2;

            if(event.getAction() == MotionEvent.ACTION_UP && txtpass.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                if(event.getX() >= (txtpass.getRight() - txtpass.getLeft() - txtpass.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                    if(txtpass.getTransformationMethod() instanceof PasswordTransformationMethod){
                        Drawable img = getResources().getDrawable( R.drawable.ic_melek );
                        txtpass.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
                        txtpass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }else{
                        Drawable img = getResources().getDrawable( R.drawable.ic_merem );
                        txtpass.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
                        txtpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    txtpass.setSelection(txtpass.getText().length());
                }
            }
            return false;
        });

        txtpass2.setOnTouchListener((v, event) -> {
            final int DRAWABLE_RIGHT = 2;

            if(event.getAction() == MotionEvent.ACTION_UP && txtpass2.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                if(event.getX() >= (txtpass2.getRight() - txtpass2.getLeft() - txtpass2.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                    if(txtpass2.getTransformationMethod() instanceof PasswordTransformationMethod){
                        Drawable img = getResources().getDrawable( R.drawable.ic_melek );
                        txtpass2.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
                        txtpass2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }else{
                        Drawable img = getResources().getDrawable( R.drawable.ic_merem );
                        txtpass2.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
                        txtpass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    txtpass2.setSelection(txtpass2.getText().length());
                }
            }
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        if (vI == this) vI = null;
        super.onDestroy();
    }

    /**
     * Decides whether the submit button is enabled, reading all fields directly instead of the
     * text that triggered the call.
     */
    private void cekvalidasi(){
        if(id.contains("1")){
            // In old-password mode the values are trimmed first: each new field needs at least 5
            // characters and the old field at least 2. For example, "abcd  " trims to 4 characters
            // and keeps the button disabled.
            if(txtpass.getText().toString().trim().length() > 4  && txtpass2.getText().toString().trim().length() > 4  && txtpass3.getText().toString().trim().length() > 1 ){
                bubah.setEnabled(true);
            }else{
                bubah.setEnabled(false);
            }
        }else{
            // This branch does not trim, so spaces count toward the 5-character minimum.
            if(txtpass.getText().length() > 4  && txtpass2.getText().length() > 4   ){
                bubah.setEnabled(true);
            }else{
                bubah.setEnabled(false);
            }
        }
    }

    private void addListenerEdittext() {
        txtpass.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                // The watcher gates at 4 characters while cekvalidasi needs 5, so a 4-character
                // entry still ends with the button disabled.
                if( s.length() >= 4){
                    cekvalidasi();
                }else{
                    bubah.setEnabled(false);
                }

            }
        });

        txtpass2.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                if( s.length() >= 4){
                    cekvalidasi();
                }else{
                    bubah.setEnabled(false);
                }

            }
        });

        if(id.contains("1")){
            txtpass3.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void afterTextChanged(Editable s) {
                    // A single-character old password passes this gate but fails the stricter
                    // length check in cekvalidasi.
                    if( s.length() >= 1){
                        cekvalidasi();
                    }else{
                        bubah.setEnabled(false);
                    }

                }
            });
        }
    }

    /**
     * Shows the progress overlay and blocks resubmission. It posts to the UI thread, so it can be
     * called from the worker thread.
     */
    private void buka(){
        runOnUiThread(() -> {
            findViewById(R.id.llProgressBar).setVisibility(View.VISIBLE);
            bubah.setEnabled(false);
        });
    }

    /**
     * Hides the overlay and re-enables the button without rechecking the field lengths.
     */
    private void tutup(){
        runOnUiThread(() -> {
            findViewById(R.id.llProgressBar).setVisibility(View.GONE);
            bubah.setEnabled(true);
        });
    }

    private void addListenerButton() {
        Button btSend = findViewById(R.id.bubah);

        btSend.setOnClickListener(v -> {
            String passnya      =   txtpass.getText().toString();
            String passnya2      =   txtpass2.getText().toString();
            // The checks run in a fixed order. First, the two new-password fields must match
            // exactly, including case.
            if(passnya.equals(passnya2)){
                if(id.contains("1")){
                    String passnya3      =   txtpass3.getText().toString();
                    // The old password must equal the stored one, including case.
                    if(sp.getPassword().equals(passnya3)){
                        // New and old passwords are compared ignoring case, so "Abcde" is rejected
                        // when the old password is "abcde".
                        if(passnya.toUpperCase().equals(passnya3.toUpperCase())){
                            runOnUiThread(() -> pluginUtil.setDialog(UpdatePassword.this,"Password Baru Tidak Boleh sama dengan Password Lama"));
                        }else{
                            ubahpassword(passnya);
                        }

                    }else{
                        runOnUiThread(() -> pluginUtil.setDialog(UpdatePassword.this,"Password Lama Salah"));
                    }
                }else{
                    ubahpassword(passnya);
                }
            }else {
                runOnUiThread(() -> pluginUtil.setDialog( UpdatePassword.this,"Password baru dan ulangi password tidak sama"));
            }
        });
    }

    /**
     * Runs the server call on a plain thread. UI changes go through runOnUiThread, buka or tutup.
     */
    private void ubahpassword(String passNya){
        buka();

        new Date();
        new Thread(){
            public void run(){
                try {
                    String urlnya;
                    if(id.contains("1")){
                        // This branch sends the old password typed by the user. The other branch
                        // sends the stored one. Each query value goes through AESUtils.encrypt
                        // before it is appended.
                        urlnya = sp.getBaseUrl()+"gntpass?kode="+AESUtils.encrypt(sp.getIdagen())+"&nohp="+AESUtils.encrypt(sp.getNomorhp())+"&u="+AESUtils.encrypt(sp.getUsername())+"&p="+AESUtils.encrypt(txtpass3.getText().toString())+"&pb="+AESUtils.encrypt(passNya)+"&imei="+AESUtils.encrypt(pluginUtil.getImei(UpdatePassword.this));
                    }else{
                        urlnya = sp.getBaseUrl()+"gntpass?kode="+AESUtils.encrypt(sp.getIdagen())+"&nohp="+AESUtils.encrypt(sp.getNomorhp())+"&u="+AESUtils.encrypt(sp.getUsername())+"&p="+AESUtils.encrypt(sp.getPassword())+"&pb="+AESUtils.encrypt(passNya)+"&imei="+AESUtils.encrypt(pluginUtil.getImei(UpdatePassword.this));
                    }
                    // Removes line breaks from the assembled URL and trims it before the request.
                    getUrl =  pluginUtil.getURL(urlnya.trim().replace("\n", ""));

                    // A reply counts as a connection failure unless it starts with "{", is longer
                    // than one character, is not "xxx" and does not contain "css".
                    if(getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 || !getUrl.startsWith("{")){
                        runOnUiThread(() -> {
                            tutup();
                            pluginUtil.setDialog(UpdatePassword.this,"Oups....Gagal koneksi ke server");
                        });


                    }else{
                        pluginUtil.setDecode_json(getUrl);
                        // The overlay is hidden before the result dialog appears.
                        tutup();

                        try{
                            // Resets the dialog value to the "-" sentinel before the dialog is
                            // shown, so a value left over from an earlier dialog cannot end the
                            // wait loop early.
                            pluginUtil.setValueDialog("-");
                            // Success needs a status containing "1" and a keterangan that contains
                            // "OK" in any case. In any other case, the server's keterangan text is
                            // shown as the message.
                            if(pluginUtil.getDecode_json("status").contains("1") && pluginUtil.getDecode_json("keterangan").trim().toUpperCase().contains("OK")){
                                runOnUiThread(() -> pluginUtil.setDialog(UpdatePassword.this,"Password anda berhasil di ubah, simpan baik-baik passwordnya ya.. :) "));

                                // wait until the dialog has been dismissed
                                while (pluginUtil.getValueDialog().equals("-")){
                                    pluginUtil.setDelay(1);
                                }

                                // The new password is stored locally only after server success. It
                                // is committed before finish() so the next read sees it.
                                sp.setPassword(passNya);
                                sp.setCommit();
                                finish();
                            }else{
                                runOnUiThread(() -> pluginUtil.setDialog( UpdatePassword.this, pluginUtil.getDecode_json("keterangan")));
                            }
                        }catch (Exception e){
                            runOnUiThread(() -> {
                                pluginUtil.setDialog( UpdatePassword.this,"Gagal Save Password");
                            });
                        }

                    }
                }
                catch (Exception e){
                    runOnUiThread(() -> {
                        tutup();
                        pluginUtil.setDialog(UpdatePassword.this,"Oups....Gagal koneksi ke server");
                    });
                }


            }
        }.start();
    }

}
