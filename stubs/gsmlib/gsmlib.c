/*
 * Stand-in for the native library "gsmlib" that GSMCodec loads: the four JNI methods of
 * com.telraren.wave.thinclient.media.GSMCodec, handed on to libgsm (GSM 06.10,
 * 160 16-bit samples <-> 33 bytes). Built by the pom into target/native/libgsmlib.so.
 */
#include <jni.h>
#include <gsm.h>

#define SAMPLES_PER_FRAME 160
#define BYTES_PER_FRAME 33

/* One state each way: libgsm keeps encoder and decoder history in the same struct. */
static gsm encoder = NULL;
static gsm decoder = NULL;

JNIEXPORT jint JNICALL Java_com_telraren_wave_thinclient_media_GSMCodec_InitLib(JNIEnv *env, jobject obj)
{
	if (encoder == NULL) encoder = gsm_create();
	if (decoder == NULL) decoder = gsm_create();
	return encoder != NULL && decoder != NULL ? 1 : 0;
}

/* Encodes whole frames of length samples from offset; returns the bytes written. */
JNIEXPORT jint JNICALL Java_com_telraren_wave_thinclient_media_GSMCodec_Encode(JNIEnv *env, jobject obj,
		jshortArray buffer, jint offset, jint length, jbyteArray encodedBuffer, jint encodedNumBytes)
{
	gsm_signal samples[SAMPLES_PER_FRAME];
	gsm_frame frame;
	jint frames = length / SAMPLES_PER_FRAME, i;

	if (encoder == NULL) return 0;
	if (frames > encodedNumBytes / BYTES_PER_FRAME) frames = encodedNumBytes / BYTES_PER_FRAME;
	for (i = 0; i < frames; i++) {
		(*env)->GetShortArrayRegion(env, buffer, offset + i * SAMPLES_PER_FRAME, SAMPLES_PER_FRAME, samples);
		gsm_encode(encoder, samples, frame);
		(*env)->SetByteArrayRegion(env, encodedBuffer, i * BYTES_PER_FRAME, BYTES_PER_FRAME, (jbyte *) frame);
	}
	return frames * BYTES_PER_FRAME;
}

/* Decodes whole frames; returns the samples written. */
JNIEXPORT jint JNICALL Java_com_telraren_wave_thinclient_media_GSMCodec_Decode(JNIEnv *env, jobject obj,
		jbyteArray encodedBuffer, jint encodedNumBytes, jshortArray buffer, jint bufferNumShorts)
{
	gsm_signal samples[SAMPLES_PER_FRAME];
	gsm_frame frame;
	jint frames = encodedNumBytes / BYTES_PER_FRAME, i;

	if (decoder == NULL) return 0;
	if (frames > bufferNumShorts / SAMPLES_PER_FRAME) frames = bufferNumShorts / SAMPLES_PER_FRAME;
	for (i = 0; i < frames; i++) {
		(*env)->GetByteArrayRegion(env, encodedBuffer, i * BYTES_PER_FRAME, BYTES_PER_FRAME, (jbyte *) frame);
		if (gsm_decode(decoder, frame, samples) < 0) break;
		(*env)->SetShortArrayRegion(env, buffer, i * SAMPLES_PER_FRAME, SAMPLES_PER_FRAME, samples);
	}
	return i * SAMPLES_PER_FRAME;
}

JNIEXPORT jint JNICALL Java_com_telraren_wave_thinclient_media_GSMCodec_Close(JNIEnv *env, jobject obj)
{
	if (encoder != NULL) gsm_destroy(encoder);
	if (decoder != NULL) gsm_destroy(decoder);
	encoder = decoder = NULL;
	return 0;
}
