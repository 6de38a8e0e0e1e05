// Stand-in for the kotlin-android-extensions (synthetic views) compiler plugin, which does not load
// into kotlin-maven-plugin: the views of layout layout_jamtrack_mixer_line that JamTrackMixer.kt reads
// through `import kotlinx.android.synthetic.main.layout_jamtrack_mixer_line.view.*`, each found by its
// id under the inflated line.
package kotlinx.android.synthetic.main.layout_jamtrack_mixer_line.view

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.util.Knob

val View.jamInstName: TextView get() = findViewById(R.id.jamInstName)
val View.jamLoopName: TextView get() = findViewById(R.id.jamLoopName)
val View.chanVolView: TextView get() = findViewById(R.id.chanVolView)
val View.chanVolSeekBar: SeekBar get() = findViewById(R.id.chanVolSeekBar)
val View.jamPanTv: TextView get() = findViewById(R.id.jamPanTv)
val View.jamPanKnob: Knob get() = findViewById(R.id.jamPanKnob)
