/*
 * Stand-in for libmsmeVie, the native call engine behind com.m800.msme.jni.MSMEJNI (loaded by
 * com.m800.msme.android.M800AndroidIntegration through System.loadLibrary("msmeVie")).
 *
 * It implements the natives the live call paths reach (client, configuration, resources, calls,
 * audio, StringMap/StringList, the SWIG director plumbing) and makes the upcalls the Java side
 * waits for, following SWIG's rules: every returned object is a fresh heap box that the Java
 * wrapper owns and frees with delete_X, while the engine objects behind the boxes stay alive.
 * Signalling goes to the stand-in SBC (platform.sbc.SbcServer) over a TCP line protocol, one
 * tab-separated command a line; no audio or video is carried.
 *
 *   engine -> SBC: REGISTER user carrier password | INVITE id toUser toDomain media headers |
 *                  RING id | ANSWER id | REJECT id code reason | BYE id reason | HOLD id |
 *                  UNHOLD id | DTMF id digits | OFFER id media | ACCEPT id media |
 *                  REJECTMEDIA id media | REMOVE id media | CAMERA id selection
 *   SBC -> engine: REGISTERED user | FAILED reason | INVITE id fromUser fromDomain media headers |
 *                  and the call commands above, coming from the other side of the call.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <netinet/tcp.h>

/* enum values, as the Java enums count them */
enum { CS_Finialized = 0, CS_Initializing, CS_Initialized, CS_Configurating, CS_Ready, CS_Registered };
enum { ST_Unknown = 0, ST_Idle, ST_Outgoing, ST_Incoming, ST_Ringing, ST_Answering, ST_Talking,
	ST_LocalHold, ST_RemoteHold, ST_Terminating, ST_Reconnecting };
enum { DIR_Incoming = 0, DIR_Outgoing = 1 };
enum { TYPE_Onnet = 0, TYPE_Offnet = 1, TYPE_Conference = 2 };
enum { MEDIA_AUDIO = 0, MEDIA_VIDEO = 1 };
enum { MEDIA_ERROR_NONE = 0 };

static JavaVM *g_vm;
static jclass g_jni;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;

static char *dupstr(const char *s)
{
	return strdup(s ? s : "");
}

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static char *jstr(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (s == NULL) {
		return dupstr("");
	}
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = dupstr(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jstring newjstr(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s ? s : "");
}

/* ---- StringMap (std::map<string,string>, keys kept sorted) and StringList ---- */

typedef struct {
	int n, cap;
	char **k, **v;
} smap;

typedef struct {
	int n, cap;
	char **s;
} slist;

static smap *smap_new(void)
{
	return calloc(1, sizeof(smap));
}

static int smap_find(const smap *m, const char *k, int *at)
{
	int lo = 0, hi = m->n;
	while (lo < hi) {
		int mid = (lo + hi) / 2;
		int c = strcmp(m->k[mid], k);
		if (c == 0) {
			*at = mid;
			return 1;
		}
		if (c < 0) {
			lo = mid + 1;
		} else {
			hi = mid;
		}
	}
	*at = lo;
	return 0;
}

static const char *smap_get(const smap *m, const char *k)
{
	int at;
	return m && smap_find(m, k, &at) ? m->v[at] : NULL;
}

static void smap_set(smap *m, const char *k, const char *v)
{
	int at;
	if (smap_find(m, k, &at)) {
		free(m->v[at]);
		m->v[at] = dupstr(v);
		return;
	}
	if (m->n == m->cap) {
		m->cap = m->cap ? m->cap * 2 : 8;
		m->k = realloc(m->k, m->cap * sizeof(char *));
		m->v = realloc(m->v, m->cap * sizeof(char *));
	}
	memmove(m->k + at + 1, m->k + at, (m->n - at) * sizeof(char *));
	memmove(m->v + at + 1, m->v + at, (m->n - at) * sizeof(char *));
	m->k[at] = dupstr(k);
	m->v[at] = dupstr(v);
	m->n++;
}

static void smap_del(smap *m, const char *k)
{
	int at;
	if (!smap_find(m, k, &at)) {
		return;
	}
	free(m->k[at]);
	free(m->v[at]);
	memmove(m->k + at, m->k + at + 1, (m->n - at - 1) * sizeof(char *));
	memmove(m->v + at, m->v + at + 1, (m->n - at - 1) * sizeof(char *));
	m->n--;
}

static void smap_clear(smap *m)
{
	int i;
	for (i = 0; i < m->n; i++) {
		free(m->k[i]);
		free(m->v[i]);
	}
	m->n = 0;
}

static void smap_free(smap *m)
{
	if (m) {
		smap_clear(m);
		free(m->k);
		free(m->v);
		free(m);
	}
}

static smap *smap_copy(const smap *src)
{
	smap *m = smap_new();
	int i;
	for (i = 0; src && i < src->n; i++) {
		smap_set(m, src->k[i], src->v[i]);
	}
	return m;
}

static slist *slist_new(void)
{
	return calloc(1, sizeof(slist));
}

static void slist_add(slist *l, const char *s)
{
	if (l->n == l->cap) {
		l->cap = l->cap ? l->cap * 2 : 8;
		l->s = realloc(l->s, l->cap * sizeof(char *));
	}
	l->s[l->n++] = dupstr(s);
}

static void slist_clear(slist *l)
{
	int i;
	for (i = 0; i < l->n; i++) {
		free(l->s[i]);
	}
	l->n = 0;
}

/* ---- engine objects ---- */

/* a director: the native half of a Java subclass of a SWIG director class */
typedef struct {
	jweak self;
} director;

#define MAX_DELEGATES 16
#define MAX_RESOURCES 8

typedef struct {
	char *host, *protocol, *type, *priority;
	int port;
	smap *info;
} resource;

typedef struct {
	smap *kv;
	resource res[MAX_RESOURCES];
	int nres;
} configuration;

typedef struct call {
	struct call *next;
	char *id;
	char *push_id;
	char *user, *carrier, *domain;
	char *media;
	smap *headers;
	int push;
	int direction;
	int type;
	int state;
	int invited;        /* incoming: the SBC's INVITE has arrived */
	int rung;           /* incoming: RING sent back */
	int ended;
	int video_on;       /* video is part of the call */
	int video_offered;  /* the peer offers video, not yet answered */
	int video_pending;  /* our video offer waits for the peer */
	int ice;
	long long start, talk_start, end;
	director *delegates[MAX_DELEGATES];
	int ndelegates;
} call;

typedef struct {
	int state;
	char *user, *carrier, *password;
	char *host;
	int port;
	int fd;
	int generation;
	int camera;
	director *delegates[MAX_DELEGATES];
	int ndelegates;
	director *feature;
	call *calls;
	slist *pending;     /* lines written before registration */
} client;

typedef struct {
	int muted;
	director *director;
} audio;

/* the box Java holds: SWIG's shared_ptr/weak_ptr wrappers */
typedef struct {
	void *obj;
} box;

static client g_client = { CS_Finialized, NULL, NULL, NULL, NULL, 0, -1, 0, 2 };
static audio g_audio;
static int g_call_seq;

static void *box_new(void *obj)
{
	box *b = malloc(sizeof(box));
	b->obj = obj;
	return b;
}

#define BOX(p) ((box *) (intptr_t) (p))
#define OBJ(p, T) ((p) ? (T *) BOX(p)->obj : NULL)
#define JP(p) ((jlong) (intptr_t) (p))

/* ---- upcall queue: upcalls run on the engine's own thread, as the real engine's do ---- */

enum {
	EV_CLIENT_INITIALIZED, EV_CLIENT_NOT_READY,
	EV_CALL_ESTABLISHING, EV_CALL_PROGRESS, EV_CALL_BEGIN_TALKING, EV_CALL_TERMINATED,
	EV_CALL_WILL_DESTROY, EV_CALL_HOLD_LOCAL, EV_CALL_UNHOLD_LOCAL, EV_CALL_HOLD_REMOTE,
	EV_CALL_UNHOLD_REMOTE, EV_CALL_NEW_MEDIA_OFFER, EV_CALL_MEDIA_ACCEPTED, EV_CALL_MEDIA_REJECTED,
	EV_CALL_MEDIA_REMOVED, EV_CALL_DIAL, EV_CALL_ANSWERING, EV_CALL_ANSWERED, EV_CALL_PEER_CAMERA, EV_COUNT
};

static const char *const ev_name[EV_COUNT] = {
	"SwigDirector_MSMEClientDelegate_onClientInitialized", "SwigDirector_MSMEClientDelegate_onClientNotReady",
	"SwigDirector_MSMECallDelegate_callEstablishing", "SwigDirector_MSMECallDelegate_callProgress",
	"SwigDirector_MSMECallDelegate_callBeginTalking", "SwigDirector_MSMECallDelegate_callTerminated",
	"SwigDirector_MSMECallDelegate_callWillDestroy", "SwigDirector_MSMECallDelegate_callHoldByLocal",
	"SwigDirector_MSMECallDelegate_callUnholdByLocal", "SwigDirector_MSMECallDelegate_callHoldByRemote",
	"SwigDirector_MSMECallDelegate_callUnHoldByRemote", "SwigDirector_MSMECallDelegate_callNewMediaOffer",
	"SwigDirector_MSMECallDelegate_callMediaAccepted", "SwigDirector_MSMECallDelegate_callMediaRejected",
	"SwigDirector_MSMECallDelegate_callMediaRemoved", "SwigDirector_MSMECallDelegate_callDial",
	"SwigDirector_MSMECallDelegate_callAnswering", "SwigDirector_MSMECallDelegate_callAnswered",
	"SwigDirector_MSMECallDelegate_callPeerCameraStatusChange"
};

static const char *const ev_sig[EV_COUNT] = {
	"(Lcom/m800/msme/jni/MSMEClientDelegate;JJ)V", "(Lcom/m800/msme/jni/MSMEClientDelegate;JIJ)V",
	"(Lcom/m800/msme/jni/MSMECallDelegate;JJ)V", "(Lcom/m800/msme/jni/MSMECallDelegate;JJJ)V",
	"(Lcom/m800/msme/jni/MSMECallDelegate;JJ)V", "(Lcom/m800/msme/jni/MSMECallDelegate;JJJ)V",
	"(Lcom/m800/msme/jni/MSMECallDelegate;JJ)V", "(Lcom/m800/msme/jni/MSMECallDelegate;JJ)V",
	"(Lcom/m800/msme/jni/MSMECallDelegate;JJ)V", "(Lcom/m800/msme/jni/MSMECallDelegate;JJ)V",
	"(Lcom/m800/msme/jni/MSMECallDelegate;JJ)V", "(Lcom/m800/msme/jni/MSMECallDelegate;JI)V",
	"(Lcom/m800/msme/jni/MSMECallDelegate;JIJ)V", "(Lcom/m800/msme/jni/MSMECallDelegate;JIJ)V",
	"(Lcom/m800/msme/jni/MSMECallDelegate;JIJ)V", "(Lcom/m800/msme/jni/MSMECallDelegate;JJ)V",
	"(Lcom/m800/msme/jni/MSMECallDelegate;JJ)V", "(Lcom/m800/msme/jni/MSMECallDelegate;JJ)V",
	"(Lcom/m800/msme/jni/MSMECallDelegate;JI)V"
};

static jmethodID g_mid[EV_COUNT];

typedef struct event {
	struct event *next;
	int kind;
	call *c;
	long long num;      /* status, time stamp or code */
	int media;
	smap *map;
	director *targets[MAX_DELEGATES];
	int ntargets;
} event;

static event *g_head, *g_tail;
static int g_dispatcher_started;

static void *dispatcher(void *arg);

/* called with g_lock held: the targets are the delegates registered at the time of the event */
static void post(int kind, call *c, long long num, int media, smap *map)
{
	event *e = calloc(1, sizeof(event));
	pthread_t t;
	e->kind = kind;
	e->c = c;
	e->num = num;
	e->media = media;
	e->map = map;
	if (c) {
		memcpy(e->targets, c->delegates, sizeof(e->targets));
		e->ntargets = c->ndelegates;
	} else {
		memcpy(e->targets, g_client.delegates, sizeof(e->targets));
		e->ntargets = g_client.ndelegates;
	}
	if (g_tail) {
		g_tail->next = e;
	} else {
		g_head = e;
	}
	g_tail = e;
	if (!g_dispatcher_started) {
		g_dispatcher_started = 1;
		pthread_create(&t, NULL, dispatcher, NULL);
		pthread_detach(t);
	}
	pthread_cond_signal(&g_cond);
}

static smap *reason_map(const char *reason)
{
	smap *m = smap_new();
	if (reason && *reason) {
		smap_set(m, "Reason", reason);
	}
	return m;
}

static void dispatch(JNIEnv *env, event *e)
{
	int i;
	for (i = 0; i < e->ntargets; i++) {
		jobject self;
		jlong ref;
		if (e->targets[i] == NULL || e->targets[i]->self == NULL || g_mid[e->kind] == NULL) {
			continue;
		}
		self = (*env)->NewLocalRef(env, e->targets[i]->self);
		if (self == NULL) {
			continue;
		}
		ref = JP(box_new(e->c ? (void *) e->c : (void *) &g_client));
		switch (e->kind) {
		case EV_CLIENT_INITIALIZED:
			(*env)->CallStaticVoidMethod(env, g_jni, g_mid[e->kind], self, ref, JP(smap_copy(e->map)));
			break;
		case EV_CLIENT_NOT_READY:
			(*env)->CallStaticVoidMethod(env, g_jni, g_mid[e->kind], self, ref, (jint) e->num, JP(smap_copy(e->map)));
			break;
		case EV_CALL_PROGRESS:
		case EV_CALL_TERMINATED:
			(*env)->CallStaticVoidMethod(env, g_jni, g_mid[e->kind], self, ref, (jlong) e->num, JP(smap_copy(e->map)));
			break;
		case EV_CALL_NEW_MEDIA_OFFER:
		case EV_CALL_PEER_CAMERA:
			(*env)->CallStaticVoidMethod(env, g_jni, g_mid[e->kind], self, ref, (jint) e->media);
			break;
		case EV_CALL_MEDIA_ACCEPTED:
		case EV_CALL_MEDIA_REJECTED:
		case EV_CALL_MEDIA_REMOVED:
			(*env)->CallStaticVoidMethod(env, g_jni, g_mid[e->kind], self, ref, (jint) e->media, (jlong) e->num);
			break;
		default:
			(*env)->CallStaticVoidMethod(env, g_jni, g_mid[e->kind], self, ref, (jlong) e->num);
			break;
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->DeleteLocalRef(env, self);
	}
}

static void *dispatcher(void *arg)
{
	JNIEnv *env;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "msme-events", NULL };
	(void) arg;
	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, &args) != JNI_OK) {
		return NULL;
	}
	for (;;) {
		event *e;
		pthread_mutex_lock(&g_lock);
		while (g_head == NULL) {
			pthread_cond_wait(&g_cond, &g_lock);
		}
		e = g_head;
		g_head = e->next;
		if (g_head == NULL) {
			g_tail = NULL;
		}
		pthread_mutex_unlock(&g_lock);
		dispatch(env, e);
		smap_free(e->map);
		free(e);
	}
	return NULL;
}

