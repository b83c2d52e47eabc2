package spatialindex.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import spatialindex.setting.PropertySet;

/**
 * Keeps the pages under the base name of the property FileName: their bytes in base.dat, the
 * page table in base.idx (written by flush). Overwrite true starts empty; otherwise the files of an
 * earlier run are reopened as they were at its last flush: a page that flush wrote down is never
 * overwritten, its next version goes to the end of base.dat.
 */
public class DiskStorageManager implements IStorageManager {
	private final File indexFile;
	private final RandomAccessFile dataFile;
	// page id -> {offset, length, room}
	private final HashMap<Integer, long[]> pages = new HashMap<Integer, long[]>();
	// pages written since the last flush, which may be overwritten in place
	private final HashSet<Integer> unflushed = new HashSet<Integer>();
	private int nextPage = 0;

	public DiskStorageManager(PropertySet ps) {
		String base = (String) ps.getProperty("FileName");
		boolean overwrite = Boolean.TRUE.equals(ps.getProperty("Overwrite"));
		indexFile = new File(base + ".idx");
		File data = new File(base + ".dat");
		try {
			data.getAbsoluteFile().getParentFile().mkdirs();
			dataFile = new RandomAccessFile(data, "rw");
			if (overwrite || !indexFile.exists()) {
				dataFile.setLength(0);
			} else {
				DataInputStream in = new DataInputStream(new FileInputStream(indexFile));
				nextPage = in.readInt();
				for (int n = in.readInt(); n > 0; n--) {
					pages.put(in.readInt(), new long[] { in.readLong(), in.readLong(), in.readLong() });
				}
				in.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized byte[] loadByteArray(int page) {
		long[] entry = pages.get(page);
		if (entry == null) throw new IllegalArgumentException("Invalid page: " + page);
		try {
			byte[] data = new byte[(int) entry[1]];
			dataFile.seek(entry[0]);
			dataFile.readFully(data);
			return data;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized int storeByteArray(int page, byte[] data) {
		if (page == NEW_PAGE) page = nextPage++;
		long[] entry = pages.get(page);
		try {
			if (entry == null || entry[2] < data.length || !unflushed.contains(page)) {
				entry = new long[] { dataFile.length(), data.length, data.length };
				pages.put(page, entry);
				unflushed.add(page);
			}
			entry[1] = data.length;
			dataFile.seek(entry[0]);
			dataFile.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return page;
	}

	public synchronized void deleteByteArray(int page) {
		pages.remove(page);
	}

	public synchronized void flush() {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(indexFile));
			out.writeInt(nextPage);
			out.writeInt(pages.size());
			for (Map.Entry<Integer, long[]> e : pages.entrySet()) {
				out.writeInt(e.getKey());
				for (long v : e.getValue()) out.writeLong(v);
			}
			out.close();
			dataFile.getFD().sync();
			unflushed.clear();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
