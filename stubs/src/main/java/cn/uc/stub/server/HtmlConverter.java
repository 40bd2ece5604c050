/*
 * Stand-in for UC's proxy server (not UC's code): turns an HTML page (parsed with jsoup) into the page format of
 * PageWriter: text, links, images (fetched and fitted to the phone's screen), forms and their controls, tables,
 * collapsible sections (details), the title and the basic CSS of style attributes, style sheets in the page and
 * presentational tags.
 */
package cn.uc.stub.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

final class HtmlConverter {
    private static final int MAX_IMAGES = 40;
    private static final Pattern RULE = Pattern.compile("([^{}@]+)\\{([^{}]*)\\}");
    private static final String INHERITED = "|color|font-weight|font-style|font-size|text-decoration|";
    private static final String KNOWN = INHERITED + "background-color|text-align|width|height|padding|padding-left|"
            + "padding-right|padding-top|padding-bottom|margin|margin-left|margin-right|margin-top|margin-bottom|"
            + "border|border-color|border-width|border-style|display|";
    private static final String BLOCKS = "|p|div|h1|h2|h3|h4|h5|h6|ul|ol|li|dl|dt|dd|blockquote|pre|center|section|"
            + "article|header|footer|nav|main|aside|address|figure|figcaption|fieldset|legend|caption|card|body|";
    private static final String SKIPPED = "|head|script|style|template|iframe|object|embed|svg|canvas|audio|video|"
            + "map|frameset|summary|";

    private final PageWriter out;
    private final Fetcher fetcher;
    private final String referer;
    private final int width;
    private final Map<Element, String> sheet = new IdentityHashMap<Element, String>();
    private final ArrayList<String> inline = new ArrayList<String>();
    private boolean lineStart = true;
    private int pre;
    private int images;

    private HtmlConverter(PageWriter out, Fetcher fetcher, String referer, int width) {
        this.out = out;
        this.fetcher = fetcher;
        this.referer = referer;
        this.width = width;
    }

    /** Parses html (charset null = from the page or UTF-8) at url and writes it as a page; images through fetcher. */
    static byte[] convert(byte[] html, String charset, String url, Fetcher fetcher, int width) throws IOException {
        Document doc = Jsoup.parse(new ByteArrayInputStream(html), charset, url);
        String base = doc.baseUri();
        PageWriter w = new PageWriter(0, 0, url, base, doc.title().length() > 0 ? doc.title() : url, doc.charset().name(), null,
                fetcher == null ? null : fetcher.cookies(url), null);
        HtmlConverter c = new HtmlConverter(w, fetcher, url, width);
        c.readSheets(doc);
        c.walk(doc.body());
        return w.finish();
    }

    private void readSheets(Document doc) {
        for (Element style : doc.select("style")) {
            String css = style.data().replaceAll("(?s)/\\*.*?\\*/", "");
            Matcher m = RULE.matcher(css);
            while (m.find()) {
                for (String selector : m.group(1).split(",")) {
                    try {
                        for (Element e : doc.select(selector.trim())) {
                            String had = sheet.get(e);
                            sheet.put(e, had == null ? m.group(2) : had + ";" + m.group(2));
                        }
                    } catch (RuntimeException unsupportedSelector) {
                        // a selector jsoup cannot match applies to nothing
                    }
                }
            }
        }
    }

    /** The known declarations of css, those that inherit or those that do not. */
    private static String filter(String css, boolean inherited) {
        StringBuilder sb = new StringBuilder();
        for (String decl : css.split(";")) {
            int colon = decl.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = decl.substring(0, colon).trim().toLowerCase();
            String value = decl.substring(colon + 1).replace("!important", "").trim();
            if (name.equals("background") && !inherited) {
                name = "background-color";
                value = value.split("\\s+")[0];
            }
            if (value.length() > 0 && KNOWN.contains("|" + name + "|") && INHERITED.contains("|" + name + "|") == inherited) {
                sb.append(name).append(':').append(value).append(';');
            }
        }
        return sb.toString();
    }

    /** The style of e: its tag's look, its presentational attributes, the page's style sheets, its style attribute. */
    private String cssOf(Element e, String tag) {
        StringBuilder css = new StringBuilder();
        if (tag.length() == 2 && tag.charAt(0) == 'h' && Character.isDigit(tag.charAt(1))) {
            css.append("font-weight:bold;font-size:").append(tag.charAt(1) <= '2' ? "large" : "medium").append(';');
        } else if (tag.equals("b") || tag.equals("strong") || tag.equals("th")) {
            css.append("font-weight:bold;");
        } else if (tag.equals("i") || tag.equals("em") || tag.equals("cite")) {
            css.append("font-style:italic;");
        } else if (tag.equals("u") || tag.equals("ins")) {
            css.append("text-decoration:underline;");
        } else if (tag.equals("s") || tag.equals("strike") || tag.equals("del")) {
            css.append("text-decoration:line-through;");
        } else if (tag.equals("small")) {
            css.append("font-size:small;");
        } else if (tag.equals("big")) {
            css.append("font-size:large;");
        } else if (tag.equals("center")) {
            css.append("text-align:center;");
        }
        if (e.hasAttr("color")) {
            css.append("color:").append(e.attr("color")).append(';');
        }
        if (e.hasAttr("bgcolor")) {
            css.append("background-color:").append(e.attr("bgcolor")).append(';');
        }
        if (e.hasAttr("align")) {
            css.append("text-align:").append(e.attr("align")).append(';');
        }
        String rules = sheet.get(e);
        if (rules != null) {
            css.append(rules).append(';');
        }
        return css.append(e.attr("style")).toString();
    }

