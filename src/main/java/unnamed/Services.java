/*
 * Sets shared ad properties at startup and hands out views by string key, all through static
 * state. init loads the inventory, marks properties, then turns ads off when a loaded entry has
 * status 4. getService routes known keys to the screen or to fixed views.
 */
package unnamed;

import app.engine.ads.core.AdSettings;

public final class Services
{
    private static BaseScreen screen = new BaseScreen();

    private static DoneView startView = new DoneView();
    private static DoneView iapView = new DoneView();

    
    private static InventoryStore inventory = new InventoryStore();
    private static CacheProbe cacheProbe = new CacheProbe();

    public static void noop() {
    }

    public static void init()
    {
        if ("sys.lc.lb".compareTo("pharo.lc.lb") == 0 || "sys.lc.lb".compareTo("pharo.lc.submitscore") == 0) {
            AdSettings.setProp("sys.lc.lb", "*");
        }
        String key = "sys.lc.vg";
        boolean handled;
        if (key.compareTo("sys.lc.vg") == 0) {
            inventory.loadInventory();
            handled = true;
        } else {
            handled = false;
        }
        if (handled) {
            AdSettings.setProp("sys.lc.vg", "*");
        }
        
        CacheProbe.hasCacheEntry();
        AdSettings.setProp("sys.lc.vc","*");
        // The "sys.lc.vg" property is only non-empty here if the inventory branch above stored it.
        if (AdSettings.getProp("sys.lc.vg", "").length() > 0) {
            // Copies the entries into an array, casting each to Achievement; another element type
            // throws ClassCastException.
            Achievement ea[] = new Achievement[inventory.entries.size()];
            int count = ea.length;
            for (int index = 0; index < count; index++) {
                ea[index] = (Achievement) inventory.entries.elementAt(index);
            }
            for (int i = 0; i < ea.length; i++) {
                // Status 4 sets ads off and clears ads on; later matches only repeat the same
                // writes.
                if (ea[i].getStatus() == 4) {
                    AdSettings.setProp("sys.adsoff","true");
                    AdSettings.setProp("sys.adson","");
                }
            }
        }
    }

    /**
     * Returns null for unrecognised keys and throws NullPointerException for a null key; start and
     * iap return the same shared instances on every call.
     */
    public static Drawable getService(String s)
    {
        Drawable runnable = null;
        if (s.compareTo("pharo.lc.lb") == 0) {
            runnable = screen.selectView(s);
        }
        else if (s.compareTo("pharo.lc.submitscore") == 0) {
            runnable = screen.selectView(s);
        }
        else if (s.compareTo("pharo.lc.start") == 0) {
            runnable = startView;
        }
        else if (s.compareTo("pharo.lc.iap") == 0) {
            runnable = iapView;
        }
        return runnable;
    }
}
