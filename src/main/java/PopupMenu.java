import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A single, recursive PopupMenu class which manages all menu
 * navigation and rendering.
 */
public final class PopupMenu {

    // ---UI Components ---
    private Vector items = null; // A flat list of all bookmark nodes.
    private BrowserCanvas display = null;
    private PageNavigator owner = null;          // The hosting PageNavigator while the menu is open.
    Command leftCommand = null;         // Stores the commands from the owner so they can be restored when this menu is closed.
    Command rightCommand = null;
    // --- State ---
    private byte mode = 0;              // The menu's operational mode (-125 is the RMS mode).
    byte active = 0;              // 1 while the menu is open.
    // --- Bookmark Tree Navigation ---
    private Bookmark root = null;            // The hidden root node of the menu tree.
    private Bookmark cursor = null;  // The currently selected bookmark item.
    private boolean fixedLayout = false;          // If true, startX/startY are not reset on paint.
	// --- Rendering ---
    int startX = -1;           // The top-left X-coordinate the menu is anchored at.
    int startY = -1;           // The Y-coordinate the menu is anchored at.
    private int drawX = -1;           // Current X for drawing (used by paintLevel).
    private int drawY = -1;           // Current Y for drawing (used by paintLevel).
    public static int minWidth = 60;    // The minimum width for the menu background.


    /**
     * Creates a menu with room for 40 items in mode 0.
     * @param d A reference to the main BrowserCanvas.
     */
    public PopupMenu(BrowserCanvas d) {
        this(40, 0, d);
    }

    public PopupMenu(int numItems, int m, BrowserCanvas d) {
        this(numItems, m, d, m == 1);
    }

    /**
     * Main constructor.
     * @param numItems The initial capacity of the item list.
     * @param m The operational mode of the menu.
     * @param d A reference to the main BrowserCanvas.
     * @param fixedLayout_ If true, the anchor position is kept between paints.
     */
    public PopupMenu(int numItems, int m, BrowserCanvas d, boolean fixedLayout_) {
        items = new Vector( numItems );
        root = new Bookmark();
        display = d;
        fixedLayout = fixedLayout_;
        mode = (byte) m;
        root.label = "root";
    }


    public final Bookmark addItem(String label, byte action, Bookmark parent) {
        return addItem( label, 0, action, parent );
    }

    public final Bookmark addItem(String label, int itemId, byte action, Bookmark parent) {
        Bookmark item;
        (item = new Bookmark()).label = label;
        item.itemId = itemId;
        item.action = action;
        if(parent == null) parent = root;
        Bookmark parentBm = parent;
        Bookmark p = item;
        p.parent = parentBm;
        if(parentBm.firstChild != null) {
            p = parentBm.firstChild;
            do {
                if(p.next == p.parent.firstChild) {
                    p.next = item;
                    parentBm.firstChild.prev = item;
                    item.prev = p;
                    item.next = parentBm.firstChild;
                    break;
                }
            } while((p = p.next) != null);
        } else {
            parentBm.firstChild = p;
            p.next = p;
            p.prev = p;
        }
        items.addElement(item);
        return item;
    }


    /**
     * The master paint method for the entire menu tree.
     * It builds a stack of visible menus (from root to the cursor's parent)
     * and paints them in order, creating the nested submenu effect.
     */
    public final void paint(Graphics g) {

        if (!fixedLayout) {
            startX = 1;
            startY = BrowserCanvas.contentBounds[0];
        }

        resetLayout(root);

        drawX = startX;
        drawY = startY;
        // --- 'Fat Menu' Drilling Logic ---

        // 1. Build a stack of all menu levels that need to be drawn.
        //    We push items from the cursor up to the root. The list of
        //    siblings for each parent is what we will actually render.

        Stack traceStack = new Stack();
        if (cursor == null) {
            cursor = root.firstChild;
        }
        Bookmark node = cursor;
        traceStack.push(node);
        while((node = node.parent) != null && node != root) {
            traceStack.push(node);
        }

        // 2. Pop levels from the stack (which will be from root-first to cursor-last)
        //    and paint each menu level.
        while(traceStack.size() != 0) {
            paintLevel((Bookmark)traceStack.pop(), g);
        }

    }

