/*
 * Helper built with the Progression context. Its constructor finds three floating action buttons
 * in that activity's layout, so they must already be inflated, then wires them and places them.
 * Home sets Progression.CURRENT_MODE to 1, favorite switches to mode 5 and remembers the mode it
 * left, and the third opens PlayerSong. All modes live in Progression's shared static fields, and
 * the mode buttons call updateList so the activity redraws for the new mode. The layout step pins
 * home to the bottom-start and favorite to the bottom-end, and moves the player button with the
 * screen orientation.
 */
package com.alnetec.loopmaker.activity.progression

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.player.PlayerSong

@SuppressLint("Registered")
class FloatButton(context: Context) : Activity(){

    /**
     * Throws ClassCastException unless the context is a Progression; every view lookup and
     * listener goes through this reference.
     */
    private var activity : Progression = context as Progression

    /**
     * Runs during construction, so creating the object is what wires and positions the buttons.
     */
    init{
        initialFloatBtn()
    }

    /**
     * FloatingActionButton on the Progression Seq
     */

    private fun initialFloatBtn(){
        val fabHome : FloatingActionButton = activity.findViewById(R.id.fab_home)
        fabHome.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                Progression.CURRENT_MODE = Progression.MODE_CATE_1
                activity.updateList()
            }
        })

        val fabFavor : FloatingActionButton = activity.findViewById(R.id.fab_favor)
        fabFavor.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The old mode is saved only when coming from another mode, so repeated taps keep
                // the real one: from 4, a tap gives PREVIOUS 4 and CURRENT 5, and a second tap
                // leaves PREVIOUS at 4.
                if(Progression.CURRENT_MODE != Progression.MODE_FAVOR){
                    Progression.PREVIOUS_MODE = Progression.CURRENT_MODE
                }
                Progression.CURRENT_MODE = Progression.MODE_FAVOR
                activity.updateList()
            }
        })

        val fabSeq : FloatingActionButton = activity.findViewById(R.id.fab_seq)
        fabSeq.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val intentPlayer = Intent(activity, PlayerSong::class.java)
                // REORDER_TO_FRONT brings an already running PlayerSong forward rather than
                // stacking a new one.
                intentPlayer.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                activity.startActivity(intentPlayer)
            }
        })

        val orientation : Int = activity.resources.configuration.orientation
        val homeParams : CoordinatorLayout.LayoutParams =
                CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT)

        // setMargins takes pixels, so this 35 is not scaled by screen density.
        val margin : Int = 35
        homeParams.setMargins(margin, margin, margin, margin)
        homeParams.gravity = Gravity.START or Gravity.BOTTOM
        fabHome.layoutParams = homeParams

        val favorParams : CoordinatorLayout.LayoutParams =
                CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT)

        // The favorite button uses the same margin as home, mirrored on the opposite bottom
        // corner.
        favorParams.setMargins(margin, margin, margin, margin)
        favorParams.gravity = Gravity.END or Gravity.BOTTOM
        fabFavor.layoutParams = favorParams

        val seqParams : CoordinatorLayout.LayoutParams =
                CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT)
        seqParams.setMargins(margin, margin, margin, margin)

        // In portrait the player button sits bottom-center between the other two, and in landscape
        // at start-center vertically; any other orientation value leaves its layout params as they
        // were.
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            seqParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            fabSeq.layoutParams = seqParams
        }else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            seqParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            fabSeq.layoutParams = seqParams
        }

    }
}
