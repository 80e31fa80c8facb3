/*
 * Replacement for the native part of the outside MOD player com.examples.modplayer.PlayerThread:
 * the JNI glue for stubs/java/com/examples/modplayer/PlayerThread.java, written from its callers.
 * The decoding is handed to Debian's libmodplug. Built into libmodplayer.so.
 */
#include <jni.h>
#include <stdint.h>
#include <libmodplug/modplug.h>

/* The loaded tune. The Java natives are static synchronized, so one call runs at a time. */
static ModPlugFile *mod = NULL;
static int16_t pcm[4096];

static void unload(void)
{
	if (mod != NULL) {
		ModPlug_Unload(mod);
		mod = NULL;
	}
}

/* Loads the MOD in data (the whole array; libmodplug finds its end), 16-bit stereo at rate,
   following backward jumps forever. A tune libmodplug cannot read leaves no tune (silence). */
JNIEXPORT void JNICALL
Java_com_examples_modplayer_PlayerThread_nativeLoad(JNIEnv *env, jclass cls, jbyteArray data, jint rate)
{
	ModPlug_Settings s;
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *bytes;

	ModPlug_GetSettings(&s);
	s.mChannels = 2;
	s.mBits = 16;
	s.mFrequency = rate;
	s.mResamplingMode = MODPLUG_RESAMPLE_LINEAR;
	s.mLoopCount = -1;
	ModPlug_SetSettings(&s);

	unload();
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (bytes == NULL)
		return;
	/* libmodplug copies what it needs */
	mod = ModPlug_Load(bytes, len);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/* Renders up to buf's length of PCM into buf, scaled by volume / 255; returns the bytes written
   (0 with no tune). */
JNIEXPORT jint JNICALL
Java_com_examples_modplayer_PlayerThread_nativeRead(JNIEnv *env, jclass cls, jbyteArray buf, jint volume)
{
	int len = (*env)->GetArrayLength(env, buf);
	int n, i;

	if (mod == NULL)
		return 0;
	if (volume < 0)
		volume = 0;
	if (volume > 255)
		volume = 255;
	if (len > (int) sizeof pcm)
		len = sizeof pcm;
	n = ModPlug_Read(mod, pcm, len & ~3);
	if (n == 0) {
		/* Debian's libmodplug loops only on a backward jump, so a tune that just ends is
		   started again */
		ModPlug_Seek(mod, 0);
		n = ModPlug_Read(mod, pcm, len & ~3);
	}
	for (i = 0; i < n / 2; i++)
		pcm[i] = pcm[i] * volume / 255;
	(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) pcm);
	return n;
}

JNIEXPORT void JNICALL
Java_com_examples_modplayer_PlayerThread_CloseLIBMODPLUG(JNIEnv *env, jclass cls)
{
	unload();
}
