package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** An answer's input stream that counts what is read through it; it reads nothing ahead of its reader. */
public final class BufferedInput extends InputStream {
    private InputStream source;
    public int count;

    public BufferedInput(InputStream source) {
        this.source = source;
    }

    public final int read() throws IOException {
        int b;
        if ((b = this.source.read()) >= 0) {
            this.count++;
        }
        return b;
    }

    public final int read(byte[] data, int offset, int length) throws IOException {
        int n;
        if ((n = this.source.read(data, offset, length)) > 0) {
            this.count += n;
        }
        return n;
    }

    public final void close() throws IOException {
        this.source.close();
    }
}
