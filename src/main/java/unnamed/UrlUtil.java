package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * URL helpers: parsing (host), normalising, resolving a link against its page, percent-encoding, and the tests that
 * sort URLs into web, phone, local ("ext:"), server command ("t:", "http://command/") and ignored links.
 */
public final class UrlUtil {
    public String host;
    private String scheme;
    private String userInfo;
    private int port = -1;
    private String path;
    private String query;
    private String fragment;
    private boolean keepFragment;
    private String source;

    public UrlUtil(String url) {
        this(url, true);
    }

    /** Parses url; keepFragment says whether normalize() keeps the "#fragment". */
    public UrlUtil(String url, boolean keepFragment) {
        this.keepFragment = keepFragment;
        String rest = this.source = url == null ? "" : url;
        int mark;
        if ((mark = rest.indexOf('#')) != -1) {
            this.fragment = rest.substring(mark + 1);
            rest = rest.substring(0, mark);
        }
        if ((mark = rest.indexOf('?')) != -1) {
            this.query = rest.substring(mark + 1);
            rest = rest.substring(0, mark);
        }
        if ((mark = schemeEnd(rest)) > 0) {
            this.scheme = rest.substring(0, mark).toLowerCase();
            rest = rest.substring(mark + 1);
        }
        if (rest.startsWith("//")) {
            int slash = rest.indexOf('/', 2);
            String authority = slash == -1 ? rest.substring(2) : rest.substring(2, slash);
            rest = slash == -1 ? "" : rest.substring(slash);
            if ((mark = authority.lastIndexOf('@')) != -1) {
                this.userInfo = authority.substring(0, mark);
                authority = authority.substring(mark + 1);
            }
            if ((mark = authority.lastIndexOf(':')) != -1 && authority.indexOf(']', mark) == -1) {
                this.port = HtmlLexer.parseIntOrHex(authority.substring(mark + 1), -1);
                authority = authority.substring(0, mark);
            }
            this.host = authority.toLowerCase();
        }
        this.path = rest;
    }

    /** The URL with the scheme and host in lower case, the default port dropped, "." and ".." removed and "/" for an empty path. */
    public String normalize() {
        if (this.host == null) {
            return this.source;
        }
        StringBuffer buffer = new StringBuffer(this.source.length() + 1);
        if (this.scheme != null) {
            buffer.append(this.scheme).append(':');
        }
        buffer.append("//");
        if (this.userInfo != null) {
            buffer.append(this.userInfo).append('@');
        }
        buffer.append(this.host);
        if (this.port != -1 && !(this.port == 80 && "http".equals(this.scheme) || this.port == 443 && "https".equals(this.scheme))) {
            buffer.append(':').append(this.port);
        }
        buffer.append(this.path.length() == 0 ? "/" : removeDots(this.path));
        if (this.query != null) {
            buffer.append('?').append(this.query);
        }
        if (this.keepFragment && this.fragment != null) {
            buffer.append('#').append(this.fragment);
        }
        return buffer.toString();
    }

    /** Resolves url against base, as a browser resolves a link against its page (RFC 3986, 5.2). */
    public static String resolve(String base, String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (HtmlLexer.isEmpty(base) || isAbsolute(url)) {
            return url;
        }
        int mark;
        if ((mark = base.indexOf('#')) != -1) {
            base = base.substring(0, mark);
        }
        if (url.length() == 0 || url.charAt(0) == '#') {
            return base + url;
        }
        if ((mark = base.indexOf('?')) != -1) {
            base = base.substring(0, mark);
        }
        if (url.charAt(0) == '?') {
            return base + url;
        }
        String prefix = base.substring(0, schemeEnd(base) + 1);
        if (url.startsWith("//")) {
            return prefix + url;
        }
        String rest = base.substring(prefix.length());
        if (rest.startsWith("//")) {
            int slash = rest.indexOf('/', 2);
            prefix += slash == -1 ? rest : rest.substring(0, slash);
            rest = slash == -1 ? "/" : rest.substring(slash);
        }
        int end = url.length();
        if ((mark = url.indexOf('?')) != -1) {
            end = mark;
        }
        if ((mark = url.indexOf('#')) != -1 && mark < end) {
            end = mark;
        }
        String suffix = url.substring(end);
        String path = url.substring(0, end);
        if (path.length() == 0 || path.charAt(0) != '/') {
            path = rest.substring(0, rest.lastIndexOf('/') + 1) + path;
        }
        return prefix + removeDots(path) + suffix;
    }

    private static String removeDots(String path) {
        boolean rooted = path.startsWith("/");
        String[] segments = HtmlLexer.split(rooted ? path.substring(1) : path, "/", true);
        Vector out = new Vector(segments.length);
        for (int i = 0; i < segments.length; i++) {
            boolean last = i == segments.length - 1;
            if (segments[i].equals("..")) {
                if (out.size() > 0) {
                    out.removeElementAt(out.size() - 1);
                }
            } else if (!segments[i].equals(".")) {
                out.addElement(segments[i]);
                continue;
            }
            if (last) {
                out.addElement("");
            }
        }
        StringBuffer buffer = new StringBuffer(path.length());
        for (int i = 0; i < out.size(); i++) {
            if (rooted || i > 0) {
                buffer.append('/');
            }
            buffer.append((String) out.elementAt(i));
        }
        return buffer.toString();
    }

