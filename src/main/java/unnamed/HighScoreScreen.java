/*
 * Hosts a PipeGame board inside a filled rectangle and forwards update, paint and key events to
 * it. Bounds stored by setBounds reach the board only through init, and move later shifts both
 * together. Score state lives in AdSettings keys: setFocus publishes the group and the board
 * timer, clearScores empties score and hash, and updateHash stores a salted hash of score and
 * nickname.
 */
package unnamed;

import app.engine.ads.core.AdSettings;
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen implements Drawable {
    private GridBoard board = new PipeGame();
    private static String salt = "SALT_PLACEHOLDER";
    private static int group = 146;
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Copies the stored bounds into the board before loading its images and resetting it, so
     * setBounds must run first or the board gets zero origin and size.
     */
    public final void init(int viewWidth, int viewHeight, XmlNode node, boolean flag) {
        this.board.originX = this.x;
        this.board.originY = this.y;
        this.board.height = this.height;
        this.board.width = this.width;
        this.board.loadImages();
        this.board.reset();
    }

    public final void setFocus(boolean focused) {
        AdSettings.setValue("hs.group", group + "");
        AdSettings.setValue("hs.score", this.board.getTimer() + "");
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Shifts the board origin by the same delta so its drawing stays aligned with this screen's
     * rectangle.
     */
    public final void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
        this.board.originX += dx;
        this.board.originY += dy;
    }

    public final void onShow() {
    }

    public final void onUpdate() {
        this.board.update();
    }

    public final void draw(Graphics graphics) {
        graphics.setColor(222, 37, 163);
        graphics.fillRect(this.x, this.y, this.width, this.height);
        this.board.paint(graphics);
    }

    public final void onTouch(int keyCode, int action) {
        this.board.handleKey(keyCode, action);
    }

    public final void onTouchReleased(int keyCode, int action) {
        this.board.handleKeyReleased(keyCode, action);
    }

    public final void onHide() {
    }

    public static Drawable createLevelSelectView() {
        return new LevelSelectView();
    }

    public static void clearScores() {
        AdSettings.setValue("hs.group", group + "");
        AdSettings.setValue("hs.score", "");
        AdSettings.setValue("hs.hash", "");
    }

    public static void updateHash() {
        // Hash input is the salt, then the score read as an int, then the nickname, concatenated
        // in that order; a changed score or nickname needs this call again.
        AdSettings.setValue("hs.hash", hash(salt + AdSettings.getInt("hs.score") + AdSettings.getString("hs.nickname")) + "");
    }

    // String hash over int arithmetic, kept non-negative
    private static long hash(String text) {
        int value = 0;
        for(int index = 0; index < text.length(); ++index) {
            // Each step computes value * 65599 + char, since (v<<6)+(v<<16)-v = v*(64+65536-1),
            // and int overflow wraps. For "AB": 65, then 65*65599+66 = 4264001.
            value = text.charAt(index) + (value << 6) + (value << 16) - value;
        }
        // Clearing the sign bit keeps the result between 0 and 2147483647 even after wrapping.
        return value & 0x7fffffff;
    }
}
