/*
 * A full-screen canvas that hands lifecycle, key and paint events to a shared AdSettings engine.
 * The constructor installs the engine's key and repaint locks and seeds the shared random
 * generator. Key events are dropped while the orientation is wrong, before start, while a view is
 * requested or while the engine is busy; otherwise they run under keyLock. Painting centres the
 * fixed-size buffer on the canvas, draws either a one-shot splash or the background, scene, menu,
 * debug, HUD and overlay layers, then undoes the offset and blacks out the bars. refresh forces a
 * synchronous repaint.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.ads.core.AdSettings;

public final class GameView extends Canvas {
    private final AdSettings engine;

    /**
     * Each construction replaces the engine's lock objects, so code that holds an older lock would
     * not exclude this canvas. The random generator is static, so it is shared by every user of
     * AdSettings.
     */
    public GameView(AdSettings engine) {
        this.engine = engine;
        engine.repaintLock = new Object();
        engine.keyLock = new Object();
        AdSettings.random = new Random();
        AdSettings.random.setSeed(System.currentTimeMillis());
    }

    /**
     * startApp runs only while the engine reports no displayable, so a later showNotify does not
     * start the app again.
     */
    public final void showNotify() {
        if (AdSettings.getDisplayable(this.engine) != null) {
            return;
        }
        this.setFullScreenMode(true);
        AdSettings.startApp(this.engine);
    }

    /**
     * Under keyLock, handleKey cannot interleave with other code that synchronizes on the same
     * lock; the first argument marks a press.
     */
    public final void keyPressed(int n) {
        if (AdSettings.wrongOrientation) {
            return;
        }
        if (!AdSettings.started) {
            return;
        }
        if (AdSettings.requestedView != AdSettings.noView) {
            return;
        }
        if (AdSettings.isBusy()) {
            return;
        }
        synchronized (this.engine.keyLock) {
            this.engine.handleKey(true, n);
        }
    }

    /**
     * Uses the same four filters as keyPressed, so a release is dropped whenever a press would be,
     * and handleKey gets false.
     */
    public final void keyReleased(int n) {
        if (AdSettings.wrongOrientation) {
            return;
        }
        if (!AdSettings.started) {
            return;
        }
        if (AdSettings.requestedView != AdSettings.noView) {
            return;
        }
        if (AdSettings.isBusy()) {
            return;
        }
        synchronized (this.engine.keyLock) {
            this.engine.handleKey(false, n);
        }
    }

    public final void paint(Graphics graphics2) {
        synchronized (graphics2) {
            // The flag is reset on every paint, so it follows the current canvas size, and the key
            // handlers read the result.
            AdSettings.wrongOrientation = false;
            // Example: a 240x320 buffer (taller than wide) on a 320x240 canvas sets the flag; a
            // square buffer never sets it.
            if (AdSettings.bufferHeight != AdSettings.bufferWidth) {
                if (AdSettings.bufferHeight > AdSettings.bufferWidth) {
                    if (this.getWidth() > this.getHeight()) {
                        AdSettings.wrongOrientation = true;
                    }
                } else if (this.getWidth() < this.getHeight()) {
                    AdSettings.wrongOrientation = true;
                }
                // wrong screen orientation: show only the hint image
                if (AdSettings.wrongOrientation) {
                    graphics2.setColor(0);
                    graphics2.fillRect(0, 0, this.getWidth(), this.getHeight());
                    Image image;
                    if ((image = AdSettings.loadImage("/wv.png")) != null) {
                        graphics2.drawImage(image, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    return;
                }
            }
            // Subtraction binds tighter than the shift, so a 360-wide canvas with a 240-wide
            // buffer translates by (360-240)>>1 = 60.
            if (AdSettings.bufferWidth < this.getWidth()) {
                graphics2.translate(this.getWidth() - AdSettings.bufferWidth >> 1, 0);
            }
            if (AdSettings.bufferHeight < this.getHeight()) {
                graphics2.translate(0, this.getHeight() - AdSettings.bufferHeight >> 1);
            }
            // The splash is cleared after drawing, so it shows for one frame and the next paint
            // takes the ready branch.
            if (AdSettings.splashImage != null) {
                graphics2.setColor(0);
                graphics2.fillRect(0, 0, AdSettings.bufferWidth, AdSettings.bufferHeight);
                graphics2.drawImage(AdSettings.splashImage, AdSettings.bufferWidth >> 1, AdSettings.bufferHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                if (AdSettings.splashOverlay != null) {
                    graphics2.drawImage(AdSettings.splashOverlay, AdSettings.bufferWidth >> 1, AdSettings.bufferHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                AdSettings.splashImage = null;
                AdSettings.splashOverlay = null;
            } else if (AdSettings.ready) {
                AdSettings.drawBackground(graphics2);
                if (AdSettings.started) {
                    Menu menu;
                    // Every branch draws the scene; the menu's screen is drawn over it only when
                    // the menu is visible and canSelect is true.
                    if ((menu = AdSettings.getMenu()) != null && !menu.hidden) {
                        if (menu.canSelect()) {
                            this.engine.drawScene(graphics2);
                            Drawable drawable;
                            if ((drawable = menu.createScreen()) != null) {
                                drawable.draw(graphics2);
                            }
                        } else {
                            this.engine.drawScene(graphics2);
                        }
                    } else {
                        this.engine.drawScene(graphics2);
                    }
                }
                if (AdSettings.showDebug) {
                    AdSettings.drawDebug(graphics2);
                }
                if (AdSettings.showHud) {
                    AdSettings.drawHud(graphics2);
                }
                // The overlay comes after the debug and HUD layers, so it is painted over both.
                if (AdSettings.started) {
                    this.engine.drawOverlay(graphics2);
                }
            }
            graphics2.setColor(0, 0, 0);
            // The translation is undone and the clip reset to the whole canvas so the bars are not
            // clipped away. With n = 60 and a 240-wide buffer, the bars cover x 0-59 and x
            // 300-359.
            if (AdSettings.bufferWidth < this.getWidth()) {
                int n = this.getWidth() - AdSettings.bufferWidth >> 1;
                graphics2.translate(-n, 0);
                graphics2.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics2.fillRect(0, 0, n, this.getHeight());
                graphics2.fillRect(AdSettings.bufferWidth + n, 0, n, this.getHeight());
            }
            if (AdSettings.bufferHeight < this.getHeight()) {
                int n = this.getHeight() - AdSettings.bufferHeight >> 1;
                graphics2.translate(0, -n);
                graphics2.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics2.fillRect(0, 0, this.getWidth(), n);
                graphics2.fillRect(0, AdSettings.bufferHeight + n, this.getWidth(), n);
            }
        }
    }

    /**
     * Resources are released before the superclass is notified.
     */
    protected final void hideNotify() {
        AdSettings.releaseResources();
        super.hideNotify();
    }

    /**
     * repaint only queues a request; serviceRepaints blocks until pending paints finish, and
     * holding repaintLock serializes this with other code that holds the lock.
     */
    public static void refresh(GameView gameView) {
        gameView.repaint();
        synchronized (gameView.engine.repaintLock) {
            gameView.serviceRepaints();
        }
    }
}
