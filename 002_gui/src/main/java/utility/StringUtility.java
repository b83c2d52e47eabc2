package utility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Strings as bytes in a given encoding: compared, written and read back, null included.
 */
public class StringUtility {

	public static boolean compareString(String a, String b, String encoding) throws UnsupportedEncodingException {
		if (a == null || b == null) return a == b;
		return Arrays.equals(a.getBytes(encoding), b.getBytes(encoding));
	}

	/**
	 * Writes the length of the bytes, then the bytes; null is written as length -1.
	 */
	public static void writeString(DataOutputStream dos, String str, String encoding) throws IOException {
		if (str == null) {
			dos.writeInt(-1);
			return;
		}
		byte[] data = str.getBytes(encoding);
		dos.writeInt(data.length);
		dos.write(data);
	}

	public static String readString(DataInputStream dis, String encoding) throws IOException {
		int len = dis.readInt();
		if (len == -1) return null;
		if (len < 0 || len > dis.available())
			throw new IOException("Invalid string length: " + len);
		byte[] data = new byte[len];
		dis.readFully(data);
		return new String(data, encoding);
	}
}
