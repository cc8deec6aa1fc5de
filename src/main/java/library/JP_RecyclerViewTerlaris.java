/*
 * RecyclerView adapter that lists DataHistori rows in the activity_listview_terlaris layout,
 * showing the product code and name, the status and three amounts as "Rp " plus the text
 * getMoneyformat returns. Rows have no click handling. The list is held by reference, so callers
 * must notify the adapter after changing it.
 */
package library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.com.melvono.javapay.R;

import java.util.List;

public class JP_RecyclerViewTerlaris extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private EditText activityTv, hppel;
    List<DataHistori> data;
    private Context context;
    private format formatter;

    public JP_RecyclerViewTerlaris(Context context, List<DataHistori> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        formatter = new format();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_listview_terlaris, parent, false);
        MyHolder holder = new MyHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyHolder myHolder = (MyHolder) holder;
        DataHistori current = data.get(position);
        myHolder.kode_produk.setText(current.kode_produk);
        // harga is formatted without the null-text check that harga_jual and margin get below.
        myHolder.harga.setText("Rp " + formatter.getMoneyformat(current.harga));
        // The status is only upper-cased, with no icon or color per state.
        myHolder.status_trx.setText(current.status_trx.toUpperCase());
        myHolder.nama_produk.setText(current.nama_produk);
        // A value containing the text null, such as a JSON null turned into a string, shows Rp 0.
        // The String itself must not be null, since contains is called on it.
        if (current.harga_jual.contains("null")) {
            myHolder.harga_jual.setText("Rp 0");
        } else {
            myHolder.harga_jual.setText("Rp " + formatter.getMoneyformat(current.harga_jual));
        }
        if (current.margin.contains("null")) {
            myHolder.tv_harga_margin.setText("Rp 0");
        } else {
            myHolder.tv_harga_margin.setText("Rp " + formatter.getMoneyformat(current.margin));
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        ImageView img;
        TextView tgl_entri, nama_produk, kode_produk, status_trx, tujuan, harga, harga_jual, tv_harga_margin;
        public View view;

        public MyHolder(View itemView) {
            super(itemView);
            nama_produk = (TextView) itemView.findViewById(R.id.tv_deskripsi);
            kode_produk = (TextView) itemView.findViewById(R.id.tv_kode);
            status_trx = (TextView) itemView.findViewById(R.id.tv_status);
            harga = (TextView) itemView.findViewById(R.id.tv_harga);
            // Here harga_jual fills tv_harga_fix and margin fills tv_harga_margin.
            harga_jual = (TextView) itemView.findViewById(R.id.tv_harga_fix);
            tv_harga_margin = (TextView) itemView.findViewById(R.id.tv_harga_margin);
        }
    }
}
