package train.view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.VolatileImage;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.SliderUI;
import javax.swing.plaf.basic.BasicSliderUI;

import se.evsavia.cs.util.GraphicsAcceleration;
import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.SwingAccess;

import train.model.Route;
import train.model.Segment;
import train.view.autogen.RouteData;

/**
 * Core class for the train simulator. It displays the map/track layout, handles
 * rendering, and keeps track of all routes and segments in the layout.
 *
 */
@SuppressWarnings("serial")
public class TrainView {

	/*
	 * -------------------------------------------------------------------------
	 * Constants
	 * ----------------------------------------------------------------------
	 */

	/** Radius of the segment circles. */
	private static final int SEGMENT_RADIUS = 6;

	/**
	 * The width of the drawing area. This can be anything as we're scaling the
	 * panel, keeping this only for relative positioning.
	 */
	private static final int PANEL_WIDTH = 2000;
	/**
	 * The height of the drawing area. This can be anything as we're scaling the
	 * panel, keeping this only for relative positioning.
	 */
	private static final int PANEL_HEIGHT = 1500;

	/**
	 * Base delay in milliseconds for each segment route takes. It is further
	 * extended with {@link #SEGMENT_DELAY_MILLIS_VARIANCE}.
	 */
	private static final int SEGMENT_DELAY_MILLIS_BASE = 25;
	/**
	 * @see #SEGMENT_DELAY_MILLIS_BASE
	 */
	private static final int SEGMENT_DELAY_MILLIS_VARIANCE = 50;

	/*
	 * -------------------------------------------------------------------------
	 * Main frame
	 * ----------------------------------------------------------------------
	 */

	/**
	 * Main frame of the view. Contains all other UI elements.
	 */
	@SuppressWarnings("serial")
	static class TrackFrame extends JFrame {

		/**
		 * Name list used in the sidebar JList. The labels are kept sorted by
		 * thread name.
		 */
		private class LabelListModel extends AbstractListModel<JLabel> {
			/**
			 * This list is only read or changed on the event thread. Every mutation goes through
			 * invokeLater, and JList queries the model from that thread.
			 */
			private final List<NameLabel> labels = new ArrayList<>();

			/**
			 * Assign this route to the provided thread. This creates the
			 * necessary {@link JLabel} instance allowing the application
			 * thread's name to appear.
			 */
			public void associateRoute(final ViewRoute route, final Thread owner) {
				/*
				 * Do not create duplicates: the label is only updated when the
				 * route gets a new owner thread.
				 */
				if (route.setOwner(owner)) {
					/* Trigger an UI update on the event thread. */
					SwingUtilities.invokeLater(() -> {
						if (route.label == null) {
							route.label = new NameLabel(route.color);
						} else {
							// The label is removed and inserted again because a changed thread
							// name may need a different position.
							labels.remove(route.label);
						}
						/* Reset label, just in case the thread name changes. */
						route.label.setText(owner.getName());
						// This back-reference lets indicateThreadFailed find the label of a failed
						// thread.
						route.label.route = route;
						/*
						 * Find the right place using insertion sort, which
						 * avoids extraneous object allocation.
						 */
						int i = 0;
						// The scan stops only after all names that compare equal or lower, so a
						// new label goes after existing equal names and the list stays sorted.
						while (i < labels.size() && compareThreadNames(labels.get(i).getText(), route.label.getText()) <= 0) {
							i++;
						}
						labels.add(i, route.label);
						fireIntervalAdded(this, i, i);
					});
				}
			}

			/**
			 * Uncaught exception handler for all threads, signals a rendering
			 * error in red on the thread label.
			 *
			 * @param thread
			 *            the thread that owns the label.
			 * @param err
			 *            the exception that provoked this error.
			 */
			public void indicateThreadFailed(final Thread thread, final Throwable err) {
				// Installing a default handler replaces the JVM's usual uncaught-exception
				// printing, so the trace is printed here.
				System.err.print("Exception in thread " + thread.getName() + " ");
				err.printStackTrace();

				SwingUtilities.invokeLater(() -> {
					for (int i = 0; i < labels.size(); i++) {
						final NameLabel l = labels.get(i);
						// Only the first label whose route is owned by the failed thread is
						// marked. A thread that never called next() has no label and only gets the
						// printed trace.
						if (l.route != null && l.route.owner.get() == thread) {
							l.indicateError();
							fireContentsChanged(this, i, i);
							break;
						}
					}
				});
			}

