/*
 * Asks the center for one day's transaction status and waits for the answer. The spinner lists
 * each day of this month up to today, and the button sends a STATTRXTGLTUJ command through MyXMPP.
 * A background thread then polls the messenger's last sender and text, joining chunks from the
 * center until SELESAI arrives. The reply and date are then saved in Sharedpref for Tcektransaksi.
 * A CEK GAGAL reply, or 90 passes with nothing from the center, shows a dialog instead.
 */
package id.com.melvono.javapay.lain.status;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import data.server;

import id.com.melvono.javapay.R;

import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.jxmpp.stringprep.XmppStringprepException;

public class Cektransaksi extends Activity {

	private Spinner sTanggal;
	private Button bCek;
	private EditText etTujuan;
	private String[] tanggal, statuss;

	private format formatter;
	private plugin dialogHelper;
	private int tgl;
	private String tujuan;
	
	private MyXMPP messenger;
	private int timeout = 0;
	private String msg;
	
	private Sharedpref prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cek);
		
		messenger = new MyXMPP();
		messenger.isLogin();
		
		formatter = new format();
		prefs = new Sharedpref(this);
		
		//simpan waktu
		prefs.setActive_time(formatter.getNown());
		prefs.setCommit();
		
		dialogHelper = new plugin();
		
		addListenerSpinner();
		addListenerButton();

	}
	
	private void addListenerSpinner() {

		sTanggal = (Spinner) findViewById(R.id.s_tanggal);

		// Today's day of month sets the item count, so on the 15th the list holds 1/MM/yyyy
		// through 15/MM/yyyy, with the day not zero-padded.
		tanggal = new String[Integer.valueOf(formatter.getToday("dd"))];

		for (int i = 0; i < Integer.valueOf(formatter.getToday("dd")); i++) {
			tanggal[i] = (i+1) + formatter.getToday("/MM/yyyy");
		}
		addItemsOnSpinner(tanggal, sTanggal);

		// Preselects today, which is the last item (index 14 on the 15th).
		sTanggal.setSelection(tanggal.length - 1);

	}
	
	private void addListenerButton() {
		etTujuan = (EditText) findViewById(R.id.et_tujuan);
		bCek = (Button) findViewById(R.id.b_cek);
		
		bCek.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tujuan = etTujuan.getText().toString();
				// Item i holds day i+1, so the position plus one is the day number sent.
				tgl = sTanggal.getSelectedItemPosition()+1;
				
				// Clearing the last sender and text before sending stops a reply left from an
				// earlier request from being read as this one's answer.
				messenger.setReceivedFrom("-");
				messenger.setReceivedMsg("-");
				
				// An empty destination is dropped, so day 7 with destination 0812 sends
				// STATTRXTGLTUJ.7.0812, and with none it sends STATTRXTGLTUJ.7.
				tujuan = !tujuan.equals("") ? "."+tujuan : "";
				
				try {
					messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), "STATTRXTGLTUJ."+tgl+tujuan, prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
				} catch (XmppStringprepException e) {
					e.printStackTrace();
					dialogHelper.setDialog(Cektransaksi.this, "Gagal mengirim pesan. Silahkan coba lagi");
					return;
				} catch (Exception e) {
					e.printStackTrace();
					dialogHelper.setDialog(Cektransaksi.this, "Gagal mengirim pesan. Silahkan coba lagi");
					return;
				}
				
				dialogHelper.setProgresdialog(Cektransaksi.this, "", "Mohon tunggu");
				
				msg="";
				//looping
				Thread thread = new Thread(){
					@Override
					public void run() {
						// Each pass waits through setDelay(1) and counts one tick; the 90-tick
						// limit is only checked on passes where the last sender is not the center.
						do{
							timeout+=1;
							dialogHelper.setDelay(1);
							if (messenger.getReceivedFrom().equals(server.getYmCenter())) {
								msg+=messenger.getReceivedMsg();
								if (msg.contains("SELESAI")) {
									prefs.setMsg(msg);
									prefs.setTemp(sTanggal.getSelectedItem().toString());
									prefs.setCommit();
							 		dialogHelper.stopProgresdialog();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Intent intent = new Intent(Cektransaksi.this, Tcektransaksi.class);
											startActivity(intent);
											finish();
										}
									});
									return;
								} else if (msg.contains("CEK GAGAL")) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// Shows the text after "GAGAL, ": for "CEK GAGAL, data
											// kosong", indexOf gives 4, and adding 7 skips to
											// index 11, leaving "data kosong".
											dialogHelper.setDialog(Cektransaksi.this, msg.substring(msg.indexOf("GAGAL, ")+7));
										}
									});
									dialogHelper.stopProgresdialog();
									timeout=0;
									break;
								} else {
									// A chunk without either marker stays in msg, and clearing the
									// sender keeps the next pass from appending the same chunk
									// again while more arrives.
									messenger.setReceivedFrom("-");
									messenger.setReceivedMsg("-");
								}
							} else if(timeout>=90){
								dialogHelper.stopProgresdialog();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialogHelper.setDialog(Cektransaksi.this, "TIMEOUT, Tidak ada respon dari server. Silahkan periksa koneksi internet dan ulang kembali");
									}
								});
								timeout=0;
								break;
							}
						}while(true);
					}
				};thread.start();
			}
		});
		
	}
	
	// add items into spinner dynamically

	private void addItemsOnSpinner(String[] item, Spinner name) {
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, item);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		name.setAdapter(dataAdapter);
	}
}
