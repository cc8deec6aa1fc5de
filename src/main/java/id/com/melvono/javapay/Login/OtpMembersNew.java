/*
 * Runs the six-digit OTP screen that completes a new member registration. On creation it wires six
 * one-digit boxes that move focus forward as digits are typed and back on delete. It also
 * registers an SMS Retriever receiver to auto-fill the code and starts a 60-second countdown,
 * after which the WhatsApp and SMS resend cards appear. A resend tap calls req on a background
 * thread, which stores the member id from the server reply in userId. A filled sixth box calls
 * sendOtpCode, which sends userId with the code and passes the reply to handleResult or bersih.
 */
package id.com.melvono.javapay.Login;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;
import id.com.melvono.javapay.apimaster.SMSReceiver;

import java.util.Objects;

import library.AESUtils;
import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

/**
 * Classname : OtpMembersNew.java
 *
 * Description: sebuah activity untuk OTP members New
 *
 * OnCreate
 * recivesms
 * Widget init
 * call API
 */

public class OtpMembersNew extends AppCompatActivity implements SMSReceiver.OTPReceiveListener {

    private Sharedpref prefs;
    private plugin pluginHelper;
    private format formatter;
    private String getUrl;
    /**
     * Time in milliseconds of the last back press that showed the warning toast. Because it starts
     * at 0, the first press always only warns.
     */
    private long backPressedTime = 0;
    /**
     * Member id sent to ver_otp_members_new. It starts as the "id" intent extra and is replaced by
     * the id from a req reply when that id is longer than three characters.
     */
    private String userId;
    /**
     * Static reference to the running instance. onCreate sets it and onDestroy clears it, but only
     * while it still points at this instance.
     */
    public static Activity vI;
    /**
     * 60-second countdown that reveals the resend cards. req restarts it after a successful
     * resend.
     */
    CountDownTimer Count;
    private ImageView btn_back;
    /**
     * Each box holds one digit. sendOtpCode reads them as three digits, a hyphen, then three
     * digits.
     */
    private EditText otpBox1, otpBox2, otpBox3, otpBox4, otpBox5, otpBox6;
    private TextView textic;
    private SMSReceiver smsReceiver;
    /**
     * Used only by otpBox2's watcher, together with previousLength: the length before an edit is
     * compared with the length after it, so a shrink counts as a delete.
     */
    private boolean backSpace;
    private int previousLength;
    private String asig;
    private CardView cardView1, cardView2;
    private FirebaseAuth mAuth;
    private String phoneNumber;
    private tbSetting settings;
    private MyXMPP xmppClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        // Takes the first app signature hash and replaces each "+" with "$!"; get(0) assumes the
        // helper returns at least one entry.
        asig = new AppSignatureHashHelper(this).getAppSignatures().get(0).replace("+", "$!");

        // Replaces the main thread's StrictMode thread policy with one that permits every
        // operation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        pluginHelper = new plugin();
        formatter = new format();
        prefs = new Sharedpref(this);
        vI = this;

        otpBox1 = findViewById(R.id.et_1);
        otpBox2 = findViewById(R.id.et_2);
        otpBox3 = findViewById(R.id.et_3);
        otpBox4 = findViewById(R.id.et_4);
        otpBox5 = findViewById(R.id.et_5);
        otpBox6 = findViewById(R.id.et_6);
        cardView1 = (CardView) findViewById(R.id.card_view);
        cardView2 = (CardView) findViewById(R.id.card_view2);

        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(v -> {
            finish();
        });

        // Gives userId a starting value, so sendOtpCode has an id even if req never runs.
        userId = getIntent().getStringExtra("id");
        TextView txt = findViewById(R.id.pbText);
        txt.setText("Loading...");
        TextView txt2 = findViewById(R.id.txtnomor);
        txt2.setText("Silahkan ketik kode verifikasi yang dikirim\nke Whatsapp " + getIntent().getStringExtra("nope") + "");


        // The click listeners read textic only when tapped, so it can be looked up after they are
        // attached.
        widgetListener();
        //  recivesms
        startSMSListener();

