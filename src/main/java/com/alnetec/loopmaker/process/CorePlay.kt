/*
 * Turns per-bar note patterns into timed note events for the bass, keyboard, guitar and drum
 * channels. The constructor picks a FactoryLine from Config.APP_NAME and the activity's type. That
 * choice fixes where applyCorePlay finds each bar's chord and pattern: the full chord track list,
 * the per-instrument sample patterns, the playing list or the shared sample pattern.
 * applyJamTrackPlay and applyTrackPlay pick each instrument's loop settings and call
 * applyCorePlay. applyCorePlay shifts every note by swing and humanization, trims and pads its
 * length, and passes it to the instrument player.
 */
package com.alnetec.loopmaker.process

import android.content.Context
import android.util.SparseArray
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.activity.song.SongActivity
import com.alnetec.loopmaker.activity.song.drum.DrumSong
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.rhino.Channel
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.midi.instrument.BassPlay
import com.alnetec.sequencer.midi.instrument.DrumPlay
import com.alnetec.sequencer.midi.instrument.FactoryLine
import com.alnetec.sequencer.midi.instrument.GuitarPlay
import com.alnetec.sequencer.midi.instrument.KeyboardPlay
import com.alnetec.sequencer.midi.secondary.Variation
import java.util.TreeMap

class CorePlay {

	/**
	 * The context cast to Rhino; every pattern map, loop setting and track setting used during
	 * playback is read from it.
	 */
	internal var activity: Rhino
	private val variation = Variation()
	/**
	 * Overwritten in the constructor; it selects the branch in applyCorePlay and is passed to the
	 * lazily built players.
	 */
	var factoryLine = FactoryLine.PLAY_SAMPLE
	/**
	 * Built on first access, so it receives the factoryLine the constructor chose rather than this
	 * default.
	 */
	private val bassPlay by lazy { BassPlay(factoryLine, activity.samplePattern,
		activity.playingList) }
	private val keyboardPlay by lazy { KeyboardPlay(factoryLine, activity.samplePattern,
		activity.playingList) }
	private val guitarPlay by lazy { GuitarPlay(factoryLine, activity.samplePattern,
		activity.playingList) }
	private val drumPlay = DrumPlay()

	constructor(context: Context) {

		// The cast throws ClassCastException when the context is not a Rhino.
		this.activity = context as Rhino
		// With "chordplayer", a PlayerSong gets JAM_TRACK_SONG and any other activity
		// JAM_TRACK_SAMPLE. Otherwise PlayerSong maps to PLAY_SONG, DrumSong to DRUM_SONG, and
		// everything else to PLAY_SAMPLE.
		when (Config.APP_NAME) {
			"chordplayer" -> factoryLine = if (activity is PlayerSong) {
				FactoryLine.JAM_TRACK_SONG
			} else {
				FactoryLine.JAM_TRACK_SAMPLE
			}
			else -> factoryLine = when (activity) {
				is PlayerSong -> FactoryLine.PLAY_SONG
				is DrumSong -> FactoryLine.DRUM_SONG
				else -> FactoryLine.PLAY_SAMPLE
			}
		}
	}

	/**
	 * Tries every instrument in instList for the bar, whether or not the bar holds a pattern for
	 * it; applyCorePlay returns early when nothing matches.
	 */
	fun applyJamTrackPlay(
		barChaser: BarChaser, fullTick: Long, seqTime: Long
	) {

		for (inst in activity.instList) {

			// Instruments other than the four names fall back to the general loopInfor, and the !!
			// below throws if the chosen one is null.
			var trackLoopInfor = activity.loopInfor
			when (inst) {
				"guitar" -> trackLoopInfor = activity.guitarLoopInfor
				"bass" -> trackLoopInfor = activity.bassLoopInfor
				"drum" -> trackLoopInfor = activity.drumLoopInfor
				"keyboard" -> trackLoopInfor = activity.keyLoopInfor
			}
			val swing = activity.trackInfor.swing
			val human = activity.trackInfor.human
			val sampleChord = activity.trackInfor.sampleChord
			val action = ""
			val channel = Channel.getChannelByInst(inst)
			val subdivision = trackLoopInfor!!.subdivision
			applyCorePlay(channel, barChaser, subdivision, swing, human, sampleChord, action,
				trackLoopInfor.voicing, trackLoopInfor.topNote, fullTick, seqTime)
		}
	}

