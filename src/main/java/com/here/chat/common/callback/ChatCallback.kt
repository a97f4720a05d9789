/*
 * Declares, as a Module, a chat component's contract: lifecycle calls, setters that push a token,
 * profile, selected ids, friend locations and a stat collector into it, and queries for running
 * state and identity; no call order is fixed here.
 */
package com.here.chat.common.callback

import com.here.chat.common.hereapi.bean.FriendLocation
import com.here.chat.common.hereapi.bean.LocationSetting
import com.here.chat.common.stat.BaseEvent

interface ChatCallback : Module {
    fun start()
    fun stop()
    fun release()
    fun setUserProfile(locationSetting: LocationSetting)
    fun setToken(token: String?)
    fun setSelectedIds(name: String, selectIds: ArrayList<Int>)
    fun setFriendLocations(friendLocations: List<FriendLocation>)
    fun setStatCollector(statCollector: BaseEvent)
    fun refresh()
    fun reset()
    fun isRunning(): Boolean
    fun getCurrentUid(): String
    fun getDeviceId():String
    fun putPair(key: String, value: String)
}
