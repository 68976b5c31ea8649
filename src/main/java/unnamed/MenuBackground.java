package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.ads.core.AdSettings;

public final class MenuBackground
implements Drawable {
    private int x;
    private int y;
    private int initValue;
    private Image background;
    private Image hoverImage;

    public final void init(int n, int n2, XmlNode xmlNode, boolean bl) {
        this.initValue = AdSettings.getInt("sys.list.init");
        this.background = AdSettings.loadImage("/menu_bg.png");
        this.hoverImage = AdSettings.loadImage("/menu_bg_on.png");
    }

    public final void setBounds(int n, int n2, int n3, int n4) {
        this.x = n;
        this.y = n2;
    }

    public final void onTouch(int n, int n2) {
    }

    public final void onTouchReleased(int n, int n2) {
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final void move(int n, int n2) {
        this.x += n;
        this.y += n2;
    }

    public final void draw(Graphics graphics2) {
        graphics2.drawImage(this.background, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        boolean bl = false;
        if (AdSettings.getInt("sys.menu.hover") == this.initValue) {
            bl = AdSettings.isHoverEnabled();
        }
        if (bl) {
            graphics2.drawImage(this.hoverImage, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setFocus(boolean bl) {
    }

    public final void onUpdate() {
    }
}
