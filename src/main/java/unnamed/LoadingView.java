package unnamed;

import javax.microedition.lcdui.Graphics;

/*
	*********************
	***LOADING VIEW***
	*********************
*/
public final class LoadingView implements ActionListener, Drawable {

	/* Internal values */
	private static int FIRST_STEP = 1;
	/**
	 * step runs 0, then FIRST_STEP once onUpdate starts the work, then FINISHED_STEP, which stops
	 * the bar.
	 */
	private static int FINISHED_STEP = 2;
	private static int TYPE_NAME = 1;
	private static int TYPE_SMS = 2;
	private static int TYPE_BROWSER = 3;
	private static int TYPE_CALL = 4;

	/* Build area */
	private int viewwidth;
	private int viewheight;
	private int areax;
	private int areay;
	private int areawidth;
	private int areaheight;

	/* Progress bar drawing */
	private int progress;
	private int step;
	private long start;
	private int mode;

	/* Actual design */
	private Drawable normalview;
	private Drawable loadingview;
	private String loadingkey;
	private String finishedkey;

	/* Info */
	private int barx;
	private int bary;
	private String target;
	private String message;
	private String clearname;
	private boolean callresult;
	private int bargreen;
	private int bargray;
	private int done;
	private int error;
	private int cancel;
	private int progressOffset = 0;

	/* **PUBLIC METHOD**
		Init - Called when displaying the widget */
	public final void init(int vw, int vh, XmlNode element, boolean intermediate) {

		/* Set the stage to initial and the progress to 0 */
		viewwidth = vw;
		viewheight = vh;
		progress = 0;
		step = 0;
		callresult = false;
		barx = -1;
		bary = -1;
		mode = TYPE_NAME;
		target = "";
		clearname = "";
		// -1000 means no view configured; every showView call is guarded by this check.
		done = -1000;
		error = -1000;
		cancel = -1000;

		/* Get rid of old memory */
		System.gc();

		/* Setup values and variables from XML */
		bargreen = 0;
		bargray = 0;
		XmlNode n;
		String value;

		/* Get done view */
		value = app.engine.ads.core.AdSettings.getAttribute(element, "target-view");
		if (value != null) { try { done = Integer.parseInt(value); } catch(Exception err) { } }

		/* Get error view */
		value = app.engine.ads.core.AdSettings.getAttribute(element, "error-view");
		if (value != null) { try { error = Integer.parseInt(value); } catch(Exception err) { } }
		
		/* Get cancel view */
		value = app.engine.ads.core.AdSettings.getAttribute(element, "cancel-view");
		if (value != null) { try { cancel = Integer.parseInt(value); } catch(Exception err) { } }

		/* Design defined */
		int[] on = new int[1];
		on[0] = 1;
		if (element.findChild("design", on) != null) {
			normalview = app.engine.ads.core.AdSettings.createCustomItem("pharo.design");
			// Uses the area from setBounds, so setBounds must come before init for the design to
			// be placed.
			normalview.setBounds(areax, areay, areawidth, areaheight);
			normalview.init(viewwidth, viewheight, element, intermediate);
		}

		/* Find the progress node */
		n = element.findChild("progress", on);
		if (n != null) {
			value = app.engine.ads.core.AdSettings.getAttribute(n, "x");
			if (value != null) { try { barx = Integer.parseInt(value); } catch(Exception err) { } }
			value = app.engine.ads.core.AdSettings.getAttribute(n, "y");
			if (value != null) { try { bary = Integer.parseInt(value); } catch(Exception err) { } }
			value = app.engine.ads.core.AdSettings.getAttribute(n, "color");
			if (value != null) { try { bargreen = Integer.parseInt(value); } catch(Exception err) { } }
			value = app.engine.ads.core.AdSettings.getAttribute(n, "border-color");
			bargray = 0;
			if (value != null) { try { bargray = Integer.parseInt(value); } catch(Exception err) { } }
			loadingkey = app.engine.ads.core.AdSettings.getAttribute(n, "connect");
			finishedkey = app.engine.ads.core.AdSettings.getAttribute(n, "download");
		}

		/* If no position was given, make it centered */
		if (barx == -1) { barx = (areawidth / 2) - 50; }
		// A position of -1, given or defaulted, centres the 100 by 10 bar; e.g. a 176 by 200 area
		// gives barx 38 and bary 95.
		if (bary == -1) { bary = (areaheight / 2) - 5; }

		/* If we have loading animation, create it */
		if (loadingkey != null) {
			// The animation sits 15 pixels below the bar and fills the screen below it with a 5
			// pixel side margin.
			loadingview = DesignView.createItem(loadingkey, 5, bary + 15, app.engine.ads.core.AdSettings.screenWidth - 10, app.engine.ads.core.AdSettings.screenHeight - (bary + 15), true, "", bargray, "center", "center");
		}

		/* Get the delete name */
		n = element.findChild("delete", on);
		if (n != null) {
			value = app.engine.ads.core.AdSettings.getAttribute(n, "name");
			if (value != null) { clearname = value; }
		}

		/* Get the mode and target */
		mode = TYPE_NAME;
		n = element.findChild("update", on);
		if (n != null) {
			value = app.engine.ads.core.AdSettings.getAttribute(n, "type");
			if (value != null && value.length() > 0) {
				value = value.toLowerCase();
				if (value.compareTo("sms") == 0) {
					message = app.engine.ads.core.AdSettings.getAttribute(n, "message");
					target = app.engine.ads.core.AdSettings.getAttribute(n, "number");
					mode = TYPE_SMS;
				}
				else if (value.compareTo("browser") == 0) {
					target = app.engine.ads.core.AdSettings.getAttribute(n, "url");
					mode = TYPE_BROWSER;
				}
				else if (value.compareTo("call") == 0) {
					target = app.engine.ads.core.AdSettings.getAttribute(n, "number");
					mode = TYPE_CALL;
				}
			}
			// A missing or unknown type falls back to a feed name; an empty name becomes null,
			// which lists feeds instead.
			if (mode == TYPE_NAME) {
				target = app.engine.ads.core.AdSettings.getAttribute(n, "name");
				if (target != null && target.length() == 0) {
					target = null;
				}
			}
		}
		
		/* Set button to cancel */
		if (cancel != -1000) {
			app.engine.ads.core.AdSettings.setRightLabel("$cancel");
			app.engine.ads.core.AdSettings.setRightView(cancel);
		}
		app.engine.ads.core.AdSettings.setActive(true);
	}

