/*
 * Shows the guide SDK's floating-window requests. It builds the same GuideConfig styles as the
 * page callback and hands them to the GuideWindowManager singleton, passing the SDK's
 * enableOverlay flag through unchanged. No continuation callback is kept here, and the window
 * stays until the SDK calls onDismissWindow. Image-text requests are the only ones that carry
 * titles and permission ids.
 */
package me.corer.permission.callback

import me.corer.permission.model.GuideConfig
import me.corer.permission.model.Style
import me.corer.permission.ui.GuideWindowManager
import pelmelix.common.module.pgsdk.WindowCallback
import unnamed.PermissionHelper

internal class PermissionWindowCallback : WindowCallback {
    override fun onShowText(permissions: IntArray, source: Int, enableOverlay: Boolean, text: String) {
        val config = GuideConfig.Builder(Style.TEXT)
                .setGuideText(text)
                .build()
        GuideWindowManager.getInstance().show(PermissionHelper.getApplication(), config, enableOverlay)
    }

    /**
     * Titles are ignored for the image style, and only the image list reaches the config.
     */
    override fun onShowImage(permissions: IntArray, source: Int, enableOverlay: Boolean, titleList: ArrayList<String>, imageList: ArrayList<String>) {
        val config = GuideConfig.Builder(Style.IMAGE)
                .setGuideImages(imageList)
                .build()
        GuideWindowManager.getInstance().show(PermissionHelper.getApplication(), config, enableOverlay)
    }

    override fun onShowImageText(permissions: IntArray, source: Int, enableOverlay: Boolean, enableTrust: Boolean, titleList: ArrayList<String>, imageList: ArrayList<String>) {
        val config = GuideConfig.Builder(Style.IMAGE_TEXT)
                .setGuideTexts(titleList)
                .setGuideImages(imageList)
                .setPermissions(permissions)
                .build()
        GuideWindowManager.getInstance().show(PermissionHelper.getApplication(), config, enableOverlay)
    }

    override fun onShowAnimation(permissions: IntArray, source: Int, enableOverlay: Boolean, typeAnim: Int) {
        val config = GuideConfig.Builder(Style.ANIMATION)
                .setAnimType(typeAnim)
                .build()
        GuideWindowManager.getInstance().show(PermissionHelper.getApplication(), config, enableOverlay)
    }

    override fun onDismissWindow() {
        // Dismisses with the same application context used to show the window, which
        // PermissionHelper must already hold.
        GuideWindowManager.getInstance().dismiss(PermissionHelper.getApplication())
    }
}
