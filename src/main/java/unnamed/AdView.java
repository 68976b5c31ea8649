package unnamed;

import java.io.ByteArrayInputStream;

import app.engine.ads.core.AdSettings;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdView implements ActionListener, Runnable, Drawable {
	// our current state
	protected static int hitCount = 1;
	protected static boolean loading = false;

	/**
	 * Flag to indicate that the last ad request did not fail.
	 */
	protected static boolean adReady = false;

	/**
	 * Flag to indicate if the view is done, and moving on.
	 */
	private boolean done;

	/**
	 * Flag to indicate that the ad server request failed, go with defaults.
	 */
	protected boolean failed;

	/**
	 * Flag to indicate that no ads are available.
	 */
	private boolean noAd;

	/**
	 * Flag to indicate that we are in paid mode (a pop-up ad)
	 */
	private boolean paidMode;

	/**
	 * A freemium option to force exiting out of an ad view.
	 */
	private boolean forceExit;

	/**
	 * Elapsed time of the paid ad countdown.
	 */
	protected int elapsed;
	////////////////////////////////////////////////////
	// ad server settings

	/**
	 * (Client only) Flag to indicate that the ad has been pre-loaded.
	 */
	private boolean preloaded;

	/**
	 * (Client only) Flag to indicate that we should show loading text.
	 */
	protected boolean showLoading;

	/**
	 * (Client only) Flag to indicated to start up the loader thread.
	 */
	private boolean startLoader;

	// all of the ad attributes
	private String adType = "";
	////////////////////////////////////////////////////
	// screen

	/**
	 * Flag to draw the ad, might want to just trigger on events.
	 */
	private boolean drawAd;

	/**
	 * View that draws the multiline text ad.
	 */
	private Drawable subView;

	/**
	 * If we want to override the font, we store it here.
	 */
	private String fontName;

	private String loadingText;

	// label text for ok button
	private String okLabel;
	private boolean focused;
	private int labelX = -1;
	private String label;

	private void setLabel(String text) {
		label = text;
		// The caption is cleared on every label change.
		AdSettings.setCaption("", false);
	}

	private int[] getButtonBounds(boolean center) {
		int bounds[] = new int[4];
		Font f = AdSettings.getFont("$bold");
		// labelX is computed once and kept across calls. It only moves left when a label plus a
		// dash on each side is wider than the space to its right.
		if (labelX == -1) {
			labelX = width >> 1;
		}
		int w = width - labelX;
		if (label != null) {
			int mw = f.stringWidth("-" + label + "-");
			if (mw > w) {
				w = mw;
				labelX = width - mw;
			}
		}
		if (okLabel != null) {
			int mw = f.stringWidth("-" + okLabel + "-");
			if (mw > w) {
				labelX = width - mw;
			}
		}

		// place the buttons at the bottom
		int x = y + height - 2;
		int left = labelX;
		// Button height is the font height plus a third. A 15 px font gives 20.
		int h = f.getHeight() + f.getHeight() / 3;
		if (center) {
			x -= h;
			x -= 2;
		}
		// Centers the button: x is offset by half of labelX and the width is width - labelX.
		// Example: width 240, labelX 120 gives x 60 and width 120.
		bounds[0] = this.x + (left / 2);
		bounds[1] = x - h;
		bounds[2] = width - left;
		bounds[3] = h;
		return bounds;
	}

	protected final void showEndPrompt() {
		if (paidMode) {
			String label = leftLabel;
			// Label fallback order: the ad's left label, then the open-ad string, then the select
			// string.
			if (label == null || label.length() == 0) {
				label = AdSettings.getString("sys.str.open-ad");
			}
			if (label == null || label.length() == 0) {
				label = AdSettings.getString("sys.str.select");
			}

			// show the end prompt
			AdSettings.setLeftView(leftView);
			okLabel = label;
			AdSettings.setCaption("", false);
			AdSettings.setSoftKeyMode(1);

			// what to offer on the right side?
			if (forceExit) {
				AdSettings.setRightView(AdSettings.noView);
				label = rightLabel;
				if (label == null || label.length() == 0) {
					label = AdSettings.getString("sys.str.exit");
				}
				setLabel(label);
			} else {
				label = rightLabel;
				// Without a right view no right label is set here.
				if (rightView != AdSettings.noView) {
					if (label == null || label.length() == 0) {
						label = AdSettings.getString("sys.str.continue");
					}
					AdSettings.setRightView(rightView);
					setLabel(label);
				}
			}
		}
	}

	/**
	 * Initialize the individual variables for the ad.
	 */
	private void setDefaults() {

		// initialize all the variables
		AdSettings.setString("ad.beacon", "");
		AdSettings.setString("ad.img", "");
		AdSettings.setString("ad.text", "");
		AdSettings.setString("ad.url", "");
		AdSettings.setString("ad.madi", "");
		AdSettings.setString("ad.time", "");
		AdSettings.setString("ad.lsk-label", "");
		AdSettings.setString("ad.rsk-label", "");
		AdSettings.setString("ad.lsk-view", "");
		AdSettings.setString("ad.rsk-view", "");
		AdSettings.setString("ad.bg-color", "");
		AdSettings.setString("ad.box-color", "");
		AdSettings.setString("ad.font-color", "");
		AdSettings.setString("ad.force-click", "");

		// override loading labels
		if (showLoading) {
			leftLabel = AdSettings.getString("ad.lsk-label", AdSettings.getLeftLabel());
			rightLabel = AdSettings.getString("ad.rsk-label", AdSettings.getRightLabel());

			// left and right label view filtering
			leftView = AdSettings.getInt("ad.lsk-view", defaultLeftView);
			rightView = AdSettings.getInt("ad.rsk-view", defaultRightView);

			// colors
			bgColor = AdSettings.getInt("ad.bg-color", -1);
			boxColor = AdSettings.getInt("ad.box-color", -1);
			fontColor = AdSettings.getInt("ad.font-color", 0x677696);

			// initialize time
			waitTime = 5 * 1000;
			waitLabel = AdSettings.getRightLabel();
			if (waitLabel == null || waitLabel.length() == 0) {
				waitLabel = AdSettings.getString("sys.str.continue");
			}
		}
	}

	/**
	 * Build up the a param for a setting.
	 * 
	 * @param param
	 *            name of the url parameter
	 * @param key
	 *            setting holding the value
	 * @return the encoded parameter
	 */
	private static String buildParam(String param, String key) {
		String value = AdSettings.getString(key);
		if (value == null) {
			value = "";
		}
		// Yields "&param=value" with the value URL-encoded. A missing setting gives an empty
		// value.
		return "&" + param + "=" + AdSettings.urlEncode(value);
	}

	/**
	 * Creates the url locator to go to the server.
	 * 
	 * @return string to remote server
	 */
	protected final String buildUrl() {
		// dynamically compute the height (for marquee ads)
		int h = height;
		if (paidMode) {
			int[] buttons = getButtonBounds(true);
			// Leaves h equal to the top of the centered button, i.e. the space above both buttons.
			// Example: y 0, height 320, button height 20 gives 320 - 2 - 20 - 2 - 20 = 276.
			h -= height - buttons[1];
		}

		// build up the url
		String url = AdSettings.getString("url.ad-server", "http://adserver.example/clientad/")
				+ "?app=" + AdSettings.appId + "&hit=" + hitCount + "&adm=" + (paidMode ? "f" : "e");
		url += buildParam("uid", "sys.uid");
		url += buildParam("aid", "sys.aid");
		url += buildParam("mid", "sys.mid");
		url += buildParam("v", "sys.version");
		url += buildParam("bld", "sys.build");
		url += buildParam("l", "sys.lang");
		// adType is appended without encoding, unlike the other values.
		url += "&adt=" + adType;
		url += "&w=" + width;
		url += "&h=" + h;
		url += "&cus=" + AdSettings.urlEncode(AdScreen.adTag);
		if (forceSkip) {
			url += "&noad=true";
		}
		return url;
	}

	/**
	 * A force skip will turn off client ads.
	 */
	private boolean forceSkip = false;

	/**
	 * Fetch the client ad in memory.
	 */
	protected final void fetchAd() {
		byte[] result = null;
		failed = false;
		// Cleared first so a failed or empty response cannot leave the previous ad's fields
		// behind.
		imageUrl = beaconUrl = textContent = clickUrl = null;
		setDefaults();

		// create the locator url
		String url = buildUrl();
		if (url != null && url.length() > 0) {
			try {
				// bail out if we do not get a result
				result = FeedLoader.download(url);
				if (result == null) {
					failed = true;
					return;
				}
				// Counts only requests that returned data. The count is sent as the hit parameter
				// of the next request.
				hitCount++;

				// parse name-value pairs
				String payload = new String(result, "UTF-8");
				// Only a payload containing ':' is parsed. Otherwise the ad fields stay null and
				// prepareAd reports no ad.
				if (payload.indexOf(":") != -1) {
					AdSettings.parseValues(payload);

					// now read in the loaded parts
					imageUrl = AdSettings.getString("ad.img");
					beaconUrl = AdSettings.getString("ad.beacon");
					textContent = AdSettings.getString("ad.text");
					clickUrl = AdSettings.getString("ad.url");
					AdSettings.getInt("ad.madi", 0);
					// A missing ad.time gives 0, so a paid countdown ends on the first update.
					waitTime = AdSettings.getInt("ad.time", 0);
					waitLabel = AdSettings.getString("ad.wait-label", "");
					leftLabel = AdSettings.getString("ad.lsk-label", AdSettings.getLeftLabel());
					rightLabel = AdSettings.getString("ad.rsk-label", AdSettings.getRightLabel());

					// left and right label view filtering
					leftView = AdSettings.getInt("ad.lsk-view", defaultLeftView);
					rightView = AdSettings.getInt("ad.rsk-view", defaultRightView);

					// colors
					bgColor = AdSettings.getInt("ad.bg-color", -1);
					boxColor = AdSettings.getInt("ad.box-color", 0xfecc81);
					fontColor = AdSettings.getInt("ad.font-color", 0x677696);

					// save colors
					AdSettings.setString("ad.bg-color", "" + bgColor, false);
					AdSettings.setString("ad.box-color", "" + boxColor, false);
					AdSettings.setString("ad.font-color", "" + fontColor, false);

					// check for freemium ads
					String fce = AdSettings.getString("ad.force-click", "");
					// Any value containing "on" turns on the exit option. Only init clears it
					// again.
					if (fce.indexOf("on") != -1) {
						forceExit = true;
					}
				}
			} catch (Exception e) {
				failed = true;
			}
		}
	}

	/**
	 * Checks to see if an ad can be shown.
	 */
	protected final void prepareAd() {
		// An ad exists only when there is a click URL plus either an image URL or text.
		noAd = true;
		downloading = false;
		progress = 0;
		subView = null;
		if (clickUrl != null && clickUrl.length() > 0) {
			if (imageUrl != null && imageUrl.length() > 0) {

				// spawn a thread to download the image, the canvas will
				// repeatedly draw the progress that will periodically
				// be updated
				downloading = true;
				noAd = false;
				loadThread = new Thread(this);
				// With drawing turned off, run() executes on the calling thread, so init blocks
				// until the beacon and image downloads finish.
				if (drawAd) {
					loadThread.start();
				} else {
					loadThread.run();
				}
			} else if (textContent != null && textContent.length() > 0) {
				noAd = false;
				// Paid text ads get no subView, so draw wraps the text itself.
				if (!paidMode) {
					// fall back to an empty font name
					String adFont = fontName;
					if (adFont == null) {
						adFont = "";
					}
					subView = DesignView.createItem(textContent, x, y, width, height, false, adFont, fontColor, "center",
							"center");
				}
			}
		}
	}

	private int x;
	private int y;
	private int width;
	private int height;

	private String textContent;
	private String imageUrl;
	private String beaconUrl;
	private String clickUrl;
	private int waitTime;
	private String waitLabel;
	private String leftLabel;
	private String rightLabel;
	private int leftView;
	private int rightView;
	private int bgColor;
	private int boxColor;
	private int fontColor;
	int progress;

	private int defaultRightView = AdSettings.noView;
	private int defaultLeftView = AdSettings.noView;

	/**
	 * (Client only) Decoder for animated ad images.
	 */
	private GifDecoder gif;

	/**
	 * (Client only) The frame to render and the currently rendered frame.
	 */
	private int frameIndex;

	/**
	 * (Client only) The timer to decide if to render the next frame index.
	 */
	private long frameTime;

	/**
	 * (Client only) Flag to indicate if ad is animated and can be rendered.
	 */
	private boolean animated;

	/**
	 * Setup the screen off of a feed.
	 * 
	 * @param x
	 *            not used
	 * @param y
	 *            not used
	 * @param feed
	 *            feed holding the ad parameters
	 * @param paid
	 *            true for a paid (pop-up) ad
	 */
	public final void init(final int x, final int y, final XmlNode feed, final boolean paid) {
		// A paid ad always covers the whole screen, whatever bounds were set before.
		if (paid) {
			AdSettings.setAdActive(true);
			AdSettings.fullScreen = true;
			this.x = 0;
			this.y = 0;
			this.width = AdSettings.screenWidth;
			this.height = AdSettings.screenHeight;
		}
		focused = true;
		synchronized (this) {
			loading = true;
		}
		loadingText = AdSettings.getString("sys.str.loading-ad");
		if (loadingText == null || loadingText.length() == 0) {
			loadingText = AdSettings.getString("sys.str.loading");
		}
		defaultLeftView = AdSettings.getLeftView();
		defaultRightView = AdSettings.getRightView();

		// check for force skip
		String value = AdSettings.getAttribute(feed, "force-skip");
		forceSkip = false;
		// Matches any attribute value containing "true" in any case. Likewise, draw is turned off
		// by any value containing "false".
		if (value != null && value.toLowerCase().indexOf("true") >= 0) {
			forceSkip = true;
		}

		// final ad state
		this.startLoader = false;
		this.showLoading = false;
		this.preloaded = false;
		if (forceSkip) {
			this.preloaded = false;
		}
		this.frameImage = null;
		this.noAd = true;
		this.paidMode = paid;
		this.done = false;
		this.forceExit = false;
		this.animated = false;
		this.gif = null;
		this.textLines = null;
		this.loadThread = null;
		downloading = false;

		// important states for drawing
		this.adType = AdSettings.getAttribute(feed, "ad-type");
		if (adType == null || adType.length() == 0) {
			// Falls back to ad type "a" for paid ads and "t" otherwise.
			adType = paid ? "a" : "t";
		}

		value = AdSettings.getAttribute(feed, "draw");
		drawAd = true;
		if (value != null && value.toLowerCase().indexOf("false") >= 0) {
			drawAd = false;
		}

		// an empty font name means the default font
		this.fontName = AdSettings.getAttribute(feed, "font");
		if (fontName != null && fontName.length() == 0) {
			fontName = null;
		}

		// has been pre-loaded, fetch the final graphic version of the ad
		if (preloaded) {
			showLoading = true;
			setDefaults();
			noAd = false;
			startLoader = true;
			return;
		}

		// go get the ad
		fetchAd();
		prepareAd();
		adReady = !failed;

		// depending on the result
		if (forceSkip) {

			// skip straight to the next view
			AdSettings.showView(AdSettings.getRightView());
			done = true;
		} else if (failed) {
			if (!done) {

				// the download failed, let the ad screen decide what to show next
				int nextNode = AdScreen.adMode;
				if (nextNode != AdSettings.noView) {
					AdSettings.showView(nextNode);
				}
				done = true;
			}
			return;
		} else if (noAd) {
			if (!done) {

				// there are no ads to retrieve, move on to the right view
				int rightNode = this.rightView;
				if (rightNode != AdSettings.noView) {
					AdSettings.showView(rightNode);
				}
				done = true;
			}
			return;
		}
		// continue with the loaded ad
		showEndPrompt();
		elapsed = 0;
	}

	/**
	 * Set the bounds of the image on the screen.
	 * 
	 * @param nx
	 *            top left corner
	 * @param ny
	 *            top left corner
	 * @param nwidth
	 *            width of the image
	 * @param nheight
	 *            max height of the image
	 */
	public final void setBounds(final int nx, final int ny, final int nwidth,
			final int nheight) {
		this.x = nx;
		this.y = ny;
		this.width = nwidth;
		this.height = nheight;
	}

	/**
	 * Move subcomponents of the ad.
	 */
	public final void move(final int xx, final int yy) {
		x += xx;
		y += yy;
		if (subView != null) {
			subView.move(xx, yy);
		}
	}

	/**
	 * Focus state.
	 */
	public final void setFocus(final boolean focused) {
		// Gaining focus clears the active-ad flag. The static loading flag is cleared either way.
		if (focused) {
			AdSettings.setAdActive(false);
		}
		synchronized (this) {
			loading = false;
		}
	}

	// thread that downloads the ad image
	private Thread loadThread;

	/**
	 * Updates paused until the expires before we can continue.
	 */
	public final void onUpdate() {
		if (done) {
			return;
		}

		// check if the loading time is expired
		if (paidMode && elapsed != -1) {
			if (elapsed >= waitTime) {

				// the timer is expired, send an end prompt
				showEndPrompt();
				elapsed = -1;
				// Focus is released when still loading, when there is no ad, or when there is no
				// ok label. The next select then goes to the right view instead of opening the ad.
				boolean waiting = !showLoading && (!noAd);
				if (waiting && okLabel != null && okLabel.length() > 0) {

					// wait for the user to perform an action
				} else {

					// show that we can continue immediately
					focused = false;
				}
			} else {

				// show message
				long seconds = (waitTime - elapsed) / 1000 + 1;
				setLabel(waitLabel + " [ " + seconds + " ]");
				AdSettings.setRightView(AdSettings.noView);

				// update
				elapsed += AdSettings.tickMillis;
			}
		}
		if (subView != null) {
			subView.onUpdate();
		}

		// update the gif animation
		if (animated && gif != null) {
			int delay = gif.getFrameDelay(frameIndex);
			// Frames advance by wall-clock delay, at most one frame per update, wrapping back to
			// frame 0.
			if (System.currentTimeMillis() > frameTime + delay) {

				// determine what frame to show
				frameIndex++;
				if (frameIndex >= gif.getFrameTotal()) {
					frameIndex = 0;
				}
				frameTime = System.currentTimeMillis();
				frameImage = gif.getFrame(frameIndex);
			}
		}
	}

	/**
	 * Handle the onTouch event in the media view. An onTouchReleased will be invoked
	 * after the stylus is lifted.
	 * 
	 * @param keyCode
	 *            code of the key
	 * @param action
	 *            action of the key
	 */
	public final void onTouch(int keyCode, int action) {
		if (done) {
			return;
		}

		// ad countdown is finished, handle the exit key
		if (paidMode && forceExit && elapsed == -1) {
			if (keyCode == AdSettings.softKey2) {
				AdSettings.exitApp();
			}
		}
		// An unfocused paid view sends select to the current right view. Otherwise select opens
		// the ad.
		if (paidMode && !focused && (keyCode == AdSettings.softKey1 || action == Canvas.FIRE)) {
			int view = AdSettings.getRightView();
			if (view != AdSettings.noView) {
				AdSettings.showView(view);
			}
		} else if (!failed && !noAd) {
			// selecting the ad, linking to another URL to go to

			if (keyCode == AdSettings.softKey1 || action == Canvas.FIRE) {
				// Opens the URL stored in settings, then moves on to the ad's right view.
				String url = AdSettings.getString("ad.url");
				if (url != null && url.length() > 0) {
					AdSettings.openUrl(url);
					int view = rightView;
					if (view != AdSettings.noView) {
						AdSettings.showView(view);
					}
					done = true;
				}
			}
			// move the focus between the buttons
			if (action == Canvas.UP) {
				focused = true;
			} else if (action == Canvas.DOWN) {
				focused = false;
			}
		}

	}

	/**
	 * Releases are ignored.
	 */
	public final void onTouchReleased(final int x, final int y) {
	}

	/**
	 * Draw state of the ad that could be animated or animating.
	 */
	public final void draw(final Graphics g) {
		if (done) {
			return;
		}
		if (failed || noAd) {

			// do nothing, bounce off to the next screen
			return;
		} else if (!drawAd) {
			return;
		}

		// draw the background
		if (paidMode) {
			g.setColor(bgColor);
		} else {
			g.setColor(boxColor);
		}
		g.fillRect(x, y, width, height);

		// draw the characters
		g.setColor(fontColor);
		Font f;
		if (fontName == null) {
			f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		} else {
			f = AdSettings.getFont(fontName);
		}
		g.setFont(f);
		// Text width is three quarters of the view, raised to 120 when the view is wider than 120.
		// Example: width 128 gives 96, raised to 120.
		int margin = width >> 2;
		int textWidth = width - margin;
		if (textWidth < 120 && width > 120) {
			textWidth = 120;
		}

		// margin down (since the buttons are already being drawn)
		int hh = height;
		if (paidMode) {
			int[] buttons = getButtonBounds(true);
			hh -= height - buttons[1];
		}
		if (showLoading) {
			g.drawString(loadingText, x + (width >> 1),
					(y + (hh >> 1))
							- (g.getFont().getHeight() >> 1),
					Graphics.TOP | Graphics.HCENTER);
			if (startLoader) {
				startLoader = false;

				// refresh the ad in the background
				RefreshTask rtask = new RefreshTask(this);
				rtask.index = AdView.hitCount;
				Thread load = new Thread(rtask);
				load.setPriority(Thread.MIN_PRIORITY);
				load.start();

				// sleep
				if (paidMode) {
					try {
						// This sleep blocks the drawing thread for two seconds.
						Thread.sleep(2000); // wait two seconds
					} catch (Exception e) {
					}
				}
			}
		} else if (downloading || frameImage != null) {
			// show graphic
			if (downloading) {
				// download in progress
				if (progress <= 0) {
					g.drawString(loadingText, x + (width >> 1),
							(y + (hh >> 1))
									- (g.getFont().getHeight() >> 1),
							Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString(progress + "%", x + (width >> 1),
							(y + (hh >> 1))
									- (g.getFont().getHeight() >> 1),
							Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				// coordinates for the centered graphic
				int ix = x + (width >> 1);
				int iy = y + (hh >> 1);
				if (AdScreen.adTitle != null) {
					// header
					iy += g.getFont().getHeight() >> 1;
				}
				g.drawImage(frameImage, ix, iy, Graphics.VCENTER | Graphics.HCENTER);
			}
		} else {
			// show multi-line text
			if (textContent != null && textContent.length() > 0) {
				if (subView != null) {

					// on-the-fly multi line
					subView.draw(g);
				} else {

					// draw multiline text
					if (textLines == null) {
						textLines = GifDecoder.wrapText(AdSettings.getString("ad.text"), textWidth,
								f);
					}

					// draw
					int yy = ((hh - y) / 2)
							- ((textLines.length * (f.getHeight() + 1)) / 2);

					// background
					g.setColor(boxColor);
					int wpad = 2;
					int hpad = 4;
					g.fillRect(((width - textWidth) / 2) - wpad, yy - hpad, textWidth + (wpad << 1),
							(f.getHeight() + 1) * textLines.length + (hpad << 1));

					// outline
					g.setColor(fontColor);
					g.drawRect(((width - textWidth) / 2) - wpad, yy - hpad, textWidth + (wpad << 1),
							(f.getHeight() + 1) * textLines.length + (hpad << 1));
					for (int i = 0; i < textLines.length; i++) {
						if (textLines[i] != null) {
							g.setColor(fontColor);
							g.drawString(textLines[i], x + (width >> 1), yy, Graphics.TOP
									| Graphics.HCENTER);
						}
						yy += f.getHeight() + 1;
					}
				}
			}
		}
		// draw the ad title
		if (AdScreen.adTitle != null) {
			// Four black copies offset by one pixel, then a light grey copy in the middle, outline
			// the title. It is always drawn at the top rows of the canvas.
			g.setColor(0x000000);
			g.drawString(AdScreen.adTitle, x + (width >> 1) - 1,
					0, Graphics.TOP | Graphics.HCENTER);
			g.drawString(AdScreen.adTitle, x + (width >> 1) - 1,
					2, Graphics.TOP | Graphics.HCENTER);
			g.drawString(AdScreen.adTitle, x + (width >> 1) + 1,
					0, Graphics.TOP | Graphics.HCENTER);
			g.drawString(AdScreen.adTitle, x + (width >> 1) + 1,
					2, Graphics.TOP | Graphics.HCENTER);
			g.setColor(224, 224, 224);
			g.drawString(AdScreen.adTitle, x + (width >> 1),
					1, Graphics.TOP | Graphics.HCENTER);
		}

		// draw the buttons
		int c = g.getColor();

		// text is bold
		Font bold = AdSettings.getFont("$bold");
		g.setFont(bold);

		// label and button text
		String label = this.label;
		String lok = okLabel;

		// align the buttons to the center
		int cx = x + (width / 2);
		if (label != null && label.length() > 0) {

			// outline
			boolean textOn = AdSettings.getRightView() != AdSettings.noView;
			g.setColor(0xd8, 0xd8, 0xd8);
			int[] bounds = getButtonBounds(false);
			g.fillRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 10, 10);

			// text
			if (textOn) {
				g.setColor(0x10, 0x10, 0x10);
			} else {
				g.setColor(0x80, 0x80, 0x80);
			}
			g.drawString(label, cx, bounds[1] + (bounds[3] / 2) - (bold.getHeight() / 2),
					Graphics.HCENTER | Graphics.TOP);

			// border
			if (!focused) {
				g.drawRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 10, 10);
				g.drawRoundRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, 10, 10);
			}
			// Keeps the left label non-empty while a button is drawn.
			if (textOn && (AdSettings.getLeftLabel() == null || AdSettings.getLeftLabel().length() == 0)) {
				// make sure the left label is not empty
				AdSettings.setLeftLabel(" ");
			}
		}
		// The ok button is drawn only after loading, when an ad exists.
		if (!showLoading && (!noAd) && lok != null && lok.length() > 0) {
			// outline
			g.setColor(0xd8, 0xd8, 0xd8);
			int[] bounds = getButtonBounds(true);
			g.fillRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 10, 10);

			// text
			g.setColor(0x10, 0x10, 0x10);
			g.drawString(lok, cx, bounds[1] + (bounds[3] / 2) - (bold.getHeight() / 2),
					Graphics.HCENTER | Graphics.TOP);

			// border
			if (focused) {
				g.drawRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 10, 10);
				g.drawRoundRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, 10, 10);
			}
			if (AdSettings.getLeftLabel() == null || AdSettings.getLeftLabel().length() == 0) {
				// make sure the left label is not empty
				AdSettings.setLeftLabel(" ");
			}
		}
		
		// restore the color
		g.setColor(c);
	}

	/**
	 * Unused.
	 */
	public final void onShow() {
	}

	/**
	 * Unused.
	 */
	public final void onHide() {
	}

	/**
	 * Downloading completes.
	 */
	public final void onError(int reason) {
		// Stops the progress display. progress keeps its last value.
		downloading = false;
	}

	/**
	 * Set the progress.
	 */
	public final void onProgress(int amount) {
		progress = amount;
	}

	/**
	 * Hits the beacon and downloads the ad image in the background.
	 */
	public final void run() {

		// invoke the beacon
		try {
			if (beaconUrl != null && beaconUrl.length() > 0) {
				FeedLoader.download(beaconUrl);
			}
		} catch (Exception e) {
		}

		// download the image and recover, it will just be blank
		try {
			byte[] payload = FeedLoader.downloadWithListener(imageUrl, this);
			if (payload != null) {
				animated = false;
				gif = new GifDecoder(this);
				ByteArrayInputStream bis = new ByteArrayInputStream(payload);
				// A load result of 0 means the decoder took the data as an animation. Any other
				// result decodes it as a still image.
				int result = gif.load(bis);
				if (result == 0) {
					synchronized (this) {
						frameImage = gif.getFirstFrame();
						frameIndex = 0;
						frameTime = System.currentTimeMillis();
						animated = true;
					}
				} else {
					synchronized (this) {
						frameImage = AdSettings.createImage(imageUrl, payload);
						gif = null;
					}
				}
				// With no image, only the box color changes. draw then uses the text branch, since
				// downloading is false and frameImage is null.
				if (frameImage == null) {

					// fall back to an error color
					boxColor = 0xfeffb8;
				}
			}
		} catch (Exception e) {

			// fall back to an error color
			boxColor = 0xfeffb8;
		}
		// Always ends the download state, whether the image succeeded, failed or threw.
		synchronized (this) {
			progress = 100;
			downloading = false;
		}
	}

	/**
	 * (Client only) Current frame of the ad image.
	 */
	Image frameImage;

	protected static Image currentImage;

	protected static Image previousImage;

	/**
	 * (Client only) Flag to indicate that a download takes place.
	 */
	boolean downloading;

	/**
	 * Word-wrapped lines of the ad text.
	 */
	private String[] textLines;
}
