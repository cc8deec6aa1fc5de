/*
 * Shows a list of senders fetched from the server for the stored agent, IMEI and phone number.
 * onCreate records the active time, reads the settings table and builds the timeout label.
 * get_menu() then downloads the list on a background thread, parses it as a JSON array and fills
 * the ListView on the UI thread. A click handler maps fixed menu labels to other settings screens.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPengirim extends AppCompatActivity {
	/**
	 * Set to the current instance in onCreate.
	 */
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
		// The settings table is opened, read and closed within onCreate; nothing below uses it
		// after close().
		settingTable.open();
		settingTable.selectSetting();

		// Label for the stored timeout: 0 or less gives "tidak pernah" and more than 1 gives
		// minutes, so 5 gives "5 menit", while exactly 1 gives "1 hari".
		timeout=sharedPref.getTimeoutJP() ;

		if (timeout<=0 ){
			to = "tidak pernah";
		}else if( timeout>1 ){
			to = timeout+" menit";
		}else{
			to = timeout+" hari";
		}

		// Used to build the version label that the click handler compares against.
		versi="2.6.4"; 

		settingTable.close();
		get_menu();
		((TextView) findViewById(R.id.page_title)).setText("List Pengirim");
	}
	private void addListView( ) {
		lvPayment = (ListView) findViewById(R.id.lv_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,
				menuLain);
		lvPayment.setAdapter(adapter);
	}

	/**
	 * Fetches over the network on a new thread, then hands the raw text to the UI thread, where
	 * views may be touched.
	 */
	private void get_menu(){
		Thread t=new Thread(){
			@Override
			public void run(){
				String resulSt ="";
				// The phone number's "+62" prefix is rewritten to "0", so "+62812" becomes "0812",
				// and dashes are removed from the IMEI.
				String webURL = sharedPref.getBaseUrl() +"listpengirim?kode="+sharedPref.getIdagen()+"&imei="+plugin.getImei(ListPengirim.this).replace("-","")+"&nohp="+sharedPref.getNomorhp().replace("+62" ,"0");
				// Spaces in the URL are encoded as %20 before the request.
				resulSt=plugin.getURL(webURL.replace(" ", "%20"));
				final String finalResulSt = resulSt;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {

							// Expects a JSON array of objects, each with a "pengirim" string. Any
							// parse error, including a missing key or a response that is not an
							// array, leaves the list unset and only prints the stack trace.
							JSONArray jsonArray = new JSONArray(finalResulSt);
							menuLain =new String[jsonArray.length()];
							for (int i=0;i<jsonArray.length();i++){
								JSONObject jsonobj = jsonArray.getJSONObject(i);
								String s=jsonobj.getString("pengirim");
								menuLain[i]=s;
							}
							// addListView() runs only after menuLain is filled, because the
							// adapter reads it.
							addListView();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

			}

		};
		t.start();

	}

	/**
	 * Routes taps by comparing the tapped label with fixed strings. A label from the server opens
	 * a screen only when it equals one of these strings; any other label does nothing.
	 */
	private void addListenetListView() {
		lvPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (menuLain[position].equals("About")){
					Intent iabout=new Intent(ListPengirim.this,About.class);
					startActivity(iabout);
				}else if (menuLain[position].equals("Ganti Nama")){
					Intent gnama=new Intent(ListPengirim.this,GantiNama.class);
					gnama.putExtra("id","0");
					startActivity(gnama);
				}else if (menuLain[position].equals("PIN Transaksi")){
					Intent iupdspin=new Intent(ListPengirim.this,GantiPin.class);
					iupdspin.putExtra("id","0");
					startActivity(iupdspin);
				}else if (menuLain[position].equals("Syarat & Ketentuan")){
					Intent isyt=new Intent(ListPengirim.this,Syarats.class);
					isyt.putExtra("id", "0"); 
					startActivity(isyt);	
				}else if (menuLain[position].equals("Password Aplikasi")) {
					Intent iupdspc=new Intent(ListPengirim.this,UpdatePassword.class);
					iupdspc.putExtra("id","1");
					startActivity(iupdspc);
				}else if (menuLain[position].equals("Kebijakan Privasi")){
					Intent policy=new Intent(ListPengirim.this,Syarats.class);
					policy.putExtra("id", "1"); 
					startActivity(policy);
				}else if (menuLain[position].equals("Versi Aplikasi\n- "+versi)){
					startActivity(new Intent(ListPengirim.this,Version.class));	
				}else if (menuLain[position].equals("Contact US")){
					Intent iCOntact=new Intent(ListPengirim.this,Contact.class);
					startActivity(iCOntact);	
				}
			}
		});

	}
}