	/* **PUBLIC METHOD**
		SetBounds - Called when designating the panel location */
	public final void setBounds(int x, int y, int width, int height) {
		areax = x; areay = y; areawidth = width; areaheight = height;
	}

	/* **PUBLIC METHOD**
		Draw - Called on every frame update*/
	public final void draw(Graphics g) {

		/* Draw the underlying design */
		if (normalview != null) {
			normalview.draw(g);
		}
		else {
			g.setColor(0xffffff);
			g.fillRect(areax, areay, areawidth, areaheight);
		}

		/* Draw the loading animation overlay */
		if (loadingview != null) {
			loadingview.draw(g);
		}

		/* Draw the progress bar */
		if (step < FINISHED_STEP && progress >= 0) {
			// progress doubles as the fill width in pixels, so 0 to 100 percent maps onto the 100
			// pixel bar.
			g.setClip(0, 0, app.engine.ads.core.AdSettings.screenWidth, app.engine.ads.core.AdSettings.screenHeight);
			g.setColor(bargreen);
			g.fillRect(barx, bary, progress, 10);
			
			// The shine runs only while progress is 4 to 98.
			if ((progress > 3) && (progress < 99))
			{
				// Clipped to the filled part so the stripes never spill into the empty bar.
				g.setClip(barx, bary, progress, 10);
				// Stripes start from the fill colour and brighten by 16 per band, clamped at 255;
				// the brightest band is the middle stripe at offset -2.
				int gb = g.getBlueComponent();
				int gr = g.getRedComponent();
				int gg = g.getGreenComponent();
				int lvl = 16;
				gb += lvl;
				gr += lvl;
				gg += lvl;
				if (gb > 0xff) gb = 0xff;
				if (gr > 0xff) gr = 0xff;
				if (gg > 0xff) gg = 0xff;
				g.setColor(gr,gg,gb);
				g.fillRect(barx + progressOffset - 6 , bary, 2, 10);
				g.fillRect(barx + progressOffset + 2 , bary, 2, 10);
				gb += lvl;
				gr += lvl;
				gg += lvl;
				if (gb > 0xff) gb = 0xff;
				if (gr > 0xff) gr = 0xff;
				if (gg > 0xff) gg = 0xff;
				g.setColor(gr,gg,gb);
				g.fillRect(barx + progressOffset - 4 , bary, 2, 10);
				g.fillRect(barx + progressOffset , bary, 2, 10);
				gb += lvl;
				gr += lvl;
				gg += lvl;
				if (gb > 0xff) gb = 0xff;
				if (gr > 0xff) gr = 0xff;
				if (gg > 0xff) gg = 0xff;
				g.setColor(gr,gg,gb);
				g.fillRect(barx + progressOffset - 2 , bary, 2, 10);
				// Moves 8 pixels per frame drawn and wraps to the start once past the fill.
				progressOffset += 8;
				if (progressOffset > progress)
					progressOffset = 0;
				
				g.setClip(0, 0, app.engine.ads.core.AdSettings.screenWidth, app.engine.ads.core.AdSettings.screenHeight);
			}
			
			g.setColor(bargray);
			g.drawRect(barx - 2, bary - 2, 103, 13);

			// Completion is detected here in draw; step moves to FINISHED_STEP so the done view is
			// shown only once.
			if (progress == 100) {
				step = FINISHED_STEP;
				if (done != -1000) { app.engine.ads.core.AdSettings.showView(done); }
			}
		}
	}

