package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 /*
	**********************
	**LEVEL SELECT VIEW**
	**********************
	-Shows a level menu
*/
public final class LevelSelectView implements Drawable {

	/* Level field on which to select from */
	private String levels[][];
	/**
	 * Six rows of five labels, 1 to 30; labels are parsed as level numbers and index the 30-entry
	 * stars array.
	 */
	private String defaultlevels[][] = { { "1", "2", "3", "4", "5" }, { "6", "7", "8", "9", "10" }, { "11", "12", "13", "14", "15" }, { "16", "17", "18", "19", "20" }, { "21", "22", "23", "24", "25" }, { "26", "27", "28", "29", "30" } };

	/* Size of the field */
	private int columns;
	private int rows;

	/* Padded width of the title */
	private int titlewidth;

	/* Actual display size of text fields in numbers equivalent to pixels */
	private int w;
	private int gap;

	/* Current cursor selection level */
	private int coloff;
	private int rowoff;

	/* Starred levels */
	private byte stars[];

	/* Level name and padded level name */
	private String levelname;
	private String paddedname;
	private Drawable title;

	/* Cached font name and colors */
	private String fnt;
	private String hdr;
	private int color;
	private int shadow;
	private Image star;

	/* Constructor - set up initial values */
	public LevelSelectView() {
		// init overwrites titlewidth; w and gap keep these values only on screen widths that init
		// does not list.
		titlewidth = 14;
		w = 36;
		gap = 2;
		levels = defaultlevels;
	}

	/* Move the selection based on key presses */
	public final void onTouch(int key, int action) {
		if (action == Canvas.LEFT) {
			coloff--;
			if (coloff < 0) { coloff = columns - 1; return; }
		}
		else if (action == Canvas.RIGHT) {
			coloff++;
			if (coloff >= columns) { coloff = 0; return; }
		}
		else if (action == Canvas.UP) {
			rowoff--;
			if (rowoff < 0) { rowoff = rows - 1; return; }
		}
		else if (action == Canvas.DOWN) {
			rowoff++;
			if (rowoff >= rows) { rowoff = 0; return; }
		}

		/* Select current level */
		else if (key == app.engine.ads.core.AdSettings.softKey1 || action == Canvas.FIRE) {
			int levelid = 1;
			String lvl = levels[rowoff][coloff];
			// A label that is not a number selects level 1.
			try { levelid = Integer.parseInt(lvl); } catch(Exception err) { levelid = 1; }
			app.engine.ads.core.AdSettings.setValue("game.level", "" + levelid);
			app.engine.ads.core.AdSettings.showView(app.engine.ads.core.AdSettings.getViewId("view.game"));
		}
	}

	/* Draw the levels */
	public final void draw(Graphics g) {

		/* Fill background */
		g.setColor(0x0);
		g.fillRect(0, 0, app.engine.ads.core.AdSettings.screenWidth, app.engine.ads.core.AdSettings.screenHeight);

		/* Draw the group title */
		if (hdr != null && hdr.length() > 0) {
			g.setFont(app.engine.ads.core.AdSettings.getFont("$header"));
			g.setColor(shadow);
			g.drawString(hdr, app.engine.ads.core.AdSettings.screenWidth >> 1, 1, (Graphics.HCENTER | Graphics.TOP));
		}

		/* Set the font for main area */
		Font fnt = app.engine.ads.core.AdSettings.getFont(this.fnt);
		g.setFont(fnt);
		g.setClip(0, 0, app.engine.ads.core.AdSettings.screenWidth, app.engine.ads.core.AdSettings.screenHeight);

		/* Set the font and colours for the level menu text */
		g.setFont(fnt);
		int c = this.gap;
		// Centres the grid; e.g. a 176 pixel screen with w 24, gap 1 and five columns gives (176 -
		// 125) / 2 = 25.
		int startx = ((app.engine.ads.core.AdSettings.screenWidth - ((c + w) * columns)) / 2);
		int starty = (fnt.getHeight() / 2) + ((app.engine.ads.core.AdSettings.contentHeight - ((c + w) * rows)) / 2);

		/* Iterate through level positions */
		g.setColor(this.color);
		for (int z = 0; z < rows; z++) {
			for (int i = 0; i < columns; i++) {
				int x = startx + (i * (c + w));
				int y = starty + (z * (c + w));
				if (isStarred(levels[z][i])) { g.drawImage(star, x + (w / 2), y + (w / 2), Graphics.VCENTER | Graphics.HCENTER); }
				g.drawRect(x, y, w, w);
				drawText(g, levels[z][i], x + (w >> 1), y + (w >> 1));
			}
		}

		/* Get the cursor position and fill the shadow */
		int cursx = startx + (coloff * (w + c));
		int cursy = starty + (rowoff * (w + c));
		g.setColor(0x000000);
		// The dark fill offset by 2 and the cell below grown by 1 per side leave a 3 pixel shadow
		// on the right and bottom edges.
		g.fillRect(cursx + 2, cursy + 2, w + 2, w + 2);

		/* Draw the highlighted cursor cell */
		g.setColor(this.shadow);
		g.fillRect(cursx - 1, cursy - 1, w + 2, w + 2);
		g.setColor(this.color);
		g.drawRect(cursx - 1, cursy - 1, w + 2, w + 2);
		if (isStarred(levels[rowoff][coloff])) { g.drawImage(star, cursx + (w / 2), cursy + (w / 2), Graphics.VCENTER | Graphics.HCENTER); }
		g.setColor(this.color);
		// Redrawn on top of the filled cell; the extra pixel nudges the selected label right.
		drawText(g, levels[rowoff][coloff], cursx + (w >> 1) + 1, cursy + (w >> 1));

		/* Finish the clip */
		g.setClip(0, 0, app.engine.ads.core.AdSettings.screenWidth, app.engine.ads.core.AdSettings.screenHeight);
	}

