package unnamed;

/**
 * The type of BrowserScreen's (unused) extension slot.
 */
public interface ScreenExtension {
}
