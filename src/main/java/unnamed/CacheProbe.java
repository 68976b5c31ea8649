package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import app.engine.ads.core.AdSettings;

/**
 * Static helper that reports whether the "_lc_vc" entry has been stored in persistent storage.
 */
public final class CacheProbe {

    /**
     * Returns true when the "_lc_vc" entry exists and an int can be read from its start.
     */
    static boolean hasCacheEntry() {
        byte[] data;
        if ((data = AdSettings.loadBytes(AdSettings.storePrefix + "_lc_vc")) != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            try {
                // Only the leading int is read, so an entry shorter than four bytes makes readInt
                // throw and counts as absent.
                dataStream.readInt();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
