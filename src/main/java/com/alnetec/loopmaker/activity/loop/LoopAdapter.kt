package com.alnetec.loopmaker.activity.loop

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.sequencer.infor.TrackInfor
import com.alnetec.sequencer.rhythm.Subdivision

import org.json.JSONObject

class LoopAdapter(context: Context, private val loopList: List<HashMap<String, String>>) :
	RecyclerView.Adapter<LoopAdapter.ViewHolder>()
{
	/**
	 * The context must be a LoopActivity, or this cast throws ClassCastException when the adapter
	 * is created.
	 */
	private val activity: LoopActivity = context as LoopActivity
	/**
	 * The ids of the checked loops, kept here because rows are recycled and can scroll off screen.
	 */
	val checkedIds = mutableSetOf<String>()

	/** Checks or unchecks every loop of the list, on screen or not. */
	fun checkAll(isChecked: Boolean)
	{
		if (isChecked) loopList.mapTo(checkedIds) { it["_id"] ?: "" } else checkedIds.clear()
	}

	inner class ViewHolder(view : View) : RecyclerView.ViewHolder(view)
	{
		private val loopInforLayout : LinearLayout = view.findViewById(R.id.loopInforLayout)
		private val checkBox : CheckBox  = view.findViewById(R.id.checkBox)
		private val listenBtn : ImageButton = view.findViewById(R.id.listenBtn)
		private val dataName : TextView = view.findViewById(R.id.dataName)
		private val dataBar : TextView = view.findViewById(R.id.dataBar)
		private val dataBeat : TextView = view.findViewById(R.id.dataBeat)
		private val dataTempo : TextView = view.findViewById(R.id.dataTempo)
		private val subdivision : TextView = view.findViewById(R.id.dataSubdivision)
		private val dataSwing : TextView = view.findViewById(R.id.dataSwing)

		internal fun setListItem(item: ListItem)
		{
			// Rows are recycled, so the tag and the check are reset on each bind to tie the checkbox
			// to this row's id rather than to a previous one.
			checkBox.tag = item.id
			checkBox.setOnCheckedChangeListener(null)
			checkBox.isChecked = item.id in checkedIds
			checkBox.setOnCheckedChangeListener { _, isChecked -> if (isChecked) checkedIds.add(item.id) else checkedIds.remove(item.id) }
			listenBtn.setOnClickListener { activity.playHandle(it as ImageButton, item.loop) }
			dataName.text = item.loopName
			dataBar.text = item.sampleBar.toString()
			dataBeat.text = item.beatNum.toString()
			dataTempo.text = item.bpm.toString()
			subdivision.text = Subdivision.subdivToString(item.subdivision)
			dataSwing.text = item.swing.toString()

			loopInforLayout.setOnClickListener {
				// When applying a loop, only the loop JSON and its name go back to the caller.
				// Every other mode returns the id, section, loop, bar and instrument instead.
				if (activity.intentCode == IntentCode.APPLY_LOOP)
				{
					val intent = Intent()
					intent.putExtra("loop", item.loop)
					intent.putExtra("name", item.loopName)
					activity.setResult(RESULT_OK, intent)
					activity.finish()
				}
				else
				{
					val intent = Intent()
					intent.putExtra("_id", item.id)
					intent.putExtra("section", item.section)
					intent.putExtra("loop", item.loop)
					intent.putExtra("bar", item.sampleBar)
					intent.putExtra("instrument", activity.instrument)
					if (activity.intentCode == IntentCode.APPLY_LOOP || activity.intentCode == IntentCode.INSERT_LOOP)
					{
						// Falls back to position 0 when the launching intent carried no "position"
						// extra.
						intent.putExtra("position", activity.intent.getIntExtra("position", 0))
					}
					activity.setResult(RESULT_OK, intent)
					activity.finish()
				}
			}
		}
	}

	inner class ListItem(position: Int, instrument: String)
	{
		/**
		 * Missing map keys become empty strings instead of nulls.
		 */
		val id : String = loopList[position]["_id"] ?:""
		val loop : String = loopList[position]["loop"] ?: ""

		/**
		 * JSONObject throws JSONException on malformed text, including the empty string used when
		 * the map has no "loop" key.
		 */
		private val trackJsonObj : JSONObject = JSONObject(loop)
		// "all" reads the track infos, any specific instrument reads the loop infos
		private var inforJObj : JSONObject = if (instrument != "all") trackJsonObj.getJSONObject("loopInfors") else trackJsonObj.getJSONObject("trackInfors")
		private val trackInfor : TrackInfor = activity.dataHandler.getTrackInfor(inforJObj)

		var type : String = trackInfor.type
		var category: String = trackInfor.category
		var style: String = trackInfor.style
		var section : String = trackInfor.section
		var loopName : String =  trackInfor.loopName
		var sampleBar : Int = trackInfor.sampleBar
		var beatNum : Int = trackInfor.beatNum
		var bpm : Int = trackInfor.bpm
		var subdivision : Int = trackInfor.subdivision
		var swing : Int = trackInfor.swing
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoopAdapter.ViewHolder
	{
		// attachToRoot is false because RecyclerView attaches the row itself; parent is passed
		// only so the layout params resolve.
		val view = LayoutInflater.from(activity).inflate(R.layout.list_loop_infor, parent, false)
		return ViewHolder(view)
	}

	override fun onBindViewHolder(viewHolder: ViewHolder, position: Int)
	{
		// A fresh ListItem is built on every bind, so the loop JSON is parsed again each time a
		// row scrolls into view.
		viewHolder.setListItem(ListItem(position, activity.instrument))
	}

	override fun getItemCount(): Int
	{
		return loopList.size
	}
}
