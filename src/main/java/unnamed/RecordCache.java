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

    public final boolean putRecord(final byte b, final byte[] value) {
        if (!isOpen(this.storeName)) {
            return false;
        }
        if (value != null) {
            this.records.put(new Byte(b), value);
            return true;
        }
        return false;
    }

    public final byte[] getRecord(final byte b) {
        return (byte[])this.records.get(new Byte(b));
    }

    public final boolean removeRecord(final byte b) {
        return this.records.remove(new Byte(b)) != null;
    }

    public final synchronized void close() {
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

    public final boolean hasNoRecord(final byte b) {
        return this.records == null || this.records.get(new Byte(b)) == null;
    }

    public final synchronized boolean save() {
        return this.flush();
    }

    public static synchronized RecordCache open(final String s) throws IOException {
        if (s == null) {
            throw new NullPointerException("the aCoreTableName is null");
        }
        if (isOpen(s)) {
            return (RecordCache)RecordCache.cacheByName.get(s);
        }
        final RecordCache recordCache = new RecordCache();
        if (recordCache.loadStore(s)) {
            recordCache.updateRegistry(s, (byte)1);
            return recordCache;
        }
        throw new IOException("load data error!");
    }

    public static void closeAll() {
        final Enumeration<RecordCache> elements = RecordCache.cacheByName.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().close();
        }
    }

    private static boolean isOpen(final String s) {
        return s != null && RecordCache.cacheByName.containsKey(s);
    }

    public final int getSize() {
        int sizeAvailable = -1;
        try {
            sizeAvailable = ((this.store == null) ? -1 : this.store.getSizeAvailable());
        }
        catch (Exception ex) {}
        return sizeAvailable;
    }

    // layout: entry count byte, then per entry a key byte, a length int and the data
    private static byte[] serialize(final Hashtable hashtable) {
        final int size;
        if ((size = hashtable.size()) == 0) {
            return new byte[1];
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
            final Enumeration<Byte> keys = hashtable.keys();
            dataOutputStream.writeByte(size);
            while (keys.hasMoreElements()) {
                final Byte key;
                final byte[] data = (byte[])hashtable.get(key = keys.nextElement());
                dataOutputStream.writeByte(key.byteValue());
                if (data != null) {
                    dataOutputStream.writeInt(data.length);
                    dataOutputStream.write(data);
                }
                else {
                    dataOutputStream.writeInt(0);
                }
            }
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            StreamUtil.close(byteArrayOutputStream);
            StreamUtil.close(dataOutputStream);
        }
    }

    private static Hashtable deserialize(final byte[] array) {
        final Hashtable<Object, byte[]> hashtable = new Hashtable<Object, byte[]>();
        if (array == null) {
            return hashtable;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(byteArrayInputStream = new ByteArrayInputStream(array));
            final int entryCount = dataInputStream.readUnsignedByte();
            for (int i = 0; i < entryCount; ++i) {
                final byte key = dataInputStream.readByte();
                final byte[] value = new byte[dataInputStream.readInt()];
                dataInputStream.read(value);
                hashtable.put(new Byte(key), value);
            }
        }
        catch (Exception ex) {}
        finally {
            StreamUtil.close(byteArrayInputStream);
            StreamUtil.close(dataInputStream);
        }
        return hashtable;
    }

    private boolean loadStore(final String s) {
        boolean loaded = false;
        try {
            this.store = Config.openStore(s);
            this.records = deserialize(Config.readStore(this.store));
            loaded = true;
        }
        catch (Exception ex) {}
        return loaded;
    }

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

    private void updateRegistry(final String s, final byte b) {
        switch (b) {
            case 0: {
                this.storeName = null;
                RecordCache.cacheByName.remove(s);
                break;
            }
            case 1: {
                this.storeName = s;
                RecordCache.cacheByName.put(s, this);
                break;
            }
        }
    }
}
