package app.engine.ads.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Drawable;
import unnamed.DesignView;
import unnamed.GameView;
import unnamed.ListScreen;
import unnamed.Menu;
import unnamed.ResourceCache;
import unnamed.Services;
import unnamed.UiBridge;
import unnamed.XmlNode;
import unnamed.XmlParser;

/**
 * The engine of the game: settings, records, XML designs, images, the clip stack, the soft key
 * bar, the views of /app.xml and the loop that GameView drives.
 */
public class AdSettings implements Runnable {
    /**
     * Marks no view: nothing requested, nothing shown, or a soft key linked to nothing.
     */
    public static final int noView = -1;
    /**
     * Key codes that handleKey treats as the left and right soft keys. They bypass getGameAction
     * and carry action 0.
     */
    public static final int softKey1 = -6;
    public static final int softKey2 = -7;
    /**
     * Sleep between loop ticks, so the 500 ms blink flips about every fifth tick.
     */
    public static final int tickMillis = 100;
    /**
     * Prefix of record store names. The base class saves sound and vibration under "game_sys".
     */
    public static final String storePrefix = "game";

    public static String appId;
    public static int bufferWidth;
    public static int screenWidth;
    public static int bufferHeight;
    public static int screenHeight;
    public static int contentHeight;
    public static int textY;
    public static int currentView = noView;
    /**
     * Set by showView and taken by the loop on its next tick. If several requests arrive within
     * one tick, only the last is shown.
     */
    public static int requestedView = noView;
    public static boolean ready;
    public static boolean started;
    public static boolean wrongOrientation;
    public static Image splashImage;
    public static Image splashOverlay;
    public static boolean showDebug;
    public static boolean showHud;
    public static boolean leftLabelBold;
    public static boolean fullScreen;
    public static Random random;
    public static app.framework.base.core.AdSettings midlet;
    public static AdSettings instance;
    public static Drawable screen;

    public Object repaintLock;
    public Object keyLock;
    public GameView display;

    /**
     * Hashtable refuses null keys and values, so setString with either one null throws
     * NullPointerException.
     */
    private static Hashtable settings = new Hashtable();
    private static Hashtable images = new Hashtable();
    /**
     * Stack of saved clip rectangles. Each pushClip needs one popClip.
     */
    private static Vector clips = new Vector();
    private static XmlNode appNode;
    private static ListScreen menu;
    private static String leftLabel = "";
    private static String rightLabel = "";
    private static int leftView = noView;
    private static int rightView = noView;
    /**
     * 1 shows the soft key bar. Any other value makes drawOverlay draw nothing.
     */
    private static int softKeyMode = 1;
    private static String caption = "";
    private static boolean captionBold;
    private static boolean blink;
    private static boolean busy;

    // ---- settings

    public static String getString(String key) {
        return (String) settings.get(key);
    }

    public static String getString(String key, String def) {
        String value = getString(key);
        return value != null ? value : def;
    }

    public static String getProp(String key, String def) {
        return getString(key, def);
    }

