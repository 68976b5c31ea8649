package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.engine.ads.core.AdSettings;

/**
 * Loads an XML design and the sub-resources (images, file sets) its items reference.
 *
 * When caching is enabled the design and its downloaded resources are written to the persistent
 * store under "sys_cache_" plus the key, together with an index that maps each item name to its
 * stored record. Otherwise the referenced images are downloaded and held in memory.
 */
public final class ResourceCache implements UiBridge, Runnable {
    private String source;
    private String cacheKey;

    private boolean cacheEnabled;
    private ActionListener listener;
    /**
     * 2 means opened from a design node, so run() repeats the fetch; 3 means opened from the saved
     * copy.
     */
    private int state;
    private XmlNode root;
    private XmlNode document;
    private int itemCount;
    /**
     * Name to Image, filled only when caching is off.
     */
    private Hashtable objects;
    /**
     * Maps a name to its slot in names/types while the index is built, and to its stored record
     * after loading or readCache.
     */
    private Hashtable indexMap;
    private String[] names;
    private String[] sources;
    private int[] types;
    /**
     * One step for the design download, one for its parse, and one per item.
     */
    private int progressTotal;

    /**
     * Opens the design described by the given node: reads its "cache" and "src" attributes and
     * then fetches the design and its resources.
     */
    public final void openDesign(String key, XmlNode node, ActionListener callback) {
        listener = callback;
        state = 2;
        cacheKey = key;
        root = node;
        String s = AdSettings.getAttribute(node, "cache");
        // Only the exact string "true" enables caching.
        cacheEnabled = s != null && s.compareTo("true") == 0;
        source = AdSettings.getAttribute(node, "src");
        // Runs on the calling thread; state 2 lets run() repeat it later.
        fetch();
    }

    /**
     * Decodes a byte buffer into a String using the configured encoding (if any), falling back
     * to the platform default encoding on failure.
     */
    private static String decode(byte[] data) {
        String s;
        // An unsupported encoding falls back to the platform default instead of failing.
        if (FeedLoader.dataFormat != null && FeedLoader.dataFormat.length() > 0) {
            try {
                s = new String(data, FeedLoader.dataFormat);
            } catch (Exception e) {
                s = new String(data);
            }
        } else {
            s = new String(data);
        }
        return s;
    }

    /**
     * Opens a page from the locally-saved copy in the persistent store.
     * If a saved copy exists and parses, reads its index and reports completion to the listener;
     * otherwise signals an error on the listener.
     */
    public final void openPage(String key, ActionListener callback) {
        listener = callback;
        state = 3;
        cacheKey = key;
        root = null;
        document = null;
        // Forced on so that lookups read the saved records.
        cacheEnabled = true;
        if (callback != null) {
            callback.onProgress(-1);
        }
        byte[] data;
        if ((data = AdSettings.loadBytes("sys_cache_" + cacheKey)) != null) {
            String s = decode(data);
            try {
                document = new XmlParser().parse(s);
                readCache();
                if (callback != null) {
                    callback.onProgress(100);
                }
                // A parse or index failure falls through to onError(-1) below.
                return;
            } catch (Exception e) {
            }
        }
        document = null;
        if (callback != null) {
            callback.onError(-1);
        }
    }

    /**
     * Reads the cache index from the persistent store: the item count and, for each item, its
     * name, type code and stored record, so later lookups can address items directly.
     */
    private void readCache() {
        byte[] data;
        // Record 2 holds the index; lookupId maps an item record r to types[r - 3].
        if ((data = AdSettings.loadBytesAt("sys_cache_" + cacheKey, 2)) != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            try {
                int count;
                // A count of zero or less still sets itemCount but leaves types and indexMap as
                // they were.
                if ((count = dataStream.readInt()) > 0) {
                    types = new int[count];
                    indexMap = new Hashtable<>();
                    for (int i = 0; i < count; i++) {
                        String s = dataStream.readUTF();
                        int type = dataStream.readInt();
                        int record = dataStream.readInt();
                        // The map holds the stored record number, while types follows the order of
                        // the file.
                        indexMap.put(s, new Integer(record));
                        types[i] = type;
                    }
                }
                itemCount = count;
                return;
            } catch (Exception e) {
                // A truncated index returns early, keeping whatever entries were already read and
                // the previous itemCount.
                return;
            }
        }
    }

    // Returns the currently-open xml design document.
    public final XmlNode currentDesign() {
        return document;
    }

