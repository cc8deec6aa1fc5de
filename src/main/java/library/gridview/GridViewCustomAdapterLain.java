/*
 * Serves a fixed list of ten menu labels to a grid, one tile per label, with the position doubling
 * as the item id.
 */
package library.gridview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import id.com.melvono.javapay.R;

/**
 * Tiles of the admin grid (Lain). Lain's click handler reads its own menu array by position, so
 * the labels here stand in the same order.
 */
public class GridViewCustomAdapterLain extends BaseAdapter {
    private static final String[] menuLain = {"Rating", "Mutasi", "Mitra", "Iklan", "Deposit", "Komplain", "Langganan", "Referal", "Cek Status Transaksi", "Rekap Transaksi"};
    private Context context;

    public GridViewCustomAdapterLain(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Tile count equals the label array length, so adding a label adds a tile.
        return menuLain.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the label string itself; a position outside the array throws.
        return menuLain[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused with only its label reset; otherwise the tile layout is
        // inflated without attaching it to the parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_gridview_lain, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_menu)).setText(menuLain[position]);
        return convertView;
    }
}
