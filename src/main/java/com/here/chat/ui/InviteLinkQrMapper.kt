/*
 * Turns an invite link into a one-item Observable that holds its QR code bitmap, after logging the
 * link, so it can serve as a flatMap step.
 */
package com.here.chat.ui

import android.graphics.Bitmap
import com.here.chat.util.QrCodeGenerator
import com.daltavia.utils.DaltaviaLog
import io.reactivex.Observable
import io.reactivex.functions.Function

internal object InviteLinkQrMapper : Function<String, Observable<Bitmap>> {
    override fun apply(inviteLink: String): Observable<Bitmap> {
        DaltaviaLog.verbose(ShareFaceActivity.tag, "inviteLink : " + inviteLink)
        val qrBmp = QrCodeGenerator.encodeQrCode(inviteLink, 400)
        return Observable.just(qrBmp)
    }
}
