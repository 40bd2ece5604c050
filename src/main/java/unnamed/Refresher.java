package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * The cache of decoded page images, by the key ByteUtil.imageKey gives.
 * purge(1, page) keeps only the images that lie in the view of the page (all go when page is null);
 * purge(2, ...) empties the cache (low memory, new theme).
 */
public final class Refresher {
    /**
     * Keys come from ByteUtil.imageKey; putCached ignores null keys and null images, so a null
     * never lands in the table.
     */
    private static Hashtable images = new Hashtable(32);

    public static Image getCached(Object key) {
        if (key == null) {
            return null;
        }
        return (Image) images.get(key);
    }

    public static void putCached(Object key, Image image) {
        if (key != null && image != null) {
            images.put(key, image);
        }
    }

    public static void purge(int kind, Page page) {
        // Only kind 1 with a page keeps anything; kind 2, any other kind, or a null page clears
        // the whole cache.
        Hashtable keep = kind == 1 && page != null ? ImageLoader.collectKeys(page) : null;
        if (keep == null) {
            images.clear();
            return;
        }
        // Keys are collected first and removed afterwards, so the table is not changed while its
        // keys are enumerated.
        Vector drop = new Vector();
        Enumeration keys = images.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (!keep.containsKey(key)) {
                drop.addElement(key);
            }
        }
        for (int i = 0; i < drop.size(); i++) {
            images.remove(drop.elementAt(i));
        }
    }
}