    /**
     * Paints a single level of the menu (the siblings of the given item).
     * It calculates layout, including scrolling and triangle heights,
     * draws the background, draws triangles above/below if scrolling,
     * and draws the items.
     * @param selectedTip The bookmark item within this level to highlight (can be null).
     */
    private final void paintLevel(Bookmark selectedTip, Graphics g) {

        if (selectedTip == null) return;

        Vector openedTips = null;
        Bookmark firstChild = null;

        firstChild = selectedTip.parent.firstChild;

        openedTips = new Vector(8);
        g.getFont().getFace();

        int font = AppUtils.fontIndexFor(
                       g.getFont().getStyle(),
                       g.getFont().getSize());
        int labelH = AppUtils.getFontHeight(font);

        // --- Pass 1: Calculate layout and gather siblings ---
        int cursorIdxInThisLayer = 99999;
        int maxStringWidth = 0;
        int keyW = AppUtils.stringWidth(font, "9." );
        Bookmark p = firstChild;
        do {
            int newWidth = AppUtils.stringWidth( font, p.label );
            if(mode != -125) newWidth += keyW;
            if(p.firstChild != null) newWidth += 6; // triangleW
            if(maxStringWidth < newWidth) maxStringWidth = newWidth;
            if(p == selectedTip) cursorIdxInThisLayer = openedTips.size();
            openedTips.addElement(p);
        } while( (p = p.next) != firstChild );
        // Set a minimum menu background width
        int menuBgMinWidth = (minWidth = AppUtils.stringWidth( font, "\u7f2c\u7f2c\u7f2c ")) ;
            if (maxStringWidth < menuBgMinWidth) {
                maxStringWidth = menuBgMinWidth;
            }
            // Add horizontal padding
            maxStringWidth += (2 * 4); // paddingX * 2
		boolean scrolling = false;
        int h = labelH + ((2 * 2)); // H + (2 * paddingY)
        int visibleCount = openedTips.size();
        int totalH = (visibleCount * h);
		if( totalH > BrowserCanvas.contentBounds[0] ) scrolling = true;
        int maxHeightByScreen = BrowserCanvas.contentBounds[0] / h;
        if( scrolling ) {
            // One row is reserved for the scroll arrows
            totalH = ((visibleCount = maxHeightByScreen - 1) + 1) * h;
            selectedTip.parent.scrolling = 1;
        }
        if(selectedTip.parent == root) {
			drawY -= totalH;
        } else {
			if( (drawY + totalH) > (BrowserCanvas.contentBounds[0] - 4)) {
                drawY = (BrowserCanvas.contentBounds[0] - 4 ) - totalH;
			}
        }
            // Check horizontal screen boundaries
            if ((drawX + maxStringWidth) > BrowserCanvas.screenWidth) {
                drawX = BrowserCanvas.screenWidth - maxStringWidth;
            }
            if (drawX < 0) {
                drawX = 0;
            }

            if (drawY < 0) {
                drawY = 0;
            }
        final int THEME_LIGHT_NORMAL = 0;
        final int THEME_LIGHT_INVERSE =  1;

        int[] lightColors = new int[] {
            0xE2E2E2, // MENU_BG_NORMAL
            0xF0F0F0, // MENU_BORDER_NORMAL
            0x434343, // MENU_BORDER_INVERSE
            0x60AC00, // MENU_ITEM_BG_L
            0x408300, // MENU_ITEM_BG_R
            0xFFFFFF, // MENU_ITEM_TEXT_SEL
            0x262626, // MENU_ITEM_TEXT
            0xFFFFFF, // MENU_TRIANGLE_SEL
            0x262626,  // MENU_TRIANGLE
        };

        // --- Dark Mode Colors ---
        int[] darkColors = new int[] {
            0x191B20, // MENU_BG_NORMAL
            0x16171C, // MENU_BORDER_NORMAL
            0x282C33, // MENU_BORDER_INVERSE
            0x10376B, // MENU_ITEM_BG_L
            0x10376B, // MENU_ITEM_BG_R
            0x416DC7, // MENU_ITEM_TEXT_SEL
            0x555D6E, // MENU_ITEM_TEXT
            0x4A6D8C, // MENU_TRIANGLE_SEL
            0x3F4955,  // MENU_TRIANGLE
        };

        int[][] colorSet = new int[][] {
            lightColors,
            darkColors
        };
        int isDarkMode;
        if(BrowserCanvas.darkTheme) isDarkMode = THEME_LIGHT_INVERSE;
        else isDarkMode = THEME_LIGHT_NORMAL;
        // Draw Background
        g.setColor(colorSet[isDarkMode][0]);
        g.fillRect(drawX,drawY,maxStringWidth,totalH);


        // Draw inner border
        int BORDER_1PX = 0x1;

        g.setColor(colorSet[isDarkMode][1]);
        g.drawRect(drawX + BORDER_1PX,drawY + BORDER_1PX,maxStringWidth - (2 * BORDER_1PX),totalH - (2 * BORDER_1PX));
        // Draw outer border
        g.setColor(colorSet[isDarkMode][2]);
        g.drawRect(drawX,drawY,maxStringWidth,totalH);

        // --- Pass 2: Draw up triangle if scrolling ---
        int startIdxInView = 0;
        int currentDrawY = drawY;    // Store the top of the menu background

        if (scrolling) {
            int triangleX = drawX + (maxStringWidth >> 1);
            int triangleY = drawY + (h >> 2);
            g.setColor(colorSet[isDarkMode][8]); // Theme color

            // Draw the triangle line by line
            for (int i = 0; i < 4; i++) {
                g.drawLine(triangleX - i, triangleY + i, triangleX + i, triangleY + i);
            }

            // Adjust drawing and view variables
            drawY += (h >> 1); // Start drawing items below the triangle
            int viewStartIdx = cursorIdxInThisLayer - (visibleCount - 1);

            if (viewStartIdx > 0) {
                startIdxInView = viewStartIdx;
            } else {
                startIdxInView = 0;
            }

        }
        // --- Pass 3: Draw item list ---
        int itemKeyNum = (startIdxInView + 49); // Item key counter, starting at '1'
        int endIdxInView = startIdxInView + visibleCount;

        for (int i = startIdxInView; i < endIdxInView; i++) {
            // Store final drawing coordinates in the bookmark for hit-testing
            Bookmark tip;
            tip = (Bookmark) openedTips.elementAt(i);
            tip.left = (short) drawX;

            tip.top = (short) drawY;
            tip.width = (short) maxStringWidth;
            tip.height = (short) h;

            boolean isCursor;
            if((isCursor = (i == cursorIdxInThisLayer))) {
                currentDrawY = drawY;
                Bookmarks.saveGraphicsState(g);
                int[] inColor = new int[] {
                    colorSet[isDarkMode][3],
                    colorSet[isDarkMode][4],
                };
                Bookmarks.fillGradientHorizontal(g, (drawX + 2), (drawY + 2),(maxStringWidth - 4), (h - 3), inColor);
                Bookmarks.restoreGraphicsState(g);
            }

            // Set text color
            if (isCursor) {
                g.setColor(colorSet[isDarkMode][5]);
            } else {
                g.setColor(colorSet[isDarkMode][6]);
            }

            // Draw item text
            String itemStr = "";
            if(mode != -125) itemStr = AppUtils.concat( new String(new byte[] {
							(byte) (itemKeyNum++), // Draw key
								    46}), // char '.'
							tip.label); // Draw item label
            else itemStr = tip.label;

            Bookmarks.drawAlignedTextOffset( itemStr,
                 (drawX + 4), //paddingX
                 drawY,
                 (maxStringWidth - 2),
                 h, 1, 2,
                 false, g);


            // Draw triangle if item is a parent
            if (tip.firstChild != null) {
                int triangleX = (drawX + maxStringWidth - 6); // triangleW (right edge)
                int triangleY = (drawY + (h >> 1)); // Center of item row
                Bookmarks.saveGraphicsState(g);
                if (isCursor)
                {
                    g.setColor(colorSet[isDarkMode][7]);
                } else {
                    g.setColor(colorSet[isDarkMode][8]);
                }
                // Main triangle
                g.fillTriangle(
                    triangleX + 2,          // Right tip
                    triangleY,
                    triangleX - 2,        // Bottom-left tip
                    triangleY + 4,
                    triangleX - 2,        // Top-left tip
                    triangleY - 4);
                Bookmarks.restoreGraphicsState(g);
            }

            drawY += h;

        } // end for (items loop)

        // Draw down triangle if still scrolling
        if (scrolling) {
            int triangleX = drawX + (maxStringWidth >> 1);
            int triangleY = drawY + (h >> 2);
            g.setColor(colorSet[isDarkMode][8]); // Theme color

            // Draw the triangle line by line, pointing down
            for (int i = 0; i < 4; i++) {
                g.drawLine(triangleX - i, triangleY - i, triangleX + i, triangleY - i);
            }
        }

        // --- 5. Advance Draw Coordinates for the Next Layer ---
        drawY = currentDrawY;
        drawX += maxStringWidth - (1 << 1); // Shift X to the right, creating the "nested" effect

        // --- 6. Clean up temporary vector ---
        openedTips.removeAllElements();

    }

