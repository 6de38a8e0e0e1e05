// Stand-in for the kotlin-android-extensions (synthetic views) compiler plugin, which does not load
// into kotlin-maven-plugin: the views of layout activity_loop_main that LoopActivity.kt reads through
// `import kotlinx.android.synthetic.main.activity_loop_main.*`, each found by its id.
package kotlinx.android.synthetic.main.activity_loop_main

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.R

val Activity.layoutStyle: LinearLayout get() = findViewById(R.id.layoutStyle)
val Activity.layoutSection: LinearLayout get() = findViewById(R.id.layoutSection)
val Activity.layoutLoop: LinearLayout get() = findViewById(R.id.layoutLoop)
val Activity.loopPresetBtn: Button get() = findViewById(R.id.loopPresetBtn)
val Activity.loopUsersetBtn: Button get() = findViewById(R.id.loopUsersetBtn)
val Activity.jamtrackCate: RecyclerView get() = findViewById(R.id.jamtrackCate)
val Activity.jamtrackStyle: RecyclerView get() = findViewById(R.id.jamtrackStyle)
val Activity.jamtrackSection: RecyclerView get() = findViewById(R.id.jamtrackSection)
val Activity.jamLoopList: RecyclerView get() = findViewById(R.id.jamLoopList)
val Activity.checkAll: CheckBox get() = findViewById(R.id.checkAll)
val Activity.titleTv: TextView get() = findViewById(R.id.titleTv)
val Activity.loopCateView: LinearLayout get() = findViewById(R.id.loopCateView)
