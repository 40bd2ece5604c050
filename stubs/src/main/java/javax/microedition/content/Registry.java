/*
 * Stand-in for the phone's content handler registry (JSR-211 javax.microedition.content.Registry), which MicroEmulator
 * lacks: only what UrlLauncher calls. An invocation is handed to the host platform (the emulator's platformRequest),
 * as the phone hands a file to the application registered for its type.
 */
package javax.microedition.content;

import java.io.IOException;

import org.microemu.MIDletBridge;

public class Registry {
    private final String classname;

    private Registry(String classname) {
        this.classname = classname;
    }

    /** The registry seen by the application whose MIDlet class is given. */
    public static Registry getRegistry(String classname) {
        if (classname == null) {
            throw new NullPointerException("classname");
        }
        return new Registry(classname);
    }

    /** Hands the invocation's URL on; true when the calling MIDlet must exit first. */
    public boolean invoke(Invocation invocation) throws IOException {
        String url = invocation.getURL();
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("no URL to invoke from " + classname);
        }
        try {
            return MIDletBridge.platformRequest(url);
        } catch (Exception e) {
            throw new ContentHandlerException("no handler for " + url + ": " + e);
        }
    }
}
