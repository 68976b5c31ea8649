package app.framework.base.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.DesignView;
import unnamed.Drawable;
import unnamed.GameView;
import unnamed.LoadingView;
import unnamed.Services;
import unnamed.SoundPlayer;

/**
 * The MIDlet base of the game: the hooks MIDletEntry overrides and the statics the game's
 * classes reach the engine (app.engine.ads.core.AdSettings) through.
 */
public abstract class AdSettings extends MIDlet {
    /**
     * Copies of the sizes the engine sets in its startApp.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int fullHeight;
    /**
     * Equals the engine's "game", so saved settings go to store "game_sys".
     */
    public static final String storagePrefix = app.engine.ads.core.AdSettings.storePrefix;
    public static final int noView = -1;
    public static int defaultMode = noView;

    public boolean paused;
    public boolean destroyed;
    private GameView canvas;

    public static int getInt(String key, int def) {
        return app.engine.ads.core.AdSettings.getInt(key, def);
    }

    public static String getString(String key) {
        return app.engine.ads.core.AdSettings.getString(key);
    }

    public static String getString(String key, String def) {
        return app.engine.ads.core.AdSettings.getString(key, def);
    }

    public static String getStringOr(String key, String def) {
        return getString(key, def);
    }

    public static String getAttribute(unnamed.XmlNode node, String name) {
        return app.engine.ads.core.AdSettings.getAttribute(node, name);
    }

    public static String[] split(String s, char c) {
        return app.engine.ads.core.AdSettings.split(s, c);
    }

    public static void showView(int view) {
        app.engine.ads.core.AdSettings.showView(view);
    }

    // Stores a setting; with notify the running MIDlet hears of the change.
    public static void setString(String key, String value, boolean notify) {
        // Stored before the notice, so onSettingChanged reads the new value. notify needs the
        // MIDlet already set.
        app.engine.ads.core.AdSettings.setString(key, value);
        if (notify) {
            app.engine.ads.core.AdSettings.midlet.onSettingChanged(key, value);
        }
    }

    public static byte[] loadBytesAt(String name, int id) {
        return app.engine.ads.core.AdSettings.loadBytesAt(name, id);
    }

    public static byte[] loadBytes(String name) {
        return app.engine.ads.core.AdSettings.loadBytes(name);
    }

    public static byte[] loadRecord(String name) {
        return loadBytes(name);
    }

    public static void storeBytes(String name, byte[] data) {
        app.engine.ads.core.AdSettings.storeBytes(name, data);
    }

    // An image from the engine's table, else from the loadImage hook (kept in the table when asked).
    public static Image fetchImage(String path, boolean cache) {
        Image image = app.engine.ads.core.AdSettings.getCachedImage(path);
        if (image == null) {
            image = app.engine.ads.core.AdSettings.midlet.loadImage(path);
            // Without cache the table stays as it was, and each call loads the image again.
            if (cache && image != null) {
                app.engine.ads.core.AdSettings.cacheImage(path, image);
            }
        }
        return image;
    }

    /**
     * Height of the soft key bar: one font line plus 2 px.
     */
    public static int bottomInset() {
        return fullHeight - screenHeight;
    }

    /**
     * Record layout is sound then vibration as UTF strings, the order setupLayout reads. A missing
     * setting is saved as "". Failures are dropped.
     */
    public static void flushSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(getString("sys.sound", ""));
            out.writeUTF(getString("sys.vibration", ""));
            // storeBytes replaces the store, so the data becomes record 1, the one loadBytes
            // reads.
            storeBytes(storagePrefix + "_sys", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public static void vibrate() {
        Display.getDisplay(app.engine.ads.core.AdSettings.midlet).vibrate(200);
    }

    public static void paintScreen(Graphics g) {
        app.engine.ads.core.AdSettings.midlet.paint(g);
    }

    public static void viewShown(int view, int previous) {
        app.engine.ads.core.AdSettings.midlet.onViewEvent(view, previous);
    }

    protected void startApp() {
        // MIDP calls startApp again after each pause. The guard builds the engine and canvas only
        // once; later calls just resume and show the canvas.
        if (canvas == null) {
            // Set before the engine instance, since engine code reaches the MIDlet through this
            // field.
            app.engine.ads.core.AdSettings.midlet = this;
            app.engine.ads.core.AdSettings.instance = new app.engine.ads.core.AdSettings();
            canvas = new GameView(app.engine.ads.core.AdSettings.instance);
        }
        paused = false;
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        // Only a flag: the loop keeps sleeping and skips its work while it is set.
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // The loop ends after its current tick.
        destroyed = true;
    }

    public GameView getCanvas() {
        return canvas;
    }

    protected void onViewEvent(int view, int previous) {
    }

    /**
     * Gives null when the image is missing or can't be decoded. Subclasses may load images
     * differently.
     */
    protected Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public Drawable createScreen(String name) {
        // Names must match exactly. "pharo.lc." names go to Services, and anything else gives
        // null.
        if (name.compareTo("pharo.design") == 0) {
            return new DesignView();
        }
        if (name.compareTo("pharo.loading") == 0) {
            return new LoadingView();
        }
        if (name.startsWith("pharo.lc.")) {
            return Services.getService(name);
        }
        return null;
    }

    // Reads the saved sound and vibration choices back into the settings.
    public void setupLayout() {
        byte[] data = loadBytes(storagePrefix + "_sys");
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // Read in the order flushSettings writes. A short record keeps the sound value and
                // leaves vibration as it was.
                app.engine.ads.core.AdSettings.setString("sys.sound", in.readUTF());
                app.engine.ads.core.AdSettings.setString("sys.vibration", in.readUTF());
            } catch (Exception e) {
            }
        }
    }

    protected void onSettingChanged(String key, String value) {
        // Only a non-empty "sys.menu.select" gives feedback, and each kind only when its setting
        // is 1. value must not be null.
        if (key.compareTo("sys.menu.select") == 0 && value.length() > 0) {
            if (getInt("sound.item-select", 0) == 1) {
                SoundPlayer.playSound("snd.select", false);
            }
            if (getInt("vibration.item-select", 0) == 1) {
                vibrate();
            }
        }
    }

    protected void paint(Graphics g) {
        // With no screen yet, nothing is painted.
        if (app.engine.ads.core.AdSettings.screen != null) {
            app.engine.ads.core.AdSettings.screen.draw(g);
        }
    }
}
