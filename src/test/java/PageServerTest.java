import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import javax.microedition.lcdui.*;

import org.junit.Test;

/** Jobs: page-server path, bookmark sync, zoom, To Netdisk, clear history. */
public class PageServerTest {
    static final String ENC_SITE = "http%3A%2F%2F127.0.0.1%3A" + Emulator.SITE_PORT + "%2F";

    /** GETs path from a stand-in, or POSTs body to it, as this client (its cid cookie). */
    static String http(int port, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestProperty("Cookie", BrowserCanvas.cookieHeader);
        if (body != null) {
            // With setDoOutput, HttpURLConnection sends the request as a POST once the body is
            // written; without a body it stays a GET.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // Reading the response sends the request. The \A delimiter makes next() return the whole
        // body, and an empty body gives "".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Returns the page server's log and empties it, so each call marks a point from which requests
     * are counted.
     */
    static String pageLog() throws Exception { return http(Emulator.PAGE_PORT, "/_log?clear=1", null); }

    /** Picks a Command of the browser on the screen shown now (a List or TextBox it opened); returns what it shows. */
    static Displayable pick(String cmd, java.util.function.Consumer<Displayable> setUp) throws Exception {
        // The array lets the lambda hand back the screen that is shown right after the command.
        Displayable[] shown = new Displayable[1];
        Emulator.onUi(() -> {
            Displayable d = WebClient.display.getCurrent();
            // setUp runs first on the event thread, for example typing into a TextBox or selecting
            // List entries, so the command sees the prepared state.
            setUp.accept(d);
            Emulator.browser().commandAction((Command) Emulator.field(Emulator.browser(), cmd), d);
            // Read in the same event-thread call, before idle, so it is the screen the command put
            // up, such as an Alert.
            shown[0] = WebClient.display.getCurrent();
        });
        Emulator.idle();
        return shown[0];
    }

    /**
     * Newlines become spaces, so text spread over several lines can be checked as one phrase.
     */
    static String flat() { return Emulator.text().replace('\n', ' '); }

    static void keys(int key, int n) throws Exception { for (int i = 0; i < n; i++) Emulator.key(key); }

    @Test
    public void typedUrlAndItsFormGoThroughThePageServer() throws Exception {
        Emulator.start();
        pageLog();
        Emulator.openUrl(Emulator.SITE + "page.xhtml");
        String got = pageLog();
        assertTrue(got, got.contains("\"path\": \"/page\"") && got.contains("url=" + ENC_SITE + "page.xhtml&method=0"));
        // The page server hands out an id cookie on the first request, and
        // BrowserCanvas.cookieHeader holds it from then on.
        assertTrue(got, BrowserCanvas.cookieHeader.startsWith("cid="));  // the client id it was handed
        assertTrue(Emulator.text(), Emulator.text().startsWith("XHTML page\nThis page is laid out by"));
        assertEquals(1, Emulator.page().pageItems.size());   // its image, from a resource packet
        keys(-2, 3);                                    // the Name field
        Emulator.key(-5);
        pick("editOkCmd", d -> ((TextBox) d).setString("Ann Lee"));
        for (int i = 0; i < 6; i++) Emulator.key(i % 2 == 0 ? -2 : -5); // Colour › its next option, Blue; "I agree" unticked
        Emulator.key(-2);                               // Send
        Emulator.key(-5);
        got = pageLog();
        // The posted form is sent with method=1 and each field prefixed with f., including the
        // token x1.
        assertTrue(got, got.contains("url=" + ENC_SITE + "echo.xhtml&method=1") && got.contains("&f.name=Ann+Lee&f.color=blue&f.token=x1&"));
        assertTrue(got, got.contains("\"Cookie\": \"" + BrowserCanvas.cookieHeader + "\""));  // and sends back
        assertTrue(flat(), flat().contains("Method: POST") && flat().contains("Fields: 4 name = Ann Lee color = blue token = x1"));
        Emulator.openUrl(Emulator.SITE + "echo.xhtml?q=\u4e2d\u6587");  // a typed non-ASCII address
        assertTrue(flat(), flat().contains("(query) q = \u4e2d\u6587"));
        pageLog();
        Emulator.openUrl(Emulator.SITE + "index.wml");  // a WAP-looking URL goes to the site itself
        // An empty log shows that no request reached the page server for the .wml address.
        assertEquals("", pageLog());
    }

    /** Settings › Preferences: tick or untick the last checkbox, WAP Acces via Server, and Save. */
    static void toggleWapViaServer() throws Exception {
        Emulator.command(-100);
        keys(-2, 12);
        Emulator.key(-5);
        Emulator.key(-6);
        // Waits until the browser is current again, so the next step acts on it and not on the
        // settings screen.
        Emulator.waitFor(() -> WebClient.display.getCurrent() == Emulator.browser());
    }

    @Test
    public void wapUrlsGoThroughThePageServerWhenTicked() throws Exception {
        Emulator.start();
        // Ticked for one load and toggled back after it; AppUtils.directWap is expected to be true
        // once it is toggled back.
        toggleWapViaServer();
        pageLog();
        Emulator.openUrl(Emulator.SITE + "index.wml");
        toggleWapViaServer();
        assertTrue(AppUtils.directWap);
        // While the box was ticked, the .wml page was fetched through the page server with
        // method=0.
        assertTrue(pageLog().contains("url=" + ENC_SITE + "index.wml&method=0"));
        assertEquals("Stub Site", Emulator.page().title);
        assertEquals(0, Emulator.page().pageType);
    }

    static void zoom(int choice) throws Exception {
        Emulator.command(36);
        // Selects the List entry choice, then presses zoomCmd on it.
        pick("zoomCmd", d -> ((List) d).setSelectedIndex(choice, true));
    }

    static int imageAt(Document p) {
        // Type code 6 is the item type this test looks for; returns -1 if the page has none.
        for (int i = 0; i < p.count; i++) if (p.types[i] == 6) return i;
        return -1;
    }

    @Test
    public void zoomAsksThePageServerForTheFocusedImage() throws Exception {
        Emulator.start();
        Emulator.openUrl(Emulator.SITE + "page.xhtml");
        pageLog();
        zoom(1);                                        // no image focused: nothing asked
        assertEquals("", pageLog());
        Emulator.openUrl(Emulator.SITE + "gallery.xhtml");
        Emulator.key(-2);
        zoom(2);
        String got = pageLog();
        // The request carries the image's whole URL encoded, query included, and zoom=2 for List
        // entry 2.
        assertTrue(got, got.contains("command=fullimg&url=" + ENC_SITE + "img%2Fdot.png%3Fw%3D40%26h%3D30%26s%3D7&zoom=2"));
        Document p = Emulator.page();
        assertEquals("Image 500%", p.title);
        // A 40x30 image at 500% is reported as 200x150, which is five times each side.
        assertTrue(Emulator.text(), Emulator.text().startsWith("dot.png?w=40&h=30&s=7") && Emulator.text().contains("(200x150, 500%)"));
        int img = imageAt(p), x = p.itemX[img];
        Emulator.key(-4);                               // pans sideways
        assertTrue(p.itemX[img] < x);
        // The opposite key brings the image back to its starting x.
        Emulator.key(-3);
        assertEquals(x, p.itemX[img]);
        // Command 12, which NavigationTest uses to go back, leaves the zoomed view before the next
        // zoom.
        Emulator.command(12);
        zoom(4);                                        // Fit to Screen
        p = Emulator.page();
        assertEquals("Image Fit to Screen", p.title);
        // Fit to Screen keeps the image no wider than BrowserCanvas.contentWidth.
        assertTrue(p.itemWidth[imageAt(p)] + " wide", p.itemWidth[imageAt(p)] <= BrowserCanvas.contentWidth);
    }

    @Test
    public void toNetdiskSendsTheFocusedUrlsToThePageServer() throws Exception {
        Emulator.start();
        pageLog();
        Emulator.key(-2);                               // a link of the start page (ext:): nothing sent
        Emulator.command(48);
        Emulator.openUrl(Emulator.SITE + "gallery.xhtml");
        Emulator.command(48);                           // nothing focused: nothing sent
        // Neither of the two attempts made a /command request.
        assertFalse(pageLog().contains("/command"));
        Emulator.key(-2);
        // With a gallery item focused, the saveto body carries the page URL, the link URL and the
        // image URL, each percent-encoded.
        Emulator.command(48);
        String got = pageLog();
        assertTrue(got, got.contains("\"body\": \"command=saveto&page_url=" + ENC_SITE + "gallery.xhtml&link_url=" + ENC_SITE
                + "page2.xhtml&img_url=" + ENC_SITE + "img%2Fdot.png%3Fw%3D40%26h%3D30%26s%3D7&"));
        assertEquals("To Netdisk", Emulator.page().title);
        assertTrue(Emulator.text(), Emulator.text().startsWith("Saved to Netdisk:\npage_url:") && Emulator.text().contains("Items on the Netdisk:"));
    }

    @Test
    public void bookmarkSyncAndDownloadAskThePageServer() throws Exception {
        Emulator.start();
        pageLog();
        Emulator.command(4);                            // bookmark manager, its menu › Sync
        Emulator.key(-6);
        Emulator.key('5');
        assertTrue(pageLog().contains("\"body\": \"command=sync_favo&"));
        assertTrue(flat(), flat().startsWith("Bookmarks kept on the server for this client: 0"));
        // Stores two bookmarks, Site and News, on the server for this client's cid, so the
        // download below has something to fetch.
        http(Emulator.PAGE_PORT, "/command", "command=uploadFavo&favoData=Site%7C%7Chttp%3A%2F%2Fa.test%2F%60News%7C%7Chttp%3A%2F%2Fb.test%2F%60");
        // Drops the log entry of that upload, so the check sees only the app's own request.
        pageLog();
        Emulator.key(-2);                               // Download (u:bsd)
        Emulator.key(-5);
        assertTrue(pageLog().contains("\"body\": \"command=downloadFavo&"));
        assertEquals("Bookmarks Downloaded", Emulator.page().title);
        assertTrue(flat(), flat().startsWith("Downloaded 2 bookmarks: Site News"));
    }

    @Test
    public void clearHistoryClearsTheChosenParts() throws Exception {
        Emulator.start();
        Emulator.openUrl(Emulator.SITE + "cookie");     // the page server keeps the site's cookie for this client
        pageLog();
        // The traffic count before clearing; it must be lower once Traffic Stats is cleared.
        long traffic = BrowserCanvas.totalTraffic;
        Emulator.command(34);                           // Input History, Traffic Stats, Cookies
        // The flags select List entries 1, 3 and 4, and the returned screen is the Alert shown
        // after the command.
        Displayable shown = pick("selectCmd", d -> ((List) d).setSelectedFlags(new boolean[] {false, true, false, true, true}));
        assertEquals("Cleared!", ((Alert) shown).getString());
        // Putting the browser back dismisses the Alert.
        Emulator.onUi(() -> WebClient.display.setCurrent(Emulator.browser()));
        // Clearing cookies sends a delck command to the page server for this client.
        assertTrue(pageLog().contains("\"body\": \"command=delck&"));
        assertTrue(Emulator.text(), Emulator.text().startsWith("Cleared 1 cookies"));
        assertEquals(0, Bookmarks.recentUrls.size());
        assertTrue(BrowserCanvas.totalTraffic < traffic);
        Emulator.command(8);                            // browsing history kept
        // The page shown by command 8 still lists the earlier cookie page, so browsing history was
        // kept.
        assertTrue(Emulator.text(), Emulator.text().contains("Cookie set"));
        Emulator.openUrl(Emulator.SITE + "cookie/show");
        assertTrue(Emulator.text(), Emulator.text().startsWith("Cookie: (none)"));
        assertTrue(Emulator.nav().history.size() > 1);
        Emulator.command(34);                           // Cache (the tabs' pages) and Browsing History
        pick("selectCmd", d -> ((List) d).setSelectedFlags(new boolean[] {true, false, true, false, false}));
        Emulator.onUi(() -> WebClient.display.setCurrent(Emulator.browser()));
        // Cookies were not selected this time, so no delck request was sent.
        assertFalse(pageLog().contains("delck"));
        // Only the current page remains in the navigator's history.
        assertEquals(1, Emulator.nav().history.size());
        assertEquals(1, Bookmarks.recentUrls.size());
        Emulator.command(8);
        // After browsing history is cleared, the page from command 8 no longer lists the cookie
        // pages.
        assertFalse(Emulator.text(), Emulator.text().contains("Cookie"));
    }
}