    /**
     * With the cache enabled, returns the type code (1 image, 4 file set, 0 other) stored for the
     * named resource. Without the cache, returns 1 when the resource is held in memory.
     * Returns -1 when the resource is not found.
     */
    public final int lookupId(String id) {
        if (cacheEnabled) {
            Integer index;
            int slot;
            if (types != null && indexMap != null) {
                if ((index = (Integer) indexMap.get(id)) != null) {
                    // Records below 3 or beyond the types table yield -1.
                    if ((slot = index.intValue() - 3) >= 0 && slot < types.length) {
                        return types[slot];
                    }
                }
            }
        } else if (objects != null && objects.get(id) != null) {
            // Only images are held in memory, so any hit is type 1.
            return 1;
        }
        return -1;
    }

    /**
     * Retrieves a resource by name: if the cache is enabled it reads
     * its bytes from the persistent store and instantiates an image when the type is an image,
     * otherwise returns the raw bytes; otherwise returns the object from the in-memory table (or null if not found).
     */
    public final Object getResource(String id) {
        Object result = null;
        if (cacheEnabled) {
            Integer index;
            if (types != null && indexMap != null) {
                if ((index = (Integer) indexMap.get(id)) != null) {
                    byte[] data = AdSettings.loadBytesAt("sys_cache_" + cacheKey, index.intValue());

                    // Type 1 records become an Image; all other types are returned as raw bytes.
                    if (lookupId(id) == 1) {
                        result = Image.createImage(data, 0, data.length);
                    } else {
                        result = data;
                    }
                }
            }
        } else if (objects != null) {
            return objects.get(id);
        }
        return result;
    }

    public final void run() {
        if (state == 2) {
            fetch();
        }
    }

    // Reports combined progress across all sub-resources via the listener.
    private void reportProgress(int step, int percent) {
        if (listener != null) {
            // Steps are 1-based, so step n counts the n - 1 steps finished before it.
            step--;
            int perStep;
            int progress;
            // perStep is in hundredths of a percent; with progressTotal 4, perStep is 2500, and
            // step 2 at 50% gives 25 + 12 = 37.
            if ((progress = (perStep = 10000 / progressTotal) * step / 100 + perStep * percent / 10000) <= 0) {
                progress = 1;
            }
            // Clamped to 1..99, so 100 is reported only by the final onProgress(100).
            if (progress >= 100) {
                progress = 99;
            }
            listener.onProgress(progress);
        }
    }

    /**
     * Loads the design XML from the source (read locally when it starts with '/', downloaded
     * otherwise; an empty source gives an empty document), parses it and then either persists the
     * referenced sub-resources (cache enabled) or loads their images into memory.
     * A short "fetch-local" answer opens the locally-saved copy instead.
     */
    private void fetch() {
        // count how many item descriptors there are in the design node
        itemCount = countItems();
        // This is an estimate from countItems; it is recomputed once buildIndex knows the real
        // count.
        progressTotal = itemCount + 1 + 1;
        byte[] data;
        if (source != null && source.length() > 0) {
            // a leading slash marks a local resource
            if (source.indexOf("/") == 0) {
                data = AdSettings.readResource(source);
            } else {
                // anything else is downloaded
                data = FeedLoader.download(source);
            }
        } else {
            // An empty source gives a placeholder document with no items, and nothing is fetched.
            data = "<no-xml/>".getBytes();
        }
        // The download step counts as done even when no data came back.
        reportProgress(1, 100);
        if (data != null) {
            String xml;
            // A short answer under 100 characters that contains "<fetch-local" switches to the
            // saved copy.
            if ((xml = decode(data)).length() < 100 && xml.indexOf("<fetch-local") >= 0) {
                // openPage replaces the listener, so keep it for the result below
                ActionListener saved = listener;
                // A null callback keeps openPage silent, so the result is reported below with -3
                // rather than -1.
                openPage(cacheKey, null);
                listener = saved;
                if (listener != null) {
                    if (document != null) {
                        listener.onProgress(100);
                        return;
                    }
                    listener.onError(-3);
                }
                return;
            }
            if (cacheEnabled) {
                try {
                    // The raw design is stored before parsing, so even an unparseable design
                    // replaces the saved copy.
                    AdSettings.storeBytes("sys_cache_" + cacheKey, data);
                } catch (Exception e) {
                    // The error text is kept under the "sys.error" setting.
                    AdSettings.setString("sys.error",
                            "cache error: " + e.getMessage());
                    listener.onError(-2);
                    return;
                }
            }
            document = null;
            try {
                document = new XmlParser().parse(xml);
                reportProgress(2, 100);
                if (cacheEnabled) {
                    if (itemCount > 0) {
                        names = new String[itemCount];
                        indexMap = new Hashtable<>();
                        sources = new String[itemCount];
                        types = new int[itemCount];
                        buildIndex();
                        // buildIndex may find fewer entries than countItems estimated, for example
                        // because of duplicate names.
                        progressTotal = itemCount + 1 + 1;
                        loadCachedImages();
                    } else {
                        // With no items, an empty index is still written so readCache finds a
                        // count of zero.
                        writeEmptyCache();
                    }
                } else if (itemCount > 0) {
                    names = new String[itemCount];
                    indexMap = new Hashtable<>();
                    sources = new String[itemCount];
                    types = new int[itemCount];
                    buildIndex();
                    progressTotal = itemCount + 1 + 1;
                    loadImages();
                }
            } catch (Exception e) {
                if (listener != null) {
                    // Any exception while parsing or loading resources is reported as 404.
                    listener.onError(404);
                }
                return;
            }
            if (listener != null) {
                listener.onProgress(100);
            }
        } else {
            listener.onError(-3);
        }
    }

