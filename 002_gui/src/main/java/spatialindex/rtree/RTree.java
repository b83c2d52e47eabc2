package spatialindex.rtree;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import spatialindex.core.INode;
import spatialindex.core.IVisitor;
import spatialindex.core.Point;
import spatialindex.core.Region;
import spatialindex.io.DiskStorageManager;
import spatialindex.io.IStorageManager;
import spatialindex.setting.PropertySet;

/**
 * An R-tree over 2-D points, one node a page of its storage manager (Guttman's quadratic split).
 * The header page (root page and node capacity) is the index identifier that reopens the tree.
 */
public class RTree {
	private final IStorageManager storage;
	private final int headerId;
	private int rootId;
	private final int capacity;
	private int update_node_size = 0;
	// nodes written and pages deleted by the secure update under way, else null
	private HashMap<Integer, Node> written;
	private HashSet<Integer> removed;

	/**
	 * Reopens the tree whose header page is the property IndexIdentifier.
	 */
	public RTree(PropertySet ps, IStorageManager storage) {
		this.storage = storage;
		headerId = (Integer) ps.getProperty("IndexIdentifier");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(storage.loadByteArray(headerId)));
		try {
			rootId = in.readInt();
			capacity = in.readInt();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private RTree(IStorageManager storage, int capacity) {
		this.storage = storage;
		this.capacity = capacity;
		Node root = new Node(0);
		writeNode(root);
		rootId = root.id;
		headerId = storage.storeByteArray(IStorageManager.NEW_PAGE, new byte[0]);
		writeHeader();
	}

	/**
	 * Builds a tree from the point file a[0] ("id x y" a line) with node capacity a[2], in new files
	 * under the base name a[1]; a[3] names the query type, always "intersection".
	 */
	public static RTree createRTree(String[] a) {
		PropertySet ps = new PropertySet();
		ps.setProperty("FileName", a[1]);
		ps.setProperty("Overwrite", Boolean.TRUE);
		RTree tree = new RTree(new DiskStorageManager(ps), Integer.parseInt(a[2]));
		try (BufferedReader in = new BufferedReader(new FileReader(a[0]))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.trim().split("\\s+");
				if (f.length < 3) continue;
				tree.insertData(new byte[0], new Point(new double[] { Double.parseDouble(f[1]), Double.parseDouble(f[2]) }),
						Integer.parseInt(f[0]), false);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		tree.storage.flush();
		return tree;
	}

	/**
	 * Visits in pre-order every node under a node that meets q, each with its type: 2 inside q, 0
	 * missing it, else 1; a leaf of type 1 also with the types of its points (2 inside, else 0).
	 * Last the root again, with type -1.
	 */
	public void intersectionQuery(Region q, IVisitor v) {
		Node root = readNode(rootId);
		query(root, q, v, false);
		v.visitNode(root, -1);
	}

	private void query(Node n, Region q, IVisitor v, boolean parentNodeInside) {
		Region box = n.getRegion();
		int type = q.contains(box) ? 2 : q.intersects(box) ? 1 : 0;
		v.setParentNodeInside(parentNodeInside);
		if (n.isLeaf() && type == 1) {
			int[] childTypes = new int[n.entries.size()];
			for (int i = 0; i < childTypes.length; i++) {
				childTypes[i] = q.contains(n.entries.get(i).box) ? 2 : 0;
			}
			v.visitNode(n, 1, childTypes, SecurityNode.getMaxOmitLength(childTypes));
		} else {
			v.visitNode(n, type);
		}
		if (!n.isLeaf() && type != 0) {
			for (Entry e : n.entries) query(readNode(e.id), q, v, type == 2);
		}
	}

	/**
	 * Every node's box and every point (as a box of no size), for drawing.
	 */
	public ArrayList<Region> getAllRegions() {
		ArrayList<Region> regions = new ArrayList<Region>();
		collectRegions(readNode(rootId), regions);
		return regions;
	}

	private void collectRegions(Node n, ArrayList<Region> regions) {
		regions.add(n.getRegion());
		for (Entry e : n.entries) {
			if (n.isLeaf()) regions.add(e.box);
			else collectRegions(readNode(e.id), regions);
		}
	}

	public synchronized void insertData(byte[] data, Point p, int id, boolean secure) {
		beginUpdate(secure);
		insertEntry(new Entry(p.toRegion(), id, data));
		endUpdate(secure);
	}

	public synchronized void deleteData(Point p, int id, boolean secure) {
		beginUpdate(secure);
		ArrayList<Node> path = new ArrayList<Node>();
		if (findLeaf(readNode(rootId), p.toRegion(), id, path)) condense(path);
		endUpdate(secure);
	}

	public int getUpdate_node_size() {
		return update_node_size;
	}

	public void setUpdate_node_size(int size) {
		update_node_size = size;
	}

	int getRootId() {
		return rootId;
	}

	private void beginUpdate(boolean secure) {
		if (secure) {
			written = new HashMap<Integer, Node>();
			removed = new HashSet<Integer>();
		}
	}

	// every ancestor of a node written is written too, so the security tree follows bottom-up
	private void endUpdate(boolean secure) {
		if (secure) {
			for (Integer id : removed) written.remove(id);
			update_node_size += SecurityTree.update(rootId, written.values(), removed);
			written = null;
			removed = null;
		}
	}

	private void insertEntry(Entry entry) {
		ArrayList<Node> path = new ArrayList<Node>();
		Node n = readNode(rootId);
		path.add(n);
		while (!n.isLeaf()) {
			n = readNode(chooseSubtree(n, entry.box).id);
			path.add(n);
		}
		n.entries.add(entry);
		Node sibling = n.entries.size() > capacity ? split(n) : null;
		for (int i = path.size() - 1; i >= 0; i--) {
			Node cur = path.get(i);
			writeNode(cur);
			if (sibling != null) writeNode(sibling);
			if (i == 0) break;
			Node parent = path.get(i - 1);
			parent.find(cur.id).box = cur.getRegion();
			if (sibling != null) {
				parent.entries.add(new Entry(sibling.getRegion(), sibling.id, null));
				sibling = parent.entries.size() > capacity ? split(parent) : null;
			}
		}
		if (sibling != null) {
			Node oldRoot = path.get(0);
			Node root = new Node(oldRoot.level + 1);
			root.entries.add(new Entry(oldRoot.getRegion(), oldRoot.id, null));
			root.entries.add(new Entry(sibling.getRegion(), sibling.id, null));
			writeNode(root);
			rootId = root.id;
			writeHeader();
		}
	}

	private Entry chooseSubtree(Node n, Region box) {
		Entry best = null;
		double bestEnlargement = 0, bestArea = 0;
		for (Entry e : n.entries) {
			double area = area(e.box);
			double enlargement = area(combine(e.box, box)) - area;
			if (best == null || enlargement < bestEnlargement || (enlargement == bestEnlargement && area < bestArea)) {
				best = e;
				bestEnlargement = enlargement;
				bestArea = area;
			}
		}
		return best;
	}

	/**
	 * Quadratic split: n keeps one group, the new node (not yet written) gets the other.
	 */
	private Node split(Node n) {
		ArrayList<Entry> rest = new ArrayList<Entry>(n.entries);
		int s1 = 0, s2 = 1;
		double worst = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < rest.size(); i++) {
			for (int j = i + 1; j < rest.size(); j++) {
				Region a = rest.get(i).box, b = rest.get(j).box;
				double waste = area(combine(a, b)) - area(a) - area(b);
				if (waste > worst) {
					worst = waste;
					s1 = i;
					s2 = j;
				}
			}
		}
		Node sibling = new Node(n.level);
		n.entries = new ArrayList<Entry>();
		sibling.entries.add(rest.remove(s2));
		n.entries.add(rest.remove(s1));
		int min = minEntries();
		while (!rest.isEmpty()) {
			if (n.entries.size() + rest.size() <= min) {
				n.entries.addAll(rest);
				break;
			}
			if (sibling.entries.size() + rest.size() <= min) {
				sibling.entries.addAll(rest);
				break;
			}
			Region ra = n.getRegion(), rb = sibling.getRegion();
			int next = 0;
			double maxDiff = -1;
			for (int i = 0; i < rest.size(); i++) {
				double diff = Math.abs(enlargement(ra, rest.get(i).box) - enlargement(rb, rest.get(i).box));
				if (diff > maxDiff) {
					maxDiff = diff;
					next = i;
				}
			}
			Entry e = rest.remove(next);
			double da = enlargement(ra, e.box), db = enlargement(rb, e.box);
			boolean toN = da != db ? da < db
					: area(ra) != area(rb) ? area(ra) < area(rb) : n.entries.size() <= sibling.entries.size();
			(toN ? n : sibling).entries.add(e);
		}
		return sibling;
	}

	// finds the leaf that holds the point id, takes the entry out of it and leaves the path in path
	private boolean findLeaf(Node n, Region point, int id, ArrayList<Node> path) {
		path.add(n);
		for (Entry e : n.entries) {
			if (!e.box.contains(point)) continue;
			if (n.isLeaf() && e.id == id) {
				n.entries.remove(e);
				return true;
			}
			if (!n.isLeaf() && findLeaf(readNode(e.id), point, id, path)) return true;
		}
		path.remove(path.size() - 1);
		return false;
	}

	/**
	 * After findLeaf took the entry out, drops the nodes left under-full and inserts their
	 * points again, and shrinks a root left with one child.
	 */
	private void condense(ArrayList<Node> path) {
		ArrayList<Entry> orphans = new ArrayList<Entry>();
		for (int i = path.size() - 1; i > 0; i--) {
			Node cur = path.get(i), parent = path.get(i - 1);
			Entry inParent = parent.find(cur.id);
			if (cur.entries.size() < minEntries()) {
				parent.entries.remove(inParent);
				dropSubtree(cur, orphans);
			} else {
				writeNode(cur);
				inParent.box = cur.getRegion();
			}
		}
		Node root = path.get(0);
		writeNode(root);
		while (!root.isLeaf() && root.entries.size() == 1) {
			deleteNode(root);
			root = readNode(root.entries.get(0).id);
			rootId = root.id;
			writeHeader();
		}
		for (Entry e : orphans) insertEntry(e);
	}

	private void dropSubtree(Node n, ArrayList<Entry> orphans) {
		for (Entry e : n.entries) {
			if (n.isLeaf()) orphans.add(e);
			else dropSubtree(readNode(e.id), orphans);
		}
		deleteNode(n);
	}

	private int minEntries() {
		return Math.max(1, capacity * 2 / 5);
	}

	private static Region combine(Region a, Region b) {
		return new Region(new double[] { Math.min(a.getLow(0), b.getLow(0)), Math.min(a.getLow(1), b.getLow(1)) },
				new double[] { Math.max(a.getHigh(0), b.getHigh(0)), Math.max(a.getHigh(1), b.getHigh(1)) });
	}

	private static double area(Region r) {
		return (r.getHigh(0) - r.getLow(0)) * (r.getHigh(1) - r.getLow(1));
	}

	private static double enlargement(Region r, Region add) {
		return area(combine(r, add)) - area(r);
	}

	// Hilbert index of a point's cell on a 2^16 by 2^16 grid over [0,1)
	private static long hilbertIndex(Region r) {
		int x = (int) Math.min(65535, Math.max(0, r.getLow(0) * 65536));
		int y = (int) Math.min(65535, Math.max(0, r.getLow(1) * 65536));
		long d = 0;
		for (int s = 1 << 15; s > 0; s >>= 1) {
			int rx = (x & s) > 0 ? 1 : 0;
			int ry = (y & s) > 0 ? 1 : 0;
			d += (long) s * s * ((3 * rx) ^ ry);
			if (ry == 0) {
				if (rx == 1) {
					x = 65535 - x;
					y = 65535 - y;
				}
				int t = x;
				x = y;
				y = t;
			}
		}
		return d;
	}

	private void writeHeader() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(rootId);
			out.writeInt(capacity);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		storage.storeByteArray(headerId, bytes.toByteArray());
	}

