/*
 * Exercises the file layer end to end. Local files under a temporary root are created, written,
 * read back, listed, renamed and deleted through FileConn. Downloader tasks fetch from a loopback
 * HttpServer into files that are then read the same way. Both tests compare contents through the
 * shared read helper, and waitFor polls Downloader.tasks until a named task leaves the waiting and
 * running states.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.uc.stub.host.FileHook;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Local files through FileConn, and downloads from a loopback server into them. */
public class FilesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        EmuSetup.init();
        // Each run gets a fresh temporary directory as the files root, so the listings below start
        // empty; it is set before FileHook.register runs.
        System.setProperty("uc.files.root", Files.createTempDirectory("files").toString());
        FileHook.register();
    }

    static byte[] read(String path) throws Exception {
        FileConn file = FileConn.open(path, 1);
        InputStream in = file.openInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1, then closes the stream before the file.
        for (int b = in.read(); b != -1; b = in.read()) {
            bytes.write(b);
        }
        in.close();
        file.close();
        return bytes.toByteArray();
    }

    @Test
    public void fileIsWrittenReadListedRenamedAndDeleted() throws Exception {
        // The roots come from a connection opened with a null path and mode -1; "e/" must be among
        // them because every path below lives under /e/.
        assertTrue(Arrays.asList(FileConn.open(null, -1).listRoots()).contains("e/"));
        // The trailing slash makes this a directory, and the file below is created inside it.
        FileConn.open("/e/notes/", 3).create();

        FileConn file = FileConn.open("/e/notes/a.txt", 3);
        file.create();
        OutputStream out = file.openOutputStream();
        out.write("hello".getBytes("UTF-8"));
        out.close();
        file.close();

        assertEquals("hello", new String(read("/e/notes/a.txt"), "UTF-8"));
        // Listings give names relative to the directory; the next check shows that a directory
        // carries a trailing slash and a file does not.
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(FileConn.open("/e/notes/", 1).list()));
        assertTrue(Arrays.asList(FileConn.open("/e/", 1).list()).contains("notes/"));

        FileConn.open("/e/notes/a.txt", 3).rename("b.txt");
        assertEquals(Arrays.asList("b.txt"), Arrays.asList(FileConn.open("/e/notes/", 1).list()));
        // Five bytes, one for each letter of "hello", are still there after the rename.
        assertEquals(5L, FileConn.open("/e/notes/b.txt", 1).fileSize());

        FileConn.open("/e/notes/b.txt", 3).delete();
        assertFalse(FileConn.open("/e/notes/b.txt", 1).exists());
        assertEquals(0, FileConn.open("/e/notes/", 1).list().length);
    }

    private static Unit waitFor(String name) throws Exception {
        // Up to 100 rounds of 100 ms, about ten seconds, before the AssertionError.
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < Downloader.tasks.size(); j++) {
                Unit u = (Unit) Downloader.tasks.elementAt(j);
                // A task counts as ended in any status other than WAITING and RUNNING, so both
                // DONE and FAILED tasks are returned here.
                if (u.name.equals(name) && u.status != Unit.WAITING && u.status != Unit.RUNNING) {
                    return u;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("download did not end: " + name);
    }

    @Test
    public void downloadEndsAsFileWithItsBytes() throws Exception {
        final byte[] body = new byte[20000];
        for (int i = 0; i < body.length; i++) {
            // The cast keeps the low byte, so i = 40 gives 280 and stores 24; a dropped or
            // misplaced chunk then fails the array comparison.
            body[i] = (byte) (i * 7);
        }
        // Holds the Referer and Cookie headers of the latest request for the assertions after the
        // download.
        final String[] seen = new String[2];
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                seen[0] = exchange.getRequestHeaders().getFirst("Referer");
                seen[1] = exchange.getRequestHeaders().getFirst("Cookie");
                boolean found = exchange.getRequestURI().getPath().equals("/file.bin");
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                if (found) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            new Downloader(null, (byte) 0);
            FileConn.open("/e/dl/", 3).create();

            // Slot 1 arrives as the Referer header and slot 2 as the Cookie header; slot 3 is the
            // name the task is found by and the file is saved as under /e/dl/.
            Downloader.enqueue(new String[]{base + "/file.bin", "http://site/page", "sid=1", "got.bin", null, null, null}, "/e/dl/");
            Unit done = waitFor("got.bin");
            assertEquals(Unit.DONE, done.status);
            assertArrayEquals(body, read("/e/dl/got.bin"));
            assertEquals("http://site/page", seen[0]);
            assertEquals("sid=1", seen[1]);

            Downloader.enqueue(new String[]{base + "/missing", null, null, "none.bin", null, null, null}, "/e/dl/");
            // A 404 from the server ends the task as FAILED rather than DONE.
            assertEquals(Unit.FAILED, waitFor("none.bin").status);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
