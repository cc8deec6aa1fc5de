/*
 * Lists DataMenu entries using the game row layout and opens the emoney Konfirmasi screen when a
 * row is tapped. Each holder attaches its click listener once in its constructor. onBindViewHolder
 * sets only the description, image, kode_bayar, label and sa, and the listener reads these when
 * the row is tapped.
 */
package library;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.emoney.Konfirmasi;

import java.util.Collections;
import java.util.List;

public class RecyclerViewAdaptermenuemoney extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<DataMenu> data = Collections.emptyList();
    int currentPos = 0;

    private EditText activityTv;
    private Context context;
    private LayoutInflater inflater;
    private plugin plugin;
    private String jenis;

    /**
     * The stored inflater is not what onCreateViewHolder uses. That method inflates from
     * parent.getContext() instead.
     */
    public RecyclerViewAdaptermenuemoney(Context context, List<DataMenu> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row take its layout parameters from the
        // RecyclerView without being added to it, which RecyclerView requires.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_listview_menu_game, parent, false);
        RecyclerViewAdaptermenuemoney.MyHolder holder = new RecyclerViewAdaptermenuemoney.MyHolder(view);
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        RecyclerViewAdaptermenuemoney.MyHolder myHolder = (RecyclerViewAdaptermenuemoney.MyHolder) holder;
        DataMenu current = data.get(position);
        myHolder.keterangan.setText(current.deskripsi);
        Glide.with(context)
                .load(current.uri)
                .into(myHolder.img);
        // Only these three values travel to the confirmation screen. Any other DataMenu field is
        // dropped for this list.
        myHolder.kode_bayar = current.kode_bayar;

        myHolder.label = current.label;

        myHolder.saa = current.sa;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        TextView keterangan;
        ImageView img;
        public View view;

        String kode_bayar;

        String label;

        String saa;

        public MyHolder(View itemView) {
            super(itemView);
            keterangan = itemView.findViewById(R.id.tv_kode);
            img = (ImageView) itemView.findViewById(R.id.gbr);


            this.view = itemView;

            // The listener runs at tap time, so it sends the kode_bayar, label and saa written by
            // the most recent bind, along with the description currently shown.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, Konfirmasi.class);
                    intent.putExtra("keterangan",keterangan.getText().toString());
                    intent.putExtra("kode_bayar", kode_bayar);
                    intent.putExtra("sa", saa);
                    intent.putExtra("label",label);
                    context.startActivity(intent);

                }
            });
        }
    }


}
