/*
 * Backlight levels of the Backlight Setting select (an entry of -1 is "Off") and applyLevel, which
 * puts the chosen level into effect.
 */
import javax.microedition.lcdui.Display;

public final class Constants {
    /** Backlight level per select index; the last one (Off) is the default. */
    public static final int[] backlightValues = {100, 75, 50, 25, -1};

    /** Applies backlight level number index: on for a level, off for -1. */
    public static final void applyLevel(byte index) {
        if (index < 0 || index >= backlightValues.length) {
            return;
        }
        Display display = WebClient.display;
        if (display == null && WebClient.instance != null) {
            display = Display.getDisplay(WebClient.instance);
        }
        if (display != null) {
            display.flashBacklight(backlightValues[index] == -1 ? 0 : Integer.MAX_VALUE);
        }
    }
}
