/*
 * Turns millisecond timestamps into resource strings. formatChatTime gives a part-of-day label
 * plus the clock time, wrapped with month and day when the time is outside today. formatTimeAgo
 * rounds the elapsed time into a single unit, from minutes up to years.
 */
package com.here.chat.util

import android.content.Context

import com.here.chat.R
import com.here.chat.ui.adapter.ChatListAdapter
import com.daltavia.utils.DateUtils

import java.util.Calendar
import java.util.Date

object TimeFormatter {

    fun formatChatTime(context: Context, time: Long): String {
        // 是否是今天
        val zeroToday = Calendar.getInstance()
        // This is midnight today in the default time zone. The today window runs from that instant
        // for 24 hours, including the start and excluding the end.
        zeroToday.set(Calendar.HOUR_OF_DAY, 0)
        zeroToday.set(Calendar.SECOND, 0)
        zeroToday.set(Calendar.MINUTE, 0)
        zeroToday.set(Calendar.MILLISECOND, 0)
        val targetTime = Date(time)

        val isToday = time >= zeroToday.timeInMillis && time < (zeroToday.timeInMillis + 24* 60* 60*1000)

        // 获取时间描述

        val hours = targetTime.hours
        val mon = targetTime.month
        val day = targetTime.date
        // The hour bands are 0-5, 6-9, 10-11, 12-13, 14-17 and 18-23, so 15:30 falls in the day_pm
        // band.
        var timeDesc = when {
            hours < 6 -> (context.getString(R.string.day_break))
            hours < 10 -> (context.getString(R.string.day_morning))
            hours < 12 -> (context.getString(R.string.day_am))
            hours < 14 -> (context.getString(R.string.day_noon))
            hours < 18 -> (context.getString(R.string.day_pm))
            else -> (context.getString(R.string.day_night))
        }

        timeDesc += " " + DateUtils.formatDate(targetTime, ChatListAdapter.timeFormat)


        if (!isToday)
            // Date.month is zero-based, hence the + 1 for display.
            timeDesc = context.getString(R.string.brief_time_desc, mon + 1, day, timeDesc)

        return timeDesc

    }

    fun formatTimeAgo(context: Context, time: Long): String {

        // 当前时间与指定时间相减(计算插值秒)
        val deltaTime = (System.currentTimeMillis() - time) / 1000  // seconds

        val timeDesc: String

        val count: Int

        // Each band rounds to the nearest unit: 90 s gives round(1.5) = 2 minutes, 5400 s gives 2
        // hours, and 29 days gives round(4.14) = 4 weeks. Months count as 30 days and years as 360
        // days. A future time gives a negative delta and falls in the minute band.
        if (deltaTime < 60 * 60) {
            //1小时以内
            count = Math.round(1.0 * deltaTime / 60).toInt()
            timeDesc = context.getResources().getString(R.string.location_time_desc_minute, count)

        } else if (deltaTime < 24 * 60 * 60) {
            //24小时以内
            count = Math.round(1.0 * deltaTime / 3600).toInt()
            timeDesc = context.resources.getString(R.string.location_time_desc_hour, count)

        } else if (deltaTime < 7 * 24 * 60 * 60) {
            //一周以内
            count = Math.round(1.0 * deltaTime / (24 * 60 * 60)).toInt()
            timeDesc = context.resources.getString(R.string.location_time_desc_day, count)
        } else if (deltaTime < 30 * 24 * 60 * 60) {
            //一月以内
            count = Math.round(1.0 * deltaTime / (7 * 24 * 60 * 60)).toInt()
            timeDesc = context.resources.getString(R.string.location_time_desc_week, count)
        } else if (deltaTime < 12 * 30 * 24 * 60 * 60) {
            //一年之内
            count = Math.round(1.0 * deltaTime / (30 * 24 * 60 * 60)).toInt()
            timeDesc = context.resources.getString(R.string.location_time_desc_month, count)
        } else {
            count = Math.round(1.0 * deltaTime / (12 * 30 * 24 * 60 * 60)).toInt()
            timeDesc = context.resources.getString(R.string.location_time_desc_year, count)
        }
        return timeDesc
    }
}
