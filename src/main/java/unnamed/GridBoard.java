package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.ads.core.AdSettings;

public abstract class GridBoard {

    /** This array contains the rendered elements */
    private Element[] cells;
    protected int originX;
    protected int originY;
    protected int width;
    protected int height;

    public static int tileColumns = 10;
    public static int tileRows = 10;
    public static int cellHeight = 0;
    public static int cellWidth = 0;
    private int selectedIndex;
    private int timer;
    private static Hashtable imageCache = new Hashtable();

    private static Image[] numberImages = null;

    /**
     * This method disables merging
     */
    public final void disableMerge() {
        mergeEnabled = false;
    }

    /**
     * This method disables fall down
     */
    public final void disableFall() {
        fallEnabled = false;
    }

    public abstract void reset();
    public abstract Element createCell();

    /** This vector keeps track of the current animations */
    private Vector animations = new Vector();

    public final void loadImages() {
        String fileName = "num";
        // The ten digit images are cached under their base name; if any one fails to load nothing
        // is cached, so the next call tries again.
        if ((numberImages = (Image[])imageCache.get(fileName)) == null) {
            numberImages = new Image[10];
            for (int i = 0; i < numberImages.length; i++) {
                numberImages[i] = AdSettings.loadImage("/" + fileName + "_" + i + ".png");
                if (numberImages[i] == null) {
                    numberImages = null;
                    break;
                }
            }
            if (numberImages != null) {
                imageCache.put(fileName, numberImages);
            }
        }
        counter = 0;
    }

    public final void resetTimer() {
        timer = 0;
    }

    public final int getTimer(){
        return 0;
    }

