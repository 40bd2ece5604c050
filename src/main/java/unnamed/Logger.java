package unnamed;

/** Receives the bytes a CaptureStream collected, once, when the stream is closed. */
public abstract class Logger {
    public byte[] buffer;

    /**
     * Runs once, when the stream is closed; buffer then holds what the stream collected.
     */
    public abstract void commit();
}
