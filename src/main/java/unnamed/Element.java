package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base element of a grid board. Holds its cell position, active state, owner value, visibility
 * and parent grid, and provides the draw/update hooks.
 */
public class Element {
    public int owner;
    protected int position;
    protected int active;
    protected int visibleFlag;
    protected GridBoard grid;
    Element[] children = null;

    public void draw(Graphics graphics) {
    }

    public void reset() {
    }

    public void update() {
    }

    // Gives the cell new content.
    public void spawn() {
    }

    // Sets this element's active state value.
    public void setActive(int value) {
        this.active = value;
    }

    public boolean canMove(int index) {
        return true;
    }

    public void deactivate(int index) {
        active = 0;
    }

    // True when this element is currently active (state != 0).
    public final boolean isActive() {
        return active != 0;
    }

    public final int getPosition() {
        return position;
    }

    public final int getActiveValue() {
        return active;
    }

    // True when this element is currently hidden (not visible).
    public final boolean isHidden() {
        return visibleFlag == 0;
    }

    public void hide() {
        visibleFlag = 0;
    }

    /**
     * Horizontal center pixel of this element's current cell, computed as the cell's left x plus
     * half the cell width.
     */
    public final int getCenterX() {
        return grid.getColumn(position) + (GridBoard.cellWidth >> 1);
    }

    /**
     * Vertical center pixel of this element's current cell (see getCenterX()).
     */
    public final int getCenterY() {
        return grid.getRow(position) + (GridBoard.cellHeight >> 1);
    }

    // Sets the element's children array, or clears it when given null or an empty array.
    public final void setChildren(Element[] children) {
        if (children != null && children.length != 0) {
            this.children = children;
        } else {
            this.children = null;
        }
    }
}
