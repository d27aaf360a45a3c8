import static org.junit.Assert.*;

import java.net.URL;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Jobs: markup page, links and WML, forms, auto-reload, cookies, network setting (direct path). */
public class MarkupTest {
    /**
     * The clear=1 query empties the log on each fetch, so a bare call marks a starting point for
     * the next check.
     */
    static String log(int port) throws Exception {
        return new String(new URL("http://127.0.0.1:" + port + "/_log?clear=1").openStream().readAllBytes(), "UTF-8");
    }

    /** The focused element's text, else "[name]" of a form control; on a select list its option's label. */
    static String focused() {
        Document d = Emulator.page();
        // Only an item with type code 12 maps through itemElement to a form Element. A negative
        // focusIndex (nothing focused) or any other type leaves e null, and then only the
        // navigator's text is used.
        Element e = d.focusIndex < 0 || d.types[d.focusIndex] != 12 ? null : (Element) d.elements.elementAt(d.itemElement[d.focusIndex]);
        // In navigator kind 9 the first entry of options is returned instead of the item text;
        // that entry is an Object[] whose element 0 is the label.
        if (e != null && Emulator.nav().kind == 9) {
            return (String) ((Object[]) e.options.elementAt(0))[0];
        }
        String text = Emulator.nav().textOf(d, 0);
        // A form control with empty text reads as its decoded name in brackets. For example, a
        // control named color gives "[color]", which is what pick("[color]") matches. A null text
        // with no element becomes "null".
        return e != null && (text == null || text.isEmpty()) ? "[" + AppUtils.utf8ToString(e.name) + "]" : String.valueOf(text);
    }

    static void assertAlert(int message) {
        // The cast throws unless an Alert is the current screen.
        assertEquals(WebClient.messages[message], ((Alert) WebClient.display.getCurrent()).getString());
    }

    /** Key down until the focused element's text starts with text, then fire. */
    static void pick(String text) throws Exception {
        // Takes at most 25 steps with key code -2. Each Emulator.key waits for the navigator to go
        // idle, so focused() reads the focus after it has settled.
        for (int i = 0; i < 25 && !focused().startsWith(text); i++) {
            Emulator.key(-2);
        }
        // The message shows the wanted text and the last focused text if 25 steps were not enough.
        assertTrue(text + " / " + focused(), focused().startsWith(text));
        // 53 is the character '5', which fires the focused item here.
        Emulator.key(53);
    }

    static void waitText(String part) throws Exception {
        // Polls every 50 ms up to Emulator.waitFor's 20 s limit, for text that arrives after the
        // first idle, such as a load started by a timer.
        Emulator.waitFor(() -> Emulator.text().contains(part));
    }

    @Test
    public void typedWmlUrlShowsItsTextAndPlacesItsImage() throws Exception {
        Emulator.start();
        Emulator.openUrl(Emulator.SITE + "index.wml");
        assertTrue(Emulator.text().startsWith("Welcome to the stand-in web site."));
        Document d = Emulator.page();
        // Item 1 must have subtype 6; the size checks below are made on this item.
        assertEquals(6, d.subtypes[1]);
        Emulator.waitFor(() -> d.itemWidth[1] != 0); // the image's size comes with its data, after the text
        assertEquals(48, d.itemWidth[1]);
        assertEquals(32, d.itemHeight[1]);
        // Text item 2 must start at least the image's 32 pixel height below the image's top, so it
        // is laid out under the image and not over it.
        assertTrue(d.itemY[2] >= d.itemY[1] + 32);
        assertEquals(1, d.pageItems.size());
    }

    /** Direct-path answers: an HTTP error gives the error page, a redirect is followed, a file is offered. */
    @Test
    public void directPathErrorRedirectAndFile() throws Exception {
        Emulator.start();
        Emulator.openUrl(Emulator.SITE + "missing.wml");
        assertTrue(Emulator.text().startsWith("Error Code: 404\nNot Found"));
        // The reason phrase is percent-encoded in the query and must show on the page as the
        // accented text.
        Emulator.openUrl(Emulator.SITE + "status.wml?code=404&reason=N%C3%A3o%20achado");
        assertTrue(Emulator.text(), Emulator.text().startsWith("Error Code: 404\nN\u00e3o achado"));
        Emulator.openUrl(Emulator.SITE + "redirect.wml?to=index.wml");
        // After the redirect, the page's url is the target address and not redirect.wml.
        assertEquals(Emulator.SITE + "index.wml", Emulator.page().url);
        pick("Download a file");
        // A file link ends on a page that starts with message 43 followed by the file name.
        assertTrue(Emulator.text().startsWith(WebClient.messages[43] + ": sample.jar"));
    }

