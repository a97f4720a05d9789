/*
 * Tracks the battery charge percentage and whether external power is attached, in process-wide
 * fields that a single broadcast receiver updates, and notifies every registered listener after
 * each update. register installs that receiver on the application context only once. It also
 * replays the sticky battery broadcast at once, so both fields hold real values before any later
 * broadcast arrives. Listeners added after register receive only later events.
 */
package com.here.chat.common.support

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.daltavia.utils.DaltaviaLog

object BatteryMonitor
{
    private const val LOG_TAG = "MyBatteryManager"

    // Percentage from 0 to 100; stays 0 until the first battery broadcast is handled.
    var batteryLevel = 0

    var isPowerConnected = false

    // Non-null once register has run, which makes later register calls return early.
    var receiver: PowerReceiver? = null
    // Set semantics mean a listener is called at most once per event.
    val listeners = HashSet<BatteryListener>()

    class PowerReceiver : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return
            when (intent.action)
            {

                Intent.ACTION_POWER_CONNECTED -> {
                    isPowerConnected = true
                    DaltaviaLog.debug(LOG_TAG, "ACTION_POWER_CONNECTED");
                    listeners.forEach {
                        it.onPowerConnected()
                    }
                }

                Intent.ACTION_POWER_DISCONNECTED -> {
                    isPowerConnected = false
                    DaltaviaLog.debug(LOG_TAG, "ACTION_POWER_DISCONNECTED");
                    listeners.forEach {
                        it.onPowerDisconnected()
                    }
                }

                Intent.ACTION_BATTERY_CHANGED -> {
                    if(intent.extras != null) {
                        // Converts the raw level to a percentage with integer division; for
                        // example, level 3 on scale 5 gives 300 / 5 = 60, and level 45 on scale
                        // 100 gives 45.
                        batteryLevel = intent.extras!!.getInt(BatteryManager.EXTRA_LEVEL) * 100 / intent.extras!!.getInt(BatteryManager.EXTRA_SCALE)
                        listeners.forEach {
                            it.onBatteryLevelChanged()
                        }
                    }
                }

                else -> {

                }
            }
        }
    }

    /** Registers the receiver once; the sticky battery broadcast sets the current state. */
    @Synchronized
    fun register(context: Context) {
        if (receiver != null) return
        receiver = PowerReceiver()
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        filter.addAction(Intent.ACTION_POWER_CONNECTED)
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        // For ACTION_BATTERY_CHANGED, registerReceiver returns the current sticky intent, or null
        // when there is none.
        val sticky = context.applicationContext.registerReceiver(receiver, filter)
        // The sticky intent's status sets the power flag first; onReceive then takes the
        // ACTION_BATTERY_CHANGED branch, which fills batteryLevel and notifies listeners.
        if (sticky != null) {
            updatePowerStatus(sticky)
            receiver!!.onReceive(context, sticky)
        }
    }

    fun updatePowerStatus(intent: Intent?) {
        val status = intent!!.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Charging or full counts as connected; a missing status reads as -1 and so gives false.
        isPowerConnected = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        DaltaviaLog.debug(LOG_TAG, "init power status , isPowerConnected = $isPowerConnected")
    }

    @Synchronized
    fun addListener(listener: BatteryListener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener)
        }
    }

    interface BatteryListener
    {
        fun onPowerConnected()

        fun onPowerDisconnected()

        fun onBatteryLevelChanged()
    }
}
