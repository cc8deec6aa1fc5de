/*
 * Shows each DataMenu item as an image loaded with Glide from its uri. Binding sets only the image
 * view, leaving the description text as inflated and the holder's kode_bayar and saa unset. The
 * row count follows the size of the list given to the constructor.
 */
package library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import id.com.melvono.javapay.R;

import java.util.Collections;
import java.util.List;

public class RecyclerViewAdaptermenuslide extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this default with the caller's list reference.
     */
    List<DataMenu> data = Collections.emptyList();
    int currentPos = 0;
    private Context context;
    private LayoutInflater inflater;
    private plugin dialogHelper;
    private EditText activityTv;
    private String jenis;

    // create constructor to initialize context and data
    public RecyclerViewAdaptermenuslide(Context context, List<DataMenu> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    // Inflate the layout when viewholder created
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated from the parent's context rather than the stored inflater, with attachToRoot
        // false because RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_listview_menu_slide, parent, false);
        MyHolder holder = new MyHolder(view);
        return holder;
    }

    // Bind data
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MyHolder myHolder = (MyHolder) holder;
        final DataMenu current = data.get(position);
        // Each bind starts a new load into the holder's image view, so a recycled row shows the
        // new item's image once loading finishes. Glide.with(context) ties the load to the
        // adapter's context.
        Glide.with(context).load(current.uri).into(myHolder.img);

    }

    // return total item from List
    @Override
    public int getItemCount() {
        // An empty list gives zero rows, and onBindViewHolder is then never called.
        return data.size();
    }
    class MyHolder extends RecyclerView.ViewHolder {
        TextView keterangan;
        ImageView img;
        String kode_bayar;
        String saa;
        public View view;

        // create constructor to get widget reference
        public MyHolder(View itemView) {
            super(itemView);
            keterangan = (TextView) itemView.findViewById(R.id.tv_kode);
            img = (ImageView) itemView.findViewById(R.id.gbr);
            this.view = itemView;

            view.setOnClickListener(v -> {

            });
        }
    }
}
