/*
 * Runs a pipe-linking puzzle on a square grid. reset loads a level file chosen from the stored
 * pack, group and level settings, fills the cells from the file's row definitions and sizes the
 * board to the screen. A press starts or ends a drag, and onSelect then extends the dragged
 * owner's path one cell at a time, cutting any paths it crosses through connectPath and
 * disconnectFrom. On each tick, update recounts the finished links from endpoint to endpoint. Once
 * every visible cell is filled, it saves a per-level star byte and arms the next-level command,
 * while paint draws the board, the counters and the level text in a portrait or landscape layout.
 */
package unnamed;

import app.engine.ads.core.AdSettings;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pipe puzzle board: pairs of source cells have to be linked by paths.
 */
public final class PipeGame extends GridBoard {

	/**
	 * Cell index that paint outlines in red when it is zero or more; starting at -1 skips that
	 * outline.
	 */
	private int selectedIndex = -1;
	/**
	 * Side of the square board area in pixels; reset uses the smaller screen dimension, except for
	 * three fixed screen widths.
	 */
	private int boardSize;
	/**
	 * Y coordinate just below the board, where the portrait layout places the counters and the
	 * star.
	 */
	private int boardBottom;
	/**
	 * Number of links the level needs: half the count of nonzero cells in its row definitions,
	 * since each pair has two endpoints.
	 */
	private int requiredLinks;
	/**
	 * Links found complete on the latest update pass, shown as "flow: connected/required".
	 */
	private int connectedCount;
	/**
	 * Owner value of the path being dragged, or -1 when no drag is active.
	 */
	int dragIndex;
	/**
	 * Cell position visited last during the drag; onSelect links the next cell entered to it.
	 */
	private int hoverIndex;
	/**
	 * Scratch list of cell positions used while walking linkedB chains, with -1 marking empty
	 * slots.
	 */
	private int[] pathIndices;
	private int level;
	private boolean hasStar;
	private Image starImage;
	private boolean solved;
	private boolean finished;
	private static boolean toggled = true;
	private String levelLabel = "level";
	private String solvedLabel = "solved";
	private String pipeLabel = "pipe";

	public PipeGame() {
		this.boardSize = AdSettings.screenWidth;
		this.boardBottom = this.boardSize;
		this.dragIndex = -1;
		this.hoverIndex = -1;
		this.hasStar = false;
		this.solved = false;
		this.finished = false;
	}

	public final Element createCell() {
		return new Cell(this);
	}

