package com.alnetec.loopmaker.sequence

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** What a person does on the loop editor, and what the screen shows back. */
object Seq {
    fun start(): PlayerSequence = AppHost.start() as PlayerSequence

    private val rowHeight get() = (Gateway.HEIGHT - Gateway.HEIGHT / 7) / 9
    private fun PlayerSequence.slotWidth() = Gateway.WIDTH / 18 * 4f / subdivision

    /** Taps the grid at a slot (0-based, counted over the whole loop) of a row (0 = top). */
    fun PlayerSequence.tap(row: Int, slot: Int) {
        val x = slot * slotWidth() + slotWidth() / 2
        val y = row * rowHeight + rowHeight / 2f
        noteInput.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        ShadowLooper.idleMainLooper()
    }

    /** Enters a note: a tap on its first slot, then on its last slot. */
    fun PlayerSequence.note(row: Int, from: Int, to: Int) { tap(row, from); tap(row, to) }

    /** Row index of a degree shown in the name column. */
    fun PlayerSequence.row(name: String) = noteName.degreeList.indexOfFirst { it.name == name }

    /** The pattern as "bar/beat/tick degree velocity duration start end tech octave", in order. */
    fun PlayerSequence.notes(): List<String> = samplePattern.flatMap { (at, set) ->
        (0 until set.size()).map { i ->
            val n = set.valueAt(i)
            "${at.bar}/${at.beat}/${at.tick} ${set.keyAt(i)} ${n.velocity} ${n.duration} ${n.start} ${n.end} ${n.tech} ${n.octave}"
        }
    }

    /** The filled note rectangles the grid draws, as "left top right bottom" rounded. */
    fun PlayerSequence.drawnNotes(): List<String> {
        val rects = mutableListOf<String>()
        noteInput.draw(object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                if (paint.style == Paint.Style.FILL && paint.color != 0xFFE6E600.toInt())
                    rects.add("${left.toInt()} ${top.toInt()} ${right.toInt()} ${bottom.toInt()}")
            }
        })
        return rects
    }

    fun Activity.click(id: Int) { findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    fun Activity.drag(id: Int, progress: Int) = AppHost.drag(findViewById(id), progress)

    /** Picks an item of a spinner; Robolectric's own selection would report no item view. */
    fun pick(spinner: Spinner, item: Any) {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == item })
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    fun Activity.options(): SharedPreferences = getSharedPreferences("optionSetting", Context.MODE_PRIVATE)

    /** The last toast's text. */
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Opens the degree palette, flips the named degrees and closes it, handing its result back. */
    fun PlayerSequence.palette(vararg degrees: String) {
        click(R.id.palette)
        val asked = shadowOf(this).nextStartedActivityForResult
        val palette = AppHost.launch<Activity>(asked.intent)
        for (d in degrees) palette.findViewById<View>(R.id.degreeLayout).findViewWithTag<Button>(d).performClick()
        palette.click(R.id.close)
        val result = shadowOf(palette)
        shadowOf(this).receiveResult(asked.intent, result.resultCode, result.resultIntent)
        ShadowLooper.idleMainLooper()
    }

    /** Plays for a while and returns each synth call with the milliseconds since play was pressed. */
    fun PlayerSequence.play(millis: Long): List<Pair<Long, String>> {
        val mark = AppHost.synthMark()
        val seen = mutableListOf<Pair<Long, String>>()
        val t0 = System.nanoTime()
        click(R.id.seq_play)
        while (System.nanoTime() - t0 < millis * 1_000_000) {
            val now = (System.nanoTime() - t0) / 1_000_000
            AppHost.synthSince(mark).drop(seen.size).forEach { seen.add(now to it) }
            Thread.sleep(3)
            ShadowLooper.idleMainLooper()
        }
        return seen
    }

    fun Intent.describe() = "${component?.className} $action $extras"
}