    /**
     * This method will create the Element array
     * @param cols The number of columns in the board
     * @param rows The number of rows in the board
     * @param cellWidths The width and height of the cells in the board
     */
    public final void setup(int cols, int rows, int cellWidths) {
        // These fields are static, so setup changes cell size and grid shape for every board; both
        // sizes end up equal to cellWidths.
        GridBoard.cellHeight = cellWidth = cellWidths;
        GridBoard.cellWidth = cellHeight = cellWidths;
        GridBoard.tileColumns = cols;
        GridBoard.tileRows = rows;
        // cols * rows must be at least 1, because onSelect below receives getCell(0), which is
        // null for an empty board.
        cells = new Element[GridBoard.tileColumns * GridBoard.tileRows];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = createCell();
        }
        for (int k = 0; k < cells.length; k++) {
            Element element = getCell(k);
            element.grid = this;
            element.position = k;
            element.visibleFlag = -1;
            element.setChildren(null);
            // Reset the cell's data.
            element.reset();
            setState(2, getCell(k));
        }
        // Set to -1 first, so getSelected() returns -1 while this onSelect runs.
        selectedIndex = -1;
        onSelect(getCell(0), true);
        selectedIndex = 0;
    }

    /** This flag is used to track if the state of the grid changed */
    private boolean dirty;

    /**
     * This method is used to track if the contents changed
     * @return True if the contents are dirty, false otherwise
     */
    public final boolean isDirty() {
        return dirty;
    }

    /**
     * This method returns the number of cells in the grid
     * @return The number of cells in the grid
     */
    public final int getCellCount() {
        return cells.length;
    }

    /**
     * This method returns the ideal screen x position for a given index
     * @param i The index to find the position for
     * @return The x value for the given index
     */
    public final int getColumn(int i) {
        // i mod tileColumns gives the column: with 10 columns and cellWidth 20, index 23 yields
        // originX + 60, and getRow gives originY + 2 * cellHeight.
        return originX + (i - (i / tileColumns) * tileColumns) * cellWidth;
    }
    
    /**
     * This method returns the ideal screen y position for a given index
     * @param i The index to find the position for
     * @return The y value for the given index
     */
    public final int getRow(int i) {
        return originY + (i / tileColumns) * cellHeight;
    }

    private int counter = 0;

    /**
     * This method gets a cell in the board
     * @param i The index for the desired element
     * @return The element for the specified index, or null if the index is out of range
     */
    public final Element getCell(int i) {
        if (i >= 0 && i < cells.length) {
            return cells[i];
        }
        return null;
    }

    /**
     * This method returns the cell at a given coordinate
     * @param x The column for the cell
     * @param y The row for the cell
     * @return The element at the coordinate
     */
    public final Element getCellAt(int x, int y) {
        // An x beyond the last column wraps into the next row: with 10 columns, (10, 0) returns
        // the cell at (0, 1).
        return getCell(x + (y * tileColumns));
    }

    public void paint(Graphics g) {
        AdSettings.drawBackground(g, originX, originY, width, height);
        // Drawn from the last index down, so lower indices are painted over higher ones.
        for (int k = cells.length - 1; k >= 0; k--) {
            try {
                cells[k].draw(g);
            } catch(Exception e) {
                // A cell that fails to draw is skipped.
            }
        }
        TimedState timedState = null;
        for (int k = 0; k < animations.size(); k++) {
            timedState = (TimedState)animations.elementAt(k);
            if (timedState.retries >= timedState.step - 1 && System.currentTimeMillis() > 0) {
                // k is stepped back so the element shifted into slot k is not skipped.
                animations.removeElementAt(k);
                k--;
            }
            else if (System.currentTimeMillis() > timedState.start) {
                timedState.retries++;
                timedState.start = System.currentTimeMillis();
            }
        }
        AdSettings.popClip(g);
    }

    /**
     * Matches by position, not identity, and skips null slots.
     */
    private static boolean containsIndex(Element[] e, int i) {
        Element e1;
        for (int j = 0; j < e.length; j++) {
            if ((e1 = e[j]) != null && e1.getPosition() == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method retrieves the cell one row before the given cell
     * @param i The cell to find the neighbor for
     * @return The element one row before the specified cell
     */
    public final Element getAbove(int i) {
        return getCell(i - tileColumns);
    }

    /**
     * This method retrieves the cell one row after the given cell
     * @param i The cell to find the neighbor for
     * @return The element one row after the specified cell
     */
    public final Element getBelow(int i) {
        return getCell(i + tileColumns);
    }

    /**
     * This method retrieves the previous cell in the same row
     * @param i The cell to find the neighbor for
     * @return The previous element in the row of the specified cell
     */
    public final Element getLeft(int i) {
        Element element = null;
        // Java division truncates toward zero, so for i = 0 the row check passes with -1;
        // getCell's range check then returns null.
        int n = i / tileColumns;
        if (i >= 0) {
            --i;
            if (n == i / tileColumns) {
                element = getCell(i);
            }
        }
        return element;
    }

    /**
     * This method retrieves the next cell in the same row
     * @param i The cell to find the neighbor for
     * @return The next element in the row of the specified cell
     */
    public final Element getRight(int i) {
        Element element = null;
        int n = i / tileColumns;
        // This guard stops the last cell from looking past the array; other row ends are caught by
        // the row comparison.
        if (i < cells.length - 1) {
            ++i;
            if (n == i / tileColumns) {
                element = getCell(i);
            }
        }
        return element;
    }


    public final int getSelected() {
        return selectedIndex;
    }

    public void onSelect(Element element, boolean id) {
    }

    public void onDeselect(Element element, boolean id) {
    }

    public void handleKey(int key, int gameKey) {
        if (key == AdSettings.softKey1 || gameKey == Canvas.FIRE) {
            if (selectedIndex != -1) {
                // A press passes true to onDeselect and a release passes false, so subclasses can
                // tell the two apart.
                onDeselect(getCell(selectedIndex), true);
            }
        }
        if (gameKey == Canvas.DOWN || gameKey == Canvas.RIGHT || gameKey == Canvas.LEFT || gameKey == Canvas.UP) {
            // The first arrow press with no selection only selects cell 0 without moving.
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }
            else {
                Element e = null;
                if (gameKey == Canvas.DOWN) {
                   e = getBelow(selectedIndex);
                }
                if (gameKey == Canvas.LEFT) {
                   e = getLeft(selectedIndex);
                }
                if (gameKey == Canvas.RIGHT) {
                   e = getRight(selectedIndex);
                }
                if (gameKey == Canvas.UP) {
                   e = getAbove(selectedIndex);
                }
                // The old cell loses selection only when a neighbour exists; at an edge the
                // selection stays and is reselected below.
                if (e != null) {
                    onSelect(getCell(selectedIndex), false);
                    selectedIndex = e.getPosition();
                }
            }
            onSelect(getCell(selectedIndex), true);
        }
        
    }

    public void handleKeyReleased(int key, int gameKey) {
        if (key == AdSettings.softKey1 || gameKey == Canvas.FIRE) {
            if (selectedIndex != -1) {
                onDeselect(getCell(selectedIndex), false);
            }
        }
    }

    /**
     * Finishes the given state on the element when it is in that state
     * @return True if the element is in another state, false otherwise
     */
    private boolean processState(int state, Element element) {
        // Returns false whenever the element was in this state, whether or not it could move on;
        // true means it is in some other state.
        if (element.active == state) {
            if (tryMove(state, element)) {
                notifyState(state, element);
            }
            return false;
        }
        return true;
    }

    /**
     * This method implements the core game logic. It updates all of the cells and finds their next step
     */
    public void update() {
        // Cleared at the start of each update; setState and tryMove set it again.
        dirty = false;
        // Walking from the last index down means a cell swapped one row lower lands on an index
        // already passed, so each element falls at most one row per update.
        for (int j = cells.length - 1; j >= 0; j--) {
            // Swaps can move e away from index j during this pass, so later steps look the cell up
            // again by e.getPosition().
            Element e = getCell(j);
            // Each check reads e.active afresh, so if finishing one state sets another, a later
            // check in this list can run in the same pass; this order decides which states can
            // chain within one update.
            processState(4, e);
            processState(5, e);
            processState(7, e);
            processState(2, e);
            processState(8, e);
            if (processState(3, e)) {
                // Only hidden, inactive cells on the top row are refilled, and only when their
                // state is 0.
                if (fallEnabled && e.getPosition() / tileColumns == 0 && e.isHidden() && !e.isActive()) {
                    if (getCell(e.getPosition()).active == 0) {
                        getCell(e.getPosition()).visibleFlag = 1;
                        getCell(e.getPosition()).setChildren(null);
                        // Give the cell new content.
                        getCell(e.getPosition()).spawn();
                        setState(3, getCell(e.getPosition()));
                    }
                }
            }
            if (processState(6, e)) {
                if (mergeEnabled) {
                    Element[] ea;
                    if (e.children != null) {
                        if (!e.isActive() && !e.isHidden()) {
                            Element tempParent;
                            boolean canMerge = false;
                            Element front;
                            ea = e.children;
                            // A group drops only if every member has a cell below that is another
                            // member or hidden; a member on the bottom row blocks the whole group.
                            for (int i = 0; i < ea.length; i++) {
                                if ((tempParent = ea[i]) != null) {
                                    canMerge = true;
                                    front = getBelow(tempParent.getPosition());
                                    if (front == null || (!containsIndex(ea, front.getPosition()) && !front.isHidden())) {
                                        canMerge = false;
                                        break;
                                    }
                                }
                            }
                            if (canMerge) {
                                for (int i = 0; i < ea.length; i++) {
                                    if ((tempParent = ea[i]) != null) {
                                        Element current = tempParent;
                                        front = getBelow(current.getPosition());
                                        swapCells(current.getPosition(), front.getPosition());
                                        setState(6, current);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // A single element without children falls one row when the cell below it
                        // is hidden.
                        Element front = getBelow(e.getPosition());
                        if (!e.isActive() && !e.isHidden() && front != null && front.isHidden()) {
                            swapCells(e.getPosition(), front.getPosition());
                            setState(6, e);
                        }
                    }
                }
            }
            if (e.active == 1 && tryMove(1, e)) {
                notifyState(1, e);
                // After state 1 finishes, the cell is hidden and, if it has children,
                // updateChildren prunes them.
                getCell(e.getPosition()).hide();
                if (getCell(e.getPosition()).children != null) {
                    updateChildren(getCell(e.getPosition()));
                }
            }

            // States of 100 and above have no fixed slot in the list above and are handled through
            // the same generic check.
            if (e.getActiveValue() >= 100) {
                processState(e.getActiveValue(), e);
            }
        }
    }

    /**
     * This method swaps the position of two elements
     * @param i The first element to swap
     * @param j The second element to swap
     */
    private void swapCells(int i, int j) {
        Element e = getCell(i);
        Element f = getCell(j);
        if (e != null && f != null) {
            // Position fields are swapped along with the array slots so cells[k].position stays
            // equal to k; an out-of-range index makes this a no-op.
            cells[i].position = j;
            cells[j].position = i;
            cells[i] = f;
            cells[j] = e;
        }
    }

    /**
     * This method is used to set the state for a given element
     * @param x The new state to apply
     * @param i The element to change the state for
     */
    private void setState(int x, Element i) {
        i.setActive(x);
        dirty = true;
    }

    /**
     * This method asks the given element whether it can move on from the given state.
     * @param state This is the state to check
     * @param element This is the element to check
     * @return The answer of the element
     */
    private boolean tryMove(int state, Element element) {
        // Marked dirty before asking, so an update that only checks a waiting element still
        // reports dirty.
        dirty = true;
        return element.canMove(state);
    }

    /**
     * This method will tell the given element that it was finished changing state
     * @param state This is the state to finish changing
     * @param element This is the element that was changed
     */
    public void notifyState(int state, Element element) {
        element.deactivate(state);
    }

    /**
     * This method will find if we can move between two elements
     * @param source This is the source element
     * @param target This is the target destination
     * @param privateToken Private token used to track the visited path, used by the method for recursiveness
     * @return True if path was found, false otherwise
     */
    private boolean findPath(Element source, Element target, Element[] privateToken) {
        // Depth-first search that steps only to right, left, above or below neighbours listed in
        // the current cell's children, and succeeds as soon as the target is adjacent.
        if (source.children == null) {
            return false;
        }
        if (source.isHidden() || (target.isHidden())) {
            return false;
        }
        if (privateToken != null) {
            for (int j = 0; j < privateToken.length; j++) {
                if (privateToken[j] != null && privateToken[j].getPosition() == source.getPosition()) {
                    return false;
                }
            }
        }
        // The visited array is sized by the first source's children count and records cells by
        // position; once it is full, further cells are not recorded.
        privateToken = (privateToken != null) ? privateToken : new Element[source.children.length];
        for (int j = 0; j < privateToken.length; j++) {
            if (privateToken[j] == null) {
                privateToken[j] = source;
                break;
            }
        }
        Element e = getRight(source.getPosition());
        if (e != null && e.getPosition() == target.getPosition()) {
            return true;
        }
        if (e != null && containsIndex(source.children, e.getPosition())) {
            if (findPath(e, target, privateToken)) {
                return true;
            }
        }
        e = getLeft(source.getPosition());
        if (e != null && e.getPosition() == target.getPosition()) {
            return true;
        }
        if (e != null && containsIndex(source.children, e.getPosition())) {
            if (findPath(e, target, privateToken)) {
                return true;
            }
        }
        e = getAbove(source.getPosition());
        if (e != null && e.getPosition() == target.getPosition()) {
            return true;
        }
        if (e != null && containsIndex(source.children, e.getPosition())) {
            if (findPath(e, target, privateToken)) {
                return true;
            }
        }
        e = getBelow(source.getPosition());
        if (e != null && e.getPosition() == target.getPosition()) {
            return true;
        }
        if (e != null && containsIndex(source.children, e.getPosition())) {
            if (findPath(e, target, privateToken)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method updates the children for the given element, it goes over the list of children, and finds if the element is neighbor or not
     * @param element The element to use for checking the neighbors
     */
    private void updateChildren(Element element) {
        // A hidden element first clears the lists of its other children, then its own.
        if (element.isHidden() && element.children != null) {
            Element[] ea;
            for (int i = 0; i < (ea =element.children).length; i++) {
                if (ea[i] != null) {
                    if (ea[i].getPosition() != element.getPosition()) {
                        updateChildren(ea[i]);
                    }
                }
            }
            element.setChildren(null);
        }
        else if (element.children != null) {
            // The array length is kept; children that are neither the element itself nor reachable
            // through findPath become null slots.
            Element[] childList = element.children;
            Element[] temp = new Element[childList.length];
            for (int i = 0; i < childList.length; i++) {
                if (childList[i] != null) {
                    if (((element.getPosition() == childList[i].getPosition())) || findPath(element, childList[i], null)) {
                        temp[i] = childList[i];
                    }
                }
            }
            element.setChildren(temp);
        }
    }

    /** This flag is used if the merge is enabled */
    private boolean mergeEnabled = true;
    /** This flag is used if the fill down is enabled */
    private boolean fallEnabled = true;
}
