import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import org.junit.Test;

/** Jobs: history keys, tabs, shortcut menu, context menu, toggles, pointer. */
public class NavigationTest {
    static final String SITE = Emulator.SITE;

    @Test
    public void backForwardHomeRefreshAndSwipe() throws Exception {
        Emulator.start();
        Emulator.openUrl(SITE + "index.wml");
        focusLink("Next");
        Emulator.key('5');
        Emulator.command(12);
        assertEquals(SITE + "index.wml", Emulator.page().url);
        Emulator.command(11);
        assertTrue(Emulator.text().contains("chapter 1."));
        Emulator.key('7');
        assertEquals(SITE + "index.wml", Emulator.page().url);
        Emulator.key('9');
        assertEquals(SITE + "chapter?n=1", Emulator.page().url);
        Emulator.key('9'); // nothing ahead
        assertEquals(SITE + "chapter?n=1", Emulator.page().url);
        drag(20, 100, 100, 0); // swipe right: back
        assertEquals(SITE + "index.wml", Emulator.page().url);
        drag(150, 100, -100, 0);
        assertEquals(SITE + "chapter?n=1", Emulator.page().url);
        Emulator.command(-100); // Back on the first page of a child screen leaves it
        assertEquals(1, Emulator.nav().kind);
        Emulator.command(12);
        assertEquals(0, Emulator.nav().kind);
        Emulator.key('0');
        assertEquals("ext:startpage", Emulator.page().url);
    }

    @Test
    public void refreshResendsTheStoredRequest() throws Exception {
        Emulator.start();
        Emulator.openUrl(SITE + "form.wml");
        focusLink("Send (post)");
        Emulator.key(fire());
        assertTrue(Emulator.text(), Emulator.text().contains("Method: POST"));
        log(true);
        Emulator.key('*');
        Emulator.command(14);
        String log = log(false);
        assertEquals(log, 2, log.split("\"POST\", \"path\": \"/echo\"", -1).length - 1);
        assertTrue(log, log.contains("name=tester&color=green"));
        assertTrue(Emulator.text().contains("name = tester"));
        Emulator.openUrl(SITE + "page.xhtml"); // a page of the page server
        log(Emulator.PAGE_PORT, true);
        Emulator.key('*');
        assertTrue(log(Emulator.PAGE_PORT, false).contains("page.xhtml"));
        assertEquals("XHTML Page", Emulator.page().title);
    }

    @Test
    public void tabsOpenSwitchAndCloseButNeverTheLast() throws Exception {
        Emulator.start();
        Emulator.openUrl(SITE + "index.wml");
        Emulator.command(28); // nothing focused: no tab
        assertEquals(1, tabs().size());
        focusLink("Next");
        Emulator.command(28); // Open in Bkgnd
        assertEquals(2, tabs().size());
        assertEquals(SITE + "index.wml", Emulator.page().url);
        Emulator.key('3');
        assertEquals(SITE + "chapter?n=1", Emulator.page().url);
        Emulator.command(21);
        assertEquals(SITE + "index.wml", Emulator.page().url);
        Emulator.command(23); // New
        assertEquals(3, tabs().size());
        assertEquals("ext:startpage", Emulator.page().url);
        tap(BrowserCanvas.screenWidth / 2, 2); // middle of the tab strip
        assertEquals(SITE + "chapter?n=1", Emulator.page().url);
        Emulator.command(24); // Close
        assertEquals(2, tabs().size());
        Emulator.command(25); // Close Other
        assertEquals(1, tabs().size());
        Emulator.command(24);
        assertEquals(1, tabs().size());
        assertNotNull(Emulator.page());
        for (int i = 0; i < 15; i++) Emulator.command(23);
        assertEquals(14, tabs().size()); // at most 14
        Emulator.command(25);
    }

