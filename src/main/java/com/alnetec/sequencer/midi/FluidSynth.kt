package com.alnetec.sequencer.midi

import com.alnetec.rhino.Channel
import com.alnetec.sequencer.Sequencer

/**
 * Manage FluidSynth
 */
class FluidSynth{

    /**
     * Starts as AAudio and is only overwritten by initAudioEngine or by what it passes to setAPI.
     */
    var apiSelection = apiAAudio

    // Load native library on init
    init {
        // Runs on every construction, before any external method can be called; a missing library
        // fails here rather than at the first native call.
        System.loadLibrary("fluidsynth")
    }

    var aAudioSupported = true

    /**
     *
     * Create the audio engine.
     * OpenSLES is selected when AAudio is not supported,
     * otherwise [customApi] is used.
     *
     */
    fun initAudioEngine(rhinoSampleRate: Int, rhinoBufferSize: Int, customApi: Int){
        createEngine()
        aAudioSupported = isAAudioSupported()
        // OpenSLES is forced whenever AAudio is unavailable, so customApi is ignored on such
        // devices.
        apiSelection = if (!aAudioSupported) apiOpenSLES else customApi
        // Order matters: the engine must exist before an API is chosen, and the API before sample
        // rate and buffer size are applied.
        setAPI(apiSelection)
        initRhinoValues(rhinoSampleRate, rhinoBufferSize)
        setEffectOn(true)
    }

    fun initFluidSynth(sf2filePath: String){
        // The soundfont is loaded first so the bank and program changes below resolve against it.
        initiate(sf2filePath)
        Sequencer.EVENT.apply {
            bankChange(Channel.bass, 0)
            programChange(Channel.bass, 33)
            bankChange(Channel.key, 0)
            programChange(Channel.key, 4)
            bankChange(Channel.guitar, 0)
            programChange(Channel.guitar, 24)
            // Channel 9 uses bank 128, the drum bank in General MIDI soundfonts; the other
            // channels use bank 0.
            bankChange(Channel.drum, 128)
            programChange(Channel.drum, 0)
        }
    }

    /**
     * Change the FontSet
     * @param soundFont is changed currently selected sound font set.
     * @param instrument is the instrument to look up the bank and program for.
     */
    fun changeFont(instrument: String, channel: Int, soundFont: String){
        // The soundfont name is normalised by checkSoundFont first; a null result leaves the
        // channel's current bank and program unchanged.
        val bankProg =
            BankProgram(instrument).getBankProg(RhinoUtil.checkSoundFont(soundFont))
        bankProg?.let { nums ->
            Sequencer.EVENT.apply {
                // The bank is sent before the program so that the program change selects within
                // the new bank.
                bankChange(channel, nums[0])
                programChange(channel, nums[1])
            }
        }
    }
    /**
     * The buffer size is applied after the API switch, so it targets the newly selected API.
     */
    fun changeAudioApi(seleApi: Int, bufferSize: Int) {
        setAPI(seleApi)
        changeEngineBufferSize(bufferSize)
    }
    /**
     * Both sound off and controller reset are sent on every channel, which silences releasing
     * notes and clears sustain.
     */
    fun stopAllTablePlay(){
        for (i in Channel.range) {
            Sequencer.EVENT.apply {
                allSoundOff(i)
                allControlOff(i)
            }
        }
    }

    /** Methods */
    external fun playMidi(midiPath: String): Boolean
    external fun stopMidi()
    external fun changeEngineBufferSize(bufferSize: Int)
    external fun resumeEngine()
    external fun puaseEngine()
    external fun destroySynth()
    external fun deleteEngine()
    external fun setPlaybackDeviceId(deviceId: Int)
    private external fun createEngine(): Boolean
    private external fun setAPI(apiType: Int): Boolean
    private external fun initiate(sf2path: String)
    private external fun isAAudioSupported(): Boolean
    private external fun initRhinoValues(sampleRate: Int, bufferSize: Int)
    private external fun setEffectOn(isEffectOn: Boolean)

    /** Companion objects */
    companion object {
        /** oboe API is AAudio. */
        const val apiAAudio: Int = 0
        /** oboe API is OpenSLES. */
        const val apiOpenSLES: Int = 1
    }
}
