import org.junit.Test;
import javax.microedition.lcdui.*;
public class ScratchT4Test {
    static String rows() { Document d = Emulator.page(); StringBuilder b = new StringBuilder(d.title + ":");
        for (int i = 0; i < d.count; i++) if (d.types[i] == -120) b.append(((Element) d.elements.elementAt(d.itemElement[i])).value).append(i == d.selectedIndex ? "*" : "").append("|");
        return b.toString(); }
    static void p(String s) throws Exception { System.out.println("=== " + s + " | cur=" + WebClient.display.getCurrent() + " nav=" + Emulator.nav().kind + " url=" + Emulator.page().url + " focus=" + Emulator.page().focusIndex+ " sel=" + Emulator.page().selectedIndex + "\n" + rows() + "\n" + Emulator.text()); }
    static void type(String s) throws Exception {
        Emulator.key(-5);
        Emulator.onUi(() -> { TextBox b = (TextBox) WebClient.display.getCurrent(); b.setString(s);
            Emulator.browser().commandAction(Emulator.browser().editOkCmd, b); });
        Emulator.idle();
    }
    static void menu(String keys) throws Exception { Emulator.key(-6); for (char c : keys.toCharArray()) Emulator.key(c); }
    @Test public void explore() throws Exception {
        Emulator.start();
        Emulator.command(4); p("open fav");
        menu("42"); type("News"); Emulator.key(-6); p("saved folder");
        menu("41"); type("Site"); Emulator.key(-2); type(Emulator.SITE + "index.wml"); Emulator.key(-6); p("saved bm");
        Emulator.key(-2); p("down"); menu("3"); p("stick");
        menu("1"); p("edit"); type("Home"); Emulator.key(-6); p("edited");
        Emulator.key(-2); Emulator.key(-5); p("into news");
        menu("41"); p("add in news"); type("Sub"); Emulator.key(-2); type(Emulator.SITE + "page.xhtml"); Emulator.key(-6); p("saved sub");
        Emulator.key(-7); p("return");
        Emulator.key(-2); menu("1"); p("edit folder"); type("Old"); Emulator.key(-6); p("edited folder");
        menu("2"); p("deleted");
        Emulator.key(-5); p("opened");
    }
}
