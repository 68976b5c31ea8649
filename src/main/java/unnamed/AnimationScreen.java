package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the "frame" children of the "animation" node as DesignView frames. Each frame shows for
 * its "time" value in milliseconds, and "loop" gives the number of passes.
 */
public final class AnimationScreen implements Drawable
{
    private int x;
    private int y;
    private int width;
    private int height;
    
    private int viewWidth;
    private int viewHeight;
    
    private Vector frames = new Vector();
    private int frameDurations[] = new int[0];
    private int loopCount;
    private int loopsPlayed;
    
    private int frameIndex;
    private long frameDeadline;
    private Drawable currentFrameScreen;
    
    public final void init(int width, int height, XmlNode specification, boolean previous)
    {
        viewWidth = width;
        viewHeight = height;
        // -1 means loop forever, and it stays so when "loop" is missing or not a number.
        loopCount = -1;
        loopsPlayed = 0; 
        
        frames.removeAllElements();
        frameDurations = null;
        frameDeadline = -1;
        frameIndex = 0;
        currentFrameScreen = null;
        
        XmlNode fnode = null;
        int fcount = 0;
        // ii holds the 1-based occurrence index that findChild looks up.
        int [] ii = { 1 };
        String s = null;

        XmlNode anode = specification.findChild("animation", ii);
        
        if ( anode != null && (s = app.framework.base.core.AdSettings.getAttribute(anode, "loop"))!= null )
        {
            try
            {
                loopCount = Integer.parseInt(s);
            }
            catch (Exception e) {}
        }
        
        // This first pass only counts frames, so frameDurations can be sized before any frame is
        // built.
        for ( fcount=0; anode != null && (fnode=anode.findChild("frame", ii)) != null; ii[0]++ )
            fcount++;
        
        frameDurations = new int[fcount];
        
        for ( int i=0; i<fcount; ++i )
        {
            ii[0] = i + 1;
                
            fnode = anode.findChild("frame", ii);

            s = app.framework.base.core.AdSettings.getAttribute(fnode, "time");
            
            // A missing or non-numeric time gives 0, so the frame is left on the next update after
            // the clock advances.
            frameDurations[i] = 0;
            
            if ( s != null )
            {
                try 
                {
                    frameDurations[i] = Integer.parseInt(s);
                }
                catch (Exception e) {}
            }

            Drawable d = new DesignView();
            // Frames take the bounds stored by setBounds, so setBounds must be called before init.
            d.setBounds(x, y, this.width, this.height);
            d.init(viewWidth, viewHeight, fnode, false);
            frames.addElement(d);
            
            if ( i == 0 )
                currentFrameScreen = d;
        }    
    }    
    
    
    public final void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;		
    }
    

    public final void move(int xd, int yd)
    {
        x += xd;
        y += yd;        
        
        for ( int i=0; i<frames.size(); ++i )
	    {
	        ((Drawable) frames.elementAt(i)).move(xd, yd);
	    } 
    }
    

    public final void draw(Graphics g)
    {
        if ( currentFrameScreen != null )
        {
            currentFrameScreen.draw(g);
        }
    }
    
	
    public final void onTouch(int keyCode, int action)
    {
        for ( int i=0; i<frames.size(); ++i )
	    {
	        ((Drawable) frames.elementAt(i)).onTouch(keyCode, action);
	    }        
    }
    
		
    public final void onTouchReleased(int keyCode, int action)
    {
        for ( int i=0; i<frames.size(); ++i )
	    {
	        ((Drawable) frames.elementAt(i)).onTouchReleased(keyCode, action);
	    }        
    }
    
	
    public final void onShow()
    {
    	for ( int i=0; i<frames.size(); ++i )
    	{
    		((Drawable) frames.elementAt(i)).onShow();
    	}
    }
    

    public final void onHide()
    {
    	for ( int i=0; i<frames.size(); ++i )
    	{
    		((Drawable) frames.elementAt(i)).onHide();
    	}
    }
    

    public final void setFocus(boolean value)
    {
        for ( int i=0; i<frames.size(); ++i )
	    {
	        ((Drawable) frames.elementAt(i)).setFocus(value);
	    } 
    }
    
	
    public final void onUpdate()
    {
        // With no frames nothing is updated, and draw shows nothing.
        if ( frameDurations.length <= 0 )
            return;
        
        // Timing starts at the first update, not at init.
        if ( frameDeadline == -1 )
        {
            frameDeadline = System.currentTimeMillis() + frameDurations[(frameIndex = 0)];
        }
        
        if ( System.currentTimeMillis() > frameDeadline )
        {
            frameIndex++;
            
            // Past the last frame, playback wraps to 0 while passes remain, otherwise it holds the
            // last frame. With loop=2 a second pass plays (0 < 1), then it stops (1 < 1 is false).
            // With loop 0 or 1 it plays once.
            if ( frameIndex >= frameDurations.length )
            {
                frameIndex = frameDurations.length-1;
                
                if ( loopCount == -1 || loopsPlayed < loopCount - 1 )
                {
                    loopsPlayed++;
                    
                    frameIndex = 0;
                }   
            }
            
            frameDeadline = System.currentTimeMillis() + frameDurations[frameIndex];
            
            currentFrameScreen = (Drawable) frames.elementAt(frameIndex);
        }
        
        if ( currentFrameScreen != null )
        {
            currentFrameScreen.onUpdate();
        } 
    }
}
