/*
 * Lets the user change a transaction PIN by typing a new PIN twice, with an old-PIN field that is
 * pre-filled and locked when the stored PIN equals the stored OTP. Text watchers keep the submit
 * button disabled until both new-PIN fields hold exactly six characters. The click handler then
 * checks that the two entries match and differ from the old PIN, empties MyXMPP's pending message
 * list and calls js(). js() sends the request over XMPP on a background thread and polls for a
 * reply from a known server sender. It shows the reply in a dialog and, on the success text,
 * stores the new PIN in Sharedpref and closes the screen.
 */
package id.com.melvono.javapay.Setting;

import android.app.Activity;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import data.server;

import database.tbSetting;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.apimaster.AppSignatureHashHelper;
import id.com.melvono.javapay.apimaster.SMSReceiver;

import java.util.ArrayList;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

public class GantiPin extends AppCompatActivity {
	/**
	 * Public static handle to the current instance; onCreate sets it and onDestroy clears it only
	 * if it still points here.
	 */
	public static Activity vI;
	private boolean statPin,statPass;
	private String msg;
	private String idagen;
	private Button bLogin;
	private Button btn_lanjut;
	private String username;
	private String password;
	private String pin;
	private EditText etNomorhp;
	private EditText etIdagen;
	private EditText etPin;
	private EditText txtpass;
	private EditText txtpass2;
	private EditText txtpass3;
	private Sharedpref sharedPref;
	private format formatter;
	private plugin plugin;
	private tbSetting settingTable;
	String kirim;
	/**
	 * Holds the list returned by MyXMPP.getAlMsg() while the click handler empties it.
	 */
	private ArrayList alRecFrom;
	private  String recMsg,imei,operator,nomorhp,tipe,token;
	private String getUrl,version;
	private SMSReceiver smsReceiver;
	private String nama;
	private String asig;
	/**
	 * Poll counter used by js(); it is reset to 0 before and after each round so a new request
	 * starts from zero.
	 */
	private int timeout;
	private String passwordBaru;
	private String passwordBaru2;
	private String[] data_2;
	private String v;
	private AsyncTask<Void, Void, Boolean> connectionThread;
	/**
	 * Used by js() to send the request; the reply is read back through MyXMPP's static getters,
	 * not through this instance.
	 */
	private MyXMPP xmppClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.gantipin);
		plugin=new plugin();
		formatter=new format();
		xmppClient =new MyXMPP();
		xmppClient.isLogin();
		vI=this;
		asig=new AppSignatureHashHelper(this).getAppSignatures().get(0).replace("+","$!");
		// Replaces the thread policy with one that permits every operation, so StrictMode reports
		// no violations for disk or network work on this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		tipe=plugin.getPhonemodel();
		imei=plugin.getImei(this);
		operator=plugin.getOperator(this);
		txtpass=(EditText) findViewById(R.id.et_pass);
		txtpass2=(EditText) findViewById(R.id.et_upass2);
		txtpass3=(EditText) findViewById(R.id.et_pinlama);
		sharedPref=new Sharedpref(this);
		// Records the current time as the last active time; the setCommit() after the setters
		// persists the values.
		sharedPref.setActive_time(formatter.getNown());
		sharedPref.setnodialog(100);
		sharedPref.setCommit();

		((TextView) findViewById(R.id.page_title)).setText("Ubah PIN Transaksi");
		btn_lanjut = (Button) findViewById(R.id.btn_lanjut);
		ImageButton back=(ImageButton) findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Starts disabled; only cekvalidasi() turns it on, once both new-PIN fields hold six
		// characters.
		btn_lanjut.setEnabled(false);
		addListenerEdittext();
		addListenerButton();
		klikico();

		// Both new-PIN fields accept digits only and start masked; the touch listeners in
		// klikico() toggle the masking.
		txtpass.setInputType(InputType.TYPE_CLASS_NUMBER);
		txtpass.setTransformationMethod(PasswordTransformationMethod.getInstance());

		txtpass2.setInputType(InputType.TYPE_CLASS_NUMBER);
		txtpass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// When the stored PIN equals the stored OTP, the old-PIN field is filled with that value
		// and locked, so the user types only the new PIN.
		if(sharedPref.getPin().equals(sharedPref.getOTP())){
			txtpass3.setText(sharedPref.getPin());
			txtpass3.setEnabled(false);
		}

	}

	@Override
	protected void onDestroy() {
		// Comparing with this means that destroying an older instance does not wipe the handle of
		// a newer one.
		if (vI == this) {
			vI = null;
		}
		super.onDestroy();
	}

	/**
	 * Adds the same reveal toggle to all three PIN fields. Each listener keeps its own
	 * visibilityToggle, starting at 0, and flips the masking and the icon when ACTION_UP lands on
	 * the right-hand drawable.
	 */
	private void klikico() {
		txtpass.setOnTouchListener(new View.OnTouchListener() {
			private int visibilityToggle=0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					// Index 2 of getCompoundDrawables() is the right drawable; when none is set,
					// taps are ignored.
					if (txtpass.getCompoundDrawables()[2] != null) {

						// getRight() minus getLeft() is the view's width, so the test selects the
						// rightmost strip as wide as the icon: a 600 px field with a 48 px icon
						// reacts to an x of 552 or more.
						if (event.getX() >= (txtpass.getRight() - txtpass.getLeft() - txtpass.getCompoundDrawables()[2].getBounds().width())) {
							if(visibilityToggle == 0){
								visibilityToggle = 1;
								Drawable merem = getResources().getDrawable(R.drawable.ic_melek);
								txtpass.setCompoundDrawablesWithIntrinsicBounds(null,null, merem, null);
								txtpass .setTransformationMethod(HideReturnsTransformationMethod.getInstance());
							}else{
								visibilityToggle = 0;
								Drawable melek = getResources().getDrawable(R.drawable.ic_merem);
								txtpass.setCompoundDrawablesWithIntrinsicBounds(null,null, melek, null);
								txtpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
							}
							// Changing the transformation method can move the cursor, so it is
							// placed back at the end of the text.
							txtpass.setSelection(txtpass.getText().length());

						}
					}

				}
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// placement keep working.
				return false;
			}
		});
		txtpass2.setOnTouchListener(new View.OnTouchListener() {
			private int visibilityToggle=0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					if (txtpass2.getCompoundDrawables()[2] != null) {

						if (event.getX() >= (txtpass2.getRight() - txtpass2.getLeft() - txtpass2.getCompoundDrawables()[2].getBounds().width())) {
							if(visibilityToggle == 0){
								visibilityToggle = 1;
								Drawable merem = getResources().getDrawable(R.drawable.ic_melek);
								txtpass2.setCompoundDrawablesWithIntrinsicBounds(null,null, merem, null);
								txtpass2 .setTransformationMethod(HideReturnsTransformationMethod.getInstance());
							}else{
								visibilityToggle = 0;
								Drawable melek = getResources().getDrawable(R.drawable.ic_merem);
								txtpass2.setCompoundDrawablesWithIntrinsicBounds(null,null, melek, null);
								txtpass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
							}
							txtpass2.setSelection(txtpass2.getText().length());

						}
					}

				}
				return false;
			}
		});

		txtpass3.setOnTouchListener(new View.OnTouchListener() {
			private int visibilityToggle=0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					if (txtpass3.getCompoundDrawables()[2] != null) {

						if (event.getX() >= (txtpass3.getRight() - txtpass3.getLeft() - txtpass3.getCompoundDrawables()[2].getBounds().width())) {
							if(visibilityToggle == 0){
								visibilityToggle = 1;
								Drawable merem = getResources().getDrawable(R.drawable.ic_melek);
								txtpass3.setCompoundDrawablesWithIntrinsicBounds(null,null, merem, null);
								txtpass3 .setTransformationMethod(HideReturnsTransformationMethod.getInstance());
							}else{
								visibilityToggle = 0;
								Drawable melek = getResources().getDrawable(R.drawable.ic_merem);
								txtpass3.setCompoundDrawablesWithIntrinsicBounds(null,null, melek, null);
								txtpass3.setTransformationMethod(PasswordTransformationMethod.getInstance());
							}
							txtpass3.setSelection(txtpass3.getText().length());

						}
					}

				}
				return false;
			}
		});

	}
	/**
	 * Enables the submit button only when both new-PIN fields hold exactly six characters; lengths
	 * 6 and 5, for example, leave it off. Whether the entries match, and the old-PIN field, are
	 * checked only on click.
	 */
	private void cekvalidasi() {
		if (txtpass.getText().length()==6){
			if(txtpass2.getText().length()==6 && txtpass2.getText().length()>3){
				btn_lanjut.setEnabled(true);
			}else{
				btn_lanjut.setEnabled(false);
			}
		}else{
			btn_lanjut.setEnabled(false);
		}

	}

	/**
	 * Runs the change request on a new thread because it blocks while sending and polling. Dialogs
	 * are posted with runOnUiThread. The value dialog is reset to "-" so the later wait loop can
	 * tell when the user has answered.
	 */
	public void js(){
		Thread thread=new Thread(){
			@Override
			public void run(){
				timeout=0;
				plugin.setValueDialog("-");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						plugin.setProgresdialog(GantiPin.this,"","Mohon tunggu...");
					}
				});
				// Resets the last sender so that a reply left over from an earlier exchange is not
				// taken as the answer to this one.
				MyXMPP.setReceivedFrom("-");
				try {
					// The message body is "GP." followed by the second new-PIN field and the
					// old-PIN field, joined with a dot. The other arguments are the stored session
					// values from Sharedpref.
					xmppClient.sendMessanges(sharedPref.getToken(),sharedPref.getCenter(),"GP."+txtpass2.getText()+"."+txtpass3.getText(),
							sharedPref.getImei(),sharedPref.getTipe(),sharedPref.getUsername(),sharedPref.getPassword(), sharedPref.getPin(),sharedPref.getNama(), sharedPref.getKode());
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							plugin.stopProgresdialog();
							plugin.setDialog(GantiPin.this,"Gagal mengirim pesan. Silahkan coba lagi");
						}
					});
					// On a send failure the polling loop is skipped entirely.
					return;
				}
				timeout=0;
				// Poll for the server's reply, up to 10 attempts
				do{
					timeout++;
					plugin.setDelay(2);
					// A reply counts only when server.getYmSender() contains its sender; other
					// senders keep the loop polling.
					if (MyXMPP.getReceivedFrom()!=null){
						if(server.getYmSender().contains(MyXMPP.getReceivedFrom())){
							msg=MyXMPP.getReceivedMsg();
							plugin.stopProgresdialog();
							// Resetting to "-" before showing the dialog lets the loop below block
							// until the user presses a button, which sets a different value.
							plugin.setValueDialog("-");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									plugin.setYesNoDialog(GantiPin.this,msg, "OK", "", false);
								}
							});

							// Waits on this background thread, one delay step at a time, until the
							// dialog value changes.
							do {
								plugin.setDelay(1);
							}
							while(plugin.getValueDialog().equals("-"));
							// Value "1" is the OK button. The new PIN is saved only when the
							// reply, compared in upper case, contains the success text.
							if (plugin.getValueDialog().equals("1")){

								if(msg.toUpperCase().contains("PIN ANDA BERHASIL DIUBAH")){
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Runs on the UI thread because it reads the
											// EditText's text.
											sharedPref.setPin(txtpass2.getText().toString());
											sharedPref.setCommit();
										}
									});
								}
								finish();
							}

							// Reached whether or not the value was "1"; in either case a success
							// reply stores the new PIN and the screen closes.
							if(msg.toUpperCase().contains("PIN ANDA BERHASIL DIUBAH")){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										sharedPref.setPin(txtpass2.getText().toString());
										sharedPref.setCommit();
									}
								});
							}
							finish();

							timeout=0;
							return;
						}

					}
				}
				while(timeout<10);
				// After ten polls without a matching sender, the progress dialog closes and a
				// timeout message is shown.
				plugin.stopProgresdialog();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						plugin.setDialog(GantiPin.this,"TIMEOUT, Tidak ada respon dari server. Silahkan cek mutasi anda");
					}
				});
				timeout=0;
			}
		};
		thread.start();
	}

	/**
	 * Handles submit. The new PIN and its repeat must be equal, and the new PIN must differ from
	 * the old-PIN field, compared case-insensitively. Each rejection shows a dialog and sends
	 * nothing.
	 */
	private void addListenerButton() {

		btn_lanjut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				String isipass=txtpass.getText().toString();
				String isipass2=txtpass2.getText().toString();


						if(isipass.equals(isipass2)) {
							if(txtpass3.getText().toString().toUpperCase().equals(isipass.toUpperCase())){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										plugin.setDialog(GantiPin.this, "PIN Baru Tidak Boleh sama dengan PIN Lama");
									}

								});
							}else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try{
											// Empties MyXMPP's message list by removing index 0 as
											// many times as the list had entries; the count is
											// taken once, before removal starts. Any exception is
											// ignored, so js() still runs.
											alRecFrom = MyXMPP.getAlMsg();
											if (alRecFrom.size() > 0) {
												int jml = alRecFrom.size();
												for (int i = 0; i < jml; i++) {
													MyXMPP.removeAlFromMsg(0);
												}
											}
										}catch (Exception e){

										}
										js();
									}
								});
							}
						}else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									plugin.setDialog(GantiPin.this,"Buat PIN dan Ulangi PIN tidak sama");
								}

							});
						}
			}

		});

	}

	/**
	 * Every change in any of the three fields re-runs cekvalidasi(), which keeps the button state
	 * current.
	 */
	private void addListenerEdittext() {
		txtpass.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				cekvalidasi();
			}
		});
		txtpass2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				cekvalidasi();
			}
		});
		txtpass3.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				cekvalidasi();
			}
		});



	}
}
