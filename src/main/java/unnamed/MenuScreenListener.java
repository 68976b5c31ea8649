/*
 * Adapts a ListScreen's menu to Drawable: init saves the menu state, sets the soft-key labels,
 * parses the menu and marks it built; only after that are drawing, updates, input and moves
 * forwarded to its scene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import app.engine.ads.core.AdSettings;

final class MenuScreenListener implements Drawable {
	private final ListScreen menu;

	MenuScreenListener(ListScreen menu) {
		this.menu=menu;
	}

	public final void draw(Graphics g) {

		if(!this.menu.built)
			return;

		if(this.menu.scene!=null)
			this.menu.scene.draw(g);
	}

	public final void setFocus(boolean enable) {

		if(!this.menu.built)
			return;

		if(this.menu.scene!=null)
			this.menu.scene.setFocus(false);
		this.menu.restoreState();
	}

	public final void onUpdate() {

		if(!this.menu.built)
			return;

		if(this.menu.scene!=null)
			this.menu.scene.onUpdate();
		int selected;
		// A non-negative "sys.menu.select" marks a chosen entry; the menu closes first, then the
		// position maps through itemIndices to the action.
		if((selected=AdSettings.getInt("sys.menu.select",-1))>= 0) {

			this.menu.close();

			Integer item=(Integer)this.menu.itemIndices.elementAt(selected);
			this.menu.executeAction(item.intValue());
		}
	}

	public final void init(int viewWidth, int viewHeight, XmlNode el, boolean topLevel) {
		this.menu.saveState();
		AdSettings.setLeftLabel("");
		AdSettings.setRightLabel(AdSettings.getString("sys.str.cancel"));

		this.menu.parseMenu();

		this.menu.built=true;
	}

	public final void setBounds(int x, int y, int width, int height) {
	}

	public final void onTouch(int keyCode, int action) {

		if(!this.menu.built)
			return;

		// The right soft key, labelled cancel in init, closes the menu; the key still reaches the
		// scene.
		if(AdSettings.softKey2==keyCode)
			this.menu.close();
		if(this.menu.scene!=null)
			this.menu.scene.onTouch(keyCode, action);
	}

	public final void onTouchReleased(int keyCode, int action) {

		if(!this.menu.built)
			return;

		if(this.menu.scene!=null)
			this.menu.scene.onTouchReleased(keyCode, action);
	}

	public final void move(int horizontal, int vertical) {

		if(!this.menu.built)
			return;

		if(this.menu.scene!=null)
			this.menu.scene.move(horizontal, vertical);
	}

	public final void onShow() {
		this.menu.close();
	}

	public final void onHide() {
	}
}
