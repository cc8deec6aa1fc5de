/*
 * Renders a recap reply from Sharedpref as a table under the saved date label, then resets both
 * stored values to "-". The update button returns to Cekrekap. Only lines containing "|" become
 * rows. Fields from the third one on are shown without their minus sign and are followed by a
 * separate "(-)" cell, so the header reserves extra columns.
 */
package id.com.melvono.javapay.lain.status;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import database.tbMessage;

import id.com.melvono.javapay.R;

import library.Sharedpref;

public class Tcekrekap extends Activity {
	
	private TextView tvTanggal, tvRow;
	private TableRow tbRow;
	private TableLayout tbStatus;
	private Button bUpdate;
	private String[] header, col;

	private Sharedpref prefs;
	private tbMessage tm;
	private int index, gravity;
	private Boolean negative;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table);
		
		prefs = new Sharedpref(this);

		addListenerButton();
		
		addRowColumnTable(String.valueOf(prefs.getMsg()).split("\n"));
	}
	
	public void addListenerButton() {
		tvTanggal = (TextView) findViewById(R.id.tv_tanggal);
		tvTanggal.setText(prefs.getTemp());
		
		bUpdate = (Button) findViewById(R.id.b_update);

		bUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Tcekrekap.this,Cekrekap.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/*
	 * ADD ROW AND COLUMN TABLE
	 */


	private void addRowColumnTable(String[] msg) {

		// five header cells, the last one left empty
		header = new String[] { "KETERANGAN","TRX","MUTASI"," ", null };

		// tabel id
		tbStatus = (TableLayout) findViewById(R.id.tb_status);
		tbStatus.setBackgroundColor(Color.BLACK);

		//row id
		tbRow = new TableRow(this);
		tbRow.setBackgroundColor(Color.BLACK);

		//tampilkan TABLE HEADER
		for (String name : header) {

			tvRow = new TextView(this);
			tvRow.setPadding(3, 2, 3, 2);
			tvRow.setTextSize(13);
			tvRow.setTypeface(null,Typeface.BOLD);
			tvRow.setText(name);
			tvRow.setTextColor(Color.WHITE); // warna tulisan putih
			tvRow.setGravity(Gravity.CENTER); // rata tengah
			// This later padding replaces the one set above, so header cells get the same 11,0,3,0
			// padding as body cells.
			tvRow.setPadding(11, 0, 3, 0);

			tbRow.addView(tvRow);

		}
		tbStatus.addView(tbRow);

		//tampilkan TABLE BODY
		for (String m : msg){
			if (m.contains("|")) {
				col = m.split("[|]");
				//warna background white
				tbRow = new TableRow(this);
				tbRow.setBackgroundColor(Color.WHITE);

				index=0;
				negative = false;
				// Field 0 is left-aligned, field 1 is centred, and every later field is
				// right-aligned.
				for (String c : col) {
					if (index==0) {
						gravity = Gravity.LEFT;
					} else if (index==1) {
						gravity = Gravity.CENTER;
					} else {
						gravity = Gravity.RIGHT;
						// Every '-' is removed, so "-50.000" becomes "50.000" and the flag adds a
						// "(-)" cell right after it; a row "Saldo|3|-50.000" therefore yields four
						// cells.
						if (c.contains("-")) {
							c = c.replace("-", "");
							negative=true;
						}
					}

					tvRow = new TextView(this);
					tvRow.setTextSize(12);
					tvRow.setText(c);
					tvRow.setTextColor(Color.BLACK);
					tvRow.setGravity(gravity);
					tvRow.setPadding(11, 0, 3, 0);

					tbRow.addView(tvRow);
					index++;
					
					// Clearing the flag here limits the marker to the one field that carried the
					// minus.
					if (negative) {
						negative = false;
						tvRow = new TextView(this);
						tvRow.setTextSize(12);
						tvRow.setText("(-)");
						tvRow.setTextColor(Color.BLACK);
						tvRow.setGravity(Gravity.LEFT);

						tbRow.addView(tvRow);
					}
				}
				tbStatus.addView(tbRow);
			}

		}

		prefs.setMsg("-");
		prefs.setTemp("-");
		prefs.setCommit();
	}
}
