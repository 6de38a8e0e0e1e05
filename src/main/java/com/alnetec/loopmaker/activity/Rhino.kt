/*
 * Base activity for the loop editor screens. It holds the loop, track and song settings, a
 * bar-ordered sample pattern for each instrument, the loop databases and the logic that stops
 * playback. onCreate runs in a fixed order: it goes fullscreen, registers a call-state listener,
 * reads preferences, settles the instrument from Config or the intent, opens the demo and loop
 * databases, then builds the initial Infor objects. onResume relies on both databases being open,
 * because it rebuilds the combined Preset-plus-Userset loop list from them. Subclasses supply the
 * empty open hooks such as playTable, loadData and saveData.
 */
package com.alnetec.loopmaker.activity

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.SparseArray
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.loop.LoopSet
import com.alnetec.loopmaker.activity.loop.SectionHandler
import com.alnetec.loopmaker.activity.sequence.drum.DrumInput
import com.alnetec.loopmaker.activity.sequence.player.NoteEdit
import com.alnetec.loopmaker.activity.sequence.player.NoteInput
import com.alnetec.loopmaker.activity.sequence.player.NoteName
import com.alnetec.loopmaker.process.ProcessLoop
import com.alnetec.loopmaker.support.database.DBLoopHelper
import com.alnetec.loopmaker.support.database.DBUtil
import com.alnetec.loopmaker.support.setting.PrefsHandler
import com.alnetec.loopmaker.support.util.AdHelper
import com.alnetec.loopmaker.support.util.BackPressHandler
import com.alnetec.rhino.Channel
import com.alnetec.rhino.Instrument
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.LoopInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.SongInfor
import com.alnetec.sequencer.infor.TrackInfor
import com.alnetec.sequencer.midi.DataHandler
import com.alnetec.sequencer.midi.InitialVol
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.Subdivision
import com.alnetec.sequencer.note.Note
import com.alnetec.sequencer.note.NoteHandler

import java.io.File
import java.util.TreeMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Open base class; the empty open functions are hooks that subclasses override with
 * screen-specific behaviour.
 */
open class Rhino : AppCompatActivity() {
    // 데이타
    lateinit var songInfor: SongInfor
    /**
     * For a single instrument, getJamTrackFromTrackJsonStr replaces this with the parsed
     * "loopInfors" object.
     */
    lateinit var loopInfor: LoopInfor
    lateinit var trackInfor: TrackInfor
    /**
     * All four instrument infos start as the very same object as loopInfor, so a change made
     * through one shows in all of them until an "all" load replaces each one.
     */
    lateinit var bassLoopInfor: LoopInfor
    lateinit var keyLoopInfor: LoopInfor
    lateinit var guitarLoopInfor: LoopInfor
    lateinit var drumLoopInfor: LoopInfor

    /**
     * One comparator is shared by every bar-keyed TreeMap below, so all of them iterate bars in
     * the same BarComparator order.
     */
    var barComparator = BarComparator()
    /**
     * Used when one instrument is loaded; the four per-instrument maps below are filled only when
     * the instrument is "all".
     */
    var samplePattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(barComparator)
    var bassSamplePattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(barComparator)
    var keySamplePattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(barComparator)
    var guitarSamplePattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(barComparator)
    var drumSamplePattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(barComparator)

    /**
     * Overwritten from the loaded LoopInfor in getLoopInformation.
     */
    var protocol = JsonKeys.CUR_PROTOCOL
    var human = 0     // 휴머나이즈
    var swing = 0     // 스윙
    var voicing = 0
    var type = "loop"
    var preCount = 0
    var fromTop = false
    var overWriteData = false
    /**
     * Read again in onPause so that a setting changed elsewhere takes effect at the next pause.
     */
    private var standbyPlay = false
    /** Registered in onCreate and released in onDestroy. */
    private lateinit var callListener: PhoneStateListener

    var randomLoop = false
    var isRunning = false

    var basicStart = 0
    var basicEnd = 0
    var basicTech = 0

    var overWriteId = ""

