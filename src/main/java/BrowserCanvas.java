/*
 * Drives the browser's full-screen canvas. It keeps the tabs as PageNavigator objects and routes
 * key, pointer and menu commands to the current navigator. It builds the LCDUI text boxes and
 * lists it shows, starts page loads as Task objects, and paints the bars, scroll bar, tab strip
 * and popups around the navigator's own painting. loadConfig must run after construction, since it
 * restores saved lists, builds the popup menus and opens the first tab that activeTab and
 * currentNavigator rely on. Much state is static and shared, such as layout metrics, the clip list
 * and request strings, and paint also delivers held keys.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Registers itself as the command listener of the canvas and of each TextBox and List it creates,
 * so commandAction tells screens apart by the Displayable's class and by which Command object
 * fired.
 */
public final class BrowserCanvas extends Canvas implements CommandListener {
	
	public WebClient webClient = null;
	public Display display = null;
	
	/**
	 * Tabs in display order. openTab refuses a fifteenth and closeTab never removes the last one,
	 * so after loadConfig at least one navigator is present; activeIndex stays -1 until a tab
	 * opens in the foreground.
	 */
	private Vector tabs = new Vector(4);
	private int activeIndex = -1;
	
	/**
	 * Reset to 0 at each pointer press and set to 1 once a drag has switched pages, after which
	 * the rest of that drag no longer scrolls.
	 */
	private byte swipeState;
	
	public static int fontSize;
	public int fontHeight;
	public static int barHeight;
	
	/**
	 * Set by updateLayoutMode: 0 or 2 without pointer input, 4 or 1 with it, the second value of
	 * each pair when AppUtils.fullscreen is on. layout and paint place the bars from it, and mode
	 * 2 leaves no bottom bar.
	 */
	public byte layoutMode = 0;
	
	private static final byte LAYOUT_MULTI_TAB = 4;
	private static final byte LAYOUT_FULL_COMPAT = 1;
	private static final byte LAYOUT_LIMITED = 2;
	
	public static byte scrollBarWidth = 4;
	
	public static boolean darkTheme;
	/**
	 * RGB value used to clear areas; the theme commands -102 and -101 swap it between this value
	 * and one other.
	 */
	public static int backgroundColor = 16316671;
	
	public boolean multiTab = false;
	
	public PopupMenu mainMenu = null;
	public PopupMenu pageMenu = null;
	public PopupMenu tabMenu = null;
	public PopupMenu selectionMenu = null;
	
	private PopupMenu optionsMenu = null;
	
	private static Document welcomePage = null;
	
	/**
	 * Saved text clips, newest first and capped at 10 by saveClip; loadConfig refills it from
	 * saved data and the clip list shows, edits and inserts them.
	 */
	public static Vector historyList = new Vector(6);
	/**
	 * Prefills the URL box opened by command 2 and is emptied when bookmark history is cleared.
	 */
	public static String currentUrl = "";
	
	public SessionStore store = new SessionStore();
	/**
	 * Screens to return to: a TextBox or List is pushed before a sub-list or editor is shown, and
	 * the matching insert, save, cancel, select or back command pops it.
	 */
	public Stack navStack = new Stack();
	
	public static String channelCode = null;
	public static boolean channelValid = false;
	
	private Document startPage = null;
	
	/**
	 * Eight slots that clearImageCache nulls after settings changes, rotation and memory
	 * reclaiming.
	 */
	private Image[] imageCache = new Image[8];
	
	/**
	 * Decoded images keyed by AppUtils.hashKey values; created by the first putImage and trimmed
	 * by pruneImages to the images visible on a page.
	 */
	private Hashtable imageMap;
	
	/**
	 * Several commands share a label and type, and commandAction tells them apart only by object
	 * identity, so each needs its own instance.
	 */
	Command menuCmd = new Command(WebClient.commandLabels[0], Command.OK, 1);
	Command popupCancelCmd = new Command(WebClient.commandLabels[1], Command.OK, 1);
	Command stopCmd = new Command(WebClient.commandLabels[1], Command.OK, 1);
	Command saveCmd = new Command(WebClient.commandLabels[2], Command.OK, 1);
	Command listCancelCmd = new Command(WebClient.commandLabels[1], Command.OK, 1);
	Command goBackCmd = new Command(WebClient.commandLabels[4], Command.OK, 1);
	Command listOkCmd = new Command(WebClient.commandLabels[5], Command.OK, 1);
	
	Command editOkCmd = new Command(WebClient.commandLabels[5], Command.OK, 1);
	
	private Command okCmd = new Command(WebClient.commandLabels[5], Command.OK, 1);
	private Command zoomCmd = new Command(WebClient.commandLabels[5], Command.OK, 1);
	private Command copyCmd = new Command(WebClient.commandLabels[5], Command.OK, 1);
	private Command selectCmd = new Command(WebClient.commandLabels[5], Command.OK, 1);
	
	private Command historyCmd = new Command(WebClient.commandLabels[10], Command.OK, 5);
	
	Command saveClipCmd = new Command(WebClient.commandLabels[13], Command.OK, 3);
	Command clearCmd = new Command(WebClient.commandLabels[8], Command.OK, 3);
	Command pasteCmd = new Command(WebClient.commandLabels[9], Command.OK, 3);
	/**
	 * Used by text boxes and lists alike; from a List it also empties navStack before returning to
	 * the canvas.
	 */
	Command backCmd = new Command(WebClient.commandLabels[1], Command.CANCEL, 99);
	
	private Command jumpCmd = new Command(WebClient.commandLabels[5], Command.OK, 99);
	
	private Command insertCmd = new Command(WebClient.commandLabels[5], Command.OK, 1);
	private Command deleteCmd = new Command(WebClient.commandLabels[14], Command.OK, 2);
	private Command clearAllCmd = new Command(WebClient.commandLabels[11], Command.OK, 4);
	
	private Command backToListCmd = new Command(WebClient.commandLabels[6], Command.CANCEL, 5);
	private Command editCmd = new Command(WebClient.commandLabels[12], Command.OK, 1);
	
	private Command saveEditCmd = new Command(WebClient.commandLabels[5], Command.OK, 1);
	private Command cancelEditCmd = new Command(WebClient.commandLabels[6], Command.CANCEL, 1);
	
	private Command selectHistoryCmd = new Command(WebClient.commandLabels[5], Command.OK, 1);
	
	/**
	 * Added to item coordinates when paint draws the focus frame.
	 */
	public static int offsetY;
	public static int offsetX;
	public static long lastPaintTime = 0L;
	
	private Worker worker = null;
	private Thread workerThread = null;
	
	/**
	 * Key handed from the input callbacks to paint. keyState 0 is idle, 1 a press that arrived
	 * while another key was pending, 2 a held key being repeated; stateCounter counts every change
	 * made through setKeyState.
	 */
	private int pendingKey = 0;
	public byte keyState = 0;
	private int stateCounter = 0;
	
	/**
	 * Repeat emulation state: 1 lets keyPressed arm a one-second timer, 2 blocks that while a
	 * second key is down until the next release, and 3, set by keyRepeated, stops emulation for
	 * good because nothing in this class resets it.
	 */
	private byte keyRepeatState = 1;
	
	private Timer keyTimer = null;
	private int heldKey = 0;
	
	/**
	 * Milliseconds during which reclaimMemory refuses to run again after a pass that could not
	 * free enough.
	 */
	private static final long GC_COOLDOWN = 8000L;
	/**
	 * Largest total heap size seen by availableMemory; available memory is measured against it
	 * rather than against the current total.
	 */
	public static long memoryHighMark = 0L;
	private static long lastGcTime = 0L;
	private static boolean gcThrottled = false;
	
	/**
	 * Bit set of regions the next paint must redraw; paint copies and zeroes it at the start, and
	 * a value of 0 redraws everything.
	 */
	public int repaintFlags = 0;
	
	private static final int REPAINT_CONTENT_FRAMES = 2;
	private static final int REPAINT_MENU_AREA = 4;
	private static final int REPAINT_SOFT_KEYS = 8;
	private static final int REPAINT_POPUPS = 16;
	private static final int REPAINT_FULL = REPAINT_CONTENT_FRAMES | REPAINT_MENU_AREA | REPAINT_SOFT_KEYS | REPAINT_POPUPS;
	
	/**
	 * A release within this many pixels of the press on both axes counts as a tap.
	 */
	private static final int SWIPE_THRESHOLD = 10;
	
	private short pressX = 0;
	private short pressY = 0;
	private short dragX = 0;
	private short dragY = 0;
	private long lastDragTime = 0L;
	
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * contentWidth is the screen width less the scroll bar; contentHeight is the top of the bottom
	 * bar less topOffset.
	 */
	public static int contentWidth = 0;
	public static int contentHeight = 0;
	public static int topOffset = 0;
	/**
	 * Every layout case zeroes pageOffsets. tabBarBounds[1] is the tab strip's bottom, 3 when
	 * several tabs are open and 0 otherwise, and pointerReleased uses it to detect taps on the
	 * strip.
	 */
	private static int[] pageOffsets = new int[]{0, 0};
	private static int[] tabBarBounds = new int[]{0, 0};
	/**
	 * contentBounds[0] is the top y of the bottom bar and [1] its bottom; layout mode 2 makes them
	 * equal, leaving no bar.
	 */
	public static int[] contentBounds = new int[]{0, 0};
	
	public static String referer = "";
	public static String cookieHeader = "";
	public static String userAgent = "";
	public static String lastError = "";
	public static String phoneUserAgent = Task.labels[1];
	public static short capabilityFlags = 0;
	public static String imei;
	public static int totalTraffic = 0;
	public static String lastQuery = "";
	public static String lastHint = "";
	public static String lastTag = "";
	public static byte flagByte = 0;
	
	public static String versionTag = "71";
	
	/**
	 * Sets up screen metrics only; menus, tabs and saved data come later from loadConfig.
	 */
	public BrowserCanvas(WebClient client) {
		this.webClient = client;
		this.display = WebClient.display;
		setFullScreenMode(true);
		setCommandListener(this);
		repaintAll();
		// Bit 1 of capabilityFlags records possible touch input, bit 4 a display with two or fewer
		// alpha levels.
		if (hasPointerEvents() || AppUtils.reloadFlag) {
			capabilityFlags |= 1;
		}
		if (display.numAlphaLevels() <= 2) {
			capabilityFlags |= 4;
		}
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Up to 128x160 the scroll bar is 6 or 3 pixels and up to 176x220 it is 7 or 3, chosen
		// only by AppUtils.reloadFlag, which the first pointer press sets. Larger screens get 8
		// with pointer events or that flag, otherwise 4.
		if (screenWidth <= 128 && screenHeight <= 160) {
			scrollBarWidth = AppUtils.reloadFlag ? (byte) 6 : (byte) 3;
		} else if (screenWidth <= 176 && screenHeight <= 220) {
			scrollBarWidth = AppUtils.reloadFlag ? (byte) 7 : (byte) 3;
		} else {
			scrollBarWidth = !hasPointerEvents() && !AppUtils.reloadFlag ? (byte) 4 : (byte) 8;
		}
		// updateLayoutMode must run before layout, whose bar geometry depends on layoutMode;
		// adjustSpacing then widens PageWriter defaults on wide screens.
		updateLayoutMode();
		layout();
		adjustSpacing();
	}
	
