package uhf;

import java.util.Arrays;
import java.util.HexFormat;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * The UHF reader on a serial port, through its native library (libuhfreader) loaded by JNA.
 * Passwords, addresses, lock payloads and EPCs are given as hex text, with optional spaces, and
 * are turned into bytes here for the native call.
 */
public class UhfReader {
	/** The native library's functions. A nonzero int result is true. */
	interface UhfLibrary extends Library {
		boolean UhfConnect(String port, int baudrate);
		boolean UhfDisconnect();
		boolean UhfGetVersion(byte[] version, int size);
		int UhfGetPower();
		boolean UhfSetPower(int power);
		boolean UhfSetFrequency(int region);
		boolean UhfAutoFrequency(boolean on);
		boolean UhfSetMode(int mode);
		boolean UhfSelectQ(int q);
		boolean UhfSleep();
		boolean UhfSaveConfig();
		boolean UhfInventorySingleTag(byte[] pc, byte[] epc, IntByReference epcLength, IntByReference rssi);
		boolean UhfAddFilter(int target, int action, int memBank, int pointer, int length, int truncate, byte[] mask, int maskLength);
		int UhfReadData(byte[] password, int memBank, int wordAddress, int wordCount, byte[] data);
		int UhfWriteData(byte[] password, int memBank, int wordAddress, int wordCount, byte[] data, ByteByReference errorCode);
		int UhfEraseData(byte[] password, int memBank, ByteByReference errorCode);
		boolean UhfLockMem(byte[] epc, int epcLength, byte[] password, byte[] payload, int payloadLength, ByteByReference errorCode);
		boolean UhfUnlockMem(byte[] epc, int epcLength, byte[] password, byte[] payload, int payloadLength, ByteByReference errorCode);
		boolean UhfKillTag(byte[] killPassword, ByteByReference errorCode);
		boolean UhfSetReadProtect(byte[] password, int set, ByteByReference errorCode);
		boolean UhfChangeEAS(byte[] password, int psf, ByteByReference errorCode);
		boolean UhfEASAlarm();
	}

	private static final UhfLibrary LIBRARY = Native.load("uhfreader", UhfLibrary.class);

	public boolean Connect(String port, int baudrate) {
		return LIBRARY.UhfConnect(port, baudrate);
	}

	public boolean Disconnect() {
		return LIBRARY.UhfDisconnect();
	}

	/** The device's version text, or an empty text when the reader does not answer. */
	public String GetVersion() {
		byte[] version = new byte[128];
		return LIBRARY.UhfGetVersion(version, version.length) ? Native.toString(version) : "";
	}

	/** The power, or -1 when the reader does not answer. */
	public int GetPower() {
		return LIBRARY.UhfGetPower();
	}

	public boolean SetPower(int power) {
		return LIBRARY.UhfSetPower(power);
	}

	public boolean SetFrequency(int region) {
		return LIBRARY.UhfSetFrequency(region);
	}

	public boolean AutoFrequency(boolean on) {
		return LIBRARY.UhfAutoFrequency(on);
	}

	public boolean SetMode(int mode) {
		return LIBRARY.UhfSetMode(mode);
	}

	public boolean SelectQ(int q) {
		return LIBRARY.UhfSelectQ(q);
	}

	public boolean Sleep() {
		return LIBRARY.UhfSleep();
	}

	/** Keeps the current settings as the ones the reader starts with. */
	public boolean SaveConfig() {
		return LIBRARY.UhfSaveConfig();
	}

	/** Reads one tag, appending its PC and EPC as hex and its RSSI in decimal. */
	public boolean InventorySingleTag(StringBuffer PC, StringBuffer EPC, StringBuffer RSSI) {
		byte[] pc = new byte[2];
		byte[] epc = new byte[62];
		IntByReference epcLength = new IntByReference();
		IntByReference rssi = new IntByReference();
		if (!LIBRARY.UhfInventorySingleTag(pc, epc, epcLength, rssi)) {
			return false;
		}
		PC.append(getHexStringFrombyte(pc, pc.length));
		EPC.append(getHexStringFrombyte(epc, epcLength.getValue()));
		RSSI.append(rssi.getValue());
		return true;
	}

