/*
 * revjapi.c - a plain stand-in for the application host's native client API (JNI library "revjapi").
 *
 * The host and its engines can't be had here; this file only lets OEngine's code run. It holds the
 * natives that OEngine calls and nothing more. Engines, queues and requests are small positive
 * handles from tables guarded by one mutex. Every program runs the same way: "RUN <program> <args>"
 * gives each single-quoted argument as one line of output, in order. A line that starts with '?'
 * asks for input (CAPI_ENGINE, the rest of the line as status text), and the text that the next
 * RevRespond hands in is then the next message, as a data row; any other line is a data row of one
 * column. After the last line comes CAPI_COMPLETE with empty status text.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define CAPI_DATA		2
#define CAPI_COMPLETE		3
#define CAPI_ENGINE		10

#define MAX_HANDLES		1024

typedef struct {
	int	used;
	char	*args;		/* the quoted arguments of the RUN command */
	char	*next;		/* where the next line starts in args */
	char	*message;	/* the current message's text */
	char	*reply;		/* the text handed in by RevRespond, given as the next message */
} Request;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int engines[MAX_HANDLES];
static int queues[MAX_HANDLES];		/* the engine handle a queue belongs to, 0 when free */
static Request requests[MAX_HANDLES];

/* the first free slot of a table, as a handle, or 0 when none is free */
static int take(int *table, int value)
{
	for (int h = 1; h < MAX_HANDLES; h++)
		if (table[h] == 0) {
			table[h] = value;
			return h;
		}
	return 0;
}

/* frees a slot of a table */
static jint release(int *table, jint h)
{
	pthread_mutex_lock(&lock);
	if (h > 0 && h < MAX_HANDLES)
		table[h] = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

static Request *request(jint h)
{
	return (h > 0 && h < MAX_HANDLES && requests[h].used) ? &requests[h] : NULL;
}

static void setMessage(Request *r, char *text)
{
	free(r->message);
	r->message = text;
}

static char *copy(const char *text, size_t len)
{
	char *out = malloc(len + 1);
	memcpy(out, text, len);
	out[len] = 0;
	return out;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevInitializeApi(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevTerminateApi(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevCreateEngine(JNIEnv *env, jobject self, jstring serverName, jstring appName, jint openMode, jint shutdownMode)
{
	if (appName == NULL || (*env)->GetStringLength(env, appName) == 0)
		return -1;
	pthread_mutex_lock(&lock);
	int h = take(engines, 1);
	pthread_mutex_unlock(&lock);
	return h > 0 ? h : -1;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevCloseEngine(JNIEnv *env, jobject self, jint engine)
{
	return release(engines, engine);
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevCreateQueue(JNIEnv *env, jobject self, jint engine, jstring queueName, jstring appName, jstring user, jstring password)
{
	int h = 0;
	pthread_mutex_lock(&lock);
	if (engine > 0 && engine < MAX_HANDLES && engines[engine])
		h = take(queues, engine);
	pthread_mutex_unlock(&lock);
	return h;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevCloseQueue(JNIEnv *env, jobject self, jint queue)
{
	return release(queues, queue);
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevSend(JNIEnv *env, jobject self, jint queue, jstring text, jint rsvp, jint msgMode, jint textLen)
{
	const char *command = (*env)->GetStringUTFChars(env, text, NULL);
	const char *program = strncmp(command, "RUN ", 4) == 0 ? command + 4 : NULL;
	const char *args = program ? strchr(program, ' ') : NULL;
	int h = -1;

	pthread_mutex_lock(&lock);
	if (args && queue > 0 && queue < MAX_HANDLES && queues[queue] && engines[queues[queue]]) {
		for (int i = 1; i < MAX_HANDLES; i++)
			if (!requests[i].used) {
				Request *r = &requests[i];
				memset(r, 0, sizeof *r);
				r->used = 1;
				r->args = strdup(args);
				r->next = r->args;
				h = i;
				break;
			}
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, text, command);
	return h;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevEndSend(JNIEnv *env, jobject self, jint h)
{
	return 0;
}

/* gives the request's next message */
static jint nextMessage(jint h)
{
	jint status = -1;
	pthread_mutex_lock(&lock);
	Request *r = request(h);
	if (r != NULL) {
		char *start = strchr(r->next, '\'');
		char *end = start ? strchr(start + 1, '\'') : NULL;
		if (r->reply != NULL) {
			setMessage(r, r->reply);
			r->reply = NULL;
			status = CAPI_DATA;
		} else if (end == NULL) {
			setMessage(r, strdup(""));
			status = CAPI_COMPLETE;
		} else {
			r->next = end + 1;
			start++;
			if (*start == '?') {
				setMessage(r, copy(start + 1, end - start - 1));
				status = CAPI_ENGINE;
			} else {
				setMessage(r, copy(start, end - start));
				status = CAPI_DATA;
			}
		}
	}
	pthread_mutex_unlock(&lock);
	return status;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevPoll(JNIEnv *env, jobject self, jint h)
{
	return nextMessage(h);
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevWait(JNIEnv *env, jobject self, jint h)
{
	return nextMessage(h);
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevEndRequest(JNIEnv *env, jobject self, jint h)
{
	pthread_mutex_lock(&lock);
	Request *r = request(h);
	if (r != NULL) {
		free(r->args);
		free(r->message);
		free(r->reply);
		memset(r, 0, sizeof *r);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevGetNumberOfColumns(JNIEnv *env, jobject self, jint h)
{
	return 1;
}

/* the current message's length, 0 when empty */
static jlong messageSize(jint h)
{
	pthread_mutex_lock(&lock);
	Request *r = request(h);
	jlong size = (r != NULL && r->message != NULL) ? (jlong)strlen(r->message) : 0;
	pthread_mutex_unlock(&lock);
	return size;
}

/* the current message's text as a Java string */
static jstring messageText(JNIEnv *env, jint h)
{
	pthread_mutex_lock(&lock);
	Request *r = request(h);
	jstring text = (*env)->NewStringUTF(env, (r != NULL && r->message != NULL) ? r->message : "");
	pthread_mutex_unlock(&lock);
	return text;
}

JNIEXPORT jlong JNICALL Java_com_evvovan_oesocketserver_OEngine_RevGetSizeOfColumn(JNIEnv *env, jobject self, jint h, jint column)
{
	return messageSize(h);
}

JNIEXPORT jstring JNICALL Java_com_evvovan_oesocketserver_OEngine_RevGetValueOfColumn(JNIEnv *env, jobject self, jint h, jint column, jlong size)
{
	return messageText(env, h);
}

JNIEXPORT jlong JNICALL Java_com_evvovan_oesocketserver_OEngine_RevGetSizeOfStatusText(JNIEnv *env, jobject self, jint h)
{
	return messageSize(h);
}

JNIEXPORT jstring JNICALL Java_com_evvovan_oesocketserver_OEngine_RevGetStatusText(JNIEnv *env, jobject self, jint h, jchar delimiter, jlong textLen)
{
	return messageText(env, h);
}

JNIEXPORT jint JNICALL Java_com_evvovan_oesocketserver_OEngine_RevRespond(JNIEnv *env, jobject self, jint h, jstring text)
{
	const char *answer = (*env)->GetStringUTFChars(env, text, NULL);
	pthread_mutex_lock(&lock);
	Request *r = request(h);
	if (r != NULL) {
		free(r->reply);
		r->reply = strdup(answer);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, text, answer);
	return 0;
}
