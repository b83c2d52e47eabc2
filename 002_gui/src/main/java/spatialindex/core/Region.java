package spatialindex.core;

/**
 * An axis-parallel box given by its low and high corner. Bounds are closed: a box that only
 * touches another meets it.
 */
public class Region {
	private final double[] low;
	private final double[] high;

	public Region(double[] low, double[] high) {
		this.low = low.clone();
		this.high = high.clone();
	}

	public double getLow(int dim) {
		return low[dim];
	}

	public double getHigh(int dim) {
		return high[dim];
	}

	public boolean intersects(Region r) {
		for (int i = 0; i < low.length; i++) {
			if (low[i] > r.high[i] || high[i] < r.low[i]) return false;
		}
		return true;
	}

	public boolean contains(Region r) {
		for (int i = 0; i < low.length; i++) {
			if (r.low[i] < low[i] || r.high[i] > high[i]) return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "(" + low[0] + "," + low[1] + ")-(" + high[0] + "," + high[1] + ")";
	}
}
