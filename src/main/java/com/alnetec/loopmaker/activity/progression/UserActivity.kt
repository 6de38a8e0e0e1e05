/*
 * Lists every saved chord progression and lets the caller pick one. onCreate opens the player
 * database, queries the whole `progression` table and hands the cursor to UserAdapter. UserAdapter
 * reads rows from that cursor and calls playerDb and refresh when it deletes a row. The database
 * and cursor stay open while the screen lives and are closed in onDestroy.
 */
package com.alnetec.loopmaker.activity.progression

import android.annotation.SuppressLint
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.database.DBPlayerHelper

class UserActivity : AppCompatActivity() {

    private lateinit var  userDataList: RecyclerView
    private lateinit var userAdapter: UserAdapter
    /**
     * Internal so UserAdapter can run deletes through it, which is why the database is opened
     * writable below.
     */
    internal lateinit var playerDb: SQLiteDatabase
    internal lateinit var cursor: Cursor

    /**
     * The cursor opened here is closed in onDestroy rather than in this method.
     */
    @SuppressLint("Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_data)

        val playerHelper = DBPlayerHelper(this, "chordplayer.db", null, 2)
        playerDb = playerHelper.writableDatabase
        cursor = playerDb.rawQuery("SELECT * FROM `progression`;",null)

        userDataList = findViewById(R.id.user_data_list)
        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL
        userDataList.layoutManager = manager
        userAdapter = UserAdapter(this, cursor)
        userDataList.adapter = userAdapter
    }

    /**
     * Reloads the list by starting a fresh copy of this screen, because the open cursor does not
     * show rows deleted after its query ran.
     */
    fun refresh(){
        this.intent = Intent(this, UserActivity::class.java)
        // The new screen takes over this one's caller, so the progression picked there reaches it;
        // this one finishes after, so it does not answer the caller first.
        this.intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        startActivity(intent)
        finish()
        // Zero animations make the reload look like it happens in place.
        overridePendingTransition(0,0)
    }

    override fun onDestroy() {
        cursor.close()
        playerDb.close()
        super.onDestroy()
    }
}
