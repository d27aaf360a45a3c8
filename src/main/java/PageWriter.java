/*
 * Lays out page content into a Document's parallel item arrays and byte buffers as text, links,
 * form controls and boxes are fed in. Most add calls append an item record with appendByte or
 * writeAt (type, subtype and an offset into dataBuffer), write its payload through dataOut, and
 * then place it with addItem. addItem flows items left to right and calls breakLine to open a new
 * line when width runs out. The cursor state (cursorX, cursorY, lineHeight), the current line
 * colour and its box stack are shared by all of these calls. Link targets go to indexBuffer
 * through addRecordWith and are referred to by offset. startPage or initBuffers must run before
 * content is added so that the output streams exist, and finishPage closes the page; restoreFocus
 * rewinds to a stored item and lays out everything after it again.
 */
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

public final class PageWriter
{
    /**
     * Document being filled; nearly every method writes into its parallel per-item and per-line
     * arrays.
     */
    private Document data = null;
    /**
     * Font used to measure flowed text; rewindTo resets it from data.font before replaying text.
     */
    private int font;
    /**
     * Font index captured at construction; form controls and rows derive their heights from it
     * rather than from font.
     */
    private int fontIndex;
    /**
     * Stack of values pushed by beginBox; the constructor and rewindTo seed its bottom with the
     * starting lineColor.
     */
    private Stack stack = null;
    /**
     * Value stamped into lineColors for each new line; the constructor and rewindTo set it to
     * data.defaultId, and beginBox and endBox change it.
     */
    public int lineColor = -1140850689;
    /**
     * Text colour written with each text run; popColor restores this same starting value, and
     * writeChars compares against it to decide whether a link gets linkColor.
     */
    private int textColor = -1577058305;
    private int linkColor = -1560281089;
    /**
     * Usable layout width in pixels; addItem, wrapText and the control sizers all measure against
     * it.
     */
    private int pageWidth = BrowserCanvas.contentWidth;
    private int cursorX = 0;
    public int cursorY = 2;
    /**
     * Tallest item on the current line so far; it only grows until breakLine resets it to 0.
     */
    private int lineHeight = 0;
    /**
     * Static defaults that seed margin, indent and gap when an instance is constructed; changing
     * them affects only writers created afterward.
     */
    public static int defaultAlign = 3;
    public static int defaultWrap = 3;
    public static int defaultSpacing = 3;
    /**
     * Horizontal inset; addLine never lets a line start left of it, and control widths subtract it
     * on both sides.
     */
    private int margin = PageWriter.defaultAlign;
    /**
     * Extra vertical space that breakLine adds between lines; rewindTo subtracts it again when it
     * recovers a line height.
     */
    private int indent = PageWriter.defaultWrap;
    /**
     * Horizontal space that addItem adds after every placed item.
     */
    private int gap = PageWriter.defaultSpacing;
    /**
     * Set when a line has been opened but its first item is not yet known; the next appendByte (or
     * rewindTo step) records that item as the line's start.
     */
    private boolean pendingBreak = false;
    private DataOutputStream dataOut = null;
    private DataOutputStream indexOut = null;
    /**
     * Scratch buffer reused by writeBytes for UTF-8 decoding; clearTextBuffer drops it.
     */
    private StringBuffer textBuffer = null;
    /**
     * When 1, addItem places nothing, restoreFocus does nothing, and addImage skips its label
     * fallbacks.
     */
    public byte renderMode = 0;
    /**
     * Item index of the most recent element marker, or -1; recordMetrics positions later items
     * relative to it.
     */
    public short prevIndex = -1;
    /**
     * Upper bound that recordMetrics applies to contentHeight.
     */
    public int maxHeight = Integer.MAX_VALUE;
    
    public static PageWriter create(final Document data) {
        return create(data, true);
    }
    
