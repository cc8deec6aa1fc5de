/*
 * RecyclerView adapter that shows each DataHistori row of a transaction history list and opens
 * Detail_history when a row is tapped. onBindViewHolder copies the row's fields into the holder's
 * TextViews and keeps struk, kode, regek_sn, info and judul_struk as plain strings on the holder.
 * The holder's click listener later reads both back, so a tap sends whatever was bound last. The
 * list is held by reference, so changes to it need the usual RecyclerView notify calls before they
 * show.
 */
package library;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.com.melvono.javapay.Detail_history;
import id.com.melvono.javapay.R;

import java.util.List;

public class JP_RecyclerViewHistori extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private EditText activityTv, hppel;
    List<DataHistori> data;
    private Context context;

    public JP_RecyclerViewHistori(Context context, List<DataHistori> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_listview_histori, parent, false);
        MyHolder holder = new MyHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyHolder myHolder = (MyHolder) holder;
        DataHistori current = data.get(position);
        // The status is matched by substring on the upper-cased text, and SUKSES is tested first.
        // A status containing both SUKSES and PROSES therefore counts as success. PROSES or NULL
        // (such as the text "null") shows the pending icon, and anything else shows the failure
        // icon.
        String status = current.status_trx.toUpperCase();
        if (status.contains("SUKSES")) {
            myHolder.img.setImageResource(R.drawable.sukses);
        } else if (status.contains("PROSES")) {
            myHolder.img.setImageResource(R.drawable.admin);
        } else if (status.contains("NULL")) {
            myHolder.img.setImageResource(R.drawable.admin);
        } else {
            myHolder.img.setImageResource(R.drawable.gagal);
        }
        myHolder.tgl_entri.setText(current.tgl_entri);
        myHolder.kode_produk.setText(current.kode_produk);
        myHolder.tujuan.setText(current.tujuan);
        myHolder.harga.setText(current.harga);
        // Shows the upper-cased status. For PROSES and NULL statuses this text is replaced with
        // PROSES further down, and that replaced text is also what the click listener sends.
        myHolder.status_trx.setText(current.status_trx.toUpperCase());
        myHolder.nama_produk.setText(current.nama_produk);
        myHolder.keterangan.setText(current.keterangan);
        myHolder.harga_jual.setText(current.harga_jual);
        myHolder.margin.setText(current.margin);
        // These values have no view, so they ride on the holder for the click listener. They are
        // reassigned on every bind because holders are reused across rows.
        myHolder.struk = current.struk;
        myHolder.kode = current.kode;
        myHolder.regek_sn = current.regek_sn;
        myHolder.info = current.info;
        myHolder.judul_struk = current.judul_struk;
        // Each branch sets both the tint and the text color, so a reused holder never keeps the
        // colors of the row it showed before.
        if (status.contains("SUKSES")) {
            myHolder.status_trx.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#48C9B0")));
            myHolder.status_trx.setTextColor(Color.parseColor("#ffffff"));
        } else {
            if (status.contains("PROSES") || status.contains("NULL")) {
                myHolder.status_trx.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F4D93F")));
                myHolder.status_trx.setText("PROSES");
                myHolder.status_trx.setTextColor(Color.parseColor("#ffffff"));
            } else {
                myHolder.status_trx.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E74C3C")));
                myHolder.status_trx.setTextColor(Color.parseColor("#ffffff"));
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Declared inner rather than static so the click listener can use the adapter's context to
     * start the activity.
     */
    class MyHolder extends RecyclerView.ViewHolder {
        ImageView img;
        TextView tgl_entri, nama_produk, keterangan, kode_produk, status_trx, tujuan, harga, harga_jual, margin;
        String struk, kode, regek_sn, info, judul_struk;
        public View view;

        public MyHolder(View itemView) {
            super(itemView);
            // Field-to-view mapping: tujuan goes to tv_idpelangan and keterangan goes to tv_sn.
            nama_produk = (TextView) itemView.findViewById(R.id.tv_deskripsi);
            harga = (TextView) itemView.findViewById(R.id.tv_harga);
            kode_produk = (TextView) itemView.findViewById(R.id.tv_kode);
            status_trx = (TextView) itemView.findViewById(R.id.tv_status);
            tujuan = (TextView) itemView.findViewById(R.id.tv_idpelangan);
            tgl_entri = (TextView) itemView.findViewById(R.id.tv_tanggal);
            keterangan = (TextView) itemView.findViewById(R.id.tv_sn);
            harga_jual = (TextView) itemView.findViewById(R.id.tv_harga_jual);
            margin = (TextView) itemView.findViewById(R.id.tv_margin);
            img = (ImageView) itemView.findViewById(R.id.gbr);
            view = itemView;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Extras are read from the views at tap time. The key harga carries
                    // harga_jual's text, hpp carries harga's text, and trx_id carries kode.
                    Intent intent = new Intent(context, Detail_history.class);
                    intent.putExtra("kode_produk", kode_produk.getText().toString());
                    intent.putExtra("status_trx", status_trx.getText().toString());
                    intent.putExtra("tujuan", tujuan.getText().toString());
                    intent.putExtra("nama_produk", nama_produk.getText().toString());
                    intent.putExtra("tgl_entri", tgl_entri.getText().toString());
                    intent.putExtra("harga", harga_jual.getText().toString());
                    intent.putExtra("hpp", harga.getText().toString());
                    intent.putExtra("keterangan", keterangan.getText().toString());
                    intent.putExtra("struk", struk);
                    intent.putExtra("trx_id", kode);
                    intent.putExtra("judul_struk", judul_struk);
                    intent.putExtra("regek_sn", regek_sn);
                    intent.putExtra("info", info);
                    context.startActivity(intent);
                }
            });
        }
    }
}