	/* **PUBLIC METHOD**
		onTouch - Called when a touch is applied to the view */
	public final void onTouch(int keyCode, int action) {
		if (normalview != null) {
			normalview.onTouch(keyCode, action);
		}
	}

	/* **PUBLIC METHOD**
		onTouchReleased - Called when a touch is released from the view */
	public final void onTouchReleased(int keyCode, int action) {
		if (normalview != null) {
			normalview.onTouchReleased(keyCode, action);
		}
	}

	/* **PUBLIC METHOD**
		onShow - Called when the view is selected */
	public final void onShow() { if (normalview != null) { normalview.onShow(); } }

	/* **PUBLIC METHOD**
		onHide - Called when the view is deselected */
	public final void onHide() { if (normalview != null) { normalview.onHide(); } }

	/* **PUBLIC METHOD**
		move - Called when the view is moved */
	public final void move(int x, int y) {
		if (normalview != null) {
			normalview.move(x, y);
		}
	}

	/* **PUBLIC METHOD**
		setFocus - Called when the view gains or loses focus */
	public final void setFocus(boolean b) {
		if (normalview != null) {
			normalview.setFocus(b);
		}
		if (loadingview != null) {
			// The loading animation is always told it lost focus, whatever b is.
			loadingview.setFocus(false);
		}
		System.gc();
		app.engine.ads.core.AdSettings.setActive(false);
	}

	/* **PUBLIC METHOD**
		onUpdate - Called once per frame - not during drawing (important) */
	public final void onUpdate() {
		// While paused nothing advances, not even the design animations.
		if (app.engine.ads.core.AdSettings.isPaused()) { return; }

		/* Remove saved info if it is present */
		if (step == 0) {
			if (clearname.length() > 0) { FeedLoader.clearData(clearname); }

			/* Start the timings */
			if (mode == TYPE_CALL) {
				progress = 1;
				start = System.currentTimeMillis();
				callresult = app.engine.ads.core.AdSettings.call(target);
			}
			else if (mode == TYPE_BROWSER) {
				progress = 1;
				start = System.currentTimeMillis();
				callresult = app.engine.ads.core.AdSettings.openUrl(target);
			}
			else if (mode == TYPE_SMS) {
				progress = 1;
				start = System.currentTimeMillis();
				callresult = app.engine.ads.core.AdSettings.sendSms(target, message);
			}
			else if (target == null) { FeedLoader.listFeeds(this); }
			else if (target.length() > 0) {
				// A null target lists feeds and a non-empty one loads it; the empty default, left
				// when there is no update node, jumps to 100 so the next draw finishes.
				FeedLoader.loadFeeds(target, this);
			}
			else { progress = 100; }
			step += 1;
			if (step > FINISHED_STEP) { step = FINISHED_STEP; }
		}

		/* If it's timed loading, update the progress */
		if (step == FIRST_STEP && (mode == TYPE_CALL || mode == TYPE_BROWSER || mode == TYPE_SMS)) {
			// Timed modes always wait 4000 ms before acting on the result.
			if (start + (2000 * 2) < System.currentTimeMillis()) {
				// Success fills the bar and draw then moves on; failure goes to the error view, or
				// to the done view if there is none.
				if (callresult) {
					progress = 100;
				}
				else {
					if (error != -1000) {
						app.engine.ads.core.AdSettings.showView(error);
					}
					else if (done != -1000) {
						app.engine.ads.core.AdSettings.showView(done);
					}
				}
			}
			else {
				
				/* Progress is the elapsed share of the waiting time */
				long msdone = System.currentTimeMillis() - start;
				// Multiplies before dividing to keep integer precision; e.g. 1000 ms elapsed gives
				// 100000 / 4000 = 25.
				msdone *= 100;
				msdone /= (2000 * 2);
				if (msdone > 100) { progress = 100; }
				else { progress = (int)msdone; }
			}
		}
		
		/* Update design */
		if (normalview != null) { normalview.onUpdate(); }
		if (loadingview != null) { loadingview.onUpdate(); }
	}

	/* **CALLBACK**
		onProgress - Get the percentage value for the progress bar */
	public final void onProgress(int value) {
		// The first positive progress swaps in the finished animation once; finishedkey is cleared
		// so it is not rebuilt.
		if (value > 0 && finishedkey != null) {
			loadingview = DesignView.createItem(finishedkey, 5, bary + 15, app.engine.ads.core.AdSettings.screenWidth - 10, app.engine.ads.core.AdSettings.screenHeight - (bary + 15), true, "", bargray, "center", "center");
			finishedkey = null;
		}
		// Taken as both percentage and pixel width; a negative value hides the bar.
		progress = value;
	}

	/* **CALLBACK**
		onError - Go to the error view, or else the done view, when loading ends early */
	public final void onError(int value) {
		// Setting FINISHED_STEP stops the bar and keeps draw from also showing the done view.
		step = FINISHED_STEP;
		if (error != -1000) {
			app.engine.ads.core.AdSettings.showView(error);
		}
		else if (done != -1000) {
			app.engine.ads.core.AdSettings.showView(done);
		}
	}
}
