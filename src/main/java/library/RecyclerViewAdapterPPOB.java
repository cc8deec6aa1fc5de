/*
 * Binds a list of DataPPOB items to rows of one fixed layout, each showing a title and a
 * description. The adapter only reads the list, and rows have no click handler.
 */
package library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.com.melvono.javapay.R;

import java.util.Collections;
import java.util.List;

public class RecyclerViewAdapterPPOB extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Replaced by the constructor's list; only read through get and size.
     */
    List<DataPPOB> data = Collections.emptyList();
    int currentPos = 0;
    private LayoutInflater inflater;
    private Context context;
    private plugin pluginHelper;
    private EditText activityTv;
    private String jenis;

    public RecyclerViewAdapterPPOB(Context context, List<DataPPOB> data){

        inflater = LayoutInflater.from(context);

        this.context = context;
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row uses the same layout, so viewType is ignored.
        View view = inflater.inflate(R.layout.activity_listview_ppob, parent, false);
        MyHolder holder = new MyHolder(view);

        return holder;
    }

    /**
     * Sets both title and description for the row at position, so a reused holder shows no text
     * from its earlier row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyHolder myHolder = (MyHolder) holder;
        DataPPOB current = data.get(position);
        myHolder.judul.setText(current.judul);
        myHolder.desk.setText(current.desk);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Caches the two text views, found once when the row is inflated.
     */
    class MyHolder extends RecyclerView.ViewHolder {
        public View view;
        TextView judul, desk;

        public MyHolder(View view){
            super(view);

            judul = view.findViewById(R.id.tv_judul);
            desk = view.findViewById(R.id.tv_desk);
        }
    }
}
