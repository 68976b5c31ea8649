package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML parser and the widgets that designs are built of, on designs of the test's own.
 */
public class DesignTest {
    @BeforeClass
    public static void start() {
        // Starts the game once for every test in the class.
        Game.start();
    }

    @Test
    public void theParserTakesEmptyTextSpacedClosingTagsAndEmptyPaths() {
        // Empty text gives a root without children, and bare text becomes one text child.
        assertEquals(0, new XmlParser().parse("").children.children.size());
        assertEquals("plain", ((XmlNode) new XmlParser().parse("plain").children.childAt(0)).text);
        // A space before the closing '>' is accepted.
        XmlNode a = new XmlParser().parse("<a><b>x</b ><c/></a>").findChild("a", new int[] {1});
        assertEquals(2, a.children.children.size());
        // A path below a childless element gives null.
        assertNull(a.findChild("c/d", new int[] {1, 1}));
    }

    @Test
    public void anAnimationWithoutFramesAndAListWithoutItemsStillShow() {
        Object anim = Game.first(Game.design("<item class=\"anim\"><design/></item>"));
        assertEquals(0, ((Vector) Game.field(anim, "frames")).size());
        // A list item whose "if" names a missing setting is left out, so the list builds with no
        // items.
        Object list = Game.first(Game.design("<item class=\"list\" height=\"60\" item-height=\"30\">"
                + "<list-item if=\"no.such.setting\"><design><item class=\"rect\"/></design></list-item></item>"));
        assertEquals(0, ((Vector) Game.field(list, "items")).size());
    }

    @Test
    public void aScrollOnlyListStopsAtItsLastItem() {
        String item = "<list-item><design><item class=\"rect\"/></design></list-item>";
        // Three 30 px items in a 60 px list: two DOWN presses bring the top to index 2, the last
        // item.
        ListMenu list = (ListMenu) Game.first(Game.design("<item class=\"list\" width=\"100\" height=\"60\" item-width=\"100\" item-height=\"30\">"
                + item + item + item + "</item>"));
        list.onTouch(0, Canvas.DOWN);
        list.onTouch(0, Canvas.DOWN);
        assertEquals(2, ((Integer) Game.field(list, "topIndex")).intValue());
    }

    @Test
    public void aTextKeepsItsScrollSpeed() {
        ScrollText text = (ScrollText) Game.first(Game.design("<item class=\"text\" scroll-mode=\"manual\" scroll-speed=\"5\">Hi</item>"));
        assertEquals(5, ((Integer) Game.field(text, "scrollSpeed")).intValue());
        // Losing focus must leave the speed above zero.
        text.setFocus(false);
        assertTrue((Integer) Game.field(text, "scrollSpeed") > 0);
    }
}