    // Maps a resource type string ("img"/"fileset") to a numeric type code.
    private static int typeCode(String type) {
        int code = 0;
        if (type != null) {
            // Comparison is case-sensitive; unknown or missing types give 0.
            if (type.compareTo("img") == 0) {
                code = 1;
            } else if (type.compareTo("fileset") == 0) {
                code = 4;
            }
        }
        return code;
    }

    // Scans the design's item descriptors and builds the name/source/type index used by the cache
    private void buildIndex() {
        int count = 0;
        // position[0] selects which "item" child is looked up; it starts at 1 and is advanced at
        // the end of each pass.
        int[] position = {1};
        for (XmlNode item = root.findChild("item", position); item != null; item = root.findChild("item", position)) {
            String nameAttr;
            if ((nameAttr = AdSettings.getAttribute(item, "name")) != null) {
                // A repeated name keeps its first entry, and count only grows for new names, so
                // slots stay dense.
                if (!indexMap.containsKey(nameAttr)) {
                    indexMap.put(nameAttr, new Integer(count));
                    names[count] = nameAttr;
                    sources[count] = AdSettings.getAttribute(item, "src");
                    types[count] = typeCode(AdSettings.getAttribute(item, "type"));
                    count++;
                }
            } else {
                String maxAttr = AdSettings.getAttribute(item, "max");
                // Unnamed items add at most "max" entries, defaulting to 10; an unparseable max
                // allows none, matching countItems so the arrays are large enough.
                int remaining = 10;
                if (maxAttr != null) {
                    try {
                        remaining = Integer.parseInt(maxAttr);
                    } catch (Exception e) {
                        remaining = 0;
                    }
                }
                int type;
                if ((type = typeCode(AdSettings.getAttribute(item, "type"))) == 4) {
                    String rootAttr;
                    if ((rootAttr = AdSettings.getAttribute(item, "root")) != null && rootAttr.length() > 0) {
                        int slashes = 1;
                        // For root "feed/list", the pattern "feed/list/item" has 2 slashes, which
                        // gives 3 indices, one per path segment.
                        String pattern = rootAttr + "/item";
                        for (int k = 0; k < pattern.length(); k++) {
                            if (pattern.charAt(k) == '/') {
                                slashes++;
                            }
                        }
                        int[] indices = new int[slashes];
                        for (int k = 0; k < indices.length; k++) {
                            indices[k] = 1;
                        }
                        XmlNode found;
                        // The scan continues past the limit until findChild returns null; it just
                        // adds nothing more.
                        while ((found = document.findChild(pattern, indices)) != null) {
                            String nameValue = AdSettings.getAttribute(found, "name");
                            if (remaining > 0 && nameValue != null) {
                                if (!indexMap.containsKey(nameValue)) {
                                    indexMap.put(nameValue, new Integer(count));
                                    names[count] = nameValue;
                                    sources[count] = AdSettings.getAttribute(found, "src");
                                    types[count] = typeCode(AdSettings.getAttribute(found, "type"));
                                    count++;
                                    remaining--;
                                }
                            }
                            // Only the last segment advances, so only items under the first
                            // matching parent path are visited.
                            indices[indices.length - 1]++;
                        }
                    }
                } else {
                    String binding = AdSettings.getAttribute(item, "data-binding");
                    String iterate = AdSettings.getAttribute(item, "data-iterate");
                    if (binding != null) {
                        // bindData and refreshData step through bound data; clearData runs once
                        // the loop ends, whether the limit was hit or the data ran out.
                        XmlNode bound = DesignView.bindData(binding, iterate, document);
                        while (true) {
                            if (remaining > 0 && bound != null) {
                                String key = DesignView.getValue(binding);
                                if (!indexMap.containsKey(key)) {
                                    indexMap.put(key, new Integer(count));
                                    names[count] = key;
                                    // A bound value serves as both name and source.
                                    sources[count] = key;
                                    // The type comes from the item node, not from the bound data.
                                    types[count] = type;
                                    count++;
                                    remaining--;
                                }
                                bound = DesignView.refreshData();
                                continue;
                            }
                            DesignView.clearData();
                            break;
                        }
                    }
                }
            }
            position[0]++;
        }
        // The real count replaces the countItems estimate.
        itemCount = count;
    }

