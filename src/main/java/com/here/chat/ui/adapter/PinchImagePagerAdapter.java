/*
 * Shows a list of photos as pages. Each instantiateItem builds a new PinchImageView, starts an
 * asynchronous bitmap load for that photo, and records the view in imageViews under its position
 * until destroyItem detaches and forgets it. getItemPosition returns POSITION_NONE for every page,
 * so notifyDataSetChanged makes the pager discard and rebuild all pages after the photo list
 * changes. The same click listener is set on every page.
 */
package com.here.chat.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.greendao.photo.PhotoEntity;
import com.here.chat.util.ImageLoader;
import com.here.chat.view.PinchImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinchImagePagerAdapter extends PagerAdapter {

    public static final String TAG = PinchImagePagerAdapter.class.getSimpleName();
    /**
     * Holds only the pages currently instantiated, keyed by position, so callers can reach the
     * live view shown at a position.
     */
    public Map<Integer, PinchImageView> imageViews = new HashMap<>();
    private List<PhotoEntity> images;
    private Activity activity;
    private View.OnClickListener clickListener;


    public PinchImagePagerAdapter(List<PhotoEntity> images, Activity activity, View.OnClickListener clickListener) {
        this.images = images;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        PinchImageView view;

        final PhotoEntity photo = images.get(position);

        final PinchImageView image = view = new PinchImageView(activity.getApplicationContext());

        String path;
        // Chooses the source. A sent photo with a non-empty localPath loads that file; an unsent
        // photo, or a sent one whose localPath is empty, loads urlBig. For example, send=true with
        // localPath "" falls back to urlBig. The assignment to path only runs when send is true.
        if (!photo.send || TextUtils.isEmpty(path = photo.localPath))
            path = photo.urlBig;

        ImageLoader.loadBitmap(activity.getApplicationContext(),
                path,
                0,
                0,
                new ImageLoader.BitmapCallback() {
                    @Override
                    public final void onResult(Object result) {
                        Bitmap bm = (Bitmap) result;
                        // A null result leaves the page without a bitmap rather than clearing it.
                        if (bm != null) {
                            image.setImageBitmap(bm);
                        }
                    }
                });

        imageViews.put(position, image);
        container.addView(view);
        view.setOnClickListener(clickListener);
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }


    @Override
    public int getCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so it can be removed directly
        // without a lookup.
        container.removeView((View) object);
        imageViews.remove(position);
    }
}
