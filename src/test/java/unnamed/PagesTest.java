package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Reading pages: an address typed in the address bar opens the page its web server serves. */
public class PagesTest {

    @Test
    public void anAddressOpensItsPage() throws Exception {
        String site = Phone.site(new String[][] {{"/a.html", "text/html", "<html><head><title>A page</title></head><body><p>Hello</p></body></html>"}});
        Phone.start();
        Page page = Phone.open(site + "/a.html");
        assertEquals("A page", page.getTitle());
    }
}