			/**
			 * Compare filtered thread names: common prefix is stripped out
			 * prior to comparison.
			 *
			 * @param name1
			 *            first name to compare.
			 * @param name2
			 *            second name to compare.
			 * @return a negative number if the first arguments is "less" that
			 *         the second, a positive number if it is "more" and 0 if
			 *         equal.
			 */
			private int compareThreadNames(final String name1, final String name2) {
				int i = 0;
				while (i < name1.length() && i < name2.length() && name1.charAt(i) == name2.charAt(i)) {
					i++;
				}
				try {
					// The shared prefix is stripped so numeric suffixes compare as numbers.
					// "Thread-9" against "Thread-10" strips "Thread-" and gives 9 - 10 = -1, so 9
					// sorts first, unlike plain string order. Identical names leave two empty
					// strings, which fail to parse and fall through to compareToIgnoreCase, giving
					// 0.
					return Integer.parseInt(name1.substring(i)) - Integer.parseInt(name2.substring(i));
				} catch (final NumberFormatException err) {
					/*
					 * Names deviate for non-numeric part, fall back to lexicographic comparison.
					 */
					return name1.compareToIgnoreCase(name2);
				}
			}

			@Override
			public int getSize() {
				return labels.size();
			}

			@Override
			public JLabel getElementAt(final int index) {
				return labels.get(index);
			}

		}