	fun applyTrackPlay(
		barChaser: BarChaser, fullTick: Long, seqTime: Long
	) {

		// Returns when the bar has no entry, and uses only the first chord key's instrument map.
		val playingList =
			(activity.fullChordTrackList[barChaser] ?: return) as
					HashMap<ChordInfor, HashMap<String, SparseArray<PlayInfor>>>
		val barPattern = playingList[playingList.keys.iterator().next()] ?: return

		// Instruments come from that bar's own map, so only instruments with a pattern in this bar
		// are played.
		for ((inst, _) in barPattern) {

			var trackLoopInfor = activity.loopInfor
			when (inst) {
				"guitar" -> trackLoopInfor = activity.guitarLoopInfor
				"bass" -> trackLoopInfor = activity.bassLoopInfor
				"drum" -> trackLoopInfor = activity.drumLoopInfor
				"keyboard" -> trackLoopInfor = activity.keyLoopInfor
			}
			val swing = activity.trackInfor.swing
			val human = activity.trackInfor.human
			val sampleChord = activity.trackInfor.sampleChord
			val action = ""
			val channel = Channel.getChannelByInst(inst)
			val subdivision = trackLoopInfor!!.subdivision
			applyCorePlay(channel, barChaser, subdivision, swing, human, sampleChord, action,
				trackLoopInfor.voicing, trackLoopInfor.topNote, fullTick, seqTime)
		}
	}

