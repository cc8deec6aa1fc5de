/*
 * Defines the SQLite schema of six tables and their column-name constants, which the table classes
 * in this package use to build queries and ContentValues. The database file name is a static value
 * that must be set through setDb_name before any helper is built, because the constructor hands it
 * to SQLiteOpenHelper. On first open onCreate builds every table and seeds one settings row. A
 * raised version makes onUpgrade drop every table and run onCreate again, so all stored rows are
 * lost.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class dbHelper extends SQLiteOpenHelper {

	/* CONSTAN */
	private static final int db_version = 13;
	/**
	 * Shared by every helper instance and read by tbSetting as its initial key; it stays null
	 * until setDb_name runs.
	 */
	private static String db_name;

	/* TABLE NAMES */
	public static final String TABLE_NAME = "tb_history";
	public static final String TABLE_NAME2 = "tb_message";
	public static final String TABLE_NAME3 = "tb_setting";
	public static final String TABLE_NAME4 = "tb_trx";
	public static final String TABLE_NAME5 = "tb_tiket";
	public static final String TABLE_MENU = "tb_menu";
	
	/* TABEL HISTORY */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DATE = "tgl_entri";
	public static final String COLUMN_MESSAGE = "pesan";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TUJUAN = "tujuan";
	
	/* TABEL MESSAGE */
	public static final String COLUMN_ID2 = "_id";
	public static final String COLUMN_DATE2 = "tgl_entri";
	public static final String COLUMN_MESSAGE2 = "pesan";

	/* TABEL SETTING */
	public static final String COLUMN_ID3 = "kode";
	public static final String COLUMN_NAME = "nama";
	public static final String COLUMN_TIMEOUT = "timeout";
	public static final String COLUMN_VERSION = "version";
	
	
	/* TABEL MENU */
	public static final String deskripsi = "deskripsi";
	public static final String uri = "uri";
	public static final String kode_bayar = "kode_bayar";
	public static final String sa = "sa";
	public static final String keterangan = "keterangan";
	public static final String jenis = "jenis";
	
	

	/* TABLE */
	private static final String db_createhistory = "CREATE TABLE "
			+ TABLE_NAME + "(" + COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_DATE
			+ " VARCHAR(19) NOT NULL," + COLUMN_MESSAGE
			+ " VARCHAR(2048) NOT NULL," + COLUMN_STATUS + " VARCHAR(1) NOT NULL)";

	/**
	 * tb_message declares _id as a plain INTEGER PRIMARY KEY without AUTOINCREMENT, and tbMessage
	 * supplies the id itself when inserting.
	 */
	private static final String db_createmessage = "CREATE TABLE "
			+ TABLE_NAME2 + "(" + COLUMN_ID2 + " INTEGER PRIMARY KEY, "
			+ COLUMN_DATE2 + " VARCHAR(19) NOT NULL," + COLUMN_MESSAGE2
			+ " VARCHAR(9000) NOT NULL)";

	/**
	 * tb_setting has no primary key; tbSetting picks rows for its updates by matching kode.
	 */
	private static final String db_createsetting = "CREATE TABLE "
			+ TABLE_NAME3 + "(" + COLUMN_ID3 + " VARCHAR(19) NOT NULL, "
			+ COLUMN_NAME + " VARCHAR(128) NOT NULL," + COLUMN_TIMEOUT
			+ " INT NOT NULL," + COLUMN_VERSION + " VARCHAR(5) NOT NULL)";
	
	private static final String db_createtrx = "CREATE TABLE "
			+ TABLE_NAME4 + "(" + COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_DATE
			+ " VARCHAR(19) NOT NULL," + COLUMN_MESSAGE
			+ " VARCHAR(2048) NOT NULL," + COLUMN_TUJUAN
			+ " VARCHAR(2048) NOT NULL," + COLUMN_STATUS + " VARCHAR(1) NOT NULL)";

	private static final String db_createtiket = "CREATE TABLE "
			+ TABLE_NAME5 + "(" + COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_DATE
			+ " VARCHAR(19) NOT NULL," + COLUMN_MESSAGE
			+ " VARCHAR(2048) NOT NULL )";
	
	
	private static final String db_createmenu = "CREATE TABLE "
			+ TABLE_MENU + "(" + COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_DATE
			+ " VARCHAR(19) NOT NULL," + uri
			+ " VARCHAR(1000) NOT NULL," + deskripsi + " VARCHAR(1000) NOT NULL,"
			+ kode_bayar + " VARCHAR(1000) NOT NULL,"
			+ sa + " VARCHAR(1000) NOT NULL,"
			+ keterangan + " VARCHAR(1000) NOT NULL,"
			+ jenis + " VARCHAR(1000) NOT NULL)";

	/**
	 * The name is read here at construction, so a later setDb_name call does not affect helpers
	 * already built.
	 */
	public dbHelper(Context context) {
		super(context, db_name, null, db_version);
	}

	public static void setDb_name(String val) {
		 db_name = val;
	 }
	
	public static String getDb_name() {
		return db_name;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are created before the seed insert below, which puts one tb_setting row with an
		// empty kode, the database name as nama, timeout 11 and version 1.1.2.
		db.execSQL(db_createhistory);
		db.execSQL(db_createmessage);
		db.execSQL(db_createsetting);
		db.execSQL(db_createtrx);
		db.execSQL(db_createtiket);
		db.execSQL(db_createmenu);
		
		
		/* Default Setting */

		db.execSQL("INSERT INTO " + TABLE_NAME3 + "(" + COLUMN_ID3 + ","
				+ COLUMN_NAME + ", " + COLUMN_TIMEOUT + ", " + COLUMN_VERSION
				+ ") VALUES('','" + db_name + "', " + 11 + ", '1.1.2')");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(dbHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");

		// Tables are dropped in turn and then rebuilt by onCreate, so the seed tb_setting row
		// returns while every other stored row is gone.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME2);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME3);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME4);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME5);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MENU);
		

		onCreate(db);
	}

}
