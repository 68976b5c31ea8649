/*
 * Shows text that scrolls either vertically as wrapped lines or horizontally as one line,
 * automatically or by key. init reads style attributes and calls loadData, which takes the text
 * from a data binding, else a resource named by src, else the node's own text, and measures it.
 * draw paints the part visible at scrollOffset and, in vertical mode, records whether the first
 * and last lines are in view. onUpdate reads those flags to move the offset, so draws must run
 * between updates. Items with a data-binding attribute register as listeners and reload on a
 * matching key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.engine.ads.core.AdSettings;

final class ScrollText implements MessageListener, Drawable {
	private XmlNode node = null;
	
	private int x, y, width, height;
	private String []lines = null;
	private Font font = null;
	/**
	 * Parsed as a decimal integer from the color attribute; default white.
	 */
	private int color = 0xFFFFFF;
	/**
	 * 1 is vertical with wrapped lines, 2 is horizontal with one line.
	 */
	private int direction = 1;
	
	private boolean shadow, flash;
	/**
	 * 0 is none, 1 auto, 2 manual by the up and down keys.
	 */
	private int scrollMode = 0;
	private int lineSpacing = 0;
	private boolean arrowInside = true;
	/**
	 * Auto-scroll state: 0 pause at start, 1 scroll forward, 2 pause at end, 3 scroll back; each
	 * pause lasts 1500 ms from phaseStart.
	 */
	private int scrollPhase = 0;
	/**
	 * -1 means unset; init then picks 10 for manual mode and 2 otherwise.
	 */
	private int scrollSpeed = -1;
	private long phaseStart = 0;
	
	private int valign, halign;
	
	/**
	 * Pixel width of the line in horizontal mode, total height of all lines in vertical mode.
	 */
	private int textSize;
	
	private int scrollOffset = 0;
	
	/**
	 * Written by each vertical draw and read by onUpdate: endReached when the last line was drawn,
	 * startReached when the offset is 0.
	 */
	private boolean endReached = false;
	private boolean startReached = true;
	private boolean upHeld = false;
	private boolean downHeld = false;
	private boolean pressed = false;
	
	private ScrollText() {}
	
	ScrollText(DesignView parent) {
		this();
	}
	
	/**
	 * Returns whether the node has a data-binding attribute. A binding that resolves to an empty
	 * string falls back to src and then to the node text. Afterwards lines holds at least one
	 * element, so draw can index lines[0]. Each load resets the offset and restarts the pause
	 * timer.
	 */
	private boolean loadData ()
	{
		String dataValue = AdSettings.getAttribute(node, "data-binding");
		
		String val = "";
		
		if (dataValue != null)
		{
			val = DesignView.getValue(dataValue);
		}
		
		if (val.length() == 0)
		{
			val = AdSettings.getAttribute(node, "src");
			
			if (val != null && val.length() > 0)
			{
				byte[] arr = null;
				arr = AdSettings.readResource(val);
				if (arr != null) val = new String(arr);
			}
			else val = AdSettings.getText(node);
		}
		
		if (val != null && val.length() > 0)
		{
			// Wrapped to the box width in vertical mode; horizontal mode keeps a single line to
			// scroll.
			if (direction != 2) lines = GifDecoder.wrapText(val, width, font);
			else { lines = new String[1]; lines[0] = val; }
		}
		else { lines = new String[1]; lines[0] = ""; }
		
		// Example: five lines with a 12 px font and spacing 2 give textSize 70.
		if (direction == 2)
		textSize = font.stringWidth(lines[0]);
		else textSize = lines.length * (font.getHeight() + lineSpacing);
		
		phaseStart = System.currentTimeMillis();
		scrollOffset = 0;
		
		return (dataValue != null);
	}
	
	public final void move(int ax, int ay) {
		x += ax;
		y += ay;
	}
	
	public final void init(int viewWidth, int viewHeight, XmlNode src_d, boolean scale) {
		node = src_d;
		
		direction = 1;
		scrollMode = 0;
		lineSpacing = 0;
		arrowInside = true;
		scrollPhase = 0;
		
		valign        = Graphics.TOP;
		halign        = Graphics.LEFT;
		
		String ptr = null;
		
		// Absent or unrecognised attributes keep the defaults set above, and numbers that fail to
		// parse are ignored.
		font = AdSettings.getFont("");
		
		if ((ptr = AdSettings.getAttribute(src_d, "font")) != null)
		{
			font = AdSettings.getFont(ptr);
		}
		
		if ((ptr = AdSettings.getAttribute(src_d, "scroll-direction")) != null)
		{
			if (ptr.compareTo("vertical") == 0) direction = 1;
			else if (ptr.compareTo("horizontal") == 0) direction = 2;
		}
		
		if ((ptr = AdSettings.getAttribute(src_d, "scroll-mode")) != null)
		{
			if (ptr.compareTo("auto") == 0) scrollMode = 1;
			else if (ptr.compareTo("manual") == 0) scrollMode = 2;
		}
		
		if ((ptr = AdSettings.getAttribute(src_d, "halign")) != null)
		{
			if (ptr.compareTo("right") == 0) halign = Graphics.RIGHT;
			else if (ptr.compareTo("center") == 0) halign = Graphics.HCENTER;
		}
		
		if ((ptr = AdSettings.getAttribute(src_d, "valign")) != null)
		{
			if (ptr.compareTo("bottom") == 0) valign = Graphics.BOTTOM;
			else if (ptr.compareTo("center") == 0) valign = Graphics.VCENTER;
		}
		
		if ((ptr = AdSettings.getAttribute(src_d, "line-spacing")) != null)
		{
			try { lineSpacing = Integer.parseInt(ptr); } catch (Exception num) {}
		}
		
		if ((ptr = AdSettings.getAttribute(src_d, "arrow-pos")) != null)
		{
			if (ptr.compareTo("outside") == 0) arrowInside = false;
		}
		
		if ((ptr = AdSettings.getAttribute(src_d, "scroll-speed")) != null)
		{
			try { scrollSpeed = Integer.parseInt(ptr); } catch (Exception num) {}
		}
		
		if ((ptr = AdSettings.getAttribute(src_d, "color")) != null)
		{
			try { color = Integer.parseInt(ptr); } catch (Exception num) {}
		}
		
		ptr = AdSettings.getAttribute(src_d, "style");
		
		shadow = false;
		
		if (ptr != null)
		{
			if (ptr.indexOf("shadow") >= 0) shadow = true;
			if (ptr.indexOf("flash") >= 0) flash = true;
		}
		
		if (scrollSpeed == -1)
		{
			if (scrollMode == 2) scrollSpeed = 10;
			else scrollSpeed = 2;
		}
		
		// Only bound items listen, so onMessage can refresh them when a counter changes.
		if (loadData()) DesignView.addListener(this);
	}
	
	public final void setBounds(int ax, int ay, int awidth, int aheight) {
		x = ax;
		y = ay;
		width = awidth;
		height = aheight;
	}
	
	/**
	 * Pushes the box clip; vertical mode pushes a second, inner clip, and each push has its
	 * popClip at the end.
	 */
	public final void draw(Graphics g2d2) {
		AdSettings.pushClip(g2d2, x, y, width, height);
		
		g2d2.setColor(color);
		
		g2d2.setFont (font);
		
		if (direction == 2)
		{
			int x_ = x - scrollOffset;
			int y_ = y;
			
			// Alignment applies only when the text is narrower than the box; longer text starts at
			// the left edge and scrolls.
			if (halign == Graphics.HCENTER && textSize < width)
			x_ += (width - textSize)/2;
			else if (halign == Graphics.RIGHT && textSize < width) x_ += width - textSize;
			
			// Example: height 40 with a 12 px font moves the line down 20 - 6 = 14.
			if (valign == Graphics.VCENTER) y_ += height/2 - font.getHeight()/2;
			else if (valign == Graphics.BOTTOM) y_ += height - font.getHeight();
			
			if (shadow)
			{
				int color = g2d2.getColor();
				g2d2.setColor(0);
				g2d2.drawString(lines[0], x_ + 1, y_ + 1, Graphics.TOP | Graphics.LEFT);
				g2d2.setColor(color);
			}
			
			g2d2.drawString(lines[0], x_, y_, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			endReached = false;
			startReached = scrollOffset == 0;
			
			int y_ = y;
			int endy_ = y + height;
			
			int arrowSize = AdSettings.arrowSize();
			
			// In manual mode with inside arrows, arrowSize + 2 pixels are kept free at top and
			// bottom for them.
			if (arrowInside && scrollMode == 2)
			{
				y_ += arrowSize + 2;
				endy_ -= arrowSize + 2;
			}

			AdSettings.pushClip(g2d2, x, y_, width, endy_ - y_);
			
			int firstLine = 0;
			
			if (scrollMode == 2) firstLine = scrollOffset/(font.getHeight() + lineSpacing) - 1;
			
			if (firstLine < 0) firstLine = 0;
			
			y_ += firstLine * (font.getHeight() + lineSpacing);
			
			// With flash set, lines are drawn only while the blink is on. The loop stops once a
			// line's bottom would reach endy_, so endReached is set only when the last line fits
			// fully.
			if (!flash || AdSettings.isBlinkOn())
			for (int i = firstLine; i < lines.length && (y_ + font.getHeight() - scrollOffset < endy_); i++)
			{
				int _x = x;
				int _y = y_ - scrollOffset;
				
				int anchor;
				
				if (halign == Graphics.HCENTER)
				{
					_x += width/2;
					anchor = Graphics.HCENTER;
				}
				else if (halign == Graphics.RIGHT) 
				{
					_x += width;
					anchor = Graphics.RIGHT;
				}
				else anchor = Graphics.LEFT;
				
				if (valign == Graphics.VCENTER)
				{
					anchor |= Graphics.TOP;
					// The whole block is shifted only when it is shorter than the box.
					if (textSize < height)
					_y += (height - textSize)/2;
				}
				else if (valign == Graphics.BOTTOM)
				{
					anchor |= Graphics.TOP;
					if (textSize < height)
					_y += (height - textSize);
				}
				else anchor |= Graphics.TOP;
				
				if (lines[i] != null)
				{
					if (shadow)
					{
						int color = g2d2.getColor();
						g2d2.setColor(0);
						g2d2.drawString(lines[i], _x + 1, _y + 1, anchor);
						g2d2.setColor(color);
					}
					
					g2d2.drawString(lines[i], _x, _y, anchor);
				}
				
				y_ += font.getHeight() + lineSpacing;
				
				if (i == lines.length - 1) endReached = true;
			}
			
			if (scrollMode == 2)
			{
				// The clip is opened to the whole screen so arrows placed outside the box are
				// drawn; the arrows blink.
				g2d2.setClip(0, 0, AdSettings.screenWidth, AdSettings.screenHeight);
				
				int arrowY = arrowInside ? y : y - arrowSize - 1;
				
				if (!startReached && AdSettings.isBlinkOn()) AdSettings.drawUp(g2d2, x + width/2, arrowY);
				
				arrowY = arrowInside ? y + height : y + height + arrowSize + 1;
				
				if (!endReached && AdSettings.isBlinkOn()) AdSettings.drawDown(g2d2, x + width/2, arrowY);
			}
			
			AdSettings.popClip (g2d2);
		}
		
		AdSettings.popClip (g2d2);
	}
	
	/**
	 * Up and down are compared with the game action codes; the held flags persist until a release
	 * is handled in onUpdate.
	 */
	public final void onTouch(int keyCode, int action) {
		pressed = false;
		
		downHeld = action == Canvas.DOWN;
		upHeld = action == Canvas.UP;
	}
	
	/**
	 * onUpdate clears the held flags after applying one more step, so even a short press scrolls
	 * once.
	 */
	public final void onTouchReleased(int keyCode, int action) {
		pressed = true;
	}
	
	public final void onShow() {
	}
	
	public final void onHide() {
		downHeld = false;
		upHeld = false;
		pressed = false;
		
		scrollOffset = 0; scrollPhase = 0;
		
		phaseStart = System.currentTimeMillis();
	}
	
	/**
	 * Resets the speed to the mode default whatever hasFocus is, replacing any scroll-speed
	 * attribute.
	 */
	public final void setFocus(boolean hasFocus) {
		scrollSpeed = scrollMode == 2 ? 10 : 2;
	}
	
	/**
	 * Manual vertical mode moves by scrollSpeed per update while a key is held. Auto mode runs the
	 * phase cycle, and horizontal text scrolls only when wider than the box.
	 */
	public final void onUpdate() {
		if (direction == 2)
		{
			if (scrollMode == 1)
			{					
				if (scrollPhase == 0)
				{
					if (phaseStart + 1500 < System.currentTimeMillis())
					{
						scrollPhase = 1;
					}
				}
				else if (scrollPhase == 1)
				{
					int txtWidth = -1;
					
					if ((txtWidth = font.stringWidth(lines[0])) > width)
					{
						scrollOffset += scrollSpeed;
						
						// Stops once the offset passes the point where the text's right end meets
						// the box's right edge.
						if (scrollOffset > txtWidth - width)
						{
							scrollPhase = 2;
							phaseStart = System.currentTimeMillis();
						}
					}
				}
				else if (scrollPhase == 2)
				{
					if (phaseStart + 1500 < System.currentTimeMillis())
					{
						scrollPhase = 3;
					}
				}
				else if (scrollPhase == 3)
				{
					if (scrollOffset > 0)
					{						
						int txtWidth = font.stringWidth(lines[0]);
						
						// Integer division makes the return speed grow with the ratio: text of 300
						// px in a 100 px box returns at 30 px per update. A ratio below 1 gives 0,
						// which is replaced by 5.
						int speed = txtWidth/width*10;
						
						if (speed <= 0) speed = 5;
						
						scrollOffset -= speed;
						
						if (scrollOffset <= 0)
						{
							scrollOffset = 0;
							scrollPhase = 0;
							phaseStart = System.currentTimeMillis();
						}
					}
				}
			}
		}
		else
		{
			if (scrollMode == 2)
			{
				// endReached and startReached come from the last draw.
				if (downHeld && !endReached) scrollOffset += scrollSpeed;
				
				if (upHeld && !startReached)
				{
					scrollOffset -= scrollSpeed;
					if (scrollOffset < 0) scrollOffset = 0;
				}
				
			}
			else if (scrollMode == 1)
			{				
				if (scrollPhase == 0)
				{
					if (phaseStart + 1500 < System.currentTimeMillis())
					{
						scrollPhase = 1;
					}
				}
				else if (scrollPhase == 1)
				{
					// Forward scrolling goes on until a draw shows the last line.
					if(!endReached) {
						scrollOffset += scrollSpeed;
					} else {
						scrollPhase = 2;
						phaseStart = System.currentTimeMillis();
					}
				}
				else if (scrollPhase == 2)
				{
					if (phaseStart + 1500 < System.currentTimeMillis())
					{
						scrollPhase = 3;
					}
				}
				else if (scrollPhase == 3)
				{
					if (scrollOffset > 0)
					{
						int totHeight = lines.length*(font.getHeight() + lineSpacing);

						// Example: a total height of 280 in a 100 px box gives 20 px per update.
						int speed = totHeight/height*10;
						
						if (speed <= 0) speed = 5;
						scrollOffset -= speed;
												
						if (scrollOffset <= 0)
						{
							scrollOffset = 0;
							scrollPhase = 0;
							phaseStart = System.currentTimeMillis();
						}
					}
				}
			}
		}
		
		// Held keys are cleared only after a release, once this update's step is applied.
		if (pressed)
		{
			upHeld = false;
			downHeld = false;
		}
	}

	/**
	 * Reloads the text when the notified key occurs after # in this item's data-binding path.
	 */
	public final void onMessage(String message) {
		String dataValue = AdSettings.getAttribute(node, "data-binding");
		
		if (dataValue != null)
		{
			if (DesignView.matchesKey(dataValue, message))
			{
				loadData();
			}
		}
	}
}
