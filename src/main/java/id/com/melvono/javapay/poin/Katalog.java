/*
 * Shows the user's point balance and a catalog of items that can be exchanged for points. setHarga
 * fetches the catalog over HTTP on a worker thread, sends a SALDO message through MyXMPP, then
 * polls on a second thread for the reply and parses the balance from it. addRowColumnTable builds
 * the table on the UI thread. tukar confirms an exchange, sends the purchase command and logs it
 * in tbHistory.
 */
package id.com.melvono.javapay.poin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import data.provider;

import database.tbHistory;

import id.com.melvono.javapay.R;

import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.jxmpp.stringprep.XmppStringprepException;

public class Katalog extends Activity {
	private tbHistory th;
	private provider pr;
	private plugin p;
	private format f;
	private TableLayout tbStatus;
	private TableRow tbRow;
	private TextView tvRow, tvPoin;
	private Button bRow;
	private String msg, poins;
	private String[] header;
	private String[] data,col;
	private Sharedpref sp;
	private MyXMPP ym;
	private int timeout=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table4);
		th = new tbHistory(this);
		pr = new provider();
		p = new plugin();
		f = new format();
		ym = new MyXMPP();
		sp = new Sharedpref(this);
		sp.setnodialog(100);
		sp.setCommit();
        setHarga();
	}
	
	private void setHarga() {
		tvPoin=(TextView)findViewById(R.id.tv_cek);
		p.setProgresdialog(Katalog.this, "", "Mohon tunggu...");
		Thread thread=new Thread(){
			public void run() {
				final String getUrl = p.getURL("https://api.example/pulsa.php?h=katalog_poin&k="+sp.getKode());
				// Clears the last sender and message so the polling loop reacts only to a reply
				// that arrives after this send.
				ym.setReceivedFrom("-");
				ym.setReceivedMsg("-");
				try {
					ym.sendMessanges(sp.getToken(), sp.getCenter(), "SALDO", sp.getImei(), sp.getTipe(), sp.getUsername(), sp.getPassword(), sp.getPin(), sp.getNama(), sp.getKode());
				} catch (XmppStringprepException e) {
					e.printStackTrace();
					gagalKirim();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					gagalKirim();
					return;
				}
				// Poll for the server's reply for up to 90 seconds
				Thread thr=new Thread(){
					public void run() {
						do {
							timeout++;
							p.setDelay(1);
							// A reply counts as a match when the center string contains its
							// sender, which is a substring test rather than equality.
							if (sp.getCenter().contains(ym.getReceivedFrom())) {
								p.stopProgresdialog();
								msg = ym.getReceivedMsg();
								ym.setReceivedFrom("-");
								data = msg.split("\n");
								// The balance is read from the fifth reply line, between the first
								// "(" and the first "),", with dots removed: "Poin (1.250), ..."
								// gives "1250". A reply with fewer than five lines, or without
								// that bracket pair, gives an empty string.
								if (data.length > 4 && data[4].indexOf("(") >= 0 && data[4].indexOf("),") > data[4].indexOf("("))
									poins=data[4].substring(data[4].indexOf("(")+1, data[4].indexOf("),")).replace(".", "");
								else
									poins="";
								// An empty or single-space result becomes 0, so the integer
								// comparison in the table always gets a number.
								if(poins.equals("") || poins.equals(" "))
									poins="0";
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										tvPoin.setText("Poin Anda : "+poins);
										addRowColumnTable(getUrl.split("<br/>"),poins);
									}
								});
								return;
							}
						} while (timeout < 90);
						p.stopProgresdialog();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								p.setDialog(Katalog.this,"TIMEOUT, Tidak ada respon dari server. Silahkan periksa koneksi internet dan ulang kembali");
							}
						});
						timeout=0;
					}
				};
				thr.start();
			}
		};
		thread.start();
    }

	private void gagalKirim() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				p.stopProgresdialog();
				p.setDialog(Katalog.this, "Gagal mengirim pesan. Silahkan coba lagi");
			}
		});
	}
	
	/**
	 * Adds a header row, then one row per catalog line of the form kode|nama|poin|..., skipping
	 * lines that have no pipe. Each kept line needs at least three fields, because col[0] to
	 * col[2] are read unconditionally.
	 */
	private void addRowColumnTable(String[] tb,String point) {		
		header = new String[] { "KODE", "NAMA", "POIN" ,"TUKAR"};
		tbStatus = (TableLayout) findViewById(R.id.tb_status);
		tbStatus.setBackgroundColor(Color.BLACK);
		tbRow = new TableRow(this);
		tbRow.setBackgroundColor(Color.BLACK);
		for (String s : header) {
			tvRow = new TextView(this);
			tvRow.setPadding(53, 2, 3, 2);
			tvRow.setTextSize(15);
			tvRow.setTypeface(null, Typeface.BOLD);
			tvRow.setText(s);
			tvRow.setTextColor(Color.WHITE);
			tvRow.setGravity(Gravity.CENTER);
			tbRow.addView(tvRow);
		}
		tbStatus.addView(tbRow);
		for (String s : tb) {			
			if(s.contains("|")){
				// The pipe sits in a character class because a bare | is regex alternation and
				// would split between every character.
				col = s.split("[|]");
				tbRow = new TableRow(this);
				tbRow.setBackgroundColor(Color.WHITE);
				final String kode=col[0];
				final String nama=col[1];
				final String poin=col[2];
				int index=0;
				for (String rs : col) {
					// The fourth field is never shown as text, because its cell becomes the TUKAR
					// button. A line with only three fields gets no button.
					if(index==3){
						bRow = new Button(this);	
						bRow.setText("TUKAR");		
						bRow.setBackgroundResource(R.drawable.flat_selector);
						bRow.setTextColor(Color.parseColor("white"));
						
						// Exchange is only enabled when the user's points cover the item's cost
						if(!point.equals("") && !point.equals(" ") && !poin.equals("") && !poin.equals(" ")){
							// Both values must parse as integers, or Integer.valueOf throws. For
							// example, a balance of 1250 against a cost of 500 attaches the
							// handler, while a balance of 0 disables the button.
							if(Integer.valueOf(point)>=Integer.valueOf(poin)){
								bRow.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										tukar(kode, nama, poin);
									}
								});
							}else{
								bRow.setEnabled(false);
							}
						}else{
							bRow.setEnabled(false);
						}
						
						tbRow.addView(bRow);
						
					}else{
						tvRow = new TextView(this);
						tvRow.setTextSize(14);
						tvRow.setPadding(23, 2, 3, 2);
						tvRow.setText(rs);
						tvRow.setTextColor(Color.BLACK);
						if(index==0)
							tvRow.setGravity(Gravity.LEFT);
						else
							tvRow.setGravity(Gravity.CENTER);
						tbRow.addView(tvRow);
						
					}
					index++;
				}
				tbStatus.addView(tbRow);
			}
			
		}
		sp.setMsg("-");
		sp.setTemp("-");
		sp.setCommit();
	}
	
	/**
	 * The dialog answer is read by polling getValueDialog from a worker thread, so it is reset to
	 * "-" first to discard any earlier answer.
	 */
	public void tukar(final String kode,final String nama, final String poin){
		p.setValueDialog("-");
		p.setYesNoDialog(this, "Anda Yakin Tukar "+nama+" Sejumlah "+poin+" POIN?", "TUKAR", "BATAL", true);
		// Wait for the yes ("1") or no ("2") answer of the dialog
		Thread thr=new Thread(){
			public void run(){
				do {
					p.setDelay(1);
					if (p.getValueDialog().equals("1")) {
						th.open();
						try {
							ym.sendMessanges(sp.getToken(), sp.getCenter(), "POIN.BELI."+kode+"."+sp.getPin(), sp.getImei(), sp.getTipe(), sp.getUsername(), sp.getPassword(), sp.getPin(), sp.getNama(), sp.getKode());
							// The history entry stores the literal text "pin" in place of the PIN,
							// and it is written only when the send did not throw.
							th.insertHistory(f.getToday("yyyy-MM-dd HH:mm:ss"), "POIN.BELI."+kode+".pin", "1");
							runOnUiThread(new Runnable(){
								public void run(){
									p.setToast(getBaseContext(), "Tukar POIN "+nama+" sedang diproses");
								}
							});
						} catch (XmppStringprepException e) {
							e.printStackTrace();
							gagal(nama);
						} catch (Exception e) {
							e.printStackTrace();
							gagal(nama);
						}
						// The history table is closed and the activity finished whether the send
						// succeeded or failed. Answering "2" leaves the activity open.
						th.close();
						finish();
						break;
					}else if(p.getValueDialog().equals("2")){
						break;
					}
				} while (true);
			}
		};
		thr.start();
	}

	private void gagal(final String nama) {
		runOnUiThread(new Runnable(){
			public void run(){
				p.setToast(getBaseContext(), "Tukar POIN "+nama+" gagal dikirim");
			}
		});
	}
}
