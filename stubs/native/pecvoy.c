/*
 * pecvoy.c - a plain STAND-IN for libpecvoy, the native game engine, which is not part of
 * this project. It is no game (no dungeons, monsters or items): it only drives the Java side
 * through the native methods of com.rennevan.pvefc.GameThread the way the engine does, so that
 * every part of it runs: a start screen with a menu, name entry, credits, and one room with a
 * hero who walks a step per D-pad press, an inventory menu, a crow comment and a fade.
 *
 * Commands are packed exactly as GameThread.process_command unpacks them and wait in a ring
 * until CheckCommandQueue (game thread) takes them. SignalVBL (render thread) and the label
 * and settings calls (UI thread) add to it, so one mutex guards the ring and all state.
 *
 * Built by the pom: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *                   -o libpecvoy.so stubs/native/pecvoy.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

/* command codes, as GameThread.PALIB_CMD_* */
enum {
	CMD_LOADBG = 2, CMD_RESETBG = 3, CMD_LOADPLAYMOD = 4, CMD_BGSCROLLXY = 5,
	CMD_CREATESPRITE = 6, CMD_STARTSPRITEANIM = 8, CMD_SETSPRITEHFLIP = 10,
	CMD_SETLAYOUT = 12, CMD_REPLACETILE = 13, CMD_LOADTILEDBG = 14, CMD_PLAYSOUND = 15,
	CMD_OUTPUTTEXT = 17, CMD_MESSAGEON = 18, CMD_MESSAGEOFF = 19, CMD_OUTPUTMESSAGE = 20,
	CMD_CLEARTEXT = 21, CMD_LOADHUDBG = 23, CMD_MENUON = 25, CMD_MENUOFF = 26,
	CMD_MENUTEXT = 27, CMD_SETMENUROW = 28, CMD_TURNONMENU = 29, CMD_BUTTONSON = 35,
	CMD_OPENKEYBOARD = 38, CMD_STATSON = 41, CMD_FADERECT = 45, CMD_CROWCOMMENT = 46,
	CMD_SHOWCREDITSONE = 48, CMD_SHOWCREDITSTWO = 49
};

/* pad bit positions, as Hardware.DS_* */
#define PAD_A     (1 << 0)
#define PAD_B     (1 << 1)
#define PAD_X     (1 << 2)
#define PAD_L     (1 << 4)
#define PAD_UP    (1 << 6)
#define PAD_DOWN  (1 << 7)
#define PAD_RIGHT (1 << 8)
#define PAD_LEFT  (1 << 9)

/* menu types, as Hardware.AND*MENU */
#define INVMENU   1
#define STARTMENU 4

/* resources: indexes into Hardware.bg_res_ids, spr_res_ids, mod_res_ids, SFX.sfx_res_ids and
 * Background.layout_res_ids */
#define BG_TITLE    14	/* peculiarvoyagetitle */
#define BG_HUD      16	/* hudbg */
#define BG_TILES    23	/* trainingtiles2 */
#define MOD_TITLE   20	/* pv_efc */
#define MOD_ROOM    15	/* peculiar_training */
#define SPR_HERO    0	/* herocutewalknewvanqx */
#define LAYOUT_ROOM 0	/* trn0 */
#define SND_BLEEP   1
#define SND_HIT     21
#define SND_CHIRP   9
#define SND_WOOHOO  58

/* background slots: the map at the back, the HUD in slot 1 (GameThread.HUD_BG) */
#define MAP_BG 3
#define HUD_BG 1
#define HERO_SPR 0

/* the map is 64x48 cells of 32 pixels; the screen is 256x192 */
#define MAP_W 64
#define MAP_H 48
#define CELL 32
#define SCREEN_W 256
#define SCREEN_H 192
#define LAYOUTSIZE (MAP_W * MAP_H)

/* Hardware.sprbgbuffer: 128 sprites, then 4 backgrounds, then stats, 4 shorts each */
#define SPR_SHORTS  (128 * 4)
#define BUF_SHORTS  ((128 + 4 + 1) * 4)
#define STATS_AT    ((128 + 4) * 4)
#define LIGHT_INTS  (LAYOUTSIZE >> 5)

