/*
 * Checks that Region treats its bounds as closed, so boxes that only touch still intersect and a
 * box lying on the edge still counts as inside.
 */
package spatialindex.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegionTest {
	private static Region box(double lx, double ly, double hx, double hy) {
		return new Region(new double[] { lx, ly }, new double[] { hx, hy });
	}

	@Test
	public void boundsAreClosedForMeetingAndLyingInside() {
		Region q = box(0.2, 0.2, 0.4, 0.4);
		// This box shares only the corner (0.4, 0.4) with q.
		assertTrue(q.intersects(box(0.4, 0.4, 0.5, 0.5)));
		assertTrue(q.intersects(box(0.1, 0.3, 0.5, 0.35)));
		assertFalse(q.intersects(box(0.41, 0.1, 0.5, 0.5)));
		assertFalse(q.intersects(box(0.1, 0.1, 0.3, 0.19)));
		assertTrue(q.contains(box(0.2, 0.2, 0.4, 0.4)));
		// A zero-size box on the right edge of q counts as contained.
		assertTrue(q.contains(box(0.4, 0.3, 0.4, 0.3)));
		assertFalse(q.contains(box(0.3, 0.3, 0.41, 0.35)));
		assertFalse(q.contains(box(0.3, 0.19, 0.35, 0.35)));
	}
}