	/**
	 * Prepares the current level by fixing the board geometry, applying any pending next or
	 * previous command, loading the level file and filling the cells; the settings store carries
	 * the level and group between calls.
	 */
	public final void reset() {
		this.solved = false;

		AdSettings.setLeftLabel("$menu");
		AdSettings.setLeftView(AdSettings.getViewId("view.main"));
		// By default the board is the largest square that fits the screen; the three widths below
		// override it with fixed sizes and a horizontal offset.
		this.boardSize = AdSettings.screenWidth < AdSettings.screenHeight ? AdSettings.screenWidth : AdSettings.screenHeight;
		this.boardBottom = this.boardSize;
		if (AdSettings.screenWidth == 176) {
			this.boardSize = 144;
			this.boardBottom = 144;
			this.width = this.boardSize;
			this.height = this.boardBottom;
			this.originX = 16;
		} else if (AdSettings.screenWidth == 128) {
			this.boardSize = 112;
			this.boardBottom = 112;
			this.width = this.boardSize;
			this.height = this.boardBottom;
			this.originX = 8;
		} else if (AdSettings.screenWidth == 320) {
			this.boardSize = 200;
			this.boardBottom = 200;
			this.width = this.boardSize;
			this.height = this.boardBottom;
			this.originX = 0;
		}

		int rows;
		int cols;
		int spacing;

		resetTimer();
		disableMerge();
		disableFall();
		// A pending next command moves one level forward and wraps from 30 to level 1 of the next
		// group, so level 30 of group 2 becomes level 1 of group 3; going past group 4 marks the
		// game finished and returns before anything is loaded.
		if (AdSettings.getString("game.cmd.next", "").length() > 0) {
			AdSettings.setString("game.cmd.next", "");
			rows = AdSettings.getInt("game.level", 1);
			if (++rows > 30) {
				rows = 1;
				cols = AdSettings.getInt("game.group", 1);
				if (++cols > 4) {
					this.finished = true;
					return;
				}
				AdSettings.setString("game.group", "" + cols);
			}
			AdSettings.setString("game.level", "" + rows);
		}
		// A pending previous command steps back the same way: level 1 wraps to level 30 of the
		// previous group, and stepping below group 1 finishes the game.
		if (AdSettings.getString("game.cmd.prev", "").length() > 0) {
			AdSettings.setString("game.cmd.prev", "");
			rows = AdSettings.getInt("game.level", 1);
			if (--rows <= 0) {
				rows = 30;
				cols = AdSettings.getInt("game.group", 1);
				if (--cols <= 0) {
					this.finished = true;
					return;
				}
				AdSettings.setString("game.group", "" + cols);
			}
			AdSettings.setString("game.level", "" + rows);
		}
		this.levelLabel = AdSettings.getString("str.level", this.levelLabel);
		this.pipeLabel = AdSettings.getString("str.pipe", this.pipeLabel);
		this.solvedLabel = AdSettings.getString("str.completed", this.solvedLabel);
		// The level file name is pack/group_level.txt, for example "start/2_5.txt" for pack start,
		// group 2, level 5.
		String packName = AdSettings.getString("game.pack", "start");
		cols = AdSettings.getInt("game.group", 1);
		String levelName = packName + "/" + cols;
		rows = AdSettings.getInt("game.level", 1);
		levelName = levelName + "_" + rows;
		AdSettings.loadLevel(levelName + ".txt");
		// flow.size is read only after the file is loaded; an 8-cell grid on a 144-pixel board
		// gives 18-pixel cells.
		rows = AdSettings.getInt("flow.size", 8);
		cols = rows;
		spacing = this.boardSize / rows;
		this.setup(rows, cols, spacing);
		// Holds one slot per grid cell so that a path walk can record every cell it passes.
		this.pathIndices = new int[rows * rows];
		this.level = AdSettings.getInt("game.level", 1);

		// The star shows when the saved byte array for this pack and group has a nonzero entry at
		// the level's zero-based index.
		byte[] stars;
		this.hasStar = (stars = AdSettings.loadBytes(AdSettings.getString("game.pack", "start")
				+ "_"
				+ AdSettings.getInt("game.group", 1))) != null && stars[AdSettings.getInt("game.level", 1) - 1] != 0;
		this.loadRows();
		this.starImage = AdSettings.loadImage("/star.png");
	}

	/**
	 * Reads row.1 to row.N from the loaded level as comma-separated values; a missing row or an
	 * entry that fails to parse leaves zero, which means an empty cell. Each nonzero value is
	 * assigned to its cell and counted as one endpoint, and a level with no endpoints keeps the
	 * previous requiredLinks.
	 */
	private void loadRows() {
		int totalPairs = 0;
		for (int r = 0; r < this.tileRows; r++) {
			String rowDef = AdSettings.getString("row." + (r + 1));
			int[] rowCells = new int[this.tileColumns];
			if (rowDef != null) {
				String[] cellStr = AdSettings.split(rowDef, ',');
				// Values beyond the column count are ignored, and a short row leaves its trailing
				// cells at zero.
				for (int i = 0; i < cellStr.length && i < rowCells.length; i++) {
					try {
						rowCells[i] = Integer.parseInt(cellStr[i]);
					} catch (Exception ex) {
						rowCells[i] = 0;
					}
				}
			}
			for (int c = 0; c < this.tileColumns; c++) {
				Cell cell = (Cell) this.getCellAt(c, r);
				if (rowCells[c] != 0) {
					cell.assign(rowCells[c]);
					totalPairs++;
				}
			}
		}
		if (totalPairs > 0) {
			this.requiredLinks = totalPairs / 2;
		}
	}

