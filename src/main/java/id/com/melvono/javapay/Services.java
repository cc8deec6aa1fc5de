/*
 * Runs a polling loop on a background-priority HandlerThread, waking every 5000 ms while startS is
 * true. In each pass, a user who is kept logged in, has a username longer than 5 characters and
 * has network access gets the messenger logged in with the stored username and password. The
 * shared-pref Konekjb flag decides whether a pass logs in, clears the flag, or empties the queued
 * messages. Each onStartCommand posts one message. Because handleMessage loops until startS is
 * false, a later message waits on the same looper until the running loop ends. onDestroy clears
 * startS and quits the looper.
 */
package id.com.melvono.javapay;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;

public class Services extends Service {
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    /**
     * volatile because onStartCommand and onDestroy write it on the main thread while the handler
     * thread reads it.
     */
    private volatile boolean startS = true;
    private boolean awal;
    private library.Sharedpref sharedPref;
    private library.MyXMPP messenger;
    private library.plugin plugin;
    private String msg;
    private ArrayList alRecFrom;
    private int jmlPsn;

    @Override
    public void onCreate() {

        this.sharedPref = new library.Sharedpref(Services.this);
        this.sharedPref.setCommit();
        this.plugin = new library.plugin();
        this.messenger = new library.MyXMPP();

        // All polling runs on this thread's looper, so Thread.sleep in the loop never blocks the
        // main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.serviceLooper = thread.getLooper();
        this.serviceHandler = new ServiceHandler(this.serviceLooper);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Set back to true so each new start request lets the loop run.
        startS = true;
        Message msg = this.serviceHandler.obtainMessage();
        msg.arg1 = startId;
        this.serviceHandler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        startS = false;
        // quit drops messages still waiting, but a running loop only notices startS is false after
        // its current sleep or pass ends.
        this.serviceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {

                while (startS) {

                    try {
                        Services.this.sharedPref.getKeeplogin();

                        if (Services.this.sharedPref.getKeeplogin()) {

                            // The username must have more than 5 characters: "abcde" is skipped
                            // and "abcdef" goes on.
                            if (Services.this.sharedPref.getUsername().length() > 5) {

                                if (Services.this.plugin.isNetworkAvailable(Services.this.getBaseContext())) {

                                    // While awal is true, one pass is skipped and the flag is
                                    // cleared.
                                    if (Services.this.awal) {
                                        Services.this.awal = false;
                                    } else {
                                        if (!library.MyXMPP.getConn()) {

                                            // Not connected and flag false: the flag is set and
                                            // committed, the database name is set to the stored
                                            // kode, and a login runs followed by a 10-unit
                                            // setDelay. If the session is still down on a later
                                            // pass, that pass only clears the flag, and the pass
                                            // after it logs in again.
                                            if (!Services.this.sharedPref.getKonekjb()) {
                                                Services.this.sharedPref.setKonekjb(true);
                                                Services.this.sharedPref.setCommit();
                                                Services.this.messenger.setLogin(Services.this.sharedPref.getUsername(), Services.this.sharedPref.getPassword());
                                                database.dbHelper.setDb_name(Services.this.sharedPref.getKode());
                                                Services.this.messenger.isLogin();
                                                Services.this.plugin.setDelay(10);
                                            } else {
                                                // the session dropped after a login: the next pass logs in again
                                                Services.this.sharedPref.setKonekjb(false);
                                                Services.this.sharedPref.setCommit();
                                            }
                                        } else {

                                            Services.this.alRecFrom = library.MyXMPP.getAlFrom();
                                            // Connected but the flag is false: the same login
                                            // steps run again, setting the flag.
                                            if (!Services.this.sharedPref.getKonekjb()) {
                                                Services.this.sharedPref.setKonekjb(true);
                                                Services.this.sharedPref.setCommit();
                                                Services.this.messenger.setLogin(Services.this.sharedPref.getUsername(), Services.this.sharedPref.getPassword());
                                                database.dbHelper.setDb_name(Services.this.sharedPref.getKode());
                                                Services.this.messenger.isLogin();
                                                Services.this.plugin.setDelay(10);
                                            } else {

                                                // Connected with the flag set: removeAlFromMsg(0) is
                                                // called once for each entry counted before the
                                                // loop, so the number of removals is fixed by that
                                                // count.
                                                Services.this.alRecFrom = library.MyXMPP.getAlMsg();
                                                if (Services.this.alRecFrom.size() > 0) {
                                                    int jmlPsn = Services.this.alRecFrom.size();

                                                    for (int i = 0; i < jmlPsn; i++) {

                                                        library.MyXMPP.removeAlFromMsg(0);
                                                    }


                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    } catch (Exception ignore) {
                    }

                    // Passes are 5000 ms apart, on top of any setDelay(10) after a login.
                    Thread.sleep(5000);
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag that was cleared when sleep threw.
                Thread.currentThread().interrupt();
            }

            // stopSelf(int) stops the service only when msg.arg1 is the most recent start id, so a
            // newer start request keeps it running.
            Services.this.stopSelf(msg.arg1);
            Services.this.stopSelf(msg.arg1);
        }
    }
}
