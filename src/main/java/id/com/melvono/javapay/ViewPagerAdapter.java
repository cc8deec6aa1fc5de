/*
 * Pager adapter that shows one image per page, loaded with Glide from a path list. Tapping an
 * image opens Promo with the entry at the same index in a second list. The page count comes only
 * from the image list, so the url list must be at least as long.
 */
package id.com.melvono.javapay;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {


    private List<String> _imagePaths;
    private LayoutInflater inflater;


    private List<String> url;

    Context context;
    public ViewPagerAdapter(Context context,List<String> imagePaths,List<String> url) {
        this._imagePaths = imagePaths;
        this.url = url;
        this.context = context;
    }


    @Override
    public int getCount() {
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the inflated view itself as the page key.
        return view == obj;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
            inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.custom_layout, container, false);
            ImageView myImage = view.findViewById(R.id.imageView);

            Glide.with(context).load(_imagePaths.get(position)).into(myImage);
            myImage.setOnClickListener(v -> {
                            Intent i = new Intent(context, Promo.class);
                			// Reads the url at the same position as the image, so both lists must
                			// stay index-aligned.
                			i.putExtra("url",url.get(position));
							context.startActivity(i);
                    });
            container.addView(view);
            return view;
    }


    /**
     * Assumes the container is a ViewPager, since it is cast before the view is removed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View)object);
    }
}