		/**
		 * Font used by various UI elements.
		 */
		private final Font FONT = SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.PLAIN, 10), 0.02);

		/**
		 * Main panel, draws the background and renders routes/segments.
		 */
		private final TrackPanel panel = new TrackPanel();
		/**
		 * Rate slider, allows users to control the delay applied to all route
		 * segments.
		 */
		@SuppressWarnings("serial")
		private final RateSlider rateSlider = new RateSlider();
		/**
		 * Model for the thread name sidebar (notably denoting threads as they
		 * pass through associated routes to illustrate the mapping).
		 */
		private final LabelListModel nameLabels = new LabelListModel();
		/**
		 * Index of the next route to load.
		 *
		 * @see #loadRoute()
		 * @see RouteData
		 */
		private AtomicInteger currentRoute = new AtomicInteger();

		public TrackFrame() {
			super("Zorkian Widgetanium Mines");
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			getContentPane().setBackground(Color.WHITE);
			add(panel, BorderLayout.CENTER);

			JPanel sidebar = new JPanel(new BorderLayout());
			sidebar.setBackground(Color.WHITE);
			add(sidebar, BorderLayout.EAST);

			rateSlider.setFocusable(false);
			rateSlider.setBorder(BorderFactory.createTitledBorder("Rate"));
			rateSlider.setBackground(Color.WHITE);

			JList<JLabel> namesList = new JList<>(nameLabels);
			namesList.setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
				/*
				 * The list elements are labels already: render them as they
				 * are.
				 */
				return value;
			});
			// The prototype fixes every cell to the size of "Thread-99", which avoids measuring
			// each label. Wider names are cut off.
			JLabel labelProto = new NameLabel(Color.BLACK);
			labelProto.setText("Thread-99");
			namesList.setPrototypeCellValue(labelProto);
			JScrollPane labels = new JScrollPane(namesList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			labels.setBorder(BorderFactory.createTitledBorder("Threads"));
			labels.setBackground(Color.WHITE);

			sidebar.add(rateSlider, BorderLayout.NORTH);
			sidebar.add(labels, BorderLayout.CENTER);

			sidebar.setBorder(BorderFactory.createEmptyBorder(SIDEBAR_PADDING, 0, SIDEBAR_PADDING, SIDEBAR_PADDING));

			// This applies the look and feel chosen in the static initializer, which has already
			// run by this point.
			SwingUtilities.updateComponentTreeUI(TrackFrame.this);

			pack();
			setLocationRelativeTo(null);
			setVisible(true);

			GraphicsSettings.displayInstrumentationInfo(this);

			/*
			 * Add a handler for exceptions thrown in any thread. We print the
			 * exception and paint the thread label in a different color.
			 */
			Thread.setDefaultUncaughtExceptionHandler(nameLabels::indicateThreadFailed);
		}

		/** Load a given route and generate the associated graphics. */
		private ViewRoute loadRoute() {
			// getAndIncrement gives each caller a distinct index even under concurrent calls. The
			// counter keeps growing after the last route, so every later call throws.
			final int id = currentRoute.getAndIncrement();
			if (id >= RouteData.ROUTES.length) {
				throw new IllegalStateException("no more routes available");
			}
			// ROUTES, SHAPES and COLORS are parallel arrays read at the same index.
			final ViewRoute r = new ViewRoute(RouteData.ROUTES[id], RouteData.SHAPES[id], new Color(RouteData.COLORS[id]));
			loadedRoutes.add(r);
			// The background is redrawn so the new route's outline appears.
			panel.refreshBackground();
			return r;
		}

		/*
		 * ---------------------------------------------------------------------
		 * Slider component
		 * ------------------------------------------------------------------
		 */

		/**
		 * A slider which controls the system-wide delay. This works by
		 * internally using power-of-two based scale rates but displaying them
		 * as a smooth increase.
		 *
		 * This is also the mechanism through which we enforce the per-segment
		 * delays: each segment calls {@link #delay()} when it is exited. At
		 * the maximum rate, no delay is applied; at the halt rate, the calling
		 * threads wait until the rate is changed.
		 */
		@SuppressWarnings("serial")
		class RateSlider extends JSlider {

			private static final int MAX_RATE = -6;
			private static final int HALT_RATE = 4;

			public RateSlider() {
				// The scale runs from -6 (MAX) up to 4 (HALT) and starts at 0, labelled "4x". Each
				// step doubles or halves the delay.
				super(JSlider.VERTICAL, MAX_RATE, HALT_RATE, 0);
				Hashtable<Integer, JLabel> labels = new Hashtable<>();
				labels.put(MAX_RATE, new JLabel("MAX"));
				labels.put(-4, new JLabel("64x"));
				labels.put(-2, new JLabel("16x"));
				labels.put(0, new JLabel("4x"));
				labels.put(2, new JLabel("1x"));
				labels.put(HALT_RATE, new JLabel("HALT"));
				labels.entrySet().forEach(e -> e.getValue().setFont(FONT));
				setSnapToTicks(true);
				setMajorTickSpacing(2);
				setMinorTickSpacing(1);
				setPaintTicks(true);
				setPaintLabels(true);
				setLabelTable(labels);

				/* Update the rate and wake up the waiting threads. */
				addChangeListener(e -> {
					// The rate is written and the waiters are notified under the same lock, so a
					// thread inside delay() never misses an update between checking the rate and
					// waiting.
					synchronized (lock) {
						rateSetting = getValue();
						lock.notifyAll();
					}
				});

				/* Jump directly to the clicked position. */
				addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(final MouseEvent event) {
						final SliderUI sui = getUI();
						if (sui instanceof BasicSliderUI) {
							final BasicSliderUI ui = (BasicSliderUI) sui;
							// Snapping to ticks rounds the clicked position to a whole rate step.
							setValue(ui.valueForYPosition(event.getY()));
						}
					}
				});
			}

			/**
			 * Wait as much as required to implement the set rate. This will
			 * wait a per-thread configurable amount determined by
			 * {@link #SEGMENT_DELAY_MILLIS_BASE} and
			 * {@link #SEGMENT_DELAY_MILLIS_VARIANCE}. If the speed is set to
			 * extreme (-6) no delay will be applied.
			 */
			public void delay() {
				try {
					/* Wait while the simulation is halted. */
					synchronized (lock) {
						while (rateSetting == HALT_RATE) {
							lock.wait();
						}

						if (rateSetting != MAX_RATE && rateSetting != HALT_RATE) {

							/* Total time we will need to wait */
							final long startTime = System.nanoTime();
							// The wait is the thread's own per-segment delay (25 to 74 ms, fixed
							// for the thread's lifetime) scaled by 2^rateSetting and converted to
							// nanoseconds. For example, 40 ms at rate 0 gives 40,000,000 ns, at
							// rate 2 ("1x") 160 ms, and at rate -4 2.5 ms.
							long totalDelay = Math.round(1000 * 1000 * trainDelay.get() * Math.pow(2, rateSetting));
							long sleepTime = startTime + totalDelay;

							/* Wait until we no longer need to wait. */
							long now = startTime;
							// This loops rather than waiting once because the wait can end early,
							// through notifyAll from the slider or a spurious wakeup.
							while (now < sleepTime) {
								final long waitTimeNanos = (sleepTime - now);
								// Object.wait(long, int) needs the nanosecond part in 0..999999,
								// so the remaining time is split into milliseconds plus leftover
								// nanoseconds. For example, 2,500,000 ns becomes 2 ms and 500,000
								// ns.
								final long waitTimeMillis = (waitTimeNanos / 1000000);
								final int waitTimeFractionalNanos = (int) (waitTimeNanos % 1000000);
								lock.wait(waitTimeMillis, waitTimeFractionalNanos);

								/*
								 * Since the rate can change while waiting, we
								 * need to update the remaining delay. Note that
								 * whenever the slider rate changes, we notify
								 * this thread: the "wait" above will terminate,
								 * and we thus spin through the loop again.
								 */
								now = System.nanoTime();
								// The remaining delay is recomputed from the original start time,
								// so a rate change while waiting keeps the time already spent.
								// Raising the rate can end the loop at once; lowering it extends
								// the wait.
								totalDelay = Math.round(1000 * 1000 * trainDelay.get() * Math.pow(2, rateSetting));
								sleepTime = startTime + totalDelay;
							}
						}

						/* Block again if halted during the delay. */
						while (rateSetting == HALT_RATE) {
							lock.wait();
						}
					}
				} catch (final InterruptedException err) {
					// This restores the interrupt flag so the caller can still see it. The
					// remaining delay is skipped.
					Thread.currentThread().interrupt();
				}
			}

			/** Rate we're currently at. */
			private volatile int rateSetting = 0;
			/**
			 * Delay settings for each train. We use this per-segment to delay
			 * threads that walk the segments.
			 */
			private final ThreadLocal<Integer> trainDelay = ThreadLocal.withInitial(() -> SEGMENT_DELAY_MILLIS_BASE + ThreadLocalRandom.current().nextInt(SEGMENT_DELAY_MILLIS_VARIANCE));
			/** Lock object used to manage pauses/updates to rate and delay. */
			private final Object lock = new Object();

		}

		/*
		 * ---------------------------------------------------------------------
		 * Segments, routes
		 * ------------------------------------------------------------------
		 */

		/**
		 * Segments are overlay hot-spots over the world map, which routes can
		 * traverse. Routes passing the same position share the same segment.
		 */
		private final Map<ViewSegment, ViewSegment> segments = new ConcurrentHashMap<>();
		/**
		 * Buffer used to correlate routes and segments: when a route retrieves
		 * a segment to walk, we record the current thread's route. In turn this
		 * is used so that "enter()" can detect which route is currently walking
		 * the segment.
		 */
		private final ThreadLocal<ViewRoute> routeForCurrentThread = new ThreadLocal<>();
		/**
		 * Set of loaded routes, used to draw their outlines in the background.
		 */
		private final Set<ViewRoute> loadedRoutes = Collections.synchronizedSet(new HashSet<>());
		/**
		 * Helper used to catch calls to Route.next() made from a constructor.
		 */
		private static AtomicBoolean hasWarnedAboutConstructorCall = new AtomicBoolean(false);

		private class ViewRoute implements Route {

			public ViewRoute(final String route, final Shape[] shapes, final Color color) {
				final char[] chars = route.toCharArray();
				// Each pair of characters gives one segment's x and y. An odd trailing character
				// is ignored.
				for (int i = 0; i < chars.length / 2; i++) {
					ViewSegment seg = new ViewSegment(chars[i * 2], chars[i * 2 + 1]);
					// Routes passing the same position share one segment object. Any second
					// occurrence of a position marks it as a crossing, including a route that
					// visits the same position twice.
					final ViewSegment existing = segments.putIfAbsent(seg, seg);
					if (existing != null) {
						seg = existing;
						seg.markAsCrossing();
					}
					track.add(seg);
				}
				this.shapes = shapes;
				this.color = color;
				// The route starts at a random segment. An empty route makes nextInt(0) throw
				// IllegalArgumentException.
				current = rand.nextInt(track.size());
			}

			public boolean setOwner(final Thread owner) {
				if (this.owner.getAndSet(owner) != owner) {
					return true;
				} else {
					return false;
				}
			}

			public void drawOutline(final Graphics2D d) {
				for (final Shape shape : shapes) {
					d.draw(shape);
				}
			}

			@Override
			public Segment next() {
				final Thread t = Thread.currentThread();
				{
					// Once the flag is set, by a warning or by any route completing a full lap, no
					// thread scans its stack again. The flag is static, so it applies to all
					// routes.
					boolean warned = hasWarnedAboutConstructorCall.get();
					if (!warned) {
						for (final StackTraceElement s : t.getStackTrace()) {
							if (s.getMethodName().equals("<init>")) {
								// compareAndSet makes sure only one thread prints the message and
								// throws, even if several call next() from constructors at once.
								if (hasWarnedAboutConstructorCall.compareAndSet(false, true)) {
									System.err.println("** ERROR:\n");
									System.err.println("   Your code calls Route method next() from a constructor. The method must");
									System.err.println("   be called from the thread code. Move the code for creating a train,");
									System.err.println("   including this call, to your thread's run() method.\n");
									throw new IllegalStateException("Route.next() called from constructor");
								}
							}
						}
					}
				}
				/* Remember this thread's route for the Segments. */
				routeForCurrentThread.set(this);
				/* Make sure thread name is rendered. */
				nameLabels.associateRoute(this, t);

				// current is a plain field, so one route is expected to be advanced by one thread
				// at a time. The modulo wraps back to the first segment after the last.
				final Segment s = track.get(current);
				current = (current + 1) % track.size();
				/* Stop checking for constructor calls after a full lap. */
				if (current == 0) {
					// Reaching index 0 again means this route has wrapped around once.
					hasWarnedAboutConstructorCall.set(true);
				}
				return s;
			}

			@Override
			public String toString() {
				return "Route (" + track.size() + " segments)";
			}

			/** Underlying segments used by this route. */
			private final List<Segment> track = new ArrayList<>();
			/** Shapes needed to render this route's outline. */
			private final Shape[] shapes;
			/** The color used to represent the route. */
			private final Color color;
			/** Which segment this route uses next. */
			private int current;
			/** RNG used to generate start positions for the routes. */
			private final Random rand = new Random();
			/**
			 * Owner of this route, if one can be determined: we lazily associate
			 * routes to their intended thread, based on internal Route method
			 * calls.
			 */
			private final AtomicReference<Thread> owner = new AtomicReference<>();
			/**
			 * Label of the thread currently running the route. Created when the
			 * thread itself calls the route code (next()).
			 */
			private NameLabel label = null;

		}

		/*
		 * ---------------------------------------------------------------------
		 * Rendering areas/ workers
		 * ------------------------------------------------------------------
		 */

		/**
		 * Zoom level for the panel. We assume uniform scale changes horizontally
		 * and vertically: the same amount of zoom is applied to both.
		 */
		private float scale = 0.5f;

		/**
		 * The main UI component in this application: a panel which can control
		 * the drawing area of the application.
		 *
		 */
		class TrackPanel extends JPanel {

			public TrackPanel() {
				// The preferred size is 30% of the logical map (600x450) with simplified graphics,
				// otherwise 50% (1000x750).
				setPreferredSize(new Dimension(GraphicsSettings.SIMPLIFIED_GRAPHICS ? PANEL_WIDTH * 3 / 10
						: PANEL_WIDTH / 2,
						GraphicsSettings.SIMPLIFIED_GRAPHICS ? PANEL_HEIGHT * 3 / 10
								: PANEL_HEIGHT / 2));
				addComponentListener(new ComponentAdapter() {
					@Override
					public void componentResized(final ComponentEvent e) {
						updateScaleFactor(getWidth(), getHeight());
						repaint();
					}
				});
			}

			/** Request a new render pass of the background. */
			public void refreshBackground() {
				// The flag is set on the event thread, where paintComponent reads it.
				SwingUtilities.invokeLater(() -> {
					backgroundNeedsRedrawing = true;
					repaint();
				});
			}

			/**
			 * Update the scale factor based on the current main panel
			 * dimensions.
			 *
			 * @param width
			 *            width of the panel.
			 * @param height
			 *            height of the panel.
			 */
			final void updateScaleFactor(final int width, final int height) {
				/*
				 * Fit within our application window. PANEL_WIDTH and
				 * PANEL_HEIGHT are the logical dimensions of the map.
				 */
				scale = Math.min(((float) width) / (PANEL_WIDTH), ((float) height) / (PANEL_HEIGHT));
				// Make sure scale is always greater than 0
				scale = Math.max(scale, 0.1f);
			}

			/**
			 * Actually render the image for the background; this might not be
			 * redone immediately if the underlying buffer image is lost.
			 */
			private void renderBackground(final int width, final int height) {
				do {
					if (background.validate(getGraphicsConfiguration()) == VolatileImage.IMAGE_INCOMPATIBLE) {
						background = createVolatileImage(width, height);
					}

					updateScaleFactor(width, height);

					/*
					 * Now render the map on the buffer. We're assuming most of
					 * the time we need to do this, the updates to the window
					 * size (or zoom level) are relatively rare.
					 */
					final Graphics2D d = background.createGraphics();
					d.setColor(Color.WHITE);
					// The fill happens before scaling so it covers the whole buffer in device
					// pixels.
					d.fillRect(0, 0, width, height);
					d.scale(scale, scale);

					/* Draw background components (route outlines and idle segments). */
					d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					d.setStroke(TRACK_STROKE);
					d.setColor(TRACK_COLOR);

					loadedRoutes.forEach(route -> {
						route.drawOutline(d);
					});
					segments.forEach((segment, x) -> {
						segment.drawIdle(d);
					});
					d.dispose();
					backgroundNeedsRedrawing = false;
				} while (background.contentsLost()); // If drawing is interrupted updating the background
			}

			@Override
			public void paintComponent(final Graphics g) {
				super.paintComponent(g);
				Graphics2D d = (Graphics2D) g;
				do {
					final int width = getWidth();
					final int height = getHeight();

					// There is no buffer before the first paint, which is treated like an
					// incompatible one.
					int bufferResult = background == null ? VolatileImage.IMAGE_INCOMPATIBLE
							: background.validate(getGraphicsConfiguration());
					// A size change needs a new buffer, since the image is created at the panel's
					// pixel size.
					if (bufferResult == VolatileImage.IMAGE_INCOMPATIBLE || background.getWidth() != width
							|| background.getHeight() != height) {
						background = createVolatileImage(width, height);
						renderBackground(width, height);
					} else if (bufferResult == VolatileImage.IMAGE_RESTORED || backgroundNeedsRedrawing) {
						renderBackground(width, height);
					}
					/* Draw the background */
					d.drawImage(background, 0, 0, this);
				} while (background.contentsLost()); // If drawing is interrupted updating the background

				if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
					d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				}

				/* Render the scene (on top of the background) */
				d.scale(scale, scale);
				// Occupied segments are drawn on every paint, on top of the cached background, so
				// only the buffer holds static content.
				segments.forEach((segment, x) -> {
					segment.drawForeground(d);
				});
			}

			private boolean backgroundNeedsRedrawing;
			private VolatileImage background;

			private final Stroke TRACK_STROKE = new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND);
		}

		/*
		 * ---------------------------------------------------------------------
		 * Thread monitor (see Segment.exit())
		 * ------------------------------------------------------------------
		 */

		/** Thread management bean used to inspect the lock state of other threads. */
		private final static ThreadMXBean threadSupervisor = ManagementFactory.getThreadMXBean();

		/**
		 * Monitor checker: this applies heuristics to determine when the
		 * delay in Segment.exit() causes the other threads to also wait for
		 * the same amount of time, because exit() is called while holding a
		 * monitor lock.
		 */
		private class MonitorChecker {

			/**
			 * Check whether we're locking. We do this only once every
			 * {@link #MONITOR_CHECK_INTERVAL_MILLIS} to reduce the load
			 * imposed by this functionality.
			 */
			public void checkIfOtherThreadsBlocked() {
				synchronized (this) {
					// The lock only guards the timestamp and flag. The costly thread dump below
					// runs outside it, and at most once per interval.
					final long now = System.currentTimeMillis();
					if (hasWarnedAboutExcessiveLocking || now < lastMonitorCheck + MONITOR_CHECK_INTERVAL_MILLIS) {
						return;
					}
					lastMonitorCheck = now;
				}

				/*
				 * Iterate the threads: a thread waiting for a lock held by the
				 * current thread means exit() was called while holding it.
				 */
				for (final ThreadInfo threadInfo : threadSupervisor.dumpAllThreads(true, true)) {
					// A thread blocked on a monitor reports that monitor's owner id. Threads not
					// blocked report -1, which never matches a real id.
					if (threadInfo.getLockOwnerId() == Thread.currentThread().getId()) {
						System.err.println("** ERROR:\n");
						System.err.println("   Your code calls Segment method exit() while holding the monitor lock.");
						System.err.println("   As exit() includes a delay (see lab instructions), this leads to other");
						System.err.println("   threads being locked out of the monitor for the duration of the delay.\n");
						System.err.println("   You can probably see that only one thread can run at a time, and this is why.");
						hasWarnedAboutExcessiveLocking = true;
						break;
					}
				}
			}

			/** Last time we checked for monitors. */
			private long lastMonitorCheck = Long.MIN_VALUE;
			/** Whether we have already warned once. */
			private boolean hasWarnedAboutExcessiveLocking = false;
			/** Minimum interval between checks for blocked threads. */
			private static final long MONITOR_CHECK_INTERVAL_MILLIS = 3000;
		}

		/** Helper used to detect violations of locking manners. */
		private final MonitorChecker monitorChecker = new MonitorChecker();

		/*
		 * ---------------------------------------------------------------------
		 * Thread name label renderer
		 * ------------------------------------------------------------------
		 */

		/**
		 * Padding around thread names in the sidebar.
		 */
		private static final int NAME_LABEL_PADDING = 2;
		/**
		 * Specialized label used to represent thread names in the sidebar. It
		 * shows a little dot in the route's color next to the name.
		 *
		 */
		@SuppressWarnings("serial")
		private class NameLabel extends JLabel {

			/**
			 * Create a new label with a dot of the given color.
			 *
			 * @param color
			 *            the color of the dot.
			 *
			 */
			public NameLabel(final Color color) {
				super(new Icon() {

					@Override
					public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
						final Graphics2D d = (Graphics2D) g;
						d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						d.setColor(color);
						d.fillOval(x, y, SEGMENT_RADIUS, SEGMENT_RADIUS);
						d.setColor(Color.BLACK);
						d.setStroke(new BasicStroke(0.5f));
						d.drawOval(x, y, SEGMENT_RADIUS, SEGMENT_RADIUS);
					}

					@Override
					public int getIconWidth() {
						return SEGMENT_RADIUS;
					}

					@Override
					public int getIconHeight() {
						return SEGMENT_RADIUS;
					}
				}, SwingConstants.LEFT);
				setFont(FONT);
				// The white top and right lines separate neighbouring labels in the list.
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 1, Color.WHITE),
						BorderFactory.createEmptyBorder(NAME_LABEL_PADDING, NAME_LABEL_PADDING * 2,
								NAME_LABEL_PADDING, NAME_LABEL_PADDING * 2)));
			}

			/**
			 * Indicate this thread has encountered a problem by making its name
			 * white on red.
			 */
			public void indicateError() {
				setBackground(Color.RED);
				setForeground(Color.WHITE);
				// A JLabel paints its background only when opaque, so the red would not show
				// without this.
				setOpaque(true);
			}

			/** Route which is assigned to the label. */
			private ViewRoute route;
		}

		/*
		 * ---------------------------------------------------------------------
		 * Segments on the map
		 * ------------------------------------------------------------------
		 */

		/**
		 * A segment in the view: routes which cross at the same point will be
		 * assigned the same ViewSegment object.
		 *
		 */
		private class ViewSegment implements Segment {

			/**
			 * Construct a view segment at a given position.
			 *
			 * @param x
			 *            X axis position.
			 * @param y
			 *            Y axis position.
			 */
			public ViewSegment(final int x, final int y) {
				this.x = x;
				this.y = y;
			}

			/** Flag this segment as having two different routes crossing. */
			public void markAsCrossing() {
				isCrossing = true;
			}

			/** Repaint the area covered by the segment. */
			private void repaintSegment() {
				// The dirty rectangle is given in screen pixels, so logical coordinates are
				// scaled. It starts one unit before the circle and spans 15 units to cover the
				// stroke. At scale 0.5 and x = 100, it starts at 46 and is 8 wide.
				panel.repaint(
						(int) Math.floor(scale * (x - SEGMENT_RADIUS - 1)),
						(int) Math.floor(scale * (y - SEGMENT_RADIUS - 1)),
						(int) Math.ceil(scale * (SEGMENT_RADIUS + 3 + SEGMENT_RADIUS)),
						(int) Math.ceil(scale * (SEGMENT_RADIUS + 3 + SEGMENT_RADIUS)));
			}

			/** Draw the "idle" (background) representation of the segment. */
			public final void drawIdle(final Graphics2D d) {
				d.setColor(Color.WHITE);
				d.fillOval(x - SEGMENT_RADIUS, y - SEGMENT_RADIUS, 2 * SEGMENT_RADIUS, 2 * SEGMENT_RADIUS);
				d.setColor(isCrossing ? Color.BLACK : TRACK_COLOR);
				d.drawOval(x - SEGMENT_RADIUS, y - SEGMENT_RADIUS, 2 * SEGMENT_RADIUS,
						2 * SEGMENT_RADIUS);
			}

			/** Draw this segment (rendering its current state). */
			public final void drawForeground(final Graphics2D d) {
				final ViewRoute route = owner.get();
				if (route != null) {
					d.setColor(route.color);
					if (GraphicsSettings.SIMPLIFIED_GRAPHICS) {
						// The simplified square is inset by the padding on each side: 12 - 4 = 8
						// units across.
						d.fillRect(x - SEGMENT_RADIUS + NAME_LABEL_PADDING, y - SEGMENT_RADIUS + NAME_LABEL_PADDING, 2 * SEGMENT_RADIUS - (2 * NAME_LABEL_PADDING), 2 * SEGMENT_RADIUS - (2 * NAME_LABEL_PADDING));
					} else {
						d.fillOval(x - SEGMENT_RADIUS, y - SEGMENT_RADIUS, 2 * SEGMENT_RADIUS, 2 * SEGMENT_RADIUS);
						d.setColor(Color.BLACK);
						d.drawOval(x - SEGMENT_RADIUS, y - SEGMENT_RADIUS, 2 * SEGMENT_RADIUS,
								2 * SEGMENT_RADIUS);
					}
				}
			}

			@Override
			public void enter() {
				// The route is known only if this same thread called Route.next() before, which
				// stores it in the thread-local.
				final ViewRoute route = routeForCurrentThread.get();
				if (route == null) {
					System.err.println("** ERROR:\n");
					System.err.println("   Route.next() and Segment.enter() were called from different threads.");
					System.err.println("   They should be used by the same thread: the thread that retrieves a Segment");
					System.err.println("   (using Route.next()) should also be the one to use it (using Segment.enter()).\n");
					throw new IllegalStateException("Route.next() and Segment.enter() called from different threads");
				}

				// compareAndSet claims a free segment in one atomic step and leaves a busy one to
				// its owner.
				if (!owner.compareAndSet(null, route)) {
					throw new IllegalStateException("Entered busy segment: " + this);
				}

				repaintSegment();
			}

			@Override
			public void exit() {
				// The segment is released before the delay, so another route may enter it while
				// this thread is still waiting in exit().
				owner.set(null);
				repaintSegment();
				rateSlider.delay();
				// This check runs while the caller is still inside exit(). Any thread blocked on a
				// monitor the caller holds shows up here.
				monitorChecker.checkIfOtherThreadsBlocked();
			}

			/** Position on the X axis. */
			private final int x;
			/** Position on the Y axis. */
			private final int y;
			/** The route currently using this segment (if any). */
			private final AtomicReference<ViewRoute> owner = new AtomicReference<>(null);
			/**
			 * Flagged as "crossing" when at least two routes are known to
			 * intersect on this point. This does not mean two threads can own
			 * the same segment at the same time.
			 */
			private volatile boolean isCrossing = false;

			@Override
			public boolean equals(final Object o) {
				if (o instanceof ViewSegment && ((ViewSegment) o).x == x && ((ViewSegment) o).y == y) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public int hashCode() {
				// x + y * 2000 gives distinct hashes for x in 0..1999. For example, (5, 3) hashes
				// to 6005. Equal positions always hash equally, matching equals.
				return x + y * PANEL_WIDTH;
			}

			@Override
			public String toString() {
				final StringBuilder bld = new StringBuilder("(");
				bld.append(x);
				bld.append(',');
				bld.append(y);
				final ViewRoute route = owner.get();
				if (route != null) {
					final Thread t = route.owner.get();
					if (t != null) {
						bld.append("; owner=");
						bld.append(t.getName());
					}
				}
				bld.append(')');
				return bld.toString();
			}

		}

	}

	/*
	 * -------------------------------------------------------------------------
	 * Main view class.
	 * ----------------------------------------------------------------------
	 */

	/** Main frame of the widget. */
	private final TrackFrame frame = SwingAccess.getConfined(TrackFrame::new);
	/** Sidebar (for speed controls and thread names) padding from border. */
	private static final int SIDEBAR_PADDING = 10;

	/**
	 * Loads the specified route. Displays the route segments on the GUI
	 * 
	 * @return the route to be traversed by the caller
	 */
	public Route loadRoute() {
		return frame.loadRoute();
	}

	/*
	 * -------------------------------------------------------------------------
	 * Initialization and auxiliary
	 * ----------------------------------------------------------------------
	 */

	/* Ensure rendering stays as smooth as possible. */
	static {
		GraphicsAcceleration.enable();

		/* Initialize visual themes. */
		try {
			for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				// Nimbus is used only if installed. Otherwise the default look and feel stays.
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					UIManager.put("nimbusBase", new Color(0.4f, 0.4f, 0.6f));
					UIManager.put("nimbusBlueGrey", new Color(0.85f, 0.85f, 0.85f));
					break;
				}
			}
		} catch (final ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException err) {
			// Keep the default look and feel.
		}
	}

	/** Background color of the segments. */
	private static final Color TRACK_COLOR = new Color(210, 210, 210);

}