    @Test
    public void shortcutMenuOptionsAndDirectKeys() throws Exception {
        Emulator.start();
        Emulator.openUrl(SITE + "index.wml");
        Emulator.key('#');
        assertSame(bc("optionsMenu"), Emulator.nav().popup());
        Emulator.key('0'); // Enter URL
        assertEquals("URL", WebClient.display.getCurrent().getTitle());
        cancel();
        assertNull(Emulator.nav().popup());
        focusLink("Form page");
        shortcut('1'); // Open in Bkgnd
        assertEquals(2, tabs().size());
        assertEquals(SITE + "index.wml", Emulator.page().url);
        shortcut('3'); // New Tab
        assertEquals(3, tabs().size());
        assertEquals("ext:startpage", Emulator.page().url);
        shortcut('6'); // Close Current
        assertEquals(2, tabs().size());
        shortcut('5'); // Close Other
        assertEquals(1, tabs().size());
        for (char k : new char[] {'2', '4'}) { // Bookmarks, Add Bookmark: a child screen, left with the right soft key
            shortcut(k);
            assertEquals(k == '2' ? 5 : 6, Emulator.nav().kind);
            Emulator.key(-7);
            assertEquals(0, Emulator.nav().kind);
        }
        assertEquals(SITE + "form.wml", Emulator.page().url); // the background tab got the link
        Emulator.openUrl(SITE + "index.wml");
        shortcut('9'); // Top/Bottom
        assertTrue(Emulator.page().scrollY > 0);
        shortcut('9');
        assertEquals(0, Emulator.page().scrollY);
        Emulator.key('8'); // page down, then up
        assertTrue(Emulator.page().scrollY > 0);
        Emulator.key('2');
        assertEquals(0, Emulator.page().scrollY);
        Emulator.key('6'); // a step down, then up
        assertTrue(Emulator.page().scrollY > 0);
        Emulator.key('4');
        assertEquals(0, Emulator.page().scrollY);
        shortcut('8'); // Copy
        assertEquals(WebClient.messages[4], WebClient.display.getCurrent().getTitle());
        cancel();
    }

    @Test
    public void toggleImageAndFullscreen() throws Exception {
        Emulator.start();
        byte size = AppUtils.imageLevel;
        shortcut('*');
        assertEquals(size == 0 ? 3 : 0, AppUtils.imageLevel);
        assertTrue(WebClient.display.getCurrent() instanceof javax.microedition.lcdui.Alert);
        boolean full = AppUtils.fullscreen;
        int height = Emulator.page().viewHeight();
        shortcut('#'); // the title bar goes or comes back
        assertEquals(!full, AppUtils.fullscreen);
        Emulator.waitFor(() -> Emulator.page().viewHeight() == height + (full ? -1 : 1) * BrowserCanvas.barHeight);
        shortcut('#');
        shortcut('*'); // Off <-> Normal
        assertEquals(size == 0 ? 0 : 3, AppUtils.imageLevel);
        AppUtils.imageLevel = size;
        Emulator.waitFor(() -> Emulator.page().viewHeight() == height);
        Emulator.command(7); // a long page: the title bar hides while it is scrolled, also after a flip
        Emulator.key('8');
        Emulator.waitFor(() -> Emulator.page().viewHeight() == BrowserCanvas.contentBounds[0]);
        shortcut('#');
        shortcut('#');
        shortcut('9'); // to the top: the title bar is back
        Emulator.waitFor(() -> Emulator.page().scrollY == 0 && Emulator.page().viewHeight() == height);
    }

    @Test
    public void contextMenuFitsTheFocusAndItsItemsAct() throws Exception {
        Emulator.start();
        Emulator.openUrl(SITE + "index.wml");
        Emulator.key('1');
        assertSame(bc("pageMenu"), Emulator.nav().popup());
        Emulator.key('4'); // Page Info
        assertTrue(Emulator.text(), Emulator.text().contains(SITE + "index.wml"));
        Emulator.command(12);
        focusLink("Form page");
        Emulator.command(102);
        assertSame(bc("tabMenu"), Emulator.nav().popup());
        Emulator.key('1'); // Open in Bkgnd
        assertEquals(2, tabs().size());
        Emulator.command(25);
        ToolsTest.focusImage();
        Emulator.key('1');
        assertSame(bc("selectionMenu"), Emulator.nav().popup());
        Emulator.key('2'); // Dnld Image
        assertNull(Emulator.nav().popup());
        assertTrue(Emulator.text(), Emulator.text().contains("dot.png"));
    }

