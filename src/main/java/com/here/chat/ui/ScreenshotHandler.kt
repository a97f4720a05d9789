/*
 * RxJava consumer for screenshot events. It treats each item as an image path and, while the app
 * is in the foreground, shows a ScreenshotShareDialog on the top activity unless one is already
 * showing. The shared companion instance lets the same handler be subscribed wherever screenshots
 * are observed.
 */
package com.here.chat.ui

class ScreenshotHandler<T> : io.reactivex.functions.Consumer<T> {

    override fun accept(t: T) {
        // The cast throws ClassCastException if the stream emits anything other than a String.
        val imagePath = t as String
        com.daltavia.utils.DaltaviaLog.debug("HomeActivity", "[screenshot] top activity: ${com.here.chat.logic.manager.InitManager.getTopActivity()!!.localClassName} path: $imagePath")

        // The share dialog is shown only while the app is in the foreground.
        if (com.here.chat.logic.manager.InitManager.isForeground()) {
            com.here.chat.logic.manager.InitManager.getTopActivity()?.let { activity ->
                val screenshotShareDialog = com.here.chat.ui.dialog.ScreenshotShareDialog(activity)
                // isShow is a class-level flag, so a second screenshot while a dialog is up only
                // logs an error. markShown sets the flag after show.
                if (com.here.chat.ui.dialog.ScreenshotShareDialog.isShow) {
                    com.daltavia.utils.DaltaviaLog.error(screenshotShareDialog.tag, "ScreenshotShareDialog is showing")
                } else {
                    screenshotShareDialog.mBitmapPath = imagePath
                    screenshotShareDialog.show()
                    com.here.chat.ui.dialog.ScreenshotShareDialog.markShown()
                }
            }
        }
    }

    companion object {

        val instance: com.here.chat.ui.ScreenshotHandler<*> = ScreenshotHandler<Any>()
    }
}