/* ---- signalling to the SBC ---- */

static void clean_field(char *s)
{
	for (; *s; s++) {
		if (*s == '\t' || *s == '\n' || *s == '\r') {
			*s = ' ';
		}
	}
}

/* called with g_lock held; fields are joined by tabs */
static void sbc_send(int nfields, ...)
{
	char line[4096];
	size_t len = 0;
	va_list ap;
	int i;
	va_start(ap, nfields);
	for (i = 0; i < nfields; i++) {
		char field[1024];
		const char *f = va_arg(ap, const char *);
		snprintf(field, sizeof(field), "%s", f ? f : "");
		clean_field(field);
		len += snprintf(line + len, sizeof(line) - len, "%s%s", i ? "\t" : "", field);
		if (len >= sizeof(line) - 2) {
			len = sizeof(line) - 2;
		}
	}
	va_end(ap);
	line[len++] = '\n';
	line[len] = 0;
	if (g_client.fd >= 0 && (g_client.state == CS_Registered || strncmp(line, "REGISTER\t", 9) == 0)) {
		if (send(g_client.fd, line, len, MSG_NOSIGNAL) < 0) {
			fprintf(stderr, "msmeVie: send failed\n");
		}
	} else {
		if (g_client.pending == NULL) {
			g_client.pending = slist_new();
		}
		slist_add(g_client.pending, line);
	}
}

static call *find_call(const char *id)
{
	call *c;
	for (c = g_client.calls; c; c = c->next) {
		if (!c->ended && (strcmp(c->id, id) == 0 || (c->push && strcmp(c->push_id, id) == 0))) {
			return c;
		}
	}
	return NULL;
}

static call *find_ended_call(const char *id)
{
	call *c;
	for (c = g_client.calls; c; c = c->next) {
		if (c->ended && strcmp(c->id, id) == 0) {
			return c;
		}
	}
	return NULL;
}

static call *call_new(const char *id, int direction)
{
	call *c = calloc(1, sizeof(call));
	c->id = dupstr(id);
	c->push_id = dupstr("");
	c->user = dupstr("");
	c->carrier = dupstr("");
	c->domain = dupstr("");
	c->media = dupstr("audio");
	c->headers = smap_new();
	c->direction = direction;
	c->type = TYPE_Onnet;
	c->state = ST_Idle;
	c->start = now_ms();
	c->next = g_client.calls;
	g_client.calls = c;
	return c;
}

static void set_str(char **dst, const char *v)
{
	free(*dst);
	*dst = dupstr(v);
}

/* "user@domain" -> user and domain */
static void set_remote(call *c, const char *jid)
{
	const char *at = strchr(jid, '@');
	if (at) {
		char *u = strndup(jid, at - jid);
		const char *slash = strchr(at + 1, '/');
		char *d = slash ? strndup(at + 1, slash - at - 1) : dupstr(at + 1);
		set_str(&c->user, u);
		set_str(&c->carrier, d);
		set_str(&c->domain, d);
		free(u);
		free(d);
	} else {
		set_str(&c->user, jid);
	}
}

/* called with g_lock held */
static void end_call(call *c, long long status, const char *reason)
{
	if (c->ended) {
		return;
	}
	c->ended = 1;
	c->state = ST_Terminating;
	c->end = now_ms();
	post(EV_CALL_TERMINATED, c, status, 0, reason_map(reason));
	post(EV_CALL_WILL_DESTROY, c, now_ms(), 0, NULL);
}

static void ring_back(call *c)
{
	if (c->invited && !c->rung && !c->ended) {
		c->rung = 1;
		sbc_send(2, "RING", c->id);
	}
}

static int media_of(const char *m)
{
	return m && strcasecmp(m, "video") == 0 ? MEDIA_VIDEO : MEDIA_AUDIO;
}

/* called with g_lock held: one line from the SBC */
static void sbc_line(char *line)
{
	char *f[8];
	int n = 0;
	char *p = line;
	call *c;
	while (n < 8) {
		f[n++] = p;
		p = strchr(p, '\t');
		if (p == NULL) {
			break;
		}
		*p++ = 0;
	}
	for (; n < 8; n++) {
		f[n] = "";
	}
	if (strcmp(f[0], "REGISTERED") == 0) {
		int i;
		g_client.state = CS_Registered;
		post(EV_CLIENT_INITIALIZED, NULL, 0, 0, smap_new());
		if (g_client.pending) {
			for (i = 0; i < g_client.pending->n; i++) {
				send(g_client.fd, g_client.pending->s[i], strlen(g_client.pending->s[i]), MSG_NOSIGNAL);
			}
			slist_clear(g_client.pending);
		}
		return;
	}
	if (strcmp(f[0], "FAILED") == 0) {
		g_client.state = CS_Finialized;
		post(EV_CLIENT_NOT_READY, NULL, 401, 0, reason_map(f[1]));
		return;
	}
	if (strcmp(f[0], "INVITE") == 0) {
		c = find_call(f[1]);
		if (c == NULL) {
			char jid[512];
			c = call_new(f[1], DIR_Incoming);
			c->push = 1;
			set_str(&c->push_id, f[1]);
			c->state = ST_Incoming;
			snprintf(jid, sizeof(jid), "%s@%s", f[2], f[3]);
			set_remote(c, jid);
			set_str(&c->media, f[4]);
			c->video_on = strstr(f[4], "video") != NULL;
		}
		c->invited = 1;
		if (c->ndelegates > 0) {
			ring_back(c);
		}
		return;
	}
	c = find_call(f[1]);
	if (c == NULL) {
		return;
	}
	if (strcmp(f[0], "RING") == 0) {
		if (c->state == ST_Outgoing) {
			c->state = ST_Ringing;
			post(EV_CALL_PROGRESS, c, 180, 0, reason_map("Ringing"));
		}
	} else if (strcmp(f[0], "ANSWER") == 0) {
		/* the caller hears the callee's answer; the callee hears the SBC confirm its own */
		if (c->state == ST_Outgoing || c->state == ST_Ringing || c->state == ST_Answering) {
			c->state = ST_Talking;
			c->talk_start = now_ms();
			post(EV_CALL_ANSWERED, c, c->talk_start, 0, NULL);
			post(EV_CALL_BEGIN_TALKING, c, c->talk_start, 0, NULL);
		}
	} else if (strcmp(f[0], "REJECT") == 0) {
		end_call(c, atoll(f[2]), f[3]);
	} else if (strcmp(f[0], "BYE") == 0) {
		end_call(c, 0, f[2]);
	} else if (strcmp(f[0], "HOLD") == 0) {
		if (c->state == ST_Talking) {
			c->state = ST_RemoteHold;
		}
		post(EV_CALL_HOLD_REMOTE, c, now_ms(), 0, NULL);
	} else if (strcmp(f[0], "UNHOLD") == 0) {
		if (c->state == ST_RemoteHold) {
			c->state = ST_Talking;
		}
		post(EV_CALL_UNHOLD_REMOTE, c, now_ms(), 0, NULL);
	} else if (strcmp(f[0], "DTMF") == 0) {
		fprintf(stderr, "msmeVie: call %s received DTMF %s\n", c->id, f[2]);
	} else if (strcmp(f[0], "OFFER") == 0) {
		c->video_offered = 1;
		post(EV_CALL_NEW_MEDIA_OFFER, c, 0, media_of(f[2]), NULL);
	} else if (strcmp(f[0], "ACCEPT") == 0) {
		c->video_pending = 0;
		c->video_on = 1;
		post(EV_CALL_MEDIA_ACCEPTED, c, now_ms(), media_of(f[2]), NULL);
	} else if (strcmp(f[0], "REJECTMEDIA") == 0) {
		c->video_pending = 0;
		c->video_on = 0;
		post(EV_CALL_MEDIA_REJECTED, c, now_ms(), media_of(f[2]), NULL);
	} else if (strcmp(f[0], "REMOVE") == 0) {
		c->video_offered = 0;
		c->video_on = 0;
		post(EV_CALL_MEDIA_REMOVED, c, now_ms(), media_of(f[2]), NULL);
	} else if (strcmp(f[0], "CAMERA") == 0) {
		post(EV_CALL_PEER_CAMERA, c, 0, atoi(f[2]), NULL);
	}
}

static int sbc_connect(const char *host, int port)
{
	struct addrinfo hints, *res, *ai;
	char service[16];
	int fd = -1;
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof(service), "%d", port);
	if (getaddrinfo(host, service, &hints, &res) != 0) {
		return -1;
	}
	for (ai = res; ai; ai = ai->ai_next) {
		int one = 1;
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0) {
			continue;
		}
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
			setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
			break;
		}
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

/* one thread per start(): connects, registers and reads the SBC's lines until stop() */
static void *sbc_reader(void *arg)
{
	int generation = (int) (intptr_t) arg;
	char host[256], user[256], carrier[256], password[256];
	char buf[8192];
	size_t have = 0;
	int port, fd;

	pthread_mutex_lock(&g_lock);
	snprintf(host, sizeof(host), "%s", g_client.host ? g_client.host : "");
	snprintf(user, sizeof(user), "%s", g_client.user ? g_client.user : "");
	snprintf(carrier, sizeof(carrier), "%s", g_client.carrier ? g_client.carrier : "");
	snprintf(password, sizeof(password), "%s", g_client.password ? g_client.password : "");
	port = g_client.port;
	pthread_mutex_unlock(&g_lock);

	fd = sbc_connect(host, port);

	pthread_mutex_lock(&g_lock);
	if (generation != g_client.generation) {
		pthread_mutex_unlock(&g_lock);
		if (fd >= 0) {
			close(fd);
		}
		return NULL;
	}
	if (fd < 0) {
		fprintf(stderr, "msmeVie: cannot reach the SBC at %s:%d\n", host, port);
		g_client.state = CS_Finialized;
		post(EV_CLIENT_NOT_READY, NULL, 503, 0, reason_map("SBC unreachable"));
		pthread_mutex_unlock(&g_lock);
		return NULL;
	}
	g_client.fd = fd;
	g_client.state = CS_Configurating;
	sbc_send(4, "REGISTER", user, carrier, password);
	pthread_mutex_unlock(&g_lock);

	for (;;) {
		ssize_t r = recv(fd, buf + have, sizeof(buf) - 1 - have, 0);
		char *start, *nl;
		if (r <= 0) {
			break;
		}
		have += r;
		buf[have] = 0;
		pthread_mutex_lock(&g_lock);
		start = buf;
		while ((nl = strchr(start, '\n')) != NULL) {
			*nl = 0;
			if (nl > start && nl[-1] == '\r') {
				nl[-1] = 0;
			}
			if (generation == g_client.generation) {
				sbc_line(start);
			}
			start = nl + 1;
		}
		pthread_mutex_unlock(&g_lock);
		have -= start - buf;
		memmove(buf, start, have);
		if (have >= sizeof(buf) - 1) {
			have = 0;
		}
	}
	pthread_mutex_lock(&g_lock);
	if (generation == g_client.generation) {
		call *c;
		g_client.fd = -1;
		g_client.state = CS_Finialized;
		for (c = g_client.calls; c; c = c->next) {
			end_call(c, 503, "Connection to the SBC lost");
		}
		post(EV_CLIENT_NOT_READY, NULL, 503, 0, reason_map("Connection to the SBC lost"));
	}
	pthread_mutex_unlock(&g_lock);
	close(fd);
	return NULL;
}

/* called with g_lock held */
static void client_stop(void)
{
	g_client.generation++;
	if (g_client.fd >= 0) {
		shutdown(g_client.fd, SHUT_RDWR);
		g_client.fd = -1;
	}
	if (g_client.pending) {
		slist_clear(g_client.pending);
	}
	g_client.state = CS_Finialized;
}

