/*
 * Collects written bytes in memory; only the first close copies them into the target Logger's
 * buffer and calls its commit, and any later close returns at once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class CaptureStream extends ByteArrayOutputStream {
    private Logger target = null;
    private int remainingCloses = 1;

    CaptureStream(final Logger target) {
        this.target = target;
    }

    public final void flush() throws IOException {
        super.flush();
    }

    public final void close() throws IOException {
        if (this.remainingCloses <= 0) return;
        this.remainingCloses--;
        super.close();
        this.target.buffer = super.toByteArray();
        this.target.commit();
    }
}
