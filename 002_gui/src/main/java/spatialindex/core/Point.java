package spatialindex.core;

import java.io.Serializable;

/**
 * A data point. Serializable: the update experiment reads lists of points from ./movement.
 */
public class Point implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double[] coords;

	public Point(double[] coords) {
		this.coords = coords.clone();
	}

	public Region toRegion() {
		return new Region(coords, coords);
	}
}
