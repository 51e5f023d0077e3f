/*
 * Sets the default zone to a fixed offset so local wall-clock time reads a chosen time.
 */
package com.example.tempsy

import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

private const val DAY = 24 * 60 * 60 * 1000L

/** Makes the default zone's time of day h:m:s now. */
fun pinTimeOfDay(h: Int, m: Int, s: Int) {
    val utcOfDay = Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis % DAY
    // Centres the offset in [-12h, 12h): target 10:00 at UTC 20:00 gives floorMod(7200000, DAY) -
    // 43200000 = -10h.
    val offset = Math.floorMod((h * 3600 + m * 60 + s) * 1000L - utcOfDay + DAY / 2, DAY) - DAY / 2
    TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "pinned"))
}