    @Test
    public void pointerTapsDragsAndPopupTaps() throws Exception {
        Emulator.start();
        Emulator.openUrl(SITE + "index.wml");
        Document page = Emulator.page();
        int[] r = Document.elementBounds(page, 2); // the "Form page" link
        tap(r[0] + 4, r[1] + page.viewBounds[1] + r[3] / 2);
        assertEquals(SITE + "form.wml", Emulator.page().url);
        tap(BrowserCanvas.screenWidth - 2, BrowserCanvas.contentBounds[0] + 4); // right soft key: Back
        assertSame(page, Emulator.page());
        drag(60, 150, 0, -40); // the page follows the finger
        int scrolled = page.scrollY;
        assertTrue(scrolled > 0);
        drag(BrowserCanvas.screenWidth - 2, 100, 0, -10); // on the scroll bar it moves the other way
        assertTrue(page.scrollY < scrolled);
        PopupMenu menu = (PopupMenu) bc("mainMenu");
        tap(2, BrowserCanvas.contentBounds[0] + 4); // left soft key: Menu
        assertSame(menu, Emulator.nav().popup());
        tapItem(menu, WebClient.menuLabels[0]); // Open
        assertSame(menu, Emulator.nav().popup());
        tapItem(menu, WebClient.menuLabels[8]); // Help
        assertNull(Emulator.nav().popup());
        assertEquals("ext:lp:lp_help", Emulator.page().url);
        Emulator.key('#'); // a popup anchored by its owner
        tapItem((PopupMenu) bc("optionsMenu"), WebClient.optionLabels[9]); // Top/Bottom
        assertTrue(Emulator.page().scrollY > 0);
        tap(2, BrowserCanvas.contentBounds[0] + 4);
        tap(BrowserCanvas.screenWidth - 5, 20); // outside the menu
        assertNull(Emulator.nav().popup());
        assertEquals("ext:lp:lp_help", Emulator.page().url);
    }

    // ---- helpers: a user's gestures ----

    /** # opens the shortcut menu, then the option's key. */
    static void shortcut(char key) throws Exception {
        Emulator.key('#');
        Emulator.key(key);
    }

    static Object bc(String field) {
        return Emulator.field(Emulator.browser(), field);
    }

    static Vector tabs() {
        return (Vector) bc("tabs");
    }

    /** Cancel on the screen shown over the browser. */
    static void cancel() throws Exception {
        Emulator.onUi(() -> Emulator.browser().commandAction((Command) bc("backCmd"), WebClient.display.getCurrent()));
    }

    static int fire() {
        return Emulator.browser().getKeyCode(Canvas.FIRE);
    }

    /** Moves the focus down with the DOWN key until the link with this text is focused. */
    static void focusLink(String label) throws Exception {
        int down = Emulator.browser().getKeyCode(Canvas.DOWN);
        for (int i = 0; i < 40; i++) {
            Document p = Emulator.page();
            if (p.focusIndex >= 0 && label.equals(Emulator.nav().textOf(p, 0))) return;
            Emulator.key(down);
        }
        fail("no link " + label);
    }

    static void tap(int x, int y) throws Exception {
        Emulator.onUi(() -> { Emulator.browser().pointerPressed(x, y); Emulator.browser().pointerReleased(x, y); });
        Emulator.idle();
    }

    /** A drag by dx, dy in two moves (a mostly horizontal one is a swipe). */
    static void drag(int x, int y, int dx, int dy) throws Exception {
        Emulator.onUi(() -> Emulator.browser().pointerPressed(x, y));
        for (int i = 1; i <= 2; i++) {
            Thread.sleep(60);
            int tx = x + dx * i / 2, ty = y + dy * i / 2;
            Emulator.onUi(() -> Emulator.browser().pointerDragged(tx, ty));
        }
        Emulator.onUi(() -> Emulator.browser().pointerReleased(x + dx, y + dy));
        Emulator.idle();
    }

    /** Taps the drawn item with this label (searched from the menu's root down). */
    static void tapItem(PopupMenu menu, String label) throws Exception {
        Bookmark[] hit = new Bookmark[1];
        Emulator.waitFor(() -> (hit[0] = find(((Bookmark) Emulator.field(menu, "root")).firstChild, label)) != null);
        tap(hit[0].left + hit[0].width / 2, hit[0].top + hit[0].height / 2);
    }

    static Bookmark find(Bookmark first, String label) {
        Bookmark b = first;
        do {
            if (label.equals(b.label) && b.width > 0) return b;
            Bookmark in = b.firstChild == null ? null : find(b.firstChild, label);
            if (in != null) return in;
        } while ((b = b.next) != first && b != null);
        return null;
    }

    static String log(boolean clear) throws Exception {
        return log(Emulator.SITE_PORT, clear);
    }

    static String log(int port, boolean clear) throws Exception {
        java.net.URL u = new java.net.URL("http://127.0.0.1:" + port + "/_log" + (clear ? "?clear=1" : ""));
        try (java.util.Scanner in = new java.util.Scanner(u.openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }
}
