/*
 * Collects and confirms a six-digit transaction PIN during sign-up, then sends the registration
 * request and moves on to OTP verification. Text watchers on both fields call cekvalidasi, which
 * enables the continue button only when both hold exactly six characters. The button click checks
 * that the two entries match, shows a progress dialog and calls req. req builds an encrypted query
 * from the launching intent's extras plus the PIN and runs it on a worker thread. The shared
 * plugin instance holds the progress dialog and the decoded JSON reply, which the worker reads
 * back through getDecode_json.
 */
package id.com.melvono.javapay.Login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

public class BuatPin extends AppCompatActivity {
	private String nama;
	private EditText txtpass, txtpass2, etNomorhp, etPin, etIdagen;
	private format formatter;
	private String asig;
	private Sharedpref sharedPref;
	private MyXMPP xmpp;
	private int timeout = 0;
	private String nomorhp, idagen;
	private String passwordBaru, passwordBaru2;
	private plugin plugin;

	private AsyncTask<Void, Void, Boolean> connectionThread;

	private Button bLogin, btn_lanjut;

	private boolean statPass;
	private boolean statPin;
	private String[] data;

	private String recMsg;
	private tbSetting settings;
	private SMSReceiver smsReceiver;
	private String pin;
	private String versi;
	private String v;
	private String tipe, getUrl, username, password, imei, operator;
	/**
	 * Static reference to the running instance, assigned in onCreate.
	 */
	public static Activity vI;
	String message;

