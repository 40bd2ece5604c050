/*
 * Stand-in for UC's proxy server (not UC's code): the writer of the page format that the browser's
 * unnamed.PageLoader reads. UC's servers are gone; this small replacement turns web pages into this format.
 *
 * Format (DataOutputStream, strings as writeUTF):
 *   header: int MAGIC, byte status (0 = page, 1..3 = error code), byte kind (0 page, 3 image: Page.setType),
 *           UTF url, UTF base, UTF id, UTF title,
 *           UTF encoding, UTF notice text, UTF notice title, short n, n x UTF cookie ("name=value") the server
 *           keeps for the url, short n, n x UTF sub-page url
 *   body:   ops, each a byte code and its arguments, one op per Page builder call, closed by END.
 *
 * main(args) turns an HTML file into a page file: java cn.uc.stub.server.PageWriter in.html out.page [url]
 */
package cn.uc.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public final class PageWriter {
    public static final int MAGIC = 0x55435031;
    public static final int END = 0, TEXT = 1, BREAK = 2, STYLE = 3, BLOCK = 4, END_BLOCK = 5, LINK = 6,
            END_LINK = 7, IMAGE = 8, FORM = 9, END_FORM = 10, INPUT = 11, CHECK = 12, RADIO = 13, HIDDEN = 14,
            SUBMIT = 15, SELECT = 16, OPTION = 17, END_SELECT = 18, TABLE = 19, ROW = 20, CELL = 21,
            END_CELL = 22, END_ROW = 23, END_TABLE = 24, TEXTAREA = 25, FILE = 26, RULE = 27, ANCHOR = 28, FAVORITES = 29,
            SECTION = 30;
    private static final int MAX_UTF = 16000;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /** Writes the header; the ops follow. */
    public PageWriter(int status, int kind, String url, String base, String title, String encoding, String[] notice,
            String[] cookies, String[] subPages) throws IOException {
        out.writeInt(MAGIC);
        out.writeByte(status);
        out.writeByte(kind);
        utf(url);
        utf(base);
        utf(url);
        utf(title);
        utf(encoding);
        utf(notice == null ? null : notice[0]);
        utf(notice == null ? null : notice[1]);
        out.writeShort(cookies == null ? 0 : cookies.length);
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            utf(cookies[i]);
        }
        out.writeShort(subPages == null ? 0 : subPages.length);
        for (int i = 0; subPages != null && i < subPages.length; i++) {
            utf(subPages[i]);
        }
    }

    /** An error answer: the header with the code and an empty body. */
    public static byte[] error(int code, String url) throws IOException {
        return new PageWriter(code, 0, url, url, url, null, null, null, null).finish();
    }

    private void utf(String s) throws IOException {
        if (s == null) {
            s = "";
        }
        out.writeUTF(s.length() > MAX_UTF ? s.substring(0, MAX_UTF) : s);
    }

    public void op(int code) throws IOException {
        out.writeByte(code);
    }

    public void op(int code, String a) throws IOException {
        out.writeByte(code);
        utf(a);
    }

    public void text(String s) throws IOException {
        for (int i = 0; i < s.length(); i += MAX_UTF) {
            op(TEXT, s.substring(i, Math.min(s.length(), i + MAX_UTF)));
        }
    }

    public void image(String src, String alt, int width, int height, byte[] data) throws IOException {
        op(IMAGE, src);
        utf(alt);
        out.writeShort(width);
        out.writeShort(height);
        out.writeInt(data == null ? 0 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    public void form(String action, String method, String enctype, String target) throws IOException {
        op(FORM, action);
        utf(method);
        utf(enctype);
        utf(target);
    }

    /** kind: 0 text, 2 numeric, 3 password, 4 phone. */
    public void input(String name, String value, int size, int maxLength, int kind) throws IOException {
        op(INPUT, name);
        utf(value);
        out.writeShort(size);
        out.writeShort(maxLength);
        out.writeByte(kind);
    }

    /** The favorites text the browser keeps (Skills.exportFavorites' lines), long text as int length + UTF-8. */
    public void favorites(String text) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        out.writeByte(FAVORITES);
        out.writeInt(data.length);
        out.write(data);
    }

    /** A collapsible section (HTML details): its title and whether it starts open; END_BLOCK closes it. */
    public void section(String title, boolean open) throws IOException {
        op(SECTION, title);
        out.writeBoolean(open);
    }

    public void check(int code, String name, String value, boolean checked) throws IOException {
        op(code, name);
        utf(value);
        out.writeBoolean(checked);
    }

    public void pair(int code, String name, String value) throws IOException {
        op(code, name);
        utf(value);
    }

    public void select(String name, boolean multiple, int size) throws IOException {
        op(SELECT, name);
        out.writeBoolean(multiple);
        out.writeShort(size);
    }

    public void option(String label, String value, boolean selected) throws IOException {
        check(OPTION, label, value, selected);
    }

    public void textArea(String name, String value, int rows, int cols) throws IOException {
        pair(TEXTAREA, name, value);
        out.writeShort(rows);
        out.writeShort(cols);
    }

    public byte[] finish() throws IOException {
        out.writeByte(END);
        out.flush();
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: PageWriter in.html out.page [url]");
            System.exit(2);
        }
        File in = new File(args[0]);
        String url = args.length > 2 ? args[2] : "ext:lp:" + in.getName().replaceFirst("\\.html?$", "");
        byte[] html = Files.readAllBytes(in.toPath());
        byte[] page = HtmlConverter.convert(html, "UTF-8", url, null, 240);
        OutputStream os = new FileOutputStream(args[1]);
        try {
            os.write(page);
        } finally {
            os.close();
        }
    }
}
