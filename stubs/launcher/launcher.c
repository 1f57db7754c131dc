/*
 * A stand-in for the product's native launcher, which is not part of this tree. It does the
 * launcher's part for the library and no more: it creates the JVM in its own process, sets
 * ProcessInfo's static fields, registers the natives of ProcessInfo, RestartHook, ShutdownHook,
 * SysInfo and MessageHandler, and runs MainClass.main(args).
 *
 *   launcher --name NAME --state DIR [-J<jvm option>]... -cp CLASSPATH MainClass [args...]
 *   launcher PID EXECUTABLE [args...]   (the restarter that RestartHook starts)
 *   launcher --build-info               (prints what it is and when it was built)
 *
 * In DIR it holds NAME.lock (locked while it runs) and accepts messages at the Unix socket
 * NAME.sock. A frame on the socket is an int32 length n (-1: no message), then n bytes: int32
 * type, int32 flags (1: response expected, 2: data present) and the message data. All int32 are
 * big-endian.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <sys/utsname.h>
#include <unistd.h>

extern char **environ;

static JavaVM *gVm;
static char gLauncher[PATH_MAX];
static const char *gName, *gState, *gTitle;
static int gArgc;
static char **gArgv;
static JavaVMOption gOpts[256];
static int gNOpts;
static int gSock = -1;
static int gCleaned;
static struct utsname gUts;

static void endpoint(char *buf, const char *state, const char *name, const char *ext)
{
	snprintf(buf, sizeof(((struct sockaddr_un *) 0)->sun_path), "%s/%s.%s", state, name, ext);
}

static jobjectArray strings(JNIEnv *env, char **s, int n)
{
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, s[i]));
	return a;
}

static int readFully(int fd, void *buf, size_t n)
{
	for (ssize_t r; n > 0; n -= r, buf = (char *) buf + r)
		if ((r = read(fd, buf, n)) <= 0)
			return -1;
	return 0;
}

static int writeFully(int fd, const void *buf, size_t n)
{
	for (ssize_t r; n > 0; n -= r, buf = (const char *) buf + r)
		if ((r = write(fd, buf, n)) <= 0)
			return -1;
	return 0;
}

/* Writes a Message (or "no message" for NULL) as one frame. */
static int writeMessage(JNIEnv *env, int fd, jobject msg)
{
	int32_t head[4] = { htonl(-1) };
	if (msg == NULL)
		return writeFully(fd, head, 4);
	jclass c = (*env)->GetObjectClass(env, msg);
	jint type = (*env)->CallIntMethod(env, msg, (*env)->GetMethodID(env, c, "getType", "()I"));
	jboolean expected = (*env)->CallBooleanMethod(env, msg, (*env)->GetMethodID(env, c, "isResponseExpected", "()Z"));
	jbyteArray data = (*env)->CallObjectMethod(env, msg, (*env)->GetMethodID(env, c, "getRawData", "()[B"));
	jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
	jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	head[1] = htonl(8 + n);
	head[2] = htonl(type);
	head[3] = htonl((expected ? 1 : 0) | (data ? 2 : 0));
	int rc = writeFully(fd, head + 1, 12) || writeFully(fd, bytes, n);
	if (bytes)
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return rc;
}

/* Reads one frame: returns -1 on a broken frame, 0 for "no message", else 1 with the fields set. */
static int readFrame(JNIEnv *env, int fd, jint *type, jint *flags, jbyteArray *data)
{
	int32_t n, head[2];
	if (readFully(fd, &n, 4))
		return -1;
	if ((n = ntohl(n)) < 0)
		return 0;
	if (n < 8 || readFully(fd, head, 8))
		return -1;
	*type = ntohl(head[0]);
	*flags = ntohl(head[1]);
	char *buf = malloc(n - 8 + 1);
	int bad = readFully(fd, buf, n - 8);
	*data = NULL;
	if (!bad && (*flags & 2)) {
		*data = (*env)->NewByteArray(env, n - 8);
		(*env)->SetByteArrayRegion(env, *data, 0, n - 8, (jbyte *) buf);
	}
	free(buf);
	return bad ? -1 : 1;
}

