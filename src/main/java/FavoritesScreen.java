/*
 * Keeps bookmarks and folders as one flat Vector of Bookmark records, where parentId links each
 * record to its folder, and renders one folder at a time into the owner's selected Document
 * through PageWriter. open and reloadEntries load the list from storage, navigateTo rebuilds the
 * path and calls refresh, and refresh calls writePage, which rebuilds the list. Key, soft-key and
 * command handlers change the list, and each change is saved through saveEntries, persist and
 * writeStore. Add and edit forms post back to "ext:lp:lp_favor" plus a two-letter action, and
 * onCommand dispatches on that suffix. The static methods import queued text lines in two passes
 * and export the stored list as text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

// ============================================================
//  书签管理器（Bookmark Manager）
//  管理内部书签/收藏夹结构：
//    - 书签树形目录浏览（进入/返回）
//    - 添加、重命名、删除书签和文件夹
//    - 书签导入/导出
//    - 书签持久化
//
//  数据结构：Vector entries 中每个 Bookmark 通过 parentId 字段引用父目录 id。
//  id=-1 表示根目录，parentId=-1 表示该节点位于根下。
//  标志位 flags：bit0(1)=文件夹，4=网址，3=".."返回上级，0x10=带 w 标记，0x08=锁定项(不可编辑)
//
//  存储格式（读取时先跳过 1 字节）：
//    writeInt(entryCount) | writeShort(nextId) | [每条：writeShort(id) | writeShort(parentId) | writeByte(flags) | writeUTF(name) | writeUTF(url)]
// ============================================================
public final class FavoritesScreen
{
    private Command       backCommand   = null;
    private Command       okCommand     = null;
    /**
     * Null in MODE_SELECT, because the constructor builds it only in the other modes.
     */
    PopupMenu             menu          = null;
    private BrowserCanvas display       = null;
    private PageNavigator owner         = null;           // 宿主监听器
    private String        currentPath   = null;           // 当前目录路径（显示在标题栏）
    /**
     * Stored as a short but compared with int values, such as the parentId casts in writeEntries
     * and the ids in writeParentChoice.
     */
    private short         currentId     = -1;             // 当前目录的 id，-1=根目录
    private Command       addCommand    = null;
    private Command       closeCommand  = null;
    private Command       exitCommand   = null;
    private Vector        entries       = new Vector();   // 所有书签/文件夹（Bookmark 列表）
    /**
     * Pre-incremented before it is assigned, so the first bookmark added to an empty store gets id
     * 1. It is persisted alongside the list so ids keep increasing across sessions.
     */
    private short         nextId        = 0;              // 自增 id 计数器
    private int           mode          = 0;              // 2=选择打开模式
    /**
     * hashCode of the bookmark that had focus before the last rebuild. writeEntries compares it
     * against each listed child to restore focus, and 0 means nothing to restore.
     */
    private int           selectedHash  = 0;              // 记住上一次选中项的 hash

    // 选择打开模式（精简栏）
    private static final int MODE_SELECT       = 2;
    
    // 待导入的书签行，由 flushImports() 统一处理
    private static Vector pendingNames = null;

    /**
     * In MODE_SELECT the screen gets only exit/OK soft keys and no popup menu. In other modes the
     * menu's byte codes (11, 12, 13, 21, 22, 4, 5) are the same values handleKey switches on.
     */
    public FavoritesScreen(BrowserCanvas owner, PageNavigator container, int mode)
    {
        this.display = owner;
        this.owner = container;
        this.mode = mode;
        this.backCommand = new Command(WebClient.strings[1],  Command.OK, 1);
        this.okCommand = new Command(WebClient.strings[2],   Command.OK, 1);
        this.addCommand = new Command(WebClient.strings[15], Command.OK, 1);
        this.closeCommand = new Command(WebClient.strings[2], Command.OK, 1);
        if (this.mode != MODE_SELECT)
        {
            this.menu = new PopupMenu(10, -120, this.display);
            this.menu.addItem(WebClient.strings[8],   (byte)11, null);    // 编辑
            this.menu.addItem(WebClient.strings[9],   (byte)12, null);    // 删除
            this.menu.addItem(WebClient.strings[22],  (byte)13, null);    // 置顶
            // addItem returns the created item, which the next three calls pass as their parent so
            // they appear as its submenu.
            Bookmark m = this.menu.addItem(WebClient.strings[7],  (byte)0, null);     // 子菜单
            this.menu.addItem(WebClient.strings[5],   (byte)21, m);       // 添加书签
            this.menu.addItem(WebClient.strings[6],   (byte)22, m);       // 添加分组
            this.menu.addItem(WebClient.strings[10],  (byte)4, m);        // 清空非锁定项
            this.menu.addItem(WebClient.strings[21],  (byte)5, null);     // 打开 u:bsc
            this.setSoftKeys(this.backCommand, this.okCommand);
        }
        else
        {
            this.exitCommand = new Command(WebClient.strings[18], Command.OK, 1);
            this.setSoftKeys(this.exitCommand, this.okCommand);
        }
    }
    
    private void setSoftKeys(Command left, Command right)
    {
        // The owner is the only place commands are shown, so nothing happens without one.
        if (this.owner != null)
        {
            this.owner.setCommands(left, right);
        }
    }
    
    // ---- 保存当前焦点位置 ----
    private final void saveSelection()
    {
        // Must run before the Document is rebuilt, because it reads the focus of the page still on
        // screen and then clears it.
        Document lv;
        if ((lv = this.owner.selectedItem()) != null)
        {
            Element favNode;
            if ((favNode = this.currentEntry()) != null)
            {
                Bookmark targetEntry;
                // Bit pattern 3 matches the flags given to the synthesized ".." row, which is
                // resolved through refId, while ordinary rows are resolved through ownerId.
                if (AppUtils.hasBits(favNode.params[0], 1) && 
                    AppUtils.hasBits(favNode.params[0], 2))
                {
                    targetEntry = this.getEntry(favNode.refId);
                }
                else
                {
                    targetEntry = this.getEntry(favNode.ownerId);
                }
                if (targetEntry != null)
                {
                    this.selectedHash = targetEntry.hashCode();
                }
            }
            else
            {
                // Without a focused element the hash is reset, so writeEntries falls back to its
                // default focus.
                this.selectedHash = 0;
            }
            lv.clear(true);
        }
    }
    
    // ---- 打开入口：加载书签并显示根目录 ----
    public final void open(Document lv)
    {
        // Always starts at the root, whatever folder was open before.
        this.reloadEntries();
        this.writePage(lv, "/", (short)-1);
    }
    
    public final void reloadEntries()
    {
        // Reset before loading so a folder id from the old list is never used against the new one.
        this.currentId = -1;
        // loadEntries returns 0 when nothing is stored, and the list is then left as it was.
        this.nextId = this.loadEntries(this.entries);
    }
    
    // ---- 构建当前目录的列表项 ----
    private void writeEntries(Document lv, PageWriter cf)
    {
        lv.setMode(7);
        Bookmark m;
        //|  .. |
        int size = this.entries.size();
        // 非根目录：自动生成返回上级节点  
        if (this.currentId != -1)
        {
            // The ".." row's id is the current folder's parent, so opening it as a folder moves
            // one level up. For example, in folder 5 whose parent is -1, the row gets id -1.
            m = new Bookmark();
            m.name = " .. ";
            m.id = this.getEntry(this.currentId).parentId; // 父节点 id
            m.parentId = this.currentId;
            m.flags = 3;  // 返回上级
            cf.addBookmark(m);
        }
        int hash;
        // |  收藏项  |
        for (int i = 0; i < size; i++)
        {
            m = (Bookmark)this.entries.elementAt(i);
            hash = m.hashCode();
            // Only direct children of the current folder are listed, in Vector order, so entries
            // moved to the front by handleKey case 13 appear first.
            if ((int)m.parentId == this.currentId)
            {
                cf.addBookmark(m);
                if (this.selectedHash == hash)
                {
                    // itemIndex is read right after addBookmark, so it points at the row just
                    // added, which becomes both focused and selected.
                    lv.focusIndex = lv.selectedIndex = lv.itemIndex;
                }
            }
        }
        // When no remembered bookmark was found, focus goes to the first real entry. In a
        // subfolder listing "..", A and B (count 3), focus lands on index 1 (A) rather than on
        // "..".
        if (lv.selectedIndex == -1 || lv.selectedIndex == 0)
        {
            if (this.currentId != -1 && lv.count > 1)
            {
                lv.focusIndex = lv.selectedIndex = 1;
            }
            else if (lv.count > 0)
            {
                lv.focusIndex = lv.selectedIndex = 0;
            }
        }
        cf.newLine();
    }
    
    // ---- 刷新树形目录 ----
    private void writePage(Document lv, String path, short id)
    {
        // saveSelection reads the old page, so it has to run before currentPath and currentId
        // change.
        this.saveSelection();
        this.currentPath = path;
        this.currentId = id;
        try
        {
            PageWriter fmt;
            // Same base URL that writeActionPage extends with an action suffix. onCommand tells
            // list pages from form pages by the full URL.
            lv.setUrl("ext:lp:lp_favor");
            lv.pageType = 4;
            lv.flags |= 8;
            fmt = PageWriter.create(lv);
            fmt.startPage(2);
            fmt.flushLine((byte)0);
            // 标题：显示当前路径
            String title = null;
            // In MODE_SELECT the title stays null, giving a compact page without the path.
            if (this.mode != MODE_SELECT)
            {
                title = new StringBuffer().append(WebClient.strings[0]).append(" ").append(this.currentPath).toString();
            }
            fmt.setTitle(title);
            this.writeEntries(lv, fmt);
            fmt.finishPage();
            fmt.clearTextBuffer();
        }
        catch (Exception e) { }
    }
    
    // ---- 目录操作 ----
    
    // 根据 id 获取 Bookmark 对象
    private Bookmark getEntry(int id)
    {
        // Linear search through all entries, so lookups cost O(n). A missing id returns null.
        return findEntry(this.entries, id);
    }
    
    /**
     * Returns the first match in list order. Duplicate ids therefore resolve to the earliest
     * entry.
     */
    private static Bookmark findEntry(Vector list, int id)
    {
        int size = list.size();
        for (int i = 0; i < size; i++)
        {
            Bookmark m = (Bookmark)list.elementAt(i);
            if (m.id == id)
            {
                return m;
            }
        }
        return null;
    }
    
    // ---- 父目录选择列表 ----
    // 只收集文件夹（flags 的 bit0），value 为 id
    private void writeParentChoice(PageWriter cf)
    {
        Vector items = new Vector();
        // The root option always comes first with value "-1", the value onCommand parses as the
        // root parentId.
        items.addElement(PageWriter.createOption("/", String.valueOf("-1"), true));  // 根目录选项 "/"
        int size = this.entries.size();
        byte selectedIdx = 0;
        for (int i = 0; i < size; i++)
        {
            Bookmark m = (Bookmark)this.entries.elementAt(i);
            if ((m.flags & 1) == 1)  // 仅文件夹
            {
                items.addElement(PageWriter.createOption(m.name, String.valueOf(m.id), false));
                // Example: folders A (id 3) and B (id 7) with currentId 7 give the options "/",
                // "A", "B" and selectedIdx 2. With currentId -1 the index stays 0, which is the
                // root.
                if (m.id == this.currentId)
                {
                    selectedIdx = (byte)(items.size() - 1);  // 当前目录默认选中
                }
            }
        }
        byte[] optName = AppUtils.getUtf8Bytes("cl");
        // The select field is named "cl", which the "ab" branch of onCommand reads back as the
        // parent id.
        cf.addSelect(optName, optName, false, false, -1, selectedIdx, items, BrowserCanvas.contentWidth);
    }
    
    // 通用操作表单生成器：
    // mode=0: 添加网址 | mode=1: 添加文件夹 | mode=2: 编辑网址 | mode=3: 编辑文件夹 | mode=4: 添加网址并附加 w 标记
    private void writeActionPage(Document lv, int mode, byte[] nameBytes, byte[] urlBytes, int entryId)
    {
        this.saveSelection();
        try
        {
            String action = null;
            PageWriter fmt;
            String targetUrl = "ext:lp:lp_favor";  // 表单回调 URL
            fmt = PageWriter.create(lv);
            fmt.startPage(2);
            // Clears the flags writePage set on this Document, including bit 8, since a form page
            // reuses it.
            lv.flags = 0;
            fmt.flushLine((byte)0);
            boolean addToTop = false;
            // 模式4：按添加网址处理，并附加 w 标记
            if (mode == 4)
            {
                // Mode 4 builds the same form as mode 0. Its only difference is the hidden "w"
                // field, which onCommand turns into flag 0x10 on the new bookmark.
                mode = 0;
                addToTop = true;
            }
            //添加为书签
            if (mode == 0)
            {
                fmt.setTitle(WebClient.strings[5]);
                fmt.addText(WebClient.strings[13]); 
                action = "ab";
            }
            //分组
            else if (mode == 1)
            {
                fmt.setTitle(WebClient.strings[6]);
                fmt.addText(WebClient.strings[6]);
                action = "ac";
            }
            //编辑书签
            else if (mode == 2)
            {
                fmt.setTitle(WebClient.strings[16]);
                fmt.addText(WebClient.strings[13]);
                action = "mb";
            }
            //编辑分组
            else if (mode == 3)
            {
                fmt.setTitle(WebClient.strings[17]);
                fmt.addText(WebClient.strings[6]);
                action = "mc";
            }
            
            // Gives URLs such as "ext:lp:lp_favorab" for adding a bookmark. With a mode outside 0
            // to 4, action stays null and StringBuffer appends the text "null", which matches no
            // branch in onCommand.
            lv.setUrl(new StringBuffer().append(targetUrl).append(action).toString());
            lv.pageType = 4;
            lv.setMode(7);
            fmt.newLine();
            // 名称输入框
            byte[] bNameTag = AppUtils.getUtf8Bytes("n");
            // Field "n" is prefilled with nameBytes. onCommand reads it as the name in every
            // action.
            fmt.addLink(bNameTag, nameBytes, bNameTag);
            // URL 输入框（仅网址模式）
            if (mode == 0 || mode == 2)
            {
                fmt.addText(WebClient.strings[14]);
                fmt.newLine();
                byte[] bUrlTag = AppUtils.getUtf8Bytes("v");
                fmt.addLink(bUrlTag, urlBytes, bUrlTag);
                // 父目录选择（仅添加网址）
                if (mode == 0)
                {
                    fmt.newLine();
                    fmt.addText(WebClient.strings[19]);
                    fmt.newLine();
                    this.writeParentChoice(fmt);
                }
            }
            // 隐藏标记：表单提交时携带此值以定位目标项
            if (mode == 2 || mode == 3)
            {
                // The hidden "i" field carries entryId so the "mb" and "mc" branches know which
                // entry to change. For add forms entryId is -1 and no field is written.
                byte[] bIndexTag = AppUtils.getUtf8Bytes("i");
                fmt.addMarker(bIndexTag, AppUtils.getUtf8Bytes(String.valueOf(entryId)), -1, bIndexTag);
            }
            if (addToTop)
            {
                byte[] bTopTag = AppUtils.getUtf8Bytes("w");
                fmt.addMarker(bTopTag, AppUtils.getUtf8Bytes("1"), -1, bTopTag);
            }
            fmt.finishPage();
            fmt.clearTextBuffer();
        }
        catch (Exception e) { }
    }
    
    // 重新显示当前目录
    private void reopenCurrent()
    {
        this.navigateTo(this.currentId);
    }
    
    // 进入目录：切换 currentId 并更新路径
    private void navigateTo(short targetId)
    {
        // Walks from the target up to the root, pushing names on a stack, then pops them to build
        // the path root first. For example, "News" (parent "Web", whose parent is -1) gives
        // "/Web/News/".
        this.currentId = targetId;
        short walkId = this.currentId;
        String path = "/";
        Stack names = new Stack();
        while (walkId != -1)
        {
            Bookmark m = this.getEntry(walkId);
            names.push(m.name);
            walkId = m.parentId;
        }
        while (names.size() != 0)
        {
            String name = (String)names.pop();
            path = new StringBuffer().append(path).append(name).append("/").toString();
        }
        this.currentPath = path;
        this.refresh();
    }
    
    // ---- UI 事件处理 ----
    
    // 主刷新入口：重新生成整个树形表格
    private void refresh()
    {
        // Always draws into the owner's currently selected Document. The soft keys are reset
        // afterwards because form pages replace them with add/close.
        this.writePage(this.owner.selectedItem(), this.currentPath, this.currentId);
        if (this.mode != MODE_SELECT)
        {
            this.setSoftKeys(this.backCommand, this.okCommand);
        }
        else
        {
            this.setSoftKeys(this.exitCommand, this.okCommand);
        }
        this.owner.requestRepaint(30);
    }
    
    // 打开添加/编辑表单
    // mode=0: 添加网址 | mode=1: 添加分组 | mode=2: 编辑网址 | mode=3: 编辑分组 | mode=4: 添加网址并附加 w 标记
    public final void sendCommand(int mode, String name, String urlv)
    {
        // Opens a form for adding with optional prefilled text. entryId is passed as -1, so the
        // form has no "i" field, which only add modes use.
        byte[] nameBytes = AppUtils.getUtf8Bytes(name);
        byte[] urlBytes = AppUtils.getUtf8Bytes(urlv);
        Document lv = this.owner.selectedItem();
        this.writeActionPage(lv, mode, nameBytes, urlBytes, -1);
        // The add and close commands remain until refresh or reopenCurrent restores the list keys.
        this.setSoftKeys(this.addCommand, this.closeCommand);
        this.owner.dispatchKey(6, 0);
    }
    
    // ---- 当前选中项快捷访问 ----
    
    // 根据当前选中下标获取 Element
    private final Element currentEntry()
    {
        short itemIndex;
        Document lv;
        // Maps the selected row to its Element through itemElement. Returns null when nothing is
        // selected (index below 0).
        if ((itemIndex = (lv = this.owner.selectedItem()).selectedIndex) < 0)
        {
            return null;
        }
        return (Element)lv.elements.elementAt(lv.itemElement[itemIndex]);
    }
    
    private final int currentIndex()
    {
        return this.owner.selectedItem().selectedIndex;
    }
    
    // 自定义绘制树形目录项：
    //   - 选中项：区域填充 #408300 + 白色文字
    //   - 非选中：文字颜色 #1C86EE
    //   - 文件夹显示 [+] 前缀（带标志位 2 时用另一前缀）
    public static final void drawEntry(Graphics g, Document lv, int itemIdx)
    {
        // Static so the list renderer can call it with only Graphics, the Document and a row
        // index.
        Element favNode = (Element)lv.elements.elementAt(lv.itemElement[itemIdx]);
        boolean isSelected = itemIdx == lv.selectedIndex ? true : false;
        short x = lv.itemX[itemIdx];
        int y = lv.itemY[itemIdx];
        int h = lv.itemHeight[itemIdx];
        String prefix = "";
        if (isSelected)
        {
            // The highlight fill sits between pushClip and popClip so changing the clip for it
            // does not affect later drawing.
            Bookmarks.pushClip(g);
            g.setColor(0x408300);  // #408300
            g.fillRect(x + 2 + BrowserCanvas.offsetX, y + BrowserCanvas.offsetY, lv.itemWidth[itemIdx] - 2, h);
            Bookmarks.popClip(g);
        }
        // 文件夹 (type=1) → 前缀
        if (favNode.type == 1)
        {
            if (AppUtils.hasBits(favNode.params[0], 2))
            {
                prefix = WebClient.strings[23];
            }
            else
            {
                prefix = "[+]";
            }
        }
        if (isSelected)
        {
            g.setColor(0xFFFFFF);  // white on highlight
        }
        else
        {
            g.setColor(0x1C86EE);  // blue text
        }
        String txt = favNode.value;
        int maxw = lv.itemWidth[itemIdx] - 2;
        g.getFont().getFace();
        // measureWrapLength gives how many characters of the name fit in maxw pixels with the
        // current font. For example, if only 8 of "Technology News" fit, the label becomes
        // "Technolo..".
        int fitLength = AppUtils.measureWrapLength(txt, maxw, AppUtils.fontIndexFor(g.getFont().getStyle(), g.getFont().getSize()));
        String result;
        if (fitLength != favNode.value.length())
        {
            result = AppUtils.concat(favNode.value.substring(0, fitLength), "..");
        }
        else
        {
            result = favNode.value;
        }
        // The prefix is added after truncation, so only the name is measured against the width.
        String label = new StringBuffer().append(prefix).append(result).toString();
        Bookmarks.drawAlignedTextOffset(label, x + 2, y, lv.itemWidth[itemIdx] - 2, h, 
                  1, 2, true, g);
    }
    
    public final void onCommand(Command cmd)
    {
        if (cmd == null)
        {
            return;
        }
        if (cmd == this.backCommand)
        {
            // The back command opens the owner's main popup page instead of leaving the screen.
            this.owner.mainPage.open(this.owner);
            this.owner.requestRepaint(30);
            return;
        }
        // 确定：关闭已打开的菜单，否则返回上级目录或退出
        if (cmd == this.okCommand)
        {
            // An open popup page takes precedence: OK only closes it. Otherwise OK moves up one
            // folder, or disposes the screen at the root.
            if (this.owner.mainPage != null && this.owner.mainPage.active == 1)
            {
                this.owner.mainPage.close();
                this.owner.requestRepaint(30);
                return;
            }
            if (this.currentId != -1)
            {
                Bookmark m = this.getEntry(this.currentId);
                this.navigateTo(m.parentId);
            }
            else
            {
                this.owner.dispose();
                this.display.repaintAll();
            }
            return;
        }
        // 提交按钮：处理表单提交（添加/编辑网址或分组）
        if (cmd == this.addCommand)
        {
            Document lv = this.owner.selectedItem();
            // Collects the form's submitted fields by name ("n", "v", "w", "cl", "i"), as written
            // by writeActionPage.
            Hashtable properties = AppUtils.buildMap(lv);
            Bookmark m;
            // ab=添加为书签  ac=分组
            if (lv.url.equals("ext:lp:lp_favorab"))
            {
                String name = (String)properties.get("n");
                String url = (String)properties.get("v");
                Object firstFlag = properties.get("w");
                int parentId = -1;
                // A missing or non-numeric "cl" value leaves parentId at -1, so the bookmark goes
                // to the root.
                try
                {
                    String parentText = (String)properties.get("cl");  // 父目录 id
                    parentId = Integer.parseInt(parentText);
                }
                catch (Exception e) { }
                // With an empty name or URL the method returns here and the form stays open, with
                // no save or redraw.
                if (AppUtils.isEmpty(name) || AppUtils.isEmpty(url))
                {
                    return;
                }
                m = new Bookmark();
                m.name = AppUtils.nullToEmpty(name);
                m.url = AppUtils.nullToEmpty(url);
                m.flags = 4;  // 网址
                if (firstFlag != null)
                {
                    m.flags |= 0x10;  // 带 w 标记
                }
                // nextId is bumped before use and saved with the list by addEntry, so the id is
                // never reused.
                this.nextId++;
                m.id = this.nextId;
                m.parentId = (short)parentId;
                this.addEntry(m);
            }
            else if (lv.url.equals("ext:lp:lp_favorac"))
            {
                String bookname = (String)properties.get("n");
                if (bookname == null || bookname.length() == 0)
                {
                    return;
                }
                m = new Bookmark();
                m.name = AppUtils.nullToEmpty(bookname);
                m.url = "";
                m.flags = 5;  // 文件夹
                this.nextId++;
                m.id = this.nextId;
                // New folders always go into the folder that was open when the form was shown.
                m.parentId = this.currentId;
                this.addEntry(m);
            }
            // 编辑网址
            else if (lv.url.equals("ext:lp:lp_favormb"))
            {
                String name = (String)properties.get("n");
                String url =(String) properties.get("v");
                if (name == null || name.length() == 0 || url == null || url.length() == 0)
                {
                    return;
                }
                String idStr = (String)properties.get("i");
                // The id comes from the hidden "i" field that writeActionPage filled from the
                // edited element's ownerId. The "mb" and "mc" branches change the object in place
                // and save it, without re-adding it.
                m = this.getEntry(Integer.parseInt(idStr));
                m.name = name;
                m.url = url;
                this.saveEntries();
            }
            // 编辑分组
            else if (lv.url.equals("ext:lp:lp_favormc"))
            {
                String name = (String)properties.get("n");
                if (name == null || name.length() == 0)
                {
                    return;
                }
                String idStr = (String)properties.get("i");
                m = this.getEntry(Integer.parseInt(idStr));
                m.name = name;
                this.saveEntries();
            }
            // After a successful submit, normal mode returns to the same folder, while MODE_SELECT
            // closes the screen.
            if (this.mode != MODE_SELECT)
            {
                this.reopenCurrent();
            }
            else
            {
                this.owner.dispose();
                this.display.repaintAll();
            }
            return;
        }
        // 关闭按钮：返回书签列表
        if (cmd == this.closeCommand)
        {
            if (this.mode != MODE_SELECT)
            {
                this.reopenCurrent();
            }
            else
            {
                this.owner.dispose();
                this.display.repaintAll();
            }
            return;
        }
        // 选择模式：打开当前选中项
        if (cmd == this.exitCommand)
        {
            // In MODE_SELECT the left soft key is exitCommand, and it opens the focused item
            // instead of closing.
            this.openCurrent();
            return;
        }
        if (cmd != null)
        {
            // Any command not handled here is passed on to the owner.
            this.owner.fireCommand(cmd);
        }
    }
    
    public final void onKey(byte key)
    {
        this.handleKey(key);
    }

    public final void handleKey(byte key)
    {
        Element favNode;
        int itemIdx;
        switch (key)
        {
            case 31:
                this.display.performAction((byte)11);
                return;
            case 32:
                this.display.performAction((byte)12);
                return;
            case 6:   // 编辑当前项
            case 11:
                if (this.currentIndex() >= 0)
                {
                    try
                    {
                        // Rows whose params[0] has bit 2 set, such as the ".." row, cannot be
                        // edited.
                        if ((favNode = this.currentEntry()) == null || AppUtils.hasBits(favNode.params[0], 2))
                        {
                            return;
                        }
                        // Element types 0 (bookmark) and 1 (folder) map to writeActionPage modes 2
                        // (edit bookmark) and 3 (edit folder).
                        int operation = favNode.type + 2;  // type+2 → 操作模式
                        byte[] defaultName = AppUtils.getUtf8Bytes(favNode.value);
                        byte[] defaultUrl = favNode.target;
                        Document lvEdit = this.owner.selectedItem();
                        Bookmark entry = this.getEntry(favNode.ownerId);
                        // 锁定项或带标志位 2 的项不能编辑
                        if (entry == null || isLocked(entry) || AppUtils.hasBits(entry.flags, 2))
                        {
                            return;
                        }
                        this.writeActionPage(lvEdit, operation, defaultName, defaultUrl, favNode.ownerId);
                        this.setSoftKeys(this.addCommand, this.closeCommand);
                        this.owner.dispatchKey(6, 0);
                        return;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
                return;
            case 13:  // 置顶
                // params[0] == 3 identifies the ".." row, which has no stored entry to move.
                if ((favNode = this.currentEntry()) != null && favNode.params[0] != 3)
                {
                    Bookmark entry = this.getEntry(favNode.ownerId);
                    // Removing then inserting at index 0 puts the entry first in the Vector, so
                    // writeEntries lists it first in its folder. If the removal fails, break
                    // leaves the switch without saving.
                    if (this.entries.removeElement(entry))  // 移到最前
                    {
                        this.entries.insertElementAt(entry, 0);
                        this.saveEntries();
                        this.refresh();
                        return;
                    }
                    break;
                }
                return;
            case 12:  // 删除当前项
                // The folder is redrawn whether or not anything was deleted, so the list always
                // reflects the stored state.
                if (this.currentIndex() >= 0)
                {
                    if ((favNode = this.currentEntry()) != null && !AppUtils.hasBits(favNode.params[0], 2))
                    {
                        this.removeEntry(favNode.ownerId);
                        this.saveEntries();
                    }
                    this.reopenCurrent();
                    return;
                }
                return;
            case 5:
                this.owner.dispose();
                this.display.open("u:bsc");
                return;
            case 21:
                this.sendCommand(0, null, null);
                return;
            case 22:
                this.sendCommand(1, null, null);
                return;
            case 4:  // 清空所有非锁定项
                Vector toKeep = this.entries;
                itemIdx = toKeep.size() - 1;
                // Walks backwards so removeElementAt never shifts an index not yet visited. For
                // example, [A locked, B, C] removes C, then B, and keeps A.
                while (itemIdx >= 0)
                {
                    if (isLocked((Bookmark)toKeep.elementAt(itemIdx)))
                    {
                        itemIdx--;
                    }
                    else
                    {
                        toKeep.removeElementAt(itemIdx);
                        itemIdx--;
                    }
                }
                this.saveEntries();
                // Jumps to the root because the open folder may just have been removed.
                this.navigateTo((short)-1);
                return;
            case 1:
                // Maps to soft key 8, which onSoftKey handles by opening the focused item.
                this.onSoftKey(8);
                return;
        }
    }
    
    private void addEntry(Bookmark m)
    {
        this.entries.addElement(m);
        this.saveEntries();
    }
    
    // 删除收藏夹会连带删除所有子项（若为文件夹）
    private final void removeEntry(int entryId)
    {
        Bookmark target;
        // Missing, locked or flag-bit-2 entries are left untouched, and the same check applies to
        // each child during the recursion. A locked child therefore stays even after its folder is
        // removed.
        if ((target = this.getEntry(entryId)) == null || isLocked(target) || 
            AppUtils.hasBits(target.flags, 2))
        {
            return;
        }
        int parentId = entryId;
        Vector list = this.entries;
        int total = list.size();
        //父id关联的子目录
        Vector temp = new Vector();
        for (int i = 0; i < total; i++)
        {
            Bookmark child = (Bookmark)list.elementAt(i);
            if (child.parentId == parentId)
            {
                temp.addElement(child);
            }
        }
        // Children are copied into an array before recursing because each recursive call removes
        // elements from the entries Vector being scanned.
        Bookmark[] children = new Bookmark[temp.size()];
        temp.copyInto(children);
        if (children.length > 0)
        {
            for (int ix = 0; ix < children.length; ix++)
            {
                removeEntry(children[ix].id);
            }
        }
        this.entries.removeElement(target);
    }
    
    // 锁定检查：flags 的 0x08 位表示不可编辑删除的项
    private static final boolean isLocked(Bookmark m)
    {
        // A null entry counts as unlocked, so lookups that find nothing still pass the test.
        if (m == null)
        {
            return false;
        }
        return AppUtils.hasBits(m.flags, 8);
    }
    
    public final void onSoftKey(int keyCode)
    {
        PopupMenu page;
        // Open popups take keys first: the main page, then the popup page. Only then do the list's
        // own bindings apply.
        if ((page = this.owner.mainPage) != null && page.active == 1)
        {
            page.handleKey(keyCode);
            return;
        }
        if (this.owner.popupPage != null && this.owner.popupPage.active == 1)
        {
            this.owner.popupPage.handleKey(keyCode);
            return;
        }
        boolean handled = false;
        switch (keyCode)
        {
            case -8:  // 选中列表项时删除该项
                boolean keyResult = false;
                Document lv;
                short itemIndex;
                if ((itemIndex = (lv = this.owner.selectedItem()).selectedIndex) < 0)
                {
                    keyResult = false;
                }
                else
                {
                    byte itemType = lv.types[itemIndex];
                    // Only rows of item type -120, the bookmark rows openCurrent also accepts, are
                    // deleted. Any other row gets the key passed to the owner.
                    if (itemType == -120)
                    {
                        this.handleKey((byte)12);
                        keyResult = true;
                    }
                    else
                    {
                        keyResult = false;
                    }
                }
                handled = keyResult == false;
                this.owner.requestRepaint(30);
                break;
            // The soft key codes -7 and -6 run the owner's current right and left commands, so
            // they follow whatever setSoftKeys last installed.
            case -7:
                this.onCommand(this.owner.rightCommand);
                break;
            case -6:
                this.onCommand(this.owner.leftCommand);
                break;
            case 8:
            case 53:
                // Keys 8 and 53 open the focused row, and the key reaches the owner only when
                // nothing was opened.
                handled = !this.openCurrent();
                break;
            default:
                handled = true;
                break;
        }
        if (handled)
        {
            this.owner.handleKey(keyCode, 0);
        }
    }
    
    // 根据选中项类型执行不同操作：目录进入 / 网址打开
    private boolean openCurrent()
    {
        short itemIndex;
        Document lv;
        if ((itemIndex = (lv = this.owner.selectedItem()).selectedIndex) < 0)
        {
            return false;
        }
        // Rows that are not bookmark rows (type -120) are ignored, and false lets onSoftKey pass
        // the key on.
        if (lv.types[itemIndex] != -120)
        {
            return false;
        }
        byte type = lv.subtypes[itemIndex];
        Element favNode = (Element)lv.elements.elementAt(lv.itemElement[itemIndex]);
        // 文件夹：进入子目录
        if (type == 1)
        {
            this.navigateTo((short)favNode.ownerId);
        }
        // 网址：打开该链接
        else if (type == 0)
        {
            short bookmarkId = (short)favNode.ownerId;
            Bookmark bookmark = this.getEntry(bookmarkId);
            // Flag 0x10, set from the form's "w" field, makes the open call pass 1 instead of -1.
            boolean useRoomyFlag = AppUtils.hasBits(bookmark.flags, 16);
            byte roomyFlag = useRoomyFlag ? (byte)1 : (byte)-1;
            if (this.mode != MODE_SELECT)
            {
                // 普通模式：按 w 标记打开 URL
                this.display.open(bookmark.url, null, roomyFlag);
            }
            else if (bookmark.url != null && bookmark.url.length() > 0 && AppUtils.directWap)
            {
                // 选择模式：打开 URL
                this.display.open(bookmark.url, null, (byte)1);
            }
            this.owner.dispose();
            this.display.repaintAll();
        }
        // Returns true for any bookmark row, including subtypes other than 0 and 1, which do
        // nothing.
        return true;
    }
    
    // ---- 持久化 ----
    // 结构：writeInt(count) | writeShort(nextId) | [entry...]；读取时先跳过 1 字节
    
    // 保存所有书签
    private void saveEntries()
    {
        persist(this.entries, this.nextId);
    }

    // 持久化书签列表：首次写入失败时先释放空间再重试
    private static void persist(Vector entries, int nextId)
    {
        // On failure it calls ensureMemory(122880) and writes once more. The second result is
        // ignored, so a failure there leaves only the in-memory list changed.
        if (!writeStore(entries, nextId))
        {
            WebClient.browser.ensureMemory(122880);
            writeStore(entries, nextId);
        }
    }

    // 写入存储
    // 格式：writeInt(entryCount) | writeShort(nextId) | [writeShort(id)|writeShort(parentId)|writeByte(flags)|writeUTF(name)|writeUTF(url)]
    //   id=节点编号 parentId=父节点编号(-1=根) flags=bit0文件夹 bit3锁定 name=显示名 url=网址或空
    private static boolean writeStore(Vector entries, int nextId)
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        int n = entries.size();
        try
        {
            // nextId is written with writeShort, so only its low 16 bits are stored.
            dos.writeInt(n);                          // 条目数量
            dos.writeShort(nextId);                   // 下一个可用 id
            for (int i = 0; i < n; i++)
            {
                Bookmark m = (Bookmark)entries.elementAt(i);
                dos.writeShort(m.id);          // id
                dos.writeShort(m.parentId);    // 父 id
                dos.writeByte(m.flags);        // 标志位
                dos.writeUTF(m.name);          // 显示名
                dos.writeUTF(m.url);           // URL
            }
            // A false return from saveHistory, or any Throwable including out-of-memory, makes the
            // method return false and triggers the retry in persist.
            if (!AppUtils.saveHistory(baos.toByteArray())) return false;
        }
        catch (Throwable e)
        {
            return false;
        }
        finally
        {
            try
            {
                dos.close();
                baos.close();
            }
            catch (Exception e) { }
        }
        return true;
    }
    
    // 从存储加载书签列表，返回之前保存的 nextId
    private static short loadEntries(Vector entries)
    {
        byte[] data;
        // No stored data returns 0 and leaves the caller's list as it was.
        if ((data = AppUtils.loadHistory()) == null)
        {
            return 0;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        short nextId = 0;
        int n;
        Bookmark m;
        // 跳过首字节
        try
        {
            // One leading byte is skipped before the count, so the entry count is read from the
            // stored data's second byte onward.
            dis.skip(1);
            n = dis.readInt();
            nextId = dis.readShort();
            // The list is cleared only after the header reads succeed. A failure in the header
            // leaves the old contents, while a failure mid-entry keeps the entries read so far and
            // still returns the nextId from the header.
            entries.removeAllElements();
            for (int ix = 0; ix < n; ix++)
            {
                m = new Bookmark();
                m.id = dis.readShort();
                m.parentId = dis.readShort();
                m.flags = dis.readByte();
                m.name = dis.readUTF();
                m.url = dis.readUTF();
                entries.addElement(m);
            }
        }
        catch (Exception e) { }
        finally
        {
            try
            {
                dis.close();
                bais.close();
            }
            catch (Exception e) { }
        }
        return nextId;
    }
    
    // ---- 静态导入接口（供外部调用）----
    
    // 缓存待导入的书签行（name|group|url），由 flushImports() 统一处理
    public static void queueImport(String bookmarkName)
    {
        // The queue is created on first use and set back to null by flushImports.
        if (pendingNames == null)
        {
            pendingNames = new Vector();
        }
        pendingNames.addElement(bookmarkName);
    }
    
    // 处理导入行：pass=0 只处理无 URL 的项（文件夹），pass=1 处理其余项
    // 已处理的行置为 null；返回更新后的 nextId
    private static short importPending(String[] names, Hashtable nameToId, Vector entries, short nextId, int pass)
    {
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i];
            // In pass 1, lines already turned into folders in pass 0 are null and are skipped.
            if (pass == 1 && name == null)
            {
                continue;  // 第一遍已处理过的项
            }
            int sep1 = name.indexOf("|");
            String bookName = name.substring(0, sep1).trim();
            String rightName = name.substring(sep1 + 1, name.length());
            int sep2 = rightName.indexOf("|");
            String group = sep2 == -1 ? null : rightName.substring(0, sep2).trim();
            String url = rightName.substring(sep2 + 1);
            // 第一遍跳过有 URL 的项
            if (pass == 0 && url != null && url.length() > 0)
            {
                continue;
            }
            {
                Bookmark m = new Bookmark();
                // Ids are assigned in creation order: all folders in pass 0 first, then the
                // bookmarks.
                m.id = ++nextId;
                m.name = AppUtils.nullToEmpty(bookName);
                if (url != null && url.length() > 0)
                {
                    m.url = AppUtils.nullToEmpty(url);
                    m.flags = 4;   // 网址
                }
                else
                {
                    m.url = "";
                    m.flags = 5;   // 文件夹
                    // Folders are registered by name, so a later folder with the same name
                    // replaces the earlier mapping for the rows that follow.
                    nameToId.put(m.name, new Integer(m.id));  // 记录文件夹名到 id 映射
                }
                Object parent;
                // 按名称查找已创建的父文件夹
                if (group == null || group.length() == 0)
                {
                    // 无上级目录
                }
                else if ((parent = nameToId.get(group)) != null)
                {
                    m.parentId = ((Integer)parent).shortValue();
                }
                entries.addElement(m);
                // Nulling the line keeps pass 1 from importing it a second time.
                names[i] = null;  // 标记已处理
            }
        }
        return nextId;
    }
    
    // 两阶段导入：
    //   第一阶段(pass=0)：先处理所有文件夹（无 URL 的项）
    //   第二阶段(pass=1)：处理其余项，可引用刚创建的文件夹
    public static void flushImports()
    {
        try
        {
            if (pendingNames != null)
            {
                Vector entries = new Vector();
                Hashtable nameToId = new Hashtable();  // 文件夹名 → id 映射
                // The queue is copied and dropped before any parsing, so lines queued afterwards
                // start a new batch, and lines from a failed batch are not kept.
                String[] names = new String[pendingNames.size()];
                pendingNames.copyInto(names);
                pendingNames.removeAllElements();
                pendingNames = null;
                
                short nextId = importPending(names, nameToId, entries, (short)0, 0);
                nextId = importPending(names, nameToId, entries, nextId, 1);
                
                // Only the imported entries, with ids from 1, are written. Previously stored
                // bookmarks are not loaded or merged here.
                persist(entries, nextId);
                entries.removeAllElements();
                nameToId.clear();
            }
        }
        catch (Throwable e) { }
    }
    
    // ---- 导出 ----
    
    // 将所有非锁定的书签项导出为文本（字段以 | 分隔，每项以 ` 结尾）
    // 格式：name|parent-dir|url`
    public static final String exportText()
    {
        Vector entries = new Vector();
        // Reads from storage rather than the in-memory list, so it works without a screen
        // instance. An empty or missing store returns null.
        loadEntries(entries);
        if (entries.size() == 0)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        // The first record is a fixed header row, separated from the entries by "`" like every
        // other record.
        sb.append("网站名称|上级目录|URL");
        sb.append("`");
        int eSize = entries.size();
        Bookmark entry;
        Bookmark parent;
        int dot;
        for (int i = 0; i < eSize; i++)
        {
            entry = (Bookmark)entries.elementAt(i);
            if (!isLocked(entry))
            {
                // A "|" in a name becomes the full-width "｜" so the record still splits into
                // exactly three fields.
                sb.append(entry.name.replace('|', '｜'));
                sb.append("|");
                // The parent field stays empty for root entries, because findEntry finds no entry
                // with id -1. Exported rows use the same "name|group|url" order that queueImport
                // and importPending parse.
                if ((parent = findEntry(entries, entry.parentId)) != null)
                {
                    sb.append(parent.name.replace('|', '｜'));
                }
                sb.append("|");
                int start = 0;
                // URL 中的 '|' 编码为 %7C（避免分隔符冲突）
                if (AppUtils.notEmpty(entry.url) && (dot = entry.url.indexOf('|')) != -1)
                {
                    String url = entry.url;
                    // Each "|" in a URL is replaced with "%7C". For example, "a|b|c" is written as
                    // "a%7Cb%7Cc" by copying the text between separators.
                    while (dot != -1)
                    {
                        sb.append(url.substring(start, dot)).append("%7C");
                        start = dot + 1;
                        dot = url.indexOf('|', start);
                    }
                    sb.append(url.substring(start));
                }
                else
                {
                    sb.append(entry.url);
                }
                sb.append("`");
            }
        }
        return sb.toString();
    }
}
