/*
 * Per-constant staleness timer: timeout() is true until record() stamps the time, and again once
 * time minutes pass; setTimeout() forces it stale.
 */
package com.here.chat.logic.manager

enum class CacheWatchDog(private val time: Long = 60) {

    GET_CONTACT_FROM_SERVER;

    private var last: Long = -1

    fun timeout(): Boolean = last < 0 || System.currentTimeMillis() > last + 1000 * 60 * time

    fun record() {
        last = System.currentTimeMillis()
    }

    fun setTimeout() {
        last = -1
    }
}
