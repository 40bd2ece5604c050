/*
 * Wraps an input stream with a 4096-byte block. fill reloads the block only after every byte in it
 * has been handed out, and both read methods serve from that block.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Reads a saved page file in blocks, so that a DataInputStream over it does not go to the file byte by byte. */
public final class PageInputStream extends InputStream {
    private InputStream source;
    private byte[] block = new byte[4096];
    private int position;
    private int length;

    public PageInputStream(InputStream source) {
        this.source = source;
    }

    private boolean fill() throws IOException {
        if (this.position < this.length) {
            return true;
        }
        this.position = 0;
        this.length = this.source.read(this.block, 0, this.block.length);
        // A source read of -1 or 0 bytes is taken as the end of the stream.
        return this.length > 0;
    }

    public final int read() throws IOException {
        return fill() ? this.block[this.position++] & 0xFF : -1;
    }

    public final int read(byte[] data, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // A bulk read returns at most what is left in the block, so it may give fewer bytes than
        // asked; DataInputStream.readFully loops for the rest.
        int n = Math.min(length, this.length - this.position);
        System.arraycopy(this.block, this.position, data, offset, n);
        this.position += n;
        return n;
    }

    public final void close() throws IOException {
        this.source.close();
    }
}
