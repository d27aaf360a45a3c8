/*
 * One browser tab, or a child screen over it (kind 1 settings, 5 bookmarks, 6 add bookmark,
 * 9 select list): the page history, the running task, keys, soft keys, popups and painting.
 * A tab counts as busy while its task is alive and its page is not shown yet, and as loading
 * (progress bar) while the task is alive.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PageNavigator
{

    /**
     * The canvas that owns this navigator. Soft-key commands, the shared menus, the image cache,
     * repainting and every page action go through it.
     */
    public BrowserCanvas app;
    /**
     * A tab is 0. isLocked is true for any other value, and restoreCommands sets soft keys only
     * for kinds 0, 1 and 9; other kinds keep whatever was set before.
     */
    public byte kind = 0;
    /**
     * The pages of this tab, oldest first. go moves historyIndex through them without removing
     * any; addItem drops the pages after the current one before it appends.
     */
    public Vector history = new Vector(4);
    /**
     * Index of the shown page in history, -1 while history is empty; pageAt then gives null, so
     * selectedItem is null.
     */
    public int historyIndex = -1;
    /**
     * The load attached to this tab. setTask resets the per-task display state, and setState(0)
     * aborts it while it is active.
     */
    public Task task;
    /**
     * setState(0) sets this back to 0.
     */
    public int pendingLoads = 0; // outstanding loads; the context menu waits for 0
    /**
     * Fired by key -6 in dispatchKey. rightCommand below is fired by key -7; setCommands changes
     * the pair only when one of them differs.
     */
    public Command leftCommand;
    public Command rightCommand;
    /**
     * fireCommand falls back to app.mainMenu while this is null, and setListener replaces it with
     * the bookmarks screen's menu.
     */
    public PopupMenu mainPage; // soft-key menu (app.mainMenu, or the listener's menu)
    /**
     * Set by showPage and by the menu command. popup() checks it before mainPage, and paintPage
     * skips mainPage when the two are the same menu.
     */
    public PopupMenu popupPage; // open context/options popup
    /**
     * While set, handleKey sends every key here first instead of to dispatchKey.
     */
    public FavoritesScreen toolbar; // key and command listener of a bookmarks screen
    // Loading bar of the soft-key bar: label, done, total (set through Task.updateProgress).
    public String title;
    /**
     * setTask resets this to 0, and zoom below to 1, each time a new task is attached.
     */
    public int scrollY;
    public int zoom = 1;
    private boolean shown; // the task's page has been pushed
    /**
     * True only while the toolbar is handling a key. A key it passes back through handleKey then
     * goes to dispatchKey instead of to the toolbar again.
     */
    private boolean inListener;
    /**
     * The screen this one is laid over. openChild sets it, and dispose clears it and the host's
     * childNav link.
     */
    private PageNavigator parent;
    /**
     * The next screen over this one; screens over a tab form a chain, and child() follows it to
     * the end.
     */
    private PageNavigator childNav;
    /**
     * findCached removes an entry on a hit; trimHistory and dispose clear the whole table.
     */
    private Hashtable cached = new Hashtable(); // preloaded pages by "url#element"
    // Image keys queued for decoding; Worker removes a key once its image is made.
    static Hashtable pendingImages = new Hashtable();

    /**
     * A tab: kind 0, with app.mainMenu as its soft-key menu.
     */
    public PageNavigator(BrowserCanvas app)
    {
        this(app, (byte) 0);
    }

    /**
     * Only a tab takes app.mainMenu at once; other kinds get a menu later through setListener, or
     * through the fallback in fireCommand.
     */
    public PageNavigator(BrowserCanvas app, byte kind)
    {
        this.app = app;
        this.kind = kind;
        if (kind == 0)
        {
            this.mainPage = app.mainMenu;
        }
    }

    // ---- history ----

    // Pushes a page after the current one (forward pages are dropped) and makes it current.
    public final void addItem(Document page)
    {
        // Pushing the running task's own page marks it shown. isBusy then turns false for this tab
        // while the task may still be loading, and the right soft key changes from Stop to Back.
        Task t = this.task;
        if (t != null && page != null && page == t.page)
        {
            this.shown = true;
        }
        // Pushing the page that is already current changes nothing, so repeated pushes from one
        // load add no duplicate entries.
        if (this.historyIndex >= 0 && this.historyIndex < this.history.size() && this.history.elementAt(this.historyIndex) == page)
        {
            return;
        }
        // Example: with 4 pages and historyIndex 1, pages 3 and 2 are removed, the new page
        // becomes entry 2 and historyIndex becomes 2.
        while (this.history.size() > this.historyIndex + 1)
        {
            this.history.removeElementAt(this.history.size() - 1);
        }
        this.history.addElement(page);
        this.historyIndex = this.history.size() - 1;
    }

    /**
     * step is relative: -1 goes back one page and +1 forward one.
     */
    public final void go(byte step)
    {
        // Example: at index 0 with step -1 the target is -1. Nothing moves; a child screen is
        // closed, and a tab stays where it is.
        int index = this.historyIndex + step;
        if (index < 0 || index >= this.history.size())
        {
            // Back on the first page of a child screen leaves it.
            if (step < 0 && this.parent != null)
            {
                this.dispose();
            }
            return;
        }
        // Going to another page while the current load is still unshown aborts that load first.
        if (this.isBusy())
        {
            this.setState(0);
        }
        this.historyIndex = index;
        Document page = this.selectedItem();
        // The busy state may have changed above, so the right soft key is chosen again here.
        this.restoreCommands();
        // Bit 2 of cacheFlags marks a page whose content was dropped; it is reloaded before the
        // repaint.
        if (page != null && AppUtils.hasBits(page.cacheFlags, 2))
        {
            // The page was cleared to free memory: load it again.
            this.app.reload(page);
        }
        this.app.repaintAll();
    }

    // Drops up to n pages of the history, never the current one.
    public final void trimHistory(int n)
    {
        // The current page is held by reference and found again after the removals, because
        // removing entries before it shifts its index.
        Document current = this.selectedItem();
        // Scans from the end and skips the current page. Example: 5 pages, index 1, n = 4 removes
        // entries 4, 3, 2 and 0, so the current page ends at index 0.
        for (int i = this.history.size() - 1; i >= 0 && n > 0; --i)
        {
            if (i != this.historyIndex)
            {
                this.history.removeElementAt(i);
                --n;
            }
        }
        this.historyIndex = this.history.indexOf(current);
        // Preloaded pages are dropped together with the history.
        this.cached.clear();
    }

    /**
     * Out-of-range indexes, including -1, give null instead of throwing.
     */
    public final Document pageAt(int i)
    {
        return i >= 0 && i < this.history.size() ? (Document) this.history.elementAt(i) : null;
    }

    public final Document selectedItem()
    {
        return this.pageAt(this.historyIndex);
    }

    /**
     * A null page or key is ignored; a second page under the same key replaces the first.
     */
    public final void cache(Document page, String key)
    {
        if (page != null && key != null)
        {
            this.cached.put(key, page);
        }
    }

    /**
     * A hit is handed out once and removed from the table. When url is given it must equal the
     * page's url or its requestUrl; otherwise null is returned and the entry stays.
     */
    public final Document findCached(String key, String url)
    {
        Document page = (Document) this.cached.get(key);
        // Example: a page cached under "a#3" with url "x" is refused for url "y", but is given for
        // url "x" or for a null url.
        if (page != null && url != null && !url.equals(page.url) && !url.equals(page.requestUrl))
        {
            return null;
        }
        if (page != null)
        {
            this.cached.remove(key);
        }
        return page;
    }

    // ---- tasks ----

    public final void setTask(Task task)
    {
        // A new task starts unshown with no loading label, a zero scroll and zoom 1. syncCommands
        // then shows Stop on a tab, because the task counts as busy until its page is pushed.
        this.task = task;
        this.shown = false;
        this.title = null;
        this.scrollY = 0;
        this.zoom = 1;
        this.syncCommands();
    }

    // 0 stops: the running task is aborted and the tab is idle again.
    public final void setState(int state)
    {
        // Only state 0 has an effect; any other value is ignored.
        if (state == 0)
        {
            Task t = this.task;
            if (t != null && t.isActive())
            {
                t.abort(true, true);
            }
            // Outstanding loads are forgotten, so the context menu that waits for 0 can open
            // again.
            this.pendingLoads = 0;
            this.title = null;
            this.syncCommands();
            this.requestRepaint(30);
        }
    }

    public final boolean isLoading()
    {
        // Loading means the task is active, its thread is alive, and it has no page yet or its
        // page lacks bit 1 of loadFlags.
        Task t = this.task;
        return t != null && t.isActive() && t.isAlive() && (t.page == null || !AppUtils.hasBits(t.page.loadFlags, 1));
    }

    public final boolean isBusy()
    {
        // Busy ends as soon as addItem pushes the task's page, even while the rest of the page
        // still loads.
        return !this.shown && this.isLoading();
    }

    public final boolean isLocked()
    {
        return this.kind != 0;
    }

    // ---- keys and commands ----

    public final void handleKey(int key, int state)
    {
        // The guard flag is set around the call and cleared in finally, so an exception from the
        // listener cannot leave keys routed to dispatchKey for good.
        if (this.toolbar != null && !this.inListener)
        {
            // The listener hands keys it does not handle back here.
            this.inListener = true;
            try
            {
                this.toolbar.onSoftKey(key);
            }
            finally
            {
                this.inListener = false;
            }
            return;
        }
        this.dispatchKey(key, state);
    }

    public final void dispatchKey(int key, int state)
    {
        PopupMenu menu;
        // An open popup takes every key, soft keys included, until it closes.
        if ((menu = this.popup()) != null)
        {
            menu.handleKey(key);
            return;
        }
        Document page = this.selectedItem();
        switch (key)
        {
            // The two soft-key codes fire whatever is bound to the left and right keys. They
            // return without repainting here, because fireCommand repaints itself.
            case -6:
                this.fireCommand(this.leftCommand);
                return;
            case -7:
                this.fireCommand(this.rightCommand);
                return;
            // Up and down move the focus between links on screen, or scroll a step when no link is
            // in reach.
            case Canvas.UP:
                this.moveFocus(page, -1);
                break;
            case Canvas.DOWN:
                this.moveFocus(page, 1);
                break;
            case Canvas.LEFT:
            case Canvas.RIGHT:
                // Pages with bit 8 of loadFlags pan sideways by a quarter of the content width.
                // Example: a content width of 240 pans 60 pixels; LEFT passes +60, so the content
                // moves right.
                if (page != null && AppUtils.hasBits(page.loadFlags, 8))
                {
                    adjustScroll(page, key == Canvas.LEFT ? BrowserCanvas.contentWidth >> 2 : -(BrowserCanvas.contentWidth >> 2));
                }
                else
                {
                    // On other pages LEFT and RIGHT act as page up and page down.
                    this.scrollPage(page, key == Canvas.LEFT ? -1 : 1, true);
                }
                break;
            case Canvas.FIRE:
            case '5':
                // Activation happens only for state 0; any other state the caller passes is
                // ignored.
                if (state == 0)
                {
                    this.activate(page);
                }
                break;
            case '2':
                this.scrollPage(page, -1, true);
                break;
            case '8':
                this.scrollPage(page, 1, true);
                break;
            case '4':
                this.scrollPage(page, -1, false);
                break;
            case '6':
                this.scrollPage(page, 1, false);
                break;
            default:
                // Direct keys work only on a tab and only for state 0. Unlisted keys return
                // without a repaint.
                if (state == 0 && this.kind == 0)
                {
                    // Direct keys of the help page's key table.
                    int index = "0137*9#".indexOf(key);
                    if (index != -1)
                    {
                        this.app.performAction(new byte[]{1, 102, 21, 12, 14, 11, 120}[index]);
                    }
                }
                return;
        }
        // Reached only by the movement and activation keys.
        this.app.repaintAll();
    }

    // Options popup (code 120): ids -1001..-1012 in the order of WebClient.optionLabels.
    public final void dispatchAction(int id)
    {
        // Example: id -1001 gives index 0 and id -1010 gives index 9.
        int index = -1001 - id;
        if (index == 9)
        {
            Document page = this.selectedItem();
            if (page != null)
            {
                // Scrolled at all, the page jumps to the top; otherwise it jumps to the bottom,
                // where scrollTo clamps contentHeight. The focus direction is read after the jump:
                // after reaching the top scrollY is 0, so the first visible link gets the focus;
                // after reaching the bottom, the last.
                this.scrollTo(page, page.scrollY > 0 ? 0 : page.contentHeight);
                this.focusVisible(page, page.scrollY > 0 ? -1 : 1);
            }
        }
        else if (index == 10)
        {
            this.app.toggleImages();
        }
        else if (index == 11)
        {
            this.app.toggleFullscreen();
        }
        else if (index >= 0 && index < 9)
        {
            // The remaining nine indexes map in order onto action codes. Example: id -1003 gives
            // index 2 and action 4.
            this.app.performAction(new byte[]{2, 28, 4, 23, 13, 25, 24, 62, 30}[index]);
        }
        this.app.repaintAll();
    }

    // Sets the soft keys that fit this screen and its state.
    public final void restoreCommands()
    {
        // On a tab the right key is Stop while the load is busy and Back otherwise.
        switch (this.kind)
        {
            case 0:
                this.setCommands(this.app.menuCmd, this.isBusy() ? this.app.stopCmd : this.app.goBackCmd);
                break;
            case 1:
                this.setCommands(this.app.saveCmd, this.app.goBackCmd);
                break;
            case 9:
                this.setCommands(this.app.listOkCmd, this.app.listCancelCmd);
                break;
            default:
                break;
        }
    }

    // Back/Cancel on a tab follows the loading state unless a popup holds the soft keys.
    private void syncCommands()
    {
        // Soft keys are left alone while a popup is open, so the loading state cannot overwrite
        // the popup's own keys.
        if (this.kind == 0 && this.popup() == null)
        {
            this.restoreCommands();
        }
    }

    public final void setCommands(Command left, Command right)
    {
        // The same pair again changes nothing and sets no repaint flag.
        if (left == this.leftCommand && right == this.rightCommand)
        {
            return;
        }
        this.leftCommand = left;
        this.rightCommand = right;
        // Bit 8 of the app's repaint flags is set so the new soft keys get drawn.
        this.app.repaintFlags |= 8;
    }

    public final void fireCommand(Command cmd)
    {
        BrowserCanvas app = this.app;
        // A soft key with nothing bound to it does nothing.
        if (cmd == null)
        {
            return;
        }
        if (cmd == app.menuCmd)
        {
            if (this.mainPage == null)
            {
                this.mainPage = app.mainMenu;
            }
            if (this.mainPage != null)
            {
                this.mainPage.open(this);
                // The menu is recorded as the open popup, so popup() returns it and paintPage does
                // not draw it a second time.
                this.popupPage = this.mainPage;
            }
        }
        else if (cmd == app.stopCmd)
        {
            this.setState(0);
        }
        else if (cmd == app.goBackCmd)
        {
            // Back on a child screen closes it; on a tab it steps one page back in history.
            if (this.parent != null)
            {
                this.dispose();
            }
            else
            {
                this.go((byte) -1);
            }
        }
        else if (cmd == app.saveCmd)
        {
            // Save on the settings page.
            app.performModeAction((byte) 100, (byte) -128, this.selectedItem());
            this.dispose();
            app.showAlert(WebClient.messages[55]);
        }
        else if (cmd == app.listOkCmd)
        {
            // The list screen stays open here; the action decides what happens next.
            app.performModeAction((byte) 99, (byte) -128, this.selectedItem());
        }
        else if (cmd == app.listCancelCmd)
        {
            this.dispose();
        }
        app.repaintAll();
    }

    public final boolean canShowOptions()
    {
        // Options are offered only on a tab with no popup open and no unshown load.
        return this.kind == 0 && this.popup() == null && !this.isBusy();
    }

    // Opens a popup at x,y; without a menu the context menu fitting the focused element.
    public final void showPage(Document page, PopupMenu menu, int x, int y)
    {
        if (menu == null)
        {
            if (page == null)
            {
                return;
            }
            int focus = page.focusIndex;
            boolean focused = focus >= 0 && focus < page.count;
            // An image-type focus gets the selection menu and a link focus the tab menu; anything
            // else, or no focus, gets the page menu.
            if (focused && AppUtils.isMenuKey(page.types[focus], page.subtypes[focus]))
            {
                menu = this.app.selectionMenu;
            }
            else if (focused && page.types[focus] == 4)
            {
                menu = this.app.tabMenu;
            }
            else
            {
                menu = this.app.pageMenu;
            }
            // By default the menu opens at the left edge, at the top of the content area.
            x = 1;
            y = BrowserCanvas.contentBounds[0];
            // When AppUtils.compareSelection gives 0 for the focus, the menu opens at the element.
            // Its page y becomes a screen y through the scroll and the view top, clamped at 0.
            // Example: y 300, scrollY 250 and view top 20 give 70.
            if (focused && AppUtils.compareSelection(page, focus, page.viewHeight()) == 0)
            {
                int[] r = Document.elementBounds(page, focus);
                x = Math.max(1, r[0]);
                y = Math.max(r[1] - page.scrollY + page.viewBounds[1], 0);
            }
        }
        if (menu == null)
        {
            return;
        }
        // A menu passed in explicitly opens at the caller's x and y unchanged.
        menu.startX = x;
        menu.startY = y;
        menu.open(this);
        this.popupPage = menu;
    }

    // The open menu, or null.
    public final PopupMenu popup()
    {
        // A menu counts only while its active field is 1; the context popup wins over the soft-key
        // menu.
        if (this.popupPage != null && this.popupPage.active == 1)
        {
            return this.popupPage;
        }
        if (this.mainPage != null && this.mainPage.active == 1)
        {
            return this.mainPage;
        }
        return null;
    }

    public final void setListener(FavoritesScreen screen)
    {
        // From now on the bookmarks screen gets keys first, and its menu is the soft-key menu.
        this.toolbar = screen;
        this.mainPage = screen.menu;
    }

    public final void requestRepaint(int flags)
    {
        // Soft keys are updated before the repaint, so a state change shows up in the same frame.
        this.syncCommands();
        this.app.repaintFlags |= flags;
        this.app.repaint();
    }

    // Runs the focused element: follows a link, edits or toggles a form control, submits.
    private void activate(Document page)
    {
        int focus;
        // Nothing happens without a focus inside the page's item range.
        if (page == null || (focus = page.focusIndex) < 0 || focus >= page.count)
        {
            return;
        }
        BrowserCanvas app = this.app;
        byte type = page.types[focus];
        byte subtype = page.subtypes[focus];
        if (type == 4)
        {
            Object[] link;
            // A text link (subtype 0) gets the colour passed to writeText before it opens, which
            // marks it as visited. link[1] is the link mode passed on to open.
            if ((link = fieldsOf(page)) != null)
            {
                if (subtype == 0)
                {
                    writeText(page, (short) focus, 13639824);
                }
                app.open((String) link[0], null, ((Byte) link[1]).byteValue());
            }
            return;
        }
        // Beyond links, only form-control items that point at an Element are acted on.
        if (type != 12 || page.itemElement[focus] < 0)
        {
            return;
        }
        Element element = (Element) page.elements.elementAt(page.itemElement[focus]);
        switch (subtype)
        {
            case 0:
            case 1:
            case 18: {
                // Text input: edited in a TextBox, taken over by BrowserCanvas (editOkCmd).
                int max = (element.params[2] & 0xff) << 8 | element.params[3] & 0xff;
                if (max <= 0 || max > 2048)
                {
                    max = 2048;
                }
                // A null value becomes empty. A value longer than the limit is cut to fit, since a
                // MIDP TextBox does not accept text longer than its maximum size.
                String text = AppUtils.nullToEmpty(element.value);
                if (text.length() > max)
                {
                    text = text.substring(0, max);
                }
                String name = element.label;
                // The box title is the control's label, or else its decoded name.
                if (AppUtils.isEmpty(name))
                {
                    name = AppUtils.utf8ToString(element.name);
                }
                TextBox box;
                // When the platform rejects the box, for instance text its constraints don't
                // allow, an empty box with 1024 characters and no constraints is shown instead.
                try
                {
                    box = new TextBox(name, text, max, subtype == 1 ? TextField.PASSWORD : TextField.ANY);
                }
                catch (Exception e)
                {
                    box = new TextBox(name, null, 1024, TextField.ANY);
                }
                // OK and Back go to the canvas, which takes the edited text over or returns.
                box.addCommand(app.editOkCmd);
                box.addCommand(app.backCmd);
                box.setCommandListener(app);
                app.display.setCurrent(box);
                return;
            }
            case 2:
                // A checkbox just flips; the new state is drawn on the next repaint.
                element.active = !element.active;
                return;
            case 3: {
                // A radio button clears the others of its group.
                Vector elements = page.elements;
                // The group is every radio with the same owner and the same name bytes. The
                // clicked radio is cleared by this loop too, and is set again after it.
                for (int i = elements.size() - 1; i >= 0; --i)
                {
                    Element other = (Element) elements.elementAt(i);
                    if (other.type == 3 && other.ownerId == element.ownerId && AppUtils.bytesEqual(other.name, element.name))
                    {
                        other.active = false;
                    }
                }
                element.active = true;
                return;
            }
            case 4:
            case 28: {
                // Reset: every control of the form gets its first value back.
                Vector elements = page.elements;
                // Every control of the same owner gets its initial checked state, selection and
                // text back.
                for (int i = elements.size() - 1; i >= 0; --i)
                {
                    Element other = (Element) elements.elementAt(i);
                    if (other.kind == 12 && other.ownerId == element.ownerId)
                    {
                        other.active = other.initialActive;
                        // The selection is copied into the live array only when both arrays exist
                        // and are different objects, and at most the length of the shorter one.
                        if (other.initialSelected != null && other.selected != null && other.selected != other.initialSelected)
                        {
                            System.arraycopy(other.initialSelected, 0, other.selected, 0, Math.min(other.selected.length, other.initialSelected.length));
                        }
                        // Only text controls get their value back, decoded from the initial UTF-8
                        // bytes.
                        if (other.valueBytes != null && (other.type == 0 || other.type == 1 || other.type == 18))
                        {
                            other.value = AppUtils.utf8ToString(other.valueBytes);
                        }
                    }
                }
                return;
            }
            case 5:
            case 9:
                // Submit buttons open with no URL and the page itself, passing the page's pageType
                // as the mode.
                app.open((String) null, page, page.pageType);
                return;
            case 14:
                app.showSelect(element);
                return;
            case 30:
                // One choice of a select list: taken at once.
                app.performModeAction((byte) 99, (byte) -128, page);
                return;
            case 31: {
                // A multi-choice row holds a single option, and its [1] entry is the Boolean that
                // is flipped here.
                Object[] option = (Object[]) element.options.elementAt(0);
                option[1] = new Boolean(!((Boolean) option[1]).booleanValue());
                return;
            }
            case -120:
                // The URL box of the start page.
                app.performAction((byte) 2);
                return;
            default:
                return;
        }
    }

    // Moves the focus to the next focusable element on screen, or scrolls a step.
    private void moveFocus(Document page, int dir)
    {
        if (page == null)
        {
            return;
        }
        int count = page.count;
        int top = page.scrollY;
        int bottom = top + page.viewHeight();
        int focus = page.focusIndex;
        int start;
        // The search starts next to a focus that is on screen; otherwise at the first visible
        // element going down, or the last one going up.
        if (focus >= 0 && focus < count && isOnScreen(page, focus))
        {
            start = focus + dir;
        }
        else
        {
            short[] range = boundsOf(page);
            start = dir > 0 ? range[2] : range[3];
        }
        for (int i = start; i >= 0 && i < count; i += dir)
        {
            if (!isFocusable(page, i))
            {
                continue;
            }
            int[] r = Document.elementBounds(page, i);
            // Going down, a link that starts at or below the view bottom ends the search; going
            // up, one that ends at or above the top does. The focus only moves inside the view,
            // and beyond it the page scrolls instead.
            if (dir > 0 ? r[1] >= bottom : r[1] + r[3] <= top)
            {
                break;
            }
            // Links entirely behind the view edge the search starts from are skipped.
            if (dir > 0 ? r[1] + r[3] <= top : r[1] >= bottom)
            {
                continue;
            }
            // focusIndex and selectedIndex are always set together.
            page.focusIndex = page.selectedIndex = (short) i;
            // Shows as much of the element as one step allows.
            if (r[1] < top)
            {
                this.scrollTo(page, Math.max(r[1], top - this.step(page)));
            }
            else if (r[1] + r[3] > bottom)
            {
                this.scrollTo(page, Math.min(r[1], top + this.step(page)));
            }
            return;
        }
        // No link was reachable in the view: scroll one step, and move the focus if it has left
        // the screen.
        this.scrollBy(page, dir * this.step(page));
        if (page.focusIndex >= 0 && !isOnScreen(page, page.focusIndex))
        {
            this.focusVisible(page, dir);
        }
    }

    // Page up/down (whole) or scroll up/down (a step); the focus stays on screen.
    private void scrollPage(Document page, int dir, boolean whole)
    {
        if (page == null)
        {
            return;
        }
        int height = page.viewHeight();
        // A whole page scrolls the view height less one font height, so one line stays in view.
        // Example: view 300 and font 16 scroll 284.
        this.scrollBy(page, dir * (whole ? height - AppUtils.getFontHeight(BrowserCanvas.fontSize) : this.step(page)));
        if (page.focusIndex < 0 || !isOnScreen(page, page.focusIndex))
        {
            this.focusVisible(page, dir);
        }
    }

    private int step(Document page)
    {
        // A step is a third of the view, at least 1, so a very small view still moves.
        return Math.max(page.viewHeight() / 3, 1);
    }

    // Focuses the first (dir > 0) or last focusable element on screen, or nothing.
    private void focusVisible(Document page, int dir)
    {
        short[] range = boundsOf(page);
        int first = range[2];
        int last = range[3];
        // The focus is cleared first and stays -1 when no link in the visible range is on screen.
        page.focusIndex = -1;
        for (int i = dir > 0 ? first : last; i >= first && i <= last; i += dir > 0 ? 1 : -1)
        {
            if (isFocusable(page, i) && isOnScreen(page, i))
            {
                page.focusIndex = page.selectedIndex = (short) i;
                return;
            }
        }
    }

    private static boolean isFocusable(Document page, int i)
    {
        // Items of zero width or height are never focusable, whatever their type.
        return page.itemWidth[i] != 0 && page.itemHeight[i] != 0 && AppUtils.isLinkType(page.types[i], page.subtypes[i]);
    }

    private static boolean isOnScreen(Document page, int i)
    {
        int[] r = Document.elementBounds(page, i);
        // Any overlap with the view counts, and bounds of null count as off screen.
        return r != null && r[1] < page.scrollY + page.viewHeight() && r[1] + r[3] > page.scrollY;
    }

    // ---- scrolling ----

    public final void scrollTo(Document page, int y)
    {
        if (page == null)
        {
            return;
        }
        // When the content is shorter than the view, max is negative and the second clamp gives 0.
        // Example: content 200 with view 300 gives max -100, and y ends at 0.
        int max = page.contentHeight - page.viewHeight();
        if (y > max)
        {
            y = max;
        }
        if (y < 0)
        {
            y = 0;
        }
        page.scrollY = y;
    }

    public final void scrollBy(Document page, int dy)
    {
        if (page != null)
        {
            this.scrollTo(page, page.scrollY + dy);
        }
    }

    // ---- painting ----

    // Background of the content area and the title bar above the page.
    public final void paintChrome(Document page, Graphics g)
    {
        // Called on every frame, so the soft keys follow the loading state without a separate
        // timer.
        this.syncCommands();
        int width = BrowserCanvas.screenWidth;
        // Only the strip above the content area is cleared here; the page area is painted by
        // paintContent.
        g.setClip(0, 0, width, BrowserCanvas.contentBounds[0]);
        g.setColor(BrowserCanvas.backgroundColor);
        g.fillRect(0, 0, width, BrowserCanvas.contentBounds[0]);
        if (page == null)
        {
            return;
        }
        // The title bar is drawn barHeight above the view top. It is drawn only while part of it
        // is on screen and viewBounds[1] - viewBounds[0] is at least barHeight.
        int barTop = page.viewBounds[1] - BrowserCanvas.barHeight;
        if (barTop > -BrowserCanvas.barHeight && page.viewBounds[1] - page.viewBounds[0] >= BrowserCanvas.barHeight)
        {
            Bookmarks.fillGradientVertical(g, 0, barTop, width, BrowserCanvas.barHeight, BrowserCanvas.darkTheme ? new int[]{2500394} : new int[]{5066061, 3092271});
            // An empty title shows the page URL instead.
            String text = AppUtils.isEmpty(page.title) ? page.url : page.title;
            if (text != null)
            {
                g.setFont(AppUtils.getFont(BrowserCanvas.fontSize));
                g.setColor(BrowserCanvas.darkTheme ? 6974058 : 16777215);
                Bookmarks.drawAlignedTextOffset(text, 2, barTop, width - 4, BrowserCanvas.barHeight, 1, 2, false, g);
            }
        }
    }

    // Draws the visible part of the page; images not decoded yet are queued for the Worker.
    public final boolean paintContent(Graphics g)
    {
        Document page = this.selectedItem();
        // Returns false for a missing page, or one with neither items nor height; nothing is
        // drawn.
        if (page == null || page.count <= 0 && page.contentHeight <= 0)
        {
            return false;
        }
        int top = page.viewBounds[1];
        int height = page.viewHeight();
        g.setClip(0, top, BrowserCanvas.screenWidth, height);
        g.setColor(BrowserCanvas.backgroundColor);
        g.fillRect(0, top, BrowserCanvas.screenWidth, height);
        // Bookmarks.setOffset gets the view top less the scroll, and the fills below add
        // BrowserCanvas.offsetX/offsetY to page coordinates.
        Bookmarks.setOffset(0, top - page.scrollY);
        g.setFont(AppUtils.getFont(page.font));
        short[] range = boundsOf(page);
        try
        {
            // Line backgrounds (boxes of built-in pages).
            for (int line = range[0]; line <= range[1] && line < page.lineCount; ++line)
            {
                int color = page.lineColors[line];
                // Lines whose colour is one of the two excluded values get no fill and keep the
                // background.
                if (color != -1 && color != -1140850689)
                {
                    int y = page.lineY[line];
                    // A line's band runs to the next line's y, and the last one to contentHeight.
                    int end = line + 1 < page.lineCount ? page.lineY[line + 1] : page.contentHeight;
                    g.setColor(color & 0xffffff);
                    g.fillRect(0, y + BrowserCanvas.offsetY, BrowserCanvas.contentWidth, end - y);
                }
            }
        }
        catch (Exception e)
        {
        }
        // Each item is drawn in its own try block, so one bad record cannot stop the items after
        // it.
        for (int i = range[2]; i <= range[3] && i < page.count; ++i)
        {
            try
            {
                this.paintItem(page, i, g);
            }
            catch (Exception e)
            {
            }
        }
        return true;
    }

    private void paintItem(Document page, int i, Graphics g)
    {
        byte type = page.types[i];
        byte subtype = page.subtypes[i];
        int x = page.itemX[i];
        int y = page.itemY[i];
        int w = page.itemWidth[i];
        int h = page.itemHeight[i];
        boolean focused = i == page.focusIndex;
        int ox = BrowserCanvas.offsetX;
        int oy = BrowserCanvas.offsetY;
        // Plain text and text links are drawn by Bookmarks, and favourites rows by
        // FavoritesScreen, before the size check that follows.
        if (type == 0 || type == 4 && subtype == 0)
        {
            Bookmarks.drawListItem(i, page, g);
            return;
        }
        if (type == -120)
        {
            FavoritesScreen.drawEntry(g, page, i);
            return;
        }
        if (w <= 0 || h <= 0)
        {
            return;
        }
        // Image-type items are drawn, and framed when focused, by the image path.
        if (AppUtils.isMenuKey(type, subtype))
        {
            this.paintImage(page, i, x, y, w, h, g);
            // BrowserCanvas frames the other focused images itself.
            if (focused && !AppUtils.isInvalidType(type, subtype))
            {
                drawFrame(g, x + ox, y + oy, w, h, type, subtype);
            }
            return;
        }
        switch (type)
        {
            case 11:
                // A colour block reads its colour as an int at the item's data offset.
                g.setColor(AppUtils.readInt(page.data, page.offsets[i]) & 0xffffff);
                g.fillRect(x + ox, y + oy, w, h);
                return;
            // A rule is a one-pixel line along the item's top edge.
            case 27:
                g.setColor(BrowserCanvas.darkTheme ? 4671046 : 12171705);
                g.drawLine(x + ox, y + oy, x + w - 1 + ox, y + oy);
                return;
            case 12:
                break;
            default:
                return;
        }
        Element element = page.itemElement[i] >= 0 ? (Element) page.elements.elementAt(page.itemElement[i]) : null;
        if (element == null)
        {
            return;
        }
        // Text, frame, field and mark colours, each chosen for the dark or the light theme.
        int text = BrowserCanvas.darkTheme ? 6974058 : 0;
        int line = BrowserCanvas.darkTheme ? 4671046 : 6782119;
        int box = BrowserCanvas.darkTheme ? 1645086 : 16777215;
        int mark = BrowserCanvas.darkTheme ? 2508917 : 4227840;
        switch (subtype)
        {
            case 0:
            case 1:
            case 18:
            case -120: {
                // Text input (and the URL box): a framed field with the value.
                g.setColor(box);
                g.fillRect(x + ox, y + oy + 1, w, h - 2);
                g.setColor(focused ? mark : line);
                g.drawRect(x + ox, y + oy + 1, w - 1, h - 3);
                String value = element.value;
                // An empty URL box shows the text stored in its params bytes.
                if (subtype == -120 && AppUtils.isEmpty(value) && element.params != null)
                {
                    value = AppUtils.utf8ToString(element.params);
                }
                // Passwords show one star for each character.
                if (subtype == 1 && value != null)
                {
                    StringBuffer stars = new StringBuffer();
                    for (int k = value.length(); k > 0; --k)
                    {
                        stars.append('*');
                    }
                    value = stars.toString();
                }
                if (value != null)
                {
                    g.setColor(text);
                    Bookmarks.drawAlignedText(value, x + 3, y + 2, w - 6, AppUtils.getFontHeight(page.font) + 4, 1, 2, g);
                }
                return;
            }
            case 2:
            case 3: {
                // The box is a square of min(w, h) - 2 pixels, and the mark sits 3 pixels inside
                // it. Example: w 16 and h 14 give a 12-pixel box and a 6-pixel radio dot.
                int size = Math.min(w, h) - 2;
                g.setColor(box);
                g.fillRect(x + ox + 1, y + oy + 1, size, size);
                g.setColor(line);
                if (subtype == 3)
                {
                    g.drawArc(x + ox + 1, y + oy + 1, size, size, 0, 360);
                    if (element.active)
                    {
                        g.setColor(mark);
                        g.fillArc(x + ox + 4, y + oy + 4, size - 6, size - 6, 0, 360);
                    }
                }
                else
                {
                    g.drawRect(x + ox + 1, y + oy + 1, size, size);
                    if (element.active)
                    {
                        g.setColor(mark);
                        g.fillRect(x + ox + 4, y + oy + 4, size - 5, size - 5);
                    }
                }
                return;
            }
            case 14:
            case 30:
            case 31: {
                String label = null;
                Vector options = element.options;
                boolean checked = false;
                if (subtype == 14)
                {
                    // A single select shows the option whose index is selected[0].
                    int selected = element.selected != null && element.selected.length > 0 ? element.selected[0] : -1;
                    // With params[0] equal to 1 the first index whose byte is 1 is shown. When
                    // there is none the index passes the last option and no label is drawn.
                    if (element.params[0] == 1)
                    {
                        // Multiple: the first chosen option is shown.
                        for (selected = 0; selected < element.selected.length && element.selected[selected] != 1; ++selected)
                        {
                        }
                    }
                    if (options != null && selected >= 0 && selected < options.size())
                    {
                        label = (String) ((Object[]) options.elementAt(selected))[0];
                    }
                    g.setColor(box);
                    g.fillRect(x + ox, y + oy, w, h);
                    g.setColor(line);
                    g.drawRect(x + ox, y + oy, w - 1, h - 1);
                    // Arrow at the right end.
                    int ax = x + ox + w - 10;
                    int ay = y + oy + (h >> 1) - 2;
                    g.fillTriangle(ax, ay, ax + 6, ay, ax + 3, ay + 4);
                    if (label != null)
                    {
                        g.setColor(text);
                        Bookmarks.drawAlignedText(label, x + 3, y, w - 16, h, 1, 2, g);
                    }
                    return;
                }
                // Rows 30 and 31 show the first option's label, and [1] holds its checked Boolean.
                Object[] option = (Object[]) options.elementAt(0);
                label = (String) option[0];
                checked = ((Boolean) option[1]).booleanValue();
                if (focused)
                {
                    g.setColor(mark);
                    g.fillRect(x + ox, y + oy, w, h);
                }
                int size = h - 6;
                g.setColor(box);
                g.fillRect(x + ox + 2, y + oy + 3, size, size);
                g.setColor(line);
                if (subtype == 30)
                {
                    // One choice: a round mark on the option now chosen.
                    g.drawArc(x + ox + 2, y + oy + 3, size, size, 0, 360);
                    // In a one-choice list the mark follows the focus, not the stored Boolean.
                    checked = page.focusIndex == i;
                }
                else
                {
                    g.drawRect(x + ox + 2, y + oy + 3, size, size);
                }
                if (checked)
                {
                    g.setColor(mark);
                    g.fillRect(x + ox + 5, y + oy + 6, size - 5, size - 5);
                }
                if (label != null)
                {
                    g.setColor(focused ? 16777215 : text);
                    Bookmarks.drawAlignedText(label, x + size + 6, y, w - size - 8, h, 1, 2, g);
                }
                return;
            }
            case 4:
            case 5:
            case 9:
            case 28: {
                Bookmarks.drawButtonBackground(false, x, y, w, h, g);
                // Buttons show their label, or their value when the label is empty.
                String label = AppUtils.isEmpty(element.label) ? element.value : element.label;
                if (label != null)
                {
                    g.setColor(text);
                    Bookmarks.drawAlignedText(label, x, y, w, h, 2, 2, g);
                }
                return;
            }
            default:
                return;
        }
    }

    // Draws a decoded image, or a frame while its bytes or its decoding are still missing.
    private void paintImage(Document page, int i, int x, int y, int w, int h, Graphics g)
    {
        int ox = BrowserCanvas.offsetX;
        int oy = BrowserCanvas.offsetY;
        Image image = null;
        try
        {
            // Type 4 items begin with the int of their link record, so the image index comes 4
            // bytes later.
            int offset = page.offsets[i] + (page.types[i] == 4 ? 4 : 0);
            // That index selects a fieldValueIndex slot, and the slot selects the image bytes in
            // pageItems.
            short slot = page.fieldValueIndex[AppUtils.readInt(page.data, offset)];
            byte[] bytes;
            if (slot >= 0 && page.pageItems != null && slot < page.pageItems.size() && (bytes = (byte[]) page.pageItems.elementAt(slot)) != null)
            {
                // The key takes in the bytes, the slot and the drawn size, so the same image at
                // another size is decoded separately.
                Long key = AppUtils.hashKey(bytes, slot, w, h);
                // A key is queued only once; until the Worker removes it, later frames draw the
                // placeholder frame without queueing again.
                if ((image = this.app.getImage(key)) == null && !pendingImages.containsKey(key))
                {
                    pendingImages.put(key, key);
                    this.app.queueImage(page, key, w, h, new int[]{slot});
                    this.app.wakeWorker();
                }
            }
        }
        catch (Exception e)
        {
        }
        if (image != null)
        {
            g.drawImage(image, x + ox, y + oy, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setColor(BrowserCanvas.darkTheme ? 4671046 : 12171705);
            g.drawRect(x + ox, y + oy, w - 1, h - 1);
        }
    }

    // Last pass: a menu opened on this screen that is not the popup BrowserCanvas draws.
    public final void paintPage(Graphics g)
    {
        PopupMenu menu = this.mainPage;
        if (menu != null && menu.active == 1 && menu != this.popupPage)
        {
            // Menus get the whole area above the soft-key bar, and the graphics state is restored
            // afterwards so later drawing is unaffected.
            g.setClip(0, 0, BrowserCanvas.screenWidth, BrowserCanvas.contentHeight);
            Bookmarks.saveGraphicsState(g);
            g.setFont(AppUtils.getFont(BrowserCanvas.fontSize));
            menu.paint(g);
            Bookmarks.restoreGraphicsState(g);
        }
    }

    // Text for Copy: 0 the focused element, 1 what is on screen, 2 the whole page.
    public final String textOf(Document page, int which)
    {
        if (page == null)
        {
            return null;
        }
        // By default the range is the whole page, which is what mode 2 uses.
        int first = 0;
        int last = page.count - 1;
        if (which == 0)
        {
            // No focus means there is nothing to copy for mode 0.
            first = last = page.focusIndex;
            if (first < 0)
            {
                return null;
            }
        }
        else if (which == 1)
        {
            short[] range = boundsOf(page);
            first = range[2];
            last = range[3];
        }
        StringBuffer buffer = new StringBuffer();
        int lastY = Integer.MIN_VALUE;
        for (int i = first; i <= last && i < page.count; ++i)
        {
            if (which == 1 && !isOnScreen(page, i))
            {
                continue;
            }
            String text = null;
            byte type = page.types[i];
            if (type == 0 || type == 4 && page.subtypes[i] == 0)
            {
                // A text item keeps its text index 12 bytes after its start (4 more for links);
                // the index selects a char array in page.texts.
                int offset = page.offsets[i] + (type == 4 ? 4 : 0) + 12;
                // Form controls contribute their current value; other item types are skipped.
                text = new String((char[]) page.texts.elementAt(AppUtils.readInt(page.data, offset)));
            }
            else if (type == 12 && page.itemElement[i] >= 0)
            {
                text = ((Element) page.elements.elementAt(page.itemElement[i])).value;
            }
            if (text == null)
            {
                continue;
            }
            // Wrapped text has negative y, so the absolute value groups items by line. Items on
            // the same y are joined by a space, and a new y starts a new line.
            int y = Math.abs(page.itemY[i]);
            if (buffer.length() > 0)
            {
                buffer.append(y != lastY ? '\n' : ' ');
            }
            buffer.append(text);
            lastY = y;
        }
        return buffer.toString();
    }

    // ---- child screens ----

    // Puts a screen over the innermost one.
    public final void openChild(PageNavigator nav)
    {
        // The new screen goes over the innermost screen, which becomes its parent instead of this
        // one.
        PageNavigator host = this;
        while (host.childNav != null)
        {
            host = host.childNav;
        }
        host.childNav = nav;
        nav.parent = host;
        // The new screen sets its own soft keys at once.
        nav.restoreCommands();
    }

    // The innermost screen over this one, or null.
    public final PageNavigator child()
    {
        // Follows childNav to its end; null when no screen is open over this one.
        PageNavigator nav = this.childNav;
        while (nav != null && nav.childNav != null)
        {
            nav = nav.childNav;
        }
        return nav;
    }

    // Closes this tab or screen: stops its task and takes it off its parent.
    public final void dispose()
    {
        // Screens over this one are closed first, innermost last, so each is unlinked before its
        // host.
        if (this.childNav != null)
        {
            this.childNav.dispose();
        }
        this.setState(0);
        if (this.popupPage != null && this.popupPage.active == 1)
        {
            this.popupPage.close();
        }
        // The history and preloaded pages go, so selectedItem is null afterwards.
        this.history.removeAllElements();
        this.historyIndex = -1;
        this.cached.clear();
        PageNavigator host = this.parent;
        if (host != null)
        {
            if (host.childNav == this)
            {
                host.childNav = null;
            }
            this.parent = null;
            // The host takes back the soft keys that fit its own state.
            host.restoreCommands();
        }
        this.app.repaintAll();
    }

    // ---- static helpers reading a Document ----

    // The focused link: {String url, Byte link mode, Integer go element}.
    public static final Object[] fieldsOf(Document page)
    {
        return page == null ? null : fieldsAt(page, page.focusIndex);
    }

    // Link record of element index (type 4), as written by PageWriter.addRecordWith.
    public static final Object[] fieldsAt(Document page, int index)
    {
        try
        {
            // Only link items (type 4) have a link record; anything else, or an index out of
            // range, gives null.
            if (index < 0 || index >= page.count || page.types[index] != 4)
            {
                return null;
            }
            // The int at the item's offset is where its record starts in indexBytes; a negative
            // value means there is no record.
            int record = AppUtils.readInt(page.data, page.offsets[index]);
            if (record < 0)
            {
                return null;
            }
            byte[] links = page.indexBytes;
            // [byte 4][int card][bool][bool][byte mode][u2 url][int go]
            int position = record + 7;
            byte mode = links[position++];
            Object[] url = AppUtils.readString(links, position);
            // readString gives the string and the byte count it used, and the go element's int
            // follows it.
            position += ((Integer) url[1]).intValue();
            return new Object[]{url[0], new Byte(mode), new Integer(AppUtils.readInt(links, position))};
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // Source URL of the image at index, or null.
    public static final String stringAt(Document page, short index)
    {
        try
        {
            // Only image-type items have a source name.
            if (index < 0 || index >= page.count || !AppUtils.isMenuKey(page.types[index], page.subtypes[index]))
            {
                return null;
            }
            int offset = page.offsets[index] + (page.types[index] == 4 ? 4 : 0);
            // The int at the item's offset selects the name in fieldNames.
            String name = (String) page.fieldNames.elementAt(AppUtils.readInt(page.data, offset));
            // Everything up to the second colon is stripped. Example: "id:7:pic.png" becomes
            // "pic.png", while "id:x" has no second colon and stays unchanged.
            if (name != null && name.startsWith("id:"))
            {
                name = name.substring(name.indexOf(':', 3) + 1);
            }
            return name;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // {first line, last line, first element, last element} on screen.
    public static final short[] boundsOf(Document page)
    {
        // When computeVisibleRange gives null, a range of all zeros is used, so callers can index
        // it without a null check.
        short[] range = Bookmarks.computeVisibleRange(page, page.viewHeight());
        return range != null ? range : new short[4];
    }

    // Sets the colour of the text element at index (a visited link).
    public static final void writeText(Document page, short index, int color)
    {
        try
        {
            // An index out of range, or bad data, leaves the page unchanged.
            AppUtils.writeInt(page.data, page.offsets[index] + (page.types[index] == 4 ? 4 : 0), color);
        }
        catch (Exception e)
        {
        }
    }

    // Focus frame around an element, in screen coordinates.
    public static final void drawFrame(Graphics g, int x, int y, int w, int h, byte type, byte subtype)
    {
        g.setColor(BrowserCanvas.darkTheme ? 2508917 : 4227840);
        // Two rectangles, 1 and 2 pixels outside the element, give a two-pixel focus frame.
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
    }

    // Pans a zoomed image page sideways, keeping its widest element on screen.
    public static final void adjustScroll(Document page, int dx)
    {
        // Wrapped text (negative y) keeps its own coordinates.
        int widest = -1;
        // The widest element that is not wrapped text is the reference for the pan limits.
        for (int i = 0; i < page.count; ++i)
        {
            if (page.itemY[i] >= 0 && (widest == -1 || page.itemWidth[i] > page.itemWidth[widest]))
            {
                widest = i;
            }
        }
        if (widest == -1)
        {
            return;
        }
        int x = page.itemX[widest] + dx;
        // The reference's x is kept between min(0, contentWidth - width) and 0. Example: width 400
        // and contentWidth 240 allow -160..0, and an element narrower than the screen cannot pan.
        int min = Math.min(0, BrowserCanvas.contentWidth - page.itemWidth[widest]);
        if (x < min)
        {
            x = min;
        }
        if (x > 0)
        {
            x = 0;
        }
        // Only the shift actually allowed is applied, and to every element that is not wrapped
        // text.
        dx = x - page.itemX[widest];
        if (dx == 0)
        {
            return;
        }
        for (int i = 0; i < page.count; ++i)
        {
            if (page.itemY[i] >= 0)
            {
                page.itemX[i] += dx;
            }
        }
    }
}
