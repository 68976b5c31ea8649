/*
 * Loads named data feeds into stores and exposes the active one to the rest of the program. Feed
 * definitions come from /data.xml, which loadFeedConfig parses once into AdSettings keys of the
 * form sys.df.*; openStore and loadNames then use those keys to pick each feed's store and XML
 * node. All state is static and shared, and a single ProgressTask tracks whichever load was
 * started last. loadFeeds and listFeeds run loading on a new thread through run and loadNames,
 * while download fetches raw bytes over HTTP and follows redirects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.engine.ads.core.AdSettings;

public final class FeedLoader implements Runnable {
	
	/**
	 * systemContext wraps the "$system" page and is the fallback in getValue; currentContext and
	 * currentName describe the feed loaded most recently and are read together by getContext.
	 */
	private static CachedImageLoader systemContext = null;
	private static CachedImageLoader currentContext = null;
	private static String currentName = null;
	/**
	 * Each entry point resets this task's listener and restarts it, so a new load takes over the
	 * progress of an earlier one.
	 */
	private static ProgressTask progress = null;
	
	private String[] pendingNames;
	private boolean listMode;
	
	/**
	 * Guards loadFeedConfig so data.xml is parsed at most once; it is never reset.
	 */
	private static boolean feedsLoaded = false;
	
	public static String dataFormat = null;
	
	/**
	 * The parsed data.xml is kept only when the data element has keep="true"; otherwise loadNames
	 * reloads the file for each feed lookup and drops it again.
	 */
	private static XmlNode feedTree = null;
	
	private ActionListener listener;
	
	//=====================================================================
	
	private static UiBridge openStore(String feedName) {
		// Example: if feed "news" is the 2nd feed with data-handler="x", sys.df.news is 2 and
		// sys.df.2.dh is "x", so store "x" is returned.
		UiBridge res = null;
		
		// each feed has an optional handler tag
		// if it's specified, get the store name
		// else use default
		int i = AdSettings.getInt("sys.df." + feedName, -1);
		String storeName = null;
		if (i != -1) storeName = AdSettings.getString("sys.df." + i + ".dh");
		if (storeName == null) storeName = "pharo.data";
		
		res = AdSettings.getStore(storeName);
		
		return res;
	}
	
	/**
	 * Feed numbers are 1-based positions under the first data element, and a feed without a name
	 * still uses up its number, so sys.df.count can exceed the number of named feeds.
	 */
	private static void loadFeedConfig() {
		if (!feedsLoaded) {

			// read data.xml
			XmlNode tree = AdSettings.loadXml("/data.xml");
			String keep = null;
			
			// get data attributes
			int[] idx = {
				1, 1
			};
			// A one-component path reads only indices[0], so this finds the first data element;
			// the second slot is reused below as the feed counter.
			XmlNode dataNode = tree.findChild("data", idx);
			keep = AdSettings.getAttribute(dataNode, "keep");
			dataFormat = AdSettings.getAttribute(dataNode, "format");
			
			// feeds
			feedTree = tree;
			idx[1] = 1;
			XmlNode x;
			// idx[0] stays 1 while idx[1] selects the n-th feed inside that data element, until
			// findChild returns null.
			while ((x = tree.findChild("data/feed", idx)) != null) {
				// getName
				String nm = AdSettings.getAttribute(x, "name");
				if (nm != null) {
					AdSettings.setString("sys.df." + idx[1] + ".nm", nm, false);
					// Stored both ways: number to name for listing, name to number for openStore
					// and loadNames.
					AdSettings.setString("sys.df." + nm, "" + idx[1], false);
					
					String dh = AdSettings.getAttribute(x, "data-handler");
					if (dh != null) AdSettings.setString("sys.df." + idx[1] + ".dh", dh, false);
				}
				idx[1]++;
			}
			// index is now feed count+1
			AdSettings.setString("sys.df.count", "" + (idx[1] - 1), false);
			
			if (keep==null || keep.compareTo("true")!=0) feedTree = null;
			
			feedsLoaded = true;
		}
	}

	//=====================================================================
	
	public static void initialize() {
		// isReady blocks until the $system page load stops, and systemContext is set only if it
		// finished; otherwise getValue has no system fallback.
		if (progress == null) progress = new ProgressTask();
		progress.listener = null;
		progress.start();
		
		// pharo.data may not exist
		UiBridge st = AdSettings.getStore("pharo.data");
		if (st == null) return;
		st.openPage("$system", progress);
		if (isReady()) {
			systemContext = new CachedImageLoader();
			systemContext.source = st;
		}
	}
	
	
	
	
	/**
	 * A type mismatch in the current source still lets the system feed answer; null comes back
	 * when neither holds the entry with exactly this type.
	 */
	public static Object getValue(String entryName, int type) {
		Object data = null;
		CachedImageLoader source = DesignView.getDataSource();
		
		
		// see if the typeof the entry is the same as the expected type
		// if not, ignore it
		if (source != null && source.typeOf(entryName) == type)
			data = source.getResource(entryName);
		
		// data isn't in the current feed, fall back to the system one
		// the system feed is optional and may not exist
		if (data == null && systemContext != null
			&& systemContext.typeOf(entryName) == type)
			data = systemContext.getResource(entryName);
		
		return data;
	}
	
	
	public static CachedImageLoader getContext(String name) {
		return (name != null && currentName!=null && currentName.compareTo(name) == 0) ? currentContext : null;
	}
	
	
	public static void clearContext() {
		currentContext = null;
		currentName = null;
	}
	
	
	// loads the named feed's store
	public static void activate(String name) {
		
		// parse feed config (if needed)
		loadFeedConfig();
		
		// Config is parsed before the null check. The context is published before openPage runs,
		// so getContext may return it while the page is still loading; isReady waits for it.
		if (name == null) return;
		
		if (progress == null) progress = new ProgressTask();
		progress.listener = null;
		progress.start();
		
		UiBridge st = openStore(name);
		if (st == null) return;
		currentContext = new CachedImageLoader();
		currentContext.source = st;
		currentName = name;
		st.openPage(name, progress);
	}
	
	
	/**
	 * Polls every 100 ms; returns false when no load was ever started, otherwise whether the last
	 * started task finished.
	 */
	public static boolean isReady() {
		boolean res = false;
		if (progress != null) {
			while (progress.running) { // wait for the thread to stop
				try {
					Thread.sleep(100L);
				} catch (Exception x) {
				}
			}
			res = progress.finished;
		}
		return res;
	}
	
	
	/**
	 * openStore does not parse the config, so the data-handler mapping applies here only if a load
	 * or listing already parsed it.
	 */
	public static void clearData(String feedName) {
		UiBridge st = openStore(feedName);
		if (st == null) return;
		
		st.removeEntry(feedName);
	}
	
	
	public static void listFeeds(ActionListener listener) {
		
		// parse feed config (if needed)
		loadFeedConfig();
		
		FeedLoader fl = new FeedLoader();
		fl.pendingNames = null;
		fl.listMode = true;
		fl.listener = listener;
		
		Thread t = new Thread(fl);
		t.start();
	}
	
	
	public static void loadFeeds(String names, ActionListener listener) {
		if (names == null) return;
		if (names.length() == 0) return;
		
		// parse feed config (if needed)
		loadFeedConfig();
		
		if (progress == null) progress = new ProgressTask();
		progress.listener = listener;
		progress.start();
		
		FeedLoader fl = new FeedLoader();
		fl.pendingNames = AdSettings.split(names, ';');
		fl.listMode = false;
		fl.listener = null; // progress was set through ProgressTask
		
		Thread t = new Thread(fl);
		t.start();
	}
	
	
	private void loadNames() {
		// Every name counts as one step even when its store is missing; with three names, a stop
		// after the second breaks the loop with currentStep at 1.
		progress.totalSteps = pendingNames.length;
		for (int i = 0; i < pendingNames.length; i++) {
			String name = pendingNames[i];
			
			if (name != null) {
				UiBridge st = openStore(name);
				if (st != null) {
					currentContext = new CachedImageLoader();
					currentContext.source = st;
					currentName = name;
					// Loading "$system" this way also replaces the fallback context used by
					// getValue.
					if (name.compareTo("$system") == 0) {
						systemContext = new CachedImageLoader();
						systemContext.source = st;
					}
					XmlNode feedData = null;
					// Feeds absent from data.xml pass a null node to openDesign.
					final int i2 = AdSettings.getInt("sys.df." + name, -1);
					if (i2 != -1) {
						feedData = null;
						boolean read = false;
						if (feedTree == null) {
							feedTree = AdSettings.loadXml("/data.xml");
							read = true;
						}
						if (feedTree != null) {
							// look up the feed's node in data.xml
							int[] idx = {
								1, i2
							};
							feedData = feedTree.findChild("data/feed", idx);
							
							if (read) feedTree = null;
						}
					}
					st.openDesign(name, feedData, progress);
				}
			}
			
			if (!progress.running) break;
			else progress.currentStep++;
		}
	}
	
	
	public final void run() {
		
		if (listMode) {
			
			if (listener != null) listener.onProgress(-1);
			
			String feeds = "";
			
			loadFeedConfig();
			
			final int fCount = AdSettings.getInt("sys.df.count", 0);
			// Joins names for feed numbers 1..count with ';', skipping gaps: feeds a, an unnamed
			// one and c give "a;c".
			for (int i = 1; i <= fCount; i++) {
				String name = AdSettings.getString("sys.df." + i + ".nm");
				if (name != null && name.length() > 0) {
					if (feeds.length() > 0) feeds += ';';
					feeds += name;
				}
			}
			
			// Without named feeds the listener just gets 100; otherwise the instance switches to
			// normal mode and falls through to loadNames.
			if (feeds.length() > 0) {
				
				if (progress == null) progress = new ProgressTask();
				progress.listener = listener;
				progress.start();
				
				pendingNames = AdSettings.split(feeds, ';');
				listMode = false;
				listener = null; // progress will be set on next call through ProgressTask
			} else {
				if (listener != null) listener.onProgress(100);
				return;
			}
		}
		
		loadNames();
	}
	
	
	//=====================================================================
	public static byte[] download(String path) {
		return downloadWithListener(path, null);
	}
	
	
	/**
	 * Returns the whole body, or null after any exception, with the message under sys.error and
	 * onError(1) sent to the listener.
	 */
	public static byte[] downloadWithListener(String path, ActionListener listener) {
		DataInputStream in = null;
		HttpConnection hc = null;
		
		byte[] data = null;
		
		try {

			while (path != null) {
                String url = path;
                // The busy flag is raised only if not already set, and only then cleared here, so
                // a flag held by another caller is left alone.
                boolean notBusy = !AdSettings.isBusy();
                
                if (notBusy) AdSettings.setBusy(true);
                try {
                    hc = (HttpConnection) Connector.open(url);
                } finally {
                    if (notBusy) AdSettings.setBusy(false);
                }
			
			{
				String userAgent = System.getProperty("microedition.platform");
				if (userAgent == null || userAgent.length() == 0)
					userAgent = System.getProperty("device.model");
				if (userAgent == null || userAgent.length() == 0)
					userAgent = System.getProperty("device.name");
				if (userAgent == null) userAgent = "";
				hc.setRequestProperty("x-Pharo-User-agent", userAgent);
			}
			
            String agent = AdSettings.midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
			if (agent != null && agent.length() > 0) hc.setRequestProperty("x-Pharo-Download-UA", agent);
           
            switch (hc.getResponseCode()) {
            case HttpConnection.HTTP_MOVED_PERM:
            case HttpConnection.HTTP_MOVED_TEMP:
            case HttpConnection.HTTP_SEE_OTHER:
            case HttpConnection.HTTP_TEMP_REDIRECT:
            	// get the new location and follow it
            	 String newurl = hc.getHeaderField("Location");
                 if (newurl != null && newurl.startsWith("/")) {
                	 StringBuffer sb = new StringBuffer();
                	 sb.append("http://");
                	 sb.append(hc.getHost());
                	 sb.append(':');
                	 sb.append(hc.getPort());
                	 sb.append(newurl); // will add '/'
                	 newurl = sb.toString();
                 }
                 // follow redirect
            	 hc.close();
            	 path = newurl;
            	 break;
            default:
            	// all other response codes end the redirect loop
            	path = null;
            	break;
            }
			}
			in = hc.openDataInputStream();
			
			// get how much data is there. might be -1
			final int contentLength = (int)hc.getLength();
			boolean contentLengthKnown = contentLength >= 0;
			// With unknown length the buffer starts at 4096 and grows by 4096 when full: a
			// 5000-byte body grows to 8192, then is trimmed to 5000.
			final int blockSize = contentLengthKnown ? contentLength : 4096;
			// allocate data
			data = new byte[blockSize];
			
			int data_index = 0;
			// no content-length => just send progress 0
			int lastPercent = -1;
			if (!contentLengthKnown && listener != null)
				listener.onProgress(-1);
			
			for(;;) {
				int b = in.read();
				if (b == -1) break;
				
				if (data_index >= data.length) {
					byte[] data2 = new byte[data.length + blockSize];
					System.arraycopy(data, 0, data2, 0, data.length);
					data = data2;
				}
				data[data_index++] = (byte)b;
				
				// percent listener
				if (contentLengthKnown && listener != null) {
					// 500 of 2000 bytes gives 25; values are clamped to 1..99 and repeats are not
					// sent.
					int percent = (data_index * 100) / data.length;
					if (percent <= 0) percent = 1;
					if (percent >= 100) percent = 99; // 100 is sent after the loop
					// filter identical percent values
					if (percent != lastPercent) {
						listener.onProgress(percent);
						lastPercent = percent;
					}
				}
					
			}
			if (data_index < data.length) {
				byte[] data2 = new byte[data_index];
				System.arraycopy(data, 0, data2, 0, data_index);
				data = data2;
			}
			if (listener != null) listener.onProgress(100);
			
		} catch (Exception x) {
			AdSettings.setValue("sys.error", "download error: " + x.getMessage());
			if (listener != null) listener.onError(1);
			data = null;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException x) {
				}
			if (hc != null)
				try {
					hc.close();
				} catch (IOException x) {
				}
		}
		
		return data;
	}
	//=====================================================================
	
}
