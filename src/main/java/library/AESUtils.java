/*
 * Encrypts UTF-8 text with AES and returns Base64 text. encrypt keys the cipher with the date text
 * fixed at class load, and encryptRES keys it with the constant fixedKey. Both build a
 * SecretKeySpec from the key string's bytes, take the provider's default mode for the bare "AES"
 * name, and Base64-encode with DEFAULT flags.
 */
package library;

import android.util.Base64;

import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    /**
     * Assigned in the same statement as dateKey, so it holds the class-load day's text for the
     * whole life of the process.
     */
    public static String dt;

    // Key derived from the current date; the same text is exposed through dt
    private static final String dateKey = dt = new SimpleDateFormat("ddMMddyyyyMMddMM", Locale.getDefault()).format(new Date());
    private static final String fixedKey = "REPLACE_WITH_KEY";
    private static final String ALGORITHM = "AES";

    public AESUtils() {

    }

    public static String encrypt(String value) throws Exception {
        Key key = generateKey();
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedByteValue = cipher.doFinal(value.getBytes("utf-8"));
        String encryptedValue64 = Base64.encodeToString(encryptedByteValue, Base64.DEFAULT);
        return encryptedValue64;
    }

    private static Key generateKey() {
        // The date pattern yields 16 digit characters, so with ASCII digits the key is 16 bytes,
        // the AES-128 key size.
        Key key = new SecretKeySpec(dateKey.getBytes(), ALGORITHM);
        return key;
    }

    public static String encryptRES(String value) throws Exception {
        Key key = generateKeyRES();
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedByteValue = cipher.doFinal(value.getBytes("utf-8"));
        String encryptedValue64 = Base64.encodeToString(encryptedByteValue, Base64.DEFAULT);
        return encryptedValue64;
    }

    private static Key generateKeyRES() {
        Key key = new SecretKeySpec(fixedKey.getBytes(), ALGORITHM);
        return key;
    }
}
