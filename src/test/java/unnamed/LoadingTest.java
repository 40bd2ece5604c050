/*
 * Runs real page loads over loopback. An HttpServer serves a small fixture site, a ProxyServer is
 * started on a free port, and BrowserSession.serverUrls[0] is pointed at it. Each test builds a
 * request item and hands it to load, which starts a ContextHelper, waits for it, then returns the
 * Page for inspection. find walks the resulting layout tree for a record of a given type. The
 * server, proxy and base URL are set up once and shared by all tests, so a test that changes
 * serverUrls[0] restores it before it ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.uc.stub.server.ProxyServer;

/** Pages loaded through ContextHelper, the stand-in proxy server and PageLoader from a web server on loopback. */
public class LoadingTest {
    private static HttpServer site;
    private static ProxyServer proxy;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        EmuSetup.init();
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", LoadingTest::serve);
        site.start();
        base = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
        proxy = new ProxyServer(0, null, null);
        proxy.start();
        // Every request goes through this proxy address; unservedUrlGivesErrorPage swaps it out
        // and then puts this value back.
        BrowserSession.serverUrls[0] = "http://127.0.0.1:" + proxy.port() + "/";
    }

    @AfterClass
    public static void stop() {
        site.stop(0);
        proxy.stop();
    }

    /** The fixture site: a page with a link and a form; /find answers with the form's field in its title; a zip. */
    private static void serve(HttpExchange x) throws java.io.IOException {
        String html;
        String type = "text/html; charset=UTF-8";
        // The zip path answers with the two bytes "PK" and an application/zip type, and
        // fileBecomesDownloadLink expects a download link for it instead of a page.
        if (x.getRequestURI().getPath().equals("/file.zip")) {
            html = "PK";
            type = "application/zip";
        } else if (x.getRequestURI().getPath().equals("/find")) {
            InputStream in = x.getRequestBody();
            StringBuffer body = new StringBuffer();
            // Reads the request body to its end, so a POST with the body q=cats gives the title
            // "POST q=cats".
            for (int c; (c = in.read()) >= 0;) {
                body.append((char) c);
            }
            html = "<html><head><title>" + x.getRequestMethod() + " " + body + "</title></head><body>found</body></html>";
        } else {
            html = "<html><head><title>Fixture</title></head><body><p>Hello <a href=\"next.html\">Next</a></p>"
                    + "<form action=\"/find\" method=\"post\"><input type=\"text\" name=\"q\" value=\"cats\">"
                    + "<input type=\"submit\" value=\"Go\"></form></body></html>";
        }
        byte[] bytes = html.getBytes("UTF-8");
        x.getResponseHeaders().set("Content-Type", type);
        // The length is the byte count of the UTF-8 text, not its character count.
        x.sendResponseHeaders(200, bytes.length);
        OutputStream out = x.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Runs a request the way BrowserScreen.startRequest makes it and waits for its page. */
    private static Page load(Object[] item, Page source) throws Exception {
        // item[9] holds the flags: flags[0] picks the deck and is passed on, flags[2] and flags[1]
        // go to the ContextHelper, and flags[3] of -1 leaves the form content type empty.
        int[] flags = (int[]) item[9];
        Page page = BrowserController.deckFor(flags[0]);
        page.requestData = item;
        // The header triple is item[10], then the form content type, then item[2].
        String[] headers = {(String) item[10], flags[3] == -1 ? "" : "application/x-www-form-urlencoded", (String) item[2]};
        ContextHelper request = new ContextHelper(null, null, page, (String) item[0], flags[2], (String[]) item[5],
                (String[]) item[6], (String[]) item[7], (String[]) item[8], headers, flags[0], source, flags[1]);
        request.start();
        // Polls every 50 ms for up to 200 rounds, about ten seconds; the page is returned even if
        // the request is still active, so a slow load shows up as a failed assertion.
        for (int i = 0; i < 200 && request.isActive(); i++) {
            Thread.sleep(50);
        }
        return page;
    }

    private static byte[] find(LayoutBox box, int type) {
        // Depth first: at each index the item's own record is checked before a nested LayoutBox
        // there is searched, so the first match in document order wins.
        for (int i = 0; i < box.count; i++) {
            byte[] record = Page.getRecord(box, i);
            if (record != null && record[0] == type) {
                return record;
            }
            if (box.items[i] instanceof LayoutBox && (record = find((LayoutBox) box.items[i], type)) != null) {
                return record;
            }
        }
        return null;
    }

    @Test
    public void opensPageWithTitleLinkAndForm() throws Exception {
        Page page = load(BrowserController.makeItemWith(base, 0, 0), null);
        assertEquals("Fixture", page.getTitle());
        assertTrue(page.isLoaded());
        byte[] link = find(page.root, 14);
        assertNotNull(link);
        // The relative href next.html is resolved against the base URL.
        assertEquals(base + "next.html", LayoutBox.getAttrText(link, Page.ANCHOR_ATTRS, 0));
        byte[] form = (byte[]) ((Vector) page.lines.elementAt(1)).elementAt(0);
        assertEquals(base + "find", LayoutBox.getAttrText(form, Page.FORM_ATTRS, 0));
        assertEquals("post", LayoutBox.getAttrText(form, Page.FORM_ATTRS, 2));
    }

    @Test
    public void postsForm() throws Exception {
        Page page = load(BrowserController.makeItemWith(base, 0, 0), null);
        // buildItems turns the form on that line into a request item, with the field's initial
        // value cats as the posted body.
        Object[] item = page.form.buildItems((Vector) page.lines.elementAt(1));
        Page next = load(item, page);
        assertEquals("POST q=cats", next.getTitle());
    }

    @Test
    public void fileBecomesDownloadLink() throws Exception {
        Page page = load(BrowserController.makeItemWith(base + "file.zip", 0, 0), null);
        byte[] link = find(page.root, 14);
        // The expected link holds the file URL and the name file.zip, separated by bars.
        assertEquals("ext:uc_dw:" + base + "file.zip|file.zip||", LayoutBox.getAttrText(link, Page.ANCHOR_ATTRS, 0));
    }

    @Test
    public void unservedUrlGivesErrorPage() throws Exception {
        // Nothing is expected to answer on port 1, so the proxy cannot reach the site and the page
        // URL carries error code 2.
        Page page = load(BrowserController.makeItemWith("http://127.0.0.1:1/", 0, 0), null);
        assertEquals(2, BrowserSession.errorCodeOf(page.url));
        // With the proxy address itself pointing at port 1, the request fails one step earlier and
        // gives code 1.
        BrowserSession.serverUrls[0] = "http://127.0.0.1:1/";
        try {
            page = load(BrowserController.makeItemWith(base, 0, 0), null);
        } finally {
            // Restored in finally so that a failure here does not break the other tests sharing
            // the proxy.
            BrowserSession.serverUrls[0] = "http://127.0.0.1:" + proxy.port() + "/";
        }
        assertEquals(1, BrowserSession.errorCodeOf(page.url));
    }
}
