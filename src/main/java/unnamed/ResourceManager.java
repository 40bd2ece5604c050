package unnamed;

/**
 * Loads, when the browser screen is built, what it draws from the start on: the theme images of the
 * start-page tabs and the tool bar, and the saved shortcut list.
 */
public final class ResourceManager {
    private static ResourceManager instance = null;
    private static final int[] START_IMAGES = {9, 10, 57, 58, 77, 78, 79, 80};
    private boolean loaded = false;

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public final void loadResources() {
        if (this.loaded) {
            return;
        }
        for (int i = 0; i < START_IMAGES.length; i++) {
            Config.getImage(START_IMAGES[i]);
        }
        this.loaded = true;
    }

    public final void initialize() {
        ListHandler.getInstance();
    }
}
