package se.evsavia.cs.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * Class for loading, scaling and drawing Swing Icons from high-resolution source images. When
 * running on typical HiDPI displays, this class will automatically respect the setting
 * {@link GraphicsSettings#PIXEL_DOUBLE_DISPLAY_DETECTED}. Furthermore, using high-resolution
 * images as sources will improve downscaled rendering on a typical non-HiDPI display as well.
 */
public class HiResIcon implements Icon {
    private final Image img;

    /**
     * When PIXEL_DOUBLE_DISPLAY_DETECTED is true, this value will be true as well, unless the
     * HiResIcon instance was constructed by passing false as the second argument to
     * {@link #HiResIcon(String, boolean)}. Note also that when PIXEL_DOUBLE_DISPLAY_DETECTED is
     * false, the source image is scaled down to half its resolution when it is loaded (if
     * constructed by passing true as the second argument to {@link #HiResIcon(String, boolean)},
     * which is the default).
     */
    private final boolean isPixelDoubled;

    /**
     * Loads the given resource name from /resources/<resourceName>.png, and downscales it by a
     * factor of two unless {@link GraphicsSettings#PIXEL_DOUBLE_DISPLAY_DETECTED}.
     */
    public HiResIcon(String resourceName) {
        this(resourceName, true);
    }

    /**
     * Loads the given resource name from /resources/<resourceName>.png, and downscales it by a
     * factor of two unless {@link GraphicsSettings#PIXEL_DOUBLE_DISPLAY_DETECTED}, if
     * allowPixelDouble is true.
     */
    public HiResIcon(String resourceName, boolean allowPixelDouble) {
        // Pixel doubling applies only when both the display is HiDPI and the caller allows it.
        this.isPixelDoubled = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED && allowPixelDouble;

        try {
            BufferedImage img = ImageIO
                    .read(HiResIcon.class.getResource("/resources/" + resourceName + ".png"));
            // On a normal display with doubling allowed the source is halved once at load; for
            // 200x100 the stored image is 100x50.
            if (!GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED && allowPixelDouble) {
                this.img = img.getScaledInstance(img.getWidth() / 2, img.getHeight() / 2,
                        Image.SCALE_SMOOTH);
            } else {
                this.img = img;
            }
        } catch (IOException e) {
            // A missing or unreadable resource stops the program with an Error instead of a
            // checked exception.
            throw new Error("failed to load image resource: " + resourceName, e);
        }
    }

    private HiResIcon(HiResIcon baseIcon, int width, int height) {
        this.isPixelDoubled = baseIcon.isPixelDoubled;
        // Width and height are in icon units; on a doubled display the stored image is twice that
        // size so it stays sharp when drawn at half scale.
        this.img = baseIcon.img.getScaledInstance(isPixelDoubled ? width * 2 : width,
                isPixelDoubled ? height * 2 : height, Image.SCALE_SMOOTH);
    }

    public HiResIcon downsampled(int width, int height) {
        return new HiResIcon(this, width, height);
    }

    @Override
    public int getIconWidth() {
        // A doubled image is stored at twice the display size, so reported sizes are halved.
        return isPixelDoubled ? img.getWidth(null) / 2 : img.getWidth(null);
    }

    @Override
    public int getIconHeight() {
        return isPixelDoubled ? img.getHeight(null) / 2 : img.getHeight(null);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        AffineTransform transform = AffineTransform.getTranslateInstance(x, y);
        if (isPixelDoubled) {
            // Halving the drawing scale shows the double-size image at icon size while keeping
            // full device resolution.
            transform.scale(0.5, 0.5);
        }
        ((Graphics2D) g).drawImage(img, transform, null);
    }

    public void paintTransformed(Graphics2D g, int x, int y, double theta, double xScale,
            double yScale) {
        // Offsets are in icon units, so rotation and scaling act about the icon's centre on any
        // display.
        int centerOffsetX = this.getIconWidth() / 2;
        int centerOffsetY = this.getIconHeight() / 2;
        AffineTransform xform = new AffineTransform();
        // Translating by the centre times one minus the scale keeps the scaled icon centred on the
        // same point.
        xform.translate(x + centerOffsetX * (1.0 - xScale), y + centerOffsetY * (1.0 - yScale));
        xform.rotate(theta, centerOffsetX * xScale, centerOffsetY * yScale);
        xform.scale(isPixelDoubled ? xScale / 2 : xScale, isPixelDoubled ? yScale / 2 : yScale);
        g.drawImage(img, xform, null);
    }
}
