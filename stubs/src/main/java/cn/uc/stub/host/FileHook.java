/*
 * MicroEmulator host hook (not phone code): registers the "file" scheme so that Connector.open("file://...") returns
 * the com.motorola.io stand-in. Start the emulator with "--impl cn.uc.stub.host.FileHook"; tests call register().
 * The connection is created in the MIDlet's class loader, which defines its own copy of com.motorola.io: an Opener is
 * made there once (one reflective call per loader; Java swaps repeated reflective calls for generated accessors that
 * the MIDlet's loader cannot link) and is then called through java.util.function.Function, a type both loaders share.
 */
package cn.uc.stub.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.function.Function;

import javax.microedition.io.Connection;
import javax.microedition.midlet.MIDlet;

import com.motorola.io.HostFileConnection;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class FileHook implements ImplementationInitialization {
    private static ClassLoader openerLoader;
    private static Function openerInLoader;

    /** Makes the connection; loaded by the MIDlet's class loader, it makes that loader's HostFileConnection. */
    public static class Opener implements Function {
        public Object apply(Object url) {
            try {
                return new HostFileConnection((String) url);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The Opener of the loader, made once per loader. */
    private static synchronized Function opener(ClassLoader loader) throws IOException {
        if (loader != openerLoader) {
            try {
                openerInLoader = (Function) Class.forName(Opener.class.getName(), true, loader).newInstance();
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
            openerLoader = loader;
        }
        return openerInLoader;
    }

    public static void register() {
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String url, int mode, boolean timeouts) throws IOException {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                ClassLoader loader = midlet != null ? midlet.getClass().getClassLoader() : FileHook.class.getClassLoader();
                try {
                    return (Connection) opener(loader).apply(url);
                } catch (UncheckedIOException e) {
                    throw e.getCause();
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
