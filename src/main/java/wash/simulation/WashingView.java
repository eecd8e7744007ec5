/*
 * Builds and shows the Swing window of a simulated washing machine. The frame uses no layout
 * manager and stacks six layers in its layered pane: a drawn barrel, the machine picture, an
 * LCD-style display, the program buttons, a hidden debug panel and an effect overlay. Nearly every
 * widget registers with `state.addSwingListener`, pairing a query on `WashingState` or
 * `WashingSupervisor` with a callback that updates that widget. The program buttons and the keys 0
 * to 3 send presses back through `state.submitButtonPress`. A Swing timer repaints the barrel, but
 * it runs only after `startRefreshTimer` is called. Overheating, mechanical damage, user danger
 * and overflow switch parts of the view into fire, smoke, red-gradient or flood drawing.
 */
package wash.simulation;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import se.evsavia.cs.concurrency_course.ImageParameters.WashingMachine;
import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.HiResIcon;
import se.evsavia.cs.util.SwingAccess;

import wash.supervision.WashingSupervisor;

/**
 * All children are placed with absolute bounds taken from the rectangles below. Each rectangle is
 * offset from `MACHINE_RECT`, so the drum, display and buttons line up with the fixed areas of the
 * machine picture.
 */
class WashingView extends JFrame
{    
    /** The on-screen rectangle corresponding to the machine's graphics fixture */
    private static final Rectangle MACHINE_RECT =
            new Rectangle(0, 0, WashingMachine.MACHINE_WIDTH, WashingMachine.MACHINE_HEIGHT);
    /** The on-screen rectangle corresponding to the barrel fixture */
    private static final Rectangle  BARREL_RECT =
          new Rectangle(MACHINE_RECT.x + 119, MACHINE_RECT.y + 178,
                        WashingMachine.BARREL_WIDTH, WashingMachine.BARREL_HEIGHT);
    /** The on-screen rectangle corresponding to the digital display */
    private static final Rectangle DISPLAY_RECT =
          new Rectangle(MACHINE_RECT.x + 168, MACHINE_RECT.y + 16, 273, 31);
    /** The on-screen rectangle corresponding to the button panel */
    private static final Rectangle BUTTON_PANEL_RECT =
          new Rectangle(MACHINE_RECT.x + 168, MACHINE_RECT.y + 47, 273, 31);
    /** Position/size of the secret hacker interface panel */
    private static final Rectangle HACKER_PANEL_RECT =
          new Rectangle(0, 408, MACHINE_RECT.width, 100);
    
    
    /** A ready-made border for use in various parts of the UI */
    private static final Border PANEL_BORDER = BorderFactory.createCompoundBorder(
          BorderFactory.createEtchedBorder(), BorderFactory.createLoweredBevelBorder());
    
    
    /**
     * Colours given a fourth component are translucent: water has alpha 0.5, steam 0.3 and smoke
     * 0.5, so what lies beneath them stays visible.
     */
    private static final Color BARREL_COLOR         = new Color(0.90f, 0.92f, 0.95f);
    private static final Color WATER_COLOR          = new Color(0.20f, 0.50f, 1.00f, 0.50f);
    private static final Color STEAM_COLOR          = new Color(0.20f, 0.50f, 1.00f, 0.30f);
    private static final Color BUBBLE_COLOR         = new Color(0.85f, 0.90f, 1.00f);
    private static final Color SMOKE_COLOR          = new Color(0.20f, 0.10f, 0.00f, 0.50f);
    private static final Color INDICATOR_COLOR      = new Color(1.00f, 0.90f, 0.50f);
    /**
     * Alpha is zero, so gradients that end in this colour fade out to nothing instead of to a
     * solid tint.
     */
    private static final Color TRANSPARENT          = new Color(1.00f, 0.00f, 0.00f, 0.00f);
    
    
    /**
     * A single shared generator drives all the visual randomness: flame size, the shaking broken
     * drum, the angle jitter, and bubble placement and drift.
     */
    private static final Random rand = new Random();
    
    
    /** The period of the refresh timer (when all animations are running, not in error mode) */
    private static final int REFRESH_PERIOD_MILLIS = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 150 : 16;
    /** During error conditions, (a part of) the GUI keeps updating with a higher frequency */
    private static final int ERROR_REFRESH_MILLIS  = 100;
    
    
    /** A monospace font for use e.g. in LCD-style indicators */
    private static final Font INDICATOR_FONT = new Font(Font.MONOSPACED, Font.BOLD, 12);
    /** A font to use for displaying progress of washing steps */
    private static final Font PROGRESS_FONT  = SwingAccess.fontWithTracking(
          new Font(Font.SANS_SERIF, Font.BOLD, 10), 0.06);
    
    
    /**
     * Runs once when the class loads, before any component is created, so every widget built later
     * uses Nimbus and its colour overrides. If Nimbus is not installed, the loop matches nothing
     * and the default look and feel stays.
     */
    static
    {
        // A failure to install Nimbus is swallowed, and the platform default look and feel stays
        // in effect.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.put("nimbusBlueGrey", new Color(0.7f, 0.75f, 0.8f));
                    UIManager.put("nimbusOrange", WATER_COLOR.brighter());
                    UIManager.put("Button.contentMargins", new Insets(0, 0, 0, 0));
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        }
        catch (ClassNotFoundException | InstantiationException |
               IllegalAccessException | UnsupportedLookAndFeelException e) {
            /* ignore - use default L&F */
        }
    }
    
    
    private final Timer refreshTimer;               // periodic barrel repaint
    private final WashingState state;               // the "physics" simulation
    private final WashingSupervisor supervisor;     // the supervisor with all washing machine controls
    
    /**
     * Kept in a field because every tick of the refresh timer repaints it.
     */
    private final Barrel barrel;
    
    
    /**
     * Builds and shows the window right away but leaves the refresh timer stopped. Until
     * `startRefreshTimer` is called, the barrel redraws only when one of its own listeners asks it
     * to.
     */
    WashingView(WashingState state, WashingSupervisor supervisor)
    {
        super("Washing Machine");   // title
        setLayout(null);            // configuration for explicit component positioning
        this.state = state;
        this.supervisor = supervisor;
        
        // Create components; store references that we will need later
        barrel       = new Barrel();
        // Each tick repaints only the barrel, and the other widgets redraw from their state
        // listeners. The period is 16 ms, about 60 frames a second, or 150 ms with simplified
        // graphics.
        refreshTimer = new Timer(REFRESH_PERIOD_MILLIS, ev -> barrel.repaint());
        
        // When an error appears, the period becomes 100 ms whichever of the two periods was in use
        // before. With normal graphics that is one repaint every 100 ms instead of every 16 ms.
        state.when(() -> state.getError() != null,
                   () -> refreshTimer.setDelay(ERROR_REFRESH_MILLIS));

        JComponent machine = new JLabel(new HiResIcon("wash/machine"));
        machine.setBounds(MACHINE_RECT);
        
        // We want layered panes for some elements because it'll be easier to overlay elements
        JLayeredPane layeredPane = getLayeredPane();
        // A higher layer number paints on top. The barrel at 1 lies under the machine picture at
        // 2, so the drum shows only where the picture leaves it uncovered. The display, buttons
        // and debug panel share layer 3, and the effect overlay at 4 covers all of them.
        layeredPane.add(barrel,              Integer.valueOf(1));
        layeredPane.add(machine,             Integer.valueOf(2));
        layeredPane.add(new Display(),       Integer.valueOf(3));
        layeredPane.add(new ButtonPanel(),   Integer.valueOf(3));
        layeredPane.add(new HackerPanel(),   Integer.valueOf(3));
        layeredPane.add(new EffectLayer(),   Integer.valueOf(4));
        
        // With simplified graphics the barrel draws no water, so a vertical bar placed just right
        // of the drum shows the level instead.
        if (GraphicsSettings.SIMPLIFIED_GRAPHICS) {
            // Draw a progress bar to represent the water level
            JProgressBar waterLevel = new JProgressBar(SwingConstants.VERTICAL);
            waterLevel.setBounds(new Rectangle(BARREL_RECT.x + 290, BARREL_RECT.y, 25, BARREL_RECT.height));
            waterLevel.setStringPainted(true);
            waterLevel.setFont(PROGRESS_FONT);
            // The value is tenths of a litre against a maximum of 200, so 20 L fills the bar. For
            // example, 12.34 L becomes 123, the bar is drawn 61.5% full, and the text reads
            // "WATER: 12.3 L".
            waterLevel.setMaximum(200);
            state.addSwingListener(state::getWaterLevel,
                                   l -> {
                                       waterLevel.setValue((int)Math.round(10*l));
                                       waterLevel.setString(String.format(Locale.US, "WATER: %4.1f L", l));
                                   });
            layeredPane.add(waterLevel, Integer.valueOf(3));
        }
        
        // Determine size and show the window
        getContentPane().setPreferredSize(new Dimension(MACHINE_RECT.width, MACHINE_RECT.height));
        // The size is fixed because every child uses absolute bounds. The preferred size of the
        // content pane makes `pack()` fit the window exactly to the machine picture.
        setResizable(false);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
        
        GraphicsSettings.displayInstrumentationInfo(this);

        // The window is made visible last, once all layers and listeners are in place.
        setVisible(true);
    }
    
    
    /**
     * Starts the periodic barrel repaints. It returns this so that creating the view and starting
     * the timer can be chained in one expression.
     */
    WashingView startRefreshTimer()
    {
        refreshTimer.start();
        return this;
    }
    
    
    /** The barrel component (a JPanel that draws the barrel disc and its contents) */
    private class Barrel extends JPanel
    {
        /** Shirt icon */
        private final HiResIcon shirt = new HiResIcon("wash/shirt");
        /** Socks icon */
        private final HiResIcon socks = new HiResIcon("wash/socks");
        /** Dirt overlay for the shirt */
        private final HiResIcon shirtDirt = new HiResIcon("wash/shirtdirt");
        /** Dirt overlay for the socks */
        private final HiResIcon sockDirt = new HiResIcon("wash/socksdirt");
        
        /**
         * The gears picture is drawn in the top-right corner of the drum area only while
         * mechanical damage is shown.
         */
        private final HiResIcon gearsImage = new HiResIcon("wash/gears");
        
        /**
         * The bubbles move only when `paintComponent` calls `update` while the water boils, so
         * their speed follows the repaint rate.
         */
        private final Bubbles bubbles;
        
        /**
         * These stay null until program 1 or 2 is reported, and while they are null no clothes are
         * drawn. Any other program number leaves the previous choice unchanged.
         */
        private HiResIcon currentClothes = null;        // which icon to draw, based on currently selected program
        private HiResIcon currentDirt = null;           // how to dirty the currently used icon
        private Icon sootedClothes = null;              // icon to draw the clothes blackened by fire
        /**
         * This flag and the two below are sticky: the listeners OR each new value in, so once set
         * they stay set even if the state later reports false.
         */
        private boolean onFire = false;                 // we are on fire (?!)
        private boolean mechanicalDamage = false;       // axle broke
        private boolean danger = false;                 // user in danger
        
        /**
         * The pixel height of the water, measured up from the bottom edge of the drum. It also
         * marks the surface where bubbles disappear.
         */
        private int waterHeight = 0;            // height of the water level
        /**
         * Set by the progress listener to (100 - progress)/100. For example, 75% progress gives
         * 0.25, which becomes the opacity of the dirt overlay.
         */
        private float dirtiness = 1.0f;         // the clothes start out very dirty
        
        
        private Barrel() {
            bubbles = new Bubbles();
            
            // The bounds equal `BARREL_RECT`, so every drawing call below uses coordinates local
            // to the drum area, with the origin at its top-left.
            setPreferredSize(new Dimension(BARREL_RECT.width, BARREL_RECT.height));
            setBackground(BARREL_COLOR);
            setBounds(BARREL_RECT);
            
            if (!GraphicsSettings.SIMPLIFIED_GRAPHICS)
                state.addSwingListener(() -> waterHeightForLevel(state.getWaterLevel()),
                                       newHeight -> {
                                           // Only the horizontal strip between the old and the new
                                           // surface is repainted. For example, a rise from 40 to
                                           // 55 px repaints a 15 px strip whose top is at height -
                                           // 55.
                                           int min = Math.min(waterHeight, newHeight);
                                           int max = Math.max(waterHeight, newHeight);
                                           waterHeight = newHeight;
                                           repaint(0, BARREL_RECT.height - max, BARREL_RECT.width, max - min);
                                       });
            
            state.addSwingListener(() -> supervisor.getWashingProgress(),
                                   progress -> {
                                       // While an error is present, progress updates are ignored,
                                       // so the clothes keep the dirt they had when the error
                                       // began.
                                       if (state.getError() == null) {
                                           dirtiness = (100 - progress)/100.0f;
                                           if (!GraphicsSettings.SIMPLIFIED_GRAPHICS)
                                               repaint();
                                       }
                                   });
            
            // Overheating sets the fire flag. After that, each paint draws flames and the charred
            // clothes.
            state.addSwingListener(state::hasOverheated,
                                   oh -> {
                                       onFire |= oh;
                                       repaint();
                                   });
            
            // Only programs 1 and 2 choose an icon: the shirt with its dirt, or the socks with
            // theirs.
            state.addSwingListener(state::getCurrentProgram,
                                   prog -> {
                                       switch (prog) {
                                       case 1: currentClothes = shirt; currentDirt = shirtDirt; break;
                                       case 2: currentClothes = socks; currentDirt = sockDirt; break;
                                       }
                                       repaint();
                                   });
            
            // Mechanical damage turns on the displaced, shaking drum and the gears picture.
            state.addSwingListener(state::hasMechanicalDamage,
                                   md -> {
                                       mechanicalDamage |= md;
                                       repaint();
                                   });
            
            // User danger turns on the pulsing red background, unless fire is already being drawn.
            state.addSwingListener(state::hasUserDanger,
                                   d -> {
                                       danger |= d;
                                       repaint();
                                   });
            
            // hacky, but...
            state.when(() -> supervisor.clothesDamage() > 0,
                       () -> state.warn("Water too hot -- clothes damaged!"));
        }
        
        
        /**
         * Converts litres to pixels, with 20 L as a full drum. The curve has exponent 0.75 and is
         * mirrored around the midpoint. For a drum of height H, 5 L gives about 0.30H, 10 L gives
         * 0.5H and 15 L gives about 0.70H. A negative level makes `pow` return NaN, and the int
         * cast turns that into 0.
         */
        private int waterHeightForLevel(double waterLevel) {
            // Emulate the visual appearance of a round barrel to some extent: the visible
            // height changes quickly near the bottom and the top, and slower around the middle.
            
            double x = waterLevel/20; // in [0, 1.0]
            // Levels at or above 20 L are clamped to the full height.
            if (x >= 1)
                return BARREL_RECT.height;
            else if (x < 0.5)
                return (int)(BARREL_RECT.height/2.0*Math.pow(2*x, 0.75));
            else
                return (int)(BARREL_RECT.height - BARREL_RECT.height/2.0*Math.pow(2 - 2*x, 0.75));
        }
        
        
        /**
         * 144 is a position in machine coordinates, and subtracting `BARREL_RECT.x` (119) turns it
         * into the drum-local x of 25. The y value centres the clothes icon vertically in the
         * drum.
         */
        private final int CLOTHES_X = 144 - BARREL_RECT.x;
        private final int CLOTHES_Y = (BARREL_RECT.height - WashingMachine.CLOTHES_HEIGHT)/2;
        
        /**
         * The drum-local centre, 82 px right of and below the clothes origin. These instance
         * constants hide the outer class constants of the same names, which use machine
         * coordinates.
         */
        private final int BARREL_CENTER_X = CLOTHES_X + 82;
        private final int BARREL_CENTER_Y = CLOTHES_Y + 82;
        
        private final Color ORANGE = new Color(0.8f, 0.3f, 0.0f);
        
        
        /**
         * The order matters because each layer covers the ones before it: first the background
         * (fire, danger or plain), then the broken drum, then the clothes, then water or flames on
         * top.
         */
        @Override
        public void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D)g;
            if (!GraphicsSettings.SIMPLIFIED_GRAPHICS)
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_ON);
            
            // paint background
            if (onFire) {
                // The radius changes on every repaint to between 0.6 and 0.9 of the drum height,
                // so the flames flicker at the rate of the refresh timer.
                g2d.setPaint(new RadialGradientPaint(BARREL_CENTER_X,
                                                     BARREL_CENTER_Y,
                                                     (float)(BARREL_RECT.height*(0.6 + 0.3*rand.nextDouble())), // make the size jitter a bit
                                                     new float[] { 0.0f, 1.0f },
                                                     new Color[] { Color.YELLOW, ORANGE }));
                g2d.fillRect(0, 0, BARREL_RECT.width, BARREL_RECT.height);
            }
            else if (danger) {
                g2d.setPaint(spooky(true));
                g2d.fillRect(0, 0, BARREL_RECT.width, BARREL_RECT.height);
            }
            else {
                // not on fire; use the normal background color
                super.paintComponent(g2d);
            }
            
            // A separate copy of the graphics context takes the broken-drum translation. The
            // background, water and flames drawn through `g2d` stay in place, and the copy is
            // disposed at the end of the method.
            Graphics2D g2dp = (Graphics2D)g2d.create(); // for clipping the drum
            
            if (mechanicalDamage) {
                // When mechanical damage is shown, this non-pulsing red-to-grey gradient is
                // painted over whichever background was just drawn, fire or danger included.
                g2d.setPaint(spooky(false));
                g2d.fillRect(0, 0, BARREL_RECT.width, BARREL_RECT.height);
                gearsImage.paintIcon(this, g2d, BARREL_RECT.width - gearsImage.getIconWidth(), 0);
                
                // make the barrel misplaced and broken!
                g2dp.translate(-50 + rand.nextInt(3), 40 + rand.nextInt(3));
                // Because of the translation above, the drum is redrawn as a circle whose diameter
                // equals the drum height. It is shifted 48 to 50 px left and 40 to 42 px down,
                // with a new shake of up to 2 px on every repaint.
                g2dp.setColor(BARREL_COLOR);
                g2dp.fillOval(0, 0, BARREL_RECT.height, BARREL_RECT.height);
                g2dp.setStroke(new BasicStroke(5.0f));
                g2dp.setPaint(new GradientPaint(50, 0, Color.LIGHT_GRAY, BARREL_RECT.width, BARREL_RECT.height, Color.DARK_GRAY));
                g2dp.drawOval(0, 0, BARREL_RECT.height, BARREL_RECT.height);
            }
            
            if (currentClothes != null) {  // nothing to draw yet if the user hasn't selected a program
                // The angle is read fresh on every paint, so any jitter below lasts for a single
                // frame only.
                double angle = state.getBarrelRotationAngle();
                // Subtracting 1 from a standard Gaussian gives a per-frame offset with mean -0.02
                // and standard deviation 0.02 radians.
                if (mechanicalDamage)
                    angle += (rand.nextGaussian() - 1)*0.02; // jitter angle
                
                // Clothes shrink as damage grows, more in height than in width. For example,
                // damage 0.5 gives a scale of 0.8 by 0.7, and damage 1 gives 0.6 by 0.4.
                final double scalex = 1.0 - 0.4*supervisor.clothesDamage();
                final double scaley = 1.0 - 0.6*supervisor.clothesDamage();
                
                // The charred image is built once and then reused. The clothes therefore keep the
                // angle, scale and dirt of the first fire frame. The image is drawn at the origin
                // because the clothes offset is already part of it.
                if (onFire) {
                    if (sootedClothes == null)
                        sootedClothes = createSootedClothes(angle, scalex, scaley);
                    sootedClothes.paintIcon(null, g2dp, 0, 0);
                }
                else {
                    // clothes normal colors
                    if (!GraphicsSettings.SIMPLIFIED_GRAPHICS)
                        g2dp.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                              RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    // The clothes are drawn through `g2dp`, so when the drum is broken they move
                    // with it.
                    currentClothes.paintTransformed(g2dp, CLOTHES_X, CLOTHES_Y, angle, scalex, scaley);
                    // The dirt layer's opacity equals `dirtiness`, so fully washed clothes (0)
                    // skip it. Simplified graphics never draw dirt.
                    if (currentDirt != null && dirtiness > 0.0f && !GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                        g2dp.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dirtiness));
                        currentDirt.paintTransformed(g2dp, CLOTHES_X, CLOTHES_Y, angle, scalex, scaley);
                    }
                }
            }
            
            // Flames are drawn over the clothes in place of water. They grow from the middle of
            // the bottom edge with a radius of 0.6 to 1.0 drum heights and fade to transparent.
            if (onFire) {
                g2d.setPaint(new RadialGradientPaint(BARREL_CENTER_X,
                                                     BARREL_RECT.height,
                                                     (float)(BARREL_RECT.height*(0.6 + 0.4*rand.nextDouble())), // make the size jitter a bit
                                                     new float[] { 0.0f, 1.0f },
                                                     new Color[] { Color.YELLOW, TRANSPARENT }));
                g2d.fillRect(0, 0, BARREL_RECT.width, BARREL_RECT.height);
            }
            else if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                // paint the water normally
                g2d.setColor(WATER_COLOR);
                // When the water boils, a band of 0 to 5 random pixels above the surface makes the
                // surface look rough. Above that band, a gradient runs from white at the top to
                // steam colour at the band. The water colour is set again because `setPaint`
                // replaced it.
                if (state.isBoiling()) {
                    int bubbleHeight = rand.nextInt(6);
                    g2d.fillRect(0, BARREL_RECT.height - waterHeight - bubbleHeight, BARREL_RECT.width, bubbleHeight);
                    g2d.setPaint(new GradientPaint(0, 0, Color.WHITE, 0, BARREL_RECT.height - waterHeight - bubbleHeight, STEAM_COLOR));
                    g2d.fillRect(0, 0, BARREL_RECT.width, BARREL_RECT.height - waterHeight - bubbleHeight);
                    g2d.setColor(WATER_COLOR);
                }
                // Drawn last among the fills, so the translucent water tints the clothes below the
                // surface.
                g2d.fillRect(0, BARREL_RECT.height - waterHeight, BARREL_RECT.width, waterHeight);
                // Bubbles are drawn after the water so that they show inside it.
                if (state.isBoiling())
                    bubbles.update(g2d);
            }
            
            // Disposes the copy made for the drum. The caller's context `g` is not disposed here.
            g2dp.dispose();
        }
        
        
        /**
         * The sine has a 3000 ms period. When pulsing, the inner gradient stop swings between 0.05
         * and 0.35 (0.35 when the time modulo 3000 is 750 ms); otherwise it stays at 0.2. The
         * stops must increase, and 0.35 is still below 0.9.
         */
        private Paint spooky(boolean pulsating) {
            final float sy = (float)Math.sin(System.currentTimeMillis()*2*Math.PI/3000); // pulsating with a 3 s period
            return new RadialGradientPaint(BARREL_CENTER_X,
                                           BARREL_CENTER_Y,
                                           BARREL_RECT.height,
                                           new float[] { 0.2f + (pulsating ? 0.15f*sy : 0.0f), 0.9f },
                                           new Color[] { Color.RED, Color.DARK_GRAY }); // "the dark side of the force" :-D
        }
        
        
        private Icon createSootedClothes(double angle, double scalex, double scaley)
        {
            // The buffer is twice the drum size and drawn with scale 2, so detail is kept when the
            // icon draws it back at half size.
            int w = 2*BARREL_RECT.width;
            int h = 2*BARREL_RECT.height;
            BufferedImage buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D g2d = buffer.createGraphics();
            g2d.scale(2, 2);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            // regular icon painting: rotated and scaled image
            currentClothes.paintTransformed(g2d, CLOTHES_X, CLOTHES_Y, angle, scalex, scaley);
            
            // paint dirt layer on top
            if (dirtiness > 0.0f) {
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dirtiness));
                currentDirt.paintTransformed(g2d, CLOTHES_X, CLOTHES_Y, angle, scalex, scaley);
            }
            
            // paint black over the painted parts of the image, make it semitransparent
            g2d.setColor(Color.BLACK);
            // `SRC_ATOP` paints black only where pixels already exist, at 70% alpha. The clothes
            // look charred while the area around them stays transparent.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.7f));
            g2d.fillRect(0, 0, BARREL_RECT.width, BARREL_RECT.height);
            
            g2d.dispose();
            
            // use an icon that is scaled 1/2 and with 30% alpha blending
            return new ImageIcon(buffer) {
                // The reported size is the drum size, which is half the buffer, to match the
                // half-scale drawing in `paintIcon`.
                @Override public int getIconWidth()  { return BARREL_RECT.width;  }
                @Override public int getIconHeight() { return BARREL_RECT.height; }
                
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    // Draws on a copy scaled by 0.5 with 30% opacity, so the double-size buffer
                    // lands exactly on the drum area. The caller's graphics context is left
                    // unchanged.
                    Graphics2D g2d = (Graphics2D)g.create();
                    g2d.scale(0.5, 0.5);
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                    super.paintIcon(c, g2d, x, y);
                    g2d.dispose();
                }
            };
        }
        
        
        /**
         * At most 20 bubbles exist at once, and a new one can appear only more than 50 ms after
         * the last. With 16 ms repaints, that is about one new bubble every fourth frame.
         */
        private static final int MAX_BUBBLES = 20;
        private static final int MILLIS_BETWEEN_BUBBLES = 50;
        
        private class Bubbles         // a rising cluster of bubbles
        {
            /**
             * A bubble starts on the bottom edge at a random x within the 82 px band that begins
             * 41 px right of the clothes origin. Its radius is 2 to 4 px.
             */
            private class Bubble {
                float x;
                float y;
                final int r;
                
                Bubble() {
                    // initial position
                    x = CLOTHES_X + 41 + rand.nextInt(82);
                    y = BARREL_RECT.height;
                    r = rand.nextInt(3) + 2;
                }
            }
            
            private final Deque<Bubble> points;
            private long lastBubbleTime;
            
            public Bubbles() {
                points = new LinkedList<>();
                // Starting at `Long.MIN_VALUE` lets the first `update` add a bubble at once.
                // Adding 50 to it does not overflow.
                lastBubbleTime = Long.MIN_VALUE;
            }
            
            /**
             * On each call, a bubble may be added, then every bubble moves 3 px up and -2 to +2 px
             * sideways, and each one is then drawn or dropped.
             */
            public void update(Graphics2D g2d) {
                long currTime = System.currentTimeMillis();
                if (points.size() < MAX_BUBBLES && (lastBubbleTime + MILLIS_BETWEEN_BUBBLES) < currTime) {
                    points.addLast(new Bubble());
                    lastBubbleTime = currTime;
                }
                
                Iterator<Bubble> it = points.iterator();
                g2d.setColor(BUBBLE_COLOR);
                while (it.hasNext()) {
                    Bubble b = it.next();
                    // update position
                    b.x += rand.nextFloat()*4 - 2;
                    b.y -= 3;
                    
                    // A bubble is dropped once it rises above the surface. When the water falls,
                    // bubbles that are now above it disappear on the next call.
                    if (b.y < (BARREL_RECT.height - waterHeight))
                        it.remove();
                    else
                        g2d.fillOval(Math.round(b.x - b.r), Math.round(b.y - b.r), 2*b.r, 2*b.r);
                }
            }
        }
    }
    
    
    /**
     * The alert toggles every 500 ms, so a full blink on and off takes one second.
     */
    private static final int ERROR_FLASH_PERIOD = 500;
    
    /**
     * The label gets its first text from the generator at once, then takes new text whenever the
     * listener reports a change. The temperature and clock readouts both use this.
     */
    private JLabel createStringIndicator(Supplier<String> generator, int alignment) {
        JLabel label = new JLabel(generator.get(), alignment);
        label.setFont(INDICATOR_FONT);
        label.setForeground(INDICATOR_COLOR);
        state.addSwingListener(generator, label::setText);
        return label;
    }
    
    
    /** The display panel (with temperature sensor and indicators) */
    private class Display extends JPanel
    {
        /** A label to show in case of error; alternates with the temperature indicator panel */
        private final JLabel lblAlert;
        /** The regular components; make invisible in case of error */
        private final Set<Component> defaultViewComponents;
        /** Has an error been detected (and thus a flashing timer started)? */
        private boolean errorActive;
        
        /**
         * Lays out the LCD strip: temperature text, the bar, and the clock. An alert label shares
         * the bar's cell and takes its place once an error appears.
         */
        public Display()
        {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setBorder(PANEL_BORDER);
            setBounds(DISPLAY_RECT);
            
            defaultViewComponents = new HashSet<>();
            errorActive = false;
            lblAlert = new JLabel("", SwingConstants.CENTER);
            
            // The normal, non-error view panel
            GridBagConstraints gbc = new GridBagConstraints();
            // The black background of `cenBox` gives the strip its LCD look under the yellowish
            // indicator text.
            JPanel cenBox = new JPanel(new GridBagLayout());
            
            cenBox.setBackground(Color.BLACK);
            
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weighty = 1.0;
            
            // The two outer columns have weight 0.1 and the bar 1.0, so the bar takes most of the
            // spare width.
            gbc.weightx = 0.1;
            gbc.gridy = 0; gbc.gridx = 0;
            gbc.anchor = GridBagConstraints.LINE_START;
            // The format is width 5 with one decimal after a leading space. For example, 7.5 gives
            // "   7.5°C".
            JLabel tLabel = createStringIndicator(() -> String.format(Locale.US, " %5.1f\u00b0C", state.getTemperature()), SwingConstants.LEFT);
            cenBox.add(tLabel, gbc);
            defaultViewComponents.add(tLabel);
            
            gbc.gridx++;
            gbc.weightx = 1.0;
            gbc.anchor = GridBagConstraints.CENTER;
            TemperatureBar tBar = new TemperatureBar();
            cenBox.add(tBar, gbc);
            defaultViewComponents.add(tBar);
            
            lblAlert.setForeground(INDICATOR_COLOR);
            lblAlert.setFont(INDICATOR_FONT);
            lblAlert.setVisible(false);
            // The alert is added with the same constraints as the bar, so both occupy one cell.
            // The blink timer makes them take turns.
            cenBox.add(lblAlert, gbc);
            
            gbc.gridx++;
            gbc.weightx = 0.1;
            gbc.anchor = GridBagConstraints.LINE_END;
            // Shows "-:-- " when no program is selected. Otherwise minutes are shown as hours and
            // minutes: 135 becomes "2:15 ".
            JLabel time = createStringIndicator(() -> {
                                                    if (state.getCurrentProgram() == 0)
                                                        return "-:-- ";
                                                    else {
                                                        int minutes = state.getElapsedMinutes();
                                                        return String.format(Locale.US, "%d:%02d ", minutes/60, minutes%60);
                                                    }
                                                }, SwingConstants.RIGHT);
            cenBox.add(time, gbc);
            defaultViewComponents.add(time);
            
            add(cenBox);
            
            // If and when an error condition is detected, we will enable a timer
            // that blinks the error message and periodically obscures the normal view
            state.addSwingListener(state::getError,
                                   theError -> {
                // `errorActive` makes sure only one timer is started, so only the text of the
                // first error is shown. The timer is not kept anywhere, so the blinking runs for
                // the life of the window.
                if (theError != null && !errorActive) {
                    errorActive = true;
                    lblAlert.setText("ERROR: " + theError + "!");
                    new Timer(ERROR_FLASH_PERIOD,
                              ev -> {
                                  boolean newAlertVisible = !lblAlert.isVisible();
                                  // flip visible condition
                                  lblAlert.setVisible(newAlertVisible);
                                  // Whenever the alert is visible, the temperature text, bar and
                                  // clock are hidden, and the reverse.
                                  defaultViewComponents.forEach(c -> c.setVisible(!newAlertVisible));
                              }).start();
                }
            });
        }
        
        /**
         * A horizontal thermometer whose filled part scales with the temperature, on a scale of 0
         * to 100 °C.
         */
        private class TemperatureBar extends JLabel
        {
            /**
             * This one rectangle is refilled on every paint so that no new object is created each
             * time.
             */
            private final Rectangle bounds = new Rectangle();           // (used in painting and mutated)
            
            
            /**
             * Listens to the whole-degree value only. A change from 40.2 to 40.9 causes no
             * repaint, while 40.9 to 41.0 causes one.
             */
            private TemperatureBar() {
                // repaint when temperature value changes
                state.addSwingListener(() -> (int)state.getTemperature(), t -> repaint());
            }
            
            
            /**
             * The bar colour follows the supervisor's range check: yellowish below range, green
             * within it, red above it.
             */
            @Override
            public void paintComponent(Graphics g) {
                // set color based on in-rangeness
                switch (supervisor.temperatureRange()) {
                case BELOW    : g.setColor(INDICATOR_COLOR); break;
                case IN_RANGE : g.setColor(Color.GREEN);     break;
                case ABOVE    : g.setColor(Color.RED);       break;
                }
                
                getBounds(bounds);
                
                // The bar leaves two fifths of the height free above and below. For example, a
                // height of 25 gives `barDist` 10 and a 5 px bar.
                int barDist = 2*bounds.height/5;                    // border distance between bar and the big rectangle
                int maxW    = bounds.width;                         // thermometer width
                // 100 °C fills the full width. For example, 40 °C in 150 px gives 60 px. Above 100
                // °C the grey rectangle has a negative width, and `fillRect` draws nothing for it.
                int gaugeW  = (int)Math.round(maxW*state.getTemperature()/100.0);
                g.fillRect(0, barDist, gaugeW, bounds.height - 2*barDist); // draw completed size
                
                // draw the rest as dark gray
                g.setColor(Color.DARK_GRAY);
                g.fillRect(gaugeW, barDist, maxW - gaugeW, bounds.height - 2*barDist);
            }
        }
    }
    
    
    private static final Font STOP_BUTTON_FONT    = new Font(Font.SANS_SERIF, Font.BOLD, 16);
    private static final Font PROGRAM_BUTTON_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 14);
    /**
     * Each of the four buttons takes a quarter of the panel width and its full height.
     */
    private static final Dimension BUTTON_SIZE = new Dimension(BUTTON_PANEL_RECT.width/4,
                                                               BUTTON_PANEL_RECT.height);
    
    
    /**
     * One stop button and three program buttons. The enabling rules let only one program run until
     * stop is pressed.
     */
    private class ButtonPanel extends JPanel
    {
        public ButtonPanel()
        {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            
            JPanel btnPanel = new JPanel(new GridLayout(1, 4));
            btnPanel.setOpaque(false);
            JToggleButton[] buttons = new JToggleButton[4];
            
            // set up groups for clearing button selections
            ButtonGroup bGroup = new ButtonGroup();
            
            // set up the buttons
            buttons[0] = new JToggleButton("\u25fc");
            // The stop button starts disabled and grey, because nothing is running yet.
            buttons[0].setPreferredSize(BUTTON_SIZE);
            // Stop re-enables all three programs, disables itself, clears the group selection, and
            // only then sends press 0 to the simulation.
            buttons[0].addActionListener(
                  e -> {
                              for (int i = 1; i <= 3; i++)
                                  buttons[i].setEnabled(true);
                              buttons[0].setEnabled(false);
                              buttons[0].setForeground(Color.GRAY);
                              bGroup.clearSelection();
                              state.submitButtonPress(0);
                         });
            buttons[0].setFocusPainted(false);
            buttons[0].setEnabled(false);
            buttons[0].setForeground(Color.GRAY);
            buttons[0].setFont(STOP_BUTTON_FONT);
            btnPanel.add(buttons[0]);
            bGroup.add(buttons[0]);
            
            // Program buttons 1 to 3 are labelled with a play symbol and their number.
            for (int i = 1; i <= 3; i++) {
                final int index = i;
                buttons[i] = new JToggleButton("\u25b6 " + i);
                buttons[i].setPreferredSize(BUTTON_SIZE);
                // Disables the two other programs but leaves this one enabled, then turns stop on
                // in red and sends the program number. Clicking the same program again sends its
                // number again.
                buttons[i].addActionListener(
                      e -> {
                                  for (int j = 1; j <= 3; j++)
                                      if (index != j)
                                          buttons[j].setEnabled(false);
                                  buttons[0].setSelected(false);
                                  buttons[0].setEnabled(true);
                                  buttons[0].setForeground(Color.RED);
                                  state.submitButtonPress(index);
                             });
                buttons[i].setFocusPainted(false);
                buttons[i].setFont(PROGRAM_BUTTON_FONT);
                btnPanel.add(buttons[i]);
                bGroup.add(buttons[i]);
            }
            
            add(btnPanel);
            
            // button panel configuration
            setBounds(BUTTON_PANEL_RECT);
            setOpaque(false);
            
            // assign keyboard shortcuts
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
                  new KeyEventDispatcher() {
                      // Keys 0 to 3 are handled before any component sees them, whatever has the
                      // focus. `doClick` goes through the button model, so it runs the same
                      // listener as a mouse click and does nothing for a disabled button.
                      public boolean dispatchKeyEvent(KeyEvent ev) {
                          if (ev.getID() == KeyEvent.KEY_PRESSED) {
                              switch (ev.getKeyCode()) {
                              case KeyEvent.VK_0 : buttons[0].doClick(); return true;
                              case KeyEvent.VK_1 : buttons[1].doClick(); return true;
                              case KeyEvent.VK_2 : buttons[2].doClick(); return true;
                              case KeyEvent.VK_3 : buttons[3].doClick(); return true;
                              // Every other key goes on to normal dispatch.
                              default : return false;
                              }
                          }
                          else
                              return false;
                      }
                  });
        }
    }
    
    
    /**
     * A label used for displaying the progress of a particular step.
     * A progress bar with two colors is painted in the background, grayed out
     * at first and shown with the usual color when progress has been made.
     * The bar encodes percentages (0 to 100%); 100 or more marks the step as
     * completed, negative values as failed.
     */
    private class ProgressLabel extends JLabel
    {
        /**
         * `progress` is a percentage. The two buffers cache the label as drawn for the finished
         * part and for the unfinished part, and `bounds` is reused on every paint.
         */
        private int progress;
        private BufferedImage completedBuffer;
        private BufferedImage remainingBuffer;
        private Rectangle bounds;
        
        
        /**
         * The label starts with grey text on black and is not opaque, so the black background is
         * not filled until a step finishes or fails.
         */
        private ProgressLabel(String text)
        {
            super(text, SwingConstants.CENTER);
            progress = 0;
            bounds = new Rectangle();
            completedBuffer = null;
            remainingBuffer = null;
            setFont(PROGRESS_FONT);
            setForeground(Color.GRAY);
            setBackground(Color.BLACK);
        }
        
        
        /**
         * Converts a percentage into a pixel offset, with negatives clamped to 0. For example, 37%
         * of 80 px gives 2960/100, which is 29.
         */
        private int progressToX(int p) {
            return Math.max(p*bounds.width/100, 0);
        }
        
        
        /**
         * Shows a later step as affected by a failure by turning its text red.
         */
        private void previousStepFailed()
        {
            setForeground(Color.RED);
        }
        
        
        /**
         * A negative value shows white text on red, and 100 or more shows black on green. Both
         * make the label opaque. Values in between repaint only the strip between the old and new
         * fill edges.
         */
        public void setProgress(int value)
        {
            int oldProgress = progress;
            progress = value;
            if (value < 0) {
                setForeground(Color.WHITE);
                setBackground(Color.RED);
                setOpaque(true);
            }
            else if (value >= 100) {
                setForeground(Color.BLACK);
                setBackground(Color.GREEN);
                setOpaque(true);
            }
            else {
                // Setting the colour only when it differs avoids redundant calls on every progress
                // update.
                if (!getForeground().equals(INDICATOR_COLOR))
                    setForeground(INDICATOR_COLOR);
                getBounds(bounds);
                int oldX = progressToX(oldProgress);
                int newX = progressToX(value);
                if (oldX != newX)
                    repaint(Math.min(oldX, newX), 0, Math.abs(newX - oldX), bounds.height);
            }
        }
        
        
        @Override
        public void paintComponent(Graphics g)
        {
            getBounds(bounds);
            // Only partial progress uses the buffers. At 0 or 100 and above, and when the step has
            // failed, the label paints normally.
            if (progress > 0 && progress < 100) {
                // On pixel-doubled displays the buffers are twice the size, and `drawImage` scales
                // them back down to the bounds.
                int w2 = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED ? 2*bounds.width : bounds.width;
                int h2 = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED ? 2*bounds.height : bounds.height;
                
                // The buffers are rebuilt only on first use or when the size changes. The label's
                // text and foreground colour at that moment stay in them until then.
                if (completedBuffer == null ||
                    completedBuffer.getWidth() != w2 || completedBuffer.getHeight() != h2)
                {
                    completedBuffer = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_ARGB_PRE);
                    remainingBuffer = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_ARGB_PRE);
                    Graphics2D g2d = completedBuffer.createGraphics();
                    if (GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED)
                        g2d.scale(2, 2);
                    g2d.setColor(INDICATOR_COLOR);
                    g2d.fillRect(0, 0, bounds.width, bounds.height);
                    // With `XOR`, the opaque text drawn over the opaque fill clears both, leaving
                    // holes. `drawImage` fills those holes with the background colour, giving
                    // black text on a yellowish bar.
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.XOR));
                    super.paintComponent(g2d);
                    g2d.dispose();
                    g2d = remainingBuffer.createGraphics();
                    if (GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED)
                        g2d.scale(2, 2);
                    // The unfinished part is the label drawn normally on a transparent buffer, and
                    // the black background colour shows behind it when it is drawn.
                    super.paintComponent(g2d);
                    g2d.dispose();
                }
                
                // Clipping splits the label at the progress edge. For example, at 40% in 100 px, 0
                // to 40 comes from the finished buffer and 40 to 100 from the unfinished one.
                int p = progressToX(progress);
                g.setClip(0, 0, p, bounds.height);
                g.drawImage(completedBuffer, 0, 0, bounds.width, bounds.height,
                            getBackground(), null);
                g.setClip(p, 0, bounds.width - p, bounds.height);
                g.drawImage(remainingBuffer, 0, 0, bounds.width, bounds.height,
                            getBackground(), null);
            }
            else
                super.paintComponent(g);
        }
    }
    
    
    /** Layer used for "effects" -- smoke and water appearing in case of various error conditions */
    public class EffectLayer extends JPanel
    {
        /**
         * The overflow water height in machine pixels, measured up from the bottom of the window.
         * It is written on the Swing thread during the overflow animation.
         */
        private int waterHeight = 0;
        private boolean fire = false;
        private boolean smoke = false;
        
        private final Icon jawsIcon;
        
        /**
         * Covers the whole machine but is not opaque. It stays hidden until overflow, overheating
         * or mechanical damage makes it visible.
         */
        public EffectLayer() {
            super(null);
            jawsIcon = new HiResIcon("wash/jaws", false);
            
            setOpaque(false);
            setBounds(MACHINE_RECT);
            setVisible(false);

            // water overflows?
            state.when(state::hasOverflowed, () -> new Thread(this::animateOverflow).start());

            // did the machine catch on fire?
            state.addSwingListener(state::hasOverheated, oh -> { if (oh) { smoke = true; fire=true; setVisible(true); repaint(); }});
            // Mechanical damage turns on smoke only. Overheating turns on both smoke and the fire
            // glow.
            state.addSwingListener(state::hasMechanicalDamage, md -> { if (md) { smoke = true; setVisible(true); repaint(); }});
        }
        
        /**
         * Runs on its own thread. Water rises 2 px every 40 ms until it fills the window, so a 400
         * px window takes 200 steps, or 8 s. After that the jaws picture waits 10 s, crosses in 10
         * px steps every 30 ms, and repeats forever.
         */
        private void animateOverflow() {
            // Any exception, including an interrupt during a sleep, is rethrown as an `Error`,
            // which ends this thread.
            try {
                SwingAccess.deferToSwingThread(() -> setVisible(true));
                int level = 2;
                while (level <= MACHINE_RECT.height) {
                    final int mylevel = level;
                    // Each new level is written through the Swing thread. The repaint after it
                    // covers only the 2 px strip just added.
                    SwingAccess.deferToSwingThread(() -> waterHeight = mylevel);
                    repaint(0, MACHINE_RECT.height - level, MACHINE_RECT.width, 2);
                    Thread.sleep(OVERFLOW_ANIMATION_CYCLE);
                    level += 2;
                }
                
                JLabel jawsLabel = SwingAccess.getConfined(() -> new JLabel(jawsIcon));
                SwingAccess.deferToSwingThread(
                        () -> {
                            // The label starts fully left of the machine, resting on its bottom
                            // edge, so it enters from off-screen.
                            jawsLabel.setBounds(new Rectangle(-jawsIcon.getIconWidth(),
                                              MACHINE_RECT.height - jawsIcon.getIconHeight(),
                              jawsIcon.getIconWidth(), jawsIcon.getIconHeight()));
                            add(jawsLabel);
                        });
                while (true) {
                    Thread.sleep(JAWS_INITIAL_DELAY);
                    // `x` runs from minus the icon width up to the machine width in 10 px steps,
                    // so every pass starts and ends outside the visible area.
                    for (int x = -jawsIcon.getIconWidth(); x < MACHINE_RECT.width; x+=10) {
                    final int xpos = x;
                    SwingUtilities.invokeLater(() -> jawsLabel.setLocation(xpos, jawsLabel.getY()));
                    Thread.sleep(JAWS_FRAME_CYCLE);
                    }
                }
            }
            catch (Exception e) { throw new Error(e); }
        }
        
        /**
         * Draws in this order: fire glow, then smoke, then overflow water. The water is always
         * filled, and a zero height draws nothing.
         */
        @Override
        public void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D)g;
            
            if (fire) {
                // Uses the outer machine-coordinate drum centre, because this overlay spans the
                // whole machine. The glow fades out at half the machine width.
                g2d.setPaint(new RadialGradientPaint(BARREL_CENTER_X,
                        BARREL_CENTER_Y,
                        MACHINE_RECT.width/2,
                        new float[] { 0.0f, 1.0f },
                        new Color[] { PINK_TINT, TRANSPARENT }));
                g2d.fillRect(0, 0, MACHINE_RECT.width, MACHINE_RECT.height);
            }
            
            if (smoke) {
                // The smoke is densest at the top and fully transparent from the middle of the
                // drum down. The fill stops at the bottom edge of the drum.
                g2d.setPaint(new GradientPaint(0, 0, SMOKE_COLOR,
                                               0, BARREL_RECT.y + BARREL_RECT.height/2, TRANSPARENT));
                g2d.fillRect(0, 0, MACHINE_RECT.width, BARREL_RECT.y + BARREL_RECT.height);
            }
            
            g2d.setColor(WATER_COLOR);
            g2d.fillRect(0, MACHINE_RECT.height - waterHeight, MACHINE_RECT.width, waterHeight);
        }
    }
        
    /**
     * Overflow rises one 2 px step per cycle, the jaws wait 10 s between passes, and each 10 px
     * jaws move takes one frame.
     */
    private static final int OVERFLOW_ANIMATION_CYCLE = 40;          // milliseconds
    private static final int JAWS_INITIAL_DELAY       = 10000;       // milliseconds
    private static final int JAWS_FRAME_CYCLE         = 30;          // milliseconds
    
    private static final Color PINK_TINT = new Color(1.0f, 0.3f, 0.0f, 0.6f);
    
    /**
     * The drum centre in machine coordinates, used by the effect overlay. `Barrel` has its own
     * drum-local constants with the same names.
     */
    private static final int BARREL_CENTER_X = BARREL_RECT.x + BARREL_RECT.width/2;
    private static final int BARREL_CENTER_Y = BARREL_RECT.y + BARREL_RECT.height/2;
    
    
    /**
     * "Secret panel" widget for debugging purposes. The hidden panel is shown
     * or hidden each time the user presses the H key; S prints a status report.
     */
    private class HackerPanel extends JPanel
    {
        /**
         * `buttonGroup` holds the four spin buttons. `programStateBox` is rebuilt for each
         * program. `stepLabels` has one entry per step name and `relayLabels` one per washing
         * step, and `currentStep` indexes both.
         */
        private final ButtonGroup buttonGroup = new ButtonGroup();
        private final JPanel programStateBox = new JPanel(new GridBagLayout());
        private final JLabel relayPeriodLabel = new JLabel("  seconds between relay activations", SwingConstants.LEFT);
        private final JLabel placeHolderForHeight = new JLabel(" ");
        private final List<JLabel> relayLabels = new ArrayList<>();
        private ProgressLabel[] stepLabels;
        private int currentStep;
        
        
        /**
         * A click passes the button's new selected state to `receiver`. The query listener keeps
         * the button in step when the same state changes elsewhere, and the error listener
         * disables it while an error is present.
         */
        private AbstractButton createOnOffButton(String name, Consumer<Boolean> receiver, BooleanSupplier query)
        {
            JToggleButton button = new JToggleButton(name);
            button.setFocusPainted(false);
            button.addActionListener(ev -> receiver.accept(button.isSelected()));
            
            // update UI when the state is changed via a different UI widget
            state.addSwingListener(query::getAsBoolean, button::setSelected);
            
            // enable/disable UI based on error presence
            state.addSwingListener(() -> state.getError() == null, button::setEnabled);
            
            return button;
        }
        
        
        /**
         * Each button calls `setSpinMode` with its number from 1 to 4. The listener selects it
         * whenever that mode is current, so an outside change of mode moves the selection.
         */
        private AbstractButton createRadioButton(String name, int mode, boolean selected)
        {
            JToggleButton button = new JToggleButton(name, selected);
            button.setFocusPainted(false);
            button.addActionListener(ev -> state.setSpinMode(mode));
            
            // update UI when the state is changed via a different UI widget
            state.addSwingListener(() -> state.getSpinMode() == mode, button::setSelected);
            
            // enable/disable UI based on error presence
            state.addSwingListener(() -> state.getError() == null, button::setEnabled);
            
            buttonGroup.add(button);
            return button;
        }
        
        
        /**
         * Rebuilds the two status rows from the new program's step names and then resets to step
         * 0. It is also called once from the constructor with a single "READY" step.
         */
        private void onCurrentProgramChanged(String[] stepNames)
        {
            // We will construct two rows:
            // 1. the step names (e.g. READY, HEATING, ...) along with progress indicators (filling their respective backgrounds)
            // 2. relay intervals of the washing steps
            
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            // With two steps or fewer, labels keep their natural width plus 10 px padding. With
            // more, they share the width evenly.
            if (stepNames.length <= 2) {
                gbc.weightx = 0.0f;
                gbc.ipadx = 10;
            }
            else
                gbc.weightx = 1.0f;
            gbc.ipady = 4;
            gbc.gridy = 0;
            gbc.gridx = 0;
            gbc.insets = new Insets(1, 0, 0, 0);
            
            int numSteps = stepNames.length;
            programStateBox.removeAll();
            stepLabels = new ProgressLabel[numSteps];
            for (int i = 0; i < stepLabels.length; i++) {
                stepLabels[i] = new ProgressLabel(stepNames[i]);
                programStateBox.add(stepLabels[i], gbc);
                gbc.gridx++;
                // `add` copies the constraints, so changing the shared insets affects only later
                // labels: the first label has left inset 0 and the rest have 1.
                gbc.insets.left = 1;                        // middle label: add space between columns
            }
            gbc.gridx = 0;
            gbc.gridy++;
            
            relayPeriodLabel.setVisible(false);
            
            // How many washing steps are there?
            int washingSteps = supervisor.getNbrWashingStepsInCurrentProgram();
            // Only the first `washingSteps` columns get a relay cell, starting as grey placeholder
            // marks.
            if (washingSteps > 0) {
                gbc.insets.left = 0;
                relayLabels.clear();
                for (int i = 0; i < washingSteps; i++) {
                    JLabel label = new JLabel("\u25aa\u25aa\u25aa", SwingConstants.CENTER);
                    label.setFont(INDICATOR_FONT);
                    label.setForeground(Color.GRAY);
                    relayLabels.add(label);
                    programStateBox.add(label, gbc);
                    gbc.gridx++;
                }
                
                // our relay label spans the rest of the row
                gbc.gridwidth = stepNames.length - washingSteps;
                // The period caption fills the columns that remain. For example, 5 steps with 3
                // washing steps gives it a width of 2. It stays hidden until the first interval
                // arrives.
                programStateBox.add(relayPeriodLabel, gbc);
            }
            else {
                // no program steps; add a component to make the window size
                // behave better (the height is just not there)
                gbc.gridwidth = stepNames.length;
                // With no washing steps, an empty label one text line tall keeps the second row's
                // height.
                programStateBox.add(placeHolderForHeight, gbc);
            }
            
            // Changing the children requires a new layout and repaint before the new labels
            // appear.
            programStateBox.revalidate();
            programStateBox.repaint();
            
            // Starting at step 0 highlights the first relay cell, if there is one, and loads the
            // current progress into the first step label.
            onCurrentStepChanged(0);
        }
        
        
        /**
         * Highlights the relay cell for this step. Earlier cells keep their highlight until the
         * program changes. A step beyond either list is stored but otherwise ignored.
         */
        private void onCurrentStepChanged(int step)
        {
            currentStep = step;
            if (step < relayLabels.size() && !relayLabels.get(step).getForeground().equals(INDICATOR_COLOR))
                relayLabels.get(step).setForeground(INDICATOR_COLOR);
            if (stepLabels != null && currentStep < stepLabels.length)
                onProgressWithinStep(supervisor.getProgressWithinStep());
        }
        
        
        /**
         * A negative value marks the current step as failed and turns the text of every later step
         * red.
         */
        private void onProgressWithinStep(int progress)
        {
            if (stepLabels != null && currentStep < stepLabels.length) {
                stepLabels[currentStep].setProgress(progress);
                if (progress < 0)
                    for (int i = currentStep + 1; i < stepLabels.length; i++)
                        stepLabels[i].previousStepFailed();
            }
        }
        
        
        /**
         * Negative intervals are ignored. Otherwise the interval is written into the current
         * step's relay cell and the caption is shown.
         */
        private void onNewRelayInterval(int interval)
        {
            if (interval >= 0 && currentStep < relayLabels.size()) {
                relayLabels.get(currentStep).setText(Integer.toString(interval));
                relayPeriodLabel.setVisible(true);
            }
        }
        
        
        /**
         * Builds a black panel with the step rows on top and a 2 by 4 grid of manual controls
         * below, then hides it until H is pressed.
         */
        private HackerPanel()
        {
            super(new BorderLayout());
            setBackground(Color.BLACK);
            
            JPanel statusPanel = new JPanel(new BorderLayout());
            relayPeriodLabel.setForeground(Color.LIGHT_GRAY);
            placeHolderForHeight.setFont(INDICATOR_FONT);
            programStateBox.setOpaque(false);
            statusPanel.setOpaque(false);
            statusPanel.add(programStateBox, BorderLayout.NORTH);
            statusPanel.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, Color.GRAY),
                                                     new MatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY)));
            
            add(statusPanel, BorderLayout.NORTH);
            
            // button panel
            JPanel panel = new JPanel(new GridLayout(2, 4));
            // Heat's enabled state is set both by the error listener inside `createOnOffButton`
            // and by this relay-damage listener. Each one sets it when its own value changes.
            AbstractButton switchHEAT = createOnOffButton("Heat", state::heat, state::isHeating);
            state.addSwingListener(state::isRelayDamaged, relayDmg -> switchHEAT.setEnabled(!relayDmg));
            panel.add(switchHEAT);
            panel.add(createOnOffButton("Fill", state::fill, state::isFilling));
            panel.add(createOnOffButton("Drain", state::drain, state::isDraining));
            panel.add(createOnOffButton("Lock", state::lock, state::isLocked));
            // Spin mode 1 is selected at the start, and the listener corrects it once the real
            // mode is reported.
            panel.add(createRadioButton("Spin OFF", 1, true));
            panel.add(createRadioButton("Spin LEFT", 2, false));
            panel.add(createRadioButton("Spin RIGHT", 3, false));
            panel.add(createRadioButton("Spin FAST", 4, false));
            add(panel, BorderLayout.CENTER);
            
            // bounds will determine the bottom part of the window that is covered when the panel is displayed
            setBounds(HACKER_PANEL_RECT);
            // The bounds cover the bottom strip of the window. While visible, the panel hides that
            // part of the machine.
            setVisible(false);
            setOpaque(true);

            // The supervisor's current program is passed as its step names, so a change of program
            // rebuilds the rows.
            state.addSwingListener(supervisor::getCurrentProgram, this::onCurrentProgramChanged);
            state.addSwingListener(supervisor::getCurrentStep, this::onCurrentStepChanged);
            state.addSwingListener(supervisor::getProgressWithinStep, this::onProgressWithinStep);
            state.addSwingListener(state::getRelayInterval, this::onNewRelayInterval);
            
            // assign keyboard shortcut to display the interface
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
                new KeyEventDispatcher() {
                    // H toggles the panel and S prints the supervisor's status report to standard
                    // error. Both keys are consumed wherever the focus is.
                    public boolean dispatchKeyEvent(KeyEvent ev) {
                        if (ev.getID() == KeyEvent.KEY_PRESSED) {
                            switch (ev.getKeyCode()) {
                            case KeyEvent.VK_H :
                                setVisible(!isVisible());
                                return true;
                            case KeyEvent.VK_S :
                                System.err.println(supervisor.getStatusReport());
                                return true;
                            }
                        }
                        // Every other key, and every release or typed event, goes on to normal
                        // dispatch.
                        return false;
                    }
                });
            
            // initial items (current step unknown)
            onCurrentProgramChanged(new String[] { "READY" });
        }
    }
}