/* ---- natives: module and constants ---- */

static void JNICALL j_swig_module_init(JNIEnv *env, jclass cls)
{
	int i;
	g_jni = (*env)->NewGlobalRef(env, cls);
	for (i = 0; i < EV_COUNT; i++) {
		g_mid[i] = (*env)->GetStaticMethodID(env, cls, ev_name[i], ev_sig[i]);
		if (g_mid[i] == NULL) {
			(*env)->ExceptionClear(env);
			fprintf(stderr, "msmeVie: no upcall %s\n", ev_name[i]);
		}
	}
}

#define CONST_I(name, value) static jint JNICALL j_##name(JNIEnv *env, jclass cls) { (void) env; (void) cls; return value; }
#define CONST_S(name, value) static jstring JNICALL j_##name(JNIEnv *env, jclass cls) { (void) cls; return newjstr(env, value); }

CONST_I(MSMECallState_Unknown_get, ST_Unknown)
CONST_I(MSMECallDirection_Incoming_get, DIR_Incoming)
CONST_I(MSMECallDirection_Outgoing_get, DIR_Outgoing)
CONST_I(eMSME_MEDIA_ERROR_NONE_get, MEDIA_ERROR_NONE)
CONST_I(eMSME_MEDIA_ERROR_NOT_READY_get, 1)
CONST_I(eMSME_MEDIA_ERROR_DEACTIVATING_get, 2)
CONST_I(eMSME_MEDIA_ERROR_MEDIA_DISABLE_INVALID_get, 3)
CONST_I(eMSME_MEDIA_ERROR_MEDIA_ALREADY_DISABLED_get, 4)
CONST_I(eMSME_MEDIA_ERROR_MEDIA_ALREADY_ENABLED_get, 5)
CONST_I(eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_HOLD_get, 6)
CONST_I(eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_MEDIA_CONTROL_get, 7)
CONST_I(eMSME_CALL_IS_HELD_BY_REMOTE_get, 8)
CONST_I(eMSME_MEDIA_CALL_IS_ON_HOLD_get, 9)
CONST_I(eMSME_MEDIA_NEGOTIATION_FAILED_get, 10)
CONST_I(MSMECallAudioInputState_Muted_get, 0)
CONST_I(MSMECallAudioInputState_Unmuted_get, 1)
CONST_S(MSMEClientResourcePriorityMain_get, "MAIN")
CONST_S(MSMEClientResourcePriorityFallback_get, "FALLBACK")
CONST_S(MSMEClientResourceTypeSBC_get, "SBC")
CONST_S(MSMEClientResourceTypeSBCPush_get, "SBC_PUSH")
CONST_S(MSMEClientResourceKeyHost_get, "host")
CONST_S(MSMEClientResourceKeyPort_get, "port")
CONST_S(MSMEClientResourceKeyProtocol_get, "protocol")
CONST_S(MSMEClientResourceKeyType_get, "type")
CONST_S(MSMEClientResourceKeyPriority_get, "priority")
CONST_S(MSMECallUserInfoStatusCodeKey_get, "StatusCode")
CONST_S(MSMECallUserInfoIncomingCallerKey_get, "IncomingCaller")
CONST_S(MSMECallUserInfoIsErrorKey_get, "IsError")

/* ---- natives: StringMap, StringList, MSMEUtils ---- */

#define SMAP(p) ((smap *) (intptr_t) (p))
#define SLIST(p) ((slist *) (intptr_t) (p))

static jlong JNICALL j_new_StringMap__SWIG_0(JNIEnv *env, jclass cls)
{
	return JP(smap_new());
}

static jlong JNICALL j_new_StringMap__SWIG_1(JNIEnv *env, jclass cls, jlong other, jobject o)
{
	return JP(smap_copy(SMAP(other)));
}

static void JNICALL j_delete_StringMap(JNIEnv *env, jclass cls, jlong p)
{
	smap_free(SMAP(p));
}

static jlong JNICALL j_StringMap_size(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return SMAP(p) ? SMAP(p)->n : 0;
}

static jboolean JNICALL j_StringMap_empty(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return !SMAP(p) || SMAP(p)->n == 0;
}

static void JNICALL j_StringMap_clear(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	smap_clear(SMAP(p));
}

