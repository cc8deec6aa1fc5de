/*
 * Wraps two Android SharedPreferences files, "loginPrefs" and "keretaPrefs", behind typed getters
 * and setters that use fixed string keys. Each file gets one editor, created once in the
 * constructor and reused by every setter. Setters therefore only stage values, and nothing reaches
 * the file or the getters until setCommit (login file) or setCommitkai (kereta file) runs. The two
 * editors are independent, so committing one leaves staged changes in the other pending. Getters
 * read straight from the preferences with a default per key, and indexed keys append a position
 * number to a base name.
 */
package library;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Sharedpref {
	/**
	 * The editors live as long as this object, so values must be set and committed through the
	 * same instance; another Sharedpref opens the same files but has its own editors, and its
	 * commit does not include values staged here.
	 */
	private SharedPreferences loginPreferences;
	private SharedPreferences.Editor loginPrefsEditor;
	private SharedPreferences keretaPreferences;
	private SharedPreferences.Editor keretaPrefsEditor;

	public Sharedpref(Context context) {
		// Both files are private to the app; the same name always opens the same file, so data
		// persists across instances and launches once committed.
		loginPreferences = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		keretaPreferences = context.getSharedPreferences("keretaPrefs", Context.MODE_PRIVATE);
		loginPrefsEditor = loginPreferences.edit();
		keretaPrefsEditor = keretaPreferences.edit();
	}

	/**
	 * Each key must be written and read with one type only: reading a key stored as a String
	 * through getInt or getBoolean throws ClassCastException.
	 */
	public void setKode(String val) {loginPrefsEditor.putString("kode", val);}

	/**
	 * The boxed Boolean is unboxed for putBoolean, so passing null throws NullPointerException;
	 * the same holds for setKolektif, setRememberme and setKeeplogin.
	 */
	public void setHome(Boolean val) {loginPrefsEditor.putBoolean("home", val);}

	public void setKolektif(Boolean val) {loginPrefsEditor.putBoolean("kolektif", val);}

	public void setTipe(String val) {loginPrefsEditor.putString("tipe", val);}

	public void setImei(String val) {loginPrefsEditor.putString("imei", val);}

	public void settokek(String val) {loginPrefsEditor.putString("tokek", val);}

	public void setBaseUrl(String val) {loginPrefsEditor.putString("baseurlnya", val);}
	
	/**
	 * String getters fall back to the empty string when the key was never committed, so an unset
	 * value and one saved as empty read the same.
	 */
	public String getBaseUrl() { return loginPreferences.getString("baseurlnya", ""); }

	public void setVersi(String val){loginPrefsEditor.putString("versi",val);}
	
	public String getVersi() { return loginPreferences.getString("versi", ""); }
	
	public void setBaseJPM(String val) {loginPrefsEditor.putString("baseJPMnya", val);}
	
	public String getBaseJPM() { return loginPreferences.getString("baseJPMnya", ""); }
	
	public void setBaseTRAIN(String val) {loginPrefsEditor.putString("basetrain", val);}
	
	public String getBaseTRAIN() { return loginPreferences.getString("basetrain", ""); }

	public void setOperator(String val) {loginPrefsEditor.putString("operator",val);}

	public void setYahooid(String val) {loginPrefsEditor.putString("yahooid",val);}

	public void setUsername(String val) {loginPrefsEditor.putString("username",val);}

	public void setIdagen(String val) {loginPrefsEditor.putString("idagen",val);}

	public void setNomorhp(String val) {loginPrefsEditor.putString("nomorhp",val);}
	
	public void setReferal(String val) {loginPrefsEditor.putString("referal",val);}
	
	public String getReferal() { return loginPreferences.getString("referal", ""); }

	public void setValidasi(String val) {loginPrefsEditor.putString("validasi",val);}

	public void setOTP(String val) {loginPrefsEditor.putString("OTP",val);}
	
	public String getOTP() { return loginPreferences.getString("OTP", ""); }

	public void setPassword(String val) {loginPrefsEditor.putString("password",val);}

	public void setPin(String val) {loginPrefsEditor.putString("pin",val);}

	public void setNama(String val) {loginPrefsEditor.putString("nama", val);}
	
	public void setOVO(String val) {loginPrefsEditor.putString("ovo",val);}
	
	public String getOVO() { return loginPreferences.getString("ovo", ""); }

	public void setlink(String val) {loginPrefsEditor.putString("link",val);}
	
	public String getlink() { return loginPreferences.getString("link",""); }

	public void setalfa(String val) {loginPrefsEditor.putString("alfa",val);}
	
	public String getalfa() { return loginPreferences.getString("alfa", ""); }

	public void setindo(String val) { loginPrefsEditor.putString("indo", val);}

	public String getindo() { return loginPreferences.getString("indo", ""); }

	public void setqris(String val) { loginPrefsEditor.putString("qris", val);}

	public String getqris() { return loginPreferences.getString("qris", ""); }

	public void setRememberme(Boolean val) { loginPrefsEditor.putBoolean("rememberLogin",val); }

	public void setKeeplogin(Boolean val) {loginPrefsEditor.putBoolean("keepLogin",val);}

	public void setPrefix(String val) {loginPrefsEditor.putString("prefix",val);}

	public String getPrefix() {return loginPreferences.getString("prefix","");}

	/**
	 * Besides the timeout, stamps today's date in the default time zone as an eight-digit yyyyMMdd
	 * integer under "logdate". Year, month and day occupy descending digit positions, so comparing
	 * two stamps numerically orders them by date. Both values stay staged until setCommit.
	 */
	public void setTimeouts(int val) {
		loginPrefsEditor.putInt("timeout",val);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String today = sdf.format(new Date());
		loginPrefsEditor.putInt("logdate",Integer.parseInt(today));
	}

	/**
	 * At commit, a staged clear is applied before any puts in the same editor, whatever the call
	 * order, so clear, then set, then commit keeps the new values and wipes the rest.
	 */
	public void setClear() {loginPrefsEditor.clear();}
	
	/**
	 * commit writes synchronously on the calling thread, and its boolean result is not passed back
	 * to the caller; only changes staged on the login editor are saved.
	 */
	public void setCommit() {loginPrefsEditor.commit();}

	public void setPrinter(String val) {loginPrefsEditor.putString("printer",val);}

	public String getPrinter() {return loginPreferences.getString("printer", "");}

	public String getTipe() {return loginPreferences.getString("tipe", "");}

	public String getTokek() {return loginPreferences.getString("tokek","");}

	public String getImei() {return loginPreferences.getString("imei","");}

	public String getOperator() {return loginPreferences.getString("operator","");}

	public String getKode() {return loginPreferences.getString("kode","");}

	public Boolean getHome() {return loginPreferences.getBoolean("home", false);}
	
	public Boolean getKolektif() {return loginPreferences.getBoolean("kolektif",false);}		

	public String getYahooid() {return loginPreferences.getString("yahooid", "");}

	public String getUsername() {return loginPreferences.getString("username", "");}

	public String getIdagen() {return loginPreferences.getString("idagen", "");}

	public String getNomorhp() {return loginPreferences.getString("nomorhp", "");}

	public String getValidasi() {return loginPreferences.getString("validasi", "");}

	public String getPassword() {return loginPreferences.getString("password", "");}

	public String getPin() {return loginPreferences.getString("pin", "");}

	public String getNama() {return loginPreferences.getString("nama","");}

	public Boolean getRememberme() {return loginPreferences.getBoolean("rememberLogin", false);}

	public Boolean getKeeplogin() {return loginPreferences.getBoolean("keepLogin", false);}

	/**
	 * An unset timeout reads -1, as does logdate, so both return -1 after setClear followed by
	 * setCommit.
	 */
	public int getTimeouts() {return loginPreferences.getInt("timeout", -1);}

	public int getLogdate() {return loginPreferences.getInt("logdate", -1);}
	
	public void setMsg(String val){ loginPrefsEditor.putString("msg", val); }

	public void setToken(String val){ loginPrefsEditor.putString("token", val); }

	public String getToken(){ return loginPreferences.getString("token","");	}

	public void setCenter(String val){ loginPrefsEditor.putString("center", val); }

	public String getCenter(){ return loginPreferences.getString("center", ""); }

	public String getMsg() {return loginPreferences.getString("msg", ""); }
	
	public void setTemp(String val){ loginPrefsEditor.putString("temp", val); }

	public String getTemp(){ return loginPreferences.getString("temp",""); }

	public void setActive_time(int val){ loginPrefsEditor.putInt("active_time", val);	}

	public void setnodialog(int val){ loginPrefsEditor.putInt("dialog", val); }
	
	/**
	 * Unset defaults differ per key: 1 here, 10 for timeoutjp, -1 for loop_news and 0 for
	 * active_time.
	 */
	public int getnodialog() {return loginPreferences.getInt("dialog",1); }

	public int getActive_time() {return loginPreferences.getInt("active_time", 0);	}
	
	public void setBank(String val){ loginPrefsEditor.putString("bank",val); }

	/**
	 * This is the only getter whose default comes from the caller, so an unset bank returns def.
	 */
	public String getBank(String def) {return loginPreferences.getString("bank",def); }

	public void setKonekjb(boolean val){ loginPrefsEditor.putBoolean("konekjb", val); }

	public Boolean getKonekjb() {return loginPreferences.getBoolean("konekjb", false); }
	
	public void setTimeoutJP(int val){ loginPrefsEditor.putInt("timeoutjp",val); }

	public int getTimeoutJP(){ return loginPreferences.getInt("timeoutjp",10); }
	
	public void setLoop_news(int val){ loginPrefsEditor.putInt("loop_news",val); }

	public int getLoop_news(){ return loginPreferences.getInt("loop_news",-1); }
	
	/**
	 * Stages a clear of keretaPrefs only, leaving login data untouched; nothing changes on disk
	 * until setCommitkai.
	 */
	public void setClearkai() {keretaPrefsEditor.clear();}

	public void setCommitkai() {keretaPrefsEditor.commit();}

	/**
	 * This and the following trip fields live in keretaPrefs and are saved by setCommitkai, not
	 * setCommit.
	 */
	public void setSession_id(String val){ keretaPrefsEditor.putString("session_id", val);}

	public String getSession_id(){ return keretaPreferences.getString("session_id",""); }

	public void setPerjalanan(int val){ keretaPrefsEditor.putInt("perjalanan",val);}

	public int getPerjalanan(){ return keretaPreferences.getInt("perjalanan",0);}

	public void setDari_stasiun(String val){ keretaPrefsEditor.putString("dari_stasiun",val);}

	public String getDari_stasiun(){ return keretaPreferences.getString("dari_stasiun","");}

	public void setKe_stasiun(String val){ keretaPrefsEditor.putString("ke_stasiun",val);}

	public String getKe_stasiun(){ return keretaPreferences.getString("ke_stasiun","");}

	public void setTanggal_b(String val){ keretaPrefsEditor.putString("tanggal_b",val);}

	public String getTanggal_b(){ return keretaPreferences.getString("tanggal_b","");}

	public void setTanggal_k(String val){ keretaPrefsEditor.putString("tanggal_k",val);}

	/**
	 * jpin belongs to the login file even though it sits among the kereta accessors, so setCommit
	 * saves it and setClearkai leaves it alone.
	 */
	public void setjpin(String val){ loginPrefsEditor.putString("jpin",val);}

	public String getjpin(){ return loginPreferences.getString("jpin",""); }

	public void setLatitude(String val){ loginPrefsEditor.putString("latitude",val);	}

	/**
	 * Keys are case-sensitive, so "Longtitude" here and "latitude" above must be read with exactly
	 * these spellings, as must "Tgl_akhir" versus "tgl_awal".
	 */
	public void setLongtitude(String val){ loginPrefsEditor.putString("Longtitude",val);}

	public String getLatitude() {return loginPreferences.getString("latitude","");}

	public String getLongtitude() {return loginPreferences.getString("Longtitude","");}

	public void setTgl_akhir(String val){ loginPrefsEditor.putString("Tgl_akhir",val);}

	public String getTgl_akhir(){ return loginPreferences.getString("Tgl_akhir","");}

	public void setTgl_awal(String val){ loginPrefsEditor.putString("tgl_awal",val);}

	public String getTgl_awal(){ return loginPreferences.getString("tgl_awal","");}
	
	public void setKeterangan(String val){ loginPrefsEditor.putString("Keterangan",val); }

	public String getKeterangan(){ return loginPreferences.getString("Keterangan",""); }
	
	public void setCheckHarga(String val){ loginPrefsEditor.putString("CheckHarga",val); }

	public String getCheckHarga(){ return loginPreferences.getString("CheckHarga",""); }
	
	public void setStatusOtomax(String val){ loginPrefsEditor.putString("StatusOtomax",val); }

	public String getStatusOtomax(){ return loginPreferences.getString("StatusOtomax",""); }

	/**
	 * Indexed keys join the base name and the position, so position 3 gives "kereta_no3". No count
	 * is stored, so readers must know how many positions were written. An index that was never set
	 * returns "", and only setClearkai removes these keys.
	 */
	public void setKereta_no (int position, String val){ keretaPrefsEditor.putString("kereta_no"+position, val); }

	public String getKereta_no(int idx){ return keretaPreferences.getString("kereta_no"+idx,""); }

	public void setKereta_nama(int position, String val){ keretaPrefsEditor.putString("kereta_nama"+position, val); }

	public String getKereta_nama(int idx){ return keretaPreferences.getString("kereta_nama"+idx,""); }

	public void setKelas (int position, String val){ keretaPrefsEditor.putString("kelas"+position, val);	}

	public String getKelas(int idx){ return keretaPreferences.getString("kelas"+idx,"");	}

	public void setSubkelas(int position, String val){ keretaPrefsEditor.putString("subkelas"+position, val); }

	public String getSubkelas(int idx){ return keretaPreferences.getString("subkelas"+idx,""); }

	public void setKode_pesanan(String val){ keretaPrefsEditor.putString("kode_pesanan",val);}

	public String getKode_pesanan(){ return keretaPreferences.getString("kode_pesanan",""); }

	public void setWaktu_pesanan(int val){ keretaPrefsEditor.putInt("waktu_pesanan",val); }

	public int getWaktu_pesanan(){ return keretaPreferences.getInt("waktu_pesanan",0); }

	public void setDetail (int position, String val){ keretaPrefsEditor.putString("detail"+position, val);	}

	public String getDetail(int idx){ return keretaPreferences.getString("detail"+idx,""); }

	public void setKursi(int position, String val){ keretaPrefsEditor.putString("kursi"+position, val);	}

	public String getKursi(int idx){ return keretaPreferences.getString("kursi"+idx,""); }
	
	public void setGerbongterpilih(int position, String val){ keretaPrefsEditor.putString("gerbongterpilih"+position, val); }

	public String getGerbongterpilih(int idx){ return keretaPreferences.getString("gerbongterpilih"+idx,""); }
	
	public void setKursiterpilih(int position, String val){ keretaPrefsEditor.putString("kursiterpilih"+position, val); }

	public String getKursiterpilih(int idx){ return keretaPreferences.getString("kursiterpilih"+idx,""); }

	/**
	 * The value comes before the position, the reverse of the kereta indexed setters. The key is
	 * stored in the login file, so setClearkai does not remove it.
	 */
	public void setFromtable(String val, int position){ loginPrefsEditor.putString("fromtable"+position,val); }

	/**
	 * An unset position returns "-" rather than the empty string the other getters use.
	 */
	public String getFromtable(int position){ return loginPreferences.getString("fromtable"+position,"-"); }
}
