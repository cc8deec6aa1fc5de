// Stand-in for the app's backend: small helpers shared by all areas (AES of the app's fields,
// phone numbers, money and date formats, HTML escaping).
package standin;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Util {
    static final Random RND = new Random();
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private Util() {}

    /** The app's AESUtils key: the date as ddMMddyyyyMMddMM. */
    static String aesKey(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("ddMMddyyyyMMddMM"));
    }

    static String encrypt(String v) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey(LocalDate.now()).getBytes(StandardCharsets.US_ASCII), "AES"));
        return Base64.getMimeEncoder().encodeToString(c.doFinal(v.getBytes(StandardCharsets.UTF_8))) + "\n";
    }

    /** Decrypts a field as AESUtils encrypted it (today's key, or the day before/after);
     *  a value that decrypts with none of them is returned as it came. */
    static String decrypt(String raw) {
        if (raw == null) return "";
        String b64 = raw.replace("\r", "").replace("\n", "").trim().replace(' ', '+');
        if (b64.isEmpty()) return "";
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return raw.trim();
        }
        if (bytes.length == 0 || bytes.length % 16 != 0) return raw.trim();
        LocalDate today = LocalDate.now();
        for (LocalDate d : new LocalDate[] {today, today.minusDays(1), today.plusDays(1)}) {
            try {
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey(d).getBytes(StandardCharsets.US_ASCII), "AES"));
                byte[] out = c.doFinal(bytes);
                String s = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(out)).toString();
                if (s.chars().noneMatch(ch -> ch < 0x20 && ch != '\n' && ch != '\t')) return s;
            } catch (CharacterCodingException e) {
                // wrong key
            } catch (Exception e) {
                // wrong key or padding
            }
        }
        return raw.trim();
    }

    /** A phone number in the 08... form: digits only, 62/+62 prefix turned into 0. */
    static String phone(String s) {
        if (s == null) return "";
        String d = s.replaceAll("[^0-9]", "");
        if (d.startsWith("62")) d = "0" + d.substring(2);
        else if (d.startsWith("8")) d = "0" + d;
        return d;
    }

    /** A device id as the app sends it in its several forms: letters and digits only, upper case. */
    static String device(String s) {
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    static String money(long v) {
        String s = String.valueOf(Math.abs(v));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) b.append('.');
            b.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + b;
    }

    static long num(String s) {
        if (s == null) return 0;
        String d = s.replaceAll("[^0-9-]", "");
        if (d.isEmpty() || d.equals("-")) return 0;
        try {
            return Long.parseLong(d);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(RND.nextInt(10));
        return b.toString();
    }

    static String now() {
        return LocalDateTime.now().format(TS);
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A JavaScript string literal in single quotes, for onclick attributes. */
    static String js(String s) {
        return "'" + esc(s.replace("\\", "\\\\").replace("'", "\\'")) + "'";
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }
}
