/*
 * Stand-in for the UHF reader's native library (libuhfreader.so) and the reader it drives over a
 * serial port, which can't be had here. It is not the real library: it keeps one reader and the
 * Gen2 tags in its antenna field in memory and computes every answer from what it was told.
 *
 * Each successful connect reads the tags in the field from the file named by the environment
 * variable UHF_TAGS, else stubs/tags.txt from the working folder: one tag a line, its EPC in hex,
 * its TID in hex and its RSSI, separated by spaces. Lines that don't read so are passed over.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BAUD_115200 6     /* the baud code of the reader's own rate */
#define MAX_TAGS 32
#define BANK_WORDS 64
#define MAX_EPC_WORDS 31  /* the PC's 5-bit length field */
#define USER_WORDS 32
#define ERR_OVERRUN 3     /* Gen2: memory overrun */
#define ERR_LOCKED 4      /* Gen2: memory locked */
#define ERR_ACCESS 0x10   /* the stand-in's own: wrong password, or no tag answers */

enum { RESERVED, EPC, TID, USER };

typedef struct {
	int power, frequency, autoFrequency, mode, q;
} Settings;

typedef struct {
	unsigned short bank[4][BANK_WORDS];
	int words[4];
	int locked[4];
	int killed, readProtected, eas, rssi;
} Tag;

static int connected, asleep;
static char port[64];
static Settings current, saved = { 30, 1, 1, 0, 4 };
static Tag tags[MAX_TAGS];
static int tagCount, nextTag;
static int filterBank = -1, filterPointer, filterLength;
static unsigned char filterMask[BANK_WORDS * 2];

static int ready(void) {
	return connected && !asleep;
}

/* Reads hex text into words; gives the number of words, or -1 when it is not whole hex words. */
static int parseHex(const char *text, unsigned short *words, int maxWords) {
	int length = strlen(text);
	if (length % 4 || length / 4 > maxWords || (int) strspn(text, "0123456789abcdefABCDEF") != length)
		return -1;
	for (int i = 0; i < length / 4; i++) {
		unsigned int word;
		sscanf(text + 4 * i, "%4x", &word);
		words[i] = word;
	}
	return length / 4;
}

/* Stores the Gen2 CRC-16 of the PC and EPC in word 0 of the EPC bank. */
static void storeCrc(Tag *tag) {
	unsigned int crc = 0xFFFF;
	for (int i = 1; i < tag->words[EPC]; i++) {
		crc ^= tag->bank[EPC][i];
		for (int bit = 0; bit < 16; bit++)
			crc = ((crc << 1) ^ (crc & 0x8000 ? 0x1021 : 0)) & 0xFFFF;
	}
	tag->bank[EPC][0] = ~crc & 0xFFFF;
}

static void loadTags(void) {
	const char *path = getenv("UHF_TAGS");
	FILE *file = fopen(path ? path : "stubs/tags.txt", "r");
	char line[512], epc[256], tid[256];
	tagCount = 0;
	while (file && tagCount < MAX_TAGS && fgets(line, sizeof line, file)) {
		Tag *tag = &tags[tagCount];
		memset(tag, 0, sizeof *tag);
		if (sscanf(line, "%255s %255s %d", epc, tid, &tag->rssi) != 3)
			continue;
		int epcWords = parseHex(epc, tag->bank[EPC] + 2, MAX_EPC_WORDS);
		int tidWords = parseHex(tid, tag->bank[TID], BANK_WORDS);
		if (epcWords < 0 || tidWords < 0)
			continue;
		tag->words[RESERVED] = 4;
		tag->words[EPC] = 2 + epcWords;
		tag->words[TID] = tidWords;
		tag->words[USER] = USER_WORDS;
		tag->bank[EPC][1] = epcWords << 11;
		storeCrc(tag);
		tagCount++;
	}
	if (file)
		fclose(file);
}

/* Copies the EPC that the tag's PC announces into out; gives its length in bytes. */
static int epcBytes(const Tag *tag, unsigned char *out) {
	int words = tag->bank[EPC][1] >> 11;
	if (words > tag->words[EPC] - 2)
		words = tag->words[EPC] - 2;
	for (int i = 0; i < words; i++) {
		out[2 * i] = tag->bank[EPC][2 + i] >> 8;
		out[2 * i + 1] = tag->bank[EPC][2 + i] & 0xFF;
	}
	return 2 * words;
}

static int matchesFilter(const Tag *tag) {
	if (filterBank < 0)
		return 1;
	if (filterPointer + filterLength > tag->words[filterBank] * 16)
		return 0;
	for (int i = 0; i < filterLength; i++) {
		int bit = filterPointer + i;
		if ((tag->bank[filterBank][bit / 16] >> (15 - bit % 16) & 1) != (filterMask[i / 8] >> (7 - i % 8) & 1))
			return 0;
	}
	return 1;
}

