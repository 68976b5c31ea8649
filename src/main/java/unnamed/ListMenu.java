/*
 * Builds a scrolling list of DesignView items from the list-item children of an XML node, and can
 * add hover layers drawn at the hovered item. Items come either from each child whose condition
 * holds or from each record of a data binding. setBounds must run before init, because init uses
 * the stored origin and width to place items and to default their width. onTouch changes
 * hoverIndex and topIndex and adds to scrollOffset; draw then moves the items toward their new
 * place one step per frame and draws only the window near topIndex. Selection publishes the chosen
 * index through sys.* settings and an optional bookmark, copies the item's global values and may
 * open a view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.engine.ads.core.AdSettings;

final class ListMenu
implements Drawable
{
  /**
   * XML element that holds the list attributes and its list-item children; init sets it.
   */
  private XmlNode root;
  private boolean dataBound;
  /**
   * Name of the variable that refreshHovers sets to the 1-based hover index while the hover layers
   * initialize, so their content reads the hovered record.
   */
  private String  dataIterate;
  /**
   * Child DesignViews in display order; a position in this vector is the 0-based index used by
   * hoverIndex and topIndex.
   */
  private Vector  items;
  /**
   * Templates of the list-item children marked display="hover", sorted by their layer attribute;
   * if several match, the last one read is kept.
   */
  private XmlNode hoverUnder;
  private XmlNode hoverOver;
  /**
   * Views built from those templates in refreshHovers and drawn just before and after the hovered
   * item.
   */
  private Drawable underLayer;
  private Drawable overLayer;
  /**
   * Per-item select-view numbers, parallel to items and filled only for static lists; noView means
   * the list-wide selectView applies.
   */
  private Vector selectViews;
  /**
   * For static lists, the 1-based list-item child position behind each shown item, so bindItemData
   * finds the right child after some were skipped by their if condition.
   */
  private Vector itemIndices;
  private int selectView;
  private String bookmark;
  private int hoverIndex;
  /**
   * Index of the last item of the visible window, not the first: draw starts the window at
   * topIndex+1-visibleCount().
   */
  private int topIndex;
  private boolean vertical;
  private int originX,originY;
  private int width,height;
  private int itemWidth,itemHeight;
  /**
   * Pixels moved per frame while scrolling; -1 means draw works out a speed each frame from the
   * remaining offset.
   */
  private int scrollSpeed;
  /**
   * Distance still to scroll: positive moves the items up or left, negative moves them down or
   * right, and draw brings it back to zero.
   */
  private int scrollOffset;
  /**
   * 0 scrolls without a hover, 1 selects as the hover moves, 2 selects only on fire or the first
   * soft key.
   */
  private int selectMode;
  private int viewWidth,viewHeight;
  private int arrowMargin;
  private int valign;

  private ListMenu()
  {
    items=new Vector();
    selectViews=new Vector();
    itemIndices=new Vector();
    hoverIndex=-1;
    scrollOffset=0;
    bookmark="";
  }

  ListMenu(DesignView owner)
  {
    this();
  }

  /**
   * Reads the list attributes, rebuilds the items and hover layers, shifts them for vertical
   * alignment and publishes the starting hover. A numeric attribute that fails to parse keeps its
   * default.
   */
  public void init(int viewWidth,int viewHeight
  ,XmlNode delem,boolean incremental)
  {
    this.viewWidth=viewWidth;
    this.viewHeight=viewHeight;
    root=delem;
    dataBound=false;

    vertical=true;
    selectView=AdSettings.noView;
    bookmark="";
    selectMode=0;

    topIndex=0;
    hoverIndex=0;
    hoverUnder=hoverOver=null;
    underLayer=overLayer=null;
    arrowMargin=1;

    // Width stays as set by setBounds unless item-width overrides it, so setBounds must run first.
    itemWidth=width;
    itemHeight=30;
    scrollSpeed=-1;

    String att;
    if((att=AdSettings.getAttribute(root,"item-width"))!=null)
    {
      try
      {
        itemWidth=Integer.parseInt(att);
      }
      catch(Exception exp)
      {
      }
    }
    if((att=AdSettings.getAttribute(root,"item-height"))!=null)
    {
      try
      {
        itemHeight=Integer.parseInt(att);
      }
      catch(Exception exp)
      {
      }
    }
    if((att=AdSettings.getAttribute(root,"scroll-speed"))!=null)
    {
      try
      {
        scrollSpeed=Integer.parseInt(att);
      }
      catch(Exception exp)
      {
      }
    }
    if((att=AdSettings.getAttribute(root,"arrow-margin"))!=null)
    {
      try
      {
        arrowMargin=Integer.parseInt(att);
      }
      catch(Exception exp)
      {
      }
    }

    if((att=AdSettings.getAttribute(root,"item-select"))!=null)
    {
      try
      {
        // item-select is 1-based: item-select="3" gives hoverIndex 2.
        hoverIndex=Integer.parseInt(att)-1;
      }
      catch(Exception exp)
      {
      }
    }

    if((att=AdSettings.getAttribute(root,"orientation"))!=null)
    {
      if(att.toLowerCase().compareTo("horizontal")==0) vertical=false;
    }
    if((att=AdSettings.getAttribute(root,"select-mode"))!=null)
    {
      String lcase=att.toLowerCase();
      // "manuel" gives mode 2 and "auto" gives mode 1; any other value keeps mode 0.
      if(lcase.compareTo("manuel")==0) selectMode=2;
      else if(lcase.compareTo("auto")==0) selectMode=1;
    }

    if((att=AdSettings.getAttribute(root,"select-bookmark"))!=null)
    {
      bookmark=att.toLowerCase();
    }

    if((att=AdSettings.getAttribute(root,"select-view"))!=null)
    {
      try
      {
        selectView=Integer.parseInt(att);
      }
      catch(Exception exp)
      {
      }
    }
    valign=Graphics.TOP;
    att=AdSettings.getAttribute(root,"valign");
    if(att!=null)
    {
      att=att.toLowerCase();
      if(att.compareTo("center")==0) valign=Graphics.VCENTER;
      else if(att.compareTo("bottom")==0) valign=Graphics.BOTTOM;
    }

    items.removeAllElements();
    selectViews.removeAllElements();
    itemIndices.removeAllElements();

    att=AdSettings.getAttribute(root,"data-binding");

    // A non-empty data-binding names the binding passed to DesignView.bindData below; without one,
    // items come from the static children.
    if(att!=null && att.length()>0)
    {
      dataBound=true;
    }
    else
    {
      buildItems();
    }

    if(dataBound)
    {
      dataIterate=AdSettings.getAttribute(root,"data-iterate");

      int[] property=new int[1];
      property[0]=1;
      int count=0;
      while(root.findChild("list-item",property)!=null) property[0]++;
      count=property[0]-1;
      property[0]=1;
      // child position of each list item, -1 for hover layers
      int[] nodes=new int[count];
      count=0;
      for(int i=0;i<nodes.length;i++)
      {
        XmlNode ri;
        if((ri=root.findChild("list-item",property))!=null)
        {
          String display=AdSettings.getAttribute(ri,"display");
          boolean hover=false;
          boolean under=false;
          if(display!=null && display.toLowerCase().compareTo("hover")==0)
          {
            hover=true;
            String layer=AdSettings.getAttribute(ri,"layer");
            under=(layer!=null && layer.toLowerCase().compareTo("under")==0);
            if(under) hoverUnder=ri; else hoverOver=ri;
          }
          // Hover templates get -1 so the record loop skips them; count ends as the number of
          // usable templates.
          if(!hover) {nodes[i]=property[0]; count++;} else nodes[i]=-1;
        }
        property[0]++;
      }
      // With no usable template no records are read, which also keeps the skip loop below from
      // cycling over an array of only -1.
      if(count!=0)
      {
        count=0;
        int sel=0;
        XmlNode data=DesignView.bindData(att,dataIterate);
        while(data!=null)
        {
          // Records cycle round-robin through the non-hover templates: with nodes [1,-1,3] the
          // records use children 1, 3, 1, 3 and so on.
          while(nodes[sel]==-1)
          {
            sel++; if(sel>=nodes.length) sel=0;
          }
          property[0]=nodes[sel];
          sel++; if(sel>=nodes.length) sel=0;
          XmlNode ri=root.findChild("list-item",property);
          // Exposes the record's 0-based index to the item while it initializes; it is cleared
          // after the last record.
          AdSettings.setValue("sys.list.init",""+count);
          DesignView di=new DesignView();
          // Each item sits one slot further along the axis: with itemHeight 30, the third record
          // (count 2) sits at originY+60.
          if(vertical) di.setBounds(originX,originY+itemHeight*count,itemWidth,itemHeight);
          else di.setBounds(originX+itemWidth*count,originY,itemWidth,itemHeight);
          di.init(this.viewWidth,this.viewHeight,ri,false);
          items.addElement(di);
          count++;

          data=DesignView.refreshData();
        }
        // In auto mode the bookmark is set to 1, the first record, once at least one record
        // exists.
        if(selectMode==1 && bookmark.length()>0 && count>0)
        {
          DesignView.setValueNotify(bookmark,1);
        }
        AdSettings.setValue("sys.list.init","");
      }
    }

    // The slack is the list height minus itemHeight times the item count: with height 200 and five
    // items of 30 it is 50, and centring halves it to 25.
    int totalSize=itemHeight*items.size();
    int currentSize=this.height;
    if(totalSize<currentSize && valign!=Graphics.TOP)
    {
      int slack=currentSize-totalSize;
      if(valign==Graphics.VCENTER) slack>>=1;
      moveChildren(0,slack);
    }

    refreshHovers();
    // Hover is published 0-based under sys.menu and 1-based under sys.data.
    AdSettings.setValue("sys.menu.hover",""+hoverIndex);
    AdSettings.setValue("sys.menu.select","");
    AdSettings.setValue("sys.data.hover",""+(hoverIndex+1));
    AdSettings.setValue("sys.data.select","");
  }

  /**
   * Creates one DesignView for each non-hover list-item child whose if condition holds. It stacks
   * the shown items with no gaps and records each one's select view and child position.
   */
  private void buildItems()
  {
    int[] property=new int[1];
    property[0]=1;
    int count=0;
    while(root.findChild("list-item",property)!=null) property[0]++;
    count=property[0]-1;
    property[0]=1;
    int copies=0;
    for(int i=0;i<count;i++)
    {
      XmlNode ri;
      if((ri=root.findChild("list-item",property))!=null)
      {
        String att;
        String display=AdSettings.getAttribute(ri,"display");
        boolean hover=false;
        boolean under=false;
        if(display!=null && display.toLowerCase().compareTo("hover")==0)
        {
          hover=true;
          String layer=AdSettings.getAttribute(ri,"layer");
          under=(layer!=null && layer.toLowerCase().compareTo("under")==0);
          if(under) hoverUnder=ri; else hoverOver=ri;
        }
        if(!hover)
        {
          boolean ok=true;
          if((att=AdSettings.getAttribute(ri,"if"))!=null && att.length()>0)
          {
            // conditions are separated by ';', a leading '!' requires the variable to be empty
            if(att.indexOf(";")>0)
            {
              String[] terms=AdSettings.split(att,';');
              for(int t=0;t<terms.length;t++)
              {
                String term=terms[t];
                boolean positive=true;
                if(term!=null && term.length()>0 && term.charAt(0)=='!')
                {
                  positive=false;
                  // replace turns every '!' into a space and trim strips it, so "!name" becomes
                  // "name".
                  term=term.replace('!',' ').trim();
                }
                String value=AdSettings.getString(term);
                boolean empty=(value==null || value.length()==0);
                // Every term must hold: "a;!b" keeps the item only when a is non-empty and b is
                // empty; the first failing term ends the check.
                if(positive && empty) {ok=false; break;}
                if(!positive && !empty) {ok=false; break;}
              }
            }
            else
            {
              // A single condition without ';' lands here; att is non-empty, so charAt(0) is in
              // range.
              String term=att;
              boolean positive=true;
              if(term.charAt(0)=='!')
              {
                positive=false;
                term=term.replace('!',' ').trim();
              }
              String value=AdSettings.getString(term);
              boolean empty=(value==null || value.length()==0);
              if(positive) ok=!empty;
              else ok=empty;
            }
          }
          if(ok)
          {
            { AdSettings.setValue("sys.list.init",""+copies); }
            DesignView elem=new DesignView();
            // copies counts only shown items, so a skipped child leaves no gap in the layout.
            if(vertical) elem.setBounds(originX,originY+itemHeight*copies,itemWidth,itemHeight);
            else elem.setBounds(originX+itemWidth*copies,originY,itemWidth,itemHeight);

            elem.init(this.viewWidth,this.viewHeight,ri,false);
            items.addElement(elem);
            att=AdSettings.getAttribute(ri,"select-view");
            int sv=AdSettings.noView;
            if(att!=null)
            {
              try
              {
                sv=Integer.parseInt(att);
              }
              catch(Exception exp) {sv=AdSettings.noView;}
            }
            selectViews.addElement(new Integer(sv));
            // i+1 equals property[0] here, the child's 1-based position among the list-item
            // children.
            itemIndices.addElement(new Integer(i+1));
            copies++;
          }
        }
      }
      property[0]++;
    }
    AdSettings.setValue("sys.list.init","");
  }

  /**
   * Rebuilds both hover layers at the hovered item's position and reuses existing views; when no
   * item is in range they go to 0,0. init and each hover move call it.
   */
  private void refreshHovers()
  {
    if(dataBound)
    {
      // The iterate variable points the layers at the hovered record only while they initialize,
      // and is removed afterwards.
      DesignView.setValue(dataIterate,hoverIndex+1);
    }
    int hx=0,hy=0;
    DesignView dv;
    if(hoverIndex<items.size() && (dv=(DesignView)items.elementAt(hoverIndex))!=null)
    {
      hx=dv.x; hy=dv.y;
    }
    if(hoverUnder!=null)
    {
      if(underLayer==null) underLayer=new DesignView();
      else underLayer.setFocus(false);
      underLayer.setBounds(hx,hy,itemWidth,itemHeight);
      underLayer.init(viewWidth,viewHeight,hoverUnder,false);
    }
    if(hoverOver!=null)
    {
      if(overLayer==null) overLayer=new DesignView();
      else overLayer.setFocus(false);
      overLayer.setBounds(hx,hy,itemWidth,itemHeight);
      overLayer.init(viewWidth,viewHeight,hoverOver,false);
    }

    if(dataBound)
    {
      DesignView.removeValue(dataIterate);
    }
  }

  public void setBounds(int x,int y,int width,int height)
  {
    originX=x; originY=y;
    this.width=width; this.height=height;
  }

  /**
   * Shifts every item and both layers; scrolling changes their real coordinates instead of
   * applying an offset at draw time.
   */
  private void moveChildren(int dx,int dy)
  {
    for(int i=0;i<items.size();i++)
    {
      Drawable ci=null;
      if((ci=(DesignView)items.elementAt(i))!=null) ci.move(dx,dy);
    }
    if(overLayer!=null) overLayer.move(dx,dy);
    if(underLayer!=null) underLayer.move(dx,dy);
  }
  private boolean contains(int x,int y)
  {
    // Edges count as inside, so an item touching the border still counts as fully visible.
    if(x>=originX && x<=originX+width && y>=originY && y<=originY+height) return true;
    else return false;
  }
  /**
   * True only when all four corners of the item lie inside the list box.
   */
  private boolean isFullyVisible(int index)
  {
    boolean full=false;
    DesignView dv;
    if((dv=(DesignView)items.elementAt(index))!=null)
    {
      full=contains(dv.x,dv.y)
      && contains(dv.x+dv.width,dv.y)
      && contains(dv.x,dv.y+dv.height)
      && contains(dv.x+dv.width,dv.y+dv.height);
    }
    return full;
  }
  /**
   * Advances the scroll by one step and draws the window of items, with the hover layers around
   * the hovered one. It then blinks arrows outside the box toward any hidden end.
   */
  public void draw(Graphics g)
  {
    AdSettings.pushClip(g,originX,originY,width,height);

    int dx=0,dy=0;
    boolean fixScroll=false;
    if(scrollSpeed==-1)
    {
      int _scrollSpeed=scrollOffset;
      if(_scrollSpeed<0) _scrollSpeed=-_scrollSpeed;
      // The automatic speed is a third of the remaining distance, and at least 1 while any
      // distance is left: from 30 the steps are 10, 6, 4, 3, 2, then five steps of 1.
      scrollSpeed=_scrollSpeed/3;
      if(_scrollSpeed>0 && scrollSpeed<=0) scrollSpeed=1;
      fixScroll=true;
    }
    if(scrollOffset>0)
    {
      if(vertical)
      {
        dy=-scrollSpeed;
        // The last step moves only what is left, so the items land exactly on their slot.
        if(scrollOffset<scrollSpeed) dy=-scrollOffset;
      }
      else
      {
        dx=-scrollSpeed;
        if(scrollOffset<scrollSpeed) dx=-scrollOffset;
      }
      scrollOffset-=scrollSpeed;
      if(scrollOffset<0) {scrollOffset=0;}
    }
    if(scrollOffset<0)
    {
      if(vertical)
      {
        dy=scrollSpeed;
        if(-scrollOffset<scrollSpeed) dy=-scrollOffset;
      }
      else
      {
        dx=scrollSpeed;
        if(-scrollOffset<scrollSpeed) dx=-scrollOffset;
      }
      scrollOffset+=scrollSpeed;
      if(scrollOffset>0) {scrollOffset=0;}
    }
    // Restoring -1 makes the next frame compute a new, smaller speed, which eases the motion.
    if(fixScroll) scrollSpeed=-1;
    moveChildren(dx,dy);

    // With visibleCount 3 and topIndex 4 the window covers items 2 to 4.
    int start=topIndex+1-visibleCount();
    if(start<0) start=0;
    int end=(items.size()>visibleCount()?visibleCount():items.size())+start;
    if(scrollOffset!=0)
    {
      // While moving, one extra item is drawn on each side so that items sliding in or out still
      // appear.
      start--; end+=2;
      if(start<0) start=0;
      if(end>items.size()) end=items.size();
    }
    // These start values say whether the window reaches each end; they are refined when the first
    // or last item is actually drawn.
    boolean firstVisible=start==0,lastVisible=end==items.size();
    // At rest one more item is drawn, so a partly shown item past the window still appears.
    if(scrollOffset==0 && end<items.size()) end++;
    for(int i=start;i<end;i++)
    {
      // The under layer is drawn before the hovered item and the over layer after it, so they sit
      // behind and in front of it.
      if(hoverIndex==i && underLayer!=null) underLayer.draw(g);
      DesignView ci;
      if((ci=(DesignView)items.elementAt(i))!=null)
      {
        ci.draw(g);
        if(i==0)
        {
          firstVisible=isFullyVisible(i);
        }
        else if(i==items.size()-1)
        {
          lastVisible=isFullyVisible(i);
        }
      }
      if(hoverIndex==i && overLayer!=null) overLayer.draw(g);
    }
    g.setColor(0xffffff);
    // The clip widens to the whole screen because the arrows lie outside the list box.
    g.setClip(0,0,AdSettings.screenWidth,AdSettings.screenHeight);

    if(vertical)
    {
      int arrowY=originY-AdSettings.arrowSize()-arrowMargin;
      if(!firstVisible && AdSettings.isBlinkOn()) AdSettings.drawUp(g,originX+width/2,arrowY);
      arrowY=originY+height+AdSettings.arrowSize()+arrowMargin;
      if(!lastVisible && AdSettings.isBlinkOn()) AdSettings.drawDown(g,originX+width/2,arrowY);
    }
    else
    {
      int arrowX=originX-AdSettings.arrowSize()-arrowMargin;
      if(!firstVisible && AdSettings.isBlinkOn()) AdSettings.drawLeft(g,arrowX,originY+height/2);
      arrowX=originX+width+AdSettings.arrowSize()+arrowMargin;
      if(!lastVisible && AdSettings.isBlinkOn()) AdSettings.drawRight(g,arrowX,originY+height/2);
    }

    // In manual mode, with items present and no left label, the left soft key label becomes
    // "$select".
    if(items.size()>0 && selectMode==2 && AdSettings.getLeftLabel().length()==0)
    {
      AdSettings.setLeftLabel("$select",true);
    }

    AdSettings.popClip(g);
  }

  /**
   * Passes a key press or release to the hovered item and to both hover layers; with no hovered
   * item in range, only the layers get it.
   */
  private void dispatch(int keyCode,int gameAction,boolean touched)
  {
    if(hoverIndex<items.size())
    {
      if(touched)
      {
        ((Drawable)items.elementAt(hoverIndex)).onTouch(keyCode,gameAction);
      }
      else
      {
        ((Drawable)items.elementAt(hoverIndex)).onTouchReleased(keyCode,gameAction);
      }
    }
    if(underLayer!=null)
    {
      if(touched) underLayer.onTouch(keyCode,gameAction); else underLayer.onTouchReleased(keyCode,gameAction);
    }
    if(overLayer!=null)
    {
      if(touched) overLayer.onTouch(keyCode,gameAction); else overLayer.onTouchReleased(keyCode,gameAction);
    }
  }
  /**
   * Number of whole items that fit along the axis, at least 1: a list 100 pixels tall with
   * 30-pixel items gives 3.
   */
  private int visibleCount()
  {
    if(vertical)
    {
      int count=height/itemHeight;
      if(count==0) count=1;
      return count;
    }
    else
    {
      int count=width/itemWidth;
      if(count==0) count=1;
      return count;
    }
  }

  /**
   * Direction keys move the hover, or just the window in mode 0, and fire or the first soft key
   * selects in manual mode. Afterwards the hover is published again and the key goes on to the
   * hovered item and the layers.
   */
  public void onTouch(int keyCode,int gameAction)
  {
    if((gameAction==Canvas.UP && vertical) || (gameAction==Canvas.LEFT && !vertical))
    {
      moveChildren(0,0);
      if(selectMode==0)
      {
        if(topIndex>0)
        {
          topIndex--;
          // Scrolling back happens only while the window is past its first page: with visibleCount
          // 3, going from topIndex 3 to 2 scrolls one item, and going from 2 to 1 does not.
          if(topIndex>=visibleCount()-1)
          {
            scrollOffset+=vertical? -itemHeight:-itemWidth;
          }
        }
      }
      else
      {
        if(hoverIndex>0)
        {
          hoverIndex--;
          // True when the hover has left the window at its first item: with topIndex 3 and
          // visibleCount 3 the window is items 1 to 3, so a hover on 0 pulls the window back by
          // one.
          if(hoverIndex+(visibleCount()-1) < topIndex)
          {
            topIndex--;
            scrollOffset+=vertical? -itemHeight:-itemWidth;
            if(topIndex<0) topIndex=0;
          }
          if(selectMode==1) onSelect(hoverIndex+1);
          refreshHovers();
        }
      }
    }
    if((gameAction==Canvas.DOWN && vertical) || (gameAction==Canvas.RIGHT && !vertical))
    {
      moveChildren(0,0);
      if(selectMode==0)
      {
        if(topIndex<visibleCount()-1)
        {
          // On the first page topIndex jumps straight to visibleCount(): with visibleCount 3 and
          // topIndex 0 it becomes 3, which shows items 1 to 3 after one item of scroll.
          topIndex+=visibleCount()-topIndex;
        }
        else
        {
          topIndex++;
        }
        // Past the last item topIndex is clamped and no scroll is added.
        if(topIndex>=items.size())
        {
          topIndex=items.size()-1;
        }
        else if(topIndex>visibleCount()-1)
        {
          scrollOffset+=vertical? itemHeight:itemWidth;
        }
      }
      else
      {
        if(hoverIndex<items.size()-1)
        {
          hoverIndex++;
          int newTop=topIndex;
          // The window's last item follows the hover only when the hover moves beyond it; a scroll
          // step is added when that pushes the window past its first page.
          if(topIndex<hoverIndex) newTop=hoverIndex;

          if(topIndex<items.size()-1 && newTop>visibleCount()-1 && newTop!=topIndex)
          {
            scrollOffset+=vertical? itemHeight:itemWidth;
          }
          topIndex=newTop;
          // Auto mode selects on every hover move; onSelect takes a 1-based item.
          if(selectMode==1) onSelect(hoverIndex+1);
          refreshHovers();
        }
      }
    }
    if((gameAction==Canvas.FIRE || keyCode==AdSettings.softKey1) && selectMode==2)
    {
      onSelect(hoverIndex+1);
    }
    AdSettings.setValue("sys.menu.hover",""+hoverIndex);
    AdSettings.setValue("sys.data.hover",""+(hoverIndex+1));
    dispatch(keyCode,gameAction,true);
  }

  /**
   * Copies the global entries under the selected item's select block into settings. item is
   * 1-based; static lists map it through itemIndices to the child position, and data-bound lists
   * use it directly.
   */
  private void bindItemData(int item)
  {
    int[] property=new int[3];
    int localIndex=item;
    if(itemIndices.size()>0)
    {
      localIndex=((Integer)itemIndices.elementAt(item-1)).intValue();
    }
    property[0]=localIndex;
    property[1]=1;
    property[2]=1;
    XmlNode ri;
    // property holds the list-item position, select block 1 and a global counter that rises until
    // no more globals are found.
    while((ri=root.findChild("list-item/select/global",property))!=null)
    {
      String termName=AdSettings.getAttribute(ri,"name");
      String termValue;
      boolean valid=true;
      if(termName==null) { valid=false; }
      // A literal value wins over bind, and bind reads the named value through
      // DesignView.getValue; an entry with no name, or with neither attribute, is skipped.
      if((termValue=AdSettings.getAttribute(ri,"value"))==null)
      {
        if((termValue=AdSettings.getAttribute(ri,"bind"))!=null)
        {
          termValue=DesignView.getValue(termValue);
        }
        else
        {
          valid=false;
        }
      }
      if(valid)
      {
        AdSettings.setValue(termName,termValue);
      }
      property[2]++;
    }
  }

  /**
   * Publishes the selection, updates the bookmark, copies the item's globals and shows a view. The
   * view is the item's own select-view if set, otherwise the list's; failing both, manual mode
   * uses a fallback view.
   */
  private void onSelect(int item)
  {
    // sys.menu.select is 0-based and sys.data.select is 1-based, matching the hover values.
    AdSettings.setValue("sys.menu.select",""+(item-1));
    AdSettings.setValue("sys.data.select",""+item);
    if(bookmark.length()>0)
    {
      DesignView.setValueNotify(bookmark,item);
    }
    bindItemData(item);
    int result=selectView;
    if(selectView>AdSettings.noView || selectViews.size()>0)
    {
      int sIndex=item-1;
      if(sIndex<selectViews.size())
      {
        Integer a=(Integer)selectViews.elementAt(sIndex);
        // A per-item view overrides the list-wide selectView; a per-item noView keeps the
        // list-wide one.
        if(a.intValue()!=AdSettings.noView) result=a;
      }
      if(result>AdSettings.noView) AdSettings.showView(result);
    }
    if(result==AdSettings.noView)
    {
      // Fallback mode 1 opens the left view and mode 2 the right view; other fallback values, or
      // select modes 0 and 1, open nothing.
      int fallbackMode=AdSettings.getListFallbackMode();
      if(fallbackMode>0 && selectMode==2)
      {
        if(fallbackMode==1) result=AdSettings.getLeftView();
        if(fallbackMode==2) result=AdSettings.getRightView();
        if(result>AdSettings.noView) AdSettings.showView(result);
      }
    }
  }

  public void onTouchReleased(int keyCode,int gameAction)
  {
    dispatch(keyCode,gameAction,false);
  }

  public void onShow()
  {
    for(int i=0;i<items.size();i++)
    {
      ((Drawable)items.elementAt(i)).onShow();
    }
    if(overLayer!=null) overLayer.onShow();
    if(underLayer!=null) underLayer.onShow();
  }
  public void onHide()
  {
    for(int i=0;i<items.size();i++)
    {
      ((Drawable)items.elementAt(i)).onHide();
    }
    if(overLayer!=null) overLayer.onHide();
    if(underLayer!=null) underLayer.onHide();

    // Hover values are written again on hide, so settings hold the last hover.
    AdSettings.setValue("sys.menu.hover",""+hoverIndex);
    AdSettings.setValue("sys.data.hover",""+(hoverIndex+1));
  }
  public void setFocus(boolean focused)
  {
    for(int i=0;i<items.size();i++)
    {
      ((Drawable)items.elementAt(i)).setFocus(false);
    }
    if(overLayer!=null) overLayer.setFocus(false);
    if(underLayer!=null) underLayer.setFocus(false);
  }
  /**
   * Moves the list box together with its children, unlike moveChildren, which leaves the box in
   * place while scrolling.
   */
  public void move(int xOffset,int yOffset)
  {
    originX+=xOffset; originY+=yOffset;
    moveChildren(xOffset,yOffset);
  }
  /**
   * Each update reaches only the hovered item and the hover layers; the other items are not
   * updated here.
   */
  public void onUpdate()
  {
    if(hoverIndex<items.size())
    {
      ((Drawable)items.elementAt(hoverIndex)).onUpdate();
    }
    if(overLayer!=null) overLayer.onUpdate();
    if(underLayer!=null) underLayer.onUpdate();
  }
}
