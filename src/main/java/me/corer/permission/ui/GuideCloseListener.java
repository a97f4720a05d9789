/*
 * Click listener that collapses the floating guide window of the given GuideWindowManager, reading
 * guideWindow at click time so it acts on whichever window the manager holds then.
 */
package me.corer.permission.ui;

import android.view.View;

final class GuideCloseListener implements View.OnClickListener {
    final GuideWindowManager guideWindowManager;

    GuideCloseListener(GuideWindowManager guideWindowManager) {
        this.guideWindowManager = guideWindowManager;
    }

    @Override
    public void onClick(View v) {
        guideWindowManager.guideWindow.collapse();
    }
}
