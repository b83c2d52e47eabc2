/*
 * Tests drive one shared SRTreeShower through its buttons and sliders and compare the root value
 * it logs with a tree built apart by RTree.createRTree and SecurityTree. They also query the
 * shower's server on port 9999 through SRTreeBatchQuery clients. The shower is built once for the
 * class, so every test shares its sliders, its log and its server. Results that arrive later are
 * polled with short sleeps and a bounded number of tries.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;

import org.junit.BeforeClass;
import org.junit.Test;

import spatialindex.rtree.RTree;
import spatialindex.rtree.SecurityTree;

/**
 * The window's panel, built headless from the folder the tests run in, with its query server.
 */
public class SwingWindowTest {
	private static SRTreeShower shower;

	@BeforeClass
	public static void openPanel() throws Exception {
		new File("test/debug_data").mkdirs();
		// The copy is made before the shower is constructed; REPLACE_EXISTING lets a rerun
		// overwrite an earlier copy.
		Files.copy(Paths.get("../../test/debug_data/data"), Paths.get("test/debug_data/data"), StandardCopyOption.REPLACE_EXISTING);
		shower = new SRTreeShower();
	}

	/**
	 * Depth-first search through nested containers for a button with exactly this text; null if
	 * there is none, which turns into a NullPointerException at doClick.
	 */
	private static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && ((JButton) child).getText().equals(text)) return (JButton) child;
			if (child instanceof Container && button((Container) child, text) != null) return button((Container) child, text);
		}
		return null;
	}

	// clicks, waits for the new root's value in the log and checks it against a tree built apart
	private static void clickAndCheck(String text, String dataFile, String capacity) throws Exception {
		button(shower, text).doClick();
		// Waits at most 300 x 50 ms = 15 s; if the line never appears, the assert below fails.
		for (int i = 0; i < 300 && !SRTreeShower.textArea.getText().contains("root's entaValue:"); i++) Thread.sleep(50);
		// The same file and capacity are rebuilt under ./output/check, so equal input must give
		// the shower and the check the same root value.
		String expected = new SecurityTree(RTree.createRTree(new String[] { dataFile, "./output/check", capacity, "intersection" })).getRootEntaValue();
		// The trailing newline keeps a logged value that only begins with the expected one from
		// passing.
		assertTrue(SRTreeShower.textArea.getText().contains("root's entaValue:" + expected + "\n"));
	}

	@Test
	public void neAndGenerateBuildTheTreeOfTheirPoints() throws Exception {
		new File("test/NE").mkdirs();
		// Seed 31 gives the same 300 points on every run.
		Random random = new Random(31);
		PrintWriter pw = new PrintWriter("test/NE/tmpData.dat");
		for (int i = 0; i < 300; i++) pw.println(i + " " + random.nextDouble() + " " + random.nextDouble());
		pw.close();
		// Set before the click, so the NE build uses capacity 10, the same "10" that the check
		// passes.
		SRTreeShower.capacityNumSlider.setValue(10);
		clickAndCheck("NE", "./test/NE/tmpData.dat", "10");

		SRTreeShower.dataNumSlider.setValue(25);
		clickAndCheck("Generate RTree", "./temp/tmpData.dat", "10");
		assertEquals(316, Files.readAllLines(Paths.get("temp/tmpData.dat")).size());
	}

	// the server thread may not listen yet, or may refuse while it closes the last client
	private static SRTreeBatchQuery answered(String query) throws Exception {
		// Up to 50 tries 100 ms apart (about 5 s), stopping at the first query that finishes
		// without error; the last try is returned either way, so the callers still assert on it.
		SRTreeBatchQuery q = new SRTreeBatchQuery();
		for (int i = 0; i < 50 && (!q.isFinished() || q.isError()); i++) {
			Thread.sleep(100);
			q = new SRTreeBatchQuery();
			q.start("127.0.0.1", 9999, query);
		}
		return q;
	}

	@Test(timeout = 30000)
	public void serverAnswersTheBatchClientWithAVerifiableVO() throws Exception {
		SRTreeBatchQuery q = answered("0.2000000,0.3000000,0.6000000,0.7000000");
		assertTrue(q.isFinished());
		assertFalse(q.isError());
		assertTrue(q.getVOSize() > 0);
	}

	@Test(timeout = 30000)
	public void aFailedQueryEndsAndTheServerGoesOn() throws Exception {
		// A port freed by the system right away serves as one nothing listens on, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		SRTreeBatchQuery q = new SRTreeBatchQuery();
		// isFinished is checked straight after, so start is expected to return only once the query
		// has ended.
		q.start("127.0.0.1", closed.getLocalPort(), "0.2000000,0.3000000,0.6000000,0.7000000");
		assertTrue(q.isFinished() && q.isError());

		assertTrue(answered("0.2000000,0.3000000,0.6000000,0.7000000").getVOSize() > 0);
		// a client that leaves before its query, then one whose coordinates are too short
		Thread.sleep(1500);
		new Socket("127.0.0.1", 9999).close();
		Thread.sleep(1500);
		q = new SRTreeBatchQuery();
		q.start("127.0.0.1", 9999, "0.2,0.3,0.6,0.7");
		assertTrue(q.isFinished() && q.isError());
		assertTrue(answered("0.2000000,0.3000000,0.6000000,0.7000000").getVOSize() > 0);
	}

	@Test(timeout = 60000)
	public void batchClientStopsAtTheEndOfAShortFile() throws Exception {
		// Waits until the server answers, so the batch run does not meet a server still starting.
		answered("0.2000000,0.3000000,0.6000000,0.7000000");
		new File("batch_query/query").mkdirs();
		PrintWriter pw = new PrintWriter("batch_query/query/0.08.txt");
		for (int i = 0; i < 3; i++) pw.println("q" + i + "\t0.2000000,0.3000000,0.3" + i + "00000,0.4000000");
		pw.close();
		// The query file has only three lines, so the run has to stop at its end.
		SRTreeBatchQuery.main(new String[] { "0.08", "0.1" });
		List<String> lines = Files.readAllLines(Paths.get("batch_query/0.08.txt"));
		assertEquals("width and height of query region: 0.08", lines.get(0));
		// Each result line holds a query index 0 to 2, the query text, a positive byte count and a
		// time in ms; passing lines as the message shows the whole output on failure.
		assertTrue(lines.toString(), lines.size() > 1 && lines.get(1).matches("[0-2] 0.2000000,.*\t[1-9][0-9]*bytes\t.*ms"));
	}
}