	fun applyCorePlay(
		channel: Int, barChaser: BarChaser, subdivision: Int, swing: Int, human: Int,
		sampleChord: String, action: String, voicing: Int, topNote: Int, fullTick: Long, seqTime: Long
	) {

		val currentBar = barChaser.bar
		var currentTick = barChaser.tick
		// Bars count from 1, so bar 0 or a negative bar plays nothing.
		if (currentBar < 1) return

		var chordInfor: ChordInfor? = null
		val patternSet: SparseArray<PlayInfor>?

		// checking technique for guitar
		var allowThirdString = true
		if (channel == Channel.guitar) {
			// Computed once per bar call and handed to every guitar note below as
			// allowThirdString.
			allowThirdString = guitarPlay.checkStroke(subdivision, currentTick)
		}

		when (factoryLine) {
			FactoryLine.JAM_TRACK_SONG
			-> {
				if (activity.fullChordTrackList.containsKey(barChaser)) {
					val playingList =
						(activity.fullChordTrackList[barChaser]) as
								HashMap<ChordInfor, HashMap<String, SparseArray<PlayInfor>>>?
					chordInfor = playingList?.keys?.iterator()?.next()
					val barPattern = playingList?.values?.iterator()?.next()
					when (channel) {
						Channel.bass -> patternSet = barPattern!!["bass"]
						Channel.key -> patternSet = barPattern!!["keyboard"]
						Channel.guitar -> patternSet = barPattern!!["guitar"]
						Channel.drum -> patternSet = barPattern!!["drum"]
						else -> return
					}
				} else {
					return
				}
			}
			FactoryLine.JAM_TRACK_SAMPLE
			-> {
				var barPattern: TreeMap<BarChaser, SparseArray<PlayInfor>>
				when (channel) {
					Channel.bass -> barPattern = activity.bassSamplePattern
					Channel.key -> barPattern = activity.keySamplePattern
					Channel.guitar -> barPattern = activity.guitarSamplePattern
					Channel.drum -> barPattern = activity.drumSamplePattern
					else -> return
				}
				if (barPattern.containsKey(barChaser)) {
					// sampleChord is split as root:bass:quality; for example "A:E:m7" gives root
					// A, bass E and quality m7, with empty strings for the last two ChordInfor
					// fields.
					val chordSet = sampleChord.split(":")
					val root = chordSet[0]
					val bass = chordSet[1]
					val quality = chordSet[2]
					chordInfor = ChordInfor(root, bass, quality, "", "")
					patternSet = barPattern[barChaser]
				} else {
					return
				}
			}
			// PLAY_SONG and DRUM_SONG both read the same (chord, pattern) pair from playingList.
			FactoryLine.PLAY_SONG
			-> {
				if (activity.playingList.containsKey(barChaser)) {
					val playingList = activity.playingList[barChaser]
					chordInfor = playingList?.first
					patternSet = playingList?.second
				} else {
					return
				}
			}
			FactoryLine.DRUM_SONG
			-> {
				if (activity.playingList.containsKey(barChaser)) {
					val playingList = activity.playingList[barChaser]
					chordInfor = playingList?.first
					patternSet = playingList?.second
				} else {
					return
				}
			}
			FactoryLine.PLAY_SAMPLE
			-> {
				if (activity.samplePattern.containsKey(barChaser)) {
					val chordSet = sampleChord.split(":")
					val root = chordSet[0]
					val bass = chordSet[1]
					val quality = chordSet[2]
					chordInfor = ChordInfor(root, bass, quality, "", "")
					patternSet = activity.samplePattern[barChaser]
				} else {
					return
				}
			}
		}

		// Only non-drum channels need a chord here; an empty one ends the call before any note is
		// sent.
		if (channel == Channel.drum) {
		} else if (chordInfor!!.isEmpty()) {
			return
		}
		if (patternSet == null) return
		// Kept so a syncopation override applies to one note and is reset at the start of the next
		// loop pass.
		val barChordInfor = chordInfor
		val size = patternSet.size()
		for (i in 0 until size) {
			// Each note starts from the bar's chord; a tech 1000 note changes it for itself only.
			chordInfor = barChordInfor

			val noteIndex = patternSet.keyAt(i)
			val patternInfor = patternSet.valueAt(i)
			val velocity = patternInfor.velocity
			val duration = patternInfor.duration
			val start = patternInfor.start
			val end = patternInfor.end
			val tech = patternInfor.tech
			val octave = patternInfor.octave

			// duration and tick by action
			val tieTickTime = variation
				.findDurationTickByAction(action, subdivision, duration, currentTick)
			val durationTick = tieTickTime.first
			currentTick = tieTickTime.second

			// swing + human
			val gapVelo = variation.findFrontRearGapVeloBySwingHuman(
				subdivision, swing, human, durationTick, currentTick, velocity, start, end)
			val frontTick = gapVelo.first
			val rearTick = gapVelo.second
			val modifiedVelo = gapVelo.third

			var modStartTime: Long
			var modStartTick: Long
			var modEndTick: Long
			var modEndTime: Long

			// With fullTick 960, frontTick 10, durationTick 240 and rearTick -5, the start is 970
			// and the end is 1195; times scale the same offsets by TIME_PER_TICK.
			modStartTick = fullTick + frontTick
			modStartTime = seqTime + frontTick * Timing.TIME_PER_TICK
			val modDuration = durationTick + rearTick
			val modDurationTime = modDuration * Timing.TIME_PER_TICK
			modEndTick = fullTick + modDuration
			modEndTime = seqTime + modDurationTime

			// A note that starts at or before nextSyncoTick and runs past it is cut. With fullTick
			// 960, start 970, nextSyncoTick 1100 and rearTick 0, subModDuration is 125 and the end
			// becomes 1085.
			if (activity is SongActivity) {
				val nextSyncoTick = (activity as SongActivity).processLoop.nextSyncoTick
				if (modStartTick <= nextSyncoTick && modEndTick > nextSyncoTick) {
					val subModDuration =
						(nextSyncoTick - modStartTick).toInt() + rearTick - 5
					val subModDurationTime = subModDuration * Timing.TIME_PER_TICK
					modEndTick = fullTick + subModDuration
					modEndTime = seqTime + subModDurationTime
				}
			}

			// keep a minimum length between start and end
			val minDurationTick = Timing.minDurationTick.toLong()
			// Ticks and times are padded separately, so a note shortened by the syncopation cut
			// still lasts at least minDurationTick.
			if (modStartTick > (modEndTick - minDurationTick)) {
				modEndTick = modStartTick + minDurationTick
			}
			if (modStartTime > modEndTime - minDurationTick * Timing.TIME_PER_TICK) {
				modEndTime = modStartTime + minDurationTick * Timing.TIME_PER_TICK
			}

			// Syncopated notes sound with the next bar's chord, except in PLAY_SAMPLE.
			if (tech == Tech.SYNCOPATION && factoryLine != FactoryLine.PLAY_SAMPLE) {
				val nextChordInfor = getNextChordInfor(barChaser)
				if (nextChordInfor != null) {
					chordInfor = nextChordInfor
				}
			}

			// A null chord is accepted only for drums in a DrumSong, which uses dummyChordInfor.
			// In every other case, return drops the rest of the bar, not just this note.
			if (chordInfor == null) {
				if (channel == Channel.drum) {
					if (activity is DrumSong) {
						chordInfor = (activity as DrumSong).dummyChordInfor
					} else {
						return
					}
				} else {
					return
				}
			} else if (chordInfor.quality.contains("rest")) {
				return
			}

			when (channel) {
				Channel.bass -> bassPlay.bassCorePlay(
					channel, noteIndex, chordInfor, modifiedVelo, tech, modStartTick, modStartTime,
					modEndTick, modEndTime, barChaser, octave)
				Channel.key -> keyboardPlay.keyboardCorePlay(
					channel, noteIndex, chordInfor, voicing, topNote, modifiedVelo, tech, modStartTick,
					modStartTime, modEndTick, modEndTime, barChaser, octave
				)
				Channel.guitar -> guitarPlay.guitarCorePlay(
					channel, noteIndex, chordInfor, voicing, modifiedVelo, durationTick, tech,
					modStartTick, modStartTime,
					modEndTick, modEndTime, barChaser, octave, allowThirdString
				)
				Channel.drum -> {
					drumPlay.drumCorePlay(channel, noteIndex, chordInfor,
						modifiedVelo, tech, end, modStartTick, modStartTime, modEndTick,
						modEndTime)
					// After a drum note whose chord dynamic is "accent", return ends the loop, so
					// later drum notes in the bar are not sent.
					if (chordInfor.dynamic == "accent") return
				}
			}
		}
	}

	// chord of the following bar, wrapping around to the first one
	private fun getNextChordInfor(barChaser: BarChaser): ChordInfor? {
		// higherKey gives the next bar in key order; the last bar wraps to firstKey, so a song's
		// final bar takes the first bar's chord.
		var nextBarChaser = activity.playingList.higherKey(barChaser)
		if (nextBarChaser == null) {
			nextBarChaser = activity.playingList.firstKey()
		}
		val nextChord = activity.playingList[nextBarChaser]
		return nextChord?.first
	}
}
