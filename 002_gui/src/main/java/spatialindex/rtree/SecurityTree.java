package spatialindex.rtree;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import utility.SecurityUtility;

/**
 * The SecurityNodes of every node of an R-tree, by page id, with the root signed. They are kept
 * in base.sec. The tree built or loaded last serves getSecurityNode and the secure updates.
 */
public class SecurityTree {
	private static volatile HashMap<Integer, SecurityNode> current = new HashMap<Integer, SecurityNode>();

	private final RTree rtree;
	private HashMap<Integer, SecurityNode> nodes;

	/**
	 * Computes the security tree of rtree.
	 */
	public SecurityTree(RTree rtree) {
		this.rtree = rtree;
		nodes = compute(rtree);
		current = nodes;
	}

	/**
	 * Loads the security tree of rtree from base.sec.
	 */
	public SecurityTree(RTree rtree, String base) throws IOException {
		this(rtree, base, true);
	}

	/**
	 * Loads base.sec, or computes the security tree and writes it there.
	 */
	public SecurityTree(RTree rtree, String base, boolean load) throws IOException {
		this.rtree = rtree;
		if (load) {
			nodes = new HashMap<Integer, SecurityNode>();
			DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(base + ".sec")));
			for (int n = dis.readInt(); n > 0; n--) {
				int id = dis.readInt();
				nodes.put(id, SecurityNode.read(dis));
			}
			dis.close();
		} else {
			nodes = compute(rtree);
			writeToFile(base);
		}
		current = nodes;
	}

	public static SecurityNode getSecurityNode(int id) {
		return current.get(id);
	}

	public void writeToFile(String base) throws IOException {
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(base + ".sec")));
		dos.writeInt(nodes.size());
		for (Map.Entry<Integer, SecurityNode> e : nodes.entrySet()) {
			dos.writeInt(e.getKey());
			e.getValue().write(dos);
		}
		dos.close();
	}

	public String getRootEntaValue() {
		return nodes.get(rtree.getRootId()).getEntaValue();
	}

	/**
	 * Recomputes the security tree from the R-tree: true when every node agrees with this one and
	 * the root's signature holds.
	 */
	public boolean checkindex() {
		HashMap<Integer, SecurityNode> fresh = compute(rtree);
		if (!fresh.keySet().equals(nodes.keySet())) return false;
		for (Map.Entry<Integer, SecurityNode> e : fresh.entrySet()) {
			if (!e.getValue().getEntaValue().equals(nodes.get(e.getKey()).getEntaValue())) return false;
		}
		SecurityNode root = nodes.get(rtree.getRootId());
		try {
			BigInteger signed = new BigInteger(root.getEntaValue().getBytes("ISO-8859-1")).mod(SecurityUtility.rsa.n);
			return signed.equals(SecurityUtility.rsa.decrypt(new BigInteger(root.getrsaentaValue())));
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Follows a secure update of the R-tree: drops the removed nodes, recomputes the written ones
	 * lowest first and signs the root. Returns the bytes recomputed.
	 */
	static int update(int rootId, Collection<RTree.Node> written, Collection<Integer> removed) {
		HashMap<Integer, SecurityNode> nodes = current;
		for (Integer id : removed) nodes.remove(id);
		int size = 0;
		RTree.Node[] sorted = written.toArray(new RTree.Node[written.size()]);
		Arrays.sort(sorted, (a, b) -> a.level - b.level);
		for (RTree.Node n : sorted) {
			nodes.put(n.id, new SecurityNode(n, nodes));
		}
		nodes.get(rootId).sign();
		for (RTree.Node n : sorted) size += nodes.get(n.id).size();
		return size;
	}

	private static HashMap<Integer, SecurityNode> compute(RTree rtree) {
		HashMap<Integer, SecurityNode> nodes = new HashMap<Integer, SecurityNode>();
		compute(rtree, rtree.readNode(rtree.getRootId()), nodes);
		nodes.get(rtree.getRootId()).sign();
		return nodes;
	}

	private static void compute(RTree rtree, RTree.Node n, HashMap<Integer, SecurityNode> nodes) {
		if (!n.isLeaf()) {
			for (RTree.Entry e : n.entries) compute(rtree, rtree.readNode(e.id), nodes);
		}
		nodes.put(n.id, new SecurityNode(n, nodes));
	}
}
