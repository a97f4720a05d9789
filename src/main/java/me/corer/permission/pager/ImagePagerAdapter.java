/*
 * Feeds the plain image guide pager. LoopPagerAdapter handles looping and caching, and this class
 * only supplies an ImageView per page and loads the URL at the real index with Glide.
 */
package me.corer.permission.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

public final class ImagePagerAdapter extends LoopPagerAdapter {
    private Context      context;
    private List<String> imageUrls;


    public ImagePagerAdapter(Context context, ViewPager viewPager, List<String> imageUrls) {
        super(viewPager, imageUrls.size());
        this.context = context;
        this.imageUrls = imageUrls;
    }


    @Override
    protected final View createItemView(int viewType) {
        return new ImageView(context);
    }


    @Override
    protected final void bindItemView(int position, View view, int viewType) {
        // Runs once per cached view, so each slot loads its image once.
        Glide.with(context).load(imageUrls.get(position)).into((ImageView) view);
    }
}
