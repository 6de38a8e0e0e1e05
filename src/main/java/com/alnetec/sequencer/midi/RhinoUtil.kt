/*
 * Helpers for note ranges, debug logging, string cleanup and HTML parsing. The two range functions
 * shift a note by whole octaves, recursing until it fits the channel's window, so the pitch class
 * is kept; every window spans at least an octave, which ends the recursion.
 */
package com.alnetec.sequencer.midi

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log
import com.alnetec.rhino.Channel
import com.alnetec.sequencer.note.NoteHandler
import com.alnetec.sequencer.rhythm.Subdivision
import java.io.PrintWriter
import java.io.StringWriter

object RhinoUtil {

    /**
     * Shifts a base line bass note by octaves until it lies
     * within the range of the channel.
     */
    fun limitBaseBassRange(channel: Int, inNote: Int): Int {
        // Channels other than 0-2 get the whole range 0..127, so their notes stay as they are.
        val lowest = when(channel){
            // Bass and guitar get 28..43 and key gets 24..43, so bass note 50 drops one octave to
            // 38.
            Channel.key -> {24}
            Channel.bass, Channel.guitar -> {28}
            else -> {0}
        }
        val highest = when(channel){
            Channel.bass, Channel.key, Channel.guitar -> {43}
            else -> {127}
        }
        var rtnnote = inNote
        if (rtnnote < lowest) {
            rtnnote += 12
            rtnnote = limitBaseBassRange(channel, rtnnote)
        } else if (rtnnote > highest) {
            rtnnote -= 12
            rtnnote = limitBaseBassRange(channel, rtnnote)
        }
        return rtnnote
    }

    /**
     * Normal note range of instruments
     */
    fun limitFinalNoteRange(channel: Int, inNote: Int): Int {
        // Playable range per channel: 1 is 24..91, 2 is 38..79, 0 is 26..67, any other 0..127.
        val highest = when(channel){
            Channel.key -> {91}
            Channel.guitar -> {79}
            Channel.bass -> {67}
            else -> {127}
        }
        val lowest = when(channel){
            Channel.key -> {24}
            Channel.guitar -> {38}
            Channel.bass -> {26}
            else -> {0}
        }
        var rtnnote = inNote
        // Guitar note 90 drops to 78; key note 10 rises twice, to 34.
        if (rtnnote < lowest) {
            rtnnote += 12
            rtnnote = limitFinalNoteRange(channel, rtnnote)
        } else if (rtnnote > highest) {
            rtnnote -= 12
            rtnnote = limitFinalNoteRange(channel, rtnnote)
        }
        return rtnnote
    }

    /**
     * Joins each voice's flat-spelled name with " / " and logs the line under VOICING_VIEW at
     * debug level.
     */
    fun showVoicing(voicing: IntArray){
        var rtn = ""
        for(v in voicing){
            rtn += "${NoteHandler().voiceToString(v, "flat")} / "
        }
        Log.d("VOICING_VIEW", rtn)
    }

    /**
     * True only when the whole string parses as a Long, so decimal text like 12.5 gives false.
     */
    fun isNumeric(string: String): Boolean {
        var isNumeric = true
        try {
            string.toLong()
        } catch (e: NumberFormatException) {
            isNumeric = false
        }
        return isNumeric
    }

    /**
     * Logs the full stack trace, not just the message, at error level.
     */
    fun viewRhinoError(e: Exception){
        val sW = StringWriter()
        e.printStackTrace(PrintWriter(sW))
        Log.e("RHINO_ERROR", sW.toString())
    }

    /**
     * Turns a file name like Piano_Set.sf2 into Piano Set for the bank lookup in changeFont; null
     * yields an empty result.
     */
    fun checkSoundFont(soundFont: String?): String{
        return soundFont?.replace(".sf2", "")
            ?.replace("_", " ")
            ?.trim() ?: ""
    }

    /**
     * Every slash is removed, so A/B becomes AB.
     */
    fun checkSpecialChar(checkStr: String): String{
        return checkStr.replace("/", "")
    }

    /**
     * API 24 and above take the legacy-mode flag; older versions fall back to the deprecated
     * one-argument form.
     */
    fun fromHtml(source: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(source)
        }
    }
    fun isStraight(subdivision: Int): Boolean {
        return subdivision == Subdivision.eight || subdivision == Subdivision.sixteen || subdivision == Subdivision.thirtytwo
    }
}
