/*
 * Static helpers used across the browser. They cache fonts and measure text, and they store
 * settings, saved strings, history, bookmarks and one cached entry in MIDP record stores. They
 * also detect the platform at start-up, encode and decode bytes and strings, collect form values,
 * expand templates for documents, and work with images and hashes. Other classes read and write
 * the public settings fields directly, and encodeSettings and loadSettings keep those fields in a
 * fixed byte layout. Every stored record starts with a one-byte type key: saveToStore adds it, and
 * loadSettings, loadStrings and loadEntry skip it, so one store can hold several kinds of record.
 * initPlatform loads settings, sets deviceType and builds the font slots that getFont, charWidth
 * and getFontHeight read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 应用工具类
 */
public final class AppUtils {
    
    /** 存储名称 (0:设置与字符串, 1:历史记录, 2:条目, 3:书签) */
    public static final String[] storeNames = new String[] {"", "", "", ""};
    
    /** 记录类型键定义 */
    private static final byte[] recordTypeKeys = {100, 101, 102, 103, 104, 105};
    
    /** 字体大小 */
    public static byte fontSize = 0;
    
    /** 图片设置：0 关，1 到 4 为图片级别 */
    public static byte imageLevel = 2;
    
    /** 网络设置：0 移动梦网网关，1 直连，2 固定 */
    public static byte networkMode = 1;
    
    /** 页面分段大小的选项索引 */
    public static byte segmentSize = 3;
    
    /** 预读：0 关，1 开 */
    public static byte preload = 1;
    
    /** 全屏 */
    public static boolean fullscreen = false;
    
    /** 重载标志 */
    public static boolean reloadFlag = false;
    
    /** User-Agent 选项索引 */
    public static byte userAgentIndex = 0;
    
    /** WAP 页面是否直连（“经服务器访问 WAP”未勾选） */
    public static boolean directWap = true;
    
    /** 页面布局模式 */
    private static byte pageLayout = 0;
    
    /** 上次配置查询的时间（毫秒） */
    public static long lastConfigQuery = 0;
    
    /** 背光亮度级别索引 */
    public static byte selectedIndex = -1;
    
    /** 内存级别: 3, 8, 12, 24 */
    private static int memoryTier = 0;
    
    /** 当前字体索引 */
    public static int fontIndex = 0;
    
    /** 默认字体索引 */
    public static int defaultFontIndex = 0;
    
    /** 虚拟图片 */
    public static Image dummyImage = null;
    
    /** 设备标签 */
    public static String label = null;
    
    /** 设备类型: -1=通用, 0=诺基亚, 1=摩托罗拉, 3=索尼爱立信, 4=三星, 6=Palm, 7=黑莓 */
    public static int deviceType = -1;
    
    /** 上次检查时间 */
    public static long lastCheckTime = 0;
    
    /** 图标图片 */
    private static Image logoImage = null;
    
    /********************************************************************************
     ***** 字体管理 *****
     ********************************************************************************/
    
    /**
     * 字体度量缓存
     */
    public static byte[] charSpacingX = new byte[6];
    /**
     * Per font slot, the padding that measureFont derives from the lowest inked row of the sample
     * glyphs; getFontHeight adds it and charSpacingX to the font's own height.
     */
    private static byte[] charSpacingY = new byte[6];
    /**
     * Six font slots: 0 and 1 are small, 2 and 3 medium, 4 and 5 large, and the odd slot of each
     * pair is bold, as fontIndexFor computes. A null slot has not been created yet.
     */
    private static Font[] fontCache = new Font[6];
    /**
     * Per slot, a 96-entry width table that charWidth allocates and fills lazily; a zero entry
     * means that character has not been measured yet.
     */
    private static byte[][] charWidthCache = new byte[6][];
    /**
     * Character sets read by isShortWord: row 0 lists characters of which the word must contain
     * one, and each later row lists the characters allowed at the next position after it.
     */
    private static char[][] tokenSeparators = new char[0][0];
    
