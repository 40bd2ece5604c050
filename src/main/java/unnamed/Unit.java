package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One task of the download list: what to fetch, where it goes and how far it got.
 */
public final class Unit {
    // status
    public static final byte FAILED = -1;
    public static final byte DONE = 0;
    public static final byte RUNNING = 1;
    public static final byte STOPPED = 2;
    public static final byte WAITING = 3;

    /**
     * url, referer, cookie, file name, -, MIME type, size (as the link gave them)
     */
    public String[] fields;
    public String name;
    public String folder;
    public byte status;
    /**
     * 2 while the task waits to be put on the list
     */
    public byte state;
    public long size;
    public long received;

    public Unit(String[] fields, String folder) {
        this.fields = new String[7];
        System.arraycopy(fields, 0, this.fields, 0, Math.min(fields.length, 7));
        this.folder = folder;
        this.name = HtmlLexer.isNotEmpty(this.fields[3]) ? this.fields[3] : FileConn.fileName(this.fields[0]);
        this.status = WAITING;
        this.state = 2;
        this.size = -1L;
        this.received = 0L;
    }

    public final String getPath() {
        return HtmlLexer.concat(folder, name);
    }

    public final void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < 7; ++i) {
            out.writeUTF(HtmlLexer.nullToEmpty(fields[i]));
        }
        out.writeUTF(folder);
        out.writeUTF(name);
        out.writeByte(status);
        out.writeLong(size);
        out.writeLong(received);
    }

    /**
     * Reads a task that {@link #write} saved; one that was running or
     * waiting when the list was saved is stopped.
     */
    public static Unit read(DataInputStream in) throws IOException {
        String[] fields = new String[7];
        for (int i = 0; i < 7; ++i) {
            fields[i] = in.readUTF();
        }
        Unit unit = new Unit(fields, in.readUTF());
        unit.name = in.readUTF();
        unit.status = in.readByte();
        unit.size = in.readLong();
        unit.received = in.readLong();
        unit.state = 0;
        if (unit.status == RUNNING || unit.status == WAITING) {
            unit.status = STOPPED;
        }
        return unit;
    }
}
