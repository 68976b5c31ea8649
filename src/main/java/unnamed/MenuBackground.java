/*
 * A drawable for one menu entry that paints a background image at its position and adds a hover
 * image when the engine's hover index equals the list index captured in init and hover is enabled.
 * setBounds keeps only the position, move shifts it, and the remaining callbacks do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.ads.core.AdSettings;

public final class MenuBackground
implements Drawable {
    private int x;
    private int y;
    private int listIndex;
    private Image background;
    private Image hoverImage;

    public final void init(int viewWidth, int viewHeight, XmlNode xmlNode, boolean topLevel) {
        // The index is read once, so each instance keeps the list position that was current when
        // it was initialised.
        this.listIndex = AdSettings.getInt("sys.list.init");
        this.background = AdSettings.loadImage("/menu_bg.png");
        this.hoverImage = AdSettings.loadImage("/menu_bg_on.png");
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
    }

    public final void onTouch(int keyCode, int action) {
    }

    public final void onTouchReleased(int keyCode, int action) {
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final void draw(Graphics graphics) {
        graphics.drawImage(this.background, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        boolean hovered = false;
        if (AdSettings.getInt("sys.menu.hover") == this.listIndex) {
            hovered = AdSettings.isHoverEnabled();
        }
        if (hovered) {
            graphics.drawImage(this.hoverImage, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setFocus(boolean focused) {
    }

    public final void onUpdate() {
    }
}
