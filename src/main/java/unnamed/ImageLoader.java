/*
 * Loads page images on a background worker thread and keeps the results in the Refresher cache.
 * getImage answers from the cache when it can. On a miss it queues a five-element entry, starting
 * the single worker thread if it is not alive. wakeWorker notifies the waiting thread, so callers
 * queue entries and then wake it. run decodes and rescales each queued image whose box fits the
 * current view, bumps the page version, throttles repaints and clears the queue after each pass.
 * collectKeys walks the page layout and returns the cache keys of the images in view.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader
  extends Thread
{
  /**
   * Each entry is Object[5] {Page, LayoutBox, cache key, int[]{boxIndex, imageIndex}, int[] target
   * size}; getImage appends entries and run empties the vector after each pass.
   */
  private Vector queue = new Vector();
  /**
   * Monitor shared by run, which waits on it, and wakeWorker, which notifies it.
   */
  private Object lock = new Object();
  
  /**
   * The single worker; getImage replaces it with a newly started thread whenever it is null or no
   * longer alive.
   */
  private static ImageLoader instance = new ImageLoader();
  
  private ImageLoader() {}
  
  public final void run()
  {
    for (;;)
    {
      try
      {
        for (;;)
        {
          if ((queue == null) || (queue.size() == 0)) {
            try
            {
              synchronized (lock)
              {
                // The size is checked again under the lock so the thread waits only while there is
                // truly nothing queued; an interrupt just falls through to the next check.
                if (queue.size() == 0) {
                  lock.wait();
                }
              }
            }
            catch (InterruptedException e) {}
          }
          // When this device flag is set, the cache is purged for the first queued entry's page
          // before each pass.
          if (Device.hasFlag(262144)) {
            try
            {
              Refresher.purge(1, (Page)((Object[])queue.elementAt(0))[0]);
            }
            catch (Throwable e) {}
          }
          // The view rectangle starts at -1 and, if reading the page throws, keeps the previous
          // entry's values.
          short viewX = -1;
          int viewY = -1;
          int viewWidth = -1;
          int viewHeight = -1;
          long lastRefresh = System.currentTimeMillis();
          for (int index = 0; index < queue.size(); index++)
          {
            try
            {
              Object[] entry;
              // Entries that are null or not exactly five elements long are skipped silently.
              if (((entry = (Object[])queue.elementAt(index)) != null) && (entry.length == 5))
              {
                Page page = (Page)entry[0];
                LayoutBox box = (LayoutBox)entry[1];
                int boxIndex = ((int[])entry[3])[0];
                int imageIndex = ((int[])entry[3])[1];
                int[] size = (int[])entry[4];
                // Stops the pass when the page has flag bit 1; the entries not yet handled are
                // discarded by removeAllElements.
                if (Flags.isSet(page.flags, 1)) {
                  break;
                }
                try
                {
                  boolean relative;
                  // Relative pages use x 0, scaledViewY and scaled view sizes; other pages use
                  // their scroll position and raw view size.
                  viewX = (relative = page.isRelative()) ? (short)0 : page.scrollX;
                  viewY = relative ? page.scaledViewY : page.scrollY;
                  viewWidth = relative ? page.scaleValue(page.viewWidth) : (int)page.viewWidth;
                  viewHeight = relative ? page.scaleValue(page.viewHeight) : (int)page.viewHeight;
                }
                catch (Exception e) {}
                // Decodes only boxes inside the view that are not yet cached; every other entry
                // still reaches the version bump.
                if ((page.fitsViewport(box, boxIndex, viewX, viewY, viewWidth, viewHeight, 0)) && (Refresher.getCached(entry[2]) == null)) {
                  Refresher.putCached(entry[2], loadImage(page, imageIndex, size));
                }
                // Bumped for each handled entry, whether or not an image was loaded.
                page.version += 1;
                // Repaints at most once per 300 ms, plus once on the last entry so the final
                // images show; entries at 0, 100 and 350 ms repaint at 350 ms and again on the
                // last one.
                if (System.currentTimeMillis() - lastRefresh >= 300L)
                {
                  BrowserScreen.getInstance().repaintAll();
                  lastRefresh = System.currentTimeMillis();
                }
                else if (index == queue.size() - 1)
                {
                  BrowserScreen.getInstance().repaintAll();
                }
              }
            }
            catch (Throwable e) {}
          }
          queue.removeAllElements();
        }
      }
      catch (Throwable e) {}
    }
  }
  
  /**
   * Never returns null: on OutOfMemoryError it purges this page's cache and retries once, and any
   * remaining failure gives ByteUtil.placeholderImage.
   */
  private static Image loadImage(Page page, int index, int[] size)
  {
    Image image = null;
    try
    {
      image = decodeAndScale(page, index, size);
    }
    catch (OutOfMemoryError e)
    {
      try
      {
        Refresher.purge(1, page);
      }
      catch (Throwable e1) {}
      try
      {
        image = decodeAndScale(page, index, size);
      }
      catch (Throwable e1) {}
    }
    catch (Throwable e) {}
    if (image == null) {
      return ByteUtil.placeholderImage;
    }
    return image;
  }
  
  /**
   * Returns null when the slot holds no data; a decode or scaling exception clears the slot, so
   * later calls see null data.
   */
  private static Image decodeAndScale(Page page, int index, int[] size)
  {
    Image image = null;
    try
    {
      byte[] data;
      if ((data = (byte[])page.imageData.elementAt(index)) != null) {
        try
        {
          int width = (image = ByteUtil.decodeImage(data, data.length)).getWidth();
          int height = image.getHeight();
          // Scaling runs only when a target size is given and differs from the decoded size.
          if ((size != null) && ((height != size[1]) || (width != size[0])))
          {
            int targetWidth = size[0];
            int targetHeight = size[1];
            int srcHeight = image.getHeight();
            int srcWidth = image.getWidth();
            int[] src = new int[srcHeight * srcWidth];
            image.getRGB(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);
            // 8.8 fixed-point steps through the source image
            int stepY = (srcHeight << 8) / targetHeight;
            // A source 100 wide scaled to 50 gives stepX = 25600 / 50 = 512, so target x = 3 reads
            // source x 6 with fracX 0.
            int stepX = (srcWidth << 8) / targetWidth;
            int[] dst = new int[targetWidth * targetHeight];
            for (int y = 0; y < targetHeight; y++)
            {
              int srcY = Math.min(y * stepY >> 8, srcHeight);
              // fracY, like fracX, is the 0..255 fraction of the way toward the next source row.
              int fracY = y * stepY - (srcY << 8);
              for (int x = 0; x < targetWidth; x++)
              {
                int srcX = Math.min(x * stepX >> 8, srcWidth);
                int dstIndex = targetWidth * y + x;
                int fracX = x * stepX - (srcX << 8);
                // Neighbours are clamped to the last column and row, so edge pixels blend with
                // themselves.
                int nextX = Math.min(srcX + 1, srcWidth - 1);
                int nextY = Math.min(srcY + 1, srcHeight - 1);
                int topLeft = src[(srcWidth * srcY + srcX)];
                int topRight = src[(srcWidth * srcY + nextX)];
                int bottomLeft = src[(srcWidth * nextY + srcX)];
                int bottomRight = src[(srcWidth * nextY + nextX)];
                dst[dstIndex] = 0;
                // bilinear blend of each ARGB channel
                for (int shift = 24; shift >= 0; shift -= 8) {
                  // The four weights sum to at most 255 * 255 = 65025, so dividing by it returns
                  // each channel to 0..255; at zero fractions topLeft gets the full weight and the
                  // channel is copied exactly.
                  dst[dstIndex] += ((topLeft >> shift & 0xFF) * (255 - fracX) * (255 - fracY) + (topRight >> shift & 0xFF) * fracX * (255 - fracY) + (bottomLeft >> shift & 0xFF) * (255 - fracX) * fracY + (bottomRight >> shift & 0xFF) * fracX * fracY) / 65025 << shift;
                }
              }
            }
            // Passing true keeps the blended alpha channel.
            image = Image.createRGBImage(dst, targetWidth, targetHeight, true);
          }
        }
        catch (Exception e)
        {
          page.imageData.setElementAt(null, index);
        }
      }
    }
    catch (Exception e) {}
    return image;
  }
  
  /**
   * Returns null for a missing page or form, or a page with flag bit 1; otherwise a table mapping
   * each in-view image key to itself, for membership tests.
   */
  public static Hashtable collectKeys(Page page)
  {
    if ((page == null) || (page.form == null) || (Flags.isSet(page.flags, 1))) {
      return null;
    }
    Hashtable keys = new Hashtable(32);
    int imageIndex = -1;
    boolean relative = page.isRelative();
    int[] view;
    (view = new int[4])[0] = (relative ? 0 : (int)page.scrollX);
    view[1] = (relative ? page.scaledViewY : page.scrollY);
    // Unlike run, relative pages use the scaled content size here instead of the view size.
    view[2] = (relative ? page.scaleValue(page.contentWidth) : (int)page.viewWidth);
    view[3] = (relative ? page.scaleValue(page.contentHeight) : (int)page.viewHeight);
    LayoutBox[] boxes = { page.root };
    int[] boxIndex = { -1 };
    int width = -1;
    int height = -1;
    byte[] node;
    // findFrom advances the cursor held in boxes[0] and boxIndex[0] on each call; the loop ends
    // when it returns null.
    while ((node = page.form.findFrom(page.root, -1970317581143301L, view, boxes, boxIndex, 1)) != null)
    {
      int first = LayoutBox.getStyleIndex(node);
      // Media nodes (IMAGE_ATTRS for type 3) take their size from the layout box; other nodes may
      // name a background image in style property 51.
      if (Page.isMediaType(node[0]))
      {
        imageIndex = LayoutBox.getAttrValue(node, node[0] == 3 ? Page.IMAGE_ATTRS : Page.MEDIA_ATTRS, 0);
        width = boxes[0].widths[boxIndex[0]];
        height = boxes[0].heights[boxIndex[0]];
      }
      else if ((first != -1) && ((imageIndex = page.styles.readProperty(first, 51)) != -1))
      {
        int[] imageSize;
        width = (imageSize = ByteUtil.getImageSize((byte[])page.imageData.elementAt(imageIndex)))[0];
        height = imageSize[1];
        if (page.scale > 256)
        {
          // Scale is 8.8 fixed point, so 384 enlarges a 100-pixel image to 150; scales of 256 or
          // less leave the intrinsic size.
          width = imageSize[0] * page.scale >> 8;
          height = imageSize[1] * page.scale >> 8;
        }
      }
      // A nested box becomes the new cursor, with its index reset to -1 so the search starts at
      // its first item.
      if ((boxes[0].items[boxIndex[0]] instanceof LayoutBox))
      {
        boxes[0] = ((LayoutBox)boxes[0].items[boxIndex[0]]);
        boxIndex[0] = -1;
      }
      if ((imageIndex != -1) && (page.imageData.elementAt(imageIndex) != null))
      {
        byte[] data = (byte[])page.imageData.elementAt(imageIndex);
        int[] keySize;
        // In intrinsic-size mode the key uses style width and height (42, 43) when both are
        // positive, scaled on relative pages with a minimum of 1; otherwise the raw image size.
        if (page.hasIntrinsicSize())
        {
          int styleIndex = LayoutBox.getStyleIndex(node);
          int styleWidth = 0;
          int styleHeight = 0;
          if (styleIndex != -1)
          {
            styleWidth = LayoutBox.getStyleValue(42, styleIndex, page, 0);
            styleHeight = LayoutBox.getStyleValue(43, styleIndex, page, 0);
          }
          if ((styleWidth > 0) && (styleHeight > 0))
          {
            keySize = new int[] { styleWidth, styleHeight };
            if (page.isRelative())
            {
              keySize[0] = Math.max(page.scaleValue(styleWidth), 1);
              keySize[1] = Math.max(page.scaleValue(styleHeight), 1);
            }
          }
          else
          {
            keySize = ByteUtil.getImageSize((byte[])page.imageData.elementAt(imageIndex));
          }
        }
        else
        {
          keySize = new int[] { width, height };
        }
        Long key = ByteUtil.imageKey(data, imageIndex, keySize[0], keySize[1]);
        keys.put(key, key);
      }
    }
    return keys;
  }
  
  /**
   * A null page purges every page's entries.
   */
  public static void clearCache()
  {
    Refresher.purge(1, null);
  }
  
  // Returns the cached image, or queues it for the worker thread and returns null.
  public static Image getImage(Page page, LayoutBox box, int boxIndex, int flags, int imageIndex, int[] size)
  {
    Long key;
    // The key mixes data, index and requested size, so one image at two sizes is cached twice.
    Image image = Refresher.getCached(key = ByteUtil.imageKey((byte[])page.imageData.elementAt(imageIndex), imageIndex, size[0], size[1]));
    byte[] data;
    try
    {
      if (image != null) {
        return image;
      }
      data = (byte[])page.imageData.elementAt(imageIndex);
      // With flag bit 1 nothing is decoded: the record must read "ext:li:" plus a decimal or hex
      // number, which selects an image from Config.
      if (Flags.isSet(flags, 1))
      {
        String title;
        if ((HtmlLexer.isEmpty(title = StringDecoder.decode((byte[])page.records.elementAt(imageIndex)))) || (!title.startsWith("ext:li:"))) {
          return null;
        }
        return Config.getImage(HtmlLexer.parseIntOrHex(title.substring("ext:li:".length()), 0));
      }
    }
    catch (Exception e)
    {
      // Returns null here, since image was null when the exception occurred.
      return image;
    }
    if (data == null) {
      return null;
    }
    try
    {
      if (key != null)
      {
        try
        {
          if ((instance == null) || (!instance.isAlive())) {
            (instance = new ImageLoader()).start();
          }
        }
        catch (Exception e) {}
        // Queuing does not notify the worker; wakeWorker does that.
        instance.queue.addElement(new Object[] { page, box, key, new int[] { boxIndex, imageIndex }, size });
      }
    }
    catch (Exception e) {}
    return image;
  }
  
  public static void wakeWorker()
  {
    // Notifies only when work is pending, and inside synchronized as notify requires.
    if ((instance != null) && (instance.queue != null) && (instance.queue.size() > 0))
    {
      ImageLoader worker;
      synchronized ((worker = instance).lock)
      {
        worker.lock.notify();
      }
    }
  }
}
