/*
 * A menu shown as a rounded pop-up list at the bottom of the buffer, built as a design XML string
 * that is parsed and loaded into a DesignView. Type 0 entries show their own label, types 2 and 3
 * show the engine's left and right soft-key labels, and type 1 entries are skipped. computeLayout
 * sizes the list, parseMenu turns it into markup and records in itemIndices which entry each list
 * row came from, onEnter and close switch whether the menu can be selected, and saveState and
 * restoreState keep the soft-key labels around a change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import app.engine.ads.core.AdSettings;

public final class ListScreen extends Menu {
    /**
     * These are static and computeLayout rewrites paddingY, so parseMenu reads whatever padding
     * the last layout chose.
     */
    private static int paddingX = 4;
    private static int paddingY = 4;
    private boolean active = false;
    private Drawable widget = new MenuScreenListener(this);
    DesignView scene;
    private String savedFirst;
    private String savedSecond;
    private boolean savedFlag;
    Vector itemIndices = new Vector();
    boolean built = false;

    /**
     * Returns {x, y, width, height, rowHeight}. Type 0 rows always count, type 2 rows count only
     * with a non-empty left label, and any other type except 1 counts only with a non-empty right
     * label.
     */
    private int[] computeLayout() {
        int[] bounds = new int[5];
        int n = 0;
        for (int i = 0; i < this.types.size(); ++i) {
            if (this.getType(i) == 1) continue;
            if (this.getType(i) == 0) {
                ++n;
                continue;
            }
            if (this.getType(i) == 2) {
                String label;
                if (this.getType(i) != 3 && (label = AdSettings.getLeftLabel()) != null && label.length() > 0) {
                    ++n;
                }
                continue;
            }
            String label = AdSettings.getRightLabel();
            if (label == null || label.length() <= 0) continue;
            ++n;
        }
        int rows = n;
        n = AdSettings.getFont("").getHeight();
        // Rows are one and a half font heights, truncated: font height 12 gives 18.
        int rowHeight = n + n / 2;
        // The width starts at a third of the buffer and grows to the widest label, plus 20 margin.
        // Example: buffer 240 starts at 80, and a 100-pixel label gives 120.
        n = AdSettings.bufferWidth / 3;
        Font font = AdSettings.getFont("");
        for (int i = 0; i < this.types.size(); ++i) {
            String label = "";
            if (this.getType(i) == 0) {
                label = this.getLabel(i);
            }
            if (this.getType(i) == 2) {
                label = AdSettings.getLeftLabel();
            }
            if (this.getType(i) == 3) {
                label = AdSettings.getRightLabel();
            }
            int labelWidth;
            if (label == null || (labelWidth = font.stringWidth(label)) <= n) continue;
            n = labelWidth;
        }
        n += 20;
        paddingY = 4;
        bounds[0] = paddingX;
        bounds[1] = paddingY;
        bounds[2] = AdSettings.bufferWidth - (paddingX << 1);
        bounds[3] = AdSettings.screenHeight - (paddingY << 1);
        int listHeight = rowHeight * rows;
        // When the list fits, it is anchored to the bottom. Example: screenHeight 320 gives 312
        // available, 3 rows of 18 give 54, y = 312-54+4 = 262, and the bottom edge is 316.
        // Otherwise the padding becomes 14 and the list takes the full height of 320-28 = 292.
        if (listHeight <= bounds[3]) {
            bounds[1] = bounds[3] - listHeight + paddingY;
            bounds[3] = listHeight;
        } else {
            paddingY = 14;
            bounds[1] = paddingY;
            bounds[3] = AdSettings.screenHeight - (paddingY << 1);
        }
        // The width never exceeds the buffer minus the side padding on both sides.
        if (n < bounds[2]) {
            bounds[2] = n;
        }
        bounds[4] = rowHeight;
        return bounds;
    }

    final void parseMenu() {
        try {
            // The layout is computed twice because box is widened in place by the padding to frame
            // the list, while list must keep the unpadded values.
            int[] box = this.computeLayout();
            box[0] = box[0] - paddingX;
            box[1] = box[1] - paddingY;
            box[2] = box[2] + (paddingX << 1);
            box[3] = box[3] + (paddingY << 1);
            int[] list = this.computeLayout();
            int listHeight = list[3];
            int listWidth = list[2];
            int itemHeight = list[4];
            int itemWidth = list[2];
            this.scene = new DesignView();
            String xml = "<design>" + "<item class=\"rect\" round=\"10\" color=\"0\" x=\"" + box[0] + "\" y=\"" + box[1] + "\" width=\"" + box[2] + "\" height=\"" + box[3] + "\"></item>";
            // This plain rectangle covers the lower half of the rounded box, so only its top
            // corners stay rounded.
            xml += "<item class=\"rect\" color=\"0\" x=\"" + box[0] + "\" y=\"" + (box[1] + box[3] / 2) + "\" width=\"" + box[2] + "\" height=\"" + (box[3] / 2 + 1) + "\"></item>";
            xml += "<item class=\"list\" select-mode=\"manuel\" valign=\"bottom\" x=\"" + list[0] + "\" y=\"" + list[1] + "\"  width=\"" + listWidth + "\" height=\"" + listHeight + "\" item-width=\"" + itemWidth + "\" item-height=\"" + itemHeight + "\">";
            // itemIndices is cleared and refilled in step with the emitted rows, so list position
            // k maps to entry itemIndices[k]. Entries with empty labels produce no row.
            this.itemIndices.removeAllElements();
            for (int i = 0; i < this.types.size(); ++i) {
                String label = "";
                if (this.getType(i) == 0) {
                    label = this.getLabel(i);
                }
                if (this.getType(i) == 2) {
                    label = AdSettings.getLeftLabel();
                }
                if (this.getType(i) == 3) {
                    label = AdSettings.getRightLabel();
                }
                if (label == null || label.length() <= 0) continue;
                xml += "<list-item>" + "<design>" + "<item class=\"rect\" fill=\"false\" color=\"6316128\" round=\"10\" x=\"0\" y=\"0\" width=\"" + itemWidth + "\" height=\"" + (itemHeight - 1) + "\"/>" + "<item class=\"text\" scroll-mode=\"auto\" scroll-direction=\"horizontal\" color=\"-1\" x=\"1\" y=\"1\" width=\"" + (itemWidth - 2) + "\" height=\"" + (itemHeight - 2) + "\" halign=\"center\" valign=\"center\">" + label + "</item>" + "</design>" + "</list-item>";
                this.itemIndices.addElement(new Integer(i));
            }
            // The final item is the hover outline, drawn on the top layer over the highlighted
            // row.
            xml += "<list-item display=\"hover\" layer=\"top\">" + "<design>" + "<item class=\"rect\" fill=\"false\" color=\"-1\" round=\"10\" x=\"0\" y=\"0\" width=\"" + itemWidth + "\" height=\"" + (itemHeight - 1) + "\"/>" + "</design>" + "</list-item>";
            xml += "</item></design>";
            XmlNode design = new XmlParser().parse(xml);
            // The scene spans the buffer width and screenHeight, and init receives -1 as the
            // height, the same as onEnter passes to the widget.
            this.scene.setBounds(0, 0, AdSettings.bufferWidth, AdSettings.screenHeight);
            this.scene.init(AdSettings.bufferWidth, -1, design, false);
        } catch (Exception e) {
            // the menu is left without a design
        }
    }

    /**
     * Returns true only when a type 0 entry comes before any type 2 or 3 entry whose label is
     * non-empty and whose view is not noView. Such an entry stops the scan with false.
     */
    public final boolean canShow() {
        boolean bl = false;
        for (int i = 0; i < this.types.size(); ++i) {
            int n;
            if ((n = this.getType(i)) == 0) {
                bl = true;
                break;
            }
            String string = null;
            if (n == 3 && (string = AdSettings.getRightLabel()) != null && string.length() > 0 && AdSettings.getRightView() != AdSettings.noView || n == 2 && (string = AdSettings.getLeftLabel()) != null && string.length() > 0 && AdSettings.getLeftView() != AdSettings.noView) break;
        }
        return bl;
    }

    /**
     * The same MenuScreenListener instance, built around this menu, is returned on every call.
     */
    public final Drawable createScreen() {
        return this.widget;
    }

    /**
     * Sizes the widget to the buffer and makes the menu selectable, so GameView starts drawing the
     * widget over the scene. built is reset so the content is built again.
     */
    public final void onEnter() {
        super.onEnter();
        this.built = false;
        this.active = true;
        this.widget.setBounds(0, 0, AdSettings.bufferWidth, AdSettings.screenHeight);
        this.widget.init(AdSettings.bufferWidth, -1, null, false);
    }

    public final boolean canSelect() {
        return this.active;
    }

    /**
     * After close, canSelect is false and GameView draws only the scene.
     */
    public final void close() {
        if (this.widget != null) {
            this.widget.setFocus(false);
        }
        this.active = false;
        this.built = false;
    }

    final void saveState() {
        this.savedFlag = AdSettings.leftLabelBold;
        this.savedFirst = AdSettings.getLeftLabel();
        this.savedSecond = AdSettings.getRightLabel();
    }

    /**
     * Both labels are cleared first, so an empty saved label stays empty. The saved bold flag is
     * applied only to the left label.
     */
    final void restoreState() {
        AdSettings.setLeftLabel("");
        AdSettings.setRightLabel("");
        if (this.savedFirst != null && this.savedFirst.length() > 0) {
            AdSettings.setLeftLabel(this.savedFirst, this.savedFlag);
        }
        if (this.savedSecond != null && this.savedSecond.length() > 0) {
            AdSettings.setRightLabel(this.savedSecond);
        }
    }
}
