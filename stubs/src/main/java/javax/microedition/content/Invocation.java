/* Stand-in for JSR-211 javax.microedition.content.Invocation (absent from MicroEmulator): a request to open a URL. */
package javax.microedition.content;

public class Invocation {
    private final String url;

    public Invocation(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
