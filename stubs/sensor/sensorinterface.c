/*
 * A stand-in for the phone's accelerometer and the app's native monitor library "sensorinterface"
 * (SensorBridge's native methods), not the real ones. The accelerometer is a file of "x y z time"
 * lines (others are skipped), time in milliseconds from the start, named by the system property
 * tempo.sensor.file or, without it, the environment variable TEMPO_SENSOR_FILE. startMonitor
 * starts a thread that takes each line at its time after the start; getSamples returns those
 * taken so far as x, y, z, time.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thread;
static volatile int running;
static const char *state = "not started";
static float *samples;
static int length, size;

static void *take(void *file)
{
	struct timespec start, at;
	char line[100];
	float s[4];
	long ns;

	clock_gettime(CLOCK_MONOTONIC, &start);
	while (running && fgets(line, sizeof line, file)) {
		if (sscanf(line, "%f %f %f %f", &s[0], &s[1], &s[2], &s[3]) != 4)
			continue;
		ns = start.tv_nsec + (long) (s[3] * 1000000);
		at.tv_sec = start.tv_sec + ns / 1000000000;
		at.tv_nsec = ns % 1000000000;
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &at, NULL);
		pthread_mutex_lock(&lock);
		if (length == size)
			samples = realloc(samples, (size = size * 2 + 400) * sizeof(float));
		memcpy(samples + length, s, sizeof s);
		length += 4;
		pthread_mutex_unlock(&lock);
	}
	pthread_mutex_lock(&lock);
	if (running)
		state = "sensor file ended";
	pthread_mutex_unlock(&lock);
	fclose(file);
	return NULL;
}

JNIEXPORT void JNICALL Java_fi_fenrotec_mobile_android_tempo_sensor_SensorBridge_stop(JNIEnv *env, jobject obj)
{
	if (running) {
		running = 0;
		pthread_join(thread, NULL);
		state = "stopped";
	}
}

JNIEXPORT void JNICALL Java_fi_fenrotec_mobile_android_tempo_sensor_SensorBridge_startMonitor(JNIEnv *env, jobject obj)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring property = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "tempo.sensor.file"));
	const char *name = property ? (*env)->GetStringUTFChars(env, property, NULL) : getenv("TEMPO_SENSOR_FILE");
	FILE *file = name ? fopen(name, "r") : NULL;

	if (property)
		(*env)->ReleaseStringUTFChars(env, property, name);
	Java_fi_fenrotec_mobile_android_tempo_sensor_SensorBridge_stop(env, obj);
	length = 0;
	if (file == NULL) {
		state = "no sensor file";
		return;
	}
	state = "taking samples";
	running = 1;
	pthread_create(&thread, NULL, take, file);
}

JNIEXPORT jfloatArray JNICALL Java_fi_fenrotec_mobile_android_tempo_sensor_SensorBridge_getSamples(JNIEnv *env, jobject obj)
{
	jfloatArray array;

	pthread_mutex_lock(&lock);
	array = (*env)->NewFloatArray(env, length);
	(*env)->SetFloatArrayRegion(env, array, 0, length, samples);
	pthread_mutex_unlock(&lock);
	return array;
}

JNIEXPORT jstring JNICALL Java_fi_fenrotec_mobile_android_tempo_sensor_SensorBridge_getMessageJNI(JNIEnv *env, jobject obj)
{
	char message[100];

	pthread_mutex_lock(&lock);
	snprintf(message, sizeof message, "%s, %d samples", state, length / 4);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, message);
}

JNIEXPORT void JNICALL Java_fi_fenrotec_mobile_android_tempo_sensor_SensorBridge_reportLoop(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	fprintf(stderr, "sensorinterface: %s, %d samples\n", state, length / 4);
	pthread_mutex_unlock(&lock);
}
