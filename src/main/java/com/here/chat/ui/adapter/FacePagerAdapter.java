/*
 * Pages a fixed list of prebuilt FaceView pages in a ViewPager. instantiateItem attaches the view
 * at a position to the container and returns that same view as the page key. isViewFromObject
 * matches that key by identity, and destroyItem detaches the view again. A null list gives zero
 * pages and null page keys.
 */
package com.here.chat.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.here.chat.ui.view.FaceView;

import java.util.List;

public final class FacePagerAdapter extends PagerAdapter {

    private List<FaceView> faceViews = null;

    public FacePagerAdapter(List<FaceView> faceViews) {
        this.faceViews = faceViews;
    }

    @Override
    public final int getCount() {
        return faceViews != null ? faceViews.size() : 0;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        if (faceViews != null) {
            // The list element is reused rather than rebuilt, so it must be removed here before
            // instantiateItem can add it to a container again.
            View view = faceViews.get(position);
            if (view != null) {
                container.removeView(view);
            }
        }
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        Object obj = null;
        if (faceViews != null) {
            View view = faceViews.get(position);
            if (view != null) {
                container.addView(view);
            }
            // The view is returned even when the list entry is null, so the key and
            // isViewFromObject stay consistent with what was added.
            obj = view;
        }

        return obj;
    }
}
