package train.view.autogen;

import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * The routes of the train map, as parallel arrays: route i is
 * {@code ROUTES[i]}, drawn as {@code SHAPES[i]} in colour {@code COLORS[i]}.
 */
public class RouteData {

	/** Distance between neighbouring segments along a route. */
	private static final int STEP = 20;

	/**
	 * Corner points of each route, as x, y pairs on the 2000x1500 map, all on
	 * the {@link #STEP} grid and joined by horizontal or vertical lines, so
	 * that crossing routes share a segment where their lines meet.
	 */
	private static final int[][] CORNERS = {
			{ 300, 300, 700, 300, 700, 560, 300, 560 },
			{ 600, 460, 1200, 460, 1200, 900, 600, 900 },
			{ 1000, 160, 1800, 160, 1800, 640, 1100, 640, 1100, 400, 1000, 400 },
			{ 300, 800, 900, 800, 900, 1300, 300, 1300 },
			{ 1000, 760, 1700, 760, 1700, 1300, 1000, 1300 } };

	/**
	 * Segment positions of each route: chars 2i and 2i+1 are segment i's x and
	 * y. The last segment is {@link #STEP} units from the first.
	 */
	public static final String[] ROUTES = new String[CORNERS.length];

	/** Track of each route: a closed path through its segments. */
	public static final Shape[][] SHAPES = new Shape[CORNERS.length][];

	/** Colour of each route, as 0xRRGGBB. */
	public static final int[] COLORS = { 0xE6194B, 0x3CB44B, 0x4363D8, 0xF58231, 0x911EB4 };

	static {
		for (int r = 0; r < CORNERS.length; r++) {
			final int[] c = CORNERS[r];
			final StringBuilder route = new StringBuilder();
			final Path2D path = new Path2D.Float();
			for (int i = 0; i < c.length; i += 2) {
				// Indices wrap to the first corner, so the last line closes the ring.
				final int toX = c[(i + 2) % c.length];
				final int toY = c[(i + 3) % c.length];
				int x = c[i];
				int y = c[i + 1];
				// Each line adds its segments up to, not including, the next corner.
				while (x != toX || y != toY) {
					if (route.length() == 0) {
						path.moveTo(x, y);
					} else {
						path.lineTo(x, y);
					}
					// A char holds 0..65535, enough for the 2000x1500 map.
					route.append((char) x).append((char) y);
					x += STEP * Integer.signum(toX - x);
					y += STEP * Integer.signum(toY - y);
				}
			}
			// The closing line joins the last segment back to the first, STEP away.
			path.closePath();
			ROUTES[r] = route.toString();
			// Route 0 has a perimeter of 2 × (400 + 260) = 1320, giving 66 segments and 132 chars.
			SHAPES[r] = new Shape[] { path };
		}
	}
}