    // Infor 멤버변수
    var instrument = Config.mainInst
    /**
     * Recomputed from instrument in onCreate, so this initial value never survives creation.
     */
    var instChannel = Config.MAIN_CHAN
    var title =""
    var loopSet = LoopSet.Preset
    var category = ""
    var style = ""
    var section = ""
    var loopName = ""
    var groupName = ""
    var masterView = "v_1"
    var repeatBar = 4
    var soundFont = Config.soundFont

    var sampleChord = "C:ma:C"
    /**
     * Reset from preferences in onCreate (default 1).
     */
    var sampleBar = 1
    var beatNum = 4         // 한마디에 비트수
    var beatVal = 4
    /**
     * The preference default is 100, so after onCreate bpm is 100 rather than 90 unless a value is
     * stored.
     */
    var bpm = 90
    var subdivision = Subdivision.sixteen
    var topNote = Note.G_4       // 사운드 범위의 마지막 음
    var basicVelo = 90
    /**
     * Private and only ever set from preferences in this class.
     */
    private var basicDura = 120
    var basicDuraDrum = 40
    var startBar = 1
    /**
     * The preference default is 8, so this 32 is replaced in onCreate unless a value is stored.
     */
    var tableBar = 32
    var indicatorFlag = true
    var convertFlag = true
    var noteFlag = "flat"
    var midFileName = ""

    // 볼륨
    private var masterVol = 0
    private var drumVol =  0
    private var bassVol = 0
    private var keyVol = 0
    private var guitarVol = 0

    /**
     * Nested lookup: bar position, then chord, then a string key, then the PlayInfor entries in a
     * SparseArray.
     */
    var fullChordTrackList = TreeMap<BarChaser, HashMap<ChordInfor?, HashMap<String, SparseArray<*>?>>>(barComparator)
    /**
     * Each bar maps to the chord and the notes that are played there.
     */
    var playingList = TreeMap<BarChaser, Pair<ChordInfor, SparseArray<PlayInfor>>>(barComparator)
    val instList = listOf("bass", "keyboard", "guitar", "drum")
    val firstChaser = BarChaser(1, 1, 0) // 처음 마디
    lateinit var drumInput: DrumInput

    // Database
    lateinit var loopTable : String
    /**
     * Assigned by getLoopDbAndTable in onCreate, after the instrument is final, and again on each
     * onResume, because the loop browser's Reset and group open replace the file.
     */
    lateinit var loopDb : SQLiteDatabase

    /**
     * Opened in onCreate; because it is lateinit, any read before a successful open throws
     * UninitializedPropertyAccessException.
     */
    lateinit var demoDb : SQLiteDatabase // demo data

    /**
     * Rebuilt on every onResume by getFullLoopList.
     */
    var fullDbLoopList = mutableListOf<HashMap<String, String>>()

    open fun playTable() {}

    /**
     * isRunning is cleared first, so the call-state listener will not stop twice. Next, every
     * runnable still waiting in the loop executor and the event executor queues is removed; tasks
     * that are already running are not affected by remove. Finally the synth's table playback is
     * stopped and the ProcessLoop infors are reset.
     */
    open fun stopTable() {
        isRunning = false
        // A null token clears every pending callback and message on the handler.
        processLoop.viewHandler.removeCallbacksAndMessages(null)
        val loopQueues = processLoop.loopExecutor.queue
        for (runnable in loopQueues) {
            processLoop.loopExecutor.remove(runnable)
        }
        val queues = Sequencer.EVENT.eventExecutor.queue
        for (runnable in queues) {
            Sequencer.EVENT.eventExecutor.remove(runnable)
        }
        Sequencer.FLUID_SYNTH.stopAllTablePlay()
        processLoop.resetInfors()
    }

    open fun rebuildTable() {}

    open fun loadData(loopData: String): Boolean { return true }
    open fun saveData(saveIntent: Intent?) {}
    open fun openData(openIntent: Intent) {}

    /**
     * The name of a picked file: its provider's display name (a document URI's path may hold only
     * an id), else the last part of the URI path.
     */
    fun fileName(uri: Uri): String = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: File(uri.path).name
    open fun startSave() {}
    open fun startOpen() {}
    open fun delete() {}
    open fun setupActivity() {}

