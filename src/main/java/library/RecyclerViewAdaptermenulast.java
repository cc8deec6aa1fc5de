/*
 * Lists recent DataFish2 entries and, when a row is tapped, copies its description into an
 * EditText supplied by the caller. The constructor also writes a few Sharedpref values and commits
 * them before the list is used. onBindViewHolder fills up to four text lines per row and hides the
 * operator line when an entry has none. Holders are marked non-recyclable, so each bound row keeps
 * its own view.
 */
package library;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import data.provider;

import database.tbHistory;

import id.com.melvono.javapay.R;

import java.util.List;

public class RecyclerViewAdaptermenulast extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private int counter;
    private Context context;
    private format formatter = new format();
    private Sharedpref prefs;
    private plugin plugin;
    private provider provider;
    private tbHistory history;
    private LayoutInflater inflater;
    List<DataFish2> data;
    EditText tt;

    private EditText activityTv;
    private EditText hppel;
    private CheckBox ccek;

    public RecyclerViewAdaptermenulast(Context context, List<DataFish2> data, EditText tt) {

        // Setup that runs on every construction. It passes formatter.getNown() to setActive_time
        // and sets nodialog to 0, and neither change is kept until setCommit is called.
        prefs = new Sharedpref(context);
        prefs.setActive_time(formatter.getNown());
        prefs.setnodialog(0);
        prefs.setCommit();

        plugin = new plugin();

        provider = new provider();
        history = new tbHistory(context);

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.tt = tt;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.last_trx, parent, false);
        MyHolder holder = new MyHolder(view);
        // Replaces the constructor's context with the parent's context each time a row is created.
        context = parent.getContext();
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MyHolder myHolder = (MyHolder) holder;
        DataFish2 current = data.get(position);
        myHolder.txtdeskripsi.setText(current.deskripsi);

        // Both branches set the visibility of txtdeskripsi2 and the typeface of txtdeskripsi4, so
        // a row never keeps a state left over from another entry. With an operator, sn shows in
        // normal weight; without one, the operator line is hidden and sn is bold.
        if (current.nama_operator != null) {
            myHolder.txtdeskripsi2.setText(current.nama_operator);
            myHolder.txtdeskripsi2.setVisibility(View.VISIBLE);
            myHolder.txtdeskripsi4.setTypeface(null, Typeface.NORMAL);
        } else {
            myHolder.txtdeskripsi2.setVisibility(View.GONE);
            myHolder.txtdeskripsi4.setTypeface(null, Typeface.BOLD);
        }
        myHolder.txtdeskripsi3.setText(current.tgl);
        myHolder.txtdeskripsi4.setText(current.sn);

        // Marking the holder non-recyclable means RecyclerView does not reuse it for another
        // position.
        myHolder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {

        TextView txtdeskripsi, txtdeskripsi2,txtdeskripsi3, txtdeskripsi4;

        public View view;

        public MyHolder(View itemView) {
            super(itemView);
            txtdeskripsi = itemView.findViewById(R.id.tv_kode);
            txtdeskripsi2 = itemView.findViewById(R.id.tv_kode2);
            txtdeskripsi3 = itemView.findViewById(R.id.tv_kode3);
            txtdeskripsi4 = itemView.findViewById(R.id.tv_kode4);


            this.view = itemView;

            // Clears tt, fills it with this row's description and moves the cursor to the end.
            // Setting the selection to tt.length() places the caret after the last character.
            view.setOnClickListener(view -> {
                tt.setText("");
                tt.setText(txtdeskripsi.getText());
                tt.setSelection(tt.length());
            });
        }
    }

}
