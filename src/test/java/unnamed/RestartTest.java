package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import app.engine.ads.core.AdSettings;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a restart of the MIDlet keeps: record stores on file, in a home folder of the test's own.
 */
public class RestartTest {
    @BeforeClass
    public static void start() throws Exception {
        // user.home must point at the new folder before the first start, so the file record stores
        // begin empty.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        Game.start("file");
    }

    @Test
    public void aSolvedLevelSurvivesARestart() throws Exception {
        // Cleared so the "1" read after the restart comes from this run's solve.
        AdSettings.setString("progress.start", "");
        PipeGame board = RulesTest.load("start", 1, 1);
        for (int i = 0; i < PlayTest.SOLUTION.length; i++) {
            // The level is solved on a PipeGame object directly, not through the canvas.
            RulesTest.trace(board, PlayTest.SOLUTION[i], true);
        }
        board.update();
        assertEquals("Next Level", AdSettings.getLeftLabel());

        Game.restart("file");
        assertEquals("1", AdSettings.getString("progress.start"));
        Game.key(AdSettings.softKey1);
        assertEquals(Game.view("view.level"), AdSettings.currentView);
        assertEquals(1, ((byte[]) Game.field(AdSettings.screen, "stars"))[0]);
        Game.key(AdSettings.softKey2);
    }

    @Test
    public void soundVibrationAndNicknameSurviveARestart() throws Exception {
        Game.choose(2);
        Game.choose(1);
        Game.choose(2);
        Game.key(AdSettings.softKey2);
        Game.choose(3);
        TextInputView input = (TextInputView) AdSettings.screen;
        TextBox box = (TextBox) Display.getDisplay(AdSettings.midlet).getCurrent();
        box.setString("Ann");
        input.commandAction((Command) Game.field(input, "okbutton"), box);
        Game.waitFor(() -> AdSettings.currentView == Game.view("view.main"));
        // Cleared only in memory after saving, so the value after the restart must come from the
        // record store.
        AdSettings.setString("hs.nickname", "");

        Game.restart("file");
        assertEquals("off", AdSettings.getString("sys.sound"));
        assertEquals("on", AdSettings.getString("sys.vibration"));
        assertEquals("2", AdSettings.getString("sound.item-select"));
        assertEquals("Ann", AdSettings.getString("hs.nickname"));
    }

    @Test
    public void anOwnedInventoryEntryTurnsTheAdsOff() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record is written before the restart, so the MIDlet reads it at start.
        out.writeInt(2);
        out.writeInt(0);
        out.writeInt(4);
        AdSettings.storeBytes("game_lc_inv", bytes.toByteArray());
        Game.restart("file");
        assertEquals("true", AdSettings.getString("sys.adsoff"));
        // After the restart sys.adson is the empty string, not null.
        assertEquals("", AdSettings.getString("sys.adson"));
    }
}