	/**
	 * Restores persisted lists, builds the menus and the first tab, then either advances the
	 * splash or forces a configuration query. The background task in finally starts even when
	 * something above throws.
	 */
	public final void loadConfig(boolean force) {
		try {
			// channelValid is true only when the m_ch application property is non-empty.
			channelValid = AppUtils.notEmpty(channelCode = this.webClient.getAppProperty("m_ch"));
			ByteArrayInputStream stream = null;
			DataInputStream input = null;
			try {
				// The saved record is read in a fixed order: one skipped byte, a count byte and
				// then flags, name and url per bookmark, the traffic int, a count byte of clip
				// strings, a count byte of recent URLs, and finally Task's own section. A read
				// failure stops there and keeps the lists already refilled.
				byte[] saved = AppUtils.loadBookmarks();
				stream = new ByteArrayInputStream(saved);
				input = new DataInputStream(stream);
				Bookmarks.historyEntries.removeAllElements();
				input.skip(1L);
				byte recordCount = input.readByte();
				for (int i = 0; i < recordCount; ++i) {
					Bookmark entry;
					(entry = new Bookmark()).flags = input.readByte();
					entry.name = input.readUTF();
					entry.url = input.readUTF();
					Bookmarks.historyEntries.addElement(entry);
				}
				totalTraffic = input.readInt();
				historyList.removeAllElements();
				byte clipCount = input.readByte();
				for (int i = 0; i < clipCount; ++i) {
					historyList.addElement(input.readUTF());
				}
				Bookmarks.recentUrls.removeAllElements();
				byte inputCount = input.readByte();
				for (int i = 0; i < inputCount; ++i) {
					Bookmarks.recentUrls.addElement(input.readUTF());
				}
				Task.load(input);
			} catch (Exception e) {
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (stream != null) {
						stream.close();
					}
				} catch (Exception e) {
				}
			}
			// Items with a null parent are top-level groups. Each leaf's byte code matches a case
			// of performModeAction, for example 1 for the start page, 2 for the URL box and 14 for
			// reload; text in parentheses is only appended to the label.
			this.mainMenu = new PopupMenu(this);
			String[] labels = WebClient.menuLabels;
			Bookmark fileMenu = this.mainMenu.addItem(labels[0], (byte) 0, null);
			Bookmark viewMenu = this.mainMenu.addItem(labels[1], (byte) 0, null);
			Bookmark tabsMenu = this.mainMenu.addItem(labels[14], (byte) 0, null);
			Bookmark toolsMenu = this.mainMenu.addItem(labels[2], (byte) 0, null);
			Bookmark settingsMenu = this.mainMenu.addItem(labels[3], (byte) 0, null);
			Bookmark networkMenu = this.mainMenu.addItem("Network", (byte) 0, null);
			// Code 111 makes performModeAction show Logger.instance before its switch, whose
			// default then ignores the code.
			this.mainMenu.addItem("Handler Menu", (byte) 111, networkMenu);
			this.mainMenu.addItem(labels[4], (byte) -127, null);
			this.mainMenu.addItem(labels[5] + "(0)", (byte) 1, fileMenu);
			this.mainMenu.addItem(labels[6] + "(#+0)", (byte) 2, fileMenu);
			this.mainMenu.addItem(labels[7] + "(#+2)", (byte) 4, fileMenu);
			this.mainMenu.addItem(labels[34], (byte) 8, fileMenu);
			this.mainMenu.addItem(labels[8], (byte) 7, fileMenu);
			this.mainMenu.addItem(labels[11] + "(9)", (byte) 11, viewMenu);
			this.mainMenu.addItem(labels[10] + "(7)", (byte) 12, viewMenu);
			this.mainMenu.addItem(labels[9] + "(*)", (byte) 14, viewMenu);
			this.mainMenu.addItem(labels[20] + "(#+4)", (byte) 13, viewMenu);
			this.mainMenu.addItem(labels[35] + "(1)", (byte) 102, viewMenu);
			this.mainMenu.addItem(labels[38] + "(3)", (byte) 21, tabsMenu);
			this.mainMenu.addItem(labels[17], (byte) 23, tabsMenu);
			this.mainMenu.addItem(labels[19], (byte) 28, tabsMenu);
			this.mainMenu.addItem(labels[18] + "(#+6)", (byte) 24, tabsMenu);
			this.mainMenu.addItem(labels[32] + "(#+5)", (byte) 25, tabsMenu);
			this.mainMenu.addItem(labels[22] + "(#+8)", (byte) 30, toolsMenu);
			this.mainMenu.addItem(labels[30], (byte) 36, toolsMenu);
			this.mainMenu.addItem(labels[37], (byte) 46, toolsMenu);
			this.mainMenu.addItem(labels[39], (byte) 38, toolsMenu);
			this.mainMenu.addItem(labels[28], (byte) 34, toolsMenu);
			this.mainMenu.addItem(labels[36], (byte) 33, toolsMenu);
			this.mainMenu.addItem(labels[40], (byte) 48, toolsMenu);
			this.mainMenu.addItem(labels[12], (byte) -100, settingsMenu);
			this.mainMenu.addItem(labels[41], (byte) -101, settingsMenu);
			this.mainMenu.addItem(labels[42], (byte) -102, settingsMenu);
			this.mainMenu.addItem(labels[43], (byte) 9, settingsMenu);
			this.mainMenu.addItem(labels[27], (byte) 52, settingsMenu);
			// The page, tab and selection popups reuse main-menu codes through addMenuItems, where
			// codes without a case, such as 22, 47 and 61, add nothing.
			this.pageMenu = new PopupMenu(6, 1, this);
			addMenuItems(this.pageMenu, new int[]{23, 24, 13, 33});
			this.tabMenu = new PopupMenu(8, 1, this);
			addMenuItems(this.tabMenu, new int[]{28, 24, 30, 22, 47, 13, 33});
			this.selectionMenu = new PopupMenu(8, 1, this);
			addMenuItems(this.selectionMenu, new int[]{36, 46, 61, 28, 22, 24, 13, 33});
			// Option ids -1001 to -1012, one per optionLabels entry; command 120 shows this popup.
			this.optionsMenu = new PopupMenu(12, -125, this, true);
			this.optionsMenu.addItem(WebClient.optionLabels[0], -1001, (byte) 0, null);
			this.optionsMenu.addItem(WebClient.optionLabels[1], -1002, (byte) 0, null);
			this.optionsMenu.addItem(WebClient.optionLabels[2], -1003, (byte) 0, null);
			this.optionsMenu.addItem(WebClient.optionLabels[3], -1004, (byte) 0, null);
			this.optionsMenu.addItem(WebClient.optionLabels[4], -1005, (byte) 0, null);
			this.optionsMenu.addItem(WebClient.optionLabels[5], -1006, (byte) 0, null);
			this.optionsMenu.addItem(WebClient.optionLabels[6], -1007, (byte) 0, null);
			this.optionsMenu.addItem(WebClient.optionLabels[7], -1008, (byte) 0, null);
			this.optionsMenu.addItem(WebClient.optionLabels[8], -1009, (byte) 0, null);
			this.optionsMenu.addItem(WebClient.optionLabels[9], -1010, (byte) 0, null);
			this.optionsMenu.addItem(WebClient.optionLabels[10], -1011, (byte) 0, null);
			this.optionsMenu.addItem(WebClient.optionLabels[11], -1012, (byte) 0, null);
			// welcomePage is static, so it is built once and shared by each tab opened with type
			// 0; it is an empty written page with URL ext:wt.
			if (welcomePage == null) {
				(welcomePage = new Document()).setMode(1);
				welcomePage.setUrl("ext:wt");
				welcomePage.pageType = 4;
				try {
					PageWriter writer;
					(writer = PageWriter.create(welcomePage)).startPage(0);
					writer.flushLine((byte) 0);
					writer.finishPage();
					writer.clearTextBuffer();
				} catch (Exception e) {
				}
			}
			AppUtils.checkImageSupport();
			// Type 3 opens the first tab in the foreground on a freshly rebuilt start page, which
			// sets activeIndex to 0.
			this.openTab((byte) 3, null, (byte) -1, (byte) 0);
			// The configuration query is skipped when not forced and saved entries exist, when
			// there is no client, or when the splash reports cancelRequest -1; those cases move
			// the splash to phase 4 instead.
			if (!force && AppUtils.getEntryCount() > 0 || this.webClient == null || this.webClient.splash.cancelRequest == -1) {
				this.showScreen(4);
			} else {
				this.queryConfig(true);
			}
		} catch (Exception e) {
		} finally {
			this.startBackgroundTask();
		}
	}
	
	/**
	 * Returning to the canvas drops any held key so paint stops repeating it, then forces a full
	 * redraw.
	 */
	protected final void showNotify() {
		try {
			this.keyState = 0;
			this.cancelKeyTimer();
			this.repaintAll();
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Ignores non-positive sizes and sizes equal to the current ones; layout re-reads the real
	 * size itself.
	 */
	protected final void sizeChanged(int width, int height) {
		if (width == screenWidth && height == screenHeight || width <= 0 || height <= 0) {
			return;
		}
		this.layout();
		adjustSpacing();
	}
	
	/**
	 * Hands the phase to the splash when one exists; otherwise it only redraws the canvas.
	 */
	public final void showScreen(int screen) {
		if (this.webClient != null && this.webClient.splash != null) {
			this.webClient.splash.setPhase(screen);
		} else {
			this.repaintAll();
		}
	}
	
	/**
	 * Runs the daily configuration query without forcing it; true when a request was started.
	 */
	public final boolean checkUpdate() {
		return this.queryConfig(false);
	}
	
	// Queries the server configuration at most once a day unless forced.
	private boolean queryConfig(boolean force) {
		// The timestamp is stored before the request starts, so even a failed query waits the full
		// 86,400,000 ms, 24 hours, before the next try. The request goes to the active tab with
		// request type 5.
		if (System.currentTimeMillis() - AppUtils.lastConfigQuery > 86400000L || force) {
			AppUtils.lastConfigQuery = System.currentTimeMillis();
			open(null, "command/command=null?ctype=cd_query", null, 0, null, 5, -1);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Parses a stored page image into page with a PageLoader bound to navigator, skipping the
	 * first four bytes of data. Null data leaves page untouched and still returns true; any
	 * exception returns false.
	 */
	private final boolean loadPage(Document page, byte[] data, PageNavigator navigator) {
		try {
			if (data != null) {
				ByteArrayInputStream stream = new ByteArrayInputStream(data, 4, data.length - 4);
				InputBuffer input = new InputBuffer((byte) 0, stream);
				page.status = 29913;
				PageLoader loader;
				(loader = new PageLoader(this, navigator, page, input, 2)).parse();
				loader.setRefreshing(true);
				input.close();
				stream.close();
				loader.finish();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * True when nothing is stored under key or the stored url differs from value; a null key or
	 * value gives false, so a missing argument never counts as a change.
	 */
	public static boolean isFieldChanged(String key, String value) {
		if (key == null || value == null) {
			return false;
		}
		Bookmark entry;
		String stored = (entry = AppUtils.loadEntry(key)) == null ? null : entry.url;
		return !value.equals(stored);
	}
	
	/**
	 * The start page is created once per canvas with state bit 16, which reload checks so it is
	 * never reloaded. rebuild clears it and refills it from the stored lp_navi entry or, when none
	 * exists, from a built-in page with a help link and a message; focus and selection then reset
	 * to item 0.
	 */
	public final Document getStartPage(boolean rebuild) {
		if (this.startPage == null) {
			this.startPage = new Document();
			this.startPage.state |= 0x10;
			this.startPage.pageType = 2;
			this.startPage.flags = 1;
			this.startPage.setUrl("ext:startpage");
		}
		if (rebuild) {
			this.startPage.clear(true);
			this.startPage.setUrl("ext:startpage");
			Bookmark navigation;
			if ((navigation = AppUtils.loadEntry("lp_navi")) == null) {
				Document page = this.startPage;
				try {
					page.pageType = 2;
					PageWriter writer;
					(writer = PageWriter.create(page)).startPage(3);
					writer.flushLine((byte) 1);
					writer.addUipLink();
					writer.addLink(WebClient.menuLabels[8], "ext:lp:lp_help");
					writer.newLine();
					writer.addText(WebClient.messages[56]);
					writer.finishPage();
					writer.clearTextBuffer();
				} catch (Exception e) {
				}
			} else {
				this.loadPage(this.startPage, (byte[]) navigation.data, this.activeTab());
			}
			this.startPage.focusIndex = (short) (this.startPage.selectedIndex = (short) 0);
		}
		return this.startPage;
	}
	
	/**
	 * Appends items in the order of commands, each with its menu label. Code 24 uses labels[33]
	 * here instead of the main menu's labels[18], and a null menu is ignored.
	 */
	private static void addMenuItems(PopupMenu menu, int[] commands) {
		if (menu == null) {
			return;
		}
		String[] labels = WebClient.menuLabels;
		for (int i = 0; i < commands.length; ++i) {
			switch (commands[i]) {
				case 13:
					menu.addItem(labels[20] + "(#+4)", (byte) 13, null);
					break;
				case 23:
					menu.addItem(labels[17], (byte) 23, null);
					break;
				case 24:
					menu.addItem(labels[33], (byte) 24, null);
					break;
				case 28:
					menu.addItem(labels[19], (byte) 28, null);
					break;
				case 30:
					menu.addItem(labels[13] + "(#+8)", (byte) 30, null);
					break;
				case 33:
					menu.addItem(labels[36], (byte) 33, null);
					break;
				case 36:
					menu.addItem(labels[30], (byte) 36, null);
					break;
				case 46:
					menu.addItem(labels[37], (byte) 46, null);
			}
		}
	}
	
	/**
	 * Without pointer events and before any pointer press, fullscreen gives mode 2 and otherwise
	 * 0; with touch, fullscreen gives 1 and otherwise 4. Each call also starts another background
	 * Worker.
	 */
	private final void updateLayoutMode() {
		fontSize = AppUtils.fontIndex;
		this.fontHeight = AppUtils.defaultFontIndex;
		byte mode;
		if (!hasPointerEvents() && !AppUtils.reloadFlag) {
			mode = (byte) (AppUtils.fullscreen ? 2 : 0);
		} else {
			mode = (byte) (AppUtils.fullscreen ? 1 : 4);
		}
		this.layoutMode = mode;
		this.startBackgroundTask();
	}
	
	/**
	 * Without a parent the child opens under the current navigator, which may itself already be a
	 * child; exceptions from openChild are swallowed.
	 */
	private void attachChild(PageNavigator parent, PageNavigator child) {
		try {
			if (parent == null) {
				this.currentNavigator().openChild(child);
			} else {
				parent.openChild(child);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * barHeight is the font line height plus four pixels. A 16-pixel font on a 240x320 screen
	 * gives barHeight 20, contentBounds {300, 320} and contentHeight 300 in modes 0, 1 and 4,
	 * while mode 2 sets both bounds and contentHeight to 320.
	 */
	private void layout() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		int lineHeight = AppUtils.getFontHeight(fontSize);
		// multiTab is recomputed here; paint calls layout again whenever the tab count crosses
		// between one and several.
		this.multiTab = this.tabs.size() > 1;
		barHeight = lineHeight + 2 + 2;
		switch (this.layoutMode) {
			case 0:
			case 4:
				contentBounds[0] = screenHeight - barHeight;
				contentBounds[1] = screenHeight;
				pageOffsets[0] = 0;
				pageOffsets[1] = 0;
				topOffset = pageOffsets[1];
				contentHeight = contentBounds[0] - topOffset;
				break;
			case 1:
				pageOffsets[0] = 0;
				pageOffsets[1] = 0;
				contentBounds[0] = screenHeight - barHeight;
				contentBounds[1] = screenHeight;
				topOffset = 0;
				contentHeight = contentBounds[0] - topOffset;
				break;
			case 2:
				pageOffsets[0] = 0;
				pageOffsets[1] = 0;
				contentBounds[0] = contentBounds[1] = screenHeight;
				topOffset = 0;
				contentHeight = contentBounds[0] - topOffset;
		}
		contentWidth = screenWidth - scrollBarWidth;
	}
	
	/**
	 * Raises the PageWriter defaults to 4 only on screens at least 240 pixels wide; narrower
	 * screens keep the values already set.
	 */
	private static void adjustSpacing() {
		if (screenWidth >= 240) {
			PageWriter.defaultAlign = 4;
			PageWriter.defaultSpacing = 4;
			PageWriter.defaultWrap = 4;
		}
	}
	
	/**
	 * Appends a navigator and returns it, or null when tabs is null or already holds 14.
	 * background 0 makes it active, since the old size is the new tab's index. type picks the
	 * first page: 0 the welcome page, 1 and 4 the current start page, 2 a null entry, 3 a rebuilt
	 * start page; types 0 and 4 then load url in the new tab.
	 */
	private PageNavigator openTab(byte type, String url, byte linkMode, byte background) {
		if (this.tabs == null) {
			return null;
		}
		int count;
		if ((count = this.tabs.size()) >= 14) {
			return null;
		}
		if (background == 0) {
			this.activeIndex = count;
		}
		PageNavigator navigator = new PageNavigator(this);
		this.tabs.insertElementAt(navigator, count);
		switch (type) {
			case 0:
				navigator.addItem(welcomePage);
				break;
			case 1:
			case 4:
				navigator.addItem(this.getStartPage(false));
				break;
			case 2:
				navigator.addItem(null);
				break;
			case 3:
				navigator.addItem(this.getStartPage(true));
		}
		navigator.restoreCommands();
		if (type == 0 || type == 4) {
			this.open(navigator, url, null, linkMode, null);
		}
		return navigator;
	}
	
	/**
	 * Takes the same arguments and gives the same result as openTab.
	 */
	private PageNavigator openTabWithUrl(byte type, String url, byte linkMode, byte background) {
		return openTab(type, url, linkMode, background);
	}
	
	/**
	 * Acts only when the focused item is a type 4 link; background 1 keeps the current tab active,
	 * 0 switches to the new one. Links whose URL is img are ignored, and the favourites URL opens
	 * as tab type 4 so the tab starts on the start page before loading it.
	 */
	private void openLinkInTab(byte background) {
		PageNavigator navigator;
		if ((navigator = this.currentNavigator()) == null) {
			return;
		}
		Document page;
		if ((page = navigator.selectedItem()) == null) {
			return;
		}
		short focus;
		if ((focus = page.focusIndex) >= 0 && focus <= page.count - 1) {
			byte type = page.types[focus];
			byte subtype = page.subtypes[focus];
			if (type != 4) {
				return;
			}
			if (subtype == 0) {
				// Subtype 0 links get PageNavigator.writeText with a fixed value before opening,
				// as command 62 also does.
				PageNavigator.writeText(page, page.focusIndex, 13639824);
			}
			Object[] link;
			String url;
			if ("img".equals(url = (String) (link = PageNavigator.fieldsOf(page))[0])) {
				return;
			}
			byte tabType = (byte) (url.equals("ext:lp:lp_favor") ? 4 : 0);
			this.openTabWithUrl(tabType, url, ((Byte) link[1]).byteValue(), background);
		}
	}
	
	/**
	 * Disposes and removes the tab at index. Out-of-range indexes and the last remaining tab are
	 * ignored, and activeIndex is left as it is, so callers clamp it afterwards.
	 */
	private void closeTab(int index) {
		if (index >= 0 && index < this.tabs.size() && this.tabs.size() != 1) {
			((PageNavigator) this.tabs.elementAt(index)).dispose();
			this.tabs.removeElementAt(index);
		}
	}
	
	/**
	 * Walks from the end so each removal shifts only tabs already visited. With four tabs and
	 * activeIndex 2, tabs 3, 1 and 0 close, the active tab ends at index 0, and the clamp below
	 * turns activeIndex 2 into 0.
	 */
	private void closeOtherTabs() {
		if (this.tabs.size() <= 1) {
			return;
		}
		for (int i = this.tabs.size() - 1; i >= 0; --i) {
			if (i != this.activeIndex) {
				this.closeTab(i);
			}
		}
		if (this.activeIndex >= this.tabs.size()) {
			this.activeIndex = this.tabs.size() - 1;
		}
	}
	
	/**
	 * When the active tab has a child navigator, for example one attached for settings or a select
	 * list, input goes to that child instead of the tab.
	 */
	public final PageNavigator currentNavigator() {
		PageNavigator tab;
		return (tab = this.activeTab()).child() == null ? tab : tab.child();
	}
	
	/**
	 * Null when activeIndex is out of range, as before the first foreground tab opens.
	 */
	public final PageNavigator activeTab() {
		return this.activeIndex >= 0 && this.activeIndex < this.tabs.size() && this.tabs != null ? (PageNavigator) this.tabs.elementAt(this.activeIndex) : null;
	}
	
	/**
	 * Moves by step with wrap-around, so +1 from the last of three tabs lands on 0 and -1 from 0
	 * lands on 2. A real change calls pruneImages(null), which finds no visible set and so empties
	 * imageMap.
	 */
	private void switchTab(byte step) {
		if (this.tabs.size() == 1) {
			return;
		}
		int index;
		if ((index = this.activeIndex + step) < 0) {
			index = this.tabs.size() - 1;
		}
		if (index > this.tabs.size() - 1) {
			index = 0;
		}
		if (this.activeIndex != index) {
			this.pruneImages(null);
		}
		this.activeIndex = index;
	}
	
	/**
	 * Empty text and text over 2048 bytes in the platform encoding get the same refusal alert.
	 * Otherwise the text is inserted first and the oldest clip dropped once 10 are stored; the
	 * alert returns to next, or to the current screen when next is null.
	 */
	private final void saveClip(String text, Displayable next) {
		if (AppUtils.isEmpty(text)) {
			this.showAlert(WebClient.messages[12], next);
		} else if (text.getBytes().length > 2048) {
			this.showAlert(WebClient.messages[12], next);
		} else {
			if (historyList.size() >= 10) {
				historyList.removeElementAt(historyList.size() - 1);
			}
			historyList.insertElementAt(text, 0);
			this.showAlert(WebClient.messages[22], next);
		}
	}
	
	/**
	 * Notifies the worker only when its queue, slot 0 of worker.data, holds requests; the lock is
	 * that same data array the worker was built with.
	 */
	public final void wakeWorker() {
		if (this.worker != null && ((Object[]) this.worker.data)[0] != null && ((Vector) ((Object[]) this.worker.data)[0]).size() > 0) {
			Worker current;
			synchronized ((current = this.worker).data) {
				current.data.notify();
			}
		}
	}
	
	/**
	 * Starts a maximum-priority type 1 Worker with data {queue, this} on first use or after its
	 * thread has ended. Each request added to the queue is {int[]{width, height}, page, key,
	 * options}; no notify happens here, wakeWorker does that.
	 */
	public final void queueImage(Document page, Object key, int width, int height, int[] options) {
		try {
			if (this.worker == null || !this.workerThread.isAlive()) {
				Object[] args = new Object[]{new Vector(), this};
				this.worker = new Worker((byte) 1, args);
				this.workerThread = new Thread(this.worker);
				this.workerThread.setPriority(Thread.MAX_PRIORITY);
				this.workerThread.start();
			}
		} catch (Exception e) {
		}
		((Vector) ((Object[]) this.worker.data)[0]).addElement(new Object[]{new int[]{width, height}, page, key, options});
	}
	
	/**
	 * Same as pruneImages(null), which keeps no images at all.
	 */
	public final void pruneImages() {
		this.pruneImages(null);
	}
	
	// Drops cached images that are not visible on the given page.
	public final void pruneImages(Document page) {
		// Removes every key missing from the visible set; a null set, as for a null page or one
		// with pageType bit 2, removes them all.
		if (this.imageMap != null && !this.imageMap.isEmpty()) {
			Hashtable visible = this.collectVisibleImages(page);
			Enumeration keys = this.imageMap.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if (visible != null && visible.containsKey(key)) {
					continue;
				}
				this.imageMap.remove(key);
			}
			if (visible != null) {
				visible.clear();
			}
		}
	}
	
	/**
	 * Gathers keys of images whose items overlap the viewport from (0, scrollY) with size
	 * contentWidth by viewHeight, and records scrollY as lastScrollY. Returns null for a null
	 * page, pageType bit 2 or no imageMap.
	 */
	private Hashtable collectVisibleImages(Document page) {
		if (page != null && !AppUtils.hasBits(page.pageType, 2) && this.imageMap != null) {
			Hashtable visible = new Hashtable(32);
			int scrollY = page.scrollY;
			int width = contentWidth;
			int height = page.viewHeight();
			short first = 0;
			int last = page.count - 1;
			page.lastScrollY = page.scrollY;
			// Pages for which AppUtils.isErrorStatus is false limit the scan to the item range
			// from boundsOf and end it at the first item lying wholly below the viewport; the
			// others scan all items and use type 14 entries to skip ahead.
			if (!AppUtils.isErrorStatus(page)) {
				short[] range;
				first = (range = PageNavigator.boundsOf(page))[2];
				last = range[3];
			}
			for (int index = first; index <= last; ++index) {
				int[] bounds;
				if (!AppUtils.rectsOverlap((bounds = Document.elementBounds(page, index))[0], bounds[1], bounds[2], bounds[3], 0, scrollY, width, height)) {
					if (AppUtils.isErrorStatus(page)) {
						if (page.types[index] == 14) {
							if (page.itemElement[index] <= 0) {
								return visible;
							}
							// Setting index to itemElement minus one makes the loop's increment
							// resume at the item itemElement names; a value of zero or less ends
							// the scan.
							index = page.itemElement[index] - 1;
						}
					} else if (bounds[1] > scrollY + height) {
						return visible;
					}
				} else if (page.types[index] == 14 && (page.data[page.offsets[index]] & 1) != 0) {
					if (page.itemElement[index] == -1) {
						return visible;
					}
					index = page.itemElement[index] - 1;
				} else if (AppUtils.isMenuKey(page.types[index], page.subtypes[index])) {
					int hasSize = 0;
					int imageWidth = 0;
					int imageHeight = 0;
					short slot;
					try {
						int offset = page.offsets[index];
						if (page.types[index] == 4) {
							offset += 4;
						}
						// The data read here is an int image id, after four extra bytes for type 4
						// items, then a string, then a flag byte. Flag 1 is followed by a packed
						// int whose top 12 bits are the width and low 20 bits the height, so (100
						// << 20) | 80 gives 100 by 80. An id mapped to slot -1 or unreadable data
						// skips the item.
						int imageId = AppUtils.readInt(page.data, offset);
						if ((slot = page.fieldValueIndex[imageId]) == -1) {
							continue;
						}
						offset += 4;
						int position = offset + ((Integer) AppUtils.readString(page.data, offset)[1]).intValue();
						if (page.data[position++] == 1) {
							int size;
							imageWidth = (size = AppUtils.readInt(page.data, position)) >>> 20;
							imageHeight = size & 0xfffff;
							hasSize = 1;
						}
					} catch (Exception e) {
						continue;
					}
					byte[] image;
					if ((image = (byte[]) page.pageItems.elementAt(slot)) != null) {
						// Without a stored size the item's on-page bounds are used, so the same
						// image drawn at another size gets another key.
						Long key = AppUtils.hashKey(image, slot, hasSize != 0 ? imageWidth : bounds[2], hasSize != 0 ? imageHeight : bounds[3]);
						visible.put(key, key);
					}
				}
			}
			return visible;
		}
		return null;
	}
	
	/**
	 * Null for a null key or before any image was stored.
	 */
	public final Image getImage(Object key) {
		return this.imageMap != null && key != null ? (Image) this.imageMap.get(key) : null;
	}
	
	/**
	 * Null keys and images are ignored; the map is created on first use.
	 */
	public final void putImage(Object key, Object image) {
		if (key != null && image != null) {
			if (this.imageMap == null) {
				this.imageMap = new Hashtable();
			}
			this.imageMap.put(key, image);
		}
	}
	
	private void cancelKeyTimer() {
		if (this.keyTimer != null) {
			this.keyTimer.cancel();
			this.keyTimer = null;
		}
	}
	
	private boolean isRepeating() {
		return this.keyState == 2;
	}
	
	/**
	 * Updates key and state together under the canvas lock and counts the change.
	 */
	private synchronized void setKeyState(int key, int state) {
		this.pendingKey = key;
		this.keyState = (byte) state;
		++this.stateCounter;
	}
	
	/**
	 * Turns a held key into repeat state 2, repainting only on the first repeat so paint starts
	 * delivering it. Keys 8, 48, 53, 55, 57 and 42 never repeat, and when AppUtils.deviceType is
	 * -1 or 4 only keys 1, 2, 5, 6, 50, 52, 54 and 56 do.
	 */
	public final void handleKeyRepeat(int key) {
		try {
			if (key == 8 || key == 48 || key == 53 || key == 55 || key == 57 || key == 42 || (AppUtils.deviceType == -1 || AppUtils.deviceType == 4) && key != 1 && key != 6 && key != 2 && key != 5 && key != 50 && key != 52 && key != 54 && key != 56) {
				return;
			}
			if (this.keyState != 2) {
				this.setKeyState(key, 2);
				this.repaintAll();
			} else {
				this.setKeyState(key, 2);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Delivers the pending key with state 1; exceptions are dropped so paint's finally block can
	 * finish.
	 */
	private void repeatKey(int key) {
		try {
			this.dispatchKey(key, 1);
		} catch (Exception e) {
		}
	}
	
	/**
	 * With no key pending the press reaches the navigator at once with state 0; otherwise it is
	 * stored as pending with state 1 for paint to deliver. An OutOfMemoryError triggers a 100 KiB
	 * reclaim instead of propagating.
	 */
	private void pressKey(int key) {
		try {
			if (this.keyState != 0) {
				this.setKeyState(key, 1);
			} else {
				this.dispatchKey(key, 0);
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			this.ensureMemory(102400);
		}
	}
	
	/**
	 * Redelivers the pending key from paint with state 0.
	 */
	private void releaseKey(int key) {
		this.dispatchKey(key, 0);
	}
	
	private void dispatchKey(int key, int state) {
		this.currentNavigator().handleKey(key, state);
	}
	
	/**
	 * Handles commands from the text boxes and lists this class creates, choosing by Displayable
	 * class and then by Command identity. Any exception returns to the canvas.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		try {
			PageNavigator navigator = this.currentNavigator();
			if (displayable instanceof TextBox) {
				TextBox box = (TextBox) displayable;
				String text = box.getString();
				// The text goes into the element behind the focused item of the selected page, and
				// an active element submits the form at once.
				if (command == this.editOkCmd) {
					Document page;
					short focus = (page = navigator.selectedItem()).focusIndex;
					short elementIndex = page.itemElement[focus];
					Element element;
					(element = (Element) page.elements.elementAt(elementIndex)).value = text;
					if (element.active) {
						this.open((String) null, page, 0);
					}
					this.showCanvas();
				} else if (command == this.okCmd) {
					// URL box: non-blank text is trimmed, stored as a recent URL and opened with
					// linkMode -1 so WAP detection runs.
					String trimmed;
					if (!AppUtils.isEmpty(text) && !AppUtils.isEmpty(trimmed = text.trim())) {
						Bookmarks.addRecentUrl(trimmed);
						this.open(trimmed, null, -1);
					}
					this.showCanvas();
				} else if (command == this.backCmd) {
					this.showCanvas();
				} else if (command == this.clearCmd) {
					box.setString("");
				} else if (command == this.pasteCmd) {
					// The box is pushed so insertCmd or backToListCmd can return to it.
					this.navStack.push(box);
					this.showClipList(0);
				} else if (command == this.historyCmd) {
					// Recent URLs are listed cut to 100 characters; selectHistoryCmd later copies
					// the full entry into the pushed box.
					this.navStack.push(box);
					if (Bookmarks.recentUrls.size() == 0) {
						this.showAlert(WebClient.messages[24], null);
					} else {
						List list = new List(WebClient.messages[4], 3);
						int count = Bookmarks.recentUrls.size();
						for (int i = 0; i < count; ++i) {
							String entry;
							if ((entry = (String) Bookmarks.recentUrls.elementAt(i)).length() > 100) {
								entry = entry.substring(0, 100);
							}
							list.append(entry, null);
						}
						list.setSelectedIndex(0, true);
						list.addCommand(this.selectHistoryCmd);
						list.addCommand(this.backToListCmd);
						list.setSelectCommand(this.selectHistoryCmd);
						list.setCommandListener(this);
						this.display.setCurrent(list);
					}
				} else if (command == this.saveClipCmd) {
					this.saveClip(box.getString(), null);
				} else {
					// The editor's title is [index] as built by editCmd, so [3] parses to 3. An
					// emptied edit deletes the clip from both historyList and the list, keeping
					// their indexes aligned.
					if (command == this.saveEditCmd) {
						String title = box.getTitle();
						String edited = box.getString();
						int index = Integer.parseInt(title.substring(1, title.length() - 1));
						List list = (List) this.navStack.pop();
						if (AppUtils.isEmpty(edited)) {
							historyList.removeElementAt(index);
							list.delete(index);
						} else {
							historyList.setElementAt(edited, index);
							if (edited.length() > 100) {
								edited = edited.substring(0, 100);
							}
							list.set(index, edited, null);
						}
						this.display.setCurrent(list);
						return;
					}
					if (command == this.cancelEditCmd) {
						this.display.setCurrent((List) this.navStack.pop());
						return;
					}
					// Only 30 to 999 is accepted; AppUtils.concat3 joins t:arf, the number with a
					// semicolon and the old URL, so 45 gives t:arf45; before it, and the page is
					// reloaded.
					if (command == this.jumpCmd) {
						try {
							int number;
							if ((number = AppUtils.parseIntValue(text)) >= 30 && number <= 999) {
								Document page = this.currentNavigator().selectedItem();
								page.setUrl(AppUtils.concat3("t:arf", number + ";", page.url));
								this.reload(page);
								this.showCanvas();
							} else {
								this.showAlert(WebClient.messages[54], null);
							}
						} catch (Exception e) {
						}
					}
				}
				this.repaintAll();
			} else if (displayable instanceof List) {
				// Back from any list abandons the whole return chain in navStack.
				if (command == this.backCmd) {
					if (this.navStack != null) {
						this.navStack.removeAllElements();
					}
					this.showCanvas();
				} else if (command == this.selectCmd) {
					// Clear-data list from command 34: flags 0 to 4 choose pages, input history,
					// bookmarks, the traffic count and cookies. Task.clearCache runs even when
					// nothing is chosen; data is saved and the confirmation shown only when
					// something was.
					List list = (List) displayable;
					boolean[] flags = new boolean[list.size()];
					list.getSelectedFlags(flags);
					try {
						boolean clearPages = flags[0];
						boolean clearInputs = flags[1];
						boolean clearBookmarks = flags[2];
						boolean clearCache = flags[3];
						boolean clearCookies = flags[4];
						int anySelected = !clearPages && !clearInputs && !clearBookmarks && !clearCache && !clearCookies ? 0 : 1;
						Task.clearCache();
						if (clearPages) {
							this.clearHistory();
							this.currentNavigator().restoreCommands();
						}
						if (clearInputs) {
							Bookmarks.recentUrls.removeAllElements();
							Bookmarks.recentUrls.trimToSize();
						}
						if (clearBookmarks) {
							currentUrl = "";
							Bookmarks.historyEntries.removeAllElements();
							Bookmarks.historyEntries.trimToSize();
						}
						if (clearCache) {
							totalTraffic = 0;
						}
						if (clearCookies) {
							// Cookies are cleared in the local store and the u:cc request also
							// goes to the server.
							this.store.clear();
							this.open("u:cc", null, 0);
						}
						if (anySelected != 0) {
							saveData();
							if (!clearPages && !clearInputs && !clearCache && !clearBookmarks && !clearCookies) {
								this.showCanvas();
							} else {
								this.showAlert(WebClient.messages[38], this);
							}
						} else {
							this.showCanvas();
						}
					} catch (Throwable e) {
					}
				} else if (command == this.zoomCmd) {
					// Zoom list from command 36: indexes 0 to 2 are sent as they are, 3 becomes 99
					// and 4 becomes 999, as the zoom value of a u:zi request for the focused
					// image's URL. Without a focused image an error alert appears.
					int zoom = ((List) displayable).getSelectedIndex();
					Document page = this.currentNavigator().selectedItem();
					int isImage = 1;
					if (page.focusIndex == -1 || !AppUtils.isMenuKey(page.types[page.focusIndex], page.subtypes[page.focusIndex])) {
						isImage = 0;
					}
					if (isImage == 0) {
						this.showError();
						this.showCanvas();
					} else {
						String imageUrl = PageNavigator.stringAt(page, page.focusIndex);
						if (zoom == 3) {
							zoom = 99;
						} else if (zoom >= 4) {
							zoom = 999;
						}
						String[] keys = new String[]{"command", "url", "zoom"};
						String[] values = new String[]{"fullimg", imageUrl, String.valueOf(zoom)};
						this.open(null, "u:zi", null, 0, new String[][]{keys, values});
						this.showCanvas();
					}
				} else if (command == this.copyCmd) {
					// Copy list from command 30: choices 0, 2 and 3 take text through textOf modes
					// 0, 1 and 2, and choice 1 takes the focused link's URL; saveClip then stores
					// it or alerts.
					int choice = ((List) displayable).getSelectedIndex();
					String copied = null;
					PageNavigator current = this.currentNavigator();
					Document page = current.selectedItem();
					try {
						switch (choice) {
							case 0:
								copied = current.textOf(page, 0);
								break;
							case 1:
								Object[] link;
								if ((link = PageNavigator.fieldsOf(page)) != null) {
									copied = (String) link[0];
								}
								break;
							case 2:
								copied = current.textOf(page, 1);
								break;
							case 3:
								copied = current.textOf(page, 2);
						}
						this.saveClip(copied, this);
					} catch (Throwable e) {
						this.showAlert(WebClient.messages[12], this);
					}
				} else {
					// Inserts the chosen clip at the caret of the box under the list, falling back
					// to appending. A clip longer than the box's free space shows an error and
					// puts the box back on navStack, so the list stays open.
					if (command == this.insertCmd) {
						int index;
						if ((index = ((List) displayable).getSelectedIndex()) == -1) {
							return;
						}
						String clip = (String) historyList.elementAt(index);
						Displayable previous = (Displayable) this.navStack.pop();
						try {
							if (previous instanceof TextBox) {
								TextBox target = (TextBox) previous;
								if (clip.length() > target.getMaxSize() - target.size()) {
									this.showError();
									this.navStack.push(target);
									return;
								}
								try {
									target.insert(clip, target.getCaretPosition());
								} catch (Exception e) {
									target.setString(target.getString() + clip);
								}
							}
						} catch (Exception e) {
							this.showError();
						}
						this.display.setCurrent(previous);
						return;
					}
					// Deletes by one index from historyList and from the list so both stay
					// aligned.
					if (command == this.deleteCmd) {
						int index;
						if ((index = ((List) displayable).getSelectedIndex()) == -1) {
							return;
						}
						historyList.removeElementAt(index);
						((List) displayable).delete(index);
						return;
					}
					if (command == this.clearAllCmd) {
						historyList.removeAllElements();
						((List) displayable).deleteAll();
						return;
					}
					// The editor is titled [index], has room for 512 more characters than the clip
					// and uses no input constraint; on deviceType 4 the size is capped at 256 and
					// the clip cut to fit.
					if (command == this.editCmd) {
						int index;
						if ((index = ((List) displayable).getSelectedIndex()) == -1) {
							return;
						}
						this.navStack.push(displayable);
						String clip;
						int maxSize = (clip = (String) historyList.elementAt(index)).length() + 512;
						if (AppUtils.deviceType == 4 && maxSize > 256) {
							maxSize = 256;
							if (clip.length() > 256) {
								clip = clip.substring(0, 256);
							}
						}
						TextBox editor;
						(editor = new TextBox(new StringBuffer().append("[").append(index).append("]").toString(), clip, maxSize, 0)).addCommand(this.saveEditCmd);
						editor.addCommand(this.cancelEditCmd);
						editor.setCommandListener(this);
						this.display.setCurrent(editor);
						return;
					}
					if (command == this.selectHistoryCmd) {
						int index;
						if ((index = ((List) displayable).getSelectedIndex()) == -1) {
							return;
						}
						String entry = (String) Bookmarks.recentUrls.elementAt(index);
						TextBox target;
						(target = (TextBox) this.navStack.pop()).setString(entry);
						this.display.setCurrent(target);
						return;
					}
				}
				this.repaintAll();
			} else if (command == this.backCmd) {
				this.showCanvas();
			}
			// backToListCmd can come from either kind of screen, so it is checked after both
			// branches.
			if (command == this.backToListCmd) {
				this.display.setCurrent((Displayable) this.navStack.pop());
			}
		} catch (Exception e) {
			this.showCanvas();
		}
	}
	
	private void showCanvas() {
		this.display.setCurrent(this);
	}
	
	/**
	 * Runs a command code with argument -128 and no target.
	 */
	public final void performAction(byte command) {
		this.performModeAction(command, (byte) -128, null);
	}
	
	/**
	 * Central dispatcher for menu codes and internal actions. Most codes that open a screen or
	 * page first check that the current navigator is not busy; a busy refusal in the cases ending
	 * in break reaches the end of the switch and does nothing more.
	 */
	public final void performModeAction(byte command, byte argument, Object target) {
		if (command == (byte) 111) {
			Logger.instance.show();
		}
		switch (command) {
			case -127:
				this.exit();
				break;
			case -121:
				this.currentNavigator().toolbar.onKey(argument);
				return;
			case -120: {
				PageNavigator navigator = this.currentNavigator();
				if (navigator.isLocked()) {
					navigator.toolbar.handleKey(argument);
				}
				return;
			}
			// Theme codes act only when they change the theme: they save settings, swap
			// backgroundColor and repaint.
			case -102:
				if (!darkTheme) {
					darkTheme = true;
					AppUtils.saveSettings();
					backgroundColor = 723984;
					this.repaintAll();
					return;
				}
				break;
			case -101:
				if (darkTheme) {
					darkTheme = false;
					AppUtils.saveSettings();
					backgroundColor = 16316671;
					this.repaintAll();
					return;
				}
				break;
			// Opens settings in a child navigator built with 1, on a fresh page that
			// Bookmarks.buildSettingsPage fills after the child is attached.
			case -100:
				if (!this.currentNavigator().isBusy()) {
					PageNavigator navigator = new PageNavigator(this, (byte) 1);
					Document page = new Document();
					navigator.addItem(page);
					this.attachChild(null, navigator);
					Bookmarks.buildSettingsPage(page);
					this.repaintAll();
					return;
				}
				break;
			// Going to the start page first stops a busy load by setting the navigator's state to
			// 0.
			case 1: {
				PageNavigator navigator;
				if ((navigator = this.currentNavigator()) != null && navigator.isBusy()) {
					navigator.setState(0);
				}
				this.open("ext:startpage", null, 0);
				return;
			}
			// URL entry uses a TextField.URL box, constraint 4, limited to 2048 characters or 1024
			// when deviceType is 4, and prefilled with currentUrl.
			case 2:
				if (!this.currentNavigator().isBusy()) {
					int maxSize = 2048;
					if (AppUtils.deviceType == 4) {
						maxSize = 1024;
					}
					String text = AppUtils.isEmpty(currentUrl) ? "" : currentUrl;
					TextBox box;
					(box = new TextBox("URL", text, maxSize, 4)).addCommand(this.okCmd);
					box.addCommand(this.pasteCmd);
					box.addCommand(this.clearCmd);
					box.addCommand(this.historyCmd);
					box.addCommand(this.saveClipCmd);
					box.addCommand(this.backCmd);
					box.setCommandListener(this);
					this.display.setCurrent(box);
				}
				return;
			// Favourites screen in a child navigator built with 5; target, when given, is the
			// navigator to attach it under, as handleExtUrl passes for ext:lp:lp_favor.
			case 4: {
				PageNavigator parent = (PageNavigator) target;
				if (!this.currentNavigator().isBusy()) {
					try {
						Document page = new Document();
						PageNavigator navigator = new PageNavigator(this, (byte) 5);
						this.attachChild(parent, navigator);
						navigator.addItem(page);
						FavoritesScreen screen;
						(screen = new FavoritesScreen(this, navigator, 1)).open(page);
						navigator.setListener(screen);
						this.repaintAll();
					} catch (Exception e) {
					}
				}
				return;
			}
			case 7:
				if (!this.currentNavigator().isBusy()) {
					this.open("ext:lp:lp_help", null, 0);
				}
				return;
			case 8:
				if (!this.currentNavigator().isBusy()) {
					this.open("ext:lp:lp_history", null, 0);
				}
				return;
			// Jump box only on pageType 1 pages: a numeric box, constraint 2, preset to 30 to
			// match the 30 to 999 range jumpCmd accepts. Other pages get an alert.
			case 9: {
				PageNavigator navigator;
				if ((navigator = this.currentNavigator()).isBusy()) {
					return;
				}
				if (navigator.selectedItem().pageType == 1 && !navigator.isBusy()) {
					TextBox box;
					(box = new TextBox(WebClient.messages[53], String.valueOf(30), 100, 2)).addCommand(this.jumpCmd);
					box.addCommand(this.backCmd);
					box.setCommandListener(this);
					this.display.setCurrent(box);
					return;
				}
				this.showAlert(WebClient.messages[52]);
				return;
			}
			// 11 and 12 move the current navigator by +1 and -1; ext:back maps to 12.
			case 11:
				this.currentNavigator().go((byte) 1);
				return;
			case 12:
				this.currentNavigator().go((byte) -1);
				return;
			// Add-favourite screen, mode 4 for pageType 1 pages and 0 otherwise, prefilled with
			// the page's title and URL.
			case 13: {
				PageNavigator navigator;
				if ((navigator = this.currentNavigator()) == null || !navigator.isBusy()) {
					Document page;
					int mode = (page = navigator.selectedItem()).pageType == 1 ? 4 : 0;
					PageNavigator child = new PageNavigator(this, (byte) 6);
					this.attachChild(null, child);
					Document blank = new Document();
					FavoritesScreen screen;
					(screen = new FavoritesScreen(this, child, 2)).reloadEntries();
					child.setListener(screen);
					child.addItem(blank);
					screen.sendCommand(mode, page.title, page.url);
					this.repaintAll();
				}
				return;
			}
			case 14:
				this.reload();
				return;
			case 21:
				this.switchTab((byte) 1);
				this.repaintAll();
				return;
			case 22:
				this.switchTab((byte) -1);
				this.repaintAll();
				return;
			case 23:
				this.openTabWithUrl((byte) 1, null, (byte) -1, (byte) 0);
				this.repaintAll();
				return;
			// activeIndex is clamped only when it passes the end; closing a middle tab keeps the
			// index, which then points at the tab that followed.
			case 24:
				this.closeTab(this.activeIndex);
				if (this.activeIndex >= this.tabs.size()) {
					this.activeIndex = this.tabs.size() - 1;
				}
				this.repaintAll();
				return;
			case 25:
				this.closeOtherTabs();
				this.repaintAll();
				return;
			// 28 opens the focused link in a background tab, 29 in a new foreground tab.
			case 28:
				this.openLinkInTab((byte) 1);
				this.repaintAll();
				return;
			case 29:
				this.openLinkInTab((byte) 0);
				this.repaintAll();
				return;
			case 30:
				if (!this.currentNavigator().isBusy()) {
					List list;
					(list = new List(WebClient.messages[4], 3)).append(WebClient.menuLabels[23], null);
					list.append(WebClient.menuLabels[24], null);
					list.append(WebClient.menuLabels[25], null);
					list.append(WebClient.menuLabels[31], null);
					list.setSelectedIndex(0, true);
					list.addCommand(this.copyCmd);
					list.addCommand(this.backCmd);
					list.setSelectCommand(this.copyCmd);
					list.setCommandListener(this);
					this.display.setCurrent(list);
					this.repaintAll();
				}
				return;
			// Shows an attachment page built by Bookmarks in place of the current page, except on
			// the welcome page.
			case 33: {
				PageNavigator navigator;
				Document page;
				if (((navigator = this.currentNavigator()) == null || !navigator.isBusy()) && (page = navigator.selectedItem()) != welcomePage) {
					if (navigator.isBusy()) {
						navigator.setState(0);
					}
					navigator.addItem(Bookmarks.buildAttachmentPage(this, page));
					navigator.restoreCommands();
					this.repaintAll();
				}
				return;
			}
			// Clear-data list in MULTIPLE mode, type 2, with the first three choices preset;
			// selectCmd handles it.
			case 34: {
				List list;
				(list = new List(WebClient.messages[4], 2)).append(WebClient.messages[33], null);
				list.append(WebClient.messages[34], null);
				list.append(WebClient.messages[35], null);
				list.append(WebClient.messages[36], null);
				list.append(WebClient.messages[37], null);
				list.setSelectedFlags(new boolean[]{true, true, true, false, false});
				list.addCommand(this.selectCmd);
				list.addCommand(this.backCmd);
				list.setSelectCommand(this.selectCmd);
				list.setCommandListener(this);
				this.display.setCurrent(list);
				this.repaintAll();
				return;
			}
			// Zoom list in IMPLICIT mode, type 3; the three percentages and two message entries
			// are indexes 0 to 4 for zoomCmd.
			case 36:
				if (!this.currentNavigator().isBusy()) {
					List list;
					(list = new List(WebClient.messages[4], 3)).append("100%", null);
					list.append("300%", null);
					list.append("500%", null);
					list.append(WebClient.messages[41], null);
					list.append(WebClient.messages[42], null);
					list.setSelectedIndex(0, true);
					list.addCommand(this.zoomCmd);
					list.addCommand(this.backCmd);
					list.setSelectCommand(this.zoomCmd);
					list.setCommandListener(this);
					this.display.setCurrent(list);
					this.repaintAll();
				}
				return;
			// The dimensions are passed swapped so sizeChanged does not return early unless the
			// screen is square; layout then re-reads the real size, and cached images are cleared.
			case 37:
				this.sizeChanged(screenHeight, screenWidth);
				this.clearImageCache();
				this.repaintAll();
				return;
			// Clip list in editing mode 1.
			case 38:
				this.showClipList(1);
				return;
			case 46: {
				PageNavigator navigator;
				Document page;
				String url;
				if ((navigator = this.currentNavigator()) != null && !navigator.isBusy() && (page = navigator.selectedItem()) != null && (url = PageNavigator.stringAt(page, page.focusIndex)) != null && url.length() > 0) {
					Bookmarks.showDownloadPrompt(this, navigator, url);
				}
			}
			// falls through
			case 62: {
				PageNavigator navigator;
				Document page;
				// Follows a pendingAnchor: the item is focused and selected, then a type 4 link
				// opens its URL with its own link mode and a type 12 item submits the page with
				// linkMode 1. Code 46 also reaches this after its download prompt.
				if ((navigator = this.currentNavigator()) != null && (page = navigator.selectedItem()) != null && page.pendingAnchor != -1) {
					page.focusIndex = (short) page.pendingAnchor;
					page.selectedIndex = (short) page.pendingAnchor;
					byte subtype = page.subtypes[page.focusIndex];
					if (page.types[page.focusIndex] == 4) {
						Object[] link;
						byte linkMode = ((Byte) (link = PageNavigator.fieldsOf(page))[1]).byteValue();
						if (subtype == 0) {
							PageNavigator.writeText(page, page.focusIndex, 13639824);
						}
						this.open((String) link[0], null, linkMode);
						return;
					}
					if (page.types[page.focusIndex] == 12) {
						this.open(null, page, 1);
					}
				}
				return;
			}
			case 48:
				this.savePage();
				return;
			// Resets and saves settings, then reapplies fonts and layout and drops cached images.
			case 52:
				if (!this.currentNavigator().isBusy()) {
					AppUtils.resetAndSave();
					this.refreshLayout();
					this.clearImageCache();
					this.showAlert(WebClient.messages[22]);
					return;
				}
				break;
			// 99 and 100 receive the select-list page or the options page as target.
			case 99:
				this.applySelection((Document) target);
				return;
			case 100:
				this.saveOptions((Document) target);
				return;
			// Redraws the selected page in place when nothing is loading and its state has bit 2
			// set.
			case 102: {
				PageNavigator navigator;
				Document page = (navigator = this.currentNavigator()).selectedItem();
				if (navigator.pendingLoads == 0 && page != null && AppUtils.hasBits(page.state, 2)) {
					if (navigator.pendingLoads <= 0) {
						navigator.showPage(page, null, -1, -1);
						navigator.requestRepaint(REPAINT_FULL);
					}
				}
				return;
			}
			// Centres the options popup by the width of a fixed sample string and places it 5
			// pixels above the top of the bottom bar.
			case 120: {
				PageNavigator navigator = this.currentNavigator();
				if (this.currentNavigator().canShowOptions()) {
					int x = (contentWidth - AppUtils.stringWidth(fontSize, "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd")) / 2;
					int y = contentBounds[0] - 5;
					navigator.showPage(null, this.optionsMenu, x, y);
					this.repaintAll();
				}
				return;
			}
			default:
				break;
		}
	}
	
	/**
	 * Mode 0 serves a text box: selecting inserts the clip and backToListCmd returns to the box.
	 * Mode 1 manages clips: selecting edits one and back returns to the canvas. Entries are cut to
	 * 100 characters, and with no clips only an alert appears.
	 */
	private final void showClipList(int mode) {
		if (historyList.size() == 0) {
			this.showAlert(WebClient.messages[13], null);
		} else {
			List list = new List(WebClient.menuLabels[39], 3);
			int count = historyList.size();
			for (int i = 0; i < count; ++i) {
				String clip;
				if ((clip = (String) historyList.elementAt(i)).length() > 100) {
					clip = clip.substring(0, 100);
				}
				list.append(clip, null);
			}
			list.setSelectedIndex(0, true);
			if (mode == 0) {
				list.addCommand(this.insertCmd);
			}
			list.addCommand(this.editCmd);
			list.addCommand(this.deleteCmd);
			list.addCommand(this.clearAllCmd);
			if (mode == 0) {
				list.addCommand(this.backToListCmd);
				list.setSelectCommand(this.insertCmd);
			} else {
				list.addCommand(this.backCmd);
				list.setSelectCommand(this.editCmd);
			}
			list.setCommandListener(this);
			this.display.setCurrent(list);
		}
	}
	
	/**
	 * Skipped when the navigator is locked or busy, for a null page and for pages with state bit
	 * 16 such as the start page. pageType 1 pages resend their stored method, fields and headers;
	 * others repeat only the URL and request mode with method 0.
	 */
	final void reload(Document page) {
		PageNavigator navigator;
		if (!(navigator = this.currentNavigator()).isLocked() && !navigator.isBusy()) {
			if (page != null && !AppUtils.hasBits(page.state, 16)) {
				Task task;
				if (page.pageType == 1) {
					task = new Task(this, navigator, page, page.requestUrl, page.requestMethod, page.requestKeys, page.requestValues, page.headerKeys, page.headerValues, page.requestInfo, page.requestMode, null);
				} else {
					task = new Task(this, navigator, page, page.requestUrl, (byte) 0, null, null, null, null, null, page.requestMode, null);
				}
				navigator.setTask(task);
				task.start();
			}
		}
	}
	
	private final void reload() {
		this.reload(this.currentNavigator().selectedItem());
	}
	
	/**
	 * Passes each tab's full history size to trimHistory.
	 */
	private final void clearHistory() {
		int count = this.tabs.size();
		for (int i = 0; i < count; ++i) {
			PageNavigator navigator = (PageNavigator) this.tabs.elementAt(i);
			navigator.trimHistory(navigator.history.size());
		}
	}
	
	/**
	 * The setting is saved before refreshLayout, which derives layoutMode from it.
	 */
	public final void toggleFullscreen() {
		AppUtils.fullscreen = !AppUtils.fullscreen;
		AppUtils.saveSettings();
		this.refreshLayout();
		this.repaintAll();
	}
	
	public final void open(String url) {
		this.open(url, null, 0);
	}
	
	public final void open(String url, Document form, int linkMode) {
		this.open(this.activeTab(), url, form, linkMode, null);
	}
	
	public final void open(PageNavigator navigator, String url, Document form, int linkMode, Object extra) {
		this.open(navigator, url, form, linkMode, extra, 0, -1);
	}
	
	/**
	 * Loads url, or submits form, in a navigator. linkMode -1 asks for WAP detection and -2 lets
	 * ext: URLs load as ordinary ones, both then acting as 0. requestType 2 marks a preload,
	 * cached under the current URL plus '#' plus anchor.
	 */
	public final void open(PageNavigator navigator, String url, Document form, int linkMode, Object extra, int requestType, int anchor) {
		// Tries to have 100 KiB free before another page is built.
		this.ensureMemory(102400);
		int detectWap = 0;
		int keepExt = 0;
		if (linkMode == -1) {
			detectWap = 1;
			linkMode = 0;
		}
		if (linkMode == -2) {
			keepExt = 1;
			linkMode = 0;
		}
		if ("img".equals(url)) {
			return;
		}
		// Phone links go to the platform and never reach a navigator.
		if (this.handleTelLink(url)) {
			return;
		}
		if (url != null && url.startsWith("ext:") && keepExt == 0) {
			this.handleExtUrl(url, navigator);
			return;
		}
		PageNavigator target;
		// A locked target redirects the load to the first tab.
		if ((target = navigator != null ? navigator : this.activeTab()).isLocked()) {
			target = (PageNavigator) this.tabs.elementAt(0);
		}
		if (target == null) {
			return;
		}
		// Same-page anchors scroll instead of loading, except during WAP detection or for linkMode
		// 1 links from a page with status 0. jumpToAnchor gets the navigator argument rather than
		// target and returns false when it is null.
		if (detectWap == 0 && (linkMode != 1 || target.selectedItem().status != 0) && this.jumpToAnchor(url, navigator)) {
			return;
		}
		Document current;
		String referrerUrl = (current = target.selectedItem()).url;
		target.setState(0);
		Document page = new Document();
		if (requestType == 2) {
			page.loadFlags |= 1;
		}
		// Link modes 2 and 4 load like 0.
		if (linkMode == 2 || linkMode == 4) {
			linkMode = 0;
		}
		byte mode = (byte) linkMode;
		Task task = null;
		detect: {
			// A URL counts as WAP when the first part from UrlUtil.split starts with wap., the
			// second ends with .wml, or the first is one of the two hosts in the fixed list; a
			// first part of wap.x.com gives mode 1 and pageType 1. The labelled block lets a match
			// skip the linkMode test.
			if (detectWap != 0 && url != null) {
				String[] parts = UrlUtil.split(url.toLowerCase());
				int isWap = 0;
				if (parts[0].startsWith("wap.")) {
					isWap = 1;
				} else if (parts[1] != null && parts[1].endsWith(".wml")) {
					isWap = 1;
				} else if ("|3g.sina.com|3g.qq.com|".indexOf(new StringBuffer().append("|").append(parts[0]).append("|").toString()) != -1) {
					isWap = 1;
				}
				if (isWap != 0) {
					mode = 1;
					page.pageType = 1;
					break detect;
				}
			}
			if (mode == 1) {
				mode = 1;
				page.pageType = 1;
			}
		}
		// With AppUtils.directWap off everything loads in mode 0, overriding both detection and
		// linkMode.
		if (!AppUtils.directWap) {
			mode = 0;
			page.pageType = 0;
		}
		if (requestType == 2) {
			navigator.cache(page, new StringBuffer().append(current.url).append('#').append(anchor).toString());
		}
		// WAP-mode loads first try a preload cached for the current URL and focus index.
		if (requestType != 2 && mode == 1 && this.restoreCached(url, current.url, current.focusIndex, target)) {
			return;
		}
		// u: URLs are internal requests without a URL: each maps to command parameters, with the
		// referrer in info[0]. u:zi and u:sf take keys and values from extra, and u:zi also sets
		// loadFlags bit 8, which pointerDragged uses for two-axis panning. u:bsu is dropped when
		// there is nothing to export.
		if (url != null && url.startsWith("u:")) {
			String[] info;
			(info = new String[3])[0] = referrerUrl;
			info[1] = "";
			info[2] = "";
			String[] keys = null;
			String[] values = null;
			if (url.equals("u:bsc")) {
				keys = new String[]{"command"};
				values = new String[]{"sync_favo"};
			} else if (url.equals("u:bsd")) {
				keys = new String[]{"command"};
				values = new String[]{"downloadFavo"};
			} else if (url.equals("u:bsu")) {
				if (AppUtils.isEmpty(FavoritesScreen.exportText())) {
					return;
				}
				keys = new String[]{"command", "favoData"};
				values = new String[]{"uploadFavo", FavoritesScreen.exportText()};
			} else if (url.equals("u:cc")) {
				keys = new String[]{"command"};
				values = new String[]{"delck"};
			} else if (url.equals("u:zi") || url.equals("u:sf")) {
				if (url.equals("u:zi")) {
					page.loadFlags |= 8;
				}
				keys = ((String[][]) extra)[0];
				values = ((String[][]) extra)[1];
			}
			task = new Task(this, target, page, null, (byte) 0, keys, values, null, null, info, mode, current);
		} else if (url != null && form == null) {
			// Plain links: the referrer is blanked when leaving a pageType 1 page with status 0,
			// linkMode 0 adds parameters from the current page, and $ placeholders expand only
			// when the current page's status is an error code.
			String[] info;
			(info = new String[3])[0] = current != null && current.pageType == 1 && current.status == 0 ? "" : referrerUrl;
			info[1] = "";
			info[2] = "";
			String[][] headers = new String[2][];
			if (linkMode == 0 && current != null) {
				AppUtils.fillParams(headers, current);
			}
			if (current != null && AppUtils.isErrorCode(current.status) && url.indexOf('$') != -1) {
				url = UrlUtil.expand(url, AppUtils.buildParamMap(current, null, -2));
			}
			task = new Task(this, target, page, url, (byte) 0, null, null, headers[0], headers[1], info, mode, current, requestType);
		} else if (form != null) {
			// Form submission: the focused item's element supplies an action and two more strings
			// from its first three parts, the method from params[0] and the referrer choice from
			// params[2]. An ext: action is handled locally.
			short focus = form.focusIndex;
			boolean softKey = AppUtils.isSoftKey(form.types[focus], form.subtypes[focus]);
			int elementIndex = form.formIndex(focus);
			Element element = null;
			if (elementIndex != -1) {
				element = (Element) form.elements.elementAt(elementIndex);
			}
			try {
				String action = null;
				String secondPart = null;
				String thirdPart = null;
				byte keepReferrer = 0;
				if (element != null) {
					action = AppUtils.readModifiedUtf8((byte[]) element.parts.elementAt(0));
					secondPart = AppUtils.readModifiedUtf8((byte[]) element.parts.elementAt(1));
					thirdPart = AppUtils.readModifiedUtf8((byte[]) element.parts.elementAt(2));
					keepReferrer = element.params[2];
				}
				if (action != null && action.startsWith("ext:")) {
					this.handleExtUrl(action, null);
					return;
				}
				byte method = element != null ? element.params[0] : (byte) 0;
				if (AppUtils.notEmpty(action) && (AppUtils.isErrorCode(current.status) || linkMode == 1 || softKey) && action.indexOf('$') != -1) {
					String expanded;
					action = (expanded = UrlUtil.expand(action, AppUtils.buildParamMap(current, element.variables, -2))) != null ? expanded : action;
				}
				String[] info;
				(info = new String[3])[0] = current != null && current.pageType == 1 && current.status == 0 && keepReferrer != 1 ? "" : form.url;
				info[1] = secondPart;
				info[2] = thirdPart;
				String[][] fields = new String[2][];
				String[][] headers = new String[2][];
				// linkMode 0 sends input fields and parameters, adding escaped values for
				// error-status pages or soft keys; linkMode 1 sends field values and, when the
				// action has '#', rebuilds page.params from the element's variables.
				if (linkMode == 0) {
					AppUtils.fillInputs(fields, form);
					AppUtils.fillParams(headers, form);
					if (AppUtils.isErrorCode(form.status) || softKey) {
						AppUtils.fillEscapedValues(fields, form);
					}
				} else if (linkMode == 1) {
					if (action != null && action.indexOf('#') != -1 && element != null) {
						if (page.params != null) {
							page.params.clear();
							page.params = null;
						}
						page.params = AppUtils.buildParamMap(form, element.variables, elementIndex);
					}
					AppUtils.fillFieldValues(fields, form);
				}
				task = new Task(this, target, page, action, method, fields[0], fields[1], headers[0], headers[1], info, mode, current, requestType);
			} catch (Exception e) {
			}
		}
		// No task exists for a null url with no form or when the form's element could not be read.
		if (task == null) {
			return;
		}
		target.setTask(task);
		task.start();
	}
	
	/**
	 * Recognises three prefixes and cuts exactly their lengths, 4, 8 and 13 characters, so
	 * ext:tel/12345 becomes a platform request for tel:12345. Returns true once the request is
	 * made, whatever the platform answers.
	 */
	public final boolean handleTelLink(String url) {
		if (url != null) {
			byte kind = 1;
			if (!url.startsWith("tel:")) {
				if (!url.startsWith("ext:tel/")) {
					if (!url.startsWith("wtai://wp/mc;")) {
						return false;
					}
					kind = 3;
				} else {
					kind = 2;
				}
			}
			String number = null;
			switch (kind) {
				case 1:
					number = url.substring(4);
					break;
				case 2:
					number = url.substring(8);
					break;
				default:
					number = url.substring(13);
			}
			if (number != null) {
				this.requestPlatform(new StringBuffer().append("tel:").append(number).toString());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Looks up a preload cached under baseUrl#index, the key open builds for requestType 2. A hit
	 * clears the page's preload bit, shows it, calls setState(0, 2) on the navigator's task when
	 * that task owns the page and the navigator is idle, and records history. If the page has its
	 * own pendingAnchor, the next preload starts, so preloads chain. AppUtils.preload 0 disables
	 * this.
	 */
	private final boolean restoreCached(String url, String baseUrl, int index, PageNavigator navigator) {
		if (AppUtils.preload == 0) {
			return false;
		}
		boolean found = false;
		String key = new StringBuffer().append(baseUrl).append('#').append(index).toString();
		try {
			Document page;
			if ((page = navigator.findCached(key, url)) != null) {
				found = true;
				page.loadFlags = (byte) AppUtils.clearBits(page.loadFlags, 1);
				navigator.addItem(page);
				Task task;
				if (page.cacheFlags == 0 && !navigator.isBusy() && (task = navigator.task) != null && page.equals(task.page)) {
					try {
						navigator.task.setState(0, 2);
					} catch (Exception e) {
					}
				}
				navigator.restoreCommands();
				navigator.requestRepaint(REPAINT_FULL);
				Bookmarks.addToHistory(page, null);
			}
			if (page != null && page.pendingAnchor != -1) {
				this.followAnchor(page.pendingAnchor, navigator, page);
			}
		} catch (Exception e) {
		}
		return found;
	}
	
	/**
	 * Starts a requestType 2 preload of item index unless page is itself a preload, with loadFlags
	 * bit 1: link items load their URL, other items are focused and submitted as a form.
	 * pendingAnchor is set either way for command 62 and restoreCached to follow.
	 */
	public final void followAnchor(int index, PageNavigator navigator, Document page) {
		if (AppUtils.preload == 0) {
			return;
		}
		if (!AppUtils.hasBits(page.loadFlags, 1)) {
			if (page.types[index] == 4) {
				this.open(navigator, (String) PageNavigator.fieldsAt(page, index)[0], null, 1, null, 2, index);
			} else {
				page.focusIndex = (short) index;
				this.open(navigator, null, page, 1, null, 2, index);
			}
		}
		page.pendingAnchor = index;
	}
	
	/**
	 * Splits url at its last '#'. With a fragment and a base that is empty or equal to the page
	 * URL's own base, a known anchor scrolls there; the result is true when the anchor was known
	 * or the base was empty, so #top on a page without that anchor is still swallowed. Without a
	 * fragment, true means the URL names the current page, and ext:lp: URLs with a fragment always
	 * count as handled.
	 */
	public final boolean jumpToAnchor(String url, PageNavigator navigator) {
		boolean handled = false;
		int hashIndex;
		if (url != null && navigator != null && (hashIndex = url.lastIndexOf('#')) != -1) {
			String fragment = url.substring(hashIndex + 1, url.length());
			String base = url.substring(0, hashIndex);
			Document page;
			String pageBase;
			int pageHash;
			if ((page = navigator.selectedItem()).url != null && (pageHash = page.url.lastIndexOf('#')) != -1) {
				pageBase = page.url.substring(0, pageHash);
			} else {
				pageBase = page.url;
			}
			if (fragment != null && fragment.length() != 0) {
				if (base.length() == 0 || base.equals(pageBase)) {
					boolean known;
					if (known = page.anchors.containsKey(fragment)) {
						navigator.scrollTo(page, ((Integer) page.anchors.get(fragment)).intValue());
						this.repaintAll();
					}
					handled = known || base.length() == 0;
				}
				if (base.startsWith("ext:lp:")) {
					handled = true;
				}
			} else {
				handled = base.equals(pageBase);
			}
		}
		return handled;
	}
	
	/**
	 * Maps ext: URLs to local actions; ext:lp: pages other than help and history only refresh the
	 * commands, and unrecognised URLs do nothing.
	 */
	private final void handleExtUrl(String url, PageNavigator navigator) {
		if ("ext:lp:lp_favor".equals(url)) {
			this.performModeAction((byte) 4, (byte) -128, navigator);
			return;
		}
		if ("ext:startpage".equals(url)) {
			PageNavigator current;
			if (!(current = this.currentNavigator()).isLocked()) {
				current.addItem(this.getStartPage(false));
				current.restoreCommands();
				this.repaintAll();
			}
			return;
		}
		if ("ext:back".equals(url)) {
			this.performAction((byte) 12);
			return;
		}
		if ("u:bsd".equals(url)) {
			this.open(navigator, "u:bsd", null, 0, null);
			return;
		}
		if ("ext:upload_favo".equals(url)) {
			this.open(navigator, "u:bsu", null, 0, null);
			return;
		}
		// Takes the text after the first ||, splits it on || and opens the first token through the
		// platform, so ext:dwbywap:a||b||c opens b.
		if (url.startsWith("ext:dwbywap:")) {
			this.platformOpen(AppUtils.splitTokens(url.substring(url.indexOf("||") + "||".length()), "||")[0]);
			return;
		}
		if (url.equals("ext:refresh")) {
			this.reload();
			return;
		}
		// Flips networkMode between 0 and 1, unless it is 2, then loads the rest of the URL.
		if (url.startsWith("ext:change:") && AppUtils.networkMode != 2) {
			AppUtils.networkMode = (byte) (AppUtils.networkMode == 0 ? 1 : 0);
			this.open(url.substring("ext:change:".length()), null, 0);
			return;
		}
		if (url != null) {
			if (url.startsWith("ext:a:")) {
				this.open(navigator, url.substring("ext:a:".length(), url.length()), null, 1, null);
				return;
			}
			if (url.startsWith("ext:e:")) {
				this.open(navigator, url.substring("ext:e:".length(), url.length()), null, 0, null);
				return;
			}
			// ext:as:name:target and ext:es:name:target split at the first colon after the prefix,
			// so the target may contain colons; name goes to Task.remember and target loads with
			// linkMode 1 for as and 0 for es.
			if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
				int isAs;
				int start = (isAs = url.startsWith("ext:as:") ? 1 : 0) == 1 ? "ext:as:".length() : "ext:es:".length();
				int separator = url.indexOf(':', start);
				String name = url.substring(start, separator);
				String target = url.substring(separator + 1, url.length());
				Task.remember(name, 1);
				this.open(navigator, target, null, isAs == 1 ? 1 : 0, null);
				return;
			}
			if (url.startsWith("ext:lp:")) {
				PageNavigator target = navigator != null ? navigator : this.activeTab();
				Document page = null;
				if ("ext:lp:lp_help".equals(url)) {
					Bookmarks.buildHelpPage(page = new Document());
				} else if ("ext:lp:lp_history".equals(url)) {
					Bookmarks.buildHistoryPage(page = new Document());
				}
				if (page != null) {
					target.addItem(page);
				}
				target.restoreCommands();
				this.repaintAll();
			}
		}
	}
	
	private final void clearImageCache() {
		for (int i = 0; i < this.imageCache.length; ++i) {
			this.imageCache[i] = null;
		}
	}
	
	/**
	 * Shows a form's select element as a list page in a child navigator built with 9.
	 * Multiple-choice elements, params[0] 1, get toggles preset from selected; single choice
	 * focuses selected[0] when in range and scrolls to it. applySelection reads back a page of
	 * this shape.
	 */
	final void showSelect(Element element) {
		try {
			PageNavigator navigator = new PageNavigator(this, (byte) 9);
			Document page = new Document();
			navigator.addItem(page);
			this.attachChild(null, navigator);
			try {
				page.pageType = 4;
				page.flags |= 8;
				page.title = WebClient.messages[4];
				PageWriter writer;
				(writer = PageWriter.create(page)).startPage(0);
				writer.flushLine((byte) 0);
				boolean multiple = element.params[0] == 1;
				Vector options;
				int count = (options = element.options).size();
				for (int i = 0; i < count; ++i) {
					Object[] option = (Object[]) options.elementAt(i);
					Object[] toggle = new Object[]{option[0], new Boolean(false)};
					if (multiple) {
						toggle[1] = new Boolean(element.selected[i] == 1);
					}
					writer.addToggle(toggle, multiple);
				}
				if (!multiple && element.selected[0] >= 0 && element.selected[0] < count) {
					page.focusIndex = (short) element.selected[0];
				}
				writer.finishPage();
				writer.clearTextBuffer();
			} catch (Throwable e) {
			}
			if (page.focusIndex != -1) {
				navigator.scrollTo(page, page.itemY[page.focusIndex]);
			}
		} catch (Exception e) {
		}
		this.repaintAll();
	}
	
	/**
	 * Sends a saveto request through u:sf with page_url, the focused link's URL as link_url and,
	 * for subtype 6 items, img_url. Nothing is sent for ext: pages or ext: links, or when no type
	 * 4 item is focused.
	 */
	private final void savePage() {
		PageNavigator navigator;
		if ((navigator = this.currentNavigator()) == null) {
			return;
		}
		if (navigator.isBusy()) {
			return;
		}
		Document page;
		if ((page = navigator.selectedItem()) == null) {
			return;
		}
		short focus;
		if ((focus = page.focusIndex) == -1 || page.url == null || page.url.startsWith("ext:")) {
			return;
		}
		byte type = page.types[focus];
		byte subtype = page.subtypes[focus];
		if (type != 4) {
			return;
		}
		Vector keys = new Vector();
		Vector values = new Vector();
		keys.addElement("command");
		values.addElement("saveto");
		keys.addElement("page_url");
		values.addElement(page.url);
		Object[] link;
		String linkUrl;
		if ((link = PageNavigator.fieldsOf(page)) != null && (linkUrl = (String) link[0]) != null) {
			if (linkUrl.startsWith("ext:")) {
				keys.removeAllElements();
				values.removeAllElements();
				return;
			}
			keys.addElement("link_url");
			values.addElement(linkUrl);
		}
		String imageUrl;
		if (subtype == 6 && (imageUrl = PageNavigator.stringAt(page, page.focusIndex)) != null) {
			keys.addElement("img_url");
			values.addElement(imageUrl);
		}
		String[] keyArray = new String[keys.size()];
		String[] valueArray = new String[values.size()];
		keys.copyInto(keyArray);
		values.copyInto(valueArray);
		this.open(null, "u:sf", null, 0, new String[][]{keyArray, valueArray});
	}
	
	/**
	 * Disposes the current navigator, the select list, first, so currentNavigator then yields the
	 * form's navigator and focused element. Multiple choice copies each list item's Boolean into
	 * selected as 1 or 0; single choice stores the list's focus index in selected[0]. An
	 * autoSubmit element submits the form; otherwise, on pageType 1, a single choice whose option
	 * has four fields and a non-empty URL in slot 2 loads it.
	 */
	private final void applySelection(Document list) {
		try {
			Vector items = list.elements;
			short chosen = list.focusIndex;
			this.currentNavigator().dispose();
			Document form;
			short focus = (form = this.currentNavigator().selectedItem()).focusIndex;
			short elementIndex = form.itemElement[focus];
			Element element;
			int optionCount = (element = (Element) form.elements.elementAt(elementIndex)).options.size();
			int itemCount = items.size();
			int multiple;
			if ((multiple = element.params[0] == 1 ? 1 : 0) != 0) {
				boolean[] flags = new boolean[optionCount];
				for (int i = 0; i < itemCount; ++i) {
					flags[i] = ((Boolean) ((Object[]) ((Element) items.elementAt(i)).options.elementAt(0))[1]).booleanValue();
				}
				for (int i = 0; i < optionCount; ++i) {
					element.selected[i] = (byte) (flags[i] ? 1 : 0);
				}
			} else {
				element.selected[0] = (byte) chosen;
			}
			this.showCanvas();
			if (element.autoSubmit) {
				this.open((String) null, form, form.pageType);
			} else {
				Object[] option;
				String url;
				if (form.pageType == 1 && multiple == 0 && (option = (Object[]) element.options.elementAt(chosen)).length == 4 && option[2] != null && (url = (String) option[2]).length() != 0) {
					this.open(url, null, 1);
				}
			}
		} catch (Exception e) {
		}
		this.repaintAll();
	}
	
	/**
	 * Each element's name picks the AppUtils setting that takes its selected[0] or active flag; eh
	 * stores the inverse of active in directWap, and en is ignored while networkMode is 2.
	 * Settings are then saved, cached images cleared and layout rebuilt with the new font and
	 * fullscreen values.
	 */
	private void saveOptions(Document page) {
		Vector elements;
		int count = (elements = page.elements).size();
		for (int i = 0; i < count; ++i) {
			Element element = (Element) elements.elementAt(i);
			String name = null;
			try {
				name = AppUtils.readModifiedUtf8(element.name);
			} catch (Exception e) {
			}
			if (!AppUtils.isEmpty(name)) {
				if ("ef".equals(name)) {
					AppUtils.fontSize = element.selected[0];
				} else if ("ei".equals(name)) {
					AppUtils.imageLevel = element.selected[0];
				} else if ("en".equals(name)) {
					if (AppUtils.networkMode != 2) {
						AppUtils.networkMode = element.selected[0];
					}
				} else if ("ed".equals(name)) {
					AppUtils.segmentSize = element.selected[0];
				} else if ("ep".equals(name)) {
					AppUtils.preload = element.selected[0];
				} else if ("es".equals(name)) {
					AppUtils.fullscreen = element.active;
				} else if ("eu".equals(name)) {
					AppUtils.userAgentIndex = element.selected[0];
				} else if ("eh".equals(name)) {
					AppUtils.directWap = !element.active;
				} else if (isBacklightEnabled() && "ext:bs_backlight".equals(name)) {
					AppUtils.selectedIndex = element.selected[0];
				}
			}
		}
		AppUtils.saveSettings();
		this.clearImageCache();
		this.refreshLayout();
	}
	
	/**
	 * Switches imageLevel between 0 and 3, saves, and alerts with the new state.
	 */
	public final void toggleImages() {
		AppUtils.imageLevel = (byte) (AppUtils.imageLevel == 0 ? 3 : 0);
		AppUtils.saveSettings();
		this.showAlert(WebClient.messages[11] + (AppUtils.imageLevel == 0 ? WebClient.messages[19] : WebClient.messages[20]), null);
	}
	
	/**
	 * Order matters: font sizes first, then layoutMode, then bar geometry from both.
	 */
	private final void refreshLayout() {
		AppUtils.initFontSizes();
		this.updateLayoutMode();
		this.layout();
		adjustSpacing();
	}
	
	/**
	 * notifyDestroyed runs even when destroyApp throws; webClient is then nulled, which loadConfig
	 * checks.
	 */
	private final void exit() {
		try {
			this.webClient.destroyApp(true);
		} catch (Exception e) {
		}
		this.webClient.notifyDestroyed();
		this.webClient = null;
	}
	
	/**
	 * Persists strings, settings and bookmark history through saveData.
	 */
	public static void resetState() {
		saveData();
	}
	
	private static void saveData() {
		AppUtils.saveStrings();
		AppUtils.saveSettings();
		Bookmarks.saveHistory();
	}
	
	/**
	 * After an accepted platform request, deviceType 0 also exits the application.
	 */
	public final void platformOpen(String url) {
		if (this.requestPlatform(url) && AppUtils.deviceType == 0) {
			this.exit();
		}
	}
	
	/**
	 * MIDlet.platformRequest returns true when the MIDlet must exit before the request is served;
	 * any Throwable here gives false.
	 */
	private final boolean requestPlatform(String url) {
		try {
			return this.webClient.platformRequest(url);
		} catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Without next, the alert returns to the screen shown when it was raised.
	 */
	private void showAlert(String message, Displayable next) {
		AppUtils.showAlert(this.display, message, next != null ? next : this.display.getCurrent());
	}
	
	public final void showAlert(String message) {
		this.showAlert(message, null);
	}
	
	private void showError() {
		this.showAlert(WebClient.messages[23], null);
	}
	
	public final boolean checkMemory() {
		return ensureMemory(102400);
	}
	
	/**
	 * True when needed bytes are available, reclaiming first when they are not.
	 */
	public final boolean ensureMemory(int needed) {
		boolean enough = true;
		if (isLowMemory(needed)) {
			enough = reclaimMemory(needed);
		}
		return enough;
	}
	
	/**
	 * Since availableMemory raises the high mark first, memoryHighMark minus available equals the
	 * heap in use. Memory is low only when free memory stays at or below needed after a GC and
	 * either more than 4 MiB is in use or available falls below needed; total 3,000,000, free
	 * 80,000 and peak 3,500,000 leave 580,000 available, not low for 102,400.
	 */
	private static boolean isLowMemory(int needed) {
		if (AppUtils.getFreeMemory() > needed) {
			return false;
		}
		AppUtils.runGc();
		if (AppUtils.getFreeMemory() > needed) {
			return false;
		}
		long available = availableMemory();
		if (memoryHighMark - available > 4194304L) {
			return true;
		}
		if (available < needed) {
			return true;
		}
		return false;
	}
	
	/**
	 * Raises memoryHighMark to the current total when that is larger, then returns it minus the
	 * heap in use; peak 3,500,000, total 3,000,000 and free 80,000 give 580,000.
	 */
	public static final long availableMemory() {
		long total = AppUtils.getTotalMemory();
		long free = AppUtils.getFreeMemory();
		return (memoryHighMark = memoryHighMark > total ? memoryHighMark : total) - (total - free);
	}
	
	// Frees memory step by step until enough is available; throttled after a full pass.
	private boolean reclaimMemory(int needed) {
		// Step 0 prunes images not visible on the active page and clears Task's cache, step 1
		// sheds page content tab by tab, step 2 empties imageCache, and step 3 only re-checks. It
		// returns as soon as memory is enough; when step 3 is still short, later calls return
		// false for GC_COOLDOWN ms.
		boolean enough = false;
		long now = System.currentTimeMillis();
		if (gcThrottled && now - lastGcTime < GC_COOLDOWN) {
			return false;
		}
		gcThrottled = false;
		int step = 0;
		while (true) {
			switch (step) {
				case 0: {
					Document page = null;
					try {
						page = this.activeTab().selectedItem();
					} catch (Exception e) {
					}
					this.pruneImages(page);
					Task.clearCache();
					AppUtils.runGc();
					break;
				}
				case 1: {
					boolean freed = false;
					int tabCount = this.tabs.size();
					// Tabs are visited in the order AppUtils.sortByValue gives for their history
					// sizes.
					int[][] order = new int[2][tabCount];
					for (int i = 0; i < tabCount; ++i) {
						PageNavigator navigator = (PageNavigator) this.tabs.elementAt(i);
						order[0][i] = i;
						order[1][i] = navigator.history.size();
					}
					int[] sorted = AppUtils.sortByValue(order)[0];
					tabLoop:
					for (int i = 0; i < sorted.length; ++i) {
						PageNavigator navigator;
						if ((navigator = (PageNavigator) this.tabs.elementAt(sorted[i])) != null) {
							int level = step;
							boolean done = false;
							int count = navigator.history.size();
							int index = 0;
							while (true) {
								pages: {
									if (level != 8 && index < count) {
										Document page = navigator.pageAt(index);
										int action = level;
										// Actions run from level upward: 2 drops a page's loaded
										// images unless pageType bit 2 is set or getPriority is
										// 999, and 4 clears the page once and marks cacheFlags bit
										// 2. Memory is checked after each action and success ends
										// every tab. For the page at historyIndex only the first
										// action runs, and at level 1 it does nothing, so the
										// shown page keeps its content.
										if (page != null && (level == 1 || !navigator.isBusy() && navigator.app.currentNavigator() != navigator && level != 4 || index != navigator.historyIndex)) {
											do {
												switch (action) {
													case 2: {
														Vector images;
														if (!AppUtils.hasBits(page.pageType, 2) && AppUtils.getPriority(page) != 999 && ((images = page.pageItems) != null && images.size() != 0)) {
															int imageCount = images.size();
															for (int j = 0; j < imageCount; ++j) {
																images.setElementAt(null, j);
															}
														}
														AppUtils.runGc();
														break;
													}
													case 4:
														if (!AppUtils.hasBits(page.cacheFlags, 2)) {
															page.clear(false);
															page.cacheFlags |= 2;
														}
														break;
													default:
														break;
												}
												if (done = !isLowMemory(needed)) {
													break pages;
												}
											} while (++action != 5 && index != navigator.historyIndex);
										}
										++index;
										continue;
									}
								}
								if (level == 8) {
									for (int j = count - 1; j >= 0; --j) {
										if (j != navigator.historyIndex) {
											Document page;
											if ((page = navigator.pageAt(j)) != null) {
												page.clear(false);
											}
											navigator.history.removeElementAt(j);
										}
									}
									navigator.historyIndex = navigator.historyIndex > navigator.history.size() - 1 ? navigator.history.size() - 1 : navigator.historyIndex;
								}
								freed = done;
								if (!done) {
									break;
								}
								break tabLoop;
							}
						}
					}
					enough = freed;
					break;
				}
				case 2:
					this.clearImageCache();
					AppUtils.runGc();
					break;
				default:
					break;
			}
			if (enough || (enough = !isLowMemory(needed))) {
				return enough;
			}
			if (step == 3) {
				break;
			}
			++step;
		}
		gcThrottled = true;
		lastGcTime = System.currentTimeMillis();
		return enough;
	}
	
	/**
	 * A limit of -1 means the default threshold of 2048 bytes.
	 */
	public static final boolean isMemoryBelow(int limit) {
		int threshold = limit == -1 ? 2048 : limit;
		return availableMemory() <= threshold;
	}
	
	public static boolean hasCapabilityFlag2() {
		return AppUtils.hasBits(capabilityFlags, 2);
	}
	
	/**
	 * Needs bit 8 of capabilityFlags and deviceType 0; saveOptions applies the backlight choice
	 * only when this holds.
	 */
	public static boolean isBacklightEnabled() {
		return AppUtils.hasBits(capabilityFlags, 8) && AppUtils.deviceType == 0;
	}
	
	/**
	 * Each call starts a new thread running a type 6 Worker; updateLayoutMode and loadConfig both
	 * call it.
	 */
	private void startBackgroundTask() {
		(new Thread(new Worker((byte) 6, this))).start();
	}
	
	/**
	 * Where repeat must be emulated, for deviceType -1 or 4 or without repeat events, a press
	 * arriving while a key is still pending switches emulation to 2, cancels the timer and clears
	 * keyState, so the earlier key stops repeating.
	 */
	protected final void keyPressed(int keyCode) {
		if ((AppUtils.deviceType == -1 || AppUtils.deviceType == 4 || !hasRepeatEvents()) && this.keyRepeatState == 1 && this.keyState != 0) {
			this.keyRepeatState = 2;
			this.cancelKeyTimer();
			this.keyState = 0;
		}
		try {
			this.pressKey(this.mapKey(keyCode));
		} catch (Exception e) {
		}
		// Emulates key repeat on devices that do not report it.
		if ((AppUtils.deviceType == -1 || AppUtils.deviceType == 4 || !hasRepeatEvents()) && this.keyRepeatState == 1) {
			// After one second a type 2 Worker gets the canvas and the mapped key; keyReleased or
			// the next press cancels it first.
			this.heldKey = keyCode;
			this.cancelKeyTimer();
			this.keyTimer = new Timer();
			int mapped = this.mapKey(this.heldKey);
			Object[] args = new Object[]{this, new int[]{mapped}};
			this.keyTimer.schedule(new Worker((byte) 2, args), 1000L);
		}
	}
	
	/**
	 * Ends repeating by setting state 0 for the released key, repainting if it had been repeating;
	 * a blocked emulation returns to 1.
	 */
	protected final void keyReleased(int keyCode) {
		if ((AppUtils.deviceType == -1 || AppUtils.deviceType == 4 || !hasRepeatEvents()) && this.keyRepeatState == 2) {
			this.keyRepeatState = 1;
		}
		
		this.cancelKeyTimer();
		
		try {
			int mapped = this.mapKey(keyCode);
			byte previousState = this.keyState;
			this.setKeyState(mapped, 0);
			if (previousState == 2) {
				this.repaintAll();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * A real repeat event sets keyRepeatState 3, which turns off the timer emulation from then on.
	 */
	protected final void keyRepeated(int keyCode) {
		this.keyRepeatState = 3;
		this.cancelKeyTimer();
		
		try {
			this.handleKeyRepeat(this.mapKey(keyCode));
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Redraws the regions in repaintFlags, or all of them when it is 0.
	 */
	protected final void paint(Graphics graphics) {
		Bookmarks.resetOffsetAndClip();
		try {
			long frameStart = System.currentTimeMillis();
			PageNavigator navigator = null;
			// Copying and clearing the flags first means repaints requested during this paint
			// queue another frame.
			int flags = this.repaintFlags;
			this.repaintFlags = 0;
			boolean contentPainted = false;
			try {
				// Relayout when the height changed or the tab count crossed between one and
				// several since multiTab was set.
				if (this.getHeight() != screenHeight || this.multiTab && this.tabs.size() == 1 || !this.multiTab && this.tabs.size() > 1) {
					this.layout();
				}
				navigator = this.currentNavigator();
				if (flags == 0 || AppUtils.hasBits(flags, REPAINT_CONTENT_FRAMES) || AppUtils.hasBits(flags, REPAINT_MENU_AREA)) {
					PageNavigator current;
					Document page;
					// In layout modes 0 and 4, when usedCount differs from 4 with several tabs or
					// 0 with one, the top bar starts at 0 while scrollY is 0 and at -barHeight
					// once scrolled, hiding it. With barHeight 20 and several tabs that gives
					// bounds 0 to 24, then -20 to 4; modes 1 and 2 keep only the 4-pixel tab strip
					// or nothing.
					if ((page = (current = this.currentNavigator()).selectedItem()).usedCount() != (this.multiTab ? 4 : 0) && (this.layoutMode == LAYOUT_MULTI_TAB || this.layoutMode == 0)) {
						if (page.scrollY == 0) {
							page.viewBounds[0] = 0;
						} else {
							page.viewBounds[0] = -barHeight;
						}
					}
					if (this.layoutMode != LAYOUT_LIMITED && this.layoutMode != LAYOUT_FULL_COMPAT) {
						page.viewBounds[1] = page.viewBounds[0] + barHeight + (this.multiTab ? 4 : 0);
					} else {
						page.viewBounds[0] = 0;
						page.viewBounds[1] = this.multiTab ? 4 : 0;
					}
					if (this.multiTab) {
						tabBarBounds[1] = 3;
						tabBarBounds[0] = 0;
					} else {
						tabBarBounds[1] = 0;
						tabBarBounds[0] = 0;
					}
					current.paintChrome(page, graphics);
				}
				
				if ((!AppUtils.hasBits(flags, REPAINT_POPUPS) || AppUtils.hasBits(flags, REPAINT_FULL)) && (AppUtils.hasBits(flags, REPAINT_CONTENT_FRAMES) || flags == 0)) {
					Bookmarks.pushClip(graphics);
					contentPainted = navigator.paintContent(graphics);
					Document page;
					if ((page = navigator.selectedItem()) != null && page.data != null) {
						// The focus frame is drawn over the content, inside the content clip, only
						// for types AppUtils.isInvalidType accepts and when compareSelection
						// returns 0 for the visible height less any footer.
						short focus = page.focusIndex;
						if (focus != -1) {
							byte type = page.types[focus];
							byte subtype = page.subtypes[focus];
							int x = page.itemX[focus] + offsetX;
							int y = page.itemY[focus] + offsetY;
							short width = page.itemWidth[focus];
							int height = page.itemHeight[focus];
							int visibleHeight = page.viewHeight() - (page.footer == null ? (short) 0 : page.footer[1]);
							if (AppUtils.isInvalidType(type, subtype)) {
								AppUtils.getFontHeight(page.font);
								if (AppUtils.compareSelection(page, focus, visibleHeight) == 0) {
									Bookmarks.saveGraphicsState(graphics);
									PageNavigator.drawFrame(graphics, x, y, width, height, type, subtype);
									Bookmarks.restoreGraphicsState(graphics);
								}
							}
						}
					}
					Bookmarks.popClip(graphics);
					if (contentPainted) {
						// Scroll bar along the right edge of the content area.
						Document top;
						// The track runs from below the top bar and footer down to the bottom bar.
						// The thumb is track squared over total, at least 10, and its top scales
						// scrollY over the scrollable range: a 200-pixel track over 800 of content
						// gives a 50-pixel thumb, and scrollY 300 places it 300 x 150 / 600 = 75
						// pixels down. Short content just fills the strip with backgroundColor.
						int barTop = (top = navigator.selectedItem()).viewBounds[1] + (top.footer != null ? top.footer[1] : (short) 0);
						int trackHeight = contentBounds[0] - barTop;
						if (top == null) {
							top = navigator.selectedItem();
						}
						int total = top.contentHeight;
						int barX = screenWidth - scrollBarWidth;
						byte barWidth = scrollBarWidth;
						int scroll = top.scrollY;
						if (barWidth > 0 && total >= trackHeight) {
							int thumbHeight;
							if ((thumbHeight = trackHeight * trackHeight / total) < 10) {
								thumbHeight = 10;
							}
							int thumbTop = scroll * (trackHeight - thumbHeight) / (total - trackHeight == 0 ? 1 : total - trackHeight);
							Bookmarks.saveGraphicsState(graphics);
							graphics.setClip(barX, barTop, barWidth, trackHeight);
							Bookmarks.fillGradientHorizontal(graphics, barX, barTop, barWidth, trackHeight, darkTheme ? new int[]{0} : new int[]{9671571, 12171705});
							Bookmarks.fillGradientHorizontal(graphics, barX, barTop + thumbTop, barWidth, thumbHeight, darkTheme ? new int[]{2566186} : new int[]{7105644, 6447714});
							Bookmarks.restoreGraphicsState(graphics);
						} else {
							graphics.setColor(backgroundColor);
							graphics.fillRect(barX, barTop, barWidth, trackHeight);
						}
					}
				}
				
				// Bottom bar background, drawn unless layout mode 2; the toolbar is drawn on top
				// in every mode.
				if (flags == 0 || AppUtils.hasBits(flags, REPAINT_SOFT_KEYS) || AppUtils.hasBits(flags, REPAINT_CONTENT_FRAMES)) {
					if (this.layoutMode != LAYOUT_LIMITED) {
						int bottomHeight = contentBounds[1] - contentBounds[0];
						graphics.setClip(0, contentBounds[0], screenWidth, bottomHeight);
						int bottomTop = contentBounds[0];
						Bookmarks.fillGradientVertical(graphics, 0, bottomTop, screenWidth, bottomHeight, darkTheme ? new int[]{2500394} : new int[]{5066061, 3092271});
						graphics.setColor(0);
						graphics.drawLine(0, bottomTop, screenWidth, bottomTop);
						if (!darkTheme) {
							graphics.setColor(8618883);
							graphics.drawLine(0, bottomTop + 1, screenWidth, bottomTop + 1);
						}
					}
					Bookmarks.drawToolbar(navigator, graphics);
				}
				
				if (flags == 0 || AppUtils.hasBits(flags, REPAINT_CONTENT_FRAMES) || AppUtils.hasBits(flags, REPAINT_MENU_AREA)) {
					int tabCount;
					if ((tabCount = this.tabs.size()) >= 2) {
						int tabWidth = (screenWidth - 2) / tabCount;
						int remainder = (screenWidth - 2) % tabCount;
						int x = 1;
						int stripBottom = tabBarBounds[1] + 1;
						Bookmarks.saveGraphicsState(graphics);
						Bookmarks.pushClip(graphics);
						graphics.setClip(0, 0, screenWidth, stripBottom + 1);
						graphics.setColor(darkTheme ? 0 : 2500394);
						graphics.fillRect(0, stripBottom - 4, screenWidth, stripBottom + 1);
						for (int i = 0; i < tabCount; ++i) {
							int active;
							int width = (active = i == this.activeIndex ? 1 : 0) != 0 ? tabWidth + remainder : tabWidth;
							graphics.setColor(active != 0 ? darkTheme ? 4671046 : 7639120 : darkTheme ? 2763306 : 6645093);
							for (int line = 0; line < 4; ++line) {
								graphics.drawLine(x + line, stripBottom - 2 - (line > 1 ? line - 1 : line), x + width - line - 2, stripBottom - 2 - (line > 1 ? line - 1 : line));
								if (line == 1) {
									++line;
								}
							}
							x += width;
						}
						Bookmarks.popClip(graphics);
						Bookmarks.restoreGraphicsState(graphics);
					}
				}
				
				if (flags == 0 || AppUtils.hasBits(flags, REPAINT_CONTENT_FRAMES) || AppUtils.hasBits(flags, REPAINT_MENU_AREA) || AppUtils.hasBits(flags, REPAINT_POPUPS)) {
					PopupMenu popup;
					// The popup is drawn last among the overlays, clipped to contentHeight, only
					// when its active value is 1.
					if (navigator.popupPage != null && navigator.popupPage.active != 0 && (popup = navigator.popupPage).active == 1) {
						graphics.setClip(0, 0, screenWidth, contentHeight);
						Bookmarks.saveGraphicsState(graphics);
						graphics.setFont(AppUtils.getFont(fontSize));
						popup.paint(graphics);
						Bookmarks.restoreGraphicsState(graphics);
					}
				}
				
				// A paint requested only for the soft keys stops here without the navigator's page
				// painting.
				if (flags != 0 && !AppUtils.hasBits(flags, REPAINT_CONTENT_FRAMES) && !AppUtils.hasBits(flags, REPAINT_MENU_AREA) && !AppUtils.hasBits(flags, REPAINT_POPUPS)) {
					return;
				}
				
				navigator.paintPage(graphics);
				
				return;
				
			} catch (OutOfMemoryError e) {
				this.checkMemory();
				return;
				
			} catch (Throwable e) {
				
			} finally {
				
				int elapsed;
				
				// Keeps at least 30 ms between frames while keys or repaints are pending.
				if ((navigator != null && this.keyState != 0 || this.repaintFlags != 0) && (elapsed = (int) (System.currentTimeMillis() - frameStart)) < 30) {
					AppUtils.sleep((long) (30 - elapsed));
				}
				
				// While keyState is set, each paint ends by redelivering pendingKey, as a repeat
				// in state 2 or otherwise with state 0; only with no pending key does it request a
				// follow-up repaint for flags set meanwhile.
				if (navigator != null && this.keyState != 0) {
					try {
						if (this.isRepeating()) {
							this.repeatKey(this.pendingKey);
						} else {
							this.releaseKey(this.pendingKey);
						}
					} catch (Exception e) {
					}
				} else {
					this.repaintIfNeeded();
				}
				
				// lastPaintTime records only frames in which navigator content was drawn.
				if (contentPainted) {
					lastPaintTime = System.currentTimeMillis();
				}
			}
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Marks all four regions and asks for a repaint.
	 */
	public final void repaintAll() {
		this.repaintFlags |= REPAINT_FULL;
		this.repaint();
	}
	
	/**
	 * Skips the request when no region is marked.
	 */
	public final void repaintIfNeeded() {
		if (this.repaintFlags != 0) {
			this.repaint();
		}
	}
	
	/**
	 * Repaints with the current flags, where 0 means everything.
	 */
	public final void forceRepaint() {
		this.repaint();
	}
	
	/**
	 * The first press sets and saves AppUtils.reloadFlag, which the constructor and
	 * updateLayoutMode read as a sign of touch input. A press in the page area only focuses the
	 * link under it; tap y 50 with viewBounds[1] 24 and scrollY 100 becomes page y 126.
	 */
	protected final void pointerPressed(int x, int y) {
		if (!AppUtils.reloadFlag) {
			AppUtils.reloadFlag = true;
			AppUtils.saveSettings();
		}
		this.swipeState = 0;
		this.pressX = this.dragX = (short) x;
		this.pressY = this.dragY = (short) y;
		if (this.currentNavigator().popup() != null) {
			return;
		}
		Document page = this.currentNavigator().selectedItem();
		if (y > page.viewBounds[1] && y < contentBounds[0] && this.selectAt(page, this.pressX, y - page.viewBounds[1] + page.scrollY, true)) {
			this.repaintAll();
		}
	}
	
	/**
	 * Handles at most one drag event every 40 ms, and only for presses that began inside the page
	 * area.
	 */
	protected final void pointerDragged(int x, int y) {
		PageNavigator navigator;
		if ((navigator = this.currentNavigator()).popup() != null) {
			return;
		}
		Document page = navigator.selectedItem();
		if (this.pressY > page.viewBounds[0] && this.pressY < contentBounds[0] && System.currentTimeMillis() - this.lastDragTime > 40L) {
			this.lastDragTime = System.currentTimeMillis();
			int delta;
			// Zoomed images, loadFlags bit 8, pan on both axes. A drag in the scroll bar strip
			// scrolls proportionally in the drag's direction, so 2000 pixels of content, a
			// 250-pixel view and 10 pixels down give a delta of 80. Elsewhere the content follows
			// the finger.
			if (AppUtils.hasBits(page.loadFlags, 8)) {
				PageNavigator.adjustScroll(page, x - this.dragX);
				delta = -(y - this.dragY);
			} else if (this.pressX > contentWidth - (scrollBarWidth + PageWriter.defaultAlign)) {
				delta = (y - this.dragY) * page.contentHeight / page.viewHeight();
			} else {
				delta = -(y - this.dragY);
			}
			// A mostly horizontal drag switches pages once per gesture.
			if (!AppUtils.hasBits(navigator.selectedItem().loadFlags, 8) && this.pressX != this.dragX && Math.abs(this.pressY - y) < 20 && Math.abs(this.pressX - x) > contentWidth >> 2 && this.swipeState == 0) {
				// Rightward swipes go back with -1, leftward forward; a swipe needs under 20
				// pixels of vertical travel and more than a quarter of contentWidth horizontally,
				// over 59 pixels on a 236-pixel content width.
				navigator.go(x > this.pressX ? (byte) -1 : (byte) 1);
				this.swipeState = 1;
			}
			if (this.swipeState != 1) {
				navigator.scrollBy(page, delta);
			}
			this.repaintAll();
			this.dragX = (short) x;
			this.dragY = (short) y;
		}
	}
	
	/**
	 * Only taps within SWIPE_THRESHOLD on both axes are handled, so drags end here without action;
	 * an open popup takes the tap first.
	 */
	protected final void pointerReleased(int x, int y) {
		if (Math.abs(this.pressX - x) < SWIPE_THRESHOLD && Math.abs(this.pressY - y) < SWIPE_THRESHOLD) {
			PageNavigator navigator;
			PopupMenu popup = (navigator = this.currentNavigator()).popup();
			Document page = navigator.selectedItem();
			if (popup != null) {
				popup.handlePointer(x, y);
				this.repaintIfNeeded();
				return;
			}
			if (y > contentBounds[0] && y < contentBounds[1]) {
				// In the bottom bar, the width of a fixed sample string at each edge acts as the
				// left and right soft key, sent as key codes -6 and -7.
				int softKeyWidth = AppUtils.stringWidth(fontSize, "1\u786e\u5b9a1");
				if (x < softKeyWidth) {
					this.pressKey(-6);
					return;
				}
				if (x < screenWidth && x > screenWidth - softKeyWidth) {
					this.pressKey(-7);
				}
				return;
			}
			// Tab hit test over the full screenWidth: with 240 pixels and three tabs each spans
			// 80, the active tab plus the remainder.
			if (y > 0 && y <= tabBarBounds[1] + 1) {
				if (this.tabs.size() <= 1) {
					return;
				}
				int tabCount = this.tabs.size();
				int tabWidth = screenWidth / tabCount;
				int remainder = screenWidth % tabCount;
				int selected = -1;
				int right = 0;
				for (int i = 0; i < tabCount; ++i) {
					right += tabWidth;
					if (this.activeIndex == i) {
						right += remainder;
					}
					if (x <= right) {
						selected = i;
						break;
					}
				}
				if (selected >= 0 && selected < tabCount) {
					this.activeIndex = selected;
				}
				this.repaintAll();
				return;
			}
			// Taps in the scroll bar strip are ignored; a second tap on an already focused link
			// activates it through selectAt.
			if (y > page.viewBounds[1] && y < contentBounds[0] && x < contentWidth - (scrollBarWidth + PageWriter.defaultAlign) && this.selectAt(page, x, y - page.viewBounds[1] + page.scrollY, false)) {
				this.repaintAll();
			}
		}
	}
	
	// Focuses the link under the given page coordinates; a second tap on it activates it.
	private final boolean selectAt(Document page, int x, int y, boolean pressOnly) {
		// Collects items under (x, y) in page coordinates within the range from boundsOf, stopping
		// at the first rectangle hit on pages without error status. It then scans the hits from
		// the last back and acts on the first link: focusing it, or pressing key 8 when it is
		// already focused and pressOnly is false. Returns false for points below the content or
		// when nothing changed.
		int[] hits = null;
		if (y <= page.contentHeight) {
			short[] range;
			int index = (range = PageNavigator.boundsOf(page))[2];
			short last = range[3];
			Vector found = new Vector(4);
			for (; index <= last; ++index) {
				short left = page.itemX[index];
				int top = page.itemY[index];
				short width = page.itemWidth[index];
				int height = page.itemHeight[index];
				if (page.types[index] != -125 && width != 0 && height != 0) {
					if (width > 0 && height > 0) {
						if (AppUtils.inRect(x, y, left, top, width, height)) {
							found.addElement(new Integer(index));
							if (!AppUtils.isErrorStatus(page)) {
								break;
							}
						}
					} else {
						// Negative sizes describe text wrapped over several lines.
						int lineHeight = AppUtils.getFontHeight(page.font);
						int startX = -left;
						int startY = -top;
						int endX = -width;
						int endY = -height;
						// For wrapped text, the first line counts from startX rightward, middle
						// lines fully and the last line only left of endX, each line one font
						// height tall.
						if (y <= endY + lineHeight && y >= startY && (y >= startY && y <= startY + lineHeight && x >= startX || y > startY + lineHeight && y <= endY || y > endY && y <= endY + lineHeight && x < endX)) {
							found.addElement(new Integer(index));
						}
					}
				}
			}
			if (found.size() > 0) {
				hits = new int[found.size()];
				for (int i = 0; i < hits.length; ++i) {
					hits[i] = ((Integer) found.elementAt(i)).intValue();
				}
			}
			found.removeAllElements();
		}
		
		if (hits == null) {
			return false;
		}
		boolean changed = false;
		int i = hits.length - 1;
		while (i >= 0) {
			int index;
			if ((index = hits[i]) == -1 || !AppUtils.isLinkType(page.types[index], page.subtypes[index])) {
				--i;
				continue;
			}
			if (page.focusIndex != index) {
				page.focusIndex = page.selectedIndex = (short) index;
				changed = true;
			} else if (!pressOnly) {
				pressKey(8);
				changed = true;
			}
			break;
		}
		return changed;
	}
	
	/**
	 * Keypad keys pass through unchanged; others try the key name, then
	 * Bookmarks.normalizeKeyCode, with -99999 meaning no mapping from either, then the game
	 * action, and finally fall back to the raw code.
	 */
	private int mapKey(int keyCode) {
		if (!Bookmarks.isKeypadKey(keyCode)) {
			String keyName = null;
			try {
				keyName = this.getKeyName(keyCode);
			} catch (Exception e) {
			}
			int mapped;
			if (keyName != null && (mapped = Bookmarks.mapKeyName(keyName, keyCode)) != -99999) {
				return mapped;
			}
			if ((mapped = Bookmarks.normalizeKeyCode(keyCode)) != -99999) {
				return mapped;
			}
			if ((mapped = this.mapGameKey(keyCode)) != 0) {
				return mapped;
			}
		}
		
		return keyCode;
	}
	
	/**
	 * Codes 65 to 90, 97 to 122 and a few listed values are kept as they are; others become their
	 * game action, and 0, also after an exception, tells mapKey to keep the raw code.
	 */
	private int mapGameKey(int keyCode) {
		if (keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90 || keyCode == -8 || keyCode == -11 || keyCode == 33 || keyCode == 63 || keyCode >= 43 && keyCode <= 45) {
			return keyCode;
		} else {
			int action = 0;
			
			try {
				action = this.getGameAction(keyCode);
			} catch (Exception e) {
			}
			
			return action;
		}
	}
}
