package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import app.engine.ads.core.AdSettings;

public final class ListScreen extends Menu {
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

    private int[] computeLayout() {
        int[] arrn = new int[5];
        int n = 0;
        for (int i = 0; i < this.types.size(); ++i) {
            if (this.getType(i) == 1) continue;
            if (this.getType(i) == 0) {
                ++n;
                continue;
            }
            if (this.getType(i) == 2) {
                String string;
                if (this.getType(i) != 3 && (string = AdSettings.getLeftLabel()) != null && string.length() > 0) {
                    ++n;
                }
                continue;
            }
            String string = AdSettings.getRightLabel();
            if (string == null || string.length() <= 0) continue;
            ++n;
        }
        int n2 = n;
        n = AdSettings.getFont("").getHeight();
        int n4 = n + n / 2;
        n = AdSettings.bufferWidth / 3;
        Font font = AdSettings.getFont("");
        for (int i = 0; i < this.types.size(); ++i) {
            String string = "";
            if (this.getType(i) == 0) {
                string = this.getLabel(i);
            }
            if (this.getType(i) == 2) {
                string = AdSettings.getLeftLabel();
            }
            if (this.getType(i) == 3) {
                string = AdSettings.getRightLabel();
            }
            int n5;
            if (string == null || (n5 = font.stringWidth(string)) <= n) continue;
            n = n5;
        }
        n += 20;
        paddingY = 4;
        arrn[0] = paddingX;
        arrn[1] = paddingY;
        arrn[2] = AdSettings.bufferWidth - (paddingX << 1);
        arrn[3] = AdSettings.screenHeight - (paddingY << 1);
        int n6 = n4 * n2;
        if (n6 <= arrn[3]) {
            arrn[1] = arrn[3] - n6 + paddingY;
            arrn[3] = n6;
        } else {
            paddingY = 14;
            arrn[1] = paddingY;
            arrn[3] = AdSettings.screenHeight - (paddingY << 1);
        }
        if (n < arrn[2]) {
            arrn[2] = n;
        }
        arrn[4] = n4;
        return arrn;
    }

    final void parseMenu() {
        try {
            int[] arrn = this.computeLayout();
            arrn[0] = arrn[0] - paddingX;
            arrn[1] = arrn[1] - paddingY;
            arrn[2] = arrn[2] + (paddingX << 1);
            arrn[3] = arrn[3] + (paddingY << 1);
            int[] arrn2 = this.computeLayout();
            int n = arrn2[3];
            int n2 = arrn2[2];
            int n3 = arrn2[4];
            int n4 = arrn2[2];
            this.scene = new DesignView();
            String string = new StringBuffer().append("<design>").append("<item class=\"rect\" round=\"10\" color=\"0\" x=\"").append(arrn[0]).append("\" y=\"").append(arrn[1]).append("\" width=\"").append(arrn[2]).append("\" height=\"").append(arrn[3]).append("\"></item>").toString();
            String string2 = new StringBuffer().append(string).append("<item class=\"rect\" color=\"0\" x=\"").append(arrn[0]).append("\" y=\"").append(arrn[1] + arrn[3] / 2).append("\" width=\"").append(arrn[2]).append("\" height=\"").append(arrn[3] / 2 + 1).append("\"></item>").toString();
            String string3 = new StringBuffer().append(string2).append("<item class=\"list\" select-mode=\"manuel\" valign=\"bottom\" x=\"").append(arrn2[0]).append("\" y=\"").append(arrn2[1]).append("\"  width=\"").append(n2).append("\" height=\"").append(n).append("\" item-width=\"").append(n4).append("\" item-height=\"").append(n3).append("\">").toString();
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
                string3 = new StringBuffer().append(string3).append("<list-item>").append("<design>").append("<item class=\"rect\" fill=\"false\" color=\"6316128\" round=\"10\" x=\"0\" y=\"0\" width=\"").append(n4).append("\" height=\"").append(n3 - 1).append("\"/>").append("<item class=\"text\" scroll-mode=\"auto\" scroll-direction=\"horizontal\" color=\"-1\" x=\"1\" y=\"1\" width=\"").append(n4 - 2).append("\" height=\"").append(n3 - 2).append("\" halign=\"center\" valign=\"center\">").append(label).append("</item>").append("</design>").append("</list-item>").toString();
                this.itemIndices.addElement(new Integer(i));
            }
            string3 = new StringBuffer().append(string3).append("<list-item display=\"hover\" layer=\"top\">").append("<design>").append("<item class=\"rect\" fill=\"false\" color=\"-1\" round=\"10\" x=\"0\" y=\"0\" width=\"").append(n4).append("\" height=\"").append(n3 - 1).append("\"/>").append("</design>").append("</list-item>").toString();
            String string4 = new StringBuffer().append(string3).append("</item></design>").toString();
            XmlNode design = new XmlParser().parse(string4);
            this.scene.setBounds(0, 0, AdSettings.bufferWidth, AdSettings.screenHeight);
            this.scene.init(AdSettings.bufferWidth, -1, design, false);
        } catch (Exception e) {
            // the menu is left without a design
        }
    }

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

    public final Drawable createScreen() {
        return this.widget;
    }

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
