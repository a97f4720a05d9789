/*
 * Schedules and cancels wake-up alarms that start AlarmService with an integer "task_type" extra,
 * which tells the service which job to run. Each schedule method builds a PendingIntent under its
 * own request code, sets a trigger time in a Calendar, and hands both to setAlarm. Request codes
 * 0, 1, 2, 3 and 4 carry task types 1, 2, 3, 5 and 6. Scheduling and cancelling must use the same
 * pair to reach the same alarm, and scheduling an equal PendingIntent again replaces the earlier
 * alarm rather than adding a second one.
 */
package com.here.chat.logic.manager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.here.chat.service.AlarmService
import com.daltavia.utils.DaltaviaLog
import java.util.Calendar
import java.util.Locale

object AlarmTaskManager {
    /**
     * Targets 23:59:59.900 today in the default time zone. If called after that moment the time is
     * already past, and AlarmManager fires such an alarm at once.
     */
    fun scheduleResetFaceTopTask(context: Context) {
        DaltaviaLog.verbose("AlarmTaskManager", "scheduleResetFaceTopTask")
        val intent = Intent(context, AlarmService::class.java)
        intent.putExtra("task_type", 1)
        val service = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.setTimeInMillis(System.currentTimeMillis())
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 900)
        setAlarm(context, service, calendar)
    }

    /**
     * Picks the most exact call the running API level offers. From API 23,
     * setExactAndAllowWhileIdle can fire during Doze. On API 19 to 22 setExact is needed because
     * set became inexact there, and below 19 set is still exact. RTC_WAKEUP reads the time as
     * wall-clock epoch milliseconds and wakes the device.
     */
    private fun setAlarm(context: Context, intent: PendingIntent, calendar: Calendar) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        DaltaviaLog.verbose("AlarmTaskManager", "calendar.timeInMillis = " + calendar.timeInMillis)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, intent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, intent)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, intent)
        }
    }

    fun scheduleUpdateConfigTask(context: Context) {
        DaltaviaLog.verbose("AlarmTaskManager", "scheduleUpdateConfigTask")
        val intent = Intent(context, AlarmService::class.java)
        intent.putExtra("task_type", 2)
        val service = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.setTimeInMillis(System.currentTimeMillis())
        // Adding one hour rolls the date over when needed, for example 23:30 becomes 00:30 the
        // next day.
        calendar.add(Calendar.HOUR_OF_DAY, 1)
        setAlarm(context, service, calendar)
    }

    fun scheduleUpdateLocationBackgroundTask(context: Context) {
        DaltaviaLog.verbose("AlarmTaskManager", "scheduleUpdateLocationBackgroundTask")
        val intent = Intent(context, AlarmService::class.java)
        intent.putExtra("task_type", 3)
        val service = PendingIntent.getService(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.setTimeInMillis(System.currentTimeMillis())
        // Fires once, 25 minutes from now.
        calendar.add(Calendar.MINUTE, 25)
        setAlarm(context, service, calendar)
    }

    /**
     * Rebuilds the same request code 2 and task type 3 as scheduleUpdateLocationBackgroundTask.
     * AlarmManager.cancel matches on the request code and the intent, not its extras, so a
     * different code would cancel nothing.
     */
    fun cancelUpdateLocationBackgroundTask(context: Context) {
        DaltaviaLog.verbose("AlarmTaskManager", "cancelUpdateLocationBackgroundTask")
        val intent = Intent(context, AlarmService::class.java)
        intent.putExtra("task_type", 3)
        val service = PendingIntent.getService(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarm.cancel(service)
    }

    /**
     * Cancels both timing-hide alarms, start and end, whichever of them is pending.
     */
    fun cancelBackgroundTasks(context: Context) {
        val taskType5Intent = buildPendingIntent(context, 3, 5)
        val taskType6Intent = buildPendingIntent(context, 4, 6)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(taskType5Intent)
        am.cancel(taskType6Intent)
    }

    /**
     * Schedules the timing-hide alarm at timeMillis: task type 6 (hide ends) under request code 4
     * when isEnd, else task type 5 (hide starts) under request code 3, the pairs that
     * cancelBackgroundTasks cancels.
     */
    fun scheuleTimingHide(context: Context, timeMillis: Long, isEnd: Boolean) {
        val service = if (isEnd) buildPendingIntent(context, 4, 6) else buildPendingIntent(context, 3, 5)
        val calendar = Calendar.getInstance(Locale.getDefault())
        // timeMillis is taken as an absolute epoch time, not an offset from now.
        calendar.timeInMillis = timeMillis
        setAlarm(context, service, calendar)
    }

    /**
     * Same alarm, request code and task type as scheduleResetFaceTopTask.
     */
    fun scheduleResetTopTask(context: Context) = scheduleResetFaceTopTask(context)

    /**
     * Shared by the timing-hide scheduler and cancelBackgroundTasks, so both build matching
     * PendingIntents for the same request code and task type.
     */
    private fun buildPendingIntent(context: Context, reqCode: Int, taskType: Int): PendingIntent {
        val intent = Intent(context, AlarmService::class.java)
        intent.putExtra("task_type", taskType)
        return PendingIntent.getService(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