    /**
     * Handles all touch pointer events for the menu.
     * Performs hit-testing by searching UP the menu hierarchy from the
     * cursor's level, ensuring clicks are only registered on visible items.
     */
    public final void handlePointer(int x, int y) {
        if (cursor == null) return;

        // --- 1. Build search path from cursor up to root ---
        Vector searchPath = new Vector();
        Bookmark currentLevel = cursor;

        searchPath.addElement(currentLevel);
        while((currentLevel = currentLevel.parent) != null && currentLevel != root) {
            searchPath.addElement(currentLevel);
        }

        Bookmark levelToTest = null;
        int hitResult = -1; // -1: miss, 0: item hit, 998: scroll up, 999: scroll down

        // Test levels from the cursor's level outward to the root
        while (searchPath.size() != 0) {
            levelToTest = (Bookmark) searchPath.elementAt(0); // elementAt(0) is the one painted topmost

            hitResult = hitTest(levelToTest, x, y);
            if (hitResult >= 0) {
                // Hit an item
                break;
            }

            // Missed this level, try the parent level.
            searchPath.removeElementAt(0);
        }

        // --- 4. Handle Hit Result ---
        if (hitResult == -1) {
            close();     // Clicked outside any menu. Close the menu.
        } else if (hitResult == 998) { // SCROLL_UP
            handleKey(Canvas.UP);
        } else if (hitResult == 999) { // SCROLL_DOWN
            handleKey(Canvas.DOWN);
        } else {
            // An item was "hit"
            handleKey(Canvas.FIRE); // Simulate FIRE on the selected cursor
        }
    }

