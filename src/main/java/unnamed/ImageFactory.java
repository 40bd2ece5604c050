package unnamed;

import javax.microedition.lcdui.Image;

/** Derived images: a see-through copy (the dimming and shade tiles) and a grey copy (disabled toolbar icons). */
public final class ImageFactory {

    /** A copy of image whose pixels keep alpha / 255 of their opacity. */
    public static Image withAlpha(int alpha, Image image) {
        int[] pixels = pixelsOf(image);
        for (int i = 0; i < pixels.length; i++) {
            int opacity = (pixels[i] >>> 24) * alpha / 255;
            pixels[i] = opacity << 24 | pixels[i] & 0xFFFFFF;
        }
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }

    /** A grey copy of image, with its transparency kept. */
    public static Image toGray(Image image) {
        int[] pixels = pixelsOf(image);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int grey = ((p >> 16 & 0xFF) * 77 + (p >> 8 & 0xFF) * 151 + (p & 0xFF) * 28) >> 8;
            pixels[i] = p & 0xFF000000 | grey << 16 | grey << 8 | grey;
        }
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }

    private static int[] pixelsOf(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}
