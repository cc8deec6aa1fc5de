/*
 * Turns date strings, numbers and status codes into display text, and holds three static counters
 * that every instance shares; the only instance state is the Calendar used by getLastdayofMonth.
 */
package library;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class format {
	private static int jmlpsn,jmlpsn2,jmlpsn3;
	private Calendar calendar;

	public String getFormatdate(String val) {
		// The input needs a space and two dashes in its first part: "yyyy-MM-dd t" becomes
		// "dd/MM/yyyy t"; anything else throws ArrayIndexOutOfBoundsException.
		String[] sp = val.toString().split(" ");
		String[] sp1 = sp[0].split("-");
		val = sp1[2]+"/"+sp1[1]+"/"+sp1[0]+" "+sp[1];
		return val;
	}

	public String getStatus(String val) {
		if (val.equals("1")) {
			val = "Request -> ";
		} else if (val.equals("2") || val.equals("3")) {
			val = "Response <- ";
		}
		return val;
	}

	public String getMoneyformat(String val) {
		// The German locale groups digits with dots, so "1500000" gives "1.500.000"; input that is
		// not an int throws NumberFormatException.
		NumberFormat formatter = NumberFormat.getNumberInstance(new Locale("de"));
		return formatter.format(Integer.valueOf(val));
	}
	
	public String getMoney_zero(String val) {
		String b = "";
		// Adds 10 minus length zeros, padding to 10 characters: "123" gets seven; values of ten or
		// more characters come back unchanged.
		for(int i=1;i<11-val.length();i++){
			b = b+"0";
		}
		val = b+val;
		return val;
	}	
	
	public static void setJmlpsn(int jml) {
		jmlpsn = jml;
	}
	
	public static void setJmlpsn2(int jml) {
		jmlpsn2 = jml;
	}
	
	public static void setJmlpsn3(int jml) {
		jmlpsn3 = jml;
	}
	
	public static int getJmlpsn() {
		return jmlpsn;
	}
	
	public static int getJmlpsn2() {
		return jmlpsn2;
	}
	
	public static int getJmlpsn3() {
		return jmlpsn3;
	}

	public String getToday(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	public String getDate(String newformat,String date,String oldformat) {
		String result = "";
		Date d = null;
		try {
			d = new SimpleDateFormat(oldformat).parse(date);
			result = new SimpleDateFormat(newformat).format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getNow() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(new Date());
	}

	public int getNown() {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
		// The leading zero is lost: 09:05 gives 905.
		return Integer.valueOf(sdf.format(new Date()));
	}

	public int getLastdayofMonth(String format, int plus){
		// last day of the month before the shifted month
		calendar = Calendar.getInstance();
		// plus 0 gives the previous month's last day and plus 1 the current month's; format must
		// yield digits only, such as "dd".
		calendar.add(Calendar.MONTH, plus);
		calendar.set(Calendar.DATE, 1);
		calendar.add(Calendar.DATE, -1);
		Date maxDate = calendar.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return Integer.valueOf(sdf.format(maxDate));
	}

	public String getHari(int hari){
		String arr [] = {"Senin", "Selasa", "Rabu" , "Kamis" , "Jum'at" , "Sabtu" , "Minggu"};
		// The argument is 1-based; anything outside 1..7, or 1..12 in getBulan, throws
		// ArrayIndexOutOfBoundsException.
		return arr[hari -1];
	}

	public String getBulan(int bulan){
		String arr [] = {"Januari","Februari","Maret","April","Mei","Juni","Juli","Agustus","September","Oktober","November","Desember"};
		return arr[bulan -1];
	}
}
