/*
 * Lists product menu rows, each showing a description, and opens the Konfirmasi screen with that
 * row's product data when tapped. onBindViewHolder copies the fields of the DataMenu at the bound
 * position into the holder. The click listener is set once in the holder constructor and reads
 * those holder fields at tap time, so a recycled row sends the data of the item it was last bound
 * to. The adapter keeps the caller's list reference and reports its size as the item count.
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

import id.com.melvono.javapay.R;
import id.com.melvono.javapay.payment.Konfirmasi;

import java.util.Collections;
import java.util.List;

public class RecyclerViewAdaptermenupdam extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this with the caller's list reference, so changes to that list show
     * here once the adapter is notified.
     */
    List<DataMenu> data = Collections.emptyList();
    int currentPos = 0;
    private Context context;
    private LayoutInflater inflater;
    private plugin dialogHelper;
    private EditText activityTv;
    private String jenis;

    public RecyclerViewAdaptermenupdam(Context context, List<DataMenu> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the adapter's own inflater and attachToRoot false, because RecyclerView
        // attaches the row itself.
        View view = inflater.inflate(R.layout.activity_listview_menupdam, parent, false);
        MyHolder holder = new MyHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Get current data according to the position
        final MyHolder myHolder = (MyHolder) holder;
        // position comes from RecyclerView and lies within 0 to getItemCount() minus 1, as long as
        // the list is not changed without notifying the adapter.
        final DataMenu current = data.get(position);

        // Set current data to respective Views
        myHolder.kode_produk = current.kode_produk;
        myHolder.nama_produk = current.nama_produk;
        // Only the description is put on screen. The other values are kept in the holder just for
        // the click handler, and the image view is left as inflated.
        myHolder.keterangan.setText(current.deskripsi);
        myHolder.fee = current.fee;
        myHolder.kode = current.kode;
        myHolder.regex_sukses =current.regex_sukses;
        myHolder.regex_gagal=current.regex_gagal;
        myHolder.kode_bayar = current.kode_bayar;
        myHolder.rto = current.rto;
        myHolder.detail_regex_sukses=current.detail_regex_sukses;
        // DataMenu.sa is stored as saa and sent under the extra key "sa".
        myHolder.saa = current.sa;
        myHolder.timeout=current.timeout;
        myHolder.label=current.label;

    }

    // return total item from List
    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        TextView keterangan;
        ImageView img;
        public View view;

        String kode;
        String fee;
        String nama_produk;
        String kode_produk;
        String regex_sukses;
        String regex_gagal;
        String kode_bayar;
        String rto;
        String detail_regex_sukses;
        String saa;
        String label,timeout;
        // create constructor to get widget reference
        public MyHolder(View itemView) {
            super(itemView);
            keterangan = (TextView) itemView.findViewById(R.id.tv_kode);
            img = (ImageView) itemView.findViewById(R.id.gbr);
            this.view = itemView;

            // Created once per holder, not per bind, so it always reads the holder's current
            // fields when tapped.
            view.setOnClickListener(v -> {

                Intent bukai = new Intent(context, Konfirmasi.class);
                bukai.putExtra("kode_produk", kode_produk);
                bukai.putExtra("nama_produk", nama_produk);
                bukai.putExtra("fee", fee);
                // The product code kode is passed under the key "jenis", not under its own name.
                bukai.putExtra("jenis",kode);
                // The description is read back from the TextView, which onBindViewHolder filled
                // from deskripsi.
                bukai.putExtra("keterangan",  keterangan.getText().toString());
                bukai.putExtra("regex_sukses", regex_sukses);
                bukai.putExtra("regex_gagal", regex_gagal);
                bukai.putExtra("kode_bayar", kode_bayar);
                bukai.putExtra("detail_regex_sukses", detail_regex_sukses);
                bukai.putExtra("rto", rto);
                bukai.putExtra("sa", saa);
                bukai.putExtra("timeout", timeout);
                bukai.putExtra("label", label);
                // Started from the Context given to the adapter constructor.
                context.startActivity(bukai);

            });
        }
    }

}
