// Stand-in for PinnedSectionItemDecoration (com.oushangfeng), which no registry serves: a tap on the pinned
// header; id is the tapped child's id among the decoration's click ids, or -1 for the header itself.
package com.oushangfeng.pinnedsectionitemdecoration.callback;

import android.view.View;

public interface OnHeaderClickListener {
    void onHeaderClick(View view, int id, int position);
}
