/*
 * Asks the user for a name in a top-aligned, dimmed window and returns it to the launching
 * activity through setResult. The intent action is parsed as an IntentCode, which picks the
 * duplicate check. For song, group and MIDI export names, the check is whether a file already
 * exists in Gateway.STORAGE_DIR. For track names, it is whether a loop database record has the
 * same category, style, section and name. When nothing clashes, the result carries type "new".
 * When something does, an overwrite dialog can send type "over" instead, plus the record _id for
 * tracks. A blank entry is replaced by a timestamp before any check.
 */
package com.alnetec.loopmaker.support.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.support.database.DBUtil
import com.alnetec.sequencer.midi.DataHandler

import java.io.File
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class NameActivity : AppCompatActivity() {
    /**
     * saveStr and fileOut are set only in the file-based branches, just before the existence test,
     * so they hold the last name checked.
     */
    private lateinit var saveStr: String
    private lateinit var fileOut: File
    /**
     * Holds the trimmed or timestamped name. The overwrite dialog's positive button reads it
     * later, so it must be assigned before showOverwriteDialog is called.
     */
    internal var name = ""

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val w = window!!
        // These attributes pin the window to the top-start corner, let it extend past screen
        // limits and dim the activity behind. They take effect because lp is passed to
        // setContentView.
        val lp = w.attributes
        lp.gravity = Gravity.TOP or Gravity.START
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_DIM_BEHIND

        setContentView(layoutInflater.inflate(R.layout.activity_name, null), lp)

        val intentCodeStr = intent.action?: ""
        // valueOf throws IllegalArgumentException when the action is absent or is not a constant
        // name, so callers must set the action to an IntentCode name.
        val intentCode = IntentCode.valueOf(intentCodeStr)
        val instrumentName = intent.getStringExtra("instrument")
        val nameStr = intent.getStringExtra("name")?: ""
        // A non-empty "name" extra pre-fills the field so an existing name can be edited.
        if (nameStr.isNotEmpty()) {
            findViewById<EditText>(R.id.nameEt).setText(nameStr)
        }
        findViewById<EditText>(R.id.nameEt).requestFocus()
        // IME_FLAG_NO_EXTRACT_UI keeps the full-screen extract editor from covering this small
        // window in landscape.
        findViewById<EditText>(R.id.nameEt).imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // keyEvent is null for plain editor actions, so only a key event's code is compared.
        findViewById<EditText>(R.id.nameEt).setOnEditorActionListener{_, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE || keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER) {
                name = findViewById<EditText>(R.id.nameEt).text.toString()
                name = name.trim()
                if (name.isEmpty()){
                    // The pattern gives year, month, day, hour, minute and second joined by
                    // hyphens, so blank saves made in different seconds get different names.
                    name = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())
                            .format(GregorianCalendar().time)
                }

                when (intentCode) {
                    IntentCode.SAVE_SONG -> {
                        // The extension is used only to find the file; the returned "name" extra
                        // stays without it.
                        saveStr = name + Config.songExtension
                        fileOut = File(Gateway.STORAGE_DIR, saveStr)
                        if (fileOut.exists()) {
                            // A file clash has no database record, so no id is passed and the
                            // dialog omits "_id".
                            showOverwriteDialog(null)
                        } else {
                            // The launching intent is reused as the result, so the caller's own
                            // extras come back with "name" and "type".
                            intent.putExtra("name", name)
                            intent.putExtra("type", "new")
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }

                    IntentCode.SAVE_GROUP -> {
                        saveStr = name + Config.groupExtension
                        fileOut = File(Gateway.STORAGE_DIR, saveStr)
                        if (fileOut.exists()) {
                            showOverwriteDialog(null)
                        } else {
                            intent.putExtra("name", name)
                            intent.putExtra("type", "new")
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                    IntentCode.EXPORT_SONG -> {
                        // Exported MIDI files get a ".mid" suffix on top of the name, e.g. "demo"
                        // is checked as "demo.mid".
                        saveStr = "$name.mid"
                        fileOut = File(Gateway.STORAGE_DIR, saveStr)
                        if (fileOut.exists()){
                            showOverwriteDialog(null)
                        }else{
                            intent.putExtra("name", name)
                            intent.putExtra("type", "new")
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                    IntentCode.SAVE_TRACK -> {
                        // These three extras are required for track saves; a missing one throws
                        // NullPointerException at the !!.
                        val category = intent.getStringExtra("category")!!
                        val style = intent.getStringExtra("style")!!
                        val section = intent.getStringExtra("section")!!

                        // Gets the _id of the matching track record, or null when no record
                        // matches all four fields.
                        val foundId = existNameInJamTrack(category, style, section, name)
                        if (foundId != null){
                            showOverwriteDialog(foundId)
                        } else {
                            intent.putExtra("name", name)
                            intent.putExtra("type", "new")
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }

                    else -> {
                        // Other codes skip the duplicate check and send no "type" extra.
                        intent.putExtra("name", name)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }

            }else if (actionId == EditorInfo.IME_ACTION_DONE || keyEvent?.keyCode == KeyEvent.KEYCODE_BACK){
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }

            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false

        }


        // The keyboard opens at once so the field can be typed into without a tap.
        ViewUtil.showKeyboard(this)



    }



    /*-----  ASK WHETHER TO OVERWRITE THE EXISTING ITEM WITH THE SAME NAME  */
    private fun showOverwriteDialog(idString: String?){
        // The dialog cannot be dismissed by Back or an outside touch, so the user must choose one
        // of the two buttons.
        val builder = AlertDialog.Builder(this)
        builder.setMessage( "The same name exists. Overwrite?")
                .setCancelable(false)
                .setPositiveButton("Overwrite"){_, _ ->
                    intent.putExtra("name", name)
                    intent.putExtra("type", "over")
                    // Only track clashes supply an id; the caller uses "_id" to know which record
                    // to replace.
                    if (idString != null){
                        intent.putExtra("_id", idString)
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                .setNegativeButton("Cancle"){ dialog, _ ->
                    dialog.cancel()
                    // After cancelling, the keyboard and focus are restored so the user can edit
                    // the name and press Done again, which repeats the duplicate check.
                    ViewUtil.showKeyboard(this@NameActivity)
                    findViewById<EditText>(R.id.nameEt).requestFocus()
                    findViewById<EditText>(R.id.nameEt).imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                }
        val alert = builder.create()
        alert.show()
    }



    /*-----  CHECK FOR EXISTING A LOOP NAME WITH THE ONE WILL SAVE IN DATABASE  */
    // returns the _id of the record with the same name, or null if there is none
    private fun existNameInLoop(name: String, instrument: String): String? {
        var id: String? = null
        // DBUtil gives a pair of the database and the table name for the instrument; the query
        // reads every row of that table.
        val dbAndTable = DBUtil.getLoopDbFromInst(this, instrument)
        val myDb = dbAndTable.first
        val table = dbAndTable.second
        var cursor: Cursor? = null
        try {
            // If the query fails, the error is logged and the cursor stays null, so the method
            // returns null as if no name matched.
            cursor = myDb.rawQuery("SELECT * FROM `$table`;", null)
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        if (cursor != null) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val loopContent = cursor.getString(cursor
                        .getColumnIndex("loop"))
                try {
                    val loopJSON = JSONObject(loopContent)
                    val loopInfor = loopJSON
                            .getJSONObject("loopInfors")
                    // Each row's "loop" column is parsed as JSON and its loopInfors.loopName is
                    // compared. The first match's _id is kept and the scan stops.
                    if (loopInfor.getString("loopName") == name) {
                        id = cursor.getString(cursor.getColumnIndex("_id"))
                        break
                    }
                } catch (e: JSONException) {
                    // A row with malformed JSON is logged and skipped, and the scan goes on.
                    e.printStackTrace()
                }

                cursor.moveToNext()
            }
            cursor.close()
        }
        return id
    }

    /**
     * Scans every record in the table that DBUtil gives for the instrument "all". Each record's
     * trackInfors JSON is decoded through DataHandler, and the method returns the _id of the first
     * record whose category, style, section and loop name all equal the given ones, or null if
     * none does.
     */
    private fun existNameInJamTrack(categoryStr: String, styleStr: String, sectionStr: String, name:String): String?{
        var id: String? = null
        val dbAndTable = DBUtil.getLoopDbFromInst(this, "all")
        val myDb = dbAndTable.first
        val table = dbAndTable.second
        val dataHandler = DataHandler()

        // Unlike the loop check, query errors here are not caught and propagate to the editor
        // listener; a row whose content does not parse as a track is logged and skipped.
        val cursor = myDb.rawQuery("SELECT * FROM `$table`;", null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val recordIdStr = cursor
                    .getString(cursor.getColumnIndex("_id"))
            val loopStr = cursor.getString(cursor.getColumnIndex("loop"))


            // Rows with no id or no content are skipped; the moveToNext before continue is what
            // keeps the loop from repeating the same row forever.
            if (recordIdStr.isNullOrEmpty() || loopStr.isNullOrEmpty()){
                cursor.moveToNext()
                continue
            }
            else try {
                val loopJO = JSONObject(loopStr)
                val trackInforJO = loopJO
                        .getJSONObject("trackInfors")
                val trackInfors = dataHandler.getTrackInfor(trackInforJO)
                val categoryTmp = trackInfors.category
                val styleTmp = trackInfors.style
                val sectionTmp = trackInfors.section
                val nameTmp = trackInfors.loopName
                // All four fields must match, so the same name under a different section or style
                // is not a clash.
                if (categoryStr == categoryTmp &&
                        styleStr == styleTmp &&
                        sectionStr == sectionTmp &&
                        name == nameTmp) {
                    id = recordIdStr
                    break
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            cursor.moveToNext()
        }
        cursor.close()
        return id

    }




    /*-----  CHECK FOR EXISTING A SONG NAME WITH THE ONE WILL SAVE IN DATABASE  */
    // returns the _id of the record with the same title, or null if there is none
    private fun checkNameProg(name: String): String? {
        var existingID: String? = null
        var cursor: Cursor? = null
        try {
            // The database file is opened by its path under the app's data directory, not through
            // DBUtil.
            val dir = "data/data/${packageName}/databases/"
            val db = SQLiteDatabase.openDatabase(dir + Config.dbLoop, null,
                    SQLiteDatabase.OPEN_READWRITE)
            cursor = db.rawQuery("SELECT * FROM `" + Config.loopTable + "`;", null)

        } catch (e: SQLiteException) {
            e.printStackTrace()
        }

        if (cursor != null) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                // The song JSON is read from the column whose name equals Config.loopTable, and
                // its songInfors.title is compared with the given name.
                val song = cursor.getString(cursor.getColumnIndex(Config.loopTable))
                try {
                    val songJSON = JSONObject(song)
                    val songInfor = songJSON.optJSONObject("songInfors")
                    val songName = songInfor.getString("title")
                    if (songName == name) {
                        existingID = cursor.getString(cursor.getColumnIndex("_id"))
                        break
                    }
                } catch (e: JSONException) {
                    // A row with malformed JSON is logged and skipped; the first matching row's
                    // _id is returned.
                    e.printStackTrace()
                }

                cursor.moveToNext()
            }
            cursor.close()
        }
        return existingID
    }



}