static jstring JNICALL j_StringMap_get(JNIEnv *env, jclass cls, jlong p, jobject o, jstring k)
{
	char *key = jstr(env, k);
	const char *v = smap_get(SMAP(p), key);
	free(key);
	if (v == NULL) {
		jclass ex = (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException");
		(*env)->ThrowNew(env, ex, "key not found");
		return NULL;
	}
	return newjstr(env, v);
}

static void JNICALL j_StringMap_set(JNIEnv *env, jclass cls, jlong p, jobject o, jstring k, jstring v)
{
	char *key = jstr(env, k), *val = jstr(env, v);
	smap_set(SMAP(p), key, val);
	free(key);
	free(val);
}

static void JNICALL j_StringMap_del(JNIEnv *env, jclass cls, jlong p, jobject o, jstring k)
{
	char *key = jstr(env, k);
	smap_del(SMAP(p), key);
	free(key);
}

static jboolean JNICALL j_StringMap_has_key(JNIEnv *env, jclass cls, jlong p, jobject o, jstring k)
{
	char *key = jstr(env, k);
	jboolean r = smap_get(SMAP(p), key) != NULL;
	free(key);
	return r;
}

static jlong JNICALL j_MSMEUtils_keys(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	slist *l = slist_new();
	int i;
	for (i = 0; SMAP(p) && i < SMAP(p)->n; i++) {
		slist_add(l, SMAP(p)->k[i]);
	}
	return JP(l);
}

static jboolean JNICALL j_MSMEUtils_containsKey(JNIEnv *env, jclass cls, jlong p, jobject o, jstring k)
{
	return j_StringMap_has_key(env, cls, p, o, k);
}

static jstring JNICALL j_MSMEUtils_valueOfKey(JNIEnv *env, jclass cls, jlong p, jobject o, jstring k)
{
	char *key = jstr(env, k);
	const char *v = smap_get(SMAP(p), key);
	free(key);
	return newjstr(env, v);
}

static jlong JNICALL j_new_StringList__SWIG_0(JNIEnv *env, jclass cls)
{
	return JP(slist_new());
}

static jlong JNICALL j_new_StringList__SWIG_1(JNIEnv *env, jclass cls, jlong n)
{
	slist *l = slist_new();
	l->cap = n > 0 ? (int) n : 0;
	l->s = l->cap ? calloc(l->cap, sizeof(char *)) : NULL;
	return JP(l);
}

static void JNICALL j_delete_StringList(JNIEnv *env, jclass cls, jlong p)
{
	if (SLIST(p)) {
		slist_clear(SLIST(p));
		free(SLIST(p)->s);
		free(SLIST(p));
	}
}

static jlong JNICALL j_StringList_size(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return SLIST(p) ? SLIST(p)->n : 0;
}

static jlong JNICALL j_StringList_capacity(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return SLIST(p) ? SLIST(p)->cap : 0;
}

static void JNICALL j_StringList_reserve(JNIEnv *env, jclass cls, jlong p, jobject o, jlong n)
{
	slist *l = SLIST(p);
	if (n > l->cap) {
		l->cap = (int) n;
		l->s = realloc(l->s, l->cap * sizeof(char *));
	}
}

static jboolean JNICALL j_StringList_isEmpty(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return !SLIST(p) || SLIST(p)->n == 0;
}

static void JNICALL j_StringList_clear(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	slist_clear(SLIST(p));
}

static void JNICALL j_StringList_add(JNIEnv *env, jclass cls, jlong p, jobject o, jstring s)
{
	char *v = jstr(env, s);
	slist_add(SLIST(p), v);
	free(v);
}

static int slist_index_ok(JNIEnv *env, slist *l, jint i)
{
	if (l == NULL || i < 0 || i >= l->n) {
		jclass ex = (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException");
		(*env)->ThrowNew(env, ex, "vector index out of range");
		return 0;
	}
	return 1;
}

static jstring JNICALL j_StringList_get(JNIEnv *env, jclass cls, jlong p, jobject o, jint i)
{
	return slist_index_ok(env, SLIST(p), i) ? newjstr(env, SLIST(p)->s[i]) : NULL;
}

static void JNICALL j_StringList_set(JNIEnv *env, jclass cls, jlong p, jobject o, jint i, jstring s)
{
	if (slist_index_ok(env, SLIST(p), i)) {
		free(SLIST(p)->s[i]);
		SLIST(p)->s[i] = jstr(env, s);
	}
}

/* ---- natives: directors ---- */

static jlong new_director(void)
{
	return JP(calloc(1, sizeof(director)));
}

static void connect_director(JNIEnv *env, jobject self, jlong p, jboolean weak)
{
	director *d = (director *) (intptr_t) p;
	pthread_mutex_lock(&g_lock);
	if (d->self) {
		(*env)->DeleteWeakGlobalRef(env, d->self);
		d->self = NULL;
	}
	d->self = weak ? (*env)->NewWeakGlobalRef(env, self) : (*env)->NewGlobalRef(env, self);
	pthread_mutex_unlock(&g_lock);
}

/* a deleted director stays allocated (calls may still list it) but no longer receives upcalls */
static void delete_director(JNIEnv *env, jlong p)
{
	director *d = (director *) (intptr_t) p;
	pthread_mutex_lock(&g_lock);
	if (d && d->self) {
		if ((*env)->GetObjectRefType(env, d->self) == JNIWeakGlobalRefType) {
			(*env)->DeleteWeakGlobalRef(env, d->self);
		} else {
			(*env)->DeleteGlobalRef(env, d->self);
		}
		d->self = NULL;
	}
	pthread_mutex_unlock(&g_lock);
}

#define DIRECTOR(X) \
	static jlong JNICALL j_new_##X(JNIEnv *env, jclass cls) { return new_director(); } \
	static void JNICALL j_delete_##X(JNIEnv *env, jclass cls, jlong p) { delete_director(env, p); } \
	static void JNICALL j_##X##_director_connect(JNIEnv *env, jclass cls, jobject self, jlong p, jboolean own, jboolean weak) \
	{ connect_director(env, self, p, weak); }

DIRECTOR(MSMECallDelegate)
DIRECTOR(MSMEClientDelegate)
DIRECTOR(MSMEClientFeature)
DIRECTOR(MSMEAndroidAudioDirector)

static int add_delegate(director **list, int *n, director *d)
{
	int i;
	for (i = 0; i < *n; i++) {
		if (list[i] == d) {
			return 0;
		}
	}
	if (*n < MAX_DELEGATES) {
		list[(*n)++] = d;
	}
	return 1;
}

static void remove_delegate(director **list, int *n, director *d)
{
	int i;
	for (i = 0; i < *n; i++) {
		if (list[i] == d) {
			memmove(list + i, list + i + 1, (*n - i - 1) * sizeof(director *));
			(*n)--;
			return;
		}
	}
}

/* ---- natives: configuration and resources ---- */

#define CFG(p) OBJ(p, configuration)
#define RES(p) ((resource *) (intptr_t) (p))

static jlong JNICALL j_MSMEClientConfiguration_createConfiguration(JNIEnv *env, jclass cls)
{
	configuration *c = calloc(1, sizeof(configuration));
	c->kv = smap_new();
	return JP(box_new(c));
}

static void JNICALL j_delete_MSMEClientConfiguration(JNIEnv *env, jclass cls, jlong p)
{
	configuration *c = CFG(p);
	int i;
	if (c) {
		smap_free(c->kv);
		for (i = 0; i < c->nres; i++) {
			free(c->res[i].host);
			free(c->res[i].protocol);
			free(c->res[i].type);
			free(c->res[i].priority);
			smap_free(c->res[i].info);
		}
		free(c);
	}
	free(BOX(p));
}

static void cfg_put(jlong p, const char *key, const char *value)
{
	if (CFG(p)) {
		smap_set(CFG(p)->kv, key, value);
	}
}

static const char *cfg_get(jlong p, const char *key)
{
	const char *v = CFG(p) ? smap_get(CFG(p)->kv, key) : NULL;
	return v ? v : "";
}

#define CFG_S(Set, Get) \
	static void JNICALL j_MSMEClientConfiguration_set##Set(JNIEnv *env, jclass cls, jlong p, jobject o, jstring v) \
	{ char *s = jstr(env, v); cfg_put(p, #Set, s); free(s); } \
	static jstring JNICALL j_MSMEClientConfiguration_##Get(JNIEnv *env, jclass cls, jlong p, jobject o) \
	{ return newjstr(env, cfg_get(p, #Set)); }
#define CFG_Z(Set, Get) \
	static void JNICALL j_MSMEClientConfiguration_set##Set(JNIEnv *env, jclass cls, jlong p, jobject o, jboolean v) \
	{ cfg_put(p, #Set, v ? "1" : "0"); } \
	static jboolean JNICALL j_MSMEClientConfiguration_##Get(JNIEnv *env, jclass cls, jlong p, jobject o) \
	{ return strcmp(cfg_get(p, #Set), "1") == 0; }
#define CFG_I(Set, Get) \
	static void JNICALL j_MSMEClientConfiguration_set##Set(JNIEnv *env, jclass cls, jlong p, jobject o, jint v) \
	{ char s[24]; snprintf(s, sizeof(s), "%d", (int) v); cfg_put(p, #Set, s); } \
	static jint JNICALL j_MSMEClientConfiguration_##Get(JNIEnv *env, jclass cls, jlong p, jobject o) \
	{ return atoi(cfg_get(p, #Set)); }
#define CFG_J(Set, Get) \
	static void JNICALL j_MSMEClientConfiguration_set##Set(JNIEnv *env, jclass cls, jlong p, jobject o, jlong v) \
	{ char s[24]; snprintf(s, sizeof(s), "%lld", (long long) v); cfg_put(p, #Set, s); } \
	static jlong JNICALL j_MSMEClientConfiguration_##Get(JNIEnv *env, jclass cls, jlong p, jobject o) \
	{ return atoll(cfg_get(p, #Set)); }

CFG_S(Username, username)
CFG_S(Password, password)
CFG_S(Carrier, carrier)
CFG_S(CaCertPath, caCertPath)
CFG_S(DeviceId, deviceId)
CFG_S(IceSettings, iceSettings)
CFG_S(DeviceBuildProperties, deviceBuildProperties)
CFG_S(SSOToken, SSOToken)
CFG_S(RtpLossTone, rtpLossTone)
CFG_S(CallWaitingToneURL, callWaitingToneURL)
CFG_S(HeldCallGoneToneURL, heldCallGoneToneURL)
CFG_S(MergedCallGoneToneURL, mergedCallGoneToneURL)
CFG_S(LogPath, logPath)
CFG_S(ApplicationId, applicationId)
CFG_S(AudioProcessingFeatures, audioProcessingFeatures)
CFG_S(VideoProcessingFeatures, videoProcessingFeatures)
CFG_S(UserAgent, userAgent)
CFG_S(HoldTone, holdTone)
CFG_S(RingBack, ringBack)
CFG_S(StopTone, stopTone)
CFG_S(CallReconnectingTone, callReconnectingTone)
CFG_Z(EnabledICE, isEnabledICE)
CFG_Z(SupportSendDTMFWithSIPInfo, supportSendDTMFWithSIPInfo)
CFG_Z(TargetServerToMSS, targetServerToMSS)
CFG_Z(SupportAutoRejectIncomingPushCallSinceBusy, supportAutoRejectIncomingPushCallSinceBusy)
CFG_Z(SupportRejectIncomingPushCall, supportRejectIncomingPushCall)
CFG_Z(SupportAutoReconfiguration, supportAutoReconfiguration)
CFG_Z(SupportVideoCall, supportVideoCall)
CFG_Z(SupportAcknowledgePushCall, supportAcknowledgePushCall)
CFG_Z(SupportPlayRingbackToneInEngine, supportPlayRingbackToneInEngine)
CFG_Z(SupportPlayStopToneInEngine, supportPlayStopToneInEngine)
CFG_Z(SupportCallingWithoutRegistration, supportCallingWithoutRegistration)
CFG_Z(SupportCallReconnection, supportCallReconnection)
CFG_Z(SupportMediaSecurityFallbackToInsecure, supportMediaSecurityFallbackToInsecure)
CFG_Z(SupportAutoRejectIncomingCall, supportAutoRejectIncomingCall)
CFG_Z(SupportAutoEndCallWhenReceivingMissedCallNotification, supportAutoEndCallWhenReceivingMissedCallNotification)
CFG_Z(SupportCallReconciliation, supportCallReconciliation)
CFG_Z(SupportCallFailover, supportCallFailover)
CFG_Z(SupportSSOToken, supportSSOToken)
CFG_Z(SupportSessionTimer, supportSessionTimer)
CFG_I(LocalNetworkPort, localNetworkPort)
CFG_I(Purpose, purpose)
CFG_I(PacketLossThreshold, packetLossThreshold)
CFG_I(NetworkQualityReportLevel, getNetworkQualityReportLevel)
CFG_I(LogsDestination, logsDestination)
CFG_I(CallFailoverTimeoutInMs, callFailoverTimeoutInMs)
CFG_I(CallReconnectionMaxRetries, callReconnectionMaxRetries)
CFG_I(CallReconnectionTimeoutInSec, callReconnectionTimeoutInSec)
CFG_I(CallReconnectionOnRtpLossThresholdInMs, callReconnectionOnRtpLossThresholdInMs)
CFG_I(CallReconnectionPacketLossThresholdInMs, callReconnectionPacketLossThresholdInMs)
CFG_I(CallReconnectionMode, callReconnectionMode)
CFG_I(MediaSecurity__SWIG_1, mediaSecurity__SWIG_1)
CFG_J(MaxCallSessions, maxCallSessions)
CFG_J(MaxMergedCallSessions, maxMergedCallSessions)
CFG_J(MaxCallPerMergedSession, maxCallPerMergedSession)
CFG_J(CallHeartbeatPeriod, callHeartbeatPeriod)

/* setMediaSecurity(security, purposes): the security level applies to the purposes given */
static void JNICALL j_MSMEClientConfiguration_setMediaSecurity__SWIG_0(JNIEnv *env, jclass cls, jlong p, jobject o, jint v, jlong purposes)
{
	char s[24];
	snprintf(s, sizeof(s), "%d", (int) v);
	cfg_put(p, "MediaSecurity__SWIG_1", s);
}

static jint JNICALL j_MSMEClientConfiguration_mediaSecurity__SWIG_0(JNIEnv *env, jclass cls, jlong p, jobject o, jlong purpose)
{
	return atoi(cfg_get(p, "MediaSecurity__SWIG_1"));
}

static void JNICALL j_MSMEClientConfiguration_setResource(JNIEnv *env, jclass cls, jlong p, jobject o, jlong r, jobject ro)
{
	configuration *c = CFG(p);
	resource *src = OBJ(r, resource);
	resource *dst;
	if (c == NULL || src == NULL || c->nres >= MAX_RESOURCES) {
		return;
	}
	dst = &c->res[c->nres++];
	dst->host = dupstr(src->host);
	dst->protocol = dupstr(src->protocol);
	dst->type = dupstr(src->type);
	dst->priority = dupstr(src->priority);
	dst->port = src->port;
	dst->info = smap_copy(src->info);
}

static jlong JNICALL j_MSMEClientResource_createResource(JNIEnv *env, jclass cls, jlong m, jobject mo)
{
	resource *r = calloc(1, sizeof(resource));
	const char *port = smap_get(SMAP(m), "port");
	r->host = dupstr(smap_get(SMAP(m), "host"));
	r->protocol = dupstr(smap_get(SMAP(m), "protocol"));
	r->type = dupstr(smap_get(SMAP(m), "type"));
	r->priority = dupstr(smap_get(SMAP(m), "priority"));
	r->port = port ? atoi(port) : 0;
	r->info = smap_copy(SMAP(m));
	return JP(box_new(r));
}

static void JNICALL j_delete_MSMEClientResource(JNIEnv *env, jclass cls, jlong p)
{
	resource *r = OBJ(p, resource);
	if (r) {
		free(r->host);
		free(r->protocol);
		free(r->type);
		free(r->priority);
		smap_free(r->info);
		free(r);
	}
	free(BOX(p));
}

#define RES_S(Name, Field) \
	static void JNICALL j_MSMEClientResource_set##Name(JNIEnv *env, jclass cls, jlong p, jobject o, jstring v) \
	{ resource *r = OBJ(p, resource); if (r) { free(r->Field); r->Field = jstr(env, v); } } \
	static jstring JNICALL j_MSMEClientResource_##Field(JNIEnv *env, jclass cls, jlong p, jobject o) \
	{ resource *r = OBJ(p, resource); return newjstr(env, r ? r->Field : ""); }

RES_S(Host, host)
RES_S(Protocol, protocol)
RES_S(Type, type)
RES_S(Priority, priority)

static void JNICALL j_MSMEClientResource_setPort(JNIEnv *env, jclass cls, jlong p, jobject o, jint v)
{
	resource *r = OBJ(p, resource);
	if (r) {
		r->port = v;
	}
}

static jint JNICALL j_MSMEClientResource_port(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	resource *r = OBJ(p, resource);
	return r ? r->port : 0;
}

/* ---- natives: client ---- */

static jlong JNICALL j_MSMEClient_createClient(JNIEnv *env, jclass cls)
{
	return JP(box_new(&g_client));
}

static void JNICALL j_delete_MSMEClient(JNIEnv *env, jclass cls, jlong p)
{
	free(BOX(p));
}

static jlong JNICALL j_MSMEClientRef_lock(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return p ? JP(box_new(BOX(p)->obj)) : 0;
}

static void JNICALL j_delete_MSMEClientRef(JNIEnv *env, jclass cls, jlong p)
{
	free(BOX(p));
}

static jlong JNICALL j_new_MSMEClientRef(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return p ? JP(box_new(BOX(p)->obj)) : 0;
}

static jstring JNICALL j_MSMEClient_getMediaEngineName(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return newjstr(env, "msmeVie stand-in (signalling only)");
}

static jstring JNICALL j_MSMEClient_version(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return newjstr(env, "0.1-stand-in");
}

static void JNICALL j_MSMEClient_setClientFeature(JNIEnv *env, jclass cls, jlong p, jobject o, jlong f, jobject fo)
{
	pthread_mutex_lock(&g_lock);
	g_client.feature = (director *) (intptr_t) f;
	pthread_mutex_unlock(&g_lock);
}

static void JNICALL j_MSMEClient_addClientDelegate(JNIEnv *env, jclass cls, jlong p, jobject o, jlong d, jobject dobj)
{
	pthread_mutex_lock(&g_lock);
	add_delegate(g_client.delegates, &g_client.ndelegates, (director *) (intptr_t) d);
	pthread_mutex_unlock(&g_lock);
}

static void JNICALL j_MSMEClient_removeClientDelegate(JNIEnv *env, jclass cls, jlong p, jobject o, jlong d, jobject dobj)
{
	pthread_mutex_lock(&g_lock);
	remove_delegate(g_client.delegates, &g_client.ndelegates, (director *) (intptr_t) d);
	pthread_mutex_unlock(&g_lock);
}

/* the SBC resource: MAIN before FALLBACK, the first with a host */
static resource *pick_resource(configuration *c)
{
	resource *best = NULL;
	int i;
	for (i = 0; i < c->nres; i++) {
		resource *r = &c->res[i];
		if (r->host == NULL || r->host[0] == 0 || r->port <= 0) {
			continue;
		}
		if (best == NULL || (strcasecmp(best->priority, "MAIN") != 0 && strcasecmp(r->priority, "MAIN") == 0)) {
			best = r;
		}
	}
	return best;
}

static void JNICALL j_MSMEClient_start__SWIG_0(JNIEnv *env, jclass cls, jlong p, jobject o, jlong cfg, jobject co)
{
	configuration *c = CFG(cfg);
	resource *r;
	pthread_t t;
	pthread_mutex_lock(&g_lock);
	client_stop();
	if (c == NULL || (r = pick_resource(c)) == NULL) {
		fprintf(stderr, "msmeVie: start without an SBC resource\n");
		post(EV_CLIENT_NOT_READY, NULL, 400, 0, reason_map("No SBC resource"));
		pthread_mutex_unlock(&g_lock);
		return;
	}
	set_str(&g_client.user, cfg_get(cfg, "Username"));
	set_str(&g_client.carrier, cfg_get(cfg, "Carrier"));
	set_str(&g_client.password, cfg_get(cfg, "Password"));
	set_str(&g_client.host, r->host);
	g_client.port = r->port;
	g_client.state = CS_Initializing;
	pthread_create(&t, NULL, sbc_reader, (void *) (intptr_t) g_client.generation);
	pthread_detach(t);
	pthread_mutex_unlock(&g_lock);
}

static void JNICALL j_MSMEClient_start__SWIG_1(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	pthread_t t;
	pthread_mutex_lock(&g_lock);
	if (g_client.host && g_client.state == CS_Finialized) {
		g_client.generation++;
		g_client.state = CS_Initializing;
		pthread_create(&t, NULL, sbc_reader, (void *) (intptr_t) g_client.generation);
		pthread_detach(t);
	}
	pthread_mutex_unlock(&g_lock);
}

static void JNICALL j_MSMEClient_stop__SWIG_0(JNIEnv *env, jclass cls, jlong p, jobject o, jboolean unregister)
{
	pthread_mutex_lock(&g_lock);
	client_stop();
	pthread_mutex_unlock(&g_lock);
}

static void JNICALL j_MSMEClient_stop__SWIG_1(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	j_MSMEClient_stop__SWIG_0(env, cls, p, o, JNI_TRUE);
}

static jint JNICALL j_MSMEClient_clientState(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	jint s;
	pthread_mutex_lock(&g_lock);
	s = g_client.state;
	pthread_mutex_unlock(&g_lock);
	return s;
}

static void JNICALL j_MSMEClient_notifyNetworkChange(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	/* the loopback link to the SBC does not change with the device's network */
}

static void JNICALL j_MSMEClient_lifecycleUpdate(JNIEnv *env, jclass cls, jlong p, jobject o)
{
}

static void JNICALL j_MSMEClient_connect(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	j_MSMEClient_start__SWIG_1(env, cls, p, o);
}

static void JNICALL j_MSMEClient_selectVideoCamera(JNIEnv *env, jclass cls, jlong p, jobject o, jint sel)
{
	call *c;
	char s[16];
	pthread_mutex_lock(&g_lock);
	g_client.camera = sel;
	/* the other side of each video call sees the camera change */
	snprintf(s, sizeof(s), "%d", (int) sel);
	for (c = g_client.calls; c; c = c->next) {
		if (!c->ended && c->video_on) {
			sbc_send(3, "CAMERA", c->id, s);
		}
	}
	pthread_mutex_unlock(&g_lock);
}

static jint JNICALL j_MSMEClient_getSelectedVideoCamera(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return g_client.camera;
}

static void JNICALL j_MSMEClient_setVideoCallProfile(JNIEnv *env, jclass cls, jlong p, jobject o, jint profile)
{
}

static jlong JNICALL j_MSMEClient_createCall__SWIG_0(JNIEnv *env, jclass cls, jlong p, jobject o, jstring user,
		jstring carrier, jstring domain, jlong map, jobject mo, jstring extra, jboolean unique)
{
	char id[256];
	call *c;
	char *u = jstr(env, user), *ca = jstr(env, carrier), *d = jstr(env, domain);
	pthread_mutex_lock(&g_lock);
	snprintf(id, sizeof(id), "%s-%lld-%d", g_client.user && g_client.user[0] ? g_client.user : "call",
			now_ms(), ++g_call_seq);
	c = call_new(id, DIR_Outgoing);
	set_str(&c->user, u);
	/* the SDK passes the user, its own display name and the callee's carrier, in that order */
	set_str(&c->carrier, d);
	set_str(&c->domain, d);
	/* a number with neither carrier nor domain is a call to the phone network */
	if (u[0] == '+' && !ca[0] && !d[0]) {
		c->type = TYPE_Offnet;
	}
	if (SMAP(map)) {
		int i;
		for (i = 0; i < SMAP(map)->n; i++) {
			smap_set(c->headers, SMAP(map)->k[i], SMAP(map)->v[i]);
		}
	}
	pthread_mutex_unlock(&g_lock);
	free(u);
	free(ca);
	free(d);
	return JP(box_new(c));
}

static jlong JNICALL j_MSMEClient_createCall__SWIG_1(JNIEnv *env, jclass cls, jlong p, jobject o, jstring user,
		jstring carrier, jstring domain, jlong map, jobject mo, jstring extra)
{
	return j_MSMEClient_createCall__SWIG_0(env, cls, p, o, user, carrier, domain, map, mo, extra, JNI_FALSE);
}

static jlong JNICALL j_MSMEClient_getCall(JNIEnv *env, jclass cls, jlong p, jobject o, jstring id)
{
	char *s = jstr(env, id);
	call *c;
	pthread_mutex_lock(&g_lock);
	c = find_call(s);
	pthread_mutex_unlock(&g_lock);
	free(s);
	return c ? JP(box_new(c)) : 0;
}

static jlong JNICALL j_MSMEClient_getCurrentCalls(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	slist *l = slist_new();
	call *c;
	pthread_mutex_lock(&g_lock);
	for (c = g_client.calls; c; c = c->next) {
		if (!c->ended) {
			slist_add(l, c->id);
		}
	}
	pthread_mutex_unlock(&g_lock);
	return JP(l);
}

static int count_calls(const char *except, int active)
{
	call *c;
	int n = 0;
	for (c = g_client.calls; c; c = c->next) {
		if (!c->ended && (except == NULL || strcmp(c->id, except) != 0)
				&& (!active || c->state == ST_Talking || c->state == ST_RemoteHold)) {
			n++;
		}
	}
	return n;
}

static jint JNICALL j_MSMEClient_getNumOfCalls(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	jint n;
	pthread_mutex_lock(&g_lock);
	n = count_calls(NULL, 0);
	pthread_mutex_unlock(&g_lock);
	return n;
}

static jint JNICALL j_MSMEClient_getNumOfActiveCallsExcept(JNIEnv *env, jclass cls, jlong p, jobject o, jstring id)
{
	char *s = jstr(env, id);
	jint n;
	pthread_mutex_lock(&g_lock);
	n = count_calls(s, 1);
	pthread_mutex_unlock(&g_lock);
	free(s);
	return n;
}

static jboolean JNICALL j_MSMEClient_hasCallActiveExcept(JNIEnv *env, jclass cls, jlong p, jobject o, jstring id)
{
	return j_MSMEClient_getNumOfActiveCallsExcept(env, cls, p, o, id) > 0;
}

/* calls are never merged here: there is no merged call to return or to swap within */
static jlong JNICALL j_MSMEClient_getMergedCall__SWIG_0(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return 0;
}

static jlong JNICALL j_MSMEClient_getMergedCall__SWIG_1(JNIEnv *env, jclass cls, jlong p, jobject o, jlong id)
{
	return 0;
}

static jboolean JNICALL j_MSMEClient_SwapToThisCall__SWIG_0(JNIEnv *env, jclass cls, jlong p, jobject o, jstring id)
{
	return JNI_FALSE;
}

static jboolean JNICALL j_MSMEClient_SwapToThisCall__SWIG_1(JNIEnv *env, jclass cls, jlong p, jobject o, jlong id)
{
	return JNI_FALSE;
}

/* the incoming-call push: the call is made from it, and the SBC's INVITE (before or after) joins it */
static jlong JNICALL j_MSMEClient_catchRemoteNotification(JNIEnv *env, jclass cls, jlong p, jobject o, jlong map, jobject mo)
{
	smap *m = SMAP(map);
	const char *type = smap_get(m, "t");
	const char *id = smap_get(m, "c");
	call *c;
	if (id == NULL || id[0] == 0) {
		id = smap_get(m, "callId");
	}
	if (id == NULL || id[0] == 0 || type == NULL) {
		return 0;
	}
	pthread_mutex_lock(&g_lock);
	c = find_call(id);
	if (strcmp(type, "c.m.n.i.c") != 0 && strcmp(type, "com.elvavo.notification.incoming.call") != 0) {
		/* a missed-call push ends the call it names */
		if (c && c->direction == DIR_Incoming && c->state != ST_Talking) {
			end_call(c, 487, "Missed");
		}
		pthread_mutex_unlock(&g_lock);
		return 0;
	}
	if (c == NULL && find_ended_call(id)) {
		/* the caller gave up before the push was handled */
		pthread_mutex_unlock(&g_lock);
		return 0;
	}
	if (c == NULL) {
		const char *from = smap_get(m, "f");
		const char *media = smap_get(m, "media");
		c = call_new(id, DIR_Incoming);
		c->state = ST_Incoming;
		set_remote(c, from ? from : (smap_get(m, "caller") ? smap_get(m, "caller") : ""));
		set_str(&c->media, media ? media : "audio");
		c->video_on = media && strstr(media, "video") != NULL;
	}
	c->push = 1;
	set_str(&c->push_id, id);
	pthread_mutex_unlock(&g_lock);
	return JP(box_new(c));
}

static void JNICALL j_MSMEClient_rejectCallSinceBusyWithRemoteNotification(JNIEnv *env, jclass cls, jlong p, jobject o, jlong map, jobject mo)
{
	const char *id = smap_get(SMAP(map), "c");
	call *c;
	if (id == NULL || id[0] == 0) {
		id = smap_get(SMAP(map), "callId");
	}
	if (id == NULL || id[0] == 0) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	sbc_send(4, "REJECT", id, "486", "Busy Here");
	c = find_call(id);
	if (c) {
		end_call(c, 486, "Busy Here");
	}
	pthread_mutex_unlock(&g_lock);
}

/* ---- natives: calls ---- */

#define CALL(p) OBJ(p, call)

static void JNICALL j_delete_MSMECall(JNIEnv *env, jclass cls, jlong p)
{
	free(BOX(p));
}

static jlong JNICALL j_MSMECallRef_lock(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return p ? JP(box_new(BOX(p)->obj)) : 0;
}

static void JNICALL j_delete_MSMECallRef(JNIEnv *env, jclass cls, jlong p)
{
	free(BOX(p));
}

static jlong JNICALL j_new_MSMECallRef(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return p ? JP(box_new(BOX(p)->obj)) : 0;
}

#define CALL_STR(Name, expr) \
	static jstring JNICALL j_MSMECall_##Name(JNIEnv *env, jclass cls, jlong p, jobject o) \
	{ call *c = CALL(p); jstring r; pthread_mutex_lock(&g_lock); r = newjstr(env, c ? (expr) : ""); \
	  pthread_mutex_unlock(&g_lock); return r; }
#define CALL_INT(Name, T, expr) \
	static T JNICALL j_MSMECall_##Name(JNIEnv *env, jclass cls, jlong p, jobject o) \
	{ call *c = CALL(p); T r; pthread_mutex_lock(&g_lock); r = c ? (T) (expr) : 0; \
	  pthread_mutex_unlock(&g_lock); return r; }

CALL_STR(callId, c->id)
CALL_STR(pushCallId, c->push_id)
CALL_STR(remoteUsername, c->user)
CALL_STR(remoteCarrier, c->carrier)
CALL_STR(remoteDisplayName, c->user)
CALL_STR(displayName, c->user)
CALL_STR(userAgent, "msmeVie stand-in")
CALL_INT(isPushCall, jboolean, c->push)
CALL_INT(direction, jint, c->direction)
CALL_INT(callType, jint, c->type)
CALL_INT(state, jint, c->state)
CALL_INT(statusCode, jint, 0)
CALL_INT(getStartTimeInSecSince1970, jint, c->start / 1000)
CALL_INT(getEndTimeInSecSince1970, jint, c->end / 1000)
CALL_INT(getStartTalkingTimeInSecSince1970, jint, c->talk_start / 1000)
CALL_INT(isHold, jboolean, c->state == ST_LocalHold)
CALL_INT(isEnableICE, jboolean, c->ice)
CALL_INT(isElvavoInCall, jboolean, 0)

static jboolean JNICALL j_MSMECall_hasOtherActiveCalls(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	call *c = CALL(p);
	jboolean r;
	pthread_mutex_lock(&g_lock);
	r = count_calls(c ? c->id : NULL, 1) > 0;
	pthread_mutex_unlock(&g_lock);
	return r;
}

static void JNICALL j_MSMECall_addCallDelegate(JNIEnv *env, jclass cls, jlong p, jobject o, jlong d, jobject dobj)
{
	call *c = CALL(p);
	if (c == NULL) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	add_delegate(c->delegates, &c->ndelegates, (director *) (intptr_t) d);
	ring_back(c);
	pthread_mutex_unlock(&g_lock);
}

static void JNICALL j_MSMECall_removeCallDelegate(JNIEnv *env, jclass cls, jlong p, jobject o, jlong d, jobject dobj)
{
	call *c = CALL(p);
	if (c == NULL) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	remove_delegate(c->delegates, &c->ndelegates, (director *) (intptr_t) d);
	pthread_mutex_unlock(&g_lock);
}

static void JNICALL j_MSMECall_addCustomSIPHeader(JNIEnv *env, jclass cls, jlong p, jobject o, jstring k, jstring v)
{
	call *c = CALL(p);
	char *key = jstr(env, k), *val = jstr(env, v);
	if (c) {
		pthread_mutex_lock(&g_lock);
		smap_set(c->headers, key, val);
		if (strcasecmp(key, "X-Conf-Id") == 0) {
			c->type = TYPE_Conference;
		}
		pthread_mutex_unlock(&g_lock);
	}
	free(key);
	free(val);
}

static void JNICALL j_MSMECall_removeCustomSIPHeader(JNIEnv *env, jclass cls, jlong p, jobject o, jstring k)
{
	call *c = CALL(p);
	char *key = jstr(env, k);
	if (c) {
		pthread_mutex_lock(&g_lock);
		smap_del(c->headers, key);
		pthread_mutex_unlock(&g_lock);
	}
	free(key);
}

static void JNICALL j_MSMECall_enableICE(JNIEnv *env, jclass cls, jlong p, jobject o, jboolean on)
{
	call *c = CALL(p);
	if (c) {
		c->ice = on;
	}
}

static jboolean JNICALL j_MSMECall_isMediaEnabled(JNIEnv *env, jclass cls, jlong p, jobject o, jint media)
{
	call *c = CALL(p);
	return c && (media == MEDIA_AUDIO || c->video_on);
}

static jboolean JNICALL j_MSMECall_isMediaOffered(JNIEnv *env, jclass cls, jlong p, jobject o, jint media)
{
	call *c = CALL(p);
	return c && (media == MEDIA_AUDIO || c->video_offered || c->video_on);
}

/*
 * Before the call is set up this chooses the media of the dial or the answer. During the call,
 * video on answers the peer's offer or makes one; video off removes it.
 */
static jint JNICALL j_MSMECall_enableMedia(JNIEnv *env, jclass cls, jlong p, jobject o, jint media, jboolean on)
{
	call *c = CALL(p);
	int live;
	if (c == NULL || media != MEDIA_VIDEO) {
		return MEDIA_ERROR_NONE;
	}
	pthread_mutex_lock(&g_lock);
	live = c->state == ST_Talking || c->state == ST_LocalHold || c->state == ST_RemoteHold;
	if (!live) {
		c->video_on = on;
		set_str(&c->media, on ? "audio,video" : "audio");
	} else if (on && c->video_offered) {
		c->video_offered = 0;
		c->video_on = 1;
		sbc_send(3, "ACCEPT", c->id, "video");
		post(EV_CALL_MEDIA_ACCEPTED, c, now_ms(), MEDIA_VIDEO, NULL);
	} else if (on && !c->video_on && !c->video_pending) {
		c->video_pending = 1;
		sbc_send(3, "OFFER", c->id, "video");
	} else if (!on && (c->video_on || c->video_pending)) {
		c->video_on = 0;
		c->video_pending = 0;
		sbc_send(3, "REMOVE", c->id, "video");
		post(EV_CALL_MEDIA_REMOVED, c, now_ms(), MEDIA_VIDEO, NULL);
	}
	pthread_mutex_unlock(&g_lock);
	return MEDIA_ERROR_NONE;
}

static void JNICALL j_MSMECall_rejectMediaOffer__SWIG_1(JNIEnv *env, jclass cls, jlong p, jobject o, jint media)
{
	call *c = CALL(p);
	if (c == NULL) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	if (c->video_offered) {
		c->video_offered = 0;
		sbc_send(3, "REJECTMEDIA", c->id, "video");
		post(EV_CALL_MEDIA_REJECTED, c, now_ms(), media, NULL);
	}
	pthread_mutex_unlock(&g_lock);
}

static void JNICALL j_MSMECall_rejectMediaOffer__SWIG_0(JNIEnv *env, jclass cls, jlong p, jobject o, jint media, jlong code)
{
	j_MSMECall_rejectMediaOffer__SWIG_1(env, cls, p, o, media);
}

static void call_dial(call *c)
{
	char headers[2048];
	size_t len = 0;
	int i;
	if (c->state != ST_Idle) {
		return;
	}
	headers[0] = 0;
	for (i = 0; i < c->headers->n; i++) {
		len += snprintf(headers + len, sizeof(headers) - len, "%s%s=%s", i ? ";" : "", c->headers->k[i], c->headers->v[i]);
		if (len >= sizeof(headers)) {
			break;
		}
	}
	c->state = ST_Outgoing;
	c->start = now_ms();
	sbc_send(6, "INVITE", c->id, c->user, c->domain[0] ? c->domain : c->carrier, c->media, headers);
	post(EV_CALL_DIAL, c, c->start, 0, NULL);
	post(EV_CALL_ESTABLISHING, c, c->start, 0, NULL);
}

static void JNICALL j_MSMECall_dial__SWIG_1(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	call *c = CALL(p);
	if (c) {
		pthread_mutex_lock(&g_lock);
		call_dial(c);
		pthread_mutex_unlock(&g_lock);
	}
}

static void JNICALL j_MSMECall_dial__SWIG_0(JNIEnv *env, jclass cls, jlong p, jobject o, jstring extra)
{
	j_MSMECall_dial__SWIG_1(env, cls, p, o);
}

static void JNICALL j_MSMECall_answer(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	call *c = CALL(p);
	if (c == NULL) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	if (c->direction == DIR_Incoming && !c->ended && (c->state == ST_Incoming || c->state == ST_Ringing)) {
		c->state = ST_Answering;
		sbc_send(2, "ANSWER", c->id);
		post(EV_CALL_ANSWERING, c, now_ms(), 0, NULL);
		post(EV_CALL_ESTABLISHING, c, now_ms(), 0, NULL);
	}
	pthread_mutex_unlock(&g_lock);
}

static void JNICALL j_MSMECall_reject(JNIEnv *env, jclass cls, jlong p, jobject o, jstring reason)
{
	call *c = CALL(p);
	char *r = jstr(env, reason);
	if (c) {
		pthread_mutex_lock(&g_lock);
		if (!c->ended) {
			sbc_send(4, "REJECT", c->id, "603", r);
			end_call(c, 603, r);
		}
		pthread_mutex_unlock(&g_lock);
	}
	free(r);
}

static void call_hangup(call *c, const char *reason)
{
	if (c->ended) {
		return;
	}
	if (c->state != ST_Idle) {
		sbc_send(3, "BYE", c->id, reason);
	}
	end_call(c, 0, reason);
}

static void JNICALL j_MSMECall_hangup__SWIG_2(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	call *c = CALL(p);
	if (c) {
		pthread_mutex_lock(&g_lock);
		call_hangup(c, "Hangup");
		pthread_mutex_unlock(&g_lock);
	}
}

static void JNICALL j_MSMECall_hangup__SWIG_1(JNIEnv *env, jclass cls, jlong p, jobject o, jstring reason)
{
	call *c = CALL(p);
	char *r = jstr(env, reason);
	if (c) {
		pthread_mutex_lock(&g_lock);
		call_hangup(c, r[0] ? r : "Hangup");
		pthread_mutex_unlock(&g_lock);
	}
	free(r);
}

static void JNICALL j_MSMECall_hangup__SWIG_0(JNIEnv *env, jclass cls, jlong p, jobject o, jstring reason, jboolean b)
{
	j_MSMECall_hangup__SWIG_1(env, cls, p, o, reason);
}

static void JNICALL j_MSMECall_hold(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	call *c = CALL(p);
	if (c == NULL) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	if (c->state == ST_Talking || c->state == ST_RemoteHold) {
		c->state = ST_LocalHold;
		sbc_send(2, "HOLD", c->id);
		post(EV_CALL_HOLD_LOCAL, c, now_ms(), 0, NULL);
	}
	pthread_mutex_unlock(&g_lock);
}

static void JNICALL j_MSMECall_unhold(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	call *c = CALL(p);
	if (c == NULL) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	if (c->state == ST_LocalHold) {
		c->state = ST_Talking;
		sbc_send(2, "UNHOLD", c->id);
		post(EV_CALL_UNHOLD_LOCAL, c, now_ms(), 0, NULL);
	}
	pthread_mutex_unlock(&g_lock);
}

static void JNICALL j_MSMECall_sendDTMF(JNIEnv *env, jclass cls, jlong p, jobject o, jstring digits)
{
	call *c = CALL(p);
	char *d = jstr(env, digits);
	if (c) {
		pthread_mutex_lock(&g_lock);
		if (!c->ended) {
			sbc_send(3, "DTMF", c->id, d);
		}
		pthread_mutex_unlock(&g_lock);
	}
	free(d);
}

static void JNICALL j_MSMECall_setVideoRenderSurface__SWIG_0(JNIEnv *env, jclass cls, jlong p, jobject o, jobject surface,
		jint which, jlong a, jlong b, jlong c, jlong d, jlong e, jint f)
{
	/* no video is carried: there is nothing to render */
}

static void JNICALL j_MSMECall_setVideoRotation(JNIEnv *env, jclass cls, jlong p, jobject o, jint rotation)
{
}

static void JNICALL j_MSMECall_startFilePlayback(JNIEnv *env, jclass cls, jlong p, jobject o, jstring path,
		jboolean loop, jint times, jboolean mix, jlong delegate)
{
	/* no audio is carried: a file played into the call reaches no one */
}

static void JNICALL j_MSMECall_stopFilePlayback(JNIEnv *env, jclass cls, jlong p, jobject o, jlong delegate)
{
}

/* ---- natives: audio ---- */

static jlong JNICALL j_MSMEAudio_getAudioRef(JNIEnv *env, jclass cls)
{
	return JP(box_new(&g_audio));
}

static void JNICALL j_delete_MSMEAudio(JNIEnv *env, jclass cls, jlong p)
{
	free(BOX(p));
}

static void JNICALL j_MSMEAudio_setAndriodAudioDirector(JNIEnv *env, jclass cls, jlong p, jobject o, jlong d, jobject dobj)
{
	g_audio.director = (director *) (intptr_t) d;
}

static void JNICALL j_MSMEAudio_mute(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	g_audio.muted = 1;
}

static void JNICALL j_MSMEAudio_unmute(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	g_audio.muted = 0;
}

static jboolean JNICALL j_MSMEAudio_isMute(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return g_audio.muted;
}

static void JNICALL j_MSMEAudio_setEngineAudioRoute(JNIEnv *env, jclass cls, jlong p, jobject o, jint route)
{
}

/*
 * The base-class bodies of the director methods. A Java subclass that does not override an event
 * lands here through the ...SwigExplicit... native; as in the engine's base classes they do
 * nothing. One function serves them all: it reads none of its arguments, which the C calling
 * conventions of x86-64 and AArch64 allow (the caller owns the argument area).
 */
static void JNICALL j_base_event(JNIEnv *env, jclass cls)
{
}

static const struct {
	const char *name, *sig;
} base_events[] = {
	{ "MSMEAndroidAudioDirector_mute", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)V" },
	{ "MSMEAndroidAudioDirector_muteSwigExplicitMSMEAndroidAudioDirector", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)V" },
	{ "MSMEAndroidAudioDirector_unmute", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)V" },
	{ "MSMEAndroidAudioDirector_unmuteSwigExplicitMSMEAndroidAudioDirector", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)V" },
	{ "MSMEAndroidAudioDirector_setActive", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;Z)V" },
	{ "MSMEAndroidAudioDirector_setActiveSwigExplicitMSMEAndroidAudioDirector", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;Z)V" },
	{ "MSMEAndroidAudioDirector_playRingback", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)V" },
	{ "MSMEAndroidAudioDirector_playRingbackSwigExplicitMSMEAndroidAudioDirector", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)V" },
	{ "MSMEAndroidAudioDirector_playDisconnect", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)V" },
	{ "MSMEAndroidAudioDirector_playDisconnectSwigExplicitMSMEAndroidAudioDirector", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)V" },
	{ "MSMEAndroidAudioDirector_stop", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)V" },
	{ "MSMEAndroidAudioDirector_stopSwigExplicitMSMEAndroidAudioDirector", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)V" },
	{ "MSMECallDelegate_callHoldByLocal", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callHoldByLocalSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callUnholdByLocal", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callUnholdByLocalSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callHoldByRemote", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callHoldByRemoteSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callUnHoldByRemote", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callUnHoldByRemoteSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callMuted", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callMutedSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callUnmuted", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callUnmutedSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callStartPlayingFilePlayback", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callStartPlayingFilePlaybackSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callRestartPlayingFilePlayback", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callRestartPlayingFilePlaybackSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callFailedToPlayFilePlayback", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callFailedToPlayFilePlaybackSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callFinishedFilePlayback", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callFinishedFilePlaybackSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callBeginTalking", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callBeginTalkingSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callTerminated", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;JJLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMECallDelegate_callTerminatedSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;JJLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMECallDelegate_callDial", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callDialSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callWillStartMedia", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callWillStartMediaSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callEstablishing", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callEstablishingSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callAnswering", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callAnsweringSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callAnswered", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callAnsweredSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callProgress", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;JJLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMECallDelegate_callProgressSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;JJLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMECallDelegate_callWillDestroy", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_callWillDestroySwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;J)V" },
	{ "MSMECallDelegate_networkQualityReport", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;JJ)V" },
	{ "MSMECallDelegate_networkQualityReportSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;JJ)V" },
	{ "MSMECallDelegate_callNewMediaOffer", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;I)V" },
	{ "MSMECallDelegate_callNewMediaOfferSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;I)V" },
	{ "MSMECallDelegate_callMediaAccepted", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callMediaAcceptedSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callMediaRejected", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callMediaRejectedSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callMediaRemoved", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callMediaRemovedSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callMediaError", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callMediaErrorSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callMediaStreamLost", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callMediaStreamLostSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callMediaStreamResumed", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callMediaStreamResumedSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IJ)V" },
	{ "MSMECallDelegate_callPeerCameraStatusChange", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;I)V" },
	{ "MSMECallDelegate_callPeerCameraStatusChangeSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;I)V" },
	{ "MSMECallDelegate_callEvLocalSurfaceViewCreated", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;Ljava/lang/Object;)V" },
	{ "MSMECallDelegate_callEvLocalSurfaceViewCreatedSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;Ljava/lang/Object;)V" },
	{ "MSMECallDelegate_callEvRemoteSurfaceViewCreated", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;Ljava/lang/Object;)V" },
	{ "MSMECallDelegate_callEvRemoteSurfaceViewCreatedSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;Ljava/lang/Object;)V" },
	{ "MSMECallDelegate_callMediaRouteChanged", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;I)V" },
	{ "MSMECallDelegate_callMediaRouteChangedSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;I)V" },
	{ "MSMECallDelegate_callMediaSecurity", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IZ)V" },
	{ "MSMECallDelegate_callMediaSecuritySwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IZ)V" },
	{ "MSMECallDelegate_callReconnecting", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IZ)V" },
	{ "MSMECallDelegate_callReconnectingSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;IZ)V" },
	{ "MSMECallDelegate_callFailedToReconnect", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;I)V" },
	{ "MSMECallDelegate_callFailedToReconnectSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;JLcom/m800/msme/jni/MSMECallRef;I)V" },
	{ "MSMEClientDelegate_onClientInitialized", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onClientInitializedSwigExplicitMSMEClientDelegate", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onClientReady", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onClientReadySwigExplicitMSMEClientDelegate", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onClientNotReady", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;IJLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onClientNotReadySwigExplicitMSMEClientDelegate", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;IJLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onClientRegistered", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onClientRegisteredSwigExplicitMSMEClientDelegate", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onClientUnRegistered", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onClientUnRegisteredSwigExplicitMSMEClientDelegate", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onClientRegistrationFailed", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onClientRegistrationFailedSwigExplicitMSMEClientDelegate", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onIncomingCall", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/MSMECallRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onIncomingCallSwigExplicitMSMEClientDelegate", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/MSMECallRef;JLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onOodResponse", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JJSZ)V" },
	{ "MSMEClientDelegate_onOodResponseSwigExplicitMSMEClientDelegate", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JJSZ)V" },
	{ "MSMEClientDelegate_onCallReconcile", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/MSMECallRef;JLcom/m800/msme/jni/MSMECallRef;ZJLcom/m800/msme/jni/StringMap;)V" },
	{ "MSMEClientDelegate_onCallReconcileSwigExplicitMSMEClientDelegate", "(JLcom/m800/msme/jni/MSMEClientDelegate;JLcom/m800/msme/jni/MSMEClientRef;JLcom/m800/msme/jni/MSMECallRef;JLcom/m800/msme/jni/MSMECallRef;ZJLcom/m800/msme/jni/StringMap;)V" },
};

static jboolean JNICALL j_base_false(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return JNI_FALSE;
}

static jstring JNICALL j_base_unique_key(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	char key[32];
	snprintf(key, sizeof(key), "%p", (void *) (intptr_t) p);
	return newjstr(env, key);
}

static jstring JNICALL j_base_ip_address(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return newjstr(env, "127.0.0.1");
}

static jint JNICALL j_base_zero(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return 0;
}

static jboolean JNICALL j_base_is_mute(JNIEnv *env, jclass cls, jlong p, jobject o)
{
	return g_audio.muted;
}

/* SWIG's ownership switch: Java owning the object leaves the native side a weak reference */
static void JNICALL j_change_ownership(JNIEnv *env, jclass cls, jobject self, jlong p, jboolean java_owns)
{
	director *d = (director *) (intptr_t) p;
	pthread_mutex_lock(&g_lock);
	if (d->self) {
		if ((*env)->GetObjectRefType(env, d->self) == JNIWeakGlobalRefType) {
			(*env)->DeleteWeakGlobalRef(env, d->self);
		} else {
			(*env)->DeleteGlobalRef(env, d->self);
		}
	}
	d->self = java_owns ? (*env)->NewWeakGlobalRef(env, self) : (*env)->NewGlobalRef(env, self);
	pthread_mutex_unlock(&g_lock);
}

/* ---- registration ---- */

#define M(name, sig) { #name, sig, (void *) j_##name }
#define CLIENT "Lcom/m800/msme/jni/MSMEClient;"
#define CALLT "Lcom/m800/msme/jni/MSMECall;"
#define CONFIG "Lcom/m800/msme/jni/MSMEClientConfiguration;"
#define RESOURCE "Lcom/m800/msme/jni/MSMEClientResource;"
#define SMAPT "Lcom/m800/msme/jni/StringMap;"
#define SLISTT "Lcom/m800/msme/jni/StringList;"
#define AUDIO "Lcom/m800/msme/jni/MSMEAudio;"
#define STR "Ljava/lang/String;"
#define CFG_SM(Set, Get) M(MSMEClientConfiguration_set##Set, "(J" CONFIG STR ")V"), M(MSMEClientConfiguration_##Get, "(J" CONFIG ")" STR)
#define CFG_ZM(Set, Get) M(MSMEClientConfiguration_set##Set, "(J" CONFIG "Z)V"), M(MSMEClientConfiguration_##Get, "(J" CONFIG ")Z")
#define CFG_IM(Set, Get) M(MSMEClientConfiguration_set##Set, "(J" CONFIG "I)V"), M(MSMEClientConfiguration_##Get, "(J" CONFIG ")I")
#define CFG_JM(Set, Get) M(MSMEClientConfiguration_set##Set, "(J" CONFIG "J)V"), M(MSMEClientConfiguration_##Get, "(J" CONFIG ")J")
#define DIRECTOR_M(X) M(new_##X, "()J"), M(delete_##X, "(J)V"), \
	M(X##_director_connect, "(Lcom/m800/msme/jni/" #X ";JZZ)V")

static const JNINativeMethod methods[] = {
	M(swig_module_init, "()V"),
	M(MSMECallState_Unknown_get, "()I"),
	M(MSMECallDirection_Incoming_get, "()I"),
	M(MSMECallDirection_Outgoing_get, "()I"),
	M(eMSME_MEDIA_ERROR_NONE_get, "()I"),
	M(eMSME_MEDIA_ERROR_NOT_READY_get, "()I"),
	M(eMSME_MEDIA_ERROR_DEACTIVATING_get, "()I"),
	M(eMSME_MEDIA_ERROR_MEDIA_DISABLE_INVALID_get, "()I"),
	M(eMSME_MEDIA_ERROR_MEDIA_ALREADY_DISABLED_get, "()I"),
	M(eMSME_MEDIA_ERROR_MEDIA_ALREADY_ENABLED_get, "()I"),
	M(eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_HOLD_get, "()I"),
	M(eMSME_MEDIA_ERROR_CALL_TYPE_DOES_NOT_SUPPORT_MEDIA_CONTROL_get, "()I"),
	M(eMSME_CALL_IS_HELD_BY_REMOTE_get, "()I"),
	M(eMSME_MEDIA_CALL_IS_ON_HOLD_get, "()I"),
	M(eMSME_MEDIA_NEGOTIATION_FAILED_get, "()I"),
	M(MSMECallAudioInputState_Muted_get, "()I"),
	M(MSMECallAudioInputState_Unmuted_get, "()I"),
	M(MSMEClientResourcePriorityMain_get, "()" STR),
	M(MSMEClientResourcePriorityFallback_get, "()" STR),
	M(MSMEClientResourceTypeSBC_get, "()" STR),
	M(MSMEClientResourceTypeSBCPush_get, "()" STR),
	M(MSMEClientResourceKeyHost_get, "()" STR),
	M(MSMEClientResourceKeyPort_get, "()" STR),
	M(MSMEClientResourceKeyProtocol_get, "()" STR),
	M(MSMEClientResourceKeyType_get, "()" STR),
	M(MSMEClientResourceKeyPriority_get, "()" STR),
	M(MSMECallUserInfoStatusCodeKey_get, "()" STR),
	M(MSMECallUserInfoIncomingCallerKey_get, "()" STR),
	M(MSMECallUserInfoIsErrorKey_get, "()" STR),

	M(new_StringMap__SWIG_0, "()J"),
	M(new_StringMap__SWIG_1, "(J" SMAPT ")J"),
	M(delete_StringMap, "(J)V"),
	M(StringMap_size, "(J" SMAPT ")J"),
	M(StringMap_empty, "(J" SMAPT ")Z"),
	M(StringMap_clear, "(J" SMAPT ")V"),
	M(StringMap_get, "(J" SMAPT STR ")" STR),
	M(StringMap_set, "(J" SMAPT STR STR ")V"),
	M(StringMap_del, "(J" SMAPT STR ")V"),
	M(StringMap_has_key, "(J" SMAPT STR ")Z"),
	M(MSMEUtils_keys, "(J" SMAPT ")J"),
	M(MSMEUtils_containsKey, "(J" SMAPT STR ")Z"),
	M(MSMEUtils_valueOfKey, "(J" SMAPT STR ")" STR),
	M(new_StringList__SWIG_0, "()J"),
	M(new_StringList__SWIG_1, "(J)J"),
	M(delete_StringList, "(J)V"),
	M(StringList_size, "(J" SLISTT ")J"),
	M(StringList_capacity, "(J" SLISTT ")J"),
	M(StringList_reserve, "(J" SLISTT "J)V"),
	M(StringList_isEmpty, "(J" SLISTT ")Z"),
	M(StringList_clear, "(J" SLISTT ")V"),
	M(StringList_add, "(J" SLISTT STR ")V"),
	M(StringList_get, "(J" SLISTT "I)" STR),
	M(StringList_set, "(J" SLISTT "I" STR ")V"),

	DIRECTOR_M(MSMECallDelegate),
	DIRECTOR_M(MSMEClientDelegate),
	DIRECTOR_M(MSMEClientFeature),
	DIRECTOR_M(MSMEAndroidAudioDirector),

	M(MSMEClientConfiguration_createConfiguration, "()J"),
	M(delete_MSMEClientConfiguration, "(J)V"),
	CFG_SM(Username, username),
	CFG_SM(Password, password),
	CFG_SM(Carrier, carrier),
	CFG_SM(CaCertPath, caCertPath),
	CFG_SM(DeviceId, deviceId),
	CFG_SM(IceSettings, iceSettings),
	CFG_SM(DeviceBuildProperties, deviceBuildProperties),
	CFG_SM(SSOToken, SSOToken),
	CFG_SM(RtpLossTone, rtpLossTone),
	CFG_SM(CallWaitingToneURL, callWaitingToneURL),
	CFG_SM(HeldCallGoneToneURL, heldCallGoneToneURL),
	CFG_SM(MergedCallGoneToneURL, mergedCallGoneToneURL),
	CFG_SM(LogPath, logPath),
	CFG_SM(ApplicationId, applicationId),
	CFG_SM(AudioProcessingFeatures, audioProcessingFeatures),
	CFG_SM(VideoProcessingFeatures, videoProcessingFeatures),
	CFG_SM(UserAgent, userAgent),
	CFG_SM(HoldTone, holdTone),
	CFG_SM(RingBack, ringBack),
	CFG_SM(StopTone, stopTone),
	CFG_SM(CallReconnectingTone, callReconnectingTone),
	CFG_ZM(EnabledICE, isEnabledICE),
	CFG_ZM(SupportSendDTMFWithSIPInfo, supportSendDTMFWithSIPInfo),
	CFG_ZM(TargetServerToMSS, targetServerToMSS),
	CFG_ZM(SupportAutoRejectIncomingPushCallSinceBusy, supportAutoRejectIncomingPushCallSinceBusy),
	CFG_ZM(SupportRejectIncomingPushCall, supportRejectIncomingPushCall),
	CFG_ZM(SupportAutoReconfiguration, supportAutoReconfiguration),
	CFG_ZM(SupportVideoCall, supportVideoCall),
	CFG_ZM(SupportAcknowledgePushCall, supportAcknowledgePushCall),
	CFG_ZM(SupportPlayRingbackToneInEngine, supportPlayRingbackToneInEngine),
	CFG_ZM(SupportPlayStopToneInEngine, supportPlayStopToneInEngine),
	CFG_ZM(SupportCallingWithoutRegistration, supportCallingWithoutRegistration),
	CFG_ZM(SupportCallReconnection, supportCallReconnection),
	CFG_ZM(SupportMediaSecurityFallbackToInsecure, supportMediaSecurityFallbackToInsecure),
	CFG_ZM(SupportAutoRejectIncomingCall, supportAutoRejectIncomingCall),
	CFG_ZM(SupportAutoEndCallWhenReceivingMissedCallNotification, supportAutoEndCallWhenReceivingMissedCallNotification),
	CFG_ZM(SupportCallReconciliation, supportCallReconciliation),
	CFG_ZM(SupportCallFailover, supportCallFailover),
	CFG_ZM(SupportSSOToken, supportSSOToken),
	CFG_ZM(SupportSessionTimer, supportSessionTimer),
	CFG_IM(LocalNetworkPort, localNetworkPort),
	CFG_IM(Purpose, purpose),
	CFG_IM(PacketLossThreshold, packetLossThreshold),
	CFG_IM(NetworkQualityReportLevel, getNetworkQualityReportLevel),
	CFG_IM(LogsDestination, logsDestination),
	CFG_IM(CallFailoverTimeoutInMs, callFailoverTimeoutInMs),
	CFG_IM(CallReconnectionMaxRetries, callReconnectionMaxRetries),
	CFG_IM(CallReconnectionTimeoutInSec, callReconnectionTimeoutInSec),
	CFG_IM(CallReconnectionOnRtpLossThresholdInMs, callReconnectionOnRtpLossThresholdInMs),
	CFG_IM(CallReconnectionPacketLossThresholdInMs, callReconnectionPacketLossThresholdInMs),
	CFG_IM(CallReconnectionMode, callReconnectionMode),
	CFG_IM(MediaSecurity__SWIG_1, mediaSecurity__SWIG_1),
	CFG_JM(MaxCallSessions, maxCallSessions),
	CFG_JM(MaxMergedCallSessions, maxMergedCallSessions),
	CFG_JM(MaxCallPerMergedSession, maxCallPerMergedSession),
	CFG_JM(CallHeartbeatPeriod, callHeartbeatPeriod),
	M(MSMEClientConfiguration_setMediaSecurity__SWIG_0, "(J" CONFIG "IJ)V"),
	M(MSMEClientConfiguration_mediaSecurity__SWIG_0, "(J" CONFIG "J)I"),
	M(MSMEClientConfiguration_setResource, "(J" CONFIG "J" RESOURCE ")V"),

	M(MSMEClientResource_createResource, "(J" SMAPT ")J"),
	M(delete_MSMEClientResource, "(J)V"),
	M(MSMEClientResource_setHost, "(J" RESOURCE STR ")V"),
	M(MSMEClientResource_setPort, "(J" RESOURCE "I)V"),
	M(MSMEClientResource_setProtocol, "(J" RESOURCE STR ")V"),
	M(MSMEClientResource_setType, "(J" RESOURCE STR ")V"),
	M(MSMEClientResource_setPriority, "(J" RESOURCE STR ")V"),
	M(MSMEClientResource_host, "(J" RESOURCE ")" STR),
	M(MSMEClientResource_port, "(J" RESOURCE ")I"),
	M(MSMEClientResource_protocol, "(J" RESOURCE ")" STR),
	M(MSMEClientResource_type, "(J" RESOURCE ")" STR),
	M(MSMEClientResource_priority, "(J" RESOURCE ")" STR),

	M(MSMEClient_createClient, "()J"),
	M(delete_MSMEClient, "(J)V"),
	M(MSMEClientRef_lock, "(JLcom/m800/msme/jni/MSMEClientRef;)J"),
	M(delete_MSMEClientRef, "(J)V"),
	M(new_MSMEClientRef, "(J" CLIENT ")J"),
	M(MSMEClient_getMediaEngineName, "(J" CLIENT ")" STR),
	M(MSMEClient_version, "(J" CLIENT ")" STR),
	M(MSMEClient_setClientFeature, "(J" CLIENT "JLcom/m800/msme/jni/MSMEClientFeature;)V"),
	M(MSMEClient_addClientDelegate, "(J" CLIENT "JLcom/m800/msme/jni/MSMEClientDelegate;)V"),
	M(MSMEClient_removeClientDelegate, "(J" CLIENT "JLcom/m800/msme/jni/MSMEClientDelegate;)V"),
	M(MSMEClient_start__SWIG_0, "(J" CLIENT "J" CONFIG ")V"),
	M(MSMEClient_start__SWIG_1, "(J" CLIENT ")V"),
	M(MSMEClient_stop__SWIG_0, "(J" CLIENT "Z)V"),
	M(MSMEClient_stop__SWIG_1, "(J" CLIENT ")V"),
	M(MSMEClient_clientState, "(J" CLIENT ")I"),
	M(MSMEClient_notifyNetworkChange, "(J" CLIENT ")V"),
	M(MSMEClient_lifecycleUpdate, "(J" CLIENT ")V"),
	M(MSMEClient_connect, "(J" CLIENT ")V"),
	M(MSMEClient_selectVideoCamera, "(J" CLIENT "I)V"),
	M(MSMEClient_getSelectedVideoCamera, "(J" CLIENT ")I"),
	M(MSMEClient_setVideoCallProfile, "(J" CLIENT "I)V"),
	M(MSMEClient_createCall__SWIG_0, "(J" CLIENT STR STR STR "J" SMAPT STR "Z)J"),
	M(MSMEClient_createCall__SWIG_1, "(J" CLIENT STR STR STR "J" SMAPT STR ")J"),
	M(MSMEClient_getCall, "(J" CLIENT STR ")J"),
	M(MSMEClient_getCurrentCalls, "(J" CLIENT ")J"),
	M(MSMEClient_getNumOfCalls, "(J" CLIENT ")I"),
	M(MSMEClient_getNumOfActiveCallsExcept, "(J" CLIENT STR ")I"),
	M(MSMEClient_hasCallActiveExcept, "(J" CLIENT STR ")Z"),
	M(MSMEClient_getMergedCall__SWIG_0, "(J" CLIENT ")J"),
	M(MSMEClient_getMergedCall__SWIG_1, "(J" CLIENT "J)J"),
	M(MSMEClient_SwapToThisCall__SWIG_0, "(J" CLIENT STR ")Z"),
	M(MSMEClient_SwapToThisCall__SWIG_1, "(J" CLIENT "J)Z"),
	M(MSMEClient_catchRemoteNotification, "(J" CLIENT "J" SMAPT ")J"),
	M(MSMEClient_rejectCallSinceBusyWithRemoteNotification, "(J" CLIENT "J" SMAPT ")V"),

	M(delete_MSMECall, "(J)V"),
	M(MSMECallRef_lock, "(JLcom/m800/msme/jni/MSMECallRef;)J"),
	M(delete_MSMECallRef, "(J)V"),
	M(new_MSMECallRef, "(J" CALLT ")J"),
	M(MSMECall_callId, "(J" CALLT ")" STR),
	M(MSMECall_pushCallId, "(J" CALLT ")" STR),
	M(MSMECall_remoteUsername, "(J" CALLT ")" STR),
	M(MSMECall_remoteCarrier, "(J" CALLT ")" STR),
	M(MSMECall_remoteDisplayName, "(J" CALLT ")" STR),
	M(MSMECall_displayName, "(J" CALLT ")" STR),
	M(MSMECall_userAgent, "(J" CALLT ")" STR),
	M(MSMECall_isPushCall, "(J" CALLT ")Z"),
	M(MSMECall_direction, "(J" CALLT ")I"),
	M(MSMECall_callType, "(J" CALLT ")I"),
	M(MSMECall_state, "(J" CALLT ")I"),
	M(MSMECall_statusCode, "(J" CALLT ")I"),
	M(MSMECall_getStartTimeInSecSince1970, "(J" CALLT ")I"),
	M(MSMECall_getEndTimeInSecSince1970, "(J" CALLT ")I"),
	M(MSMECall_getStartTalkingTimeInSecSince1970, "(J" CALLT ")I"),
	M(MSMECall_isHold, "(J" CALLT ")Z"),
	M(MSMECall_isEnableICE, "(J" CALLT ")Z"),
	M(MSMECall_isElvavoInCall, "(J" CALLT ")Z"),
	M(MSMECall_hasOtherActiveCalls, "(J" CALLT ")Z"),
	M(MSMECall_addCallDelegate, "(J" CALLT "JLcom/m800/msme/jni/MSMECallDelegate;)V"),
	M(MSMECall_removeCallDelegate, "(J" CALLT "JLcom/m800/msme/jni/MSMECallDelegate;)V"),
	M(MSMECall_addCustomSIPHeader, "(J" CALLT STR STR ")V"),
	M(MSMECall_removeCustomSIPHeader, "(J" CALLT STR ")V"),
	M(MSMECall_enableICE, "(J" CALLT "Z)V"),
	M(MSMECall_isMediaEnabled, "(J" CALLT "I)Z"),
	M(MSMECall_isMediaOffered, "(J" CALLT "I)Z"),
	M(MSMECall_enableMedia, "(J" CALLT "IZ)I"),
	M(MSMECall_rejectMediaOffer__SWIG_0, "(J" CALLT "IJ)V"),
	M(MSMECall_rejectMediaOffer__SWIG_1, "(J" CALLT "I)V"),
	M(MSMECall_dial__SWIG_0, "(J" CALLT STR ")V"),
	M(MSMECall_dial__SWIG_1, "(J" CALLT ")V"),
	M(MSMECall_answer, "(J" CALLT ")V"),
	M(MSMECall_reject, "(J" CALLT STR ")V"),
	M(MSMECall_hangup__SWIG_0, "(J" CALLT STR "Z)V"),
	M(MSMECall_hangup__SWIG_1, "(J" CALLT STR ")V"),
	M(MSMECall_hangup__SWIG_2, "(J" CALLT ")V"),
	M(MSMECall_hold, "(J" CALLT ")V"),
	M(MSMECall_unhold, "(J" CALLT ")V"),
	M(MSMECall_sendDTMF, "(J" CALLT STR ")V"),
	M(MSMECall_setVideoRenderSurface__SWIG_0, "(J" CALLT "Ljava/lang/Object;IJJJJJI)V"),
	M(MSMECall_setVideoRotation, "(J" CALLT "I)V"),
	M(MSMECall_startFilePlayback, "(J" CALLT STR "ZIZJ)V"),
	M(MSMECall_stopFilePlayback, "(J" CALLT "J)V"),

	M(MSMEAudio_getAudioRef, "()J"),
	M(delete_MSMEAudio, "(J)V"),
	M(MSMEAudio_setAndriodAudioDirector, "(J" AUDIO "JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)V"),
	M(MSMEAudio_mute, "(J" AUDIO ")V"),
	M(MSMEAudio_unmute, "(J" AUDIO ")V"),
	M(MSMEAudio_isMute, "(J" AUDIO ")Z"),
	M(MSMEAudio_setEngineAudioRoute, "(J" AUDIO "I)V"),

	{ "MSMECallDelegate_isNeedToRemove", "(JLcom/m800/msme/jni/MSMECallDelegate;)Z", (void *) j_base_false },
	{ "MSMECallDelegate_isNeedToRemoveSwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;)Z", (void *) j_base_false },
	{ "MSMECallDelegate_uniqueKey", "(JLcom/m800/msme/jni/MSMECallDelegate;)Ljava/lang/String;", (void *) j_base_unique_key },
	{ "MSMECallDelegate_uniqueKeySwigExplicitMSMECallDelegate", "(JLcom/m800/msme/jni/MSMECallDelegate;)Ljava/lang/String;", (void *) j_base_unique_key },
	{ "MSMEClientDelegate_isNeedToRemove", "(JLcom/m800/msme/jni/MSMEClientDelegate;)Z", (void *) j_base_false },
	{ "MSMEClientDelegate_isNeedToRemoveSwigExplicitMSMEClientDelegate", "(JLcom/m800/msme/jni/MSMEClientDelegate;)Z", (void *) j_base_false },
	{ "MSMEClientDelegate_uniqueKey", "(JLcom/m800/msme/jni/MSMEClientDelegate;)Ljava/lang/String;", (void *) j_base_unique_key },
	{ "MSMEClientDelegate_uniqueKeySwigExplicitMSMEClientDelegate", "(JLcom/m800/msme/jni/MSMEClientDelegate;)Ljava/lang/String;", (void *) j_base_unique_key },
	{ "MSMEClientFeature_getIPAddress", "(JLcom/m800/msme/jni/MSMEClientFeature;)Ljava/lang/String;", (void *) j_base_ip_address },
	{ "MSMEClientFeature_getIPAddressSwigExplicitMSMEClientFeature", "(JLcom/m800/msme/jni/MSMEClientFeature;)Ljava/lang/String;", (void *) j_base_ip_address },
	{ "MSMEClientFeature_getNetworkState", "(JLcom/m800/msme/jni/MSMEClientFeature;)I", (void *) j_base_zero },
	{ "MSMEClientFeature_getNetworkStateSwigExplicitMSMEClientFeature", "(JLcom/m800/msme/jni/MSMEClientFeature;)I", (void *) j_base_zero },
	{ "MSMEClientFeature_getAppState", "(JLcom/m800/msme/jni/MSMEClientFeature;)I", (void *) j_base_zero },
	{ "MSMEClientFeature_getAppStateSwigExplicitMSMEClientFeature", "(JLcom/m800/msme/jni/MSMEClientFeature;)I", (void *) j_base_zero },
	{ "MSMEAndroidAudioDirector_isMute", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)Z", (void *) j_base_is_mute },
	{ "MSMEAndroidAudioDirector_isMuteSwigExplicitMSMEAndroidAudioDirector", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)Z", (void *) j_base_is_mute },
	{ "MSMEAndroidAudioDirector_isPlaying", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)Z", (void *) j_base_false },
	{ "MSMEAndroidAudioDirector_isPlayingSwigExplicitMSMEAndroidAudioDirector", "(JLcom/m800/msme/jni/MSMEAndroidAudioDirector;)Z", (void *) j_base_false },
	{ "MSMECallDelegate_change_ownership", "(Lcom/m800/msme/jni/MSMECallDelegate;JZ)V", (void *) j_change_ownership },
	{ "MSMEClientDelegate_change_ownership", "(Lcom/m800/msme/jni/MSMEClientDelegate;JZ)V", (void *) j_change_ownership },
	{ "MSMEClientFeature_change_ownership", "(Lcom/m800/msme/jni/MSMEClientFeature;JZ)V", (void *) j_change_ownership },
	{ "MSMEAndroidAudioDirector_change_ownership", "(Lcom/m800/msme/jni/MSMEAndroidAudioDirector;JZ)V", (void *) j_change_ownership },
};

/*
 * FindClass would initialise MSMEJNI, whose static block calls swig_module_init before it is
 * registered. So the class is loaded, not initialised, through the class loader of a plain class
 * of the same package (FindClass here uses the loader of the class that loads this library).
 */
static jclass find_uninitialized(JNIEnv *env, const char *name)
{
	jclass peer = (*env)->FindClass(env, "com/m800/msme/jni/SWIGTYPE_p_int");
	jclass class_class, loader_class;
	jobject loader;
	jmethodID get_loader, load_class;
	if (peer == NULL) {
		return NULL;
	}
	class_class = (*env)->FindClass(env, "java/lang/Class");
	get_loader = (*env)->GetMethodID(env, class_class, "getClassLoader", "()Ljava/lang/ClassLoader;");
	loader = (*env)->CallObjectMethod(env, peer, get_loader);
	if (loader == NULL) {
		return NULL;
	}
	loader_class = (*env)->FindClass(env, "java/lang/ClassLoader");
	load_class = (*env)->GetMethodID(env, loader_class, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
	return (jclass) (*env)->CallObjectMethod(env, loader, load_class, (*env)->NewStringUTF(env, name));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass cls;
	int i, n = (int) (sizeof(methods) / sizeof(methods[0]));
	(void) reserved;
	g_vm = vm;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		return JNI_ERR;
	}
	cls = find_uninitialized(env, "com.m800.msme.jni.MSMEJNI");
	if (cls == NULL) {
		(*env)->ExceptionDescribe(env);
		return JNI_ERR;
	}
	/* one at a time, so that a mismatch names the native that failed */
	for (i = 0; i < n; i++) {
		if ((*env)->RegisterNatives(env, cls, &methods[i], 1) != 0) {
			(*env)->ExceptionClear(env);
			fprintf(stderr, "msmeVie: cannot register %s %s\n", methods[i].name, methods[i].signature);
			return JNI_ERR;
		}
	}
	for (i = 0; i < (int) (sizeof(base_events) / sizeof(base_events[0])); i++) {
		JNINativeMethod m = { (char *) base_events[i].name, (char *) base_events[i].sig, (void *) j_base_event };
		if ((*env)->RegisterNatives(env, cls, &m, 1) != 0) {
			(*env)->ExceptionClear(env);
			fprintf(stderr, "msmeVie: cannot register %s %s\n", m.name, m.signature);
			return JNI_ERR;
		}
	}
	return JNI_VERSION_1_6;
}