    /** A link from a WML deck to an XHTML page: the page server lays that page out. */
    @Test
    public void xhtmlAnswerOfTheSiteIsLaidOutByThePageServer() throws Exception {
        Emulator.start();
        Emulator.openUrl(Emulator.SITE + "index.wml");
        // Clears the page server's log, so the check below sees only the request made for the
        // link.
        log(Emulator.PAGE_PORT);
        pick("XHTML page");
        // A followed link is sent with method=0, like the typed page in PageServerTest, while the
        // form posted there uses method=1.
        assertTrue(log(Emulator.PAGE_PORT).contains("page.xhtml&method=0"));
        assertTrue(Emulator.text().startsWith("XHTML page\nThis page is laid out by"));
        assertEquals(0, Emulator.page().pageType);
    }

    @Test
    public void linksCardsPrevAndEvents() throws Exception {
        Emulator.start();
        Emulator.openUrl(Emulator.SITE + "index.wml");
        pick("Second card");
        assertTrue(Emulator.text().startsWith("This is the second card of the deck."));
        pick("Previous card");
        assertTrue(Emulator.text().startsWith("Welcome"));
        // t0 is taken before the link, so the elapsed time covers the deck's timer; the timer's
        // request must come more than 2.5 s later.
        long t0 = System.currentTimeMillis();
        pick("Timer page");
        waitText("(query) from = timer");
        assertTrue(System.currentTimeMillis() - t0 > 2500);
        pick("Site home page");
        pick("Onenterforward page");
        waitText("(query) from = enterforward");
        // The request made on entering forward carries the entering deck's URL as its Referer.
        assertTrue(Emulator.text().contains("Referer: " + Emulator.SITE + "enter.wml"));
        Emulator.openUrl(Emulator.SITE + "redirect.wml?to=echo%3Fprice%3D%24USD"); // the deck's $$ is one dollar sign
        assertTrue(Emulator.text(), Emulator.text().contains("(query) price = $USD\n"));
    }

    @Test
    public void formValuesAreEditedAndSentByPostAndGet() throws Exception {
        Emulator.start();
        Emulator.openUrl(Emulator.SITE + "form.wml");
        for (Object e : Emulator.page().elements) { // no option matches: the first, not the colour's index
            if ("size".equals(AppUtils.utf8ToString(((Element) e).name))) assertEquals(0, ((Element) e).selected[0]);
        }
        pick("tester");
        TextBox box = (TextBox) WebClient.display.getCurrent();
        assertEquals("tester", box.getString());
        box.setString("Ann Lee");
        // Presses the browser's private editOkCmd on the edit box, so the typed name goes into the
        // form.
        Emulator.onUi(() -> Emulator.browser().commandAction((Command) Emulator.field(Emulator.browser(), "editOkCmd"), box));
        pick("[color]");
        pick("Blue");
        pick("[agree]");
        pick("I agree");
        // Key -6 leaves the select screen; navigator kind 0 means the page itself is shown again.
        Emulator.key(-6);
        assertEquals(0, Emulator.nav().kind);
        log(Emulator.SITE_PORT);
        pick("Send (post)");
        assertTrue(Emulator.text().startsWith("Method: POST\nContent-Type: application/x-www-form-urlencoded"));
        assertTrue(Emulator.text().contains("\nname = Ann Lee\ncolor = blue\nagree = yes\n"));
        // The logged body shows the space in "Ann Lee" encoded as +, and the fields in form order.
        assertTrue(log(Emulator.SITE_PORT).contains("\"body\": \"name=Ann+Lee&color=blue&agree=yes\""));
        // 55 is the character '7', which NavigationTest uses to go back. This returns to the form,
        // still holding the edited values, before the GET send.
        Emulator.key(55);
        pick("Send (get)");
        assertTrue(Emulator.text().startsWith("Method: GET"));
        assertTrue(Emulator.text().contains("(query) name = Ann Lee\n(query) color = blue\n(query) agree = yes\n"));
    }

