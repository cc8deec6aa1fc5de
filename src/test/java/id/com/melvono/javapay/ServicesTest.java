package id.com.melvono.javapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;

import library.MyXMPP;
import library.sessionXMPP;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.EntityFullJid;
import org.robolectric.RobolectricTestRunner;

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
    }
}
