import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Jobs: start, handler menu, exit. */
public class StartTest {
    @Test
    public void startShowsTheStartPage() throws Exception {
        Emulator.start();
        assertSame(Emulator.browser(), WebClient.display.getCurrent());
        assertEquals("ext:startpage", Emulator.page().url);
    }

    @Test
    public void handlerMenuShowsAndClosesBackToTheBrowser() throws Exception {
        Emulator.start();
        Emulator.command(111);
        Form form = (Form) WebClient.display.getCurrent();
        assertEquals("Handler Menu", form.getTitle());
        Emulator.onUi(() -> Logger.instance.commandAction((Command) Emulator.field(Logger.instance, "backCommand"), form));
        Emulator.idle();
        assertSame(Emulator.browser(), WebClient.display.getCurrent());
    }

    /** Exit ends the emulator's MIDlet, which also stops its threads: so it runs in a JVM of its own, started with
     *  MicroEmulator's --quit (end the JVM when the MIDlet is destroyed); exit status 0 only comes from there. */
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Emulator.start();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                ExitMain.class.getName(), "target/test-" + Emulator.SITE_PORT + ".jad").inheritIO().start();
        assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    public static class ExitMain {
        public static void main(String[] a) throws Exception {
            new Thread(() -> org.microemu.app.Headless.main(new String[] {"--quit", "--appclassloader", "system",
                    "--propertiesjad", a[0], "WebClient"})).start();
            Emulator.waitFor(() -> WebClient.instance != null && WebClient.instance.showBrowser);
            Emulator.idle();
            Emulator.onUi(() -> Emulator.browser().performAction((byte) -127));
            Thread.sleep(10000);
            System.exit(2);
        }
    }
}
