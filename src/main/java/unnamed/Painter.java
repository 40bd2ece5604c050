package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the lcdui Graphics of the frame being painted. It keeps its own translation (translateX/translateY), added to
 * the coordinates of every call made through it; calls made straight on {@link #graphics} stay in screen coordinates.
 * The calls with a trailing boolean take it as "content coordinates": true adds the translation, false draws on the
 * screen as given. save()/restore() keep colour, font, clip and translation; saveClip()/restoreClip() keep clip and
 * translation.
 */
public final class Painter {
    /**
     * Calls made on this directly skip translateX/translateY.
     */
    public Graphics graphics;
    public int translateX;
    public int translateY;
    /**
     * -1 means no font set by number yet.
     */
    private int fontId;
    /**
     * Stacks for save()/restore() and saveClip()/restoreClip(). They are emptied on each
     * setGraphics.
     */
    private Vector states;
    private Vector clips;

    public Painter(Graphics graphics) {
        this.states = new Vector(8);
        this.clips = new Vector(8);
        this.setGraphics(graphics);
    }

    /**
     * A new frame starts with no translation and no saved states, so a restore can never reach a
     * previous frame's state.
     */
    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
        this.fontId = -1;
        this.translateX = 0;
        this.translateY = 0;
        this.states.removeAllElements();
        this.clips.removeAllElements();
    }

    public final int getFontId() {
        return this.fontId;
    }

    public final void save() {
        this.states.addElement(new Object[] { this.graphics.getFont(), new int[] { this.graphics.getColor(), this.fontId,
                this.translateX, this.translateY, this.graphics.getClipX(), this.graphics.getClipY(),
                this.graphics.getClipWidth(), this.graphics.getClipHeight() } });
    }

    public final void restore() {
        int n = this.states.size();
        // A restore with nothing saved does nothing.
        if (n == 0) {
            return;
        }
        Object[] state = (Object[])this.states.elementAt(n - 1);
        this.states.removeElementAt(n - 1);
        int[] v = (int[])state[1];
        // setFont(Font) does not change fontId, so both are kept and restored.
        this.graphics.setFont((Font)state[0]);
        this.graphics.setColor(v[0]);
        this.fontId = v[1];
        this.translateX = v[2];
        this.translateY = v[3];
        this.graphics.setClip(v[4], v[5], v[6], v[7]);
    }

    /**
     * Colour and font are not kept here.
     */
    public final void saveClip() {
        this.clips.addElement(new int[] { this.graphics.getClipX(), this.graphics.getClipY(), this.graphics.getClipWidth(),
                this.graphics.getClipHeight(), this.translateX, this.translateY });
    }

    public final void restoreClip() {
        int n = this.clips.size();
        if (n == 0) {
            return;
        }
        int[] v = (int[])this.clips.elementAt(n - 1);
        this.clips.removeElementAt(n - 1);
        this.graphics.setClip(v[0], v[1], v[2], v[3]);
        this.translateX = v[4];
        this.translateY = v[5];
    }

    /**
     * x and y are content coordinates. The width and height are used as given.
     */
    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x + this.translateX, y + this.translateY, width, height);
    }

    public final void clipRect(int x, int y, int width, int height) {
        this.graphics.clipRect(x + this.translateX, y + this.translateY, width, height);
    }

    /**
     * This is relative to the current translation. setTranslation replaces it.
     */
    public final void translate(int dx, int dy) {
        this.translateX += dx;
        this.translateY += dy;
    }

    public final void setTranslation(int x, int y) {
        this.translateX = x;
        this.translateY = y;
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void setFont(int fontId) {
        this.fontId = fontId;
        this.graphics.setFont(ByteUtil.getFont(fontId));
    }

    /**
     * fontId stays as it was, so getFontId still gives the last font set by number.
     */
    public final void setFont(Font font) {
        this.graphics.setFont(font);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1 + this.translateX, y1 + this.translateY, x2 + this.translateX, y2 + this.translateY);
    }

    /**
     * With content false, the points are screen coordinates.
     */
    public final void drawLine(int x1, int y1, int x2, int y2, boolean content) {
        int dx = content ? this.translateX : 0;
        int dy = content ? this.translateY : 0;
        this.graphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x + this.translateX, y + this.translateY, width, height);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x + this.translateX, y + this.translateY, width, height);
    }

    public final void fillOval(int x, int y, int width, int height) {
        // A full 360-degree arc fills the whole oval.
        this.graphics.fillArc(x + this.translateX, y + this.translateY, width, height, 0, 360);
    }

    public final void drawChar(char c, int x, int y) {
        this.graphics.drawChar(c, x + this.translateX, y + this.translateY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawChars(char[] chars, int offset, int length, int x, int y) {
        this.graphics.drawChars(chars, offset, length, x + this.translateX, y + this.translateY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawString(String s, int x, int y) {
        this.graphics.drawString(s, x + this.translateX, y + this.translateY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        this.graphics.drawImage(image, x + this.translateX, y + this.translateY, anchor);
    }

    /** The string in the box (x, y, w, h): hAlign 1 left, 2 centre, 3 right; vAlign 1 top, 2 middle, 3 bottom. */
    public final void drawString(String s, int x, int y, int width, int height, int hAlign, int vAlign) {
        this.drawText(s, x, y, width, height, hAlign, vAlign, null, true, 0);
    }

    public final void drawText(String s, int x, int y, int width, int height, int hAlign, int vAlign, boolean content) {
        this.drawText(s, x, y, width, height, hAlign, vAlign, null, content, 0);
    }

    public final void drawText(String s, int x, int y, int width, int height, int hAlign, int vAlign, boolean content, int shift) {
        this.drawText(s, x, y, width, height, hAlign, vAlign, null, content, shift);
    }

    /** As drawString(7 args); a text wider than the box is cut and ends in ellipsis (when not null); shift moves it down. */
    public final void drawText(String s, int x, int y, int width, int height, int hAlign, int vAlign, String ellipsis, boolean content, int shift) {
        if (s == null) {
            return;
        }
        Font font = this.graphics.getFont();
        String text = s;
        // The text is cut only when an ellipsis is given and the text is too wide. Otherwise a
        // wide text overflows the box.
        if (ellipsis != null && font.stringWidth(text) > width) {
            // If the ellipsis is wider than the box, room goes negative and only the ellipsis is
            // drawn. E.g. width 60 and an ellipsis 12 wide leave 48.
            int room = width - font.stringWidth(ellipsis);
            int end = text.length();
            while (end > 0 && font.substringWidth(text, 0, end) > room) {
                --end;
            }
            text = text.substring(0, end) + ellipsis;
        }
        int textWidth = font.stringWidth(text);
        // E.g. a 40-wide text in a 100-wide box at x is centred at x + 30. An over-wide text gets
        // a negative offset.
        int tx = hAlign == 2 ? x + (width - textWidth) / 2 : (hAlign == 3 ? x + width - textWidth : x);
        int ty = vAlign == 2 ? y + (height - font.getHeight()) / 2 : (vAlign == 3 ? y + height - font.getHeight() : y);
        if (content) {
            tx += this.translateX;
            ty += this.translateY;
        }
        // The shift moves the text down only, after any translation.
        this.graphics.drawString(text, tx, ty + shift, Graphics.TOP | Graphics.LEFT);
    }

    /** The characters broken into lines at spaces (or anywhere in a long word) to fit width, down to y + height. */
    public final void drawWrapped(char[] chars, int x, int y, int width, int height) {
        Font font = this.graphics.getFont();
        int lineHeight = font.getHeight();
        int start = 0;
        int top = y;
        // Only whole lines are drawn. Text past the last line that fits is left out.
        while (start < chars.length && top + lineHeight <= y + height) {
            int end = start;
            int lastSpace = -1;
            // end grows while chars start..end fit the width, stopping at a newline.
            while (end < chars.length && chars[end] != '\n' && font.charsWidth(chars, start, end - start + 1) <= width) {
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                ++end;
            }
            // Only when a word was cut, the line goes back to its last space after start.
            if (end < chars.length && chars[end] != '\n' && chars[end] != ' ' && lastSpace > start) {
                end = lastSpace;
            }
            else if (end == start && chars[end] != '\n') {
                ++end;
            }
            // drawChars adds the translation, so this always draws in content coordinates.
            this.drawChars(chars, start, end - start, x, top);
            // One space or newline at the break is dropped. Further spaces start the next line.
            start = end < chars.length && (chars[end] == ' ' || chars[end] == '\n') ? end + 1 : end;
            top += lineHeight;
        }
    }

    /** The image in the box (x, y, w, h) placed by the anchor: LEFT/HCENTER/RIGHT and TOP/VCENTER/BOTTOM (centred when none). */
    public final void drawImageIn(Image image, int x, int y, int width, int height, int anchor) {
        if (image == null) {
            return;
        }
        // LEFT is checked before RIGHT, and with neither the image is centred, likewise for
        // TOP/BOTTOM.
        int ix = (anchor & Graphics.LEFT) != 0 ? x : ((anchor & Graphics.RIGHT) != 0 ? x + width - image.getWidth() : x + (width - image.getWidth()) / 2);
        int iy = (anchor & Graphics.TOP) != 0 ? y : ((anchor & Graphics.BOTTOM) != 0 ? y + height - image.getHeight() : y + (height - image.getHeight()) / 2);
        this.drawImage(image, ix, iy, Graphics.TOP | Graphics.LEFT);
    }

    /** The image, then the mask (a translucent tile such as the night shade) tiled over the area the image covers. */
    public final void drawImageMasked(Image image, Image mask, int x, int y, int anchor, boolean content) {
        if (image == null) {
            return;
        }
        int ix = x + (content ? this.translateX : 0);
        int iy = y + (content ? this.translateY : 0);
        this.graphics.drawImage(image, ix, iy, anchor);
        if (mask == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The anchor is turned into the image's top-left so the mask covers exactly the drawn
        // image.
        ix -= (anchor & Graphics.RIGHT) != 0 ? width : ((anchor & Graphics.HCENTER) != 0 ? width / 2 : 0);
        iy -= (anchor & Graphics.BOTTOM) != 0 ? height : ((anchor & Graphics.VCENTER) != 0 ? height / 2 : 0);
        this.tile(mask, ix, iy, width, height);
    }

    /** The image repeated over the box (x, y, w, h); anchor is the corner of the box the first copy is put at. */
    public final void drawImageStretched(Image image, int x, int y, int width, int height, int anchor, boolean content) {
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        int bx = x + (content ? this.translateX : 0);
        int by = y + (content ? this.translateY : 0);
        // The anchor places the box relative to (x, y), e.g. with RIGHT, x is its right edge.
        // Tiling always starts at the box's top-left, and the image is repeated, not scaled.
        bx -= (anchor & Graphics.RIGHT) != 0 ? width : ((anchor & Graphics.HCENTER) != 0 ? width / 2 : 0);
        by -= (anchor & Graphics.BOTTOM) != 0 ? height : ((anchor & Graphics.VCENTER) != 0 ? height / 2 : 0);
        this.tile(image, bx, by, width, height);
    }

    private void tile(Image image, int x, int y, int width, int height) {
        int cx = this.graphics.getClipX();
        int cy = this.graphics.getClipY();
        int cw = this.graphics.getClipWidth();
        int ch = this.graphics.getClipHeight();
        // This intersects with the current clip, so tiles never go outside it, and the last row
        // and column are cut to the box.
        this.graphics.clipRect(x, y, width, height);
        int w = image.getWidth();
        int h = image.getHeight();
        for (int ty = y; ty < y + height; ty += h) {
            for (int tx = x; tx < x + width; tx += w) {
                this.graphics.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The saved clip is restored, since clipRect only narrows.
        this.graphics.setClip(cx, cy, cw, ch);
    }

    /** The one-pixel border of the box (x, y, w, h) in the current colour, with round corners of that radius. */
    public final void drawFrame(int x, int y, int width, int height, int radius, boolean content) {
        int fx = x + (content ? this.translateX : 0);
        int fy = y + (content ? this.translateY : 0);
        if (radius > 0) {
            // lcdui takes the full width and height of the corner arc here. Its outlines cover
            // width + 1 pixels, hence the -1.
            this.graphics.drawRoundRect(fx, fy, width - 1, height - 1, radius, radius);
            return;
        }
        this.graphics.drawRect(fx, fy, width - 1, height - 1);
    }

    /** The one-pixel border of the box in colors[base], its corner pixels left out and softened with colors[base + 1]. */
    public final void drawFrame(int x, int y, int width, int height, int[] colors, int base) {
        int color = this.graphics.getColor();
        int right = x + width - 1;
        int bottom = y + height - 1;
        this.graphics.setColor(colors[base]);
        // These lines go through the translated drawLine, so this frame is always in content
        // coordinates.
        this.drawLine(x + 1, y, right - 1, y);
        this.drawLine(x + 1, bottom, right - 1, bottom);
        this.drawLine(x, y + 1, x, bottom - 1);
        this.drawLine(right, y + 1, right, bottom - 1);
        // The softening pixels are drawn only when the array has a colour for them.
        if (base + 1 < colors.length) {
            this.graphics.setColor(colors[base + 1]);
            this.fillRect(x + 1, y + 1, 1, 1);
            this.fillRect(right - 1, y + 1, 1, 1);
            this.fillRect(x + 1, bottom - 1, 1, 1);
            this.fillRect(right - 1, bottom - 1, 1, 1);
        }
        this.graphics.setColor(color);
    }

    /** A highlight: the inside filled with the bands colors[1 .. count - 1], the border drawn in colors[0]. */
    public final void drawGradientFrame(int x, int y, int width, int height, int[] colors, int count) {
        // The inside is inset by one pixel on every side, so the bands do not cover the border. A
        // count of 1 draws no bands.
        this.drawGradient(colors, x + 1, y + 1, width - 2, height - 2, true, 1, count - 1);
        this.drawFrame(x, y, width, height, colors, 0);
    }

    /** The box filled top to bottom with count horizontal bands, coloured colors[base] .. colors[base + count - 1]. */
    public final void drawGradient(int[] colors, int x, int y, int width, int height, boolean content, int base, int count) {
        if (count <= 0 || width <= 0 || height <= 0) {
            return;
        }
        int color = this.graphics.getColor();
        int gx = x + (content ? this.translateX : 0);
        int gy = y + (content ? this.translateY : 0);
        for (int i = 0; i < count; ++i) {
            // Integer bounds make the bands cover the height exactly, e.g. height 10 and count 3
            // give bands of 3, 3 and 4. Empty bands are skipped.
            int top = height * i / count;
            int bottom = height * (i + 1) / count;
            if (bottom > top) {
                this.graphics.setColor(colors[base + i]);
                this.graphics.fillRect(gx, gy + top, width, bottom - top);
            }
        }
        this.graphics.setColor(color);
    }

    /** A translucent one-pixel outline (argb[0], alpha kept) of the box, each side shortened by inset at both ends. */
    public final void drawShadow(int[] argb, int x, int y, int width, int height, int inset) {
        int right = x + width - 1;
        int bottom = y + height - 1;
        // With inset 0, each corner pixel would be drawn by two sides and blended twice.
        this.drawShadowLine(argb, x + inset, y, right - inset, y);
        this.drawShadowLine(argb, x + inset, bottom, right - inset, bottom);
        this.drawShadowLine(argb, x, y + inset, x, bottom - inset);
        this.drawShadowLine(argb, right, y + inset, right, bottom - inset);
    }

    /** A translucent line of argb[0] pixels from (x1, y1) to (x2, y2). */
    public final void drawShadowLine(int[] argb, int x1, int y1, int x2, int y2) {
        // One pixel per step along the longer axis. A zero-length line draws one pixel.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; ++i) {
            int px = steps == 0 ? x1 : x1 + (x2 - x1) * i / steps;
            int py = steps == 0 ? y1 : y1 + (y2 - y1) * i / steps;
            // processAlpha is true, so argb[0]'s alpha blends with what is under it. The
            // translation is always added.
            this.graphics.drawRGB(argb, 0, 1, px + this.translateX, py + this.translateY, 1, 1, true);
        }
    }

    /** A filled triangle in the box pointing to the side named by the anchor: TOP, BOTTOM, LEFT or RIGHT. */
    public final void drawArrow(int x, int y, int width, int height, int direction) {
        int l = x + this.translateX;
        int t = y + this.translateY;
        int r = l + width - 1;
        int b = t + height - 1;
        switch (direction) {
            // Any direction but TOP, BOTTOM and LEFT points right.
            case Graphics.TOP:
                this.graphics.fillTriangle(l + width / 2, t, l, b, r, b);
                break;
            case Graphics.BOTTOM:
                this.graphics.fillTriangle(l, t, r, t, l + width / 2, b);
                break;
            case Graphics.LEFT:
                this.graphics.fillTriangle(l, t + height / 2, r, t, r, b);
                break;
            default:
                this.graphics.fillTriangle(r, t + height / 2, l, t, l, b);
                break;
        }
    }

    /** A small pixel pattern at (x, y): colors[row][column], -1 leaves the pixel as it is. */
    public final void drawCorner(int x, int y, int[][] colors) {
        int color = this.graphics.getColor();
        for (int row = 0; row < colors.length; ++row) {
            for (int col = 0; col < colors[row].length; ++col) {
                // Pixels are drawn through fillRect, so the pattern is in content coordinates.
                if (colors[row][col] != -1) {
                    this.graphics.setColor(colors[row][col]);
                    this.fillRect(x + col, y + row, 1, 1);
                }
            }
        }
        this.graphics.setColor(color);
    }

    /**
     * Moves the area (x, y, w, h) of the image being painted on to (toX, toY). With a spare image of the same size the
     * area goes through it; without, Graphics.copyArea moves it in place.
     */
    public final void copyArea(int x, int y, int width, int height, int toX, int toY, Image image, Image spare) {
        int sx = x + this.translateX;
        int sy = y + this.translateY;
        int dx = toX + this.translateX;
        int dy = toY + this.translateY;
        if (spare == null) {
            // lcdui allows copyArea only on an image's Graphics, not the display's.
            this.graphics.copyArea(sx, sy, width, height, dx, dy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The area goes to the same place in the spare first, then to its target, so an
        // overlapping source is read before it is overwritten. image must be the image being
        // painted on.
        spare.getGraphics().drawRegion(image, sx, sy, width, height, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawRegion(spare, sx, sy, width, height, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
