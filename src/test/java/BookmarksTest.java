/*
 * Drives the browser through Emulator with key codes, command numbers and direct command calls,
 * then checks the page it shows. Each test starts from Emulator.start(). The helpers rows, menu
 * and type rebuild the bookmark list from the Document, open the soft-key menu, and fill in the
 * TextBox that opens on a focused field. Tests cover the bookmark manager, the add-page form, page
 * history, URL-box history and help.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Jobs: bookmark manager, add the current page, history, help. */
public class BookmarksTest {
    static final String SITE = Emulator.SITE;

    /** The manager's list as drawn: title, then the rows (the selected one marked *). */
    static String rows() {
        Document d = Emulator.page();
        StringBuilder b = new StringBuilder(d.title + ":");
        for (int i = 0; i < d.count; i++) {
            // Only items of type -120 become rows. Each row shows the value of the element found
            // through itemElement, and a '*' marks the one at selectedIndex.
            if (d.types[i] == -120) b.append(((Element) d.elements.elementAt(d.itemElement[i])).value).append(i == d.selectedIndex ? "*|" : "|");
        }
        return b.toString();
    }

    /** Left soft key "Menu", then the items by their number keys. */
    static void menu(String keys) throws Exception {
        Emulator.key(-6);
        // Each digit is sent as its character code, so "41" means item 4, then item 1 of its
        // submenu.
        for (char c : keys.toCharArray()) Emulator.key(c);
    }

    /** Fire on the focused text field, type into its TextBox, Ok. */
    static void type(String s) throws Exception {
        Emulator.key(-5);
        // The text is set and editOkCmd is fired on the UI thread, just as the TextBox's Ok
        // command would be.
        Emulator.onUi(() -> {
            TextBox box = (TextBox) WebClient.display.getCurrent();
            box.setString(s);
            Emulator.browser().commandAction(Emulator.browser().editOkCmd, box);
        });
        Emulator.idle();
    }

    static void addBookmark(String name, String url) throws Exception {
        menu("41"); // Manage › Add Bookmark
        type(name);
        // Down moves focus from the name field to the URL field. The left soft key then saves the
        // form.
        Emulator.key(-2);
        type(url);
        Emulator.key(-6);
    }

    @Test
    public void managerAddsSticksEditsBrowsesDeletesAndOpens() throws Exception {
        Emulator.start();
        Emulator.command(4);
        assertEquals("Bookmark /:", rows());
        menu("42"); // Manage › Add Folder
        type("News");
        Emulator.key(-6);
        addBookmark("Site", SITE + "index.wml");
        // The folder and the bookmark are both listed, and the selection stays on News.
        assertEquals("Bookmark /:News*|Site|", rows());
        Emulator.key(-2);
        menu("3"); // Stick
        // Stick moves the selected row to the top, and the selection moves with it.
        assertEquals("Bookmark /:Site*|News|", rows());
        menu("1"); // Edit
        assertEquals("Title\nSite\nPath\n" + SITE + "index.wml", Emulator.text());
        type("Home");
        Emulator.key(-6);
        assertEquals("Bookmark /:Home*|News|", rows());
        Emulator.key(-2);
        Emulator.key(-5);
        // Down then fire opens News, so the new bookmark lands inside it, under the ".." up row.
        addBookmark("Sub", SITE + "page.xhtml"); // the form's folder defaults to the open one
        assertEquals("Bookmark /News/: .. |Sub*|", rows());
        Emulator.key(-7); // Return: up to the root
        // From the root, down selects News, which is then renamed to Old.
        Emulator.key(-2);
        menu("1");
        type("Old");
        Emulator.key(-6);
        assertEquals("Bookmark /:Home|Old*|", rows());
        menu("2"); // Delete, with what the folder holds
        assertEquals("Bookmark /:Home*|", rows());
        Emulator.key(-5);
        // Fire on a bookmark leaves the manager (kind back to 0) and loads its URL.
        assertEquals(0, Emulator.nav().kind);
        assertEquals(SITE + "index.wml", Emulator.page().url);
        assertTrue(Emulator.text().startsWith("Welcome to the stand-in web site."));
    }

    @Test
    public void emptyNameTapUpRowClearKeyDeleteAllAndReturn() throws Exception {
        Emulator.start();
        Emulator.openUrl("ext:lp:lp_favor");
        assertEquals(5, Emulator.nav().kind);
        menu("42");
        Emulator.key(-6); // Save with no name keeps the form
        // With an empty name the page stays on the form's own URL, and no folder is added.
        assertEquals("ext:lp:lp_favorac", Emulator.page().url);
        Emulator.key(-7);
        for (String name : new String[] {"A", "B", "C"}) {
            menu("42");
            type(name);
            Emulator.key(-6);
        }
        Document d = Emulator.page();
        // The screen point lies inside row C: its item x plus 4, and its item y minus the scroll
        // plus the view's top edge plus 2. With itemY 40, scrollY 0 and top 20, that gives y = 62.
        int x = d.itemX[2] + 4, y = d.itemY[2] - d.scrollY + d.viewBounds[1] + 2;
        Emulator.onUi(() -> { Emulator.browser().pointerPressed(x, y); Emulator.browser().pointerReleased(x, y); });
        Emulator.idle(); // a tap on C opens it
        assertEquals("Bookmark /C/: .. *|", rows());
        Emulator.key(-8); // the up row can't be deleted, edited or stuck
        menu("1");
        menu("3");
        assertEquals("Bookmark /C/: .. *|", rows());
        Emulator.key(-7);
        assertEquals("Bookmark /:A|B|C*|", rows());
        // Up moves the selection from C to B, which Clear then removes, and C ends up selected.
        Emulator.key(-1);
        Emulator.key(-8); // Clear deletes the selected row
        assertEquals("Bookmark /:A|C*|", rows());
        menu("43"); // Manage › Delete All
        assertEquals("Bookmark /:", rows());
        Emulator.key(-7); // Return on the root closes the manager
        assertEquals(0, Emulator.nav().kind);
        assertEquals("ext:startpage", Emulator.page().url);
    }

