/*
 * Lets the user browse stored loops by category, style, section and loop, preview one, delete user
 * loops, and return a chosen style or section to the caller as an activity result. onResume calls
 * setupActivity, which filters the full loop list by the current loop set and then cascades down:
 * each list setter builds sorted distinct keys, installs a CateAdapter and calls the next setter,
 * stopping at the first empty selection. Preview state is shared by curPreBtn, listeningBtn and
 * listeningLoop, and playTable relies on the last two being set first. Group files are whole
 * copies of the loop database, so opening, saving and resetting all reload the full list before
 * rebuilding the screen.
 */
package com.alnetec.loopmaker.activity.loop

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.loopmaker.support.util.ViewUtil
import com.alnetec.sequencer.midi.RhinoUtil

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_loop_main.*

import okio.Okio

class LoopActivity : Rhino() {

    internal var curLoopId = ""
    internal var curLoopJStr = ""
    lateinit var intentCode: IntentCode
    private lateinit var categoryList: List<String?>
    private lateinit var styleList: List<String?>
    private lateinit var sectionList: List<String?>
    /**
     * Loop records for the current loop set, read through the keys "loopSet", "category", "style",
     * "section" and "loopName"; it is rebuilt by showLoopBtn on every setupActivity and every
     * filter below reads it.
     */
    private lateinit var showLoopList: List<HashMap<String, String>>
    /**
     * Button that shows the listen-on icon; it is null when nothing is previewing and is compared
     * with the tapped button to decide whether a tap toggles playback off.
     */
    private var curPreBtn: ImageButton? = null
    /**
     * Both listening fields are lateinit and read by playTable, so they must be assigned first;
     * playHandle always assigns them before calling it.
     */
    private lateinit var listeningLoop: String
    private lateinit var listeningBtn: ImageButton
    private lateinit var loopControl: LoopControl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_loop_main)

        adHelper.initAdGroup(this)

        // The launching intent's action must be an IntentCode name; a missing action becomes ""
        // and valueOf then throws IllegalArgumentException.
        intentCode = IntentCode.valueOf(intent.action ?: "")
        var checkLin : LinearLayout? = null
        when(intentCode) {
            IntentCode.APPLY_STYLE -> {
                checkLin = layoutStyle
            }
            IntentCode.APPLT_SECTION -> {
                checkLin = layoutSection
            }
            IntentCode.APPLY_LOOP -> {
                checkLin = layoutLoop
            }
            else -> {

            }
        }
        // Only the tab that matches the request is highlighted; child 0 must be a TextView, and
        // child 1 is the indicator whose background gets the selection color.
        if(checkLin != null) {
            checkLin.background = ViewUtil.getRhinoDrawable(this, R.drawable.back_loop_cate_selected)
            (checkLin.getChildAt(0) as TextView).setTextColor(ViewUtil.getColorFromRes(this, R.color.seleColor))
            checkLin.getChildAt(1).background = ViewUtil.getRhinoDrawable(this, R.color.seleColor)
        }

        // LoopControl is created after the layout is set; openData, saveData and reset later use
        // its title view.
        loopControl = LoopControl(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes are enum ordinals because startOpen and startSave pass ordinals to
        // startActivityForResult; a cancelled result or missing data does nothing.
        if (resultCode == RESULT_OK) {
            data ?: return
            when (requestCode) {
                IntentCode.OPEN_GROUP.ordinal -> openData(data)
                IntentCode.SAVE_GROUP.ordinal -> saveData(data)
                IntentCode.CHANGE_GROUP_NAME.ordinal -> changeTitle(data)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setupActivity()
    }

    override fun setupActivity() {
        // showLoopBtn must run first because it fills showLoopList, which setCategoryList groups.
        showLoopBtn(loopSet)
        setCategoryList()
    }

    private fun showLoopBtn(loopSet: LoopSet) {
        if (loopSet == LoopSet.Preset) {
            loopPresetBtn.setTextColor(ViewUtil.getColorFromRes(this, R.color.seleColor))
            loopUsersetBtn.setTextColor(ViewUtil.getColorFromRes(this, R.color.fontBlack))
            // For example, with the Preset set only records whose "loopSet" equals "Preset" are
            // kept, and the Preset button gets the selection color.
            showLoopList = fullDbLoopList.filter { it["loopSet"] == LoopSet.Preset.name }
        } else {
            loopPresetBtn.setTextColor(ViewUtil.getColorFromRes(this, R.color.fontBlack))
            loopUsersetBtn.setTextColor(ViewUtil.getColorFromRes(this, R.color.seleColor))
            showLoopList = fullDbLoopList.filter { it["loopSet"] == LoopSet.Userset.name }
        }
    }

    private fun setCategoryList() {
        // groupBy keys give distinct values in first-seen order, and sortedBy orders them with any
        // null key first; records with categories Rock, Jazz, Rock yield [Jazz, Rock].
        categoryList = showLoopList.groupBy { it["category"] }.keys.sortedBy { it }
        jamtrackCate.layoutManager = LinearLayoutManager(this)
        jamtrackCate.adapter = CateAdapter(this, categoryList, CateType.Category)
        // The cascade continues only when category is non-empty.
        setStyleList(category)
    }

    fun setStyleList(seleCate: String) {
        if (seleCate.isEmpty()) {
            return
        }
        // The parameter only gates on emptiness; filtering uses the current category value.
        val categoryLoops = showLoopList.filter { it["category"] == category }
        styleList = categoryLoops.groupBy { it["style"] }.keys.sortedBy { it }
        // categoryList is rebuilt from the same showLoopList, so it holds the same keys as in
        // setCategoryList.
        categoryList = showLoopList.groupBy { it["category"] }.keys.sortedBy { it }
        jamtrackStyle.layoutManager = LinearLayoutManager(this)
        jamtrackStyle.adapter = CateAdapter(this, styleList, CateType.Style)
        setSectionList(style)
    }

    fun setSectionList(seleStyle: String) {
        if (seleStyle.isEmpty()) {
            return
        }
        // A record must match both the current category and the current style to contribute a
        // section.
        val styleLoops = showLoopList.filter { it["category"] == category && it["style"] == style }
        sectionList = styleLoops.groupBy { it["section"] }.keys.sortedBy { it }
        jamtrackSection.layoutManager = LinearLayoutManager(this)
        jamtrackSection.adapter = CateAdapter(this, sectionList, CateType.Section)
        setLoopList(section)
    }

    fun setLoopList(seleSection: String) {
        if (seleSection.isEmpty()) {
            return
        }
        val sectionLoops = showLoopList.filter { it["category"] == category && it["style"] == style && it["section"] == section }
        // Only loops of the selected category, style and section are shown, ordered by loopName.
        val loopList = sectionLoops.sortedBy { it["loopName"] }
        jamLoopList.layoutManager = LinearLayoutManager(this)
        jamLoopList.adapter = LoopAdapter(this, loopList)
    }

    /**
     * Returns the loop set, category, chosen style and changeLoop flag to the caller, then closes.
     */
    fun applyStyle(styleStr: String, changeLoop: Boolean) {
        val mIntent = Intent()
        mIntent.putExtra("loopSet", loopSet.name)
        mIntent.putExtra("category", category)
        mIntent.putExtra("style", styleStr)
        mIntent.putExtra("changeLoop", changeLoop)
        setResult(Activity.RESULT_OK, mIntent)
        finish()
    }

    /**
     * Only the section and changeLoop flag are returned.
     */
    fun applySection(sectionStr: String, changeLoop: Boolean) {
        val mIntent = Intent()
        mIntent.putExtra("section", sectionStr)
        mIntent.putExtra("changeLoop", changeLoop)
        setResult(Activity.RESULT_OK, mIntent)
        finish()
    }

    override fun delete() {
        // Preset loops are read-only, so deletion only warns and stops.
        if (loopSet == LoopSet.Preset) {
            RhinoToast.rhinoToast(this, RToast.WARNING, "Preset Read Only")
            return
        } else {
            // Walks the _ids of the loops checked in jamLoopList, on screen or scrolled off; each
            // is bound as the query parameter.
            for (loopId in (jamLoopList.adapter as? LoopAdapter)?.checkedIds ?: emptySet<String>()) {
                val deleteSql = " DELETE FROM `" + Config.loopTable + "` WHERE `_id` = ?; "
                loopDb.execSQL(deleteSql, arrayOf<Any>(loopId))
            }
            // The full list is reloaded from the database and the screen rebuilt so deleted loops
            // disappear; checkAll is then cleared.
            fullDbLoopList = getFullLoopList()
            setupActivity()
            checkAll.isChecked = false
            RhinoToast.rhinoToast(this, RToast.NORMAL, "Deleted.")
        }
    }


    /**
     * Tapping the playing button stops it; tapping another button while playing stops the old
     * preview and starts the new loop; when idle it just starts. For example, tapping A, then B,
     * then B plays A, switches to B, then stops.
     */
    internal fun playHandle(listenBtn: ImageButton, loop: String) {
        if (isRunning) {
            if (curPreBtn == listenBtn) {
                stopTable()
            } else {
                stopTable()
                listeningBtn = listenBtn
                listeningLoop = loop
                playTable()
            }
        } else {
            listeningBtn = listenBtn
            listeningLoop = loop
            playTable()
        }
    }

    override fun playTable() {
        // The loop's JSON string is loaded into the jam track before playLoop runs, and isRunning
        // is set so the next playHandle call takes the stop branch.
        getJamTrackFromTrackJsonStr(listeningLoop)
        curPreBtn = listeningBtn
        curPreBtn?.setImageResource(R.drawable.ic_listen_loop_on)
        isRunning = true
        processLoop.playLoop()
    }

    override fun stopTable() {
        // The base stop runs first; then the preview icon is reset and curPreBtn cleared so no
        // button counts as playing.
        super.stopTable()
        if (curPreBtn != null) {
            curPreBtn?.setImageResource(R.drawable.ic_listen_loop_off)
            curPreBtn = null
        }
    }

    /**
     * Asks for any file type through a chooser; the result returns under the OPEN_GROUP ordinal to
     * openData, and a device without a picker gets an error toast.
     */
    override fun startOpen() {
        var intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "*/*"
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File"), IntentCode.OPEN_GROUP.ordinal)
        } catch (e: ActivityNotFoundException) {
            RhinoToast.rhinoToast(this, RToast.ERROR, "Please install file chooser.")
        }
    }

    override fun startSave() {
        val code = IntentCode.SAVE_GROUP
        // A local intent, so the activity's own intent keeps its "instrument" and "position".
        val intent = Intent(this, NameActivity::class.java)
        intent.putExtra("name", groupName)
        intent.action = code.name
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivityForResult(intent, code.ordinal)
    }

    override fun openData(data: Intent) {
        // Only the file name is checked, with contains, so any name holding the group extension
        // anywhere is accepted.
        val uri = data.data ?: return
        val pathStr = fileName(uri)
        if (pathStr.contains(Config.groupExtension)) {
            try {
                val inputStream = contentResolver.openInputStream(uri) ?: return
                val outPath = "data/data/" + packageName + "/databases/"
                val outFile = File(outPath + Config.dbLoop)
                // The chosen group file replaces the loop database
                Okio.source(inputStream).use { source ->
                    Okio.buffer(Okio.sink(outFile)).use { it.writeAll(source) }
                }
                // The group name is the file name with the extension text removed and is stored in
                // preferences so it persists.
                groupName = pathStr.replace(Config.groupExtension, "")
                prefsHandler.optionEditor.putString("groupName", groupName)
                prefsHandler.optionEditor.apply()
                loopControl.titleTv?.text = groupName
                // After the database file is overwritten, the full list is reloaded so the screen
                // shows the opened group's loops.
                fullDbLoopList = getFullLoopList()
                setupActivity()
                val opStr = pathStr + " is opened."
                RhinoToast.rhinoToast(this, RToast.NORMAL, opStr)
            } catch (e: IOException) {
                RhinoToast.rhinoToast(this, RToast.ERROR, "Open failed")
            }
        } else {
            val errStr = "!Not a correct file type. \nPlease choose '" + Config.groupExtension + "' file."
            RhinoToast.rhinoToast(this, RToast.ERROR, errStr)
        }
    }

    override fun saveData(data: Intent?) {
        // A result without a "name" extra leaves the group name and files untouched.
        val groupName = data?.getStringExtra("name")
        if (groupName != null) {
            this.groupName = groupName
            loopControl.titleTv?.text = groupName
            backupGroup()
            prefsHandler.optionEditor.putString("groupName", groupName)
            prefsHandler.optionEditor.apply()
            // The group interstitial is shown only if it has already loaded.
            if (adHelper.adGroupInter.isLoaded) {
                adHelper.adGroupInter.show()
            }
        }
    }

    override fun changeTitle(data: Intent) {
        // A missing name becomes an empty group name, which is also written to preferences.
        groupName = data.getStringExtra("name") ?: ""
        titleTv.text = groupName
        prefsHandler.optionEditor.putString("groupName", groupName)
        prefsHandler.optionEditor.apply()
    }

    // Copies the loop database into the storage directory under the group name
    private fun backupGroup() {
        try {
            // The group name passes through RhinoUtil.checkSpecialChar before the extension is
            // appended to form the file name.
            val fileName = RhinoUtil.checkSpecialChar(groupName) + Config.groupExtension
            val outputPath = "data/data/" + packageName + "/databases/"
            val inputFile = File(outputPath + Config.dbLoop)
            val outFile = File(Gateway.STORAGE_DIR, fileName)
            Okio.source(inputFile).use { source ->
                Okio.buffer(Okio.sink(outFile)).use { it.writeAll(source) }
            }
            RhinoToast.rhinoToast(this, RToast.NORMAL, "$fileName is saved.")
        } catch (e: IOException) {
            RhinoToast.rhinoToast(this, RToast.ERROR, "Save failed.")
        }
    }

    /**
     * Deletes the loop database file, recreates it with getLoopDbAndTable, names the group
     * "Default" and rebuilds the screen from the fresh data.
     */
    override fun reset() {
        val loopDbFile = File(loopDb.path)
        if (loopDbFile.exists()) {
            loopDbFile.delete()
        }
        getLoopDbAndTable()
        groupName = "Default"
        prefsHandler.optionEditor.putString("groupName", groupName)
        prefsHandler.optionEditor.apply()
        loopControl.titleTv!!.text = groupName
        fullDbLoopList = getFullLoopList()
        setupActivity()
    }

    override fun onPause() {
        // Preview playback is stopped before the base pause so it does not continue after the
        // activity leaves the screen.
        stopTable()
        super.onPause()
    }

    override fun onBackPressed() {
        // Back first hides loopCateView when it is visible; only a second press leaves the
        // activity.
        if (loopCateView.visibility == View.VISIBLE) {
            loopCateView.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

}
