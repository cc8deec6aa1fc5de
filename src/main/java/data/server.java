/*
 * Holds two fixed strings, set once in a static initializer, and exposes them through static
 * getters.
 */
package data;

public class server {
	private static String ymCenter;
	private static String ymSender;
	
	static{

		ymCenter = "ym_user@chat.example";
		ymSender = "ym_user@chat.example";
		
	}
	
	public static String getYmCenter() {
		return ymCenter;
	}

	public static String getYmSender() {
		return ymSender;
	}


}