	/**
	 * Always clears to black first; once the game is finished, nothing else is drawn.
	 */
	public final void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, AdSettings.screenWidth, AdSettings.screenHeight);
		if (this.finished) {
			return;
		}
		super.paint(g);
		Element selectedCell;
		// The cursor cell gets a white outline one pixel inside its bounds, which is hidden once
		// the level is solved.
		if ((selectedCell = this.getCell(this.getSelected())) != null && !this.solved) {
			g.setColor(-1);
			g.drawRect(this.getColumn(selectedCell.getPosition()) + 1, this.getRow(selectedCell.getPosition()) + 1, this.cellWidth - 3, this.cellHeight - 3);
		}
		if (this.selectedIndex >= 0) {
			g.setColor(255, 0, 0);
			g.drawRect(this.getColumn(this.getCell(this.selectedIndex).getPosition()) + 1, this.getRow(this.getCell(this.selectedIndex).getPosition()) + 1, this.cellWidth - 3, this.cellHeight - 3);
		}

		String flowStr = "flow: " + this.connectedCount + "/" + this.requiredLinks;
		String pipeStr = this.pipeLabel + ": " + this.getProgressPercent() + "%";
		String levelStr = this.levelLabel + ": " + this.level;
		g.setColor(-1);
		// In portrait, the counters sit under the board and the level line at the text baseline;
		// in landscape, everything is centred in the strip to the right of the board.
		if (AdSettings.screenHeight > AdSettings.screenWidth) {
			if (this.hasStar) {
				g.drawImage(this.starImage, AdSettings.screenWidth >> 1, this.boardBottom, Graphics.HCENTER | Graphics.TOP);
			}
			g.drawString(flowStr, 0, this.boardBottom, Graphics.LEFT | Graphics.TOP);
			g.drawString(pipeStr, AdSettings.screenWidth, this.boardBottom, Graphics.RIGHT | Graphics.TOP);
			if (!this.solved) {
				g.drawString(levelStr, AdSettings.screenWidth >> 1, AdSettings.textY, Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				g.setColor(0, 255, 0);
				// The solved message flashes because it is drawn only while the blink phase is on.
				if (AdSettings.isBlinkOn()) {
					g.drawString(this.levelLabel + " " + this.level + " " + this.solvedLabel, AdSettings.screenWidth >> 1, AdSettings.textY, Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
		} else {
			// Centre of the strip to the right of the board; for a 320-wide screen with a
			// 200-pixel board it is 320 - 60 = 260.
			int margin = AdSettings.screenWidth - (AdSettings.screenWidth - this.boardSize) / 2;
			if (this.hasStar) {
				g.drawImage(this.starImage, margin, this.boardBottom, Graphics.HCENTER | Graphics.BOTTOM);
			}
			g.drawString(flowStr, margin, 0, Graphics.HCENTER | Graphics.TOP);
			g.drawString(pipeStr, margin, 20, Graphics.HCENTER | Graphics.TOP);
			if (this.solved) {
				g.setColor(0, 255, 0);
				if (AdSettings.isBlinkOn()) {
					g.drawString(this.levelLabel + " " + this.level + " " + this.solvedLabel, AdSettings.screenWidth >> 1, AdSettings.textY, Graphics.HCENTER | Graphics.BOTTOM);
				}
			} else {
				g.drawString(levelStr, margin, this.boardBottom, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * Extends an active drag onto the cell just entered; it does nothing while the level is
	 * solved, the game is finished or isDirty reports true.
	 */
	public final void onSelect(Element selected, boolean ignored) {
		Cell target;
		if (this.solved) {
			return;
		}
		if (this.finished) {
			return;
		}
		if (this.isDirty()) {
			return;
		}
		if (this.dragIndex != -1 && ignored) {
			target = (Cell) selected;

			// For a cell of the dragged owner: reaching an endpoint other than the hover position
			// links it to the hover cell and ends the drag, while stepping back onto the owner's
			// own path cuts the path after that cell.
			if (target.owner == this.dragIndex) {
				if (target.mode == 1) {
					if (selected.getPosition() == this.hoverIndex) {
						this.dragIndex = target.owner;
					} else if (this.hoverIndex != -1) {
						target.link(this.hoverIndex);
						this.hoverIndex = -1;
						this.dragIndex = -1;
					}
				} else {
					this.connectPath(target.getPosition());
				}
			} else if (this.hoverIndex != -1 && target.mode != 1) {
				if (target.isHidden()) {
					target.link(this.hoverIndex);
				} else {
					this.disconnectFrom(target.owner);
					target.link(this.hoverIndex);
				}
			}
			// Recorded after every branch so that the next step links from this cell.
			this.hoverIndex = selected.getPosition();
		}
	}

	/**
	 * When active and the cell is visible, this starts a drag from the cell's owner if none is
	 * running, and otherwise ends the current drag.
	 */
	public final void onDeselect(Element element, boolean active) {
		if (this.solved) {
			return;
		}
		if (this.finished) {
			return;
		}
		if (this.isDirty()) {
			return;
		}
		Cell cell;
		if (active && !element.isHidden()) {
			if (dragIndex == -1) {
				// Grabbing an endpoint clears that owner's whole path, while grabbing a middle
				// cell keeps the path up to it and cuts the rest.
				if ((cell = (Cell) element).mode == 1) {
					hoverIndex = cell.getPosition();
					dragIndex = cell.owner;
					this.disconnectFrom(cell.owner);
				} else {
					hoverIndex = cell.getPosition();
					dragIndex = cell.owner;
					this.connectPath(cell.getPosition());
				}
			} else {
				dragIndex = -1;
			}
		}
	}

	private void clearPath() {
		for (int i = 0; i < this.getCellCount(); i++) {
			this.pathIndices[i] = -1;
		}
	}

	/**
	 * After the base handling, an UP release records the linkedB chain that starts at cell 0 into
	 * pathIndices, without clearing older entries first.
	 */
	public final void handleKeyReleased(int key, int action) {
		Cell start;
		int idx;

		super.handleKeyReleased(key, action);
		if (action == Canvas.UP) {
			start = (Cell) this.getCell(0);
			if (start != null) {
				for (idx = 0; start.linkedB != -1; idx++) {
					this.pathIndices[idx] = start.linkedB;
					start = (Cell) this.getCell(start.linkedB);
				}
			}
		}
	}

	/**
	 * Returns the percentage of all cells that are visible and have either link set; integer
	 * division turns 63 of 64 into 98, so 100 appears only when every cell counts.
	 */
	private int getProgressPercent() {
		int filled = 0;
		for (int i = 0; i < this.getCellCount(); i++) {
			Cell cell;
			if (!(cell = (Cell) this.getCell(i)).isHidden() && (cell.linkedB != -1 || cell.linkedA != -1)) {
				filled++;
			}
		}
		return filled * 100 / this.getCellCount();
	}

	/**
	 * Cuts the path after startPos by collecting every cell reached through linkedB from it,
	 * calling unlink on the endpoints among them, resetting the rest and then ending startPos's
	 * own chain.
	 */
	private void connectPath(int startPos) {
		Cell start;
		if ((start = (Cell) this.getCell(startPos)) != null) {
			this.clearPath();
			for (int idx = 0; start.linkedB != -1; idx++) {
				this.pathIndices[idx] = start.linkedB;
				start = (Cell) this.getCell(start.linkedB);
			}
			for (int j = 0; j < this.getCellCount(); j++) {
				if (this.pathIndices[j] != -1) {
					Cell step;
					if ((step = (Cell) this.getCell(this.pathIndices[j])).mode == 1) {
						step.unlink();
					} else {
						step.reset();
					}
				}
			}
			((Cell) this.getCell(startPos)).linkedB = -1;
		}
	}

	/**
	 * Removes an owner's whole path: each cell with that owner is reset, except endpoints, which
	 * are only unlinked.
	 */
	private void disconnectFrom(int owner) {
		for (int i = 0; i < this.getCellCount(); i++) {
			Cell cell;
			if ((cell = (Cell) this.getCell(i)).owner == owner) {
				if (cell.mode != 1) {
					cell.reset();
				} else {
					cell.unlink();
				}
			}
		}
	}

	/**
	 * Per-tick pass that, after the base update and only while isDirty is false, clears the
	 * highlight flags, recounts finished links, marks the cursor's neighbours during a drag and
	 * checks for a win.
	 */
	public final void update() {
		Cell cell;

		// Once the game is finished, this returns to the main view unless a view is already
		// showing.
		if (this.finished) {
			if (!AdSettings.hasView()) {
				AdSettings.showView(AdSettings.getViewId("view.main"));
			}
			return;
		}
		super.update();
		if (this.isDirty() == false) {
			for (int j = 0; j < this.getCellCount(); j++) {
				(cell = (Cell) this.getCell(j)).selected = false;
				cell.marked = false;
			}
			this.connectedCount = 0;

			for (int k = 0; k < this.getCellCount(); k++) {
				int completed;
				cell = (Cell) this.getCell(k);
				Cell current = cell;
				this.clearPath();
				completed = 0;
				// A link counts as complete when following linkedB from an endpoint reaches
				// another endpoint, and every cell on that walk is flagged selected; a chain that
				// stops on a plain cell is not counted.
				if (current.mode == 1 && current.linkedB != -1) {
					int idx = 0;
					while (current.linkedB != -1) {
						this.pathIndices[idx] = current.getPosition();
						idx++;
						Cell next;
						if ((next = (Cell) this.getCell(current.linkedB)).mode == 1) {
							this.pathIndices[idx] = next.getPosition();
							for (int m = 0; m < this.getCellCount(); m++) {
								if (this.pathIndices[m] != -1) {
									((Cell) this.getCell(this.pathIndices[m])).selected = true;
								}
							}
							completed = 1;
							break;
						}
						current = next;
					}
				}
				if (completed != 0) {
					this.connectedCount++;
				}
				// While a drag is running, the four orthogonal neighbours of the cursor cell are
				// marked.
				if (this.dragIndex != -1 && cell.getPosition() == this.getSelected()) {
					Cell neighbor;
					if ((neighbor = (Cell) this.getLeft(cell.getPosition())) != null) {
						neighbor.marked = true;
					}
					if ((neighbor = (Cell) this.getRight(cell.getPosition())) != null) {
						neighbor.marked = true;
					}
					if ((neighbor = (Cell) this.getAbove(cell.getPosition())) != null) {
						neighbor.marked = true;
					}
					if ((neighbor = (Cell) this.getBelow(cell.getPosition())) != null) {
						neighbor.marked = true;
					}
				}
			}
			// On the first pass with every cell filled, the level's byte in the pack_group record
			// (30 entries, created zeroed if absent) is set to 1 and stored; a failed store is
			// ignored, so the level still counts as solved.
			if (!this.solved && this.getProgressPercent() == 100) {
				String packName = AdSettings.getString("game.pack", "start");
				int group = AdSettings.getInt("game.group", 1);
				int levelNumber = AdSettings.getInt("game.level", 1);
				String progressKey;
				byte[] progress;
				if ((progress = AdSettings.loadBytes(progressKey = packName + "_" + group)) == null) {
					progress = new byte[30];
					for (int k = 0; k < progress.length; k++) {
						progress[k] = 0;
					}
				}
				progress[levelNumber - 1] = 1;
				try {
					this.hasStar = true;
					AdSettings.storeBytes(progressKey, progress);
				} catch (Exception ignored) {
				}
				this.solved = true;
				// Arms the next command so that the following reset advances the level, and points
				// the left soft key at the current view.
				AdSettings.setString("game.cmd.next", "true");
				AdSettings.setLeftLabel("Next Level");
				AdSettings.setLeftView(AdSettings.getCurrentView());
				toggled = !toggled;
			}
		}
	}

	public final void notifyState(int index, Element element) {
		super.notifyState(index, element);
	}

	public final void handleKey(int keyCode, int action) {
		super.handleKey(keyCode, action);
	}
}
