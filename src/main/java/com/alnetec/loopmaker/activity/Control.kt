/*
 * Connects the shared top-bar controls of a screen to its host activity, which must be a Rhino, as
 * soon as the object is built. The constructor runs one setup method per control. Each setup looks
 * up its own views and returns early when the layout lacks them, so one class serves the sequence,
 * song and loop screens. Edits to tempo, swing, human feel, time signature and sound font are
 * written to the activity's fields and copied into both loopInfor and songInfor. Button taps are
 * passed on to activity methods such as playTable, startOpen and rebuildTable, or start other
 * activities, using IntentCode ordinals as request codes.
 */
package com.alnetec.loopmaker.activity

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.loop.CategoryHandler
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.activity.sequence.SeqActivity
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.song.SongActivity
import com.alnetec.loopmaker.support.setting.OptionActivity
import com.alnetec.loopmaker.support.setting.PaletteChord
import com.alnetec.loopmaker.support.setting.PaletteDegree
import com.alnetec.loopmaker.support.setting.PaletteDrum
import com.alnetec.loopmaker.support.util.DescActivity
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoDialog
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.loopmaker.support.util.ViewUtil
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.BankProgram
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.rhythm.Subdivision

open class Control(context: Context) {
  /**
   * The cast throws ClassCastException when the context is not a Rhino, so this class can only be
   * built from a Rhino activity.
   */
  private val activity: Rhino = context as Rhino
  /**
   * These four views are public and stay null when the layout lacks them, because their setup
   * methods return before assigning.
   */
  var titleTv: TextView? = null
  var seqPlay: ImageButton? = null
  var seqStop: ImageButton? = null
  var swingView: TextView? = null

  /**
   * The calls do not depend on each other. A view missing from one screen's layout only skips that
   * control and leaves the rest wired.
   */
  init {
    title()
    soundFont()
    timeSignature()
    bpm()
    swing()
    human()
    playStop()
    option()
    palette()
    reset()
    openSave()
    deleteItems()
    howto()
  }

