package id.com.melvono.javapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import library.MyXMPP;
import library.Sharedpref;
import library.sessionXMPP;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.EntityFullJid;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final AppHost host = new AppHost();

    @Test
    public void sessionIsLoggedInAgainAfterItDrops() throws Exception {
        JSONObject agent = Standin.agent();
        host.logIn();
        // Services, which Splash starts, logs the stored account in
        host.waitUntil("the background login", 30, () -> MyXMPP.getConn() && sessionXMPP.getConnection().isAuthenticated());
        EntityFullJid user = sessionXMPP.getConnection().getUser();
        assertEquals(agent.getString("username") + "@xmpp.example", user.asBareJid().toString());

        // another login with the same resource makes the server close the app's session
        XMPPTCPConnection other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("xmpp.example").setHostAddress(InetAddress.getByName("xmpp.example"))
                .setUsernameAndPassword(agent.getString("username"), agent.getString("password"))
                .setResource(user.getResourcepart()).setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        try {
            other.connect().login();
            host.waitUntil("the drop", 10, () -> !MyXMPP.getConn());
            // the session comes back as it was, and the server closes the other login in turn
            host.waitUntil("the new login", 40, () -> MyXMPP.getConn() && sessionXMPP.getConnection().isAuthenticated());
            assertEquals(user, sessionXMPP.getConnection().getUser());
            host.waitUntil("the other login closed", 10, () -> !other.isAuthenticated());
        } finally {
            other.disconnect();
        }
        assertFalse(other.isConnected());

        // the session drops in the background; once Services has seen it, the next start builds a new one
        AbstractXMPPConnection dropped = sessionXMPP.getConnection();
        dropped.disconnect();
        Sharedpref prefs = new Sharedpref(RuntimeEnvironment.getApplication());
        host.waitUntil("Services seeing the drop", 30, () -> !prefs.getKonekjb());
        host.launch();
        host.waitUntil("the new session", 30, () -> sessionXMPP.getConnection() != dropped && sessionXMPP.getConnection().isAuthenticated() && !prefs.getKonekjb());
        // Services logs the current session in, and the new one stays
        host.waitUntil("Services' login", 20, prefs::getKonekjb);
        host.settle(5);
        assertTrue(sessionXMPP.getConnection().isAuthenticated());
    }
}
