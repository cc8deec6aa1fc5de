/*
 * Prepares a TLS-required XMPP connection to a fixed host and domain, using a resource name built
 * from device details. The connection lives in a static field, so each construction replaces the
 * one getConnection returns. The constructor only builds the connection object and does not open
 * it.
 */
package library;

import android.os.Build;
import android.util.Log;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class sessionXMPP {
    private static final String tokenya="";
    private static final String DOMAIN = "xmpp.example";
    private static final String HOST = "xmpp.example";
    /**
     * Null until the first construction.
     */
    private static AbstractXMPPConnection connection;
    private Sharedpref sp;

    public sessionXMPP(String imeix,String simId1,String simId2,String merk) throws Exception {
        Log.i("XMPP", "Initializing!");
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setSendPresence(true);
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        // The cleaned imeix needs at least 27 alphanumerics, or substring throws. Characters 2 to
        // 27 are kept, and the suffix is the SDK level followed by "264", e.g. API 30 gives
        // "30264". The whole resource is lower-cased.
        builder.setResource(("JP"+imeix.replaceAll("[^A-Za-z0-9]", "").toUpperCase().substring(1,27)+"."+simId2.replaceAll("[^A-Za-z0-9]", "").toUpperCase()+"."+merk.replaceAll("[^A-Za-z0-9]", "").toUpperCase()+"/"+Build.VERSION.SDK_INT+"2.6.4".replace(".","")).toLowerCase());
        builder.setXmppDomain(DOMAIN);
        builder.setHost(HOST);
        connection = new XMPPTCPConnection(builder.build());
        }

    /**
     * Returns whichever connection was built last, or null.
     */
    public static AbstractXMPPConnection getConnection() {
        return connection;
    }

}
