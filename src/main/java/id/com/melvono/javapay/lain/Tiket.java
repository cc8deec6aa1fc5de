/*
 * Runs the balance top-up screen: a deposit form tab where the user picks one payment option and
 * types an amount, plus a history tab and a mutation tab, both rendered in one WebView. onCreate
 * wires the views, then worker threads fetch the balance (ceksaldo) and each option's limits,
 * descriptions and enable flags (getdeskripsi), and post the results back with runOnUiThread. The
 * option radio buttons are kept mutually exclusive by hand in listenklik and onRadioButtonClicked,
 * and every change re-runs the text watcher, which enables bPesan only when the amount fits the
 * chosen option. Submitting either opens Tiket_nohp or sends an XMPP order and polls MyXMPP's
 * shared receive fields for the reply.
 */
package id.com.melvono.javapay.lain;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;

import data.server;

import database.tbHistory;

import id.com.melvono.javapay.Home;
import id.com.melvono.javapay.Login.Loginr;
import id.com.melvono.javapay.Profil;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;
import id.com.melvono.javapay.poin.TukarPoints;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import library.MyXMPP;
import library.Sharedpref;
import library.format;
import library.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * State is shared between the UI thread and worker threads: getdeskripsi writes the limit fields,
 * the order thread reads tiket, jns and msg, and every view change is routed through
 * runOnUiThread.
 */