    @Test
    public void addCurrentPageFormSavesOrReturns() throws Exception {
        Emulator.start();
        Emulator.openUrl(SITE + "index.wml");
        Emulator.command(13);
        assertEquals(6, Emulator.nav().kind);
        // A new form fills in the page's title and URL and leaves Folder empty.
        assertEquals("Title\nStub Site\nPath\n" + SITE + "index.wml\nFolder", Emulator.text());
        // The screen is kept so that its private entries list can be read by reflection after the
        // form closes.
        FavoritesScreen screen = Emulator.nav().toolbar;
        Emulator.key(-6);
        assertEquals(0, Emulator.nav().kind);
        Vector entries = (Vector) Emulator.field(screen, "entries");
        assertEquals(1, entries.size());
        Bookmark saved = (Bookmark) entries.elementAt(0);
        // The flags 20 are 0x14, which holds the bit 0x10.
        assertEquals("Stub Site|" + SITE + "index.wml|20", saved.name + "|" + saved.url + "|" + saved.flags); // 0x10: a WML page
        Emulator.command(13);
        screen = Emulator.nav().toolbar;
        // Return closes a fresh form without saving, so that screen's list stays empty.
        Emulator.key(-7);
        assertEquals(0, Emulator.nav().kind);
        assertEquals(0, ((Vector) Emulator.field(screen, "entries")).size());
    }

    @Test
    public void historyListsTheLastFivePagesAndOpensThem() throws Exception {
        Emulator.start();
        for (int n = 1; n <= 6; n++) Emulator.openUrl(SITE + "chapter?n=" + n);
        Emulator.command(8);
        assertEquals("ext:lp:lp_history", Emulator.page().url);
        // Six pages were opened, but only the five newest are listed, newest first, so chapter 1
        // is absent.
        assertEquals(">> Chapter 6\n>> Chapter 5\n>> Chapter 4\n>> Chapter 3\n>> Chapter 2", Emulator.text());
        Emulator.key(-2);
        Emulator.key(-2);
        // Two down presses land on the second row, which opens chapter 5.
        Emulator.key(-5);
        assertEquals(SITE + "chapter?n=5", Emulator.page().url);
    }

    @Test
    public void urlBoxHistoryOffersTypedUrls() throws Exception {
        Emulator.start();
        Emulator.openUrl(SITE + "index.wml");
        Emulator.openUrl(SITE + "chapter?n=2");
        Emulator.openUrl(SITE + "index.wml"); // typed again: moves to the top, once
        Emulator.command(2);
        // historyCmd is fetched by reflection and fired on the URL TextBox opened by command 2.
        Emulator.onUi(() -> Emulator.browser().commandAction((Command) Emulator.field(Emulator.browser(), "historyCmd"), WebClient.display.getCurrent()));
        Emulator.waitFor(() -> WebClient.display.getCurrent() instanceof List);
        List list = (List) WebClient.display.getCurrent();
        assertEquals(SITE + "index.wml|" + SITE + "chapter?n=2", list.getString(0) + "|" + list.getString(1));
        Emulator.onUi(() -> {
            list.setSelectedIndex(1, true);
            Emulator.browser().commandAction((Command) Emulator.field(Emulator.browser(), "selectHistoryCmd"), list);
        });
        Emulator.waitFor(() -> WebClient.display.getCurrent() instanceof TextBox);
        // Choosing row 1 returns to the TextBox with that URL filled in, and okCmd then loads it.
        assertEquals(SITE + "chapter?n=2", ((TextBox) WebClient.display.getCurrent()).getString());
        Emulator.onUi(() -> Emulator.browser().commandAction((Command) Emulator.field(Emulator.browser(), "okCmd"), WebClient.display.getCurrent()));
        Emulator.idle();
        assertEquals(SITE + "chapter?n=2", Emulator.page().url);
    }

    @Test
    public void helpShowsTheKeyTableAndJumpsToSections() throws Exception {
        Emulator.start();
        Emulator.command(7);
        assertEquals("ext:lp:lp_help", Emulator.page().url);
        String text = Emulator.text();
        assertTrue(text, text.startsWith("New Features | Keys | Permissions"));
        assertTrue(text, text.contains("↓ Keys\n[ 0 ] Home\n[ 1 ] Context Menu\n"));
        assertTrue(text, text.contains("[ * ] Refresh\n[ # ] Shortcut\n↓ Permissions"));
        Emulator.key(-2);
        Emulator.key(-2);
        // Two down presses reach the "Keys" link at the top, and fire scrolls the same page to
        // that section instead of loading a new one.
        Emulator.key(-5); // "Keys" scrolls to its section
        assertTrue(Emulator.nav().textOf(Emulator.page(), 1).startsWith("↓ Keys\n[ 0 ] Home"));
        Emulator.command(12);
        assertEquals("ext:startpage", Emulator.page().url);
    }
}
