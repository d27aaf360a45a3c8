import static org.junit.Assert.*;

import java.net.URL;
import javax.microedition.lcdui.Alert;
import org.junit.After;
import org.junit.Test;

/** Jobs: preferences, reset data. */
public class SettingsTest {
    static final String SITE = Emulator.SITE;

    /** The requests a stand-in got since the last call (its /_log, emptied). */
    static String log(int port) throws Exception {
        return new String(new URL("http://127.0.0.1:" + port + "/_log?clear=1").openStream().readAllBytes(), "UTF-8");
    }

    /** Down to the n-th control of the settings page, then the option steps away in its select list. */
    static void choose(int downs, int steps) throws Exception {
        for (int i = 0; i < downs; i++) Emulator.key(-2);
        Emulator.key(-5);
        for (int i = 0; i < Math.abs(steps); i++) Emulator.key(steps < 0 ? -1 : -2);
        Emulator.key(-5);
    }

    /** Waits for the alert the user sees, dismisses it and returns its text. */
    static String alert() throws Exception {
        Emulator.waitFor(() -> WebClient.display.getCurrent() instanceof Alert);
        String text = ((Alert) WebClient.display.getCurrent()).getString();
        Emulator.onUi(() -> WebClient.display.setCurrent(Emulator.browser()));
        Emulator.waitFor(() -> WebClient.display.getCurrent() == Emulator.browser());
        return text;
    }

    @After
    public void resetData() throws Exception {
        Emulator.command(52);
        alert();
    }

    @Test
    public void preferencesSaveDrivesWhatEachSettingDrives() throws Exception {
        Emulator.start();
        Emulator.command(-100);
        assertEquals(1, Emulator.nav().kind);
        assertEquals("Preferences", Emulator.page().title);
        choose(1, 2); // Font Size: Small -> Large
        choose(2, -2); // Image Setting: Low -> Off
        Emulator.key(-2);
        Emulator.key(-5); // Fullscreen ticked
        choose(2, 3); // User-Agent: Off -> OPERA
        Emulator.key(-6); // Save
        assertEquals("Saved", alert());
        assertEquals(0, Emulator.nav().kind);
        Emulator.home();
        log(Emulator.SITE_PORT);
        Emulator.openUrl(SITE + "index.wml");
        Emulator.waitFor(() -> !Emulator.nav().task.isAlive()); // its images would be fetched by now
        String got = log(Emulator.SITE_PORT);
        assertTrue(got, got.contains("\"User-Agent\": \"Opera/9.80 (J2ME/MIDP;") && !got.contains("/img/dot.png"));
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, AppUtils.getFont(Emulator.page().font).getSize()); // drawn in the large font
        Emulator.waitFor(() -> Emulator.page().viewBounds[1] == 0); // no title bar
    }

    @Test
    public void backDiscardsAndWapViaServerRoutesWmlThroughThePageServer() throws Exception {
        Emulator.start();
        for (int save = -7; save <= -6; save++) {
            Emulator.command(-100);
            for (int i = 0; i < 8; i++) Emulator.key(-2);
            Emulator.key(-5); // "WAP Acces via Server" ticked
            Emulator.key(save);
            if (save == -6) alert();
            log(Emulator.SITE_PORT + 1);
            Emulator.openUrl(SITE + "index.wml");
            assertEquals(save == -6, log(Emulator.SITE_PORT + 1).contains("index.wml"));
            Emulator.home();
        }
    }

    @Test
    public void resetDataPutsDefaultsBack() throws Exception {
        Emulator.start();
        Emulator.command(-102);
        assertTrue(BrowserCanvas.darkTheme);
        Emulator.command(-100);
        choose(6, 9); // User-Agent: FIREFOX
        Emulator.key(-6);
        alert();
        Emulator.command(52);
        assertEquals("Done!", alert());
        assertFalse(BrowserCanvas.darkTheme);
        assertEquals(0xf8f8ff, BrowserCanvas.backgroundColor);
        log(Emulator.SITE_PORT);
        Emulator.openUrl(SITE + "index.wml");
        String got = log(Emulator.SITE_PORT);
        assertTrue(got, got.contains("/index.wml") && !got.contains("Firefox"));
    }
}
