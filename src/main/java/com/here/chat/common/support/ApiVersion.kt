/*
 * Runtime method annotation holding an API version string, default "1".
 */
package com.here.chat.common.support

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ApiVersion(val value: String = "1")
