/*
 * Reads bytes, little-endian 16-bit values, RGB colour tables and length-prefixed sub-blocks from
 * `buffer`, advancing the shared `position` cursor. Reads past the usable data return zeros
 * instead of throwing. The remaining public fields hold frame, palette and decoding state for code
 * that is not shown here.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GifReader {
  public byte[] buffer;
  public int position;
  public int length;
  public boolean usesGlobalTable;
  public int backgroundIndex;
  public int[] globalColors;
  public int[] localColors;
  public int[] palette;
  public boolean hasLocalTable;
  public boolean hasTransparency;
  public int transparentIndex;
  public int frameX;
  public int frameY;
  public int frameWidth;
  public int frameHeight;
  public Image frame;
  public byte[] blockBuffer;
  private int blockSize;
  public boolean done;
  public int disposal;
  public short[] prefixes;
  public byte[] suffixes;
  public byte[] codeStack;
  public byte[] pixels;

  public GifReader() {
    this.blockBuffer = new byte[256];
    this.blockSize = 0;
    this.done = false;
  }

  public final int readUnsignedByte() {
    byte[] data = this.buffer;
    int index = this.position;
    // An out-of-range read returns 0 and leaves `position` unchanged, so running off the end
    // yields zeros.
    if(index < 0 || index >= this.dataLimit()) {
      return 0;
    }

    this.position = index + 1;
    return data[index] & 0xFF;
  }

  /**
   * The usable limit is the smaller of `length` and the array size. A null buffer gives 0.
   */
  private int dataLimit() {
    return this.buffer == null ? 0 : Math.min(this.length, this.buffer.length);
  }

  /**
   * The first byte is the block size (0..255, which fits the 256-byte `blockBuffer`). Mode 0
   * copies the block, mode 1 skips it, and any other mode reads only the size byte.
   */
  public final int readBlock(int mode) {
    this.blockSize = this.readUnsignedByte();
    if(mode == 0) {
      int available = this.dataLimit() - this.position;
      // Clamps to the bytes left. For example, a size of 10 with 4 bytes remaining copies 4.
      if(this.blockSize > available) {
        this.blockSize = available > 0 ? available : 0;
      }

      System.arraycopy(this.buffer, this.position, this.blockBuffer, 0, this.blockSize);
      this.position += this.blockSize;
    }
    else if(mode == 1) {
      this.skip(this.blockSize);
    }

    return this.blockSize;
  }

  /**
   * Each entry takes three bytes, r, g, b, packed as opaque ARGB. For example, 0x12, 0x34, 0x56
   * becomes 0xFF123456.
   */
  public final int[] readColorTable(int colorCount) {
    int[] colorTable = new int[colorCount];
    int i = 0;
    while(i < colorCount) {
      int r = this.readUnsignedByte();
      int g = this.readUnsignedByte();
      colorTable[i++] = 0xFF000000 | r << 16 | g << 8 | this.readUnsignedByte();
    }

    return colorTable;
  }

  public final int readShort() {
    int low = this.readUnsignedByte();
    int high = this.readUnsignedByte();
    // Little-endian: low byte 0x34 and high byte 0x12 give 0x1234.
    return low | high << 8;
  }

  /**
   * Stops at a zero-size block. At end of data the size byte reads as 0, so the loop also ends
   * there.
   */
  public final void skipSubBlocks() {
    do {
      this.readBlock(1);
    }
    while(this.blockSize > 0);
  }

  public final void skip(int count) {
    // Clamps the cursor to `length` rather than moving past it.
    if(this.position + count <= this.length) {
      this.position += count;
    } else {
      this.position = this.length;
    }
  }
}
