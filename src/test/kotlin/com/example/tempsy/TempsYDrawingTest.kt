/*
 * Renders TempsY's dial at pinned times of day and checks the pixel colours at chosen angles
 * against TempsY's colour entries. Each test pins the default zone through drawAt, and the @After
 * method restores the zone saved when the instance was built.
 */
package com.example.tempsy

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin

/** TempsY's public drawing calls, read pixel by pixel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TempsYDrawingTest {
    /**
     * Read when the instance is built, before any test pins a zone, so restoreZone puts back the
     * real default.
     */
    private val oldZone: TimeZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(oldZone)

    /** Draws at h:m:s and gives the colour at each angle (twelve o'clock is 0, clockwise). */
    private fun drawAt(h: Int, m: Int, s: Int, vararg angles: Int): List<Int> {
        pinTimeOfDay(h, m, s)
        val bmp: Bitmap = TempsY.drawTempsY(500)
        return angles.map {
            val a = Math.toRadians(it.toDouble())
            // Samples at radius 150 around the centre of the 500-pixel bitmap. For angle 90 this
            // gives x 400 and y 250, and y is subtracted so that angle 0 points up.
            bmp.getPixel((250 + 150 * sin(a)).toInt(), (250 - 150 * cos(a)).toInt())
        }
    }

    /**
     * Packs a colour entry of at least three ints into an opaque ARGB int so it can be compared
     * with getPixel results.
     */
    private fun rgb(c: IntArray) = Color.rgb(c[0], c[1], c[2])

    @Test
    fun drawsTheWedgesOfTheCurrentYeure() {
        assertEquals(listOf(TempsY.BC, TempsY.PK, TempsY.VJ).map(::rgb), drawAt(10, 30, 5, 180, 270, 45))
    }

    @Test
    fun anEdgeCrossingTwelveMovesForward() {
        // Halfway through yeure 6, white's start has moved from 360 to 22.5 and blue's end from 0 to 22.5.
        assertEquals(listOf(TempsY.BL, TempsY.WH, TempsY.RO).map(::rgb), drawAt(4, 52, 30, 10, 45, 180))
    }

    @Test
    fun theLastYeureMovesTowardsEntry32() {
        // At 23:59:30 the wedges of yeure 31 stand almost where entry 32 puts them.
        assertEquals(listOf(TempsY.BC, TempsY.GR, TempsY.RS).map(::rgb), drawAt(23, 59, 30, 0, 90, 180))
    }

    @Test
    fun valuesPastTheTableHaveZeroSweepsAndModStaysInRange() {
        for (yeure in listOf(-1, 33)) {
            // For yeures outside the table, end minus start wrapped into [0, 360) must be zero.
            for (arc in TempsY.getArcs(yeure)) assertEquals(0f, TempsY.mod(arc.end - arc.start, 360f))
        }
        // A negative input wraps upward, and a full turn wraps to zero rather than 360.
        assertEquals(270f, TempsY.mod(-90f, 360f))
        assertEquals(0f, TempsY.mod(360f, 360f))
    }
}