    /** The index of the ':' that ends a scheme at the start of url, or -1. */
    private static int schemeEnd(String url) {
        int length = url.length();
        for (int i = 0; i < length; i++) {
            char ch = url.charAt(i);
            if (ch == ':') {
                return i > 0 ? i : -1;
            }
            if (!(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || i > 0 && (ch >= '0' && ch <= '9' || ch == '+' || ch == '-' || ch == '.'))) {
                return -1;
            }
        }
        return -1;
    }

    /** True when url names its own scheme ("http:", "ext:", "t:" ...), so that it needs no page base. */
    public static boolean isAbsolute(String url) {
        return url != null && schemeEnd(url) > 0;
    }

    /** True when url holds a control character, or also a space when spaces is true. */
    private static boolean hasBlank(String url, boolean spaces) {
        for (int i = url.length() - 1; i >= 0; i--) {
            if (url.charAt(i) < ' ' || spaces && url.charAt(i) == ' ') {
                return true;
            }
        }
        return false;
    }

    /**
     * True for null and "" (a command request has no URL), else for a URL without control characters; spaces are
     * allowed, as the browser's own ext: URLs carry texts (the question of ext:cf:, the text of ext:cp:).
     */
    public static boolean isValid(String url) {
        return HtmlLexer.isEmpty(url) || !hasBlank(url, false);
    }

    /** A complete URL: a scheme, something after it, and no blanks. */
    public static boolean isValidUrl(String url) {
        return isAbsolute(url) && url.length() > schemeEnd(url) + 1 && !hasBlank(url, true);
    }

    public static boolean isHttpUrl(String url) {
        return HtmlLexer.startsWithIgnoreCase(url, "http://") || HtmlLexer.startsWithIgnoreCase(url, "https://");
    }

    /** A phone call link (the schemes handleUrlAction dials). */
    public static boolean isTelUrl(String url) {
        return HtmlLexer.startsWithIgnoreCase(url, "tel:") || HtmlLexer.startsWithIgnoreCase(url, "wtai://wp/mc;");
    }

    /** A page of the browser itself ("ext:...") or a saved file, not fetched from the web. */
    public static boolean isLocalUrl(String url) {
        return HtmlLexer.startsWithIgnoreCase(url, "ext:") || HtmlLexer.startsWithIgnoreCase(url, "file:");
    }

    /** A local page or a server command ("t:...", "http://command/..."). */
    public static boolean isSpecialUrl(String url) {
        return isLocalUrl(url) || url.startsWith("t:") || url.startsWith("http://command/");
    }

    /** A link that loads nothing: empty, a same-page anchor, script, or a phone, message or mail link. */
    public static boolean isIgnored(String url) {
        if (HtmlLexer.isEmpty(url) || url.charAt(0) == '#') {
            return true;
        }
        String[] schemes = {"javascript:", "mailto:", "sms:", "smsto:", "tel:", "wtai:"};
        for (int i = 0; i < schemes.length; i++) {
            if (HtmlLexer.startsWithIgnoreCase(url, schemes[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDownloadable(String url) {
        return !isIgnored(url) && !isSpecialUrl(url);
    }

    /** A link as written in a page, made fit for a request: trimmed, line breaks and tabs removed, spaces as %20. */
    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        StringBuffer buffer = new StringBuffer(url.length());
        for (int i = 0; i < url.length(); i++) {
            char ch = url.charAt(i);
            if (ch == ' ') {
                buffer.append("%20");
            } else if (ch != '\r' && ch != '\n' && ch != '\t') {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /** Percent-encodes text as UTF-8, keeping only the unreserved characters (a query value, e.g. a search word). */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        StringBuffer buffer = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.' || b == '~') {
                buffer.append((char) b);
            } else {
                buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return buffer.toString();
    }

    /** Undoes the %XX escapes of text, whose bytes are in charset. */
    public static String decode(String text, String charset) throws java.io.UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int value;
            if (ch == '%' && i + 2 < length && (value = hexValue(text.charAt(i + 1)) << 4 | hexValue(text.charAt(i + 2))) >= 0) {
                out.write(value);
                i += 2;
            } else if (ch < 0x80) {
                out.write(ch);
            } else {
                byte[] bytes = String.valueOf(ch).getBytes(charset);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), charset);
    }

    private static int hexValue(char ch) {
        return ch >= '0' && ch <= '9' ? ch - '0' : ch >= 'a' && ch <= 'f' ? ch - 'a' + 10 : ch >= 'A' && ch <= 'F' ? ch - 'A' + 10 : -256;
    }

    /**
     * The fields of a download link {url, referer, cookie, file name, [4], MIME type, size}: the URL is cleaned and
     * resolved against the referer, and a missing file name is taken from the URL's last path segment. Null for no URL.
     */
    public static String[] normalizeLink(String url, String referer, String cookie, String name, String field4, String mime, String size) {
        if (HtmlLexer.isEmpty(url = normalize(url))) {
            return null;
        }
        if (!isAbsolute(url)) {
            url = resolve(referer, url);
        }
        if (HtmlLexer.isEmpty(name)) {
            UrlUtil parsed = new UrlUtil(url, false);
            name = parsed.path == null ? "" : parsed.path.substring(parsed.path.lastIndexOf('/') + 1);
            if (name.length() == 0 && parsed.host != null) {
                name = parsed.host;
            }
        }
        return new String[]{url, referer, cookie, name, field4, mime, size};
    }
}