/* Hands each incoming message to MessageHandler.incomingMessage and sends back its answer. */
static void *listener(void *unused)
{
	JNIEnv *env;
	JavaVMAttachArgs args = { JNI_VERSION_1_8, "Launcher message listener", NULL };
	(*gVm)->AttachCurrentThreadAsDaemon(gVm, (void **) &env, &args);
	jclass handler = (*env)->FindClass(env, "com/raldaro/common/launcher/message/MessageHandler");
	jmethodID incoming = (*env)->GetStaticMethodID(env, handler, "incomingMessage",
		"(IZ[BZ)Lcom/raldaro/common/launcher/message/Message;");
	for (int fd; (fd = accept(gSock, NULL, NULL)) >= 0 || errno == EINTR; close(fd)) {
		jint type, flags;
		jbyteArray data;
		(*env)->PushLocalFrame(env, 16);
		jobject reply = NULL;
		if (fd >= 0 && readFrame(env, fd, &type, &flags, &data) > 0) {
			reply = (*env)->CallStaticObjectMethod(env, handler, incoming, type, (jboolean) (flags & 1), data, JNI_FALSE);
			if ((*env)->ExceptionCheck(env))
				(*env)->ExceptionDescribe(env);
		}
		if (fd >= 0)
			writeMessage(env, fd, reply);
		(*env)->PopLocalFrame(env, NULL);
	}
	return NULL;
}

/* Closes the message endpoint; the lock goes with the process. */
static void cleanup(void)
{
	if (gCleaned++)
		return;
	char path[108];
	endpoint(path, gState, gName, "sock");
	unlink(path);
	shutdown(gSock, SHUT_RDWR);
}

static jstring getLauncher(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, gLauncher); }
static jstring getStateLocation(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, gState); }
static jstring getName(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, gName); }
static jlong getPid(JNIEnv *env, jclass c) { return getpid(); }
static jstring getProcessTitle(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, gTitle); }
static jstring getOsArch(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, gUts.machine); }
static void loggingShutDown(JNIEnv *env, jclass c, jstring path, jint level) { /* the stand-in keeps no log of its own */ }
static void nativeShutdown(JNIEnv *env, jclass c) { cleanup(); }
static jlong getTotalPhysicalMemory(JNIEnv *env, jclass c) { return (jlong) sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGESIZE) / (1024 * 1024); }

static jstring getSystemID(JNIEnv *env, jclass c)
{
	char id[128] = "";
	FILE *f = fopen("/etc/machine-id", "r");
	if (f == NULL || fgets(id, sizeof id, f) == NULL) {
		if (f)
			fclose(f);
		return NULL;
	}
	fclose(f);
	id[strcspn(id, "\n")] = 0;
	return (*env)->NewStringUTF(env, id);
}

static void setProcessTitle(JNIEnv *env, jclass c, jstring title)
{
	const char *s = (*env)->GetStringUTFChars(env, title, NULL);
	gTitle = strdup(s);
	int fd = open("/proc/self/comm", O_WRONLY);
	if (fd >= 0) {
		write(fd, s, strlen(s));
		close(fd);
	}
	(*env)->ReleaseStringUTFChars(env, title, s);
}

static jobjectArray vmOptions(JNIEnv *env, int from)
{
	char *s[256];
	for (int i = from; i < gNOpts; i++)
		s[i - from] = gOpts[i].optionString;
	return strings(env, s, gNOpts - from);
}

static jobjectArray getAllVmOptions(JNIEnv *env, jclass c) { return vmOptions(env, 0); }
static jobjectArray getUserVmOptions(JNIEnv *env, jclass c) { return vmOptions(env, 1); }

static jboolean isLauncherRunning(JNIEnv *env, jclass c, jstring name, jstring state)
{
	char path[108];
	const char *n = (*env)->GetStringUTFChars(env, name, NULL), *s = (*env)->GetStringUTFChars(env, state, NULL);
	endpoint(path, s, n, "lock");
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, state, s);
	int fd = open(path, O_RDONLY);
	if (fd < 0)
		return JNI_FALSE;
	jboolean held = flock(fd, LOCK_SH | LOCK_NB) != 0 && errno == EWOULDBLOCK;
	close(fd);
	return held;
}

/* The restarter, the pid to wait for, then the command line to run again. */
static jobjectArray getRestartArgs(JNIEnv *env, jclass c)
{
	char pid[32], *args[gArgc + 2];
	snprintf(pid, sizeof pid, "%d", (int) getpid());
	args[0] = args[2] = gLauncher;
	args[1] = pid;
	for (int i = 1; i < gArgc; i++)
		args[i + 2] = gArgv[i];
	return strings(env, args, gArgc + 2);
}

