/*
 * Runs the in-screen editor for a loop's four labels (category, style, section and loop name),
 * offering suggestions drawn from built-in lists and from the activity's cached loop rows, then
 * writes the chosen values back. Constructing the handler opens the panel, fills every field
 * through setCategory and wires Done and Cancel. Picking a suggestion stores it on the activity
 * and rebuilds all four fields, so the style and loop-name lists stay narrowed to the current
 * choices. updateCate reads the trimmed fields into the activity and its loopInfor and, depending
 * on the activity type and intent code, saves a new loop, asks before overwriting a user loop with
 * the same labels, or rewrites the current loop's JSON row in the database. The activity's
 * category, style, section, loopName and fullDbLoopList are the shared state these steps read and
 * write.
 */
package com.alnetec.loopmaker.activity.loop

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.activity.sequence.SeqActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.loopmaker.support.util.ViewUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps no label values itself: each field's text, suggestions and committed value come from or go
 * to the activity, and intentCode only decides in updateCate which save path runs.
 */
class CategoryHandler constructor(
    val activity: Rhino,
    private val intentCode: IntentCode
) {

    companion object {
        /**
         * Built-in category names, offered as suggestions even when no stored loop uses them; they
         * are merged with the database categories when the category field is filled.
         */
        val categorySet: Set<String> =
            setOf(
                "Blues",
                "R&B",
                "Funk",
                "Hip Hop",
                "Rock&Roll",
                "Rock",
                "Hard Rock",
                "Pop",
                "Country",
                "Jazz",
                "Latin",
                "Fusion",
                "Caribbean",
                "World"
            )
    }

    init {
        showCateEditor()
        setCategory()
        // The fields are filled before focus is requested, and the dropdown is dismissed after
        // setCategory because setting text on an AutoCompleteTextView with an adapter can pop its
        // suggestion list open.
        activity.findViewById<AutoCompleteTextView>(R.id.loopCateEt).dismissDropDown()
        activity.findViewById<AutoCompleteTextView>(R.id.loopCateEt).requestFocus()
        ViewUtil.showKeyboard(activity)
        // Done commits through updateCate. Cancel only hides the panel and keyboard, leaving the
        // activity with whatever values were last committed by a suggestion pick or keyboard
        // action.
        activity.findViewById<Button>(R.id.cateInputDone).setOnClickListener { updateCate() }
        activity.findViewById<Button>(R.id.cateInputCancel).setOnClickListener { hideCateEditor() }
    }

    /**
     * Rebuilds all four fields in this order from the activity's current values. Each call resets
     * every field's text to the stored value, so text typed but not yet committed in another field
     * is replaced. It also re-creates every adapter and listener and resets each drop button's tag
     * to false.
     */
    fun setCategory() {
        setCategoryEt(CateType.Category)
        setCategoryEt(CateType.Style)
        setCategoryEt(CateType.Section)
        setCategoryEt(CateType.Loop)
    }

    private fun showCateEditor() {
        activity.findViewById<LinearLayout>(R.id.loopCateView).visibility = View.VISIBLE
        ViewUtil.showKeyboard(activity)
    }

    /**
     * Hides the panel without clearing the fields; their text stays until the next setCategory
     * refills them from the activity.
     */
    private fun hideCateEditor() {
        activity.findViewById<LinearLayout>(R.id.loopCateView).visibility = View.GONE
        ViewUtil.hideKeyboard(activity)
    }


    /**
     * Fills one field: sets its text from the activity, builds its suggestion adapter, and wires
     * the drop button, the suggestion pick and the keyboard-commit listener. The four branches
     * share this shape and differ in the data source, the filter and which field receives focus
     * next.
     */
    private fun setCategoryEt(cateType: CateType) {
        when (cateType) {
            CateType.Category -> {
                activity.findViewById<AutoCompleteTextView>(R.id.loopCateEt)
                    .setText(activity.category)
                // Category suggestions are the union of the built-in names and every category
                // found in the loop rows. The set drops duplicates, so "Blues" appears once even
                // if both sources have it; blanks are then removed and the rest sorted
                // alphabetically. Every row must hold a category key, or the !! throws.
                val cateNameSet = mutableSetOf<String>()
                cateNameSet.addAll(categorySet)
                cateNameSet.addAll(activity.fullDbLoopList.groupBy { it["category"]!! }.keys)
                val cateNames = cateNameSet.filter { it.isNotEmpty() }.sorted()

                val adapter = ArrayAdapter(activity, R.layout.list_loop_name, cateNames)

                activity.findViewById<AutoCompleteTextView>(R.id.loopCateEt).setAdapter(adapter)
                // The tag records whether this field's dropdown was opened by the button, and each
                // click toggles between showDropDown and dismissDropDown. It tracks only clicks on
                // this button, and every setCategory resets it to false.
                activity.findViewById<ImageButton>(R.id.dropCate).tag = false
                activity.findViewById<ImageButton>(R.id.dropCate).setOnClickListener {
                    if (activity.findViewById<ImageButton>(R.id.dropCate).tag as Boolean) {
                        activity.findViewById<ImageButton>(R.id.dropCate).tag = false
                        activity.findViewById<AutoCompleteTextView>(R.id.loopCateEt).dismissDropDown()

                    } else {
                        activity.findViewById<ImageButton>(R.id.dropCate).tag = true
                        activity.findViewById<AutoCompleteTextView>(R.id.loopCateEt).showDropDown()
                    }
                }

                // Picking a suggestion stores it on the activity and calls setCategory, which
                // refilters the style and loop-name lists for the new category, then moves focus
                // on to the style field.
                activity.findViewById<AutoCompleteTextView>(R.id.loopCateEt).onItemClickListener =
                    AdapterView.OnItemClickListener { parent, _, position, _ ->
                        activity.category = parent.getItemAtPosition(position) as String;
                        setCategory();
                        activity.findViewById<AutoCompleteTextView>(R.id.loopStyleEt).requestFocus()
                    }

                // Keyboard commit: Next, Done, Enter or Tab takes the typed text as the category,
                // rebuilds the lists and moves to style. Returning false leaves the action
                // unconsumed, so the system's own handling of it still runs.
                activity.findViewById<AutoCompleteTextView>(R.id.loopCateEt)
                    .setOnEditorActionListener { view, actionId, event ->
                        if (actionId == EditorInfo.IME_ACTION_NEXT
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || (event.keyCode == KeyEvent.KEYCODE_ENTER)
                            || event.keyCode == KeyEvent.KEYCODE_TAB
                        ) {
                            activity.category = view.text.toString()
                            setCategory()
                            activity.findViewById<AutoCompleteTextView>(R.id.loopStyleEt)
                                .requestFocus()
                        }
                        false
                    }
            }
            CateType.Style -> {

                activity.findViewById<AutoCompleteTextView>(R.id.loopStyleEt)
                    .setText(activity.style)
                // Style suggestions come only from rows whose category equals the committed
                // category, so a category that no loop uses yields an empty list. Unlike
                // categories, styles have no built-in list.
                val styleNames = activity.fullDbLoopList
                    .filter { it["category"] == activity.category }
                    .groupBy { it["style"]!! }.keys
                    .filter { it.isNotEmpty() }
                    .sorted()
                val adapter = ArrayAdapter(activity, R.layout.list_loop_name, styleNames)

                activity.findViewById<AutoCompleteTextView>(R.id.loopStyleEt).setAdapter(adapter)
                activity.findViewById<ImageButton>(R.id.dropStyle).tag = false
                activity.findViewById<ImageButton>(R.id.dropStyle).setOnClickListener {
                    if (activity.findViewById<ImageButton>(R.id.dropStyle).tag as Boolean) {
                        activity.findViewById<ImageButton>(R.id.dropStyle).tag = false
                        activity.findViewById<AutoCompleteTextView>(R.id.loopStyleEt)
                            .dismissDropDown()
                    } else {
                        activity.findViewById<ImageButton>(R.id.dropStyle).tag = true
                        activity.findViewById<AutoCompleteTextView>(R.id.loopStyleEt).showDropDown()
                    }
                }

                activity.findViewById<AutoCompleteTextView>(R.id.loopStyleEt).onItemClickListener =
                    AdapterView.OnItemClickListener { parent, _, position, _ ->

                        activity.style = parent.getItemAtPosition(position) as String;
                        setCategory();
                        activity.findViewById<AutoCompleteTextView>(R.id.loopSectionEt).requestFocus()
                    }

                activity.findViewById<AutoCompleteTextView>(R.id.loopStyleEt)
                    .setOnEditorActionListener { view, actionId, event ->
                        if (actionId == EditorInfo.IME_ACTION_NEXT
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || (event.keyCode == KeyEvent.KEYCODE_ENTER)
                            || event.keyCode == KeyEvent.KEYCODE_TAB
                        ) {
                            activity.style = view.text.toString()
                            setCategory()
                            activity.findViewById<AutoCompleteTextView>(R.id.loopSectionEt)
                                .requestFocus()
                        }
                        false
                    }
            }
            CateType.Section -> {
                activity.findViewById<AutoCompleteTextView>(R.id.loopSectionEt)
                    .setText(activity.section)
                val sectionNames = mutableSetOf<String>()
                // Section suggestions merge SectionHandler's built-in set with the sections found
                // in the loop rows. They are not sorted: mutableSetOf keeps insertion order, so
                // built-in sections come first in their set's iteration order, followed by
                // database-only sections.
                sectionNames.addAll(SectionHandler().sectionSet)
                sectionNames.addAll(activity.fullDbLoopList.groupBy { it["section"]!! }.keys)
                val sectionNameList = sectionNames.toList().filter { it.isNotEmpty() }
                val adapter = ArrayAdapter(activity, R.layout.list_loop_name, sectionNameList)

                activity.findViewById<AutoCompleteTextView>(R.id.loopSectionEt).setAdapter(adapter)
                activity.findViewById<ImageButton>(R.id.dropSection).tag = false
                activity.findViewById<ImageButton>(R.id.dropSection).setOnClickListener {
                    if (activity.findViewById<ImageButton>(R.id.dropSection).tag as Boolean) {
                        activity.findViewById<ImageButton>(R.id.dropSection).tag = false
                        activity.findViewById<AutoCompleteTextView>(R.id.loopSectionEt)
                            .dismissDropDown()
                    } else {
                        activity.findViewById<ImageButton>(R.id.dropSection).tag = true
                        activity.findViewById<AutoCompleteTextView>(R.id.loopSectionEt)
                            .showDropDown()
                    }
                }

                activity.findViewById<AutoCompleteTextView>(R.id.loopSectionEt).onItemClickListener =
                    AdapterView.OnItemClickListener { parent, _, position, _ ->
                        activity.section = parent.getItemAtPosition(position) as String;
                        setCategory();
                        activity.findViewById<AutoCompleteTextView>(R.id.loopNameEt).requestFocus()
                    }

                activity.findViewById<AutoCompleteTextView>(R.id.loopSectionEt)
                    .setOnEditorActionListener { view, actionId, event ->
                        if (actionId == EditorInfo.IME_ACTION_NEXT
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || (event.keyCode == KeyEvent.KEYCODE_ENTER)
                            || event.keyCode == KeyEvent.KEYCODE_TAB
                        ) {
                            activity.section = view.text.toString()
                            activity.findViewById<AutoCompleteTextView>(R.id.loopNameEt)
                                .requestFocus()
                        }
                        false
                    }
            }
            CateType.Loop -> {

                activity.findViewById<AutoCompleteTextView>(R.id.loopNameEt)
                    .setText(activity.loopName)
                // Loop-name suggestions need all three committed labels to match a row. For
                // example, with category Rock, style A and section B, only names stored under
                // exactly that triple are listed.
                val loopNameList = activity.fullDbLoopList.filter {
                    it["category"] == activity.category && it["style"] == activity.style && it["section"] == activity.section
                }
                    .groupBy { it["loopName"]!! }.keys.filter { it.isNotEmpty() }.sorted()

                val adapter = ArrayAdapter(activity, R.layout.list_loop_name, loopNameList)

                activity.findViewById<AutoCompleteTextView>(R.id.loopNameEt).setAdapter(adapter)
                activity.findViewById<ImageButton>(R.id.dropLoopName).tag = false
                activity.findViewById<ImageButton>(R.id.dropLoopName).setOnClickListener {
                    if (activity.findViewById<ImageButton>(R.id.dropLoopName).tag as Boolean) {
                        activity.findViewById<ImageButton>(R.id.dropLoopName).tag = false
                        activity.findViewById<AutoCompleteTextView>(R.id.loopNameEt)
                            .dismissDropDown()
                    } else {
                        activity.findViewById<ImageButton>(R.id.dropLoopName).tag = true
                        activity.findViewById<AutoCompleteTextView>(R.id.loopNameEt)
                            .showDropDown()
                    }
                }

                // Picking a name only stores it and refreshes the fields; unlike the keyboard
                // commit below, it does not commit the form.
                activity.findViewById<AutoCompleteTextView>(R.id.loopNameEt).onItemClickListener =
                    AdapterView.OnItemClickListener { parent, _, position, _ ->
                        activity.loopName = parent.getItemAtPosition(position) as String;
                        setCategory();
                    }

                activity.findViewById<AutoCompleteTextView>(R.id.loopNameEt)
                    .setOnEditorActionListener { view, actionId, event ->
                        if (actionId == EditorInfo.IME_ACTION_NEXT
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || (event.keyCode == KeyEvent.KEYCODE_ENTER)
                            || event.keyCode == KeyEvent.KEYCODE_TAB
                        ) {
                            activity.loopName = view.text.toString()
                            // Committing the name field by keyboard finishes the whole editor:
                            // updateCate reads all four fields and saves.
                            updateCate()
                        }
                        false
                    }
            }
        }
    }


    /**
     * Commits the editor. The trimmed text in the fields is what gets saved, not the values held
     * on the activity, so a value typed but never confirmed still counts. For SeqActivity the
     * values and preferences are updated whatever the intent code, but only SAVE_LOOP also saves
     * the loop. For LoopActivity nothing is written unless the code is EDIT_INFOR, and any other
     * activity type only hides the panel.
     */
    fun updateCate() {
        if (activity is SeqActivity) {
            activity.category = activity.findViewById<AutoCompleteTextView>(R.id.loopCateEt).text.toString().trim()
            activity.loopInfor.category = activity.category
            activity.style = activity.findViewById<AutoCompleteTextView>(R.id.loopStyleEt).text.toString().trim()
            activity.loopInfor.style = activity.style
            activity.section = activity.findViewById<AutoCompleteTextView>(R.id.loopSectionEt).text.toString().trim()
            activity.loopInfor.section = activity.section
            activity.loopName = activity.findViewById<AutoCompleteTextView>(R.id.loopNameEt).text.toString().trim()
            activity.loopInfor.loopName = activity.loopName
            activity.findViewById<Button>(R.id.titleTv).text = activity.loopName

            // The four values are stored in preferences under fixed keys; apply() writes them
            // asynchronously.
            activity.prefsHandler.optionEditor.putString("category", activity.category)
            activity.prefsHandler.optionEditor.putString("style", activity.style)
            activity.prefsHandler.optionEditor.putString("section", activity.section)
            activity.prefsHandler.optionEditor.putString("loopName", activity.loopName)
            activity.prefsHandler.optionEditor.apply()

            if (intentCode == IntentCode.SAVE_LOOP) {
                // A user loop with the same four labels triggers the overwrite prompt with that
                // row's _id; otherwise saveData saves directly.
                existNameInLoop()?.let {
                    showOverwriteDialog(it)
                } ?: run {
                    activity.saveData(null)
                }
            }
        } else if (activity is LoopActivity) {
            if (intentCode == IntentCode.EDIT_INFOR) {

                try {
                    // Parses the current loop's JSON, which holds a loopInfors object and a
                    // pattern object. Malformed JSON lands in the outer catch, which shows an
                    // error toast and leaves the database unchanged.
                    val curLoopJsonObj = JSONObject(activity.curLoopJStr)
                    val loopInforObj = curLoopJsonObj.optJSONObject("loopInfors")
                    // The stored loopInfors is reloaded first so that its fields other than the
                    // four labels keep their stored values, then the four labels are overwritten
                    // from the edit boxes. If the JSON has no loopInfors, this block is skipped
                    // and activity.loopInfor is saved as it is, without the typed labels.
                    loopInforObj?.let {
                        activity.loopInfor = activity.dataHandler.getLoopInfor(it)
                        activity.category =
                            activity.findViewById<AutoCompleteTextView>(R.id.loopCateEt)
                                .text.toString().trim()
                        activity.loopInfor.category = activity.category
                        activity.style =
                            activity.findViewById<AutoCompleteTextView>(R.id.loopStyleEt)
                                .text.toString().trim()
                        activity.loopInfor.style = activity.style
                        activity.section =
                            activity.findViewById<AutoCompleteTextView>(R.id.loopSectionEt)
                                .text.toString().trim()
                        activity.loopInfor.section = activity.section
                        activity.loopName =
                            activity.findViewById<AutoCompleteTextView>(R.id.loopNameEt)
                                .text.toString().trim()
                        activity.loopInfor.loopName = activity.loopName
                    }

                    val newLoopInforObj =
                        activity.dataHandler.putLoopinforToJson(activity.loopInfor)
                    // The pattern is copied unchanged into a fresh object. org.json's put with a
                    // null value removes the key, so a loop without a pattern is saved without
                    // one.
                    val patternObj = curLoopJsonObj.optJSONObject("pattern")

                    val loopJson = JSONObject()
                    loopJson.put("loopInfors", newLoopInforObj)
                    loopJson.put("pattern", patternObj)
                    val updatedLoopJson = loopJson.toString()

                    try {
                        // Replaces the loop column of the row whose _id is curLoopId. The values
                        // go through placeholders, while the table name is inserted directly into
                        // the SQL text.
                        activity.loopDb.execSQL(
                            "UPDATE `${activity.loopTable}` SET `loop`=?" + " WHERE `_id` = ?" + " ;",
                            arrayOf<Any?>(updatedLoopJson, activity.curLoopId.toString())
                        )
                        // After a successful update, the cached row list is reloaded and the
                        // screen rebuilt, so the suggestions and display reflect the new labels.
                        activity.fullDbLoopList = activity.getFullLoopList()
                        activity.setupActivity()
                        RhinoToast.rhinoToast(
                            activity,
                            RToast.NORMAL,
                            "${activity.loopName} is Saved."
                        )
                    } catch (e: Exception) {
                        // Database failures get the same toast as JSON failures, and in both cases
                        // the in-memory loopInfor and labels keep the edited values.
                        e.printStackTrace()
                        RhinoToast.rhinoToast(activity, RToast.ERROR, "Save failed.")
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    RhinoToast.rhinoToast(activity, RToast.ERROR, "Save failed.")
                }
            }
        }
        // Runs on every path, including after an error and right after the overwrite dialog has
        // been shown.
        hideCateEditor()
    }

    /**
     * Finds a user-made loop (loopSet equal to LoopSet.Userset's name) whose four labels match the
     * activity's current ones, so loops in other sets never trigger the prompt. Returns the first
     * match's _id, or null when no row matches or the matching row lacks an _id.
     */
    private fun existNameInLoop(): String? {

        return activity.fullDbLoopList.filter {
            it["loopSet"] == LoopSet.Userset.name && it["category"] == activity.category && it["style"] == activity.style && it["section"] == activity.section && it["loopName"] == activity.loopName
        }.let {
            if (it.isNotEmpty()) {
                it[0]["_id"]
            } else null
        }

    }

    /**
     * Asks before replacing an existing loop. With setCancelable(false), the back key or an
     * outside tap won't close the dialog, so one of the two buttons must be chosen.
     */
    private fun showOverwriteDialog(idString: String?) {
        val cBuilder = AlertDialog.Builder(activity)
        cBuilder.setMessage("The same name exists. Overwrite?")
            .setCancelable(false)
            .setPositiveButton("Overwrite",
                DialogInterface.OnClickListener { _, _ ->
                    activity.overWriteData = true
                    // A null id becomes an empty string. overWriteData is raised only around this
                    // saveData call and lowered as soon as it returns.
                    activity.overWriteId = idString ?: ""
                    activity.saveData(null)
                    activity.overWriteData = false
                }).setNegativeButton("Cancle",
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.cancel()
                    // Cancel brings the keyboard and focus back to the name field so a different
                    // name can be typed.
                    ViewUtil.showKeyboard(activity)
                    activity.findViewById<AutoCompleteTextView>(R.id.loopNameEt).requestFocus()
                })
        val alert = cBuilder.create()
        alert.show()

    }

}
