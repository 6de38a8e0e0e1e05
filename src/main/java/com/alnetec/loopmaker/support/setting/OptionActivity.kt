/*
 * Builds an options screen for per-instrument volume, three playback switches, and the audio
 * output API and buffer size. Each change goes to the sequencer at once and is saved to the
 * inherited optionSetting preferences. onCreate sizes the two panels and opens the separate
 * "userVolume" store. It then calls setButtons, which loads each control from optionSetting before
 * attaching its listener. setDefault copies the current values into "userVolume", and callDefault
 * restores them to the views, the engine and optionSetting. The buffer switch and the buffer
 * spinner both write useDeviceBuffer and customBufferSize. The spinner detaches the switch
 * listener while it unchecks the switch, so the two do not trigger each other.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.util.PopAnimate
import com.alnetec.rhino.Channel
import com.alnetec.sequencer.Sequencer.Companion.EVENT
import com.alnetec.sequencer.Sequencer.Companion.FLUID_SYNTH
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.midi.InitialVol

class OptionActivity : Setting(){
    /**
     * The volume fields hold slider values from 0 to 127, matching the max set in each getX
     * method. They keep the InitialVol defaults only until setButtons reads the saved values.
     */
    var masterVol = InitialVol.MasterVol
    var drumVol = InitialVol.DrumVol
    var bassVol = InitialVol.BassVol
    var keyVol = InitialVol.KeyVol
    var guitarVol = InitialVol.GuitarVol
    private var fromTop = false
    private var standbyPlay = false
    private var repeatAtEnd = true

    private lateinit var popAnimate: PopAnimate
    /**
     * The list mixes a String with Ints, so its element type is Any. Position 0, "---", is a
     * placeholder: onItemSelected ignores it because it is not an Int, and the device-buffer
     * switch resets the spinner to it.
     */
    private val bufferSizeOption = mutableListOf("---", 16, 32, 64, 96, 128, 160, 192, 224, 256, 320, 480)
    private var rhinoSampleRate:Int = 48000
    private var useDeviceBuffer:Boolean = true
    /**
     * This is the effective buffer size passed to changeAudioApi. getRhinoValues sets it to
     * deviceBufferSize or customBufferSize depending on useDeviceBuffer, and saveCustomBufferSize
     * overwrites it.
     */
    private var rhinoBufferSize = 192
    private var deviceBufferSize:Int = 192
    private var customBufferSize:Int = 192

    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_option)

        val leftPanel = findViewById<LinearLayout>(R.id.optionLeftPanel)
        // The width is divided before multiplying, so the panels split 40/60 after truncation: a
        // width of 1080 gives 108*4=432 and 108*6=648, and 1085 gives the same values.
        leftPanel.layoutParams.width = Gateway.WIDTH/10*4
        val  rightPanel = findViewById<LinearLayout>(R.id.optionRightPanel)
        rightPanel.layoutParams.width = Gateway.WIDTH/10*6

        // "userVolume" is a separate store that only setDefault and callDefault use. The single
        // editor created here is reused for all their writes.
        userSetting = getSharedPreferences("userVolume", MODE_PRIVATE)
        userEditor = userSetting.edit()

        setButtons()
        setNCall()

        // Unused instrument rows are only hidden. Their sliders are still wired by setButtons, and
        // their volumes are still saved and restored.
        if(Config.APP_NAME == "drumloopmaker"){
            val bass = findViewById<LinearLayout>(R.id.inst_bass)
            bass.visibility = View.GONE
            val key = findViewById<LinearLayout>(R.id.inst_keyboard)
            key.visibility = View.GONE
            val guitar = findViewById<LinearLayout>(R.id.inst_guitar)
            guitar.visibility = View.GONE
        } else if(Config.APP_NAME == "bassloopmaker" || Config.APP_NAME == "chord") {
            val guitar = findViewById<LinearLayout>(R.id.inst_guitar)
            guitar.visibility = View.GONE
        }
    }

    /**
     * Volumes load first, then the switches, then the buffer controls. controlBuffer comes last
     * because it reads device audio properties and builds the popup.
     */
    override fun setButtons(){
        getMaster()
        getDrum()
        getBass()
        getKey()
        getGuitar()
        getFromTop()
        getStandby()
        getRepeatAtEnd()
        controlBuffer()
    }

    private fun getMaster(){
        masterVol = optionSetting.getInt("masterVolInt", InitialVol.MasterVol)
        val masterVolView = findViewById<TextView>(R.id.masterVolView)
        masterVolView.text = masterVol.toString()
        val masterVolSeek = findViewById<SeekBar>(R.id.masterVolSeek)
        // The max must be set before the progress, because SeekBar clamps progress to the current
        // max. With the default max of 100, a saved 120 would otherwise show as 100.
        masterVolSeek.max = 127
        val masterSeek = findViewById<SeekBar>(R.id.masterVolSeek)
        masterSeek.progress = masterVol
        val seekBar = findViewById<SeekBar>(R.id.masterVolSeek)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Programmatic progress changes, such as those made in callDefault, arrive with
                // fromUser false. They are skipped here because callDefault sends its own engine
                // events.
                if (fromUser) {
                    masterVol = progress
                    val mView = findViewById<TextView>(R.id.masterVolView)
                    mView.text = masterVol.toString()
                    EVENT.changeMasterVol(masterVol)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // The value is persisted only when the thumb is released, not on every step of a drag.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                optionEditor.putInt("masterVolInt", masterVol)
                optionEditor.apply()
            }
        })
        // Master volume is the only channel pushed to the engine when the screen opens. The
        // instrument channels are sent only when moved or restored.
        EVENT.changeMasterVol(masterVol)
    }

    private fun getDrum(){
        drumVol = optionSetting.getInt("drumVol", InitialVol.DrumVol)
        val drumVolView = findViewById<TextView>(R.id.drumVolView)
        drumVolView.text = drumVol.toString()
        val drumVolSeek = findViewById<SeekBar>(R.id.drumVolSeek)
        drumVolSeek.max = 127
        val drumSeek = findViewById<SeekBar>(R.id.drumVolSeek)
        drumSeek.progress = drumVol
        val seekBar = findViewById<SeekBar>(R.id.drumVolSeek)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    drumVol = progress
                    findViewById<TextView>(R.id.drumVolView).text = drumVol.toString()
                    // Instrument channels go through volumeChange with their Channel, while master
                    // uses changeMasterVol.
                    EVENT.volumeChange(Channel.drum, drumVol)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar){
                optionEditor.putInt("drumVol", drumVol)
                optionEditor.apply()
            }
        })
    }
    private fun getBass(){
        bassVol = optionSetting.getInt("bassVol", InitialVol.BassVol)
        val bassVolView = findViewById<TextView>(R.id.bassVolView)
        bassVolView.text = bassVol.toString()
        val bassVolSeek = findViewById<SeekBar>(R.id.bassVolSeek)
        bassVolSeek.max = 127
        val bassSeek = findViewById<SeekBar>(R.id.bassVolSeek)
        bassSeek.progress = bassVol
        val seekBar = findViewById<SeekBar>(R.id.bassVolSeek)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    bassVol = progress
                    val bView = findViewById<TextView>(R.id.bassVolView)
                    bView.text = bassVol.toString()
                    EVENT.volumeChange(Channel.bass, bassVol)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                optionEditor.putInt("bassVol", bassVol)
                optionEditor.apply()
            }
        })
    }
    private fun getKey(){
        keyVol = optionSetting.getInt("keyVol", InitialVol.KeyVol)
        val keyVolView = findViewById<TextView>(R.id.keyVolView)
        keyVolView.text = keyVol.toString()
        val keyVolSeek = findViewById<SeekBar>(R.id.keyVolSeek)
        keyVolSeek.max = 127
        val keySeek = findViewById<SeekBar>(R.id.keyVolSeek)
        keySeek.progress = keyVol
        val seekBar = findViewById<SeekBar>(R.id.keyVolSeek)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    keyVol = progress
                    val kView = findViewById<TextView>(R.id.keyVolView)
                    kView.text = keyVol.toString()
                    EVENT.volumeChange(Channel.key, keyVol)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                optionEditor.putInt("keyVol", keyVol)
                optionEditor.apply()
            }
        })
    }
    private fun getGuitar(){
        guitarVol = optionSetting.getInt("guitarVol", InitialVol.GuitarVol)
        val guitarVolView = findViewById<TextView>(R.id.guitarVolView)
        guitarVolView.text = guitarVol.toString()
        val guitarVolSeek = findViewById<SeekBar>(R.id.guitarVolSeek)
        guitarVolSeek.max = 127
        val guitarSeek = findViewById<SeekBar>(R.id.guitarVolSeek)
        guitarSeek.progress = guitarVol
        val seekBar = findViewById<SeekBar>(R.id.guitarVolSeek)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    guitarVol = progress
                    val gView = findViewById<TextView>(R.id.guitarVolView)
                    gView.text = guitarVol.toString()
                    EVENT.volumeChange(Channel.guitar, guitarVol)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                optionEditor.putInt("guitarVol", guitarVol)
                optionEditor.apply()
            }
        })
    }

    private fun getFromTop(){
        fromTop = optionSetting.getBoolean("fromTop", true)
        val fromTopSw = findViewById<Switch>(R.id.fromTopSw)
        // The switch is checked before the listener is attached, so loading the saved state does
        // not write it back.
        fromTopSw.isChecked = fromTop
        val fTSw = findViewById<Switch>(R.id.fromTopSw)
        // Every toggle persists immediately, and the same listener also fires when callDefault
        // sets isChecked.
        fTSw.setOnCheckedChangeListener { _, isChecked ->
            fromTop = isChecked
            optionEditor.putBoolean("fromTop", fromTop)
            optionEditor.apply()
        }
    }

    private fun getStandby(){
        standbyPlay = optionSetting.getBoolean("standbyPlay", false)
        val standbySw = findViewById<Switch>(R.id.standbySw)
        standbySw.isChecked = standbyPlay
        val sSW = findViewById<Switch>(R.id.standbySw)
        sSW.setOnCheckedChangeListener { _, isChecked ->
            standbyPlay = isChecked
            optionEditor.putBoolean("standbyPlay", standbyPlay)
            optionEditor.apply()
        }
    }

    private fun getRepeatAtEnd(){
        repeatAtEnd = optionSetting.getBoolean("repeatAtEnd", true)
        val repeatSw = findViewById<Switch>(R.id.repeatAtEndSw)
        repeatSw.isChecked = repeatAtEnd
        val rAESW = findViewById<Switch>(R.id.repeatAtEndSw)
        rAESW.setOnCheckedChangeListener { _, isChecked ->
            repeatAtEnd = isChecked
            optionEditor.putBoolean("repeatAtEnd", repeatAtEnd)
            optionEditor.apply()
        }
    }

    /**
     * Snapshots only the volumes and the three switches into "userVolume". The buffer size and
     * audio API are not part of the snapshot.
     */
    override fun setDefault(){
        userEditor.putInt("masterVolInt", masterVol)
        userEditor.putInt("drumVol", drumVol)
        userEditor.putInt("bassVol", bassVol)
        userEditor.putInt("keyVol", keyVol)
        userEditor.putInt("guitarVol", guitarVol)
        userEditor.putBoolean("fromTop", fromTop)
        userEditor.putBoolean("repeatAtEnd", repeatAtEnd)
        userEditor.putBoolean("standbyPlay", standbyPlay)
        userEditor.apply()
    }

    /**
     * Restores the "userVolume" snapshot, falling back to InitialVol and fixed booleans when a key
     * is missing. Each value updates the field, its label, its control, optionEditor and the
     * engine. Setting progress here does not re-enter the slider listeners' engine calls, because
     * fromUser is false. A single apply at the end commits all the puts.
     */
    override fun callDefault(){
        masterVol = userSetting.getInt("masterVolInt",InitialVol.MasterVol)
        EVENT.changeMasterVol(masterVol)
        findViewById<TextView>(R.id.masterVolView).text = masterVol.toString()
        findViewById<SeekBar>(R.id.masterVolSeek).progress = masterVol
        optionEditor.putInt("masterVolInt", masterVol)
        EVENT.changeMasterVol(masterVol)
        drumVol = userSetting.getInt("drumVol",InitialVol.DrumVol)
        findViewById<TextView>(R.id.drumVolView).text = drumVol.toString()
        findViewById<SeekBar>(R.id.drumVolSeek).progress = drumVol
        optionEditor.putInt("drumVol", drumVol)
        EVENT.volumeChange(Channel.drum, drumVol)
        bassVol = userSetting.getInt("bassVol",InitialVol.BassVol)
        findViewById<TextView>(R.id.bassVolView).text = bassVol.toString()
        findViewById<SeekBar>(R.id.bassVolSeek).progress = bassVol
        optionEditor.putInt("bassVol", bassVol)
        EVENT.volumeChange(Channel.bass, bassVol)
        keyVol = userSetting.getInt("keyVol",InitialVol.KeyVol)
        findViewById<TextView>(R.id.keyVolView).text = keyVol.toString()
        findViewById<SeekBar>(R.id.keyVolSeek).progress = keyVol
        optionEditor.putInt("keyVol", keyVol)
        EVENT.volumeChange(Channel.key, keyVol)
        guitarVol = userSetting.getInt("guitarVol",InitialVol.GuitarVol)
        findViewById<TextView>(R.id.guitarVolView).text = guitarVol.toString()
        findViewById<SeekBar>(R.id.guitarVolSeek).progress = guitarVol
        optionEditor.putInt("guitarVol", guitarVol)
        EVENT.volumeChange(Channel.guitar, guitarVol)
        fromTop = userSetting.getBoolean("fromTop",false)
        // Setting isChecked fires the listener attached in getFromTop, which also saves fromTop.
        // The same happens for the other two switches below.
        findViewById<Switch>(R.id.fromTopSw).isChecked = fromTop
        optionEditor.putBoolean("fromTop", fromTop)
        repeatAtEnd = userSetting.getBoolean("repeatAtEnd",true)
        findViewById<Switch>(R.id.repeatAtEndSw).isChecked = repeatAtEnd
        optionEditor.putBoolean("repeatAtEnd", repeatAtEnd)
        standbyPlay = userSetting.getBoolean("standbyPlay",false)
        findViewById<Switch>(R.id.standbySw).isChecked = standbyPlay
        optionEditor.putBoolean("standbyPlay", standbyPlay)
        optionEditor.apply()
    }

    /**
     * getRhinoValues must run first so that deviceBufferSize, customBufferSize and rhinoBufferSize
     * are loaded before the views show them.
     */
    private fun controlBuffer(){
        getRhinoValues()

        popAnimate = PopAnimate()

        findViewById<Button>(R.id.bufferToggle).visibility = View.VISIBLE
        // The popup starts hidden on every creation, and the toggle decides between show and hide
        // by checking for GONE.
        findViewById<LinearLayout>(R.id.bufferPopup).visibility = View.GONE

        findViewById<Button>(R.id.bufferToggle).setOnClickListener { _ ->
            if(findViewById<LinearLayout>(R.id.bufferPopup).visibility == View.GONE) {
                popAnimate.showPopup(findViewById<LinearLayout>(R.id.bufferPopup))
            } else {
                popAnimate.hidePopup(findViewById<LinearLayout>(R.id.bufferPopup))
            }
        }

        // The API choice is shown only when FLUID_SYNTH reports AAudio support. Otherwise the
        // radio group keeps its layout visibility.
        if(FLUID_SYNTH.aAudioSupported){
            findViewById<RadioGroup>(R.id.audioApiRG).visibility = View.VISIBLE
            // The listener is cleared before the current API is checked, so showing the saved
            // selection does not call saveAudioApi or restart the engine.
            findViewById<RadioGroup>(R.id.audioApiRG).setOnCheckedChangeListener(null)

            if (FLUID_SYNTH.apiSelection == FluidSynth.apiAAudio) findViewById<RadioButton>(R.id.audioAAudio).isChecked = true
            else findViewById<RadioButton>(R.id.audioOpenSLES).isChecked = true
            findViewById<RadioGroup>(R.id.audioApiRG).setOnCheckedChangeListener(object :RadioGroup.OnCheckedChangeListener{
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    if (checkedId == R.id.audioAAudio) {
                        saveAudioApi(FluidSynth.apiAAudio)
                        // Switching the API reuses rhinoBufferSize, so the engine keeps whichever
                        // buffer size is currently in effect.
                        FLUID_SYNTH.changeAudioApi(FluidSynth.apiAAudio,rhinoBufferSize)
                    } else if (checkedId == R.id.audioOpenSLES) {
                        saveAudioApi(FluidSynth.apiOpenSLES)
                        FLUID_SYNTH.changeAudioApi(FluidSynth.apiOpenSLES,rhinoBufferSize)
                    }
                }
            })
        }

        findViewById<TextView>(R.id.deviceBufferSizeView).text = deviceBufferSize.toString()

        if(useDeviceBuffer) findViewById<TextView>(R.id.currentBufferSizeView).text = deviceBufferSize.toString()
        else findViewById<TextView>(R.id.currentBufferSizeView).text = customBufferSize.toString()
        findViewById<Switch>(R.id.useDeviceBufferSw).isChecked = useDeviceBuffer


        // The listener is kept in a field so the spinner can detach and reattach it. Turning the
        // switch on with device 192 and custom 256 sets the engine to 192 and saves 192 as the
        // custom size. Turning it off only saves false, and the engine keeps its size until a
        // spinner pick.
        useDeviceBufferSwListener = object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                saveUseDeviceBuffer(isChecked)
                if(isChecked){
                    if(deviceBufferSize != customBufferSize){
                        FLUID_SYNTH.changeEngineBufferSize(deviceBufferSize)
                        findViewById<TextView>(R.id.currentBufferSizeView).text = deviceBufferSize.toString()
                        saveCustomBufferSize(deviceBufferSize)
                    }
                    // Resetting to "---" hides any previous custom pick, and that position is
                    // ignored by onItemSelected.
                    findViewById<Spinner>(R.id.customBufferSpin).setSelection(0)
                }
            }

        }
        findViewById<Switch>(R.id.useDeviceBufferSw).setOnCheckedChangeListener(useDeviceBufferSwListener)

        // The listener below ignores position 0, so the Spinner's own initial selection report
        // does not change the buffer.
        findViewById<Spinner>(R.id.customBufferSpin).adapter = ArrayAdapter(this,R.layout.list_buffer,bufferSizeOption)

        findViewById<Spinner>(R.id.customBufferSpin).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                // Picking 256, for example, saves useDeviceBuffer false, sets the engine and label
                // to 256, and stores 256 as both customBufferSize and rhinoBufferSize.
                val selectedItem = bufferSizeOption[position]
                if (selectedItem is Int) {
                    saveUseDeviceBuffer(false)
                    FLUID_SYNTH.changeEngineBufferSize(selectedItem)
                    findViewById<TextView>(R.id.currentBufferSizeView).text = selectedItem.toString()
                    saveCustomBufferSize(selectedItem)
                    // Turn the switch off without triggering its listener
                    if(findViewById<Switch>(R.id.useDeviceBufferSw).isChecked) {
                        findViewById<Switch>(R.id.useDeviceBufferSw).setOnCheckedChangeListener(null)
                        findViewById<Switch>(R.id.useDeviceBufferSw).isChecked = false
                        findViewById<Switch>(R.id.useDeviceBufferSw).setOnCheckedChangeListener(useDeviceBufferSwListener)
                    }
                }
            }
            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }
    }

    /**
     * Reads the saved buffer choice through a new PrefsHandler, then the device's output sample
     * rate and frames per buffer. AudioManager returns these as Strings, which are converted with
     * toInt. With useDeviceBuffer false and a custom size of 256, rhinoBufferSize becomes 256.
     * With no saved values it is the device size.
     */
    private fun getRhinoValues(){
        val settings = PrefsHandler(this)

        useDeviceBuffer = settings.optionSetting.getBoolean("useDeviceBuffer",true)
        customBufferSize = settings.optionSetting.getInt("customBufferSize",192)

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        rhinoSampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE).toInt()
        deviceBufferSize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER).toInt()
        rhinoBufferSize = if (useDeviceBuffer) deviceBufferSize else customBufferSize

    }

    /**
     * Sets the engine's selection before persisting it. The caller then calls changeAudioApi to
     * apply the change.
     */
    private fun saveAudioApi(audioApi:Int){
        FLUID_SYNTH.apiSelection = audioApi
        optionEditor.putInt("customAudioApi",audioApi)
        optionEditor.apply()
    }

    /**
     * Changes only the flag, not rhinoBufferSize. The callers apply and save a size separately.
     */
    fun saveUseDeviceBuffer(enabled: Boolean){
        useDeviceBuffer = enabled
        optionEditor.putBoolean("useDeviceBuffer", enabled)
        optionEditor.apply()
    }

    /**
     * Also updates rhinoBufferSize, so a later API switch restarts the engine with this size.
     */
    fun saveCustomBufferSize(size:Int){
        rhinoBufferSize = size
        customBufferSize = size
        optionEditor.putInt("customBufferSize", customBufferSize)
        optionEditor.apply()
    }

    /**
     * Assigned in controlBuffer before the spinner can use it. Reading it before controlBuffer has
     * run throws UninitializedPropertyAccessException.
     */
    lateinit var useDeviceBufferSwListener : CompoundButton.OnCheckedChangeListener

    // An open buffer popup is closed first instead of leaving the screen
    override fun onBackPressed() {
        var popupClosed = false
        // The popup is hidden directly here, without the PopAnimate hide used by the toggle
        // button.
        if(findViewById<LinearLayout>(R.id.bufferPopup).visibility == View.VISIBLE) {
            popupClosed = true
            findViewById<LinearLayout>(R.id.bufferPopup).visibility = View.GONE
        }
        if(!popupClosed) super.onBackPressed()
    }
}
