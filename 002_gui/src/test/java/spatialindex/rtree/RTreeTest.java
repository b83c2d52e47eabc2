/*
 * Builds R-trees from seeded random points in the unit square and checks that intersection queries
 * count the same points as a linear scan over the kept list. A SecurityTree is made over each tree
 * before it is queried. One test reopens the stored tree through a buffer, and the other inserts
 * and deletes points and marks each deleted one null in the list.
 */
package spatialindex.rtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

import spatialindex.core.Point;
import spatialindex.core.Region;
import spatialindex.io.DiskStorageManager;
import spatialindex.io.RandomEvictionsBuffer;
import spatialindex.setting.PropertySet;

public class RTreeTest {
	/**
	 * INSIDE lies within the unit square, CROSSING juts out of it, and MISSING lies wholly outside
	 * it, so it should match no point.
	 */
	static final Region INSIDE = box(0.2, 0.2, 0.6, 0.5);
	static final Region CROSSING = box(-0.5, 0.7, 0.3, 1.5);
	static final Region MISSING = box(1.5, 1.5, 2, 2);

	static Region box(double lx, double ly, double hx, double hy) {
		return new Region(new double[] { lx, ly }, new double[] { hx, hy });
	}

	/**
	 * Writes n random points, "id x y" a line, and returns them by id.
	 */
	public static ArrayList<double[]> writePoints(String file, int n, long seed) throws Exception {
		// The parent folder is created first so that PrintWriter can open the file.
		new File(file).getAbsoluteFile().getParentFile().mkdirs();
		Random random = new Random(seed);
		ArrayList<double[]> points = new ArrayList<double[]>();
		PrintWriter pw = new PrintWriter(file);
		for (int i = 0; i < n; i++) {
			points.add(new double[] { random.nextDouble(), random.nextDouble() });
			pw.println(i + " " + points.get(i)[0] + " " + points.get(i)[1]);
		}
		pw.close();
		return points;
	}

	static RTree build(String name, int n, long seed, int capacity, ArrayList<double[]> points) throws Exception {
		// Line i of the file holds id i, so the id of each point equals its index in points.
		points.addAll(writePoints("rtree/" + name + ".txt", n, seed));
		return RTree.createRTree(new String[] { "rtree/" + name + ".txt", "rtree/" + name, "" + capacity, "intersection" });
	}

	static int hits(RTree tree, Region q) {
		SecurityVisitor v = new SecurityVisitor(q);
		tree.intersectionQuery(q, v);
		return v.getVO().getHits();
	}

	private static int bruteForce(ArrayList<double[]> points, Region q) {
		int count = 0;
		for (double[] p : points) {
			// Each point becomes a zero-size box, so a point on the edge of the query counts, as
			// with the closed bounds of Region.
			if (p != null && q.contains(box(p[0], p[1], p[0], p[1]))) count++;
		}
		return count;
	}

	@Test
	public void queryHitsMatchBruteForceAlsoAfterReopening() throws Exception {
		ArrayList<double[]> points = new ArrayList<double[]>();
		RTree tree = build("query", 600, 1, 8, points);
		new SecurityTree(tree);
		// Guards against a pass in which both counts are zero.
		assertTrue(bruteForce(points, INSIDE) > 0 && bruteForce(points, CROSSING) > 0);
		for (Region q : new Region[] { INSIDE, CROSSING, MISSING }) assertEquals(bruteForce(points, q), hits(tree, q));

		PropertySet ps = new PropertySet();
		ps.setProperty("FileName", "rtree/query");
		// Reads the files the build wrote under rtree/query, behind a four-page buffer.
		RandomEvictionsBuffer buffer = new RandomEvictionsBuffer(new DiskStorageManager(ps), 4, false);
		ps = new PropertySet();
		ps.setProperty("IndexIdentifier", 1);
		RTree reopened = new RTree(ps, buffer);
		new SecurityTree(reopened);
		for (Region q : new Region[] { INSIDE, CROSSING, MISSING }) assertEquals(bruteForce(points, q), hits(reopened, q));
	}

	@Test
	public void insertsAndDeletesKeepExactlyThePointsExpected() throws Exception {
		ArrayList<double[]> points = new ArrayList<double[]>();
		RTree tree = build("update", 150, 2, 4, points);
		Random random = new Random(3);
		for (int i = 150; i < 250; i++) {
			points.add(new double[] { random.nextDouble(), random.nextDouble() });
			tree.insertData(new byte[0], new Point(points.get(i)), i, false);
		}
		// the id must match the point: this deletes nothing
		tree.deleteData(new Point(points.get(5)), 6, false);
		// Deletes the 125 even ids from 0 to 248 and keeps the 125 odd ones; point 5 is odd, so a
		// wrong delete above would drop the count to 124.
		for (int i = 0; i < 250; i += 2) {
			tree.deleteData(new Point(points.get(i)), i, false);
			points.set(i, null);
		}
		new SecurityTree(tree);
		assertEquals(125, hits(tree, box(0, 0, 1, 1)));
		for (Region q : new Region[] { INSIDE, CROSSING, box(0.5, 0, 0.9, 0.6) }) assertEquals(bruteForce(points, q), hits(tree, q));
	}
}
