package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import app.engine.ads.core.AdSettings;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * All tests share one MIDlet started once, so each must begin and end on the main view with the
 * hover back on item 0.
 */
public class MenuItemsTest {
    static Vector requests;

    @BeforeClass
    public static void start() {
        Game.start();
        // A null prefix refuses nothing, so every request reaches MicroEmulator and is recorded.
        requests = Game.recordPlatformRequests(null);
    }

    private static void backToMain() {
        Game.key(AdSettings.softKey2);
        assertEquals(Game.view("view.main"), AdSettings.currentView);
    }

    private static String[] record(String name) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(AdSettings.loadBytes(name)));
        // A record holds one or two UTF strings; the second is null when the bytes end after the
        // first.
        return new String[] {in.readUTF(), in.available() > 0 ? in.readUTF() : null};
    }

    @Test
    public void soundAndVibrationAreChosenAndKept() throws Exception {
        // Item 2 opens a list where items 0 and 1 set sound.item-select to 1 and 2, and items 2
        // and 3 set vibration.item-select to 1 and 2.
        Game.choose(2);
        Game.choose(1);
        assertEquals("off", AdSettings.getString("sys.sound"));
        assertEquals("2", AdSettings.getString("sound.item-select"));
        Game.choose(2);
        assertEquals("1", AdSettings.getString("vibration.item-select"));
        // game_sys stores sound first and vibration second.
        assertEquals("off", record("game_sys")[0]);
        assertEquals("on", record("game_sys")[1]);
        Game.choose(0);
        assertEquals("1", AdSettings.getString("sound.item-select"));
        Game.choose(3);
        assertEquals("2", AdSettings.getString("vibration.item-select"));
        assertEquals("snd.select", ((String[]) Game.field(new SoundPlayer(), "soundNames"))[0]);
        backToMain();
    }

    @Test
    public void theNicknameBoxStoresOnlyAnAcceptedText() throws Exception {
        Game.choose(3);
        TextInputView input = (TextInputView) AdSettings.screen;
        TextBox box = (TextBox) Display.getDisplay(AdSettings.midlet).getCurrent();
        // An empty nickname is refused: the view stays at main + 5 and the TextBox remains on the
        // display.
        box.setString("");
        input.commandAction((Command) Game.field(input, "okbutton"), box);
        // A refusal changes nothing to wait on, so a fixed pause stands in.
        Game.sleep(300);
        assertEquals(Game.view("view.main") + 5, AdSettings.currentView);
        assertTrue(Display.getDisplay(AdSettings.midlet).getCurrent() == box);

        box.setString("Ann");
        input.commandAction((Command) Game.field(input, "okbutton"), box);
        Game.waitFor(() -> AdSettings.currentView == Game.view("view.main"));
        assertEquals("Ann", AdSettings.getString("hs.nickname"));
        assertEquals("Ann", record("game_settings")[0]);

        // The pauses let the TextBox hand the display back before the next choose.
        Game.sleep(300);
        Game.choose(3);
        input = (TextInputView) AdSettings.screen;
        box = (TextBox) Display.getDisplay(AdSettings.midlet).getCurrent();
        box.setString("Bob");
        // Cancel leaves the nickname accepted before it unchanged.
        input.commandAction((Command) Game.field(input, "cancelbutton"), box);
        Game.waitFor(() -> AdSettings.currentView == Game.view("view.main"));
        assertEquals("Ann", AdSettings.getString("hs.nickname"));
        Game.sleep(300);
    }

    @Test
    public void scoresAreClearedAndSubmittedWithAHash() {
        // The score set here must be cleared by item 4, along with the hash.
        AdSettings.setString("hs.score", "12");
        Game.choose(4);
        assertEquals(Game.view("view.update-highscore"), AdSettings.currentView);
        assertEquals("146", AdSettings.getString("hs.group"));
        assertEquals("", AdSettings.getString("hs.score"));
        assertEquals("", AdSettings.getString("hs.hash"));
        backToMain();
        Game.choose(5);
        assertEquals(Game.view("view.submit-highscore"), AdSettings.currentView);
        assertTrue(AdSettings.getString("hs.hash").length() > 0);
        backToMain();
    }

    @Test
    public void removeAdsGrantsNothing() {
        assertEquals("true", AdSettings.getString("sys.adson"));
        assertEquals(null, AdSettings.getString("sys.adsoff"));
        // Item 6 stays on the main view and sets no sys.adsoff.
        Game.choose(6);
        assertEquals(Game.view("view.main"), AdSettings.currentView);
        assertEquals(null, AdSettings.getString("sys.adsoff"));
    }

    @Test
    public void helpScrollsWithItsArrows() {
        Game.choose(7);
        DesignView help = (DesignView) AdSettings.screen;
        // Item 1 of the help view is its scrolling text.
        Object text = ((Object[]) Game.field(help, "items"))[1];
        assertTrue((Boolean) Game.field(text, "startReached"));
        Game.action(Canvas.DOWN);
        Game.sleep(300);
        assertTrue((Integer) Game.field(text, "scrollOffset") > 0);
        assertFalse((Boolean) Game.field(text, "startReached"));
        // Two UPs after one DOWN: scrolling up past the start stops at offset 0.
        Game.action(Canvas.UP);
        Game.action(Canvas.UP);
        Game.sleep(300);
        assertEquals(0, ((Integer) Game.field(text, "scrollOffset")).intValue());
        // at its end the last line is in view
        for (int i = 0; i < 60 && !(Boolean) Game.field(text, "endReached"); i++) {
            Game.action(Canvas.DOWN);
        }
        // The visible height leaves an arrow plus 2 px at the top and again at the bottom, e.g.
        // 100 - 2 * (6 + 2) = 84.
        int inView = (Integer) Game.field(text, "height") - 2 * (AdSettings.arrowSize() + 2);
        assertTrue((Integer) Game.field(text, "scrollOffset") + inView > (Integer) Game.field(text, "textSize"));
        backToMain();
    }

    @Test
    public void theFacebookItemShowsItsCaptionAndOpensItsPage() {
        Game.hover(8);
        Game.waitFor(() -> "Facebook".equals(AdSettings.getDisplayText()));
        Game.action(Canvas.FIRE);
        assertTrue(requests.contains(AdSettings.getString("bravo.facebook.url")));
        // Returns the hover to item 0 for the tests after this one.
        Game.hover(0);
    }

    @Test
    public void theAnimationChangesItsFrameInTime() {
        Object anim = ((Object[]) Game.field(AdSettings.screen, "items"))[3];
        // Frame 1 then frame 0 shows that the frames cycle; each wait has its own 10 s limit.
        Game.waitFor(() -> ((Integer) Game.field(anim, "frameIndex")).intValue() == 1);
        Game.waitFor(() -> ((Integer) Game.field(anim, "frameIndex")).intValue() == 0);
    }
}
