/*
 * MicroEmulator host hook (not phone code): registers the "file" scheme so that Connector.open("file://...") returns
 * the com.motorola.io stand-in. Start the emulator with "--impl cn.uc.stub.host.FileHook"; tests call register().
 * The connection is created in the MIDlet's class loader, which defines its own copy of com.motorola.io.
 */
package cn.uc.stub.host;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class FileHook implements ImplementationInitialization {
    public static void register() {
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String url, int mode, boolean timeouts) throws IOException {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                ClassLoader loader = midlet != null ? midlet.getClass().getClassLoader() : FileHook.class.getClassLoader();
                try {
                    Class type = Class.forName("com.motorola.io.HostFileConnection", true, loader);
                    return (Connection) type.getConstructor(new Class[]{String.class}).newInstance(new Object[]{url});
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable cause = e.getTargetException();
                    if (cause instanceof IOException) {
                        throw (IOException) cause;
                    }
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new IOException(cause.toString());
                } catch (Exception e) {
                    throw new IOException(e.toString());
                }
            }
        });
    }

    public void registerImplementation(Map parameters) {
        register();
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
