package com.here.chat.logic.feedback

import android.net.Uri
import com.here.chat.R
import com.here.chat.common.support.StartupGate
import com.daltavia.utils.Md5Utils

/**
 * Builds the URL of the feedback (help) pages: the product's page, or one of its help pages, with
 * the user's id and names and a signature made with the product secret. The host is the string
 * setting feedback_base_url.
 */
object UrlBuilder {

    private fun base() = StartupGate.getInstance().context.getString(R.string.feedback_base_url)

    @JvmStatic
    fun getAutoBootUrl() = "help/auto-boot"

    @JvmStatic
    fun getBatteryUrl() = "help/battery"

    @JvmStatic
    fun build(productId: String, page: String, secret: String, accountName: String, nickname: String, uid: String): String =
            Uri.parse(base()).buildUpon()
                    .appendPath(productId)
                    .appendEncodedPath(page)
                    .appendQueryParameter("openid", uid)
                    .appendQueryParameter("account", accountName)
                    .appendQueryParameter("nickname", nickname)
                    .appendQueryParameter("sign", Md5Utils.stringMd5(uid + nickname + secret))
                    .build().toString()
}