static jobject sendMessage(JNIEnv *env, jclass c, jstring name, jstring state, jobject msg)
{
	jclass ioe = (*env)->FindClass(env, "java/io/IOException");
	if (name == NULL || state == NULL) {
		(*env)->ThrowNew(env, ioe, "No launcher name or state location");
		return NULL;
	}
	struct sockaddr_un addr = { AF_UNIX };
	const char *n = (*env)->GetStringUTFChars(env, name, NULL), *s = (*env)->GetStringUTFChars(env, state, NULL);
	endpoint(addr.sun_path, s, n, "sock");
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, state, s);
	int fd = socket(AF_UNIX, SOCK_STREAM, 0);
	if (connect(fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
		char text[200];
		snprintf(text, sizeof text, "No launcher at %s: %s", addr.sun_path, strerror(errno));
		close(fd);
		(*env)->ThrowNew(env, ioe, text);
		return NULL;
	}
	jint type, flags;
	jbyteArray data;
	jobject reply = NULL;
	int got = writeMessage(env, fd, msg) ? -1 : readFrame(env, fd, &type, &flags, &data);
	close(fd);
	if (got < 0)
		(*env)->ThrowNew(env, ioe, "Broken message exchange");
	else if (got > 0) {
		jclass m = (*env)->FindClass(env, "com/raldaro/common/launcher/message/Message");
		reply = (*env)->NewObject(env, m, (*env)->GetMethodID(env, m, "<init>", "(I[B)V"), type, data);
	}
	return reply;
}

static int registerNatives(JNIEnv *env, const char *cls, JNINativeMethod *m, int n)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c == NULL || (*env)->RegisterNatives(env, c, m, n) != 0) {
		(*env)->ExceptionDescribe(env);
		return -1;
	}
	return 0;
}

#define STR "Ljava/lang/String;"
#define MSG "Lcom/raldaro/common/launcher/message/Message;"

static int setUp(JNIEnv *env)
{
	JNINativeMethod info[] = {
		{ "internalGetLauncher", "()" STR, getLauncher },
		{ "internalGetStateLocation", "()" STR, getStateLocation },
		{ "internalGetName", "()" STR, getName },
		{ "internalGetSystemID", "()" STR, getSystemID },
		{ "internalGetPid", "()J", getPid },
		{ "internalGetProcessTitle", "()" STR, getProcessTitle },
		{ "internalSetProcessTitle", "(" STR ")V", setProcessTitle },
		{ "internalGetOsArch", "()" STR, getOsArch },
		{ "internalGetVmOptions", "()[" STR, getAllVmOptions },
		{ "internalGetUserVmOptions", "()[" STR, getUserVmOptions },
		{ "internalIsLauncherRunning", "(" STR STR ")Z", isLauncherRunning },
		{ "internalLoggingShutDown", "(" STR "I)V", loggingShutDown },
	};
	JNINativeMethod restart[] = { { "getRestartArgs", "()[" STR, getRestartArgs } };
	JNINativeMethod hook[] = { { "nativeShutdown", "()V", nativeShutdown } };
	JNINativeMethod sysinfo[] = { { "internalGetTotalPhysicalMemory", "()J", getTotalPhysicalMemory } };
	JNINativeMethod message[] = { { "sendMessage", "(" STR STR MSG ")" MSG, sendMessage } };
	if (registerNatives(env, "com/raldaro/common/launcher/ProcessInfo", info, 12)
		|| registerNatives(env, "com/raldaro/common/launcher/RestartHook", restart, 1)
		|| registerNatives(env, "com/raldaro/common/launcher/ShutdownHook", hook, 1)
		|| registerNatives(env, "com/raldaro/common/util/SysInfo", sysinfo, 1)
		|| registerNatives(env, "com/raldaro/common/launcher/message/MessageHandler", message, 1))
		return -1;

	jclass c = (*env)->FindClass(env, "com/raldaro/common/launcher/ProcessInfo");
	char uname[5 * 65 + 5];
	snprintf(uname, sizeof uname, "%s %s %s %s %s", gUts.sysname, gUts.nodename, gUts.release, gUts.version, gUts.machine);
	(*env)->SetStaticBooleanField(env, c, (*env)->GetStaticFieldID(env, c, "sIsRunningInLauncher", "Z"), JNI_TRUE);
	(*env)->SetStaticBooleanField(env, c, (*env)->GetStaticFieldID(env, c, "sIsRunningAsRoot", "Z"), geteuid() == 0);
	(*env)->SetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, "sUname", STR), (*env)->NewStringUTF(env, uname));
	jmethodID add = (*env)->GetStaticMethodID(env, c, "addNativeEnvVar", "(" STR ")V");
	for (char **e = environ; *e; e++)
		(*env)->CallStaticVoidMethod(env, c, add, (*env)->NewStringUTF(env, *e));
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Restarter: returns at once, and a child runs the command once the process PID has gone. */
static int restarter(char **argv)
{
	pid_t pid = atoi(argv[1]);
	char path[64];
	int out[3];
	out[0] = open("/dev/null", O_RDONLY);
	for (int i = 1; i < 3; i++) {
		snprintf(path, sizeof path, "/proc/%d/fd/%d", (int) pid, i);
		if ((out[i] = open(path, O_WRONLY | O_APPEND)) < 0)
			out[i] = open("/dev/null", O_WRONLY);
	}
	pid_t child = fork();
	if (child != 0)
		return child < 0;
	setsid();
	for (int i = 0; i < 3; i++)
		dup2(out[i], i);
	while (kill(pid, 0) == 0)
		usleep(100000);
	execv(argv[2], argv + 2);
	perror(argv[2]);
	return 127;
}