	/* Draws text at a certain position */
	private final void drawText(Graphics g, String txt, int x, int y)
	{
		g.setColor(this.color);
		// Anchored LEFT|TOP, so centring is done by hand from the current font's metrics; the font
		// must be set before calling.
		g.drawString(txt, x - (g.getFont().stringWidth(txt) / 2), y - (g.getFont().getHeight() / 2), (Graphics.LEFT | Graphics.TOP));
	}

	/* Set up the level menu */
	public final void init(int viewWidth, int viewHeight, XmlNode element, boolean intermediate) {

		/* Set variables to defaults */
		hdr = app.engine.ads.core.AdSettings.getString("game.group-title", "levels");
		levelname = "";
		titlewidth = 255;
		rows = 6;
		columns = 5;
		levels = defaultlevels;
		fnt = "$bold";
		// Graphics.setColor ignores the top byte, so this draws plain white.
		color = 0xFFFFFFFF;
		shadow = 0xFF0000;

		/* Get the group number */
		int group = app.engine.ads.core.AdSettings.getInt("game.group", 1);
		// Groups other than 1 to 4 keep the red default.
		if (group == 1) { shadow = 0xFF0000; }
		if (group == 2) { shadow = 0x00FF00; }
		if (group == 3) { shadow = 0x0000FF; }
		if (group == 4) { shadow = 0xC4C400; }

		/* Fix for null font */
		if (fnt == null) { fnt = ""; }

		/* Set the subview */
		app.engine.ads.core.AdSettings.setLeftLabel("$select", true);
		app.engine.ads.core.AdSettings.setLeftView(app.engine.ads.core.AdSettings.noView);
		// Other screen widths keep whatever w and gap already hold.
		if (app.engine.ads.core.AdSettings.screenWidth == 128) { w = 20; gap = 1; }
		if (app.engine.ads.core.AdSettings.screenWidth == 176) { w = 24; gap = 1; }
		if (app.engine.ads.core.AdSettings.screenWidth == 320) { w = 26; gap = 1; }

		/* Load the starred levels of the current pack and group */
		String packname = app.engine.ads.core.AdSettings.getString("game.pack", "start");
		int g = app.engine.ads.core.AdSettings.getInt("game.group", 1);
		// Saved per pack and group, e.g. pack "start" in group 1 reads "start_1".
		stars = app.engine.ads.core.AdSettings.loadBytes(packname + "_" + g);
		if (stars == null) {
			// Fallback of 30 entries, one per default label; a saved array shorter than the
			// highest label makes isStarred throw.
			stars = new byte[30];
			for (int i = 0; i < stars.length; i++) { stars[i] = 0; }
		}
		star = app.engine.ads.core.AdSettings.loadImage("/star.png");

		/* Setup a padded title and start the title animation */
		layoutTitle();

		/* Update display */
		app.engine.ads.core.AdSettings.setActive(true);
	}

	/* Find out whether a level is starred */
	private boolean isStarred(String levelid) {
		int id = 1;
		try { id = Integer.parseInt(levelid); } catch(Exception err) { id = 1; }
		// Requires levelid to be 1 to stars.length; a non-number is treated as level 1.
		if (stars[id - 1] != 0) { return true; }
		return false;
	}

	/* Setup a padded title and start the title animation */
	private void layoutTitle()
	{
		if (levelname == null) { levelname = ""; }
		paddedname = levelname;
		int width = titlewidth - levelname.length();
		if (width > 0) {
			for (int i = 0; i < width; i++) {
				if (i == 0) { paddedname += "_"; }
			}
		}
		// The title sits 5 pixels below the header font height and spans the full screen width.
		title = DesignView.createItem(paddedname, 0, 5 + app.engine.ads.core.AdSettings.getFont("$header").getHeight(), app.engine.ads.core.AdSettings.screenWidth, 100, true, "", color, "center", "top");
	}

	/* Focus change */
	public final void setFocus(boolean b) { app.engine.ads.core.AdSettings.setActive(false); }

	/* Update the design view title animation */
	public final void onUpdate() {
		if (title != null) { title.onUpdate(); }
	}

	/* Boilerplate */
	public final void setBounds(int x, int y, int w, int h) { }
	public final void onShow() { }
	public final void onHide() { }
	public final void onTouchReleased(int keyCode, int action) { }
	public final void move(int dx, int dy) { }
}
