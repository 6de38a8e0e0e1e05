/*
 * Serves as a base for full-screen settings screens. onCreate opens the "optionSetting"
 * preferences with a reusable editor, and for four loop-maker app names it also opens the writable
 * "degreeset.db" database. Subclasses set their view and then call setNCall, which wires the
 * default-value and done buttons; the dialogs it opens are handed this activity. The done button
 * and the back key both end the screen with RESULT_OK and an empty intent.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.database.DBDegreeHelper
import com.alnetec.loopmaker.support.util.RhinoDialog

abstract class Setting : AppCompatActivity() {
    internal lateinit var optionSetting: SharedPreferences
    internal lateinit var optionEditor: SharedPreferences.Editor
    /**
     * This field and userEditor are not assigned in this class; reading either before a subclass
     * assigns it throws UninitializedPropertyAccessException.
     */
    internal lateinit var userSetting: SharedPreferences
    internal lateinit var userEditor: SharedPreferences.Editor
    internal lateinit var outIntent: Intent
    /**
     * Assigned only when Config.APP_NAME is one of the four names checked in onCreate; in any
     * other app, touching it throws.
     */
    lateinit var degreeSetDb: SQLiteDatabase

    /**
     * The editor is kept in a field instead of being committed here, which is the case this lint
     * suppression covers.
     */
    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        optionSetting = getSharedPreferences("optionSetting", Context.MODE_PRIVATE)
        optionEditor = optionSetting.edit()

        when (Config.APP_NAME) {
            "drumloopmaker", "keyboardloopmaker", "bassloopmaker", "guitarloopmaker" -> {
                //degree set db establishes
                val dbHelper = DBDegreeHelper(this, "degreeset.db", null, 1)
                degreeSetDb = dbHelper.writableDatabase
            }
        }
    }

    abstract fun setButtons()

    /**
     * Must run after the content view holding setDefault, callDefault and done is set, or the
     * lookups find no view and the call fails.
     */
    fun setNCall() {
        this.findViewById<Button>(R.id.setDefault).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                RhinoDialog().popDialogSetting(this@Setting, "Set Default Values?", "Set")
            }
        })

        this.findViewById<Button>(R.id.callDefault).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                RhinoDialog().popDialogSetting(this@Setting, "Call Default Values?", "Call")
            }
        })

        this.findViewById<Button>(R.id.done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                outIntent = Intent()
                setResult(Activity.RESULT_OK, outIntent)
                finish()
            }
        })
    }

    override fun onBackPressed() {
        outIntent = Intent()
        setResult(Activity.RESULT_OK, outIntent)
        finish()
    }

    override fun onDestroy() {
        if (::degreeSetDb.isInitialized) degreeSetDb.close()
        super.onDestroy()
    }

    open fun setDefault() {

    }

    open fun callDefault() {

    }

    open fun quickSet() {

    }

    open fun quickModeSet(modeList: List<String>) {

    }
}
