/*
 * A menu screen titled "MENU ADMIN" that shows a grid through GridViewCustomAdapterLain and maps
 * each tapped position to a label in menuLain. Most labels start an activity directly. "Mitra",
 * "Iklan" and "Komplain" instead open a list dialog through utils.setListDialog. For those, a
 * background thread polls utils.getValueDialog until it is no longer "-", starts the activity
 * matching the chosen text, and resets the value to "-". onResume starts the Services service if
 * it is not already running.
 */
package id.com.melvono.javapay.lain;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import id.com.melvono.javapay.Mutasi;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Services;
import id.com.melvono.javapay.lain.agen.Aktifasimember;
import id.com.melvono.javapay.lain.agen.Daftarmember;
import id.com.melvono.javapay.lain.agen.Listmember;
import id.com.melvono.javapay.lain.agen.Transfertarik;
import id.com.melvono.javapay.lain.iklan.Aktifasiiklan;
import id.com.melvono.javapay.lain.iklan.Editiklan;
import id.com.melvono.javapay.lain.komplain.Komplaindeposit;
import id.com.melvono.javapay.lain.komplain.Komplaininfo;
import id.com.melvono.javapay.lain.status.Tcekrekap;
import id.com.melvono.javapay.lain.status.Tcektransaksi;

import library.Sharedpref;
import library.format;
import library.gridview.GridViewCustomAdapterLain;
import library.plugin;
import library.MyXMPP;

