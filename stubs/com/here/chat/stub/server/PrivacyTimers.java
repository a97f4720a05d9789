// Stand-in for the app's own API server (it can't be had): the owner's stored timed-hiding setting.
package com.here.chat.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Calendar;

/**
 * Timers {start_time, end_time "HH:mm:ss", days 1 = Monday .. 7 = Sunday, enabled, created_at ms}, read as
 * the app reads them: with days, the window opens on each listed day (one whose start is at or after its
 * end runs past midnight); without days it runs once, on the day of created_at or the next. The end is
 * exclusive.
 */
final class PrivacyTimers {
    private PrivacyTimers() {}

    /** The server records when each timer was set. */
    static void stamp(JsonArray timers, long now) {
        for (JsonElement t : timers) {
            if (t.isJsonObject()) {
                t.getAsJsonObject().addProperty("created_at", now);
            }
        }
    }

    /** True while an enabled timer's window holds at now. */
    static boolean hiding(JsonArray timers, long now) {
        for (JsonElement t : timers) {
            if (t.isJsonObject() && hiding(t.getAsJsonObject(), now)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hiding(JsonObject t, long now) {
        if (!t.has("enabled") || !t.get("enabled").getAsBoolean()) {
            return false;
        }
        int start = minutes(ApiRoutes.str(t, "start_time", ""));
        int end = minutes(ApiRoutes.str(t, "end_time", ""));
        if (start < 0 || end < 0) {
            return false;
        }
        boolean overnight = start >= end;
        JsonArray days = t.has("days") && t.get("days").isJsonArray() ? t.getAsJsonArray("days") : new JsonArray();
        if (days.size() == 0) {
            long created = (long) ApiRoutes.num(t, "created_at", now);
            // set after that day's end, it starts the next day; it ends on the next day when set after
            // the end or when it runs past midnight
            boolean afterEnd = created >= at(created, end);
            long from = at(created, start) + (afterEnd && !overnight ? DAY : 0);
            long to = at(created, end) + (afterEnd || overnight ? DAY : 0);
            return from <= now && now < to;
        }
        for (int back = 0; back <= (overnight ? 1 : 0); back++) {
            long day = now - back * DAY;
            if (days.contains(new JsonPrimitive(weekday(day)))) {
                long from = at(day, start);
                long to = at(day, end) + (overnight ? DAY : 0);
                if (from <= now && now < to) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final long DAY = 24 * 3600 * 1000L;

    /** "HH:mm[:ss]" as minutes of the day, or -1. */
    private static int minutes(String time) {
        String[] p = time.split(":");
        try {
            int h = Integer.parseInt(p[0].trim());
            int m = p.length > 1 ? Integer.parseInt(p[1].trim()) : 0;
            return h >= 0 && h < 24 && m >= 0 && m < 60 ? h * 60 + m : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The time of that day (local time) at the given minute. */
    private static long at(long day, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        c.set(Calendar.HOUR_OF_DAY, minute / 60);
        c.set(Calendar.MINUTE, minute % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** 1 = Monday .. 7 = Sunday. */
    private static int weekday(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int d = c.get(Calendar.DAY_OF_WEEK) - 1;
        return d == 0 ? 7 : d;
    }
}
