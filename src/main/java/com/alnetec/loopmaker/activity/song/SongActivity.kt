/*
 * Edits a song as three position-keyed maps (sections, chords, loops) and turns them into the
 * lists that playback reads, and it is the shared base for the drum and player song screens. Child
 * screens for title, style, section, loop, open, save and export send their answers back through
 * onActivityResult. Those answers change the maps and then call makePlayingList or rebuildTable,
 * so the table and playback stay in step. Most song settings (bpm, beatNum, repeatBar, tableBar,
 * style, loopSet) and the playing lists are inherited fields shared with Rhino. Songs are saved as
 * JSON under Gateway.STORAGE_DIR, and export writes a MIDI file with 480 ticks per beat.
 */
package com.alnetec.loopmaker.activity.song

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.activity.loop.LoopSet
import com.alnetec.loopmaker.activity.progression.Progression
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.activity.song.drum.DrumSong
import com.alnetec.loopmaker.activity.song.player.FocusRecovery
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.loopmaker.support.util.RToast.ERROR
import com.alnetec.loopmaker.support.util.RToast.NORMAL
import com.alnetec.loopmaker.support.util.RToast.WARNING
import com.alnetec.loopmaker.support.util.RhinoToast.rhinoToast
import com.alnetec.rhino.Channel
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.SongInfor
import com.alnetec.sequencer.midi.BankProgram
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.pdrogfer.mididroid.MidiFile
import com.pdrogfer.mididroid.MidiTrack
import com.pdrogfer.mididroid.event.Controller
import com.pdrogfer.mididroid.event.ProgramChange
import com.pdrogfer.mididroid.event.meta.EndOfTrack
import com.pdrogfer.mididroid.event.meta.Tempo
import java.io.File
import java.io.IOException
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject
import kotlin.random.Random

/**
 * Parent class of  song
 */
open class SongActivity : Rhino() {

	// Song map
	lateinit var songTable: SongTable
	/**
	 * Sections are stored only at the start of a bar, BarChaser(bar, 1, 0), and are sorted by
	 * barComparator so that higherKey finds the next section.
	 */
	var sectionList = TreeMap<BarChaser, String>(barComparator)
	/**
	 * Each value is a loop JSON string with "loopInfors" and "pattern", or with per-track objects
	 * in the chord player app. Keys sit at beat 1, tick 0 of a bar.
	 */
	var loopList = TreeMap<BarChaser, String>(barComparator)
	/**
	 * Chords may sit at any 20-tick step of a 480-tick beat. The key's position decides which slot
	 * a chord fills.
	 */
	var chordList = TreeMap<BarChaser, ChordInfor>(barComparator)
	/**
	 * One shared placeholder with every field empty. It fills in for a missing chord when toggling
	 * tags, and for drum pattern hits that have no chord.
	 */
	val dummyChordInfor = ChordInfor("","","","","")

	/**
	 * This is the last fallback list in takeSecondFunction, used when neither the exact section
	 * nor its alternatives have a loop.
	 */
	private val commonOrder  = sectionHandler.commonOrder

	/**
	 * This is lateinit and is not assigned here, so a subclass must set it before onResume calls
	 * it.
	 */
	lateinit var songControl: SongControl

