/*
 * Lists DataMenu entries with the game row layout and opens the game Konfirmasi screen for the
 * tapped entry. The click listener is attached once per holder. onBindViewHolder refreshes the
 * fields that listener reads, so each tap sends the values of the row as currently bound. Unlike
 * the other menu adapters, it forwards the entry's own jenis and its api_cek value.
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
import id.com.melvono.javapay.game.Konfirmasi;

import java.util.Collections;
import java.util.List;

public class RecyclerViewAdaptermenugame extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<DataMenu> data = Collections.emptyList();
    int currentPos = 0;

    private EditText activityTv;
    private Context context;
    private LayoutInflater inflater;
    private plugin plugin;
    private String jenis;

    public RecyclerViewAdaptermenugame(Context context, List<DataMenu> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated from the parent's context, not from the inflater built in the
        // constructor. attachToRoot is false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_listview_menu_game, parent, false);
        RecyclerViewAdaptermenugame.MyHolder holder = new RecyclerViewAdaptermenugame.MyHolder(view);
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        RecyclerViewAdaptermenugame.MyHolder myHolder = (RecyclerViewAdaptermenugame.MyHolder) holder;
        DataMenu current = data.get(position);
        myHolder.keterangan.setText(current.deskripsi);
        Glide.with(context)
                .load(current.uri)
                .into(myHolder.img);
        // These fields must be reassigned on every bind, because the holder is reused for other
        // positions. api takes its value from the entry's api_cek field.
        myHolder.kode_bayar = current.kode_bayar;

        myHolder.saa = current.sa;
        myHolder.jenis = current.jenis;
        myHolder.label = current.label;
        myHolder.api = current.api_cek;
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
        String api;

        String label;

        String saa;

        String jenis;

        // create constructor to get widget reference
        public MyHolder(View itemView) {
            super(itemView);
            keterangan = itemView.findViewById(R.id.tv_kode);
            img = (ImageView) itemView.findViewById(R.id.gbr);


            this.view = itemView;

            // The description is taken from the TextView's text at tap time. The api field is sent
            // under the key "api".
            view.setOnClickListener(view -> {

                Intent intent = new Intent(context, Konfirmasi.class);
                intent.putExtra("keterangan",keterangan.getText().toString());
                intent.putExtra("kode_bayar", kode_bayar);
                intent.putExtra("sa", saa);
                intent.putExtra("jenis", jenis);
                intent.putExtra("label",label);
                intent.putExtra("api",api);
                context.startActivity(intent);
            });
        }
    }

}