    /**
     * A null document is turned into an exception that sneakyThrow passes on without a checked
     * throws clause; other documents are always built with setup enabled.
     */
    public static PageWriter create(final Document document, final boolean b) {
        try {
            if (document == null) {
                throw new Exception();
            }
            return new PageWriter(document, true);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * With b true, seeds lineColor from the document's default id, stores the app font index on
     * both the writer and the document, and pushes that colour as the base entry of the box stack.
     */
    private PageWriter(final Document document, final boolean b) {
        this.data = document;
        if (b) {
            this.stack = new Stack();
            this.lineColor = this.data.defaultId;
            this.pageWidth = BrowserCanvas.contentWidth;
            this.fontIndex = AppUtils.getFontIndex();
            // For this one URL the margin becomes 1 instead of the default; rewindTo repeats the
            // same check so a relayout keeps it.
            if ("ext:lp:lp_navi".equals(this.data.url)) {
                this.margin = 1;
            }
            this.font = (this.data.font = this.fontIndex);
            this.stack.push(new Integer(this.lineColor));
        }
    }
    
    /**
     * Starts a page with a 512-byte data buffer and n field slots.
     */
    public final void startPage(final int n) {
        this.initBuffers(512, n, true);
    }
    
    /**
     * With b true and a document present, allocates every per-page container: item arrays for 64
     * items, line arrays for 32 lines, field vectors sized n2, and slot tables of n2 + 1 entries
     * filled with -1. The index buffer gets one eighth of the data size, so 512 gives 64.
     */
    public final void initBuffers(final int n, final int n2, final boolean b) {
        if (b && this.data != null) {
            this.data.ensureCapacity(64);
            this.data.growLines(32);
            this.data.fieldCapacity = (short)n2;
            this.data.pageItems = new Vector(n2);
            this.data.fieldNames = new Vector(n2);
            this.data.slotIds = Document.resizeShorts((short[])null, n2 + 1, -1);
            this.data.fieldValueIndex = Document.resizeShorts((short[])null, n2 + 1, -1);
            this.data.pairList = new Vector();
            this.data.elements = new Vector(32);
            this.data.dataBuffer = new ByteBuffer(n);
            this.data.indexBuffer = new ByteBuffer(n >> 3);
            AppUtils.fillShorts(this.data.stackKeys);
        }
        // The streams are recreated on every call, so with b false they are only reattached to the
        // buffers the document already holds.
        this.dataOut = new DataOutputStream(this.data.dataBuffer);
        this.indexOut = new DataOutputStream(this.data.indexBuffer);
    }
    
    /**
     * Mode 1 resets cursorY to 0 and opens a line without breaking, which suits the first line of
     * a page; any other value forces a break even on an empty line, and the new line's start is
     * recorded at the next item.
     */
    public final void flushLine(final byte b) {
        if (b == 1) {
            this.cursorY = 0;
            this.addLine(false);
        }
        else {
            this.breakLine(true, false);
        }
    }
    
    /**
     * Closes the last line, sets contentHeight to the bottom of that line, and pulls scrollY back
     * so the view does not run past the end. With content height 300, view height 200 and scrollY
     * 150, 350 exceeds 300, so scrollY becomes 100; content shorter than the view gives a negative
     * value that is then clamped to 0.
     */
    public final void finishPage() {
        this.newLine();
        this.data.contentHeight = this.cursorY + this.lineHeight;
        final int a;
        if (this.data.contentHeight < this.data.scrollY + (a = this.data.viewHeight())) {
            this.data.scrollY = this.data.contentHeight - a;
        }
        if (this.data.scrollY < 0) {
            this.data.scrollY = 0;
        }
        this.data.syncData();
    }
    
    /**
     * Line height only grows; contentHeight follows the bottom of the current line at each growth.
     */
    private void growLineHeight(final int lineHeight) {
        if (lineHeight > this.lineHeight) {
            this.lineHeight = lineHeight;
            this.data.contentHeight = this.cursorY + this.lineHeight;
        }
    }
    
    /**
     * Appends an item of type n and stores its subtype n2 on that new item.
     */
    private void writeAt(final int n, final int n2) {
        this.appendByte(n);
        this.data.subtypes[this.data.itemIndex] = (byte)n2;
    }
    
    /**
     * Opens a new item record. When count reaches types.length - 1 the arrays grow by half, e.g.
     * count 64 asks for 96. The item's offset is the current dataBuffer size, so the payload
     * written next through dataOut starts exactly there.
     */
    private void appendByte(final int n) {
        final Document data = this.data;
        if (data.count >= data.types.length - 1) {
            data.ensureCapacity(data.count + data.count / 2);
        }
        data.count++;
        data.itemIndex++;
        // The cast keeps the low 8 bits, so type 136 is stored as the byte -120 and 130 as -126.
        data.types[data.itemIndex] = (byte)n;
        this.data.offsets[this.data.itemIndex] = this.data.dataBuffer.size();
        // If a line was opened with a pending start, this new item becomes that line's first item.
        if (this.pendingBreak) {
            this.markStart();
            this.pendingBreak = false;
        }
    }
    
    /**
     * Breaks only when something already sits past the margin, so repeated calls never stack empty
     * lines.
     */
    private boolean tryFlush() {
        return this.breakLine(false, false);
    }
    
    /**
     * Ends the current line unless it is empty (cursorX at or left of the margin) and b is false.
     * Before moving down it re-aligns the items of the finished line, from its first item to the
     * current one; b2 makes the item being placed the first item of the new line instead of
     * waiting for the next appended one.
     */
    private boolean breakLine(final boolean b, final boolean b2) {
        if (!b && this.cursorX <= this.margin) {
            return false;
        }
        if (this.data.lineIndex != -1) {
            for (int i = this.data.lineElements[this.data.lineIndex]; i <= this.data.itemIndex && i >= 0; ++i) {
                // Only items shorter than the final line height are adjusted; zero-height items
                // are left as they are.
                if (this.data.itemHeight[i] < this.lineHeight && this.data.itemHeight[i] != 0) {
                    if (this.data.itemY[i] > 0) {
                        // Bottom-aligns a flowed item: a line at y 40 with height 20 moves an item
                        // 14 high to y 46.
                        this.data.itemY[i] = this.data.lineY[this.data.lineIndex] + this.lineHeight - this.data.itemHeight[i];
                    }
                    else if (this.data.itemY[i] < 0) {
                        if (this.data.itemHeight[i] != -1) {
                            this.data.itemHeight[i] = AppUtils.getFontHeight(this.font) - this.data.lineY[this.data.lineIndex] - this.lineHeight;
                        }
                        if (this.data.itemLine[i] == this.data.lineIndex) {
                            this.data.itemY[i] = AppUtils.getFontHeight(this.font) - this.data.lineY[this.data.lineIndex] - this.lineHeight;
                        }
                    }
                }
            }
        }
        this.cursorX = 0;
        // The next line starts below the finished one plus the indent, e.g. y 40, height 20 and
        // indent 3 give 63.
        this.cursorY += this.lineHeight + this.indent;
        this.lineHeight = 0;
        this.addLine(b2);
        return true;
    }
    
    /**
     * Opens a new line record at cursorY. Line arrays grow by half when full, and the line takes
     * the current lineColor. addItem calls this after the item is appended, so b true makes that
     * item the line's first at once; otherwise the next appended item becomes it.
     */
    private void addLine(final boolean b) {
        if (this.cursorX < this.margin) {
            this.cursorX = this.margin;
        }
        final Document data = this.data;
        if (data.lineCount >= data.lineY.length) {
            data.growLines(data.lineCount + data.lineCount / 2);
        }
        data.lineCount++;
        data.lineIndex++;
        data.lineY[data.lineIndex] = this.cursorY;
        data.contentHeight = this.cursorY;
        this.data.lineColors[this.data.lineIndex] = this.lineColor;
        this.pendingBreak = true;
        if (b) {
            this.markStart();
            this.pendingBreak = false;
        }
    }
    
    /**
     * Single level: a second call replaces the first, and popColor always returns to the starting
     * colour rather than the previous one.
     */
    public final void pushColor(final int textColor) {
        this.textColor = textColor;
    }
    
    public final void popColor() {
        this.textColor = -1577058305;
    }
    
    /**
     * Records the current item as the first item of the current line; breakLine starts its
     * re-alignment walk from this index.
     */
    private void markStart() {
        this.data.lineElements[this.data.lineIndex] = this.data.itemIndex;
    }
    
    /**
     * Ties the current item to the current line; rewindTo uses this link to find where to truncate
     * the line list.
     */
    private void markParent() {
        this.data.itemLine[this.data.itemIndex] = this.data.lineIndex;
    }
    
    /**
     * Re-stamps the current line with lineColor after beginBox or endBox changes it.
     */
    private void markLineColor() {
        this.data.lineColors[this.data.lineIndex] = this.lineColor;
    }
    
    /**
     * Empty names and names starting with "ucfocus|" are ignored; for duplicate names the first
     * recorded position is kept.
     */
    public final void addAnchor(final String name, final int y) {
        if (AppUtils.isEmpty(name) || name.startsWith("ucfocus|")) {
            return;
        }
        if (!this.data.anchors.containsKey(name)) {
            this.data.anchors.put(name, new Integer(y));
        }
    }
    
    /**
     * Places the current item at the cursor and advances past it. Items that do not fit in the
     * space left wrap to a new line unless the line is still empty, so an item wider than the page
     * still gets its own line.
     */
    private void addItem(final int width, final int height, final boolean centered) {
        if (this.renderMode == 1) {
            return;
        }
        // Centred items break first, then shift by half the leftover width: page width 240, cursor
        // at margin 3 and width 100 give a shift of 68, so the item starts at 71.
        if (centered && width > 0) {
            this.breakLine(false, true);
            this.cursorX += (this.pageWidth - this.cursorX - width) / 2;
        }
        else if (width >= this.pageWidth - this.cursorX && this.cursorX > this.margin) {
            this.breakLine(false, true);
        }
        this.markParent();
        this.growLineHeight(height);
        this.data.itemX[this.data.itemIndex] = (short)this.cursorX;
        this.data.itemY[this.data.itemIndex] = this.cursorY;
        this.data.itemWidth[this.data.itemIndex] = (short)width;
        this.data.itemHeight[this.data.itemIndex] = height;
        this.cursorX += width;
        this.cursorX += this.gap;
        // A break after a centred item keeps anything else off its line.
        if (centered) {
            this.breakLine(false, false);
        }
    }
    
    /**
     * Wraps the text at the cursor. During relayout (reuseSlot) the break offsets overwrite the
     * existing slot in stackValues and -1 is returned; otherwise they are registered through
     * addWrap and that slot number is returned for the record.
     */
    private int addText(final char[] text, final boolean reuseSlot, final int slot, final boolean centered) {
        final int[] wrapText = this.wrapText(text, centered);
        int wrapSlot = -1;
        if (reuseSlot) {
            this.data.stackValues[slot] = wrapText;
        }
        else {
            wrapSlot = this.data.addWrap(this.data.itemIndex, wrapText);
        }
        return wrapSlot;
    }
    
    // Lays out the text; returns {count, break offsets...}, or {0} when it fits on one line.
    private int[] wrapText(final char[] array, final boolean centered) {
        if (array == null) {
            return null;
        }
        int[] array2 = null;
        try {
            final int font = this.font;
            final int charsWidthRange = AppUtils.charsWidthRange(font, array, 0, array.length);
            final int fontHeight = AppUtils.getFontHeight(font);
            boolean b2;
            if (charsWidthRange > this.pageWidth - this.margin - this.cursorX) {
                b2 = false;
                if (this.cursorX >= this.pageWidth - this.margin - AppUtils.charWidth(this.font, '\u4f60')) {
                    this.breakLine(false, true);
                    b2 = (charsWidthRange <= this.pageWidth - this.cursorX);
                }
            }
            else {
                b2 = true;
            }
            // Text that fits is placed as one ordinary item and gets the single-entry result {0}.
            if (b2) {
                this.addItem(charsWidthRange, fontHeight, centered);
                return new int[] { 0 };
            }
            // Multi-line path: the item's x and y are stored negated to mark it as wrapped, and
            // its width and height are later set to the negated end position of the cursor.
            final int charWidth = AppUtils.charWidth(font, '\u4f60');
            this.markParent();
            this.growLineHeight(fontHeight);
            // First guess at the number of break entries: with a 12-pixel reference character, 50
            // characters and 237 usable pixels, 600 / 237 = 2, plus 6 gives 8; the array grows by
            // half when full.
            array2 = new int[charWidth * array.length / (this.pageWidth - this.margin) + 4 + 2];
            // n is the start index of the current run of letters, or -1 outside such a run; n2 is
            // the last filled index of array2; n3 is the width available on the line; n4 is the
            // width used on it; b3 asks for n3 to be recomputed.
            int n = -1;
            int n2 = 0;
            int n3 = 0;
            int n4 = 0;
            boolean b3 = true;
            this.data.itemX[this.data.itemIndex] = (short)(-this.cursorX);
            this.data.itemY[this.data.itemIndex] = -this.cursorY;
            // n6 always holds the width of the next character, so the overflow test can look one
            // character ahead.
            int n6 = AppUtils.charWidth(font, array[0]);
            if (AppUtils.isLetter(array[0])) {
                n = 0;
            }
            for (int i = 0; i < array.length; ++i) {
                n4 += n6;
                if (b3) {
                    n3 = this.pageWidth - this.cursorX - this.margin;
                    b3 = false;
                }
                if (i == array.length - 1) {
                    n6 = 0;
                }
                else {
                    n6 = AppUtils.charWidth(font, array[i + 1]);
                    if (!AppUtils.isLetter(array[i]) && AppUtils.isLetter(array[i + 1])) {
                        n = i + 1;
                    }
                    else if (AppUtils.isLetter(array[i]) && !AppUtils.isLetter(array[i + 1])) {
                        n = -1;
                    }
                }
                // Adding the next character would reach the limit, so a break is recorded here.
                if (n4 + n6 >= n3) {
                    if (array2.length - 1 == n2) {
                        array2 = Document.resizeInts(array2, array2.length + (array2.length >> 1), 0);
                    }
                    // Inside a letter run the break goes before the run and i is rewound so the
                    // run is measured again on the next line: a run starting at 6 that overflows
                    // at 9 stores 6 and resumes there.
                    if (n >= 0 && (n != 0 || Math.abs(this.data.itemX[this.data.itemIndex]) > this.margin)) {
                        // A run that starts at index 0 while the text began mid-line stores no
                        // offset; n becomes -2 so the whole item moves and is re-anchored on the
                        // next line.
                        if (n == 0 && Math.abs(this.data.itemX[this.data.itemIndex]) > this.margin) {
                            i = n - 1;
                            n = -2;
                        }
                        else {
                            array2[++n2] = n;
                            i = n - 1;
                        }
                    }
                    else {
                        // With no letter run to protect, or a run starting at 0 with the text at
                        // the margin, the break falls right after the current character.
                        array2[++n2] = i + 1;
                    }
                    this.cursorX += n4;
                    if (i != array.length - 1) {
                        this.breakLine(false, true);
                        if (n == -2) {
                            this.data.itemX[this.data.itemIndex] = (short)(-this.cursorX);
                            this.data.itemY[this.data.itemIndex] = -this.cursorY;
                            this.markParent();
                        }
                        n = -1;
                    }
                    this.growLineHeight(fontHeight);
                    n4 = 0;
                    b3 = true;
                }
                // The last character closes the final segment with an offset equal to the text
                // length.
                if (i == array.length - 1) {
                    if (array2.length - 1 == n2) {
                        array2 = Document.resizeInts(array2, array2.length + (array2.length >> 1), 0);
                    }
                    array2[++n2] = i + 1;
                    this.cursorX += n4;
                    this.cursorX += this.margin;
                    this.growLineHeight(fontHeight);
                    break;
                }
            }
            // Element 0 holds n2 + 1, the used length of the array, so two stored offsets give 3.
            array2[0] = n2 + 1;
            this.data.itemWidth[this.data.itemIndex] = (short)(-this.cursorX);
            this.data.itemHeight[this.data.itemIndex] = -this.cursorY;
        }
        catch (Exception ex) {}
        return array2;
    }
    
    /**
     * Relays out from the stored relayout item. On OutOfMemoryError it calls checkMemory and
     * replays again from item 1. With b true the relayout point is cleared, including one that the
     * replay itself found.
     */
    public final void restoreFocus(final boolean b) {
        if (this.data.relayoutIndex == -1 || this.renderMode == 1) {
            return;
        }
        try {
            this.rewindTo(this.data.relayoutIndex);
        }
        catch (OutOfMemoryError outOfMemoryError) {
            WebClient.browser.checkMemory();
            this.data.relayoutIndex = 1;
            this.rewindTo(this.data.relayoutIndex);
        }
        if (b) {
            this.data.relayoutIndex = -1;
        }
    }
    
    /**
     * Restores the layout state recorded for item i and replays every item from i to count through
     * the normal placement path. Lines after the item's own line are dropped and the colour stack
     * restarts from the default id. Each item is replayed inside its own try block, so one failing
     * item does not stop the rest.
     */
    private void rewindTo(int i) {
        // Absolute values are used because wrapped text stores its position negated.
        this.cursorX = Math.abs(this.data.itemX[i]);
        this.cursorY = Math.abs(this.data.itemY[i]);
        // Bit 2 marks a centred item; if it started in the left half, the cursor returns to the
        // margin so that centring can run again.
        if (AppUtils.hasBits(this.data.itemFlags[i], 2) && this.cursorX < this.pageWidth >> 1) {
            this.cursorX = this.margin;
        }
        final short line = this.data.itemLine[i];
        // The line height is rebuilt from the distance to the next line minus the indent, e.g.
        // lines at 40 and 63 with indent 3 give 20; on the last line the current lineHeight minus
        // the indent is used.
        this.lineHeight = ((line == this.data.lineCount - 1) ? this.lineHeight : (this.data.lineY[line + 1] - this.data.lineY[line])) - this.indent;
        this.data.itemIndex = (short)i;
        this.data.relayoutIndex = -1;
        this.data.lineIndex = line;
        this.data.lineCount = (short)(line + 1);
        this.pendingBreak = false;
        this.lineColor = this.data.defaultId;
        if (this.stack != null) {
            this.stack.removeAllElements();
            this.stack = null;
        }
        this.stack = new Stack();
        this.stack.push(new Integer(this.lineColor));
        if ("ext:lp:lp_navi".equals(this.data.url)) {
            this.margin = 1;
        }
        try {
            this.data.syncData();
            while (i < this.data.count) {
                try {
                    if (this.pendingBreak) {
                        this.markStart();
                        this.pendingBreak = false;
                    }
                    // Bit 16 reopens a box before the item and bit 32 closes it after, so colours
                    // are rebuilt in the same order as the first pass.
                    if (AppUtils.hasBits(this.data.itemFlags[i], 16)) {
                        this.beginBox(Document.idAt(this.data, i));
                    }
                    if (this.pendingBreak) {
                        this.markStart();
                        this.pendingBreak = false;
                    }
                    final byte type = this.data.types[i];
                    final byte subtype = this.data.subtypes[i];
                    // Text records are read back from the data buffer in the order writeChars
                    // writes them: an optional link record int (skipped when the subtype is 0),
                    // colour and two more ints, then the text index and the wrap slot that is
                    // rewritten in place.
                    if (type == 0 || (type == 4 && subtype == 0)) {
                        int n = this.data.offsets[i];
                        if (this.data.subtypes[i] == 0) {
                            n += 4;
                        }
                        n += 8;
                        n += 4;
                        final int textIndex = AppUtils.readInt(this.data.data, n);
                        n += 4;
                        final int wrapSlot = AppUtils.readUShort(this.data.data, n);
                        this.font = this.data.font;
                        this.addText((char[])this.data.texts.elementAt(textIndex), true, wrapSlot, AppUtils.hasBits(this.data.itemFlags[i], 2));
                    }
                    else {
                        // Declared sizes, which updateField sets once an image arrives, replace
                        // the stored size only when both are positive.
                        if (this.data.declaredWidth[i] > 0 && this.data.declaredHeight[i] > 0) {
                            this.data.itemWidth[i] = this.data.declaredWidth[i];
                            this.data.itemHeight[i] = this.data.declaredHeight[i];
                        }
                        this.addItem(this.data.itemWidth[i], this.data.itemHeight[i], AppUtils.hasBits(this.data.itemFlags[i], 2));
                        // The first zero-sized item of subtype 6 found during the replay becomes
                        // the next relayout point.
                        if (this.data.subtypes[i] == 6 && this.data.itemHeight[i] == 0 && this.data.itemWidth[i] == 0 && this.data.relayoutIndex == -1) {
                            this.data.relayoutIndex = (short)i;
                        }
                    }
                    if (AppUtils.hasBits(this.data.itemFlags[i], 32)) {
                        this.endBox();
                    }
                    // Bit 4, set by newLine, replays the line break that followed this item.
                    if (AppUtils.hasBits(this.data.itemFlags[i], 4)) {
                        this.tryFlush();
                    }
                    if (i < this.data.count) {
                        ++this.data.itemIndex;
                    }
                }
                catch (Exception ex) {}
                ++i;
            }
        }
        catch (Exception ex2) {}
        finally {
            // Bit 0x2 of the state is set whether the replay finishes or fails.
            this.data.state |= 0x2;
        }
    }
    
    public final void setTitle(final String u) {
        this.data.title = u;
    }
    
    /**
     * Writes a link record for the URL and then the text that refers to it by offset.
     */
    public final void addLink(final String text, final String url) {
        final int record = this.addRecordWith(-1, -1, false, false, (byte)0, AppUtils.getUtf8Bytes(url));
        this.writeText(text, record);
    }
    
    public final int addLinkTarget(final int card, final boolean b, final byte mode, final byte[] url) {
        return this.addRecordWith(card, -1, false, b, mode, url);
    }
    
    /**
     * An empty or null URL returns -1 and writes nothing. Otherwise the record's offset in the
     * index buffer is taken before writing: a type byte 4, card int, two flags, mode byte, URL
     * bytes and task int. That offset is what text and control records store to point at their
     * target.
     */
    public final int addRecordWith(final int card, final int task, final boolean b, final boolean b2, final byte mode, final byte[] url) {
        if (url == null || url.length == 0) {
            return -1;
        }
        int record = -1;
        try {
            record = this.data.indexBuffer.size();
            this.indexOut.writeByte(4);
            this.indexOut.writeInt(card);
            this.indexOut.writeBoolean(b);
            this.indexOut.writeBoolean(b2);
            this.indexOut.writeByte(mode);
            AppUtils.writeBytes(this.indexOut, url);
            this.indexOut.writeInt(task);
        }
        catch (Exception ex) {}
        return record;
    }
    
    public final void addSpan(final String text, final int record) {
        this.writeText(text, record);
    }
    
    public final void addText(final String text) {
        this.writeText(text, -1);
    }
    
    /**
     * Empty or null text is skipped, so no empty item is created.
     */
    public final void writeText(final String text, final int record) {
        if (text == null || text.length() == 0) {
            return;
        }
        this.writeChars(text.toCharArray(), record);
    }
    
    /**
     * Decodes UTF-8 into the reused scratch buffer and writes the result as a text run for link
     * record n.
     */
    private void writeBytes(final byte[] array, final int n) {
        if (array == null || array.length == 0) {
            return;
        }
        if (this.textBuffer == null) {
            this.textBuffer = new StringBuffer(128);
        }
        else {
            this.textBuffer.setLength(0);
        }
        AppUtils.decodeUtf8(array, 0, array.length, this.textBuffer);
        this.writeChars(AppUtils.toCharArray(this.textBuffer), n);
    }
    
    /**
     * Appends a text item and its payload: the link record when n is not -1, the colour, two zero
     * ints, the index of the characters in data.texts, and finally the wrap slot. The slot is
     * written after layout because addText only produces it there.
     */
    private void writeChars(final char[] array, final int n) {
        if (array == null || array.length == 0) {
            return;
        }
        int addText = -1;
        try {
            if (n == -1) {
                this.appendByte(0);
            }
            else {
                this.writeAt(4, 0);
                this.dataOut.writeInt(n);
            }
            // A link drawn while no pushColor is active takes linkColor; any other run keeps
            // textColor.
            if (n != -1 && this.textColor == -1577058305) {
                this.dataOut.writeInt(this.encodeColor(this.linkColor));
            }
            else {
                this.dataOut.writeInt(this.encodeColor(this.textColor));
            }
            this.dataOut.writeInt(0);
            this.dataOut.writeInt(0);
            if (this.data.texts == null) {
                this.data.texts = new Vector();
            }
            this.dataOut.writeInt(this.data.texts.size());
            this.data.texts.addElement(array);
            addText = this.addText(array, false, -1, false);
            this.dataOut.writeShort(addText);
        }
        catch (Exception ex) {}
    }
    
    /**
     * The two default colours pass through unchanged; any other colour goes through
     * Bookmarks.shiftColorIfSimilar together with the current line colour.
     */
    private final int encodeColor(final int n) {
        if (n == -1577058305 || n == -1560281089) {
            return n;
        }
        return Bookmarks.shiftColorIfSimilar(n, this.lineColor);
    }
    
    public final int addInputField(final byte[] name, final int width, final int height, final int record, final byte[] alt) {
        return this.addInputFieldFull(name, width, height, 0, false, record, alt, false);
    }
    
    /**
     * Returns -1 for a null or empty name or a negative size; otherwise returns the new item
     * index. The payload holds the optional link record, the field index, the alt bytes and a flag
     * byte, followed by the value int when the value is non-zero. Field names are appended in the
     * same order as field indexes, so the written index is the name's position in fieldNames.
     */
    public final int addInputFieldFull(final byte[] name, final int width, final int height, final int value, final boolean b, final int record, final byte[] alt, final boolean noRef) {
        short n5 = -1;
        if (name == null || name.length == 0 || width < 0 || height < 0) {
            return -1;
        }
        try {
            if (record == -1) {
                this.appendByte(6);
            }
            else {
                this.writeAt(4, 6);
                this.dataOut.writeInt(record);
            }
            // A zero-sized field becomes the relayout point when none is pending and the mode is
            // 0, so updateField can give it a size later and restoreFocus can replay from it.
            if (width == 0 && height == 0 && this.data.relayoutIndex == -1 && this.renderMode == 0) {
                this.data.relayoutIndex = this.data.itemIndex;
            }
            if (noRef) {
                // Bit 8 is set on the item when noRef is true.
                this.data.itemFlags[this.data.itemIndex] = (short)AppUtils.setBits(this.data.itemFlags[this.data.itemIndex], 8);
            }
            n5 = this.data.itemIndex;
            this.addItem(width, height, false);
            final int size = this.data.fieldNames.size();
            this.dataOut.writeInt(size);
            this.data.markField(this.data.itemIndex);
            this.data.fieldNames.addElement(AppUtils.readModifiedUtf8(name));
            AppUtils.writeBytes(this.dataOut, alt);
            if (value != 0) {
                this.dataOut.writeByte(1);
                this.dataOut.writeInt(value);
            }
            else {
                this.dataOut.writeByte(0);
            }
        }
        catch (Exception ex) {}
        return n5;
    }
    
    /**
     * Links an arriving image to the fields named by src. A name "id:<src>:<rest>" is renamed to
     * rest, so "id:logo:pic" with src "logo" becomes "pic". Every matching field points at the
     * image's future position in pageItems, which is why the image is appended only after the
     * loop. Plain matches whose item has no positive size also get the image's declared size,
     * which rewindTo applies later.
     */
    public final void updateField(final String src, final byte[] image, final int width, final int height) {
        try {
            for (int size = this.data.fieldNames.size(), i = 0; i < size; ++i) {
                final String key = (String)this.data.fieldNames.elementAt(i);
                if (key.startsWith("id:")) {
                    final String s2 = key.substring(3);
                    final String substring = s2.substring(s2.indexOf(":") + 1);
                    if (src.equals(s2.substring(0, s2.indexOf(":")))) {
                        this.data.fieldNames.setElementAt(substring, i);
                        this.data.fieldValueIndex[i] = (short)this.data.pageItems.size();
                    }
                }
                else if (src.equals(key)) {
                    this.data.fieldValueIndex[i] = (short)this.data.pageItems.size();
                    final int n3 = this.data.slotIds[i];
                    if (this.data.itemWidth[n3] <= 0 || this.data.itemHeight[n3] <= 0) {
                        this.data.declaredWidth[n3] = (short)width;
                        this.data.declaredHeight[n3] = (short)height;
                    }
                    // Scanning stops at the first plain match once slotCount equals fieldCapacity.
                    if (this.data.fieldCapacity == this.data.slotCount) {
                        break;
                    }
                }
            }
            this.data.pageItems.addElement(image);
        }
        catch (Exception ex) {}
    }
    
    public final int addTriple(final byte[] href, final byte[] enctype, final byte[] charset, final byte method, final byte mode) {
        return this.addTripleFull(href, enctype, charset, method, mode, (byte)1);
    }
    
    /**
     * Adds an element of type 3 that has no layout item: three byte parts and three parameter
     * bytes. Returns its index in data.elements; addTriple always passes 1 as the last byte.
     */
    public final int addTripleFull(final byte[] href, final byte[] enctype, final byte[] charset, final byte method, final byte mode, final byte sendReferer) {
        final Element element = new Element((byte)3);
        element.parts.addElement(href);
        element.parts.addElement(enctype);
        element.parts.addElement(charset);
        element.params[0] = method;
        element.params[1] = mode;
        element.params[2] = sendReferer;
        final int size = this.data.elements.size();
        this.data.elements.addElement(element);
        return size;
    }
    
    /**
     * Adds an element of type 41 with three null parts and no layout item, and sets the document
     * status to 20003 when it is still 0.
     */
    public final int addBreakMarker() {
        final Element element = new Element((byte)41);
        element.parts.addElement(null);
        element.parts.addElement(null);
        element.parts.addElement(null);
        final int size = this.data.elements.size();
        this.data.elements.addElement(element);
        if (this.data.status == 0 && !AppUtils.isErrorCode(this.data.status)) {
            this.data.status = 20003;
        }
        return size;
    }
    
    /**
     * Decodes the value bytes (a decoding failure leaves it null) and adds a one-row field with
     * maximum length 1024 and the full available width.
     */
    public final int addLink(final byte[] array, final byte[] array2, final byte[] array3) {
        String modifiedUtf8 = null;
        try {
            modifiedUtf8 = AppUtils.readModifiedUtf8(array2);
        }
        catch (Exception ex) {}
        return this.addLinkFull(array, modifiedUtf8, array3, 1, -1, 1024, 0, -1, -1, false, false, 0, (byte)1);
    }
    
    /**
     * Rows are clamped to 1..5, and a non-positive count with subtype 18 becomes 3. A maximum
     * length that is non-positive or above 8192 becomes 8192 and is stored big-endian in params 2
     * and 3, so 1024 gives 4 and 0.
     */
    public final int addLinkFull(final byte[] name, final String value, final byte[] target, final int rows, final int n2, final int maxLength, final int subtype, final int ownerId, final int refId, final boolean disabled, final boolean readOnly, final int formatFlags, final byte b) {
        int n5 = rows;
        if (n5 <= 0 && subtype == 18) {
            n5 = 3;
        }
        if (n5 <= 0) {
            n5 = 1;
        }
        if (n5 > 5) {
            n5 = 5;
        }
        int n6 = maxLength;
        if (n6 <= 0 || n6 > 8192) {
            n6 = 8192;
        }
        final Element element = new Element((byte)12, (byte)subtype);
        element.name = name;
        element.value = value;
        element.valueBytes = AppUtils.getUtf8Bytes(value);
        element.target = target;
        element.ownerId = ownerId;
        element.refId = refId;
        element.disabled = disabled;
        element.readOnly = readOnly;
        element.params[0] = (byte)n5;
        element.params[1] = (byte)n2;
        element.params[2] = (byte)(n6 >> 8);
        element.params[3] = (byte)n6;
        AppUtils.writeInt(element.params, 4, formatFlags);
        this.writeAt(12, subtype);
        this.data.itemElement[this.data.itemIndex] = (short)this.data.elements.size();
        this.data.elements.addElement(element);
        final int fontHeight = AppUtils.getFontHeight(this.fontIndex);
        int n7 = this.pageWidth;
        // With b equal to 0 the field uses only what is left of the line: page 240, margin 3 and
        // cursor 100 give 240 - 100 + 3 - 6 - 1 = 136; a result of 1 or less breaks the line and
        // uses the full 233.
        if (b == 0) {
            n7 = n7 - this.cursorX + this.margin;
            element.active = true;
        }
        int n8;
        if ((n8 = n7 - (this.margin << 1) - 1) <= 1) {
            this.breakLine(false, true);
            n8 = this.pageWidth - (this.margin << 1) - 1;
        }
        // Each row is the font height plus 6, with 2 more added overall, so two rows of a 16-pixel
        // font give a height of 46.
        final int n9 = n5 * (fontHeight + 6);
        this.addItem(n8, n9 + 2, false);
        return -1;
    }
    
    /**
     * Adds a one-row, full-width element of subtype 136 whose params array is replaced by the
     * UTF-8 bytes of the label s.
     */
    private int addLinkWithLabel(final byte[] array, final String value, final byte[] target, final String s) {
        final Element element = new Element((byte)12, (byte)136);
        element.name = array;
        element.value = value;
        try {
            element.params = AppUtils.getUtf8Bytes(s);
        }
        catch (Exception ex) {}
        element.target = target;
        element.ownerId = -1;
        this.writeAt(12, 136);
        this.data.itemElement[this.data.itemIndex] = (short)this.data.elements.size();
        this.data.elements.addElement(element);
        final int fontHeight = AppUtils.getFontHeight(this.fontIndex);
        final int n = this.pageWidth - (this.margin << 1) - 1;
        final int n2 = 1 * (fontHeight + 6);
        this.addItem(n, n2 + 2, false);
        return -1;
    }
    
    /**
     * An empty or undecodable value falls back to "on". active and initialActive both start from
     * checked, so the initial state can be restored later. The item is always 14 by 14.
     */
    public final int addFormItem(final byte[] name, final byte[] value, final int ownerId, final boolean checked, final int type, final byte[] target, final boolean disabled, final boolean required) {
        String fallback = "on";
        final Element element = new Element((byte)12, (byte)type);
        element.name = name;
        try {
            element.value = AppUtils.readModifiedUtf8(value);
        }
        catch (Exception ex) {}
        if (AppUtils.isEmpty(element.value)) {
            element.value = fallback;
        }
        element.valueBytes = value;
        element.target = target;
        element.ownerId = ownerId;
        element.active = checked;
        element.initialActive = checked;
        element.disabled = disabled;
        element.required = required;
        this.writeAt(12, type);
        this.data.itemElement[this.data.itemIndex] = (short)this.data.elements.size();
        this.data.elements.addElement(element);
        this.addItem(14, 14, false);
        return -1;
    }
    
    public final int addTextInput(final byte[] name, final byte[] value, final int ownerId, final byte[] target) {
        return this.addImage(name, value, ownerId, 4, target);
    }
    
    /**
     * Returns the item index. The shown text is the label, else the value, else for types 4 and 28
     * messages[1] and for type 5 messages[2]; in mode 1 these fallbacks are skipped. The width is
     * the text width plus 30, capped at the page width minus both margins.
     */
    public final int addImage(final byte[] name, final byte[] value, final int ownerId, final int type, final byte[] target) {
        final Element element = new Element((byte)12, (byte)type);
        element.name = name;
        try {
            element.value = AppUtils.readModifiedUtf8(value);
        }
        catch (Exception ex) {}
        try {
            element.label = AppUtils.readModifiedUtf8((byte[])null);
        }
        catch (Exception ex2) {}
        String s;
        if (AppUtils.isEmpty(s = element.label) && this.renderMode != 1) {
            s = element.value;
        }
        if (AppUtils.isEmpty(s) && this.renderMode != 1) {
            if (type == 4 || type == 28) {
                s = (element.label = WebClient.messages[1]);
            }
            else if (type == 5) {
                s = (element.label = WebClient.messages[2]);
            }
        }
        element.target = target;
        element.ownerId = ownerId;
        element.valueBytes = AppUtils.getUtf8Bytes(element.value);
        int n3 = AppUtils.stringWidth(this.fontIndex, s) + 30;
        final int n4 = AppUtils.getFontHeight(this.fontIndex) + 6;
        final int n5 = this.pageWidth - (this.margin << 1);
        if (n3 > n5) {
            n3 = n5;
        }
        this.writeAt(12, type);
        final short r = this.data.itemIndex;
        this.data.itemElement[this.data.itemIndex] = (short)this.data.elements.size();
        this.data.elements.addElement(element);
        this.addItem(n3, n4, false);
        return r;
    }
    
    /**
     * Registers an element of subtype 7 without any layout item and returns its element index.
     */
    public final int addMarker(final byte[] name, final byte[] value, final int ownerId, final byte[] target) {
        final Element element = new Element((byte)12, (byte)7);
        element.name = name;
        element.target = target;
        element.valueBytes = value;
        element.ownerId = ownerId;
        try {
            element.value = AppUtils.readModifiedUtf8(value);
        }
        catch (Exception ex) {}
        final int size = this.data.elements.size();
        this.data.elements.addElement(element);
        return size;
    }
    
    /**
     * Like addInputFieldFull but without a link record or value: it returns -1 for a null or empty
     * field name in array3 or a negative size, and a zero size becomes the relayout point when
     * none is pending. An element of subtype 8 is then attached to the placed item.
     */
    public final int addUpload(final int n, final byte[] array, final byte[] array2, final byte[] array3, final byte[] array4, final int n2, final int n3) {
        short n4 = -1;
        if (array3 == null || array3.length == 0 || n2 < 0 || n3 < 0) {
            return -1;
        }
        try {
            this.writeAt(12, 8);
            if (n2 == 0 && n3 == 0 && this.data.relayoutIndex == -1) {
                this.data.relayoutIndex = this.data.itemIndex;
            }
            n4 = this.data.itemIndex;
            this.addItem(n2, n3, false);
            final int size = this.data.fieldNames.size();
            this.dataOut.writeInt(size);
            this.data.markField(this.data.itemIndex);
            this.data.fieldNames.addElement(AppUtils.readModifiedUtf8(array3));
            AppUtils.writeBytes(this.dataOut, array4);
            final Element element = new Element((byte)12, (byte)8);
            element.name = array;
            element.target = array2;
            element.ownerId = n;
            this.data.itemElement[this.data.itemIndex] = (short)this.data.elements.size();
            this.data.elements.addElement(element);
        }
        catch (Exception ex) {}
        return n4;
    }
    
    /**
     * Builds the option triple {label, UTF-8 value bytes, Boolean selected} that addSelect and
     * addSelectBox read by position.
     */
    public static final Object[] createOption(final String label, final String value, final boolean selected) {
        Object[] array = null;
        try {
            array = new Object[] { label, AppUtils.getUtf8Bytes(value), new Boolean(selected) };
        }
        catch (Exception ex) {}
        return array;
    }
    
    /**
     * Single choice stores one selected index, and -1 becomes 0 when options exist; multiple
     * choice stores one flag per option from each option's Boolean. initialSelected copies the
     * starting selection. The width is textWidth plus 30, held between 30 and the usable width, so
     * 250 on a 234-pixel page gives 234.
     */
    public final int addSelect(final byte[] name, final byte[] target, final boolean multiple, final boolean disabled, final int ownerId, final byte selectedIndex, final Vector vector, final int textWidth) {
        final Element element = new Element((byte)12, (byte)14);
        element.name = name;
        element.target = target;
        element.params[0] = (byte)(multiple ? 1 : 0);
        element.disabled = disabled;
        element.ownerId = ownerId;
        element.refId = -1;
        vector.trimToSize();
        element.options = vector;
        if (!multiple) {
            byte b2 = selectedIndex;
            if (b2 == -1 && vector.size() > 0) {
                b2 = 0;
            }
            element.selected = new byte[] { b2 };
        }
        else {
            element.selected = new byte[vector.size()];
            for (int i = 0; i < element.selected.length; ++i) {
                if ((Boolean)((Object[])element.options.elementAt(i))[2]) {
                    element.selected[i] = 1;
                }
            }
        }
        element.initialSelected = new byte[element.selected.length];
        System.arraycopy(element.selected, 0, element.initialSelected, 0, element.initialSelected.length);
        int n2 = this.pageWidth - (this.margin << 1);
        final int n3 = AppUtils.getFontHeight(this.fontIndex) + 5;
        int n4 = textWidth + 20 + 10;
        if (n4 > n2) {
            n4 = n2;
        }
        if (n4 < 30) {
            n4 = 30;
        }
        this.writeAt(12, 14);
        this.data.itemElement[this.data.itemIndex] = (short)this.data.elements.size();
        this.data.elements.addElement(element);
        this.addItem(n4, n3, false);
        return -1;
    }
    
    /**
     * Preselects the first option whose value bytes equal array2; with no match a single choice
     * keeps b. The width is measured from the selected option's label (option 0 for multiple
     * choice), then clamped to between 30 and the usable width as in addSelect.
     */
    public final int addSelectBox(final byte[] array, final byte[] array2, final boolean multiple, final int ownerId, final int refId, final byte b, final Vector vector) {
        final Element element = new Element((byte)12, (byte)14);
        element.name = array;
        element.params[0] = (byte)(multiple ? 1 : 0);
        element.ownerId = ownerId;
        element.refId = refId;
        vector.trimToSize();
        element.options = vector;
        if (multiple) {
            element.selected = new byte[vector.size()];
        }
        else {
            element.selected = new byte[] { b };
        }
        try {
            int n = -1;
            for (int j = 0; j < element.options.size(); ++j) {
                if (AppUtils.bytesEqual((byte[])((Object[])element.options.elementAt(j))[1], array2)) {
                    n = j;
                    break;
                }
            }
            if (n != -1) {
                if (multiple) {
                    element.selected[n] = 1;
                }
                else {
                    element.selected[0] = (byte)n;
                }
            }
        }
        catch (Exception ex) {}
        element.initialSelected = new byte[element.selected.length];
        System.arraycopy(element.selected, 0, element.initialSelected, 0, element.initialSelected.length);
        final byte selectedIndex = multiple ? 0 : element.selected[0];
        String s = null;
        if (selectedIndex >= 0 && selectedIndex < element.options.size()) {
            s = (String)((Object[])element.options.elementAt(selectedIndex))[0];
        }
        final int stringWidth = AppUtils.stringWidth(this.font, s);
        int n2 = this.pageWidth - (this.margin << 1);
        final int n3 = AppUtils.getFontHeight(this.fontIndex) + 5;
        int n4 = stringWidth + 20 + 10;
        if (n4 > n2) {
            n4 = n2;
        }
        if (n4 < 30) {
            n4 = 30;
        }
        this.writeAt(12, 14);
        this.data.itemElement[this.data.itemIndex] = (short)this.data.elements.size();
        this.data.elements.addElement(element);
        this.addItem(n4, n3, false);
        return -1;
    }
    
    /**
     * Besides breaking, sets bit 4 on the last item so that rewindTo repeats this break when it
     * replays that item.
     */
    public final void newLine() {
        this.breakLine(false, false);
        if (this.data != null && this.data.itemIndex >= 0) {
            this.data.itemFlags[this.data.itemIndex] = (short)AppUtils.setBits(this.data.itemFlags[this.data.itemIndex], 4);
        }
    }
    
    /**
     * Places a full-width item 1 pixel high; its payload can follow addItem because appendByte
     * already recorded the offset.
     */
    public final void addHorizontalRule() {
        this.appendByte(27);
        this.addItem(this.pageWidth, 1, false);
        try {
            this.dataOut.writeInt(1);
            this.dataOut.writeInt(0);
            this.dataOut.writeInt(65793);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Every value is pushed, but a zero one keeps the current colour, which lets endBox skip it.
     * The line then breaks if it has content, and the colour is stamped on the line now current.
     */
    public final void beginBox(final int color) {
        try {
            this.stack.push(new Integer(color));
            if (color != 0) {
                this.lineColor = color;
            }
            this.tryFlush();
            this.markLineColor();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Pops the innermost box and restores the colour in effect before it; any failure falls back
     * to the document default, and the line is broken and re-stamped as in beginBox.
     */
    public final void endBox() {
        try {
            if (!this.stack.empty()) {
                this.stack.pop();
            }
            // nearest non-zero id still on the stack, else the document default
            int n = this.stack.size() - 1;
            while (n >= 0 && ((Integer)this.stack.elementAt(n)).intValue() == 0) {
                --n;
            }
            this.lineColor = (n >= 0) ? ((Integer)this.stack.elementAt(n)).intValue() : this.data.defaultId;
        }
        catch (Exception ex) {
            this.lineColor = this.data.defaultId;
        }
        this.breakLine(false, false);
        this.markLineColor();
    }
    
    /**
     * The element type (byte)-120 and the item type 136 store the same byte. Bit 0 of the bookmark
     * flags selects the subtype, and the row spans the usable width with the font height plus 6.
     */
    public final void addBookmark(final Bookmark bookmark) {
        final byte b;
        final Element element = new Element((byte)-120, b = (byte)(bookmark.flags & 0x1));
        element.value = bookmark.name;
        element.target = AppUtils.getUtf8Bytes(bookmark.url);
        element.ownerId = bookmark.id;
        element.refId = bookmark.parentId;
        element.params[0] = bookmark.flags;
        final int n = this.pageWidth - (this.margin << 1);
        final int n2 = AppUtils.getFontHeight(this.fontIndex) + 6;
        this.writeAt(136, b);
        this.data.itemElement[this.data.itemIndex] = (short)this.data.elements.size();
        this.data.elements.addElement(element);
        this.addItem(n, n2, false);
    }
    
    /**
     * Adds a full-width row of subtype 31 when b is true and 30 otherwise, holding o as its only
     * option.
     */
    public final void addToggle(final Object o, final boolean b) {
        final int n = b ? 31 : 30;
        final Element element = new Element((byte)12, (byte)n);
        final Vector l = new Vector(1);
        l.addElement(o);
        element.options = l;
        final int n2 = this.pageWidth - (this.margin << 1);
        final int n3 = AppUtils.getFontHeight(this.fontIndex) + 5;
        this.writeAt(12, n);
        this.data.itemElement[this.data.itemIndex] = (short)this.data.elements.size();
        this.data.elements.addElement(element);
        this.addItem(n2, n3, false);
    }
    
    /**
     * The whole string is lowercased and then split at the first '|' into a command and its
     * argument, so the argument is lowercased too. Unknown commands do nothing.
     */
    public final void handleCommand(String substring) {
        if (substring == null) {
            return;
        }
        String lowerCase = substring.toLowerCase();
        substring = "";
        final int index = lowerCase.indexOf(124);
        if (index != -1) {
            substring = lowerCase.substring(index + 1, lowerCase.length());
            lowerCase = lowerCase.substring(0, index);
        }
        if ("search_box".equals(lowerCase)) {
            // The search box is an always-editable one-row field named by the argument bytes, with
            // width parameter 40 and maximum length 150.
            this.addLinkFull(substring.getBytes(), WebClient.messages[3], (byte[])null, 1, 40, 150, 0, 1, -1, false, false, 0, (byte)0);
            return;
        }
        if ("url_box".equals(lowerCase)) {
            this.addUipLink();
            return;
        }
        if ("history_rec".equals(lowerCase)) {
            this.addHistory();
            return;
        }
        if (!"traffic_stat".equals(lowerCase)) {
            return;
        }
        this.newLine();
        this.writeText(new StringBuffer().append(WebClient.messages[9]).append(AppUtils.formatSize(BrowserCanvas.totalTraffic)).toString(), -1);
    }
    
    /**
     * Adds a labelled row whose name and target are both "ext:uip" and whose value is the current
     * URL.
     */
    public final void addUipLink() {
        final byte[] utf8Bytes = AppUtils.getUtf8Bytes("ext:uip");
        this.addLinkWithLabel(utf8Bytes, BrowserCanvas.currentUrl, utf8Bytes, WebClient.messages[2]);
    }
    
    /**
     * Walks the history from the end, so the newest entry comes first. Each line is a plain ">>",
     * then the name cut to fit the rest of the line less 24 pixels and linked to the entry's URL,
     * then a line break.
     */
    public final void addHistory() {
        for (int n2 = Bookmarks.historyEntries.size() - 1; n2 >= 0; --n2) {
            final Bookmark bookmark = (Bookmark)Bookmarks.historyEntries.elementAt(n2);
            final String truncateText = AppUtils.truncateText(bookmark.name, this.pageWidth - 24 - this.cursorX, this.font, "..");
            final byte[] utf8Bytes = AppUtils.getUtf8Bytes(">>");
            this.writeBytes(utf8Bytes, -1);
            this.writeBytes(AppUtils.getUtf8Bytes(truncateText), this.addRecordWith(-1, -1, false, false, bookmark.flags, AppUtils.getUtf8Bytes(bookmark.url)));
            this.newLine();
        }
    }
    
    /**
     * Case 1 puts its message on a line of its own, case 2 picks its message by device type, and
     * case 16 writes one message; any other value only breaks the line, and the final break
     * happens only if the line has content.
     */
    public final void addMenuItem(final int n) {
        switch (n) {
            case 1: {
                this.breakLine(false, false);
                this.writeText(WebClient.messages[49], -1);
                this.breakLine(false, false);
                break;
            }
            case 2: {
                if (AppUtils.deviceType != 0) {
                    this.writeText(WebClient.messages[48], -1);
                    break;
                }
                this.writeText(WebClient.messages[50], -1);
                break;
            }
            case 16: {
                this.writeText(WebClient.messages[51], -1);
                break;
            }
        }
        this.breakLine(false, false);
    }
    
    public final void clearTextBuffer() {
        if (this.textBuffer != null) {
            this.textBuffer.setLength(0);
            this.textBuffer = null;
        }
    }
    
    /**
     * Places text at a given position instead of flowing it. The payload follows the writeChars
     * layout, with the font index as the third int. A zero width or height is measured from that
     * font, and the text is registered as a single unwrapped segment {0}.
     */
    public final void addTextBlock(final int x, final int y, int stringWidth, int fontHeight, final byte[] text, final int color, final int style, final int size, final int record) {
        try {
            if (record == -1) {
                this.appendByte(0);
            }
            else {
                this.writeAt(4, 0);
                this.dataOut.writeInt(record);
            }
            this.dataOut.writeInt(color);
            this.dataOut.writeInt(0);
            this.dataOut.writeInt(AppUtils.fontIndexFor(style, size));
            if (this.data.texts == null) {
                this.data.texts = new Vector();
            }
            this.dataOut.writeInt(this.data.texts.size());
            final char[] bytesToChars = AppUtils.bytesToChars(text);
            this.data.texts.addElement(bytesToChars);
            if (stringWidth == 0) {
                stringWidth = AppUtils.charsWidth(AppUtils.fontIndexFor(style, size), bytesToChars);
            }
            if (fontHeight == 0) {
                fontHeight = AppUtils.getFontHeight(AppUtils.fontIndexFor(style, size));
            }
            this.recordMetrics(x, y, stringWidth, fontHeight);
            this.dataOut.writeShort(this.data.addWrap(this.data.itemIndex, new int[] { 0 }));
        }
        catch (Exception ex) {}
    }
    
    /**
     * Places a type 11 item at absolute coordinates with the colour as its payload.
     */
    public final void addColoredBox(final int color, final int x, final int y, final int width, final int height) {
        this.appendByte(11);
        this.recordMetrics(x, y, width, height);
        try {
            this.dataOut.writeInt(color);
        }
        catch (Throwable t) {}
    }
    
    /**
     * Chains element markers: the previous marker's itemElement is set to this marker's item
     * index, and this marker becomes prevIndex. Because prevIndex is updated before recordMetrics,
     * the marker's own position stays absolute while later items are placed relative to it.
     */
    public final void addElementMarker(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final short prevIndex = this.prevIndex;
        this.appendByte(14);
        this.prevIndex = this.data.itemIndex;
        if (prevIndex != -1) {
            this.data.itemElement[prevIndex] = this.prevIndex;
        }
        this.recordMetrics(n, n2, n3, n4);
        try {
            this.dataOut.writeByte(n5);
            this.dataOut.writeShort(n6);
        }
        catch (Throwable t) {}
    }
    
    /**
     * Places a type 13 item at absolute coordinates; its payload is two bytes, a short and the
     * given byte array.
     */
    public final void addElementBox(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final byte[] array) {
        this.appendByte(13);
        this.recordMetrics(n, n2, n3, n4);
        try {
            this.dataOut.writeByte(n5);
            this.dataOut.writeByte(n6);
            this.dataOut.writeShort(n7);
            AppUtils.writeBytes(this.dataOut, array);
        }
        catch (Throwable t) {}
    }
    
    /**
     * Places an item with no payload; type 130 is stored as the byte -126.
     */
    public final void addBox(final int x, final int y, final int width, final int height) {
        this.appendByte(130);
        this.recordMetrics(x, y, width, height);
    }
    
    /**
     * Appends an item of type 12, subtype 6, without placing it or moving the cursor.
     */
    public final void addLineBreak() {
        this.writeAt(12, 6);
    }
    
    /**
     * Places the current item at absolute coordinates, offset by the last marker's position: a
     * marker at (10, 20) puts a box given as (5, 5) at (15, 25). The low bit of the marker's first
     * payload byte decides the visible size; when it is set, or when no marker exists yet, width
     * and height are stored as 0 and only the declared sizes keep the real values.
     */
    public final void recordMetrics(final int x, final int y, final int width, final int height) {
        this.markParent();
        int n5 = 0;
        int n6 = 0;
        boolean b = true;
        if (this.prevIndex != -1) {
            if (this.data.itemIndex != this.prevIndex) {
                n5 = this.data.itemX[this.prevIndex];
                n6 = this.data.itemY[this.prevIndex];
            }
            // Called before data.data is read, as finishPage and rewindTo also do before using the
            // document's data.
            this.data.syncData();
            b = ((this.data.data[this.data.offsets[this.prevIndex]] & 0x1) != 0x0);
        }
        this.data.itemX[this.data.itemIndex] = (short)(x + n5);
        this.data.itemY[this.data.itemIndex] = y + n6;
        this.data.itemWidth[this.data.itemIndex] = (b ? 0 : ((short)width));
        this.data.itemHeight[this.data.itemIndex] = (b ? 0 : height);
        this.data.declaredWidth[this.data.itemIndex] = (short)width;
        this.data.declaredHeight[this.data.itemIndex] = height;
        // Content height grows to the item's bottom plus 4 and never exceeds maxHeight; a marker
        // does not update it when it places itself.
        if (this.data.itemIndex != this.prevIndex) {
            this.data.contentHeight = Math.min(this.maxHeight, Math.max(y + n6 + height + 4, this.data.contentHeight));
        }
    }
    
    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
