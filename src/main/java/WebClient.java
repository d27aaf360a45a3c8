/*
 * Starts the browser as a MIDlet. startApp only creates a Logger, and the real start-up runs on
 * the first onDismiss call, which gets the Display, shows a LoadingCanvas, initialises AppUtils
 * and builds the BrowserCanvas. The splash canvas's own thread later switches the display to the
 * browser and sets showBrowser. onDismiss reads that flag when the app resumes from a pause to
 * choose which screen to bring back. The static fields display, browser, instance and the label
 * arrays are shared with the other classes, which reach them through the class name.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet entry point.
public class WebClient extends MIDlet implements MenuListener
{

    /**
     * Set once on the first onDismiss call; LoadingCanvas uses it to make itself and the browser
     * current.
     */
    public static Display display;
    private boolean paused; // true if the app has been paused by the system
    private boolean firstRun = true;
    /**
     * Becomes true only in the splash thread's finally block; from then on, resumes show the
     * browser instead of the splash.
     */
    public boolean showBrowser = false;
    public static BrowserCanvas browser = null;
    public LoadingCanvas splash;
    /**
     * Assigned in the constructor so the splash thread, which holds no reference, can reach
     * showBrowser and splash.
     */
    public static WebClient instance;

    public static Logger controller;

    /**
     * Labels in these arrays are read by position, so empty strings hold slots open, and entries
     * must not be inserted or reordered without changing the indices that read them.
     */
    public static final String[] menuLabels = {"Open", "Navigate", "Tools", "Settings", "Exit", "Home", "Enter URL", "Bookmark", "Help", "Refresh", "Back", "Forward", "Preferences", "Copy", "Tab", "", "", "New Tab", "Close Tab", "Open in Bkgnd", "Bookmark", "", "Copy", "Selected Text", "Selected Link", "Current Screen", "", "Reset Data", "Clear History", "", "Zoom", "Page Content", "Close Other", "Close Tab", "History", "Context Menu", "Page Info", "Dnld Image", "Switch Tab", "Clipboard", "To Netdisk", "Classic", "Night", "Auto-Reload"};
    public static final String[] optionLabels = {"0.Enter URL", "1.Open in Bkgnd", "2.Bookmarks", "3.New Tab", "4.Add Bookmark", "5.Close Other", "6.Close Current", "7.Read-Link", "8.Copy", "9.Top/Bottom", "*.Toggle Image", "#.Toggle Screen"};
    public static final String[] commandLabels = {"Menu", "Cancel", "Save", "Forward", "Back", "Ok", "Return", "Select", "Clear", "Paste", "History", "Delete All", "Edit", "Copy", "Delete"};
    public static final String[] loadingMessages = {"Connecting ", "Recieving ", "Loading Image ", "Openning ", "Reloading ", "Loading Cache "};
    public static final String[] settingsLabels = {"Font Size", "Small", "Medium", "Large", "Off", "Micro", "Low", "Normal", "High", "Monternet", "Direct Internet", "Off", "On", "Image Setting", "Network Setting", "Page Sementation", "Pre-load", "Fullscreen", "", "", "User-Agent", "WAP Acces via Server", "", "Off", "Off", "", "Backlight Setting", "Off"};
    public static final String[] helpText = {"Home", "Context Menu", "Page Up", "Switch Tab", "Scroll Up", "Ok", "Scroll Down", "Back", "Page Down", "Forward", "Refresh", "Shortcut", "New Features", "Keys", "Permissions", "Contact", "Version Info", "Operation", "Page load support, less waiting time.", "Performance", "Further enhanced response speed", "Bookmark Management", "Bookmark interface now supports focus cycle.", "", "", "1.Multiple \"Internet Connection Notice\", to configure it:", "In program files, find", "\u201cAster\u201d", "select Options", "\"Permissions\",\"Internet Access\"", ",then set to", "\"Always Alllowed\"", "and start.", "Official Website: ", "Forum: ", "Phone: 000-00000000", "E-mail: support@aster.example", "Return", "Online Help"};
    public static final String[] messages = {"Switch APN", "Reset", "Enter URL", "Search", "Select", "Browse..", "History", "Submit", "File Unavailable", "Trafic Stats:", "Camera", "Switch", "Failed", "Empty Clipboard!", "Image Size:", "Ok", "Notice", " 1", " 2", "ed to Image Off", "ed to Image On", "Page Info", "Done!", "Failed!", "No Record!", "Page URL:", "Focus Image URL:", "Focus Link URL:", "Title:", "", "", "", "Download", "Cache", "Input History", "Browsing History", "Traffic Stats", "Cookies", "Cleared!", "", "Error", "Original", "Fit to Screen", " File Name", "", "", "", "Cancel", " Download with Built-in Browser", " Tips", " Aster will exit to use Built-in Browser", " View File Contents", "Page Unsupported to Auto-Reload", "Refresh Interval (Seconds)", "Refresh Interval (30-999)", "Saved", "Tip: If Network Fails, Reset Data, Switch APN, check HandlerUI Settings.", "Tip: Network Timeout, Minimize some Tabs, or Restart Aster."};
    public static final String[] nextLabels = {"Next", "[Next]", "Next", "[Next]", "Next Page|", ">>Next", ">>Next Page|", "Next", "[Next]", "[->>]", ">>", "[>>]", ">", "[>]", "Next Chapter", "[Next Chapter]", "Next Chapter", "[Next Chapter]", "Next Section", "[Next Section]"};
    public static final String[] strings = {"Bookmark", "Menu", "Return", "", "", "Add Bookmark", "Add Folder", "Manage", "Edit", "Delete", "Delete All", "", "", "Title", "Path", "Save", "Edit", "Change Folder", "Ok", "Folder", "", "Sync", "Stick", "Back"};

    /**
     * Indexed by LoadingCanvas phase: 1 and 2 are set in onDismiss, 3 and 4 stop the splash
     * thread, and 5 is drawn by the font check screen.
     */
    public static final String[] statusMessages = {"", "Checking Network", "Loading Homepage ", "Cancelled", "Loaded", "Checking Device Font"};

    public WebClient()
    {
        instance = this;
    }

    public void onDismiss()
    {
        // firstRun makes the initialisation run once, even though onDismiss may be called again on
        // every resume.
        if (firstRun)
        {
            firstRun = false;
            try
            {
                display = Display.getDisplay(this);
                // The display must be fetched first, because the LoadingCanvas constructor makes
                // itself current through it and starts its repaint thread.
                splash = new LoadingCanvas();
                AppUtils.initPlatform();
                boolean errorStatus = AppUtils.isEmpty(BrowserCanvas.cookieHeader);
                // Phase 2 is chosen only when the cookie header passes the error check and there
                // is at least one entry; otherwise phase 1 is shown.
                if (!errorStatus && AppUtils.getEntryCount() > 0)
                {
                    splash.setPhase(2);// Loading Homepage
                }
                else
                {
                    splash.setPhase(1);// Checking Network
                }
                browser = new BrowserCanvas(this);
                // The same error flag that chose the phase is handed to loadConfig.
                browser.loadConfig(errorStatus);
            }
            catch (Throwable err)
            {
                // Any start-up failure skips straight to making the browser reference current.
                display.setCurrent(browser);
            }
        }
        // On a resume the previous screen is restored; a first call not preceded by pauseApp skips
        // this block.
        if (paused)
        {
            if (showBrowser)
            {
                // A null or still-loading current screen is replaced by the browser; any other
                // screen is set again so it reappears.
                if (display.getCurrent() == null || (display.getCurrent() instanceof LoadingCanvas))
                {
                    display.setCurrent(browser);
                }
                else
                {
                    display.setCurrent(display.getCurrent());
                }
            }
            else
            {
                if (splash != null)
                {
                    display.setCurrent(splash);
                }
            }
        }
        // Cleared last, so the next restore happens only after another pauseApp.
        paused = false;
    }

    protected void pauseApp()
    {
        paused = true;
    }

    protected void destroyApp(boolean unconditional)
    {
        // Runs whether or not the exit is unconditional; destruction is never refused.
        BrowserCanvas.resetState();
    }

    public void startApp()
    {
        // MIDP calls startApp again on each resume, so a new Logger is created every time.
        controller = new Logger(this);
    }

    public void onRefresh()
    {
    }
}
