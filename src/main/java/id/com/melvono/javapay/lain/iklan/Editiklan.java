/*
 * Lets the user compose ad text with placeholder tokens, preview it, fetch the current ad and send
 * a new one to the center. A text watcher enables the test and save buttons only for text of 1 to
 * 159 characters. The check button sends CEKIKLAN. A background thread then polls MyXMPP's static
 * received sender and message until the center replies or 30 ticks pass. The save button sends
 * IKLAN# plus the raw text, logs it in tbHistory and closes the screen. The fields msg and timeout
 * are shared between the click handlers and that thread.
 */
package id.com.melvono.javapay.lain.iklan;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import data.server;

import database.tbHistory;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;
import id.com.melvono.javapay.lain.Lain;

import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.jxmpp.stringprep.XmppStringprepException;

public class Editiklan extends AppCompatActivity {
	private Button bTest, bSimpan, bCek, bNominal, bNama, bSN, bWaktu;
	private EditText etEdit;
	private TextView tvCek;
	/**
	 * msg is overwritten by each handler in turn: it holds the center's reply after a check, the
	 * preview after a test and the raw ad text before a save.
	 */
	private String edit, msg;
	private int start;
	/**
	 * Tick counter for the check poll. It is reset to 0 on both the reply path and the timeout
	 * path, so the next check starts from zero.
	 */
	private int timeout = 0;

    private tbHistory history;
    private MyXMPP messenger;
    private plugin utils;
    private format formatter;
    private Sharedpref prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editiklan);
        messenger = new MyXMPP();
        messenger.isLogin();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("IKLAN");
        toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        setSupportActionBar(toolbar);

        history = new tbHistory(this);

        utils = new plugin();
        formatter = new format();

        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        prefs.setCommit();
		tvCek = findViewById(R.id.tv_cek);
		addListenerEditText();
		addListenerButton();
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			if (!isMyServiceRunning(Services.class))
				startService(new Intent(this, Services.class));
		} catch (Exception ignored) {}
	}

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

	private void addListenerEditText() {
		etEdit = findViewById(R.id.et_edit);
		etEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// For example, 1 to 159 characters enables both buttons, while an empty field or
				// one of 160 or more characters disables them again.
				if (editable.length() > 0 && editable.length() < 160) {
					bTest.setEnabled(true);
					bSimpan.setEnabled(true);
				} else {
					bTest.setEnabled(false);
					bSimpan.setEnabled(false);
				}
			}
		});
	}

	private void addListenerButton() {
		bCek = findViewById(R.id.b_cek);
		bNominal = findViewById(R.id.b_nominal);
		bNama = findViewById(R.id.b_nama);
		bSN = findViewById(R.id.b_sn);
		bWaktu = findViewById(R.id.b_waktu);
		bTest = findViewById(R.id.b_test);
		bSimpan = findViewById(R.id.b_simpan);

		// Both buttons start disabled because the field starts empty and the watcher has not yet
		// run.
		bTest.setEnabled(false);
		bSimpan.setEnabled(false);

		bCek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing both reply slots to "-" stops a sender recorded before this press from
				// ending the wait at once.
				MyXMPP.setReceivedFrom("-");
                MyXMPP.setReceivedMsg("-");
				try {
					messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), "CEKIKLAN", prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
				} catch (XmppStringprepException e) {
					e.printStackTrace();
					utils.setDialog(Editiklan.this, "Gagal mengirim pesan. Silahkan coba lagi");
					return;
				} catch (Exception e) {
					e.printStackTrace();
					utils.setDialog(Editiklan.this, "Gagal mengirim pesan. Silahkan coba lagi");
					return;
				}

				utils.setProgresdialog(Editiklan.this, "", "Mohon tunggu");
				// Polls once per delay tick for the center's reply, giving up after 30 ticks
				new Thread() {
					public void run() {
						do {
							utils.setDelay(1);
							timeout++;
							// Only a reply whose sender equals server.getYmCenter() ends the poll.
							// Messages from any other sender leave the counter rising.
							if (MyXMPP.getReceivedFrom().equals(server.getYmCenter())) {
								utils.stopProgresdialog();
								msg = MyXMPP.getReceivedMsg();

								// The text view is updated through runOnUiThread because this loop
								// runs on a worker thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Drops everything up to the first comma plus the next
										// character. For example, "OK, Promo" has its comma at 2,
										// so substring(4) shows "Promo". With no comma, indexOf
										// gives -1 and the text is shown from index 1.
										tvCek.setText(msg.substring(msg.indexOf(",") + 2));
									}
								});

								timeout = 0;
								return;
							}
						} while (timeout < 30);

						// Reached after 30 ticks without a reply from the center; the progress
						// dialog is closed before the timeout dialog is shown.
						utils.stopProgresdialog();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								utils.setDialog(Editiklan.this, "TIMEOUT, Silahkan perikasa jaringan dan ulangi lagi");
							}
						});

						timeout = 0;
					}
				}.start();
			}
		});

		bNominal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each token is inserted at the cursor at most once; pressing the button again
				// does nothing while the token is still in the text.
				if (!etEdit.getText().toString().contains("[nominal]")) {
					start = etEdit.getSelectionStart();
					etEdit.getText().insert(start, "[nominal]");
				}
			}
		});

		bNama.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!etEdit.getText().toString().contains("[namareseller]")) {
					start = etEdit.getSelectionStart();
					etEdit.getText().insert(start, "[namareseller]");
				}
			}
		});

		bSN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!etEdit.getText().toString().contains("[sn]")) {
					start = etEdit.getSelectionStart();
					etEdit.getText().insert(start, "[sn]");
				}
			}
		});

		bWaktu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!etEdit.getText().toString().contains("[waktu]")) {
					start = etEdit.getSelectionStart();
					etEdit.getText().insert(start, "[waktu]");
				}
			}
		});

		bTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preview only. The tokens are replaced with sample values (10, the stored name, a
				// fixed serial and the current time) and shown in a dialog; nothing is sent.
				msg = etEdit.getText().toString();
				msg = msg.replace("[nominal]","10");
				msg = msg.replace("[namareseller]",prefs.getNama());
				msg = msg.replace("[sn]","159357456852");
				msg = msg.replace("[waktu]",(formatter.getToday("dd/MM/yyyy HH:mm:ss")));
				utils.setDialog(Editiklan.this, msg);
			}
		});

		bSimpan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msg = etEdit.getText().toString();

				try {
					// The text is sent with its tokens unreplaced, for example IKLAN#Hi
					// [namareseller].
					messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), "IKLAN#" + msg, prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
				} catch (XmppStringprepException e) {
					e.printStackTrace();
					utils.setToast(getBaseContext(), "Gagal mengirim pesan. Silahkan coba lagi");
					return;
				} catch (Exception e) {
					e.printStackTrace();
					utils.setToast(getBaseContext(), "Gagal mengirim pesan. Silahkan coba lagi");
					return;
				}

                // The history table is opened and closed around a single insert, which stores the
                // send time and the full command string.
                history.open();
                // The history row and the toast below are written only when the send did not throw.
                history.insertHistory(formatter.getToday("yyyy-MM-dd HH:mm:ss"), "IKLAN#" + msg, "1");
                history.close();

				utils.setToast(getBaseContext(), "Edit iklan Sedang Diproses");

				// As on the status screen, Lain.lA and this activity are both finished only after
				// a send that did not throw.
				Lain.lA.finish();
				finish();
			}
		});
	}
}
