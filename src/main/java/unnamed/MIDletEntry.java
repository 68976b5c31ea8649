package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.framework.base.core.AdSettings;

/**
 * Creates the app's screens by name, computes layout sizes and keeps the nickname in its own
 * record.
 */
public final class MIDletEntry extends app.framework.base.core.AdSettings
{
	private static String buyNowUrl = "";
	private static String promoUrl = "%PROMO_URL%";

    protected final void onViewEvent(int viewNo, int entryId)
    {
        // A missing view key reads as 0, so a viewNo of 0 matches every missing key.
        if ( viewNo == app.framework.base.core.AdSettings.getInt("view.update-highscore", 0) )
        {
            HighScoreScreen.clearScores();
            AdSettings.setString("dyn.view.update-highscore", AdSettings.getString("view.update-highscore"), true );
        }
        
        if ( viewNo == app.framework.base.core.AdSettings.getInt("view.submit-highscore", 0) )
        {
            HighScoreScreen.updateHash();
            AdSettings.setString("dyn.view.update-highscore", AdSettings.getString("view.update-highscore"), true );
        }
                
        if ( viewNo == app.framework.base.core.AdSettings.getInt("view.main", 0) )
        {
			// Counts solved entries in the records pack_1 to pack_4, where any nonzero byte counts
			// as solved. Bytes {1,0,3} in start_2 give progress.start.2 = "2". A missing record
			// counts 0.
			String packNameArr[] = {"start", "bonus", "8x8noads"};
			
			for ( int i=0; i<packNameArr.length; ++i )
			{
				int solvedTotal = 0;
				
				for ( int level=0; level<4; ++level )
				{
					byte[] solvedMap = null;
					int solved = 0;


					if ( (solvedMap=app.framework.base.core.AdSettings.loadBytesAt(packNameArr[i]+"_"+(level+1), 1)) != null )
					{
						for ( int s=0; s<solvedMap.length; ++s )
						{
							if ( solvedMap[s] != 0 ) 
								solved++;
						}   
					}
					
					AdSettings.setString(
						"progress."+packNameArr[i]+"."+(level+1),
						""+solved,
						true);

					solvedTotal += solved;
				}

				AdSettings.setString("progress."+packNameArr[i],
					""+solvedTotal,
					true);
			}
			
			// Reaching view.main always sets pack/bonus to "true" before the base handler runs.
			// The return keeps that handler from running twice.
			if ( true ) 
			{
				AdSettings.setString("pack/bonus", "true", true);
				super.onViewEvent(viewNo, entryId);
				return;
			}	
        }        
        
        super.onViewEvent(viewNo, entryId);
    }
    
    
    protected final Image loadImage(String path)
    {
		// With style.folder set, images are tried under that folder first. Any failure falls back
		// to the base loader with the plain path.
		if ( AdSettings.getString("style.folder", "").length() > 0 )
		{
            try {
                return Image.createImage(AdSettings.getString("style.folder", "") + path);
            } catch (Exception e) {}
		}
        return super.loadImage(path);
    }
    
    
	public final Drawable createScreen(String name)
	{
		Drawable d = null;
							    	        
    	if ( name.compareTo("app.menu-item") == 0 )
    	{
    		d = new OptionSelector();
    	}	
        else if ( name.compareTo("app.menu-bg") == 0 )
        {
          d = new MenuBackground();
        }	
        else if ( name.compareTo("pharo.ex.textinput") == 0 )
        {
            d = new TextInputView();
        }
        else if ( name.compareTo("app.result") == 0 )
        {
            d = new HighScoreScreen();
        } 
        else if ( name.compareTo("app.game") == 0 )
        {
            d = new HighScoreScreen();
        } 
        else if ( name.compareTo("app.facebook") == 0 )
        {
            d = new FacebookButton();
        }
        else if ( name.compareTo("pharo.ad") == 0 )
		{
			d = new AdScreen();
		}	  
        else if ( name.compareTo("app.level") == 0 )
        {
			d = new LevelSelectView();
		}  
		else
		{					
			d = super.createScreen(name);
		}
		
		// A null from the base factory is replaced by a level select view from HighScoreScreen.
		if ( d == null )
	    {
            d = HighScoreScreen.createLevelSelectView();
	    }	    
	    
	    return d;
	}

