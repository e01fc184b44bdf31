/*
 * Runs the MIDlet lifecycle around one GameCanvas and serves localized text. getString decodes a
 * resource id and loads that file's table on first use through loadStrings. loadStrings holds the
 * raw bytes in the data field only while readString decodes each entry. getString then inserts a
 * character name. The constructor sets the static instance that exitApp and other classes use.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet
{
	public static MainMIDlet instance;
	private GameCanvas canvas;
	public static boolean paused = false;
	public static boolean initialized = false;
	public static int lastKey = 0;
	public static int lastValue;
	private String[] fileNames = new String[] { "SMS", "MAIN" };
	private String[][] strings = new String[fileNames.length][];
	private String language = "EN";
	private String defaultLanguage = "";
	private byte[] data;
	private byte encoding = 1;
	static byte[] key;

	public MainMIDlet()
	{
		(key = new byte[1])[0] = 1;
		instance = this;
	}

	@Override
	public void startApp()
	{
		if (canvas == null)
			canvas = new GameCanvas();
		if (Display.getDisplay(this).getCurrent() != canvas)
			Display.getDisplay(this).setCurrent(canvas);
		canvas.showNotify();
	}
	
	@Override
	public void pauseApp()
	{
		canvas.hideNotify();
	}

	@Override
	public void destroyApp(boolean arg0)
	{
	}

	public static void exitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	public final String getString(int resourceId)
	{
		// Bits 16–23 pick the file and the low 16 bits the entry: 0x00010005 gives file 1, MAIN,
		// entry 5.
		int index = resourceId & 0xFFFF;
		int file = resourceId >> 16 & 0xFF;

		String string;
		// A load that finds no resource leaves the slot null, so later calls try again.
		if (strings[file] == null)
			loadStrings(file);

		if (file < 0 || file >= strings.length)
			string = "数组下标越界" + file;
		else if (strings[file] == null)
			string = "null";
		else if (index < 0 || index >= strings[file].length)
			string = "数组下标越界" + index;
		else if (strings[file][index] == null)
			string = "null";
		else
			string = strings[file][index];

		int i;
		// Only the first percent sign is replaced, by the name for the current stage plus one.
		if ((i = string.indexOf("%")) != -1)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(string.substring(0, i));
			sb.append(ChessGameData.characterNames[GameCanvas.stage + 1]);
			sb.append(string.substring(i + 1));
			string = sb.toString();
		}
		return string;
	}

	/**
	 * Loads "/" + language + "." + file name + ".lng", e.g. "/EN.MAIN.lng" for file 1. The first
	 * two bytes give the total length little-endian, including themselves: 0x10 0x00 means 16, so
	 * 14 bytes follow.
	 */
	private int loadStrings(int file)
	{
		int result = -1;
		InputStream is = null;
		try {
			if (language == null) {
				language = defaultLanguage;
			}
			String filename = "/" + language + "." + fileNames[file] + ".lng";
			is = getClass().getResourceAsStream(filename);
			if (is == null) {
				return -1;
			}
			byte[] header = new byte[2];
			for (int n = 0, r; n < header.length && (r = is.read(header, n, header.length - n)) > 0; n += r);
			int length = (header[1] & 0xFF) << 8 | header[0] & 0xFF;
			if ((length -= 2) < 0) {
				return -1;
			}
			byte[] data = new byte[length];
			int dataLen = 0;
			for (int n; dataLen < length && (n = is.read(data, dataLen, length - dataLen)) > 0; dataLen += n);
			// A truncated file gets an empty table, so lookups report an out-of-range index
			// instead of reloading.
			if (dataLen != length) {
				strings[file] = new String[0];
				return -1;
			}
			// Byte 0 is the format code read by readString; bytes 1 and 2 hold the entry count
			// little-endian.
			int count = (data[2] & 0xFF) << 8 | data[1] & 0xFF;
			// readString reads this field; finally clears it.
			this.data = data;
			strings[file] = new String[count];
			for (int i = 0; i < count; ++i) {
				strings[file][i] = readString(i);
				// In file 0, a dollar sign plus one digit is replaced with that entry's text,
				// expanded only if its index is lower.
				if (file == 0) {
					StringBuffer buf = new StringBuffer();
					int j = 0;
					int from = 0;
					while (-1 != (j = strings[file][i].indexOf("$", j))) {
						buf.append(strings[file][i].substring(from, j));
						buf.append(strings[file][Integer.parseInt(strings[file][i].substring(j + 1, j + 2))]);
						from = j + 2;
						j++;
					}
					buf.append(strings[file][i].substring(from));
					strings[file][i] = buf.toString();
				}
			}
			result = 0;
		}
		catch (Exception e) {
			result = 0;
		}
		finally {
			try {
				is.close();
			}
			catch (Exception ex) {}
			data = null;
		}
		return result;
	}

	private String readString(int i)
	{
		String ret = "";
		if (encoding == 0) {
			return "null_3";
		}
		// Offsets are little-endian: start at bytes pos+1..pos+2, end at pos+3..pos+4; entry 0
		// reads bytes 3 to 6, and each end is the next start.
		int pos = (i + 1) * 2;
		if (pos < 0 || pos >= data.length) {
			return ret;
		}
		int end = (data[pos + 4] & 0xFF) << 8 | data[pos + 3] & 0xFF;
		int start = (data[pos + 2] & 0xFF) << 8 | data[pos + 1] & 0xFF;
		if (start >= data.length) {
			return ret;
		}
		byte[] buf = new byte[end - start];
		System.arraycopy(data, start, buf, 0, buf.length);
		// Format 0 uses the platform default charset, 1 little-endian UTF-16 pairs, 2 modified
		// UTF-8; each turns carriage returns into newlines.
		final byte format = data[0];
		switch (format) {
		case 0: {
			ret = new String(buf, 0, buf.length).replace('\r', '\n');
			break;
		}
		case 1: {
			final StringBuffer sb = new StringBuffer(buf.length / 2);
			for (int j = 0; j < buf.length - 1; j += 2) {
				sb.append((char)((buf[j + 1] & 0xFF) << 8 | (buf[j] & 0xFF)));
			}
			ret = sb.toString().replace('\r', '\n');
			break;
		}
		case 2:
		{
			// prefix the length so readUTF can decode the bytes
			byte[] utf = new byte[buf.length + 2];
			// Big-endian two-byte length as readUTF expects; a decoding error leaves the empty
			// string.
			utf[0] = (byte)(buf.length >>> 8);
			utf[1] = (byte)buf.length;
			System.arraycopy(buf, 0, utf, 2, buf.length);
			try {
				ret = new DataInputStream(new ByteArrayInputStream(utf)).readUTF().replace('\r', '\n');
			}
			catch (Exception ex) {
			}
			break;
		}
		}
		return ret;
	}
}
