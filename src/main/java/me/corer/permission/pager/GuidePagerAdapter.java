/*
 * Drives the image-text guide pager: each page shows one image, and the last page also lists the
 * names of the requested permissions that PermissionGuide still flags. LoopPagerAdapter maps
 * endless pager positions to real indexes and creates and binds each cached view once. A title
 * TextView outside the pager follows the selected page and takes the text at the same real index,
 * so texts needs at least as many entries as images.
 */
package me.corer.permission.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import me.corer.permission.R;

import pelmelix.common.module.pgsdk.PermissionGuide;

public final class GuidePagerAdapter extends LoopPagerAdapter {
    private Context      context;
    private List<String> texts;
    private List<String> imageList;
    private int[]        permissions;
    private TextView     titleView;


    /**
     * The size of imageList becomes the page count, and texts must be non-empty because the title
     * starts with its first entry.
     */
    public GuidePagerAdapter(Context context, ViewPager viewPager, TextView tittle, List<String> imageList, List<String> texts, int[] permissions) {
        super(viewPager, imageList.size());
        this.context = context;
        this.imageList = imageList;
        this.texts = texts;
        this.permissions = permissions;
        this.titleView = tittle;
        this.titleView.setText(texts.get(0));
    }


    @Override
    protected final int getViewType(int position) {
        // Only the last image gets the layout with the permission list (type 1). With a single
        // image, that one page is type 1.
        return position == imageList.size() - 1 ? 1 : 0;
    }


    @Override
    protected final View createItemView(int viewType) {
        return viewType == 0 ? new ImageView(context) : LayoutInflater.from(context).inflate(R.layout.layout_page_item_text, null);
    }


    @Override
    protected final void bindItemView(int position, View view, int viewType) {
        if (viewType == 0) {
            Glide.with(context).load(imageList.get(position)).into((ImageView) view);
        } else {
            Glide.with(context).load(imageList.get(position)).into((ImageView) view.findViewById(R.id.img_bg));
            
            // The list is built at bind time, and LoopPagerAdapter binds each cached view only
            // once, so it is not rebuilt on later visits to the page.
            List<String> permissionNames = new ArrayList<>();
            for (int permission : permissions) {
                String permissionName = PermissionGuide.getPermissionName(permission);
                // A name is kept only if it is non-empty, not already listed, and the first value
                // PermissionGuide.checkPermissions returns for that code is non-zero. Several
                // codes that share a name give one row.
                if (!TextUtils.isEmpty(permissionName) && !permissionNames.contains(permissionName) && PermissionGuide.checkPermissions(permission)[0] != 0)
                    permissionNames.add(permissionName);
            }

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Because bind runs once per view, only one divider decoration is added; a second bind
            // would stack another.
            recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
            recyclerView.setAdapter(new PermissionAdapter(context, permissionNames));
        }
    }


    @Override
    protected final void onPageSelected2(int position) {
        // position is already the real index that LoopPagerAdapter computed.
        titleView.setText(texts.get(position));
    }

    /** 权限名称Adapter */
    public final class PermissionAdapter extends RecyclerView.Adapter {
        private Context      context;
        private List<String> permissionNames;


        public PermissionAdapter(Context ctx, List<String> names) {
            this.context = ctx;
            this.permissionNames = names;
        }


        @Override
        public final int getItemCount() {
            // A null name list gives an empty list.
            return permissionNames == null ? 0 : permissionNames.size();
        }


        /**
         * The cast holds because onCreateViewHolder only creates PermissionViewHolder.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((PermissionViewHolder) holder).nameView.setText(permissionNames.get(position));
        }


        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PermissionViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_page_item_text_item, parent, false));
        }
    }

    /** 权限名称ViewHolder */
    public final class PermissionViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;


        public PermissionViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.permission_name_text);
        }
    }
}