    /** The site's cookie comes back on the next request; set again, it replaces the old one. */
    @Test
    public void siteCookieIsSentBackAndReplaced() throws Exception {
        Emulator.start();
        Emulator.openUrl(Emulator.SITE + "index.wml");
        pick("Set a cookie");
        String first = setCookie();
        pick("Set the cookie again");
        // The second request shows the first cookie being sent back, before the site sets a new
        // one.
        assertTrue(Emulator.text().startsWith("Cookie received: " + first + "\n"));
        String second = setCookie();
        pick("Show cookies");
        // Only the newer value is sent, so the second cookie replaced the first instead of being
        // added beside it.
        assertTrue(Emulator.text().startsWith("Cookie: " + second + "\n"));
    }

    static String setCookie() {
        String text = Emulator.text();
        // 12 is the length of "Set-Cookie: ", so at points at the first character of the value,
        // and the value ends at the next newline.
        int at = text.indexOf("Set-Cookie: ") + 12;
        return text.substring(at, text.indexOf('\n', at));
    }

    /** Direct to the site; a wrong host's error page switches to Monternet (the gateway stand-in), where a redirect
     *  to the gateway itself is refused; Preferences "en" + Save switches back. */
    @Test
    public void networkSettingDirectOrThroughTheGateway() throws Exception {
        Emulator.start();
        // The direct setting, networkMode 1, is expected at the start; the last steps of this test
        // restore it.
        assertEquals(1, AppUtils.networkMode);
        log(Emulator.GATEWAY_PORT);
        Emulator.openUrl("http://no-such-host.invalid/x.wml");
        assertTrue(Emulator.text().startsWith("Error Code: 2\n"));
        // While direct, no request reached the gateway.
        assertEquals("", log(Emulator.GATEWAY_PORT));
        pick("Switch APN");
        assertEquals(0, AppUtils.networkMode);
        assertTrue(Emulator.text().startsWith("Cannot load\n"));
        // After the switch, the gateway log shows a request whose X-Online-Host header names the
        // page server's host and port.
        assertTrue(log(Emulator.GATEWAY_PORT).contains("\"X-Online-Host\": \"127.0.0.1:" + Emulator.PAGE_PORT + "\""));
        Emulator.openUrl(Emulator.SITE + "redirect.wml?to=http://127.0.0.1:" + Emulator.GATEWAY_PORT + "/index.wml");
        assertTrue(Emulator.text().startsWith("Error Code: 302\n"));
        String sent = log(Emulator.GATEWAY_PORT);
        // Splitting gives one more piece than there are matches, so length - 1 counts two requests
        // for redirect.wml, and none for the redirect's gateway target.
        assertEquals(2, sent.split("\"path\": \"/redirect.wml").length - 1);
        assertFalse(sent.contains("\"path\": \"/index.wml\""));
        Emulator.openUrl(Emulator.SITE + "index.wml");
        assertTrue(Emulator.text().startsWith("Welcome"));
        assertTrue(log(Emulator.GATEWAY_PORT).contains("\"X-Online-Host\": \"127.0.0.1:" + Emulator.SITE_PORT + "\""));
        Emulator.command(-100);
        pick("[en]");
        pick("Direct");
        Emulator.key(-6);
        // Saving with Direct ticked sets networkMode back to 1. The next load then reaches the
        // site port, and the gateway log stays empty.
        assertEquals(1, AppUtils.networkMode);
        log(Emulator.SITE_PORT);
        Emulator.openUrl(Emulator.SITE + "index.wml");
        assertTrue(log(Emulator.SITE_PORT).contains("\"path\": \"/index.wml\""));
        assertEquals("", log(Emulator.GATEWAY_PORT));
    }

    /** Auto-reload: only on WML pages and for 30..999 s. A valid number cannot be tested: AppUtils.parseIntValue's
     *  blanked startsWith("") prefix cuts two digits off every number, so "30" gives 0 (the alert). */
    @Test
    public void autoReloadRefusesOtherPagesAndWrongIntervals() throws Exception {
        Emulator.start();
        Emulator.command(9);
        // On the start page, the command shows alert 52 instead of a TextBox.
        assertAlert(52);
        Emulator.openUrl(Emulator.SITE + "index.wml");
        Emulator.command(9);
        TextBox box = (TextBox) WebClient.display.getCurrent();
        // 20 is below the 30 s minimum, so Ok (jumpCmd) on the interval box gives alert 54.
        box.setString("20");
        Emulator.onUi(() -> Emulator.browser().commandAction((Command) Emulator.field(Emulator.browser(), "jumpCmd"), box));
        assertAlert(54);
        // backCmd leaves the interval box.
        Emulator.onUi(() -> Emulator.browser().commandAction((Command) Emulator.field(Emulator.browser(), "backCmd"), box));
    }
}
