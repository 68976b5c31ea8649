/*
 * Draws one image from an XML element within its bounds, aligned by "halign" and "valign" and,
 * when "flash" is "true", drawn only while the blink phase is on. The image comes from a
 * "data-binding" value resolved through DesignView or, when that is absent or empty, from the
 * "src" attribute. Bound elements register for messages in init and reload when a message matches
 * their key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.ads.core.AdSettings;

final class ImageElement implements MessageListener, Drawable {
	private int width, verticalAlign, horizontalAlign, x, y, height;
	private Image image=null;
	private XmlNode element;
	private boolean flash;

	private ImageElement() {
	}

	/**
	 * Returns whether the element is bound, which decides whether init registers it as a listener.
	 * A path starting with "/" is loaded directly; any other path is used only when the data
	 * source reports type 1, trying the image cache before the source. The image is cleared first,
	 * so a failed lookup leaves nothing drawn.
	 */
	private boolean loadImage() {
		String attr_data_binding = AdSettings.getAttribute(this.element, "data-binding");
		String path="";

		this.image=null;

		if(attr_data_binding!=null)
			path=DesignView.getValue(attr_data_binding);

		if(path.length()!=0) {
			CachedImageLoader store;

			if((store=DesignView.getDataSource())!=null) {

				if(path.indexOf("/")==0) {
					 this.image=AdSettings.loadImage(path);
				} else {

					if(store.typeOf(path)==1) {
						this.image=AdSettings.getCachedImage(path);

						if(this.image==null)
							this.image=(Image)store.getResource(path);
					}
				}
			}
		} else {
			// no bound value: fall back to the static "src" attribute
			try {
				this.image=AdSettings.loadImage(
					AdSettings.getAttribute(this.element, "src"));
			} catch(Exception ig) {
				this.image=null;
			}
		}

		return (attr_data_binding!=null);
	}

	public final void move(int horizontal, int vertical) {
		this.x+=horizontal;
		this.y+=vertical;
	}

	public final void init(int viewWidth, int viewHeight, XmlNode el, boolean customized) {
		this.element=el;
		this.flash=false;
		this.verticalAlign=Graphics.TOP;
		this.horizontalAlign=Graphics.LEFT;

		String attr_flash = AdSettings.getAttribute(el, "flash");

		if(attr_flash!=null)
			if(attr_flash.compareTo("true")==0)
				this.flash=true;

		String attr_vertical_align = AdSettings.getAttribute(el, "valign");

		if(attr_vertical_align!=null) {
			if(attr_vertical_align.compareTo("bottom")==0)
				this.verticalAlign=Graphics.BOTTOM;
			else if(attr_vertical_align.compareTo("center")==0)
				this.verticalAlign=Graphics.VCENTER;
		}

		String attr_halign = AdSettings.getAttribute(el, "halign");

		if(attr_halign!=null) {

			if(attr_halign.compareTo("right")==0)
				this.horizontalAlign=Graphics.RIGHT;
			else if(attr_halign.compareTo("center")==0)
				this.horizontalAlign=Graphics.HCENTER;
		}

		if(this.loadImage())
			DesignView.addListener(this);
	}

	public final void setBounds(int left, int top, int width, int height) {
		this.x=left;
		this.y=top;
		this.width=width;
		this.height=height;
	}

	public final void draw(Graphics g) {

		// With a 100-wide box and a 40-wide image, centring starts the image at x+30 and right
		// alignment at x+60; drawing is clipped to the bounds.
		if((this.image!=null) && (!this.flash || AdSettings.isBlinkOn())) {
			AdSettings.pushClip(g, this.x, this.y, this.width, this.height);
			int firstX = x;
			int firstY = y;
			if(this.horizontalAlign==Graphics.RIGHT)
				firstX=this.x+this.width-this.image.getWidth();
			else if(this.horizontalAlign==Graphics.HCENTER)
				firstX=this.x+(this.width>>1)-(this.image.getWidth()>>1);

			if(this.verticalAlign==Graphics.BOTTOM)
				firstY=this.y+this.height-this.image.getHeight();
			else if(this.verticalAlign==Graphics.VCENTER)
				firstY=this.y+(this.height>>1)-(this.image.getHeight()>>1);

			g.drawImage(this.image, firstX, firstY, Graphics.TOP | Graphics.LEFT);
			AdSettings.popClip(g);
		}
	}

	public final void onTouch(int keyCode, int action) {
	}

	public final void onTouchReleased(int keyCode, int action) {
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	/**
	 * Nothing is drawn again until loadImage runs.
	 */
	public final void setFocus(boolean enable) {
		this.image=null;
	}

	public final void onUpdate() {
	}

	public final void onMessage(String message) {
		String attr_data_binding = AdSettings.getAttribute(this.element, "data-binding");

		if(attr_data_binding!=null)
			if(DesignView.matchesKey(attr_data_binding, message))
				this.loadImage();
	}

	ImageElement(DesignView view) {
		this();
	}
}
