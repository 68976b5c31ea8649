package unnamed;

import javax.microedition.lcdui.Image;

/*
	********************************
	***CACHED IMAGE LOADER CLASS***
	********************************
	-Loads resource images using UiBridge, but uses image caching
*/
public final class CachedImageLoader {

	/* Our underlying UIBridge */
	UiBridge source;

	/* Constructor */
	public CachedImageLoader() { }

	/* **RESOURCE CALL**
		
		Works out the type of resource named by symbol*/
	public final int typeOf(String symbol) {
		// Without a source every symbol reports type -1, so getResource never takes the image
		// branch.
		if (source != null) { return source.lookupId(symbol); }
		return -1;
	}

	/* **RESOURCE CALL**
		
		Gets an object for a named symbol,
		forwarding to source object and caching image resources */
	public final Object getResource(String symbol) {
		if (source != null) {

			/* If the object is an Image (type 1) */
			if (typeOf(symbol) == 1) {
				
				/* Get the image, check the cache, and return */
				Image img = (Image)source.getResource(symbol);
				// Only the first image fetched for a symbol is stored; the caller always gets the
				// image just fetched from source, not the cached one.
				if (app.engine.ads.core.AdSettings.getCachedImage(symbol) == null) {
					app.engine.ads.core.AdSettings.cacheImage(symbol, img);
				}
				return img;
			}
			
			/* Otherwise use the original object */
			else { return source.getResource(symbol); }
		}
		return null;
	}
}