        textic = (TextView) findViewById(R.id.detikan);
        // Counts down 60,000 ms in 1,000 ms ticks. onTick shows whole seconds, so 59,500 ms left
        // displays 59.
        Count = new CountDownTimer(60_000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Setiap iterasi, perbarui tampilan waktu
                textic.setText("Kirim ulang kode dalam\n" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // Ketika waktu habis
                textic.setVisibility(View.GONE);
                // Once the countdown ends, the resend cards replace the countdown text.
                cardView1.setVisibility(View.VISIBLE);
                cardView2.setVisibility(View.VISIBLE);
            }
        }.start();

        // The cards stay hidden until the first countdown finishes.
        cardView1.setVisibility(View.GONE);
        cardView2.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
// Mendapatkan waktu saat tombol kembali ditekan
        long currentTime = System.currentTimeMillis();
        // A press more than 2,000 ms after the last warning only warns again. For example, presses
        // at 10,000 and 11,500 ms close the screen, while presses at 10,000 and 12,500 ms give a
        // second warning.
        if (currentTime - backPressedTime > 2000) { // Jika sudah lebih dari 2 detik sejak tombol kembali terakhir ditekan
            // Menyimpan waktu saat tombol kembali ditekan
            backPressedTime = currentTime;
            // Menampilkan pesan toast
            Toast toast = Toast.makeText(this, " Tekan sekali lagi untuk kembali", Toast.LENGTH_LONG);
            // The short duration overrides the LENGTH_LONG passed to makeText.
            toast.setDuration(Toast.LENGTH_SHORT); // Menetapkan durasi toast
            // Memusatkan posisi toast pada pusat layar
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
// Jika tombol kembali ditekan dua kali dalam 2 detik, tutup activity
            super.onBackPressed();
        }
    }

    /**
     * Registers the receiver before starting the retriever, so the code arrives through
     * onOTPReceived. Any exception is only printed, and the boxes still accept typed digits.
     */
    private void startSMSListener() {
        try {
            smsReceiver = new SMSReceiver();
            smsReceiver.setOTPListener(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            // Restricts the receiver to broadcasts from senders holding
            // SmsRetriever.SEND_PERMISSION.
            registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);

            SmsRetrieverClient client = SmsRetriever.getClient(this);
            Task<Void> task = client.startSmsRetriever();

            // The success and failure outcomes are both ignored, so typing the code by hand is the
            // only fallback.
            task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Berhasil memulai SMS Retriever API
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Gagal memulai SMS Retriever API
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the resend, back, text-change and key listeners that make the six boxes behave as
     * one code field.
     */
    private void widgetListener() {

        LinearLayout promo = (LinearLayout) findViewById(R.id.promo);
        promo.setOnClickListener(v -> {
            runOnUiThread(() -> {
                textic.setVisibility(View.VISIBLE);
                pluginHelper.setProgresdialog(OtpMembersNew.this, "", "Mohon tunggu");
                // Asks the server to resend the code by WhatsApp; req's type parameter carries
                // "w".
                req("w");
                TextView txt2 = findViewById(R.id.txtnomor);
                txt2.setText("Silahkan ketik kode verifikasi yang dikirim\nke Whatsapp " + getIntent().getStringExtra("nope") + "");
                // The cards stay hidden until Count finishes again, and req restarts Count only
                // after the server returns a member id.
                cardView1.setVisibility(View.GONE);
                cardView2.setVisibility(View.GONE);
            });
        });

        LinearLayout promo2 = (LinearLayout) findViewById(R.id.promo2);
        promo2.setOnClickListener(v -> {
            runOnUiThread(() -> {
                textic.setVisibility(View.VISIBLE);
                pluginHelper.setProgresdialog(OtpMembersNew.this, "", "Mohon tunggu");
                // Same resend flow as the WhatsApp card, but with type "s" and an SMS prompt.
                req("s");
                TextView txt2 = findViewById(R.id.txtnomor);
                txt2.setText("Silahkan ketik kode verifikasi yang dikirim\nke SMS " + getIntent().getStringExtra("nope") + "");
                cardView1.setVisibility(View.GONE);
                cardView2.setVisibility(View.GONE);

            });
        });

        // Replaces the identical listener already set in onCreate.
        btn_back.setOnClickListener(v -> {
            finish();
        });

        otpBox1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any content in the first box moves focus to the second.
                if (s.length() != 0) {
                    otpBox2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        otpBox2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the length before the edit, so afterTextChanged can tell a deletion from
                // an insertion.
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    otpBox3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A shorter result, such as 1 character becoming 0, means a delete, so focus
                // returns to the first box.
                backSpace = previousLength > s.length();
                if (backSpace) {
                    otpBox1.requestFocus();
                }
            }
        });

        otpBox3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    otpBox4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying boxes 3 to 5 sends focus one box back. This watcher and the ones below
                // follow the same pattern.
                if (s.length() == 0) {
                    otpBox2.requestFocus();
                }
            }
        });

        otpBox4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    otpBox5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    otpBox3.requestFocus();
                }
            }
        });

        otpBox5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    otpBox6.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    otpBox4.requestFocus();
                }
            }
        });

        otpBox6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every non-empty change of the last box, including when onOTPReceived
                // fills it last. bersih empties this box, so clearing it never resubmits.
                if (s.length() != 0) {
                    // Digits 1, 2, 3, 4, 5, 6 in the boxes produce "123-456".
                    String otpCode = otpBox1.getText().toString() + otpBox2.getText().toString() + otpBox3.getText().toString() + "-" + otpBox4.getText().toString() + otpBox5.getText().toString() + otpBox6.getText().toString();
                    // Kirim kode OTP untuk diverifikasi
                    sendOtpCode(otpCode);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A delete key on an already empty box moves focus back one box. Returning false lets the
        // key still do its default handling.
        otpBox6.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && otpBox6.length() == 0) {
                otpBox5.requestFocus();
            }
            return false;
        });

        otpBox5.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && otpBox5.length() == 0) {
                otpBox4.requestFocus();
            }
            return false;
        });

        otpBox4.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && otpBox4.length() == 0) {
                otpBox3.requestFocus();
            }
            return false;
        });

        otpBox3.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && otpBox3.length() == 0) {
                otpBox2.requestFocus();
            }
            return false;
        });

        otpBox2.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && otpBox2.length() == 0) {
                otpBox1.requestFocus();
            }
            return false;
        });
    }

    /**
     * Runs on a new thread and sends the registration data from the intent extras to the
     * membersnew endpoint, with tipe choosing the delivery channel. A missing extra makes
     * requireNonNull throw, which the outer catch turns into the connection-failure dialog.
     */
    private void req(final String tipe) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The name, city, phone, password, pin and asig values are AES-encrypted
                    // before they go into the URL. The token, imei, referral, code and package are
                    // sent as they are.
                    String baseUrl = prefs.getBaseUrl();

                    String nama = getIntent().getStringExtra("nama");
                    Objects.requireNonNull(nama);
                    String enc_1 = AESUtils.encrypt(nama);

                    String kota = getIntent().getStringExtra("kota");
                    Objects.requireNonNull(kota);
                    String enc_2 = AESUtils.encrypt(kota);

                    String nope = getIntent().getStringExtra("nope");
                    Objects.requireNonNull(nope);
                    String enc_3 = AESUtils.encrypt(nope);

                    String pass = getIntent().getStringExtra("pass");
                    Objects.requireNonNull(pass);
                    String enc_4 = AESUtils.encrypt(pass);

                    String pin = getIntent().getStringExtra("pin");
                    Objects.requireNonNull(pin);
                    String enc_5 = AESUtils.encrypt(pin);

                    String token = getIntent().getStringExtra("token");
                    Objects.requireNonNull(token);

                    String imei = pluginHelper.getImei(OtpMembersNew.this);
                    String referal = prefs.getReferal();

                    String code = getIntent().getStringExtra("code");
                    Objects.requireNonNull(code);

                    String pkg = getPackageName().trim();

                    // This local asig, read from the intent, shadows the field computed in
                    // onCreate.
                    String asig = getIntent().getStringExtra("asig");
                    Objects.requireNonNull(asig);
                    String enc_6 = AESUtils.encrypt(asig);

                    String url = baseUrl + "membersnew?nama=" + enc_1 + "&kota=" + enc_2 + "&nohp=" + enc_3 + "&pass=" + enc_4 + "&pin=" + enc_5 + "&token=" + token + "&imei=" + imei + "&code_referal=" + referal + "&code=" + code + "&pkg=" + pkg + "&asig=" + enc_6 + "&type=" + tipe;
                    getUrl = pluginHelper.getURL(url.trim().replace("\n", ""));
                    // Rejects any reply that contains "css", equals "xxx", has at most one
                    // character or does not start with "{". For example, an HTML page starting
                    // with "<" shows the connection-failure dialog.
                    if (getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 || (!getUrl.startsWith("{"))) {
                        runOnUiThread(() -> {
                            pluginHelper.stopProgresdialog();
                            pluginHelper.setDialog(OtpMembersNew.this, "Oups....Gagal koneksi ke server");
                        });
                        return;
                    }
                    // Loads the reply, so the following getDecode_json calls read its fields.
                    pluginHelper.setDecode_json(getUrl);
                    pluginHelper.stopProgresdialog();
                    try {
                        String getId = pluginHelper.getDecode_json("id");
                        int getIdLength = getId.length();
                        // An id such as "12345" is accepted as the member id; a shorter value such
                        // as "0" instead shows the server's keterangan text.
                        if (getIdLength > 3) {
                            userId = pluginHelper.getDecode_json("id"); // id dari members
                            runOnUiThread(() -> {
                                // Restarting Count hides the cards again for 60 seconds and then
                                // reveals them.
                                Count.start();
                            });
                        } else {
                            runOnUiThread(() -> {
                                pluginHelper.setDialog(OtpMembersNew.this, pluginHelper.getDecode_json("keterangan"));
                            });
                        }
                    } catch (Exception ex) {
                        // Any exception while reading the parsed reply gives this generic
                        // OTP-request error.
                        runOnUiThread(() -> {
                            pluginHelper.setDialog(OtpMembersNew.this, "Gagal Request OTP");
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        pluginHelper.stopProgresdialog();
                        pluginHelper.setDialog(OtpMembersNew.this, "Oups....Gagal koneksi ke server");
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Shows a result dialog, then polls pluginHelper's dialog value on its own thread until the
     * value is "1", "2" or "c". Polling here keeps the UI thread free.
     */
    private void handleResult(final int tipe, final String ket) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Resets the dialog value first, so an answer left from an earlier dialog is not
                // taken as the reply to this one.
                pluginHelper.setValueDialog("-");
                // Type 1 shows the fixed success message; any other type shows the server's ket
                // text.
                if (tipe == 1) {
                    runOnUiThread(() -> pluginHelper.setDialog(OtpMembersNew.this, "REGISTRASI SUKSES, SILAHKAN LOGIN ULANG"));
                } else {
                    runOnUiThread(() -> pluginHelper.setDialog(OtpMembersNew.this, ket));
                }
                // Tunggu sampai dialog dijawab
                while (true) {
                    pluginHelper.setDelay(1);
                    switch (pluginHelper.getValueDialog()) {
                        // An answer of "1" finishes BuatPin.vI, Register.vI and this screen. Each
                        // finish is in its own try, so a failing one, for example a null
                        // reference, does not stop the rest.
                        case "1":
                            try {
                                BuatPin.vI.finish();
                            } catch (Exception ex) {

                            }
                            try {
                                Register.vI.finish();
                            } catch (Exception ex) {

                            }
                            finish();
                            break;
                        // An answer of "2" or "c" ends polling and leaves the screen open.
                        case "2":
                        case "c":
                            break;
                        default:
                            // Any other value, including the reset "-", keeps polling.
                            continue;
                    }
                    // Leaves the while loop; the breaks inside the switch only exit the switch.
                    break;
                }
            }
        };
        thread.start();
    }

    /**
     * Shows a progress dialog, then verifies the entered code on a background thread using userId
     * and the encrypted phone and code. Every failure path clears the boxes through bersih for
     * another try.
     */
    private void sendOtpCode(String code) {
        runOnUiThread(() -> {
            pluginHelper.setProgresdialog(OtpMembersNew.this, "", "Mohon tunggu");
        });
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String baseUrl = prefs.getBaseUrl();
                    String id = userId; // dari members id
                    String nope = getIntent().getStringExtra("nope");
                    Objects.requireNonNull(nope);
                    nope = AESUtils.encrypt(nope);

                    String otp = AESUtils.encrypt(code);
                    String url = baseUrl + "ver_otp_members_new?id=" + id + "&nohp=" + nope + "&otp=" + otp;
                    getUrl = pluginHelper.getURL(url.trim().replace("\n", ""));
                    // Uses the same reply check as req, and also clears the boxes.
                    if (getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 || (!getUrl.startsWith("{"))) {
                        runOnUiThread(() -> {
                            pluginHelper.stopProgresdialog();
                            pluginHelper.setDialog(OtpMembersNew.this, "Oups....Gagal koneksi ke server");
                            bersih();
                        });
                        return;
                    }
                    pluginHelper.setDecode_json(getUrl);
                    try {

                        // Success needs status containing "1" and keterangan containing "OK" after
                        // trimming and upper-casing, so a keterangan of "ok " passes. Order
                        // matters: status "12" with a keterangan that is not OK falls through to
                        // the "2" branch.
                        if (pluginHelper.getDecode_json("status").contains("1") && pluginHelper.getDecode_json("keterangan").trim().toUpperCase().contains("OK")) {
                            pluginHelper.stopProgresdialog();
                            handleResult(1, "");
                        } else if (pluginHelper.getDecode_json("status").contains("2")) {
                            pluginHelper.stopProgresdialog();
                            handleResult(2, pluginHelper.getDecode_json("keterangan"));
                        } else {
                            pluginHelper.stopProgresdialog();
                            runOnUiThread(() -> {
                                pluginHelper.setDialog(OtpMembersNew.this, pluginHelper.getDecode_json("keterangan"));
                            });
                            // An unrecognised status shows the server message and empties the
                            // boxes for a new attempt.
                            bersih();
                        }

                    } catch (Exception ex) {
                        // Any exception reading the parsed reply closes the progress dialog, shows
                        // a generic error and clears the boxes.
                        pluginHelper.stopProgresdialog();
                        runOnUiThread(() -> {
                            pluginHelper.setDialog(OtpMembersNew.this, "Gagal Request OTP");
                        });
                        bersih();
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        pluginHelper.stopProgresdialog();
                        pluginHelper.setDialog(OtpMembersNew.this, "Oups....Gagal koneksi ke server");
                        bersih();
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Clears all six boxes on the UI thread, since callers run on background threads. Focus on the
     * first box is requested last, after the clears have fired the watchers that move focus
     * backward.
     */
    private void bersih() {
        runOnUiThread(() -> {
            try {
                otpBox1.setText("");
                otpBox2.setText("");
                otpBox3.setText("");
                otpBox4.setText("");
                otpBox5.setText("");
                otpBox6.setText("");
                otpBox1.requestFocus();
            } catch (Exception ex) {
            }
        });
    }

    @Override
    public void onOTPReceived(String otp) {
        otp.replace("-", "");

        runOnUiThread(() -> {
            try {
                // Takes the text after the first newline up to the next newline that starts at
                // least three characters later. For example, "Kode:\n123-456\nabc" gives
                // "123-456", which becomes "123456" after hyphens are removed.
                String otpNumber = otp.substring(otp.indexOf("\n") + 1, otp.indexOf("\n", otp.indexOf("\n") + 3)).trim();
                otpNumber = otpNumber.replace("-", "");
                // Filling one character per box, with the last box filled last, triggers
                // sendOtpCode. A code under six characters fills only some boxes before substring
                // throws, and a missing second newline throws before any box is filled; the empty
                // catch hides both.
                otpBox1.setText(otpNumber.substring(0, 1));
                otpBox2.setText(otpNumber.substring(1, 2));
                otpBox3.setText(otpNumber.substring(2, 3));
                otpBox4.setText(otpNumber.substring(3, 4));
                otpBox5.setText(otpNumber.substring(4, 5));
                otpBox6.setText(otpNumber.substring(5, 6));
            } catch (Exception ex) {
            }
        });

        // Stops listening after the first message, so later SMS do not refill the boxes. Setting
        // the field to null keeps onDestroy from unregistering it a second time.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * Retriever errors are ignored, so the user must type the code.
     */
    @Override
    public void onOTPReceivedError(String error) {

    }

    /**
     * A retriever timeout is ignored in the same way.
     */
    @Override
    public void onOTPTimeOut() {
    }

    /**
     * Cancelling Count stops onTick from updating views after destruction. vI is cleared only if
     * it still refers to this instance, so a newer instance keeps its reference. The receiver is
     * unregistered only if onOTPReceived has not already done so.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Count != null) {
            Count.cancel();
        }
        if (vI == this) {
            vI = null;
        }
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }
}
