package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws nothing and ignores input. It only remembers a view to open later.
 */
public final class BaseScreen implements Drawable
{
	private int pendingView;
	
	/**
	 * Unrecognised params leave pendingView at noView, so init does nothing. The method always
	 * returns this.
	 */
	protected final Drawable selectView(String params)
	{
	    pendingView = app.framework.base.core.AdSettings.noView;
	    
	    
	    if ( params.compareTo("pharo.lc.lb") == 0 )
	    {
	    	pendingView = app.framework.base.core.AdSettings.getInt("view.update-highscore", app.framework.base.core.AdSettings.noView);
	    }
	    else
	    if ( params.compareTo("pharo.lc.submitscore") == 0 )
	    {
	    	pendingView = app.framework.base.core.AdSettings.getInt("view.submit-highscore", app.framework.base.core.AdSettings.noView);
	    }
	    	    
		return this;
	}
	
	public final void setFocus(boolean value)
	{
	}
	
	public final void onUpdate()
	{
	}
	
	public final void init(int width, int height, XmlNode specification, boolean previous)
	{
		// The pending view opens only when init is called with previous set.
		if ( pendingView != app.framework.base.core.AdSettings.noView && previous )
		    app.framework.base.core.AdSettings.showView(pendingView);
	}
	
	public final void setBounds(int x, int y, int width, int height)
	{	
	}
	
	public final void onTouch(int keyCode, int action)
	{
	}
	
	public final void onTouchReleased(int keyCode, int action)
	{
	}
	
	public final void move(int xd, int yd)
	{	
	}

	public final void draw(Graphics g)
	{
	}
	
	public final void onShow()
	{
	}
	
	public final void onHide()
	{
	}
}