    public final void setupLayout()
    {
        super.setupLayout();
        
        // Set after the base layout, so image loads from here on try "/style-old" first.
        AdSettings.setString("style.folder", "/style-old", true);

        int screenWidth = AdSettings.screenWidth;
        int screenHeight = AdSettings.screenHeight;
        int partial;
        
        // szw-N and szh-N hold N percent of the screen size, rounded down. Width 240 gives szw-30
        // = 72. Multiplying before dividing keeps the fraction.
        for ( int i=10; i<=100; i+=10 )
        {
            partial = screenWidth * i;
            partial /= 100;
            AdSettings.setString("szw-"+i, ""+partial, false);
        }   
        
        for ( int i=10; i<=100; i+=10 )
        {
            partial = screenHeight * i;
            partial /= 100;
            AdSettings.setString("szh-"+i, ""+partial, false);
        } 
        
        AdSettings.setString("sz-full-h", "" + AdSettings.fullHeight, false);

	    Image headerImg = AdSettings.fetchImage("/top_header.png", true);

        AdSettings.setString("sz-header-w", "" + (headerImg.getWidth()), false);
        AdSettings.setString("sz-header-h", "" + (headerImg.getHeight()), false);
        
        AdSettings.setString("sz-body-x", "4", false);
        // The body is inset 4 px on each side, so width 240 gives sz-body-w 232. The body also
        // starts 1 px below the header and ends 1 px above the screen bottom.
        AdSettings.setString("sz-body-w", ""+(AdSettings.screenWidth-(AdSettings.getInt("sz-body-x", 0)<<1)), false);
        AdSettings.setString("sz-body-y", ""+(headerImg.getHeight()+1), false);
        AdSettings.setString("sz-body-h", ""+(AdSettings.screenHeight-AdSettings.getInt("sz-body-y", 0)-1), false);        
        AdSettings.setString("sz-menu-y", ""+(headerImg.getHeight()+AdSettings.bottomInset()), false);

	    Image menuBgImg = AdSettings.fetchImage("/menu_bg.png", true);

	    AdSettings.setString("sz-menu-x", ""+((AdSettings.screenWidth/2) - (menuBgImg.getWidth()/2)), false);
	    AdSettings.setString("sz-menu-w", ""+(menuBgImg.getWidth()), false);   
	    AdSettings.setString("sz-menu-h", ""+(menuBgImg.getHeight()), false);
	    AdSettings.setString("sz-menubottom", ""+(AdSettings.getInt("sz-menu-h", 0)-2), false);
	    
	    AdSettings.setString("sz-menufull-h", ""+(
	        AdSettings.screenHeight-AdSettings.getInt("sz-menu-y", 0)-AdSettings.bottomInset())
	        , false);

	    AdSettings.setString("sz-menumain-y", ""+(AdSettings.bottomInset()), false);
	    AdSettings.setString("sz-menumainfull-h", ""+(
	        AdSettings.screenHeight-AdSettings.getInt("sz-menumain-y", 0)-AdSettings.bottomInset())
	        , false);

	    // The ad strip is the height of menu_bg and sits at the bottom (szh-100 minus sz-ad-h).
	    // szh-100 and sz-body-h must be set before the values that read them.
	    Image adImg = AdSettings.fetchImage("/menu_bg.png", false);

	    AdSettings.setString("sz-ad-x", "0", false);
	    AdSettings.setString("sz-ad-h", ""+(adImg.getHeight()), false);
	    AdSettings.setString("sz-ad-w", ""+(AdSettings.screenWidth), false);
	    AdSettings.setString("sz-ad-y", ""+(
            AdSettings.getInt("szh-100", 0)-AdSettings.getInt("sz-ad-h", 0)), 
            false);

        AdSettings.setString("sz-hs-h", ""+(
			AdSettings.getInt("sz-body-h", 0)-AdSettings.getInt("sz-ad-h", 0)), 
			false);

	    // The text box margin is 10 px on screens up to 240 wide and 30 px otherwise. Its height
	    // loses both margins and twice the menu_bg height.
	    int tborder = 30;
	    if ( AdSettings.screenWidth <= 240 )
	    	tborder = 10;
        AdSettings.setString("sz-tb-x", ""+tborder, false);
        AdSettings.setString("sz-tb-y", ""+(10), false);
	    AdSettings.setString("sz-tb-h", ""+(
	    	AdSettings.fullHeight-(tborder<<1)-((AdSettings.fetchImage("/menu_bg.png", false)).getHeight()<<1)
	    	), false);
	    AdSettings.setString("sz-tb-w", ""+(
	    	AdSettings.screenWidth-(tborder<<1)), false);
	    	
	    
	    
	    byte [] appSettings = null;
	    
	    // The settings record holds only the nickname as one UTF string. With no record, an empty
	    // nickname is written and stored. An unreadable record leaves the nickname unset.
	    if ( ( appSettings = AdSettings.loadBytesAt(AdSettings.storagePrefix+"_settings", 1)) == null )
	    {//defaults
            setString("hs.nickname", "", false);
	        saveSettings();
	    }
	    else
	    {
	        ByteArrayInputStream bstream = new ByteArrayInputStream(appSettings);
		    DataInputStream dstream = new DataInputStream(bstream);
		    
		    try
			{
			    setString("hs.nickname", dstream.readUTF(), false);                
			}
		    catch (Exception e) {}			
			
	    }
	    
	    try 
	    {
    	    // Any stored game_cache record turns on resume.
    	    if ( AdSettings.loadBytesAt("game_cache", 1) != null )
    	    {
                AdSettings.setString("game.resume", "true", true);
                AdSettings.setString("game.no-resume", "", true);
    	    }
    	}
    	catch ( Exception e ) {}    	    
		    
		AdSettings.setString("buynow.url", buyNowUrl, true);
		AdSettings.setString("promo.url", promoUrl, true);
	    
	    
	    if ( AdSettings.getStringOr("sys.adson", "").length() <= 0 )
	    	AdSettings.setString("dyn.view-askbuy", AdSettings.getString("view.main"), true);

	    AdSettings.setString("dyn.view-askbuy", AdSettings.getString("view.main"), true);
		    
    }
    
    
    
    
    /**
     * For vibration and sound, "on" maps the item-select key to "1" and anything else to "2". Each
     * handled key is stored and persisted before the base handler sees it.
     */
    protected final void onSettingChanged(String key, String value)
    {
    	String vstr = "vibration.item-select";
    	
	    if ( key.compareTo("sys.vibration") == 0 )
    	{		    	
            AdSettings.setString(key, value, false); saveSettings();
            
	    	if ( value.compareTo("on") == 0 )
	    	{
                setString(vstr, "1", false);
	    		// Vibrates only when switched on.
	    		vibrate();   
	    	}
	    	else
	    	{
	            setString(vstr, "2", false);            
	    	}
    	}
    	else
    	
    	if ( key.compareTo("sys.sound") == 0 )
    	{
            AdSettings.setString(key, value, false); saveSettings();
	    	if ( value.compareTo("on") == 0 )
	    	{
                setString("sound.item-select", "1", false);
	    	}
	    	else
	    	{
    	        setString("sound.item-select", "2", false);
	    	}
    	}
    	else
    	
    	if ( key.compareTo("hs.nickname") == 0 )
    	{
            AdSettings.setString(key, value, false); saveSettings();
    	}
    	
    	super.onSettingChanged(key, value);    	
    }
    
    
    
    /**
     * Runs flushSettings before serialising. Write failures are ignored and leave the earlier
     * record in place.
     */
    private static void saveSettings()
    {
        flushSettings();
	    ByteArrayOutputStream bstream = new ByteArrayOutputStream();
	    DataOutputStream dstream = new DataOutputStream(bstream);
	    
	    try
		{
		    dstream.writeUTF(getString("hs.nickname", ""));                
			AdSettings.storeBytes(storagePrefix+"_settings", bstream.toByteArray());                
		}
	    catch (Exception e) {}	    
    }
    
    
    protected final void paint(Graphics g)
    {
        super.paint(g);        
    }
}
