package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A source of local pages: a stream of entries {UTF name, int length, byte[length] page}, each page in PageLoader's
 * format. data and input read the same stream, as PageLoader takes them.
 */
public final class DataSource {
    public DataInputStream data;
    public BufferedInput input;

    public DataSource(InputStream source) {
        this.input = new BufferedInput(source);
        this.data = new DataInputStream(this.input);
    }

    public final void close() {
        try {
            this.data.close();
        } catch (Exception e) {
        }
    }
}
