/*
 * Drives a Yahoo Messenger session through the openymsg library: it logs in, sends messages and
 * receives session events as the registered SessionListener. The session comes from sessionYahoo
 * when the instance is built. dispatch records every incoming message in two static parallel
 * lists. It also publishes login replies and recognised transaction replies through static fields
 * that other code polls. Login errors become a user-facing text, read through getMsg_err.
 */
package library;

import data.server;

import java.io.IOException;
import java.util.ArrayList;

import org.openymsg.network.AccountLockedException;
import org.openymsg.network.FailedLoginException;
import org.openymsg.network.FireEvent;
import org.openymsg.network.LoginRefusedException;
import org.openymsg.network.ServiceType;
import org.openymsg.network.Session;
import org.openymsg.network.Status;
import org.openymsg.network.event.SessionEvent;
import org.openymsg.network.event.SessionListener;

public class MyYahoo implements SessionListener {
    private Session session;
    private String stat,msg,from,msg_err;
    private static String receivedMsg,receivedFrom,receivedMsglogin,receivedFromLogin;
    private static ArrayList alFrom=new ArrayList();
    private static ArrayList alMsg=new ArrayList();
    private String msg_temp;

    public MyYahoo() {
        session=sessionYahoo.getSession();
    }
    
    /**
     * The listener is removed before it is added, so repeated logins leave a single registration
     * of this instance. Status is set to invisible before logging in, and exceptions are printed
     * and stored through setMsg_err.
     */
    public void setLogin(String username,String password){
        try
        {
            session.removeSessionListener(this);
            session.addSessionListener(this);
            session.setStatus(Status.INVISIBLE);
            session.login(username, password, true, true);
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setMsg_err(e.getMessage());
        }
        catch (AccountLockedException e)
        {
            e.printStackTrace();
            setMsg_err(e.getMessage());
        }
        catch (FailedLoginException e)
        {
            e.printStackTrace();
            setMsg_err(e.getMessage());
        }
        catch (LoginRefusedException e)
        {
            e.printStackTrace();
            setMsg_err(e.getMessage());
        }
    }
    
    /**
     * An IOException is printed and dropped, so the caller gets no sign that the send failed.
     */
    public void sendMessanges(String to,String msg){
        try
        {
            session.sendMessage(to, msg);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    public void logout(){
        try
        {
            session.logout();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * For a MESSAGE, the sender and text are appended to the lists and the text is uppercased. It
     * is then stored as a login reply if the sender exactly equals server.getYmCenter(), or as the
     * latest reply if it matches a known pattern. Other messages only stay in the lists; unlike
     * MyXMPP, nothing is published for them.
     */
    public void dispatch(FireEvent ev)
    {
          ServiceType st = ev.getType();
          SessionEvent se = ev.getEvent();
          if (st == ServiceType.MESSAGE){
              from=se.getFrom();
              msg=se.getMessage();
              setAlFrom(from);
              setAlMsg(msg);
              msg_temp=msg;
              msg=msg.toUpperCase();
              if (from.equals(server.getYmCenter()) &&
                     (msg.contains("LOGIN GAGAL") || msg.contains("LOGIN SUKSES"))){
                    setReceivedFromLogin(from);
                    setReceivedMsglogin(msg);          
              } else if ((msg.contains("SALDO")&&msg.contains("PROSES")&&msg.contains("PAKAI HARI INI"))||
                    (msg.contains("|SUKSES"))||
                    (msg.contains("|GAGAL"))||
                    (msg.contains("CEK GAGAL, "))||
                    (msg.contains("JUMLAH TRANSAKSI"))||
                    (msg.contains("REKAPSS"))||
                    (msg.contains("IDM|"))||
                    (msg.contains("TRANSAKSI GAGAL DIPROSES"))||
                    (msg.contains("PASCA.BYR")) ||
                    (msg.contains("JIKA KODE SALAH")) ||
                    msg.contains("GAGAL. KETERANGAN") || (msg.length() >= 6 && msg.substring(0,6).equals("ID PEL")) ||
                    (msg.length() >= 17 && msg.substring(0,17).equals("CEK IKLAN SUKSES,"))) {
                  // Keep the original casing for ad check results
                  if (msg.length() >= 17 && msg.substring(0,17).equals("CEK IKLAN SUKSES,")){
                      msg = msg_temp;
                  }
                  setReceivedFrom(from);
                  setReceivedMsg(msg);
              }     
          } else if (st == ServiceType.X_OFFLINE ){
               // Offline messages are only queued in the lists and never classified.
               setAlFrom(se.getFrom());
               setAlMsg(se.getMessage());
          }
    }
    
    public static void setAlFrom(String from){
        alFrom.add(from);
    }
    
    public static void setAlMsg(String Msg){
        alMsg.add(Msg);
    }
    
    public static ArrayList getAlFrom(){
        return alFrom;
    }
    
    public static ArrayList getAlMsg(){
        return alMsg;
    }
    
    /**
     * Removes index i from both lists so that they stay aligned. An out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public static void removeAlFromMsg(int i){
        alFrom.remove(i);
        alMsg.remove(i);
    }
    
    /**
     * Removes the first pair whose text equals msg. For example, with alMsg ["A","B","A"],
     * removing "A" drops index 0 from both lists. Text that is not found is ignored.
     */
    public static void removeAlMsgFrom(String msg){
        int i = alMsg.indexOf(msg);
        if (i < 0) {
            return;
        }
        alFrom.remove(i);
        alMsg.remove(i);
    }
    
    public String getStat(){
        stat=String.valueOf(session.getSessionStatus());
        return stat;
    }
    
    /**
     * Ends the whole process with status 1 when the session status string is not "LOGGED_ON".
     */
    public void isLogin(){
       String stat = getStat();
       if(!stat.equals("LOGGED_ON")){
           System.exit(1);
       }
    
    }
    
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
        receivedMsglogin=msg;
    }
    public static void setReceivedFromLogin(String frm){
        receivedFromLogin=frm;
    }
    public static String getReceivedFromLogin(){
        return receivedFromLogin;
    }
    public static String getReceivedMsglogin(){
        return receivedMsglogin;
    }
    
    /**
     * Maps network errors to one connection-check message and stores the result for getMsg_err.
     */
    public void setMsg_err(String msg){
        msg=msg.contains("Network is unreachable")?"Silahkan periksa koneksi":msg;
        msg=msg.contains("Unable to resolve host")?"Silahkan periksa koneksi":msg;
        
        msg_err=msg;
    }
    
    public String getMsg_err(){
        return msg_err;
    }

}
