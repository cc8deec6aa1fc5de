/*
 * Splash screen that stores the server base addresses, then either shows an offline screen or
 * starts the launch chain. The chain runs in order: the Firebase token request, the in-app update
 * check, setharga, setMain and a background login check. The login check ends by opening Home,
 * Validasi or Loginr. The Sharedpref instance, the imei and tipe read in onCreate, and the
 * xmppnull flag are shared along this chain. Every step after the token request runs from a
 * callback or a background thread, so onCreate returns before any routing is decided.
 */
package id.com.melvono.javapay;

import static com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE;
import static com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import data.server;

import database.dbHelper;
import database.tbSetting;

import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.Login.Validasi;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;
import library.sessionXMPP;

import org.jxmpp.stringprep.XmppStringprepException;

/**
 * The launcher activity; it finishes itself once it has routed to the next screen.
 */
public class Splash extends AppCompatActivity {

	private plugin plugin;
	private Sharedpref prefs;
	private format formatter;
	/**
	 * Set from the stored database version with its dots removed, so "1.2.3" becomes 123.
	 */
	private int old_v;
	private InstallStateUpdatedListener installStateUpdatedListener;

	private AppUpdateManager appUpdateManager;
	/**
	 * Tags the update flow so onActivityResult can pick out its result from any other.
	 */
	private static final int IMMEDIATE_APP_UPDATE_REQ_CODE = 123;


	private String tipe,imei;
	String getUrl;
	private boolean keepLogin;
	private MyXMPP xmpp;


	/**
	 * True when setMain had to open the XMPP session itself on this run. The login check then
	 * treats the connection as not yet usable and goes through the reconnect path.
	 */
	private boolean xmppnull=false;
	private TextView txt;
	private int lp;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		plugin = new plugin();
		prefs = new Sharedpref(Splash.this);

		// These are written and committed on every launch, before the network check, so they are
		// stored even when the offline screen is shown.
		prefs.setBaseUrl("https://reports.example/android/");
		prefs.setBaseJPM("https://reports.example/jpm/");
		prefs.setBaseTRAIN("https://reports.example/train");
		prefs.setCommit();

		// Offline path: only the error layout is shown, and its button just closes the splash. No
		// update check or login check happens.
		if (plugin.isNetworkAvailable(Splash.this)) {
			setContentView(R.layout.activity_splash);
			txt=(TextView)findViewById(R.id.versi);

			tipe = plugin.getPhonemodel();
			imei = plugin.getImei(Splash.this);

			try {
				// A NameNotFoundException is caught below, leaving the version text as the layout
				// set it.
				txt.setText(cekversi());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Everything that follows starts from the token listener, not from onCreate.
			getFirebaseMessagingToken();

		} else {
			setContentView(R.layout.konesigagal);
			addListenerButton();
		}

	}

