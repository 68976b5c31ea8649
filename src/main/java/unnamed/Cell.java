package unnamed;

import javax.microedition.lcdui.Graphics;

import app.engine.ads.core.AdSettings;

/**
 * A cell in a {@link PipeGame} board that can be linked to another cell by the player. Stores which
 * (if any) cells it is linked to, its current selected/marked state, and which colour it
 * currently belongs to ({@code owner}). Draws the cell background, a center dot, and connector
 * bars toward the linked neighbours.
 */
final class Cell extends Element {
    /**
     * Selected cells get a dark fill in their owner's colour while they are visible.
     */
    public boolean selected;
    /**
     * A marked cell gets the blinking fill of the dragged colour, either while hidden or as an
     * unconnected end point.
     */
    public boolean marked;

    /**
     * linkedA is the index of the cell this one links to, and linkedB the index of the cell that
     * links to this one; -1 means unset.
     */
    public int linkedA;
    public int linkedB;
    /**
     * Mode 1 marks an end point set by assign and mode 3 a cell joined by link.
     */
    int mode;
    private final PipeGame board;

    Cell(PipeGame board) {
        this.board = board;
    }

    public final void update() {
        reset();
    }

    /**
     * Clears links, flags and owner, then hides the cell; mode is left as it was.
     */
    public final void reset() {
        linkedA = -1;
        linkedB = -1;
        selected = false;
        marked = false;
        owner = -1;
        super.hide();
    }

    /**
     * Breaks this cell's connection(s): clears the back-reference in the cell that was linked-to (if
     * any) and resets this cell's own link pointers.
     */
    public final void unlink() {
        // Neighbour back-references are cleared before this cell's own pointers, because those
        // still hold the indexes needed to find them.
        if (linkedB != -1) {
            ((Cell) board.getCell(linkedB)).linkedA = -1;
        }
        if (linkedA != -1) {
            ((Cell) board.getCell(linkedA)).linkedB = -1;
        }
        linkedA = -1;
        linkedB = -1;
    }

    /**
     * Links this cell to the cell at the given index: records the target's index on this cell
     * and this cell's position on the target, and (unless this cell is in mode 1)
     * adopts the target's owner, switching this cell to mode 3 and making it visible.
     */
    public final void link(int index) {
        Cell linked;
        // A null target leaves both cells unchanged.
        if ((linked = (Cell) board.getCell(index)) != null) {
            linkedA = index;
            // The target's linkedB points back here, so unlink can clear both sides from either
            // cell.
            linked.linkedB = getPosition();
            // End points keep their own owner and mode, so linking into one never recolours it.
            if (mode != 1) {
                owner = linked.owner;
                mode = 3;
                visibleFlag = 1;
            }
        }
    }

    // Sets this cell's owner directly, switches it to mode 1 and makes it visible.
    public final void assign(int index) {
        owner = index;
        mode = 1;
        this.visibleFlag = 1;
    }

    /**
     * Draws this cell: a background rectangle (grid line) and, when visible, an optional dark fill
     * plus the owner-coloured connectors (and, in mode 1, an end-point disc). A hidden, marked cell
     * gets the selection fill.
     */
    public final void draw(Graphics graphics) {
        // draw the background rectangle (grid line) of this cell
        graphics.setColor(64, 64, 48);
        // The grid line is drawn for every cell, whether hidden or not.
        graphics.drawRect(board.getColumn(getPosition()), board.getRow(getPosition()), GridBoard.cellWidth, GridBoard.cellHeight);

        if (!isHidden()) {
            // Owners 1 to 9 each pick a dark shade; any other owner keeps the current colour,
            // which here is the grid colour.
            if (selected) {
                if (owner == 1) {
                    graphics.setColor(64, 0, 0);
                }
                if (owner == 2) {
                    graphics.setColor(0, 0, 64);
                }
                if (owner == 3) {
                    graphics.setColor(0, 64, 0);
                }
                if (owner == 4) {
                    graphics.setColor(64, 64, 0);
                }
                if (owner == 5) {
                    graphics.setColor(64, 0, 64);
                }
                if (owner == 6) {
                    graphics.setColor(64, 32, 0);
                }
                if (owner == 7) {
                    graphics.setColor(16, 52, 64);
                }
                if (owner == 8) {
                    graphics.setColor(48, 12, 1);
                }
                if (owner == 9) {
                    graphics.setColor(28, 0, 28);
                }
                graphics.fillRect(board.getColumn(getPosition()), board.getRow(getPosition()), GridBoard.cellWidth, GridBoard.cellHeight);
            }
            // Full-brightness shades in the same owner order as the dark ones; the connectors and
            // the end-point disc are drawn in this colour.
            if (owner == 1) {
                graphics.setColor(255, 0, 0);
            }
            if (owner == 2) {
                graphics.setColor(0, 0, 255);
            }
            if (owner == 3) {
                graphics.setColor(0, 255, 0);
            }
            if (owner == 4) {
                graphics.setColor(255, 255, 0);
            }
            if (owner == 5) {
                graphics.setColor(255, 0, 255);
            }
            if (owner == 6) {
                graphics.setColor(255, 128, 0);
            }
            if (owner == 7) {
                graphics.setColor(29, 215, 255);
            }
            if (owner == 8) {
                graphics.setColor(122, 33, 2);
            }
            if (owner == 9) {
                graphics.setColor(112, 0, 112);
            }
            if (mode == 1) {
                if (marked) {
                    // The blinking fill shows only on an unconnected end point of the colour being
                    // dragged.
                    if (owner == board.dragIndex) {
                        if (linkedB == -1 && linkedA == -1) {
                            drawSelection(graphics);
                        }
                    }
                }
                drawConnectors(graphics);
                // The disc is inset 4 px on each side, with arcs equal to its size; a 24 x 24 cell
                // gives a 16 x 16 circle.
                graphics.fillRoundRect(board.getColumn(getPosition()) + 4, board.getRow(getPosition()) + 4, GridBoard.cellWidth - 8, GridBoard.cellHeight - 8, GridBoard.cellWidth - 8, GridBoard.cellHeight - 8);
            } else {
                drawConnectors(graphics);
            }
        } else if (marked) {
            drawSelection(graphics);
        }
    }

