package unnamed;

import javax.microedition.lcdui.Graphics;

import app.engine.ads.core.AdSettings;

final class MenuScreenListener implements Drawable {
	private final ListScreen world;

	MenuScreenListener(ListScreen world) {
		this.world=world;
	}

	public final void draw(Graphics g) {

		if(!this.world.built)
			return;

		if(this.world.scene!=null)
			this.world.scene.draw(g);
	}

	public final void setFocus(boolean enable) {

		if(!this.world.built)
			return;

		if(this.world.scene!=null)
			this.world.scene.setFocus(false);
		this.world.restoreState();
	}

	public final void onUpdate() {

		if(!this.world.built)
			return;

		if(this.world.scene!=null)
			this.world.scene.onUpdate();
		int action;
		if((action=AdSettings.getInt("sys.menu.select",-1))>= 0) {

			this.world.close();

			Integer I_e=(Integer)this.world.itemIndices.elementAt(action);
			this.world.executeAction(I_e.intValue());
		}
	}

	public final void init(int x, int y, XmlNode el, boolean selected) {
		this.world.saveState();
		AdSettings.setLeftLabel("");
		AdSettings.setRightLabel(AdSettings.getString("sys.str.cancel"));

		this.world.parseMenu();

		this.world.built=true;
	}

	public final void setBounds(int x, int y, int width, int height) {
	}

	public final void onTouch(int keyCode, int action) {

		if(!this.world.built)
			return;

		if(AdSettings.softKey2==keyCode)
			this.world.close();
		if(this.world.scene!=null)
			this.world.scene.onTouch(keyCode, action);
	}

	public final void onTouchReleased(int keyCode, int action) {

		if(!this.world.built)
			return;

		if(this.world.scene!=null)
			this.world.scene.onTouchReleased(keyCode, action);
	}

	public final void move(int horizontal, int vertical) {

		if(!this.world.built)
			return;

		if(this.world.scene!=null)
			this.world.scene.move(horizontal, vertical);
	}

	public final void onShow() {
		this.world.close();
	}

	public final void onHide() {
	}
}