	/**
	 * Selects the tag whose memBank bits from pointer, length bits long, equal the mask's first
	 * bits; the memory, kill, read protection and EAS calls act on it from then on.
	 */
	public boolean AddFilter(int target, int action, int memBank, int pointer, int length, int truncate, String mask) {
		byte[] maskBytes = bytes(mask);
		return LIBRARY.UhfAddFilter(target, action, memBank, pointer, length, truncate, maskBytes, maskBytes.length);
	}

	/** Reads wordCount words from wordAddress into data; gives the number of bytes read, 0 or less on failure. */
	public int ReadDataByEPC(String password, int memBank, int wordAddress, int wordCount, byte[] data) {
		return LIBRARY.UhfReadData(password(password), memBank, wordAddress, Math.min(wordCount, data.length / 2), data);
	}

	/** Writes wordCount words of data at the hex word address; more than 0 on success. */
	public int WriteDataByEPC(String password, int memBank, String wordAddress, int wordCount, byte[] data, ByteByReference errorCode) {
		int address = Integer.parseInt(wordAddress.replaceAll("\\s", ""), 16);
		return LIBRARY.UhfWriteData(password(password), memBank, address, wordCount, data, errorCode);
	}

	/** Zeroes the User bank (3), or the EPC bank (1) after its PC; more than 0 on success. */
	public int EraseDataByEPC(String password, int memBank, ByteByReference errorCode) {
		return LIBRARY.UhfEraseData(password(password), memBank, errorCode);
	}

	/** Locks the banks that the Gen2 lock payload (hex, such as 020080) names, on the tag with this EPC. */
	public boolean LockMemByEPC(String EPC, String password, String lockArea, ByteByReference errorCode) {
		byte[] epc = bytes(EPC);
		byte[] payload = bytes(lockArea);
		return LIBRARY.UhfLockMem(epc, epc.length, password(password), payload, payload.length, errorCode);
	}

	public boolean UnLockMemByEPC(String EPC, String password, String lockArea, ByteByReference errorCode) {
		byte[] epc = bytes(EPC);
		byte[] payload = bytes(lockArea);
		return LIBRARY.UhfUnlockMem(epc, epc.length, password(password), payload, payload.length, errorCode);
	}

	public boolean KillTagByEPC(String killPassword, ByteByReference errorCode) {
		return LIBRARY.UhfKillTag(password(killPassword), errorCode);
	}

	/** Sets (1) or clears (0) the tag's read protection. */
	public boolean SetReadProtect(String password, int set, ByteByReference errorCode) {
		return LIBRARY.UhfSetReadProtect(password(password), set, errorCode);
	}

	/** Sets the tag's EAS (PSF) bit to psf. */
	public boolean ChangeEAS(String password, int psf, ByteByReference errorCode) {
		return LIBRARY.UhfChangeEAS(password(password), psf, errorCode);
	}

	/** True while a tag in the field has its EAS bit set. */
	public boolean EASAlarm() {
		return LIBRARY.UhfEASAlarm();
	}

	/** The bytes of hex text with optional spaces, or null when it holds no data. */
	public static byte[] getBytesFromHexString(String hex) {
		String digits = hex == null ? "" : hex.replaceAll("\\s", "");
		return digits.isEmpty() ? null : HexFormat.of().parseHex(digits);
	}

	/** The first len bytes as upper-case hex pairs, separated by spaces. */
	public static String getHexStringFrombyte(byte[] bytes, int len) {
		return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes, 0, len);
	}

	private static byte[] bytes(String hex) {
		byte[] bytes = getBytesFromHexString(hex);
		return bytes == null ? new byte[0] : bytes;
	}

	/** A 4-byte password from its hex text. */
	private static byte[] password(String hex) {
		return Arrays.copyOf(bytes(hex), 4);
	}
}
