package com.alnetec.loopmaker.activity.song.player

import android.content.Context
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.SongTable

class PlayerTable(context: Context) : SongTable(context) {

	private val activity: PlayerSong = context as PlayerSong

	init {
		// These steps run in order, and setupMasterView comes last so checking the saved button doesn't
		// fire its listener.
		setTableLayoutSize()
		setupChordTable()
		changeStyle()
		changeSection()
		changeLoop()
		modifyLoop()
		setupMasterView()
	}

	private fun setTableLayoutSize() {
		// The table takes a third of the screen width and the full height.
		activity.findViewById<View>(R.id.tableLayout).layoutParams.width = Gateway.WIDTH / 3
		activity.findViewById<View>(R.id.tableLayout).layoutParams.height = Gateway.HEIGHT
	}

	private fun setupMasterView() {
		// masterView holds a view id name such as "v_4", looked up at runtime.
		val masterViewId = activity.resources
			.getIdentifier(activity.masterView, "id", activity.packageName)
		val rb = activity.findViewById<RadioButton>(masterViewId)
		// A previous table's listener is still attached when a loaded song rebuilds the screen.
		activity.findViewById<RadioGroup>(R.id.masterGroup).setOnCheckedChangeListener(null)
		rb.isChecked = true

		activity.findViewById<RadioGroup>(R.id.masterGroup).setOnCheckedChangeListener { _, checkedId ->
			activity.masterView = when (checkedId) {
				R.id.v_1 -> "v_1"
				R.id.v_4 -> "v_4"
				R.id.v_8 -> "v_8"
				R.id.v_16 -> "v_16"
				else -> "v_1"
			}
			activity.songInfor.masterView = activity.masterView

			// Rebuild the table with the new view first, then save the choice to preferences.
			activity.rebuildTable()

			activity.prefsHandler.optionEditor.putString("masterView", activity.masterView)
			activity.prefsHandler.optionEditor.apply()
		}
	}
}
