// Stand-in for the kotlin-android-extensions (synthetic views) compiler plugin, which does not load
// into kotlin-maven-plugin: the views of layout activity_jamtrack_mixer that JamTrackMixer.kt reads
// through `import kotlinx.android.synthetic.main.activity_jamtrack_mixer.*`, each found by its id.
package kotlinx.android.synthetic.main.activity_jamtrack_mixer

import android.app.Activity
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import com.alnetec.loopmaker.R

val Activity.jamTrackMixerLayout: LinearLayout get() = findViewById(R.id.jamTrackMixerLayout)
val Activity.jamCateEt: AutoCompleteTextView get() = findViewById(R.id.jamCateEt)
val Activity.jamStyleEt: AutoCompleteTextView get() = findViewById(R.id.jamStyleEt)
val Activity.jamSectionEt: AutoCompleteTextView get() = findViewById(R.id.jamSectionEt)
val Activity.jamLoopEt: AutoCompleteTextView get() = findViewById(R.id.jamLoopEt)
