/*
 * Shows the transaction status reply that Cektransaksi saved in Sharedpref as a table. The saved
 * date label sits on top, above a bold white-on-black header of six columns. Each reply line
 * containing "|" becomes a white row with every field centred. The stored message and date are
 * then reset to "-", so reopening the screen shows only the header. The update button returns to
 * Cektransaksi for a new query.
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

public class Tcektransaksi extends Activity {
	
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
		
		addRowColumnTable(String.valueOf(prefs.getMsg()).split("\n"));
	}
	
	public void addListenerButton() {
		tvTanggal = (TextView) findViewById(R.id.tv_tanggal);
		tvTanggal.setText(prefs.getTemp());
		
		bUpdate = (Button) findViewById(R.id.b_update);

		bUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish() takes this table out of the back stack, so the old result does not stay
				// behind the new query.
				Intent intent = new Intent(Tcektransaksi.this,Cektransaksi.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/*
	 * ADD ROW AND COLUMN TABLE
	 */


	private void addRowColumnTable(String[] msg) {

		header = new String[] { "PRODUK","TUJUAN","HARGA","JAM","STATUS","SN" };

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

			tbRow.addView(tvRow);

		}
		tbStatus.addView(tbRow);

		//tampilkan TABLE BODY
		for (String m : msg){
			if (m.contains("|")) {
				// The character class makes split treat "|" literally. Fields match the headers by
				// position, so a line with more or fewer fields gives a row wider or narrower than
				// the header.
				col = m.split("[|]");
				//warna background white
				tbRow = new TableRow(this);
				tbRow.setBackgroundColor(Color.WHITE);

				for (String c : col) {
					tvRow = new TextView(this);
					tvRow.setTextSize(12);
					tvRow.setText(c);
					tvRow.setTextColor(Color.BLACK);
					tvRow.setGravity(Gravity.CENTER);

					tbRow.addView(tvRow);
				}

				tbStatus.addView(tbRow);
			}

		}

		prefs.setMsg("-");
		prefs.setTemp("-");
		prefs.setCommit();
	}
}
