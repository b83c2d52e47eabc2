/*
 * Stores pages, rewrites them with other sizes and reads them back through a second
 * DiskStorageManager opened on the same files. Each test first opens with Overwrite true and
 * reopens with it false, so only what was flushed before the reopen can show up.
 */
package spatialindex.io;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;

import org.junit.Test;

import spatialindex.setting.PropertySet;

public class StorageTest {
	private static DiskStorageManager open(String base, boolean overwrite) {
		PropertySet ps = new PropertySet();
		ps.setProperty("FileName", base);
		ps.setProperty("Overwrite", overwrite);
		return new DiskStorageManager(ps);
	}

	private static byte[] page(int i, int size) {
		byte[] data = new byte[size];
		// The byte cast wraps i * 31 + j modulo 256, which gives each page index its own pattern.
		for (int j = 0; j < size; j++) data[j] = (byte) (i * 31 + j);
		return data;
	}

	@Test
	public void flushedPagesComeBackWhenReopened() {
		DiskStorageManager disk = open("storage/pages", true);
		int a = disk.storeByteArray(IStorageManager.NEW_PAGE, page(1, 10));
		int b = disk.storeByteArray(IStorageManager.NEW_PAGE, page(2, 20));
		// Page a grows to four times its first size and page b shrinks, so both kinds of rewrite
		// are checked.
		disk.storeByteArray(a, page(3, 40));
		disk.storeByteArray(b, page(4, 5));
		disk.flush();
		// written after the last flush: a later run does not see it
		disk.storeByteArray(a, page(5, 3));
		DiskStorageManager reopened = open("storage/pages", false);
		assertArrayEquals(page(3, 40), reopened.loadByteArray(a));
		assertArrayEquals(page(4, 5), reopened.loadByteArray(b));
	}

	@Test
	public void bufferSmallerThanItsPagesLosesNone() {
		// Three slots for ten pages force evictions, so each page must survive leaving the buffer
		// before it is read back here and after the flush.
		RandomEvictionsBuffer buffer = new RandomEvictionsBuffer(open("storage/buffered", true), 3, false);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < 10; i++) ids.add(buffer.storeByteArray(IStorageManager.NEW_PAGE, page(i, 8)));
		for (int i = 0; i < 10; i++) buffer.storeByteArray(ids.get(i), page(i + 100, 12));
		for (int i = 0; i < 10; i++) assertArrayEquals(page(i + 100, 12), buffer.loadByteArray(ids.get(i)));
		buffer.flush();
		DiskStorageManager reopened = open("storage/buffered", false);
		for (int i = 0; i < 10; i++) assertArrayEquals(page(i + 100, 12), reopened.loadByteArray(ids.get(i)));
	}
}