    // Fills the cell with the dragged colour's dark shade while the blink toggle is on.
    private void drawSelection(Graphics graphics) {
        // The incoming colour is restored afterwards, so the connectors drawn next keep the owner
        // colour.
        int color = graphics.getColor();
        if (AdSettings.isBlinkOn()) {
            if (board.dragIndex == 1) {
                graphics.setColor(64, 0, 0);
            }
            if (board.dragIndex == 2) {
                graphics.setColor(0, 0, 64);
            }
            if (board.dragIndex == 3) {
                graphics.setColor(0, 64, 0);
            }
            if (board.dragIndex == 4) {
                graphics.setColor(64, 64, 0);
            }
            if (board.dragIndex == 5) {
                graphics.setColor(64, 0, 64);
            }
            if (board.dragIndex == 6) {
                graphics.setColor(64, 32, 0);
            }
            if (board.dragIndex == 7) {
                graphics.setColor(16, 52, 64);
            }
            if (board.dragIndex == 8) {
                graphics.setColor(48, 12, 1);
            }
            if (board.dragIndex == 9) {
                graphics.setColor(28, 0, 28);
            }
            graphics.fillRect(board.getColumn(getPosition()), board.getRow(getPosition()), GridBoard.cellWidth, GridBoard.cellHeight);
        }
        graphics.setColor(color);
    }

    // Draws the center dot and a bar toward each neighbour this cell is linked with.
    private void drawConnectors(Graphics graphics) {
        int above = 0;
        int left = 0;
        int below = 0;
        int right = 0;
        // Both link directions are checked, so a cell in the middle of a path gets two bars and a
        // path end gets one.
        if (linkedB != -1) {
            Element aboveNeighbor;
            if ((aboveNeighbor = board.getAbove(getPosition())) != null && aboveNeighbor.getPosition() == linkedB) {
                above = 1;
            }
            Element leftNeighbor;
            if ((leftNeighbor = board.getLeft(getPosition())) != null && leftNeighbor.getPosition() == linkedB) {
                left = 1;
            }
            Element belowNeighbor;
            if ((belowNeighbor = board.getBelow(getPosition())) != null && belowNeighbor.getPosition() == linkedB) {
                below = 1;
            }
            Element rightNeighbor;
            if ((rightNeighbor = board.getRight(getPosition())) != null && rightNeighbor.getPosition() == linkedB) {
                right = 1;
            }
        }
        if (linkedA != -1) {
            Element aboveNeighbor;
            if ((aboveNeighbor = board.getAbove(getPosition())) != null && aboveNeighbor.getPosition() == linkedA) {
                above = 1;
            }
            Element leftNeighbor;
            if ((leftNeighbor = board.getLeft(getPosition())) != null && leftNeighbor.getPosition() == linkedA) {
                left = 1;
            }
            Element belowNeighbor;
            if ((belowNeighbor = board.getBelow(getPosition())) != null && belowNeighbor.getPosition() == linkedA) {
                below = 1;
            }
            Element rightNeighbor;
            if ((rightNeighbor = board.getRight(getPosition())) != null && rightNeighbor.getPosition() == linkedA) {
                right = 1;
            }
        }
        int top = board.getRow(getPosition());
        int leftX = board.getColumn(getPosition());
        int centerX = getCenterX();
        int centerY = getCenterY();
        // Bar thickness and dot size are a third of the cell height; a height of 24 gives 8 px.
        int size = GridBoard.cellHeight / 3;
        graphics.fillRoundRect(centerX - (size / 2), centerY - (size / 2), size, size, size, size);
        if (above != 0) {
            // Each bar is half a cell long and runs between the cell edge and the centre line.
            graphics.fillRect(centerX - (size / 2), top, size, GridBoard.cellHeight / 2);
        }
        if (left != 0) {
            graphics.fillRect(leftX, centerY - (size / 2), GridBoard.cellWidth / 2, size);
        }
        if (below != 0) {
            graphics.fillRect(centerX - (size / 2), centerY, size, GridBoard.cellHeight / 2);
        }
        if (right != 0) {
            graphics.fillRect(centerX, centerY - (size / 2), GridBoard.cellWidth / 2, size);
        }
    }

    /**
     * These overrides only delegate to Element.
     */
    public final void deactivate(int index) {
        super.deactivate(index);
    }

    public final void setActive(int value) {
        super.setActive(value);
    }

    public final boolean canMove(int index) {
        return super.canMove(index);
    }

    public final void hide() {
        super.hide();
    }
}
