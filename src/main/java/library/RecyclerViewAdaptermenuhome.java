/*
 * Shows the home menu grid of DataMenu entries and, on tap, opens a screen chosen from the entry's
 * sa tag. onBindViewHolder sets the description and image and stores kode_bayar and sa on the
 * holder. The listener, attached once per holder, picks the target activity by matching substrings
 * of that stored tag. It then forwards the description, kode_bayar and sa to whichever screen it
 * chose.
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

import id.com.melvono.javapay.Daftar_harga;
import id.com.melvono.javapay.R;
import id.com.melvono.javapay.Struk;
import id.com.melvono.javapay.emoney.Konfirmasi;
import id.com.melvono.javapay.lain.Lain;
import id.com.melvono.javapay.paketinet.Inet;
import id.com.melvono.javapay.payment.Payment;
import id.com.melvono.javapay.pulsa.Gsm;
import id.com.melvono.javapay.train.Train;

import java.util.Collections;
import java.util.List;

public class RecyclerViewAdaptermenuhome extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<DataMenu> data = Collections.emptyList();
    int currentPos = 0;

    private EditText activityTv;
    private Context context;
    private LayoutInflater inflater;
    private plugin plugin;
    private String jenis;

    /**
     * Keeps the caller's list by reference. The context is reused later both for Glide and for
     * launching the chosen activity.
     */
    public RecyclerViewAdaptermenuhome(Context context, List<DataMenu> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context with attachToRoot false, leaving RecyclerView to
        // attach the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_listview_menu_home, parent, false);
        RecyclerViewAdaptermenuhome.MyHolder holder = new RecyclerViewAdaptermenuhome.MyHolder(view);
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        RecyclerViewAdaptermenuhome.MyHolder myHolder = (RecyclerViewAdaptermenuhome.MyHolder) holder;
        DataMenu current = data.get(position);
        myHolder.keterangan.setText(current.deskripsi);
        Glide.with(context)
                .load(current.uri)
                .into(myHolder.img);
        // saa must be refreshed on each bind, since it alone decides the destination screen when
        // this reused holder is tapped.
        myHolder.kode_bayar = current.kode_bayar;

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

        String saa;

        public MyHolder(View itemView) {
            super(itemView);
            keterangan = itemView.findViewById(R.id.tv_kode);
            img = (ImageView) itemView.findViewById(R.id.gbr);


            this.view = itemView;

            // The tag is read at tap time and must not be null, because contains is called on it
            // directly.
            view.setOnClickListener(view -> {

                // pick the target screen from the menu's "sa" tag
                Intent intent;
                // Tests run top to bottom and the first substring match wins. For example, a tag
                // of "gamepayment" contains "payment", which is checked before "game", so it opens
                // payment.Payment. Changing the order changes where such tags go.
                if (saa.contains("gsm")) {
                    intent = new Intent(context, Gsm.class);
                    } else if (saa.contains("inet")) {
                        intent = new Intent(context, Inet.class);
                    } else if (saa.contains("payment")) {
                        intent = new Intent(context, Payment.class);
                    } else if (saa.contains("game")) {
                        intent = new Intent(context, id.com.melvono.javapay.game.Payment.class);
                    } else if (saa.contains("pdam")) {
                        intent = new Intent(context, id.com.melvono.javapay.pdam.Payment.class);
                    } else if (saa.contains("emoney")) {
                        intent = new Intent(context, id.com.melvono.javapay.emoney.Payment.class);
                    } else if (saa.contains("denom")) {
                        intent = new Intent(context, id.com.melvono.javapay.denom.Payment.class);
                    } else if (saa.contains("voucher")) {
                        intent = new Intent(context, id.com.melvono.javapay.vcr.Payment.class);
                    } else if (saa.contains("struk")) {
                        intent = new Intent(context, Struk.class);
                    } else if (saa.contains("daftarharga")) {
                        intent = new Intent(context, Daftar_harga.class);
                    } else if (saa.contains("admin")) {
                        intent = new Intent(context, Lain.class);
                    } else if (saa.contains("train")) {
                        intent = new Intent(context, Train.class);
                    } else {
                        intent = new Intent(context, Konfirmasi.class);

                    }

                // The same three extras are sent whichever activity was chosen, so each target
                // receives "keterangan", "kode_bayar" and "sa".
                intent.putExtra("keterangan", keterangan.getText().toString());
                intent.putExtra("kode_bayar", kode_bayar);
                intent.putExtra("sa", saa);
                context.startActivity(intent);
            });
        }
    }

}
