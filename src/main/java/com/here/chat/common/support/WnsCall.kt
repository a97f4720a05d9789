/*
 * Method annotation read at runtime by WnsHandler and copied into a WnsConfig.
 */
package com.here.chat.common.support

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class WnsCall(
        val timeout: Long = 40000L,
        val directConnection: Boolean = true,
        val retryCount: Int = 3
)
