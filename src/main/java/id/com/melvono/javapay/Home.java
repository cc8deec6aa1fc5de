/*
 * Home screen activity for a signed-in user, wiring everything on the main dashboard. On creation
 * it builds the menu grid from rows cached in SQLite earlier the same day, or from the server,
 * loads a promo strip and an auto-advancing banner slider, and hooks up the toolbar, bottom
 * navigation and shortcut views. It also opens the screen named by a notification extra. Each
 * resume refetches balance, commission and points on a worker thread, resets some stored filter
 * values, checks password and PIN, and starts the background service if needed. Network results
 * are applied inside runOnUiThread, which also changes the lists the adapters display. Location is
 * requested at most once per instance, when the balance reply calls for it.
 */
package id.com.melvono.javapay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import database.dbHelper;

import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.Login.UpdatePassword;
import id.com.melvono.javapay.Setting.GantiPin;
import id.com.melvono.javapay.Setting.Setting;
import id.com.melvono.javapay.lain.Official;
import id.com.melvono.javapay.lain.Tiket;
import id.com.melvono.javapay.lain.agen.Listmember;
import id.com.melvono.javapay.poin.ListPoinKoin;
import id.com.melvono.javapay.poin.TukarPoints;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import library.DataMenu;
import library.MyXMPP;
import library.RecyclerViewAdaptermenuhome;
import library.RecyclerViewAdaptermenuslide;
import library.Sharedpref;
import library.format;
import library.plugin;
import library.sessionXMPP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends AppCompatActivity {
	/**
	 * Stored session values; each batch of setters in this class is followed by setCommit.
	 */
	private Sharedpref prefs;
	Toolbar toolbar;
	/**
	 * Created in setHarga once the banner reply parses, and cancelled in onDestroy; it stays null
	 * if that reply never parses.
	 */
	Timer timer;
	/**
	 * Banner image and target lists are filled in step from the same "hrg" entries, so index i in
	 * both refers to one slide.
	 */
	private final List<String> images = new ArrayList<>();
	private final List<String> url = new ArrayList<>();
	/**
	 * One indicator view per banner page; dotscount is set from the pager adapter's count, so the
	 * two always agree.
	 */
	private ImageView[] dots;
	private int dotscount;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long backPressedTime = 0;
	/**
	 * Set true in onStart and false on a forced logout in onCreate.
	 */
	static boolean active = false;
	LinearLayout sliderDotspanel;
	private plugin plugin;
	private format formatter;
	private dbHelper databaseHelper;
	private SQLiteDatabase database;
	Cursor cursor;
	FloatingActionButton btnflot;

	private MyXMPP xmpp;
	RecyclerViewAdaptermenuhome adapter;
	RecyclerViewAdaptermenuslide adapter2;
	/**
	 * Set in onCreate; ceksaldo shows the server's message on it when the account is not active.
	 */
	public static Activity currentActivity;
	public static final int NOTIFICATION_ID = 888;
	private static long cachedId;

	/**
	 * The menu grid adapter and the horizontal promo adapter hold these lists; they are cleared
	 * and refilled only inside runOnUiThread blocks.
	 */
	List<DataMenu> data = new ArrayList<>();
	List<DataMenu> data2 = new ArrayList<>();
	/**
	 * Set to 1 when the server reports a newer version than the installed one.
	 */
	private int updateRequired = 0;
	private static final int RC_APP_UPDATE = 100;
	private AppUpdateManager mAppUpdateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A "kill" extra of 1 drops the XMPP connection, finishes every activity in the task and
		// opens the login screen. With no extras, requireNonNull throws and the empty catch lets
		// normal startup go on.
		try {
			Bundle toggleForceLogin = getIntent().getExtras();
			Objects.requireNonNull(toggleForceLogin);
			int activity = toggleForceLogin.getInt("kill");

			if (activity == 1) {
				(sessionXMPP.getConnection()).disconnect();
				active = false;
				ActivityCompat.finishAffinity(this);
				startActivity(new Intent(this, Loginr.class));
			}
		} catch (Exception e) {
		}

		// init
		plugin = new plugin();
		// Content is laid out behind the status bar, which is made transparent on Lollipop and
		// later, so the toolbar floats over the scroll area until discrol colours it.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		setContentView(R.layout.activity_grid);

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		// The scroll content draws under the toolbar, so it is raised to stay on top and receive
		// clicks.
		toolbar.bringToFront();
		toolbar.invalidate();
		ImageView iv_icon = findViewById(R.id.iv_icon);
		iv_icon.setOnClickListener(v -> startActivity(new Intent(this,Chat.class)));
		setSupportActionBar(toolbar);
		format.setJmlpsn(0);

		xmpp = new MyXMPP();
		xmpp.isLogin();

		currentActivity = Home.this;

		formatter = new format();
		databaseHelper = new dbHelper(this);
		prefs = new Sharedpref(this);
		prefs.setActive_time(formatter.getNown());
		prefs.setHome(false);
		prefs.setnodialog(0);
		prefs.setCommit();
		toolbar.setTitle("");
		addListenerButton();

		// These linear managers are replaced by the grid and horizontal managers that
		// addItemsOnSpinnerNominal and addItemsOnSpinnerNominal2 set.
		RecyclerView rv = findViewById(R.id.rv_main);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(Home.this);
		rv.setLayoutManager(mLayoutManager);

		RecyclerView rv2 = findViewById(R.id.rv_mainbawah);
		RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(Home.this);
		rv2.setLayoutManager(mLayoutManager2);

		cekupd();

		// Adapters are attached over the still-empty lists first, so the views have adapters
		// before the async loads in cekmenu and setHarga replace them.
		addItemsOnSpinnerNominal();
		addItemsOnSpinnerNominal2();
		cekmenu();

		setHarga();
		listtensaldo();
		// sheetBehavior must be set before showBottomSheetDialog runs, since it reads its state;
		// the location paths that call it only start from onResume or later.
		bottom_sheet = findViewById(R.id.bottom_sheet);
		sheetBehavior = BottomSheetBehavior.from(bottom_sheet);

		BottomNavigationView btm_nav = findViewById(R.id.btm_nav);
		// The Home tab blanks the balance, commission and name, then refetches them. Other tabs
		// open their screens. Every branch returns true, so the tapped item is shown as selected;
		// onResume checks Home again after returning.
		btm_nav.setOnNavigationItemSelectedListener(item -> {
			switch (item.getItemId()) {
				case R.id.nav_home:
					TextView saldo = findViewById(R.id.txtsaldojp);
					saldo.setText("Rp 0");
					TextView txtkomisi = findViewById(R.id.txtkomisi);
					txtkomisi.setText("Rp 0");
					TextView jdl2 = findViewById(R.id.jdl2);
					jdl2.setText("");
					ceksaldo();
					return true;
				case R.id.nav_histori:
					startActivity(new Intent(Home.this,History.class));
					return true;
				case R.id.nav_poin:
					startActivity(new Intent(Home.this, TukarPoints.class));
					return true;
				case R.id.nav_profile:
					startActivity(new Intent(Home.this,Profil.class));
					return true;
			}
			return true;
		});

		FloatingActionButton btnflot=findViewById(R.id.fab);
		btnflot.setOnClickListener(v -> startActivity(new Intent(this, Official.class)));
		discrol();
		subscribetopik();

		// Routes a notification tap by the "notifikasi_android" value. "2" opens Chat with jns
		// "2", "5" opens Chat with "1", "3" opens the points list, "4" opens Tiket, "6" opens
		// Official, and any other value opens History. Only that one key matches, so at most one
		// screen starts.
		if (getIntent().getExtras() != null) {
			for (String key : getIntent().getExtras().keySet()) {
				if (key.equals("notifikasi_android")) {
					String jns =  getIntent().getStringExtra("notifikasi_android");
					Intent i = null;
					if (jns.equals("2")) {
						i = new Intent(this,Chat.class);
						i.putExtra("jns","2");
					} else
					if (jns.equals("5")) {
						i = new Intent(this, Chat.class);
						i.putExtra("jns", "1");
					} else if (jns.equals("3")) {
						i = new Intent(this, ListPoinKoin.class);
						i.putExtra("jns", "2");
					} else if (jns.equals("4")) {
						i = new Intent(this,Tiket.class);
						i.putExtra("jns", "2");
					} else if (jns.equals("6")) {
						i = new Intent(this,Official.class);
						i.putExtra("jns", "2");
					} else {
						i = new Intent(this,History.class);
						i.putExtra("jns", "2");
					}
					startActivity(i);
				}
			}
		}
	}

	View bottom_sheet,view,view2;
	BottomSheetBehavior sheetBehavior;
	BottomSheetDialog sheetDialog;
	/**
	 * GRANTED, value 0, is used as the request code for the location permission, and
	 * onRequestPermissionsResult matches on it.
	 */
	private int GRANTED = 0;
	private int DENIED = 1;
	private int BLOCKED_OR_NEVER_ASKED = 2;
	/**
	 * Set to 1 after the first location check that ceksaldo starts, so later balance refreshes
	 * don't ask again.
	 */
	private int locationChecked = 0;


	/**
	 * Shows a non-cancelable sheet whose only button leaves the app. Page 1 opens this app's
	 * system details screen for granting permission, and any other page opens the location
	 * settings. Both then finish Home. The persistent sheet is collapsed first if it is expanded.
	 */
	private void showBottomSheetDialog(String pesan, String judulb,int page) {
		view = getLayoutInflater().inflate(R.layout.bottom_sheetgps, null);

		TextView tx = view.findViewById(R.id.kode_reseller);
		tx.setText(pesan);

		if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

		Button btnbe = view.findViewById(R.id.bt_subscribe);
		btnbe.setText(judulb);

		view.findViewById(R.id.bt_subscribe).setOnClickListener(v -> {
			if (page == 1) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
			} else {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
			finish();
		});

		sheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
		sheetDialog.setContentView(view);
		sheetDialog.setCancelable(false);
		sheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		sheetDialog.show();
		// Clears the reference once the dialog closes, so a stale dialog is not kept.
		sheetDialog.setOnDismissListener(dialog -> sheetDialog = null);
	}

	/**
	 * Asks Play Core for update info asynchronously; the prompt the user actually sees comes from
	 * showUpdateDialog, driven by setHarga's server version.
	 */
	private void cekupd() {
		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
				appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
			}
		});
	}

	/**
	 * Only the update request code is handled here; any result other than RESULT_OK shows a toast,
	 * and every code is still passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		if (requestCode == RC_APP_UPDATE) {
			if (resultCode != RESULT_OK) {
				Toast.makeText(Home.this, "Cancel", Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the answer to the location request sent with code GRANTED from requestLocation or
	 * ceksaldo. A grant moves on to the GPS check. A denial or an empty result blanks the stored
	 * coordinates and points the user to the app settings.
	 */
	@Override
	public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

		if (permsRequestCode == GRANTED) {
			boolean gpsAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (gpsAccepted) {
				ceklokasi();
			} else {
				prefs.setLatitude("");
				prefs.setLongtitude("");
				prefs.setCommit();
				showBottomSheetDialog("Mohon Ijinkan JAVAPAY mengakses lokasi perangkat ini", "Ijinkan", 1);
			}
		}
	}

	/**
	 * If neither fine nor coarse location is granted, fine location is requested and the stored
	 * coordinates are blanked until the answer arrives through onRequestPermissionsResult.
	 * Otherwise the last known fix is read and saved as strings.
	 */
	@SuppressLint("MissingPermission")
	private void requestLocation() {
		FusedLocationProviderClient fusedLocationClient;
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Home.super.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GRANTED);
			} else {
				ActivityCompat.requestPermissions(Home.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GRANTED);
			}
			prefs.setLatitude("");
			prefs.setLongtitude("");
			prefs.setCommit();
			return;
		}

		fusedLocationClient.getLastLocation()
				.addOnSuccessListener(this, location -> {
					// Got last known location. In some rare situations this can be null.
					try {
						String Latitude = String.valueOf(location.getLatitude());
						String Longtitude = String.valueOf(location.getLongitude());
						prefs.setLatitude(Latitude);
						prefs.setLongtitude(Longtitude);
						prefs.setCommit();
					} catch (Exception ex) {
						prefs.setLatitude("");
						prefs.setLongtitude("");
						prefs.setCommit();
					}
				});
	}

	/**
	 * Requires the GPS provider to be enabled; an exception from the check counts as disabled and
	 * shows the sheet that opens the location settings.
	 */
	private void ceklokasi() {
		final LocationManager manager = (LocationManager) Home.this.getSystemService(Context.LOCATION_SERVICE);

		boolean gps_enabled = false;
		try {
			gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ignored) {

		}

		if (gps_enabled) {
			requestLocation();
		} else {
			showBottomSheetDialog("Mohon untuk mengaktifkan lokasi pada perangkat kamu ", "Aktifkan Sekarang", 2);
		}
	}

	/**
	 * COUNT(*) always yields exactly one row, so moveToFirst is safe. Rows dated today mean the
	 * cache is reused. Otherwise every row with a positive _id is deleted and the menu is fetched
	 * again.
	 */
	private void cekmenu() {
		database = databaseHelper.getWritableDatabase();
		cursor = database.rawQuery("SELECT  COUNT(*)+0  as C FROM tb_menu WHERE date(tgl_entri)=date('now')", null);
		cursor.moveToFirst();
		int jumlah = cursor.getInt(0);
		cursor.close();
		if (jumlah > 0) {
			databaseHelper.close();
			get_menu_sudahada();
		} else {
			database.delete("tb_menu", "_id>0", null);
			databaseHelper.close();
			get_menu();
		}
	}

	/**
	 * The worker thread only posts the whole read to the UI thread, so the query itself runs on
	 * the main thread.
	 */
	private void get_menu_sudahada() {
		Thread thr = new Thread() {
			@Override
			public void run() {
				runOnUiThread(() -> {
					data.clear();
					database = databaseHelper.getWritableDatabase();
					cursor = database.rawQuery("SELECT * FROM tb_menu WHERE date(tgl_entri)=date('now') ", null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						DataMenu data = new DataMenu();
						// Columns are read by position 2 to 7, so tb_menu's column order must
						// match these fields.
						data.uri = cursor.getString(2);
						data.deskripsi = cursor.getString(3);

						data.kode_bayar = cursor.getString(4);
						data.sa = cursor.getString(5);
						data.jenis = cursor.getString(6);
						data.keterangan = cursor.getString(7);

						// The local variable named data shadows the field, so Home.this.data is
						// needed to reach the list.
						Home.this.data.add(data);
						cursor.moveToNext();
					}
					cursor.close();
					addItemsOnSpinnerNominal();
				});
			}
		};
		thr.start();
	}

	private void get_menu() {
		Thread thr = new Thread() {
			@Override
			public void run() {
				// The request runs on the worker thread; only the parsing and view updates are
				// posted to the UI thread.
				String menu = plugin.getURL(prefs.getBaseUrl() + "x_menu?kode=" + prefs.getKode());
				runOnUiThread(() -> {
					try {
						// The reply must be an object whose "menu" key holds an array. getString
						// returns the array's text, which is then parsed again as a JSONArray.
						JSONObject json = new JSONObject(menu);
						String ds = json.getString("menu");
						JSONArray arr = new JSONArray(ds);
						data.clear();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							DataMenu data = new DataMenu();

							data.uri = obj.getString("uri");
							data.deskripsi = obj.getString("nama");

							// kode_bayar is filled from the same "uri" key as uri; the cached row
							// repeats this.
							data.kode_bayar = obj.getString("uri");
							data.sa = obj.getString("sa");
							data.jenis = obj.getString("jns");
							data.keterangan = obj.getString("keterangan");

							Home.this.data.add(data);

							// Each row is stamped with the current time, so cekmenu treats the
							// cache as fresh for the rest of the day. Rows inserted before a parse
							// error stay cached, and a later launch that day shows only those.
							database = databaseHelper.getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("tgl_entri", formatter.getToday("yyyy-MM-dd HH:mm:ss"));

							values.put("uri", obj.getString("uri"));
							values.put("deskripsi", obj.getString("nama"));
							values.put("kode_bayar", obj.getString("uri"));
							values.put("sa", obj.getString("sa"));
							values.put("jenis", obj.getString("jns"));
							values.put("keterangan", obj.getString("keterangan"));
							database.insert("tb_menu", null, values);
							databaseHelper.close();
						}
						addItemsOnSpinnerNominal();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(Home.this, "Gagal memuat data menu", Toast.LENGTH_SHORT).show();
					}
				});
			}
		};
		thr.start();
	}

	private void subscribetopik() {
		// Subscribes the device to the "infojava" messaging topic; the success listener only
		// prints a line.
		FirebaseMessaging.getInstance().subscribeToTopic("infojava")
				.addOnSuccessListener(aVoid -> System.out.println("test"));
	}

	/**
	 * Past 60 pixels of vertical scroll the toolbar gets a solid colour, and at 60 or less it
	 * turns transparent again. For example, scrollY 61 colours it and 60 clears it.
	 */
	private void discrol() {
		final ScrollView scrollView = findViewById(R.id.scrl);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
			int scrollY = scrollView.getScrollY(); // For ScrollView
			if (scrollY > 60) {
				runOnUiThread(() -> toolbar.setBackgroundColor(Color.parseColor("#FA6D4F")));
			} else {
				runOnUiThread(() -> toolbar.setBackgroundColor(Color.TRANSPARENT));
			}
		});
	}

	/**
	 * Shows the update prompt on the UI thread, then polls the plugin's dialog value from a worker
	 * thread. The value is first reset to "-" so an earlier answer is not read. With act 1 there
	 * is no second button, and after opening the store Home finishes. "1" opens the Play Store
	 * page, "2" or "c" ends polling, and any other value keeps the loop going.
	 */
	private void showUpdateDialog(final int act) {
		Thread welcomeTh = new Thread() {
			@Override
			public void run() {
				plugin.setValueDialog("-");
				if (act == 1) {
					runOnUiThread(() -> plugin.setYesNoDialog(Home.this, "Versi baru sudah tersedia di playstore, silahkan update aplikasi anda", "UPDATE", "", false));
				} else {
					runOnUiThread(() -> plugin.setYesNoDialog(Home.this, "Versi baru sudah tersedia di playstore, silahkan update aplikasi anda", "UPDATE", "NANTI", false));
				}
				while (true) {
					plugin.setDelay(1);
					String kpn = plugin.getValueDialog();
					switch (kpn) {
						case "1":
							String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_CLEAR_TOP |
									Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(i);
							if (act == 1) {
								finish();
							}
							return;
						case "2":
						case "c":
							return;
					}
				}
			}
		};
		welcomeTh.start();
	}

	/**
	 * Returns versionName without dots for whole-number comparison; for example "2.1.5" becomes
	 * "215", which parses to 215 against a server "2.2.0" read as 220.
	 */
	private String cekversi() throws PackageManager.NameNotFoundException {
		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		String versi = pInfo.versionName;
		return versi.replace(".", "");
	}

	/**
	 * Each return to Home refreshes the balance, blanks the stored date range, description and
	 * price values, and resets the status filter to "Semua Status". It then runs the password and
	 * PIN checks. Service start and tab reselection failures are ignored.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ceksaldo();
		prefs.setTgl_awal("");
		prefs.setTgl_akhir("");
		prefs.setKeterangan("");
		prefs.setCheckHarga("");
		prefs.setStatusOtomax("Semua Status");
		prefs.setCommit();
		cekpass();
		try {
			if (!isMyServiceRunning()) {
				Intent i = new Intent(this, Services.class);
				startService(i);
			}
			BottomNavigationView btm_nav = findViewById(R.id.btm_nav);
			btm_nav.getMenu().findItem(R.id.nav_home).setChecked(true);
		} catch (Exception ignored) {

		}
	}

	/**
	 * Two checks run on the UI thread, and both can fire. A stored password containing "JM8" gets
	 * a non-cancelable dialog leading to UpdatePassword. A PIN equal to the stored OTP opens
	 * GantiPin directly. Both pass id "0".
	 */
	private void cekpass() {
		Thread thr = new Thread() {
			@Override
			public void run() {
				runOnUiThread(
						() -> {
							if (prefs.getPassword().contains("JM8")) {
								plugin.setValueDialog("-");
								runOnUiThread(() -> {
									androidx.appcompat.app.AlertDialog.Builder al = new MaterialAlertDialogBuilder(Home.this, R.style.AlertDialogTheme);
									al.setIcon(R.drawable.logo);
									al.setCancelable(false);
									al.setTitle("Javapay");
									al.setMessage("Password masih standart, anda akan di arahkan ke ganti password");
									al.setPositiveButton("OK", (dialog, which) -> {
										Intent i = new Intent(Home.this, UpdatePassword.class);
										i.putExtra("id", "0");
										startActivity(i);
									});
									al.show();
								});
							}
							if (prefs.getPin().equals(prefs.getOTP())) {
								Intent i = new Intent(Home.this, GantiPin.class);
								i.putExtra("id", "0");
								startActivity(i);
							}

						}
				);
			}
		};
		thr.start();
	}

	/**
	 * Returns true if any running service entry carries the Services class name.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (Services.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Four views open the member list and three open Tiket, so any of the balance or bonus areas
	 * acts as a shortcut.
	 */
	private void listtensaldo() {
		ImageView gift = findViewById(R.id.gift);
		gift.setOnClickListener((v) -> startActivity(new Intent(Home.this, Listmember.class)));
		TextView catatbonus = findViewById(R.id.catatbonus);
		catatbonus.setOnClickListener((v) -> startActivity(new Intent(Home.this, Listmember.class)));
		TextView txtkomisi = findViewById(R.id.txtkomisi);
		txtkomisi.setOnClickListener((v) -> startActivity(new Intent(Home.this, Listmember.class)));
		ImageView lanjut = findViewById(R.id.lanjut);
		lanjut.setOnClickListener((v) -> startActivity(new Intent(Home.this, Listmember.class)));

		ImageView topup = findViewById(R.id.topup);
		topup.setOnClickListener((v) -> startActivity(new Intent(Home.this, Tiket.class)));
		TextView saldo = findViewById(R.id.txtsaldojp);
		saldo.setOnClickListener((v) -> startActivity(new Intent(Home.this, Tiket.class)));
		TextView catatsaldo = findViewById(R.id.catatsaldo);
		catatsaldo.setOnClickListener((v) -> startActivity(new Intent(Home.this, Tiket.class)));
	}

	/**
	 * A new adapter is built over data each time, so this is called again after each menu load;
	 * the grid uses 4 columns.
	 */
	public void addItemsOnSpinnerNominal() {
		RecyclerView recyclerView = findViewById(R.id.rv_main);
		adapter = new RecyclerViewAdaptermenuhome(this, data);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
	}

	public void addItemsOnSpinnerNominal2() {
		RecyclerView recyclerView = findViewById(R.id.rv_mainbawah);
		adapter2 = new RecyclerViewAdaptermenuslide(this, data2);
		recyclerView.setAdapter(adapter2);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

	}

	/**
	 * The query carries the code, the IMEI without dashes, the token, the package, the dotless
	 * version and the stored coordinates, which may be empty. Any failure in building, fetching or
	 * parsing the reply is swallowed, and the views keep their old values.
	 */
	private void ceksaldo() {
		Thread welcomeTh = new Thread() {
			@Override
			public void run() {
				try {
					String rawURL = prefs.getBaseUrl() + "get_saldo?kode=" + prefs.getKode() + "&imei=" + plugin.getImei(Home.this).replace("-", "") + "&token=" + prefs.getToken() + "&pkg=" + getPackageName().trim() + "&version=" + cekversi() + "&lat=" + prefs.getLatitude() + "&lag=" + prefs.getLongtitude();
					String _balas = plugin.getURL(rawURL);
					final JSONObject json = new JSONObject(_balas);

					runOnUiThread(() -> {
						TextView saldo = findViewById(R.id.txtsaldojp);
						saldo.setText("Rp. 0");
						TextView jdl2 = findViewById(R.id.jdl2);
						jdl2.setText("");
						Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animated);
						jdl2.startAnimation(myAnim);
						try {
							String aktif = json.getString("aktif");
							// Only an "aktif" value of "1" stores the profile fields and shows
							// amounts; any other value shows the reply's "pesan" text instead.
							if (aktif.equals("1")) {
								prefs.setjpin(json.getString("pin"));
								// A literal "null" string for prefix leaves the stored prefix
								// unchanged.
								if (!json.getString("prefix").equals("null"))
									prefs.setPrefix(json.getString("prefix"));
								prefs.setOVO(json.getString("ovo").toUpperCase());
								prefs.setlink(json.getString("link").toUpperCase());
								prefs.setalfa(json.getString("alfa").toUpperCase());
								prefs.setindo(json.getString("indo").toUpperCase());
								prefs.setqris(json.getString("qris").toUpperCase());
								prefs.setNama(json.getString("nama").toUpperCase());
								prefs.setCommit();
								saldo.setText("Rp " + json.getString("saldo"));
								jdl2.setText(json.getString("nama").toUpperCase());
								TextView txtkomisi = findViewById(R.id.txtkomisi);
								txtkomisi.setText("Rp " + json.getString("komisi"));
								TextView poinku = findViewById(R.id.catatsaldo);
								poinku.setText("MyPoints " + "0");
								// Raw amounts are shown first and then replaced by formatted ones.
								// If a later parse fails, for example a non-integer "saldo" or
								// "jml_notif", the rest of this block is skipped.
								try {
									String ms = json.getString("saldo");
									String mk = json.getString("komisi");
									String mp = json.getString("poin");

									saldo.setText("Rp " + formatter.getMoneyformat(ms));
									txtkomisi.setText("Rp " + formatter.getMoneyformat(mk));
									poinku.setText("MyPoints " + formatter.getMoneyformat(mp));


									BottomNavigationView btm_nav = findViewById(R.id.btm_nav);

									Integer pq = Integer.parseInt(json.getString("jml_notif"));
									Integer sl = Integer.parseInt(json.getString("sdh_plh"));

									// The location check starts only when the balance is above
									// zero, "wajiblokasi" is the string "null", and no check has
									// run yet; with permission it goes straight to ceklokasi,
									// otherwise it asks for it.
									if ((Integer.parseInt(ms) > 0) && json.getString("wajiblokasi").equals("null") && locationChecked == 0) {
										if (ContextCompat.checkSelfPermission(getApplicationContext(),
												Manifest.permission.ACCESS_FINE_LOCATION)
												== PackageManager.PERMISSION_GRANTED) {
											ceklokasi();
										} else {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
												Home.super.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GRANTED);
											} else {
												ActivityCompat.requestPermissions(Home.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GRANTED);
											}
										}
										locationChecked = 1;
									}

									// The badge shows unseen items; for example "jml_notif" 7 and
									// "sdh_plh" 4 give 3. A difference of zero or less leaves any
									// existing badge as it was.
									if (pq - sl > 0) {
										BadgeDrawable badge = btm_nav.getOrCreateBadge(R.id.nav_store);
										badge.setNumber(pq - sl);
									}
								} catch (Exception ignored) {

								}
							} else {
								plugin.setDialog(Home.currentActivity, json.getString("pesan"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					});
				} catch (Exception ex) {
				}
			}
		};
		welcomeTh.start();
	}


	/**
	 * Fetches the hotsale reply on a worker thread, then on the UI thread fills the promo strip
	 * from "menu", the banner slider from "hrg", the page dots and the auto-advance timer, and
	 * finally compares versions. A JSON error before the version step shows a toast and skips
	 * everything after it.
	 */
	private void setHarga() {
		Thread thr = new Thread() {
			@Override
			public void run() {
				String url = plugin.getURL(prefs.getBaseUrl() + "hotsale?kode=" + prefs.getKode() + "&imei=" + plugin.getImei(Home.this).replace("-", ""));
				runOnUiThread(() -> {
					try {
						ViewPager viewPager = findViewById(R.id.viewPager);
						JSONObject json = new JSONObject(url);

						String ds = json.getString("menu");
						JSONArray arr = new JSONArray(ds);
						data2.clear();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							DataMenu data = new DataMenu();

							// Promo items keep only the image URL and the "onclick" value.
							data.uri = obj.getString("img_url");
							data.sa = obj.getString("onclick");

							Home.this.data2.add(data);
						}
						addItemsOnSpinnerNominal2();

						String ds2 = json.getString("hrg");
						JSONArray arr2 = new JSONArray(ds2);
						for (int i = 0; i < arr2.length(); i++) {
							JSONObject obj2 = arr2.getJSONObject(i);
							images.add(obj2.getString("img_url"));
							Home.this.url.add(obj2.getString("url"));
						}

						ViewPagerAdapter adp = new ViewPagerAdapter(Home.this, images, Home.this.url);
						viewPager.setAdapter(adp);

						sliderDotspanel = findViewById(R.id.SliderDots);

						// Looks up the same view as viewPager; the timer task posts its page
						// changes through this reference.
						ViewPager viewPager1 = findViewById(R.id.viewPager);
						dotscount = adp.getCount();
						dots = new ImageView[dotscount];

						for (int i = 0; i < dotscount; i++) {

							dots[i] = new ImageView(Home.this);
							dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.non_active_dot));

							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

							params.setMargins(8, 0, 8, 0);

							sliderDotspanel.addView(dots[i], params);

						}

						// an empty slider list has no first dot
						if (dotscount > 0) {
							dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
						}

						viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageSelected(int position) {
								for (int i = 0; i < dotscount; i++) {
									dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.non_active_dot));
								}
								dots[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
							}

							@Override
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

							}

							@Override
							public void onPageScrollStateChanged(int state) {

							}
						});

						// advance the slider to the next page every 6 seconds, wrapping around
						TimerTask timerTaskss = new TimerTask() {
							@Override
							public void run() {
								viewPager1.post(() -> {
									if (adp.getCount() > 0) {
										viewPager1.setCurrentItem((viewPager1.getCurrentItem() + 1) % adp.getCount());
									}
								});
							}
						};
						timer = new Timer();
						// TimerTask runs on the Timer's own thread, so the page change is posted
						// to the pager. The first advance comes 6000 ms after loading, then every
						// 6000 ms.
						timer.schedule(timerTaskss, 6000, 6000);

						runOnUiThread(() -> {
							try {
								// The server's "version" and "act" lose dots and commas before
								// parsing. For example "2.2.0" becomes 220 and is compared with
								// the installed dotless version, and "act" decides whether the
								// prompt forces an update.
								int ver = Integer.parseInt(json.getString("version").replace(".", "").replace(",", ""));
								int act = Integer.parseInt(json.getString("act").replace(".", "").replace(",", ""));

								if (Integer.parseInt(cekversi()) < ver) {
									updateRequired = 1;
									showUpdateDialog(act);
								}
							} catch (JSONException | PackageManager.NameNotFoundException ex) {
								ex.printStackTrace();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(Home.this, "Gagal memuat data menu", Toast.LENGTH_SHORT).show();
					}
				});
			}
		};
		thr.start();
	}

	public void addListenerButton() {
		TextView title = findViewById(R.id.konfitmasi_title);
		title.setOnClickListener((v) -> startActivity(new Intent(Home.this, Promo.class)));
	}

	/**
	 * Inflates the login menu resource, which supplies the settings and exit actions handled
	 * below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	/**
	 * LOGOUT clears the received XMPP values, logs out, blanks the stored login and profile
	 * values, records the timeout and returns to Splash. MINIMIZE stamps the active time and just
	 * finishes. Both buttons share one listener that switches on which.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_setting) {
			startActivity(new Intent(Home.this, Setting.class));
		} else if (id == R.id.action_keluar) {
			DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						MyXMPP.setReceivedFrom("-");
						MyXMPP.setReceivedMsg("-");
						xmpp.logout();
						prefs.setKeeplogin(false);
						prefs.setTipe("");
						prefs.setImei("");
						prefs.setPrefix("");
						prefs.setOperator("");
						prefs.setKode("");
						prefs.setIdagen("");
						prefs.setUsername("");
						prefs.setPassword("");
						prefs.setPin("");
						prefs.setNama("");
						prefs.setTimeouts(formatter.getNown());
						prefs.setCommit();
						Intent i = new Intent(Home.this, Splash.class);
						startActivity(i);
						finish();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						prefs.setActive_time(formatter.getNown());
						prefs.setCommit();
						finish();
						break;
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Anda ingin Logout?").setPositiveButton("LOGOUT", dialogClickListener)
					.setNegativeButton("MINIMIZE", dialogClickListener).show();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A second press within 2000 ms exits. For example, a press at 10000 followed by one at 11500
	 * exits, while one at 12500 shows the toast again. setDuration(0) is Toast.LENGTH_SHORT.
	 */
	@Override
	public void onBackPressed() {
		if (backPressedTime + 2000 >= System.currentTimeMillis()) {
			super.onBackPressed();
		} else {
			backPressedTime = System.currentTimeMillis();
			Toast toast = Toast.makeText(Home.this, " Tekan lagi untuk keluar ",
					Toast.LENGTH_LONG);
			toast.setDuration(0);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	/**
	 * Cancelling the timer stops the slider task from posting page changes after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

}
