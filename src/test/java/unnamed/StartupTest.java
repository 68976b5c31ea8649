package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import app.engine.ads.core.AdSettings;
import org.junit.Test;

public class StartupTest {
    @Test
    public void startsOnTheMainMenuAndMovesItsHover() {
        // Starts the MIDlet only if no other test class has.
        Game.start();
        assertEquals(Game.view("view.main"), AdSettings.currentView);
        // The 150 px menu is centred, e.g. on a 240 px screen x is 120 - 75 = 45.
        assertEquals(AdSettings.screenWidth / 2 - 75, AdSettings.getInt("sz-menu-x", -1));
        assertEquals(150, AdSettings.getInt("sz-menu-w", -1));
        assertEquals(AdSettings.bufferHeight, AdSettings.getInt("sz-full-h", -1));
        assertTrue(AdSettings.screen instanceof DesignView);
        assertEquals("0", AdSettings.getString("sys.menu.hover"));
        Game.action(Canvas.DOWN);
        assertEquals("1", AdSettings.getString("sys.menu.hover"));
        Game.action(Canvas.UP);
        assertEquals("0", AdSettings.getString("sys.menu.hover"));
    }
}
