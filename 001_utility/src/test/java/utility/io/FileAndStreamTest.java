/*
 * ByteStreamUtil writes byte arrays with a length prefix and reads them back in order, telling
 * null apart from empty. FileArrangmenter hands out new file paths and spreads them over folders.
 * The tests cover a stream that returns one byte per read, a stream that ends early, unique names
 * and the switch to a new folder.
 */
package utility.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;

import org.junit.Test;

public class FileAndStreamTest {
	@Test
	public void bytesStringsAndNullComeBackInOrder() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteStreamUtil.writeBytes(new byte[] { 1, 2, 3 }, out);
		// A null written between two arrays reads back as null through readString, so null is
		// encoded apart from an empty array.
		ByteStreamUtil.writeBytes(null, out);
		ByteStreamUtil.writeBytes("text".getBytes(), out);
		ByteStreamUtil.writeBytes(new byte[0], out);
		// hands over one byte a read, as a slow stream does
		InputStream in = new ByteArrayInputStream(out.toByteArray()) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		// Each read gives one byte, so readBytes has to loop until the whole length has arrived.
		assertArrayEquals(new byte[] { 1, 2, 3 }, ByteStreamUtil.readBytes(in));
		assertNull(ByteStreamUtil.readString(in));
		assertEquals("text", ByteStreamUtil.readString(in));
		assertEquals(0, ByteStreamUtil.readBytes(in).length);
	}

	@Test(expected = EOFException.class)
	public void aStreamThatEndsEarlyThrows() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteStreamUtil.writeBytes(new byte[] { 1, 2, 3 }, out);
		// The view is cut to 6 bytes, short of what writeBytes wrote, so readBytes reaches the end
		// of the stream.
		ByteStreamUtil.readBytes(new ByteArrayInputStream(out.toByteArray(), 0, 6));
	}

	@Test
	public void namesMadeInTheSameMillisecondDiffer() throws Exception {
		FileArrangmenter arranger = new FileArrangmenter("arranged/" + System.nanoTime(), 5000, 1);
		HashSet<String> paths = new HashSet<String>();
		// 2000 paths requested back to back, many in the same millisecond; the set size shows that
		// none repeats.
		for (int i = 0; i < 2000; i++) paths.add(arranger.getNewFilePath());
		assertEquals(2000, paths.size());
	}

	@Test
	public void fileTreeRollsOverToANewFolderWhenOneIsFull() throws Exception {
		FileArrangmenter arranger = new FileArrangmenter("arranged/" + System.nanoTime(), 3, 2);
		// This arranger holds 3 files a folder, so 7 files give 3, 3 and then 1 in the three
		// folders checked below.
		for (int i = 0; i < 7; i++) {
			File file = new File(arranger.getNewFilePath());
			// Created empty so that it counts in the folder listing.
			new FileOutputStream(file).close();
		}
		// One more path is drawn only to find the root, two levels above a file.
		File root = new File(arranger.getNewFilePath()).getParentFile().getParentFile();
		assertEquals(3, new File(root, "0").list().length);
		assertEquals(3, new File(root, "B").list().length);
		assertEquals(1, new File(root, "C").list().length);
	}
}