public class Tiket extends AppCompatActivity {
	private MyXMPP messenger;
	SwipeRefreshLayout swLayout;
	/**
	 * Payment-option radio buttons; the click handlers in listenklik keep exactly one checked by
	 * checking it and unchecking the other eight themselves.
	 */
	RadioButton idm,alfa,qris,ovo,trf,linkaja,alfadoku,qrisbayar,indowinpay;
	private EditText etTiket;
	private WebView webView;
	private Sharedpref prefs;
	private format formatter;
	private plugin plugin;
	private Button bPesan;
	/**
	 * One description view per option, filled from the getdep response; the selection handlers
	 * make only the checked option's view visible.
	 */
	private TextView keteranganfromwebindomaret,keteranganfromwebalfadoku,keteranganfromwebalfa,keteranganfromlink,keteranganfromindomaretwinpay,keteranganfromwovo,keteranganfrombank,keteranganfromqris,keteranganfromqrisbayar;
	/**
	 * Amount limits per option, parsed from the getdep response and left at 0 until that response
	 * has been applied.
	 */
	private Integer min_idm,max_idm,min_alfa,max_alfa,min_ovo,max_ovo,min_qris,max_qris;
	private Integer min_qris_bayar,max_qris_bayar,min_link,max_link,min_alfadoku,max_alfadoku;
	/**
	 * Poll counter for the reply wait loop in addListenerButton; reset to 0 before each send and
	 * whenever a timeout ends the wait.
	 */
	private int timeout = 0;
	/**
	 * Option code chosen while the order text is built (2, 3, 4, 5 or 100) and passed as the jns
	 * extra to Detail_tiket when the reply asks for an exact amount.
	 */
	private int jns = 1;
	/**
	 * Static handle to the live instance so code can close this screen from elsewhere; the
	 * wrong-PIN path below calls Tiket.vI.finish().
	 */
	public static Activity vI;
	private Spinner sBank;
	private tbHistory historyDb;
	/**
	 * getUrl holds the raw getdep response so the UI runnable in getdeskripsi can read it; tiket
	 * is the amount text without dots, shared by the text watcher and the order thread.
	 */
	private String getUrl,tiket;
	/**
	 * Latest reply text from MyXMPP, kept in a field so the UI runnables created inside the wait
	 * loop can read it.
	 */
	private String msg;
	private ArrayList alRecFrom;
	private TabLayout tabLayout;
	/**
	 * Which WebView page the swipe refresh reloads: 1 for the deposit history, 2 for the mutation
	 * page; updated when a tab is selected.
	 */
	private int position = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vI = this;
		formatter = new format();
		plugin = new plugin();
		historyDb = new tbHistory(this);
		prefs = new Sharedpref(this);
		// Stores the current time as the active time in preferences each time the screen is
		// created.
		prefs.setActive_time(formatter.getNown());
		Boolean internetavailable = plugin.isNetworkAvailable(this);
        // Without a connection only the konesigagal layout is shown, whose single button closes
        // the screen; none of the views the other methods look up exist in that case.
        if(internetavailable){
			setContentView(R.layout.activity_tiket);
			((TextView) findViewById(R.id.page_title)).setText("TOPUP SALDO");
			final ImageButton btnback = (ImageButton) findViewById(R.id.btn_back);
			btnback.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			final TextView txttukarpoints = (TextView) findViewById(R.id.tukarpoints);
			txttukarpoints.setOnClickListener(new OnClickListener (){
				@Override
				public void onClick(View arg0) {
					startActivity(new Intent(Tiket.this, TukarPoints.class));
				}
			});
			swLayout = (SwipeRefreshLayout) findViewById(R.id.swlayout);
			prefs.setnodialog(100);
			prefs.setCommit();
			// A new MyXMPP is created per screen, but the received sender, message and message
			// list are read through its static methods.
			messenger = new MyXMPP();
			etTiket = (EditText) findViewById(R.id.et_tiket);
			// addListenerEdittext runs before addListenerButton assigns bPesan; the watcher only
			// touches bPesan once the text changes, which happens after onCreate has finished.
			addListenerEdittext();
			addListenerButton();
			// Until getdeskripsi fills them, every range is 0 to 0, so the range checks in the
			// text watcher reject any positive amount and bPesan stays disabled for those options.
			min_qris = 0;
			max_qris = 0;
			min_qris_bayar=0;
			max_qris_bayar=0;
			min_idm=0;
			max_idm=0;
			min_alfa=0;
			max_alfa=0;
			min_link=0;
			max_link=0;
			min_ovo=0;
			max_ovo=0;
			min_alfadoku=0;
			max_alfadoku=0;
			// The radio buttons must be looked up before getdeskripsi starts, because its UI
			// runnable disables options through these fields.
			idm = (RadioButton) findViewById(R.id.indomaret);
			alfa = (RadioButton) findViewById(R.id.alfamart);
			alfadoku = (RadioButton) findViewById(R.id.alfamartdoku);
			indowinpay = (RadioButton) findViewById(R.id.indomaretwinpay);
			trf = (RadioButton) findViewById(R.id.transfer);
			ovo = (RadioButton) findViewById(R.id.ovo);
			qris = (RadioButton) findViewById(R.id.qris);
			linkaja = (RadioButton) findViewById(R.id.linkaja);
			qrisbayar = (RadioButton) findViewById(R.id.qrisbayar);
			keteranganfromwebindomaret = (TextView) findViewById(R.id.keteranganfromwebindomaret);
			keteranganfromwebalfa = (TextView) findViewById(R.id.keteranganfromwebalfa);
			keteranganfromwebalfadoku = (TextView) findViewById(R.id.keteranganfromwebalfadoku);
			keteranganfromwovo = (TextView) findViewById(R.id.keteranganfromwovo);
			keteranganfrombank = (TextView) findViewById(R.id.keteranganfrombank);
			keteranganfromqris = (TextView) findViewById(R.id.keteranganfromqris);
			keteranganfromlink = (TextView) findViewById(R.id.keteranganfromlinkaja);
			keteranganfromqrisbayar = (TextView) findViewById(R.id.keteranganfromqrisbayar);
			keteranganfromindomaretwinpay = (TextView) findViewById(R.id.keteranganfromwebindomaretwinpay);
			LinearLayout sldwinpay = (LinearLayout) findViewById(R.id.sld7);
			// Starts the background fetch; its results arrive later on the UI thread, so the
			// visibility defaults below apply first and the texts and flags fill in afterwards.
			getdeskripsi();
			keteranganfromwebindomaret.setVisibility(View.GONE);
			keteranganfromwebalfa.setVisibility(View.GONE);
			keteranganfromwebalfadoku.setVisibility(View.GONE);
			keteranganfromwovo.setVisibility(View.GONE);
			keteranganfromqris.setVisibility(View.GONE);
			// The bank description is shown by default while no radio button is checked; the text
			// watcher treats that state like transfer, requiring at least 10000 in multiples of
			// 1000.
			keteranganfrombank.setVisibility(View.VISIBLE);
			keteranganfromlink.setVisibility(View.GONE);
			keteranganfromqrisbayar.setVisibility(View.GONE);
			keteranganfromindomaretwinpay.setVisibility(View.GONE);
			// Swipe-to-refresh reloads whichever WebView page the current tab shows, as recorded
			// in position.
			swLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					if(position == 1) {
						gethist("", "");
					}else{
						setharga();
					}
				}
			});
			listenklik();
			tabLayout = (TabLayout) findViewById(R.id.tabnya);
			RelativeLayout coldep = (RelativeLayout) findViewById(R.id.coldep);
			RelativeLayout colhis = (RelativeLayout) findViewById(R.id.colhis);
			// Runs alongside getdeskripsi; the two threads update different views, so their order
			// does not matter.
			ceksaldo();
			// Tab 0 shows the deposit form; tab 1 shows the history page and sets position 1; any
			// later tab shows the mutation page and sets position 2. Both WebView tabs use the
			// same colhis container and mybrowser WebView, so the most recent load replaces the
			// other page.
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tabnyan) {
					if (tabnyan.getPosition() == 0) {
						coldep.setVisibility(View.VISIBLE);
						colhis.setVisibility(View.GONE);
					} else if(tabnyan.getPosition() == 1) {
						coldep.setVisibility(View.GONE);
						colhis.setVisibility(View.VISIBLE);
						// The spinner is turned on here and turned off by the WebViewClient's
						// onPageFinished or onReceivedError.
						swLayout.setRefreshing(true);
						gethist("", "");
						position = 1;
					}else{
						coldep.setVisibility(View.GONE);
						colhis.setVisibility(View.VISIBLE);
						swLayout.setRefreshing(true);
						position = 2;
						setharga();
					}
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {

				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {

				}
			});
			// Any extra named jns, whatever its value, opens the history tab; this runs after the
			// tab listener is registered, so selecting the tab also loads the history page.
			if (getIntent().getExtras() != null) {
				for (String key : getIntent().getExtras().keySet()) {
					if (key.equals("jns")) {
						tabLayout.getTabAt(1).select();
					}
				}
			}
		}else{
			setContentView(R.layout.konesigagal);
			addListenerButton6();
		}
	}

	/**
	 * Fetches balance and points on a worker thread through plugin.getURL, sending the device id
	 * with its dashes removed, and updates the two text views on the UI thread. A response that is
	 * not JSON throws in the JSONObject constructor and is dropped by the outer catch, leaving the
	 * views unchanged.
	 */
	private void ceksaldo() {
		new Thread() {
			public void run() {
				String getUrl = plugin.getURL(prefs.getBaseUrl()+"get_saldo?kode="+prefs.getKode()+"&imei="+plugin.getImei(Tiket.this).replace("-", "")+"&token="
						+prefs.getToken()+"&pkg="+getPackageName().trim());
				try {
					final JSONObject object = new JSONObject(getUrl);
					runOnUiThread(new Runnable() {
						public void run() {
							TextView txtsld = (TextView) findViewById(R.id.txtsaldojp);
							// Defaults are written first, then the raw saldo, then the formatted
							// saldo with commas turned into dots. If formatting throws, the raw
							// value stays; if poin is missing the saldo is already formatted and
							// the points keep their default; if saldo is missing the JSONException
							// leaves both defaults.
							txtsld.setText("Rp. 0");
							TextView getmypoint = (TextView) findViewById(R.id.txtmypoint);
							getmypoint.setText("MyPoints 0");
							try {
								txtsld.setText("Rp "+object.getString("saldo"));
								try {
									txtsld.setText("Rp "+formatter.getMoneyformat(object.getString("saldo")).replace(",","."));
									getmypoint.setText("MyPoints "+formatter.getMoneyformat(object.getString("poin")).replace(",","."));
								} catch (Exception e) {
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Downloads the getdep JSON with each option's min and max, its description and its enable and
	 * hide flags, then applies them on the UI thread. A response that contains css, equals xxx,
	 * has at most one character or does not start with { is ignored, leaving the zero limits and
	 * layout defaults in place.
	 */
	private void getdeskripsi(){
		new Thread() {
			public void run() {
				try{
					String xUrl = prefs.getBaseUrl()+"getdep";
					// The URL is trimmed and stripped of newlines before fetching; the response
					// goes into the getUrl field so the later UI runnable can read it.
					getUrl = plugin.getURL(xUrl.trim().replace("\n", ""));
					if(getUrl.contains("css") || getUrl.equals("xxx") || getUrl.length() <= 1 ) {
						return;
					}else if(!getUrl.startsWith("{")) {
						return;
					}
					try{
						runOnUiThread(new Runnable() {
							public void run() {
								// plugin keeps the decoded object and each getDecode_json call
								// reads one key from it, so setDecode_json has to run before any
								// of the reads below.
								plugin.setDecode_json(getUrl);
								// Each limit goes through Integer.parseInt, so a value that is not
								// a plain integer throws at that point and none of the later
								// assignments or flag checks run.
								min_idm = Integer.parseInt(plugin.getDecode_json("min_idm"));
								max_idm = Integer.parseInt(plugin.getDecode_json("max_idm"));
								min_alfa = Integer.parseInt(plugin.getDecode_json("min_alfa"));
								max_alfa = Integer.parseInt(plugin.getDecode_json("max_alfa"));
								min_link = Integer.parseInt(plugin.getDecode_json("min_link"));
								max_link = Integer.parseInt(plugin.getDecode_json("max_link"));
								min_ovo = Integer.parseInt(plugin.getDecode_json("min_ovo"));
								max_ovo = Integer.parseInt(plugin.getDecode_json("max_ovo"));
								min_qris = Integer.parseInt(plugin.getDecode_json("min_qris"));
								max_qris = Integer.parseInt(plugin.getDecode_json("max_qris"));
								min_qris_bayar = Integer.parseInt(plugin.getDecode_json("min_qrisbayar"));
								max_qris_bayar = Integer.parseInt(plugin.getDecode_json("max_qrisbayar"));
								min_alfadoku = Integer.parseInt(plugin.getDecode_json("min_alfadoku"));
								max_alfadoku = Integer.parseInt(plugin.getDecode_json("max_alfadoku"));
								// Descriptions use [] as a line-break marker; for example Step
								// 1[]Step 2 is shown on two lines.
								keteranganfromwebindomaret.setText(plugin.getDecode_json("indomaret").replace("[]","\n"));
								keteranganfromwebalfa.setText(plugin.getDecode_json("alfamart").replace("[]","\n"));
								keteranganfromwovo.setText(plugin.getDecode_json("ovo").replace("[]","\n"));
								keteranganfrombank.setText(plugin.getDecode_json("bank").replace("[]","\n"));
								keteranganfromqris.setText(plugin.getDecode_json("qris").replace("[]","\n"));
								keteranganfromlink.setText(plugin.getDecode_json("linkaja").replace("[]","\n"));
								keteranganfromqrisbayar.setText(plugin.getDecode_json("qrisbayar").replace("[]","\n"));
								keteranganfromwebalfadoku.setText(plugin.getDecode_json("alfamartdoku").replace("[]","\n"));
								keteranganfromindomaretwinpay.setText(plugin.getDecode_json("indomaretwinpay").replace("[]","\n"));
								// A status flag containing 0 disables the option's row, radio
								// button and label and swaps its icon for the close drawable; the
								// matching gone flag containing 0 also hides the row. contains is
								// used, so a value such as 10 counts as containing 0.
								if (plugin.getDecode_json("s_idm").contains("0")) {
									LinearLayout sldmaret = (LinearLayout) findViewById(R.id.sld);
									sldmaret.setEnabled(false);
									idm.setEnabled(false);
									TextView indo1 = (TextView) findViewById(R.id.indo1);
									indo1.setEnabled(false);
									ImageView topupindo = (ImageView) findViewById(R.id.topup1);
									topupindo.setImageDrawable(ContextCompat.getDrawable(Tiket.this, R.drawable.close));
									if (plugin.getDecode_json("goneindopromo").contains("0")) {
										sldmaret.setVisibility(View.GONE);
									}
								}
								// The alfa row follows the same pattern, hidden by gonealfapromo.
								if (plugin.getDecode_json("s_alfa").contains("0")) {
									LinearLayout sldmaret = (LinearLayout) findViewById(R.id.sld3);
									sldmaret.setEnabled(false);
									alfa.setEnabled(false);
									TextView alfa1 = (TextView) findViewById(R.id.alfa1);
									alfa1.setEnabled(false);
									ImageView topupalfa = (ImageView) findViewById(R.id.topup2);
									topupalfa.setImageDrawable(ContextCompat.getDrawable(Tiket.this, R.drawable.close));
									if (plugin.getDecode_json("gonealfapromo").contains("0")) {
										sldmaret.setVisibility(View.GONE);
									}
								}
								// The linkaja row uses sld6 and topup6 and is hidden by
								// gonelinkaja.
								if (plugin.getDecode_json("s_link").contains("0")) {
									LinearLayout sldlink  = (LinearLayout) findViewById(R.id.sld6);
									sldlink.setEnabled(false);
									linkaja.setEnabled(false);
									TextView link1 = (TextView) findViewById(R.id.linkaja1);
									link1.setEnabled(false);
									ImageView topuplink = (ImageView) findViewById(R.id.topup6);
									topuplink.setImageDrawable(ContextCompat.getDrawable(Tiket.this, R.drawable.close));
									if (plugin.getDecode_json("gonelinkaja").contains("0")) {
										sldlink.setVisibility(View.GONE);
									}
								}
								// The ovo row uses sld4 and topup3 and is hidden by goneovo.
								if (plugin.getDecode_json("s_ovo").contains("0")) {
									LinearLayout sldovo = (LinearLayout) findViewById(R.id.sld4);
									sldovo.setEnabled(false);
									ovo.setEnabled(false);
									TextView ovo1 = (TextView) findViewById(R.id.ovo1);
									ovo1.setEnabled(false);
									ImageView topupalfa = (ImageView) findViewById(R.id.topup3);
									topupalfa.setImageDrawable(ContextCompat.getDrawable(Tiket.this, R.drawable.close));
									if (plugin.getDecode_json("goneovo").contains("0")) {
										sldovo.setVisibility(View.GONE);
									}
								}
								// The qris row uses sld5 and topup4 and is hidden by goneqris.
								if (plugin.getDecode_json("s_qris").contains("0")) {
									LinearLayout sldqris = (LinearLayout) findViewById(R.id.sld5);
									sldqris.setEnabled(false);
									qris.setEnabled(false);
									TextView ovo1 = (TextView) findViewById(R.id.qris1);
									ovo1.setEnabled(false);
									ImageView topupalfa = (ImageView) findViewById(R.id.topup4);
									topupalfa.setImageDrawable(ContextCompat.getDrawable(Tiket.this, R.drawable.close));
									if (plugin.getDecode_json("goneqris").contains("0")) {
										sldqris.setVisibility(View.GONE);
									}
								}
								// The qrisbayar row is the only one with an enable branch: a flag
								// containing 1 re-enables it and restores the qris drawable. A
								// value holding both digits, such as 10, runs the disable branch
								// and then this one and ends enabled, though a row hidden by
								// goneqrispromo stays hidden.
								if(plugin.getDecode_json("s_qrisbayar").contains("0")) {
									LinearLayout sldqrisbayar = (LinearLayout) findViewById(R.id.sld7);
									sldqrisbayar.setEnabled(false);
									qrisbayar.setEnabled(false);
									TextView ovo1 = (TextView) findViewById(R.id.qrisbayar1);
									ovo1.setEnabled(false);
									ImageView topupalfa = (ImageView) findViewById(R.id.topup7);
									topupalfa.setImageDrawable(ContextCompat.getDrawable(Tiket.this, R.drawable.close));
									if(plugin.getDecode_json("goneqrispromo").contains("0")){
										sldqrisbayar.setVisibility(View.GONE);
									}
								}
								if(plugin.getDecode_json("s_qrisbayar").contains("1")) {
									LinearLayout sldqrisbayar = (LinearLayout) findViewById(R.id.sld7);
									sldqrisbayar.setEnabled(true);
									qrisbayar.setEnabled(true);
									TextView ovo1 = (TextView) findViewById(R.id.qrisbayar1);
									ovo1.setEnabled(true);
									ImageView topupalfa = (ImageView) findViewById(R.id.topup7);
									topupalfa.setImageDrawable(ContextCompat.getDrawable(Tiket.this, R.drawable.qris));
								}
								// The alfadoku row is hidden by gonealfa, while the alfa row above
								// uses gonealfapromo.
								if (plugin.getDecode_json("s_alfadoku").contains("0")) {
									LinearLayout sldmaret = (LinearLayout) findViewById(R.id.slddoku);
									sldmaret.setEnabled(false);
									alfadoku.setEnabled(false);
									TextView alfa1 = (TextView) findViewById(R.id.alfa1doku);
									alfa1.setEnabled(false);
									ImageView topupalfa = (ImageView) findViewById(R.id.topup2doku);
									topupalfa.setImageDrawable(ContextCompat.getDrawable(Tiket.this, R.drawable.close));
									if (plugin.getDecode_json("gonealfa").contains("0")) {
										sldmaret.setVisibility(View.GONE);
									}
								}
								// The indowinpay row can be disabled but has no hide flag, so this
								// method never removes it from the layout.
								if (plugin.getDecode_json("s_indomaretwinpay").contains("0")) {
									LinearLayout sldmaret = (LinearLayout) findViewById(R.id.sldwinpay);
									sldmaret.setEnabled(false);
									indowinpay.setEnabled(false);
									TextView indo1 = (TextView) findViewById(R.id.indo1winpay);
									indo1.setEnabled(false);
									ImageView topupindo = (ImageView) findViewById(R.id.topup1winpay);
									topupindo.setImageDrawable(ContextCompat.getDrawable(Tiket.this, R.drawable.close));
								}
							}
						});
					}catch(Exception e){
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Registers click handlers on option row layouts and on option labels; each handler checks one
	 * radio button, unchecks the other eight, shows only that option's description and
	 * re-validates the amount. A row handler and the label handler for the same option have to be
	 * kept in step, because both select that option.
	 */
	private void listenklik(){
		final LinearLayout listalfadoku = (LinearLayout) findViewById(R.id.slddoku);
		listalfadoku.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// onClick already runs on the UI thread, so runOnUiThread executes this runnable
				// immediately.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(false);;
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(true);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.VISIBLE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						// The button is disabled first, then the text is set to itself: setText
						// fires afterTextChanged, which checks the amount against the newly chosen
						// option and re-enables the button only if it fits. For example, 25000
						// accepted for transfer stays disabled after switching to an option whose
						// max is 20000.
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		// The bank transfer row; the bank label handler further down performs the same selection.
		final LinearLayout listbanktrf = (LinearLayout) findViewById(R.id.banktransfer);
		listbanktrf.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						alfadoku.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(true);
						ovo.setChecked(false);
						qris.setChecked(false);;
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.VISIBLE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		// The idm row (sld); the indo1 label handler below performs the same selection.
		final LinearLayout listindo = (LinearLayout) findViewById(R.id.sld);
		listindo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						trf.setChecked(false);
						idm.setChecked(true);
						alfa.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(false);;
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.VISIBLE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		// The alfa row (sld3), paired with the alfa1 label handler below.
		final LinearLayout listalfa = (LinearLayout) findViewById(R.id.sld3);
		listalfa.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(true);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(false);
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);;
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.VISIBLE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		// The ovo row (sld4), paired with the ovo1 label handler below.
		final LinearLayout listovo = (LinearLayout) findViewById(R.id.sld4);
		listovo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(true);
						qris.setChecked(false);
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.VISIBLE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		final LinearLayout listlink = (LinearLayout) findViewById(R.id.sld6);
		listlink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(false);
						linkaja.setChecked(true);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.VISIBLE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		// Label handlers start here; each one mirrors the row handler for the same option above.
		final TextView txtbank = (TextView) findViewById(R.id.bank);
		txtbank.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(true);
						ovo.setChecked(false);
						qris.setChecked(false);
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.VISIBLE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		// The indo1 label, which getdeskripsi disables when the idm status flag contains 0.
		final TextView txtidm = (TextView) findViewById(R.id.indo1);
		txtidm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(true);
						trf.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(false);
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.VISIBLE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		final TextView txtalfa = (TextView) findViewById(R.id.alfa1);
		txtalfa.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(true);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(false);
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.VISIBLE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		final TextView txtovo = (TextView) findViewById(R.id.ovo1);
		txtovo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(true);
						qris.setChecked(false);
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.VISIBLE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		// The qris1 label, which getdeskripsi disables along with the qris radio button when its
		// flag contains 0.
		final TextView txtqris = (TextView) findViewById(R.id.qris1);
		txtqris.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(true);;
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.VISIBLE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		final TextView txtlink = (TextView) findViewById(R.id.linkaja1);
		txtlink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(false);;
						linkaja.setChecked(true);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.VISIBLE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		// The qrisbayar1 label, which getdeskripsi can disable and re-enable.
		final TextView txtqrisbayar = (TextView) findViewById(R.id.qrisbayar1);
		txtqrisbayar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(false);
						linkaja.setChecked(false);
						qrisbayar.setChecked(true);
						alfadoku.setChecked(false);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.VISIBLE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		final TextView txtalfadoku = (TextView) findViewById(R.id.alfa1doku);
		txtalfadoku.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(false);
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(true);
						indowinpay.setChecked(false);
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.VISIBLE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		// The indo1winpay label, paired with the sldwinpay row handler that follows.
		final TextView indo1winpay = (TextView) findViewById(R.id.indo1winpay);
		indo1winpay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(false);
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(true);
						keteranganfromindomaretwinpay.setVisibility(View.VISIBLE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
		final LinearLayout listindowinpay = (LinearLayout) findViewById(R.id.sldwinpay);
		listindowinpay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alfa.setChecked(false);
						idm.setChecked(false);
						trf.setChecked(false);
						ovo.setChecked(false);
						qris.setChecked(false);
						linkaja.setChecked(false);
						qrisbayar.setChecked(false);
						alfadoku.setChecked(false);
						indowinpay.setChecked(true);
						keteranganfromindomaretwinpay.setVisibility(View.VISIBLE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
			}
		});
	}

	/**
	 * Runs after onCreate and on every return to the screen: reloads the deposit history and
	 * starts the Services service if it is not already running. Without a connection nothing
	 * happens here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Boolean internetavailable = plugin.isNetworkAvailable(this);
        if(internetavailable){
			gethist("","");
			try{
				// Any exception from the service check or start is swallowed, so the screen still
				// appears.
				if (!isMyServiceRunning(Services.class)) {
					startService(new Intent(Tiket.this, Services.class));
				}
			}catch(Exception e){}
        }
	}

	/**
	 * Loads the mutation page for this reseller code and device id into the shared WebView with
	 * JavaScript on. A load error stops the page, blanks it and replaces the whole layout with
	 * konesigagal, so the tabs stay gone until the screen is opened again.
	 */
	private void setharga() {
		webView = (WebView) findViewById(R.id.mybrowser);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view,String url)  {
				if(url != null && url.startsWith("http://")) {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				} else {
					return false;
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				try {
					view.stopLoading();
				} catch (Exception e) {
				}
				// Steps back in history when possible before blanking, and clears the spinner so a
				// failed load does not leave it running.
				if (view.canGoBack()) {
					view.goBack();
				}
				swLayout.setRefreshing(false);
				view.loadUrl("about:blank");
				setContentView(R.layout.konesigagal);
				addListenerButton6();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			// Clears the spinner started by the tab selection or the swipe refresh.
			public void onPageFinished(WebView view, String url) {
				swLayout.setRefreshing(false);
			}
		});
		webView.loadUrl(prefs.getBaseUrl()+"mutasi?kode="+prefs.getKode()+"&imei="+plugin.getImei(this).replace("-", ""));
	}

	/**
	 * Returns true when any running service that ActivityManager reports has the same fully
	 * qualified class name as serviceClass, and false after checking the whole list.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles taps on the radio buttons themselves and branches on the view id: each case unchecks
	 * other options, shows the matching description and re-runs validation with the same setText
	 * step used in listenklik. Ids not listed in the switch do nothing.
	 */
	public void onRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();
		switch(view.getId()) {
			case R.id.indomaret:
				if (checked)
					trf.setChecked(false);
				alfa.setChecked(false);
				ovo.setChecked(false);
				qris.setChecked(false);
				linkaja.setChecked(false);
				qrisbayar.setChecked(false);
				alfadoku.setChecked(false);
				indowinpay.setChecked(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.VISIBLE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
				break;
			// The alfadoku case unchecks every other option except alfadoku itself.
			case R.id.alfamartdoku:
				if (checked)
					trf.setChecked(false);
				idm.setChecked(false);
				alfa.setChecked(false);
				ovo.setChecked(false);
				qris.setChecked(false);
				qrisbayar.setChecked(false);
				linkaja.setChecked(false);
				indowinpay.setChecked(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.VISIBLE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
				break;
			case R.id.alfamart:
				if (checked)
					trf.setChecked(false);
				idm.setChecked(false);
				ovo.setChecked(false);
				qris.setChecked(false);
				linkaja.setChecked(false);
				qrisbayar.setChecked(false);
				alfadoku.setChecked(false);
				indowinpay.setChecked(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.VISIBLE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
				break;
			// The indowinpay case makes only keteranganfromindomaretwinpay visible.
			case R.id.indomaretwinpay:
				if (checked)
					trf.setChecked(false);
				idm.setChecked(false);
				alfa.setChecked(false);
				ovo.setChecked(false);
				qris.setChecked(false);
				alfadoku.setChecked(false);
				linkaja.setChecked(false);
				qrisbayar.setChecked(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						keteranganfromindomaretwinpay.setVisibility(View.VISIBLE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
				break;
			case R.id.ovo:
				if (checked)
					trf.setChecked(false);
				idm.setChecked(false);
				alfa.setChecked(false);
				linkaja.setChecked(false);
				qris.setChecked(false);
				qrisbayar.setChecked(false);
				alfadoku.setChecked(false);
				indowinpay.setChecked(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.VISIBLE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
				break;
			case R.id.qris:
				if (checked)
					trf.setChecked(false);
				idm.setChecked(false);
				alfa.setChecked(false);
				ovo.setChecked(false);
				linkaja.setChecked(false);
				qrisbayar.setChecked(false);
				alfadoku.setChecked(false);
				indowinpay.setChecked(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.VISIBLE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
				break;
			case R.id.linkaja:
				if (checked)
					trf.setChecked(false);
				idm.setChecked(false);
				alfa.setChecked(false);
				ovo.setChecked(false);
				qris.setChecked(false);
				qrisbayar.setChecked(false);
				alfadoku.setChecked(false);
				indowinpay.setChecked(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.VISIBLE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
				break;
			case R.id.qrisbayar:
				if (checked)
					trf.setChecked(false);
				idm.setChecked(false);
				alfa.setChecked(false);
				ovo.setChecked(false);
				qris.setChecked(false);
				alfadoku.setChecked(false);
				linkaja.setChecked(false);
				indowinpay.setChecked(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.VISIBLE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.GONE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
				break;
			// The transfer case makes the bank description visible, matching the default set in
			// onCreate.
			case R.id.transfer:
				if (checked)
					idm.setChecked(false);
				alfa.setChecked(false);
				ovo.setChecked(false);
				qris.setChecked(false);
				linkaja.setChecked(false);
				alfadoku.setChecked(false);
				qrisbayar.setChecked(false);
				alfadoku.setChecked(false);
				indowinpay.setChecked(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						keteranganfromindomaretwinpay.setVisibility(View.GONE);
						keteranganfromqrisbayar.setVisibility(View.GONE);
						keteranganfromwebindomaret.setVisibility(View.GONE);
						keteranganfromwebalfa.setVisibility(View.GONE);
						keteranganfromwovo.setVisibility(View.GONE);
						keteranganfrombank.setVisibility(View.VISIBLE);
						keteranganfromqris.setVisibility(View.GONE);
						keteranganfromlink.setVisibility(View.GONE);
						keteranganfromwebalfadoku.setVisibility(View.GONE);
						bPesan.setEnabled(false);
						String value = etTiket.getText().toString();
						etTiket.setText(value);
					}
				});
				break;
		}
	}

	// Extracts the amount between the marker (plus 3 chars) and the end marker, without thousand separators
	private String splitdep(String awal,String cuti,String tambah){
		// Starts three characters after the first cuti, which skips a three-character marker such
		// as RP., and ends at tambah: for a message ending RP.50.123 (NOMINAL HRS SAMA) this gives
		// 50.123 and then 50123. If either marker is absent, substring throws
		// StringIndexOutOfBoundsException.
		String nomor = awal.substring(awal.indexOf(cuti)+3, awal.indexOf(tambah));
		return nomor.replace(".","");
	}

	/**
	 * Loads the deposit history page into the shared WebView, or, when nom is 86, posts a JSON
	 * record of the deposit that was just accepted. The work is wrapped in runOnUiThread so worker
	 * threads can call it; when called from the UI thread it runs immediately.
	 */
	private void gethist(final String nom, final String jml) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView = (WebView) findViewById(R.id.mybrowser);
				// The WebView is absent once the konesigagal layout has replaced the screen after
				// an offline start or a load error, so nothing is loaded then.
				if (webView == null) {
					return;
				}
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {
					// Every link tapped inside the page opens Detail_tiket instead of loading in
					// the WebView. URLs containing jajan pass only the part from n= onward (a URL
					// ending jajan?n=77 gives n=77) with jns 0; all others pass the whole URL with
					// jns 1. A jajan URL without n= makes substring(-1) throw.
					public boolean shouldOverrideUrlLoading(WebView view,String url)  {
						if (url.contains("jajan")) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Integer cut1 = url.indexOf("n=");
									Intent intent = new Intent(Tiket.this,Detail_tiket.class);
									intent.putExtra("url", url.substring(cut1));
									intent.putExtra("jns","0");
									intent.putExtra("nominal", "0");
									intent.putExtra("cap", "topup_page");
									startActivity(intent);
								}
							});
							return true;
						}else{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Integer cut1 = url.indexOf("n=");
									Intent intent = new Intent(Tiket.this,Detail_tiket.class);
									intent.putExtra("url", url);
									intent.putExtra("jns","1");
									intent.putExtra("nominal", "0");
									intent.putExtra("cap", "qris_page");
									startActivity(intent);
								}
							});
							return true;
						}
					}
					// Clears the spinner started by the tab selection, a swipe refresh or the
					// order flow.
					@Override
					public void onPageFinished(WebView view, String url) {
						swLayout.setRefreshing(false);
					}
					// Same handling as in setharga: the page is blanked and the layout replaced
					// with konesigagal.
					@Override
					public void onReceivedError(WebView view, int errorCode,
												String description, String failingUrl) {
						try {
							view.stopLoading();
						} catch (Exception e) {
						}
						if (view.canGoBack()) {
							view.goBack();
						}
						swLayout.setRefreshing(false);
						view.loadUrl("about:blank");
						setContentView(R.layout.konesigagal);
						addListenerButton6();
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
				});
				// Callers in this class pass the literal 86 only after the server accepts a
				// deposit; the ordinary loads pass an empty string and take the plain GET below.
				if(nom == "86"){
					JSONArray kode = new JSONArray();
					JSONObject object = new JSONObject();
					// waiting time is the device's local time, formatted as yyyy-MM-dd HH:mm:ss.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					String dateToStr = df.format(new Date());
					try {
						// Each put returns the same object and writes it back into index 0, so the
						// array ends up holding one object that carries every field.
						kode.put(0, object.put("kode_reseller", prefs.getKode()));
						kode.put(0, object.put("waktu", dateToStr));
						// mochan is set only for idm, alfa, ovo or qris; with any other option
						// checked the key is left out.
						if (idm.isChecked()){
							kode.put(0, object.put("mochan", "Indomaret"));
						}else if(alfa.isChecked()){
							kode.put(0, object.put("mochan", "Alfamart"));
						}else if(ovo.isChecked()){
							kode.put(0, object.put("mochan", "Ovo"));
						}else if(qris.isChecked()){
							kode.put(0, object.put("mochan", "QRIS"));
						}
						// A jml of three or more characters, such as 50123 from an exact-amount
						// reply, is used; the empty string passed after SDG DIPROSES falls back to
						// the amount field with dots removed.
						if(jml.length() > 2){
							kode.put(0, object.put("jumlah", jml));
						}else{
							kode.put(0, object.put("jumlah", etTiket.getText().toString().replace(".","")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String postData = null;
					try {
						// The whole array is URL-encoded as the username form field of a POST to
						// the deposit page.
						postData = "username=" + URLEncoder.encode(kode.toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					webView.postUrl(prefs.getBaseUrl()+"deposit?kode="+prefs.getKode()+"&imei="+plugin.getImei(Tiket.this).replace("-",""),postData.getBytes());
				}else{
					// Plain history load for this reseller code and device id, with dashes removed
					// from the id.
					webView.loadUrl(prefs.getBaseUrl() + "deposit?kode=" + prefs.getKode() + "&imei=" + plugin.getImei(Tiket.this).replace("-", ""));
				}
			}
		});
	}

	/**
	 * Used by the konesigagal layout: its only button closes the screen.
	 */
	private void addListenerButton6() {
		TextView btnnokeluar = (TextView) findViewById(R.id.btnlanjutkan);
		btnnokeluar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * Wires the order button, which starts disabled and is enabled only by the text watcher, a
	 * failed send, a timeout or a cancelled confirmation. A tap clears pending XMPP messages, then
	 * either hands the amount to Tiket_nohp for five options or confirms and sends an XMPP order
	 * and waits for the reply on a worker thread.
	 */
	private void addListenerButton() {
		bPesan = (Button) findViewById(R.id.b_pesan);
		bPesan.setEnabled(false);
		bPesan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Empties the shared message list by removing index 0 once per element, so
					// messages received before this tap are not read as the reply; any failure
					// here is ignored.
					alRecFrom = MyXMPP.getAlMsg();
					if (alRecFrom.size() > 0) {
						int nLenAlRes = alRecFrom.size();
						for (int i = 0; i < nLenAlRes; i++) {
							MyXMPP.removeAlFromMsg(0);
						}
					}
				}catch (Exception e){
				}
				bPesan.setEnabled(false);
				// Resets the dialog answer to - so the polling loop below does not act on an
				// earlier answer.
				plugin.setValueDialog("-");
				// Dots are stripped from the field, so 50.000 becomes 50000.
				tiket = etTiket.getText().toString().replace(".","");
				// ovo, linkaja, alfadoku, indowinpay and qrisbayar go to Tiket_nohp with jns codes
				// 1, 2, 10, 20 and 3; the field is cleared and the button stays off.
				if(ovo.isChecked()) {
					Intent intent = new Intent(Tiket.this,Tiket_nohp.class);
					intent.putExtra("nominal", tiket);
					intent.putExtra("jns", "1");
					startActivity(intent);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bPesan.setEnabled(false);
							etTiket.setText("");
						}
					});
				}else if(linkaja.isChecked()){
					Intent intent = new Intent(Tiket.this,Tiket_nohp.class);
					intent.putExtra("nominal", tiket);
					intent.putExtra("jns", "2");
					startActivity(intent);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bPesan.setEnabled(false);
							etTiket.setText("");
						}
					});
				}else if(alfadoku.isChecked()){
					Intent intent = new Intent(Tiket.this,Tiket_nohp.class);
					intent.putExtra("nominal", tiket);
					intent.putExtra("jns", "10");
					startActivity(intent);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bPesan.setEnabled(false);
							etTiket.setText("");
						}
					});
				} else if(indowinpay.isChecked()){
					Intent intent = new Intent(Tiket.this,Tiket_nohp.class);
					intent.putExtra("nominal", tiket);
					intent.putExtra("jns", "20");
					startActivity(intent);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bPesan.setEnabled(false);
							etTiket.setText("");
						}
					});
				}else if(qrisbayar.isChecked()){
					Intent intent = new Intent(Tiket.this,Tiket_nohp.class);
					intent.putExtra("nominal", tiket);
					intent.putExtra("jns", "3");
					startActivity(intent);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bPesan.setEnabled(false);
							etTiket.setText("");
						}
					});
				}else{
					// Other options ask for confirmation, then a worker thread polls
					// plugin.getValueDialog after each delay: 1 sends the order, 2 re-enables the
					// button, and any other value keeps the loop waiting.
					plugin.setYesNoDialog(Tiket.this,"Anda Memesan Tiket Sejumlah "+formatter.getMoneyformat(tiket)+"?" , "PESAN", "BATAL", false);
					new Thread() {
						public void run() {
							while (true) {
								plugin.setDelay(1);
								if (plugin.getValueDialog().equals("1")) {
									runOnUiThread(new Runnable() {
										public void run() {
											plugin.setProgresdialog(Tiket.this, "", "Mohon tunggu");
										}
									});
									// The shared receive fields are set to - before sending, so
									// the wait loop reacts only to a reply that arrives after this
									// point.
									MyXMPP.setReceivedFrom("-");
									MyXMPP.setReceivedMsg("-");
									// The invoice number comes from formatter.getToday("s") parsed
									// as an int, and 0 is raised to 1.
									int invoice = Integer.parseInt(formatter.getToday("s"));
									if(invoice==0){invoice=invoice+1;}
									String komplit = "";
									if (idm.isChecked()) {
										// The amount loses its last three characters, so tiket
										// 50000 gives R.INDO.50.<invoice>.<phone>.<pin>; the text
										// watcher enables idm, alfa and ovo only for multiples of
										// 1000, so those characters are zeros.
										komplit = "R.INDO." + tiket.substring(0,tiket.length() - 3)+"."+invoice+"."+prefs.getNomorhp()+"."+prefs.getPin();
										jns = 2;
									} else if(qris.isChecked()){
										// qris and trf both send the full amount, as in
										// TIKET.50000.<pin>, and differ only in the jns code kept
										// for the reply.
										komplit = "TIKET."+tiket+"."+prefs.getPin();
										jns = 5;
									}else if(alfa.isChecked()){
										komplit = "R.ALFA." + tiket.substring(0,tiket.length() - 3)+"."+invoice+"."+prefs.getNomorhp()+"."+prefs.getPin();
										jns = 3;
									}else if(ovo.isChecked()){
										komplit = "R.DEPOOVO." + tiket.substring(0,tiket.length() - 3)+"."+invoice+"."+prefs.getNomorhp()+"."+prefs.getPin();
										jns = 4;
									} else if(trf.isChecked()) {
										komplit = "TIKET."+tiket+"."+prefs.getPin();
										jns = 100;
									}
									timeout = 0;
									try {
										// If the send throws, gagalKirim reports it and the break
										// leaves the confirmation loop, ending this thread.
										messenger.sendMessanges(prefs.getToken(),prefs.getCenter(), komplit , prefs.getImei(),prefs.getTipe(),prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
									} catch (XmppStringprepException e) {
										e.printStackTrace();
										gagalKirim();
										break;
									} catch (Exception e) {
										e.printStackTrace();
										gagalKirim();
										break;
									}
									// Wait loop: each pass delays once and reads the last sender
									// again. While that sender is not in server.getYmSender(), the
									// counter reaching 20 ends the wait with a timeout dialog and
									// re-enables the button. A reply from a listed sender that
									// matches none of the three phrases below keeps the loop
									// running.
									while (true) {
										timeout++;
										plugin.setDelay(1);
										System.out.println(MyXMPP.getReceivedFrom());
										if (!server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
											if (timeout >= 60) {
												plugin.stopProgresdialog();
												runOnUiThread(new Runnable() {
													public void run() {
														plugin.setDialog(Tiket.this, "TIMEOUT, Tidak ada respon dari server. silahkan restart aplikasi ");
														bPesan.setEnabled(true);
													}
												});
												timeout = 0;
												break;
											} else if (timeout == 20) {
												plugin.stopProgresdialog();
												runOnUiThread(new Runnable() {
													public void run() {
														plugin.setDialog(Tiket.this, "TIMEOUT, Tidak ada respon dari server. silahkan restart aplikasi ");
														bPesan.setEnabled(true);
													}
												});
												timeout = 0;
												break;
											}
										}else {
											// The reply text is read only after the sender check
											// passes, so msg always comes from a listed sender.
											msg = MyXMPP.getReceivedMsg();
											// SALAH PIN logs out of XMPP, turns off keep-login,
											// opens Loginr and closes Lain and Profil if they are
											// open, this screen and Home.currentActivity.
											if (msg.toUpperCase().contains("SALAH PIN")) {
												plugin.stopProgresdialog();
												runOnUiThread(new Runnable() {
													public void run() {
														plugin.setDialog(Tiket.this, "PIN SUDAH DI UBAH, SILAHKAN LOGIN ULANG");
													}
												});
												timeout = 0;
												messenger.logout();
												prefs.setKeeplogin(false);
												prefs.setCommit();
												Intent intent = new Intent(Tiket.this, Loginr.class);
												startActivity(intent);
												try {
													Lain.vI.finish();
												} catch (Exception e) {
												}
												try {
													Profil.vI.finish();
												} catch (Exception e) {
												}
												Tiket.vI.finish();
												Home.currentActivity.finish();
												break;
											} else if (msg.toUpperCase().contains("SDG DIPROSES")) {
												plugin.stopProgresdialog();
												runOnUiThread(new Runnable() {
													public void run() {
														tabLayout.getTabAt(1).select();
														plugin.setDialog(Tiket.this, "Kami telah menerima request deposit anda, cek histori tiket secara berkala");
														swLayout.setRefreshing(true);
														gethist("86","");
														etTiket.setText("");
													}
												});
												break;
											} else if (msg.contains("(NOMINAL HRS SAMA)")) {
												plugin.stopProgresdialog();
												runOnUiThread(new Runnable() {
													public void run() {
														etTiket.setText("");
													}

												});
												if(qris.isChecked()){
													// For qris the extracted amount is also sent with
													// Volley before the history record is posted.
													volleyPost(splitdep(msg,"RP.", " (NOMINAL HRS SAMA)"));
													runOnUiThread(new Runnable() {
														public void run() {
															tabLayout.getTabAt(1).select();
															plugin.setDialog(Tiket.this, "Kami telah menerima request deposit anda, cek histori tiket secara berkala");
															swLayout.setRefreshing(true);
															gethist("86",splitdep(msg,"RP.", " (NOMINAL HRS SAMA)"));
															etTiket.setText("");
														}
													});
												}else {
													// Other options open Detail_tiket with the extracted
													// amount and the jns code chosen when the order text
													// was built.
													runOnUiThread(new Runnable() {
														public void run() {
															tabLayout.getTabAt(1).select();
															Intent i = new Intent(Tiket.this, Detail_tiket.class);
															i.putExtra("nominal", splitdep(msg,"RP.", " (NOMINAL HRS SAMA)"));
															i.putExtra("jns", String.valueOf(jns));
															startActivity(i);
														}
													});
												}
												break;
											}
										}
									}
									// Leaves the confirmation loop once the wait loop has ended,
									// whatever its outcome.
									break;
								} else if (plugin.getValueDialog().equals("2")) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											bPesan.setEnabled(true);
										}
									});
									break;
								}
							}
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Called when sending the XMPP message throws: closes the progress dialog, reports the failure
	 * and re-enables the order button so the user can try again.
	 */
	private void gagalKirim() {
		runOnUiThread(new Runnable() {
			public void run() {
				plugin.stopProgresdialog();
				plugin.setDialog(Tiket.this, "Gagal mengirim pesan. Silahkan coba lagi");
				bPesan.setEnabled(true);
			}
		});
	}

	/**
	 * Reformats the amount and decides on every edit whether bPesan is enabled, using the limits
	 * of the checked option.
	 */
	private void addListenerEdittext() {
		etTiket.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			public void afterTextChanged(Editable s) {
				// The watcher is removed while it rewrites the text, because its own setText would
				// otherwise call afterTextChanged again; it is added back at the end.
				etTiket.removeTextChangedListener(this);
				// Only texts of 1 to 11 characters are formatted and checked; at 12 or more the
				// text is left as typed and the button keeps its last state.
				if (s.length() < 12 && s.length() > 0) {
					tiket = String.valueOf(s);
					tiket = tiket.replace(".", "");
					etTiket.setText(formatter.getMoneyformat(tiket));
					// Replacing the text moves the cursor, so it is put back at the end to keep
					// typing natural.
					etTiket.setSelection(etTiket.getText().length());
					if(idm.isChecked() || alfa.isChecked()) {
						// idm and alfa share one check, with the limits chosen by which is
						// checked; with min_idm 10000 and max_idm 5000000, 25000 passes and 25500
						// fails the multiple-of-1000 rule.
						if (Integer.parseInt(tiket) >= (idm.isChecked() ? min_idm : min_alfa) && Integer.parseInt(tiket) <= (idm.isChecked() ? max_idm : max_alfa) && Integer.parseInt(tiket) % 1000 == 0) {
							bPesan.setEnabled(true);
						} else {
							bPesan.setEnabled(false);
						}
					}else if(ovo.isChecked()){
						if (Integer.parseInt(tiket) >= min_ovo && Integer.parseInt(tiket) <= max_ovo && Integer.parseInt(tiket) % 1000 == 0) {
							bPesan.setEnabled(true);
						} else {
							bPesan.setEnabled(false);
						}
					}else if(linkaja.isChecked()){
						// linkaja, qrisbayar and alfadoku check only the range, so an amount such
						// as 25500 can pass.
						if (Integer.parseInt(tiket) >= min_link && Integer.parseInt(tiket) <= max_link) {
							bPesan.setEnabled(true);
						} else {
							bPesan.setEnabled(false);
						}
					}else if(qrisbayar.isChecked()){
						if (Integer.parseInt(tiket) >= min_qris_bayar && Integer.parseInt(tiket) <= max_qris_bayar) {
							bPesan.setEnabled(true);
						} else {
							bPesan.setEnabled(false);
						}
					} else if (qris.isChecked()) {
						// qris uses a fixed minimum of 10000 together with max_qris and the
						// multiple-of-1000 rule.
						if(Integer.parseInt(tiket) >= 10000  && Integer.parseInt(tiket) <= max_qris && Integer.parseInt(tiket) % 1000 == 0){
							bPesan.setEnabled(true);
						}else{
							bPesan.setEnabled(false);
						}
					}else if(alfadoku.isChecked()){
						if (Integer.parseInt(tiket) >= min_alfadoku && Integer.parseInt(tiket) <= max_alfadoku) {
							bPesan.setEnabled(true);
						} else {
							bPesan.setEnabled(false);
						}
					} else{
						// Transfer, indowinpay or no checked option: at least 10000 and a multiple
						// of 1000, with no upper limit.
						if(Integer.parseInt(tiket) >= 10000  && Integer.parseInt(tiket) % 1000 == 0){
							bPesan.setEnabled(true);
						}else{
							bPesan.setEnabled(false);
						}
					}
				}else{
					// Empty text disables the button.
					if(s.length() <= 0) {
						etTiket.setText("");
						bPesan.setEnabled(false);
					}
				}
				etTiket.addTextChangedListener(this);
			}
		});
	}

	/**
	 * Sends the exact amount for a qris deposit to post_kode_shp as a form POST on plugin's Volley
	 * request queue, with dots stripped from the amount; responses and errors are only printed to
	 * standard output. plugin.volleyTiket is called first with the same URL and an empty array.
	 */
	private void volleyPost(final String nom){
		JSONArray jsonArray = new JSONArray();
		String url = prefs.getBaseUrl()+"/post_kode_shp?kode="+prefs.getKode()+"&imei="+plugin.getImei(this).replace("-","");
		plugin.volleyTiket(this,url,jsonArray);
		RequestQueue queue = plugin.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST,
				url, System.out::println, System.out::println) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("kode_reseller", prefs.getKode());
				params.put("key","YOUR_API_KEY");
				params.put("pengirim","JAVA");
				params.put("jumlah",nom.replace(".",""));
				return params;
			}
		};
		queue.add(strReq);
	}
}
