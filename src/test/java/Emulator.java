/*
 * Test harness: starts the stand-ins of stubs/ and the real WebClient MIDlet in MicroEmulator's headless
 * mode, once per test JVM, and drives it the way the device does (commands and keys on the event thread).
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

final class Emulator {
    static final int SITE_PORT = Integer.getInteger("stubs.port", 28080), PAGE_PORT = SITE_PORT + 1, GATEWAY_PORT = SITE_PORT + 2;
    static final String SITE = "http://127.0.0.1:" + SITE_PORT + "/";
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            // back to one tab on the start page, whatever the last test left open
            onUi(() -> {
                PageNavigator tab = browser().activeTab();
                while (tab.child() != null) tab.child().dispose();
                if (nav().popup() != null) nav().popup().close();
                WebClient.display.setCurrent(browser());
                browser().checkUpdate();  // a config query that is due (after Reset Data) runs now, not mid-test
            });
            idle();
            command(25);
            home();
            return;
        }
        started = true;
        final Process stubs = new ProcessBuilder("python3", "stubs/servers.py", "" + SITE_PORT, "" + PAGE_PORT, "" + GATEWAY_PORT)
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stubs::destroy));
        final BufferedReader out = new BufferedReader(new InputStreamReader(stubs.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("stubs ready")) {
            System.out.println(line);
        }
        new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
        // the JAD of the build, pointed at the test ports
        String jad = new String(Files.readAllBytes(new File("target/WebClient.jad").toPath()), StandardCharsets.UTF_8)
                .replace(":18081/", ":" + PAGE_PORT + "/").replace(":18082", ":" + GATEWAY_PORT);
        File testJad = new File("target/test-" + SITE_PORT + ".jad");
        try (FileWriter w = new FileWriter(testJad)) { w.write(jad); }
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--propertiesjad", testJad.getPath(), "WebClient"})).start();
        waitFor(() -> WebClient.instance != null && WebClient.instance.showBrowser);
        idle();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /** Runs r on the MIDlet's event thread and waits for it. */
    static void onUi(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] err = new Throwable[1];
        WebClient.display.callSerially(() -> { try { r.run(); } catch (Throwable t) { err[0] = t; } finally { done.countDown(); } });
        done.await();
        if (err[0] != null) throw new AssertionError(err[0]);
    }

    static BrowserCanvas browser() { return WebClient.browser; }
    static PageNavigator nav() { return WebClient.browser.currentNavigator(); }
    static Document page() { return nav().selectedItem(); }

    /** Waits until the current navigator has no request running. */
    static void idle() throws Exception {
        Thread.sleep(100);
        waitFor(() -> !nav().isBusy());
        Thread.sleep(100);
    }

    static void command(int code) throws Exception {
        onUi(() -> browser().performAction((byte) code));
        idle();
    }

    static void key(int keyCode) throws Exception {
        onUi(() -> { browser().keyPressed(keyCode); browser().keyReleased(keyCode); });
        idle();
    }

    /** Open › Enter URL, type the address and press Ok. */
    static void openUrl(String url) throws Exception {
        command(2);
        onUi(() -> {
            javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) WebClient.display.getCurrent();
            box.setString(url);
            browser().commandAction((javax.microedition.lcdui.Command) field(browser(), "okCmd"), box);
        });
        idle();
    }

    /** A private member of the app, such as a Command the user picks on a screen. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text() { return nav().textOf(page(), 2); }

    static void home() throws Exception {
        command(1);
    }
}
