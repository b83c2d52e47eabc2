package utility;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import spatialindex.core.Region;
import spatialindex.core.VOErrorException;

/**
 * Hashes, g values of boxes and the RSA key that signs the root of a security tree.
 */
public class SecurityUtility {
	private static final String ENCODING = "ISO-8859-1";
	private static final AtomicInteger count = new AtomicInteger();

	/**
	 * One key pair from a fixed seed, so the data owner, the server and the client share it.
	 */
	public static final RSA rsa = new RSA(20100101L);

	public static class RSA {
		public final BigInteger n;
		private final BigInteger privateExponent;
		private final BigInteger publicExponent;

		RSA(long seed) {
			Random random = new Random(seed);
			BigInteger p = BigInteger.probablePrime(512, random);
			BigInteger q = BigInteger.probablePrime(512, random);
			n = p.multiply(q);
			BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
			BigInteger exp = BigInteger.valueOf(65537);
			while (!phi.gcd(exp).equals(BigInteger.ONE)) exp = exp.add(BigInteger.TWO);
			publicExponent = exp;
			privateExponent = exp.modInverse(phi);
		}

		/** Signs with the private exponent. */
		public BigInteger encrypt(BigInteger m) {
			return m.modPow(privateExponent, n);
		}

		public BigInteger decrypt(BigInteger c) {
			return c.modPow(publicExponent, n);
		}
	}

	public static void resetCount() {
		count.set(0);
	}

	public static int getCount() {
		return count.get();
	}

	/**
	 * SHA-1 over the components in turn, each as its ISO-8859-1 bytes; the digest comes back as an
	 * ISO-8859-1 string.
	 */
	public static String computeHashValue(String[] components) {
		count.incrementAndGet();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (String c : components) md.update(c.getBytes(ENCODING));
			return new String(md.digest(), ENCODING);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * g = H(H(lx), H(hx), H(ly), H(hy)) from rows {"v", text} or {"h", hash}, in the order lx hx ly hy.
	 */
	public static String computeGValue(String[][] rows) {
		String[] hashes = new String[4];
		for (int i = 0; i < 4; i++) {
			hashes[i] = rows[i][0].equals("v") ? computeHashValue(new String[] { rows[i][1] }) : rows[i][1];
		}
		return computeHashValue(hashes);
	}

	/**
	 * Rebuilds g and checks what the rows claim: type 0, a shown bound proves the box misses the
	 * query; type 1, the box meets it; type 2, the box lies inside it.
	 */
	public static String computeAndVerifyGValue(int type, String[][] rows, Region q) throws VOErrorException {
		if (rows == null || rows.length != 4) throw new VOErrorException("Invalid g components");
		boolean proved;
		if (type == 0) {
			proved = (shown(rows[1]) && value(rows[1]) < q.getLow(0)) || (shown(rows[0]) && value(rows[0]) > q.getHigh(0))
					|| (shown(rows[3]) && value(rows[3]) < q.getLow(1)) || (shown(rows[2]) && value(rows[2]) > q.getHigh(1));
		} else if (type == 1 || type == 2) {
			for (String[] row : rows) {
				if (!shown(row)) throw new VOErrorException("Bound hidden for type " + type);
			}
			Region box = new Region(new double[] { value(rows[0]), value(rows[2]) },
					new double[] { value(rows[1]), value(rows[3]) });
			proved = type == 1 ? q.intersects(box) : q.contains(box);
		} else {
			throw new VOErrorException("Type not found: " + type);
		}
		if (!proved) throw new VOErrorException("g components do not prove type " + type);
		return computeGValue(rows);
	}

	private static boolean shown(String[] row) {
		return row[0].equals("v");
	}

	private static double value(String[] row) throws VOErrorException {
		try {
			return Double.parseDouble(row[1]);
		} catch (NumberFormatException e) {
			throw new VOErrorException("Invalid bound: " + row[1]);
		}
	}
}
