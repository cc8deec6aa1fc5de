/*
 * Screen for buying mobile data packages: the user types, picks from contacts or chooses from
 * autocomplete a destination number, and once it has four or more characters it is normalized and
 * a price list for that number and the chosen operator is fetched and shown in rv_main. A second
 * tab lists recent transactions, loaded once at start, which also feed the autocomplete
 * suggestions. Network calls run on plain threads and hand results to the UI thread with
 * runOnUiThread, which also owns the shared data list and the dones flag. A switch rewrites the
 * lihat value of every loaded price item.
 */
package id.com.melvono.javapay.paketinet;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;

import data.provider;

import database.tbHistory;

import id.com.melvono.javapay.History;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;

import java.util.ArrayList;
import java.util.List;

import library.DataFish;
import library.DataFish2;
import library.RecyclerViewAdapter;
import library.RecyclerViewAdaptermenulast;
import library.Sharedpref;
import library.format;
import library.plugin;
import library.MyXMPP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inet extends AppCompatActivity{
	/**
	 * Request code passed to startActivityForResult in pickContact and matched in
	 * onActivityResult.
	 */
	static final int PICK_CONTACT_REQUEST = 1;
	private static final int RESULT_PICK_CONTACT = 85500;
	public static Activity activityContext;
	private ImageView bCari;
	private AutoCompleteTextView etNomortujuan;
	private Spinner sBank,sNominal;
	private ProgressBar prog;
	private TableLayout tabLayout;
	/**
	 * tmp holds the operator name read from the spinner when a price load starts; the UI-thread
	 * part of setHarga compares it with the current selection to detect a change made during the
	 * load.
	 */
	private String nomorTujuan,nominal,tujuan,tmp;
	private plugin networkPlugin;
	private Sharedpref sharedPrefs;
	private MyXMPP messenger;
	private provider dataProvider;
	private RecyclerView recyclerView,recyclerView2,rr,rrr;
	/**
	 * sel is the spinner index to select after the operator list is rebuilt; dones is 1 when no
	 * price load is running and 0 while one is.
	 */
	private int sel = 0,dones = 1, counter;
	private tbHistory historyDb;
	private format formatter;
	/**
	 * setHarga, the text watcher and the switch change this same list object in place, and
	 * addItemsOnSpinnerNominal hands it to the adapter, so it must only be touched on the UI
	 * thread.
	 */
	List<DataFish> data = new ArrayList<>();
	/**
	 * Holds at most five recent transactions, filled by last_trx.
	 */
	List<DataFish2> data2 = new ArrayList<>();
	RecyclerViewAdapter adapter;
	RecyclerViewAdaptermenulast adapter2;
	private SwitchMaterial ss;
	/**
	 * Operator array from the last price response, read on the UI thread to build the spinner
	 * entries.
	 */
	private JSONArray JARR;
	//BOTTOM Sheet
	View view, bottom_sheet;
	BottomSheetDialog sheetDialog;
	BottomSheetBehavior sheetBehavior;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gsm);
		activityContext = this;
		formatter = new format();
		//ISI DATA SHAREDPREF
		sharedPrefs = new Sharedpref(this);
		sharedPrefs.setActive_time(formatter.getNown());
		sharedPrefs.setnodialog(0);
		sharedPrefs.setCommit();
		networkPlugin = new plugin();
		dataProvider = new provider();
		historyDb = new tbHistory(this);
		etNomortujuan = (AutoCompleteTextView) findViewById(R.id.et_nomortujuan);
		prog = (ProgressBar)findViewById(R.id.progressBar);
		addListenerButton();
		addListenerEditText();
		//RecycleView
		recyclerView = findViewById(R.id.rv_main);
		recyclerView.setLayoutManager(new LinearLayoutManager(Inet.this));

		// List and progress bar stay hidden until a price load is under way or done.
		recyclerView.setVisibility(View.INVISIBLE);
		prog.setVisibility(View.INVISIBLE);
		//SPINNER NOMINAL
		sBank = (Spinner) findViewById(R.id.s_bank);
		// The spinner starts with the single entry "SEMUA", which is sent as opr on the first
		// lookup for a number.
		addItemsOnSpinnerNominalnya(new String[] {"SEMUA"});
		etNomortujuan.requestFocus();
		addListenerSpiner();
		//Title Page
		TextView title = findViewById(R.id.page_title);
		title.setText("Paket Data");
		//BACK
		ImageButton ba = findViewById(R.id.btn_back);
		ba.setOnClickListener(view -> {
			finish();
		});
		//BUTTON HISTORY
		ImageButton h = findViewById(R.id.btn_histori);
		h.setOnClickListener(view -> {
			Intent intent = new Intent(Inet.this,History.class);
			intent.putExtra("jmlPsn",format.getJmlpsn());
			startActivity(intent);
		});
		//TABS
		TabLayout tabu = findViewById(R.id.tabnya);
		rr = findViewById(R.id.rv_main2);
		last_trx();
		tabu.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Tab 0 shows the operator spinner and price list; any other tab shows the
				// recent-transaction list instead.
				if (tab.getPosition() == 0) {
					sBank.setVisibility(View.VISIBLE);
					rr.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
				} else {
					sBank.setVisibility(View.GONE);
					rr.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		// Tab 0 is selected by default, so selecting tab 1 after the listener is attached fires
		// onTabSelected and the screen opens on recent transactions with the spinner hidden.
		TabLayout.Tab tab = tabu.getTabAt(1);
		tab.select();
		ss = findViewById(R.id.testing);
		// Each DataFish is rebuilt field by field with lihat set to "1" or "0" and put back at the
		// same index, so a field added to DataFish must also be copied in both loops or it returns
		// to its default value.
		ss.setOnCheckedChangeListener((buttonView, isChecked) -> {
			boolean x = ss.isChecked();
			if (x == true) {
				for (int i = 0; i < data.size(); i++) {
					DataFish fish = new DataFish();
					fish.kode_produk = data.get(i).kode_produk;
					fish.harga = data.get(i).harga;
					fish.deskripsi = data.get(i).deskripsi;
					fish.ss = data.get(i).ss;
					fish.nama_operator = data.get(i).nama_operator;
					fish.lokasi = data.get(i).lokasi;
					fish.hargajual = data.get(i).hargajual;
					fish.jenis = data.get(i).jenis;
					fish.lihat = "1";
					data.set(i, fish);
					adapter.notifyDataSetChanged();
				}
			} else {
				for (int i = 0; i < data.size(); i++) {
					DataFish fish = new DataFish();
					fish.kode_produk = data.get(i).kode_produk;
					fish.harga = data.get(i).harga;
					fish.deskripsi = data.get(i).deskripsi;
					fish.ss = data.get(i).ss;
					fish.nama_operator = data.get(i).nama_operator;
					fish.lokasi = data.get(i).lokasi;
					fish.hargajual = data.get(i).hargajual;
					fish.jenis = data.get(i).jenis;
					fish.lihat = "0";
					data.set(i, fish);
					adapter.notifyDataSetChanged();
				}
			}
		});
		}
		@Override
		protected void onResume() {
			super.onResume();
			try {
				// The service is started whenever the screen resumes and it is not found running;
				// any exception here is swallowed so the screen still opens.
				if(!isMyServiceRunning(Services.class)) {
					startService(new Intent(this, Services.class));
				}
			} catch (Exception e){}
		}

		private boolean isMyServiceRunning(Class<?> serviceClass) {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// A service matches when its fully qualified class name equals serviceClass.getName();
			// with no match the method returns false.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
			return false;
		}

		private void addListenerSpiner() {
			sBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
										   int position, long id) {
					// Changing operator clears the shown list, and prices are reloaded with lt 1
					// only when the number is longer than three characters, so the operator
					// entries are kept.
					recyclerView.setAdapter(null);
					if (etNomortujuan.getText().length() > 3) {
						setHarga(etNomortujuan.getText().toString(),1);
					}
				}

				public void onNothingSelected(AdapterView<?> adapterView) {
					return;
				}
			});
		}
		private void addItemsOnSpinnerNominalnya(String[] n) {
			// Replaces every spinner entry with n; the old selection is not carried over, so
			// callers restore it with setSelection when needed.
			sBank = (Spinner) findViewById(R.id.s_bank);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, n);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sBank.setAdapter(dataAdapter);
		}
		private void addItemsOnautocomplite(String[] n) {
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, n);
			etNomortujuan.setAdapter(dataAdapter);
		}

		//LIST LAST TRANSAKSI
	private void last_trx() {
		// The request is built and sent on a worker thread; spaces in the URL become %20 and
		// dashes are removed from the IMEI. A JSON error ends the work silently and nothing is
		// posted to the UI.
		Thread thread = new Thread() {
			@Override
			public void run() {
				String url = sharedPrefs.getBaseUrl() + "get_last_trx/?id=INET&kode=" + sharedPrefs.getKode() + "&imei=" + networkPlugin.getImei(Inet.this).replace("-","") + "&opr=SEMUA";
				url = url.replace(" ", "%20");
				final String last = networkPlugin.getURL(url);
					try {
						JSONObject jobjs = new JSONObject(last);
						String mpy = jobjs.getString("last_trx");
						final List<String> categories2 = new ArrayList<>();
						final JSONArray json = new JSONArray(mpy);
						data2.clear();
						for (int i = 0; i < json.length(); i++) {
							JSONObject item = json.getJSONObject(i);
							// Only indices 0 to 4 become list rows, while every row adds a
							// suggestion: a reply with 12 rows gives 5 rows and 12 suggestions.
							if(i <=4) {
								DataFish2 fish = new DataFish2();
								fish.deskripsi = item.getString("tujuan");
								fish.nama_operator = item.getString("nama");
								fish.tgl = item.getString("tgl_entri");
								fish.sn = "SN : "+ item.getString("sn");
								data2.add(fish);
							}
							categories2.add(item.getString("tujuan"));
						}
						// Adapters are set on the UI thread because the lists were filled on the
						// worker thread.
						runOnUiThread(() -> {
							String[] mamam = categories2.toArray(new String[categories2.size()]);
							addItemsOnautocomplite(mamam);
							addItemsOnSpinnerlast();
						});
					} catch (JSONException e) {
					}
			}
		};
		thread.start();
	}
		/**
		 * tjn is sent as n. lt 0 marks the first lookup for a number: the operator list in the
		 * reply rebuilds the spinner and the matching entry is selected. With lt 1 the spinner is
		 * kept and only the price list is rebound.
		 */
		private void setHarga(String tjn,int lt) {
			// Only one price request runs at a time: a call while dones is 0 is ignored, but a
			// price load that ends after the operator changed loads again for the new operator.
			// Every exit path sets dones back to 1 on the UI thread, so a path that skipped this
			// would block all further lookups.
			if (dones == 1) {
				dones = 0;
			Thread thread = new Thread() {
				@Override
				public void run() {
					runOnUiThread(() -> prog.setVisibility(View.VISIBLE));
					// The selected operator is captured once here, and this value is sent and
					// compared later even if the user changes the spinner meanwhile.
					tmp = sBank.getSelectedItem().toString();
					String url = sharedPrefs.getBaseUrl() + "harga/?id=INET&kode=" + sharedPrefs.getKode() + "&n=" + tjn + "&opr=" + tmp;
					url = url.replace(" ", "%20");
					final String last = networkPlugin.getURL(url);
					// A reply equal to "xxx" takes the failure path; any other reply is parsed as
					// JSON.
					if (last.equals("xxx")) {
						// Wait until the connection-failure dialog may be shown
						do {
							networkPlugin.setDelay(1);
							try {
								if (networkPlugin.getValueDialog().equals("1")) {
									runOnUiThread(() -> {
										etNomortujuan.setText("");
										prog.setVisibility(View.INVISIBLE);
										networkPlugin.setDialog(Inet.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");
										dones = 1;
									});
									// Returning ends run(), which is the only way out of the
									// polling loop; the posted block resets the field, the
									// progress bar and dones later on the UI thread.
									return;
								}
							} catch (Exception e) {
								runOnUiThread(() -> {
									etNomortujuan.setText("");
									prog.setVisibility(View.INVISIBLE);
									networkPlugin.setDialog(Inet.this, " GAGAL TERHUBUNG DENGAN SERVER");
									dones = 1;
								});
								return;
							}
						} while (true);
					} else {
						try {

							JSONObject jobj = new JSONObject(last);
							String mpy = jobj.getString("hrg");
							final String dt = jobj.getString("operator");
							final JSONArray json = new JSONArray(mpy);
							// A new list is built on the worker thread from the "hrg" array and
							// copied into data on the UI thread. Prices are prefixed with "Rp. ".
							final List<DataFish> fresh = new ArrayList<>();
							for (int i = 0; i < json.length(); i++) {
								JSONObject item = json.getJSONObject(i);
								DataFish fish = new DataFish();
								fish.kode_produk = item.getString("kode");
								fish.harga = "Rp. " + item.getString("harga_jual");
								fish.deskripsi = item.getString("nama");
								fish.ss = item.getString("status");
								fish.nama_operator = item.getString("nama_operator");
								fish.lokasi = item.getString("lokasi");
								fish.jenis = "inet";
								fish.hargajual = "Rp. " + item.getString("hrg");
								// lihat follows the switch state at load time; later toggles are
								// handled by the switch listener.
								if (ss.isChecked()) {
									fish.lihat = "1";
								} else {
									fish.lihat = "0";
								}
								fresh.add(fish);
							}
							// Assigned on the worker thread and read only inside the posted block
							// below.
							JARR = new JSONArray(dt);
							runOnUiThread(() -> {
								data.clear();
								data.addAll(fresh);
								// For lt 0, data is cleared again right after addAll, so this load
								// shows no prices; they come from a later lt 1 call, such as the
								// one the spinner's item-selected listener makes.
								if (lt == 0) {
									final List<String> categories = new ArrayList<String>();
									categories.add("SEMUA");
									data.clear();
									for (int i = 0; i < JARR.length(); i++) {
										JSONObject aa = null;
										try {
											aa = JARR.getJSONObject(i);
											String th = aa.getString("nama");
											// Entry 0 is "SEMUA", so matches are offset by one:
											// with operators A and B and tmp "B", sel becomes 2
											// and the spinner reads SEMUA, A, B. If no name is
											// contained in tmp, sel keeps its previous value.
											if (tmp.contains(th)) {
												sel = i + 1;
											}
											categories.add(aa.getString("nama"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									addItemsOnSpinnerNominalnya(categories.toArray(new String[categories.size()]));
								} else if (tmp.equals(sBank.getSelectedItem().toString())) {
									addItemsOnSpinnerNominal();
								}
								prog.setVisibility(View.INVISIBLE);
								recyclerView.setVisibility(View.VISIBLE);
								if (lt == 0) {
									sBank.setSelection(sel);
								}
								// dones must be 1 before the call below, or the guard at the top
								// of setHarga would drop the reload for the new operator.
								dones = 1;
								if (lt != 0 && !tmp.equals(sBank.getSelectedItem().toString()) && etNomortujuan.getText().length() > 3) {
									setHarga(etNomortujuan.getText().toString(),1);
								}
							});
						} catch (JSONException e) {
							runOnUiThread(() -> {
								etNomortujuan.setText("");
								recyclerView.setVisibility(View.INVISIBLE);
								prog.setVisibility(View.INVISIBLE);
								networkPlugin.setDialog(Inet.this, " GAGAL TERHUBUNG DENGAN SERVER...!!!");
								dones = 1;
							});
						}
					}
				}
			};
			thread.start();
		}
	}
	
		public void addListenerButton() {

			bCari = (ImageView)findViewById(R.id.b_cari);
			bCari.setOnClickListener(this::pickContact);

		}
		
		public void addListenerEditText() {
			etNomortujuan.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
					// The watcher is removed while the text is normalized so the setText calls do
					// not re-enter afterTextChanged, and it is added back at the end.
					etNomortujuan.removeTextChangedListener(this);
					// Normalization order: "+62 812-3456" loses its space, then its dash to give
					// "+628123456", then "+62" becomes "0" to give "08123456"; the "62" check then
					// no longer matches.
					if (etNomortujuan.length() >= 4)
					{
						String vvalue = s.toString();
						if (vvalue.contains(" ")) {
							vvalue = vvalue.replace(" ", "");
							etNomortujuan.setText(vvalue);
						}
						if (vvalue.contains("-"))
						{
							vvalue = vvalue.replace("-", "");
							etNomortujuan.setText(vvalue);
						}
						if (vvalue.startsWith("+62"))
						{
							vvalue = vvalue.substring(3);
							vvalue ="0" + vvalue ;
							etNomortujuan.setText(vvalue);
						}
						if (vvalue.startsWith("62"))
						{
							vvalue = vvalue.substring(2);
							vvalue ="0" + vvalue ;
							etNomortujuan.setText(vvalue);
						}
						if (vvalue.contains("(") || vvalue.contains(")")){
							vvalue = vvalue.replace("(", "").replace(")","");
							etNomortujuan.setText(vvalue);
						}
						TabLayout tt = findViewById(R.id.tabnya);
						TabLayout.Tab tab = tt.getTabAt(0);
						tab.select();
						// A lookup is requested only while data is empty; because an lt 0 load
						// leaves it empty, further edits keep asking, and the dones guard drops
						// those made while a load runs.
						if (data.size() <=0) {
							setHarga(vvalue,0);
						}
						etNomortujuan.setSelection(etNomortujuan.length());
					} else {
						// Text shorter than four characters returns to the recent-transaction tab,
						// clears the price list, resets the spinner to "SEMUA" and empties data,
						// so the next long enough number starts a fresh lookup.
						TabLayout tt = findViewById(R.id.tabnya);
						TabLayout.Tab tab = tt.getTabAt(1);
						tab.select();
						recyclerView.setAdapter(null);
						sBank.setAdapter(null);
						addItemsOnSpinnerNominalnya(new String[] {"SEMUA"});
						data.clear();
					}
					etNomortujuan.addTextChangedListener(this);
                }
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }
		    });
		}
		
		public void addItemsOnSpinnerNominal() {
			recyclerView = findViewById(R.id.rv_main);
			// A new adapter over the shared data list is made on each call, and the layout manager
			// is set again.
			adapter = new RecyclerViewAdapter(this, data, etNomortujuan,null,null);
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(new LinearLayoutManager(this));

		}
		
		public void addItemsOnSpinnerlast() {
			recyclerView2 = findViewById(R.id.rv_main2);
			recyclerView2.setLayoutManager(new LinearLayoutManager(this));
			adapter2 = new RecyclerViewAdaptermenulast(this,data2,etNomortujuan);
			recyclerView2.setAdapter(adapter2);
		}
		
		public void pickContact(View v) {
			
		
			// With the permission, the picker opens limited to phone entries; without it on API 23
			// or later it is only requested, and the user must tap again to pick a contact.
			if (ContextCompat.checkSelfPermission(
					getApplicationContext(),
					Manifest.permission.READ_CONTACTS)
					== PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
				intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
				startActivityForResult(intent, PICK_CONTACT_REQUEST);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
				}
			}
		
		@Override
		protected void onActivityResult(int reqCode, int resultCode, Intent data) {
			super.onActivityResult(reqCode, resultCode, data);
			
			if (reqCode == PICK_CONTACT_REQUEST) {
				if (resultCode == RESULT_OK) {
					
					// Hides the old price list before the new number is put in the field.
					recyclerView.setVisibility(View.INVISIBLE);
					
					Uri contactUri = data.getData();
					// Only the NUMBER column is needed
					String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
					
					Cursor cursor = getContentResolver()
							.query(contactUri, projection, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						// Retrieve the phone number from the NUMBER column
						int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						String number = cursor.getString(column);
						// Clearing first lets the watcher see short text and reset data, so a
						// number equal to the current one still triggers a new lookup when set.
						etNomortujuan.setText("");
						etNomortujuan.setText(number);
						etNomortujuan.setSelection(etNomortujuan.length());

					}
					// The cursor is closed whether or not a row was read.
					if (cursor != null) {
						cursor.close();
					}
					
				}
			}
		}

}
