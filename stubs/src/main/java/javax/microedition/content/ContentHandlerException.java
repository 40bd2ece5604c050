/* Stand-in for JSR-211 javax.microedition.content.ContentHandlerException: no handler could take an invocation. */
package javax.microedition.content;

public class ContentHandlerException extends java.io.IOException {
    public ContentHandlerException(String reason) {
        super(reason);
    }
}
