/*
 * Keeps one message per caller-chosen _id in tb_message, inserting or updating by that id, and
 * reads it back with its age and formatted dates. open must run before either method.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class tbMessage {

	private dbHelper dbh;
	private SQLiteDatabase sdb;
	private ContentValues values;
	private String[] allColumns = { dbHelper.COLUMN_ID2,
			dbHelper.COLUMN_DATE2, dbHelper.COLUMN_MESSAGE2 };

	Cursor cursor;
	private String[] messagetop;

	private static long id;
	private String date;
	private String message;

	public tbMessage(Context context) {
		dbh = new dbHelper(context);
	}

	public void open() throws SQLException {
		sdb = dbh.getWritableDatabase();
	}

	public void close() {
		dbh.close();
	}

	public String[] selectMessagetop(int _id) {

		// A COUNT query runs first, so the detail query runs only when the row exists; otherwise
		// fixed placeholders are returned.
		cursor = sdb.rawQuery(
				"SELECT COUNT(*) as jml FROM tb_message WHERE _id = " + _id,
				null);

		cursor.moveToFirst();

		int counter = cursor.getInt(0);
		cursor.close();
		messagetop = new String[5];

		if (counter > 0) {
			// m is whole minutes between local now and tgl_entri, truncated by integer division:
			// an entry 150 seconds old gives 2. tgl, tg and t are the date-time, the date and the
			// day of month.
			cursor = sdb
					.rawQuery(
							"SELECT pesan, ((strftime('%s', 'now', 'localtime') - "
									+ "strftime('%s', tgl_entri))/60) as m, "
									+

									"strftime('%d/%m/%Y %H:%M:%S', tgl_entri)" + " as tgl, "
									+ "strftime('%d/%m/%Y', tgl_entri) as tg, "
									+ "strftime('%d', tgl_entri) as t  "
									+ "FROM tb_message WHERE _id = " + _id
									+ " ORDER BY _id DESC LIMIT 1", null);

			cursor.moveToFirst();
			messagetop[0] = cursor.getString(0);
			messagetop[1] = cursor.getString(1);
			messagetop[2] = cursor.getString(2);
			messagetop[3] = cursor.getString(3);
			messagetop[4] = cursor.getString(4);
			cursor.close();
		} else {
			messagetop[0] = "-";
			// Without a stored row the age defaults to fifteen minutes.
			messagetop[1] = "15";
			messagetop[2] = "-";
			messagetop[3] = "-";
			messagetop[4] = "-";
		}

		return messagetop;
	}

	public void insertUpdateProfil(String date, String message, int _id) {
		cursor = sdb.rawQuery(
				"SELECT COUNT(*) as jml FROM tb_message WHERE _id = " + _id,
				null);

		cursor.moveToFirst();

		int counter = cursor.getInt(0);
		cursor.close();
		values = new ContentValues();
		values.put(dbHelper.COLUMN_DATE2, date);
		values.put(dbHelper.COLUMN_MESSAGE2, message);
		// _id is set only on insert, since an update keeps the row's existing key.
		if (counter == 0) {
			values.put(dbHelper.COLUMN_ID2, _id);
			sdb.insert(dbHelper.TABLE_NAME2, null, values);
		} else {
			sdb.update(dbHelper.TABLE_NAME2, values, dbHelper.COLUMN_ID2 + " = "
					+ _id, null);
		}
	}

}
