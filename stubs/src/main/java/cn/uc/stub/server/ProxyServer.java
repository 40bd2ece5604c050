/*
 * Stand-in for UC's proxy server (not UC's code; UC's servers are gone). The browser (unnamed.ContextHelper) POSTs
 * every request here; this server fetches the asked page from wherever its URL points, with the form fields, method,
 * referer and the cookies it keeps for the client, and answers in the page format of PageWriter. It also answers the
 * browser's command requests (command=..., http://command/command=..., t:...) from its own state and from real
 * fetches, and turns non-HTML answers into a page with the download link the browser handles (ext:uc_dw:).
 *
 * Usage: java -cp ucweb-stubs.jar:jsoup.jar cn.uc.stub.server.ProxyServer [port] [--lang dir] [--notice text]
 *   port     127.0.0.1 port to listen on (default 8765, the browser's default server address)
 *   --lang   folder of language packs <code>.pk sent for the language-pack requests (kind 7 and 8)
 *   --notice text of the notice the server gives on t:cp: / t:acp: (none without it)
 *
 * Request (POST body, DataInputStream): int REQUEST, byte kind (0 page, 7/8 language pack), UTF url, UTF method,
 *   UTF referer, UTF content type, UTF charset, byte mode, UTF client id, short screen width, byte page display
 *   (0 standard, 1 fit to screen, 2 text only), boolean images, byte browser identity (2 desktop), short n + n x
 *   (UTF name, UTF value) fields, short n + n x (UTF name, UTF value) page fields, UTF post body, short n + n x (UTF name,
 *   UTF file name, int length, bytes) files, UTF language.
 */
