/*
 * Checks the VO a SecurityVisitor collects while querying a tree covered by a SecurityTree. A VO
 * must verify after a byte round trip under each leaf order and fail once a stored child hash
 * changes. SecurityUtility must refuse G-value claims the components do not prove, checkindex must
 * match only its own file, and secure updates must keep verification working.
 */
package spatialindex.rtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static spatialindex.rtree.RTreeTest.CROSSING;
import static spatialindex.rtree.RTreeTest.INSIDE;
import static spatialindex.rtree.RTreeTest.MISSING;
import static spatialindex.rtree.RTreeTest.box;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

import spatialindex.core.Point;
import spatialindex.core.Region;
import spatialindex.core.VOErrorException;
import utility.SecurityUtility;

public class SecurityTreeTest {
	@After
	public void resetOrder() {
		SecurityNode.USE_HILBERT_ORDER = false;
		SecurityNode.USE_X_ORDER = false;
	}

	// the VO as a client gets it: through its bytes
	private static boolean verifies(RTree tree, Region q) throws Exception {
		SecurityVisitor v = new SecurityVisitor(q);
		tree.intersectionQuery(q, v);
		VO received = new VO();
		received.readFromBytes(v.getVO().writeToBytes());
		// The root value is recomputed from the received VO and the query alone, then checked by
		// is_veryfy.
		return received.is_veryfy(received.computeRootEnta(q));
	}

	@Test
	public void voVerifiesForEveryQueryKindAndLeafOrder() throws Exception {
		// Order 0 leaves both flags off, 1 sets X order and 2 sets Hilbert order, each before the
		// tree and its SecurityTree are built.
		for (int order = 0; order < 3; order++) {
			SecurityNode.USE_X_ORDER = order == 1;
			SecurityNode.USE_HILBERT_ORDER = order == 2;
			RTree tree = RTreeTest.build("order" + order, 300, 4, 6, new ArrayList<double[]>());
			new SecurityTree(tree);
			for (Region q : new Region[] { INSIDE, CROSSING, MISSING, box(0.3, 0.3, 0.31, 0.9) }) assertTrue(verifies(tree, q));
		}
	}

	@Test
	public void changedChildHashFailsVerification() throws Exception {
		RTree tree = RTreeTest.build("tamper", 100, 5, 5, new ArrayList<double[]>());
		new SecurityTree(tree);
		RTree.Node n = tree.readNode(tree.getRootId());
		while (!n.isLeaf()) n = tree.readNode(n.entries.get(0).id);
		ArrayList<String> hashes = SecurityTree.getSecurityNode(n.id).getChildHashValues();
		String original = hashes.get(0);
		// The list is edited in place, so the test relies on it being the node's own list;
		// restoring it below shows that the failure came from this one hash.
		hashes.set(0, SecurityUtility.computeHashValue(new String[] { "forged" }));
		assertFalse(verifies(tree, box(0, 0, 1, 1)));
		hashes.set(0, original);
		assertTrue(verifies(tree, box(0, 0, 1, 1)));
	}

	@Test
	public void claimsTheRowsDoNotProveAreRefused() throws Exception {
		RTree tree = RTreeTest.build("claims", 100, 6, 5, new ArrayList<double[]>());
		new SecurityTree(tree);
		SecurityNode root = SecurityTree.getSecurityNode(tree.getRootId());
		// Tries types 0 and 2; as the fail message states, the root box crosses INSIDE, so each
		// claim must throw VOErrorException.
		for (int type = 0; type <= 2; type += 2) {
			try {
				SecurityUtility.computeAndVerifyGValue(type, root.getEssentialGComponents(type, INSIDE), INSIDE);
				fail("type " + type + " claimed for a box crossing the query");
			} catch (VOErrorException expected) {
			}
		}
		// MISSING meets no point, so the type 0 components must rebuild the root's own G value.
		assertEquals(root.getGValue(), SecurityUtility.computeAndVerifyGValue(0, root.getEssentialGComponents(0, MISSING), MISSING));
	}

	@Test
	public void checkindexAcceptsItsOwnFileOnly() throws Exception {
		RTree tree = RTreeTest.build("check", 200, 7, 6, new ArrayList<double[]>());
		new SecurityTree(tree, "rtree/check", false);
		RTree other = RTreeTest.build("other", 200, 8, 6, new ArrayList<double[]>());
		new SecurityTree(other, "rtree/other", false);
		assertTrue(new SecurityTree(tree, "rtree/check", true).checkindex());
		assertFalse(new SecurityTree(tree, "rtree/other", true).checkindex());
	}

	@Test
	public void secureUpdatesKeepTheSecurityTreeCurrent() throws Exception {
		ArrayList<double[]> points = new ArrayList<double[]>();
		RTree tree = RTreeTest.build("secure", 120, 9, 4, points);
		SecurityTree stree = new SecurityTree(tree);
		// Resets the count of updated nodes, so the check below sees only these secure updates.
		tree.setUpdate_node_size(0);
		for (int i = 0; i < 40; i++) {
			Point p = new Point(new double[] { 0.5 + i / 100.0, 0.25 });
			// Adds points from x 0.5 to 0.89 at y 0.25 with ids from 1000 and deletes ids 0 to 39,
			// so 120 points remain.
			tree.insertData(new byte[0], p, 1000 + i, true);
			tree.deleteData(new Point(points.get(i)), i, true);
		}
		assertTrue(tree.getUpdate_node_size() > 0);
		assertTrue(stree.checkindex());
		assertEquals(120, RTreeTest.hits(tree, box(0, 0, 1, 1)));
		// The last box takes in some of the inserted points, so the VO also covers new data.
		for (Region q : new Region[] { INSIDE, CROSSING, box(0.5, 0.2, 0.7, 0.3) }) assertTrue(verifies(tree, q));
	}
}
