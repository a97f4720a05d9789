/*
 * Reports image upload progress for one message each time a tick arrives. The tick value is
 * ignored; the first element's uploadingProgress and the message are passed to the callback.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMMessage
import io.reactivex.functions.Consumer
import kotlin.jvm.functions.Function2

class ImageSendProgressListener(private val message: TIMMessage, private  val function: (Int, TIMMessage) -> Unit) : Consumer<Long> {

    /**
     * Element 0 must be a TIMImageElem, or the cast throws ClassCastException.
     */
    override fun accept(aLong: Long) {
        DaltaviaLog.debug("IMSDKManager", "-----send image msg , task id = " + (message.getElement(0) as TIMImageElem).taskId + " ," +
                " uploadingProgress = " + (message.getElement(0) as TIMImageElem).uploadingProgress + " \uff0c status = " + message.status())
        function.invoke((message.getElement(0) as TIMImageElem).uploadingProgress, message)
    }
}
