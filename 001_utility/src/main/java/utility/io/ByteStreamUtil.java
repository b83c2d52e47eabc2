/*
 * Reads and writes length-prefixed byte frames on streams. writeBytes puts a four-byte big-endian
 * length, built with ByteUtility, before the data, and readBytes reads that length and then
 * exactly that many bytes. A null array is written as the length NULL_BYTES_LENGTH alone, and
 * readBytes turns that back into null.
 */
package utility.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utility.common.ByteUtility;

public class ByteStreamUtil {

	/**
	 * Length value that marks a null array; because it is negative, no real array length can equal
	 * it.
	 */
	private final static int NULL_BYTES_LENGTH = -999999999;

	public static void writeBytes(byte[] data, OutputStream os) throws IOException {
		if (data != null) {
			ByteStreamUtil.writeInt(data.length, os);
			os.write(data);
		} else {
			ByteStreamUtil.writeInt(NULL_BYTES_LENGTH, os);
		}

		os.flush();
	}

	public static void writeInt(int i, OutputStream os) throws IOException {
		os.write(ByteUtility.convertIntToByte(i));

		os.flush();
	}

	public static int readInt(InputStream is) throws IOException {
		byte[] data = ByteStreamUtil.readBytesWithFillLength(is, 4);

		return ByteUtility.convertByteToInt(data);
	}

	public static String readString(InputStream is) throws IOException {
		byte[] data = ByteStreamUtil.readBytes(is);

		if (data == null) {
			return null;
		}

		// Decodes with the platform default charset.
		return new String(data);
	}

	public static byte[] readBytes(InputStream is) throws IOException {
		int length = ByteStreamUtil.readInt(is);

		if (length == NULL_BYTES_LENGTH) {
			return null;
		} else {
			return ByteStreamUtil.readBytesWithFillLength(is, length);
		}
	}

	/**
	 * A single read may return fewer bytes than asked for, so this loops until the buffer is full
	 * and asks each time only for the bytes still missing. If the stream ends first, it throws
	 * EOFException.
	 */
	public static byte[] readBytesWithFillLength(InputStream is, int mustFillLength) throws IOException {
		byte[] data = new byte[mustFillLength];

		int off = 0;
		int len = mustFillLength;
		while (off < mustFillLength) {
			int l = is.read(data, off, len);
			if (l < 0)
				throw new EOFException();
			off += l;
			len -= l;
		}

		return data;
	}

}
