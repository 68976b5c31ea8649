package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import app.engine.ads.core.AdSettings;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RestartTest {
    @Test
    public void aSolvedLevelSurvivesARestart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        Game.start("file");
        assertEquals("0", AdSettings.getString("progress.start"));
        PipeGame board = RulesTest.load("start", 1, 1);
        for (int i = 0; i < PlayTest.SOLUTION.length; i++) {
            RulesTest.trace(board, PlayTest.SOLUTION[i], true);
        }
        board.update();
        assertEquals("Next Level", AdSettings.getLeftLabel());

        MIDletBridge.getMIDletAccess(AdSettings.midlet).destroyApp(true);
        AdSettings.midlet = null;
        Game.start("file");
        assertEquals("1", AdSettings.getString("progress.start"));
        Game.key(AdSettings.softKey1);
        assertEquals(Game.view("view.level"), AdSettings.currentView);
        assertEquals(1, ((byte[]) PlayTest.field(AdSettings.screen, "stars"))[0]);
    }
}