    // Counts the number of resource items the design node may produce.
    private int countItems() {
        int count = 0;
        int[] position = {1};
        try {
            // Any exception makes the count 0, so no tables are built and fetch writes an empty
            // index.
            for (XmlNode item = root.findChild("item", position); item != null; item = root.findChild("item", position)) {
                String nameAttr = AdSettings.getAttribute(item, "name");
                if (nameAttr != null) {
                    count++;
                } else {
                    String maxAttr;
                    if ((maxAttr = AdSettings.getAttribute(item, "max")) == null) {
                        count += 10;
                    } else {
                        int max = 0;
                        if (maxAttr != null) {
                            try {
                                max = Integer.parseInt(maxAttr);
                            } catch (Exception e) {
                                max = 0;
                            }
                        }
                        count += max;
                    }
                }
                position[0]++;
            }
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }

    /**
     * Writes the cache index (count, then for each item the name, type code and stored record)
     * so it can be re-read on later runs.
     */
    private void writeCache() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            // This layout must match readCache: an int count, then for each item a UTF name, an
            // int type and an int record.
            dataStream.writeInt(itemCount);
            for (int i = 0; i < itemCount; i++) {
                dataStream.writeUTF(names[i]);
                dataStream.writeInt(types[i]);
                // Here indexMap holds stored record numbers, which loadCachedImages sets just
                // before this call.
                dataStream.writeInt((Integer) indexMap.get(names[i]));
            }
            AdSettings.writeBytes("sys_cache_" + cacheKey, byteStream.toByteArray());
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Writes an empty cache index (zero items) to the persistent store.
    private void writeEmptyCache() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeInt(0);
            AdSettings.saveBytes("sys_cache_" + cacheKey, byteStream.toByteArray());
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Downloads every http-sourced image referenced by the design and holds the resulting images in
     * memory (no persistence), then discards the name/source tables.
     */
    private void loadImages() {
        objects = new Hashtable<>();
        for (int i = 0; i < itemCount; i++) {
            byte[] data;
            if (sources[i] != null && sources[i].indexOf("http://") >= 0 && types[i] == 1
                    && (data = FeedLoader.download(sources[i])) != null) {
                // Half progress after the download and full progress after decoding, so each item
                // advances the bar twice.
                reportProgress(i + 3, 50);
                Image image;
                if ((image = Image.createImage(data, 0, data.length)) != null) {
                    objects.put(names[i], image);
                }
            }
            reportProgress(i + 3, 100);
        }
        // types and objects are kept because lookups need them; the name and source tables are no
        // longer used.
        names = null;
        sources = null;
    }

    /**
     * Downloads every http-sourced item and writes it to the persistent store, recording each one's
     * stored record, then rewrites the cache index and discards the name/source tables.
     */
    private void loadCachedImages() {
        Hashtable cached = new Hashtable<>();
        // An empty index is written first, so the saved copy has an index even if no item is
        // stored.
        writeEmptyCache();
        int kept = 0;
        for (int index = 0; index < itemCount; index++) {
            byte[] data;
            // Unlike loadImages, items of every type are stored, not only images.
            if (sources[index] != null && sources[index].indexOf("http://") >= 0
                    && (data = FeedLoader.download(sources[index])) != null) {
                reportProgress(index + 3, 50);
                try {
                    int stored;
                    // A negative result means the item was not stored, and it is dropped from the
                    // index.
                    if ((stored = AdSettings.saveBytes("sys_cache_" + cacheKey, data)) >= 0) {
                        cached.put(names[index], new Integer(stored));
                        // Compacts names and types in place; kept never exceeds index, so no entry
                        // is overwritten before it is read.
                        names[kept] = names[index];
                        types[kept] = types[index];
                        kept++;
                    }
                } catch (Exception e) {
                }
            }
            reportProgress(index + 3, 100);
        }
        // From here on, names map to stored records, as lookupId and getResource expect.
        indexMap = cached;
        itemCount = kept;
        writeCache();
        names = null;
        sources = null;
    }

    // Removes the persistent cache entry for the given key from storage.
    public final void removeEntry(String key) {
        // The design, the index and the item records all live under this one key.
        AdSettings.deleteBytes("sys_cache_" + key);
    }
}
