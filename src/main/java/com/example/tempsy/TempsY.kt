/*
 * Draws a home-screen widget as a disc of three coloured wedges whose edges creep clockwise
 * through each 45-minute period of the day, and keeps it current with a chain of exact alarms.
 * onUpdate and each ACTION_REFRESH broadcast redraw every instance and then call scheduleUpdate,
 * which sets one alarm for the next 30-second boundary, so the chain lasts only while each refresh
 * sets the next alarm; onDisabled cancels it. drawTempsY reads the clock and takes the wedge sets
 * from getArcs for the current period and the next one. It interpolates each wedge's angles by the
 * fraction of the period elapsed. updateWidget wraps that bitmap in RemoteViews with a tap
 * handler; a tap shows the 1-based period number on every instance, and an ACTION_HIDE_TIME alarm
 * one second later hides it again.
 */
package com.example.tempsy

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.view.View
import android.widget.RemoteViews
import java.util.Calendar

class TempsY : AppWidgetProvider() {

    /**
     * Redraws each requested instance with the label hidden, then arms the refresh alarm again; an
     * alarm set with a matching PendingIntent replaces the pending one rather than adding a
     * second.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, manager, appWidgetId)
        }
        scheduleUpdate(context)
    }

    /**
     * Called when the first instance is placed, so the refresh chain starts even before any
     * onUpdate.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleUpdate(context)
    }

    /**
     * Called when the last instance is removed; stopping the chain means no further refresh
     * broadcasts arrive.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        cancelUpdate(context)
    }

    private fun scheduleUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, TempsY::class.java).apply { action = ACTION_REFRESH }
        val pendingIntent = PendingIntent.getBroadcast(
            context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Alinear al próximo intervalo de 30s
        val now = System.currentTimeMillis()
        val interval = 30000L
        // Rounds up to the next multiple of the interval and never returns now itself: at now =
        // 95000 ms, 95000 / 30000 = 3, and adding one gives 120000.
        val nextUpdate = interval * (now / interval + 1)
        
        // The alarm fires once; the ACTION_REFRESH branch of onReceive sets the next one, so the
        // wedges keep moving even during idle.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextUpdate, pendingIntent)
    }

    private fun cancelUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, TempsY::class.java).apply { action = ACTION_REFRESH }
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when no match exists;
        // request code 1 and ACTION_REFRESH must stay equal to scheduleUpdate's or this finds
        // nothing.
        val pendingIntent: PendingIntent? = PendingIntent.getBroadcast(
            context, 1, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            // Also cancels the PendingIntent itself, so a later FLAG_NO_CREATE lookup returns
            // null.
            pendingIntent.cancel()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled; the when below also acts on the action, so ACTION_APPWIDGET_UPDATE redraws
        // through both paths.
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // These are all instances of this provider, so each branch updates every one of them,
        // whichever was tapped.
        val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, TempsY::class.java))

        when (intent.action) {
            ACTION_REFRESH, AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                for (id in ids) {
                    // A refresh that lands within the second after a tap draws with showTime =
                    // false and hides the label early.
                    updateWidget(context, appWidgetManager, id, showTime = false)
                }
                // Only the alarm's own broadcast continues the chain here; a system update already
                // reschedules through onUpdate.
                if (intent.action == ACTION_REFRESH) {
                    scheduleUpdate(context)
                }
            }
            ACTION_TAP -> {
                for (id in ids) {
                    updateWidget(context, appWidgetManager, id, showTime = true)
                }
                
                // Programar ocultamiento en 1 segundo
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val hideIntent = Intent(context, TempsY::class.java).apply { action = ACTION_HIDE_TIME }
                // Request code 2 and its own action keep this apart from the refresh alarm; with
                // FLAG_UPDATE_CURRENT a second tap reuses this PendingIntent, so its alarm
                // replaces the earlier one and the label stays up one second after the last tap.
                val pendingIntent = PendingIntent.getBroadcast(
                    context, 2, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent)
            }
            // Only redraws; the refresh chain is left as it is.
            ACTION_HIDE_TIME -> {
                for (id in ids) {
                    updateWidget(context, appWidgetManager, id, showTime = false)
                }
            }
        }
    }

    companion object {
        const val ACTION_REFRESH = "com.example.tempsy.ACTION_REFRESH"
        const val ACTION_TAP = "com.example.tempsy.ACTION_TAP"
        const val ACTION_HIDE_TIME = "com.example.tempsy.ACTION_HIDE_TIME"

        /**
         * RGB triples, each channel 0 to 255, turned into colours by getColor through Color.rgb.
         */
        val WH = intArrayOf(255, 255, 255)
        val GR = intArrayOf(136, 136, 136)
        val NO = intArrayOf(0, 0, 0)
        val RS = intArrayOf(136, 0, 0)
        val RO = intArrayOf(255, 0, 0)
        val OR = intArrayOf(255, 136, 0)
        val JA = intArrayOf(255, 255, 0)
        val VJ = intArrayOf(136, 255, 0)
        val VE = intArrayOf(0, 255, 0)
        val VC = intArrayOf(0, 255, 136)
        val CY = intArrayOf(0, 255, 255)
        val BC = intArrayOf(0, 136, 255)
        val BL = intArrayOf(0, 0, 255)
        val VI = intArrayOf(136, 0, 255)
        val MA = intArrayOf(255, 0, 255)
        val PK = intArrayOf(255, 136, 255)

