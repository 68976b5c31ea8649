package unnamed;

import javax.microedition.lcdui.Graphics;

import app.framework.base.core.AdSettings;

/**
 * Wraps one delegate Drawable, created on the first init and kept after that. Every other call is
 * forwarded only while a delegate exists.
 */
public final class AdScreen implements Drawable
{
	public static int adMode=AdSettings.defaultMode;
	public static String adTag = "";	
	private static String userAgent=null;
	private static String lastAgent=null;
	private static int agentIndex=0;
	private static boolean adLoaded=false;
	
	private Drawable delegate;

	public static String adTitle;
	
	private String adProvider;
	private int screenX;
	private int screenY;
	private int screenWidth;
	private int screenHeight;
	
	public final void setFocus(boolean value)
	{
		if ( delegate != null )
		    delegate.setFocus(value);
	}
	
	public final void onUpdate()
	{
		if ( delegate != null )
		    delegate.onUpdate();
	}
	
	/**
	 * force-skip counts as set when its value contains "true" in any case, so "TRUE" and "untrue"
	 * both match. A missing or empty title clears the static adTitle, so an earlier screen's title
	 * does not carry over.
	 */
	public final void init(int width, int height, XmlNode specification, boolean previous)
	{
		boolean startupAd = false;
		
		String s = AdSettings.getAttribute(specification, "force-skip");
		
		if ( s != null && s.toLowerCase().indexOf("true") >= 0 )
		{
			startupAd = true;
		}
		
		if ( (s = AdSettings.getAttribute(specification, "title")) != null && s.length() > 0 )
		{
			adTitle = s;
		}
		else
		{
			adTitle = null;
		}
		
		// Provider selection runs only once per instance. Later init calls reuse the delegate and
		// only re-apply bounds.
		if ( delegate == null )
		{
			adProvider = "";
			
			if ( startupAd )
			{	
			    delegate = new AdView();	
			    
			    if ( delegate != null )
			    {
			        adProvider = "Acme-Promo/1.0.1";
			    }	
			    
			}
			
			if ( delegate == null )
			{
				if ( userAgent == null )
				{
	                userAgent = "Acme-Promo/1.0.1";
					agentIndex = 0;
				}
							
				String[] agents = null;
				String first = null;
				
				if ( userAgent == null || userAgent.length() == 0 )
				{
					agents = new String[1];
					
					agents[0] = "Acme-Promo/1.0.1";
				}
				else
				{	
				    // userAgent is split on ';'. Entries not contained in the built-in agent
				    // string are set to null, so only matching entries can be picked below.
				    String s1[] = AdSettings.split(userAgent, ';');
				    
					if ( s1 != null && s1.length > 0 )
					{
						agents = s1;
					}
	
		    	    for ( int i=0; i<agents.length; ++i )
		    	    {
                        if ( agents[i] != null )
                        {
                            boolean act = false;
                            
                            act = "Acme-Promo/1.0.1".indexOf(agents[i]) >= 0;
                            
							// the lookup result is not used; only the built-in agent is kept
							if ( act == false && userAgent != null )
								userAgent.indexOf(agents[i]);
                            
							if ( act == false )
								agents[i] = null;
                        }
		    	    }	
                    
				}
				 
				if ( agents != null )
				{
					for ( int i=0; i<agents.length; i++ )
					{
						if ( agents[i] != null && agents[i].length() > 0 )
						{
							if ( first == null )
							{
								first = agents[i];
							}
							
							boolean act = false;
							
							act = "Acme-Promo/1.0.1".indexOf(agents[i]) >= 0;
							
							if ( act )
								delegate = new AdView();
							else
								delegate = null;
							
							if ( delegate != null )
							{
								adProvider = agents[i];
								
								// agentIndex is static, so it keeps counting picks of the first
								// non-empty entry across instances.
								if ( agents[i].indexOf(first) >= 0 )
									++agentIndex;
								
								break;
							}	
						}
					}
				}	
				
				// After this fallback the delegate is never null.
				if ( delegate == null )
				{
				    delegate = new AdView();
				    
				    if ( delegate != null )
				    {
				        adProvider = "Acme-Promo/1.0.1";
				    }							
				}
			}
		}
		
		if ( delegate != null )
		{
			// setBounds only stores values, so bounds reach the delegate here. Calling setBounds
			// after init does not move an existing delegate.
			delegate.setBounds(screenX, screenY, screenWidth, screenHeight);
			
		    delegate.init(width, height, specification, previous);
			
            // adLoaded only ever goes from false to true. After that, AdView.adReady is no longer
            // read.
            if ( !adLoaded && adProvider.indexOf("Acme-Promo") >= 0 )
		    {
		        adLoaded = AdView.adReady;
		    } 
		}
	}
	
	public final void setBounds(int x, int y, int width, int height)
	{
		screenX = x;
		screenY = y;
		screenWidth = width;
		screenHeight = height;
	}
	
	public final void onTouch(int keyCode, int action)
	{
		if ( delegate!=null )
		    delegate.onTouch(keyCode, action);
	}

	public final void onTouchReleased(int keyCode, int action)
	{
		if ( delegate != null )
		    delegate.onTouchReleased(keyCode, action);
	}
	
	public final void move(int xd, int yd)
	{
		if ( delegate != null )
		    delegate.move(xd, yd);
	}
	
	public final void draw(Graphics g)
	{
		if ( delegate != null )
		    delegate.draw(g);
	}
	
	public final void onShow()
	{
		if ( delegate != null )
		    delegate.onShow();
	}

	public final void onHide()
	{
		if ( delegate != null )
		    delegate.onHide();
	}	
}
