import static org.junit.Assert.*;

import org.junit.Test;

/** J1 start, J27 handler menu. */
public class StartTest {
    @Test
    public void startShowsTheStartPage() throws Exception {
        Emulator.start();
        assertSame(Emulator.browser(), WebClient.display.getCurrent());
        assertEquals("ext:startpage", Emulator.page().url);
    }
}
