/*
 * Settings WnsHandler builds from WnsCall, using WnsCall's defaults when it is absent.
 */
package com.here.chat.common.support

class WnsConfig(
        val wnsTimeout: Long = 40000L,
        val directConnection: Boolean = true,
        val retryCount: Int = 3
)
