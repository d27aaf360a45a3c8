/*
 * Drives the browser MIDlet in the emulator to check copying to and editing the clipboard, the two
 * themes, page information and image download. Each test starts the emulator and sends numbered
 * commands. pick then chooses entries on the screens those commands show: it selects a List entry
 * and passes the browser command held in the named field to its commandAction, on the UI thread,
 * then waits for idle. Results are read back from the current displayable, the alert text or
 * BrowserCanvas.historyList.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Jobs: copy and clipboard, themes, page info, download image. */
public class ToolsTest {
    static final String SITE = Emulator.SITE;

    @Test
    public void copyPutsTextLinkScreenOrPageOnTheClipboard() throws Exception {
        Emulator.start();
        Emulator.openUrl(SITE + "index.wml");
        Emulator.command(30);
        // No link has focus yet, so the first copy entry gets the alert with messages[12] instead
        // of a clip.
        pick("copyCmd", 0); // no text selected
        assertEquals(WebClient.messages[12], ((Alert) current()).getString());
        NavigationTest.focusLink("Form page");
        // Copy entries 0 to 3 are taken in turn, and each success shows messages[22]. The clip
        // list is newest first, so entry 3 ends at elementAt(0) and entry 0 at elementAt(3).
        for (int i = 0; i < 4; i++) {
            Emulator.command(30);
            pick("copyCmd", i);
            assertEquals(WebClient.messages[22], ((Alert) current()).getString());
        }
        java.util.Vector clips = BrowserCanvas.historyList; // newest first
        assertTrue(clips.elementAt(0).toString().startsWith("Welcome to the stand-in web site.\nForm page"));
        assertTrue(clips.elementAt(0).toString().endsWith("\nNext")); // page content
        // The screen clip must be a prefix of the page clip. Clip 0 cut to the length of clip 1
        // must equal clip 1.
        assertEquals(clips.elementAt(0).toString().substring(0, clips.elementAt(1).toString().length()), clips.elementAt(1)); // the screen
        assertFalse(clips.elementAt(1).toString().contains("Next")); // below the screen
        assertEquals(SITE + "form.wml", clips.elementAt(2));
        assertEquals("Form page", clips.elementAt(3));
    }

    @Test
    public void clipboardEditDeleteAndUrlBoxCopyPaste() throws Exception {
        Emulator.start();
        Emulator.command(2);
        TextBox box = (TextBox) current();
        Emulator.onUi(() -> box.setString("first clip"));
        pick(box, "saveClipCmd", -1); // Copy
        Emulator.onUi(() -> box.setString("second"));
        pick(box, "saveClipCmd", -1);
        // The Copy alert replaced the box on the display, so the box is reset and shown again
        // before Paste.
        Emulator.onUi(() -> { box.setString("go "); WebClient.display.setCurrent(box); }); // the alert is over
        pick(box, "pasteCmd", -1); // Paste: the clip list, then Ok inserts the chosen clip
        // Index 1 is the older clip, because "second" was saved last and sits at index 0. So the
        // box ends as "go first clip".
        pick("insertCmd", 1);
        assertSame(box, current());
        assertEquals("go first clip", box.getString());
        pick("backCmd", -1);
        Emulator.command(38);
        List clips = (List) current();
        pick("editCmd", 1);
        assertEquals("[1]", current().getTitle());
        Emulator.onUi(() -> ((TextBox) current()).setString("edited"));
        pick("saveEditCmd", -1);
        assertSame(clips, current());
        assertEquals("edited", clips.getString(1));
        int n = clips.size();
        pick("editCmd", 1);
        Emulator.onUi(() -> ((TextBox) current()).setString(""));
        // Saving an empty edit removes the clip, so the size drops from n to n - 1, and the delete
        // below makes it n - 2.
        pick("saveEditCmd", -1); // an empty text deletes the clip
        assertEquals(n - 1, clips.size());
        pick("deleteCmd", 0);
        assertEquals(n - 2, clips.size());
        pick("clearAllCmd", -1);
        assertEquals(0, clips.size());
        pick("backCmd", -1);
        Emulator.command(38);
        // With every clip cleared, command 38 shows an alert with messages[13] instead of the
        // list.
        assertEquals(WebClient.messages[13], ((Alert) current()).getString());
    }