    /**
     * Performs hit-testing for a single level (a parent and its children).
     * @return 0 if an item was hit (it becomes the cursor), -1 if missed,
     *         998/999 for the scroll up/down arrows.
     */
    private final int hitTest(Bookmark reqCursor, int x, int y) {
        int requestedIndex = -1;
        Bookmark requestCursor = reqCursor;
        Bookmark nextChild = null;
        requestCursor = nextChild = reqCursor.parent.firstChild;
        Bookmark firstChild = nextChild;
        int childHeight_r = 0;

        // Reject pointers outside the horizontal span of this level
        if (requestCursor.left >= 0 && (x < requestCursor.left || x > requestCursor.left + requestCursor.width)) {
            return requestedIndex;
        }
        boolean scrolling = (reqCursor.parent.scrolling == 1);
        boolean hadEverScrolled = false;
        boolean lastChild = false;
        childHeight_r = BrowserCanvas.fontSize;
        childHeight_r = AppUtils.getFontHeight(childHeight_r);
        childHeight_r = childHeight_r >> 1;
        while(nextChild != null && !lastChild) {
            if (scrolling && !hadEverScrolled && nextChild.width > 0) {
                hadEverScrolled = true;
                // Check scrolling up event above the first visible child.
                if (scrolling && y >= nextChild.top - childHeight_r && y < nextChild.top) {
                    return 998;
                }
            }
            // On each layer, start from the 1st child, trace until the last and decide if clicks at the pointer is miss
            if(nextChild.width > 0) {
                if (AppUtils.inRect(x, y, nextChild.left, nextChild.top,
                                        nextChild.width, nextChild.height)) {
                    // pointer start touch
                    requestedIndex = 0;
                    cursor = nextChild;
                    return requestedIndex;
                }
                // The last visible child in the traversal
                if (scrolling && lastChild == false) {
                    if (nextChild.next == null
                            || nextChild.next.width < 0) {
                        // It indicates the next child is ENOENT or invisible
                        lastChild = true;
                        // Check scrolling down event.
                        if (scrolling && y >= nextChild.top + nextChild.height
                                && y < nextChild.top + nextChild.height
                                + childHeight_r) return 999;
                    }
                }
            }
            // If the next child is back to the first, then all children in each layer are traced
            if ((nextChild = nextChild.next) == firstChild) {
                break;
            }
        }
        return requestedIndex;
    }