    /**
     * 测量字体尺寸
     */
    private static void measureFont(Font font, int index) {
        // Both paddings start at Byte.MIN_VALUE, so the Math.max calls at the end take the
        // measured values.
        charSpacingX[index] = charSpacingY[index] = Byte.MIN_VALUE;
        String sampleText = "中国人龙的传人ACMEX-STAFF[:)]google";
        
        if (!AppUtils.isEmpty(sampleText)) {
            int w = 0;
            
            // 计算最大字符宽度
            w = AppUtils.charWidth(index, sampleText.charAt(0));
            for (int j = 1; j < sampleText.length(); j++) {
                int temp = AppUtils.charWidth(index, sampleText.charAt(j));
                if (temp > w) {
                    w = temp;
                }
            }
            
            // Ten spare rows leave room above and below the glyphs, which are drawn 5 pixels down.
            int h = font.getHeight() + 10;
            Image image = Image.createImage(w, h);
            Graphics graphics = image.getGraphics();
            int[] rgbData = new int[w];
            
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, w, h);
            // The filled pixel is read back so the later comparison uses white as the device
            // actually stores it, even where the display cannot hold 0xFFFFFF exactly.
            image.getRGB(rgbData, 0, 1, 0, 0, 1, 1);
            int bgColor = rgbData[0];
            
            graphics.setColor(0);
            graphics.setFont(font);
            
            // Every character is drawn at the same spot, so the image holds the union of all glyph
            // shapes and the scan below finds their highest and lowest inked rows together.
            for (int k = 0; k < sampleText.length(); k++) {
                graphics.drawSubstring(sampleText, k, 1, 0, 5, Graphics.TOP | Graphics.LEFT);
            }
            
            int topOffset = 0;
            int bottomOffset = 0;
            int content = 0;
            
            // 自下而上扫描有像素的行
            for (int y = h - 1; y >= 0; y--) {
                // Scanning upward, the first inked row found sets bottomOffset once. topOffset is
                // overwritten by each inked row after it and ends as minus the highest inked row.
                image.getRGB(rgbData, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    if (rgbData[x] != bgColor) {
                        if (content == 0) {
                            content = 1;
                            bottomOffset = y + 1 - h;
                        }
                        topOffset = -y;
                    }
                }
            }
            
            // Example: with font height 16, h is 26. If ink spans rows 6 to 20, topOffset goes
            // from -6 to -5 and bottomOffset from 21 - 26 = -5 to -4, so charSpacingX is 0,
            // charSpacingY is 1 and getFontHeight returns 17. A blank image leaves both offsets at
            // 0, which gives 6 and 6.
            topOffset++;
            bottomOffset++;
            charSpacingX[index] = (byte) Math.max(charSpacingX[index], topOffset + 5);
            charSpacingY[index] = (byte) Math.max(charSpacingY[index], bottomOffset + 5);
        }
    }
    
    /**
     * 获取字体
     */
    public static final Font getFont(int index) {
        // Returns null for a slot that fontIndexFor has not created yet.
        return fontCache[index];
    }
    
    /**
     * 根据级别获取字体索引
     */
    public static final int fontIndexForLevel(int level, int bold) {
        // Levels 0, 1 and 2 map to small, medium and large, and any other level keeps medium. A
        // non-zero bold argument becomes style 1, which fontIndexFor reads as the bold bit.
        int size = Font.SIZE_MEDIUM;
        switch (level) {
            case 0:
                size = Font.SIZE_SMALL;
                break;
            case 1:
                size = Font.SIZE_MEDIUM;
                break;
            case 2:
                size = Font.SIZE_LARGE;
                break;
        }
        return fontIndexFor(bold == 0 ? 0 : 1, size);
    }
    
    /**
     * 获取字体索引
     */
    public static final int fontIndexFor(int style, int size) {
        // Each size has two slots (small 0, medium 2, large 4), plus one for bold. Size -1 means
        // the default font's size but still uses slot 0, and style -1 means plain. Example: bold
        // large gives 4 + 1 = 5. The font is created and measured only the first time its slot is
        // asked for.
        Font defaultFont = Font.getDefaultFont();
        // Generic devices (deviceType -1) get the system face and detected devices the
        // proportional face. The choice is cached with the slot, so deviceType must be set before
        // a slot is first created.
        int fontFace = (deviceType == -1) ? Font.FACE_SYSTEM : Font.FACE_PROPORTIONAL;
        int fontStyle = (style != -1 && (style & Font.STYLE_BOLD) != 0) ? 1 : 0;
        int fontHeight = (size == -1) ? defaultFont.getSize() : size;
        int index = (size == Font.SIZE_MEDIUM) ? 2 : (size == Font.SIZE_LARGE) ? 4 : 0;
        index += (style != -1 && (style & Font.STYLE_BOLD) != 0) ? 1 : 0;
        
        if (fontCache[index] == null) {
            Font font;
            try {
                font = Font.getFont(fontFace, fontStyle, fontHeight);
                // A font that reports no width for a CJK ideograph is treated as unusable and
                // replaced by the default font. Any exception from Font.getFont has the same
                // result.
                if (font.charWidth('国') <= 0) {
                    throw new Exception();
                }
            } catch (Exception e) {
                font = defaultFont;
            }
            // The slot is filled before measureFont runs, because measureFont calls charWidth,
            // which reads fontCache[index].
            fontCache[index] = font;
            measureFont(font, index);
        }
        
        return index;
    }

    public static final int getFontHeight(int index) {
        // Line height is the font height plus the top and bottom padding from measureFont; the
        // slot must already exist.
        return fontCache[index].getHeight() + charSpacingX[index] + charSpacingY[index];
    }
    
    /**
     * 获取字符串宽度
     */
    public static final int stringWidth(int index, String str) {
        // Sums charWidth over each character, so ASCII and CJK widths come from the cache; null
        // gives 0.
        int width = 0;
        if (str == null)
            return 0;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            width += charWidth(index, str.charAt(i));
        }
        return width;
    }
    
    /**
     * 获取字符数组宽度
     */
    public static final int charsWidth(int index, char[] chars) {
        if (chars == null)
            return 0;
        // Delegates to charsWidthRange over the whole array; null gives 0.
        return charsWidthRange(index, chars, 0, chars.length);
    }
    
    /**
     * 获取字符范围宽度
     */
    public static final int charsWidthRange(int index, char[] chars, int offset, int length) {
        int width = 0;
        if (chars == null)
            return 0;
        // There are no bounds checks: offset and length must lie inside chars, or
        // ArrayIndexOutOfBoundsException is thrown.
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            width += charWidth(index, chars[i]);
        }
        return width;
    }
    
    /**
     * 获取字符宽度
     */
    public static final int charWidth(int index, char c) {
        // The 96-entry table is allocated on first use for each slot. Entries 0 to 94 hold
        // printable ASCII from space to tilde, and entry 95 holds one width shared by every CJK
        // unified ideograph from U+4E00 to U+9FA5.
        if (charWidthCache[index] == null) {
            charWidthCache[index] = new byte[96];
        }
        
        int cacheIndex = -1;
        if (c >= 0x4E00 && c <= 0x9FA5) {
            cacheIndex = 95;
        } else if (c >= ' ' && c <= '~') {
            // Example: 'A' (0x41) minus space (0x20) gives entry 33.
            cacheIndex = c - ' ';
        }
        
        if (cacheIndex == -1) {
            // Characters outside both ranges are measured by the font on every call.
            return fontCache[index].charWidth(c);
        } else {
            // Zero marks an unmeasured entry, so a character whose real width is zero is measured
            // again on each call. All ideographs are measured with the character 一 and share that
            // width.
            if (charWidthCache[index][cacheIndex] == 0) {
                charWidthCache[index][cacheIndex] = (byte) fontCache[index].charWidth(cacheIndex == 95 ? '一' : c);
            }
            return charWidthCache[index][cacheIndex];
        }
    }
    
    /********************************************************************************
     ***** 记录存储管理 *****
     ********************************************************************************/
    
    /**
     * 保存设置
     */
    public static final boolean saveSettings() {
        // Settings and strings live in the same store under different type keys, so writing one
        // record leaves the other in place.
        byte[] data = encodeSettings();
        return saveToStore(storeNames[0], recordTypeKeys[0], data);
    }
    
    /**
     * 保存字符串数据
     */
    public static final synchronized boolean saveStrings() {
        byte[] data = encodeStrings();
        return saveToStore(storeNames[0], recordTypeKeys[1], data);
    }
    
    /**
     * 重置并保存设置
     */
    public static final synchronized void resetAndSave() {
        // Resets the fields in memory first, then writes them, so the stored settings match the
        // defaults. The strings record is not rewritten here, even though resetSettings clears the
        // cookie and user agent in memory.
        resetSettings();
        saveSettings();
    }
    
    /**
     * 保存历史记录
     */
    public static final synchronized boolean saveHistory(byte[] data) {
        // The caller supplies the already encoded history bytes; saveToStore adds the type key.
        return saveToStore(storeNames[1], recordTypeKeys[2], data);
    }
    
    /**
     * 保存书签
     */
    public static final synchronized boolean saveBookmarks(byte[] data) {
        return saveToStore(storeNames[3], recordTypeKeys[3], data);
    }
    
    /**
     * 保存条目
     */
    public static final synchronized boolean saveEntry(Bookmark entry) {
        // Record layout: the url as writeUTF text, a four-byte content length, then the content
        // bytes. loadEntry reads them in the same order after skipping the type key.
        byte[] data = null;
        
        // A null entry is rejected before any encoding or store access.
        if (entry == null) {
            return false;
        }
        
        ByteArrayOutputStream bais = null;
        DataOutputStream dos = null;
        
        try {
            bais = new ByteArrayOutputStream();
            dos = new DataOutputStream(bais);
            
            dos.writeUTF(entry.url);
            
            byte[] content;
            // Content is stored only when it is a byte array and flags is not 1. Otherwise a zero
            // length is written, and loadEntry then yields an empty array.
            if (entry.data != null && (entry.data instanceof byte[]) && entry.flags != 1) {
                content = (byte[]) entry.data;
            } else {
                content = new byte[0];
            }
            
            dos.writeInt(content.length);
            dos.write(content, 0, content.length);
            
            // If writing fails, for example on a null url, data stays null and saveToStore returns
            // false without opening the store.
            data = bais.toByteArray();
        } catch (Exception e) {
        } finally {
            if (bais != null) {
                try { bais.close(); } catch (IOException ex) {}
            }
            if (dos != null) {
                try { dos.close(); } catch (IOException ex) {}
            }
        }
        
        // Every entry is saved under the same type key, so each save replaces the single stored
        // entry record.
        return saveToStore(storeNames[2], recordTypeKeys[5], data);
    }
    
    /**
     * 重置设置为默认值
     */
    private static synchronized void resetSettings() {
        // Clears the cookie, user agent, last query and last error held by BrowserCanvas, then
        // sets each setting back to the value its field starts with.
        BrowserCanvas.cookieHeader = "";
        BrowserCanvas.userAgent = "";
        BrowserCanvas.lastQuery = "";
        BrowserCanvas.lastError = "";
        
        fontSize = 0;
        imageLevel = 2;
        networkMode = 1;
        segmentSize = 3;
        preload = 1;
        fullscreen = false;
        userAgentIndex = 0;
        directWap = true;
        pageLayout = 0;
        lastConfigQuery = 0;
        BrowserCanvas.darkTheme = false;
        BrowserCanvas.backgroundColor = 0xf8f8ff;
        // Selects the last backlight level in Constants.backlightValues.
        selectedIndex = (byte)(Constants.backlightValues.length - 1);
        
        // Runs last, so the device- and memory-specific choices override the plain defaults above.
        initMemoryDefaults();
    }
    
    /**
     * 加载设置
     */
    private static synchronized boolean loadSettings() {
        try {
            // Returns false when no settings record exists, which initPlatform treats as a first
            // run.
            byte[] data = loadFromStore(storeNames[0], recordTypeKeys[0]);
            if (data == null) {
                return false;
            }
            
            // Index 0 holds the type key that saveToStore added, so each field sits one byte later
            // than encodeSettings wrote it: data[1] here is data[0] there.
            fontSize = data[1];
            imageLevel = data[2];
            networkMode = data[3];
            segmentSize = data[4];
            preload = data[5];
            fullscreen = (data[6] == 1);
            userAgentIndex = data[7];
            directWap = (data[8] == 1);
            pageLayout = data[9];
            
            // 读取上次配置查询的时间 (long)
            long queryTime = (long)(data[10] & 0xFF) << 56;
            // Each byte is masked with 0xFF before shifting so a negative byte cannot sign-extend
            // into the higher bytes. Example: bytes 00 00 00 00 00 00 01 2C give 256 + 44 = 300.
            queryTime += (long)(data[11] & 0xFF) << 48;
            queryTime += (long)(data[12] & 0xFF) << 40;
            queryTime += (long)(data[13] & 0xFF) << 32;
            queryTime += (long)(data[14] & 0xFF) << 24;
            queryTime += (long)(data[15] & 0xFF) << 16;
            queryTime += (long)(data[16] & 0xFF) << 8;
            queryTime += (long)(data[17] & 0xFF);
            lastConfigQuery = queryTime;
            
            // A record shorter than 21 bytes throws ArrayIndexOutOfBoundsException at or before
            // this point. The catch then returns false, keeping the fields already read.
            reloadFlag = (data[18] == 1);
            BrowserCanvas.darkTheme = (data[19] == 1);
            selectedIndex = (byte)(data[20]);
            // The background colour is not stored; it is derived from the theme flag.
            BrowserCanvas.backgroundColor = BrowserCanvas.darkTheme ? 0x0B0C10 : 0xf8f8ff;
            
            return true;
        } catch (Exception e) {
            // 忽略错误
        }
        return false;
    }
    
    /**
     * 加载字符串数据
     */
    private static synchronized boolean loadStrings() {
        // Layout after the type key: a length byte and that many cookie bytes, then a length byte
        // and the user agent bytes. A zero length means the string was absent and leaves the field
        // as it was. Bytes are decoded with the platform default charset, the same one
        // encodeStrings uses through getBytes.
        byte[] data = loadFromStore(storeNames[0], recordTypeKeys[1]);
        if (data == null) {
            return false;
        }
        
        int pos = 1;
        
        if (data[pos] == 0) {
            pos++;
        } else {
            BrowserCanvas.cookieHeader = new String(data, pos + 1, data[pos] & 0xFF);
            // Skips the length byte and the cookie bytes. Example: a length of 5 at pos 1 moves
            // pos to 7, where the user agent's length byte sits.
            pos += (data[pos] & 0xFF) + 1;
        }
        
        if (data[pos] != 0) {
            BrowserCanvas.userAgent = new String(data, pos + 1, data[pos] & 0xFF);
        }
        
        return true;
    }
    
    /**
     * 加载历史记录
     */
    public static final synchronized byte[] loadHistory() {
        // Null when the store cannot be opened or holds no record with the history key.
        return loadFromStore(storeNames[1], recordTypeKeys[2]);
    }
    
    /**
     * 加载书签
     */
    public static final synchronized byte[] loadBookmarks() {
        return loadFromStore(storeNames[3], recordTypeKeys[3]);
    }
    
    /**
     * 加载条目
     */
    public static final synchronized Bookmark loadEntry(String url) {
        // A null or empty url is rejected before the store is touched.
        if (AppUtils.isEmpty(url)) {
            return null;
        }
        
        byte[] data = loadFromStore(storeNames[2], recordTypeKeys[5]);
        if (data == null) {
            return null;
        }
        
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        
        Bookmark entry = new Bookmark();
        
        try {
            // Skips the type key byte that saveToStore put in front.
            dis.skip(1);
            
            // The record is found by its type key alone. The url argument becomes the entry's
            // name, and the stored url fills entry.url.
            entry.name = url;
            entry.url = dis.readUTF();
            
            // The content length comes from the four-byte int that saveEntry wrote. A read failure
            // leaves the fields set so far, and the entry is still returned.
            byte[] content = new byte[dis.readInt()];
            dis.read(content);
            entry.data = content;
        } catch (Exception e) {
        } finally {
            try { bais.close(); } catch (IOException ex) {}
            try { dis.close(); } catch (Exception ex) {}
        }
        
        return entry;
    }
    
    /**
     * 打开RecordStore
     */
    private static synchronized RecordStore openStore(String storeName) {
        // Opens a store private to this suite, creating it if absent. After an unexpected error
        // the store is deleted and the open is tried once more. A second failure, or
        // RecordStoreNotFoundException, returns null, and every caller checks for null.
        RecordStore store = null;
        boolean retry = false;
        
        while (true) {
            try {
                store = RecordStore.openRecordStore(storeName, true, RecordStore.AUTHMODE_PRIVATE, false);
                break;
            } catch (RecordStoreNotFoundException e) {
                break;
            } catch (Exception e) {
                // The retry flag allows only one delete-and-reopen pass, so a store that keeps
                // failing ends the loop on the next error.
                if (retry != true) {
                    retry = true;
                    try {
                        closeStore(null);
                    } catch (Exception ec) {}
                    try {
                        // Deleting discards every record in that store, trading an unopenable
                        // store for an empty one.
                        RecordStore.deleteRecordStore(storeName);
                    } catch (Exception ed) {}
                } else {
                    break;
                }
            }
        }
        
        return store;
    }
    
    /**
     * 关闭RecordStore
     */
    private static synchronized void closeStore(RecordStore store) {
        // Null is ignored so callers can call this from finally whether or not the open succeeded;
        // errors on close are swallowed.
        if (store == null) return;
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
    }
    
    /**
     * 检查存储空间
     */
    private static synchronized int checkSpace(RecordStore store, int required) {
        try {
            // Returns 1 when more than 3072 bytes would remain after the required amount, 0 when
            // there is not that much room, and 2 when the store is not open. Example: with
            // required 1000, free space must exceed 4072 bytes.
            int free = store.getSizeAvailable();
            if (free > (required + 3072)) {
                return 1;
            } else {
                return 0;
            }
        } catch (RecordStoreNotOpenException e) {
            return 2;
        }
    }
    
    /**
     * 获取可用空间
     */
    public static synchronized int getStoreFreeSpace(String storeName) {
        // Opens and closes the store just to read its free bytes; gives 0 when it cannot be
        // opened.
        int space = 0;
        RecordStore store = null;
        try {
            store = openStore(storeName);
            if (store != null) {
                space = store.getSizeAvailable();
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        return space;
    }
    
    /**
     * 读取记录
     */
    private static synchronized byte[] readRecord(RecordStore store, int index) throws RecordStoreException {
        return store.getRecord(index);
    }
    
    /**
     * 添加记录
     */
    private static synchronized void addRecord(RecordStore store, byte[] data) throws RecordStoreException {
        // Adds the whole array as a new record; the store assigns the record id.
        store.addRecord(data, 0, data.length);
    }
    
    /**
     * 设置记录
     */
    private static synchronized void updateRecord(RecordStore store, byte[] data, int index) throws RecordStoreException {
        // Replaces the record's entire contents with data.
        store.setRecord(index, data, 0, data.length);
    }
    
    /**
     * 保存到存储
     */
    private static synchronized boolean saveToStore(String storeName, byte key, byte[] data) {
        // Returns false for a missing store name or null data, so a failed encoding never reaches
        // the store.
        if (AppUtils.isEmpty(storeName) || data == null) {
            return false;
        }
        
        boolean result = false;
        RecordStore store = null;
        
        try {
            store = openStore(storeName);
            if (store != null) {
                // An existing record with the same type key is overwritten. -1 means none was
                // found, and writeRecord then adds one, so a key gets at most one record as long
                // as records are written only through here.
                int index = findRecordByType(key, store);
                result = writeRecord(index, key, data, store);
            }
        } catch (Exception e) {
        } finally {
            // Closing in finally releases the store even when the lookup or the write throws. Each
            // load and save opens and closes its store per call.
            closeStore(store);
        }
        
        return result;
    }
    
    /**
     * 从存储加载
     */
    private static synchronized byte[] loadFromStore(String storeName, byte key) {
        if (AppUtils.isEmpty(storeName)) {
            return null;
        }
        
        byte[] result = null;
        RecordStore store = null;
        
        try {
            store = openStore(storeName);
            if (store != null) {
                int index = findRecordByType(key, store);
                // Returns the whole record including the leading type key, or null when no record
                // has that key.
                result = readRecordById(index, store);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        
        return result;
    }
    
    /**
     * 根据ID读取记录
     */
    private static synchronized byte[] readRecordById(int recordId, RecordStore store) {
        // -1 is findRecordByType's not-found value.
        if (recordId == -1 || store == null) {
            return null;
        }
        
        byte[] data = null;
        try {
            // Throwable is caught as well, so even an OutOfMemoryError while reading a large
            // record yields null.
            data = readRecord(store, recordId);
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        
        return data;
    }
    
    /**
     * 根据类型查找记录
     */
    private static synchronized int findRecordByType(byte key, RecordStore store) {
        if (store == null) {
            return -1;
        }
        
        RecordEnumeration enumeration = null;
        
        try {
            // Enumerates without filter or ordering, so records come in whatever order the store
            // yields, and the first one whose first byte equals key wins. Each record is read in
            // full just to test that byte. A zero-length record throws, which ends the search with
            // -1.
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration == null) {
                return -1;
            }
            
            int count = enumeration.numRecords();
            for (int i = 0; i < count; i++) {
                int recordId = enumeration.nextRecordId();
                if (key == store.getRecord(recordId)[0]) {
                    return recordId;
                }
            }
        } catch (Exception e) {
        }
        
        return -1;
    }
    
    /**
     * 写入记录
     */
    private static synchronized boolean writeRecord(int recordId, int key, byte[] data, RecordStore store) {
        if (data == null || store == null) {
            return false;
        }
        
        // Only a definite lack of space stops the write here. Result 2 (store not open) falls
        // through, and the add or set call then throws into the catch below.
        if (checkSpace(store, data.length) == 0) {
            return false;
        }
        
        try {
            byte[] keyArray = new byte[]{(byte) key};
            // The key byte goes first so findRecordByType can recognise the record by its first
            // byte. Example: the settings key plus 20 settings bytes stores a 21-byte record.
            byte[] combined = concatBytes(keyArray, data);
            
            if (recordId == -1) {
                addRecord(store, combined);
            } else {
                updateRecord(store, combined, recordId);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 编码设置数据
     */
    private static final synchronized byte[] encodeSettings() {
        // Twenty bytes: indexes 0 to 8 are single-byte settings, 9 to 16 hold lastConfigQuery
        // big-endian, 17 is the reload flag, 18 the theme flag and 19 the backlight index.
        // loadSettings reads each one at its index plus one because of the type key.
        byte[] data = new byte[20];
        data[0] = fontSize;
        data[1] = imageLevel;
        data[2] = networkMode;
        data[3] = segmentSize;
        data[4] = preload;
        data[5] = fullscreen ? (byte)1 : (byte)0;
        data[6] = userAgentIndex;
        data[7] = directWap ? (byte)1 : (byte)0;
        data[8] = pageLayout;
        
        long queryTime = lastConfigQuery;
        // Unsigned shifts put the most significant byte first, the order in which loadSettings
        // reassembles them.
        data[9] = (byte)(queryTime >>> 56);
        data[10] = (byte)(queryTime >>> 48);
        data[11] = (byte)(queryTime >>> 40);
        data[12] = (byte)(queryTime >>> 32);
        data[13] = (byte)(queryTime >>> 24);
        data[14] = (byte)(queryTime >>> 16);
        data[15] = (byte)(queryTime >>> 8);
        data[16] = (byte)queryTime;
        
        data[17] = (byte)(reloadFlag ? 1 : 0);
        data[18] = (byte)(BrowserCanvas.darkTheme ? 1 : 0);
        data[19] = selectedIndex;
        
        return data;
    }
    
    /**
     * 编码字符串数据
     */
    private static final synchronized byte[] encodeStrings() {
        byte[] cookieBytes = null;
        byte[] userAgentBytes = null;
        
        // An empty string is stored as absent, a single zero byte, exactly like null.
        if (AppUtils.notEmpty(BrowserCanvas.cookieHeader)) {
            cookieBytes = BrowserCanvas.cookieHeader.getBytes();
        }
        
        if (AppUtils.notEmpty(BrowserCanvas.userAgent)) {
            userAgentBytes = BrowserCanvas.userAgent.getBytes();
        }
        
        // One length byte per string plus its bytes. Example: a 10-byte cookie and no user agent
        // give 11 + 1 = 12 bytes.
        byte[] data = new byte[0 + (cookieBytes == null ? 1 : cookieBytes.length + 1) + 
                               (userAgentBytes == null ? 1 : userAgentBytes.length + 1)];
        
        int pos = 0;
        
        if (cookieBytes == null) {
            data[pos++] = 0;
        } else {
            // The length is kept in one byte and read back with & 0xFF, so lengths from 0 to 255
            // bytes round-trip.
            data[pos++] = (byte)cookieBytes.length;
            System.arraycopy(cookieBytes, 0, data, pos, cookieBytes.length);
            pos += cookieBytes.length;
        }
        
        if (userAgentBytes == null) {
            data[pos++] = 0;
        } else {
            data[pos++] = (byte)userAgentBytes.length;
            System.arraycopy(userAgentBytes, 0, data, pos, userAgentBytes.length);
            pos += userAgentBytes.length;
        }
        
        return data;
    }
    
    /**
     * 获取记录数量
     */
    private static int getRecordCount(String storeName) {
        // -1 signals a missing store name or a store that could not be opened, which keeps it
        // distinct from an empty store's 0.
        if (AppUtils.isEmpty(storeName)) {
            return -1;
        }
        
        int count = -1;
        RecordStore store = null;
        
        try {
            store = openStore(storeName);
            if (store != null) {
                count = store.getNumRecords();
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        
        return count;
    }
    
    /**
     * 获取条目数量
     */
    public static final int getEntryCount() {
        // Counts every record in the entry store, whatever its type key.
        return getRecordCount(storeNames[2]);
    }
    
    /********************************************************************************
     ***** 工具函数 *****
     ********************************************************************************/
    
    /**
     * 清除位标志
     */
    public static final int clearBits(int value, int flag) {
        // Example: value 7 with flag 2 gives 5.
        return value & (~flag);
    }
    
    /**
     * 设置位标志
     */
    public static final int setBits(int value, int flag) {
        return value | flag;
    }
    
    /**
     * 测试位标志
     */
    public static final boolean hasBits(int value, int flag) {
        // True only when every bit of flag is set in value; a zero flag gives false. Example:
        // value 6 with flag 2 gives 6 | 2 = 6, so true; with flag 3 it gives 7, so false.
        if (flag == 0) return false;
        return value == (value | flag);
    }
    
    /**
     * 字节数组比较
     */
    public static final boolean bytesEqual(byte[] arr1, byte[] arr2) {
        // Null arrays or arrays of different lengths compare unequal; two empty arrays compare
        // equal.
        boolean result = false;
        
        if (arr1 != null && arr2 != null && arr1.length == arr2.length) {
            result = true;
            // The condition assigns each comparison to result, so the empty loop stops at the
            // first differing byte with result false.
            for (int i = 0; i < arr1.length && (result = (arr1[i] == arr2[i])); i++) {
            }
        }
        
        return result;
    }
    
    /**
     * 字节数组连接
     */
    public static final byte[] concatBytes(byte[] arr1, byte[] arr2) {
        // When one side is null, the other array itself is returned, not a copy; both null gives
        // null.
        if (arr1 == null && arr2 == null) {
            return null;
        }
        
        if (arr1 == null) {
            return arr2;
        }
        
        if (arr2 == null) {
            return arr1;
        }
        
        byte[] result = new byte[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, result, 0, arr1.length);
        System.arraycopy(arr2, 0, result, arr1.length, arr2.length);
        
        return result;
    }
    
    /**
     * 读取无符号短整型
     */
    public static final int readUShort(byte[] data, int offset) {
        // Big-endian. Example: bytes 0x01 0x02 give 258.
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }
    
    /**
     * 写入整型
     */
    public static final void writeInt(byte[] data, int offset, int value) {
        // Big-endian, the inverse of readInt; each cast keeps only the low byte of the shifted
        // value.
        data[offset] = (byte)(value >> 24);
        data[offset + 1] = (byte)(value >> 16);
        data[offset + 2] = (byte)(value >> 8);
        data[offset + 3] = (byte)value;
    }
    
    /**
     * 读取整型
     */
    public static final int readInt(byte[] data, int offset) {
        // Masking each byte with 0xFF stops sign extension. Example: FF FF FF FE gives -2.
        return (data[offset] & 0xFF) << 24 | 
               (data[offset + 1] & 0xFF) << 16 | 
               (data[offset + 2] & 0xFF) << 8 | 
               (data[offset + 3] & 0xFF);
    }
    
    /**
     * UTF-8解码
     */
    public static final int decodeUtf8(byte[] data, int offset, int length, StringBuffer buffer) {
        // Decodes one-, two- and three-byte UTF-8 sequences into buffer and returns how many chars
        // it appended. It stops without error at a truncated or malformed sequence, or at a lead
        // byte from 0x80 to 0xBF or 0xF0 upward, keeping what it has. A null buffer gives 0.
        if (buffer == null) {
            return 0;
        }
        
        int pos = offset;
        int end = length + offset;
        int count = 0;
        
        while (pos < end) {
            int i = (data[pos] & 0xFF);
            // The top four bits of the lead byte choose the length: 0 to 7 mean one byte, 12 and
            // 13 two, 14 three.
            switch (i >> 4) {
                case 0: case 1: case 2: case 3:
                case 4: case 5: case 6: case 7:
                    pos++;
                    buffer.append((char) i);
                    count++;
                    break;
                case 12: case 13: {
                    // pos is advanced before the check, so pos > end means the sequence runs past
                    // the given range.
                    pos += 2;
                    if (pos > end) {
                        return count;
                    }
                    byte b1 = data[pos - 1];
                    if ((b1 & 0xC0) != 0x80) {
                        return count;
                    }
                    buffer.append((char) (((i & 0x1F) << 6) | (b1 & 0x3F)));
                    count++;
                    break;
                }
                case 14: {
                    pos += 3;
                    if (pos > end) {
                        return count;
                    }
                    byte b1 = data[pos - 2];
                    byte b2 = data[pos - 1];
                    if ((b1 & 0xC0) != 0x80 || (b2 & 0xC0) != 0x80) {
                        return count;
                    }
                    // Example: E4 B8 AD gives (4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D.
                    buffer.append((char) (((i & 0x0F) << 12) | ((b1 & 0x3F) << 6) | ((b2 & 0x3F) << 0)));
                    count++;
                    break;
                }
                default:
                    return count;
            }
        }
        
        return count;
    }
    
    /**
     * UTF-8字节数组转字符串
     */
    public static final String utf8ToString(byte[] data) {
        // Null or empty input gives an empty string; decodeUtf8 silently drops any part it cannot
        // decode.
        String result = "";
        if (data != null && data.length > 0) {
            StringBuffer buffer = new StringBuffer(data.length);
            decodeUtf8(data, 0, data.length, buffer);
            result = buffer.toString();
        }
        return result;
    }
    
    /**
     * 判断字符串是否为空
     */
    public static final boolean isEmpty(String str) {
        return (str == null || str.length() == 0);
    }
    
    /**
     * 判断字符串是否非空
     */
    public static final boolean notEmpty(String str) {
        return !isEmpty(str);
    }
    
    /**
     * 空字符串处理
     */
    public static final String nullToEmpty(String str) {
        if (str == null) return "";
        return str;
    }
    
    /**
     * 字符串转字符数组
     */
    public static final char[] toCharArray(StringBuffer buffer) {
        // Copies the buffer's current contents; later changes to the buffer do not reach the
        // array.
        char[] chars = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), chars, 0);
        return chars;
    }
    
    /**
     * 显示提示框
     */
    public static void showAlert(Display display, String message, Displayable displayable) {
        // Does nothing without a display or a message.
        if (display == null || message == null) {
            return;
        }
        
        Alert alert = new Alert(WebClient.messages[16], message, null, AlertType.INFO);
        
        // With no target screen given, the alert returns to whatever is shown now.
        if (displayable == null) {
            displayable = display.getCurrent();
        }
        
        alert.setTimeout(2000);
        
        if (displayable != null) {
            // The screen the alert returns to is pushed onto the browser's navigation stack before
            // the alert appears. With no screen at all, the alert is shown on its own.
            WebClient.browser.navStack.push(displayable);
            display.setCurrent(alert, displayable);
        } else {
            display.setCurrent(alert);
        }
    }
    
    /********************************************************************************
     ***** 平台信息 *****
     ********************************************************************************/
    
    /**
     * 平台初始化
     */
    public static final void initPlatform() {
        // Order matters. Settings load first, so selectedIndex, fontSize and the other fields are
        // known. Device detection precedes initFontSizes because the font face depends on
        // deviceType. initMemoryDefaults runs only when no settings record could be loaded, so
        // saved choices are not overridden.
        boolean first = !loadSettings();
        
        // The saved backlight level is applied only when BrowserCanvas reports that backlight
        // control is available.
        if (BrowserCanvas.isBacklightEnabled()) {
            Constants.applyLevel(selectedIndex);
        }
        
        loadStrings();
        
        // The device type comes from microedition.platform and from which vendor classes and
        // properties exist; a missing platform string is treated as empty.
        String platform = getSystemProperty("microedition.platform");
        String platformLower = (platform != null) ? platform.toLowerCase() : "";
        
        if (platformLower.startsWith("")) {
            deviceType = 8;
        }
        
        // The checks run in order, so a platform that matches several branches takes the earliest
        // one.
        if (platformLower.startsWith("rim wireless")) {
            deviceType = 7;
        } else if (platformLower.indexOf("nokia") != -1 || 
                   platformLower.equals("siemens_sx1") || 
                   platformLower.equals("sendo x") || 
                   platformLower.equals("panasonic x700")) {
            deviceType = 0;
            if (platformLower.indexOf("sw_platform=s60") == -1) {
                int memFree = parseIntValue(getSystemProperty("com.nokia.memoryramfree"));
                if (memFree <= 0) {
                }
            }
        } else if (platformLower.indexOf("palm") != -1) {
            deviceType = 6;
        } else if (classExists("")) {
            deviceType = 2;
        } else if (classExists("com.motorola.phonebook.PhoneBookRecord") || 
                   classExists("com.motorola.Dialer") || 
                   classExists("com.motorola.phone.Dialer") || 
                   classExists("com.motorola.graphics.j3d.Light") || 
                   classExists("com.motorola.lwt.ComponentScreen") || 
                   classExists("com.motorola.game.GameScreen") || 
                   classExists("com.motorola.funlight.FunLight") || 
                   classExists("com.motorola.multimedia.Lighting") || 
                   classExists("com.motorola.io.ConnectorEvent") || 
                   classExists("com.motorola.extensions.ScalableJPGImage") || 
                   getSystemProperty("batterylevel") != null || 
                   getSystemProperty("BatteryLevel") != null) {
            deviceType = 1;
        } else if (platformLower.indexOf("sonyericsson") != -1 || 
                   platformLower.equals("symbian os") || 
                   getSystemProperty("com.sonyericsson.IMEI") != null || 
                   getSystemProperty("com.sonyericsson.imei") != null) {
            deviceType = 3;
        } else if (classExists("com.samsung.util.AudioClip") || 
                   classExists("com.samsung.util.LCDLight") || 
                   classExists("com.samsung.util.SM") || 
                   classExists("com.samsung.util.SMS") || 
                   classExists("com.samsung.util.Vibration")) {
            deviceType = 4;
        }
        
        // Keeps only the text before the first slash and stores it as the phone user agent.
        int slashIndex = platformLower.indexOf(47);
        if (slashIndex != -1) {
            platformLower = platformLower.substring(0, slashIndex);
        }
        
        BrowserCanvas.phoneUserAgent = platformLower;
        
        // Capability bit 8 is set when the device-control class named here can be loaded.
        if (classExists("com.nokia.mid.ui.DeviceControl")) {
            BrowserCanvas.capabilityFlags |= 8;
        }
        
        Runtime.getRuntime().totalMemory();
        String[] imeiProperties = {"IMEI", "phone.imei", "com.nokia.mid.imei", 
                "com.siemens.IMEI", "com.nokia.IMEI", "com.sonyericsson.imei", 
                "com.samsung.imei"};
        String imei = null;
        
        // The loop body is empty. The condition fetches each property in turn and stops at the
        // first non-empty value; if none has content, imei keeps the last value fetched, null or
        // empty.
        for (int i = 0; i < imeiProperties.length && 
                        !AppUtils.notEmpty(imei = getSystemProperty(imeiProperties[i])); i++) {
        }
        
        BrowserCanvas.imei = imei;
        
        initFontSizes();
        
        try {
            // A one-pixel placeholder image; if creation fails, dummyImage stays null.
            dummyImage = Image.createImage(1, 1);
        } catch (Throwable t) {
        }
        
        if (first) {
            initMemoryDefaults();
        }
        
        // Records the total heap after start-up as BrowserCanvas.memoryHighMark.
        BrowserCanvas.memoryHighMark = Runtime.getRuntime().totalMemory();
    }
    
    /**
     * 初始化内存默认值
     */
    private static void initMemoryDefaults() {
        // Device types 4 and -1 get the medium font level, and fontIndex is rebuilt to match.
        if (deviceType == 4 || deviceType == -1) {
            fontSize = 1;
            fontIndex = getFontFor(1);
        }
        
        // Generic devices with less than 600 KB of total heap also get preloading off, segment
        // option 1 and image level 1.
        if (Runtime.getRuntime().totalMemory() < 600 * 1024 && deviceType == -1) {
            preload = 0;
            segmentSize = 1;
            imageLevel = 1;
        }
        
        // On generic devices, any network mode other than 2 is forced to 1.
        if (deviceType == -1 && networkMode != 2) {
            networkMode = 1;
        }
    }
    
    /**
     * 初始化字体大小
     */
    public static final void initFontSizes() {
        // fontIndex follows the saved fontSize level, while defaultFontIndex is the small plain
        // slot.
        fontIndex = getFontFor(fontSize);
        memoryTier = detectMemoryTier();
        defaultFontIndex = getFontFor(0);
    }
    
    /**
     * 获取系统属性
     */
    private static final String getSystemProperty(String propertyName) {
        // Any Throwable from the lookup becomes null, so callers only need a null check.
        try {
            return System.getProperty(propertyName);
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * 检查图片支持
     */
    public static final void checkImageSupport() {
        Image testImg = null;
        
        try {
            // Capability bit 2 is set only if the bundled image resource loads.
            testImg = Image.createImage("/12.png");
        } catch (IOException e) {
        }
        
        if (testImg != null) {
            BrowserCanvas.capabilityFlags |= 2;
        }
    }
    
    /********************************************************************************
     ***** 辅助函数 *****
     ********************************************************************************/
    
    /**
     * 填充整型数组
     */
    public static final void fillInts(int[] arr, int value) {
        // Null arrays are ignored, as in the other fill helpers.
        if (arr == null) return;
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }
    
    /**
     * 填充短整型数组
     */
    public static final void fillShorts(short[] arr) {
        // Fills every element with -1.
        fillShortsWith(arr, (short)-1);
    }
    
    /**
     * 填充短整型数组
     */
    public static final void fillShortsWith(short[] arr, short value) {
        if (arr == null) return;
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }
    
    /**
     * 填充字节数组
     */
    public static final void fillBytes(byte[] arr, byte value) {
        if (arr == null) return;
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }
    
    /**
     * 修改UTF-8字节读取
     */
    public static final String readModifiedUtf8(byte[] data) {
        // Uses the same decoding rules as decodeUtf8, but a malformed or truncated sequence throws
        // UTFDataFormatException. rethrowUnchecked lets that checked exception escape without a
        // throws clause, so callers that catch Exception still see it. Null gives an empty string.
        try {
            if (data == null) {
                return "";
            }
            
            // Each char takes at least one byte, so data.length chars is enough room; count holds
            // the real length.
            char[] chars = new char[data.length];
            int length = data.length;
            int pos = 0;
            int count = 0;
            
            while (pos < length) {
                int i = (data[pos] & 0xFF);
                switch (i >> 4) {
                    case 0: case 1: case 2: case 3:
                    case 4: case 5: case 6: case 7:
                        pos++;
                        chars[count++] = (char) i;
                        break;
                    case 12: case 13: {
                        pos += 2;
                        if (pos > length) {
                            throw new UTFDataFormatException();
                        }
                        byte b1 = data[pos - 1];
                        if ((b1 & 0xC0) != 0x80) {
                            throw new UTFDataFormatException();
                        }
                        chars[count++] = (char) (((i & 0x1F) << 6) | (b1 & 0x3F));
                        break;
                    }
                    case 14: {
                        pos += 3;
                        if (pos > length) {
                            throw new UTFDataFormatException();
                        }
                        byte b1 = data[pos - 2];
                        byte b2 = data[pos - 1];
                        if ((b1 & 0xC0) != 0x80 || (b2 & 0xC0) != 0x80) {
                            throw new UTFDataFormatException();
                        }
                        chars[count++] = (char) (((i & 0x0F) << 12) | ((b1 & 0x3F) << 6) | ((b2 & 0x3F) << 0));
                        break;
                    }
                    default:
                        throw new UTFDataFormatException();
                }
            }
            
            return new String(chars, 0, count);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
    
    /**
     * 字节数组转字符数组
     */
    public static final char[] bytesToChars(byte[] data) {
        // Pairs of bytes form big-endian chars, and an odd last byte is ignored. Example: 0x4E
        // 0x2D gives U+4E2D.
        if (data == null) {
            return null;
        }
        
        char[] chars = new char[data.length >> 1];
        int i = 0;
        
        while (i + 1 < data.length) {
            // Operands are evaluated left to right, so the first i++ reads the high byte. The char
            // cast drops the sign bits that the shifted byte brings in.
            chars[i >> 1] = (char)(data[i++] << 8 | data[i++] & 0xFF);
        }
        
        return chars;
    }
    
    /**
     * 查找标签索引
     */
    public static int findIndex(String label) {
        // Searches from the end, so the last matching label wins; 99 means not found.
        for (int i = WebClient.nextLabels.length - 1; i >= 0; i--) {
            if (WebClient.nextLabels[i].equals(label)) {
                return i;
            }
        }
        return 99;
    }
    
    /**
     * 判断是否为短词
     */
    public static boolean isShortWord(String str) {
        if (str == null) {
            return false;
        }
        
        // The trimmed word may have at most 7 characters, and at most 3 of them outside the range
        // 0 to 255.
        str = str.trim();
        if (str.length() > 7) {
            return false;
        }
        
        int count = 0;
        int length = str.length();
        
        for (int j = 0; j < length; j++) {
            char c = str.charAt(j);
            if (c < 0 || c >= 256) {
                count++;
            }
        }
        
        if (count > 3) return false;
        
        char[] separators = tokenSeparators[0];
        int index = -1;
        
        // The loop body is empty: the condition stores each separator's position in index and
        // stops at the first separator found in str.
        for (int j = 0; j < separators.length && 
                        -1 == (index = str.indexOf(separators[j])); j++) {
        }
        
        if (-1 == index) return false;
        if (str.length() == 1) return true;
        
        // After that first separator, each following character must belong to the next row of
        // tokenSeparators in turn; running out of characters fails.
        index++;
        for (int i = 1; i < tokenSeparators.length; i++) {
            if (index >= str.length()) {
                return false;
            }
            
            separators = tokenSeparators[i];
            char c = str.charAt(index++);
            boolean found = false;
            
            for (int k = 0; k < separators.length; k++) {
                if (c == separators[k]) {
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 读取字节数组
     */
    public static final byte[] readBytes(DataInput dataInput) throws IOException {
        // Reads an unsigned 16-bit length and then exactly that many bytes; readFully throws
        // EOFException if the input ends early.
        int size = dataInput.readUnsignedShort();
        byte[] data = new byte[size];
        dataInput.readFully(data, 0, size);
        return data;
    }
    
    /**
     * 写入字节数组
     */
    public static final void writeBytes(DataOutputStream dos, byte[] data) throws IOException {
        // A null array is written as length 0, so readBytes returns an empty array, not null, for
        // it. The length passes through writeShort, so arrays of up to 65535 bytes round-trip.
        if (data != null) {
            dos.writeShort(data.length);
            dos.write(data, 0, data.length);
        } else {
            dos.writeShort((short) 0);
        }
    }
    
    /**
     * 读取完整数据
     */
    private static byte[] readFully(InputStream is, int expectedSize, int fallbackSize) throws IOException {
        // Allocates expectedSize bytes and reads into them in pieces of at most readSize (2048
        // unless another size is given). If the stream ends early, the rest stays zero and the
        // array is still returned at full size.
        if (is == null) return null;
        
        byte[] result = new byte[expectedSize];
        int readSize = (fallbackSize > 0) ? fallbackSize : 2048;
        
        for (int totalRead = 0; totalRead < expectedSize;) {
            int rs;
            if ((expectedSize - totalRead) < readSize) {
                rs = is.read(result, totalRead, expectedSize - totalRead);
            } else {
                rs = is.read(result, totalRead, readSize);
            }
            if (rs == -1) break;
            totalRead += rs;
        }
        
        return result;
    }
    
    /**
     * 读取输入流
     */
    public static final byte[] readStream(InputStream is, int expectedLength, int bufferSize) {
        try {
            if (is == null) {
                return null;
            }
            
            // With a positive expected length, the result has exactly that size; otherwise the
            // stream is read to its end through a growing buffer.
            int size = (bufferSize > 0) ? bufferSize : 2048;
            
            if (expectedLength > 0) {
                return readFully(is, expectedLength, size);
            }
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            int read;
            byte[] buffer = new byte[size];
            while ((read = is.read(buffer, 0, size)) != -1) {
                baos.write(buffer, 0, read);
            }
            return baos.toByteArray();
        } catch (Throwable t) {
            // Any IOException or other Throwable escapes unchecked through rethrowUnchecked.
            throw rethrowUnchecked(t);
        }
    }
    
    /**
     * 执行GC
     */
    public static final void runGc() {
        System.gc();
    }
    
    /**
     * 构建参数映射
     */
    public static final Hashtable buildParamMap(Document doc, Hashtable paramMap, int cardId) {
        if (paramMap == null) {
            paramMap = new Hashtable();
        }
        
        // Puts name-value pairs from elements whose ownerId differs from cardId into paramMap,
        // creating the map when null. A later element with the same name overwrites an earlier
        // one.
        int elementCount = doc.elements.size();
        
        for (int i = 0; i < elementCount; i++) {
            Element element = null;
            
            try {
                element = (Element) doc.elements.elementAt(i);
                
                if (element.ownerId != cardId) {
                    String key = readModifiedUtf8(element.name);
                    String value = element.value;
                    String[] options;
                    
                    // For a type 14 element whose selection yields exactly one option, that
                    // option's value replaces element.value.
                    if (element.type == 14 && (options = getOptionValues(element)) != null && options.length == 1) {
                        value = options[0];
                    }
                    
                    if (key != null && value != null) {
                        paramMap.put(key, value);
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return paramMap;
    }
    
    /**
     * 构建映射
     */
    public static final Hashtable buildMap(Document doc) {
        // Maps each element name to its current value. Types 0, 1, 7 and 18 use value, type 2 maps
        // to check or uncheck, type 3 is included only when active, and type 14 uses the selected
        // option. Other types, null values and elements that throw are left out.
        if (doc == null || doc.elements == null) {
            return null;
        }
        
        int size = doc.elements.size();
        Hashtable map = new Hashtable();
        
        for (int i = 0; i < size; i++) {
            try {
                Element element = (Element) doc.elements.elementAt(i);
                String key = readModifiedUtf8(element.name);
                String value = null;
                
                if (element.type == 0) {
                    value = element.value;
                } else if (element.type == 1) {
                    value = element.value;
                } else if (element.type == 2) {
                    value = (element.active) ? "check" : "uncheck";
                } else if (element.type == 3) {
                    if (element.active) {
                        value = element.value;
                    }
                } else if (element.type == 7) {
                    value = element.value;
                } else if (element.type == 14) {
                    // Options are Object arrays whose index 1 holds the value bytes; selected[0]
                    // is taken as the option index.
                    value = readModifiedUtf8((byte[]) ((Object[]) 
                        element.options.elementAt(element.selected[0]))[1]);
                } else if (element.type == 18) {
                    value = element.value;
                }
                
                if (value != null) {
                    map.put(key, value);
                }
            } catch (Exception e) {
            }
        }
        
        return map;
    }
    
    /**
     * 获取页面优先级
     */
    public static final int getPriority(Document doc) {
        if (doc == null) {
            return 0;
        }
        
        int priority = 0;
        
        // The listed internal pages and pageType 2 get priority 999; everything else gets 0.
        if ("ext:startpage".equals(doc.url) || "".equals(doc.url) || 
            "ext:pgatt".equals(doc.url) || doc.pageType == 2) {
            priority = 999;
        }
        
        return priority;
    }
    
    /**
     * 比较选择
     */
    public static int compareSelection(Document doc, int nodeIndex, int viewHeight) {
        int result = 0;
        // rect[1] is the element's top and rect[3] its height. The result is 1 when the element
        // starts below the view, -1 when it ends above scrollY, 2 when it is in view with zero
        // height, and 0 when it is visible. Example: top 500 with scrollY 100 and view height 300
        // gives 1.
        int[] rect = Document.elementBounds(doc, nodeIndex);
        
        if (rect[1] > doc.scrollY + viewHeight) {
            result = 1;
        } else if (rect[1] + rect[3] < doc.scrollY) {
            result = -1;
        }
        
        if (result == 0 && rect[3] == 0) {
            result = 2;
        }
        
        return result;
    }
    
    /**
     * 读取缓冲区数据（固定读取1000字节）
     */
    private static final int readChunk(InputStream is, byte[] buffer, int length) throws IOException {
        // Keeps reading until 1000 bytes are in buffer or the stream ends, and returns how many
        // arrived.
        int totalRead = 0;
        int pos = 0;
        int remaining = 1000;
        
        while (true) {
            int read = is.read(buffer, pos, remaining);
            if (read == -1) break;
            totalRead += read;
            pos += read;
            remaining -= read;
            if (remaining == 0) break;
        }
        
        return totalRead;
    }
    
    /**
     * 分割字节数组
     */
    public static final byte[][] splitBytes(byte[] data) {
        // Inputs of 1000 bytes or fewer come back wrapped, without copying. Larger inputs are cut
        // into 1000-byte chunks plus a shorter last one. Example: 2500 bytes give 1000, 1000 and
        // 500; exactly 2000 give two chunks, because the third read returns 0 and adds nothing.
        if (data.length <= 1000) {
            return new byte[][]{data};
        }
        
        Vector dataList = new Vector();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        byte[][] result = null;
        
        try {
            while (true) {
                byte[] buffer = new byte[1000];
                int read = readChunk(bais, buffer, 1000);
                
                if (read == 1000) {
                    dataList.addElement(buffer);
                } else {
                    if (read != 0) {
                        byte[] chunk = new byte[read];
                        System.arraycopy(buffer, 0, chunk, 0, chunk.length);
                        dataList.addElement(chunk);
                    }
                    break;
                }
            }
            
            result = new byte[dataList.size()][];
            dataList.copyInto(result);
            bais.close();
        } catch (Exception e) {
        }
        
        return result;
    }
    
    /**
     * 获取字节数组
     */
    public static final byte[] getBytes(String str, String encoding) {
        if (str == null) {
            return null;
        }
        
        byte[] result;
        
        try {
            // A missing encoding means UTF-8. An unsupported name is retried in lower case, and
            // after that the platform default charset is used.
            encoding = isEmpty(encoding) ? "UTF-8" : encoding;
            result = str.getBytes(encoding);
        } catch (Exception e) {
            try {
                result = str.getBytes(encoding.toLowerCase());
            } catch (Exception ex) {
                result = str.getBytes();
            }
        }
        
        return result;
    }
    
    /**
     * 获取UTF-8字节数组
     */
    public static final byte[] getUtf8Bytes(String str) {
        return getBytes(str, "UTF-8");
    }
    
    /**
     * 分割字符串
     */
    public static final String[] split(String str, String separator) {
        // split and splitTokens both keep empty pieces.
        return splitWithFlag(str, separator, true);
    }
    
    /**
     * 分割字符串令牌
     */
    public static final String[] splitTokens(String str, String separator) {
        return splitWithFlag(str, separator, true);
    }
    
    /**
     * 带标志的分割
     */
    public static final String[] splitWithFlag(String str, String separator, boolean includeEmpty) {
        // Two passes over the same separator positions: the first counts the pieces and the second
        // fills an array of exactly that size. With includeEmpty false, empty pieces are dropped.
        // Example: a,,b split on a comma gives a, empty, b when kept and a, b when dropped. Null
        // or empty input gives a zero-length array.
        if (isEmpty(str)) {
            return new String[0];
        }
        
        int count = 0;
        int length = str.length();
        int index = str.indexOf(separator, 0);
        int pos = 0;
        
        while (index != -1 && index < length) {
            if (includeEmpty || pos != index) {
                count++;
            }
            pos = index + ((index >= 0) ? separator.length() : 0);
            index = str.indexOf(separator, pos);
        }
        
        if (includeEmpty || pos != length) {
            count++;
        }
        
        String[] result = new String[count];
        count = 0;
        index = str.indexOf(separator, 0);
        pos = 0;
        
        while (index != -1 && index < length) {
            if (includeEmpty || pos != index) {
                result[count++] = str.substring(pos, index);
            }
            pos = index + ((index >= 0) ? separator.length() : 0);
            index = str.indexOf(separator, pos);
        }
        
        if (includeEmpty || pos != length) {
            result[count++] = str.substring(pos);
        }
        
        return result;
    }
    
    /**
     * 解析内容类型
     */
    public static String[] parseContentType(String contentType) {
        String[] result = new String[2];
        
        if (contentType == null) {
            return result;
        }
        
        // The type is everything before the first semicolon. From the parameter part, only the
        // text after its first equals sign is kept, and if that text contains a dot, only what
        // follows the first dot. Both parts are lower-cased and trimmed. Example: Text/HTML;
        // charset=UTF-8 gives text/html and utf-8. Null input gives two nulls.
        String lowerCase = contentType.trim().toLowerCase();
        int semicolon = lowerCase.indexOf(";");
        String[] parts;
        
        if (semicolon != -1) {
            parts = new String[]{"", ""};
            parts[0] = lowerCase.substring(0, semicolon);
            parts[1] = lowerCase.substring(semicolon + 1, lowerCase.length());
            int equals = parts[1].indexOf("=");
            if (equals != -1) {
                parts[1] = parts[1].substring(equals + 1, parts[1].length());
                int type = parts[1].indexOf(".");
                if (type != -1) {
                    parts[1] = parts[1].substring(type + 1, parts[1].length());
                }
            }
        } else {
            parts = new String[2];
            parts[0] = lowerCase;
            parts[1] = "";
        }
        
        result[0] = parts[0].trim();
        result[1] = parts[1].trim();
        return result;
    }
    
    /**
     * 字符是否为字母字符
     */
    public static final boolean isNameChar(char c) {
        // Accepts letters, digits, underscore, hyphen, colon and period; expandTemplate uses it to
        // read variable names.
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || 
            (c >= '0' && c <= '9') || c == '_' || c == '-' || 
            c == ':' || c == '.') {
            return true;
        }
        return false;
    }
    
    /**
     * 字符是否为字母
     */
    public static boolean isLetter(char c) {
        // Covers digits and several Latin, combining, Cyrillic and extended Latin ranges, each
        // tested directly.
        if ((c >= 'A' && c <= 0x7A) || (c >= 0xC0 && c <= 0x2AF) || 
            (c >= 0x300 && c <= 0x303) || c == 0x323 || 
            (c >= 0x410 && c <= 0x44F) || c == 0x401 || c == 0x451 || 
            (c >= 0x1D00 && c <= 0x1EFF) || (c >= 0x2C60 && c <= 0x2C7F) || 
            (c >= 0xA720 && c <= 0xA7FF) || (c >= 0xFB00 && c <= 0xFB06) || 
            (c >= '0' && c <= '9')) {
            return true;
        }
        return false;
    }
    
    /**
     * 文本换行
     */
    public static final char[][] wrapText(String str, int maxWidth, Font font) {
        // Splits str into lines that fit maxWidth in the given font, using measureLength without
        // newline handling, and returns each line as a char array.
        Vector lines = new Vector(5);
        int lastIndex = -1;
        while ((lastIndex = measureLength(str, maxWidth, font, -1, false)) != str.length()) {
            // At least one character per line, even when it is wider than maxWidth
            lastIndex = Math.max(lastIndex, 1);
            lines.addElement(str.substring(0, lastIndex));
            str = str.substring(lastIndex);
        }
        lines.addElement(str);
        char[][] result = new char[lines.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((String) lines.elementAt(i)).toCharArray();
        }
        lines.removeAllElements();
        return result;
    }
    
    /**
     * 测量换行长度
     */
    public static final int measureWrapLength(String str, int maxWidth, int fontIndex) {
        // Measures with the cached widths of fontIndex instead of a Font object.
        return measureLength(str, maxWidth, null, fontIndex, false);
    }
    
    /**
     * 测量字符串长度
     */
    public static final int measureLength(String str, int maxWidth, Font font, int fontIndex, boolean wrap) {
        // Returns how many leading characters fit in maxWidth. The first guess is maxWidth divided
        // by the width of U+66E6. Characters are then added one by one while the running width
        // plus the next character stays strictly under maxWidth. If the whole string fits, its
        // length is returned. Example: maxWidth 100 and a 12-pixel glyph give a first guess of 8.
        int length = str.length();
        int width = (font == null) ? stringWidth(fontIndex, str) : font.stringWidth(str);
        int fontWidth = maxWidth / ((font == null) ? charWidth(fontIndex, '\u66e6') : font.charWidth('\u66e6'));
        
        if (width <= maxWidth) {
            fontWidth = length;
        }
        
        // With wrap set, a CR or LF at or before the guessed length ends the line just after it;
        // when both appear, the earlier one counts.
        if (wrap) {
            int lineEnd = -1;
            int crIndex = str.indexOf('\r');
            int lfIndex = str.indexOf('\n');
            
            if (crIndex != -1 || lfIndex != -1) {
                lineEnd = Math.min(crIndex, lfIndex);
                if (lineEnd == -1) {
                    lineEnd = Math.max(crIndex, lfIndex);
                }
            }
            
            if (lineEnd != -1 && lineEnd <= fontWidth) {
                return lineEnd + 1;
            }
        }
        
        if (fontWidth >= length) {
            return length;
        } else {
            width = (font == null) ? stringWidth(fontIndex, str.substring(0, fontWidth)) : 
                                     font.stringWidth(str.substring(0, fontWidth));
            int charW = (font == null) ? 
                charWidth(fontIndex, str.charAt(fontWidth)) : 
                font.charWidth(str.charAt(fontWidth));
            
            while (width + charW < maxWidth) {
                width += charW;
                if (++fontWidth > length) {
                    break;
                }
                charW = (font == null) ? 
                    charWidth(fontIndex, str.charAt(fontWidth)) : 
                    font.charWidth(str.charAt(fontWidth));
            }
            
            return fontWidth;
        }
    }
    
    /**
     * 截断文本
     */
    public static final String truncateText(String text, int maxWidth, int fontIndex, String ellipsis) {
        // Reserves room for the ellipsis (two dots by default), measures what fits in the
        // remaining width, and appends the ellipsis only when the text was cut.
        String result;
        int len = measureWrapLength(text, maxWidth - 
            ((ellipsis == null) ? stringWidth(fontIndex, "..") : stringWidth(fontIndex, ellipsis)), fontIndex);
        
        if (len != text.length()) {
            result = text.substring(0, len);
            result = concatStrings(result, (ellipsis == null) ? ".." : ellipsis, null, null);
        } else {
            result = text;
        }
        
        return result;
    }
    
    /**
     * 是否为菜单键
     */
    public static final boolean isMenuKey(int keyCode, int keyType) {
        // True for type 4 with subtype 6, for type 12 with subtype 8, or for type 6 with any
        // subtype.
        return (keyCode == 4 && keyType == 6) || 
               (keyCode == 12 && keyType == 8) || 
               keyCode == 6;
    }
    
    /**
     * 是否为软键
     */
    public static final boolean isSoftKey(int keyCode, int keyType) {
        return (keyCode == 4 && keyType == 0);
    }
    
    /**
     * 是否为命令键
     */
    private static boolean isCommandKey(int keyCode, int keyType) {
        return (keyCode == 4 && keyType == 6);
    }
    
    /**
     * 是否为零值
     */
    public static final boolean isZero(int value) {
        return value == 0;
    }
    
    /**
     * 是否为锚点键
     */
    public static final boolean isAnchorKey(int keyCode, int keyType) {
        return isSoftKey(keyCode, keyType) || keyCode == 0;
    }
    
    /**
     * 是否为无效类型
     */
    public static final boolean isInvalidType(int keyCode, int keyType) {
        // Returns false for the listed type and subtype pairs and for types -120 to -124, and true
        // for everything else.
        if ((keyCode == 4 && (keyType == 0 || keyType == 6)) || 
            (keyCode == 12 && (keyType == 30 || keyType == 31 || keyType == -120 || keyType == 0 || keyType == 1)) || 
            keyCode == -120 || keyCode == -121 || keyCode == -122 || keyCode == -123 || keyCode == -124) {
            return false;
        }
        return true;
    }
    
    /**
     * 是否为链接类型
     */
    public static final boolean isLinkType(int keyCode, int keyType) {
        // Types 0 and 6 are never link types; for other types, only the listed pairs and codes
        // count.
        if (keyCode != 0 && keyCode != 6) {
            if (keyCode == 4 && (keyType == 0 || keyType == 6)) {
                return true;
            }
            
            if (keyCode == 12 && (keyType == 0 || keyType == 1 || keyType == 2 || keyType == 3 || 
                keyType == 4 || keyType == 5 || keyType == 6 || keyType == 61 || keyType == 62 || 
                keyType == 8 || keyType == 9 || keyType == 14 || keyType == 18 || keyType == 28 || 
                keyType == 30 || keyType == 31 || keyType == -120 || keyType == -121)) {
                return true;
            }
            
            if (keyCode == -120 || keyCode == -121 || keyCode == -122 || 
                keyCode == -123 || keyCode == -124 || keyCode == 44 || 
                keyCode == 45 || keyCode == 13) {
                return true;
            }
            
            return false;
        }
        return false;
    }
    
    /**
     * 对象是否为同一链接
     */
    public static final boolean isSameLink(Document doc, int idx1, int idx2) {
        // Both indexes must be in range, and the first item must be a soft-key or command type.
        // The two items then match when the second is one too and the four-byte ints at their
        // offsets in doc.data are equal.
        if (idx1 >= 0 && idx1 < doc.count && idx2 >= 0 && idx2 < doc.count && 
            (isSoftKey(doc.types[idx1], doc.subtypes[idx1]) || 
             isCommandKey(doc.types[idx1], doc.subtypes[idx1]))) {
            
            int group1 = readInt(doc.data, doc.offsets[idx1]);
            
            if (isSoftKey(doc.types[idx2], doc.subtypes[idx2]) || 
                isCommandKey(doc.types[idx2], doc.subtypes[idx2])) {
                return group1 == readInt(doc.data, doc.offsets[idx2]);
            }
        }
        return false;
    }
    
    /**
     * 对象是否都非零
     */
    public static boolean bothNonZero(int a, int b) {
        return a != 0 && b != 0;
    }
    
    /**
     * 检测内存级别
     */
    public static final int detectMemoryTier() {
        // Thresholds on total heap: up to 600 KB gives 3, under 1 MB gives 8, under 2 MB gives 12,
        // and 2 MB or more gives 24. The result is also stored in memoryTier. Example: 1.5 MB
        // gives 12.
        long total = Runtime.getRuntime().totalMemory();
        
        if (total <= 600L * 1024L) {
            memoryTier = 3;
        } else if (total > 600L * 1024L && total < 1024L * 1024L) {
            memoryTier = 8;
        } else if (total == 1024L * 1024L || total < 2048L * 1024L) {
            memoryTier = 12;
        } else if (total >= 2048L * 1024L) {
            memoryTier = 24;
        }
        
        return memoryTier;
    }
    
    /**
     * 获取字体索引
     */
    public static final int getFontIndex() {
        // Slot of the plain font for the saved fontSize level.
        return getFontFor(fontSize);
    }
    
    /**
     * 根据大小获取字体索引
     */
    private static int getFontFor(int index) {
        // Levels 0, 1 and 2 map to small, medium and large, and any other level to medium. Style
        // -1 selects the plain slot, so the result is 0, 2 or 4.
        int size = Font.SIZE_MEDIUM;
        switch (index) {
            case 0:
                size = Font.SIZE_SMALL;
                break;
            case 1:
                size = Font.SIZE_MEDIUM;
                break;
            case 2:
                size = Font.SIZE_LARGE;
                break;
        }
        return AppUtils.fontIndexFor(-1, size);
    }
    
    /**
     * 获取样式标志
     */
    public static final int getStyleFlag() {
        int[] styles = new int[]{};
        return styles[segmentSize];
    }
    
    /**
     * 解析整数值
     */
    public static final int parseIntValue(String str) {
        // Null, empty or unparsable input gives 0.
        if (str == null || str.length() == 0) {
            return 0;
        }
        
        int result = 0;
        boolean hex = false;
        
        if (hex = str.startsWith("")) {
            str = str.substring(2);
        }
        
        try {
            if (!hex) {
                result = Integer.parseInt(str);
            } else {
                result = (int) Long.parseLong(str, 16);
            }
        } catch (Exception e) {
        }
        
        return result;
    }
    
    /**
     * XML转义
     */
    public static final String escapeXml(String str) {
        // Null gives an empty string. A double quote becomes &quot; and each character above 127
        // becomes a decimal character reference. Example: U+4E2D becomes &#20013;.
        if (str == null) {
            return "";
        }
        
        StringBuffer buffer = new StringBuffer(str.length());
        int length = str.length();
        
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            
            switch (c) {
                case '&':
                    buffer.append("");
                    break;
                case '<':
                    buffer.append("");
                    break;
                case '>':
                    buffer.append("");
                    break;
                case '"':
                    buffer.append("&quot;");
                    break;
                default:
                    if (c > 127) {
                        // One character reference per character, with its code
                        int value = c;
                        
                        buffer.append(concatStrings("&#", String.valueOf(value), ";", null));
                    } else {
                        buffer.append(c);
                    }
            }
        }
        
        return buffer.toString();
    }
    
    /**
     * 格式化时间
     */
    public static final String formatTime(long time) {
        // Hour and minute in the device's default time zone, each padded to two digits. Example:
        // 9:05 becomes 09:05.
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        date.setTime(time);
        cal.setTime(date);
        
        String hour = cal.get(Calendar.HOUR_OF_DAY) + "";
        String minute = cal.get(Calendar.MINUTE) + "";
        
        return ((hour.length() > 1) ? hour : "0" + hour) + ":" + 
               ((minute.length() > 1) ? minute : "0" + minute);
    }
    
    private static final String[] months = {
        "", "", "", "", "", "", "", "", "", "", "", ""
    };
    
    /**
     * 解析HTTP日期
     */
    public static final long parseHttpDate(String dateStr) {
        try {
            // Fields are set on a GMT calendar. Any parse failure yields 0, and an unrecognised
            // month name falls back to the current month.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            int comma = dateStr.indexOf(44);
            int pos = comma + 2;
            int end = comma + dateStr.indexOf(32);
            int day = Integer.parseInt(dateStr.substring(pos, end));
            pos = end + 1;
            end = pos + dateStr.indexOf(32);
            String monthName = dateStr.substring(pos, end - 1);
            int month = -1;
            
            for (int i = 0; i < months.length; i++) {
                if (monthName.toLowerCase().equals(months[i])) {
                    month = i;
                    break;
                }
            }
            
            if (month == -1) {
                month = Calendar.getInstance().get(Calendar.MONTH);
            }
            
            pos = end;
            end = pos + dateStr.indexOf(32);
            int year = Integer.parseInt(dateStr.substring(pos, end));
            pos = end + 1;
            end = dateStr.indexOf(58);
            int hour = Integer.parseInt(dateStr.substring(pos, end));
            pos = end + 1;
            end = pos + 2;
            int minute = Integer.parseInt(dateStr.substring(pos, end));
            pos = end + 1;
            end = pos + 2;
            int second = Integer.parseInt(dateStr.substring(pos, end));
            
            cal.set(Calendar.DATE, day);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
            
            return cal.getTime().getTime();
        } catch (Throwable t) {
            return 0;
        }
    }
    
    /**
     * 填充参数
     */
    public static final void fillParams(String[][] result, Document doc) {
        // Collects only values that differ from their initial state, with names taken from target
        // bytes into result[0] and values into result[1]. That covers changed list selections,
        // changed check states, every type 6 element, and other elements whose value differs from
        // valueBytes. Elements with an empty target are skipped.
        if (doc == null || doc.elements == null) {
            return;
        }
        
        Vector keys = new Vector();
        Vector values = new Vector();
        int size = doc.elements.size();
        
        for (int i = 0; i < size; i++) {
            try {
                Element element = (Element) doc.elements.elementAt(i);
                int type = element.type;
                String key = readModifiedUtf8(element.target);
                
                if (!isEmpty(key)) {
                    if (type == 14) {
                        if (!bytesEqual(element.initialSelected, element.selected)) {
                            // A single-choice list sends the selected index as text. A
                            // multi-choice list adds one pair per option: its index when selected,
                            // an empty string otherwise. Example: selection flags 0, 1, 1 give
                            // values empty, 1 and 2.
                            if (element.params[0] == 0) {
                                byte selected = element.selected[0];
                                if (selected != -1) {
                                    keys.addElement(key);
                                    values.addElement(String.valueOf(selected));
                                }
                            } else {
                                for (int j = 0; j < element.selected.length; j++) {
                                    keys.addElement(key);
                                    if (element.selected[j] == 1) {
                                        values.addElement(String.valueOf(j));
                                    } else {
                                        values.addElement("");
                                    }
                                }
                            }
                        }
                    } else if (type == 2 || type == 3) {
                        if (element.active != element.initialActive) {
                            keys.addElement(key);
                            values.addElement(element.active ? "check" : "uncheck");
                        }
                    } else if (type == 6) {
                        keys.addElement(key);
                        values.addElement(readModifiedUtf8(element.valueBytes));
                    } else if (element.value != null && 
                               !element.value.equals(readModifiedUtf8(element.valueBytes))) {
                        keys.addElement(key);
                        values.addElement(element.value);
                    }
                }
            } catch (Exception e) {
            }
        }
        
        String[] names = new String[keys.size()];
        keys.copyInto(names);
        
        String[] vals = new String[values.size()];
        values.copyInto(vals);
        
        result[0] = names;
        result[1] = vals;
    }
    
    /**
     * 填充输入
     */
    public static final void fillInputs(String[][] result, Document doc) {
        // Mode 1 collects the values of elements owned by the focused card.
        collectValues(result, doc, 1);
    }
    
    /**
     * 收集值
     */
    private static void collectValues(String[][] result, Document doc, int mode) {
        Vector keys = new Vector();
        Vector values = new Vector();
        // Leaves result untouched when nothing is focused, or when the focused item has no
        // element.
        int focusIndex = doc.focusIndex;
        
        if (focusIndex == -1) {
            return;
        }
        
        int softkeyIndex = Integer.MAX_VALUE;
        int cardId;
        
        // A focused soft key takes its card id from PageNavigator. Any other focused item uses its
        // element's owner and also adds a clientAction pair naming that element, unless the
        // document status is one of isErrorCode's codes.
        if (isSoftKey(doc.types[focusIndex], doc.subtypes[focusIndex])) {
            cardId = ((Integer) PageNavigator.fieldsAt(doc, focusIndex)[2]).intValue();
        } else {
            softkeyIndex = doc.itemElement[focusIndex];
            if (softkeyIndex == -1) {
                return;
            }
            
            Element element = (Element) doc.elements.elementAt(softkeyIndex);
            cardId = element.ownerId;
            
            try {
                String name;
                if (!isErrorCode(doc.status) && AppUtils.notEmpty(name = utf8ToString(
                        (element.target != null && element.target.length > 0) ? 
                        element.target : element.name))) {
                    // Example: an element named go yields clientAction = go.click. Non-empty
                    // target bytes take precedence over the name.
                    values.addElement(concatStrings(name, ".click", null, null));
                    keys.addElement("clientAction");
                }
            } catch (Exception e) {
            }
        }
        
        int elementCount = doc.elements.size();
        
        for (int i = 0; cardId != -1 && i < elementCount; i++) {
            String value = null;
            
            try {
                Element element = (Element) doc.elements.elementAt(i);
                
                // The two tests combine with the mode bits: mode 1 keeps only elements owned by
                // cardId, mode 2 only elements owned elsewhere, and mode 3 both. The loop does not
                // run when cardId is -1.
                if (element.ownerId != cardId || hasBits(mode, 1)) {
                    if (element.ownerId == cardId || hasBits(mode, 2)) {
                        if (!element.disabled) {
                            String key = readModifiedUtf8(element.name);
                            
                            if (element.type == 14) {
                                String[] options = getOptionValues(element);
                                for (int j = 0; options != null && j < options.length; j++) {
                                    keys.addElement(key);
                                    values.addElement(options[j]);
                                }
                            } else if (element.type == 6) {
                                keys.addElement(key);
                                values.addElement(readModifiedUtf8(element.valueBytes));
                            } else if ((element.kind != 12 || 
                                        (element.type != 4 && element.type != 5 && element.type != 9)) || 
                                       softkeyIndex == i) {
                                // Kind 12 elements of types 4, 5 and 9 are sent only when they are
                                // the focused element. Unchecked elements of types 2 and 3 and the
                                // wml:anchor name are skipped.
                                if ((element.type == 2 || element.type == 3) && !element.active) {
                                } else if (!"wml:anchor".equals(key)) {
                                    value = element.value;
                                    keys.addElement(key);
                                    values.addElement(value);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        
        // Pairs land in result[0] and result[1] in element order, and the same index links a name
        // to its value.
        String[] names = new String[keys.size()];
        keys.copyInto(names);
        
        String[] vals = new String[values.size()];
        values.copyInto(vals);
        
        result[0] = names;
        result[1] = vals;
    }
    
    /**
     * 获取选项值
     */
    private static final String[] getOptionValues(Element element) {
        String[] result = null;
        
        // A single choice returns the selected option's value even when it is empty. A multiple
        // choice returns the non-empty values of the options marked 1.
        if (element.params[0] == 0) {
            byte selected = element.selected[0];
            Object[] option = (Object[]) element.options.elementAt(selected);
            
            try {
                String text = readModifiedUtf8((byte[]) option[1]);
                result = new String[]{text};
            } catch (Exception e) {
            }
        } else {
            Vector textList = new Vector(element.selected.length);
            
            for (int i = 0; i < element.selected.length; i++) {
                if (element.selected[i] == 1) {
                    Object[] option = (Object[]) element.options.elementAt(i);
                    String text = null;
                    
                    try {
                        if (AppUtils.notEmpty(text = readModifiedUtf8((byte[]) option[1]))) {
                            textList.addElement(text);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            
            result = new String[textList.size()];
            textList.copyInto(result);
        }
        
        return result;
    }
    
    /**
     * 填充字段值
     */
    public static final void fillFieldValues(String[][] result, Document doc) {
        // -1 takes the form from the focused item, and mode 0 keeps only that form's type 7
        // fields.
        fillFormFields(result, doc, -1, 0);
    }
    
    /**
     * 填充字段默认值
     */
    public static final void fillFieldDefaults(String[][] result, Document doc, int currentCardId) {
        // currentCardId replaces the focused form, and mode 1 also appends every other field.
        fillFormFields(result, doc, currentCardId, 1);
    }
    
    /**
     * 填充表单字段
     */
    public static final void fillFormFields(String[][] result, Document doc, int currentCardId, int mode) {
        Vector keys = new Vector();
        Vector values = new Vector();
        Vector keys0 = new Vector();
        Vector values0 = new Vector();
        // Type 7 fields owned by the chosen form go into keys and values. Every other field of a
        // known type goes into keys0 and values0, which serve as variables for template expansion
        // and, in mode 1, are appended to the result. Multi-choice values are joined with
        // semicolons.
        int focusIndex = doc.formIndex(doc.focusIndex);
        
        if (currentCardId != -1) {
            focusIndex = currentCardId;
        }
        
        Element focusElement = null;
        if (focusIndex != -1) {
            focusElement = (Element) doc.elements.elementAt(focusIndex);
        }
        
        int elementCount = doc.elements.size();
        
        for (int i = 0; i < elementCount; i++) {
            try {
                Element element = (Element) doc.elements.elementAt(i);
                String key = readModifiedUtf8(element.name);
                String value = null;
                
                if (element.type == 7 && focusIndex != -1 && element.ownerId == focusIndex) {
                    value = element.value;
                    keys.addElement(key);
                    values.addElement(value);
                } else if (element.type == 14) {
                    if (element.params[0] == 0) {
                        byte selected = element.selected[0];
                        Object[] option = (Object[]) element.options.elementAt(selected);
                        String text = readModifiedUtf8((byte[]) option[1]);
                        keys0.addElement(key);
                        values0.addElement(text);
                    } else {
                        StringBuffer buffer = new StringBuffer();
                        for (int j = 0; j < element.selected.length; j++) {
                            if (element.selected[j] == 1) {
                                Object[] option = (Object[]) element.options.elementAt(j);
                                buffer.append(readModifiedUtf8((byte[]) option[1])).append(';');
                            }
                        }
                        if (buffer.length() > 0) {
                            keys0.addElement(key);
                            // Removes the semicolon after the last option. Example: options a and
                            // b give a;b.
                            values0.addElement(buffer.deleteCharAt(buffer.length() - 1).toString());
                        }
                    }
                } else if (element.type != -1) {
                    if (element.type != 7) {
                        value = element.value;
                        keys0.addElement(key);
                        values0.addElement(value);
                    }
                }
            } catch (Exception e) {
            }
        }
        
        int valueCount = values.size();
        
        // values stays empty when no form is chosen, so focusElement is dereferenced only when it
        // has been set.
        for (int i = 0; i < valueCount; i++) {
            String value = (String) values.elementAt(i);
            value = value.trim();
            
            // Each form value is trimmed and expanded using the form's variables, the document's
            // params and the other fields, and the expanded text replaces it.
            if ((value = expandTemplate(value, focusElement.variables, doc.params, keys0, values0, null, null)) != null) {
                values.setElementAt(value, i);
            }
        }
        
        if (mode == 1) {
            for (int i = 0; i < keys0.size(); i++) {
                keys.addElement(keys0.elementAt(i));
                values.addElement(values0.elementAt(i));
            }
        }
        
        String[] names = new String[keys.size()];
        keys.copyInto(names);
        
        String[] vals = new String[values.size()];
        values.copyInto(vals);
        
        result[0] = names;
        result[1] = vals;
    }
    
    /**
     * 填充转义值
     */
    public static void fillEscapedValues(String[][] result, Document doc) {
        // Expands each value already in result[1] in place, trimmed first, using the pairs
        // collected from elements outside the focused card (mode 2). result[0] is left alone.
        String[][] stringData = new String[2][];
        collectValues(stringData, doc, 2);
        
        String[] values = result[1];
        
        for (int i = 0; values != null && i < values.length; i++) {
            String value = values[i];
            value = value.trim();
            result[1][i] = expandTemplate(value, null, null, null, null, 
                                        stringData[0], stringData[1]);
        }
    }
    
    /**
     * 应用哈希表
     */
    public static void applyHashtable(Hashtable hashtable, Document doc) {
        // Copies values from hashtable into elements with matching names, skipping type 7.
        // Elements whose names are not in the table keep their values.
        int elementCount = doc.elements.size();
        
        for (int i = 0; i < elementCount; i++) {
            try {
                Element element = (Element) doc.elements.elementAt(i);
                
                if (element.type != 7) {
                    String key = readModifiedUtf8(element.name);
                    
                    if (hashtable.containsKey(key) || hashtable.get(key) != null) {
                        element.value = (String) hashtable.get(key);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * 扩展模板
     */
    private static String expandTemplate(String template, Hashtable paramMap, 
            Hashtable valueMap, Vector paramNames, Vector paramValues, 
            String[] hashKeys, String[] hashValues) {
        
        // The first phase runs only when the text has a $ but no $(. It rewrites each $name into
        // $(name) and drops any :suffix. Example: a$b:x c becomes a$(b) c.
        if (notEmpty(template) && 
            template.indexOf("$(") == -1 && 
            template.indexOf("$") != -1) {
            
            String keyName = template;
            StringBuffer buffer = new StringBuffer(template.length());
            int pos = 0;
            char[] chars = keyName.toCharArray();
            int length = keyName.length();
            boolean parsing = true;
            int state = 1;
            
            // 将 $name 形式规范为 $(name)
            do {
                // A small state machine: state 1 copies plain characters, and state 2 gathers a
                // name, emits it in $(...) form and returns to state 1. Parsing ends when the
                // input runs out in state 1.
                parsing = false;
                switch (state) {
                    case 1:
                        if (pos < length) {
                            int c = chars[pos++];
                            if (c == '$') {
                                state = 2;
                                parsing = true;
                            } else if (c != -1) {
                                buffer.append((char) c);
                                parsing = true;
                            }
                        }
                        break;
                    case 2: {
                        StringBuffer nameBuffer = new StringBuffer();
                        while (pos < length) {
                            int c = chars[pos++];
                            if (c == ')') {
                                break;
                            }
                            if (c == '(') {
                            } else if (c == -1) {
                                break;
                            } else if (c == '$') {
                                buffer.append((char) c);
                            } else if (isNameChar((char) c) || c == ':' || c == '_') {
                                nameBuffer.append((char) c);
                            } else {
                                // The first character that cannot belong to a name is pushed back
                                // for state 1 to copy.
                                pos--;
                                break;
                            }
                        }
                        
                        keyName = nameBuffer.toString();
                        int colonIndex = keyName.indexOf(':');
                        if (colonIndex > 0) {
                            keyName = keyName.substring(0, colonIndex);
                        }
                        
                        String value = "$(" + keyName + ")";
                        if (value != null) {
                            buffer.append(value);
                        }
                        
                        state = 1;
                        parsing = true;
                        break;
                    }
                }
            } while (parsing);
            
            template = buffer.toString();
        }
        
        // The second phase replaces each $(name) with its looked-up value, and unknown names
        // become empty. A $( with no closing parenthesis is copied as written, and a new $( before
        // a ) copies the pending text literally. Example: with b mapped to 1, a$(b) c becomes a1
        // c.
        if (notEmpty(template) && template.indexOf("$(") != -1) {
            StringBuffer buffer = new StringBuffer(template.length() << 1);
            int nameStart = -1;
            
            for (int i = 0; i < template.length(); i++) {
                if (template.charAt(i) == '$' && i != template.length() - 1 && 
                    template.charAt(i + 1) == '(') {
                    if (nameStart != -1) {
                        buffer.append(template.substring(nameStart - 1, i));
                    }
                    // nameStart points at the (, so the name begins one character later, and the
                    // literal text from nameStart - 1 includes the $.
                    nameStart = ++i;
                } else if (nameStart != -1 && template.charAt(i) == ')') {
                    String name = template.substring(nameStart + 1, i);
                    int colonIndex = name.indexOf(':');
                    if (colonIndex > 0) {
                        name = name.substring(0, colonIndex);
                    }
                    if (notEmpty(name)) {
                        String value = lookupValue(name, paramMap, paramNames, 
                                                  paramValues, hashKeys, hashValues);
                        // valueMap is consulted only when the other sources give nothing.
                        if (isEmpty(value) && valueMap != null) {
                            value = lookupValue(name, valueMap, null, null, null, null);
                        }
                        buffer.append(value);
                    }
                    nameStart = -1;
                } else if (nameStart == -1) {
                    buffer.append(template.charAt(i));
                }
            }
            
            if (nameStart != -1) {
                buffer.append(template.substring(nameStart - 1, template.length()));
            }
            
            template = buffer.toString();
        }
        
        return template;
    }
    
    /**
     * 查找值
     */
    private static String lookupValue(String name, Hashtable paramMap, 
            Vector paramNames, Vector paramValues, String[] hashKeys, String[] hashValues) {
        
        // Sources in order: the paramNames and paramValues vectors, then paramMap, then the
        // hashKeys and hashValues arrays; the first non-empty value wins. Values that still
        // contain $( (or $, for the last two sources) are passed over, so expansions do not chain.
        // No match gives an empty string. The name and value vectors, like the arrays, must be
        // parallel.
        String result = "";
        
        if (paramNames != null) {
            int count = paramNames.size();
            for (int i = 0; i < count; i++) {
                String key = (String) paramNames.elementAt(i);
                String value = (String) paramValues.elementAt(i);
                if (name.equals(key) && notEmpty(value) && value.indexOf("$(") == -1) {
                    return value;
                }
            }
        }
        
        if (paramMap != null && paramMap.get(name) != null) {
            String value = (String) paramMap.get(name);
            if (notEmpty(value) && value.indexOf('$') == -1) {
                return value;
            }
        }
        
        if (hashKeys != null) {
            for (int i = 0; i < hashKeys.length; i++) {
                if (name.equals(hashKeys[i]) && 
                    notEmpty(hashValues[i]) && hashValues[i].indexOf('$') == -1) {
                    return hashValues[i];
                }
            }
        }
        
        return result;
    }
    
    /**
     * 是否为错误代码
     */
    public static final boolean isErrorCode(int code) {
        // Status codes that collectValues treats as errors when deciding whether to add
        // clientAction.
        return code == 20003 || code == 20004 || code == 20005 || 
               code == 29913 || code == 29914;
    }
    
    /**
     * 格式化大小
     */
    public static final String formatSize(int size) {
        // Sizes under 1024 are shown whole. Above that, the integer part is in units of 1024 or of
        // 1024 squared, and the two digits after the point come from the remainder through
        // formatTwoDigits. Example: 1536 gives 1 with remainder 512, shown as 1.51.
        if (size < 1024) {
            return String.valueOf(size) + "";
        }
        
        int fraction = (size % 1024);
        int value = size / 1024;
        
        if (value < 1024) {
            return String.valueOf(value) + "." + formatTwoDigits(fraction) + "";
        }
        
        fraction = (value % 1024);
        value /= 1024;
        return String.valueOf(value) + "." + formatTwoDigits(fraction) + "";
    }
    
    /**
     * 两位数格式化
     */
    private static final String formatTwoDigits(int value) {
        // Caps the value at 999 and keeps the first two of three digits: 512 becomes 51 and 5
        // becomes 00.
        if (value >= 1000) {
            value = 999;
        }
        value /= 10;
        return (value > 9) ? String.valueOf(value) : "0" + value;
    }
    
    /**
     * 点是否在矩形内
     */
    public static final boolean inRect(int x, int y, int rectX, int rectY, int width, int height) {
        // Edges are inclusive on all four sides.
        return x >= rectX && x <= rectX + width && y >= rectY && y <= rectY + height;
    }
    
    private static void appendIfNotEmpty(StringBuffer buffer, String str) {
        if (notEmpty(str)) {
            buffer.append(str);
        }
    }
    
    public static String concat(String a, String b) {
        return concatStrings(a, b, null, null);
    }
    
    public static String concat3(String a, String b, String c) {
        return concatStrings(a, b, c, null);
    }
    
    public static String concat4(String a, String b, String c, String d) {
        return concatStrings(a, b, c, d);
    }
    
    /**
     * Null and empty parts are skipped, so the result is never null. Example: a, null, b and an
     * empty string give ab.
     */
    private static String concatStrings(String a, String b, String c, String d) {
        int length = 0;
        if (a != null) {
            length += a.length();
        }
        if (b != null) {
            length += b.length();
        }
        if (c != null) {
            length += c.length();
        }
        if (d != null) {
            length += d.length();
        }
        
        StringBuffer buffer = new StringBuffer(length);
        appendIfNotEmpty(buffer, a);
        appendIfNotEmpty(buffer, b);
        appendIfNotEmpty(buffer, c);
        appendIfNotEmpty(buffer, d);
        appendIfNotEmpty(buffer, null);
        appendIfNotEmpty(buffer, null);
        
        return buffer.toString();
    }
    
    /**
     * 类是否存在
     */
    private static boolean classExists(String className) {
        // Class.forName failing with any exception counts as the class being absent.
        try {
            Class.forName(className);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 睡眠
     */
    public static final boolean sleep(long ms) {
        // Returns false when the sleep is interrupted or fails in any other way.
        try {
            Thread.sleep(ms);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
    
    /** 字符度量缓存 */
    private static byte[][] charCodeCache = new byte[6][];
    
    /**
     * 计算哈希
     */
    public static final long computeHash(int index) {
        // Hashes the slot's level and bold flag (index / 2 and index % 2), followed by its cached
        // metrics; indexes outside 0 to 5 give 0.
        if (index < 0 || index > 5) {
            return 0;
        }
        
        byte[] data = new byte[2 + 17];
        data[0] = (byte)(index / 2);
        data[1] = (byte)(index % 2);
        
        if (charCodeCache[index] == null) {
            computeCharHash(index);
        }
        
        System.arraycopy(charCodeCache[index], 0, data, 2, charCodeCache[index].length);
        return hashBytes(data);
    }
    
    /**
     * 计算字符哈希
     */
    public static final long computeCharHash(int index) {
        // Builds and caches, per slot, the padded font height followed by the width of each
        // character in charList, creating the font first if needed. index / 2 is the size level
        // and index % 2 the bold flag, matching fontIndexFor's slot layout. Returns the hash of
        // that array.
        if (index < 0 || index > 5) {
            return 0;
        }
        
        if (charCodeCache[index] == null) {
            if (fontCache[index] == null) {
                fontIndexForLevel(index / 2, index % 2);
            }
            
            charCodeCache[index] = new byte[charList.length + 1];
            charCodeCache[index][0] = (byte) getFontHeight(index);
            
            for (int i = 0; i < charList.length; i++) {
                charCodeCache[index][i + 1] = (byte) charWidth(index, charList[i]);
            }
        }
        
        return hashBytes(charCodeCache[index]);
    }
    
    /**
     * 构建字符宽度表
     */
    private static byte[] buildCharTable(int styleIndex) {
        // Fills a 65536-byte table from charRanges, starting at entry 1, reading charRanges as
        // triples of flag, first character and last character. A zero flag measures the first
        // character once and uses that width for the whole range; any other flag measures each
        // character. Any failure returns the table as far as it was filled.
        byte[] widths = null;
        
        try {
            widths = new byte[65536];
            int startOffset = 0;
            widths[0] = 0;
            startOffset = 1;
            
            int groupIndex = 0;
            for (int i = 0; i < charRanges.length;) {
                byte width;
                if (charRanges[i] == 0) {
                    width = (byte) charWidth(styleIndex, charRanges[i + 1]);
                } else {
                    width = -1;
                }
                
                // Splash progress advances only for individually measured groups, and only on even
                // group counts, where all groups are counted.
                if (width == -1 && groupIndex % 2 == 0 && 
                    WebClient.instance != null && WebClient.instance.splash != null) {
                    WebClient.instance.splash.advanceProgress(1);
                }
                
                for (int j = charRanges[i + 1]; j <= charRanges[i + 2]; j++) {
                    widths[startOffset++] = (width == -1) ? 
                        (byte) charWidth(styleIndex, (char) j) : width;
                }
                
                groupIndex++;
                i += 3;
            }
        } catch (Throwable t) {
        }
        
        return widths;
    }
    
    /**
     * 生成LZW压缩的字符宽度表
     */
    public static final byte[] decompressTable(int styleIndex) {
        // The width table is passed through lzwDecode, which packs it into 12-bit LZW codes.
        byte[] data = buildCharTable(styleIndex);
        return lzwDecode(data);
    }
    
    /**
     * 长整型转十六进制字符串
     */
    public static final String toHex64(long value) {
        // Sixteen hex digits, most significant byte first, each byte padded to two digits.
        // Example: 255 gives 00000000000000ff.
        StringBuffer buffer = new StringBuffer(2 * 8);
        
        for (int shift = 7; shift >= 0; shift--) {
            String hex = Integer.toHexString((int) ((value >> (shift << 3)) & 0xFF));
            buffer.append(hex.length() == 1 ? "0" + hex : hex);
        }
        
        return buffer.toString();
    }
    
    /**
     * 计算字节数组哈希值
     */
    public static final Long hashBytes(byte[] data) {
        // Each step XORs the byte into the running value and multiplies by 1 + 2 + 16 + 128 + 256
        // + 2^24 = 16777619, written out as shifts. Bytes are signed, so values over 127 enter as
        // negatives.
        long i = 0;
        int length = data.length;
        
        for (int j = 0; j < length; j++) {
            i = (i ^ data[j]) + 
                ((i ^ data[j]) << 1) + 
                ((i ^ data[j]) << 4) + 
                ((i ^ data[j]) << 7) + 
                ((i ^ data[j]) << 8) + 
                ((i ^ data[j]) << 24);
        }
        
        return new Long(i);
    }
    
    /**
     * LZW压缩（12位编码）
     */
    private static byte[] lzwDecode(byte[] data) {
        // LZW coding with a 5021-slot open-addressing dictionary. In each slot, prefix holds the
        // assigned code, chr the code it extends and postfix the appended byte; -1 in prefix marks
        // an empty slot. Codes 256 to 4094 are handed out, after which the dictionary stops
        // growing. Output is 12-bit codes packed most significant bit first.
        if (data == null || data.length == 0) {
            return data;
        }
        
        int bitCount = 0;
        int bitBuffer = 0;
        short[] prefix = new short[5021];
        short[] chr = new short[5021];
        short[] postfix = new short[5021];
        short code = 256;
        int index = 0;
        int length = data.length;
        
        // prefix 数组初始化为 -1
        for (short s = 0; s < 5021; s++) {
            prefix[s] = -1;
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        index++;
        short last = (short)(data[0] & 0xFF);
        
        while (index < length && index > 0) {
            short current = (short)(data[index++] & 0xFF);
            // last is at most 4095 and current at most 255, so (current << 4) ^ last stays below
            // 4096 and indexes the table directly.
            int hash = (current << 4) ^ last;
            int step;
            
            if (hash == 0) {
                step = 1;
            } else {
                // The probe step comes from the hash, or is 1 when the hash is zero, and probing
                // wraps around below zero.
                step = 5021 - hash;
            }
            
            // 开放寻址查找字典项
            while (prefix[hash] != -1 && (chr[hash] != last || postfix[hash] != current)) {
                hash -= step;
                if (hash < 0) {
                    hash += 5021;
                }
            }
            
            // A hit extends the current string: its code becomes last and the next byte is read.
            if (prefix[hash] != -1) {
                last = prefix[hash];
                continue;
            }
            
            if (code <= 4094) {
                prefix[hash] = code++;
                chr[hash] = last;
                postfix[hash] = current;
            }
            
            // Places the 12-bit code just below any bits already waiting at the top of bitBuffer,
            // and whole bytes are then written from the top. Example: two codes make 24 bits,
            // written as three bytes.
            bitBuffer |= last << (20 - bitCount);
            bitCount += 12;
            
            while (bitCount >= 8) {
                baos.write(bitBuffer >> 24);
                bitBuffer <<= 8;
                bitCount -= 8;
            }
            
            last = current;
        }
        
        // 输出最后一个编码及剩余位
        bitBuffer |= last << (20 - bitCount);
        bitCount += 12;
        
        while (bitCount >= 8) {
            baos.write(bitBuffer >> 24);
            bitBuffer <<= 8;
            bitCount -= 8;
        }
        
        // After the whole bytes, either 0 or 4 bits can remain; 4 leftover bits go out as one more
        // byte padded with zeros.
        if (bitCount >= 4) {
            baos.write(bitBuffer >> 24);
        }
        
        byte[] result = baos.toByteArray();
        
        try {
            baos.close();
        } catch (IOException e) {
        }
        
        return result;
    }
    
    /**
     * 读取字符串
     */
    public static final Object[] readString(byte[] data, int offset) {
        // Reads a two-byte length, decodes that many UTF-8 bytes, and returns the string with the
        // number of bytes consumed, the length plus 2. Example: length 6 gives an Integer of 8,
        // the step to the next field.
        int size = readUShort(data, offset);
        offset += 2;
        
        StringBuffer buffer = new StringBuffer(size >> 1);
        decodeUtf8Checked(data, offset, size, buffer);
        
        return new Object[]{
            new String(buffer),
            new Integer(size + 2)
        };
    }
    
    /**
     * UTF-8解码（带检查）
     */
    private static int decodeUtf8Checked(byte[] data, int offset, int length, StringBuffer buffer) {
        // Returns 0 for empty or invalid arguments; otherwise it returns the buffer's total
        // length, which includes anything already in it. Decoding stops silently at the first bad
        // or truncated sequence.
        if (data == null || data.length == 0 || buffer == null || offset < 0 || length <= 0) {
            return 0;
        }
        
        int pos = offset;
        int end = offset + length;
        
        decode:
        while (pos < end) {
            int i = data[pos] & 0xFF;
            
            switch (i >> 4) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    pos++;
                    buffer.append((char) i);
                    break;
                    
                case 12: case 13:
                    pos += 2;
                    if (pos > end) {
                        break decode;
                    }
                    int next = data[pos - 1];
                    if ((next & 0xC0) != 0x80) {
                        break decode;
                    }
                    buffer.append((char)(((i & 0x1F) << 6) | (next & 0x3F)));
                    break;
                    
                case 14:
                    pos += 3;
                    if (pos > end) {
                        break decode;
                    }
                    next = data[pos - 2];
                    int third = data[pos - 1];
                    if ((next & 0xC0) != 0x80 || (third & 0xC0) != 0x80) {
                        break decode;
                    }
                    buffer.append((char)(((i & 0x0F) << 12) | ((next & 0x3F) << 6) | (third & 0x3F)));
                    break;
                    
                default:
                    break decode;
            }
        }
        
        return buffer.length();
    }
    
    /**
     * 哈希键
     */
    public static Long hashKey(byte[] data, int v1, int v2, int v3) {
        // The top 32 bits come from hashBytesInt over data seeded with v1, followed by the low 16
        // bits of v2 and then of v3.
        return new Long(
            (long) hashBytesInt(data, v1) << 32 |
            (long) (v2 & 0xFFFF) << 16 |
            v3 & 0xFFFF);
    }
    
    /**
     * 矩形是否重叠
     */
    public static boolean rectsOverlap(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
        // The comparisons are strict, so rectangles that only touch at an edge do not overlap.
        return x0 < x1 + w1 && x0 + w0 > x1 && y0 < y1 + h1 && y0 + h0 > y1;
    }
    
    /**
     * 计算区间
     */
    public static boolean intersectRange(int x0, int w0, int x1, int w1, int[] result) {
        int x = Math.max(10, 10);
        int w = Math.max(0, Math.min(20, 20) - x);
        int start = Math.max(x0, x1);
        // start and span describe the overlap of [x0, x0 + w0) and [x1, x1 + w1), with span
        // clamped at zero.
        int span = Math.max(0, Math.min(x0 + w0, x1 + w1) - start);
        result[0] = x;
        result[1] = start;
        result[2] = w;
        result[3] = span;
        return result[2] != 0 && result[3] != 0;
    }
    
    /**
     * 获取总内存
     */
    public static final long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }
    
    /**
     * 获取空闲内存
     */
    public static final long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }
    
    /**
     * 按值排序
     */
    public static final int[][] sortByValue(int[][] arr) {
        // Exchange sort in place, descending by arr[1], with arr[0] swapped alongside so each key
        // stays with its value; the same array is returned. Example: keys 1, 2, 3 with values 5,
        // 9, 7 become keys 2, 3, 1 with values 9, 7, 5.
        int n = arr[0].length;
        
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (arr[1][i] < arr[1][j]) {
                    // 交换值
                    int temp = arr[1][j];
                    arr[1][j] = arr[1][i];
                    arr[1][i] = temp;
                    
                    // 交换键
                    temp = arr[0][j];
                    arr[0][j] = arr[0][i];
                    arr[0][i] = temp;
                }
            }
        }
        
        return arr;
    }
    
    /**
     * 是否为错误状态
     */
    public static final boolean isErrorStatus(Document doc) {
        return doc.status == 20011 || doc.status == 20008 || doc.status == 20012 || 
               doc.status == 29913 || doc.status == 29914;
    }
    
    private static int hashBytesInt(byte[] data, int initial) {
        int i = 0;
        // Samples about 16 bytes spread over the array, taking every (length / 16)-th byte or
        // every byte for short arrays. Each sampled byte is folded in as h * 31 + b, and initial
        // is mixed in the same way at the end. Example: 64 bytes read indexes 0, 4, ... 60.
        int step = Math.max(data.length >> 4, 1);
        
        int j = 0;
        while (j < data.length) {
            i = (i << 5) - i + data[j];
            j += step;
        }
        
        return (i << 5) - i + initial;
    }
    
    /**
     * 缩放图片
     */
    public static Image scaleImage(Image source, int targetWidth, int targetHeight) {
        // Bilinear scaling in 8.8 fixed point. stepX and stepY are source pixels per target pixel
        // times 256, and fx and fy are the fractional positions from 0 to 255, used as weights for
        // the four neighbours. Example: scaling 100 pixels wide to 50 gives stepX 512, sampling
        // every second source column.
        int oldHeight = source.getHeight();
        int oldWidth = source.getWidth();
        
        int[] oldData = new int[oldHeight * oldWidth];
        source.getRGB(oldData, 0, oldWidth, 0, 0, oldWidth, oldHeight);
        
        int stepY = (oldHeight << 8) / targetHeight;
        int stepX = (oldWidth << 8) / targetWidth;
        
        int[] newData = new int[targetWidth * targetHeight];
        
        for (int y = 0; y < targetHeight; y++) {
            int py = Math.min((y * stepY) >> 8, oldHeight);
            int fy = (y * stepY) - (py << 8);
            
            for (int x = 0; x < targetWidth; x++) {
                int px = Math.min((x * stepX) >> 8, oldWidth);
                int index = targetWidth * y + x;
                int fx = (x * stepX) - (px << 8);
                // The right and lower neighbours are clamped to the last column and row.
                int px1 = Math.min(px + 1, oldWidth - 1);
                int py1 = Math.min(py + 1, oldHeight - 1);
                
                int color0 = oldData[(oldWidth * py) + px];
                int color1 = oldData[(oldWidth * py) + px1];
                int color2 = oldData[(oldWidth * py1) + px];
                int color3 = oldData[(oldWidth * py1) + px1];
                
                newData[index] = 0;
                
                // Each of the four 8-bit channels, alpha included, is blended separately. The
                // weights total 255 * 255 = 65025, which the division removes before the channel
                // is shifted back into place.
                for (int shift = 24; shift >= 0; shift -= 8) {
                    newData[index] += (
                        ((color0 >> shift) & 0xFF) * (255 - fx) * (255 - fy) +
                        ((color1 >> shift) & 0xFF) * (fx) * (255 - fy) +
                        ((color2 >> shift) & 0xFF) * (255 - fx) * (fy) +
                        ((color3 >> shift) & 0xFF) * (fx) * (fy)
                    ) / 65025 << shift;
                }
            }
        }
        
        // The result keeps the source alpha because createRGBImage is told to process alpha.
        return Image.createRGBImage(newData, targetWidth, targetHeight, true);
    }
    
    /**
     * 获取图片尺寸
     */
    public static final int[] getImageSize(byte[] data) {
        // Returns width and height, -1 each when unknown, read from the header of a PNG, a JFIF
        // JPEG or a GIF. When that gives no positive size, the whole image is decoded and asked
        // instead.
        int[] size = new int[]{-1, -1};
        
        if (data == null || data.length < 10) {
            return size;
        }
        
        try {
            // 检查PNG魔数 \x89 P N G \r \n \x1a \n
            if (data[0] == -119 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' && 
                data[4] == 13 && data[5] == 10 && data[6] == 26 && data[7] == 10) {
                // PNG width and height are the big-endian ints at offsets 16 and 20.
                size[0] = readInt(data, 16);
                size[1] = readInt(data, 20);
            } 
            // 检查JPEG魔数
            else if (data[0] == -1 && data[1] == -40 && data[2] == -1 && data[3] == -32 && 
                     data[4] == 0 && data[5] == 16 && data[6] == 74 && data[7] == 70 && 
                     data[8] == 73 && data[9] == 70) {
                int[] jpegSize = {-1, -1};
                int pos = 0;
                pos++;
                if ((data[0] & 0xFF) == 255) {
                    pos++;
                    if ((data[1] & 0xFF) == 216) {
                        // 逐段查找SOF标记
                        scan:
                        while (true) {
                            int marker = 0;
                            // Skips 0xFF fill bytes to reach the marker code; a run of seven stops
                            // the scan.
                            for (int k = 0; k < 7 && (marker = data[pos++] & 0xFF) == 255; k++) {
                                if (k >= 6) {
                                    break scan;
                                }
                            }
                            int segmentLength = (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                            if (segmentLength < 2) {
                                break scan;
                            }
                            // Skips one byte. In a frame header this is the sample precision; in
                            // other segments it combines with the skip of segmentLength - 2 to
                            // also pass the 0xFF that opens the next marker.
                            pos++;
                            switch (marker) {
                                case 192:
                                case 193:
                                case 194:
                                case 195:
                                case 197:
                                case 198:
                                case 199:
                                case 201:
                                case 202:
                                case 203:
                                case 205:
                                case 206:
                                case 207:
                                    // Frame headers store the height first and then the width,
                                    // each big-endian.
                                    jpegSize[0] = (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
                                    jpegSize[1] = (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
                                    break scan;
                                default:
                                    pos += segmentLength - 2;
                                    continue;
                            }
                        }
                    }
                }
                size = jpegSize;
            } 
            // 检查GIF魔数 GIF87a / GIF89a
            else if (data != null && data.length >= 6 && data[0] == 71 && data[1] == 73 && 
                     data[2] == 70 && data[3] == 56 && (data[4] == 55 || data[4] == 57) && 
                     data[5] == 97) {
                // GIF stores width and height little-endian at offsets 6 and 8.
                size[0] = (data[6] & 0xFF) + ((data[7] & 0xFF) << 8);
                size[1] = (data[8] & 0xFF) + ((data[9] & 0xFF) << 8);
            }
        } catch (Throwable t) {
        }
        
        // 如果尺寸无效，尝试加载整个图片
        if (size[0] <= 0 || size[1] <= 0) {
            // Fallback for headers the checks above do not read: decoding costs memory, and a
            // failure leaves -1.
            try {
                Image image = Image.createImage(data, 0, data.length);
                size[0] = image.getWidth();
                size[1] = image.getHeight();
            } catch (Throwable t) {
            }
        }
        
        return size;
    }
    
    /**
     * 从URL提取域名
     */
    public static final String extractDomain(String url) {
        String domain = null;
        if (url != null) {
            // The host runs from after :// (or from index 0 when there is none) up to the next
            // slash; any port is then removed and the result lower-cased.
            int schemeIndex = url.indexOf("://");
            int start = schemeIndex + ((schemeIndex == -1) ? 1 : 3);
            int slashIndex = url.indexOf(47, start);
            domain = url.substring(start, slashIndex != -1 ? slashIndex : url.length());
        }
        
        if (AppUtils.isEmpty(domain)) {
            return null;
        }
        
        int colonIndex = domain.indexOf(':');
        if (colonIndex != -1) {
            domain = domain.substring(0, colonIndex);
        }
        
        StringBuffer result = new StringBuffer();
        String lowerDomain = domain.toLowerCase();
        String[] parts = AppUtils.splitTokens(lowerDomain, ".");
        int length = parts.length;
        int i = length - 1;
        
        while (i >= 0) {
            if ("comnetorg".indexOf(parts[i]) != -1) {
                result.insert(0, parts[i])
                      .insert(0, ".")
                      .insert(0, parts[i - 1])
                      .insert(0, ".");
                break;
            }
            
            boolean isIP = false;
            if (i == length - 1) {
                isIP = true;
                char[] chars = parts[i].toCharArray();
                
                for (int j = 0; j < chars.length; j++) {
                    if (Character.isDigit(chars[j])) {
                        isIP = false;
                        break;
                    }
                }
            }
            
            if (isIP) {
                result.insert(0, parts[i])
                      .insert(0, ".");
                i--;
            } else {
                if (i == length - 2) {
                    result.insert(0, parts[i])
                          .insert(0, ".");
                } else {
                    result.insert(0, lowerDomain);
                }
                break;
            }
        }
        
        return result.toString();
    }
    
    /********************************************************************************
     ***** 常量数据 *****
     ********************************************************************************/
    
    /** 字符范围 */
    private static char[] charRanges = new char[0];
    
    /** 字符列表 */
    private static char[] charList = new char[0];
    
    public static void drawIcon(Graphics g, byte index, int x, int y, int anchor) {
        // The icon sheet is loaded once. Frames sit side by side, frame i starting at the sum of
        // the widths before it, and a square clip of that frame's width shows only that frame.
        // Example: index 2 starts at 16 + 14 = 30. An index past frameWidths draws nothing.
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/1.png");
            } catch (IOException e) {
            }
        }
        
        if (index >= frameWidths.length) {
            return;
        }
        
        // The caller's clip is saved and restored through Bookmarks, so drawing the icon leaves it
        // unchanged.
        Bookmarks.pushClip(g);
        g.setClip(x, y, frameWidths[index], frameWidths[index]);
        
        int frameOffset = 0;
        int i = 0;
        while (i < index) {
            frameOffset += frameWidths[i];
            i++;
        }
        
        g.drawImage(logoImage, x - frameOffset, y, anchor);
        Bookmarks.popClip(g);
    }
    
    /**
     * Widths of the frames in the icon sheet, in order; each is also used as that frame's height.
     */
    public static final int[] frameWidths = new int[]{16, 14, 14};
    
    /**
     * 以非受检方式重新抛出异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any Throwable, checked or not, leaves without
        // being wrapped. The RuntimeException return type lets callers write throw
        // rethrowUnchecked(t), so the compiler knows control cannot fall through.
        throw (T) thrown;
    }
}
