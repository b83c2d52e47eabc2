/*
 * Hands out paths for new files inside a tree of directories of fixed depth under a root
 * directory. The constructor creates the root and a first chain of directories named 0. Each
 * getNewFilePath call walks down through the largest-named directory at each level and, if that
 * leaf has fewer than maxChildNum entries, returns a new file name in it. When the leaf is full,
 * it climbs to the nearest ancestor with room and creates a new chain of directories down to leaf
 * depth. Only directories are created here; the caller creates the file, and the entry counts on
 * disk decide where the next path goes.
 */
package utility.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

// 根据目录的包含深度和下级元素（文件或目录）最大数量来创建新文件，之后在需要新文件路径时，
// 依然调用本类获取该文件路径
public class FileArrangmenter {

	private String rootPath;
	private int maxChildNum;
	private int depth;

	private File rootDir;
	private int fileCount = 0;

	public FileArrangmenter(String rootPath, int maxChildNum, int dirDepth) throws IOException {
		this.rootPath = rootPath;
		this.maxChildNum = maxChildNum;

		this.depth = dirDepth;

		this.initRootDir();
	}

	private boolean debug = false;

	/**
	 * Demo that asks for 1010 paths with at most 500 entries per directory and depth 4, writing
	 * one byte to each file so the entry counts grow.
	 */
	public static void main(String[] args) {
		try {
			FileArrangmenter ia = new FileArrangmenter("./download/linux/original/", 500, 4);

			ia.debug = true;

			for (int i = 0; i < 1010; i++) {
				String fileName = ia.getNewFilePath();

				System.out.println("new file " + fileName);
				try {
					File storeFile = new File(fileName);
					FileOutputStream output = new FileOutputStream(storeFile);

					output.write(1);

					output.close();

				} catch (IOException e) {
					e.printStackTrace();

					System.exit(0);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps each decimal digit to a letter by adding 17 to its character code, so '0' becomes 'A',
	 * 1 becomes "B" and 12 becomes "BC".
	 */
	private String genComparableNameByInt(int num) {
		String str = num + "";
		String result = "";

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			int n = c;
			n += 17;

			result += (char) n;
		}

		return result;
	}

	// 以当前ms时间数加上本实例的序号来作为新文件的名字，同一ms内的名字也不重复
	private String genFileName() {
		long time = System.currentTimeMillis();
		int id = fileCount++;

		return time + "_" + id;
	}

	public String getNewFilePath() {
		String currentDirPath = rootPath;
		File currentDir = new File(currentDirPath);
		if (!currentDir.exists()) {
			currentDir.mkdirs();
		}

		// Starting from the root, each pass of the loop below moves one level down into the child
		// with the largest name, so after depth-1 passes currentDirList holds the entries of the
		// current leaf directory.
		String[] currentDirList = currentDir.list();

		int currentDepth;
		for (currentDepth = 1; currentDepth < depth; currentDepth++) {
			// An empty directory here would make getLastString throw IndexOutOfBoundsException.
			String lastDirName = getLastString(currentDirList);

			currentDirPath += lastDirName + "/";

			currentDir = new File(currentDirPath);

			currentDirList = currentDir.list();
		}

		// 暂时不考虑子目录不存在现象
		if (currentDirList.length < maxChildNum) {
			// all child will be file
			return currentDirPath + genFileName();
		} else {
			if (debug) {
				System.out.println("currentDirList.length=" + currentDirList.length + ", currentDir["
						+ currentDir.getPath() + "] is full, back to parent dir");
			}
			// need to trace back to parent dir...
			do {
				// Climbs one level per pass and lowers currentDepth to match, until it finds a
				// directory with fewer than maxChildNum entries.
				currentDir = currentDir.getParentFile();
				// getPath drops the trailing slash, which is why the paths built below add "/"
				// before each name.
				currentDirPath = currentDir.getPath();
				currentDirList = currentDir.list();

				currentDepth--;
			} while (currentDirList.length >= maxChildNum);
			//... until the last leaf entity is a arrangement

			// left travalling same as previous while not file found
			for (; currentDepth < depth; currentDepth++) {
				// Each new directory is named after the number of entries its parent already has,
				// so it sorts after them and the next walk picks it. For example, with depth 4 and
				// root/0/0/0 full, the climb stops at root/0/0, which has one entry, with
				// currentDepth 3, and one pass creates root/0/0/B.
				currentDirPath += "/" + genComparableNameByInt(currentDirList.length);

				currentDir = new File(currentDirPath);
				currentDir.mkdirs();

				currentDirList = currentDir.list();
			}

			// return a filename of the last arrangement(dir, not sub-file of dir)
			String fileName = genFileName();
			return currentDirPath + "/" + fileName;
		}
	}

	// 从当前目录中找到名字最大的项目：先比较长度，再按字典序比较，
	// 使按位生成的目录名保持数值顺序
	private String getLastString(String[] currentDirList) {
		ArrayList<String> array = new ArrayList<String>();

		for (int i = 0; i < currentDirList.length; i++) {
			array.add(currentDirList[i]);
		}

		Collections.sort(array, new Comparator<String>() {
			public int compare(String s1, String s2) {
				if (s1.length() != s2.length()) {
					return s1.length() - s2.length();
				}
				return s1.compareTo(s2);
			}
		});

		return array.get(array.size() - 1);
	}

	private void initRootDir() throws IOException {
		// Paths are built by appending names, so the root must end with a slash.
		if (!this.rootPath.endsWith("/")) {
			this.rootPath += "/";
		}

		rootDir = new File(this.rootPath);
		if (!rootDir.exists()) {
			try {
				rootDir.mkdirs();
			} catch (Exception e) {
				System.err.println("Err in creating root dir.");
				e.printStackTrace();
			}
		} else {
			if (rootDir.isFile()) {
				throw new IOException("Root dir is file??!!");
			}
		}

		// Creates the root followed by depth-1 levels named 0, for example root/0/0/0/ at depth 4,
		// so the first getNewFilePath walk has a directory to enter at each level.
		String childDirPathFrag = "0/";

		String firstChildDirPath = this.rootPath;
		for (int d = 1; d < depth; d++) {
			firstChildDirPath += childDirPathFrag;
		}
		File firstChildDir = new File(firstChildDirPath);
		if (!firstChildDir.exists()) {
			try {
				firstChildDir.mkdirs();
			} catch (Exception e) {
				System.err.println("Err in creating 1st child dir.");
				e.printStackTrace();
			}
		} else {
			if (firstChildDir.isFile()) {
				throw new IOException("1st child dir is file??!!");
			}
		}
	}

}
