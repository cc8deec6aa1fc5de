/*
 * Shows a read-only product price table. setHarga downloads "<br/>"-separated text on a worker
 * thread and hands it to addRowColumnTable on the UI thread. That method builds a bold
 * three-column header, then one white row per line that contains a pipe.
 */
package id.com.melvono.javapay.poin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import data.provider;

import id.com.melvono.javapay.R;

import library.Sharedpref;
import library.plugin;

public class Produk extends Activity {
	private provider pr;
	private plugin p;
	private TableLayout tbStatus;
	private TableRow tbRow;
	private TextView tvRow;
	private String[] header;
	private String[] col;
	private Sharedpref sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table2);		
		pr = new provider();
		p = new plugin();
    	sp = new Sharedpref(this);
    	sp.setnodialog(100);
    	sp.setCommit();
        setHarga();
	}
	
	private void setHarga() {
		p.setProgresdialog(Produk.this, "", "Mohon tunggu...");
		Thread thread=new Thread(){
			public void run() {
				final String getUrl = p.getURL("https://api.example/pulsa.php?h=produk_poin&k="+sp.getKode());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Views can only be built on the UI thread, so the split lines are posted
						// there.
						addRowColumnTable(getUrl.split("<br/>"));
					}
				});
				p.stopProgresdialog();
			}
		};
		thread.start();
    }
	
	/**
	 * Every pipe-separated field becomes its own cell, so a line with more fields than the three
	 * headers just gets extra cells. A line with fewer fields gets a shorter row, and only the
	 * first cell is left-aligned.
	 */
	private void addRowColumnTable(String[] tb) {		
		header = new String[] { "TRANSAKSI" , "TG/SMS/GT" , "JavaPay" };
		tbStatus = (TableLayout) findViewById(R.id.tb_status);
		tbStatus.setBackgroundColor(Color.BLACK);
		tbRow = new TableRow(this);
		tbRow.setBackgroundColor(Color.BLACK);
		for (String s : header) {
			tvRow = new TextView(this);
			tvRow.setPadding(23, 2, 3, 2);
			tvRow.setTextSize(13);
			tvRow.setTypeface(null, Typeface.BOLD);
			tvRow.setText(s);
			tvRow.setTextColor(Color.WHITE);
			tvRow.setGravity(Gravity.CENTER);
			tbRow.addView(tvRow);
		}
		tbStatus.addView(tbRow);
		for (String s : tb) {			
			if(s.contains("|")){
				// The pipe is wrapped in a character class because a bare | is regex alternation
				// and would split between characters.
				col = s.split("[|]");
				tbRow = new TableRow(this);
				tbRow.setBackgroundColor(Color.WHITE);
				int index=0;
				for (String rs : col) {
					tvRow = new TextView(this);
					tvRow.setTextSize(12);
					tvRow.setText(rs);
					tvRow.setTextColor(Color.BLACK);
					if(index==0)
						tvRow.setGravity(Gravity.LEFT);
					else
						tvRow.setGravity(Gravity.CENTER);
					tbRow.addView(tvRow);
					index++;
				}
				tbStatus.addView(tbRow);
			}
			
		}
		sp.setMsg("-");
		sp.setTemp("-");
		sp.setCommit();
	}
}
