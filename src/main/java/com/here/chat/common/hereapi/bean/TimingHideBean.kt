/*
 * Holds one scheduled hiding rule and turns its clock times into concrete millisecond bounds.
 * parseTimes must run first, because every millis method reads the parsed hour and minute fields,
 * not the strings. getStartMillis and getEndMillis place the window around today using
 * isOvernight, isScheduledToday and isEndPassed, while the FromCreated pair place it on the day of
 * createdAt. Times use Date's local-time setters, so the default time zone applies.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName
import com.daltavia.utils.DateUtils
import com.daltavia.utils.DaltaviaLog
import java.util.Calendar
import java.util.Date

class TimingHideBean {
    @SerializedName("start_time")
    var startTime: String? = null
    @SerializedName("end_time")
    var endTime: String? = null
    @SerializedName("days")
    var days: ArrayList<Int>? = null
    @SerializedName("enabled")
    var enabled = false//是否开启对应项
    @SerializedName("created_at")
    var createdAt: Long = 0

    var startHour=0
    var startMinute=0
    var endHour=0
    var endMinute=0

    private val ONE_DAY_MILLIS = 24 * 60 * 60 * 1000

    fun parseTimes(){
        // A null parse result leaves the previous hour and minute untouched; seconds are dropped.
        DateUtils.parseDate(startTime, "HH:mm:ss")?.let {
            startHour=it.hours
            startMinute=it.minutes
        }
        DateUtils.parseDate(endTime, "HH:mm:ss")?.let {
            endHour=it.hours
            endMinute=it.minutes
        }
    }

    /**
     * 效果相同的
     */
    fun copy(): TimingHideBean {
        // A null days list stays null in the copy.
        return TimingHideBean().apply {
            endTime = this@TimingHideBean.endTime
            enabled= this@TimingHideBean.enabled
            startTime = this@TimingHideBean.startTime
            days = this@TimingHideBean.days?.let { ArrayList(it) }
            createdAt=this@TimingHideBean.createdAt
            startHour= this@TimingHideBean.startHour
            startMinute=this@TimingHideBean.startMinute
            endHour=this@TimingHideBean.endHour
            endMinute=this@TimingHideBean.endMinute
        }
    }

    /**
     * 效果相同的
     */
    override fun equals(other: Any?): Boolean {
        // Compares only enabled, the raw time strings and days ignoring order; createdAt and the
        // parsed hours and minutes are not part of equality.
        if (other is TimingHideBean) {
            return other.enabled == this.enabled
                    &&other.endTime==this.endTime
                    &&other.startTime==this.startTime
                    &&this.days?.sorted() == other.days?.sorted()
        }
        return false
    }

    private fun isOvernight(): Boolean {
        // Treats an end at or before the start as crossing midnight: 22:00 to 06:00 is overnight,
        // and so is 08:00 to 08:00.
        return this.startHour > this.endHour || (this.startHour == this.endHour && this.startMinute >= this.endMinute)
    }

    fun getStartMillis(): Long {

        val start = Date().apply {
            hours = startHour
            minutes = startMinute
            seconds = 0
        }

        DaltaviaLog.debug("TimingHideBean", "start time = $start")
        // Example: for a rule from 22:00 to 06:00 with today listed in days, at 03:00 the end has
        // not passed, so the start is yesterday at 22:00; at 07:00 it is today at 22:00.
        return if (isOvernight() && isScheduledToday() && !isEndPassed()) {
            //昨天算开始时间如果：是跨夜 && 今天安排执行 && 结束时间还没到
            start.time - ONE_DAY_MILLIS
        } else {
            //其余情况开始时间算今天
            start.time
        }
    }

    /**
     * 跨夜时，除非今天安排执行且结束时间还没到，结束时间算明天
     */
    fun getEndMillis(): Long {
        val end = Date().apply {
            hours = endHour
            minutes = endMinute
            seconds = 0
        }
        DaltaviaLog.debug("TimingHideBean", "start time = $end")


        return if (isOvernight()) {
            if (isScheduledToday() && !isEndPassed()) {
                end.time
            } else {
                // For example, with a rule from 22:00 to 06:00 at 23:00, today's 06:00 has passed,
                // so the end moves to tomorrow at 06:00.
                end.time + ONE_DAY_MILLIS
            }
        } else {
            end.time
        }
    }

    /**
     * 按创建当天计算开始时间：非跨夜且创建时已过结束时间，则算第二天
     */
    fun getStartMillisFromCreated(): Long {
        val created = Date(createdAt)
        val cHour = created.hours
        val cMinute = created.minutes

        val start = Date(createdAt).apply {
            hours = startHour
            minutes = startMinute
            seconds = 0
        }
        val time = start.time
        // Example: created at 20:00 for a 09:00 to 18:00 rule, 20:00 is past 18:00 and the window
        // is not overnight, so the start becomes 09:00 the next day.
        return if ((cHour > endHour || cHour == endHour && cMinute >= endMinute) && !isOvernight()) {
            //创建时间在结束时间后且非跨夜，开始时间+1天
            time + ONE_DAY_MILLIS
        } else {
            time
        }
    }

    /**
     * 按创建当天计算结束时间：创建时已过结束时间或跨夜，则算第二天
     */
    fun getEndMillisFromCreated(): Long {
        val created = Date(createdAt)
        val cHour = created.hours
        val cMinute = created.minutes

        val end = Date(createdAt).apply {
            hours = endHour
            minutes = endMinute
            seconds = 0
        }
        val time = end.time

        // A creation time at or after the end, or an overnight window, puts the end on the next
        // day; for example, created at 20:00 for 22:00 to 06:00 gives 06:00 on the day after
        // creation.
        return if (cHour > endHour || cHour == endHour && cMinute >= endMinute) {
            time + ONE_DAY_MILLIS
        } else {
            if (isOvernight()) {
                time + ONE_DAY_MILLIS
            } else {
                time
            }
        }
    }

    private fun isEndPassed():Boolean{
        val end = Date().apply {
            hours = endHour
            minutes = endMinute
            seconds = 0
        }
        return end.before(Date())
    }

    /**
     * Calendar values shift down one, so Monday becomes 1 and Sunday, at 0, becomes 7.
     */
    private fun isScheduledToday():Boolean {
        //把 Calendar 的星期换算成 days 里使用的编号
        var week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        if (week == 0) {
            week = 7
        }
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); Sunday's 1 drops to 0 and is
        // then remapped to 7, while Saturday's 7 becomes 6.
        week--
        if (week == 0) {
            week = 7
        }

        return days?.contains(week)?:false
    }

    fun isEffective(): Boolean {
        //启用时：周期模式一直有效；非周期模式在结束时间之前有效
        return enabled && if ((days?.size ?: 0) > 0){
            true//周期
        }else{
            //非周期
            System.currentTimeMillis() < getEndMillisFromCreated()
        }
    }

}