  private fun title() {
    titleTv = activity.findViewById(R.id.titleTv) ?: return
    // The `when` takes the first branch whose type matches. A class matching more than one type
    // therefore gets the earlier branch, and any other Rhino gets no title click handling.
    when (activity) {
      is SeqActivity -> {
        if (activity.loopName.isNotEmpty()) titleTv?.text = activity.loopName
        titleTv?.setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View) {
            val loopCateView: LinearLayout = activity.findViewById(R.id.loopCateView)
            // The tap toggles the category panel. When the panel is hidden, a CategoryHandler is
            // built with CHANGE_TITLE; when it is shown, the panel is hidden and the soft keyboard
            // is closed.
            if (loopCateView.visibility == View.GONE) {
              CategoryHandler(activity, IntentCode.CHANGE_TITLE)
            } else {
              loopCateView.visibility = View.GONE
              ViewUtil.hideKeyboard(activity)
            }
          }
        })
      }
      is SongActivity -> {
        if (activity.title.isNotEmpty()) titleTv?.text = activity.title
        titleTv?.setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View) {
            val action = IntentCode.CHANGE_TITLE
            // Unlike the loop branch below, this replaces the activity's own intent with the
            // rename request.
            activity.intent = Intent(activity, NameActivity::class.java)
            activity.intent.putExtra("name", activity.title)
            activity.intent.action = action.name
            activity.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The request code is the enum ordinal, so the result handler must match
            // CHANGE_TITLE.ordinal for the new title to come back.
            activity.startActivityForResult(activity.intent, action.ordinal)
          }
        })
      }
      is LoopActivity -> {
        if (activity.groupName.isNotEmpty()) titleTv?.text = activity.groupName
        titleTv?.setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View) {
            val action = IntentCode.CHANGE_GROUP_NAME
            // A local intent: the browser's own request ("instrument", "position") stays its intent.
            val intent = Intent(activity, NameActivity::class.java)
            intent.putExtra("name", activity.groupName)
            intent.action = action.name
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivityForResult(intent, action.ordinal)
          }
        })
      }
    }
  }

  fun soundFont() {
    // All three views must exist; if any is missing, neither the font label nor the spinner is set
    // up.
    val instView = activity.findViewById<TextView>(R.id.instView) ?: return
    val instPop = activity.findViewById<LinearLayout>(R.id.instPop) ?: return
    val fontSpinner: Spinner = activity.findViewById(R.id.fontSpinner) ?: return
    instPop.visibility = View.GONE
    instView.text = activity.soundFont
    instView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        if (instPop.visibility == View.GONE) {
          instPop.visibility = View.VISIBLE
        } else {
          instPop.visibility = View.GONE
        }
      }
    })
    // The spinner lists whatever BankProgram gives for the activity's current instrument.
    val instrumentList = BankProgram(activity.instrument).instrumentList
    fontSpinner.adapter = ArrayAdapter(activity, R.layout.list_inst, instrumentList)
    // The listener is removed before the initial selection below, so matching the current font
    // does not go through the change path while the list is being set up.
    fontSpinner.onItemSelectedListener = null
    // This is a linear search for the current font name. If the name is not in the list, no
    // selection is set here.
    for (i in 0 until instrumentList.size) {
      if (instrumentList[i] == activity.soundFont) {
        fontSpinner.setSelection(i)
        break
      }
    }
    fontSpinner.onItemSelectedListener =
      object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>) {}
        override fun onItemSelected(
          parent: AdapterView<*>,
          view: View,
          position: Int,
          id: Long
        ) {
          val selectedFont = instrumentList[position]
          // This guard makes a selection callback for the font already in use, such as one fired
          // after the listener is installed, do nothing.
          if (selectedFont != activity.soundFont) {
            activity.soundFont = selectedFont
            instView.text = activity.soundFont
            // The synth is switched first, and then the choice is copied to both info objects and
            // stored under the "soundFont" preference.
            Sequencer.FLUID_SYNTH.changeFont(activity.instrument, activity.instChannel, activity.soundFont)
            activity.loopInfor.soundFont = activity.soundFont
            activity.songInfor.soundFont = activity.loopInfor.soundFont
            activity.prefsHandler.optionEditor.putString("soundFont", activity.soundFont)
            activity.prefsHandler.optionEditor.apply()
          }
        }
      }
  }

  fun bpm() {
    val bpmView = activity.findViewById<TextView>(R.id.bpmView) ?: return
    // Unlike bpmView, these two lookups have no null fallback, so a layout with bpmView must also
    // contain the popup and the slider.
    val bpmPop: LinearLayout = activity.findViewById(R.id.bpmPop)
    val bpmSeekBar: SeekBar = activity.findViewById(R.id.bpmSeekBar)
    // The slider is offset by 40 BPM: slider progress 0 means 40 BPM. For example, a tempo of 120
    // gives progress 80.
    val progress: Int = activity.bpm - 40
    bpmPop.visibility = View.GONE
    bpmView.text = activity.bpm.toString()
    bpmView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        if (bpmPop.visibility == View.GONE) {
          bpmPop.visibility = View.VISIBLE
          // The slider is set again from the current tempo each time the popup opens, so it
          // matches the value after any other change.
          bpmSeekBar.progress = activity.bpm - 40
        } else bpmPop.visibility = View.GONE
      }
    })
    bpmSeekBar.progress = progress
    // A max of 180 with the 40 offset gives a range of 40 to 220 BPM, which matches the clamp
    // below.
    bpmSeekBar.max = 180
    bpmSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
          // For example, dragging to progress 95 sets 135 BPM. The label and both info objects
          // follow on every tick while the finger moves.
          activity.bpm = progress + 40
          if (activity.bpm < 40) activity.bpm = 40 else if (activity.bpm > 220) activity.bpm = 220
          bpmView.text = activity.bpm.toString()
          activity.loopInfor.bpm = activity.bpm
          activity.songInfor.bpm = activity.loopInfor.bpm
        }
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) {}
      // The preference is written only when the finger lifts, not on every tick of the drag.
      override fun onStopTrackingTouch(seekBar: SeekBar) {
        activity.prefsHandler.optionEditor.putInt("bpm", activity.bpm)
        activity.prefsHandler.optionEditor.apply()
      }
    })
  }

  // swing in percent; triplet subdivisions allow no swing
  fun swing() {
    swingView = activity.findViewById(R.id.swingView) ?: return
    // When APP_NAME is "chord", the swing label is hidden and no popup or slider is wired.
    if (Config.APP_NAME == "chord") {
      if (swingView != null) swingView?.visibility = View.GONE
    } else {
      val swingPop: LinearLayout = activity.findViewById(R.id.swingPop)
      val swingSeekBar: SeekBar = activity.findViewById(R.id.swingSeekBar)
      // A triplet subdivision forces swing back to 0 when the screen is set up.
      if (activity.subdivision == Subdivision.eight_tri || activity.subdivision == Subdivision.sixteen_tri) activity.swing = 0
      swingPop.visibility = View.GONE
      val swingTitle: String = activity.swing.toString() + "%"
      if (swingView != null) swingView?.text = swingTitle
      if (swingView != null) {
        swingView?.setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View) {
            if (swingPop.visibility == View.GONE) {
              swingPop.visibility = View.VISIBLE
              swingSeekBar.progress = activity.swing
            } else swingPop.visibility = View.GONE
          }
        })
      }
      // The slider's max is not set here, so it keeps the SeekBar default of 100; swing therefore
      // runs from 0 to 100 percent.
      swingSeekBar.incrementProgressBy(10)
      swingSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
          if (fromUser) {
            // Integer division drops the remainder. For example, progress 37 gives swing 30 and
            // the label "30%".
            activity.swing = progress / 10 * 10  // snap to steps of 10
            val swingTitle: String = activity.swing.toString() + "%"
            if (swingView != null) swingView?.text = swingTitle
            activity.loopInfor.swing = activity.swing
            activity.songInfor.swing = activity.loopInfor.swing
          }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {
          // While dragging on a triplet subdivision, the label can show a nonzero swing for a
          // moment. On release the value is set back to 0, a warning toast is shown, and the label
          // and both info objects are rewritten.
          if ((activity.subdivision == Subdivision.eight_tri || activity.subdivision == Subdivision.sixteen_tri) && activity.swing != 0) {
            activity.swing = 0
            RhinoToast.rhinoToast(activity, RToast.WARNING, "Available only on straight beats")
          }
          val swingTitle: String = activity.swing.toString() + "%"
          if (swingView != null) swingView?.text = swingTitle
          activity.loopInfor.swing = activity.swing
          activity.songInfor.swing = activity.loopInfor.swing
        }
      })
    }
  }

  private fun human() {  // human feel, 0~10
    val humanView = activity.findViewById<TextView>(R.id.humanView) ?: return
    // The "chord" app hides this control, as it does swing.
    if (Config.APP_NAME == "chord") {
      if (humanView != null) {
        humanView.visibility = View.GONE
      }
    } else {
      val humanPop: LinearLayout = activity.findViewById(R.id.humanPop)
      val humanSeekBar: SeekBar = activity.findViewById(R.id.humanSeekBar)
      humanPop.visibility = View.GONE
      // The label is "H" followed by the level. For example, human 3 gives "H3".
      var humanTitle = "H" + activity.human.toString()
      if (humanView != null) humanView.text = humanTitle
      if (humanView != null) {
        humanView.setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View) {
            if (humanPop.visibility == View.GONE) {
              humanPop.visibility = View.VISIBLE
              humanSeekBar.progress = activity.human
            } else {
              humanPop.visibility = View.GONE
            }
          }
        })
      }
      // The slider's progress is used directly as the human level, so the level runs from 0 to 10.
      humanSeekBar.max = 10
      humanSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
          seekBar: SeekBar, progress: Int, fromUser: Boolean
        ) {
          if (fromUser) {
            // The value goes only to the activity and the two info objects; this method writes no
            // preference.
            activity.human = progress
            humanTitle = "H" + activity.human.toString()
            if (humanView != null) humanView.text = humanTitle
            activity.loopInfor.human = activity.human
            activity.songInfor.human = activity.loopInfor.human
          }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
      })
    }
  }

  private fun timeSignature() {
    val beatToggle = activity.findViewById<Button>(R.id.beatToggle) ?: return
    val timeSigPop = activity.findViewById<LinearLayout>(R.id.timeSigPop) ?: return
    // The button shows the signature as number over value. For example, beatNum 7 and beatVal 8
    // give "7/8".
    beatToggle.text = "${activity.beatNum}/${activity.beatVal}"
    beatToggle.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        if (timeSigPop.visibility == View.GONE) {
          timeSigPop.visibility = View.VISIBLE
          // Opening the popup rebuilds the radio and text state from the activity's current beat
          // values.
          setTimeSignature()
        } else {
          timeSigPop.visibility = View.GONE
        }
      }
    })
    timeSigPop.visibility = View.GONE
  }

  fun setTimeSignature() {
    val timeSigPop = activity.findViewById<LinearLayout>(R.id.timeSigPop) ?: return
    val beatNumEt = activity.findViewById<EditText>(R.id.beatNumEt) ?: return
    val beatNumGroup = activity.findViewById<RadioGroup>(R.id.beatNumGroup) ?: return
    val beatValGroup = activity.findViewById<RadioGroup>(R.id.beatValGroup) ?: return
    // Listeners are removed first so that the checks made below to show the current state do not
    // fire saveTimeSig.
    beatNumEt.setOnEditorActionListener(null)
    beatNumGroup.setOnCheckedChangeListener(null)
    beatValGroup.setOnCheckedChangeListener(null)

    // init: beatNum
    val numRb = beatNumGroup.findViewWithTag<RadioButton>(activity.beatNum.toString())
    if (numRb != null) {
      numRb.isChecked = true
      beatNumEt.setText("")
    } else {
      beatNumEt.setText(activity.beatNum.toString())
      beatNumGroup.clearCheck()
    }
    // init: beatVal
    val valRb = beatValGroup.findViewWithTag<RadioButton>(activity.beatVal.toString())
    // If no beat-value button has a matching tag, the earlier check in the group is left as it
    // was.
    if (valRb != null) valRb.isChecked = true

    // beat-num radiogroup listener
    beatNumGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
      override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        beatNumEt.setText("")
        val radioButton = group.findViewById<RadioButton>(checkedId)
        // The tag string is parsed back to an Int. Picking a preset also clears the typed beat field and
        // closes the popup.
        activity.beatNum = radioButton.tag.toString().toInt()
        timeSigPop.visibility = View.GONE
        saveTimeSig()
      }
    })

    // beatNum typed in by hand
    beatNumEt.setOnEditorActionListener(object : TextView.OnEditorActionListener {
      override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // This accepts either the keyboard's Done action or an Enter key. The event is null for
        // most IME actions, so it is checked null-safely.
        if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
          run {
            if (beatNumEt.text != null) {
              val numTxt = beatNumEt.text.toString()
              // Text that fails the numeric check is ignored. The signature and the text field
              // stay as they were.
              if (RhinoUtil.isNumeric(numTxt)) {
                activity.beatNum = numTxt.toInt()
                saveTimeSig()
                // The presets are set again from the typed value, so a preset left checked can be
                // tapped again.
                setTimeSignature()
              }
            }
          }
        }
        // Returning false leaves the event unconsumed, so the editor still performs its default
        // action.
        return false
      }
    })

    // beat-val radiogroup listener
    beatValGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
      override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // Changing the beat value also clears the typed beat count. Unlike a beat-count preset, it
        // leaves the popup open.
        beatNumEt.setText("")
        val radioButton = group.findViewById<RadioButton>(checkedId)
        activity.beatVal = radioButton.tag.toString().toInt()
        saveTimeSig()
      }
    })
  }

  /**
   * All time-signature changes end here. The button label, both info objects, the table rebuild
   * and the stored preferences are updated together.
   */
  private fun saveTimeSig() {
    val beatToggle = activity.findViewById<Button>(R.id.beatToggle) ?: return
    beatToggle.text = "${activity.beatNum}/${activity.beatVal}"
    activity.loopInfor.beatNum = activity.beatNum
    activity.loopInfor.beatVal = activity.beatVal
    activity.songInfor.beatNum = activity.beatNum
    activity.songInfor.beatVal = activity.beatVal
    // The table is rebuilt only after the activity and both info objects hold the new signature.
    activity.rebuildTable()
    // Both values are saved under "beatNum" and "beatVal" and committed with a single apply call.
    activity.prefsHandler.optionEditor.putInt("beatNum", activity.beatNum)
    activity.prefsHandler.optionEditor.putInt("beatVal", activity.beatVal)
    activity.prefsHandler.optionEditor.apply()
  }

  private fun option() {
    val optionBtn = activity.findViewById<ImageButton>(R.id.optionBtn) ?: return
    optionBtn.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        val intent = Intent(activity, OptionActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
      }
    })
  }

  private fun playStop() {
    // Both buttons must exist; if seq_play is missing, seqStop is never looked up.
    seqPlay = activity.findViewById(R.id.seq_play) ?: return
    seqStop = activity.findViewById(R.id.seq_stop) ?: return
    // Only the starting visibility is chosen here, from isRunning. The click handlers just call
    // playTable or stopTable and do not swap the two buttons themselves.
    if (activity.isRunning) {
      seqPlay?.visibility = View.GONE
      seqStop?.visibility = View.VISIBLE
    } else {
      seqPlay?.visibility = View.VISIBLE
      seqStop?.visibility = View.GONE
    }
    seqPlay?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        activity.playTable()
      }
    })
    seqStop?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        activity.stopTable()
      }
    })
  }

  private fun palette() {
    val palette = activity.findViewById<ImageButton>(R.id.palette) ?: return
    palette.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // The drum app and the drum loop screen open the drum palette and pass the current sound
        // font. Other screens choose the degree palette on SeqActivity and the chord palette elsewhere.
        if (Config.APP_NAME == "drumloopmaker" || activity is DrumSequence) {
          activity.intent = Intent(activity, PaletteDrum::class.java)
          activity.intent.putExtra("soundfont", activity.soundFont)
        } else {
          activity.intent = if (activity is SeqActivity) {
            Intent(activity, PaletteDegree::class.java)
          } else {
            Intent(activity, PaletteChord::class.java)
          }
        }
        activity.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Every palette shares the PALETTE ordinal as its request code, so the result handler
        // cannot tell the palettes apart by code.
        activity.startActivityForResult(activity.intent, IntentCode.PALETTE.ordinal)
      }
    })
  }

  private fun reset() {
    val refresh = activity.findViewById<ImageButton>(R.id.refresh) ?: return
    refresh.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // The dialog gets a title and the label "Reset"; what the reset does is decided inside
        // RhinoDialog.
        RhinoDialog().popDialog(activity, "Reset All?", "Reset")
      }
    })
  }

  private fun openSave() {
    // Both buttons must exist; if open_db is missing, the save button is not wired either.
    val openDB = activity.findViewById<ImageButton>(R.id.open_db) ?: return
    val saveDB = activity.findViewById<ImageButton>(R.id.save_db) ?: return
    openDB.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        activity.startOpen()
      }
    })
    saveDB.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        activity.startSave()
      }
    })
  }

  private fun deleteItems() {
    val deleteBtn = activity.findViewById<ImageButton>(R.id.deleteBtn) ?: return
    // SongActivity wires the delete button itself, but the button must still exist in its layout,
    // or the early return above skips that call. Every other screen gets a confirmation dialog
    // labelled "Delete".
    if (activity is SongActivity) activity.attachDeleteListener()
    else deleteBtn.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        RhinoDialog().popDialog(activity, "Delete?", "Delete")
      }
    })
  }

  private fun howto() {
    val howto = activity.findViewById<Button>(R.id.howto) ?: return
    howto.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        val intent = Intent(activity, DescActivity::class.java)
        // The help screen is told which file to show through the "file" extra, taken from
        // Config.howto.
        intent.putExtra("file", Config.howto)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
      }
    })
  }
}
