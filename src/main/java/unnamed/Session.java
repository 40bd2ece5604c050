/*
 * Keeps one cookie string per host, loaded from a record store on the first getInstance call and
 * written back whole after each change. The Hashtable maps a host, which UrlUtil gives in lower
 * case, to a "name=value; name=value" string. setCookie puts the newest pair first and drops an
 * older pair of the same name, and infoFor returns the stored string as it is. Reading and saving
 * both swallow every exception, so a damaged store leaves the jar partly filled or empty.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The cookie jar, by host, kept in the record store storeNames[2]. infoFor(url) gives the Cookie header a direct
 * download of that URL sends.
 */
public final class Session {
    private static Session instance;
    private final Hashtable cookies = new Hashtable();

    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
            final byte[] data = Config.readStore(Config.storeNames[2]);
            if (data != null) {
                try {
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    // The store holds a short count, then a host string and a cookie string per
                    // entry, as save writes them; a count of 0 or less reads nothing.
                    for (int n = in.readShort(); n > 0; --n) {
                        instance.cookies.put(in.readUTF(), in.readUTF());
                    }
                }
                catch (Exception ex) {}
            }
        }
        return instance;
    }

    public static String infoFor(final Object url) {
        // With acceptCookies at 0 no cookie is sent, but the stored cookies are kept.
        if (url == null || Config.acceptCookies == 0) {
            return null;
        }
        return (String)getInstance().cookies.get(new UrlUtil(url.toString()).host);
    }

    // Keeps the cookies a Set-Cookie header of the page at url gives (name=value pairs; attributes are dropped).
    public final void setCookie(final String url, final String header) {
        if (Config.acceptCookies == 0 || HtmlLexer.isEmpty(url) || HtmlLexer.isEmpty(header)) {
            return;
        }
        final String host = new UrlUtil(url).host;
        // Only the text before the first ';' counts, so "id=7; Path=/" keeps "id=7".
        final String cookie = header.indexOf(';') < 0 ? header.trim() : header.substring(0, header.indexOf(';')).trim();
        final int eq = cookie.indexOf('=');
        // A URL without a "//" authority has no host, and a pair with nothing before '=' has no
        // name; neither is stored.
        if (host == null || eq <= 0) {
            return;
        }
        // The name keeps its '=', so "id=" does not match an old "idx=1" pair; with old "a=1;
        // id=3" and new "id=7" the result is "id=7; a=1".
        final String name = cookie.substring(0, eq + 1);
        final String[] old = HtmlLexer.split(HtmlLexer.nullToEmpty((String)this.cookies.get(host)), ";", false);
        final StringBuffer value = new StringBuffer(cookie);
        for (int i = 0; i < old.length; ++i) {
            if (old[i].trim().length() > 0 && !old[i].trim().startsWith(name)) {
                value.append("; ").append(old[i].trim());
            }
        }
        this.cookies.put(host, value.toString());
        // Every change rewrites the whole store.
        this.save();
    }

    public final void clearCookies() {
        this.cookies.clear();
        this.save();
    }

    private void save() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(this.cookies.size());
            for (final Enumeration keys = this.cookies.keys(); keys.hasMoreElements();) {
                final String host = (String)keys.nextElement();
                out.writeUTF(host);
                out.writeUTF((String)this.cookies.get(host));
            }
            out.flush();
            Config.writeStore(Config.storeNames[2], bytes.toByteArray());
        }
        catch (Exception ex) {}
    }
}