	private int visibilityState = 0;
	private int visibilityState2 = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buatpin);
		plugin = new plugin();
		formatter = new format();
		vI = this;

		AppSignatureHashHelper appSignatureHashHelper = new AppSignatureHashHelper(this);
		// Takes the first signature hash the helper returns; it is later encrypted and sent as the
		// asig parameter and forwarded to the OTP screen.
		asig = appSignatureHashHelper.getAppSignatures().get(0);
		// Every '+' in the hash becomes "$!" before the value is encrypted or passed on.
		asig = asig.replace("+", "$!");
		// Permits all operations on the calling (main) thread, so StrictMode does not flag disk or
		// network work done there.
		StrictMode.ThreadPolicy policy = new
				StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		tipe = plugin.getPhonemodel();
		imei = plugin.getImei(this);
		operator = plugin.getOperator(this);
		txtpass = (EditText) findViewById(R.id.et_pass);
		txtpass2 = (EditText) findViewById(R.id.et_upass2);
		sharedPref = new Sharedpref(BuatPin.this);
		TextView textView = (TextView) findViewById(R.id.page_title);
		textView.setText("BUAT PIN TRANSAKSI");

		btn_lanjut = (Button) findViewById(R.id.btn_lanjut);

		ImageButton btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(view -> finish());
		// Starts disabled; only cekvalidasi turns it on, once both fields have six characters.
		btn_lanjut.setEnabled(false);
		addListenerEdittext();
		addListenerButton();
		klikico();
		// Numeric keypad with masked digits, which matches the hidden state (visibilityState 0)
		// the toggle starts from.
		txtpass.setInputType(InputType.TYPE_CLASS_NUMBER);
		txtpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
		txtpass2.setInputType(InputType.TYPE_CLASS_NUMBER);
		txtpass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	/**
	 * Installs the show/hide toggles; compound drawable index 2 is the right-hand icon, and the
	 * listeners return false so the field still gets focus and cursor handling from the same tap.
	 */
	private void klikico() {
		// Tapping the right-hand icon toggles showing and hiding the PIN
		txtpass.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (txtpass.getCompoundDrawables()[2] != null) {
					// The view width minus the icon width marks where the icon begins; with a
					// 600-pixel field and a 48-pixel icon, only a release at x ≥ 552 toggles.
					if (event.getX() >= (txtpass.getRight() - txtpass.getLeft() - txtpass.getCompoundDrawables()[2].getBounds().width())) {
						// State 0 means masked and 1 means shown; each tap flips the state, the
						// icon and the transformation together.
						if (visibilityState == 0) {
							visibilityState = 1;
							Drawable d = getResources().getDrawable(R.drawable.ic_melek);
							txtpass.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
							txtpass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						} else {
							visibilityState = 0;
							Drawable d = getResources().getDrawable(R.drawable.ic_merem);
							txtpass.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
							txtpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
						}
						// Puts the cursor back at the end of the text after the display changes.
						txtpass.setSelection(txtpass.getText().length());
					}
				}
			}
			return false;
		});
		// Same toggle for the confirmation field, with its own visibilityState2 so the two fields
		// switch independently.
		txtpass2.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (txtpass2.getCompoundDrawables()[2] != null) {
					if (event.getX() >= (txtpass2.getRight() - txtpass2.getLeft() - txtpass2.getCompoundDrawables()[2].getBounds().width())) {
						if (visibilityState2 == 0) {
							visibilityState2 = 1;
							Drawable d = getResources().getDrawable(R.drawable.ic_melek);
							txtpass2.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
							txtpass2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						} else {
							visibilityState2 = 0;
							Drawable d = getResources().getDrawable(R.drawable.ic_merem);
							txtpass2.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
							txtpass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
						}
						txtpass2.setSelection(txtpass2.getText().length());
					}
				}
			}
			return false;
		});
	}

	/**
	 * Requires exactly six characters in each field: 6 and 6 enables, 6 and 5 or 7 and 6 disables.
	 * Equality is not checked here but in the click handler.
	 */
	private void cekvalidasi() {
		if (txtpass.getText().length() == 6 && txtpass2.getText().length() == 6) {
			btn_lanjut.setEnabled(true);
		} else {
			btn_lanjut.setEnabled(false);
		}
	}

	/**
	 * Sends the registration request on a new thread; type comes from the caller (the button
	 * passes "w"). nama, kota, nohp, pass, pin and asig are encrypted, while token, referral code,
	 * imei, code and package name are sent as they are.
	 */
	private void req(String type) {
		new Thread() {
			public void run() {
				try {
					// requireNonNull makes a missing kota, nope, pass or code extra throw, which
					// lands in the outer catch and shows the connection-failure dialog.
					String url = sharedPref.getBaseUrl() + "membersnew?nama="+AESUtils.encrypt(getIntent().getStringExtra("nama"))+"&kota=" + AESUtils.encrypt(Objects.requireNonNull(getIntent().getStringExtra("kota"))) + "&nohp=" + AESUtils.encrypt(Objects.requireNonNull(getIntent().getStringExtra("nope"))) + "&pass=" + AESUtils.encrypt(Objects.requireNonNull(getIntent().getStringExtra("pass"))) + "&pin=" + AESUtils.encrypt(Objects.requireNonNull(txtpass.getText().toString()))
							+ "&token=" + sharedPref.getToken() + "&code_referal=" + sharedPref.getReferal() + "&imei=" + plugin.getImei(BuatPin.this) + "&asig=" + AESUtils.encrypt(asig) + "&code=" + Objects.requireNonNull(getIntent().getStringExtra("code")) + "&pkg=" + getPackageName().trim()
							+ "&type=" + type;
					// Drops every newline, including any inside the encrypted values, so the
					// request URL is a single line.
					url = url.trim().replace("\n", "");
					getUrl = plugin.getURL(url);
					// Only a reply starting with "{" that is longer than one character, is not
					// "xxx" and has no "css" in it is parsed; an HTML error page starting with "<"
					// takes the failure branch.
					if (getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 || !getUrl.startsWith("{")) {
						runOnUiThread(() -> {
							plugin.stopProgresdialog();
							plugin.setDialog(BuatPin.this, "Oups....Gagal koneksi ke server");
						});
					} else {
						// The decoded reply is held inside plugin and read back field by field
						// with getDecode_json.
						plugin.setDecode_json(getUrl);
						plugin.stopProgresdialog();
						try {
							// An id longer than three characters counts as success: "12345" opens
							// the OTP screen, while "0" or "" shows the server's keterangan text.
							if (plugin.getDecode_json("id").length() > 3) {
								// Forwards the registration data and the plain PIN so the OTP
								// screen has everything it needs.
								Intent okeregis = new Intent(BuatPin.this, OtpMembersNew.class);
								okeregis.putExtra("id", plugin.getDecode_json("id"));
								okeregis.putExtra("nama",getIntent().getStringExtra("nama"));
								okeregis.putExtra("kota",getIntent().getStringExtra("kota"));
								okeregis.putExtra("nope",getIntent().getStringExtra("nope"));
								okeregis.putExtra("pass",getIntent().getStringExtra("pass"));
								okeregis.putExtra("pin",txtpass.getText().toString());
								okeregis.putExtra("code",Objects.requireNonNull(getIntent().getStringExtra("code")));
								okeregis.putExtra("token", sharedPref.getToken());
								okeregis.putExtra("asig", asig);
								startActivity(okeregis);
							} else {
								runOnUiThread(() -> plugin.setDialog(BuatPin.this, plugin.getDecode_json("keterangan")));

							}
						} catch (Exception e) {
							// Raised when reading the reply fails, for example when a field is
							// missing.
							runOnUiThread(() -> plugin.setDialog(BuatPin.this, "Gagal Request OTP"));
						}
					}
				} catch (Exception ex) {
					// Any failure while building the URL or fetching closes the progress dialog
					// before showing the error.
					runOnUiThread(() -> {
						plugin.stopProgresdialog();
						plugin.setDialog(BuatPin.this, "Oups....Gagal koneksi ke server");
					});
				}
			}
		}.start();
	}

	/**
	 * A click with matching entries shows the progress dialog and starts req("w"); a mismatch
	 * shows a dialog and sends nothing.
	 */
	private void addListenerButton() {
		btn_lanjut.setOnClickListener(view -> {
			if (txtpass.getText().toString().equals(txtpass2.getText().toString())) {
				runOnUiThread(() -> {

					runOnUiThread(() -> plugin.setProgresdialog(this, "", "Mohon tunggu..."));
					req("w");
				});
			} else {
				runOnUiThread(() -> plugin.setDialog(this, "Buat PIN dan Ulangi PIN tidak sama"));
			}
		});
	}

	/**
	 * Both watchers re-run cekvalidasi after every edit, so the button state follows the latest
	 * lengths of both fields.
	 */
	private void addListenerEdittext() {
		txtpass.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				cekvalidasi();

			}

		});
		txtpass2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				cekvalidasi();
			}

		});
	}
}