        /**
         * Returns three wedges for a 45-minute period index. Angles are in degrees with 0 at the
         * top, increasing clockwise. Each wedge runs clockwise from start to end and wraps through
         * 0 when end is smaller; for example, 270 to 45 covers 135 degrees. Array position
         * matters: wedge i of one period is interpolated into wedge i of the next, so reordering
         * entries changes the animation. Where wedges overlap, the later one is painted on top.
         */
        fun getArcs(yeure: Int): Array<ArcDef> {
            return when (yeure) {
                0 -> arrayOf(ArcDef(NO, 45f, 135f), ArcDef(JA, 135f, 270f), ArcDef(BL, 270f, 45f))
                1 -> arrayOf(ArcDef(RO, 90f, 135f), ArcDef(JA, 135f, 270f), ArcDef(BL, 270f, 90f))
                2 -> arrayOf(ArcDef(RO, 90f, 180f), ArcDef(VE, 180f, 270f), ArcDef(BL, 270f, 90f))
                3 -> arrayOf(ArcDef(RO, 90f, 225f), ArcDef(CY, 225f, 270f), ArcDef(BL, 270f, 90f))
                4 -> arrayOf(ArcDef(RO, 90f, 225f), ArcDef(CY, 225f, 315f), ArcDef(MA, 270f, 90f))
                5 -> arrayOf(ArcDef(RO, 90f, 270f), ArcDef(BL, 270f, 315f), ArcDef(MA, 315f, 90f))
                6 -> arrayOf(ArcDef(RO, 90f, 270f), ArcDef(BL, 270f, 0f), ArcDef(WH, 360f, 90f))
                7 -> arrayOf(ArcDef(RO, 90f, 270f), ArcDef(BL, 270f, 45f), ArcDef(NO, 45f, 90f))
                8 -> arrayOf(ArcDef(VJ, 0f, 135f), ArcDef(VI, 135f, 270f), ArcDef(GR, 270f, 0f))
                9 -> arrayOf(ArcDef(VJ, 0f, 135f), ArcDef(PK, 135f, 315f), ArcDef(GR, 315f, 0f))
                10 -> arrayOf(ArcDef(VJ, 45f, 135f), ArcDef(PK, 135f, 315f), ArcDef(RS, 315f, 45f))
                11 -> arrayOf(ArcDef(VJ, 90f, 135f), ArcDef(PK, 135f, 315f), ArcDef(OR, 315f, 90f))
                12 -> arrayOf(ArcDef(VC, 90f, 180f), ArcDef(PK, 180f, 315f), ArcDef(OR, 315f, 90f))
                13 -> arrayOf(ArcDef(VC, 135f, 180f), ArcDef(PK, 180f, 315f), ArcDef(VJ, 315f, 135f))
                14 -> arrayOf(ArcDef(BC, 135f, 225f), ArcDef(PK, 225f, 315f), ArcDef(VJ, 315f, 135f))
                15 -> arrayOf(ArcDef(VI, 135f, 270f), ArcDef(PK, 270f, 315f), ArcDef(VJ, 315f, 135f))
                16 -> arrayOf(ArcDef(MA, 180f, 315f), ArcDef(NO, 315f, 45f), ArcDef(VE, 45f, 180f))
                17 -> arrayOf(ArcDef(WH, 180f, 0f), ArcDef(NO, 0f, 45f), ArcDef(VE, 45f, 180f))
                18 -> arrayOf(ArcDef(WH, 180f, 0f), ArcDef(RO, 0f, 90f), ArcDef(VE, 90f, 180f))
                19 -> arrayOf(ArcDef(WH, 180f, 0f), ArcDef(JA, 0f, 135f), ArcDef(VE, 135f, 180f))
                20 -> arrayOf(ArcDef(WH, 225f, 0f), ArcDef(JA, 0f, 135f), ArcDef(CY, 135f, 225f))
                21 -> arrayOf(ArcDef(WH, 225f, 0f), ArcDef(VE, 0f, 180f), ArcDef(CY, 180f, 225f))
                22 -> arrayOf(ArcDef(WH, 270f, 0f), ArcDef(VE, 0f, 180f), ArcDef(BL, 180f, 270f))
                23 -> arrayOf(ArcDef(WH, 315f, 0f), ArcDef(VE, 0f, 180f), ArcDef(MA, 180f, 315f))
                24 -> arrayOf(ArcDef(GR, 0f, 90f), ArcDef(OR, 90f, 225f), ArcDef(BC, 225f, 0f))
                25 -> arrayOf(ArcDef(RS, 45f, 90f), ArcDef(OR, 90f, 225f), ArcDef(BC, 225f, 45f))
                26 -> arrayOf(ArcDef(RS, 45f, 135f), ArcDef(VJ, 135f, 225f), ArcDef(BC, 225f, 45f))
                27 -> arrayOf(ArcDef(RS, 45f, 180f), ArcDef(VC, 180f, 225f), ArcDef(BC, 225f, 45f))
                28 -> arrayOf(ArcDef(RS, 45f, 180f), ArcDef(VC, 180f, 270f), ArcDef(VI, 270f, 45f))
                29 -> arrayOf(ArcDef(RS, 45f, 225f), ArcDef(BC, 225f, 270f), ArcDef(VI, 270f, 45f))
                30 -> arrayOf(ArcDef(RS, 45f, 225f), ArcDef(BC, 225f, 315f), ArcDef(PK, 315f, 45f))
                31 -> arrayOf(ArcDef(RS, 45f, 225f), ArcDef(BC, 225f, 0f), ArcDef(GR, 0f, 45f))
                // drawTempsY uses this entry only as the next set for period 31; it holds the same
                // wedges as entry 0, listed in a different order.
                32 -> arrayOf(ArcDef(JA, 135f, 270f), ArcDef(BL, 270f, 45f), ArcDef(NO, 45f, 135f))
                else -> arrayOf(ArcDef(NO, 0f, 360f), ArcDef(NO, 0f, 360f), ArcDef(NO, 0f, 360f))
            }
        }

