import org.junit.Test;
public class ProbeT1Test {
    static String log(int port) throws Exception {
        return new String(new java.net.URL("http://127.0.0.1:" + port + "/_log?clear=1").openStream().readAllBytes(), "UTF-8");
    }
    @Test
    public void probe() throws Exception {
        Emulator.start();
        System.out.println("fontWeight=" + AppUtils.fontWeight + " url=" + Emulator.page().url + " text=" + Emulator.text());
        log(Emulator.SITE_PORT); log(Emulator.GATEWAY_PORT);
        Emulator.openUrl(Emulator.SITE + "index.wml");
        Thread.sleep(1000);
        System.out.println("url=" + Emulator.page().url + " pt=" + Emulator.page().pageType + "\nTEXT=" + Emulator.text());
        Document d = Emulator.page();
        for (int i = 0; i < d.count; i++) System.out.println(i + " t=" + d.types[i] + " st=" + d.subtypes[i] + " x=" + d.itemX[i] + " y=" + d.itemY[i] + " w=" + d.itemWidth[i] + " h=" + d.itemHeight[i]+ " s=" + d.styles[i] + " tg=" + d.targets[i]);
        System.out.println(d.fieldNames + " " + java.util.Arrays.toString(d.fieldValueIndex) + " " + java.util.Arrays.toString(d.slotIds) + " items=" + d.pageItems.size());
        System.out.println("SITE " + log(Emulator.SITE_PORT));
        System.out.println("GW " + log(Emulator.GATEWAY_PORT));
    }
}
