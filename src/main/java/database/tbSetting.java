/*
 * Reads and updates the single seeded tb_setting row, and open must run first. kode starts as the
 * database name while the seeded row's kode is empty, so selectSetting should run before an update
 * for the update's kode match to find that row.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class tbSetting {

	private dbHelper dbh;
	private SQLiteDatabase sdb;
	private ContentValues values;
	private String[] allColumns = { dbHelper.COLUMN_ID2,
			dbHelper.COLUMN_DATE2, dbHelper.COLUMN_MESSAGE2 };

	Cursor cursor;
	private String kode = dbHelper.getDb_name();
	private String nama;
	private static int timeout;
	private String version;

	public tbSetting(Context context) {
		dbh = new dbHelper(context);
	}

	public void open() throws SQLException {
		sdb = dbh.getWritableDatabase();
	}

	public void close() {
		dbh.close();
	}

	public void selectSetting() {
		cursor = sdb.rawQuery("SELECT * FROM tb_setting", null);

		// Only the first row is read, and the timeout column at index 2 is skipped.
		cursor.moveToFirst();

		setKode(cursor.getString(0));
		setNama(cursor.getString(1));
		setVersion(cursor.getString(3));
		cursor.close();

	}

	public void updateSetingTimeout(int timeout) {
		values = new ContentValues();
		values.put(dbHelper.COLUMN_TIMEOUT, timeout);
		// The row is picked by the current kode field, as set by selectSetting or at construction.
		sdb.update(dbHelper.TABLE_NAME3, values, dbHelper.COLUMN_ID3 + "= '"
				+ kode + "'", null);

	}

	public void updateSetingVersi(String version) {
		values = new ContentValues();
		values.put(dbHelper.COLUMN_VERSION, version);
		sdb.update(dbHelper.TABLE_NAME3, values, dbHelper.COLUMN_ID3 + "= '"
				+ kode + "'", null);

	}

	public void setKode(String kode) {
		this.kode = kode;
	}

	public void setNama(String nama) {
		this.nama = nama;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getKode() {
		return kode;
	}

	public String getNama() {
		return nama;
	}

	public String getVersion() {
		return version;
	}

}
