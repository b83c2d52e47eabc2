package spatialindex.rtree;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;

import spatialindex.core.Region;
import utility.SecurityUtility;
import utility.StringUtility;

/**
 * The hash values of one R-tree node: g of its box; a leaf's g and H(id, data) of each point in
 * leaf order; enta = H(g, g and hash of each point) for a leaf, H(g, enta of each child) above;
 * the root's enta signed.
 */
public class SecurityNode {
	/** Leaves keep their points in Hilbert order when written. */
	public static boolean USE_HILBERT_ORDER = false;
	/** Leaves keep their points in x order when written. */
	public static boolean USE_X_ORDER = false;

	private static final String ENCODING = "ISO-8859-1";

	private Region region;
	private String gValue;
	private String entaValue;
	private String rsaentaValue;
	private ArrayList<Region> childRegions;
	private ArrayList<String> childGValues;
	private ArrayList<String> childHashValues;

	private SecurityNode() {
	}

	/**
	 * Computes the values of node n; above the leaves, those of its children must be in nodes.
	 */
	SecurityNode(RTree.Node n, Map<Integer, SecurityNode> nodes) {
		region = n.getRegion();
		gValue = SecurityUtility.computeGValue(essentialRows(region, 1, region));
		ArrayList<String> components = new ArrayList<String>();
		components.add(gValue);
		if (n.isLeaf()) {
			childRegions = new ArrayList<Region>();
			childGValues = new ArrayList<String>();
			childHashValues = new ArrayList<String>();
			for (RTree.Entry e : n.entries) {
				childRegions.add(e.box);
				childGValues.add(SecurityUtility.computeGValue(essentialRows(e.box, 1, e.box)));
				try {
					childHashValues.add(SecurityUtility.computeHashValue(new String[] { Integer.toString(e.id), new String(e.data, ENCODING) }));
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}
			components.addAll(childGValues);
			components.addAll(childHashValues);
		} else {
			for (RTree.Entry e : n.entries) components.add(nodes.get(e.id).entaValue);
		}
		entaValue = SecurityUtility.computeHashValue(components.toArray(new String[components.size()]));
	}

	/**
	 * The number of leading points of type 0 whose g values a VO sends as they are, when the
	 * leaves are kept in x or Hilbert order; else 0.
	 */
	public static int getMaxOmitLength(int[] childTypes) {
		int length = 0;
		if (USE_HILBERT_ORDER || USE_X_ORDER) {
			while (length < childTypes.length && childTypes[length] == 0) length++;
		}
		return length;
	}

	/**
	 * Rows lx hx ly hy of box r: {"v", text} shown or {"h", H(text)} hidden. Type 0 shows only the
	 * first bound that proves r misses q; the other types show all.
	 */
	private static String[][] essentialRows(Region r, int type, Region q) {
		double[] bounds = { r.getLow(0), r.getHigh(0), r.getLow(1), r.getHigh(1) };
		int shown = -1;
		if (type == 0) {
			shown = r.getHigh(0) < q.getLow(0) ? 1 : r.getLow(0) > q.getHigh(0) ? 0 : r.getHigh(1) < q.getLow(1) ? 3 : 2;
		}
		String[][] rows = new String[4][];
		for (int i = 0; i < 4; i++) {
			String text = Double.toString(bounds[i]);
			rows[i] = shown == -1 || shown == i ? new String[] { "v", text }
					: new String[] { "h", SecurityUtility.computeHashValue(new String[] { text }) };
		}
		return rows;
	}

	public String[][] getEssentialGComponents(int type, Region q) {
		return essentialRows(region, type, q);
	}

	public String[][] getEssentialGComponents(int type, Region q, int maxOmitLength) {
		return essentialRows(region, type, q);
	}

	/**
	 * The rows of each point for its type; null for the leading points whose g values are sent.
	 */
	public ArrayList<String[][]> getChildEssentialGValueComponents(int[] childTypes, Region q) {
		int omit = getMaxOmitLength(childTypes);
		ArrayList<String[][]> rows = new ArrayList<String[][]>();
		for (int i = 0; i < childTypes.length; i++) {
			rows.add(i < omit ? null : essentialRows(childRegions.get(i), childTypes[i], q));
		}
		return rows;
	}

	public String getChildGValueById(int i) {
		return childGValues.get(i);
	}

	public String getGValue() {
		return gValue;
	}

	public String getEntaValue() {
		return entaValue;
	}

	public String getrsaentaValue() {
		return rsaentaValue;
	}

	public ArrayList<String> getChildGValues() {
		return childGValues;
	}

	public ArrayList<String> getChildHashValues() {
		return childHashValues;
	}

	void sign() {
		try {
			rsaentaValue = SecurityUtility.rsa.encrypt(new BigInteger(entaValue.getBytes(ENCODING)).mod(SecurityUtility.rsa.n)).toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	void write(DataOutputStream dos) throws IOException {
		writeRegion(dos, region);
		StringUtility.writeString(dos, gValue, ENCODING);
		StringUtility.writeString(dos, entaValue, ENCODING);
		StringUtility.writeString(dos, rsaentaValue, ENCODING);
		dos.writeInt(childRegions == null ? -1 : childRegions.size());
		for (int i = 0; childRegions != null && i < childRegions.size(); i++) {
			writeRegion(dos, childRegions.get(i));
			StringUtility.writeString(dos, childGValues.get(i), ENCODING);
			StringUtility.writeString(dos, childHashValues.get(i), ENCODING);
		}
	}

	static SecurityNode read(DataInputStream dis) throws IOException {
		SecurityNode s = new SecurityNode();
		s.region = readRegion(dis);
		s.gValue = StringUtility.readString(dis, ENCODING);
		s.entaValue = StringUtility.readString(dis, ENCODING);
		s.rsaentaValue = StringUtility.readString(dis, ENCODING);
		int count = dis.readInt();
		if (count >= 0) {
			s.childRegions = new ArrayList<Region>();
			s.childGValues = new ArrayList<String>();
			s.childHashValues = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				s.childRegions.add(readRegion(dis));
				s.childGValues.add(StringUtility.readString(dis, ENCODING));
				s.childHashValues.add(StringUtility.readString(dis, ENCODING));
			}
		}
		return s;
	}

	/** The size of this node as the .sec file holds it. */
	int size() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.size();
	}

	private static void writeRegion(DataOutputStream dos, Region r) throws IOException {
		dos.writeDouble(r.getLow(0));
		dos.writeDouble(r.getLow(1));
		dos.writeDouble(r.getHigh(0));
		dos.writeDouble(r.getHigh(1));
	}

	private static Region readRegion(DataInputStream dis) throws IOException {
		double lx = dis.readDouble(), ly = dis.readDouble();
		return new Region(new double[] { lx, ly }, new double[] { dis.readDouble(), dis.readDouble() });
	}
}
