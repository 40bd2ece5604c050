/*
 * Caches a record store's contents in memory as a map from byte keys to byte arrays, with one
 * instance per store name kept in a static registry. open returns the registered instance, or
 * loads and registers a new one. Put, get and remove work only on the map, while save writes the
 * whole serialized map back into the store. close closes the store, unregisters the instance and
 * empties the map, after which putRecord returns false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class RecordCache {
    /**
     * Open caches keyed by store name; whether this cache is still in it decides if putRecord
     * accepts writes.
     */
    private static final Hashtable cacheByName;
    private Hashtable records;
    private RecordStore store;
    private String storeName;

    static {
        cacheByName = new Hashtable(5);
    }

    public RecordCache() {
        this.records = null;
    }

    public final boolean putRecord(final byte key, final byte[] value) {
        // Writes are refused once the cache is unregistered, for example after close; null values
        // are refused too.
        if (!isOpen(this.storeName)) {
            return false;
        }
        if (value != null) {
            this.records.put(new Byte(key), value);
            return true;
        }
        return false;
    }

    public final byte[] getRecord(final byte key) {
        return (byte[])this.records.get(new Byte(key));
    }

    public final boolean removeRecord(final byte key) {
        return this.records.remove(new Byte(key)) != null;
    }

    public final synchronized void close() {
        // If closing the store throws, the cache stays registered and keeps its records.
        try {
            this.store.closeRecordStore();
        }
        catch (Exception ex) {
            return;
        }
        this.updateRegistry(this.storeName, (byte)0);
        this.store = null;
        this.records.clear();
    }

    public final boolean hasNoRecord(final byte key) {
        return this.records == null || this.records.get(new Byte(key)) == null;
    }

    public final synchronized boolean save() {
        return this.flush();
    }

    public static synchronized RecordCache open(final String name) throws IOException {
        if (name == null) {
            throw new NullPointerException("the aCoreTableName is null");
        }
        // Every open of one name shares one instance, so a close through any holder closes it for
        // all of them.
        if (isOpen(name)) {
            return (RecordCache)RecordCache.cacheByName.get(name);
        }
        final RecordCache cache = new RecordCache();
        if (cache.loadStore(name)) {
            cache.updateRegistry(name, (byte)1);
            return cache;
        }
        // A load failure reaches the caller only as this IOException; the original cause is
        // dropped.
        throw new IOException("load data error!");
    }

    public static void closeAll() {
        final Enumeration<RecordCache> elements = RecordCache.cacheByName.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().close();
        }
    }

    private static boolean isOpen(final String name) {
        return name != null && RecordCache.cacheByName.containsKey(name);
    }

    public final int getSize() {
        int sizeAvailable = -1;
        try {
            // Free space in bytes, or -1 when there is no store or the query throws.
            sizeAvailable = ((this.store == null) ? -1 : this.store.getSizeAvailable());
        }
        catch (Exception ex) {}
        return sizeAvailable;
    }

    // layout: entry count byte, then per entry a key byte, a length int and the data
    private static byte[] serialize(final Hashtable records) {
        final int size;
        if ((size = records.size()) == 0) {
            // An empty map becomes one zero byte, which deserialize reads as zero entries.
            return new byte[1];
        }
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(bytes = new ByteArrayOutputStream());
            final Enumeration<Byte> keys = records.keys();
            // Example: one entry with key 3 and two data bytes gives 8 bytes: count 1, key 3, the
            // int 2 in four bytes, then the data.
            out.writeByte(size);
            while (keys.hasMoreElements()) {
                final Byte key;
                final byte[] data = (byte[])records.get(key = keys.nextElement());
                out.writeByte(key.byteValue());
                if (data != null) {
                    out.writeInt(data.length);
                    out.write(data);
                }
                else {
                    // A null value is written with length 0 and comes back as an empty array.
                    out.writeInt(0);
                }
            }
            return bytes.toByteArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            StreamUtil.close(bytes);
            StreamUtil.close(out);
        }
    }

    /**
     * Null input gives an empty map; after a read error, the entries decoded before it are kept.
     */
    private static Hashtable deserialize(final byte[] data) {
        final Hashtable<Object, byte[]> records = new Hashtable<Object, byte[]>();
        if (data == null) {
            return records;
        }
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;
        try {
            in = new DataInputStream(bytes = new ByteArrayInputStream(data));
            final int entryCount = in.readUnsignedByte();
            for (int i = 0; i < entryCount; ++i) {
                final byte key = in.readByte();
                final byte[] value = new byte[in.readInt()];
                in.read(value);
                records.put(new Byte(key), value);
            }
        }
        catch (Exception ex) {}
        finally {
            StreamUtil.close(bytes);
            StreamUtil.close(in);
        }
        return records;
    }

    private boolean loadStore(final String name) {
        boolean loaded = false;
        try {
            this.store = Config.openStore(name);
            // The store stays open after loading, and close is what releases it.
            this.records = deserialize(Config.readStore(this.store));
            loaded = true;
        }
        catch (Exception ex) {}
        return loaded;
    }

    /**
     * Returns false if serialization or the write fails; the in-memory map is unchanged either
     * way.
     */
    private synchronized boolean flush() {
        boolean saved = false;
        final byte[] serialized;
        if ((serialized = serialize(this.records)) != null) {
            try {
                saved = Config.writeStore(this.store, serialized, -1);
            }
            catch (Exception ex) {}
        }
        return saved;
    }

    private void updateRegistry(final String name, final byte state) {
        switch (state) {
            case 0: {
                this.storeName = null;
                RecordCache.cacheByName.remove(name);
                break;
            }
            case 1: {
                this.storeName = name;
                RecordCache.cacheByName.put(name, this);
                break;
            }
        }
    }
}
