/*
 * Stand-in for UC's proxy server (not UC's code): fetches what a client asks for from wherever the URL points,
 * with its form fields, method, referer and the cookies the server keeps for that client.
 */
package cn.uc.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class Fetcher {
    static final int MAX_BODY = 2 << 20;
    private final CookieManager cookies;
    /** The browser identity the client chose (its setting 14): 2 desktop, else the phone's. */
    int identity;
    /** Whether the images of a page are fetched with it (the client's settings). */
    boolean images = true;

    /** What a fetch gave: the final URL, the HTTP code, the media type, the charset, the length and the body. */
    static final class Answer {
        String url;
        int code;
        String type = "";
        String charset;
        long length = -1;
        String disposition;
        byte[] body;
    }

    Fetcher(CookieManager cookies) {
        this.cookies = cookies;
    }

    /**
     * Fetches url. params are {name, value} pairs, files {name, fileName, byte[]}; a POST sends them in its body
     * (multipart when asked or when there are files), a GET appends them to the query. The body is read only when
     * wanted says so for the answer's media type.
     */
    Answer fetch(String url, String method, List<String[]> params, List<Object[]> files, boolean multipart,
            String referer, Wanted wanted) throws IOException {
        boolean post = "post".equalsIgnoreCase(method) || !files.isEmpty();
        if (!post && !params.isEmpty()) {
            url = url.replaceFirst("[?#].*", "") + "?" + encode(params);
        }
        for (int hop = 0; hop < 10; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", identity == 2 ? "Mozilla/5.0 (X11; Linux x86_64) UCStubProxy/1.0"
                    : "Mozilla/5.0 (Java; U; MIDP-2.0) UCStubProxy/1.0");
            if (referer != null && referer.startsWith("http")) {
                c.setRequestProperty("Referer", referer);
            }
            URI uri = URI.create(url);
            for (Map.Entry<String, List<String>> h : cookies.get(uri, Collections.<String, List<String>>emptyMap()).entrySet()) {
                if (!h.getValue().isEmpty()) {
                    c.setRequestProperty(h.getKey(), String.join("; ", h.getValue()));
                }
            }
            if (post) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                byte[] body;
                if (multipart || !files.isEmpty()) {
                    String boundary = "----ucstub" + Long.toHexString(System.nanoTime());
                    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = multipart(boundary, params, files);
                } else {
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    body = encode(params).getBytes("UTF-8");
                }
                c.setFixedLengthStreamingMode(body.length);
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.close();
            }
            int code = c.getResponseCode();
            cookies.put(uri, c.getHeaderFields());
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                c.disconnect();
                referer = url;
                url = uri.resolve(location.trim()).toString();
                if (code != 307 && code != 308) {
                    post = false;
                    files = new ArrayList<Object[]>();
                }
                continue;
            }
            Answer a = new Answer();
            a.url = url;
            a.code = code;
            String type = c.getContentType();
            if (type != null) {
                String[] parts = type.split(";");
                a.type = parts[0].trim().toLowerCase();
                for (String p : parts) {
                    p = p.trim();
                    if (p.toLowerCase().startsWith("charset=")) {
                        a.charset = p.substring(8).replace("\"", "").trim();
                    }
                }
            }
            a.length = c.getContentLengthLong();
            a.disposition = c.getHeaderField("Content-Disposition");
            if (wanted.wants(a.type)) {
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                a.body = in == null ? new byte[0] : read(in, MAX_BODY);
            }
            c.disconnect();
            return a;
        }
        throw new IOException("too many redirects");
    }

    /** The cookies ("name=value") kept for url. */
    String[] cookies(String url) {
        List<String> list = new ArrayList<String>();
        for (java.net.HttpCookie c : cookies.getCookieStore().get(URI.create(url))) {
            list.add(c.getName() + "=" + c.getValue());
        }
        return list.toArray(new String[0]);
    }

    /** Which media types are worth reading the body of. */
    interface Wanted {
        boolean wants(String type);
    }

    static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0 && out.size() < max) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    static String encode(List<String[]> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] multipart(String boundary, List<String[]> params, List<Object[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] p : params) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n")
                    .getBytes("UTF-8"));
            out.write(p[1].getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }
        for (Object[] f : files) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"; filename=\""
                    + f[1] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write((byte[]) f[2]);
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }
}
