/*
 * Four-choice selector drawn as a header image, a footer below it and the chosen option image
 * centered over the footer, with header and option images picked by the node's group attribute. It
 * reacts to keys and shows animated arrows only while sys.menu.hover equals the list index
 * captured at init. The current choice is published one-based under input.<group>, so readers of
 * that setting see 1 to 4.
 */
package unnamed;

import app.engine.ads.core.AdSettings;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionSelector implements Drawable {
    private int x;
    private int y;
    private int width;
    private int selected;
    private int listIndex;
    private String group;
    private Image[] options;
    private Image header;
    private Image footer;
    private Image leftArrow;
    private Image rightArrow;
    private int arrowOffset;
    private boolean expanding;

    public final void init(int viewWidth, int viewHeight, XmlNode node, boolean flag) {
        // Captures sys.list.init at init time; the value present then identifies this selector in
        // every later hover comparison.
        this.listIndex = AdSettings.getInt("sys.list.init");
        this.group = AdSettings.getAttribute(node, "group");
        this.options = new Image[4];
        this.options[0] = AdSettings.loadImage("/" + this.group + "_1.png");
        this.options[1] = AdSettings.loadImage("/" + this.group + "_2.png");
        this.options[2] = AdSettings.loadImage("/" + this.group + "_3.png");
        this.options[3] = AdSettings.loadImage("/" + this.group + "_4.png");
        this.header = AdSettings.loadImage("/menu_" + this.group + ".png");
        this.footer = AdSettings.loadImage("/menu_bottom.png");
        this.leftArrow = AdSettings.loadImage("/select_left.png");
        this.rightArrow = AdSettings.loadImage("/select_right.png");
        this.selected = 0;
        // Publishes the initial choice "1" so the setting exists before any key press.
        AdSettings.setValue("input." + this.group, (this.selected + 1) + "");
    }

    public final void setFocus(boolean focused) {
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
    }

    public final void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final void onShow() {
    }

    // Swings the arrows back and forth between offsets 0 and 4
    public final void onUpdate() {
        // Starting from offset 0 with expanding false, the first tick drops to -1 before flipping;
        // afterwards the offset runs 0, 1, 2, 3, 4 and back, turning on the tick that reaches each
        // end.
        if(!this.expanding) {
            --this.arrowOffset;
            if(this.arrowOffset <= 0) {
                this.expanding = true;
            }
        } else {
            ++this.arrowOffset;
            if(this.arrowOffset > 3) {
                this.expanding = false;
            }
        }
    }

    public final void draw(Graphics graphics) {
        graphics.drawImage(this.header, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.footer, this.x, this.y + this.header.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The option is centered on the horizontal midpoint of the bounds, width >> 1 being half
        // the width.
        graphics.drawImage(this.options[this.selected], this.x + (this.width >> 1), this.y + this.header.getHeight(), Graphics.TOP | Graphics.HCENTER);
        int optionWidth = this.options[this.selected].getWidth();
        if(AdSettings.getInt("sys.menu.hover") == this.listIndex) {
            // Arrow anchors sit 4 pixels outside the option's edges and move outward by
            // arrowOffset; with x 0, width 100 and a 40-pixel option, left is 26 and right is 74.
            int top = this.y + this.header.getHeight(), left = (this.x + (this.width >> 1) - (optionWidth >> 1)) - 4, right = this.x + (this.width >> 1) + (optionWidth >> 1) + 4;
            graphics.drawImage(this.leftArrow, left - this.arrowOffset, top, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(this.rightArrow, right + this.arrowOffset, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void onTouch(int keyCode, int action) {
        if(AdSettings.getInt("sys.menu.hover") == this.listIndex) {
            // RIGHT and FIRE advance with wraparound from the last option to the first, LEFT steps
            // back from the first to the last; the stored value stays between 1 and 4.
            if(action == Canvas.RIGHT || action == Canvas.FIRE) {
                ++this.selected;
                if(this.selected >= this.options.length) {
                    this.selected = 0;
                }
                AdSettings.setValue("input." + this.group, (this.selected + 1) + "");
            }
            if(action == Canvas.LEFT) {
                --this.selected;
                if(this.selected < 0) {
                    this.selected = this.options.length - 1;
                }
                AdSettings.setValue("input." + this.group, (this.selected + 1) + "");
            }
        }
    }

    public final void onTouchReleased(int keyCode, int action) {
    }

    public final void onHide() {
    }
}
