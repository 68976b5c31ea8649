/*
 * Menu model built from an XML description, each item spread across four parallel Vectors at the
 * same position: label, type, target view and one-based XML item ordinal. loadMenu or
 * loadDefaultMenu reads the file and parseMenu fills the Vectors, skipping items whose condition
 * setting is empty. The parsed tree stays in root so executeAction can later re-read an item's
 * select/global entries. Type 0 items apply those settings and switch views, types 2 and 3 inject
 * soft-key presses, and subclasses decide selectability, visibility and the screen to build.
 */
package unnamed;

import app.engine.ads.core.AdSettings;
import java.util.Vector;

public abstract class Menu
{
    public boolean hidden;
    public String title;
    /**
     * Parallel lists: the same position in labels, targets, types and indices describes one item,
     * so they must grow together.
     */
    public Vector labels = new Vector();
    public Vector targets = new Vector();
    public Vector types = new Vector();
    /**
     * Holds the item's one-based position among the menu's item elements, or -1 for items not read
     * from XML.
     */
    public Vector indices = new Vector();
    private XmlNode root;

    public abstract boolean canSelect();

    public abstract boolean canShow();

    public abstract Drawable createScreen();

    public void onEnter()
    {
    }

    /**
     * When the file cannot be loaded nothing is added and no fallback is used, unlike
     * loadDefaultMenu.
     */
    public final void loadMenu(String path)
    {
        this.root = AdSettings.loadXml(path);

        if (this.root != null)
        {
            parseMenu();
        }
    }

    public final void loadDefaultMenu()
    {
        this.root = AdSettings.loadXml("/sys.menu.xml");

        if (this.root != null)
        {
            parseMenu();
        }
        else
        {
            // Fallback without a menu file: two unlabeled soft-key items (types 2 and 3) that stay
            // on the current view.
            addItem("", 2, AdSettings.currentView);
            addItem("", 3, AdSettings.currentView);
        }
    }

    final int getType(int index)
    {
        return ((Integer)this.types.elementAt(index)).intValue();
    }

    final String getLabel(int index)
    {
        return (String)this.labels.elementAt(index);
    }

    private void addItem(String label, int type, int target, int index)
    {
        this.labels.addElement(label);
        this.types.addElement(new Integer(type));
        this.targets.addElement(new Integer(target));
        this.indices.addElement(new Integer(index));
    }

    private void addItem(String label, int type, int target)
    {
        addItem(label, type, target, -1);
    }

    private void parseMenu()
    {
        // findChild takes a one-element array as the ordinal of the wanted child, starting at 1.
        int[] position = new int[1];
        position[0] = 1;
        XmlNode menuNode = this.root.findChild("menu", position);

        if (menuNode == null)
        {
            return;
        }

        // Probes item 1, 2, ... until one is missing; with three items the probe stops at 4,
        // giving itemCount 3.
        while (menuNode.findChild("item", position) != null)
        {
            position[0] += 1;
        }

        int itemCount = position[0] - 1;
        position[0] = 1;
        this.title = AdSettings.getAttribute(menuNode, "label");
        String condition = AdSettings.getAttribute(menuNode, "if");

        // A menu-level if names a setting; if that setting is null or empty the whole item list is
        // skipped, though title has already been set.
        if ((condition != null) && (condition.length() > 0))
        {
            String conditionValue = AdSettings.getString(condition);

            if ((conditionValue == null) || (conditionValue.length() == 0))
            {
                return;
            }
        }

        // position[0] advances once per iteration, even for skipped items, so it equals item + 1
        // and matches the index stored below.
        for (int item = 0; item < itemCount; ++item)
        {
            XmlNode itemNode = menuNode.findChild("item", position);

            if (itemNode != null)
            {
                String itemCondition = AdSettings.getAttribute(itemNode, "if");
                boolean enabled = true;

                if ((itemCondition != null) && (itemCondition.length() > 0))
                {
                    String itemConditionValue = AdSettings.getString(itemCondition);

                    if ((itemConditionValue == null) || (itemConditionValue.length() == 0))
                    {
                        enabled = false;
                    }
                }

                if (enabled)
                {
                    String label = AdSettings.getAttribute(itemNode, "title");

                    if (label == null)
                    {
                        label = "";
                    }

                    int target = AdSettings.currentView;
                    int type = 0;
                    String typeName = AdSettings.getAttribute(itemNode, "type");

                    // The checks are independent substring tests, so a later match wins: "sk1
                    // separator" yields 2, and a type containing both sk1 and sk2 yields 3;
                    // anything else stays 0.
                    if ((typeName != null) && (typeName.length() > 0))
                    {
                        String lowerType = typeName.toLowerCase();

                        if (lowerType.indexOf("separator") >= 0)
                        {
                            type = 1;
                        }

                        if (lowerType.indexOf("sk1") >= 0)
                        {
                            type = 2;
                        }

                        if (lowerType.indexOf("sk2") >= 0)
                        {
                            type = 3;
                        }
                    }

                    String selectView = AdSettings.getAttribute(itemNode, "select-view");

                    if ((selectView != null) && (selectView.length() > 0))
                    {
                        // A non-numeric select-view is ignored and the item keeps the current view
                        // as its target.
                        try
                        {
                            target = Integer.parseInt(selectView);
                        }
                        catch (Exception ex)
                        {
                        }
                    }

                    addItem(label, type, target, item + 1);
                }
            }

            position[0] += 1;
        }
    }

    final void executeAction(int index)
    {
        // Dispatches on the item's type: soft-key types are replayed as key presses while holding
        // keyLock, type 1 does nothing, and type 0 applies settings then navigates.
        int type = getType(index);

        if (type == 2)
        {
            synchronized (AdSettings.instance.keyLock)
            {
                AdSettings.instance.handleKey(true, AdSettings.softKey1);
            }
        }

        if (type == 3)
        {
            synchronized (AdSettings.instance.keyLock)
            {
                AdSettings.instance.handleKey(true, AdSettings.softKey2);
            }
        }

        if (type == 0)
        {
            int itemIndex;

            if (this.indices.size() > 0 && (itemIndex = ((Integer)this.indices.elementAt(index)).intValue()) != -1)
            {
                // Any exception stops applying further globals but is swallowed, so the view
                // switch below still runs.
                try
                {
                    // Ordinals for menu/item/select/global: the first menu, this item, its first
                    // select, and globals counted from 1 in path[3].
                    int[] path = new int[4];
                    path[0] = 1;
                    path[1] = itemIndex;
                    path[2] = 1;
                    path[3] = 1;
                    XmlNode globalNode;

                    while ((globalNode = this.root.findChild("menu/item/select/global", path)) != null)
                    {
                        String name = AdSettings.getAttribute(globalNode, "name");
                        boolean valid = true;

                        if (name == null)
                        {
                            valid = false;
                        }

                        String value = AdSettings.getAttribute(globalNode, "value");

                        if (value == null)
                        {
                            valid = false;
                        }

                        // Globals lacking either name or value are skipped, and the walk continues
                        // with the next one.
                        if (valid)
                        {
                            AdSettings.setValue(name, value);
                        }

                        path[3] += 1;
                    }
                }
                catch (Exception ex)
                {
                }
            }

            int target;

            // Navigates only when the target differs from the current view, so items left at the
            // default target just apply their globals.
            if (this.targets.size() > 0 && (target = ((Integer)this.targets.elementAt(index)).intValue()) != AdSettings.currentView)
            {
                AdSettings.showView(target);
            }
        }
    }
}