public class Lain extends AppCompatActivity {
    private Sharedpref prefs;
    private plugin utils;
    private format formatter;
    private MyXMPP messenger;
    private String[] menuLain;
    private String[] choise;
    private GridView gridView;
    /**
     * Both static fields are set to the current instance in onCreate, so code elsewhere can reach
     * this activity.
     */
    public static Activity lA;
    public static Activity vI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        vI = this;
        lA = this;
        messenger = new MyXMPP();
        messenger.isLogin();
        formatter = new format();
        utils = new plugin();
        prefs = new Sharedpref(this);
        prefs.setActive_time(formatter.getNown());
        prefs.setCommit();
        addGridView();
        addListenetListView();
        ((TextView) findViewById(R.id.page_title)).setText("MENU ADMIN");
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(v -> finish());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Any exception from the running check or from startService is swallowed, so resuming
        // never fails because of the service.
        try{
            if (!isMyServiceRunning(Services.class))
                startService(new Intent(this, Services.class));
        }catch (Exception ex){
        }
    }

    /**
     * Compares the class name with every running service reported by the ActivityManager and
     * returns false when none matches. On recent Android versions this list covers only the app's
     * own services, which is enough for the Services class started here.
     */
    private boolean isMyServiceRunning(final Class<?> serviceClass) {
        final ActivityManager manager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
        for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE ) )
            if ( serviceClass.getName().equals( service.service.getClassName() ) )
                return true;

        return false;
    }


    /**
     * The index order of these ten labels is what the click handler reads through position, so the
     * adapter must present its items in the same order.
     */
    private void addGridView() {
        menuLain = new String[10];
        menuLain[0] = "Rating";
        menuLain[1] = "Mutasi";
        menuLain[2] = "Mitra";
        menuLain[3] = "Iklan";
        menuLain[4] = "Deposit";
        menuLain[5] = "Komplain";
        menuLain[6] = "Langganan";
        menuLain[7] = "Referal";
        menuLain[8] = "Cek Status Transaksi";
        menuLain[9] = "Rekap Transaksi";
        GridViewCustomAdapterLain adapteriklan = new GridViewCustomAdapterLain(this);
        gridView = (GridView) findViewById(R.id.gv_payment);
        gridView.setAdapter(adapteriklan);

    }

    private void addListenetListView() {

        // Items are matched by label text, not by position. "Deposit" opens Tiket and "Langganan"
        // opens Terjadwal.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            if (menuLain[position].equals("Deposit")) {
                startActivity(new Intent(Lain.this, Tiket.class));
            } else if (menuLain[position].equals("Cek Status Transaksi")) {
                startActivity(new Intent(Lain.this, Tcektransaksi.class));
            } else if (menuLain[position].equals("Rating")) {
                startActivity(new Intent(Lain.this, Rating.class));
            } else if (menuLain[position].equals("Rekap Transaksi")) {
                startActivity(new Intent(Lain.this, Tcekrekap.class));
            } else if (menuLain[position].equals("Mutasi")) {
                startActivity(new Intent(Lain.this, Mutasi.class));
            } else if (menuLain[position].equals("Langganan")) {
                startActivity(new Intent(Lain.this, Terjadwal.class));
            } else if (menuLain[position].equals("Referal")) {
                startActivity(new Intent(Lain.this, Referal.class));
            } else if (menuLain[position].equals("Mitra")) {
                // Resetting the shared dialog value to "-" before the dialog opens keeps the
                // polling thread from acting on an answer left over from an earlier dialog.
                utils.setValueDialog("-");
                // Both "List Member" and "Ganti Markup Downline" lead to Listmember.
                choise = new String[5];
                choise[0] = "List Member";
                choise[1] = "Registrasi Member Baru";
                choise[2] = "Transfer/Tarik Saldo";
                choise[3] = "Ganti Markup Downline";
                choise[4] = "Aktifasi Member";
                utils.setListDialog(this, choise);
                // The loop's only exit is the dialog value changing from "-", so this thread keeps
                // polling until the dialog writes a value. A value that matches no choice starts
                // nothing, and the value is still reset afterwards.
                new Thread() {
                    @Override
                    public void run() {
                        while (true) {
                            utils.setDelay(1);
                            if (!(utils.getValueDialog().equals("-")))
                                break;
                        }
                        if (utils.getValueDialog().equals("List Member")) {
                            Intent i = new Intent(Lain.this, Listmember.class);
                            startActivity(i);
                        } else if (utils.getValueDialog().equals("Registrasi Member Baru")) {
                            Intent i = new Intent(Lain.this, Daftarmember.class);
                            startActivity(i);
                        } else
                        if (utils.getValueDialog().equals("Transfer/Tarik Saldo")) {
                            Intent i = new Intent(Lain.this, Transfertarik.class);
                            startActivity(i);
                        }

                        else
                            if (utils.getValueDialog().equals("Aktifasi Member")) {
                            Intent i = new Intent(Lain.this, Aktifasimember.class);
                            startActivity(i);
                        } else if (utils.getValueDialog().equals("Ganti Markup Downline")) {
                            Intent i = new Intent(Lain.this, Listmember.class);
                            startActivity(i);
                        }
                        // Putting the value back to "-" lets the next menu dialog begin its poll
                        // from a clean state.
                        utils.setValueDialog("-");
                    }
                }.start();

            } else if (menuLain[position].equals("Iklan")) {
                // Same dialog-and-poll pattern as "Mitra", with two choices: toggle advert
                // activation or edit the advert.
                utils.setValueDialog("-");
                choise = new String[2];
                choise[0] = "Aktifkan/Non Aktifkan";
                choise[1] = "Edit Iklan";
                utils.setListDialog(this, choise);
                new Thread() {
                    @Override
                    public void run() {
                        while (true) {
                            utils.setDelay(1);
                            if (!(utils.getValueDialog().equals("-")))
                                break;
                        }
                        if (utils.getValueDialog().equals("Aktifkan/Non Aktifkan")) {
                            Intent i = new Intent(Lain.this, Aktifasiiklan.class);
                            startActivity(i);
                        } else if (utils.getValueDialog().equals("Edit Iklan")) {
                            Intent i = new Intent(Lain.this, Editiklan.class);
                            startActivity(i);
                        }

                        utils.setValueDialog("-");
                    }
                }.start();
            } else if (menuLain[position].equals("Komplain")) {
                // In this dialog "Deposit" is the answer text that selects Komplaindeposit. It is
                // separate from the "Deposit" grid label, which opens Tiket.
                utils.setValueDialog("-");
                choise = new String[2];
                choise[0] = "Transaksi";
                choise[1] = "Deposit";
                utils.setListDialog(this, choise);
                new Thread() {
                    @Override
                    public void run() {
                        while (true) {
                            utils.setDelay(1);
                            if (!(utils.getValueDialog().equals("-")))
                                break;
                        }
                        if (utils.getValueDialog().equals("Transaksi")) {
                            Intent i = new Intent(Lain.this, Komplaininfo.class);
                            startActivity(i);
                        } else if (utils.getValueDialog().equals("Deposit")) {
                            Intent i = new Intent(Lain.this, Komplaindeposit.class);
                            startActivity(i);
                        }
                        utils.setValueDialog("-");
                    }
                }.start();
            }
        });
    }
}