        /**
         * This remainder is never negative for positive m, so angle differences read as forward,
         * clockwise distances: mod(-315, 360) = (-315 + 360) % 360 = 45.
         */
        fun mod(n: Float, m: Float): Float = ((n % m) + m) % m

        /**
         * One wedge: an RGB triple plus the start and end angles, in the convention getArcs uses.
         */
        class ArcDef(val color: IntArray, val start: Float, val end: Float)

        /**
         * Builds an opaque colour from the current triple alone, so a wedge's colour switches at
         * the period boundary instead of blending.
         */
        fun getColor(currentRgb: IntArray, nextRgb: IntArray, yeure: Int, ratio: Float): Int {
            val r = currentRgb[0]
            val g = currentRgb[1]
            val b = currentRgb[2]
            return Color.rgb(r, g, b)
        }

        /**
         * Renders the disc into a fresh size-by-size ARGB bitmap with a transparent background;
         * the wedges fill the inscribed circle.
         */
        fun drawTempsY(size: Int): Bitmap {
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.style = Paint.Style.FILL

            val cal = Calendar.getInstance()
            val h = cal.get(Calendar.HOUR_OF_DAY)
            val m = cal.get(Calendar.MINUTE)
            val s = cal.get(Calendar.SECOND)
            val totalMin = h * 60 + m
            val totalSec = totalMin * 60 + s
            // Dividing 1440 minutes by 45 gives 32 periods, indexed 0 to 31. At 01:00:00, totalMin
            // = 60 gives yeure 1; totalSec = 3600 leaves 900 of 2700 s, so yeureProg = 1/3.
            val yeure = totalMin / 45
            val yeureProg = (totalSec % 2700f) / 2700f

            val arcs = getArcs(yeure)
            // This is the target set for interpolation; for yeure 31 it is entry 32.
            val nextArcs = getArcs(yeure + 1)
            val cx = size / 2f
            val cy = size / 2f
            val radius = size / 2f

            val rect = RectF(cx - radius, cy - radius, cx + radius, cy + radius)

            for (i in 0 until 3) {
                val arcCurr = arcs[i]
                val arcNext = nextArcs[i]
                val curStart = arcCurr.start
                val nextStart = arcNext.start
                val curEnd = arcCurr.end
                val nextEnd = arcNext.end
                // Moves each edge forward by the clockwise distance to its next-period position
                // times the progress, then wraps. From period 1 to 2 at progress 1/3, wedge 0
                // keeps start 90 and its end becomes 135 + 45/3 = 150. From period 6 to 7 at 1/2,
                // wedge 2's start becomes (360 + 45/2) % 360 = 22.5.
                val startAngle = (curStart + mod(nextStart - curStart, 360f) * yeureProg) % 360f
                val endAngle = (curEnd + mod(nextEnd - curEnd, 360f) * yeureProg) % 360f
                paint.color = getColor(arcCurr.color, arcNext.color, yeure, yeureProg)
                // Brings the sweep into [0, 360); equal start and end give a sweep of 0.
                var sweep = endAngle - startAngle
                if (sweep < 0) sweep += 360f
                val path = Path()
                path.moveTo(cx, cy)
                // After moveTo the centre, arcTo draws a line out to the arc's start and then the
                // arc; close returns to the centre, so the path fills a pie wedge. Canvas measures
                // 0 at three o'clock, and subtracting 90 puts angle 0 at the top.
                path.arcTo(rect, startAngle - 90f, sweep)
                path.close()
                canvas.drawPath(path, paint)
            }
            return bmp
        }

        fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int, showTime: Boolean = false) {
            // A fixed pixel size, independent of the widget's real dimensions.
            val size = 500
            val bmp = drawTempsY(size)
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            
            // Alternatiu Y (Yeure): 1 a 32
            // Calculem el Yeure basant-nos en la durada de cada Yeure (2700s)
            val cal = Calendar.getInstance()
            val totalMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            // This is the same period as drawTempsY but 1-based for display: at 01:00 it is 60 /
            // 45 + 1 = 2, shown as 2 Y.
            val yeureActual = (totalMin / 45) + 1
            
            if (showTime) {
                views.setTextViewText(R.id.widget_time, "$yeureActual Y")
                views.setViewVisibility(R.id.widget_time, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.widget_time, View.GONE)
            }

            val intent = Intent(context, TempsY::class.java).apply { action = ACTION_TAP }
            // Request code 0 differs from the alarms' 1 and 2; every instance gets an equal
            // PendingIntent, so tapping any of them shows the label on all.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            views.setImageViewBitmap(R.id.widget_image, bmp)
            // updateAppWidget replaces the instance's whole RemoteViews, so label visibility,
            // click handler and image are all set on every call, not only the part that changed.
            manager.updateAppWidget(widgetId, views)
        }
    }
}