    /**
     * The master key handler for the menu.
     * Changes the cursor to match the signed key (e.g., UP, DOWN, '1').
     */
    public final void handleKey(int key) {
        if(cursor == null) {
            if(active == 1) {
                close();
            }
            return;
        }
        boolean requestPaining = true;
        // match with sign key value
        if(Bookmarks.isKeypadKey((key))) {
            if(mode == -125 || (key != '#' && key != '*')) {
                Bookmark reqCursor = cursor;
                Vector openedTips = null;
                Bookmark firstChild;
                firstChild = reqCursor.parent.firstChild;
                openedTips = new Vector(10);
                Bookmark p = firstChild;
                do {
                    openedTips.addElement(p);
                } while( (p = p.next) != firstChild );
                int keyIndex;
                if(mode == -125) {
                    keyIndex = "0123456789*#".indexOf(key);
                } else {
                    keyIndex = "123456789".indexOf(key);
                }
                if( keyIndex == -1 || keyIndex >= openedTips.size()) {
                    return;
                }
                cursor = (Bookmark) openedTips.elementAt(keyIndex);
                if(mode == -125) {
                    close();
                    display.currentNavigator().dispatchAction(cursor.itemId);
                } else {
                    byte nextAction;
                    nextAction = cursor.action;
                    if(cursor.firstChild == null) {
                        close();
                        // -128 marks an item without an action
                        if(nextAction == -128) {
                            ;
                        } else {
                            if(mode >= 0) display.performAction(nextAction);
                            else {
                                display.performModeAction(mode, nextAction, null);
                            }
                        }
                    } else {
                        navigate(1);
                    }
                }
                openedTips.removeAllElements();
            } else {
                // '*' goes back to the parent level, '#' opens the submenu
                if(key == '*') {
                    navigate(-1);
                } else {
                    navigate(1);
                }
            }
        } else {
                switch(key) {
                case -6: // left soft key
                case Canvas.FIRE:
                    if(cursor != null) {
                        if(mode == -125) {
                            close();
                            display.currentNavigator().dispatchAction(cursor.itemId);
                        } else {
                            byte nextAction;
                            nextAction = cursor.action;
                            if(cursor.firstChild == null) {
                                close();
                                if(nextAction == -128) { }
                                else {
                                    if(mode >= 0) display.performAction(nextAction);
                                    else {
                                        display.performModeAction(mode, nextAction, null);
                                    }
                                }
                            } else {
                                navigate(1);
                            }
                        }
                    } break;
				case -7: // right soft key
					close();
					break;
                case Canvas.LEFT:
                    navigate(-1);
                    break;
                case Canvas.RIGHT:
                    navigate(1);
                    requestPaining = false;
                    break;
                case Canvas.UP:
                    moveSibling(-1);
					requestPaining = false;
                    break;
                case Canvas.DOWN:
                    moveSibling(1);
					requestPaining = false;
                    break;
                }

        }
        if(requestPaining) display.repaintFlags |= 0x1e;
		display.repaintIfNeeded();

    }

    /**
     * Navigates the menu tree.
     * @param direction 1 for RIGHT (child), -1 for LEFT (parent).
     */
    private void navigate(int direction) {
        if (direction != -1 && direction != 1) {
            return;
        }
        if(cursor==null) return;

        if (direction == 1) {
            // Drill in (if possible)
            if (cursor.firstChild != null ) {
                cursor=cursor.firstChild;
            }
            display.repaintFlags |= 0x10;
        } else if (direction == -1) {
            // Navigate to parent (go back)
            if (cursor.parent != null) {
                if(cursor.parent != root) {
                    cursor=cursor.parent;
                } else {
                    close();
                    display.repaintFlags |= 0x1e;
                }
            }
        }
    }

    /**
     * Moves the cursor to the previous/next sibling in the current level.
     * @param direction 1 for DOWN/next, -1 for UP/prev.
     */
    private void moveSibling(int direction) {
        if (direction != -1 && direction != 1) {
            return;
	}

        if(cursor == null) return;
        if (direction == 1) { // DOWN / Next
            cursor = cursor.next;
        } else if (direction == -1) { // UP / Prev
            cursor = cursor.prev;
        }
        display.repaintFlags |= 0x10;
	}
    /**
     * Closes the menu, restores commands to the owner,
     * and resets the owner's popupPage pointer.
     */
    public final void close() {
        active = 0;
		owner.setCommands(leftCommand, rightCommand);
        if(owner.popupPage == this) owner.popupPage = null;
        owner = null;
        display.repaintFlags |= 0x1e;
    }

    /**
     * Resets the stored layout bounds of the given bookmark,
     * its children and its following siblings.
     */
    private final void resetLayout(Bookmark requestCursor) {
        Bookmark firstChild = requestCursor;
        if(firstChild == null) return;
        if(firstChild.firstChild != null)
            resetLayout(firstChild.firstChild);
        if(firstChild.next != null && firstChild.next != firstChild.parent.firstChild) {
            //next is reset since it has not yet reached back to the first child of the parent
            resetLayout(firstChild.next);
        }
        // Then reset the members
        firstChild.height =
            firstChild.top =
                firstChild.left = firstChild.width = -1;
        return;
    }


    public final void open(PageNavigator owner_) {
        owner = owner_;
        cursor = root.firstChild;
		leftCommand =  owner.leftCommand;
        rightCommand = owner.rightCommand;
		owner.setCommands( leftCommand, display.popupCancelCmd);
        active = 1;
    }

}