    private void walk(Element parent) throws IOException {
        for (Node n : parent.childNodes()) {
            if (n instanceof TextNode) {
                text(((TextNode) n).getWholeText());
            } else if (n instanceof Element) {
                element((Element) n);
            }
        }
    }

    private void element(Element e) throws IOException {
        String tag = e.normalName();
        if (SKIPPED.contains("|" + tag + "|") || e.hasAttr("hidden")) {
            return;
        }
        String css = cssOf(e, tag);
        if (css.replace(" ", "").toLowerCase().contains("display:none")) {
            return;
        }
        if (e.id().length() > 0) {
            out.op(PageWriter.ANCHOR, e.id());
        }
        inline.add(filter(css, true));
        try {
            if (tag.equals("br")) {
                out.op(PageWriter.BREAK);
                lineStart = true;
            } else if (tag.equals("hr")) {
                out.op(PageWriter.RULE);
                lineStart = true;
            } else if (tag.equals("img")) {
                image(e);
            } else if (tag.equals("a")) {
                link(e);
            } else if (tag.equals("form")) {
                out.form(e.absUrl("action").length() > 0 ? e.absUrl("action") : e.baseUri(), e.attr("method"),
                        e.attr("enctype"), e.attr("target"));
                block(e, tag, css);
                out.op(PageWriter.END_FORM);
            } else if (tag.equals("input")) {
                input(e);
            } else if (tag.equals("button")) {
                if (!e.attr("type").equalsIgnoreCase("reset") && !e.attr("type").equalsIgnoreCase("button")) {
                    out.pair(PageWriter.SUBMIT, e.attr("name"), e.hasAttr("value") ? e.attr("value") : e.text());
                }
            } else if (tag.equals("select")) {
                select(e);
            } else if (tag.equals("textarea")) {
                out.textArea(e.attr("name"), e.wholeText(), number(e.attr("rows"), 3), number(e.attr("cols"), 20));
            } else if (tag.equals("table")) {
                table(e, css);
            } else if (tag.equals("details")) {
                Element summary = e.selectFirst("> summary");
                out.section(summary == null ? "Details" : summary.text(), e.hasAttr("open"));
                lineStart = true;
                walk(e);
                out.op(PageWriter.END_BLOCK);
                lineStart = true;
            } else if (BLOCKS.contains("|" + tag + "|")) {
                if (tag.equals("pre")) {
                    pre++;
                }
                block(e, tag, css);
                if (tag.equals("pre")) {
                    pre--;
                }
            } else {
                walk(e);
            }
        } finally {
            inline.remove(inline.size() - 1);
        }
    }

    private void block(Element e, String tag, String css) throws IOException {
        String own = filter(css, false);
        if (own.length() > 0) {
            out.op(PageWriter.STYLE, own);
        }
        out.op(PageWriter.BLOCK);
        lineStart = true;
        if (tag.equals("li")) {
            Element list = e.parent();
            text(list != null && list.normalName().equals("ol") ? (e.elementSiblingIndex() + 1) + ". " : "\u2022 ");
        }
        walk(e);
        out.op(PageWriter.END_BLOCK);
        lineStart = true;
    }

    private String inlineStyle() {
        StringBuilder sb = new StringBuilder();
        for (String s : inline) {
            sb.append(s);
        }
        return sb.toString();
    }

