package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import app.engine.ads.core.AdSettings;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the pipe board, on PipeGame objects of the running MIDlet.
 */
public class RulesTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    /**
     * Any game.cmd.next or game.cmd.prev set beforehand is applied here, and the group and level
     * are read after it.
     */
    static PipeGame load(String pack, int group, int level) {
        AdSettings.setString("game.pack", pack);
        AdSettings.setString("game.group", "" + group);
        AdSettings.setString("game.level", "" + level);
        PipeGame board = new PipeGame();
        board.reset();
        board.update();
        board.update();
        return board;
    }

    // Moves the cursor to each (row, column) in turn; with pick, Enter picks up the first cell.
    static void trace(PipeGame board, int[] path, boolean pick) {
        for (int i = 0; i < path.length; i += 2) {
            // The selection is row * tileColumns + column, e.g. 13 with 5 columns is row 2, column
            // 3.
            int r = board.getSelected() / GridBoard.tileColumns;
            int c = board.getSelected() % GridBoard.tileColumns;
            while (r != path[i] || c != path[i + 1]) {
                // Rows are corrected before columns, one step per key, and the selection is read
                // again after each update.
                int action = r < path[i] ? Canvas.DOWN : r > path[i] ? Canvas.UP : c < path[i + 1] ? Canvas.RIGHT : Canvas.LEFT;
                board.handleKey(0, action);
                board.update();
                r = board.getSelected() / GridBoard.tileColumns;
                c = board.getSelected() % GridBoard.tileColumns;
            }
            // FIRE is pressed and released at the first point only; without pick the path goes on
            // from the colour already held.
            if (i == 0 && pick) {
                board.handleKey(0, Canvas.FIRE);
                board.handleKeyReleased(0, Canvas.FIRE);
            }
        }
    }

    static Cell cell(PipeGame board, int r, int c) {
        return (Cell) board.getCellAt(c, r);
    }

    @Test
    public void crossingAnotherColourClearsIt() {
        PipeGame board = load("start", 1, 1);
        trace(board, new int[] {0, 2, 1, 2, 1, 1, 2, 1}, true);
        board.handleKey(0, Canvas.FIRE);
        assertEquals(2, cell(board, 1, 1).owner);
        // Colour 1 entering (2, 1) clears colour 2 from (1, 1) back, leaving its end at (0, 2)
        // unlinked.
        trace(board, new int[] {3, 1, 2, 1}, true);
        assertEquals(1, cell(board, 2, 1).owner);
        assertTrue(cell(board, 1, 1).isHidden());
        assertTrue(cell(board, 1, 2).isHidden());
        assertEquals(-1, cell(board, 0, 2).linkedB);
    }

    @Test
    public void steppingBackOnThePathCutsItThere() {
        PipeGame board = load("start", 1, 1);
        trace(board, new int[] {3, 1, 4, 1, 4, 0, 3, 0, 2, 0}, true);
        assertEquals(1, cell(board, 2, 0).owner);
        // Going back over (3, 0) to (4, 0) cuts the path at (4, 0) and hides the cells past it.
        trace(board, new int[] {3, 0, 4, 0}, false);
        assertEquals(1, cell(board, 4, 0).owner);
        assertEquals(-1, cell(board, 4, 0).linkedB);
        assertTrue(cell(board, 3, 0).isHidden());
        assertTrue(cell(board, 2, 0).isHidden());
    }

    @Test
    public void nextAndPreviousWrapTheLevelAndGroup() {
        AdSettings.setString("game.cmd.next", "true");
        // Next from level 30 of group 1 gives level 1 of group 2, whose board is 6 columns wide.
        load("start", 1, 30);
        assertEquals("2", AdSettings.getString("game.group"));
        assertEquals("1", AdSettings.getString("game.level"));
        assertEquals(6, GridBoard.tileColumns);

        AdSettings.setString("game.cmd.prev", "true");
        // Prev from level 1 of group 2 gives level 30 of group 1 and clears the command.
        load("start", 2, 1);
        assertEquals("1", AdSettings.getString("game.group"));
        assertEquals("30", AdSettings.getString("game.level"));
        assertEquals("", AdSettings.getString("game.cmd.prev"));

        AdSettings.setString("game.cmd.next", "true");
        // Next from the last level of group 4 stays put and requests the main view.
        load("start", 4, 30);
        assertEquals("4", AdSettings.getString("game.group"));
        assertEquals("30", AdSettings.getString("game.level"));
        assertTrue(AdSettings.hasView());
        assertEquals(Game.view("view.main"), AdSettings.requestedView);
    }

    @Test
    public void everyLevelIsFilledByItsPairs() {
        String[] packs = {"start", "bonus"};
        for (int p = 0; p < packs.length; p++) {
            for (int group = 1; group <= 4; group++) {
                for (int level = 1; level <= 30; level++) {
                    AdSettings.loadLevel(packs[p] + "/" + group + "_" + level + ".txt");
                    // A group's board is 4 + group cells square, e.g. 5 x 5 in group 1, 8 x 8 in
                    // group 4.
                    assertEquals(4 + group, AdSettings.getInt("flow.size", 0));
                    // Counts cells per value 0 to 9; a value above 9 throws here.
                    int[] ends = new int[10];
                    for (int r = 1; r <= 4 + group; r++) {
                        String[] cells = AdSettings.split(AdSettings.getString("row." + r), ',');
                        assertEquals(4 + group, cells.length);
                        for (int c = 0; c < cells.length; c++) {
                            ends[Integer.parseInt(cells[c])]++;
                        }
                    }
                    for (int colour = 1; colour < 10; colour++) {
                        // Each colour appears either not at all or as exactly two end points.
                        assertTrue(ends[colour] == 0 || ends[colour] == 2);
                    }
                    // Every level holds colour 1.
                    assertFalse(ends[1] == 0);
                }
            }
        }
    }
}
