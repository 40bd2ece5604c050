/*
 * Builds a MicroEmulator context once per JVM and installs it with an in-memory record store and a
 * default J2SE device. The context has a display component that draws nowhere, J2SE input, display
 * and fonts, resources from the test class path, and a platformRequest that refuses every URL.
 * init is synchronized and guarded by done, so every test class may call it from its own setup.
 * The flag is set last, so if any step throws, the next call builds the whole setup again.
 */
package unnamed;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Sets up MicroEmulator in-process, so that lcdui images and fonts and RMS work in a plain JUnit JVM. */
public final class EmuSetup {
    /**
     * Set only after the device is installed, so a failed setup leaves it false.
     */
    private static boolean done;

    public static synchronized void init() throws Exception {
        if (done) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            // The device display is built with the context itself; field initialisers run in
            // order, so the two fields above already exist when it receives this.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources are read through this test class, so they resolve on the test class path.
            public java.io.InputStream getResourceAsStream(String name) { return EmuSetup.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // Record stores are kept in memory, so RMS data lasts only as long as this JVM.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        // The device is created after the record store manager, against the same context, from the
        // default device location.
        common.setDevice(DeviceImpl.create(context, EmuSetup.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        done = true;
    }
}
