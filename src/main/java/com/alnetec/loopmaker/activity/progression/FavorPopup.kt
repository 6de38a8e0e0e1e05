/*
 * Small activity for editing or deleting one favorite row. It opens favorite.db at version 2
 * through DBFarHelper, reads the _id, num and name extras, and fills the two fields with all their
 * text selected, so typing replaces it. The modify button and the Done key on the name field run
 * the same UPDATE with the edited text. Delete removes the row by _id and cancel just closes.
 * Every path ends in finishAct, which always returns RESULT_OK with an empty intent, so the caller
 * cannot tell which action was taken.
 */
package com.alnetec.loopmaker.activity.progression

import android.app.Activity
import android.content.Intent
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.database.DBFarHelper
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.loopmaker.support.util.ViewUtil

class FavorPopup : AppCompatActivity(){
    private lateinit var favoriteDb : SQLiteDatabase
    private lateinit var newNumEdit : EditText
    private lateinit var newNameEdit : EditText
    private lateinit var listNum : String
    private lateinit var newNum : String
    private lateinit var listName : String
    private lateinit var newName : String
    private lateinit var listID : String
    private lateinit var modiBtn : Button
    private lateinit var cancelBtn : Button
    private lateinit var delBtn : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_favor_popup)

        val favHelper = DBFarHelper(this, "favorite.db", null, 2)
        favoriteDb = favHelper.writableDatabase
        newNumEdit = findViewById(R.id.newNumEdit)
        newNameEdit = findViewById(R.id.newNameEdit)
        modiBtn = findViewById(R.id.modiBtn)
        cancelBtn = findViewById(R.id.cancelBtn)
        delBtn = findViewById(R.id.delBtn)
        // The three extras are the ones FavorAdapter puts on its long-press intent; listID is the
        // key used by both the update and the delete.
        listID = intent.getStringExtra("_id")
        listNum = intent.getStringExtra("num")
        listName = intent.getStringExtra("name")

        newNumEdit.setText(listNum)
        newNumEdit.selectAll()
        newNameEdit.setText(listName)
        newNameEdit.selectAll()

        newNameEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action from the name field saves, and it saves both fields just as
                // the modify button does.
                if(v.id == R.id.newNameEdit && actionId == EditorInfo.IME_ACTION_DONE){
                    newNum = newNumEdit.text.toString()
                    newName = newNameEdit.text.toString()
                    // Failures are swallowed without a trace, and the popup still closes as if the
                    // save had worked.
                    try{
                        favoriteDb.execSQL("UPDATE `favorite` SET `num` = " +
                                "?, `name` = ? WHERE _id = ? ;", arrayOf<Any>(newNum, newName, listID))
                    }catch (e : Exception){}


                    finishAct()
                }
                // Returning false even after saving lets the default editor-action handling run as
                // well.
                return false
            }
        })

        modiBtn.setOnClickListener {
            newNum = newNumEdit.text.toString()
            newName = newNameEdit.text.toString()
            try{
                favoriteDb.execSQL("UPDATE `favorite` SET `num` = " +
                        "?, `name` = ? WHERE _id = ? ;", arrayOf<Any>(newNum, newName, listID))
            }catch (e : Exception){
                e.printStackTrace()
            }

            finishAct()
        }

        delBtn.setOnClickListener {
            try{
                // The success toast is skipped when the delete throws, because the exception jumps
                // to the catch.
                favoriteDb.execSQL("DELETE FROM `favorite` WHERE `_id` = ?;", arrayOf<Any>(listID))
                RhinoToast.rhinoToast(this, RToast.NORMAL, "removed")
            }catch (e : SQLException){
                e.printStackTrace()
            }

            finishAct()
        }

        cancelBtn.setOnClickListener {
            finishAct()
        }

        // The keyboard opens at once so the preselected text can be typed over.
        ViewUtil.showKeyboard(this)

    }

    private fun finishAct(){
        // RESULT_OK with an empty intent for every action, including cancel.
        setResult(Activity.RESULT_OK, Intent())
        finish()
        // The keyboard is hidden after finish has been requested.
        ViewUtil.hideKeyboard(this)
    }
}
