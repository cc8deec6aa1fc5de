/*
 * Lists DataMenu entries for products with a denomination range and opens the denom Konfirmasi
 * screen for the tapped row. onCreateViewHolder inflates each row and creates a MyHolder, which
 * attaches a click listener once. onBindViewHolder refreshes the holder's string fields from the
 * entry at that position, including min_denom and max_denom. Because the listener reads those
 * fields only at tap time, the intent always carries the values of the row as currently bound.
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
import id.com.melvono.javapay.denom.Konfirmasi;

import java.util.Collections;
import java.util.List;

public class RecyclerViewAdaptermenudenom extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<DataMenu> data = Collections.emptyList();
    int currentPos = 0;

    private EditText activityTv;
    private Context context;
    private LayoutInflater inflater;
    private plugin plugin;
    private String jenis;

    /**
     * The list reference is kept as given. Its size drives getItemCount, and it is indexed
     * directly in onBindViewHolder.
     */
    public RecyclerViewAdaptermenudenom(Context context, List<DataMenu> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_listview_menu, parent, false);
        RecyclerViewAdaptermenudenom.MyHolder holder = new RecyclerViewAdaptermenudenom.MyHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        RecyclerViewAdaptermenudenom.MyHolder myHolder = (RecyclerViewAdaptermenudenom.MyHolder) holder;
        DataMenu current = data.get(position);
        myHolder.keterangan.setText(current.deskripsi);
        // Glide fetches current.uri in the background into the row's image. Re-binding the same
        // ImageView supersedes any load still pending for it.
        Glide.with(context)
                .load(current.uri)
                .into(myHolder.img);

        // These fields are overwritten on each bind, because a scrolled-off holder is reused for
        // another position and the listener sends whatever these fields hold.
        myHolder.kode_produk = current.kode_produk;
        myHolder.nama_produk = current.nama_produk;
        myHolder.min_denom = current.min_denom;
        myHolder.max_denom = current.max_denom;
        myHolder.kode_bayar = current.kode_bayar;
        myHolder.rto = current.rto;
        myHolder.kode = current.kode;
        myHolder.detail_regex_sukses = current.detail_regex_sukses;
        myHolder.fee = current.fee;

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


        String nama_produk, kode_produk, kode_bayar, rto, kode, detail_regex_sukses, regex_sukses, regex_gagal;
        String fee;
        String saa;
        String min_denom;
        String max_denom;
        String timeout;
        String label;

        TextView status,txtdeskripsi,txtkodeproduk, txtharga;



        // create constructor to get widget reference
        public MyHolder(View itemView) {
            super(itemView);
            txtdeskripsi = itemView.findViewById(R.id.tv_deskripsi);
            txtkodeproduk = itemView.findViewById(R.id.tv_kode);
            // keterangan and txtkodeproduk both look up R.id.tv_kode, so they refer to the same
            // TextView. The text set through keterangan in onBindViewHolder is what txtkodeproduk
            // holds.
            keterangan = itemView.findViewById(R.id.tv_kode);
            img = (ImageView) itemView.findViewById(R.id.gbr);


            this.view = itemView;

            // The description extra comes from the TextView's current text, not from a stored
            // field. min_denom and max_denom are passed as the strings they arrived as, and kode
            // is sent under the key "jenis".
            view.setOnClickListener(view -> {

                Intent intent = new Intent(context, Konfirmasi.class);
                intent.putExtra("kode_produk", kode_produk);
                intent.putExtra("nama_produk", nama_produk);
                intent.putExtra("min_denom", min_denom);
                intent.putExtra("max_denom", max_denom);
                intent.putExtra("keterangan",keterangan.getText().toString());
                intent.putExtra("kode_bayar", kode_bayar);

                intent.putExtra("detail_regex_sukses", detail_regex_sukses);
                intent.putExtra("regex_sukses", regex_sukses);
                intent.putExtra("regex_gagal", regex_gagal);
                intent.putExtra("fee", fee);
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