/* The tag that the reader addresses: the first live one that the filter selects. */
static Tag *addressed(void) {
	for (int i = 0; ready() && i < tagCount; i++)
		if (!tags[i].killed && matchesFilter(&tags[i]))
			return &tags[i];
	return NULL;
}

/* The addressed tag, or NULL with the error code set when none answers. */
static Tag *target(unsigned char *errorCode) {
	Tag *tag = addressed();
	if (!tag)
		*errorCode = ERR_ACCESS;
	return tag;
}

static unsigned int password(const Tag *tag, int word) {
	return (unsigned int) tag->bank[RESERVED][word] << 16 | tag->bank[RESERVED][word + 1];
}

static unsigned int given(const unsigned char *password) {
	return (unsigned int) password[0] << 24 | password[1] << 16 | password[2] << 8 | password[3];
}

/* Whether the password is the tag's access password; sets the error code when it is not. */
static int secured(const Tag *tag, const unsigned char *accessPassword, unsigned char *errorCode) {
	if (given(accessPassword) == password(tag, 2))
		return 1;
	*errorCode = ERR_ACCESS;
	return 0;
}

/* Whether the bank may be changed: it is not locked, or the access password is given. */
static int writable(const Tag *tag, int bank, const unsigned char *accessPassword, unsigned char *errorCode) {
	if (!tag->locked[bank] || given(accessPassword) == password(tag, 2))
		return 1;
	*errorCode = ERR_LOCKED;
	return 0;
}

static int setSetting(int *setting, int value, int valid) {
	if (!ready() || !valid)
		return 0;
	*setting = value;
	return 1;
}

int UhfConnect(const char *portName, int baudrate) {
	if (!portName || !*portName || baudrate != BAUD_115200)
		return 0;
	connected = 1;
	asleep = 0;
	snprintf(port, sizeof port, "%s", portName);
	current = saved;
	loadTags();
	nextTag = 0;
	filterBank = -1;
	return 1;
}

int UhfDisconnect(void) {
	int was = connected;
	connected = 0;
	return was;
}

int UhfGetVersion(char *version, int size) {
	if (!ready())
		return 0;
	snprintf(version, size, "Stand-in on %s", port);
	return 1;
}

int UhfGetPower(void) {
	return ready() ? current.power : -1;
}

int UhfSetPower(int power) {
	return setSetting(&current.power, power, 1);
}

int UhfSetFrequency(int region) {
	return setSetting(&current.frequency, region, region >= 1 && region <= 6 && region != 5);
}

int UhfAutoFrequency(int on) {
	return setSetting(&current.autoFrequency, on, 1);
}

int UhfSetMode(int mode) {
	return setSetting(&current.mode, mode, mode == 0 || mode == 1);
}

int UhfSelectQ(int q) {
	return setSetting(&current.q, q, q >= 0 && q <= 15);
}

int UhfSleep(void) {
	return setSetting(&asleep, 1, 1);
}

int UhfSaveConfig(void) {
	if (!ready())
		return 0;
	saved = current;
	return 1;
}

/* Answers with the next live tag in the field, in turn. */
int UhfInventorySingleTag(unsigned char *pc, unsigned char *epc, int *epcLength, int *rssi) {
	for (int i = 0; ready() && i < tagCount; i++) {
		Tag *tag = &tags[(nextTag + i) % tagCount];
		if (tag->killed)
			continue;
		nextTag = (tag - tags + 1) % tagCount;
		pc[0] = tag->bank[EPC][1] >> 8;
		pc[1] = tag->bank[EPC][1] & 0xFF;
		*epcLength = epcBytes(tag, epc);
		*rssi = tag->rssi;
		return 1;
	}
	return 0;
}

/* A Gen2 select: from now on the first live tag whose memBank bits match the mask is addressed. */
int UhfAddFilter(int target, int action, int memBank, int pointer, int length, int truncate, const unsigned char *mask, int maskLength) {
	if (!ready() || memBank < 0 || memBank > USER || pointer < 0 || length < 0 || maskLength * 8 < length || maskLength > (int) sizeof filterMask)
		return 0;
	filterBank = memBank;
	filterPointer = pointer;
	filterLength = length;
	memcpy(filterMask, mask, maskLength);
	return addressed() != NULL;
}

/* Reads words into data, stopping at the end of the bank; gives the number of bytes read. */
int UhfReadData(const unsigned char *accessPassword, int memBank, int wordAddress, int wordCount, unsigned char *data) {
	Tag *tag = addressed();
	if (!tag || tag->readProtected || memBank < 0 || memBank > USER || wordAddress < 0 || wordAddress >= tag->words[memBank] || wordCount <= 0)
		return 0;
	if (wordCount > tag->words[memBank] - wordAddress)
		wordCount = tag->words[memBank] - wordAddress;
	for (int i = 0; i < wordCount; i++) {
		data[2 * i] = tag->bank[memBank][wordAddress + i] >> 8;
		data[2 * i + 1] = tag->bank[memBank][wordAddress + i] & 0xFF;
	}
	return 2 * wordCount;
}