#define NAME_LEN 20	/* GameThread.NUM_LABEL_CHARS */
#define SAVE_SIZE 768
#define TEXT_MAX 127	/* the length travels in a signed byte */
#define QSIZE 256
#define FADE_STEPS 9

enum { ST_NONE, ST_START, ST_NAME, ST_CREDITS, ST_ROOM, ST_INV };

struct command {
	jlong pack;
	int len;
	char text[TEXT_MAX];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct command queue[QSIZE];
static int qhead, qcount;

static char path[512];
static int autosave, lang, invincible;
static int state, menurow;
static char name[NAME_LEN + 1];
static int hx, hy, hp, hpmax, full, msgon, fade_t;
static unsigned int lit[LIGHT_INTS];
static int hud_dirty, idle;
static jbyte layout[LAYOUTSIZE];

/* a leading code below 0x20 picks the item icon (code - 2) */
static const char *items[] = { "\x02" "Herb", "\x03" "Cookie", "\x04" "Vial" };
#define NUM_ITEMS 3

/* ---- the command ring (callers hold the lock) ---- */

static void push(jlong pack, const char *text, int len)
{
	struct command *c;

	if (qcount == QSIZE)
		return;	/* full: the command is dropped */
	c = &queue[(qhead + qcount) % QSIZE];
	c->pack = pack;
	c->len = len;
	if (len > 0)
		memcpy(c->text, text, len);
	qcount++;
}

/* cmd in bits 0-7, quadpack1-3 in bits 8-31, quadpack4-5 in bits 32-47 */
static jlong pk(int cmd, int q1, int q2, int q3, int q4, int q5)
{
	return (jlong) ((unsigned long long) (cmd & 0xff)
		| (unsigned long long) (q1 & 0xff) << 8
		| (unsigned long long) (q2 & 0xff) << 16
		| (unsigned long long) (q3 & 0xff) << 24
		| (unsigned long long) (q4 & 0xff) << 32
		| (unsigned long long) (q5 & 0xff) << 40);
}

static void cmd(int c, int q1, int q2, int q3, int q4, int q5)
{
	push(pk(c, q1, q2, q3, q4, q5), NULL, 0);
}

static void cmd0(int c)
{
	cmd(c, 0, 0, 0, 0, 0);
}

static void cmd1(int c, int q1)
{
	cmd(c, q1, 0, 0, 0, 0);
}

static void cmd2(int c, int q1, int q2)
{
	cmd(c, q1, q2, 0, 0, 0);
}

/* BGSCROLLXY (and SETSPRITEXY): X in bits 16-31, Y in bits 32-47 */
static void cmd_xy(int c, int n, int x, int y)
{
	push((jlong) ((unsigned long long) (c & 0xff)
		| (unsigned long long) (n & 0xff) << 8
		| (unsigned long long) (x & 0xffff) << 16
		| (unsigned long long) (y & 0xffff) << 32), NULL, 0);
}

/*
 * CREATESPRITE: the sprite bitmap in quadpack2, X read from bits 24-39 and then OR-ed with the
 * sign-extended byte of bits 32-39, Y from bits 40-55. X in 0..255 goes in bits 24-31 with bits
 * 32-39 left 0, which that code reads back unchanged; the hero's X is always 0..224.
 */
static void cmd_sprite(int spr, int res, int x, int y)
{
	push((jlong) ((unsigned long long) CMD_CREATESPRITE
		| (unsigned long long) (spr & 0xff) << 8
		| (unsigned long long) (res & 0xff) << 16
		| (unsigned long long) (x & 0xff) << 24
		| (unsigned long long) (y & 0xffff) << 40), NULL, 0);
}

/* REPLACETILE: the cell index in bits 16-31, the tile in quadpack4 (bits 32-39) */
static void cmd_tile(int cell, int tile)
{
	push((jlong) ((unsigned long long) CMD_REPLACETILE
		| (unsigned long long) (cell & 0xffff) << 16
		| (unsigned long long) (tile & 0xff) << 32), NULL, 0);
}

/* text commands: the text goes to the text buffer, its length in quadpack3 */
static void cmd_text(int c, int q1, int q2, int q4, const char *s)
{
	int len = strlen(s);

	if (len > TEXT_MAX)
		len = TEXT_MAX;
	push(pk(c, q1, q2, len, q4, 0), s, len);
}

/* ---- screens (callers hold the lock) ---- */

static void start_menu_row(void)
{
	/* x, highlighted row (rows start at 1: row 0 is never highlighted), index, last index,
	 * width */
	cmd(CMD_SETMENUROW, 1, menurow + 1, menurow, 1, 10);
}

static void start_screen(void)
{
	state = ST_START;
	menurow = 0;
	cmd0(CMD_RESETBG);
	cmd2(CMD_LOADBG, MAP_BG, BG_TITLE);
	cmd1(CMD_LOADPLAYMOD, MOD_TITLE);
	cmd0(CMD_MENUON);
	cmd1(CMD_TURNONMENU, STARTMENU);
	cmd_text(CMD_MENUTEXT, 1, 1, STARTMENU, "New game");
	cmd_text(CMD_MENUTEXT, 1, 2, STARTMENU, "Credits");
	start_menu_row();
	cmd1(CMD_BUTTONSON, 0);
}

static int clamp(int v, int lo, int hi)
{
	return v < lo ? lo : v > hi ? hi : v;
}

/* the map scrolls to keep the hero near the middle of the screen, within the map */
static int scroll_x(void)
{
	return clamp(hx * CELL - (SCREEN_W - CELL) / 2, 0, MAP_W * CELL - SCREEN_W);
}

static int scroll_y(void)
{
	return clamp(hy * CELL - (SCREEN_H - CELL) / 2, 0, MAP_H * CELL - SCREEN_H);
}

static void light(int x, int y)
{
	int cell = y * MAP_W + x;
	unsigned int bit = 1u << (cell & 31);

	if (!(lit[cell >> 5] & bit)) {
		lit[cell >> 5] |= bit;
		hud_dirty = 1;
	}
}

static void enter_room(void)
{
	char msg[64];

	state = ST_ROOM;
	hpmax = 20;
	hp = hpmax;
	full = 100;
	fade_t = 0;
	memset(lit, 0, sizeof(lit));
	light(hx, hy);

	cmd0(CMD_MENUOFF);
	cmd0(CMD_RESETBG);
	cmd1(CMD_SETLAYOUT, LAYOUT_ROOM);
	cmd_tile(hy * MAP_W + hx, 1);	/* tile 1 under the hero's start */
	cmd2(CMD_LOADTILEDBG, MAP_BG, BG_TILES);
	cmd_xy(CMD_BGSCROLLXY, MAP_BG, scroll_x(), scroll_y());
	cmd2(CMD_LOADHUDBG, HUD_BG, BG_HUD);
	cmd1(CMD_LOADPLAYMOD, MOD_ROOM);
	cmd_sprite(HERO_SPR, SPR_HERO, hx * CELL - scroll_x(), hy * CELL - scroll_y());
	cmd(CMD_STARTSPRITEANIM, HERO_SPR, 0, 3, 6, 0);	/* frames 0..3 at 6 fps */
	cmd0(CMD_STATSON);
	cmd1(CMD_BUTTONSON, 1);
	snprintf(msg, sizeof(msg), lang == 2 ? "Youkoso, %s!" : "Welcome, %s!", name);
	cmd0(CMD_MESSAGEON);
	cmd_text(CMD_OUTPUTMESSAGE, 0, 0, 0, msg);
	msgon = 1;
	cmd1(CMD_PLAYSOUND, SND_WOOHOO);
}

static void inv_menu_row(void)
{
	cmd(CMD_SETMENUROW, 1, menurow + 1, menurow, NUM_ITEMS - 1, 12);
}

static void open_inventory(void)
{
	int i;

	state = ST_INV;
	menurow = 0;
	cmd0(CMD_MENUON);
	cmd1(CMD_TURNONMENU, INVMENU);
	cmd_text(CMD_OUTPUTTEXT, 1, 0, 0, "Items");
	for (i = 0; i < NUM_ITEMS; i++)
		cmd_text(CMD_MENUTEXT, 1, i + 1, INVMENU, items[i]);
	inv_menu_row();
}

static void step(int dx, int dy)
{
	int nx = hx + dx, ny = hy + dy;

	if (dx)
		cmd2(CMD_SETSPRITEHFLIP, HERO_SPR, dx < 0);
	if (nx < 0 || nx >= MAP_W || ny < 0 || ny >= MAP_H) {
		/* bumping into the map's edge costs a hit point */
		if (hp > 1)
			hp--;
		cmd1(CMD_PLAYSOUND, SND_HIT);
		return;
	}
	hx = nx;
	hy = ny;
	if (full > 0)
		full--;
	light(hx, hy);
	if (msgon) {
		cmd0(CMD_MESSAGEOFF);
		msgon = 0;
	}
}

/* one step of the fade: in over FADE_STEPS calls, out again, then off */
static void fade_step(void)
{
	int lv = fade_t <= FADE_STEPS ? fade_t : 2 * FADE_STEPS - fade_t;

	if (lv > 0) {
		/* left 64, top 48, width 127, height 96; alpha is 255 - 2 * quadpack5 */
		cmd(CMD_FADERECT, 64, 48, 127, 96, 126 - lv * 12);
		fade_t++;
	} else {
		cmd(CMD_FADERECT, 0, 0, 0, 0, 127);	/* 127 turns it off */
		fade_t = 0;
	}
}

static void set_name(const char *s)
{
	int n = strlen(s);

	if (n > NAME_LEN) {
		n = NAME_LEN;
		while (n > 0 && (s[n] & 0xc0) == 0x80)
			n--;	/* don't cut a UTF-8 sequence */
	}
	if (n == 0) {
		s = "Hero";
		n = 4;
	}
	memcpy(name, s, n);
	name[n] = 0;
}

/* <path>/files/savestate.sav, the file openFileInput("savestate.sav") opens */
static void save_file(char *fn, size_t size)
{
	snprintf(fn, size, "%s/files/savestate.sav", path);
}

static void load_save(void)
{
	unsigned char b[SAVE_SIZE];
	char fn[600];
	FILE *f;

	save_file(fn, sizeof(fn));
	f = fopen(fn, "rb");
	if (!f)
		return;
	/* a save the stand-in wrote has a name; a fresh one (PVEFC.CreateSaveFile) is zeros */
	if (fread(b, 1, SAVE_SIZE, f) == SAVE_SIZE && b[0] == 68 && b[1] == 85 && b[2] == 77
		&& b[5] != 0) {
		hx = clamp(b[3], 0, MAP_W - 1);
		hy = clamp(b[4], 0, MAP_H - 1);
		b[5 + NAME_LEN] = 0;
		set_name((char *) b + 5);
	}
	fclose(f);
}

/* the hero's name, while the engine waits for it, enters the room */
static void name_entered(const char *s)
{
	pthread_mutex_lock(&lock);
	if (state == ST_NAME) {
		set_name(s);
		enter_room();
	}
	pthread_mutex_unlock(&lock);
}

/* ---- native methods of GameThread ---- */

JNIEXPORT jint JNICALL Java_com_rennevan_pvefc_GameThread_Pecvoy_1main(JNIEnv *env,
	jobject obj, jstring pathname, jint timeseed, jboolean skipintro,
	jboolean jumpintogame, jboolean autosv, jint language)
{
	const char *p = (*env)->GetStringUTFChars(env, pathname, NULL);

	/* timeseed and skipintro go unused: the stand-in has no chance and no intro */
	pthread_mutex_lock(&lock);
	snprintf(path, sizeof(path), "%s", p ? p : "");
	autosave = autosv;
	lang = language;
	invincible = 0;
	qhead = qcount = 0;
	idle = hud_dirty = 0;
	memset(lit, 0, sizeof(lit));
	hx = 3;
	hy = 2;
	hp = hpmax = 20;
	full = 100;
	msgon = fade_t = 0;
	set_name("");
	if (jumpintogame) {
		load_save();
		enter_room();
	} else {
		start_screen();
	}
	pthread_mutex_unlock(&lock);
	if (p)
		(*env)->ReleaseStringUTFChars(env, pathname, p);
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_rennevan_pvefc_GameThread_CheckCommandQueue(JNIEnv *env,
	jobject obj, jbyteArray fpbuffer, jint bufsize)
{
	jlong pack = 0;

	pthread_mutex_lock(&lock);
	if (qcount > 0) {
		struct command *c = &queue[qhead];

		pack = c->pack;
		if (c->len > 0)
			(*env)->SetByteArrayRegion(env, fpbuffer, 0, c->len < bufsize ? c->len : bufsize,
				(const jbyte *) c->text);
		qhead = (qhead + 1) % QSIZE;
		qcount--;
	}
	pthread_mutex_unlock(&lock);
	return pack;
}

/* writes the save file (header 'D','U','M', hero cell, name) when autosave is on */
JNIEXPORT jboolean JNICALL Java_com_rennevan_pvefc_GameThread_CloseEngine(JNIEnv *env,
	jobject obj)
{
	unsigned char b[SAVE_SIZE];
	char fn[600];
	FILE *f;
	int did = 0;

	pthread_mutex_lock(&lock);
	if (autosave) {
		memset(b, 0, sizeof(b));
		b[0] = 68;
		b[1] = 85;
		b[2] = 77;
		b[3] = hx;
		b[4] = hy;
		memcpy(b + 5, name, strlen(name));
		save_file(fn, sizeof(fn));
		f = fopen(fn, "wb");
		if (f) {
			did = fwrite(b, 1, SAVE_SIZE, f) == SAVE_SIZE;
			if (fclose(f) != 0)
				did = 0;
		}
	}
	pthread_mutex_unlock(&lock);
	return did ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_rennevan_pvefc_GameThread_SetAutoSave(JNIEnv *env,
	jclass cls, jboolean on)
{
	pthread_mutex_lock(&lock);
	autosave = on;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_rennevan_pvefc_GameThread_MakeInvincible(JNIEnv *env,
	jclass cls)
{
	pthread_mutex_lock(&lock);
	invincible = 1;
	hp = hpmax;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_rennevan_pvefc_GameThread_SetLanguageOnTheFly(JNIEnv *env,
	jclass cls, jint newlang)
{
	pthread_mutex_lock(&lock);
	lang = newlang;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_rennevan_pvefc_GameThread_XferLayout(JNIEnv *env,
	jclass cls, jbyteArray grid)
{
	pthread_mutex_lock(&lock);
	(*env)->GetByteArrayRegion(env, grid, 0, LAYOUTSIZE, layout);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_rennevan_pvefc_GameThread_LoadProcLayout(JNIEnv *env,
	jclass cls, jbyteArray grid)
{
	Java_com_rennevan_pvefc_GameThread_XferLayout(env, cls, grid);
}

JNIEXPORT void JNICALL Java_com_rennevan_pvefc_GameThread_XferLabelString(JNIEnv *env,
	jclass cls, jstring label)
{
	const char *s = (*env)->GetStringUTFChars(env, label, NULL);

	if (!s)
		return;
	name_entered(s);
	(*env)->ReleaseStringUTFChars(env, label, s);
}

JNIEXPORT void JNICALL Java_com_rennevan_pvefc_GameThread_XferLabel(JNIEnv *env,
	jclass cls, jcharArray chars, jint len)
{
	jchar *c = (*env)->GetCharArrayElements(env, chars, NULL);
	char s[NAME_LEN + 1];
	int i;

	if (!c)
		return;
	for (i = 0; i < len && i < NAME_LEN; i++)
		s[i] = c[i] < 0x80 ? (char) c[i] : '?';
	s[i] = 0;
	(*env)->ReleaseCharArrayElements(env, chars, c, JNI_ABORT);
	name_entered(s);
}

/* now unused by the Java side */
JNIEXPORT void JNICALL Java_com_rennevan_pvefc_GameThread_NEWSignalVBL(JNIEnv *env,
	jclass cls, jint sticky, jint stickystate, jint pskeys, jbyteArray sbuffer)
{
}

/*
 * One frame: newp, held and rel are the new, held and released pads. Writes the hero and the
 * scroll and stats into sbuffer, the lit HUD cells into lbuffer and the hero's HUD dot into
 * dots; returns 1 when HUD cells changed.
 */
JNIEXPORT jbyte JNICALL Java_com_rennevan_pvefc_GameThread_SignalVBL(JNIEnv *env,
	jclass cls, jint newp, jint held, jint rel, jboolean dashon,
	jshortArray sbuffer, jintArray lbuffer, jbyteArray dots)
{
	jshort s[BUF_SHORTS];
	jbyte dot[4];
	int ret = 0, room;

	pthread_mutex_lock(&lock);
	switch (state) {
	case ST_START:
		if ((newp & PAD_UP) && menurow > 0) {
			menurow--;
			start_menu_row();
		} else if ((newp & PAD_DOWN) && menurow < 1) {
			menurow++;
			start_menu_row();
		} else if (newp & PAD_A) {
			cmd1(CMD_PLAYSOUND, SND_BLEEP);
			cmd0(CMD_MENUOFF);
			cmd0(CMD_CLEARTEXT);
			if (menurow == 0) {
				state = ST_NAME;
				cmd0(CMD_MESSAGEON);
				cmd_text(CMD_OUTPUTMESSAGE, 0, 0, 0, "Enter your name");
				cmd0(CMD_OPENKEYBOARD);
			} else {
				state = ST_CREDITS;
				cmd0(CMD_SHOWCREDITSONE);
			}
		}
		break;
	case ST_CREDITS:
		if (newp & PAD_A)
			cmd0(CMD_SHOWCREDITSTWO);
		else if (newp & PAD_B)
			start_screen();
		break;
	case ST_ROOM:
		if (newp & (PAD_UP | PAD_DOWN | PAD_LEFT | PAD_RIGHT))
			step(((newp & PAD_RIGHT) != 0) - ((newp & PAD_LEFT) != 0),
				((newp & PAD_DOWN) != 0) - ((newp & PAD_UP) != 0));
		if (newp & PAD_B) {
			open_inventory();
		} else if (newp & PAD_X) {
			cmd_text(CMD_CROWCOMMENT, 0, 0, 0, "Caw! Try the other way.");
			cmd1(CMD_PLAYSOUND, SND_CHIRP);
		}
		if ((newp & PAD_L) && fade_t == 0)
			fade_t = 1;
		break;
	case ST_INV:
		if ((newp & PAD_UP) && menurow > 0) {
			menurow--;
			inv_menu_row();
		} else if ((newp & PAD_DOWN) && menurow < NUM_ITEMS - 1) {
			menurow++;
			inv_menu_row();
		} else if (newp & PAD_B) {
			state = ST_ROOM;
			cmd0(CMD_MENUOFF);
			cmd0(CMD_CLEARTEXT);
		}
		break;
	}
	if (fade_t > 0)
		fade_step();
	if (invincible)
		hp = hpmax;

	room = state == ST_ROOM || state == ST_INV;
	memset(s, 0, sizeof(s));
	memset(dot, 0, sizeof(dot));
	if (room) {
		/* sprite entry: x, y, unused, rotation | scale << 8 */
		s[HERO_SPR * 4] = hx * CELL - scroll_x();
		s[HERO_SPR * 4 + 1] = hy * CELL - scroll_y();
		/* background entry: scroll x, scroll y, mode */
		s[SPR_SHORTS + MAP_BG * 4] = scroll_x();
		s[SPR_SHORTS + MAP_BG * 4 + 1] = scroll_y();
		/* the hero's HUD dot: x, y, type (2, drawn over items and traps), visible */
		dot[0] = hx;
		dot[1] = hy;
		dot[2] = 2;
		dot[3] = 1;
	}
	/* stats: HP, max HP, HP rules << 8 | fullness, level << 8 | floor */
	s[STATS_AT] = hp;
	s[STATS_AT + 1] = hpmax;
	s[STATS_AT + 2] = 5 << 8 | full;
	s[STATS_AT + 3] = 1 << 8 | 1;

	/* report changed HUD cells only once the queue has stayed empty for a few calls, so the
	 * HUD bitmap they are drawn into has been loaded */
	if (qcount > 0)
		idle = 0;
	else if (idle < 4)
		idle++;
	if (hud_dirty && idle >= 4) {
		hud_dirty = 0;
		ret = 1;
	}
	(*env)->SetShortArrayRegion(env, sbuffer, 0, BUF_SHORTS, s);
	(*env)->SetIntArrayRegion(env, lbuffer, 0, LIGHT_INTS, (const jint *) lit);
	(*env)->SetByteArrayRegion(env, dots, 0, 4, dot);
	pthread_mutex_unlock(&lock);
	return (jbyte) ret;
}

/* the stand-in keeps no hold on the dots buffer, so there is nothing to release */
JNIEXPORT void JNICALL Java_com_rennevan_pvefc_GameThread_ReleaseHUDdotsbuffer(JNIEnv *env,
	jclass cls)
{
}
