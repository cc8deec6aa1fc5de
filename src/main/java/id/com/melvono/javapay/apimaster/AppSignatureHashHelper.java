/*
 * Derives one short hash string per signing certificate of the running package; getAppSignatures
 * reads the certificates through the package manager and passes each, with the package name, to
 * the private hash step, keeping the results in certificate order. Failures are logged rather than
 * thrown: a missing package gives an empty list, and a missing digest algorithm drops that entry.
 */
package id.com.melvono.javapay.apimaster;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Computes the app hash that an SMS must carry for the SMS Retriever API to hand it to this app:
 * the first 11 Base64 characters of the first 9 bytes of SHA-256("<package> <signature>").
 */
public class AppSignatureHashHelper extends ContextWrapper {
    public static final String TAG = AppSignatureHashHelper.class.getSimpleName();
    private static final String HASH_TYPE = "SHA-256";
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    public AppSignatureHashHelper(Context context) {
        super(context);
    }

    /** One hash for each signature of this package. */
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appSignatures = new ArrayList<>();
        try {
            String packageName = getPackageName();
            Signature[] signatures = getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                String hash = hash(packageName, signature.toCharsString());
                // A null from hash means the digest was unavailable; that certificate is left out,
                // so the list can be shorter than the certificates.
                if (hash != null) {
                    appSignatures.add(hash);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found", e);
        }
        return appSignatures;
    }

    private static String hash(String packageName, String signature) {
        // Package name and certificate text are joined by a single space before hashing.
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            // Nine bytes are 72 bits, which Base64 without padding writes as twelve characters;
            // the substring below keeps eleven of them.
            byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, NUM_HASHED_BYTES);
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            return base64Hash.substring(0, NUM_BASE64_CHAR);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No " + HASH_TYPE, e);
            return null;
        }
    }
}