	/**
	 * Needs appUpdateManager, which only the token listener creates. Each outcome leads either to
	 * the update flow or to setharga, so the app only moves on once the update question is
	 * settled.
	 */
	private void checkUpdate() {
		Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		appUpdateInfoTask.addOnFailureListener(e -> {
			setharga();
		});
		appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
			// An update is started only if the store reports one and it may run as an immediate,
			// blocking update.
			if (appUpdateInfo.updateAvailability() == UPDATE_AVAILABLE &&
					appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)) {
				startUpdateFlow(appUpdateInfo);
			}else if(appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ){
				/*If an in-app update is already running, resume the update.*/
				startUpdateFlow(appUpdateInfo);
			} else {
				/* no update available */
				setharga();
			}
		});
	}



	/**
	 * Launches the store's full-screen update. Its result comes back through onActivityResult with
	 * IMMEDIATE_APP_UPDATE_REQ_CODE.
	 */
	private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
		try {
			appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
					IMMEDIATE,
					this,
					IMMEDIATE_APP_UPDATE_REQ_CODE);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			// If the update screen cannot be opened, startup carries on as though no update
			// existed.
			setharga();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IMMEDIATE_APP_UPDATE_REQ_CODE) {
			// 0 is RESULT_CANCELED. Checking again re-opens the update while one is still
			// available, so the user cannot skip it; once none is available, checkUpdate moves on
			// to setharga.
			if (resultCode == 0) {
				Toast.makeText(getApplicationContext(), "Update canceled", Toast.LENGTH_LONG).show();
				checkUpdate();
			} else if (resultCode == RESULT_OK) {
				Toast.makeText(getApplicationContext(), "Updated", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "Update Failed! ", Toast.LENGTH_LONG).show();
				checkUpdate();
			}
		}
	}

	/**
	 * Saves the installed versionName in preferences as well as returning it for display.
	 */
	private String cekversi() throws PackageManager.NameNotFoundException {
		String nama = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		prefs.setVersi(nama);
		prefs.setCommit();
		return  nama;
	}

	public void getFirebaseMessagingToken() {
		try {
			// The completion listener creates the update manager and starts checkUpdate, whether
			// the token came or not. The manager is created only in this listener.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {

				// Without a token the device id stands in: sessionXMPP needs 27 letters or digits.
				prefs.setToken(task.isSuccessful() ? task.getResult() : imei);
				prefs.setCommit();

				appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
				checkUpdate();


			});
		} catch (Exception e) {

			// This path stores a fixed token but creates no update manager and does not call
			// checkUpdate, so the launch chain does not continue from here.
			prefs.setToken("1234567890");
			prefs.setCommit();
		}
	}


	/**
	 * Runs setMain off the main thread. Any exception it throws is only printed, and the splash
	 * stays open.
	 */
	private void setharga(){
		Thread t = new Thread() {

			@Override
			public void run() {
				try {

					setMain();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};t.start();
	}

	private void addListenerButton() {
		TextView btnAdd = (TextView) findViewById(R.id.btnlanjutkan);
		btnAdd.setOnClickListener(view -> finish());
	}

	/**
	 * Called only from setharga's thread. Without a network it does nothing at all.
	 */
	private void setMain() throws Exception {
		if (plugin.isNetworkAvailable(Splash.this)) {

				xmppnull = false;
				// A session is created only when none exists yet, using the stored token, device
				// id, model and operator.
				if (sessionXMPP.getConnection() == null) {
					new sessionXMPP(prefs.getToken(), plugin.getImei(Splash.this), plugin.getPhonemodel(), plugin.getOperator(Splash.this));

					xmppnull = true;
				}

				formatter = new format();
				// Preferences are re-read twice in this method; later steps use the newest
				// instance.
				prefs = new Sharedpref(Splash.this);

				setAwal();
				formatter = new format();
				prefs = new Sharedpref(Splash.this);
				prefs.setMsg("-");
				prefs.setCenter(server.getYmCenter());
				prefs.setTemp("-");
				// Parses to 100.
				prefs.setnodialog(Integer.parseInt("100"));
				prefs.setCommit();
				xmpp = new MyXMPP();


                // With a stored code, that code names the local database, and its settings table
                // supplies the version. Without one, the JP timeout defaults to 10.
                if (!prefs.getKode().equals("")) {
                    dbHelper.setDb_name(prefs.getKode());
                    tbSetting db_ = new tbSetting(Splash.this);
                    db_.open();
                    db_.selectSetting();
                    old_v = Integer.parseInt(db_.getVersion().replace(".", ""));
                    db_.close();
                } else {
                    prefs.setTimeoutJP(10);
                    prefs.setCommit();
                }

                keepLogin = prefs.getKeeplogin();
                // A stored timeout of zero or more is kept. A negative one is replaced by
                // formatter.getNown().
                int active = prefs.getTimeouts() >= 0 ? prefs.getTimeouts() : formatter.getNown();
                prefs.setActive_time(active);
                prefs.setCommit();

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Auto-login needs the keep-login flag plus a non-empty stored imei, pin
                        // and tipe. If any is missing, a default code is set and Loginr opens.
                        if (keepLogin && !prefs.getImei().equals("") && !prefs.getPin().equals("") && !prefs.getTipe().equals("")) {

                            String hasil = "https://reports.example/android/cek_imei?k=" + prefs.getIdagen() + "&im=" + imei + "&n=" + prefs.getNomorhp().replace("+", "%2B") + "&ph=" + tipe + "&a=cek";
                            // Only spaces and the number's plus are encoded. Other characters go into
                            // the query as they are.
                            getUrl = plugin.getURL(hasil.replace(" ", "%20"));
                            try {

                                // The reply is decoded only when it starts with "{", is longer
                                // than one character, is not "xxx" and contains no "css".
                                if (getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 || !getUrl.startsWith("{"))
                                    ;
                                else
                                    plugin.setDecode_json(getUrl.toString());
                                // The session counts as valid only when field "s" is "succ" and
                                // field "o" is "1".
                                if (plugin.getDecode_json("s").equals("succ") && plugin.getDecode_json("o").equals("1")) {

                                    // A live connection that was not just created here only has
                                    // its status set. Otherwise, unless the konekjb flag is set, a
                                    // new session is opened and logged in with the stored username
                                    // and password; the flag is cleared afterwards either way.
                                    if (sessionXMPP.getConnection().isConnected() && xmppnull == false) {
                                        xmpp.setStat(true);
                                    } else {
                                        if (!prefs.getKonekjb()) {
                                            prefs.setCommit();
                                            try {


                                                // These locals shadow the imei and tipe fields and
                                                // are read fresh from plugin.
                                                String toke = prefs.getToken();
                                                String imei = plugin.getImei(Splash.this);
                                                String tipe = plugin.getPhonemodel();
                                                String opr = plugin.getOperator(Splash.this);

                                                new sessionXMPP(toke, imei, tipe, opr);

                                            } catch (XmppStringprepException e) {
                                                e.printStackTrace();
                                            }

                                            xmpp = new MyXMPP();
                                            xmpp.setLogin(prefs.getUsername(), prefs.getPassword());

                                        }
                                        prefs.setKonekjb(false);
                                        prefs.setCommit();

                                    }
                                    otw();
                                } else {

                                    // An invalid session clears the last received message, logs
                                    // out and drops keep-login.
                                    MyXMPP.setReceivedFrom("-");
                                    MyXMPP.setReceivedMsg("-");
                                    xmpp.logout();

                                    prefs.setKeeplogin(false);
                                    prefs.setCommit();
                                    // With an agent id and pin still stored, Validasi re-logs in
                                    // using the stored credentials, and the server's "f" field is
                                    // saved as the validation value.
                                    if (!"".equals(prefs.getIdagen()) && !"".equals(prefs.getPin())) {
                                        prefs.setValidasi(plugin.getDecode_json("f"));
                                        prefs.setCommit();

                                        Intent aa = new Intent(Splash.this, Validasi.class);
                                        aa.putExtra("id", "relogin");
                                        aa.putExtra("kode", prefs.getIdagen());
                                        aa.putExtra("nope", prefs.getNomorhp());
                                        aa.putExtra("pass", prefs.getPassword());
                                        aa.putExtra("pin", prefs.getPin());
                                        startActivity(aa);
                                        finish();


                                    } else {
                                        // Otherwise every stored identity field is blanked and the
                                        // timeout is reset to the current time before Loginr
                                        // opens.
                                        prefs.setKeeplogin(false);
                                        prefs.setTipe("");
                                        prefs.setImei("");
                                        prefs.setOperator("");
                                        prefs.setKode("");
                                        prefs.setIdagen("");
                                        prefs.setUsername("");
                                        prefs.setPassword("");
                                        prefs.setPin("");
                                        prefs.setNama("");
                                        prefs.setTimeouts(formatter.getNown());
                                        prefs.setCommit();

										Intent aa = new Intent(Splash.this, Loginr.class);
										startActivity(aa);
										finish();
                                    }

                                }
                            } catch (Exception e) {
                                // An exception here is only printed; no screen is opened, so the
                                // splash remains.
                                System.out.println(e.toString());
                            }

                        } else {
                            // This code is set but not committed here before Loginr starts.
                            prefs.setKode("K0130");
                            Intent ayo = new Intent(Splash.this, Loginr.class);
                            startActivity(ayo);
                            finish();
                        }
                    }

                };
                t.start();

		}

	}


	/**
	 * Commits the stored identity values unchanged, then opens Home and forwards any notification
	 * data.
	 */
	private void otw() {

		prefs.setPin(prefs.getPin());
		prefs.setNama(prefs.getNama());
		prefs.setKode(prefs.getKode());
		prefs.setImei(prefs.getImei());
		prefs.setTipe(prefs.getTipe());
		prefs.setOperator(prefs.getOperator());
		prefs.setCommit();



				Intent ayo = new Intent(Splash.this, Home.class);


				// The flag records whether this launch carried a "jenis" or "notifikasi_android"
				// extra. Either one is passed to Home under the key "notifikasi_android".
				boolean a=false;
				getIntent();
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					for (String key : getIntent().getExtras().keySet()) {
						if(key.equals("jenis")){
							a=true;
							String value = getIntent().getExtras().getString(key);
							ayo.putExtra("notifikasi_android",value );
						}
						if(key.equals("notifikasi_android")){
							a=true;
							String value = getIntent().getExtras().getString(key);
							ayo.putExtra("notifikasi_android", value);


						}

					}
				}
				// For a notification launch, finishAffinity closes the other activities in this
				// task before Home opens; any failure there is ignored.
				if(a==true){
					try{
						finishAffinity();
					}catch (Exception ee){

					}
				}


				startActivity(ayo);
				finish();



	}



	/**
	 * Starts the background Services component. setMain calls it before the login check.
	 */
	public void setAwal() {
		startService(new Intent(Splash.this, Services.class));
	}



}
