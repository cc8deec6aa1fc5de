/*
 * Collects sign-up details (two password fields, txtnama, txtkota and an optional promo code) and
 * passes them to BuatPin as intent extras. onCreate wires the views. After that, text watchers
 * call cekvalidasi so btn_lanjut is enabled only while every required field is long enough, and
 * touch listeners treat taps on a field's right-hand icon as a clear or show/hide action. Pressing
 * btn_lanjut first checks that both passwords match. A promo code longer than two characters is
 * then checked by getdata on a worker thread before BuatPin starts; otherwise BuatPin starts at
 * once. The incoming intent must carry a "nope" extra, and the promo path also reads "id".
 */
package id.com.melvono.javapay.Login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;
import id.com.melvono.javapay.apimaster.SMSReceiver;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

public class Register extends AppCompatActivity {

	/**
	 * Set to the running instance in onCreate.
	 */
	public static Activity vI;
	private String nomorhp, password, passwordBaru, passwordBaru2, asig, nama, recMsg, username, token;
	private String[] data;
	private String value, tipe, operator, getUrl, imei;
	private boolean statPin, statPass;
	private EditText txtpass, txtnama, txtkota, txtpromo, txtpass2, etIdagen, etNomorhp, etPin;
	private Button btn_lanjut, bLogin;
	private AsyncTask<Void, Void, Boolean> connectionThread;
	private String idagen, pin;
	/**
	 * 0 means the matching password field is masked, 1 means it shows plain text; each flag is
	 * flipped by its field's icon tap in klikico.
	 */
	private int passwordVisibility = 0, passwordVisibility2 = 0, timeout;
	private format formatter;
	private String versi;
	private SMSReceiver smsReceiver;

	private tbSetting settings;
	private Sharedpref prefs;
	String sendData;
	private MyXMPP xmpp;

	private plugin plugin;
	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.register);
		plugin = new plugin();
		formatter = new format();
		vI = this;

		// Takes the first signature hash and replaces each "+" with "$!", so "ab+c" becomes
		// "ab$!c".
		asig = new AppSignatureHashHelper(this).getAppSignatures().get(0);
		asig = asig.replace("+","$!");
		// permitAll turns off StrictMode's checks for this thread, so disk or network work on the
		// main thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		tipe = plugin.getPhonemodel();
		imei = plugin.getImei(this);
		operator = plugin.getOperator(this);
		txtpass = (EditText) findViewById(R.id.et_pass);
		txtpass2 = (EditText) findViewById(R.id.et_upass2);
		txtnama = (EditText) findViewById(R.id.et_nama);
		txtkota = (EditText) findViewById(R.id.et_kota);
		txtpromo = (EditText) findViewById(R.id.et_promo);
		TextView txtpromokosong=(TextView) findViewById(R.id.txtpromo);
		prefs = new Sharedpref(Register.this);
		((TextView) findViewById(R.id.page_title)).setText("MEMBUAT AKUN");
		btn_lanjut = (Button) findViewById(R.id.btn_lanjut);
		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(v -> finish());
		// Starts disabled; only cekvalidasi turns it on, once the watchers see valid input.
		btn_lanjut.setEnabled(false);
		addListenerEdittext();
		addListenerButton();
		klikico();
		// No clear icon at first; the text watchers add ic_x once a field holds more than one
		// character.
		txtnama.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
		txtkota.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
		txtpromokosong.setVisibility(View.VISIBLE);
		txtpromo.setVisibility(View.VISIBLE);

	}


	/**
	 * The right compound drawable sits at index 2 of getCompoundDrawables. A tap counts when its
	 * x, relative to the view, lies within the icon's width from the right edge: a 300 px wide
	 * field with a 40 px icon reacts at x >= 260. Each listener returns false so the EditText
	 * still handles the touch for focus and cursor placement.
	 */
	private void klikico() {
		txtnama.setOnTouchListener((v, event) -> {
			final int DRAWABLE_RIGHT = 2;
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				if (txtnama.getCompoundDrawables()[DRAWABLE_RIGHT] != null && event.getX() >= (txtnama.getRight() - txtnama.getLeft() - txtnama.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))
				{
					// Clearing the text fires afterTextChanged, which reruns cekvalidasi and so
					// disables btn_lanjut again.
					txtnama.setText("");
					txtnama.setCompoundDrawables(null,null,null,null);
				}
			}
			return false;
		});

		txtkota.setOnTouchListener((v, event) -> {
			final int DRAWABLE_RIGHT = 2;
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				if (txtkota.getCompoundDrawables()[DRAWABLE_RIGHT] != null && event.getX() >= (txtkota.getRight() - txtkota.getLeft() - txtkota.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))
				{
					txtkota.setText("");
					txtkota.setCompoundDrawables(null,null,null,null);
				}
			}
			return false;
		});
