package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Common contract for drawable items of the XML-design UI system.
 */
public interface Drawable {
    /**
     * Initializes this drawable from the XML design node describing it.
     */
    void init(int viewWidth, int viewHeight, XmlNode node, boolean topLevel);

    // Sets the drawable's bounds (position + size).
    void setBounds(int x, int y, int width, int height);

    // Moves the drawable by a relative offset.
    void move(int dx, int dy);

    // Paints the drawable.
    void draw(Graphics graphics);

    /**
     * Implementations that only paint may leave the input and lifecycle callbacks below empty, as
     * RectShape does.
     */
    void onTouch(int keyCode, int action);

    void onTouchReleased(int keyCode, int action);

    void onShow();

    void onHide();

    void setFocus(boolean focused);

    void onUpdate();
}
