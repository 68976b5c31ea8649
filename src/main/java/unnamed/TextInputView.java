package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*
	*********************
	***TEXT INPUT VIEW***
	*********************
	-Displays a MIDP TextBox for text input
	-State machine used to manage button presses
*/
public final class TextInputView implements CommandListener, Drawable {

	/* State tracking */
	private static final int TI_STATE_DECIDE = 0;
	private static final int TI_STATE_DRAW = 1;
	private static final int TI_STATE_ACCEPTED = 2;
	private int state;

	/* TextBox and pointers to the two command buttons - OK and cancel */
	private TextBox ti = null;
	private boolean okbuttonpressed;
	private boolean cancelbuttonpressed;
	private Command okbutton = null;
	private Command cancelbutton = null;

	/* Which feed value to set */
	private String outputfeedname = null;

	/* Constructor */
	public TextInputView() {
		okbuttonpressed = false;
		cancelbuttonpressed = false;
		state = TI_STATE_DECIDE;
	}

	/* Initialise the TextBox */
	public final void init(int viewWidth, int viewHeight, XmlNode element, boolean intermediate) {
		state = TI_STATE_DECIDE;
		okbuttonpressed = false;
		cancelbuttonpressed = false;

		/* Get the button labels and show the softkeybar */
		app.engine.ads.core.AdSettings.setActive(true);
		Menu v = app.engine.ads.core.AdSettings.getMenu();
		v.hidden = true;
		String oks = app.engine.ads.core.AdSettings.getLeftLabel();
		String cans = app.engine.ads.core.AdSettings.getRightLabel();

		/* Get the TextBox title, content, maximum size and type */
		String title = app.engine.ads.core.AdSettings.getAttribute(element, "ti-title");
		if (title == null) { title = ""; }
		String content = app.engine.ads.core.AdSettings.getAttribute(element, "ti-content");
		if (content == null) { content = ""; }
		int max = 255;
		// A missing or non-numeric ti-maxchars keeps 255.
		try { max = (Integer.valueOf(app.engine.ads.core.AdSettings.getAttribute(element, "ti-maxchars"))).intValue(); } catch(Exception err) { }
		// TextBox rejects a maximum size of zero or less.
		if (max <= 0) { max = 255; }
		int type = TextField.ANY;
		String input = app.engine.ads.core.AdSettings.getAttribute(element, "ti-inputmode");
		if (input != null) {
			input = input.toLowerCase();
			if (input.compareTo("any") == 0) { type = TextField.ANY; }
			else if (input.compareTo("numeric") == 0) { type = TextField.NUMERIC; }
			else if (input.compareTo("phone") == 0) { type = TextField.PHONENUMBER; }
		}

		/* Which feed to output to */
		outputfeedname = app.engine.ads.core.AdSettings.getAttribute(element, "ti-output");
		if (outputfeedname == null) { outputfeedname = ""; }

		/* (Re-)Create the TextBox */
		if (ti == null) { ti = new TextBox(title, content, max, type); }
		else {
			ti.setTitle(title);
			// Content is set before the new maximum, so it must fit the previous one or TextBox
			// throws.
			ti.setString(content);
			ti.setMaxSize(max);
			ti.setConstraints(type);
		}

		/* Add a fresh set of OK/Cancel buttons */
		if (okbutton == null && oks != null && oks.compareTo("") != 0) {
			okbutton = new Command(oks, Command.OK, 0);
		}
		if (cancelbutton == null && cans != null && cans.compareTo("") != 0) {
			cancelbutton = new Command(cans, Command.BACK, 1);
		}
		if (ti != null) {
			// Adding a command the TextBox already has does nothing, so repeated inits add no
			// duplicates.
			if (okbutton != null) { ti.addCommand(okbutton); }
			if (cancelbutton != null) { ti.addCommand(cancelbutton); }
			ti.setCommandListener(this);
		}

		/* Display the TextBox */
		if (ti != null) {
			Display display = Display.getDisplay(app.engine.ads.core.AdSettings.midlet);
			display.setCurrent(ti);
		}
		state = TI_STATE_DRAW;
	}

	/* Exit the TextBox actively */
	public final void commandAction(Command c, Displayable s) {
		// Only flags are set here; the view change happens in onUpdate on the next frame.
		if (c == okbutton) { okbuttonpressed = true; }
		else if (c == cancelbutton) { cancelbuttonpressed = true; }
	}

	/* Exit the TextBox passively */
	public final void onUpdate() {

		/* If the button was pressed, save new value */
		switch (state) {
			case TI_STATE_DRAW:
				if (okbuttonpressed) {
					okbuttonpressed = false;
					// Empty input is ignored and the TextBox stays open; the flag is cleared, so
					// OK must be pressed again.
					if (ti == null || ti.getString().compareTo("") == 0) { break; }
					app.engine.ads.core.AdSettings.setValue(outputfeedname, ti.getString());

					/* Hide the TextBox */
					ti.setConstraints(TextField.ANY);
					// OK leads to the left view and cancel to the right view, both read when the
					// key is handled.
					app.engine.ads.core.AdSettings.showView(app.engine.ads.core.AdSettings.getLeftView());
					Display display = Display.getDisplay(app.engine.ads.core.AdSettings.midlet);
					display.setCurrent(app.engine.ads.core.AdSettings.midlet.getCanvas());
					// ACCEPTED ends all handling until the next init resets the state.
					state = TI_STATE_ACCEPTED;
				}
				else if (cancelbuttonpressed) {
					cancelbuttonpressed = false;

					/* Hide the TextBox */
					ti.setConstraints(TextField.ANY);
					app.engine.ads.core.AdSettings.showView(app.engine.ads.core.AdSettings.getRightView());
					Display display = Display.getDisplay(app.engine.ads.core.AdSettings.midlet);
					display.setCurrent(app.engine.ads.core.AdSettings.midlet.getCanvas());
					state = TI_STATE_ACCEPTED;
				}
				break;
		}
	}
	
	/* Unused boilerplate */
	public final void setBounds(int x, int y, int width, int height) { }
	public final void draw(Graphics g) { }

	/* Drop the TextBox and hide the softkeybar */
	public final void setFocus(boolean b) {
		// The TextBox is dropped whatever b is, so the next init builds a new one.
		ti = null;
		app.engine.ads.core.AdSettings.setActive(false);
		Menu v = app.engine.ads.core.AdSettings.getMenu();
		v.hidden = false;
	}
	public final void onShow() { }
	public final void onHide() { }

	/* Soft keys act like the OK/Cancel buttons */
	public final void onTouch(int key, int action) {
		// Soft keys set the same flags as the TextBox commands.
		if (key == app.engine.ads.core.AdSettings.softKey1) { okbuttonpressed = true; }
		if (key == app.engine.ads.core.AdSettings.softKey2) { cancelbuttonpressed = true; }
	}
	public final void onTouchReleased(int key, int action) { }
	public final void move(int dx, int dy) { }
}