    /**
     * A missing or non-decimal value gives def, because parseInt throws on null and on text such
     * as "abc" or "0x10".
     */
    public static int getInt(String key, int def) {
        try {
            return Integer.parseInt(getString(key));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * The -1 default equals noView.
     */
    public static int getInt(String key) {
        return getInt(key, -1);
    }

    public static int getViewId(String key) {
        return getInt(key, noView);
    }

    public static void setString(String key, String value) {
        settings.put(key, value);
    }

    public static void setProp(String key, String value) {
        setString(key, value);
    }

    /**
     * Stores through the MIDlet base. With notify, onSettingChanged then runs with the new value
     * already stored.
     */
    public static void setString(String key, String value, boolean notify) {
        app.framework.base.core.AdSettings.setString(key, value, notify);
    }

    // The user's and the widgets' changes: the MIDlet hears of them.
    public static void setValue(String key, String value) {
        setString(key, value, true);
    }

    // Stores each "key:value" line of the text.
    public static void parseValues(String text) {
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // One trailing '\r' is cut, so CRLF text reads the same as LF text.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Only the first colon splits, so "a:b:c" stores key "a" with value "b:c". Lines
            // without a colon are skipped.
            int colon = line.indexOf(':');
            if (colon >= 0) {
                setString(line.substring(0, colon), line.substring(colon + 1));
            }
        }
    }

    public static void loadLevel(String name) {
        byte[] data = readResource("/" + name);
        if (data != null) {
            // Decoded with the platform default charset, unlike loadXml, which reads UTF-8.
            parseValues(new String(data));
        }
    }

    /**
     * Keeps empty pieces, trailing ones too: split("a,,b,", ',') gives "a", "", "b", "". An empty
     * string gives one empty piece, so the result is never empty.
     */
    public static String[] split(String s, char c) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(c, start)) >= 0) {
            pieces.addElement(s.substring(start, end));
            start = end + 1;
        }
        pieces.addElement(s.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    public static String urlEncode(String s) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            // Without UTF-8 support the platform default encoding is used instead.
            bytes = s.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // The mask makes bytes above 127 positive, so b >> 4 and b & 15 each stay within 0..15
            // and index the hex digits. For example é (C3 A9) gives "%C3%A9".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '~') {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    // ---- XML and resources

    public static byte[] readResource(String path) {
        // Read through the MIDlet's class, so a leading "/" names a path from the JAR root. Gives
        // null for a missing resource or a read error.
        InputStream in = midlet.getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives null when the resource is missing or the parse throws.
     */
    public static XmlNode loadXml(String path) {
        byte[] data = readResource(path);
        if (data == null) {
            return null;
        }
        try {
            return new XmlParser().parse(new String(data, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    // A value "$name" stands for setting "name" where that setting exists.
    private static String resolve(String value) {
        // A "$name" whose setting is missing stays as written, "$" included.
        if (value != null && value.startsWith("$")) {
            String setting = getString(value.substring(1));
            if (setting != null) {
                return setting;
            }
        }
        return value;
    }

    /**
     * Gives null for a null node, a node without attributes or a missing attribute. "$" values are
     * resolved.
     */
    public static String getAttribute(XmlNode node, String name) {
        if (node == null || node.attributes == null) {
            return null;
        }
        return resolve((String) node.attributes.get(name));
    }

    /**
     * A missing or non-numeric attribute gives noView, so a view without lsk-view links nowhere.
     */
    public static int getIntAttribute(XmlNode node, String name) {
        try {
            return Integer.parseInt(getAttribute(node, name));
        } catch (Exception e) {
            return noView;
        }
    }

    /**
     * Joins only the node's text children, skipping child elements, then trims and resolves the
     * whole. node must not be null.
     */
    public static String getText(XmlNode node) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; node.children != null && i < node.children.children.size(); i++) {
            XmlNode child = (XmlNode) node.children.childAt(i);
            if (child.name == null && child.text != null) {
                text.append(child.text);
            }
        }
        return resolve(text.toString().trim());
    }

    // ---- records

    public static byte[] loadBytes(String name) {
        // Record ids of a new store start at 1, so record 1 is the first record saved.
        return loadBytesAt(name, 1);
    }

    public static byte[] loadBytesAt(String name, int id) {
        try {
            // Opened without creating it, so a missing store or record gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Replaces the store by one holding only the data (record 1).
    public static void storeBytes(String name, byte[] data) {
        // Deleting first makes the new record the store's first, id 1, which loadBytes reads.
        deleteBytes(name);
        saveBytes(name, data);
    }

    /**
     * Appends a record and returns its id, or -1 on failure.
     */
    public static int saveBytes(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                return store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    // Replaces record 2: the index of a ResourceCache store.
    public static void writeBytes(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // setRecord only replaces. If record 2 does not exist yet, the call throws and the
                // write is dropped.
                store.setRecord(2, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void deleteBytes(String name) {
        try {
            // A missing store is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    // ---- images, fonts, drawing

    public static Image loadImage(String path) {
        // Cached under its path until releaseResources empties the table.
        return app.framework.base.core.AdSettings.fetchImage(path, true);
    }

    public static Image getCachedImage(String name) {
        return (Image) images.get(name);
    }

    public static void cacheImage(String name, Image image) {
        images.put(name, image);
    }

    /**
     * Gives null when data is null or not a decodable image. Otherwise the image is also cached
     * under name.
     */
    public static Image createImage(String name, byte[] data) {
        try {
            Image image = Image.createImage(data, 0, data.length);
            cacheImage(name, image);
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    public static void releaseResources() {
        images.clear();
    }

    /**
     * Only "$bold" and "$header" select a font. Any other name, "" included, gives the default
     * font.
     */
    public static Font getFont(String name) {
        if ("$bold".equals(name)) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        if ("$header".equals(name)) {
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }
        return Font.getDefaultFont();
    }

    /**
     * clipRect intersects with the current clip, so nested clips only shrink. The previous clip is
     * saved for popClip to restore.
     */
    public static void pushClip(Graphics g, int x, int y, int w, int h) {
        clips.addElement(new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
        g.clipRect(x, y, w, h);
    }

    public static void popClip(Graphics g) {
        // Popping an empty stack does nothing.
        if (!clips.isEmpty()) {
            int[] clip = (int[]) clips.lastElement();
            clips.removeElementAt(clips.size() - 1);
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
    }

    /**
     * Leaves its clip pushed. The caller pops it with popClip after drawing inside.
     */
    public static void drawBackground(Graphics g, int x, int y, int w, int h) {
        pushClip(g, x, y, w, h);
        // The colour setting is parsed as decimal, so hex text like "#ff0000" fails and gives
        // black.
        g.setColor(getInt("sys.bg-color", 0));
        g.fillRect(x, y, w, h);
    }

    /**
     * Fills the whole buffer and leaves the clip alone.
     */
    public static void drawBackground(Graphics g) {
        g.setColor(getInt("sys.bg-color", 0));
        g.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Matches the arrows below: each triangle reaches 4 px from (x, y), with an 8 px base through
     * that point.
     */
    public static int arrowSize() {
        return 4;
    }

    public static void drawUp(Graphics g, int x, int y) {
        g.fillTriangle(x, y - 4, x - 4, y, x + 4, y);
    }

    public static void drawDown(Graphics g, int x, int y) {
        g.fillTriangle(x, y + 4, x - 4, y, x + 4, y);
    }

    public static void drawLeft(Graphics g, int x, int y) {
        g.fillTriangle(x - 4, y, x, y - 4, x, y + 4);
    }

    public static void drawRight(Graphics g, int x, int y) {
        g.fillTriangle(x + 4, y, x, y - 4, x, y + 4);
    }

    // The blink toggle, flipped every 500 ms by the loop.
    public static boolean isBlinkOn() {
        return blink;
    }

    public static boolean isHoverEnabled() {
        // Hover is off while the menu can select, since the menu then takes every key.
        return menu == null || !menu.canSelect();
    }

    public static void drawDebug(Graphics g) {
        Runtime runtime = Runtime.getRuntime();
        g.setColor(0xffffff);
        g.setFont(getFont(""));
        g.drawString(runtime.freeMemory() / 1024 + "/" + runtime.totalMemory() / 1024 + "k", 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawHud(Graphics g) {
        g.setColor(0xffffff);
        g.setFont(getFont(""));
        g.drawString("" + currentView, bufferWidth, 0, Graphics.TOP | Graphics.RIGHT);
    }

    // ---- soft keys and caption

    public static String getLeftLabel() {
        return leftLabel;
    }

    /**
     * Leaves the bold flag as it was.
     */
    public static void setLeftLabel(String label) {
        leftLabel = label;
    }

    public static void setLeftLabel(String label, boolean bold) {
        leftLabel = label;
        leftLabelBold = bold;
    }

    public static int getLeftView() {
        return leftView;
    }

    public static void setLeftView(int view) {
        leftView = view;
    }

    public static String getRightLabel() {
        return rightLabel;
    }

    public static void setRightLabel(String label) {
        rightLabel = label;
    }

    public static int getRightView() {
        return rightView;
    }

    public static void setRightView(int view) {
        rightView = view;
    }

    public static int getListFallbackMode() {
        return getInt("sys.list.fallback", 0);
    }

    public static void setSoftKeyMode(int mode) {
        softKeyMode = mode;
    }

    /**
     * Active shows the bar (mode 1). setAdActive is the inverse: it hides the bar while an ad is
     * active.
     */
    public static void setActive(boolean active) {
        setSoftKeyMode(active ? 1 : 0);
    }

    public static void setAdActive(boolean active) {
        setSoftKeyMode(active ? 0 : 1);
    }

    public static void setCaption(String text, boolean bold) {
        caption = text;
        captionBold = bold;
    }

    public static String getDisplayText() {
        return caption != null ? caption : "";
    }

    // A label "$x" stands for setting "sys.str.x", or for "x" when that is missing.
    private static String labelText(String label) {
        if (label != null && label.startsWith("$")) {
            return getString("sys.str." + label.substring(1), label.substring(1));
        }
        // A null label draws as empty text.
        return label != null ? label : "";
    }

    // ---- views

    public static void showView(int id) {
        // Only records the request. The loop shows the view under keyLock on its next tick.
        requestedView = id;
    }

    public static boolean hasView() {
        return requestedView != noView;
    }

    public static int getCurrentView() {
        return currentView;
    }

    public static Drawable createCustomItem(String name) {
        return midlet.createScreen(name);
    }

    public static Menu getMenu() {
        return menu;
    }

    /**
     * Only "pharo.data" has a store, a new ResourceCache on each call. Other names give null.
     */
    public static UiBridge getStore(String name) {
        return "pharo.data".equals(name) ? new ResourceCache() : null;
    }

    /**
     * Gives false when platformRequest throws.
     */
    public static boolean openUrl(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean call(String number) {
        return openUrl("tel:" + number);
    }

    public static boolean sendSms(String number, String text) {
        return openUrl("sms:" + number + "?body=" + urlEncode(text));
    }

    public static void exitApp() {
        midlet.notifyDestroyed();
    }

    public static boolean isPaused() {
        return midlet.paused;
    }

    public static boolean isSoundOn() {
        // Sound is on unless the setting is exactly "off", so a missing setting means on.
        return !"off".equals(getString("sys.sound"));
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void setBusy(boolean value) {
        busy = value;
    }

    // ---- the engine instance, driven by GameView

    public static GameView getDisplayable(AdSettings engine) {
        return engine.display;
    }

    /**
     * Sizes the screen, reads /app.xml, restores saved settings and starts the loop thread. The
     * steps run in this order because each reads what the earlier ones set.
     */
    public static void startApp(AdSettings engine) {
        engine.display = midlet.getCanvas();
        bufferWidth = screenWidth = engine.display.getWidth();
        bufferHeight = engine.display.getHeight();
        // The soft key bar takes one default-font line plus 2 px. A 320 px canvas with a 16 px
        // font leaves 302 px for views.
        screenHeight = contentHeight = textY = bufferHeight - (getFont("").getHeight() + 2);
        // Copied to the base class, whose bottomInset reads fullHeight - screenHeight.
        app.framework.base.core.AdSettings.screenWidth = screenWidth;
        app.framework.base.core.AdSettings.screenHeight = screenHeight;
        app.framework.base.core.AdSettings.fullHeight = bufferHeight;

        appNode = loadXml("/app.xml").findChild("app", new int[] {1});
        int firstView = noView;
        // Globals become settings before any sys.* value below is read. The first <view> is kept
        // as the start view in case view.start is unset.
        for (int i = 0; i < appNode.children.children.size(); i++) {
            XmlNode node = (XmlNode) appNode.children.childAt(i);
            if ("global".equals(node.name)) {
                setString(getAttribute(node, "name"), getAttribute(node, "value"));
            } else if ("view".equals(node.name) && firstView == noView) {
                firstView = getIntAttribute(node, "id");
            }
        }
        appId = getString("sys.app-id");
        showDebug = "true".equals(getString("sys.debug"));
        showHud = "true".equals(getString("sys.hud"));
        // Runs after the globals, so saved sound and vibration choices override the app.xml
        // values.
        midlet.setupLayout();
        // Stored again with notify, so the MIDlet hears the values now in force.
        app.framework.base.core.AdSettings.setString("sys.sound", getString("sys.sound"), true);
        app.framework.base.core.AdSettings.setString("sys.vibration", getString("sys.vibration"), true);
        Services.init();
        menu = new ListScreen();
        menu.loadDefaultMenu();
        splashImage = loadImage("/splash.png");
        // view.start may itself come from a global.
        showView(getInt("view.start", firstView));
        ready = started = true;
        // Started last, so the loop finds appNode, menu and the requested view already set.
        new Thread(engine).start();
    }

    /**
     * Every 100 ms, unless paused: shows a requested view, flips the blink, updates the menu or
     * the screen, and refreshes the display. Ends once the MIDlet is destroyed.
     */
    public void run() {
        app.framework.base.core.AdSettings running = midlet;
        long blinkTime = System.currentTimeMillis();
        while (!running.destroyed) {
            // While paused, the loop still wakes every tick but does nothing.
            if (!running.paused) {
                // The view switch, blink and update hold keyLock together, so no other holder of
                // the lock sees them half done.
                synchronized (keyLock) {
                    if (requestedView != noView) {
                        show(requestedView);
                    }
                    // Checked once per tick, so the flip comes at the first tick 500 ms or more
                    // after the last one.
                    if (System.currentTimeMillis() - blinkTime >= 500) {
                        blink = !blink;
                        blinkTime = System.currentTimeMillis();
                    }
                    // While the menu can select, it is updated instead of the screen.
                    if (menu.canSelect()) {
                        menu.createScreen().onUpdate();
                    } else if (screen != null) {
                        screen.onUpdate();
                    }
                }
                // The refresh runs outside the lock.
                GameView.refresh(display);
            }
            try {
                Thread.sleep(tickMillis);
            } catch (InterruptedException e) {
            }
        }
    }

    // Shows the <view> of /app.xml with the given id; unknown ids are dropped.
    private static void show(int id) {
        // Cleared first, so an unknown id is dropped rather than retried every tick.
        requestedView = noView;
        XmlNode node = null;
        for (int i = 0; i < appNode.children.children.size() && node == null; i++) {
            XmlNode child = (XmlNode) appNode.children.childAt(i);
            if ("view".equals(child.name) && getIntAttribute(child, "id") == id) {
                node = child;
            }
        }
        if (node == null) {
            return;
        }
        // The old view is hidden before the soft key state is reset from the new view's
        // attributes.
        if (screen != null) {
            screen.setFocus(true);
            screen.onHide();
        }
        leftLabel = getAttribute(node, "lsk");
        leftLabel = leftLabel != null ? leftLabel : "";
        rightLabel = getAttribute(node, "rsk");
        rightLabel = rightLabel != null ? rightLabel : "";
        // A missing lsk-view or rsk-view gives noView, leaving that soft key to the view.
        leftView = getIntAttribute(node, "lsk-view");
        rightView = getIntAttribute(node, "rsk-view");
        leftLabelBold = false;
        softKeyMode = 1;
        fullScreen = false;
        int previous = currentView;
        currentView = id;
        // The MIDlet hears of the switch, with the previous id, before the new view is built.
        app.framework.base.core.AdSettings.viewShown(id, previous);
        String name = getAttribute(node, "class");
        // A view without a class is a DesignView. With one, the MIDlet's createScreen builds it.
        Drawable view = name != null ? createCustomItem(name) : new DesignView();
        // Views get the area above the soft key bar.
        view.setBounds(0, 0, bufferWidth, screenHeight);
        view.init(bufferWidth, screenHeight, node, true);
        view.onShow();
        // Assigned last, so during init and onShow, screen still refers to the hidden view.
        screen = view;
    }

    /**
     * A selecting menu takes every key. Otherwise a pressed left or right soft key jumps to its
     * linked view, and a right soft key without one opens the menu when it can show. Everything
     * else, releases included, goes to the current screen.
     */
    public void handleKey(boolean pressed, int code) {
        // Soft keys carry action 0 instead of a game action.
        int action = code == softKey1 || code == softKey2 ? 0 : display.getGameAction(code);
        Drawable target = screen;
        if (menu.canSelect()) {
            target = menu.createScreen();
        } else if (pressed && code == softKey1 && leftView != noView) {
            showView(leftView);
            return;
        } else if (pressed && code == softKey2 && rightView != noView) {
            showView(rightView);
            return;
        } else if (pressed && code == softKey2 && menu.canShow()) {
            menu.onEnter();
            return;
        }
        if (target == null) {
            return;
        }
        if (pressed) {
            target.onTouch(code, action);
        } else {
            target.onTouchReleased(code, action);
        }
    }

    public void drawScene(Graphics g) {
        // The caption lasts one paint: emptied here, it shows only if set again during this paint.
        caption = "";
        app.framework.base.core.AdSettings.paintScreen(g);
    }

    // The soft key bar under the view: left label, right label and the caption between them.
    public void drawOverlay(Graphics g) {
        if (softKeyMode != 1) {
            return;
        }
        // Resets any clip the view left, so the bar is drawn over the full width.
        g.setClip(0, 0, bufferWidth, bufferHeight);
        // In full screen the labels draw over the view, without the black strip.
        if (!fullScreen) {
            g.setColor(0);
            g.fillRect(0, screenHeight, bufferWidth, bufferHeight - screenHeight);
        }
        g.setColor(0xffffff);
        g.setFont(leftLabelBold ? getFont("$bold") : getFont(""));
        // Labels sit 1 px in from the bottom corners, with the caption centred between them.
        g.drawString(labelText(leftLabel), 1, bufferHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.setFont(getFont(""));
        g.drawString(labelText(rightLabel), bufferWidth - 1, bufferHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        g.setFont(captionBold ? getFont("$bold") : getFont(""));
        g.drawString(getDisplayText(), bufferWidth >> 1, bufferHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
