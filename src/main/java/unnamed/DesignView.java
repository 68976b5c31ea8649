/*
 * Builds and runs a container of drawable items from an XML design, and holds the static
 * data-binding state those items read. init finds a design, which is inline or loaded from a src
 * or design attribute. It counts the design's item children and creates one child for each by its
 * class attribute, offsetting each child's position by the container's own. Every other Drawable
 * call is forwarded to the children in array order. The static side holds one shared feed source,
 * one current binding, a table of named integers and a listener list; storeValue with notify sends
 * the changed key to every listener.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import app.engine.ads.core.AdSettings;

public final class DesignView implements Drawable
{
	/**
	 * Size handed to init and passed on unchanged to each child's init; -1 until init runs.
	 */
	private int parentWidth = -1, parentHeight = -1;
		
	int x;
	int y;
	int width;
	int height;
	
	/**
	 * Children in design order; null until init finds at least one item, and every Drawable call
	 * is skipped while it is null. After init no slot is null.
	 */
	private Drawable []items = null;
	
	/**
	 * Feed context shared by all views; set by the first init that finds a data child while this
	 * is null, and cleared by setFocus(true).
	 */
	private static CachedImageLoader dataSource = null;
	
	/**
	 * The array is grown before it fills, so nListeners stays below its length.
	 */
	private static MessageListener []listeners = null;
	
	private static int nListeners = 0;
	
	/**
	 * Named integer counters read by parseIntOr and written by setValue and setValueNotify;
	 * created on the first store.
	 */
	private static Hashtable values = null;
	
	/**
	 * The single current binding: the dat: path, the name of the counter that selects its row, and
	 * the node to resolve against. A null node means the feed's current design is used.
	 */
	private static String dataName = "", dataPath = "";
	private static XmlNode dataNode = null;

	public static Drawable createItem (String src, int x, int y, int width, int height, boolean vertical, String font, int color, String halign, String valign)
	{
		return buildItem(src, x, y, width, height, true, vertical, font, color, halign, valign);
	}
	
	/**
	 * Wraps plain text as a one-item text design and builds it through init; returns null if
	 * anything throws.
	 */
	private static Drawable buildItem (String src, int x, int y, int width, int height, boolean file, boolean vertical, String font, int color, String halign, String valign)
	{
		String data_binding = "";
		
		try
		{
			Drawable item = new DesignView();
			
			ElementList parts = new ElementList();
			// Ampersands are escaped first so the & in the &lt; and &gt; entities added next is
			// not escaped again.
			parts.split(src, "&");
			parts.split(parts.join("&amp;"), "<");
			parts.split(parts.join("&lt;"), ">");
			src = parts.join("&gt;");
			
			String xml = "<design><item class=\"text\"" + data_binding + " halign=\"" + halign + "\" valign=\"" + valign + "\" scroll-mode=\"" + "auto" + "\" scroll-direction=\"" + (vertical ? "vertical" : "horizontal") + "\" font=\"" + font + "\" color=\"" + color + "\">" + src + "</item></design>";
			
			XmlParser parser = new XmlParser();

			XmlNode root = parser.parse(xml);
			
			// Bounds must be set before init, because init places each child relative to x and y.
			item.setBounds(x, y , width, height);
			
			item.init(AdSettings.bufferWidth, -1, root, false);			
			
			return item;
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	public static CachedImageLoader getDataSource ()
	{
		return dataSource;
	}
	
	/**
	 * Starts a binding and returns the first matching node, or null for an empty path. If title is
	 * neither a number nor a stored counter, a counter of that name is created at 1. A path index
	 * naming it then selects row 1 first, and refreshData steps it to 2, 3 and so on.
	 */
	public static XmlNode bindData (String path, String title, XmlNode context_node)
	{
		if (path.length() == 0) return null;
		
		dataPath = path;
		dataName = title;
		dataNode = context_node;
		
		if (parseIntOr(dataName, -1) == -1) storeValue(dataName, 1, false);
		
		return resolveNode(dataPath);
	}
	
	public static XmlNode bindData (String path, String title) //assume global context
	{
		return bindData(path, title, null);
	}
	
	/**
	 * Advances the binding counter by one and resolves again. Returns null, and drops the binding,
	 * once no node matches; also returns null when the counter name neither parses nor is stored.
	 */
	public static XmlNode refreshData ()
	{
		int val = parseIntOr ( dataName, -1);
		
		if (val == -1) return null;
		
		setValue(dataName, ++val);
		
		XmlNode node = resolveNode(dataPath);
		
		if (node == null) clearData();
		
		return node;
	}
	
	/**
	 * The counter is removed only while a path is bound; the context node is always cleared.
	 */
	public static void clearData ()
	{
		if (dataPath.length() > 0)
		{
			removeValue(dataName);
			dataName = "";
			dataPath = "";
		}
		
		dataNode = null;
	}
	
	private static XmlNode resolveNode (String path)
	{
		return (XmlNode) resolve (path, true);
	}
	
	/**
	 * Returns the attribute or text named by a dat: path, or an empty string when the path does
	 * not resolve.
	 */
	public static String getValue (String path)
	{
		Object obj = resolve (path, false);
		
		if (obj != null) return (String)obj;
		
		return "";
	}
	
	/**
	 * Parses dat:name.field#i,j. name is the child to find, and field is the attribute to read,
	 * with text used when it is absent. The list after # gives one index per level, each a number
	 * or a counter name, default 1. Example: dat:news.title#row with counter row = 3 finds news
	 * with indices [3] and returns its title attribute. Any exception yields null.
	 */
	private static Object resolve (String path, boolean return_node)
	{
		Object result = null;
		String str = "", item = "", indices = "";
		
		try
		{
			int index = path.indexOf("dat:");
			
			if (index != 0) return null;
			
			if ((index = (str = path.substring(4, path.length())).indexOf(".")) >= 0) //has structure and field
			{
				str = str.substring(0, index);
				
				// The field ends at # when indices follow; the first dot in the whole path lies
				// after the prefix, which has none.
				if ((index = path.indexOf("#")) >= 0) item = path.substring(path.indexOf(".") + 1, index);
				else item = path.substring(path.indexOf(".") + 1, path.length());
			}
			else // single attribute data set
			{
				if ((index = str.indexOf("#")) >= 0) str = str.substring(0, index);
			}
			
			if ((index = path.indexOf("#")) >= 0) indices = path.substring(index + 1, path.length());
			
			XmlNode binder = null;
				
			// A context node from bindData takes precedence over the shared feed's current design.
			if ((binder = dataNode) == null)
			{
				CachedImageLoader src;
				
				if ((src = dataSource) != null)
				{
					if (src.source != null) binder = src.source.currentDesign();
				}
			}
			
			if (binder == null) return null;
			
			int target = 0;
			
			// Counts commas to size the index array: two commas give three indices.
			for (index = 0; index < indices.length(); index++)
			{
				if (indices.charAt(index) == ',') target++;
			}
			
			int []tree = null;
				
			if (target > 0)
			{
				tree = new int[target + 1];
				
				int i = 0;
				
				index = indices.indexOf(",");
				
				String node;
					
				while (index >= 0)
				{
					node = indices.substring(0, index);
					
					indices = indices.substring(index + 1, indices.length());
					
					index = indices.indexOf(",");
					
					// A part that is neither a number nor a stored counter name becomes 1.
					tree[i++] = parseIntOr(node, 1);
				}
				
				tree[target] = parseIntOr(indices, 1);
			}
			else
			{
				tree = new int[1];
				tree[0] = parseIntOr(indices, 1);
			}
			
			XmlNode source_node;
			
			if ((source_node = binder.findChild(str, tree)) == null) return null;
			
			if (return_node) return source_node;
			
			if (item.length() > 0) item = AdSettings.getAttribute(source_node, item);
			else item = AdSettings.getText(source_node);
			
			if (item == null) item = ""; //node was found, but it holds no value
						
			return item;
		}
		catch (Exception e) { }
		
		return null;
	}
	
	/**
	 * True when key occurs anywhere after # as a substring, so dat:news.title#row matches row;
	 * paths without # never match.
	 */
	public static boolean matchesKey (String path, String key)
	{
		boolean result = false;
		int index = -1;
		
		if ((index = path.indexOf("#")) >= 0) result = path.substring(index + 1, path.length()).indexOf(key) >= 0;
		
		return result;
	}
	
	public static int getIntValue (String key)
	{
		return parseIntOr(key, -1);
	}
	
	/**
	 * Parses str as a decimal integer; on failure looks str up as a counter name, and only if that
	 * also fails returns intOr.
	 */
	private static int parseIntOr (String str, int intOr)
	{
		int i = intOr;
		
		try { i = Integer.parseInt(str); } catch (Exception e) { if (values != null) { Integer j = (Integer)values.get(str); if (j != null) return j.intValue(); } }
		
		return i;
	}		
	
	public static void removeValue(String key)
	{
		if (values != null) values.remove(key);
	}
	
	public static void setValue(String key, int value)
	{
		storeValue(key, value, false);
	}
	
	/**
	 * Listeners are called synchronously after the store, so they read the new value.
	 */
	private static void storeValue (String key, int value, boolean notify)
	{
		if (values == null) values = new Hashtable();
		
		values.put(key, new Integer(value));
		
		if (notify) notifyListeners(key);
	}
	
	public static void setValueNotify(String key, int value) {
		storeValue(key, value, true);
	}
	
	/**
	 * Doubles the array when one slot is left. Trace: with length 10 and 9 listeners, the tenth
	 * goes into a new array of 20. clearListeners empties the old one, and the count is then set
	 * to the old length, 10.
	 */
	public static void addListener(MessageListener object)
	{
		if (listeners == null)
		{
			listeners = new MessageListener[MAX_LISTENERS];
			listeners[0] = object;
			nListeners = 1;
		}
		else if (nListeners == listeners.length - 1)
		{
			MessageListener []tmp = new MessageListener[listeners.length << 1];
			
			for (int i = 0; i < nListeners; i++) tmp[i] = listeners[i];
			
			tmp[nListeners] = object;
			
			clearListeners();
			
			nListeners = listeners.length; listeners = tmp;
		}
		else listeners[nListeners++] = object;
	}
	
	private static void notifyListeners (String param)
	{
		for (int i = 0; i < nListeners; i++) listeners[i].onMessage(param);
	}
	
	/**
	 * Nulls the used slots but keeps the array, so later adds reuse it.
	 */
	private static void clearListeners ()
	{
		for (int i = 0; i < nListeners; i++) listeners[i] = null;
		
		nListeners = 0;
	}
	
	/**
	 * scale is not read here, and each child receives false.
	 */
	public final void init(int viewWidth, int viewHeight, XmlNode src_d, boolean scale) {
		parentWidth = viewWidth;
		parentHeight = viewHeight;
		
		XmlNode element = null;
		XmlNode root = null;
		
		int i, counter[] = new int[1];
		
		// The feed is looked up only while none is shared. If no context exists under the alias,
		// it is activated and looked up again, which may still give null.
		if (dataSource == null)
		{
			counter[0] = 1;
			
			if ((element = src_d.findChild("data", counter)) != null)
			{
				String context = AdSettings.getAttribute(element, "alias");
				
				CachedImageLoader cil;
				
				if ((cil = FeedLoader.getContext(context)) == null)
				{
					FeedLoader.activate(context);
					FeedLoader.isReady();
					cil = FeedLoader.getContext(context);
				}
				
				dataSource = cil;
			}
		}
		
		counter[0] = 1;
		
		String src = null;
		
		// A design child with a non-empty src is replaced by the first design in the loaded XML.
		// Without a design child, a design attribute on the node names the file to load.
		if ((element = src_d.findChild("design", counter)) != null)
		{
			if ((src = AdSettings.getAttribute(element, "src")) != null && src.length() > 0) root = AdSettings.loadXml(src).findChild("design", new int[]{1});
			else root = element;
		}
		else if ((src = AdSettings.getAttribute(src_d, "design")) != null) root = AdSettings.loadXml(src).findChild("design", new int[]{1});
		
		if (root != null)
		{
			element = root;
				
			counter[0] = 1;
			
			// Counts item children by probing 1-based ordinals until findChild returns null.
			try { while (element.findChild("item", counter) != null) counter[0]++; i = counter[0] - 1; } catch (Exception es) { i = 0; } //on any exception no items are created
			
			items = null;
			
			if (i > 0)
			{
				items = new Drawable[i];
				
				counter[0] = 1;
				
				element = null;
				
				String tmp;
				
				for (i = 0; i < items.length; i++, counter[0]++)
				{					
					if ((element = root.findChild("item", counter)) != null)
					{
						if ((tmp = AdSettings.getAttribute(element, "class")) != null)
						{
							// Class names match without case, in a plain and a pharo. prefixed
							// form; anything else goes to AdSettings.createCustomItem, which may
							// return null.
							tmp = tmp.toLowerCase();
							
							if (tmp.compareTo("img") == 0 || tmp.compareTo("pharo.img") == 0) items[i] = new ImageElement(this);
							else if (tmp.compareTo("list") == 0 || tmp.compareTo("pharo.list") == 0) items[i] = new ListMenu(this);
							else if (tmp.compareTo("text") == 0 || tmp.compareTo("pharo.text") == 0) items[i] = new ScrollText(this);
							else if (tmp.compareTo("rect") == 0 || tmp.compareTo("pharo.rect") == 0) items[i] = new RectShape(this);
							else if (tmp.compareTo("anim") == 0 || tmp.compareTo("pharo.anim") == 0) items[i] = new AnimationScreen();
							else items[i] = AdSettings.createCustomItem(tmp);
							
							if (items[i] != null)
							{
								int tmp_x = x,
									tmp_y = y,
									tmp_width = width,
									tmp_height = height;
								
								// x and y are offsets from the container's origin, while width and
								// height replace its size; a value that fails to parse keeps the
								// default. Example: container at (10, 20) with x=5 puts the item
								// at 15.
								if ((tmp = AdSettings.getAttribute(element, "x")) != null) { try { tmp_x += Integer.parseInt(tmp); } catch (Exception nume) {} }
								if ((tmp = AdSettings.getAttribute(element, "y")) != null) { try { tmp_y += Integer.parseInt(tmp); } catch (Exception nume) {} }
								if ((tmp = AdSettings.getAttribute(element, "width")) != null) { try { tmp_width = Integer.parseInt(tmp); } catch (Exception nume) {} }
								if ((tmp = AdSettings.getAttribute(element, "height")) != null) { try { tmp_height = Integer.parseInt(tmp); } catch (Exception nume) {} }
																
								items[i].setBounds (tmp_x, tmp_y, tmp_width, tmp_height);
								
								items[i].init(parentWidth, parentHeight, element, false);
							}
						}
					}
					
					// An empty DesignView has no items and ignores every call.
					if (items[i] == null) items[i] = new DesignView();
				}
			}
		}
	}
	
	private static final int MAX_LISTENERS = 0x0A;
	
	public final void setBounds(int ax, int ay, int awidth, int aheight) {
		x = ax;
		y = ay;
		width = awidth;
		height = aheight;
	}
	
	/**
	 * Children draw in array order inside the container's clip, so later items paint over earlier
	 * ones.
	 */
	public final void draw(Graphics g2d2) {
		if (items == null) return;
		
		AdSettings.pushClip(g2d2, x, y, width, height);
		
		for (int i = 0; i < items.length; i++) items[i].draw(g2d2);
		
		AdSettings.popClip(g2d2);
	}
	
	public final void onTouch(int keyCode, int action) {
		if (items == null) return;
		
		for (int i = 0; i < items.length; i++) items[i].onTouch(keyCode, action);
	}
	
	public final void onTouchReleased(int keyCode, int action) {
		if (items == null) return;
		
		for (int i = 0; i < items.length; i++) items[i].onTouchReleased(keyCode, action);
	}
	
	public final void move(int ax, int ay) {
		x += ax;
		y += ay;
		
		if (items != null) for (int i = 0; i < items.length; i++) items[i].move(ax, ay);
	}
	
	public final void onShow() {
		if (items == null) return;
		
		for (int i = 0; i < items.length; i++) items[i].onShow();
	}
	
	public final void onHide() {
		if (items == null) return;
		
		for (int i = 0; i < items.length; i++) items[i].onHide();
	}
	
	/**
	 * Gaining focus drops all listeners and the shared feed, so the next init looks the feed up
	 * again; children always get false.
	 */
	public final void setFocus(boolean hasFocus) {
		if (hasFocus)
		{
			clearListeners();
			dataSource = null;
		}
		
		if (items != null) for (int i = 0; i < items.length; i++) items[i].setFocus(false);
	}
	
	public final void onUpdate() {
		if (items == null) return;
		
		for (int i = 0; i < items.length; i++) items[i].onUpdate();
	}
	
}
