/*
 * Holds one loaded page. Its main store is a set of parallel per-element arrays indexed 0..count-1
 * for type, flags, position, size, colour and style. It also keeps several small lookup
 * structures: an int key/value list in pairs, a Vector of int[] pairs, a short-key stack and slot
 * lists, plus raw byte items such as images. The helpers resizeInts, resizeShorts and resizeBytes
 * return a larger copy with the new cells pre-filled, usually with -1 so unused slots read as
 * absent. trimAll later cuts everything back to the used length, and reset drops it all so the
 * object can be reused. Images are decoded lazily from pageItems by loadImage, which retries after
 * asking the browser to free other images when memory runs out.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Document
{

    String title = null;
    String subtitle = null;
    boolean dirty = false;
    byte flags = 0;
    byte statusBits = (byte) 2;
    int fontHeight;
    int scrollPos = 0;
    int lineCount = 0;
    short activeIndex = -1;
    short pendingIndex = -1;
    /**
     * Bit 1 of tier makes saveBuffers close the buffers after copying them; reset sets tier back
     * to 0.
     */
    byte tier = (byte) 0;
    int defaultValue = 0xbbffffff; // returned by resolveValue when no pair matches
    /**
     * dataBuffer and indexBuffer are open streams whose contents saveBuffers copies into dataBytes
     * and indexBytes; reset closes both.
     */
    ByteBuffer dataBuffer = null;
    byte[] dataBytes = null;
    ByteBuffer indexBuffer = null;
    byte[] indexBytes = null;
    short count = 0; // Number of elements on page
    short lastIndex = -1;
    /**
     * The arrays below are parallel: index i in each describes the same element, only the first
     * count entries are used, and ensureCapacity grows them all together.
     */
    byte[] typeCodes = null;
    byte[] flagCodes = null;
    short[] xStarts = null;
    int[] yStarts = null;
    short[] widths = null;
    int[] heights = null;
    short[] colors = null;
    int[] offsets = null;
    int[] targets = null;
    short[] styles = null;
    short[] elementIds = null;
    short[] alignments = null;
    /**
     * reset empties this table and then replaces it with a new one.
     */
    public Hashtable entryMap = new Hashtable();
    public Hashtable extraMap = null;
    private short stackTop = -1; // Current position in state stack
    /**
     * Parallel with stackValues; pushEntry doubles both once stackTop reaches the last slot.
     */
    short[] stackKeys = new short[10];
    Object[] stackValues = new Object[10];
    short tableSize = 0;
    short savedIndex = -1;
    int[] keyTable = null;
    int[] valueTable = null;
    short[] flagTable = null;
    short slotCount = 0;// Number of used slots
    short stepCount = 0;
    /**
     * pageItems holds the raw encoded bytes read by decodeImage; an entry becomes null once its
     * bytes fail to decode.
     */
    Vector pageItems = null;
    Vector pageLinks = null;
    short[] slotFlags = null;
    short[] slotIds = null;
    /**
     * Holds Element objects, reached through elementIds in valueAt.
     */
    Vector elements = null;
    String lastUrl = null;
    byte mode = (byte) 0;
    short depth = 0;
    byte flag = 0;
    /**
     * Each element is an int[] with the key at 0 and the value at 1, read by resolveValue.
     */
    Vector pairList = null;
    short[] keyIds = null;
    public Vector extraList = null;
    public int selectedId = -1;
    public short hintId = -1;
    public short tagId = -1;
    public int hitCount = 0;
    public short focusIndex = -1;
    public Vector tempList = null;
    String displayTitle = null;
    byte encoding = (byte) 0;
    String[] names = null;
    String[] values = null;
    String[] labels = null;
    String[] hints = null;
    String[] tags = null;
    byte kindCode = 0;
    String baseUrl = null;
    private int[] pairs = null;// [0] holds the used length, key/value pairs follow from index 2
    public int cachedIndex = -1;
    /**
     * bounds[0] and bounds[1] are a start and an end: usedCount is their difference, and
     * remainingCapacity measures from bounds[1] to BrowserCanvas.limits[0]; reset restores {0,
     * barHeight}.
     */
    int[] bounds = {0, BrowserCanvas.barHeight};

    public final int findValue(int key)
    {
        // Key 0 is never searched and always reports not found.
        if (key == 0)
        {
            return -1;
        }
        // Scans from the newest pair back to index 2, so a key added twice returns its later
        // value; with pairs[0] == 4 the keys at 4 and then at 2 are checked. A missing key gives
        // -1, which cannot be told apart from a stored -1. pairs must already exist.
        for (int idx = pairs[0]; idx >= 2; idx -= 2)
        {
            if (pairs[idx] == key)
            {
                return pairs[idx + 1];
            }
        }
        return -1;
    }

    /**
     * Requires pairs to have been created by ensurePairCapacity. Each call appends the key and
     * then the value after the header and raises pairs[0] by 2.
     */
    public final void addPair(int key, int value)
    {
        if (pairs.length <= pairs[0] + 2)
        {
            // For example, a 16-int array grows to 32 and a 1024-int array grows to 1536.
            ensurePairCapacity(pairs.length >= 1024 ? pairs.length + (pairs.length >> 1) : pairs.length << 1);// From 1024 entries on grow by half, otherwise double
        }
        pairs[2 + pairs[0]++] = key;
        pairs[2 + pairs[0]++] = value;
    }

    /**
     * Replaces pairs with a copy of the given length, so size must be at least the current length;
     * new cells read -1.
     */
    public final void ensurePairCapacity(int size)
    {
        pairs = resizeInts(pairs, size, -1);// Set new capacity, init in buffer to -1
        if (pairs[0] == -1)// A fresh array is filled with -1; start the count at 0
        {
            pairs[0] = 0;
        }
    }

    public final int remainingCapacity()
    {
        // The result goes negative once bounds[1] passes BrowserCanvas.limits[0].
        return BrowserCanvas.limits[0] - bounds[1];
    }

    public final int usedCount()
    {
        return bounds[1] - bounds[0];
    }

    public final void addFlags(int value)
    {// set flag
        this.flags |= value;
    }

    // Copies the open buffers into byte arrays
    public final void saveBuffers()
    {
        // When tier has bit 1, both buffers are copied, closed and dropped. Otherwise only copies
        // are taken and the buffers stay open, so a later call refreshes the byte arrays.
        if (AppUtils.hasBits(this.tier, 1))
        {// Also closes the buffers
            try
            {
                if (this.dataBuffer != null)
                {
                    this.dataBytes = this.dataBuffer.toByteArray();
                    this.dataBuffer.close();
                    this.dataBuffer = null;
                }
                if (this.indexBuffer != null)
                {
                    this.indexBytes = this.indexBuffer.toByteArray();
                    this.indexBuffer.close();
                    this.indexBuffer = null;
                }
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            if (this.dataBuffer != null)
            {
                this.dataBytes = this.dataBuffer.toByteArray();
            }
            if (this.indexBuffer != null)
            {
                this.indexBytes = this.indexBuffer.toByteArray();
            }
        }
    }

    // Grow document tables to desired length with default values
    public final void growTables(int size)
    {
        // Nothing happens unless size exceeds tableSize; new cells in all three tables start at
        // -1.
        if (size <= this.tableSize)
        {
            return;
        }
        this.keyTable = resizeInts(this.keyTable, size, -1);
        this.valueTable = resizeInts(this.valueTable, size, -1);
        this.flagTable = resizeShorts(this.flagTable, size, -1);
        // Requests a collection so the replaced arrays can be reclaimed at once.
        System.gc();
    }

    /**
     * Creates an array of the same type with the given length and copies the first length
     * elements; trimAll uses it to shrink. Unsupported array types give null, and a copy that
     * throws is ignored, which leaves the new array zeroed.
     */
    private static final Object resizeArray(Object source, int length)
    {
        Object result = null; // Array to hold resized copy
        if (source instanceof byte[])
        {
            result = new byte[length];
        }
        else if (source instanceof short[])
        {
            result = new short[length];
        }
        else if (source instanceof int[])
        {
            result = new int[length];
        }
        else if (source instanceof long[])
        {
            result = new long[length];
        }
        if (result == null)
        {
            return null;
        }
        try
        { // Copy elements from original array to fit size of new
            System.arraycopy(source, 0, result, 0, length);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Returns a new array of length cells prefilled with fill, with source copied to the front;
     * length must be at least source.length or arraycopy throws. Example: resizeInts({5, 7}, 4,
     * -1) gives {5, 7, -1, -1}.
     */
    public static final int[] resizeInts(int[] source, int length, int fill)
    {
        int[] result; // Array holding resized contents
        int[] intArray = result = new int[length];
        // A new int array already holds zeros, so filling is skipped for 0.
        if (fill != 0)
        {
            AppUtils.fillInts(intArray, fill);// Fill array with value
        }
        if (source != null)
        {// If source is not null
            System.arraycopy(source, 0, result, 0, source.length);// Copy source into result
        }
        return result;
    }

    /**
     * Same contract as resizeInts, for shorts; fill is narrowed to short.
     */
    public static final short[] resizeShorts(short[] source, int length, int fill)
    {
        short[] result; // Array to hold resized contents
        short[] shortArray = result = new short[length];
        if (fill != 0)
        {// Fill array with value
            AppUtils.fillShortsWith(shortArray, (short) fill);
        }
        if (source != null)
        {// Copy existing values
            System.arraycopy(source, 0, result, 0, source.length);
        }
        return result;
    }

    private static byte[] resizeBytes(byte[] source, int length)
    {
        byte[] result; // Array to hold resized contents
        byte[] byteArray = result = new byte[length];
        // Unlike the other helpers, this one always fills new bytes with -1.
        AppUtils.fillBytes(byteArray, (byte) -1);
        if (source != null)
        {// Source must be non null
            System.arraycopy(source, 0, result, 0, source.length);
        }
        return result;
    }

    // Ensure the document element arrays are large enough to hold at least size elements
    public final void ensureCapacity(int size)
    {// Skip if size is smaller than current count
        // The check is against count, the used length, not the array length; count itself is not
        // changed here.
        if (size <= this.count)
        {
            return;
        }// Resize documents' property arrays
        this.typeCodes = resizeBytes(this.typeCodes, size);
        this.flagCodes = resizeBytes(this.flagCodes, size);
        this.xStarts = resizeShorts(this.xStarts, size, -1);
        this.yStarts = resizeInts(this.yStarts, size, -1);
        this.widths = resizeShorts(this.widths, size, -1);
        this.heights = resizeInts(this.heights, size, -1);
        this.colors = resizeShorts(this.colors, size, -1);
        this.offsets = resizeInts(this.offsets, size, -1);
        this.targets = resizeInts(this.targets, size, -1);
        this.styles = resizeShorts(this.styles, size, -1);
        this.elementIds = resizeShorts(this.elementIds, size, -1);
        // alignments start at 0, while every other new slot starts at -1.
        this.alignments = resizeShorts(this.alignments, size, 0);
        System.gc();
    }

    public final int pushEntry(int key, int[] value)
    {
        // Pushes the key, narrowed to short, and the value, then returns the new top index; a null
        // value is refused with -1 and the stack is left unchanged.
        if (value == null)
        {
            return -1;// Reject null values
        }
        if (this.stackTop == this.stackKeys.length - 1)
        { // If necessary
            // Growth happens when stackTop is the last index: a 10-slot stack grows to 20 on the
            // eleventh push, and the new key slots read -1.
            int newCapacity = this.stackKeys.length << 1;// double capacity
            this.stackKeys = resizeShorts(this.stackKeys, newCapacity, -1);
            Object[] oldValues = this.stackValues;
            int newSize = newCapacity;
            Object[] oldArray = oldValues;
            Object[] newArray = new Object[newSize];
            if (oldArray != null)
            { // Copy existing values
                System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
            }
            this.stackValues = newArray;
        }
        this.stackKeys[++this.stackTop] = (short) key;
        this.stackValues[this.stackTop] = value;
        return this.stackTop;
    }

    // Appends element ID to the slots, increasing array capacity if necessary
    public final void appendSlot(int id)
    {
        // slotIds and slotFlags are doubled together so they stay the same length; both must be
        // non-null before the first call.
        if (this.slotCount == this.slotIds.length)// if array is full, double array capacity
        {// resize both slot flag and slot id array
            int idsSize;
            this.slotIds = resizeShorts(this.slotIds, idsSize = this.slotIds.length << 1, -1);
            int flagsSize;
            this.slotFlags = resizeShorts(this.slotFlags, flagsSize = this.slotFlags.length << 1, -1);
        }
        this.slotIds[this.slotCount++] = (short) id;
    }

    public static final int resolveValue(Document doc, int key)
    {
        // Searches pairList from its last element, so a later pair with the same key overrides an
        // earlier one, and null elements are skipped. With no list or no match, the document's
        // defaultValue is returned.
        int fallback = doc.defaultValue;
        if (doc.pairList == null)
        {
            return fallback;// default value
        }
        for (int idx = doc.pairList.size() - 1; idx >= 0; idx--)
        { // traverse through vector pairs to match keys
            Object entry;
            if ((entry = doc.pairList.elementAt(idx)) == null)
            {
                continue;// skip to next iteration
            }
            int[] pair;
            if ((pair = (int[]) entry)[0] == key)// index 0 is key
            {
                return pair[1];// index 1 is value
            }
        }
        return fallback;// return default value
    }

    // Fills an integer array with bounding box values for the document element at index
    public static int[] describeRange(Document doc, int index)
    {
        int[] range = new int[4];// Bounding box holds 4 values (x, y, width, height)
        // Returns null for a missing document or an index outside 0..count-1.
        if (doc == null || index < 0 || index >= doc.count)
        {// Invalid when any of those conditions are met
            return null;
        }
        // A negative y or height marks an element that spans the whole content width: the absolute
        // height acts as a bottom coordinate, so the result is that value minus the top plus one
        // line. Example: y -40, height -100 and a 12-pixel line give {0, 40, contentWidth, 72}.
        if (doc.heights[index] < 0 || doc.yStarts[index] < 0)
        {// negative positions span the full content width
            range[0] = 0;
            range[1] = Math.abs(doc.yStarts[index]);
            range[2] = BrowserCanvas.contentWidth;
            range[3] = Math.abs(doc.heights[index]) - range[1] + AppUtils.getFontHeight(doc.fontHeight);
        }
        else
        {
            range[0] = doc.xStarts[index];
            range[1] = doc.yStarts[index];
            range[2] = doc.widths[index];
            range[3] = doc.heights[index];
        }
        return range;
    }

    // Trims all for garbage collection
    public final void trimAll()
    {
        // Cuts every Vector's storage and every per-element array down to count, and pairs down to
        // its used length plus the two header ints. This frees the slack left by the doubling
        // growth helpers, so any later growth reallocates.
        if (this.pageItems != null)
        {
            this.pageItems.trimToSize();
        }
        if (this.elements != null)
        {
            this.elements.trimToSize();
        }
        if (this.pageLinks != null)
        {
            this.pageLinks.trimToSize();
        }
        if (this.pairList != null)
        {
            this.pairList.trimToSize();
        }
        if (this.extraList != null)
        {
            this.extraList.trimToSize();
        }
        if (this.typeCodes != null)
        {
            short newSize;
            this.typeCodes = (byte[]) resizeArray((Object) this.typeCodes, (int) (newSize = this.count));
        }
        if (this.flagCodes != null)
        {
            short newSize;
            this.flagCodes = (byte[]) resizeArray((Object) this.flagCodes, (int) (newSize = this.count));
        }
        if (this.xStarts != null)
        {
            short newSize;
            this.xStarts = (short[]) resizeArray(this.xStarts, newSize = this.count);
        }
        if (this.yStarts != null)
        {
            short newSize;
            this.yStarts = (int[]) resizeArray(this.yStarts, newSize = this.count);
        }
        if (this.widths != null)
        {
            short newSize;
            this.widths = (short[]) resizeArray(this.widths, newSize = this.count);
        }
        if (this.heights != null)
        {
            short newSize;
            this.heights = (int[]) resizeArray(this.heights, newSize = this.count);
        }
        if (this.colors != null)
        {
            short newSize;
            this.colors = (short[]) resizeArray(this.colors, newSize = this.count);
        }
        if (this.offsets != null)
        {
            short newSize;
            this.offsets = (int[]) resizeArray(this.offsets, newSize = this.count);
        }
        if (this.targets != null)
        {
            short newSize;
            this.targets = (int[]) resizeArray(this.targets, newSize = this.count);
        }
        if (this.styles != null)
        {
            short newSize;
            this.styles = (short[]) resizeArray(this.styles, newSize = this.count);
        }
        if (this.elementIds != null)
        {
            short newSize;
            this.elementIds = (short[]) resizeArray(this.elementIds, newSize = this.count);
        }
        if (this.alignments != null)
        {
            short newSize;
            this.alignments = (short[]) resizeArray(this.alignments, newSize = this.count);
        }
        if (this.pairs != null)
        {
            int size;
            // pairs[0] counts the used ints after the header, so a list holding three pairs keeps
            // 6 + 2 = 8 ints.
            this.pairs = (int[]) resizeArray(this.pairs, size = this.pairs[0] + 2);
        }
        AppUtils.runGc();
    }

    // Resets and clears the document state
    public final void reset(boolean force)
    {
        // Without force, a document whose AppUtils priority is 999 is left untouched.
        if (!force && AppUtils.getPriority(this) == 999)
        {
            return;
        }
        this.title = null;
        this.subtitle = null;
        this.dirty = false;
        this.lineCount = 0;
        this.activeIndex = -1;
        this.defaultValue = 0xbbffffff;
        if (this.dataBuffer != null)
        {// Close any open buffers
            try
            {
                this.dataBuffer.close();
                this.dataBuffer = null;
            }
            catch (Exception e)
            {
            }
        }
        this.dataBytes = null;
        if (this.indexBuffer != null)
        {
            try
            {
                this.indexBuffer.close();
                this.indexBuffer = null;
            }
            catch (Exception e)
            {
            }
        }
        this.indexBytes = null;
        this.count = 0;
        this.lastIndex = -1;
        this.typeCodes = null;
        this.flagCodes = null;
        this.xStarts = null;
        this.yStarts = null;
        this.widths = null;
        this.heights = null;
        this.colors = null;
        this.offsets = null;
        this.targets = null;
        this.styles = null;
        this.elementIds = null;
        this.alignments = null;
        this.bounds[0] = 0;
        this.bounds[1] = BrowserCanvas.barHeight;
        this.stackTop = -1;// Clear all tables
        this.stackKeys = null;
        this.stackKeys = new short[10];
        this.stackValues = null;
        this.stackValues = new Object[10];
        this.tableSize = 0;
        this.savedIndex = -1;
        this.keyTable = null;
        this.valueTable = null;
        this.flagTable = null;
        this.slotCount = 0;
        this.stepCount = 0;
        Document self = this;
        // Even under force, the pageItems contents are emptied only when the priority is not 999;
        // the field itself is dropped either way.
        if (AppUtils.getPriority(this) != 999)
        {
            if (self.pageItems != null)
            {
                self.pageItems.removeAllElements();
            }
        }
        this.pageItems = null;
        this.pageLinks = null;
        this.slotIds = null;
        this.slotFlags = null;
        this.elements = null;
        this.lastUrl = null;
        this.pairList = null;
        this.extraList = null;
        this.tier = (byte) 0;
        // The old table is emptied before being replaced, so anything still holding it also sees
        // it empty.
        this.entryMap.clear();
        this.entryMap = new Hashtable();
        this.scrollPos = 0;// Reset scroll offset
        // activeIndex was set to -1 above, so pendingIndex becomes -1 as well.
        this.pendingIndex = this.activeIndex;
        // Sets bit value 2 back on without clearing the other status bits.
        this.statusBits = (byte) (this.statusBits | 2);
        if (this.tempList != null)
        {
            this.tempList.removeAllElements();// Clear items
            this.tempList = null;
        }
        this.pairs = null;// Clear pairs field
        this.cachedIndex = -1;
        AppUtils.runGc();
    }

    final void setTitle(String title)
    {
        this.title = title;
        this.displayTitle = this.title;
    }

    public final int valueAt(int index)
    {
        // Negative indexes return -1. For soft-key elements the value comes from the element info
        // of activeIndex, not of index; otherwise elementIds maps the index into the elements
        // Vector.
        if (index < 0)
        {
            return -1;
        }
        int intValue;
        if (AppUtils.isSoftKey(this.typeCodes[index], this.flagCodes[index]))
        {
            intValue = ((Integer) PageNavigator.getElementInfo(this, this.activeIndex)[2]).intValue();
        }
        else
        {
            short elementId = this.elementIds[index];
            intValue = ((Element) this.elements.elementAt((int) elementId)).value;
        }
        return intValue;
    }

    // Get the image from pageItems at a specified index and scales
    public final Image loadImage(int index, int[] size)
    {
        Image image = null;
        try
        {
            // decodeImage catches only Exception, so an OutOfMemoryError reaches the handler
            // below.
            image = decodeImage(index, size);
        }
        catch (OutOfMemoryError img)
        {
            try
            {
                // On low memory the browser is asked to drop images that do not belong to this
                // document, and then the decode is tried once more; if that request itself fails,
                // one retry is still made before returning.
                WebClient.browser.clearImagesNotIn(this);
            }
            catch (Throwable imgErr)
            {
                try
                {
                    image = decodeImage(index, size);
                }
                catch (Throwable scaleErr)
                {
                }
                return image == null ? AppUtils.dummyImage : image;// return dummyImage if loading fails
            }
            try
            {
                image = decodeImage(index, size);
            }
            catch (Throwable img2)
            {
            }
        }
        catch (Throwable image2)
        {
        }
        // Never returns null: any failure yields AppUtils.dummyImage.
        return image == null ? AppUtils.dummyImage : image;
    }

    // Decode image from bytes at specified index; if specified, image will be scaled
    private Image decodeImage(int index, int[] size)
    {
        Image image = null;
        try
        {
            byte[] bytes;
            // A null slot, a bad index or a missing Vector all end with a null image.
            if ((bytes = (byte[]) this.pageItems.elementAt(index)) != null)
            {
                try
                {
                    int width = (image = Image.createImage(bytes, 0, bytes.length)).getWidth();
                    int height = image.getHeight();
                    // Scaling happens only when a size is given and either dimension differs from
                    // the decoded image.
                    if (size != null && (height != size[1] || width != size[0]))
                    {// scale image to new dimensions
                        image = AppUtils.scaleImage(image, size[0], size[1]);
                    }
                }
                catch (Exception image2)
                {
                    // A decode failure clears the slot, so later calls return null at once instead
                    // of decoding the same bytes again.
                    this.pageItems.setElementAt(null, index);
                }
            }
        }
        catch (Exception image3)
        {
        }
        return image;
    }
}