int main(int argc, char **argv)
{
	if (argc > 2 && isdigit((unsigned char) argv[1][0]))
		return restarter(argv);
	if (argc == 2 && !strcmp(argv[1], "--build-info")) {
		printf("launcher stand-in (stubs/launcher/launcher.c), built %s %s\n", __DATE__, __TIME__);
		return 0;
	}

	const char *cp = NULL, *mainClass = NULL;
	static char cpOpt[PATH_MAX * 4];
	int i = 1;
	gNOpts = 1;
	for (; i < argc && mainClass == NULL; i++) {
		if (!strcmp(argv[i], "--name") && i + 1 < argc)
			gName = argv[++i];
		else if (!strcmp(argv[i], "--state") && i + 1 < argc)
			gState = argv[++i];
		else if (!strncmp(argv[i], "-J", 2) && gNOpts < 256)
			gOpts[gNOpts++].optionString = argv[i] + 2;
		else if (!strcmp(argv[i], "-cp") && i + 2 < argc) {
			cp = argv[++i];
			mainClass = argv[++i];
		} else
			break;
	}
	if (gName == NULL || gState == NULL || mainClass == NULL) {
		fprintf(stderr, "usage: %s --name NAME --state DIR [-J<jvm option>]... -cp CLASSPATH MainClass [args...]\n", argv[0]);
		return 2;
	}
	snprintf(cpOpt, sizeof cpOpt, "-Djava.class.path=%s", cp);
	gOpts[0].optionString = cpOpt;
	gArgc = argc;
	gArgv = argv;
	gTitle = gName;
	uname(&gUts);
	if (realpath("/proc/self/exe", gLauncher) == NULL)
		strcpy(gLauncher, argv[0]);

	char path[108];
	mkdir(gState, 0777);
	endpoint(path, gState, gName, "lock");
	int lock = open(path, O_RDWR | O_CREAT, 0666);
	if (lock < 0 || flock(lock, LOCK_EX | LOCK_NB) != 0) {
		fprintf(stderr, "%s: cannot hold %s: %s\n", argv[0], path, lock < 0 ? strerror(errno) : "already running");
		return 1;
	}
	struct sockaddr_un addr = { AF_UNIX };
	endpoint(addr.sun_path, gState, gName, "sock");
	unlink(addr.sun_path);
	gSock = socket(AF_UNIX, SOCK_STREAM, 0);
	if (bind(gSock, (struct sockaddr *) &addr, sizeof addr) != 0 || listen(gSock, 8) != 0) {
		perror(addr.sun_path);
		return 1;
	}

	JNIEnv *env;
	JavaVMInitArgs vmArgs = { JNI_VERSION_1_8, gNOpts, gOpts, JNI_FALSE };
	if (JNI_CreateJavaVM(&gVm, (void **) &env, &vmArgs) != JNI_OK) {
		fprintf(stderr, "%s: cannot create the JVM\n", argv[0]);
		return 1;
	}
	int rc = 1;
	if (setUp(env) == 0) {
		pthread_t t;
		pthread_create(&t, NULL, listener, NULL);
		char *name = strdup(mainClass);
		for (char *p = name; *p; p++)
			if (*p == '.')
				*p = '/';
		jclass c = (*env)->FindClass(env, name);
		jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "main", "([" STR ")V") : NULL;
		if (m)
			(*env)->CallStaticVoidMethod(env, c, m, strings(env, argv + i, argc - i));
		rc = (*env)->ExceptionCheck(env) != JNI_FALSE;
		if (rc)
			(*env)->ExceptionDescribe(env);
	} else
		(*env)->ExceptionDescribe(env);
	(*gVm)->DestroyJavaVM(gVm);
	cleanup();
	return rc;
}