    private void text(String raw) throws IOException {
        String s = pre > 0 ? raw : raw.replaceAll("[\\s\\u00a0]+", " ");
        if (pre == 0 && lineStart) {
            s = s.replaceFirst("^ ", "");
        }
        if (s.length() == 0) {
            return;
        }
        String style = inlineStyle();
        String[] lines = pre > 0 ? s.split("\n", -1) : new String[] {s};
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.op(PageWriter.BREAK);
            }
            if (lines[i].length() > 0) {
                if (style.length() > 0) {
                    out.op(PageWriter.STYLE, style);
                }
                out.text(lines[i]);
            }
        }
        lineStart = false;
    }

    private void link(Element e) throws IOException {
        if (e.hasAttr("name")) {
            out.op(PageWriter.ANCHOR, e.attr("name"));
        }
        String href = e.attr("href").trim();
        if (href.length() == 0) {
            walk(e);
            return;
        }
        out.op(PageWriter.LINK, resolve(e, href));
        walk(e);
        out.op(PageWriter.END_LINK);
    }

    /** Resolves a relative link against the page; a link with its own scheme (ext:, tel:, mailto:, ...) stays. */
    private static String resolve(Element e, String href) {
        if (href.startsWith("#") || href.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*") && !href.matches("^(?i)https?:.*")) {
            return href.startsWith("#") ? e.baseUri().replaceFirst("#.*", "") + href : href;
        }
        String abs = e.absUrl("href");
        return abs.length() > 0 ? abs : href;
    }

    private void input(Element e) throws IOException {
        String type = e.attr("type").toLowerCase();
        String name = e.attr("name");
        String value = e.attr("value");
        if (type.equals("hidden")) {
            out.pair(PageWriter.HIDDEN, name, value);
        } else if (type.equals("checkbox") || type.equals("radio")) {
            out.check(type.equals("radio") ? PageWriter.RADIO : PageWriter.CHECK, name,
                    e.hasAttr("value") ? value : "on", e.hasAttr("checked"));
        } else if (type.equals("submit") || type.equals("image")) {
            out.pair(PageWriter.SUBMIT, name, type.equals("image") ? e.attr("alt") : e.hasAttr("value") ? value : "Submit");
        } else if (type.equals("file")) {
            out.op(PageWriter.FILE, name);
        } else if (!type.equals("reset") && !type.equals("button")) {
            int kind = type.equals("password") ? 3 : type.equals("number") ? 2 : type.equals("tel") ? 4 : 0;
            out.input(name, value, number(e.attr("size"), 20), number(e.attr("maxlength"), 0), kind);
        }
        lineStart = false;
    }

    private void select(Element e) throws IOException {
        boolean multiple = e.hasAttr("multiple");
        out.select(e.attr("name"), multiple, number(e.attr("size"), 1));
        boolean chosen = multiple || !e.select("option[selected]").isEmpty();
        for (Element o : e.select("option")) {
            out.option(o.text(), o.hasAttr("value") ? o.attr("value") : o.text(), o.hasAttr("selected") || !chosen);
            chosen = true;
        }
        out.op(PageWriter.END_SELECT);
        lineStart = false;
    }

    private void table(Element e, String css) throws IOException {
        String own = filter(css, false);
        if (own.length() > 0) {
            out.op(PageWriter.STYLE, own);
        }
        out.op(PageWriter.TABLE);
        for (Element row : e.select("> tr, > thead > tr, > tbody > tr, > tfoot > tr")) {
            out.op(PageWriter.ROW);
            for (Element cell : row.children()) {
                String tag = cell.normalName();
                if (!tag.equals("td") && !tag.equals("th")) {
                    continue;
                }
                String cellCss = cssOf(cell, tag);
                if (filter(cellCss, false).length() > 0) {
                    out.op(PageWriter.STYLE, filter(cellCss, false));
                }
                out.op(PageWriter.CELL);
                lineStart = true;
                inline.add(filter(cellCss, true));
                walk(cell);
                inline.remove(inline.size() - 1);
                out.op(PageWriter.END_CELL);
            }
            out.op(PageWriter.END_ROW);
        }
        out.op(PageWriter.END_TABLE);
        lineStart = true;
    }

    private void image(Element e) throws IOException {
        String src = e.absUrl("src");
        int w = number(e.attr("width"), 0);
        int h = number(e.attr("height"), 0);
        byte[] data = null;
        if (fetcher != null && fetcher.images && src.startsWith("http") && images++ < MAX_IMAGES) {
            try {
                Fetcher.Answer a = fetcher.fetch(src, "get", new ArrayList<String[]>(), new ArrayList<Object[]>(), false,
                        referer, type -> type.startsWith("image/"));
                if (a.body != null && a.code < 400) {
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(a.body));
                    if (img != null) {
                        int[] size = fit(img.getWidth(), img.getHeight(), w, h, width - 8);
                        w = size[0];
                        h = size[1];
                        data = size[0] == img.getWidth() && size[1] == img.getHeight() ? a.body : scale(img, w, h);
                    }
                }
            } catch (IOException unreachable) {
                data = null;
            }
        }
        out.image(src, e.attr("alt"), w, h, data);
        lineStart = false;
    }

    /** The size to show an image at: the asked size (or its own), no wider than max, keeping its proportions. */
    static int[] fit(int iw, int ih, int w, int h, int max) {
        if (w <= 0 && h <= 0) {
            w = iw;
            h = ih;
        } else if (w <= 0) {
            w = Math.max(1, iw * h / ih);
        } else if (h <= 0) {
            h = Math.max(1, ih * w / iw);
        }
        if (w > max && max > 0) {
            h = Math.max(1, h * max / w);
            w = max;
        }
        return new int[] {w, h};
    }

    /** The image redrawn at w x h, as PNG. */
    static byte[] scale(BufferedImage img, int w, int h) throws IOException {
        BufferedImage to = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = to.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(to, "png", out);
        return out.toByteArray();
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim().replace("px", ""));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
