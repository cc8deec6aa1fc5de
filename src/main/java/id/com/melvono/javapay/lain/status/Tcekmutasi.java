/*
 * Shows a statement reply stored in Sharedpref as a table under the saved date label. It draws a
 * black header row and then one white row for each line that contains "|". Afterwards it resets
 * the stored message and date to "-", so the same reply is not shown twice. The update button goes
 * back to Cekmutasi to request a fresh one.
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

import id.com.melvono.javapay.R;

import library.Sharedpref;

public class Tcekmutasi extends Activity {
	
	private TextView tvTanggal, tvRow;
	private TableRow tbRow;
	private TableLayout tbStatus;
	private Button bUpdate;
	private String[] header, col;

	private Sharedpref prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table);
		
		prefs = new Sharedpref(this);

		addListenerButton();
		
		// String.valueOf turns a null message into "null", which has no "|" and so gives a table
		// with only the header.
		addRowColumnTable(String.valueOf(prefs.getMsg()).split("\n"));
	}
	
	public void addListenerButton() {
		tvTanggal = (TextView) findViewById(R.id.tv_tanggal);
		tvTanggal.setText(prefs.getTemp());
		
		bUpdate = (Button) findViewById(R.id.b_update);

		bUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Tcekmutasi.this,Cekmutasi.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/*
	 * ADD ROW AND COLUMN TABLE
	 */


	private void addRowColumnTable(String[] msg) {

		int i=0;
		header = new String[] { "JAM","KETERANGAN","JUMLAH" };

		// tabel id
		tbStatus = (TableLayout) findViewById(R.id.tb_status);
		tbStatus.setBackgroundColor(Color.BLACK);

		//row id
		tbRow = new TableRow(this);
		tbRow.setBackgroundColor(Color.BLACK);

		//tampilkan TABLE HEADER
		for (String name : header) {

			tvRow = new TextView(this);
			tvRow.setPadding(13, 2, 3, 2);
			tvRow.setTextSize(13);
			tvRow.setTypeface(null,Typeface.BOLD);
			tvRow.setText(name);
			tvRow.setTextColor(Color.WHITE); // warna tulisan putih
			tvRow.setGravity(Gravity.CENTER); // rata tengah

			tbRow.addView(tvRow);

		}
		tbStatus.addView(tbRow);

		//tampilkan TABLE BODY
		for (String m : msg){
			if (m.contains("|")) {
				// The pipe is a regex metacharacter, so it is wrapped in a character class to
				// split on a literal "|".
				col = m.split("[|]");
				//warna background white
				tbRow = new TableRow(this);
				tbRow.setBackgroundColor(Color.WHITE);

				for (String c : col) {
					tvRow = new TextView(this);
					tvRow.setTextSize(12);
					tvRow.setText(c);
					tvRow.setTextColor(Color.BLACK);
					// i counts cells within the row, so the third field, the amount under JUMLAH,
					// is right-aligned and the others are left-aligned; i returns to 0 after each
					// row.
					if (i==2) {
						tvRow.setGravity(Gravity.RIGHT);
					} else {
						tvRow.setGravity(Gravity.LEFT);
					}

					tbRow.addView(tvRow);
					i++;
				}i=0;

				tbStatus.addView(tbRow);
			}

		}

		prefs.setMsg("-");
		prefs.setTemp("-");
		prefs.setCommit();
	}
}
