package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import app.engine.ads.core.AdSettings;
import org.junit.Test;

public class PlayTest {
    // start/1_1: each colour's path, end point to end point, as (row, column) pairs
    static final int[][] SOLUTION = {
        {3, 1, 4, 1, 4, 0, 3, 0, 2, 0, 1, 0, 0, 0, 0, 1},
        {0, 2, 1, 2, 1, 1, 2, 1, 2, 2, 2, 3, 3, 3, 3, 2, 4, 2, 4, 3},
        {4, 4, 3, 4, 2, 4},
        {1, 4, 1, 3, 0, 3, 0, 4},
    };

    /**
     * The cursor position is counted from the presses sent, starting at (0, 0); the board is never
     * read back.
     */
    private int row;
    private int column;

    /**
     * Moving through rows first, then columns; path points differ by one cell, so only one loop
     * runs per step.
     */
    private void moveTo(int r, int c) {
        while (row < r) { Game.action(Canvas.DOWN); row++; }
        while (row > r) { Game.action(Canvas.UP); row--; }
        while (column < c) { Game.action(Canvas.RIGHT); column++; }
        while (column > c) { Game.action(Canvas.LEFT); column--; }
    }

    private void drawPath(int[] path) {
        moveTo(path[0], path[1]);
        // FIRE on the first end point takes up that colour; the moves after it extend the path.
        Game.action(Canvas.FIRE);
        for (int i = 2; i < path.length; i += 2) {
            moveTo(path[i], path[i + 1]);
        }
    }

    private static Cell cell(int r, int c) {
        // getCellAt takes column first, so row and column swap here.
        return (Cell) ((PipeGame) board()).getCellAt(c, r);
    }

    private static GridBoard board() {
        return (GridBoard) Game.field(AdSettings.screen, "board");
    }

    @Test
    public void playsALevelThroughTheCanvas() {
        Game.start();
        // The group wraps both ways: from 1, LEFT twice gives 4, and RIGHT from 4 gives 1.
        Game.action(Canvas.RIGHT);
        assertEquals("2", AdSettings.getString("input.group"));
        Game.action(Canvas.LEFT);
        Game.action(Canvas.LEFT);
        assertEquals("4", AdSettings.getString("input.group"));
        Game.action(Canvas.RIGHT);
        assertEquals("1", AdSettings.getString("input.group"));
        Game.key(AdSettings.softKey1);
        assertEquals(Game.view("view.level"), AdSettings.currentView);
        assertEquals("1", AdSettings.getString("game.group"));
        Game.action(Canvas.FIRE);
        assertEquals(Game.view("view.game"), AdSettings.currentView);
        assertEquals("1", AdSettings.getString("game.level"));
        int x = board().originX;
        AdSettings.screen.move(3, 5);
        assertEquals(x + 3, board().originX);
        // The board is moved back so the cursor and pixel checks use its original origin.
        AdSettings.screen.move(-3, -5);

        // Colour 3's path first alone gives one connected pair; drawing it again in the loop still
        // ends at 4, not 5.
        drawPath(SOLUTION[2]);
        assertEquals(3, cell(2, 4).owner);
        assertEquals(1, ((Integer) Game.field(board(), "connectedCount")).intValue());
        for (int i = 0; i < SOLUTION.length; i++) {
            drawPath(SOLUTION[i]);
        }
        Game.sleep(300);
        assertEquals(4, ((Integer) Game.field(board(), "connectedCount")).intValue());
        assertEquals("Next Level", AdSettings.getLeftLabel());
        assertEquals(1, AdSettings.loadBytes("start_1")[0]);
        assertEquals(0, AdSettings.loadBytes("start_1")[1]);
        // a straight pipe down the first column is drawn down through its cell, not to its left
        Image image = Image.createImage(AdSettings.screenWidth, AdSettings.screenHeight);
        board().paint(image.getGraphics());
        Cell straight = cell(2, 0);
        // The bottom pixel row of the cell: its top row plus cellHeight - 1.
        int bottom = board().getRow(straight.getPosition()) + GridBoard.cellHeight - 1;
        assertEquals(0xFF0000, Game.pixel(image, straight.getCenterX(), bottom));
        assertFalse(0xFF0000 == Game.pixel(image, board().getColumn(straight.getPosition()), straight.getCenterY()));

        Game.key(AdSettings.softKey1);
        assertEquals("2", AdSettings.getString("game.level"));
        // The right soft key opens the popup, and pressing it again closes it.
        Game.key(AdSettings.softKey2);
        assertTrue(AdSettings.getMenu().canSelect());
        // the popup is as high as the items it shows
        Object list = ((Object[]) Game.field(((ListScreen) AdSettings.getMenu()).scene, "items"))[2];
        // E.g. 4 items of 20 px give a popup 80 px high.
        assertEquals(((java.util.Vector) Game.field(list, "items")).size() * (Integer) Game.field(list, "itemHeight"),
                ((Integer) Game.field(list, "height")).intValue());
        Game.key(AdSettings.softKey2);
        assertFalse(AdSettings.getMenu().canSelect());
        chooseInPopup("Previous level");
        assertEquals("1", AdSettings.getString("game.level"));
        assertTrue((Boolean) Game.field(board(), "hasStar"));
        chooseInPopup("Main menu");
        assertEquals(Game.view("view.main"), AdSettings.currentView);
        assertEquals("1", AdSettings.getString("progress.start"));
    }

    // Opens the options popup and selects the item with the given title.
    static void chooseInPopup(String title) {
        Game.key(AdSettings.softKey2);
        ListScreen menu = (ListScreen) AdSettings.getMenu();
        int index = 0;
        // itemIndices maps popup positions to item ids; a title not shown runs past the end and
        // elementAt throws.
        while (!title.equals(menu.getLabel(((Integer) menu.itemIndices.elementAt(index)).intValue()))) {
            index++;
        }
        // The popup is assumed to open with its first item hovered.
        for (int i = 0; i < index; i++) {
            Game.action(Canvas.DOWN);
        }
        Game.action(Canvas.FIRE);
    }
}
