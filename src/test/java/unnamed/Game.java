package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import app.engine.ads.core.AdSettings;
import org.microemu.app.Headless;

/**
 * Starts unnamed.MIDletEntry in-process under MicroEmulator and drives it through its canvas.
 */
final class Game {
    /**
     * Polled by waitFor until it holds; a lambda over AdSettings state is the usual form.
     */
    interface Condition {
        boolean holds();
    }

    private Game() {
    }

    // Starts the MIDlet once per test JVM and waits for the main view.
    static void start() {
        start("memory");
    }

    static void start(String rms) {
        // Launches the MIDlet only while none is running, so repeated calls from several test
        // classes share one instance.
        if (AdSettings.midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "unnamed.MIDletEntry"});
        }
        // Waits until the main view is current and no view change is still pending; -2 is the
        // default if "view.main" is not set.
        waitFor(() -> AdSettings.currentView == AdSettings.getInt("view.main", -2) && !AdSettings.hasView());
        // Three ticks let the loop settle after the view switch before the first key arrives.
        sleep(3 * AdSettings.tickMillis);
    }

    // Ends the running MIDlet and starts a new one on the same record stores.
    static void restart(String rms) throws Exception {
        // Clearing midlet after destroyApp is what makes start launch a new one instead of only
        // waiting.
        org.microemu.MIDletBridge.getMIDletAccess(AdSettings.midlet).destroyApp(true);
        AdSettings.midlet = null;
        start(rms);
    }

    static void waitFor(Condition condition) {
        // After 10 s the assertion fails the test rather than letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            // An interrupt is swallowed, so the sleep may end early.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // Presses and releases a key code, then lets the loop run a few ticks.
    static void key(int code) {
        // Keys are pressed only with no view change pending, and the call returns only once any
        // change the key caused has finished.
        waitFor(() -> !AdSettings.hasView());
        GameView canvas = AdSettings.midlet.getCanvas();
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        sleep(3 * AdSettings.tickMillis);
        waitFor(() -> !AdSettings.hasView());
    }

    // Presses the key of a game action (Canvas.UP, Canvas.FIRE, ...).
    static void action(int gameAction) {
        key(AdSettings.midlet.getCanvas().getKeyCode(gameAction));
    }

    // Moves a list's hover to the item and selects it with the left soft key.
    static void choose(int item) {
        hover(item);
        key(AdSettings.softKey1);
    }

    static void hover(int item) {
        // Each UP or DOWN must move the hover by one toward the item; these loops have no limit of
        // their own.
        while (AdSettings.getInt("sys.menu.hover", -1) < item) {
            action(Canvas.DOWN);
        }
        while (AdSettings.getInt("sys.menu.hover", -1) > item) {
            action(Canvas.UP);
        }
    }

    // The image's colour at (x, y), without alpha.
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, e.g. 0xFFFF0000 becomes 0xFF0000.
        return rgb[0] & 0xffffff;
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only the runtime class itself, not fields declared in a
            // superclass.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            // Reflection failures surface as a test failure, not a checked exception.
            throw new AssertionError(e);
        }
    }

    // Records the MIDlet's platform requests on their way to MicroEmulator; those starting with
    // the refused prefix fail as on a phone that cannot serve them.
    static java.util.Vector recordPlatformRequests(final String refused) {
        final java.util.Vector requests = new java.util.Vector();
        // The real emulator is captured before it is replaced, so the proxy can forward every call
        // to it.
        final org.microemu.MicroEmulator emulator = org.microemu.MIDletBridge.getMicroEmulator();
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                org.microemu.MicroEmulator.class.getClassLoader(), new Class[] {org.microemu.MicroEmulator.class},
                (proxy, method, args) -> {
                    // Only platformRequest is recorded; every other call goes straight to the real
                    // emulator.
                    if (method.getName().equals("platformRequest")) {
                        requests.addElement(args[0]);
                        // With refused null no request fails; a refused request is still recorded.
                        if (refused != null && ((String) args[0]).startsWith(refused)) {
                            throw new javax.microedition.io.ConnectionNotFoundException();
                        }
                    }
                    return method.invoke(emulator, args);
                }));
        return requests;
    }

    static int view(String name) {
        // Unknown view names give -2.
        return AdSettings.getInt(name, -2);
    }

    // A view of 176x200 whose <design> holds the given items.
    static DesignView design(String items) {
        DesignView view = new DesignView();
        view.setBounds(0, 0, 176, 200);
        // The items are wrapped in <view><design> before parsing.
        view.init(176, 200, new XmlParser().parse("<view><design>" + items + "</design></view>").findChild("view", new int[] {1}), false);
        return view;
    }

    // The first item of a view.
    static Object first(DesignView view) {
        return ((Object[]) field(view, "items"))[0];
    }
}