	Node readNode(int id) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(storage.loadByteArray(id)));
		try {
			Node n = new Node(in.readInt());
			n.id = id;
			for (int count = in.readInt(); count > 0; count--) {
				double lx = in.readDouble(), ly = in.readDouble(), hx = in.readDouble(), hy = in.readDouble();
				Entry e = new Entry(new Region(new double[] { lx, ly }, new double[] { hx, hy }), in.readInt(), null);
				if (n.isLeaf()) {
					e.data = new byte[in.readInt()];
					in.readFully(e.data);
				}
				n.entries.add(e);
			}
			return n;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// a leaf's entries are put in x or Hilbert order here when a flag asks for it
	private void writeNode(Node n) {
		if (n.isLeaf() && SecurityNode.USE_HILBERT_ORDER) n.entries.sort(Comparator.comparingLong(e -> hilbertIndex(e.box)));
		else if (n.isLeaf() && SecurityNode.USE_X_ORDER) n.entries.sort(Comparator.comparingDouble(e -> e.box.getLow(0)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(n.level);
			out.writeInt(n.entries.size());
			for (Entry e : n.entries) {
				out.writeDouble(e.box.getLow(0));
				out.writeDouble(e.box.getLow(1));
				out.writeDouble(e.box.getHigh(0));
				out.writeDouble(e.box.getHigh(1));
				out.writeInt(e.id);
				if (n.isLeaf()) {
					out.writeInt(e.data.length);
					out.write(e.data);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		n.id = storage.storeByteArray(n.id, bytes.toByteArray());
		if (written != null) written.put(n.id, n);
	}

	private void deleteNode(Node n) {
		storage.deleteByteArray(n.id);
		if (removed != null) removed.add(n.id);
	}

	/**
	 * A box with its child page (inner node) or its point's id and data (leaf).
	 */
	static class Entry {
		Region box;
		final int id;
		byte[] data;

		Entry(Region box, int id, byte[] data) {
			this.box = box;
			this.id = id;
			this.data = data;
		}
	}

	static class Node implements INode {
		int id = IStorageManager.NEW_PAGE;
		final int level;
		ArrayList<Entry> entries = new ArrayList<Entry>();

		Node(int level) {
			this.level = level;
		}

		public int getIdentifier() {
			return id;
		}

		public boolean isLeaf() {
			return level == 0;
		}

		public int getChildrenCount() {
			return entries.size();
		}

		Entry find(int childId) {
			for (Entry e : entries) {
				if (e.id == childId) return e;
			}
			return null;
		}

		// the bounding box; an empty node's box meets nothing
		Region getRegion() {
			Region r = new Region(new double[] { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY },
					new double[] { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY });
			for (Entry e : entries) r = combine(r, e.box);
			return r;
		}
	}
}
