package unnamed;

public class Node {
    public Action inputAd;
    public Action outputAd;
    public Buffer owner;
    public BrowserScreen context;
    public PageWindow host;
    public String text;
    public short flags;
    public Action firstAd;
    public Action secondAd;
    public Page frame;
    public int index;
    public int count;

    public Node() {
        this.inputAd = null;
        this.outputAd = null;
        this.owner = null;
        this.context = null;
        this.host = null;
        this.text = null;
        this.flags = -1;
        this.firstAd = null;
        this.secondAd = null;
        this.frame = null;
        this.index = -1;
        this.count = -1;
    }

    public Node(final BrowserScreen context, final PageWindow host) {
        this.inputAd = null;
        this.outputAd = null;
        this.owner = null;
        this.context = null;
        this.host = null;
        this.text = null;
        this.flags = -1;
        this.firstAd = null;
        this.secondAd = null;
        this.frame = null;
        this.index = -1;
        this.count = -1;
        this.context = context;
        this.host = host;
    }

    public void bindFrame(final Page frame) {
    }

    public void bindAd(final Action action) {
    }

    public void handleData(final int key, final int[] state) {
    }

    public void handleEvent(final byte code) {
    }

    public void dispatchEvent(final byte code, final Object data) {
    }

    public void setAds(final Action firstAd, final Action secondAd) {
        this.firstAd = firstAd;
        this.secondAd = secondAd;
    }

    public boolean isReady() {
        return true;
    }

    public void reset() {
    }

    public boolean hasPopup() {
        return this.owner != null;
    }

    public void showPopup() {
        this.owner.open(this.host != null ? this.host : BrowserScreen.getInstance().getCurrentTab());
    }
}
