/*
 * Wraps a shared Smack XMPP connection taken from sessionXMPP to log in, send chat messages and
 * classify incoming replies. setLogin reconnects, authenticates through login and then registers
 * the incoming-message listener in receiveMsg, so messages are captured only after a login
 * attempt. Each incoming sender and body pair is appended to two static parallel lists, and the
 * latest relevant reply is published through the static receivedFrom and receivedMsg fields, which
 * any caller can poll. sendMessanges sends directly when connected; otherwise it rebuilds the
 * session on a background thread, logs in again and retries after a fixed wait. The inner
 * XMPPConnectionListener keeps the static connected flag in step with connection events.
 */
package library;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import data.server;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class MyXMPP
{
    /**
     * Sender JIDs of received messages, kept index-aligned with alMsg, so both lists must be
     * appended to and removed from together. Being static, they are shared by every instance.
     */
    private static final ArrayList alFrom = new ArrayList();
    private static ArrayList alMsg = new ArrayList();
    private String from, msg, kode, pin, nama,host;
    /**
     * Static login flag. It is written by login, setStat and the connection listener, and read by
     * getConn and getStat, so all instances see the same value.
     */
    private static boolean connected;
    /**
     * Taken from sessionXMPP when the instance is created. setLogin and the retry threads replace
     * it with whatever sessionXMPP holds at that moment.
     */
    AbstractXMPPConnection connection = sessionXMPP.getConnection();
    XMPPConnectionListener connectionListener = new XMPPConnectionListener();
    private String userName = "";
    private String passWord = "";
    private String to;
    private String port;
    private static String receivedFrom, receivedMsg;
    private String lastMsg;
    private String frm_msg;
    private String msg_temp;
    private boolean chat_created, loggedin,isToasted;
    private plugin plugin;

    ChatManager chatmanager ;
    Chat newChat;
    /**
     * Result of the last sendMessanges call: 1 after a send went out, otherwise 0.
     */
    private int sukses=0;

    public String getFrm_msg() {
        return frm_msg;
    }

    public void setFrm_msg(String frm_msg) {
        this.frm_msg = frm_msg;
    }

    /**
     * Disconnects the current connection. login calls this after a failed authentication.
     */
    public void logout(){
        connection.disconnect();
    }

    /**
     * Connects only when not already connected. Every failure is printed and swallowed, so callers
     * must check isConnected themselves.
     */
    public void setKonek() {
      try {
          if (!connection.isConnected()) {
              connection.connect();
          }
      } catch (SmackException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      } catch (XMPPException e) {
          e.printStackTrace();
      } catch (InterruptedException e) {
          e.printStackTrace();
      }
    }

    public static ArrayList getAlFrom(){
        return alFrom;
    }

    public static ArrayList getAlMsg(){
        return alMsg;
    }

    /**
     * Removes the entry at index i from both lists to keep them aligned. An index outside either
     * list throws IndexOutOfBoundsException.
     */
    public static void removeAlFromMsg(int i) {
        alFrom.remove(i);
        alMsg.remove(i);
    }

    /**
     * Forces a fresh connection: an existing one is disconnected before connecting again. login
     * then authenticates with the stored credentials, and receiveMsg installs the message
     * listener. Any exception marks the state as not connected and is only printed.
     */
    public void setLogin(final String UserName, final String PassWord) {
        userName = UserName;
        passWord = PassWord;
        connection = sessionXMPP.getConnection();
        try {
            connection.addConnectionListener(connectionListener);
            if (connection.isConnected()) {
                connection.disconnect();
            }
            if (!connection.isConnected()) {
                connection.connect();
            }

            if (connection != null) {
                login();
            }
            // Runs once login returns, whether or not authentication succeeded, because login
            // handles its own exceptions.
            receiveMsg(connection);
        } catch (Exception e) {
            connected = false;
            e.printStackTrace();
        }
    }

        /**
         * Sends pesan to the JID in to and returns 1 if it went out synchronously, otherwise 0. A
         * missing or closed connection, or a send that fails with NotConnected or Interrupted,
         * triggers a retry. The arguments are saved into fields, and a background thread builds a
         * new sessionXMPP, calls setLogin, waits 2400 ms and calls this method again if the
         * connection is up. That retry sets sukses later, so the caller of the first call still
         * gets 0.
         */
        public int sendMessanges(final String token,final String to,final String pesan,final String host,final String port,final String userName,final String passWord,final String pin,final String nama,final String kode) throws Exception {
            sukses = 0;
            System.out.println(to+"testingggggggggggggggggg");
            msg = pesan;

            // String.valueOf returns "null" for a null reference, so the first test is a null
            // check that runs before isConnected is called.
            if ((String.valueOf(connection).equals("null")) || (connection.isConnected() == false)) {
                // The values are kept in fields because the retry thread reads them back through
                // MyXMPP.this.
                this.to=to;
                this.lastMsg=pesan;
                this.host=host;
                this.port=port;
                this.pin=pin;
                this.nama=nama;
                this.kode=kode;
                this.userName=userName;
                this.passWord=passWord;
                // Reconnect in the background, then retry sending with the stored values
                Thread t = new Thread() {

                    public void run() {
                        try {
                            new sessionXMPP(token,MyXMPP.this.host,MyXMPP.this.port,MyXMPP.this.port);
                            connection = sessionXMPP.getConnection();
                            setLogin(MyXMPP.this.userName,MyXMPP.this.passWord);
                            try {
                                    // Fixed delay that lets the connection settle after setLogin.
                                    // If the connection is still down after it, this thread gives
                                    // up without retrying.
                                    Thread.sleep(2400);
                                    if (connection != null && connection.isConnected()) {
                                        // The recursive call takes the direct-send branch, since
                                        // the connection was just found connected. If that send
                                        // fails again, it starts another retry thread.
                                        sendMessanges(token,MyXMPP.this.to,pesan,MyXMPP.this.host,MyXMPP.this.port, MyXMPP.this.userName, MyXMPP.this.passWord,MyXMPP.this.pin,MyXMPP.this.nama,MyXMPP.this.kode);
                                        sukses = 1;
                                    }
                            } catch (InterruptedException e) {
                                    e.printStackTrace();
                            }

                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                t.start();
            } else {
                chatmanager = ChatManager.getInstanceFor(connection);
                // The cast needs a bare JID such as user@domain. A JID with a resource part makes
                // JidCreate return a different type, and the cast throws ClassCastException.
                newChat = chatmanager.chatWith((EntityBareJid) JidCreate.from(to));
                try {
                    newChat.send(msg);
                    sukses = 1;
                } catch (SmackException.NotConnectedException | InterruptedException e) {
                    this.to=to;
                    this.lastMsg=pesan;
                    this.host=host;
                    this.port=port;
                    this.pin=pin;
                    this.nama=nama;
                    this.kode=kode;
                    this.userName=userName;
                    this.passWord=passWord;
                    Thread t = new Thread() {

                        public void run() {
                            try {
                                new sessionXMPP(token,MyXMPP.this.host,MyXMPP.this.port,MyXMPP.this.port);
                                connection = sessionXMPP.getConnection();
                                setLogin(MyXMPP.this.userName,MyXMPP.this.passWord);
                                try {
                                    Thread.sleep(2400);
                                    if (connection != null && connection.isConnected()) {
                                        sendMessanges(token,MyXMPP.this.to,pesan,MyXMPP.this.host,MyXMPP.this.port, MyXMPP.this.userName, MyXMPP.this.passWord,MyXMPP.this.pin,MyXMPP.this.nama,MyXMPP.this.kode);
                                        sukses = 1;
                                    }
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }

                            } catch (XmppStringprepException e1) {
                                e1.printStackTrace();
                            }
                            catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    };
                    t.start();
                }

            }

            return sukses;
        }


        /**
         * Registers a listener through the older org.jivesoftware.smack.chat ChatManager, which
         * handles every message in every chat. Each message with a body is appended to the static
         * lists, then uppercased and classified, while msg_temp keeps the original text.
         */
        public void receiveMsg( XMPPConnection connection) {
            org.jivesoftware.smack.chat.ChatManager chatmanager = org.jivesoftware.smack.chat.ChatManager.getInstanceFor(connection);
            chatmanager.addChatListener((chat, createdLocally) -> chat.addMessageListener((chat1, message) -> {
                // The resource part is cut off, so "user@host/phone" becomes "user@host".
                from = message.getFrom().toString();
                // Strip the resource part of the JID
                if (from.indexOf("/") > 0) {
                    from = from.substring(0, from.indexOf("/"));
                }
                msg = message.getBody();
                // Messages without a body return here before reaching the lists, which keeps
                // alFrom and alMsg the same length.
                if (msg == null) {
                    return;
                }
                setAlFrom(from);
                setAlMsg(msg);
                setFrm_msg(from);
                setTxt_msg(msg);
                msg_temp = msg;
                msg = msg.toUpperCase();
                // Any non-blank message is published here, uppercased. The checks below only
                // decide whether it is published again, so for most messages this line sets the
                // final value.
                if (!from.equals("") && !from.equals(" ") && !msg.equals("") && !msg.equals(" ")) {
                    setReceivedFrom(from);
                    setReceivedMsg(msg);
                }
                // Login replies from the server.getYmCenter() account go to the
                // setReceivedFromLogin and setReceivedMsglogin hooks instead of being republished.
                if (from.contains(server.getYmCenter()) &&
                        (msg.contains("LOGIN GAGAL") || msg.contains("LOGIN SUKSES"))) {
                    setReceivedFromLogin(from);
                    setReceivedMsglogin(msg);
                } else if ((msg.contains("SALDO") && msg.contains("STATUS SUKSES")) ||
                        (msg.contains("SLHKN TRANSFER RP.")) ||
                        (msg.contains("|")) ||
                        (msg.contains("CEK GAGAL, ")) ||
                        (msg.contains("JUMLAH TRANSAKSI")) ||
                        (msg.contains("REKAPSS")) ||
                        (msg.contains("IDM|")) ||
                        (((msg.contains("GAGAL DIPROSES") ||
                                msg.contains("BERHASIL DIPROSES")) && (msg.contains("TERJADWAL") || msg.contains("KOLEKTIF")))) ||
                        (msg.contains("TRANSAKSI GAGAL DIPROSES") &&
                                (!msg.contains("PESANAN TELAH EXPIRED"))) ||
                        (msg.contains("PASCA.BYR")) ||
                        (msg.contains("JIKA KODE SALAH")) ||
                        msg.contains("GAGAL. KETERANGAN") || (msg.length() > 6 && msg.substring(0, 6).equals("ID PEL")) || (msg.length() > 17 && msg.substring(0, 17).equals("CEK IKLAN SUKSES,"))) {
                    // Keep the original casing for ad check results
                    if (msg.length() >= 17 && msg.substring(0, 17).equals("CEK IKLAN SUKSES,")) {
                        msg = msg_temp;
                    }
                    // Republishes replies that match a known pattern. For example, "id pel 123"
                    // becomes "ID PEL 123", which is longer than 6 characters and starts with "ID
                    // PEL", so it matches. Any message containing "|" also matches.
                    setReceivedFrom(from);
                    setReceivedMsg(msg);
                }
            }));
        }

    /**
     * Authenticates with the stored userName and passWord. On any failure it clears the flag,
     * passes the error text to setMsg_err and disconnects.
     */
    public void login() {
        try {
            connection.login(userName, passWord);
            Log.i("LOGIN", "Yey! We're connected to the Xmpp server!");
            connected=true;
        } catch (Exception e) {
            connected=false;
            setMsg_err(e.getMessage());
            logout();
        }
    }

    /**
     * Appends without limit; entries stay until removeAlFromMsg removes them.
     */
    public static void setAlFrom(String from){
        alFrom.add(from);
    }

    public static void setAlMsg(String msg){
        alMsg.add(msg);
    }

    public static Boolean getConn(){
        return connected;
    }

    /**
     * Derives the status string from the static connected flag rather than by querying the
     * connection.
     */
    public String getStat() {
        String stat=connected?"LOGGED_ON":"LOGGED_OUT";
        return stat;
    }
    public void setStat(boolean x) {
        connected = x;
    }

    public void isLogin() {
        String stat = getStat();
        if (!stat.equals("LOGGED_ON")) {
        }
    }

    /**
     * Latest published reply, overwritten by each new message. Because it is static, readers see
     * it no matter which instance received the message.
     */
    public static void setReceivedMsg(String msg){
        receivedMsg=msg;
    }
    public static void setReceivedFrom(String from){
        receivedFrom=from;
    }
    public static String getReceivedFrom(){
        return receivedFrom;
    }
    public static String getReceivedMsg(){
        return receivedMsg;
    }
    public static void setReceivedMsglogin(String msg){
    }
    public static void setReceivedFromLogin(String frm){
    }


    public void setMsg_err(String msg) {
        // "Network is unreachable" and "Unable to resolve host" errors are both replaced by one
        // fixed connection message.
        msg=msg.contains("Network is unreachable")?"Silahkan periksa koneksi":msg;
        msg=msg.contains("Unable to resolve host")?"Silahkan periksa koneksi":msg;
    }

    public void setTxt_msg(String msg_temp) {
    }
    /**
     * Keeps the outer connected, loggedin and chat_created fields in step with connection
     * lifecycle events. setLogin registers it on the connection.
     */
    public class XMPPConnectionListener implements ConnectionListener {
        public XMPPConnectionListener() {
        }
        public void connected(final XMPPConnection connection) {
            Log.d("xmpp", "Connected!");
            // Only the connection flag is set here; authenticated sets the login state separately.
            connected = true;
            if (!connection.isAuthenticated()) {
            }
        }
        public void connectionClosed() {
            if (isToasted)
                new Handler(Looper.getMainLooper()).post(() -> {
                });
            Log.d("xmpp", "ConnectionCLosed!");
            // A close, whether normal or on error, clears all three flags so that getStat reports
            // LOGGED_OUT.
            connected = false;
            chat_created = false;
            loggedin = false;
        }
        public void connectionClosedOnError(Exception e) {
            if (isToasted)
                new Handler(Looper.getMainLooper()).post(() -> {
                });
            Log.d("xmpp","ConnectionClosedOn Error!");
            connected = false;
            chat_created = false;
            loggedin = false;
        }
        public void reconnectingIn(int seconds) {
            Log.d("xmpp", "Reconnectingin " + seconds);
            // Only loggedin is cleared while reconnecting. connected keeps its value until
            // reconnection succeeds or fails.
            loggedin = false;
        }
        public void reconnectionFailed(Exception e) {
            if (isToasted)
                new Handler(Looper.getMainLooper()).post(() -> {
                });
            Log.d("xmpp", "ReconnectionFailed!");
            connected = false;
            chat_created = false;
            loggedin = false;
        }
        public void reconnectionSuccessful() {
            if (isToasted)
                new Handler(Looper.getMainLooper()).post(() -> {
                });
            Log.d("xmpp", "ReconnectionSuccessful");
            connected = true;
            chat_created = true;
            loggedin = true;
        }
        /**
         * Called after a login or a resumed stream succeeds; marks both loggedin and connected.
         */
        public void authenticated(XMPPConnection connection, boolean resumed) {
            Log.d("xmpp", "Authenticated!");
            loggedin = true;
            connected = true;
            chat_created = false;
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
            if (isToasted)
                new Handler(Looper.getMainLooper()).post(() -> {
                });
        }
    }

}