int UhfWriteData(const unsigned char *accessPassword, int memBank, int wordAddress, int wordCount, const unsigned char *data, unsigned char *errorCode) {
	Tag *tag = target(errorCode);
	if (!tag)
		return 0;
	if (memBank < 0 || memBank > USER || wordAddress < 0 || wordCount <= 0 || wordAddress + wordCount > tag->words[memBank]) {
		*errorCode = ERR_OVERRUN;
		return 0;
	}
	if (!writable(tag, memBank, accessPassword, errorCode))
		return 0;
	for (int i = 0; i < wordCount; i++)
		tag->bank[memBank][wordAddress + i] = data[2 * i] << 8 | data[2 * i + 1];
	if (memBank == EPC)
		storeCrc(tag);
	return wordCount;
}

/* Zeroes the User bank, or the EPC bank after its PC. */
int UhfEraseData(const unsigned char *accessPassword, int memBank, unsigned char *errorCode) {
	Tag *tag = target(errorCode);
	if (!tag)
		return 0;
	if (memBank != EPC && memBank != USER) {
		*errorCode = ERR_OVERRUN;
		return 0;
	}
	if (!writable(tag, memBank, accessPassword, errorCode))
		return 0;
	int from = memBank == EPC ? 2 : 0;
	memset(tag->bank[memBank] + from, 0, (tag->words[memBank] - from) * sizeof(unsigned short));
	if (memBank == EPC)
		storeCrc(tag);
	return 1;
}

/*
 * Applies a Gen2 lock payload, its 20 low bits a mask and an action bit pair for each of the kill
 * password, access password, EPC, TID and User, to the live tag with this EPC. Both passwords
 * stand in the Reserved bank. Unlocking clears what the mask names.
 */
static int lock(const unsigned char *epc, int epcLength, const unsigned char *accessPassword, const unsigned char *payload, int payloadLength, int unlock, unsigned char *errorCode) {
	unsigned char tagEpc[2 * MAX_EPC_WORDS];
	Tag *tag = NULL;
	for (int i = 0; ready() && i < tagCount && !tag; i++)
		if (!tags[i].killed && epcBytes(&tags[i], tagEpc) == epcLength && memcmp(tagEpc, epc, epcLength) == 0)
			tag = &tags[i];
	if (!tag) {
		*errorCode = ERR_ACCESS;
		return 0;
	}
	if (!secured(tag, accessPassword, errorCode))
		return 0;
	unsigned long bits = 0;
	for (int i = 0; i < payloadLength; i++)
		bits = bits << 8 | payload[i];
	for (int field = 0; field < 5; field++)
		if (bits >> (19 - 2 * field) & 1)
			tag->locked[field < 2 ? RESERVED : field - 1] = !unlock && (bits >> (9 - 2 * field) & 1);
	return 1;
}

int UhfLockMem(const unsigned char *epc, int epcLength, const unsigned char *accessPassword, const unsigned char *payload, int payloadLength, unsigned char *errorCode) {
	return lock(epc, epcLength, accessPassword, payload, payloadLength, 0, errorCode);
}

int UhfUnlockMem(const unsigned char *epc, int epcLength, const unsigned char *accessPassword, const unsigned char *payload, int payloadLength, unsigned char *errorCode) {
	return lock(epc, epcLength, accessPassword, payload, payloadLength, 1, errorCode);
}

/* Kills the addressed tag with its kill password, which may not be zero. */
int UhfKillTag(const unsigned char *killPassword, unsigned char *errorCode) {
	Tag *tag = target(errorCode);
	if (!tag)
		return 0;
	if (password(tag, 0) == 0 || given(killPassword) != password(tag, 0)) {
		*errorCode = ERR_ACCESS;
		return 0;
	}
	tag->killed = 1;
	return 1;
}

int UhfSetReadProtect(const unsigned char *accessPassword, int set, unsigned char *errorCode) {
	Tag *tag = target(errorCode);
	if (!tag || !secured(tag, accessPassword, errorCode))
		return 0;
	tag->readProtected = set != 0;
	return 1;
}

int UhfChangeEAS(const unsigned char *accessPassword, int psf, unsigned char *errorCode) {
	Tag *tag = target(errorCode);
	if (!tag || !secured(tag, accessPassword, errorCode))
		return 0;
	tag->eas = psf != 0;
	return 1;
}

/* True while a live tag in the field has its EAS bit set. */
int UhfEASAlarm(void) {
	for (int i = 0; ready() && i < tagCount; i++)
		if (!tags[i].killed && tags[i].eas)
			return 1;
	return 0;
}