	lateinit var focusRecovery: FocusRecovery
	var fromProgression = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		adHelper.initAdSong(this)
		// A blank style makes applySectionToSong warn instead of searching for loops until a style
		// has been applied.
		style = ""
		focusRecovery = FocusRecovery(this)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Cancelled results and results without data are ignored. Otherwise the request code, an
		// IntentCode ordinal, picks the handler.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == IntentCode.CHANGE_TITLE.ordinal){
				changeTitle(data)
			} else if (requestCode == IntentCode.APPLY_STYLE.ordinal){
				applyStyleToSong(data)
			} else if (requestCode == IntentCode.APPLT_SECTION.ordinal){
				applySectionToSong(data)
			} else if (requestCode == IntentCode.APPLY_LOOP.ordinal){
				applyLoopToSong(data)
			} else if (requestCode == IntentCode.MODI_LOOP.ordinal){
				modifyLoop(data)
			} else if (requestCode == IntentCode.OPEN_SONG.ordinal){
				openData(data)
			} else if (requestCode == IntentCode.SAVE_SONG.ordinal){
				saveData(data)
			} else if (requestCode == IntentCode.EXPORT_SONG.ordinal){
				exportToMid(data)
			}
		}
	}

	/**
	 * Result callback for [IntentCode.CHANGE_TITLE].
	 */
	override fun changeTitle(data: Intent) {
		// The new title is also written into songInfor, so a later save or export carries it.
		title = data.getStringExtra("name") ?: ""
		findViewById<TextView>(R.id.titleTv).text = title
		songInfor.title = title
	}

	/**
	 * Rebuilds the chord table and restores the focus.
	 */
	override fun rebuildTable() {
		// Every slot is redrawn from the maps, and then the previous focus is restored.
		songTable.setupChordTable()
		// The length button follows the table, whatever changed its length.
		findViewById<Button>(R.id.tableBarView).text = tableBar.toString()
		focusRecovery.run()
	}

	override fun startOpen() {
		val chooseFile: Intent
		chooseFile = Intent(Intent.ACTION_GET_CONTENT)
		// Any MIME type is accepted here. The song extension is checked afterwards in openData.
		chooseFile.type = "*/*"
		try {
			startActivityForResult(Intent.createChooser(chooseFile, "Select a File"), IntentCode.OPEN_SONG.ordinal)
		} catch (e: ActivityNotFoundException) {
			rhinoToast(this, ERROR, "Please install file chooser.")
		}
	}

	override fun startSave() {
		val code = IntentCode.SAVE_SONG
		// The name screen starts filled with the current title. Its answer comes back as SAVE_SONG
		// and goes to saveData.
		intent = Intent(this, NameActivity::class.java)
		intent.putExtra("name", title)
		intent.action = code.name
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		startActivityForResult(intent, code.ordinal)
	}

	fun getSongInformation(songInfor: SongInfor){
		// Copies a loaded SongInfor into the activity fields. Nothing is written back into
		// songInfor here.
		protocol = songInfor.protocol
		type = songInfor.type
		instrument = songInfor.instrument
		title = songInfor.title
		category = songInfor.category
		style = songInfor.style
		soundFont = songInfor.soundFont
		masterView = songInfor.masterView
		startBar = songInfor.startBar
		repeatBar = songInfor.repeatBar
		tableBar = songInfor.tableBar
        beatNum = songInfor.beatNum
        beatVal = songInfor.beatVal
		bpm = songInfor.bpm
		swing = songInfor.swing
		human = songInfor.human
	}

	/**
	 * Dummy chord insert to empty chord to use pattern as accent.
	 * Insert same chord.
	 */
	fun makePlayingList(){

		// The chord player app builds the multi-track fullChordTrackList instead, and leaves
		// playingList alone.
		if (Config.APP_NAME == "chordplayer"){
			updateFullChordTrackList()
			return
		}
		playingList.clear()

		var chordInfor: ChordInfor? = null
		var samplePattern: TreeMap<BarChaser, SparseArray<PlayInfor>>? = null
		// There are 480 ticks per beat, walked in 20-tick steps, which gives 24 positions per
		// beat. downloadMidi uses the same resolution.
		val ticksPerBeat = Timing.RESOLUTION
		// This is a local copy because a loop's own beatNum replaces it from the loop's bar
		// onward. The song field is not changed.
		var beatNum = this.beatNum
		var lastInputChordInfor: ChordInfor? = null
		var bar = 1
		var tick = 0
		var beat = 1
		var totalTick = 0
		// Holds the absolute tick at which a rhythm or dynamic tag stops carrying over. A value of
		// -1 means no tag is active.
		var holdBeatTick = -1
		var changeBarInit = 1
		var changeBar = 0

		// When the last beat of repeatBar is passed the method returns from inside the loop. If
		// repeatBar is below 1, the list is only cleared.
		while (bar <= repeatBar) {
			if (tick >= ticksPerBeat){
				beat++
				if (beat > beatNum){
					bar++
					if (bar > repeatBar) return
					beat = 1
				}
				tick = 0
			}
			val barChaser = BarChaser(bar, beat, tick)

			if (chordList.containsKey(barChaser)) {
				chordInfor = chordList[barChaser]?.copy()

				if (chordInfor != null) {
					if (!chordInfor.rhythm.isNullOrEmpty() || !chordInfor.dynamic.isNullOrEmpty()) {
						if (holdBeatTick < 0) {
							// The hold length depends on the rhythm tag. For example, "syn8"
							// placed at totalTick 960 gives a holdBeatTick of 1200, "del16" gives
							// 960 + 360, and any other tag holds for a full beat of 480 ticks.
							holdBeatTick = totalTick + when (chordInfor.rhythm) {
								"syn8" -> (ticksPerBeat * 0.5).toInt()
								"del8" -> (ticksPerBeat * 1.5).toInt()
								"syn16" -> (ticksPerBeat * 0.25).toInt()
								"del16" -> (ticksPerBeat * 0.75).toInt()
								else -> ticksPerBeat
							}
						}
					}
				}
			} else if (chordInfor != null) {
				// The chord carries over to positions that have no entry. Before holdBeatTick it
				// is marked "after"; once holdBeatTick is reached, or when no hold is active, its
				// rhythm and dynamic are cleared, so a tag affects only its own span.
				if (holdBeatTick > 0) {
					if (totalTick >= holdBeatTick) {
						chordInfor = chordInfor.copy(rhythm = "", dynamic = "")
						holdBeatTick = -1
					} else {
						chordInfor = chordInfor.copy(dynamic = "after")
					}
				} else {
					chordInfor = chordInfor.copy(rhythm = "", dynamic = "")
				}
			}

			// Keeps the most recent chord that has notes, so an empty, tag-only chord can borrow
			// its notes further down.
			if (chordInfor != null && !chordInfor.isEmptyChord()){
				lastInputChordInfor = chordInfor
			}

			if (loopList.containsKey(barChaser)) {
				val jsonStr = loopList[barChaser] ?: ""

				try {
					val jsonObject = JSONObject(jsonStr)
					val loopInfors = jsonObject .getJSONObject("loopInfors")
					// The loop's length in bars and its beats per bar take effect from this bar
					// until the next loop entry. If parsing fails, the values from the previous
					// loop stay in place.
					changeBar = loopInfors.getInt("sampleBar")
					beatNum = loopInfors.getInt("beatNum")
					samplePattern = dataHandler.patternJsonToMap(jsonObject.getJSONObject("pattern"))
				} catch (e: JSONException) { e.printStackTrace() }
				changeBarInit = bar
			}

			if (samplePattern != null) {
				// Bar inside the sample loop, counted from 1 up to its length
				val sampleBarIndex = if (changeBar > 1) (bar - changeBarInit + 1) % changeBar else 0
				val newChaser = BarChaser(
					if (sampleBarIndex != 0) sampleBarIndex else changeBar,
					beat,
					tick
				)

				if (samplePattern.containsKey(newChaser)) {
					// On a player song, an empty chord takes the notes of lastInputChordInfor and
					// keeps its own rhythm and dynamic. Accent and syncopation tags on empty slots
					// therefore still play the previous harmony.
					if (this is PlayerSong && chordInfor != null && chordInfor.isEmptyChord())
						chordInfor = lastInputChordInfor?.copy(rhythm = chordInfor.rhythm, dynamic = chordInfor.dynamic)
					// Drum songs need no harmony, so a pattern hit before any chord gets the empty
					// placeholder and is still added.
					if (this is DrumSong && chordInfor == null){
						chordInfor = dummyChordInfor
					}
					playingList[barChaser] = Pair(chordInfor, samplePattern[newChaser]) as Pair<ChordInfor, SparseArray<PlayInfor>>
				}
			}

			// totalTick only increases and is compared with holdBeatTick. tick resets at every
			// beat.
			totalTick += Timing.MIN_CYCLE_TICK
			tick += Timing.MIN_CYCLE_TICK
		}
	}

	/**
	 * Used by [makePlayingList] for the chord player app.
	 */
	private fun updateFullChordTrackList() {
		fullChordTrackList.clear()

		var chordInfor: ChordInfor? = null
		var samplePattern: TreeMap<BarChaser, SparseArray<PlayInfor>>? = null
		val ticksPerBeat = Timing.RESOLUTION
		var bar = 1
		var tick = 0
		var beat = 1
		var changeBar = 0
		var changeBarInit = 1

		// Follows the same bar, beat and tick walk as makePlayingList, but uses the song's beatNum
		// and no hold logic. The last chord stays in effect until the next chordList entry.
		while (bar <= repeatBar) {
			if (tick >= ticksPerBeat){
				beat++
				if (beat > beatNum){
					bar++
					if (bar > repeatBar) return
					beat = 1
				}
				tick = 0
			}
			val barChaser = BarChaser(bar, beat, tick)

			if (chordList.containsKey(barChaser)) {
				chordInfor = chordList[barChaser]
			}

			if (loopList.containsKey(barChaser)) {
				val jsonStr = loopList[barChaser] ?: ""

				try {
					val jsonObject = JSONObject(jsonStr)

					val trackInforJson = jsonObject .getJSONObject("trackInfors")
					// A chord player loop carries four tracks. Each track's loop info and pattern
					// are stored in inherited fields that stay in effect until the next loop
					// entry.
					trackInfor = dataHandler.getTrackInfor(trackInforJson)

					// The loop length comes from the track info, not from the per-track loop
					// infos.
					changeBar = trackInfor.sampleBar


					val bassJsonObject = jsonObject .getJSONObject("bassTrack")
					val bassLoopInforsJson = bassJsonObject .getJSONObject("loopInfors")
					bassLoopInfor =  dataHandler.getLoopInfor(bassLoopInforsJson)
					bassSamplePattern = dataHandler.patternJsonToMap(bassJsonObject .getJSONObject("pattern"))

					val keyJsonObject = jsonObject .getJSONObject("keyTrack")
					val keyLoopInforsJson = keyJsonObject .getJSONObject("loopInfors")
					keyLoopInfor =  dataHandler.getLoopInfor(keyLoopInforsJson)
					keySamplePattern = dataHandler.patternJsonToMap(keyJsonObject .getJSONObject("pattern"))

					val guitarJsonObject = jsonObject .getJSONObject("guitarTrack")
					val guitarLoopInforsJson = guitarJsonObject .getJSONObject("loopInfors")
					guitarLoopInfor =  dataHandler.getLoopInfor(guitarLoopInforsJson)
					guitarSamplePattern = dataHandler.patternJsonToMap(guitarJsonObject .getJSONObject("pattern"))

					val drumJsonObject = jsonObject .getJSONObject("drumTrack")
					val drumLoopInforsJson = drumJsonObject .getJSONObject("loopInfors")
					drumLoopInfor =  dataHandler.getLoopInfor(drumLoopInforsJson)
					drumSamplePattern = dataHandler.patternJsonToMap(drumJsonObject.getJSONObject("pattern"))
				} catch (e: JSONException) { e.printStackTrace() }
				changeBarInit = bar
			}

			// Bar inside the sample loop, counted from 1 up to its length
			val sampleBarIndex = if (changeBar > 1) (bar - changeBarInit + 1) % changeBar else 0
			val newChaser = BarChaser(
				if (sampleBarIndex != 0) sampleBarIndex else changeBar,
				beat,
				tick
			)

			// Collects the pattern slice of each instrument in instList that has a hit at the
			// wrapped loop position.
			val instMap = hashMapOf<String, SparseArray<*>?>()

			for (inst in instList){
				when(inst){
					"bass" -> samplePattern = bassSamplePattern
					"keyboard" -> samplePattern =  keySamplePattern
					"guitar" -> samplePattern =  guitarSamplePattern
					"drum" -> samplePattern =  drumSamplePattern
				}
				if (samplePattern != null) {
					if (samplePattern.containsKey(newChaser)) {
						instMap[inst] = samplePattern[newChaser]
					}
				}
			}

			// A position is recorded only when at least one instrument plays there. Its value maps
			// the current chord, which may be null, to that instrument map.
			if (instMap.size > 0) {
				val chordMap = hashMapOf<ChordInfor?, HashMap<String, SparseArray<*>?>>()
				chordMap[chordInfor] = instMap
				fullChordTrackList[barChaser] = chordMap
			}

			tick += Timing.MIN_CYCLE_TICK
		}
	}

	override fun openData(data: Intent) {
		val uri = data.data
		if (uri != null) {
			// The extension check only tests whether the file's name contains Config.songExtension.
			val fileName: String = fileName(uri)
			if (fileName.contains(Config.songExtension)) {

				try {
					val stream = contentResolver.openInputStream(uri) ?: return
					val text = stream.bufferedReader().use {
						it.readText()
					}

					// Text that contains "protocol" is read by loadData. Any other text goes to
					// legacyLoadData.
					if (text.contains("protocol")){
						if (loadData(text)){
							rhinoToast(this,  NORMAL, fileName + " is opened.")
						} else {
							rhinoToast (this, ERROR, fileName + " open failed")
						}
					} else {
						legacyLoadData(text) //Define in sub
					}
				} catch (e: IOException) {
					rhinoToast (this, ERROR, fileName + " open failed")
				}

			} else {
				rhinoToast(this, ERROR, "!Not a correct file type. \nPlease choose '" + Config.songExtension + "' file.")
			}
		}
	}

	/**
	 * Does nothing here. Subclasses override it to read song files in the legacy format.
	 */
	open fun legacyLoadData(songMapStr: String){}

	/**
	 * NameActivity callback function
	 */
	override fun saveData(data: Intent?) {

		// A missing intent or a missing name ends the save without a message.
		var title = data?.getStringExtra("name") ?: return

		title = RhinoUtil.checkSpecialChar(title)

		// The whole song is serialised before the file is opened. File.writeText replaces any
		// existing file of the same name.
		val jsonstr = songMapToJson()

		title = RhinoUtil.checkSpecialChar(title)
		val fileName = "$title${Config.songExtension}"
		val dest = File(Gateway.STORAGE_DIR, fileName)
		try {
			dest.writeText(jsonstr)

			// The interstitial ad is shown only after a successful write, and only if it has
			// already loaded.
			if (adHelper.adSongInter.isLoaded)
				adHelper.adSongInter.show()

			rhinoToast(this, NORMAL, "$fileName is saved.")
		} catch (e: IOException) {
			e.printStackTrace()
			rhinoToast(this, ERROR, "Save failed.")
		}
	}


	fun inputAccent() {
		// Works on a copy, so chordList changes only through the explicit put or remove below.
		var chordInfor = chordList[songTable.focusedChaser]?.copy() ?: dummyChordInfor

		// Toggles the tag: "accent" becomes empty and anything else becomes "accent".
		chordInfor = chordInfor.copy(
			dynamic = if (chordInfor.dynamic == "accent") "" else "accent"
		)

		// When the toggle leaves the chord with nothing in it, the entry is removed and
		// deleteChord clears the slot, instead of storing an empty chord.
		if (chordInfor.isEmpty()) {
			chordList.remove(songTable.focusedChaser)
			deleteChord()
		} else {
			chordList[songTable.focusedChaser] = chordInfor
		}

		// Playback and the chord labels are refreshed after every change.
		makePlayingList()
		songTable.attachChords()
	}

	fun inputSyncoTag(isSynco: Boolean) {
		var chordInfor = chordList[songTable.focusedChaser]?.copy() ?: dummyChordInfor

		// Each call moves the rhythm tag one step through noteHandler's synco or delay cycle. An
		// empty result follows the same removal path as inputAccent.
		chordInfor = chordInfor.copy(
			rhythm = if(isSynco) noteHandler.switchSyncoTag(chordInfor.rhythm)
			else noteHandler.switchDelayTag(chordInfor.rhythm)
		)

		if (chordInfor.isEmpty()) {
			chordList.remove(songTable.focusedChaser)
			deleteChord()
		} else {
			chordList[songTable.focusedChaser] = chordInfor
		}

		makePlayingList()
		songTable.attachChords()
	}

	fun checkFilled(): Boolean {
		return if (chordList.containsKey(songTable.focusedChaser))
			// Returns false when there is no entry, when quality is null, or when the chord is a
			// "rest".
			chordList[songTable.focusedChaser]?.quality?.let { it != "rest" } ?: false
		else false
	}


	fun deleteSection() {
		if (sectionList.containsKey(songTable.focusedChaser)) {
			sectionList.remove(songTable.focusedChaser)
			// Only the section label is cleared. Chords and loops at this bar stay.
			songTable.getSectionSlot(songTable.focusedSlot).text = null
		}
	}

	fun deleteChord() {
		songTable.focusedSlot.setText("")
		// masterView sets how much one slot covers, and so how many 20-tick positions are cleared.
		// v_4 clears a whole beat, v_8 clears half a beat (ticks 0–220 or 240–460), and v_16
		// clears the single focused position.
		when (masterView) {
			"v_1" -> {
				val bar = songTable.focusedChaser.bar
				val tick = songTable.focusedChaser.tick
				// Clears beats 1 to 4 at every 20-tick step of the focused bar.
				for (i in 1..4) {
					for (j in 0 until Timing.RESOLUTION step Timing.MIN_CYCLE_TICK) {
						val barChaser = BarChaser(bar, i, j)
						if (chordList.containsKey(barChaser))
							chordList.remove(barChaser)
					}
				}
				// The bar number label comes back on cleared slots that start a bar. In the v_1
				// view that happens every four bars (1, 5, 9…).
				if (bar % 4 == 1 && tick == 0) {
					songTable.focusedSlot.setText(songTable.focusedChaser.bar.toString())
				}
			}

			"v_4" -> {
				val bar = songTable.focusedChaser.bar
				val beat = songTable.focusedChaser.beat
				for (j in 0 until Timing.RESOLUTION step Timing.MIN_CYCLE_TICK) {
					val barChaser = BarChaser(bar, beat, j)
					if (chordList.containsKey(barChaser))
						chordList.remove(barChaser)
				}
				if (beat == 1)
					songTable.focusedSlot.setText(songTable.focusedChaser.bar.toString())
			}
			"v_8" -> {
				val bar = songTable.focusedChaser.bar
				val beat = songTable.focusedChaser.beat
				val tick = songTable.focusedChaser.tick
				if (tick < 240) {
					for (j in 0 until 240 step Timing.MIN_CYCLE_TICK) {
						val barChaser = BarChaser(bar, beat, j)
						if (chordList.containsKey(barChaser))
							chordList.remove(barChaser)
					}
				} else if (tick < Timing.RESOLUTION){
					for (j in 240 until Timing.RESOLUTION step Timing.MIN_CYCLE_TICK) {
						val barChaser = BarChaser(bar, beat, j)
						if (chordList.containsKey(barChaser))
							chordList.remove(barChaser)
					}
				}
				if (beat == 1 && tick == 0){
					songTable.focusedSlot.setText(songTable.focusedChaser.bar.toString())
				}
			}
			"v_16" -> {
				val bar = songTable.focusedChaser.bar
				val beat = songTable.focusedChaser.beat
				val tick = songTable.focusedChaser.tick
				val barChaser = BarChaser(bar, beat, tick)
				if (chordList.containsKey(barChaser))
					chordList.remove(barChaser)
				if (beat == 1 && tick == 0){
					songTable.focusedSlot.setText(songTable.focusedChaser.bar.toString())
				}
			}
		}
		// Called again by the delete menu and by the accent/synco toggles, so the playing list is
		// rebuilt more than once per action there.
		makePlayingList()
	}

	fun deleteLoop() {
		if (loopList.containsKey(songTable.focusedChaser)) {
			loopList.remove(songTable.focusedChaser)
			// Removes only the loop placed at the focused position.
			songTable.getLoopSlot(songTable.focusedSlot).text = null
		}
	}

	/**
	 * Entries in startBar..endBar are removed, and later entries move back by the number of
	 * deleted bars. For example, deleting bars 3–5 removes bars 3, 4 and 5 and turns bar 8 into
	 * bar 5.
	 */
	private fun <T> deleteItemsInList(seleList: TreeMap<BarChaser, T>, startBar: Int, endBar: Int) {
		val delCount = endBar - startBar + 1
		// The map is refilled from a copy, and moved entries get new BarChaser keys: a key object
		// can be shared with another map (a section and its loop) or be a slot's tag, so it is not
		// changed in place.
		val tempList = seleList.clone() as TreeMap<BarChaser, T>
		seleList.clear()
		for ((barChaser, value) in tempList) {
			if (barChaser.bar < startBar){
				seleList[barChaser] = value
			} else if (barChaser.bar > endBar){
				seleList[BarChaser(barChaser.bar - delCount, barChaser.beat, barChaser.tick)] = value
			}
		}
	}

	/**
	 * Listener for related fuction menu
	 */
	fun attachDeleteListener() {
		findViewById<ImageButton>(R.id.deleteBtn).setOnClickListener {
			// The button toggles the delete popup open and closed.
			if (findViewById<LinearLayout>(R.id.deletePop).visibility == View.VISIBLE) {
				findViewById<LinearLayout>(R.id.deletePop).visibility = View.GONE
			} else {
				findViewById<LinearLayout>(R.id.deletePop).visibility = View.VISIBLE
				// The listener is removed before clearCheck, so resetting the radio group does not
				// run a delete.
				findViewById<RadioGroup>(R.id.deleteGroup).setOnCheckedChangeListener(null)
				findViewById<RadioGroup>(R.id.deleteGroup).clearCheck()
				findViewById<RadioGroup>(R.id.deleteGroup).setOnCheckedChangeListener { _, checkedId ->
					when {
						checkedId == R.id.delSectionRB -> deleteSection()
						checkedId == R.id.delChordRB -> deleteChord()
						checkedId == R.id.delLoopRB -> deleteLoop()
						checkedId == R.id.delAllRB -> {
							deleteSection()
							deleteChord()
							deleteLoop()
						}
					}
					// After any delete choice the playing list is rebuilt and the popup is closed.
					makePlayingList()
					findViewById<LinearLayout>(R.id.deletePop).visibility = View.GONE
				}
			}
		}

		findViewById<Button>(R.id.deleteBarBtn).setOnClickListener {
			// A field left empty deletes nothing.
			var startbar = findViewById<EditText>(R.id.delStartBarEt).text.toString().toIntOrNull() ?: return@setOnClickListener
			var endbar = findViewById<EditText>(R.id.delEndBarEt).text.toString().toIntOrNull() ?: return@setOnClickListener
			// Both bars are clamped into 1..tableBar, and a start after the end is pulled down to
			// the end. For example, 0 and 99 with tableBar 32 give bars 1–32 and a delCount of 32.
			if (startbar < 1) startbar = 1
			else if (startbar > tableBar) startbar = tableBar
			if (endbar < 1) endbar = 1
			else if (endbar > tableBar) endbar = tableBar
			if (startbar > endbar) startbar = endbar
			val delCount = endbar - startbar + 1
			findViewById<LinearLayout>(R.id.deletePop).visibility = View.GONE
			// Nothing is deleted until the user confirms in the dialog.
			popDialogDelBars(startbar, endbar, delCount)
			findViewById<EditText>(R.id.delStartBarEt).text = null
			findViewById<EditText>(R.id.delEndBarEt).text = null
		}
	}

	private fun popDialogDelBars(startbar: Int, endbar: Int, delCount: Int) {
		val builder = AlertDialog.Builder(this)
		// The dialog cannot be dismissed by touching outside it. Only "Delete" changes the song.
		builder.setMessage("Delete $delCount bar(s) from $startbar to $endbar ?")
			.setCancelable(false)
			.setPositiveButton(
				"Delete"
			) { _, _ -> deleteBars(startbar, endbar, delCount) }
			.setNegativeButton(
				"Cancle"
			) { dialog, _ -> dialog.cancel() }
		val alert = builder.create()
		alert.show()
	}

	private fun deleteBars(startBar: Int, endBar: Int, delCount: Int) {
		// All three maps are shifted in the same way, so sections, chords and loops stay lined up.
		deleteItemsInList(sectionList,startBar, endBar)
		deleteItemsInList(chordList,startBar, endBar)
		deleteItemsInList(loopList,startBar, endBar)

		// The table shrinks by the number of deleted bars, the repeat bar by those at or before it
		// (it stays at least 1). Both are copied into songInfor so that saving keeps them.
		repeatBar = maxOf(1, repeatBar - (minOf(endBar, repeatBar) - startBar + 1).coerceAtLeast(0))
		songInfor.repeatBar = repeatBar

		tableBar -= delCount
		songInfor.tableBar= tableBar

		rebuildTable()
	}

	private fun applyStyleToSong(data: Intent) {
		// Enum valueOf requires a LoopSet name that matches exactly.
		loopSet = LoopSet.valueOf(data.getStringExtra("loopSet"))

		category = data.getStringExtra("category")
		style = data.getStringExtra("style")
		val remodifyLoop = data.getBooleanExtra("changeLoop", false)
		findViewById<Button>(R.id.styleBtn).text = style
		songInfor.category = category
		songInfor.style = style

		// When the style screen asks for it, every existing section is applied again, so its loops
		// are looked up in the newly chosen style.
		if (remodifyLoop) {
			for ((bar, section) in sectionList)
				applySection(bar, section)
			rebuildTable()
		}

	}

	private fun applySectionToSong(data: Intent) {
		val section = data.getStringExtra("section")
		val remodifyLoop = data.getBooleanExtra("changeLoop", false)

		val bar = songTable.focusedChaser.bar

		// A section always goes on beat 1, tick 0 of the focused bar, wherever the focus is inside
		// that bar.
		val sectionChaser = BarChaser(bar, 1, 0)
		if (remodifyLoop) {
			// Choosing loops needs a style, so without one nothing is changed and only a warning
			// is shown.
			if (style.isEmpty())
				rhinoToast(this, WARNING,"Select style first.")
			else{
				applySection(sectionChaser, section)
				makePlayingList()
				rebuildTable()
			}
		} else {
			// Without a loop change the section is only labelled, and loopList stays as it is.
			sectionList[sectionChaser] = section
			songTable.getSectionSlot(songTable.getChordSlot(sectionChaser)).text = section
		}
	}

	private fun applySection(sectionChaser: BarChaser, section: String){
		sectionList[sectionChaser] = section
		songTable.getSectionSlot(songTable.getChordSlot(sectionChaser)).text = section
		val jstr = findLoopJStrBySection(section)
		// If no loop is found, any loop already at this bar stays.
		if (!jstr.isNullOrEmpty())
			loopList[sectionChaser] = jstr

		// The section runs until the next section bar, or through tableBar when there is none.
		val nextChaser = sectionList.higherKey(sectionChaser)
		val endBar = if (nextChaser != null){
			nextChaser.bar
		} else {
			tableBar + 1
		}

		// Only bars in that range that already have a loop get a new one. Each lookup can pick a
		// different random loop.
		for (changeBar in (sectionChaser.bar  + 1) until endBar){
			val barChaser = BarChaser(changeBar, 1, 0)
			if (loopList[barChaser] != null) {
				val jstr = findLoopJStrBySection(section)
				if (!jstr.isNullOrEmpty())
					loopList[barChaser] = jstr
			}
		}
	}

	private fun applyLoopToSong(data: Intent) {
		data.getStringExtra("loop")?.also {
			val bar = songTable.focusedChaser.bar
			val barChaser = BarChaser(bar, 1, 0)
			// The loop is placed at the start of the focused bar and replaces any loop already
			// there.
			loopList[barChaser] = it
			rebuildTable()
		}
	}

	private fun findLoopJStrBySection(section: String): String? {
		// Searches with the exact section first, then its alternative sections, then the common
		// order.
		return findLoopCore(section)
			?: takeSecondFunction(section)
	}


	private fun takeSecondFunction(section: String): String? {

		sectionHandler.getAltSectionList(section)?.forEach {
			val jstr = findLoopCore(it)
			if (jstr != null) return jstr
		}

		for (sect in commonOrder) {
			val jstr = findLoopCore(sect)
			if (jstr != null) return jstr
		}
		return null
	}

	/**
	 * Returns a loop JSON string from fullDbLoopList that matches the current loopSet, category,
	 * style and section, or null when there is none.
	 */
	private fun findLoopCore(section: String): String? {
		val matchingLoops = arrayListOf<HashMap<String, String>>()

		for (map in fullDbLoopList) {
			if (map["loopSet"] == loopSet.name
				&& map["category"] == category
				&& map["style"] == style
				&& map["section"] == section) {
				matchingLoops.add(map)
			}
		}

		matchingLoops.sortBy { it["loopName"] }

		// With several matches one is chosen at random, so the same section can get different
		// loops on different calls.
		return if (matchingLoops.size > 1) {
			matchingLoops[Random.nextInt(matchingLoops.size)]["loop"]
		} else if (matchingLoops.size == 1) {
			matchingLoops[0]["loop"]
		} else {
			null
		}
	}

	private fun modifyLoop(data: Intent) {
		// Replaces the loop at songTable.modiChaser, which is the position chosen for editing and
		// not necessarily the focused slot.
		loopList[songTable.modiChaser] = data.getStringExtra("loop")
		rebuildTable()
	}

	private fun songMapToJson(): String {
		// The file has four top-level keys: songInfors, sectionList, chordList and loopList.
		// Positions are written as BarChaser.toString() and chords as ChordInfor.toString().
		val songInforsJson = dataHandler.putSonginforToJson(songInfor)

		val sectionListJson = JSONObject()
		for ((bar, section) in sectionList) {
			try {
				sectionListJson.put(bar.toString(), section)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}

		val chordListJson = JSONObject()
		for ((bar, chordInfor) in chordList)
			try {
				chordListJson.put(bar.toString(), chordInfor.toString())
			} catch (e: JSONException) {
				e.printStackTrace()
			}

		val loopListJson = JSONObject()
		for ((bar, loop) in loopList) {
			try {
				loopListJson.put(bar.toString(), loop)
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}

		val songMap = JSONObject()
		try {
			songMap.put("songInfors", songInforsJson)
			songMap.put("sectionList", sectionListJson)
			songMap.put("chordList", chordListJson)
			songMap.put("loopList", loopListJson)
		} catch (e: JSONException) {
			e.printStackTrace()
		}


		return  songMap.toString()
	}




	private fun exportToMid(data: Intent) {
		midFileName = data.getStringExtra("name")
		// Export needs at least one chord or one loop.
		if (chordList.isEmpty() && loopList.isEmpty()) {
			rhinoToast(this, WARNING, "No date to export.")
			return
		}
		// Sets the sequencer to export mode on fresh tracks. The MIDI file itself is written later
		// by makeMidiFile, which reads these same Sequencer.EVENT tracks.
		Sequencer.EVENT.EXPORT = true
		Sequencer.EVENT.makeNewTracks()
		val bassTrack = Sequencer.EVENT.bassTrack
		val keyTrack = Sequencer.EVENT.keyTrack
		val guitarTrack = Sequencer.EVENT.guitarTrack
		val drumTrack = Sequencer.EVENT.drumTrack
		var guitarProg = 24
		// The track on Config.MAIN_CHAN takes its program from the instrument and sound font, with
		// element 1 as the program number. The other tracks keep their fixed programs.
		if (Config.MAIN_CHAN == Channel.guitar) {
			val bankProgram = BankProgram(instrument).getBankProg(soundFont) ?: intArrayOf(0, 24)
			guitarProg = bankProgram[1]
		}
		// The channels used are bass 0, keyboard 1, guitar 2 and drums 9.
		guitarTrack.insertEvent(ProgramChange(0, Channel.guitar, guitarProg))
		setupPitchRangeForExport(guitarTrack, Channel.guitar)
		var bassProg = 33
		if (Config.MAIN_CHAN == Channel.bass) {
			val bankProgram = BankProgram(instrument).getBankProg(soundFont) ?: intArrayOf(0, 24)
			bassProg = bankProgram[1]
		}
		bassTrack.insertEvent(ProgramChange(0, Channel.bass, bassProg))
		setupPitchRangeForExport(bassTrack, Channel.bass)
		var keyProg = 4
		if (Config.MAIN_CHAN == Channel.key) {
			val bankProgram = BankProgram(instrument).getBankProg(soundFont) ?: intArrayOf(0, 24)
			keyProg = bankProgram[1]
		}
		keyTrack.insertEvent(ProgramChange(0, Channel.key, keyProg))
		setupPitchRangeForExport(keyTrack, Channel.key)
		var drumProg = 0
		if (Config.MAIN_CHAN == Channel.drum) {
			val bankProgram = BankProgram(instrument).getBankProg(soundFont) ?: intArrayOf(0, 24)
			drumProg = bankProgram[1]
		}
		drumTrack.insertEvent(ProgramChange(0, Channel.drum, drumProg))
		playTable()
	}

	private fun setupPitchRangeForExport(midiTrack: MidiTrack, chan: Int) {
		// In MIDI terms this selects RPN 0 (CC 101 and CC 100 set to 0), sets the pitch-bend range
		// to 12 semitones with data entry CC 6, and then sets CC 100 to 127. The ticks 10–40 keep
		// these four events in order.
		midiTrack.insertEvent(Controller(10, chan, 100, 0))
		midiTrack.insertEvent(Controller(20, chan, 101, 0))
		midiTrack.insertEvent(Controller(30, chan, 6, 12))
		midiTrack.insertEvent(Controller(40, chan, 100, 127))
	}

	fun makeMidiFile(lastTick: Long) {
		val miditempo = Tempo()
		miditempo.bpm = bpm.toFloat()
		Sequencer.EVENT.tempoTrack.insertEvent(miditempo)

		// The tempo track's end marker sets where the file ends. If inserting it at lastTick
		// throws, the marker is placed one bar later (beatNum × 480 ticks).
		val endOfTrack = EndOfTrack(lastTick, 0)
		try {
			Sequencer.EVENT.tempoTrack.insertEvent(endOfTrack)
		} catch (e: Exception) {
			Sequencer.EVENT.tempoTrack.insertEvent(EndOfTrack(lastTick + beatNum * Timing.RESOLUTION, 0))
		}


		val tracks = ArrayList<MidiTrack>()
		tracks.add(Sequencer.EVENT.tempoTrack)
		// When Config.MAIN_CHAN is 9 the file holds only the tempo and drum tracks.
		if (Config.MAIN_CHAN != Channel.drum) {
			tracks.add(Sequencer.EVENT.bassTrack)
			tracks.add(Sequencer.EVENT.keyTrack)
			tracks.add(Sequencer.EVENT.guitarTrack)
		}
		tracks.add(Sequencer.EVENT.drumTrack)
		downloadMidi(tracks)
	}

	private fun downloadMidi(tracks: ArrayList<MidiTrack>) {
		// The file uses 480 ticks per beat, the same grid as the playing lists.
		val midFile = MidiFile(Timing.RESOLUTION, tracks)
		val fileName = RhinoUtil.checkSpecialChar(midFileName) + ".mid"
		val dest = File(Gateway.STORAGE_DIR, fileName)
		try {
			midFile.writeToFile(dest)
			if (adHelper.adSongInter.isLoaded)
				adHelper.adSongInter.show()
			rhinoToast(this, NORMAL, fileName + " Exported")
		} catch (e: IOException) {
			e.printStackTrace()
			rhinoToast(this, ERROR, "!Export Error")
		}
	}

	override fun onResume() {
		super.onResume()
		// Runs on every resume, including a return from a child screen.
		songControl.soundFont()
	}

	/**
	 * Click back button called.
	 */
	override fun onBackPressed() {
		var allInvisible = true
		val parent = findViewById<LinearLayout>(R.id.popupMain)
		// Every child of popupMain is cast to LinearLayout. A back press first closes any open
		// popup and goes no further.
		for (i in 0 until parent.childCount) {
			val popMenu = parent.getChildAt(i) as LinearLayout
			if(popMenu.visibility == View.VISIBLE) {
				popMenu.visibility = View.GONE
				allInvisible = false
			}
		}
		if (allInvisible) {
			// The screen opened depends on the app build, and REORDER_TO_FRONT brings back an
			// existing instance rather than starting a new one.
			val intent = when (Config.APP_NAME){
				"drumloopmaker" -> Intent(this, DrumSequence::class.java)
				"chord" -> Intent(this, Progression::class.java)
				else -> Intent(this, PlayerSequence::class.java)
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
			startActivity(intent)
			// Playback is stopped after leaving the song screen.
			stopTable()
		}
	}
}
