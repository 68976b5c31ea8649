package unnamed;

import javax.microedition.lcdui.Graphics;

import app.engine.ads.core.AdSettings;

/**
 * Simple drawable shape element: a (possibly rounded and optionally filled) rectangle with a
 * configurable color, created from an XML design node (see init).
 */
final class RectShape implements Drawable {
    private int x;
    private int y;
    private int width;
    private int height;
    private int color;
    private boolean filled;
    private int radius;
    private boolean flashing;

    private RectShape() {
    }

    /**
     * Initializes this shape from an XML design node: reads the optional "color", "round" (corner
     * radius), "fill" ("false" disables filling) and "flash" ("true" enables it) attributes;
     * defaults are color 0, filled, no rounding, not flashing.
     */
    public final void init(int viewWidth, int viewHeight, XmlNode node, boolean focused) {
        // Defaults are reset on every call, so re-initialising never keeps attributes from an
        // earlier node.
        this.color = 0;
        filled = true;
        // -1 means square corners; draw tests for exactly -1, so any other value, 0 included, uses
        // the round-rect calls.
        radius = -1;
        flashing = false;
        String colorAttr;
        if ((colorAttr = AdSettings.getAttribute(node, "color")) != null) {
            try {
                // Parsed as a decimal number, e.g. "16711680" for red; a value that does not parse
                // keeps the default.
                this.color = Integer.parseInt(colorAttr);
            } catch (Exception e) {
            }
        }
        String roundAttr;
        if ((roundAttr = AdSettings.getAttribute(node, "round")) != null) {
            try {
                radius = Integer.parseInt(roundAttr);
            } catch (Exception e) {
            }
        }
        String fillAttr;
        // compareTo is case-sensitive, so only a lowercase "false" turns filling off.
        if ((fillAttr = AdSettings.getAttribute(node, "fill")) != null && fillAttr.compareTo("false") == 0) {
            filled = false;
        }
        String flashAttr;
        if ((flashAttr = AdSettings.getAttribute(node, "flash")) != null && flashAttr.compareTo("true") == 0) {
            flashing = true;
        }
    }

    // Sets the rectangle's pixel bounds.
    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // Translates the rectangle by the given delta.
    public final void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * Draws the rectangle shape with clipping set to its bounds. When flashing, only draws while the
     * global blink toggle is on; otherwise paints it either filled or outline-only, optionally with rounded corners.
     */
    public final void draw(Graphics graphics) {
        // The clip is pushed and popped even when a flashing shape is skipped, which keeps the
        // pair balanced.
        AdSettings.pushClip(graphics, x, y, width, height);
        graphics.setColor(color);
        if (!flashing || AdSettings.isBlinkOn()) {
            if (filled) {
                if (radius != -1) {
                    graphics.fillRoundRect(x, y, width, height, radius, radius);
                } else {
                    graphics.fillRect(x, y, width, height);
                }
            } else if (radius != -1) {
                // MIDP outlines cover width + 1 pixels, so width - 1 keeps the outline inside the
                // bounds; a width of 10 draws pixels x to x + 9.
                graphics.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
            } else {
                graphics.drawRect(x, y, width - 1, height - 1);
            }
        }
        AdSettings.popClip(graphics);
    }

    public final void onTouch(int keyCode, int action) {
    }

    public final void onTouchReleased(int keyCode, int action) {
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final void setFocus(boolean focused) {
    }

    public final void onUpdate() {
    }

    /**
     * The view argument is not used.
     */
    RectShape(DesignView view) {
        this();
    }
}
