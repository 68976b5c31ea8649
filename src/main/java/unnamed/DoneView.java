/*
 * Hidden view that only redirects: init reads a view id from the element's "view-done" attribute
 * and shows that view, while every drawing, input and layout method is empty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/* ****************
   **DONE VIEW**
   ****************
   Hidden view, which works in the background and switches the view */
public final class DoneView implements Drawable {

	/* Constructor */
	public DoneView() { }

	/* Init - just change view */
	public final void init(int viewWidth, int viewHeight, XmlNode element, boolean intermediate) {
		int viewid = app.engine.ads.core.AdSettings.getIntAttribute(element, "view-done");
		// The switch happens only on an intermediate init and only when the id differs from
		// noView; otherwise nothing changes.
		if (viewid != app.engine.ads.core.AdSettings.noView && intermediate) {
			app.engine.ads.core.AdSettings.showView(viewid);
		}
	}

	/* ** BOILERPLATE ** */
	public final void onUpdate() { }
	public final void draw(Graphics g) { }
	public final void onTouch(int key, int action) { }
	public final void onTouchReleased(int key, int action) { }
	public final void onShow() { }
	public final void onHide() { }
	public final void setBounds(int x, int y, int width, int height) { }
	public final void move(int dx, int dy) { }
	public final void setFocus(boolean b) { }
}
