/*
 * Shows a list of DataMenu entries as rows, each with a description and an image loaded by Glide,
 * and opens the payment Konfirmasi screen when a row is tapped. onCreateViewHolder builds a
 * MyHolder whose click listener is attached once. onBindViewHolder then copies the current entry's
 * product fields onto that holder. The listener reads those fields only when the row is tapped, so
 * a recycled row sends the values of the entry it was last bound to.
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
import id.com.melvono.javapay.payment.Konfirmasi;

import java.util.Collections;
import java.util.List;

public class RecyclerViewAdaptermenu extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<DataMenu> data = Collections.emptyList();
    int currentPos = 0;

    private EditText activityTv;
    private Context context;
    private LayoutInflater inflater;
    private plugin plugin;
    private String jenis;

    /**
     * Stores a reference to the caller's list rather than a copy, so the caller must notify the
     * adapter after changing it. The same context is used for inflating, for Glide and for
     * starting the confirmation activity.
     */
    public RecyclerViewAdaptermenu(Context context, List<DataMenu> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_listview_menu, parent, false);
        RecyclerViewAdaptermenu.MyHolder holder = new RecyclerViewAdaptermenu.MyHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        RecyclerViewAdaptermenu.MyHolder myHolder = (RecyclerViewAdaptermenu.MyHolder) holder;
        // get(position) relies on RecyclerView passing a position below data.size(), which
        // getItemCount reports.
        DataMenu current = data.get(position);
        myHolder.keterangan.setText(current.deskripsi);
        // Glide loads the image asynchronously. Starting a new load into the same ImageView
        // replaces the earlier request, so a reused row does not end up showing an older entry's
        // image.
        Glide.with(context)
                .load(current.uri)
                .into(myHolder.img);

        // These copies must run on every bind, because the holder is reused across positions and
        // its listener sends whatever these fields hold at tap time. The sa value is stored under
        // the field name saa.
        myHolder.kode_produk = current.kode_produk;
        myHolder.nama_produk = current.nama_produk;
        myHolder.kode_bayar = current.kode_bayar;
        myHolder.rto = current.rto;
        myHolder.kode = current.kode;
        myHolder.fee = current.fee;

        myHolder.detail_regex_sukses = current.detail_regex_sukses;
        myHolder.regex_sukses = current.regex_sukses;
        myHolder.regex_gagal = current.regex_gagal;
        myHolder.saa = current.sa;
        myHolder.timeout = current.timeout;
        myHolder.label = current.label;

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        TextView keterangan;
        ImageView img;
        public View view;


        String nama_produk, kode_produk, kode_bayar, rto, kode, fee, detail_regex_sukses, regex_sukses, regex_gagal,saa,timeout,label;


        // create constructor to get widget reference
        public MyHolder(View itemView) {
            super(itemView);
            keterangan = itemView.findViewById(R.id.tv_kode);
            img = (ImageView) itemView.findViewById(R.id.gbr);


            this.view = itemView;

            // The "keterangan" extra is read from the TextView that onBindViewHolder filled from
            // deskripsi. The entry's kode goes out under the key "jenis", and saa goes out under
            // "sa".
            view.setOnClickListener(view -> {

                Intent intent = new Intent(context, Konfirmasi.class);
                intent.putExtra("kode_produk", kode_produk);
                intent.putExtra("nama_produk", nama_produk);
                intent.putExtra("fee", fee);
                intent.putExtra("keterangan",keterangan.getText().toString());
                intent.putExtra("kode_bayar", kode_bayar);

                intent.putExtra("detail_regex_sukses", detail_regex_sukses);
                intent.putExtra("regex_sukses", regex_sukses);
                intent.putExtra("regex_gagal", regex_gagal);
                intent.putExtra("jenis", kode);
                intent.putExtra("rto", rto);
                intent.putExtra("sa", saa);
                intent.putExtra("timeout", timeout);
                intent.putExtra("label",label);
                context.startActivity(intent);
            });
        }
    }

}
