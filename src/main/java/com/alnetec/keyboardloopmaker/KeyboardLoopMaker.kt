/*
 * Bootstraps the keyboard variant of the loop maker. On creation it copies this variant's fixed
 * values into the shared Config object and its ad identifiers from string resources into AdHelper,
 * then hands off to Gateway and closes itself. Both apply steps must finish before the hand-off,
 * because Gateway reads Config when it starts the engine and picks the next screen.
 */
package com.alnetec.keyboardloopmaker

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.support.util.AdHelper
import com.alnetec.rhino.Channel

class KeyboardLoopMaker : AppCompatActivity() {
    /**
     * Compile-time constants for this variant, copied into Config by applyAppConfig; dbLoop and
     * loopTable are set there as literals instead.
     */
    object AppConfig {
        const val MAIN_CHAN = Channel.key
        const val storageDir = "KeyboardLoopMaker"
        const val soundFile = "FluidR3_Keyboard.sf2"
        const val soundFont = "Grand Piano"
        const val mainInst = "keyboard"
        const val groupExtension = ".klg"
        const val songExtension = ".kls"
        const val DemoDbVer = "6"
        const val DemoDbName = "demos_keyloop.db"
        const val howto = "howto_keyloop.pdf"
        const val oldTable = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAppConfig()
        applyAdIds()
        startActivity(Intent(this, Gateway::class.java))
        // Finishing removes this launcher screen, so navigating back from Gateway's target does
        // not return here.
        finish()
    }

    private fun applyAppConfig() {
        Config.APP_NAME = "keyboardloopmaker"
        Config.MAIN_CHAN = AppConfig.MAIN_CHAN
        Config.storageDir = AppConfig.storageDir
        Config.soundFile = AppConfig.soundFile
        Config.soundFont = AppConfig.soundFont
        Config.mainInst = AppConfig.mainInst
        Config.groupExtension = AppConfig.groupExtension
        Config.songExtension = AppConfig.songExtension
        Config.DemoDbVer = AppConfig.DemoDbVer
        Config.DemoDbName = AppConfig.DemoDbName
        Config.dbLoop = "keyloop.db"
        Config.loopTable = "keyboardloop"
        Config.oldTable = AppConfig.oldTable
        Config.howto = AppConfig.howto
    }

    private fun applyAdIds() {
        AdHelper.ad_app_id = getString(R.string.ad_app_id)
        AdHelper.ad_sequence = getString(R.string.ad_sequence)
        AdHelper.ad_group = getString(R.string.ad_group)
        AdHelper.ad_song = getString(R.string.ad_song)
    }
}