    /**
     * These are lazy, so each helper is built on first use; prefsHandler needs the activity
     * context and is first touched in getPrefsOption.
     */
    val adHelper: AdHelper by lazy { AdHelper() }
    val prefsHandler : PrefsHandler by lazy { PrefsHandler(this) }
    val backPressHandler : BackPressHandler by lazy { BackPressHandler(this) }
    val dataHandler : DataHandler by lazy { DataHandler() }
    /**
     * The first call to stopTable creates ProcessLoop if nothing else has created it yet.
     */
    val processLoop : ProcessLoop by lazy { ProcessLoop(this) }
    val sectionHandler = SectionHandler()
    var noteHandler = NoteHandler()
    lateinit var noteInput: NoteInput
    lateinit var noteName: NoteName
    lateinit var noteEdit: NoteEdit

    // Palette Change
    open fun changePalette() {}
    open fun backToSongWithout() {}

    /**
     * The order matters: preferences are read before the instrument is chosen, the databases are
     * opened after it, and initVariousInfors runs last so the Infor objects capture the final
     * values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 폰의 statusBar를 없앰
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // 통화 상태가 바뀌면 재생 중지
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Any change in call state (ringing, off-hook or idle) stops playback while it is running.
        callListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                // stopTable sets isRunning to false, so later state changes during the same call
                // do nothing.
                if(isRunning) { // 한번만 Stop을.
                    stopTable()
                }
                super.onCallStateChanged(state, incomingNumber)
            }
        }
        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE)

        // This also sets soundFont from preferences, but the lines that follow overwrite it from
        // the instrument.
        getPrefsOption()    // preference

        instrument = Config.mainInst
        instChannel = Channel.getChannelByInst(instrument)      // 채널
        soundFont = Instrument.getBasicSoundFontByInst(instrument)   // 소리

        // An "instrument" intent extra overrides Config.mainInst, and channel and soundFont are
        // recomputed to match it.
        if(intent !=  null && intent.getStringExtra("instrument") != null ) {
            instrument = intent.getStringExtra("instrument")
            instChannel = Channel.getChannelByInst(instrument)
            soundFont = Instrument.getBasicSoundFontByInst(instrument)
        }

        // load demo database
        try {
            // The path is relative to the package's data directory. If the open fails, the error
            // is only printed and demoDb stays unassigned.
            val dbPath = "data/data/$packageName/databases/"
            demoDb = SQLiteDatabase.openDatabase(dbPath + Config.DemoDbName, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Must run after the instrument is settled, because the chord apps choose their database
        // by instrument.
        getLoopDbAndTable()

        // Builds the Infor objects from the preference and intent values read above.
        initVariousInfors() // beginning of all loopInfor

    }

    fun getLoopDbAndTable() {
        // Called again on each onResume: the connection it opened before is closed first.
        if (::loopDb.isInitialized) loopDb.close()
        // The chord apps use a per-instrument database and table from DBUtil; all other apps share
        // one DBLoopHelper database (version 1) and Config.loopTable.
        if(Config.APP_NAME == "chordplayer" || Config.APP_NAME == "chord") {
            val dbLoopAndTable = DBUtil.getLoopDbFromInst(this, instrument)
            loopDb = dbLoopAndTable.first
            loopTable = dbLoopAndTable.second
        }else {
            val dbHelper = DBLoopHelper(this, Config.dbLoop, null, 1)
            loopDb = dbHelper.writableDatabase
            loopTable = Config.loopTable
        }
    }

    private fun initVariousInfors() {
        // The current protocol is passed here, whatever the protocol field holds.
        trackInfor = TrackInfor(JsonKeys.CUR_PROTOCOL, type, category, style, section, title, sampleChord, repeatBar, beatNum, beatVal, bpm, subdivision, swing, human)
        songInfor = SongInfor(JsonKeys.CUR_PROTOCOL, type, instrument, title, category, style, soundFont, masterView, startBar, repeatBar, tableBar, beatNum, beatVal, bpm, swing, human)
        loopInfor = LoopInfor(JsonKeys.CUR_PROTOCOL, type, instrument, category, style, section, title, soundFont, sampleChord, sampleBar, beatNum, beatVal, bpm, subdivision, swing, human, voicing, topNote)
        // Aliases, not copies: all four names point to the one loopInfor object.
        bassLoopInfor = loopInfor     // 처음에만 초기화
        keyLoopInfor = loopInfor
        guitarLoopInfor = loopInfor
        drumLoopInfor = loopInfor
    }

    /**
     * Results are handled only when they are RESULT_OK and carry data. PALETTE triggers
     * changePalette; OPEN_LOOP passes the "loop" extra (or "" if it is absent) to loadData. Every
     * other result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            RESULT_OK -> if (data == null) {
                return
            } else {
                if(requestCode == IntentCode.PALETTE.ordinal) {
                    changePalette()
                }else if(requestCode == IntentCode.OPEN_LOOP.ordinal) {
                    loadData(data.getStringExtra("loop") ?: "")
                }
            }
        }
    }

    /**
     * Each value falls back to its default when the key is missing. The volume calls sit in their
     * own try block, so a sequencer error is printed and the remaining preferences are still read.
     */
    open fun getPrefsOption() {

        standbyPlay = prefsHandler.optionSetting.getBoolean("standbyPlay", false)

        sampleBar = prefsHandler.optionSetting.getInt("sampleBar", 1)
        beatNum = prefsHandler.optionSetting.getInt("beatNum", 4)
        beatVal = prefsHandler.optionSetting.getInt("beatVal", 4)
        subdivision = prefsHandler.optionSetting.getInt("subdivision", Subdivision.sixteen)
        bpm = prefsHandler.optionSetting.getInt("bpm", 100)
        sampleChord = prefsHandler.optionSetting.getString("sampleChord", "C:ma:C")
        soundFont = prefsHandler.optionSetting.getString("soundFont", Config.soundFont)
        masterView = prefsHandler.optionSetting.getString("masterView", "v_1")
        masterVol = prefsHandler.optionSetting.getInt("masterVolInt", InitialVol.MasterVol)
        drumVol = prefsHandler.optionSetting.getInt("drumVol", InitialVol.DrumVol)
        bassVol = prefsHandler.optionSetting.getInt("bassVol", InitialVol.BassVol)
        keyVol = prefsHandler.optionSetting.getInt("keyVol", InitialVol.KeyVol)
        guitarVol = prefsHandler.optionSetting.getInt("guitarVol", InitialVol.GuitarVol)     // volume
        try { // 마스터 볼륨, 채널 볼륨 설정
            // drumVol goes to channel 9, bassVol to 0, keyVol to 1 and guitarVol to 2.
            Sequencer.EVENT.changeMasterVol(masterVol)
            Sequencer.EVENT.volumeChange(Channel.drum, drumVol)
            Sequencer.EVENT.volumeChange(Channel.bass, bassVol)
            Sequencer.EVENT.volumeChange(Channel.key, keyVol)
            Sequencer.EVENT.volumeChange(Channel.guitar, guitarVol)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        basicVelo = prefsHandler.optionSetting.getInt("basicVelo", 90)
        basicDura = prefsHandler.optionSetting.getInt("basicDura", 120)
        basicDuraDrum = prefsHandler.optionSetting.getInt("basicDuraDrum", 40)

        voicing = prefsHandler.optionSetting.getInt("voicing", 0)
        topNote = prefsHandler.optionSetting.getInt("topNote", Note.G_4)
        tableBar = prefsHandler.optionSetting.getInt("tableBar", 8)
        preCount = prefsHandler.optionSetting.getInt("preCount", 2)
        fromTop = prefsHandler.optionSetting.getBoolean("fromTop", false)
        noteFlag = prefsHandler.optionSetting.getString("note_flag", "flat")
        indicatorFlag = prefsHandler.optionSetting.getBoolean("indicator", true)
        convertFlag = prefsHandler.optionSetting.getBoolean("convert", true)
        // A global on Timing, so the value affects every user of VIEW_LATENCY and not just this
        // activity.
        Timing.VIEW_LATENCY = prefsHandler.optionSetting.getInt("viewLatency", 0)
        category = prefsHandler.optionSetting.getString("category", "")
        style = prefsHandler.optionSetting.getString("style", "")
        section = prefsHandler.optionSetting.getString("section", "")
        groupName = prefsHandler.optionSetting.getString("groupName", "Default")
        // valueOf throws IllegalArgumentException if the stored name is not a LoopSet constant.
        loopSet = LoopSet.valueOf( prefsHandler.optionSetting.getString("loopSet", LoopSet.Preset.name) )
    }

    /**
     * Copies a LoopInfor into the activity's fields. Category, style, section and loopName are
     * copied only when non-empty, so a loop with an empty style keeps the style from preferences;
     * all other fields are always overwritten.
     */
    fun getLoopInformation (loopInfor: LoopInfor) {
        protocol = loopInfor.protocol
        type = loopInfor.type
        instrument = loopInfor.instrument
        if (loopInfor.category.isNotEmpty()) category = loopInfor.category
        if (loopInfor.style.isNotEmpty()) style = loopInfor.style
        if (loopInfor.section.isNotEmpty()) section = loopInfor.section
        if (loopInfor.loopName.isNotEmpty()) loopName = loopInfor.loopName
        soundFont = loopInfor.soundFont
        sampleChord = loopInfor.sampleChord
        sampleBar = loopInfor.sampleBar
        beatNum = loopInfor.beatNum
        beatVal = loopInfor.beatVal
        bpm = loopInfor.bpm
        subdivision = loopInfor.subdivision
        swing = loopInfor.swing
        human = loopInfor.human
        voicing = loopInfor.voicing
        topNote = loopInfor.topNote
    }

    /**
     * Parses one of two JSON shapes. A single instrument expects {"loopInfors", "pattern"}. "all"
     * expects "trackInfors" plus bassTrack, keyTrack, guitarTrack and drumTrack, each holding
     * {"loopInfors", "pattern"}. On a JSONException, fields assigned before the failure keep their
     * new values and later ones keep their old values.
     */
    fun getJamTrackFromTrackJsonStr(trackLoopData : String) {

        if(instrument != "all") {
            try {
                val trackLoopJson = JSONObject(trackLoopData)
                loopInfor = dataHandler.getLoopInfor(trackLoopJson.getJSONObject("loopInfors"))
                getLoopInformation(loopInfor)
                samplePattern = dataHandler.patternJsonToMap(trackLoopJson.getJSONObject("pattern"))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }else { // all
            try {
                val trackLoopJson = JSONObject(trackLoopData)
                trackInfor = dataHandler.getTrackInfor(trackLoopJson.getJSONObject("trackInfors"))
                // loopInfors 를 가져온다.
                val bassJson = trackLoopJson.getJSONObject("bassTrack")
                // In the "all" branch getLoopInformation is not called, so the activity's tempo
                // and chord fields stay as they were.
                bassLoopInfor = dataHandler.getLoopInfor(bassJson.getJSONObject("loopInfors"))
                bassSamplePattern = dataHandler.patternJsonToMap(bassJson.getJSONObject("pattern"))

                val keyJson = trackLoopJson.getJSONObject("keyTrack")
                keyLoopInfor = dataHandler.getLoopInfor(keyJson.getJSONObject("loopInfors"))
                keySamplePattern = dataHandler.patternJsonToMap(keyJson.getJSONObject("pattern"))

                val guitarJson = trackLoopJson.getJSONObject("guitarTrack")
                guitarLoopInfor = dataHandler.getLoopInfor(guitarJson.getJSONObject("loopInfors"))
                guitarSamplePattern = dataHandler.patternJsonToMap(guitarJson.getJSONObject("pattern"))

                val drumJson = trackLoopJson.getJSONObject("drumTrack")
                drumLoopInfor = dataHandler.getLoopInfor(drumJson.getJSONObject("loopInfors"))
                drumSamplePattern = dataHandler.patternJsonToMap(drumJson.getJSONObject("pattern"))

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Requires loopInfor and songInfor to be initialised (done in onCreate) and the layout to
     * contain titleTv; a missing "name" extra becomes "".
     */
    open fun changeTitle(data: Intent) {
        title = data.getStringExtra("name") ?: ""
        findViewById<TextView>(R.id.titleTv).text = title
        loopInfor.loopName = title
        songInfor.title = loopInfor.loopName
    }

    /**
     * Relaunches the same concrete class with a new Intent that carries no extras. An "instrument"
     * extra is therefore dropped, and the new instance falls back to Config.mainInst.
     */
    open fun reset() {
        stopTable()
        intent = Intent(this@Rhino, this::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Playback stops on pause unless the "standbyPlay" preference is true.
     */
    override fun onPause() {
        standbyPlay = prefsHandler.optionSetting.getBoolean("standbyPlay", false)
        if(!standbyPlay) {
            stopTable()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // The call-state listener is released, so it no longer holds this screen once it is gone.
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(callListener, PhoneStateListener.LISTEN_NONE)
        super.onDestroy()
    }

    public override fun onResume() {
        super.onResume()
        // Assumes onCreate has opened demoDb. loopDb is opened again: the loop browser may have
        // replaced keyloop.db.
        getLoopDbAndTable()
        fullDbLoopList = getFullLoopList()
    }

    /**
     * Demo rows are added first, tagged Preset, then user rows tagged Userset, both read from the
     * same table name. If the user query fails, the error is printed and the list holds only the
     * demo rows; the demo query is not guarded.
     */
    fun getFullLoopList(): MutableList<HashMap<String, String>> {
        val fullLoopList = mutableListOf<HashMap<String, String>>()
        val demoCursor = demoDb.rawQuery("SELECT * FROM `$loopTable`;", null)
        accumulateList(fullLoopList, demoCursor, LoopSet.Preset.name)
        var loopCursor: Cursor? = null
        try {
            loopCursor = loopDb.rawQuery("SELECT * FROM `$loopTable`;", null)
            accumulateList(fullLoopList, loopCursor, LoopSet.Userset.name)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        loopCursor?.close()
        demoCursor.close()
        return fullLoopList
    }

    /**
     * Appends one map per usable row to fullLoopList and returns that same list. On an empty
     * cursor, moveToFirst leaves isAfterLast true, so nothing is added. A malformed "loop" JSON
     * throws JSONException out of this method.
     */
    private fun accumulateList(fullLoopList: MutableList<HashMap<String, String>>, loopCursor: Cursor, loopSet: String): MutableList<HashMap<String, String>> {
        loopCursor.moveToFirst()
        while (!loopCursor.isAfterLast) {
            val loopMap = HashMap<String, String>()
            val rawId = loopCursor.getString(loopCursor.getColumnIndex("_id"))
            val loopJson = loopCursor.getString(loopCursor.getColumnIndex("loop"))

            // Rows with a null or empty _id or loop are skipped; moveToNext must still run first,
            // or the loop would never end.
            if(rawId.isNullOrEmpty() || loopJson.isNullOrEmpty()) {
                loopCursor.moveToNext()
                continue
            }

            val jsonData = JSONObject(loopJson)
            val trackInfor : TrackInfor
            // True only when the "instrument" extra is exactly "all". Otherwise the "loopInfors"
            // object is read through getTrackInfor.
            if(intent.getStringExtra("instrument") != null && intent.getStringExtra("instrument") == "all") {
                trackInfor = dataHandler.getTrackInfor(jsonData.getJSONObject("trackInfors"))
            }else {     // Loop
                trackInfor = dataHandler.getTrackInfor(jsonData.getJSONObject("loopInfors"))
            }

            loopMap["loopSet"] = loopSet
            loopMap["_id"] = rawId
            // Empty values are stored as "none", so every map has a non-empty category, style,
            // section and loopName.
            if(trackInfor.category.isEmpty()) loopMap["category"] = "none" else loopMap["category"] = trackInfor.category
            if(trackInfor.style.isEmpty()) loopMap["style"] = "none" else loopMap["style"] = trackInfor.style
            if(trackInfor.section.isEmpty()) loopMap["section"] = "none" else loopMap["section"] = trackInfor.section
            if(trackInfor.loopName.isEmpty())  loopMap["loopName"] = "none" else loopMap["loopName"] = trackInfor.loopName
            loopMap["loop"] = loopJson

            fullLoopList.add(loopMap)
            loopCursor.moveToNext()
        }
        return fullLoopList
    }

}
