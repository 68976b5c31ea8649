/*
 * A Drawable menu item that draws a centered icon and opens a configured URL when it is hovered
 * and the first soft key or FIRE arrives. init must run before drawing or input, because it sets
 * the icon, URL, fill flag and the list index. The XML "mode" and "fill" attributes, along with
 * settings, decide whether it runs in connect or plain mode. draw and onTouch both compare the
 * shared "sys.menu.hover" setting with the index captured in init.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.ads.core.AdSettings;

public final class FacebookButton
    implements Drawable
{

    public final void init(int width, int height, XmlNode xmlnode, boolean flag)
    {
        String s1;
        fill = false;
        // The menu slot is read once here, so a later change to "sys.list.init" does not move this
        // button.
        listIndex = AdSettings.getInt("sys.list.init");
        String s = AdSettings.getAttribute(xmlnode, "mode");
        if(s != null && s.indexOf("connect") >= 0)
        {
            connected = true;
            // Connect mode is dropped again when "bravo.facebook.connected" contains "true", so
            // the plain icon and URL are chosen.
            if(AdSettings.getString("bravo.facebook.connected", "false").indexOf("true") >= 0)
                connected = false;
        } else
        {
            connected = false;
        }
        if(connected)
        {
            icon = AdSettings.loadImage("/facebook_connect.png");
            url = AdSettings.getString("bravo.facebook.connect.url");
        } else
        {
            icon = AdSettings.loadImage("/facebook.png");
            url = AdSettings.getString("bravo.facebook.url");
        }
        if((s1 = AdSettings.getAttribute(xmlnode, "fill")) != null && s1.indexOf("true") >= 0)
        {
            fill = true;
        }
    }

    public final void setBounds(int i, int j, int k, int l)
    {
        x = i;
        y = j;
        width = k;
        height = l;
    }

    public final void move(int i, int j)
    {
        x += i;
        y += j;
    }

    public final void draw(Graphics g)
    {
        if(fill)
        {
            g.setColor(0xededed);
            g.fillRect(x, y, width, height);
        }
        // The centered anchor puts the icon's middle at the box midpoint; for example, x=10 and
        // width=40 give 30.
        g.drawImage(icon, x + width / 2, y + height / 2, Graphics.VCENTER | Graphics.HCENTER);
        // The caption is set only while the display text is empty, so existing text is kept.
        if(isHovered() && AdSettings.getDisplayText().length() == 0)
            if(connected)
                AdSettings.setCaption("Connect", false);
            else
                AdSettings.setCaption("Facebook", false);
    }

    private boolean isHovered()
    {
        return AdSettings.getInt("sys.menu.hover") == listIndex;
    }

    public final void setFocus(boolean flag)
    {
    }

    public final void onShow()
    {
    }

    public final void onHide()
    {
    }

    public final void onUpdate()
    {
        // The pulse climbs until it passes 3 (reaching 4), then falls to 0 and turns back.
        if(pulseUp)
        {
            pulse++;
            if(pulse > 3)
                pulseUp = false;
        } else
        {
            pulse--;
            if(pulse <= 0)
                pulseUp = true;
        }
    }

    public final void onTouch(int keyCode, int action)
    {
        if(isHovered())
            if(keyCode == AdSettings.softKey1 || action == Canvas.FIRE)
                AdSettings.openUrl(url);
    }

    public final void onTouchReleased(int keyCode, int action)
    {
    }

    private int x;
    private int y;
    private int width;
    private int height;
    private int listIndex;
    private boolean connected;
    private boolean fill;
    private Image icon;
    private String url;
    private int pulse;
    private boolean pulseUp;
}
