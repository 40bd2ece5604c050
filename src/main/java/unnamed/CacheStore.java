package unnamed;

/**
 * The saved form inputs (BrowserController's form cache), kept in the record store storeNames[5].
 */
public final class CacheStore {
    private static boolean loaded;

    // Gives the saved form inputs back to BrowserController, once a run.
    public static void load() {
        if (!loaded) {
            loaded = true;
            final byte[] data = Config.readStore(Config.storeNames[5]);
            if (data != null && data.length > 0) {
                BrowserController.loadCache(data);
            }
        }
    }

    public static void flush() {
        final byte[] data = BrowserController.saveCache();
        if (data != null) {
            Config.writeStore(Config.storeNames[5], data);
        }
        else if (Config.formCacheMode == 2) {
            Config.deleteStore(Config.storeNames[5]);
        }
    }

    // Stops the page loads that still run before the program ends.
    public static void shutdown() {
        ContextHelper.stop();
    }
}
