/*
 * Drives the TempsY widget provider through Robolectric. Widgets are created in the shadow
 * AppWidgetManager, broadcasts are sent and the main looper is idled, and scheduled alarms are
 * read back from the shadow AlarmManager and fired. The time of day is pinned to 10:30:05 whenever
 * a test instance is built, so the label text and drawing stay fixed, and the zone is restored
 * afterwards. Helpers read the label and image views straight from each hosted widget view.
 */
package com.example.tempsy

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowLooper
import java.util.TimeZone

/** The widget in its host: Robolectric places it and delivers the broadcasts and alarms. */
@RunWith(RobolectricTestRunner::class)
class TempsYTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * The current default is saved before pinning so restoreZone can put back the real zone. JUnit
     * builds a new instance for each test, so the pin runs per test.
     */
    private val oldZone: TimeZone = TimeZone.getDefault().also { pinTimeOfDay(10, 30, 5) }

    @After
    fun restoreZone() = TimeZone.setDefault(oldZone)

    /**
     * Matches alarms by the action of the intent saved in each PendingIntent, so refresh and hide
     * alarms are counted separately.
     */
    private fun alarmsFor(action: String): List<ScheduledAlarm> =
        alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

    private fun broadcast(action: String, ids: IntArray? = null) {
        context.sendBroadcast(Intent(context, TempsY::class.java).setAction(action)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        // sendBroadcast only queues delivery, and idling the main looper runs onReceive before the
        // assertions.
        ShadowLooper.idleMainLooper()
    }

    private fun fire(action: String) {
        // single() fails the test if no alarm, or more than one alarm, with this action is
        // scheduled.
        alarms.fireAlarm(alarmsFor(action).single())
        ShadowLooper.idleMainLooper()
    }

    private fun tap(id: Int) {
        widgets.getViewFor(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun label(id: Int) = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_time)!!

    private fun image(id: Int) =
        (widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_image)!!.drawable as BitmapDrawable).bitmap

    @Test
    fun placeWidgetsDrawsEveryWidgetAndSetsTheRefreshAlarm() {
        val receiver = context.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName),
            PackageManager.GET_META_DATA
        ).single().activityInfo
        assertEquals(TempsY::class.java.name, receiver.name)
        val info = receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
        val parser = context.resources.getXml(info)
        // Skips parser events until the root provider element, whose initialLayout must be the
        // widget layout.
        while (parser.name != "appwidget-provider") parser.next()
        assertEquals(R.layout.widget_layout,
            parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0))

        // The checks below rely on widget creation alone having drawn each widget and scheduled
        // the refresh alarm.
        val ids = widgets.createWidgets(TempsY::class.java, R.layout.widget_layout, 2)
        for (id in ids) {
            assertEquals(500, image(id).width)
            assertEquals(500, image(id).height)
            assertEquals(View.GONE, label(id).visibility)
        }
        val refresh = alarmsFor(TempsY.ACTION_REFRESH).single()
        // The refresh alarm falls on a 30-second boundary of epoch time and lies in the future.
        assertEquals(0, refresh.triggerAtTime % 30000)
        assertTrue(refresh.triggerAtTime > System.currentTimeMillis())

        // The update branch of onReceive hides a shown label and keeps one refresh alarm.
        tap(ids[0])
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ids)
        for (id in ids) assertEquals(View.GONE, label(id).visibility)
        assertEquals(1, alarmsFor(TempsY.ACTION_REFRESH).size)
    }

    @Test
    fun refreshRedrawsWithTheLabelHiddenAndSetsTheNextAlarm() {
        val id = widgets.createWidget(TempsY::class.java, R.layout.widget_layout)
        tap(id)
        val before = image(id)
        fire(TempsY.ACTION_REFRESH)
        // Compares identity, so the refresh must install a new bitmap rather than leave the old
        // one in place.
        assertNotSame(before, image(id))
        assertEquals(View.GONE, label(id).visibility)
        assertEquals(1, alarmsFor(TempsY.ACTION_REFRESH).size)
    }

    @Test
    fun tapShowsTheYeureOnEveryWidgetAndSetsOneHideAlarm() {
        val ids = widgets.createWidgets(TempsY::class.java, R.layout.widget_layout, 2)
        tap(ids[0])
        // A second tap must not add a second hide alarm, which single() below enforces.
        tap(ids[0])
        for (id in ids) {
            assertEquals(View.VISIBLE, label(id).visibility)
            // At the pinned 10:30:05, the label on every widget reads 15 Y.
            assertEquals("15 Y", label(id).text.toString())
        }
        val ahead = alarmsFor(TempsY.ACTION_HIDE_TIME).single().triggerAtTime - System.currentTimeMillis()
        // The hide alarm is due at most one second after the tap.
        assertTrue(ahead in 1..1000)
    }

    @Test
    fun hideAlarmHidesTheLabelOnEveryWidget() {
        val ids = widgets.createWidgets(TempsY::class.java, R.layout.widget_layout, 2)
        // Only the second widget is tapped, so the test shows that hiding applies to every widget
        // and not just the tapped one.
        tap(ids[1])
        fire(TempsY.ACTION_HIDE_TIME)
        for (id in ids) assertEquals(View.GONE, label(id).visibility)
    }

    @Test
    fun enableSetsTheRefreshAlarmAndDisableCancelsIt() {
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        assertEquals(1, alarmsFor(TempsY.ACTION_REFRESH).size)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(0, alarmsFor(TempsY.ACTION_REFRESH).size)
        val refresh = Intent(context, TempsY::class.java).setAction(TempsY.ACTION_REFRESH)
        // With FLAG_NO_CREATE the lookup returns null when no matching PendingIntent with request
        // code 1 exists. Disable must therefore cancel the PendingIntent itself, not only the
        // alarm.
        assertNull(PendingIntent.getBroadcast(context, 1, refresh, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE))
        // A second disable with nothing scheduled must neither fail nor schedule anything.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(0, alarmsFor(TempsY.ACTION_REFRESH).size)
    }
}
