package id.com.melvono.javapay.Login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import id.com.melvono.javapay.R;

/**
 * Code step of the password reset, reached from Forget after req_otp. The six digits the user got
 * by WhatsApp or SMS are typed one per box, in the form OtpMembersNew uses ("123-456"), and handed
 * on to Buatpassword, which sends them to updpass with the new password.
 */
public class OtpActivity extends AppCompatActivity {

    private EditText[] otpBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        otpBox = new EditText[]{findViewById(R.id.et_1), findViewById(R.id.et_2), findViewById(R.id.et_3),
                findViewById(R.id.et_4), findViewById(R.id.et_5), findViewById(R.id.et_6)};
        ImageView btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(v -> finish());

        TextView txt2 = findViewById(R.id.txtnomor);
        String lewat = "s".equals(getIntent().getStringExtra("type")) ? "SMS " : "Whatsapp ";
        txt2.setText("Silahkan ketik kode verifikasi yang dikirim\nke " + lewat + getIntent().getStringExtra("nope"));

        // A filled box moves on to the next one. The sixth hands the code on.
        for (int i = 0; i < otpBox.length; i++) {
            final int next = i + 1;
            otpBox[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() == 0) {
                        return;
                    }
                    if (next < otpBox.length) {
                        otpBox[next].requestFocus();
                    } else {
                        lanjut();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    private void lanjut() {
        String otp = otpBox[0].getText().toString() + otpBox[1].getText() + otpBox[2].getText() + "-"
                + otpBox[3].getText() + otpBox[4].getText() + otpBox[5].getText();
        Intent intent = new Intent(OtpActivity.this, Buatpassword.class);
        intent.putExtra("kode", getIntent().getStringExtra("kode"));
        intent.putExtra("id", getIntent().getStringExtra("id"));
        intent.putExtra("nope", getIntent().getStringExtra("nope"));
        intent.putExtra("status", getIntent().getStringExtra("status"));
        intent.putExtra("otp", otp);
        startActivity(intent);
    }
}
