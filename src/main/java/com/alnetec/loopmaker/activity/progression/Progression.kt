/*
 * Shows a chord-progression database in one RecyclerView as several screens: three category
 * levels, the examples of one progression, and a favorites list. The shared CURRENT_MODE, together
 * with CATE_1, CATE_2 and PROG_ID, decides which query updateList runs, which adapter it installs
 * and what the header shows. onBackPressed moves one level up per press and hands off to
 * backPressHandler at the top level. Because the mode lives in the companion object, it outlasts
 * this activity instance, and the next onCreate reopens the same screen. Mixer volumes are read
 * from shared preferences at start, and onPause stops playback unless standby play is enabled.
 */
package com.alnetec.loopmaker.activity.progression

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.support.database.DBFarHelper
import com.alnetec.loopmaker.support.util.AdHelper
import com.alnetec.loopmaker.support.util.BackPressHandler
import com.alnetec.rhino.Channel
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.InitialVol

class Progression : AppCompatActivity() {

    companion object {
        /**
         * Zero means no mode has been chosen yet, and onCreate turns it into MODE_CATE_1.
         */
        var CURRENT_MODE = 0
        /**
         * This class only reads this value; pressing back in MODE_FAVOR returns to it.
         */
        var PREVIOUS_MODE = 0
        const val MODE_CATE_1 = 1
        const val MODE_CATE_2 = 2
        const val MODE_CATE_3 = 3
        const val MODE_CHORD = 4
        const val MODE_FAVOR = 5
        var CATE_1 = "Major Key I"
        var CATE_2 = "I IV V"
        var PROG_ID = "201030"
    }

    /**
     * Stays null until MODE_CHORD first builds one. It then keeps the last AudioAdapter even after
     * other modes replace the list, so the later stopTable calls still reach it.
     */
    private var audioAdapter: AudioAdapter? = null

    private var standbyPlay = false

    internal lateinit var favoriteDb: SQLiteDatabase
    internal lateinit var database: SQLiteDatabase

    private lateinit var backPressHandler: BackPressHandler

    private lateinit var mainCursor: Cursor
    private lateinit var favorAdapter: FavorAdapter
    private lateinit var listAdapter: ListAdapter
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var cateView: TextView

