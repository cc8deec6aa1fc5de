/*
 * Reads and writes the tb_history, tb_trx and tb_tiket tables through a database that open must
 * obtain before any other call. The select methods refill the list fields, and the matching
 * getters return them, so a getter gives the lists from the most recent select. selecttiket leaves
 * the status and destination lists from an earlier call in place. The insert methods store the row
 * id in a static field shared by every instance and keep the inserted values for the plain
 * getters. The counter methods query tb_history by text match.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import library.format;

public class tbHistory {

	private dbHelper dbh;
	private format f;
	private SQLiteDatabase sdb;
	private ContentValues values;
	private String[] allColumns = { dbHelper.COLUMN_ID, dbHelper.COLUMN_DATE,
			dbHelper.COLUMN_MESSAGE, dbHelper.COLUMN_STATUS,
			dbHelper.COLUMN_TUJUAN };

	Cursor cursor;
	private ArrayList alDate;
	private ArrayList alTujuan;
	private ArrayList alMessage;
	private ArrayList alStatus;
	private ArrayList msg;

	/**
	 * Static, so getId reports the row id from the last insert by any instance;
	 * SQLiteDatabase.insert gives -1 when the insert fails.
	 */
	private static long id;
	private String date;
	private String message;
	private String msg2;
	private String status;
	private String tujuan;

	private int counter;

	public tbHistory(Context context) {
		dbh = new dbHelper(context);
		f = new format();
	}

	public void open() throws SQLException {
		sdb = dbh.getWritableDatabase();
	}

	/**
	 * Closing the helper also closes the database from open, so open must run again before further
	 * queries.
	 */
	public void close() {
		dbh.close();
	}

	public void selectHistoryall() {
		alDate = new ArrayList();
		alMessage = new ArrayList();
		alStatus = new ArrayList();
		alTujuan = new ArrayList();
		msg = new ArrayList();
		// status is a text column, so SQLite turns the literal 1 into text and only rows stored as
		// "1" match.
		cursor = sdb.rawQuery("SELECT * FROM tb_trx where status=1 ", null);

		// Walking from the last row back to the first lists rows in reverse of the query's order;
		// an empty result skips the loop and leaves empty lists.
		for (cursor.moveToLast(); !cursor.isBeforeFirst(); cursor
				.moveToPrevious()) {
			String date = f.getDate("yyyy/MM/dd HH:mm:ss", cursor.getString(1),
					"yyyy-MM-dd HH:mm:ss");
			date = date.replace("/", "-");
			String status = cursor.getString(4);
			String msg = cursor.getString(2);
			String tjn = cursor.getString(3);
			// Builds a query-string fragment; for product A1 and destination B2 it gives
			// &kode_produk=A1&tujuan=B2&tgl_entri= followed by the date.
			String messages = "&kode_produk=" + msg + "&tujuan=" + tjn + "&tgl_entri="
					+ date;

			alDate.add(date);
			alMessage.add(messages);
			alStatus.add(status);
			alTujuan.add(tjn);
			this.msg.add(msg);
		}
		cursor.close();

	}

	public void selecttiket() {
		alDate = new ArrayList();
		alMessage = new ArrayList();
		msg = new ArrayList();
		cursor = sdb.rawQuery("SELECT * FROM tb_tiket", null);

		for (cursor.moveToLast(); !cursor.isBeforeFirst(); cursor
				.moveToPrevious()) {
			String date = f.getDate("yyyy/MM/dd HH:mm:ss", cursor.getString(1),
					"yyyy-MM-dd HH:mm:ss");
			date = date.replace("/", "-");
			String messages = cursor.getString(2);
			alDate.add(date);
			alMessage.add(messages);
		}
		cursor.close();

	}

	public void selectHistoryNow() {
		alDate = new ArrayList();
		alMessage = new ArrayList();
		alStatus = new ArrayList();
		// Takes at most ten rows without converting dates, in the order SQLite returns them, then
		// lists them backwards.
		cursor = sdb.rawQuery("SELECT * FROM tb_trx LIMIT 10", null);

		for (cursor.moveToLast(); !cursor.isBeforeFirst(); cursor
				.moveToPrevious()) {
			String date = cursor.getString(1);
			String status = cursor.getString(4);

			String msg = cursor.getString(2);
			String messages = msg;

			alDate.add(date);
			alMessage.add(messages);
			alStatus.add(status);
		}
		cursor.close();

	}

	public int getCounter(String message) {
		// Counts tb_history rows whose date lies later than the current UTC time from
		// julianday('now') and whose message contains the given text; % and _ inside that text act
		// as LIKE wildcards.
		cursor = sdb
				.rawQuery(
						"SELECT  COUNT(*)+0  as C FROM tb_history  WHERE julianday(tgl_entri) - julianday('now')  > 0 AND pesan LIKE ?",
						new String[] { "%" + message + "%" });
		cursor.moveToFirst();
		counter = cursor.getInt(0);
		cursor.close();
		return counter;
	}

	public String getCounter2text(String tujuan, String raw_msg) {
		cursor = sdb
				.rawQuery(
						"SELECT  pesan FROM tb_history  WHERE julianday(tgl_entri) - julianday('now')  > 0 AND pesan LIKE ? AND pesan LIKE ?",
						new String[] { "%" + tujuan + "%", "%" + raw_msg + "%" });
		// Takes the last matching row in SQLite's order, so at least one match must exist for the
		// column read to succeed.
		cursor.moveToLast();
		message = cursor.getString(0);
		cursor.close();

		return message;
	}

	public int getCounter2(String tujuan, String raw_msg) {
		cursor = sdb
				.rawQuery(
						"SELECT  COUNT(*)+0  as C FROM tb_history  WHERE julianday(tgl_entri) - julianday('now')  > 0 AND pesan LIKE ? AND pesan LIKE ?",
						new String[] { "%" + tujuan + "%", "%" + raw_msg + "%" });

		cursor.moveToFirst();
		counter = cursor.getInt(0);
		cursor.close();

		return counter;
	}
	
	public void hapus_record(String tujuan) {
		// a null destination matches no row
		if (tujuan == null) {
			return;
		}
		sdb.delete(dbHelper.TABLE_NAME4, " status = 1 and tujuan=?", new String[] { tujuan });
	}
	
	public void deleteYesterday() {
		// Removes tb_trx rows dated before yesterday's UTC date; rows from yesterday and today
		// stay.
		sdb.delete(dbHelper.TABLE_NAME4, " DATE(tgl_entri) < DATE(julianday('now'),'-1 days')" , null);
	}

	public void insertHistory(String date, String message, String status) {
		values = new ContentValues();
		values.put(dbHelper.COLUMN_DATE, date);
		values.put(dbHelper.COLUMN_MESSAGE, message);
		values.put(dbHelper.COLUMN_STATUS, status);
		// Only three columns are set here; tb_history has no tujuan column, unlike tb_trx, which
		// insertHistory2 fills.
		id = sdb.insert(dbHelper.TABLE_NAME, null, values);
		this.date = date;
		this.message = message;
		this.status = status;
	}
	
	
	private void testderive(){
		ContentValues values = new ContentValues();
		values.put(dbHelper.COLUMN_DATE, f.getToday("yyyy-MM-dd HH:mm:ss"));
		values.put(dbHelper.uri, "test");
		values.put(dbHelper.deskripsi, "test");
		values.put(dbHelper.kode_bayar, "test");
		values.put(dbHelper.sa, "test");
		values.put(dbHelper.jenis, "test");
		
		id = sdb.insert(dbHelper.TABLE_MENU, null, values);
	}

	public void insertHistory2(String date, String message, String status,
			String tujuan) {
		values = new ContentValues();
		values.put(dbHelper.COLUMN_DATE, date);
		values.put(dbHelper.COLUMN_MESSAGE, message);
		values.put(dbHelper.COLUMN_STATUS, status);
		values.put(dbHelper.COLUMN_TUJUAN, tujuan);
		id = sdb.insert(dbHelper.TABLE_NAME4, null, values);
		this.date = date;
		this.message = message;
		this.status = status;
		this.tujuan = tujuan;
	}

	public void insertHistory3(String date, String message) {
		values = new ContentValues();
		values.put(dbHelper.COLUMN_DATE, date);
		values.put(dbHelper.COLUMN_MESSAGE, message);

		id = sdb.insert(dbHelper.TABLE_NAME5, null, values);
		this.date = date;
		this.message = message;
	}

	public static long getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public String getMessage() {
		return message;
	}

	public String getStatus() {
		return status;
	}

	public ArrayList getAlTujuan() {
		return alTujuan;
	}

	public ArrayList getAlDate() {
		return alDate;
	}

	public ArrayList getAlMessage() {
		return alMessage;
	}

	public ArrayList getAlmsg() {
		return msg;
	}

	public ArrayList getAlStatus() {
		return alStatus;
	}

}
