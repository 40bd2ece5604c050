package unnamed;

/** Receives the bytes a CaptureStream collected, once, on the stream's first flush or close. */
public abstract class Logger {
    public byte[] buffer;

    public abstract void commit();
}
