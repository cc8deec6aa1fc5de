/*
 * Shows the fixed settings menu and opens the matching screen for each entry. onCreate records the
 * active time, reads the settings table and timeout label, builds the nine-entry list and then
 * attaches the click handler. Routing compares the tapped label text, so the labels written in
 * addListView() and the strings in the click handler must stay identical.
 */
package id.com.melvono.javapay.Setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import database.tbSetting;

import id.com.melvono.javapay.Login.UpdatePassword;
import id.com.melvono.javapay.R;

import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

public class Setting extends AppCompatActivity {
	public static Activity lA;
	private MyXMPP MyXMPP;

	private plugin plugin;
	private format formatter;
	private String versi; 
	private int timeout;
	private tbSetting settingTable;
	private Sharedpref sharedPref;
	private ListView lvPayment;
	private String[] menuLain;
	private String[] choise;
	private String to;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list);
		lA = this;
		MyXMPP=new MyXMPP();
		formatter=new format();
		sharedPref=new Sharedpref(this);
		sharedPref.setActive_time(formatter.getNown());
		sharedPref.setCommit();
		ImageButton back=(ImageButton) findViewById(R.id.btn_back);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		plugin=new plugin();
		settingTable=new tbSetting(this);
		settingTable.open();
		settingTable.selectSetting();

		timeout=sharedPref.getTimeoutJP() ;

		// Timeout label: 0 or less gives "tidak pernah", more than 1 gives minutes, and exactly 1
		// gives "1 hari".
		if (timeout<=0 ){
			to = "tidak pernah";
		}else if( timeout>1 ){
			to = timeout+" menit";
		}else{
			to = timeout+" hari";
		}

		// Must be set before addListView(), which builds the version label from it; the click
		// handler rebuilds the same string to match that label.
		versi="2.6.4"; 

		settingTable.close();
		// Order matters: addListView() assigns lvPayment, which addListenetListView() uses.
		addListView();
		addListenetListView();
		((TextView) findViewById(R.id.page_title)).setText("Setting");
	}
	private void addListView( ) {
		// The array size must match the number of entries written below.
		menuLain =new String[9];
		menuLain[0]="Ganti Nama";
		menuLain[1]="List Pengirim";
		menuLain[2]="PIN Transaksi";
		menuLain[3]="Password Aplikasi";
		menuLain[4]= "Versi Aplikasi\n- "+versi;
		menuLain[5]= "Syarat & Ketentuan";
		menuLain[6]="Kebijakan Privasi";
		menuLain[7]= "Contact US";
		menuLain[8]= "About";
		lvPayment = (ListView) findViewById(R.id.lv_list);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,
				menuLain);
		lvPayment.setAdapter(adapter);
	}

	private void addListenetListView() {
		// Some targets receive an "id" extra. Syarats gets "0" for "Syarat & Ketentuan" and "1"
		// for "Kebijakan Privasi", GantiNama and GantiPin get "0", and UpdatePassword gets "1".
		lvPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (menuLain[position].equals("About")){
					Intent iabout=new Intent(Setting.this,About.class);
					startActivity(iabout);
				}else if (menuLain[position].equals("Ganti Nama")){
					Intent gnama=new Intent(Setting.this,GantiNama.class);
					gnama.putExtra("id","0");
					startActivity(gnama);
				}else if (menuLain[position].equals("PIN Transaksi")){
					Intent iupdspin=new Intent(Setting.this,GantiPin.class);
					iupdspin.putExtra("id","0");
					startActivity(iupdspin);
				}else if (menuLain[position].equals("Syarat & Ketentuan")){
					Intent isyt=new Intent(Setting.this,Syarats.class);
					isyt.putExtra("id", "0"); 
					startActivity(isyt);	
				}else if (menuLain[position].equals("Password Aplikasi")) {
					Intent iupdspc=new Intent(Setting.this,UpdatePassword.class);
					iupdspc.putExtra("id","1");
					startActivity(iupdspc);
				}else if (menuLain[position].equals("Kebijakan Privasi")){
					Intent policy=new Intent(Setting.this,Syarats.class);
					policy.putExtra("id", "1"); 
					startActivity(policy);
				}else if (menuLain[position].equals("Versi Aplikasi\n- "+versi)){
					startActivity(new Intent(Setting.this,Version.class));	
				}else if (menuLain[position].equals("Contact US")){
					Intent iCOntact=new Intent(Setting.this,Contact.class);
					startActivity(iCOntact);	
				}else if (menuLain[position].equals("List Pengirim")){
					Intent iList=new Intent(Setting.this,ListPengirim.class);
					startActivity(iList);
				}
			}
		});

	}
}
