package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void resolvesLinksAgainstTheirPage() {
        String base = "http://a.com/b/c.html?x=1#top";
        assertEquals("http://a.com/d/e.html?y=2", UrlUtil.resolve(base, "../d/e.html?y=2"));
        assertEquals("http://a.com/b/f.html", UrlUtil.resolve(base, "./f.html"));
        assertEquals("http://a.com/root", UrlUtil.resolve(base, "/root"));
        assertEquals("http://o.com/x", UrlUtil.resolve(base, "//o.com/x"));
        assertEquals("http://a.com/b/c.html?q", UrlUtil.resolve(base, "?q"));
        assertEquals("http://a.com/b/c.html?x=1#end", UrlUtil.resolve(base, "#end"));
        assertEquals("ext:lp:lp_help", UrlUtil.resolve(base, "ext:lp:lp_help"));
        assertEquals("http://a.com/", UrlUtil.resolve("http://a.com", "."));
        assertNull(UrlUtil.resolve(base, null));
        assertEquals("http://example.com/", new UrlUtil("HTTP://Example.COM:80", false).normalize());
        assertEquals("example.com", new UrlUtil("http://u@Example.com:8080/p").host);
        assertTrue(UrlUtil.isValid(null) && UrlUtil.isValid("") && UrlUtil.isValid("www.a.com"));
        assertFalse(UrlUtil.isValid("a\nb"));
        String[] link = UrlUtil.normalizeLink(" f/x.jar?v=1 ", "http://a.com/d/p.html", null, null, null, null, null);
        assertEquals("http://a.com/d/f/x.jar?v=1", link[0]);
        assertEquals("x.jar", link[3]);
    }

    @Test
    public void encodesUrlsAndCommandFields() throws Exception {
        assertEquals("a%20b%2F%E4%B8%AD~", UrlUtil.encode("a b/\u4e2d~"));
        assertEquals("a b\u4e2d+", UrlUtil.decode("a%20b%E4%B8%AD+", "UTF-8"));
        assertEquals("", HtmlLexer.escape(null));
        assertEquals("http://a.com/x%7Cy?q=%E4%B8%AD%20z", HtmlLexer.escape("http://a.com/x|y?q=\u4e2d z"));
        assertEquals(4, HtmlLexer.indexOfItem("jpg,png", "PNG", 0));
        assertEquals(-1, HtmlLexer.indexOfItem("image/jpeg", "jpg", 0));
    }

    @Test
    public void decodesUtf8() throws Exception {
        String text = "a\u00e9\u4e2d\ud83d\ude00";
        byte[] utf8 = text.getBytes("UTF-8");
        assertEquals(text, StringDecoder.decode(utf8));
        byte[] record = new byte[utf8.length + 3];
        record[1] = 0;
        record[2] = (byte) utf8.length;
        System.arraycopy(utf8, 0, record, 3, utf8.length);
        assertEquals(text, StringDecoder.decode(record, 1));
        assertEquals("\u00ff\u4e2d", StringDecoder.decode(new byte[] {(byte) 0xFF, (byte) 0xE4, (byte) 0xB8, (byte) 0xAD}));
        assertEquals("\u00e4x", StringDecoder.decode(new byte[] {(byte) 0xE4, 'x'}));
        char[] cell = new char[4];
        StreamUtil.writeShortAt(cell, 2, "password".hashCode());
        assertEquals("password".hashCode(), StreamUtil.readShortAt(cell, 2));
    }

    @Test
    public void encodesBase64() {
        assertEquals("TWFu", new String(Base64.encode("Man".getBytes())));
        assertEquals("TWE=", new String(Base64.encode("Ma".getBytes())));
        assertEquals("TQ==", new String(Base64.encode("M".getBytes())));
        assertEquals("/+8A", new String(Base64.encode(new byte[] {(byte) 0xFF, (byte) 0xEF, 0})));
    }

    @Test
    public void compressorRoundTripsInPlace() {
        byte[] plain = "\u0000\u0002ab\u0000\u0000password".getBytes();
        byte[] data = (byte[]) plain.clone();
        assertSame(data, Compressor.compress(data));
        assertEquals(plain.length, data.length);
        assertFalse(new String(data).indexOf("password") != -1);
        Compressor.decompress(data);
        assertArrayEquals(plain, data);
    }

    @Test
    public void mapsKeys() {
        assertEquals(1, KeyUtil.mapKey(-1));
        assertEquals(6, KeyUtil.mapKey(-2));
        assertEquals(2, KeyUtil.mapKey(-3));
        assertEquals(5, KeyUtil.mapKey(-4));
        assertEquals(8, KeyUtil.mapKey(-5));
        assertEquals(-6, KeyUtil.mapKey(-21));
        assertFalse(KeyUtil.isValidKey(KeyUtil.mapKey(-300)));
        assertTrue(KeyUtil.isNumberKey('#') && KeyUtil.isNumberKey('0') && !KeyUtil.isDigitKey('*'));
        assertTrue(KeyUtil.isNavigationKey(5) && !KeyUtil.isNavigationKey(8));
        assertTrue(KeyUtil.isVirtualKey(-2031) && !KeyUtil.isVirtualKey(-2035));
        assertTrue(KeyUtil.isCommandKey(-20106) && !KeyUtil.isCommandKey(-1050));
        assertTrue(KeyUtil.isHandled(-1050) && KeyUtil.isHandled('5') && !KeyUtil.isHandled(-2001));
    }
}
