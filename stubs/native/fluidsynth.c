/*
 * Stand-in for the native synth engine libfluidsynth, written from the app's `external fun`
 * declarations (FluidSynth.kt and Event.kt): each call writes one line with its name and
 * arguments to stderr and plays no sound. When SYNTH_LOG names a file, the lines go there too.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define FS(name) Java_com_alnetec_sequencer_midi_FluidSynth_##name
#define EV(name) Java_com_alnetec_sequencer_midi_Event_##name

static void emit(const char *line) {
    static FILE *copy = NULL;
    fprintf(stderr, "%s\n", line);
    fflush(stderr);
    if (copy == NULL && getenv("SYNTH_LOG") != NULL) copy = fopen(getenv("SYNTH_LOG"), "a");
    if (copy != NULL) { fprintf(copy, "%s\n", line); fflush(copy); }
}

static void logString(JNIEnv *env, const char *name, jstring value) {
    char line[1024];
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(line, sizeof line, "%s %s", name, text);
    emit(line);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

static void logInts(const char *name, int count, int a, int b, int c) {
    char line[256];
    if (count == 0) snprintf(line, sizeof line, "%s", name);
    else if (count == 1) snprintf(line, sizeof line, "%s %d", name, a);
    else if (count == 2) snprintf(line, sizeof line, "%s %d %d", name, a, b);
    else snprintf(line, sizeof line, "%s %d %d %d", name, a, b, c);
    emit(line);
}

/* FluidSynth */
JNIEXPORT jboolean JNICALL FS(playMidi)(JNIEnv *env, jobject self, jstring path) { logString(env, "playMidi", path); return JNI_TRUE; }
JNIEXPORT void JNICALL FS(stopMidi)(JNIEnv *env, jobject self) { logInts("stopMidi", 0, 0, 0, 0); }
JNIEXPORT void JNICALL FS(changeEngineBufferSize)(JNIEnv *env, jobject self, jint size) { logInts("changeEngineBufferSize", 1, size, 0, 0); }
JNIEXPORT void JNICALL FS(resumeEngine)(JNIEnv *env, jobject self) { logInts("resumeEngine", 0, 0, 0, 0); }
JNIEXPORT void JNICALL FS(puaseEngine)(JNIEnv *env, jobject self) { logInts("puaseEngine", 0, 0, 0, 0); }
JNIEXPORT void JNICALL FS(destroySynth)(JNIEnv *env, jobject self) { logInts("destroySynth", 0, 0, 0, 0); }
JNIEXPORT void JNICALL FS(deleteEngine)(JNIEnv *env, jobject self) { logInts("deleteEngine", 0, 0, 0, 0); }
JNIEXPORT void JNICALL FS(setPlaybackDeviceId)(JNIEnv *env, jobject self, jint id) { logInts("setPlaybackDeviceId", 1, id, 0, 0); }
JNIEXPORT jboolean JNICALL FS(createEngine)(JNIEnv *env, jobject self) { logInts("createEngine", 0, 0, 0, 0); return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FS(setAPI)(JNIEnv *env, jobject self, jint api) { logInts("setAPI", 1, api, 0, 0); return JNI_TRUE; }
JNIEXPORT void JNICALL FS(initiate)(JNIEnv *env, jobject self, jstring path) { logString(env, "initiate", path); }
JNIEXPORT jboolean JNICALL FS(isAAudioSupported)(JNIEnv *env, jobject self) { logInts("isAAudioSupported", 0, 0, 0, 0); return JNI_TRUE; }
JNIEXPORT void JNICALL FS(initRhinoValues)(JNIEnv *env, jobject self, jint rate, jint size) { logInts("initRhinoValues", 2, rate, size, 0); }
JNIEXPORT void JNICALL FS(setEffectOn)(JNIEnv *env, jobject self, jboolean on) { logInts("setEffectOn", 1, on, 0, 0); }

/* Event */
JNIEXPORT void JNICALL EV(noteOn)(JNIEnv *env, jobject self, jint chan, jint key, jint velo) { logInts("noteOn", 3, chan, key, velo); }
JNIEXPORT void JNICALL EV(noteOff)(JNIEnv *env, jobject self, jint chan, jint key) { logInts("noteOff", 2, chan, key, 0); }
JNIEXPORT void JNICALL EV(pitchBend)(JNIEnv *env, jobject self, jint chan, jint value) { logInts("pitchBend", 2, chan, value, 0); }
JNIEXPORT void JNICALL EV(pedalControl)(JNIEnv *env, jobject self, jint chan, jint num, jint value) { logInts("pedalControl", 3, chan, num, value); }
JNIEXPORT void JNICALL EV(allNoteOff)(JNIEnv *env, jobject self, jint chan) { logInts("allNoteOff", 1, chan, 0, 0); }
JNIEXPORT void JNICALL EV(allSoundOff)(JNIEnv *env, jobject self, jint chan) { logInts("allSoundOff", 1, chan, 0, 0); }
JNIEXPORT void JNICALL EV(allControlOff)(JNIEnv *env, jobject self, jint chan) { logInts("allControlOff", 1, chan, 0, 0); }
JNIEXPORT void JNICALL EV(programChange)(JNIEnv *env, jobject self, jint chan, jint prog) { logInts("programChange", 2, chan, prog, 0); }
JNIEXPORT void JNICALL EV(bankChange)(JNIEnv *env, jobject self, jint chan, jint bank) { logInts("bankChange", 2, chan, bank, 0); }
JNIEXPORT void JNICALL EV(controlChange)(JNIEnv *env, jobject self, jint chan, jint num, jint value) { logInts("controlChange", 3, chan, num, value); }
JNIEXPORT void JNICALL EV(changeMasterVol)(JNIEnv *env, jobject self, jint value) { logInts("changeMasterVol", 1, value, 0, 0); }
JNIEXPORT void JNICALL EV(volumeChange)(JNIEnv *env, jobject self, jint chan, jint value) { logInts("volumeChange", 2, chan, value, 0); }
JNIEXPORT void JNICALL EV(setPitchBendRange)(JNIEnv *env, jobject self, jint chan, jint value) { logInts("setPitchBendRange", 2, chan, value, 0); }
