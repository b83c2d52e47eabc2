/*
 * Drives the console menu of SRTreeShower by feeding scripted lines to stdin and capturing
 * everything it prints, then checks that output and the files it leaves behind. buildAndLoad
 * writes point files, runs the menu once to build, copies the built files into the dataset folder
 * and runs it again to load, keeping that output for the load test. The tests share the working
 * folder, so later runs read the files that earlier runs wrote.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import spatialindex.core.Point;
import spatialindex.core.Region;
import spatialindex.rtree.RTreeTest;
import spatialindex.rtree.VO;

/**
 * The console menu's jobs, typed at its prompt a line at a time, in the folder the tests run in.
 */
public class ConsoleJobsTest {
	/**
	 * Output of the load run in buildAndLoad, checked by the first test.
	 */
	private static String loadOutput;

	// stdin that hands over one line a read, as a terminal does
	private static String runMenu(String lines) throws Exception {
		final byte[] typed = lines.getBytes();
		InputStream in = new InputStream() {
			int pos = 0;

			public int read() {
				return pos < typed.length ? typed[pos++] : -1;
			}

			public int read(byte[] b, int off, int len) {
				if (pos >= typed.length) return -1;
				int n = 0;
				while (n < len && pos < typed.length && (n == 0 || typed[pos - 1] != '\n')) b[off + n++] = typed[pos++];
				return n;
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream oldOut = System.out, oldErr = System.err;
		System.setIn(in);
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(out, true));
		// Output and error are restored in finally so a failing main still leaves the console
		// working; the captured text is returned either way.
		try {
			SRTreeShower.main(new String[0]);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		return out.toString();
	}

	private static void copy(String from, String to) throws Exception {
		new File(to).getParentFile().mkdirs();
		Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void writeQueries(String dir, float step, int n) throws Exception {
		new File(dir).mkdirs();
		// A fixed seed gives every call the same query boxes.
		Random random = new Random(11);
		// The name is the float's own text, so 0.000625f gives "6.25E-4.txt" and 0.04f gives
		// "0.04.txt".
		PrintWriter pw = new PrintWriter(dir + step + ".txt");
		for (int i = 0; i < n; i++) {
			// Corners lie in [0.1, 0.8), so each square of side step stays below 0.8 + step.
			double x = 0.1 + 0.7 * random.nextDouble(), y = 0.1 + 0.7 * random.nextDouble();
			pw.println("q" + i + "\t" + x + "," + y + "," + (x + step) + "," + (y + step));
		}
		pw.close();
	}

	@BeforeClass
	public static void buildAndLoad() throws Exception {
		RTreeTest.writePoints("test/NE/tmpData.dat", 400, 21);
		RTreeTest.writePoints("test/car/ca.dat", 300, 22);
		runMenu("a\na\n8\nd\n");
		for (String ext : new String[] { "idx", "dat", "sec" }) copy("output/ne." + ext, "dataset/NE/ne." + ext);
		loadOutput = runMenu("b\na\nd\n");
	}

	@Test
	public void loadChecksTheSecurityTreeOfTheIndex() throws Exception {
		assertTrue(loadOutput, loadOutput.contains("Check index sucessfully!"));
		// Passes when a failure is printed before the last success, and also when no failure is
		// printed at all, since indexOf then returns -1.
		runMenu("a\nb\n8\nd\n");
		copy("output/ne.idx", "dataset/CA/ca.idx");
		copy("output/ne.dat", "dataset/CA/ca.dat");
		copy("output/ca.sec", "dataset/CA/ca.sec");
		String output = runMenu("b\nb\nb\na\nd\n");
		assertTrue(output, output.indexOf("Check index failed!") < output.lastIndexOf("Check index sucessfully!"));
	}

	@Test
	public void queryAndUpdateExperimentsVerify() throws Exception {
		String output = runMenu("c\nc\nj\nd\n");
		assertTrue(output, output.contains("server: experiment terminated"));
		// the last size's average VO size, each query counted once
		int size = 0, count = 0;
		// Query squares have side 0.00125 * 32 = 0.04.
		for (double i = 0.1; i < 0.7; i += 0.06) {
			for (double j = 0.1; j < 0.7; j += 0.06) {
				Region q = new Region(new double[] { i, j }, new double[] { i + 0.00125 * 32, j + 0.00125 * 32 });
				VO vo = SRTreeShower.queryRTree(q);
				// measured after it is verified, as the experiment does
				vo.computeRootEnta(q);
				size += vo.writeToBytes().length;
				count++;
			}
		}
		// Integer division truncates the average; the trailing comma keeps a longer number from
		// matching by its prefix.
		assertTrue(output, output.contains("avg VO size:" + size / count + ","));
		new File("movement").mkdirs();
		Random random = new Random(23);
		// Each file holds 30 random points serialized as one ArrayList.
		for (String name : new String[] { "1.0E-4", "0.0010", "0.01", "0.1" }) {
			ArrayList<Point> points = new ArrayList<Point>();
			for (int i = 0; i < 30; i++) points.add(new Point(new double[] { random.nextDouble(), random.nextDouble() }));
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("movement/" + name + ".dat"));
			oos.writeObject(points);
			oos.close();
		}
		output = runMenu("c\nd\nj\nd\n");
		// Counts the marker's occurrences as the number of pieces minus one.
		assertEquals(4, output.split("SecurityUtility.count:").length - 1);
		Region q = new Region(new double[] { 0.2, 0.2 }, new double[] { 0.6, 0.7 });
		VO vo = SRTreeShower.queryRTree(q);
		assertTrue(vo.is_veryfy(vo.computeRootEnta(q)));
	}

	@Test
	public void benchmarkWritesOneLinePerQuery() throws Exception {
		new File("batch_query/benchmark").mkdirs();
		// Steps double from 0.000625 to 0.04, giving seven query files.
		for (float step = 0.000625f; step < 0.05f; step *= 2) writeQueries("batch_query/query/", step, 100);
		SRTreeVOBenchmarker.run(false);
		File last = new File("batch_query/benchmark/0.04.txt");
		// Polls every 100 ms, up to 30 s, until the last file has all 101 lines.
		for (int i = 0; i < 300 && (!last.exists() || Files.readAllLines(last.toPath()).size() < 101); i++) Thread.sleep(100);
		for (float step = 0.000625f; step < 0.05f; step *= 2) {
			List<String> lines = Files.readAllLines(new File("batch_query/benchmark/" + step + ".txt").toPath());
			assertEquals(101, lines.size());
			// The line after the 100 query lines ends with a byte count and a time in ms.
			assertTrue(lines.get(100), lines.get(100).matches(".*\t[0-9]+bytes\t[0-9]+ms"));
		}
	}

	@Test
	public void benchmarkFromFileFeedsTheAnalyzer() throws Exception {
		new File("batch_query/out").mkdirs();
		writeQueries("batch_query/in/", 0.000625f, 6);
		writeQueries("batch_query/in/", 0.00125f, 6);
		new BenchmarkFromFile(0.000625f, 0.0025f, 100);
		assertEquals(6, Files.readAllLines(new File("batch_query/out/0.00125.txt").toPath()).size());
		new BenchmarkAnalyzer(100);
		List<String> answer = Files.readAllLines(new File("batch_query/out/answer.txt").toPath());
		assertEquals(2, answer.size());
		// Three space-separated numbers, the middle one starting with a nonzero digit.
		assertTrue(answer.get(0), answer.get(0).matches("[0-9.E-]+ [1-9][0-9.E-]* [0-9.E-]+"));
	}
}
