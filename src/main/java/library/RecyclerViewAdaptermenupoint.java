/*
 * Shows redeemable point rewards and runs the exchange on background threads that poll shared
 * state. Binding puts the description, the point amount and a Glide-loaded image on the row, and
 * stores the payment code, sa and status in the holder. A tap with status "1" starts a thread that
 * posts a yes/no dialog to the main thread and polls dialogHelper's dialog value until the user
 * answers. An answer of "1" runs eksekusi on that same thread: it sends the request with
 * credentials from Sharedpref, then polls MyXMPP for a reply from a known server sender. Any other
 * status shows a not-enough-points dialog.
 */
package library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import data.server;

import id.com.melvono.javapay.R;

import java.util.Collections;
import java.util.List;

import org.jxmpp.stringprep.XmppStringprepException;

/**
 * A tap on a row asks for confirmation, sends a TUKARPOIN message and shows the reply or a
 * timeout. msg is an adapter field, so every row shares it; each tap keeps its own wait state.
 */
public class RecyclerViewAdaptermenupoint extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<DataMenu> data = Collections.emptyList();
    int currentPos = 0;
    private Context context;
    private LayoutInflater inflater;
    private plugin dialogHelper;
    private EditText activityTv;
    private String jenis;
    private MyXMPP messenger;
    private Sharedpref prefs;
    private String msg;
    public RecyclerViewAdaptermenupoint(Context context, List<DataMenu> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.dialogHelper = new plugin();
        this.data = data;
        // The XMPP client and the preferences are built once per adapter and shared by the tap
        // handling of every row.
        this.messenger = new MyXMPP();
        messenger.isLogin();
        prefs = new Sharedpref(context);
        prefs.setCommit();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_listview_menu_point, parent, false);
        final MyHolder holder = new MyHolder(view);
        return holder;
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final MyHolder myHolder = (MyHolder) holder; final DataMenu current = data.get(position);
        final String keterangan=current.deskripsi;
        myHolder.keterangan.setText(keterangan);
        // The tap reads this text back into the confirmation question; for example, 50 points is
        // shown and asked about as "50 Poin".
        myHolder.tv_kode2.setText(current.jumlahpoin + " Poin");
        Glide.with(context).load(current.uri).into(myHolder.img);
        myHolder.kode_bayar = current.kode_bayar;
        myHolder.saa = current.sa;
        // Read at tap time, so a row uses the status of the item it was last bound to.
        myHolder.status=current.status;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    class MyHolder extends RecyclerView.ViewHolder {
        TextView keterangan;TextView tv_kode2;
        ImageView img;
        public String kode_bayar;
        String saa;
        public View view;
        public String status;
        // create constructor to get widget reference
        public MyHolder(View itemView) {
            super(itemView);
            keterangan = (TextView) itemView.findViewById(R.id.tv_kode);
            tv_kode2 = (TextView) itemView.findViewById(R.id.tv_kode2);
            img = (ImageView) itemView.findViewById(R.id.gbr);
            this.view = itemView;
            view.setOnClickListener(v -> {
                // Compared as a string, so only exactly "1" starts the exchange; any other value,
                // including "01", shows the not-enough-points dialog.
                if (status.equals("1")) {
                  reg(kode_bayar,tv_kode2.getText().toString(),keterangan.getText().toString());
                } else {
                   // Posted to the main looper, so the dialog appears after the current click
                   // handling returns.
                   final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        dialogHelper.setDialog(context, "POIN TIDAK CUKUP");
                    });
                }
            });
        }
        private void reg(final String kode,final String tvkode,final String kode2) {
            final Thread splashTread = new Thread() {
                @Override
                public void run() {
                    // Reset to "-" before the dialog appears, so an answer left over from an
                    // earlier dialog is not taken as this one's.
                    dialogHelper.setValueDialog("-");
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        // The choice is not returned here; the loop below learns it by reading
                        // dialogHelper.getValueDialog().
                        dialogHelper.setYesNoDialog(context, "Apakah kamu akan menukar " + tvkode + "\nuntuk "+ kode2+" ?", "YA", "TIDAK", false); });
                    // poll until the dialog reports a choice
                    while (true) {
                        dialogHelper.setDelay(1);
                        String message =dialogHelper.getValueDialog();
                        // "1" runs the exchange, "2" and "c" end without sending, and any other
                        // value, such as the reset "-", keeps polling through continue. The break
                        // after the switch is what leaves the loop for the three known values.
                        switch (message) {
                            case "1":
                                // Blocks this background thread until a reply arrives or the wait
                                // times out.
                                eksekusi(kode);
                                break;
                            case "2":
                                break;
                            case "c":
                                break;
                            default:
                                continue;
                        } break;
                    }
                }
            };
            splashTread.start();
        }
        private void eksekusi(final String kode){
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                dialogHelper.setProgresdialog(context, "", "Mohon tunggu");
            });
            // Resetting the shared sender here, before the send, lets the loop below tell this
            // request's reply from one recorded earlier.
            MyXMPP.setReceivedFrom("-");
            try {
                // The message has the form "TUKARPOIN.<kode>.<pin>". A send error is shown and
                // no reply is awaited.
                messenger.sendMessanges(prefs.getToken(), prefs.getCenter(), "TUKARPOIN." + kode + "." + prefs.getPin(), prefs.getImei(), prefs.getTipe(), prefs.getUsername(), prefs.getPassword(), prefs.getPin(), prefs.getNama(), prefs.getKode());
            } catch (XmppStringprepException e) {
                e.printStackTrace();
                handler.post(() -> {dialogHelper.stopProgresdialog(); dialogHelper.setDialog(context, "Gagal mengirim pesan. Silahkan coba lagi");});
                return;
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> {dialogHelper.stopProgresdialog(); dialogHelper.setDialog(context, "Gagal mengirim pesan. Silahkan coba lagi");});
                return;
            }
            // awaitingReply never changes, so the loop ends only through one of its two breaks.
            int awaitingReply = 1;
            int timeout = 0;
            while (awaitingReply == 1) {
                // timeout counts polls, and each poll waits setDelay(1). Starting at 0 and
                // incremented first, it reaches 30 on the 30th poll without a matching sender,
                // which shows TIMEOUT.
                timeout++;
                // The sender is cleared before sending, so a reply that arrives at any time after
                // that counts.
                msg = MyXMPP.getReceivedMsg();
                dialogHelper.setDelay(1);
                // A reply counts only when MyXMPP.getReceivedFrom() is non-null and contained in
                // server.getYmSender(). The null test comes first, so contains is never given
                // null.
                if (MyXMPP.getReceivedFrom() == null || !server.getYmSender().contains(MyXMPP.getReceivedFrom())) {
                    if (timeout >= 30) {
                        dialogHelper.stopProgresdialog();
                        final Handler handler2 = new Handler(Looper.getMainLooper());
                        handler2.post(() -> {
                            dialogHelper.setDialog(context, "TIMEOUT");
                        });
                        break;
                    }
                } else {
                    dialogHelper.stopProgresdialog();
                    // Read again here instead of reusing msg, because msg was taken before this
                    // poll's delay and may predate the reply.
                    final String reply = MyXMPP.getReceivedMsg();
                    final Handler handler3=new Handler(Looper.getMainLooper());
                    handler3.post(() -> {
                        // The lambda shows the reply read by this thread.
                        dialogHelper.setDialog(context, reply);
                    });
                    break;
                }
            }
        }
    }
}