txtpass.setOnTouchListener((v, event) -> {
	final int DRAWABLE_RIGHT = 2;
	if (event.getAction() == MotionEvent.ACTION_UP)
	{
		if (txtpass.getCompoundDrawables()[DRAWABLE_RIGHT] != null && event.getX() >= (txtpass.getRight() - txtpass.getLeft() - txtpass.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))
		{
			// Each password field keeps its own flag, so a tap on one field's icon leaves the
			// other field's state alone.
			if(passwordVisibility == 0){
				passwordVisibility = 1;
				// Visible state: the icon swaps and the transformation shows plain text; the else
				// branch restores the mask.
				Drawable img2 = getResources().getDrawable( R.drawable.ic_melek );
				txtpass.setCompoundDrawablesWithIntrinsicBounds( null, null, img2, null);
				txtpass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}
			else {
				passwordVisibility = 0;
				Drawable img2 = getResources().getDrawable( R.drawable.ic_merem );
				txtpass.setCompoundDrawablesWithIntrinsicBounds( null, null, img2, null);
				txtpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			// Changing the transformation method moves the cursor, so it is put back at the end of
			// the text.
			txtpass.setSelection(txtpass.getText().length());
		}
	}
	return false;
});
		txtpass2.setOnTouchListener((v, event) -> {
			final int DRAWABLE_RIGHT = 2;
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				if (txtpass2.getCompoundDrawables()[DRAWABLE_RIGHT] != null && event.getX() >= (txtpass2.getRight() - txtpass2.getLeft() - txtpass2.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))
				{
					// Same toggle as txtpass, driven by passwordVisibility2 instead.
					if(passwordVisibility2 == 0){
						passwordVisibility2 = 1;
						Drawable img2 = getResources().getDrawable( R.drawable.ic_melek );
						txtpass2.setCompoundDrawablesWithIntrinsicBounds( null, null, img2, null);
						txtpass2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					}
					else {
						passwordVisibility2 = 0;
						Drawable img2 = getResources().getDrawable( R.drawable.ic_merem );
						txtpass2.setCompoundDrawablesWithIntrinsicBounds( null, null, img2, null);
						txtpass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					txtpass2.setSelection(txtpass2.getText().length());
				}
			}
			return false;
		});
	}

	/**
	 * Both passwords need at least 5 characters, and txtnama and txtkota at least 3. For example,
	 * a 4-character password keeps the button disabled. Matching passwords are checked only on
	 * click, and the promo field is not required.
	 */
	private void cekvalidasi() {
		if (txtpass.getText().length() > 4 && (txtpass2.getText().length() > 4) && (txtnama.getText().length() > 2) && (txtkota.getText().length() > 2) ) {
			btn_lanjut.setEnabled(true);
		} else {
			btn_lanjut.setEnabled(false);
		}
	}

	/**
	 * Posted through runOnUiThread so getdata can call it from its worker thread; the overlay also
	 * keeps the button from being pressed twice.
	 */
	private void buka() {
		runOnUiThread(() -> {
			((LinearLayout) findViewById(R.id.llProgressBar)).setVisibility(View.VISIBLE);
			btn_lanjut.setEnabled(false);
		});
	}

	/**
	 * Re-enables btn_lanjut without calling cekvalidasi.
	 */
	private void tutup() {
		runOnUiThread(() -> {
			((LinearLayout) findViewById(R.id.llProgressBar)).setVisibility(View.GONE);
			btn_lanjut.setEnabled(true);
		});
	}

	/**
	 * Runs on a new Thread. It builds baseUrl + "cek_promo?id=<id extra>&code=<promo>" with
	 * newlines removed, then fetches it through plugin.getURL.
	 */
	private void getdata(){
		new Thread(){
			@Override public void run(){
				try {
					buka();
					String s = prefs.getBaseUrl() + "cek_promo?id=" + getIntent().getStringExtra("id").replace("\n", "") + "&code=" + txtpromo.getText().toString().replace("\n", "");
					getUrl = plugin.getURL(s.trim().replace("\n", ""));

					// The reply counts as failed when it contains "css", equals "xxx", is at most
					// one character long, or does not start with "{"; only then is the failure
					// dialog shown.
					if ((getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 || !getUrl.startsWith("{"))) {
						runOnUiThread(() -> {
							tutup();
							runOnUiThread(() -> plugin.setDialog(Register.this, "Gagal saat cek code promo"));
						});
					} else {
						plugin.setDecode_json(getUrl);
						tutup();
						try {

							// A status other than "1" asks whether to continue. The dialog value
							// is reset to "-" first, so an earlier answer cannot be read as this
							// one.
							if (!plugin.getDecode_json("status").equals("1")){
								plugin.setValueDialog("-");
								runOnUiThread(() -> plugin.setYesNoDialog(Register.this, "Kode promo tidak di temukan, apakah anda ingin lanjut mendaftar tanpa code promo ?", "Ya", "Tidak", false));

								// wait until the user answers the dialog
								while (true){
									plugin.setDelay(1);
									// "1" starts BuatPin with an empty code, "2" or "c" end the
									// thread, and any other value, including the "-" set above,
									// keeps polling once per setDelay(1).
									switch (plugin.getValueDialog()){
										case "1":
											Intent intent = new Intent(Register.this, BuatPin.class);
											intent.putExtra("nama", txtnama.getText().toString().replace("\n", ""));
											intent.putExtra("kota", txtkota.getText().toString().replace("\n", ""));
											intent.putExtra("pass", txtpass.getText().toString().replace("\n", ""));
											intent.putExtra("code", "");
											intent.putExtra("nope", getIntent().getStringExtra("nope").replace("\n", ""));
											startActivity(intent);
											return;
										case "2":
										case "c":
											return;
										default:
									}
								}
							}

						// Status "1": the promo is accepted and sent as the code extra.
						runOnUiThread(() -> {
								Intent intent = new Intent(Register.this, BuatPin.class);
								intent.putExtra("nama", txtnama.getText().toString().replace("\n", ""));
								intent.putExtra("kota", txtkota.getText().toString().replace("\n", ""));
								intent.putExtra("pass", txtpass.getText().toString().replace("\n", ""));
								intent.putExtra("code", txtpromo.getText().toString().replace("\n", ""));
								intent.putExtra("nope", getIntent().getStringExtra("nope").replace("\n", ""));
								startActivity(intent);
							});

						} catch (Exception e) {
							// Catches failures while reading the status or building the intent;
							// the overlay was already hidden by tutup above.
							runOnUiThread(() -> runOnUiThread(() -> plugin.setDialog(Register.this, "Gagal saat cek code promo")));
						}
					}
				} catch (Exception e) { tutup(); runOnUiThread(() -> plugin.setDialog(Register.this, "Gagal saat cek code promo")); }
			}
		}.start();
	}

	/**
	 * Passwords are compared exactly, case and spaces included. A promo whose trimmed length is
	 * above 2 goes through getdata. Anything shorter skips the server check: "AB" is passed
	 * straight to BuatPin as code "AB".
	 */
	private void addListenerButton() {
		btn_lanjut.setOnClickListener((View view) -> {
			String pass1 = txtpass.getText().toString();
			String pass2 = txtpass2.getText().toString();
			if (pass1.equals(pass2)) {
				if (txtpromo.getText().toString().replace("\n","").trim().length() > 2) {
					getdata();
				} else {
					Intent intent = new Intent(Register.this, BuatPin.class);
					intent.putExtra("nama", txtnama.getText().toString().replace("\n", ""));
					intent.putExtra("kota", txtkota.getText().toString().replace("\n", ""));
					intent.putExtra("pass", txtpass.getText().toString().replace("\n", ""));
					intent.putExtra("code", txtpromo.getText().toString().replace("\n", ""));
					// This runs on the UI thread outside any try, so the "nope" extra must be
					// present.
					intent.putExtra("nope", getIntent().getStringExtra("nope").replace("\n", ""));
					startActivity(intent);
				}
			} else {
				runOnUiThread(() -> plugin.setDialog(Register.this, "Buat Password dan Ulangi password tidak sama"));
			}

		});
	}
	/**
	 * txtnama and txtkota show the clear icon from 2 characters on, while cekvalidasi wants 3, so
	 * at 2 characters the icon appears but the button stays disabled. Both password watchers only
	 * revalidate.
	 */
	private void addListenerEdittext() {
		txtkota.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
					// Revalidates first, so the button state follows every edit, including a clear
					// made by tapping the icon.
					cekvalidasi();
				if (s.length() > 1){
					Drawable img2 = getResources().getDrawable(R.drawable.ic_x);
					txtkota.setCompoundDrawablesWithIntrinsicBounds( null, null, img2, null);
				}else {
					txtkota.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
				}
			}
		});
		txtnama.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				cekvalidasi();
				if (s.length() > 1){
					Drawable img2 = getResources().getDrawable(R.drawable.ic_x);
					txtnama.setCompoundDrawablesWithIntrinsicBounds( null, null, img2, null);
				}else {
					txtnama.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
				}
			}
		});
		txtpass.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				cekvalidasi();
			}
		});

		txtpass2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				cekvalidasi();
			}
		});
	}

}