    internal var category = CATE_1
    /**
     * Decides whether back from MODE_CHORD goes to MODE_FAVOR or MODE_CATE_3. It is cleared once it
     * has been used, and when the browse list opens a progression's examples.
     */
    internal var fromFavor = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_progression)

        // Both databases must be open before updateList, which queries them.
        database = mainDatabase
        favoriteDb = farDatabase

        getPrefsOption()

        // A mode left from an earlier instance is kept, so only a first launch starts at the top
        // category level.
        if (CURRENT_MODE == 0) {
            CURRENT_MODE = MODE_CATE_1
        }

        cateView = findViewById(R.id.cate_view)

        mRecyclerView = findViewById(R.id.recyclerView)
        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        mRecyclerView.layoutManager = mLayoutManager
        // Needs cateView and the layout manager set up above, because every branch touches both.
        updateList()

        //Add Ad Space
        val adLayout = findViewById<LinearLayout>(R.id.adLayout)

        val adMob =
            AdHelper()
        adMob.loadBannerAd(this, adLayout)

        //Handle backPress
        backPressHandler =
            BackPressHandler(this)

        //Initialize float button
        FloatButton(this)
    }

    //Get Database source
    private val mainDatabase: SQLiteDatabase
        get() {
            // Tries three sources in order: this app's own Config.DemoDbName file, then
            // chordprog.db under the com.alnetec.chord package, and last a DBProgHelper helper.
            // Each failed open is printed and the next source is tried.
            try {
                val path = """data/data/$packageName/databases/"""
                val file = path + Config.DemoDbName
                return SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val file = "data/data/com.alnetec.chord/databases/chordprog.db"
                return SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The schema version comes from Config.DemoDbVer through Integer.parseInt, so that
            // value must be a numeric string.
            val externalHelper = DBProgHelper(
                this, "chordprog.db", null, Integer.parseInt(
                    Config.DemoDbVer
                )
            )
            return externalHelper.writableDatabase
        }

    private val farDatabase: SQLiteDatabase
        get() {
            // Favorites live in a separate favorite.db, opened writable with schema version 2.
            val fHelper = DBFarHelper(
                this, "favorite.db", null, 2)
            return fHelper.writableDatabase
        }

    fun updateList() {
        // The cursor of the list shown so far, closed below once another list replaces it.
        val lastCursor = if (::mainCursor.isInitialized) mainCursor else null

        when (CURRENT_MODE) {

            MODE_CATE_1 -> {
                // GROUP BY cate1 yields one row per top-level category, leaving out 'Chord Scales'
                // and 'Misce'. The remaining columns of each row come from whichever row SQLite
                // picks for that group.
                mainCursor = database.rawQuery(
                    "SELECT * FROM `progression` " +
                            "WHERE `cate1` != 'Chord Scales' AND `cate1` != 'Misce' " +
                            "GROUP BY `cate1` " +
                            "ORDER BY `prog_id` ASC;", null
                )
                listAdapter =
                    ListAdapter(this, mainCursor)
                mRecyclerView.adapter = listAdapter
                cateView.visibility = View.GONE
            }

            MODE_CATE_2 -> {
                // Lists one row per cate2 inside the chosen CATE_1, and the header shows that
                // CATE_1.
                mainCursor = database.rawQuery(
                    "SELECT * FROM `progression` " +
                            "WHERE `cate1` = ? " +
                            "GROUP BY `cate2` " +
                            "ORDER BY `prog_id` ASC;", arrayOf(CATE_1)
                )
                listAdapter =
                    ListAdapter(this, mainCursor)
                mRecyclerView.adapter = listAdapter
                cateView.visibility = View.VISIBLE
                category = CATE_1
                cateView.text = category
                cateView.setOnClickListener(null)
            }

            MODE_CATE_3 -> {
                // With the defaults, this lists every progression under "Major Key I > I IV V".
                mainCursor = database.rawQuery(
                    "SELECT * FROM `progression` " +
                            "WHERE `cate1` = ? AND `cate2` = ? " +
                            "ORDER BY `prog_id` ASC;", arrayOf(CATE_1, CATE_2)
                )
                listAdapter =
                    ListAdapter(this, mainCursor)
                mRecyclerView.adapter = listAdapter
                cateView.visibility = View.VISIBLE
                category = "$CATE_1 > $CATE_2"
                cateView.text = category
                cateView.setOnClickListener(null)
            }

            MODE_CHORD -> {
                // The examples of PROG_ID, in ex_num order, feed the list. The second query reads
                // the progression's own cate1, cate2 and name for the header and the adapter.
                mainCursor = database.rawQuery(
                    "SELECT * FROM `example` " +
                            "WHERE `prog_id` = ? " +
                            "ORDER BY `ex_num` ASC  ;", arrayOf(PROG_ID)
                )

                val progCursor = database.rawQuery(
                    " SELECT * FROM `progression` " +
                            "WHERE `prog_id` = ? " +
                            "LIMIT 1 ; ", arrayOf(PROG_ID)
                )
                progCursor.moveToFirst()

                val cate1 = progCursor.getString(progCursor.getColumnIndex("cate1"))
                val cate2 = progCursor.getString(progCursor.getColumnIndex("cate2"))
                val name = progCursor.getString(progCursor.getColumnIndex("name"))

                audioAdapter = AudioAdapter(
                    this,
                    mainCursor,
                    name
                )

                mRecyclerView.adapter = audioAdapter
                cateView.visibility = View.VISIBLE
                category = "$cate1 > $cate2"
                cateView.text = category
                cateView.setOnClickListener(null)
                // Only progCursor is closed here; mainCursor stays open because the adapter reads
                // from it.
                progCursor.close()
            }

            MODE_FAVOR -> {
                mainCursor = favoriteDb.rawQuery(
                    "SELECT * FROM `favorite` " +
                            "ORDER BY `num` ASC ;", null
                )

                if (::favorAdapter.isInitialized) favorAdapter.database.close()
                favorAdapter =
                    FavorAdapter(this, mainCursor)
                mRecyclerView.adapter = favorAdapter

                cateView.visibility = View.VISIBLE
                category = "Add: Long click the title in examples.\nEdit: Long click this title."
                cateView.text = category
                cateView.setOnClickListener(null)
            }
        }
        //to release last sound
        if (audioAdapter != null && audioAdapter != null) {
            audioAdapter!!.stopTable()
        }
        if (lastCursor != null && lastCursor !== mainCursor) lastCursor.close()
    }

    override fun onBackPressed() {

        // The back chain runs CATE_3 to CATE_2 to CATE_1, and CHORD goes to FAVOR or CATE_3. Only
        // at CATE_1 does backPressHandler take over.
        when (CURRENT_MODE) {
            MODE_CATE_1 -> backPressHandler.onBackPressed()

            MODE_CATE_2 -> {
                CURRENT_MODE = MODE_CATE_1
                updateList()
            }

            MODE_CATE_3 -> {
                CURRENT_MODE = MODE_CATE_2
                updateList()
            }

            MODE_CHORD -> {
                // Stops the sound before leaving, and updateList calls stopTable again after
                // rebuilding the list.
                if (audioAdapter != null) {
                    audioAdapter!!.stopTable()
                }
                if (fromFavor) {
                    fromFavor = false
                    CURRENT_MODE = MODE_FAVOR
                } else {
                    CURRENT_MODE = MODE_CATE_3
                }
                updateList()
            }

            MODE_FAVOR -> {
                // If PREVIOUS_MODE is still 0, no branch in updateList matches, so the current
                // list and header stay as they are.
                CURRENT_MODE = PREVIOUS_MODE
                updateList()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a FAVOR request that returns RESULT_OK refreshes the list; all other results are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                IntentCode.FAVOR.ordinal -> updateList()
                else -> {
                }
            }
        }
    }

    private fun getPrefsOption() {
        // The defaults for unsaved values are master 100, drum 70, bass 110, keys 80 and guitar
        // 90.
        val prefs = getSharedPreferences(
            "optionSetting", Context.MODE_PRIVATE
        )
        standbyPlay = prefs.getBoolean("standbyPlay", false)
        val masVol = prefs.getInt("masterVolInt", InitialVol.MasterVol)
        val drumVol = prefs.getInt("drumVol", InitialVol.DrumVol)
        val bassVol = prefs.getInt("bassVol", InitialVol.BassVol)
        val keyVol = prefs.getInt("keyVol", InitialVol.KeyVol)
        val guitarVol = prefs.getInt("guitarVol", InitialVol.GuitarVol)

        try {
            //if null pointer exception check the function carefully
            Sequencer.EVENT.changeMasterVol(masVol)
            // Drum volume goes to channel 9, bass to 0, keys to 1 and guitar to 2.
            Sequencer.EVENT.volumeChange(Channel.drum, drumVol)
            Sequencer.EVENT.volumeChange(Channel.bass, bassVol)
            Sequencer.EVENT.volumeChange(Channel.key, keyVol)
            Sequencer.EVENT.volumeChange(Channel.guitar, guitarVol)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

    }

    /**
     * Fades the view in from fully transparent to opaque over 400 ms.
     */
    internal fun setFadeAnimation(view: View) {
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 400
        view.startAnimation(anim)
    }

    override fun onPause() {
        // With standbyPlay off, leaving the screen stops the current audio table; with it on,
        // playback continues in the background.
        if (!standbyPlay) if (audioAdapter != null) {
            audioAdapter!!.stopTable()
        }
        super.onPause()
    }

    override fun onDestroy() {
        if (::favorAdapter.isInitialized) favorAdapter.database.close()
        database.close()
        favoriteDb.close()
        super.onDestroy()
    }
}
