/*
 * Turns each page-style guide request from the guide SDK into a GuideConfig and starts
 * GuideActivity from the application context to show it. Each handler first stores the SDK's
 * PageNextCallback in the shared PageNextCallbackHolder, so a newer request overwrites the
 * callback of an older one. Only the image-text style carries titles and permission ids into the
 * config. The other styles drop the titles, permissions and source.
 */
package me.corer.permission.callback

import me.corer.permission.PageNextCallbackHolder
import me.corer.permission.model.GuideConfig
import me.corer.permission.model.Style
import me.corer.permission.ui.GuideActivity
import pelmelix.common.module.pgsdk.PageCallback
import pelmelix.common.module.pgsdk.PageNextCallback
import unnamed.PermissionHelper

internal class PermissionPageCallback : PageCallback {
    override fun onShowText(permissions: IntArray, source: Int, text: String, callback: PageNextCallback) {
        // Stored before the activity starts, so it is already set when the guide screen can read
        // it.
        PageNextCallbackHolder.pageNextCallback = callback
        val config = GuideConfig.Builder(Style.TEXT)
                .setGuideText(text)
                .build()
        // Needs PermissionHelper.init to have run, since getApplication throws while no
        // Application is held.
        GuideActivity.start(PermissionHelper.getApplication(), config)
    }

    override fun onShowImage(permissions: IntArray, source: Int, titleList: ArrayList<String>, imageList: ArrayList<String>, callback: PageNextCallback) {
        PageNextCallbackHolder.pageNextCallback = callback
        val config = GuideConfig.Builder(Style.IMAGE)
                .setGuideImages(imageList)
                .build()
        GuideActivity.start(PermissionHelper.getApplication(), config)
    }

    override fun onShowImageText(permissions: IntArray, source: Int, enableTrust: Boolean, titleList: ArrayList<String>, imageList: ArrayList<String>, callback: PageNextCallback) {
        PageNextCallbackHolder.pageNextCallback = callback
        val config = GuideConfig.Builder(Style.IMAGE_TEXT)
                .setGuideTexts(titleList)
                .setGuideImages(imageList)
                .setPermissions(permissions)
                .build()
        GuideActivity.start(PermissionHelper.getApplication(), config)
    }

    override fun onShowAnimation(permissions: IntArray, source: Int, typeAnim: Int, callback: PageNextCallback) {
        PageNextCallbackHolder.pageNextCallback = callback
        val config = GuideConfig.Builder(Style.ANIMATION)
                .setAnimType(typeAnim)
                .build()
        GuideActivity.start(PermissionHelper.getApplication(), config)
    }
}