    @Test
    public void nightAndClassicThemesRepaintTheBackground() throws Exception {
        Emulator.start();
        Emulator.command(-102);
        // The night theme gives 0x0b0c10. The classic theme below gives 0xf8f8ff, the same value
        // SettingsTest expects back in BrowserCanvas.backgroundColor.
        assertEquals(723984, backgroundPixel());
        Emulator.command(-101);
        assertEquals(16316671, backgroundPixel());
    }

    @Test
    public void pageInfoShowsTitleUrlAndTheFocusedImageOrLink() throws Exception {
        Emulator.start();
        Emulator.openUrl(SITE + "index.wml");
        NavigationTest.focusLink("Form page");
        Emulator.command(33);
        assertEquals("Title: Stub Site\nPage URL: " + SITE + "index.wml\nFocus Link URL: " + SITE + "form.wml", Emulator.text());
        Emulator.command(12);
        focusImage();
        Emulator.command(33);
        assertTrue(Emulator.text(), Emulator.text().contains("\nFocus Image URL: " + SITE + "img/dot.png"));
    }

    @Test
    public void downloadImageHandsItsUrlToThePlatform() throws Exception {
        Emulator.start();
        StringBuffer asked = new StringBuffer();
        // The platform request is seen here as a message, whose text carries the image URL that
        // the wait below looks for.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.append(text));
        Emulator.openUrl(SITE + "index.wml");
        focusImage();
        Emulator.command(46);
        assertTrue(Emulator.text(), Emulator.text().contains("dot.png"));
        NavigationTest.focusLink(WebClient.messages[15]); // Ok
        Emulator.key(NavigationTest.fire());
        Emulator.waitFor(() -> asked.indexOf(SITE + "img/dot.png") >= 0);
        assertSame(Emulator.browser(), WebClient.display.getCurrent()); // headless answers false: no exit
        assertNotNull(WebClient.instance);
    }

    static Displayable current() {
        return WebClient.display.getCurrent();
    }

    /** Picks the entry at index (if >= 0) on the current screen and gives the named command of the browser. */
    static void pick(String command, int index) throws Exception {
        pick(current(), command, index);
    }

    static void pick(Displayable d, String command, int index) throws Exception {
        Emulator.onUi(() -> {
            // An index below zero skips the selection, so d need not be a List, for example a
            // TextBox.
            if (index >= 0) ((List) d).setSelectedIndex(index, true);
            Emulator.browser().commandAction((Command) Emulator.field(Emulator.browser(), command), d);
        });
        Emulator.idle();
    }

    static void focusImage() throws Exception {
        int up = Emulator.browser().getKeyCode(javax.microedition.lcdui.Canvas.UP);
        // waitFor repeats this lambda, pressing UP each time, until PageNavigator.stringAt gives
        // non-null for the focused index.
        Emulator.waitFor(() -> { Emulator.key(up); return PageNavigator.stringAt(Emulator.page(), Emulator.page().focusIndex) != null; });
    }

    /** The colour drawn at the bottom right of the content area of the start page. */
    static int backgroundPixel() throws Exception {
        int[] rgb = new int[1];
        Emulator.onUi(() -> {
            Image img = Image.createImage(BrowserCanvas.screenWidth, BrowserCanvas.screenHeight);
            Emulator.browser().paint(img.getGraphics());
            // One pixel is read at x = contentWidth - 4 and y = contentBounds[0] - 4 of the
            // off-screen paint.
            img.getRGB(rgb, 0, 1, BrowserCanvas.contentWidth - 4, BrowserCanvas.contentBounds[0] - 4, 1, 1);
        });
        // The mask drops the alpha byte, so the result compares with plain 0xrrggbb values.
        return rgb[0] & 0xffffff;
    }
}