package cn.uc.stub.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ProxyServer {
    public static final int REQUEST = 0x55435251;
    private final HttpServer http;
    private final File langDir;
    private final String notice;
    private final Map<String, CookieManager> jars = new HashMap<String, CookieManager>();
    private final Map<String, String> favorites = new HashMap<String, String>();

    /** One decoded request of the browser. */
    static final class Request {
        int kind;
        String url, method, referer, type, charset, client, postBody, language;
        int mode, width, display, identity;
        boolean images;
        List<String[]> fields = new ArrayList<String[]>();
        List<Object[]> files = new ArrayList<Object[]>();

        String field(String name) {
            for (String[] f : fields) {
                if (f[0].equals(name)) {
                    return f[1];
                }
            }
            return "";
        }
    }

    public ProxyServer(int port, File langDir, String notice) throws IOException {
        this.langDir = langDir;
        this.notice = notice;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = 8765;
        File lang = null;
        String notice = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--lang")) {
                lang = new File(args[++i]);
            } else if (args[i].equals("--notice")) {
                notice = args[++i];
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        ProxyServer server = new ProxyServer(port, lang, notice);
        server.start();
        System.out.println("UC proxy stand-in on http://127.0.0.1:" + server.port() + "/");
    }

    private void serve(HttpExchange x) throws IOException {
        byte[] answer;
        int code = 200;
        try {
            Request r = read(new DataInputStream(x.getRequestBody()));
            if (r.kind == 7 || r.kind == 8) {
                File pack = new File(langDir == null ? new File(".") : langDir, r.language + ".pk");
                if (langDir != null && pack.isFile() && r.language.matches("[\\w-]+")) {
                    answer = Files.readAllBytes(pack.toPath());
                } else {
                    code = 404;
                    answer = new byte[0];
                }
            } else {
                answer = answer(r);
            }
        } catch (IOException bad) {
            code = 400;
            answer = new byte[0];
        }
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        OutputStream os = x.getResponseBody();
        os.write(answer);
        os.close();
    }

    static Request read(DataInputStream in) throws IOException {
        if (in.readInt() != REQUEST) {
            throw new IOException("not a browser request");
        }
        Request r = new Request();
        r.kind = in.readByte();
        r.url = in.readUTF();
        r.method = in.readUTF();
        r.referer = in.readUTF();
        r.type = in.readUTF();
        r.charset = in.readUTF();
        r.mode = in.readByte();
        r.client = in.readUTF();
        r.width = in.readShort();
        r.display = in.readByte();
        r.images = in.readBoolean();
        r.identity = in.readByte();
        for (int n = in.readShort(); n > 0; n--) {
            r.fields.add(new String[] {in.readUTF(), in.readUTF()});
        }
        for (int n = in.readShort(); n > 0; n--) {
            in.readUTF();
            in.readUTF();
        }
        r.postBody = in.readUTF();
        for (int n = in.readShort(); n > 0; n--) {
            String name = in.readUTF();
            String file = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            r.files.add(new Object[] {name, file, data});
        }
        r.language = in.readUTF();
        return r;
    }

    private synchronized CookieManager jar(String client) {
        CookieManager jar = jars.get(client);
        if (jar == null) {
            jars.put(client, jar = new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
        return jar;
    }

    /** The page answering r. */
    byte[] answer(Request r) throws IOException {
        String url = r.url;
        for (int i = r.fields.size() - 1; i >= 0; i--) {
            if (r.fields.get(i)[0].equals("clientAction")) {
                r.fields.remove(i);
            }
        }
        if (url.length() == 0) {
            return command(r, r.field("command"));
        }
        if (url.startsWith("http://command/command=")) {
            String rest = url.substring("http://command/command=".length());
            int amp = rest.indexOf('&');
            if (amp >= 0) {
                for (String pair : rest.substring(amp + 1).split("&")) {
                    String[] kv = pair.split("=", 2);
                    r.fields.add(new String[] {URLDecoder.decode(kv[0], "UTF-8"),
                            kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""});
                }
                rest = rest.substring(0, amp);
            }
            return command(r, rest);
        }
        if (url.startsWith("t:cp:") || url.startsWith("t:acp:")) {
            return new PageWriter(0, 0, url, url, null, null, notice == null ? null : new String[] {notice, "Notice"},
                    null, null).finish();
        }
        if (url.startsWith("t:slp:") || url.startsWith("t:asb:")) {
            r.url = url.substring(6);
            return fetch(r);
        }
        if (url.startsWith("t:wsr|")) {
            r.url = r.field("resource_url");
            r.referer = "";
            return downloadPage(r, r.field("resource_name"));
        }
        if (url.startsWith("t:")) {
            return PageWriter.error(3, url);
        }
        if (url.indexOf("://") < 0 && !url.matches("^[A-Za-z][A-Za-z0-9+.-]*:(?![0-9]).*")) {
            r.url = "http://" + url;
        }
        if (r.postBody.length() > 0 && r.fields.isEmpty()) {
            for (String pair : r.postBody.split("&")) {
                String[] kv = pair.split("=", 2);
                r.fields.add(new String[] {URLDecoder.decode(kv[0], "UTF-8"),
                        kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""});
            }
            r.method = "post";
        }
        return fetch(r);
    }

    /** Fetches r.url and turns what came into a page: HTML converted, text shown, anything else a download link. */
    private byte[] fetch(Request r) throws IOException {
        Fetcher.Answer a;
        Fetcher f = new Fetcher(jar(r.client));
        f.identity = r.identity;
        try {
            if (!r.url.matches("^(?i)https?://.*")) {
                return PageWriter.error(2, r.url);
            }
            a = f.fetch(r.url, r.method, r.fields, r.files, r.type.startsWith("multipart"), r.referer,
                    type -> isPage(type) || type.startsWith("image/"));
        } catch (IOException unreachable) {
            return PageWriter.error(2, r.url);
        }
        if (a.body == null) {
            return linkPage(a, r, name(a));
        }
        if (a.type.startsWith("image/")) {
            return imagePage(a, r, 0);
        }
        if (a.type.equals("text/plain")) {
            PageWriter w = new PageWriter(0, 0, a.url, a.url, name(a), a.charset, null, f.cookies(a.url), null);
            String text = new String(a.body, a.charset == null ? "UTF-8" : a.charset);
            String[] lines = text.split("\r?\n", -1);
            for (int i = 0; i < lines.length; i++) {
                w.text(lines[i]);
                w.op(PageWriter.BREAK);
            }
            return w.finish();
        }
        if (a.body.length == 0 && a.code >= 400) {
            return PageWriter.error(3, a.url);
        }
        // a page without images (setting 6 off, or shown as text only) has them as placeholders with their alt text
        f.images = r.images && r.display != 2;
        return HtmlConverter.convert(a.body, a.charset, a.url, f, r.width);
    }

    private static boolean isPage(String type) {
        return type.length() == 0 || type.equals("text/html") || type.contains("xhtml") || type.contains("wml")
                || type.equals("text/plain") || type.endsWith("/xml");
    }

    /** The file name of what a answered. */
    private static String name(Fetcher.Answer a) {
        String d = a.disposition;
        if (d != null && d.contains("filename=")) {
            return d.substring(d.indexOf("filename=") + 9).replace("\"", "").split(";")[0].trim();
        }
        String path = a.url.replaceFirst("[?#].*", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() == 0 ? a.url : name;
    }

    /** A page with the download link of the answer a (ext:uc_dw:url|name|cookie|referer), its name, type and size. */
    private byte[] linkPage(Fetcher.Answer a, Request r, String name) throws IOException {
        String referer = r.referer;
        PageWriter w = new PageWriter(0, 0, a.url, a.url, name, null, null, new Fetcher(jar(r.client)).cookies(a.url), null);
        w.text(name);
        w.op(PageWriter.BREAK);
        w.text((a.type.length() > 0 ? a.type : "?") + (a.length >= 0 ? ", " + a.length + " bytes" : ""));
        w.op(PageWriter.BREAK);
        w.op(PageWriter.LINK, "ext:uc_dw:" + a.url + "|" + name + "||" + (referer == null ? "" : referer));
        w.text("Download " + name);
        w.op(PageWriter.END_LINK);
        return w.finish();
    }

    /** A page showing the image a answered, zoomed (0 = fitted to the screen, 999 = own size, n = n x fitted). */
    private byte[] imagePage(Fetcher.Answer a, Request r, int zoom) throws IOException {
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(a.body));
        if (img == null) {
            return linkPage(a, r, name(a));
        }
        int[] size = HtmlConverter.fit(img.getWidth(), img.getHeight(), 0, 0, r.width);
        if (zoom == 999) {
            size = new int[] {img.getWidth(), img.getHeight()};
        } else if (zoom > 1 && zoom < 99) {
            size = new int[] {Math.min(img.getWidth(), size[0] * zoom), Math.min(img.getHeight(), size[1] * zoom)};
        }
        byte[] data = size[0] == img.getWidth() && size[1] == img.getHeight() ? a.body
                : HtmlConverter.scale(img, size[0], size[1]);
        PageWriter w = new PageWriter(0, 3, a.url, a.url, name(a), null, null, new Fetcher(jar(r.client)).cookies(a.url), null);
        w.image(a.url, name(a), size[0], size[1], data);
        return w.finish();
    }

    /** The answer of a command request. */
    private byte[] command(Request r, String command) throws IOException {
        String where = "http://command/command=" + command;
        if (command.equals("fullimg")) {
            Fetcher f = new Fetcher(jar(r.client));
            try {
                Fetcher.Answer a = f.fetch(r.field("url"), "get", new ArrayList<String[]>(), new ArrayList<Object[]>(),
                        false, r.referer, type -> type.startsWith("image/"));
                if (a.body == null) {
                    return linkPage(a, r, name(a));
                }
                int zoom = Integer.parseInt("0" + r.field("zoom").replaceAll("\\D", ""));
                return imagePage(a, r, zoom == 1 || zoom == 99 ? 0 : zoom);
            } catch (IOException unreachable) {
                return PageWriter.error(2, r.field("url"));
            }
        }
        if (command.equals("download")) {
            r.url = r.field("url");
            r.referer = r.field("ref");
            return downloadPage(r, null);
        }
        if (command.equals("delck")) {
            synchronized (this) {
                jars.remove(r.client);
            }
            return message(where, "Cookies", "The cookies kept for this browser were deleted.");
        }
        String kept;
        synchronized (this) {
            if (command.equals("uploadFavo")) {
                StringBuilder text = new StringBuilder(r.field("favoData"));
                for (int i = 2; has(r, "favoData" + i); i++) {
                    text.append(r.field("favoData" + i));
                }
                favorites.put(r.client, text.toString());
                return message(where, "Favorites", text.toString().replaceAll("[^\n]", "").length()
                        + " favorites saved on the server.");
            }
            kept = favorites.get(r.client);
        }
        if (command.equals("favo") || command.equals("downloadFavo")) {
            PageWriter w = new PageWriter(0, 0, where, where, "Favorites", null, null, null, null);
            if (kept != null && command.equals("downloadFavo")) {
                w.favorites(kept);
            }
            if (kept == null || kept.trim().length() == 0) {
                w.text("No favorites saved on the server.");
            } else {
                favorites(w, kept);
            }
            return w.finish();
        }
        if (command.equals("null")) {
            return new PageWriter(0, 0, where, where, null, null, null, null, null).finish();
        }
        if (command.equals("share") && r.field("type").equals("facebook")) {
            // Sharing needs the user's sign-in at the network: the answer hands on to the network's own share page
            PageWriter w = new PageWriter(0, 0, where, where, "Share", null, null, null, null);
            w.text(r.field("text"));
            w.op(PageWriter.BREAK);
            w.op(PageWriter.LINK, "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(r.field("url"), "UTF-8"));
            w.text("Share on Facebook");
            w.op(PageWriter.END_LINK);
            return w.finish();
        }
        return PageWriter.error(3, where);
    }

    private static boolean has(Request r, String name) {
        for (String[] f : r.fields) {
            if (f[0].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Lists the saved favorites (lines "depth|flags|title|url", flag 2 = folder): folders as titles, the rest links. */
    private static void favorites(PageWriter w, String text) throws IOException {
        for (String line : text.split("\n")) {
            String[] f = line.split("\\|", -1);
            if (f.length < 4) {
                continue;
            }
            int depth = Integer.parseInt("0" + f[0].replaceAll("\\D", ""));
            w.text(new String(new char[2 * depth]).replace('\0', ' '));
            if ((Integer.parseInt("0" + f[1].replaceAll("\\D", "")) & 2) != 0) {
                w.op(PageWriter.STYLE, "font-weight:bold;");
                w.text(f[2]);
            } else {
                w.op(PageWriter.LINK, f[3]);
                w.text(f[2].length() > 0 ? f[2] : f[3]);
                w.op(PageWriter.END_LINK);
            }
            w.op(PageWriter.BREAK);
        }
    }

    private static byte[] message(String where, String title, String text) throws IOException {
        PageWriter w = new PageWriter(0, 0, where, where, title, null, null, null, null);
        w.text(text);
        return w.finish();
    }

    /** Looks r.url up (without reading its body) and answers with its download link. */
    private byte[] downloadPage(Request r, String name) throws IOException {
        try {
            Fetcher.Answer a = new Fetcher(jar(r.client)).fetch(r.url, "get", new ArrayList<String[]>(),
                    new ArrayList<Object[]>(), false, r.referer, type -> false);
            return linkPage(a, r, name == null || name.length() == 0 ? name(a) : name);
        } catch (IOException unreachable) {
            return PageWriter.error(2, r.url);
        }
    }
}
