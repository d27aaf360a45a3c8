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

    String url = null;
    String title = null;
    boolean dirty = false;
    byte flags = 0;
    byte state = (byte) 2;
    int font;
    int scrollY = 0;
    int contentHeight = 0;
    short relayoutIndex = -1; // first item PageWriter.restoreFocus lays out again
    short selectedIndex = -1;
    /**
     * Bit 1 of tier makes saveBuffers close the buffers after copying them; reset sets tier back
     * to 0.
     */
    byte cacheFlags = (byte) 0;
    int defaultId = 0xbbffffff; // returned by idAt when no pair matches
    /**
     * dataBuffer and indexBuffer are open streams whose contents saveBuffers copies into dataBytes
     * and indexBytes; reset closes both.
     */
    ByteBuffer dataBuffer = null;
    byte[] data = null;
    ByteBuffer indexBuffer = null;
    byte[] indexBytes = null;
    short count = 0; // Number of elements on page
    short itemIndex = -1;
    /**
     * The arrays below are parallel: index i in each describes the same element, only the first
     * count entries are used, and ensureCapacity grows them all together.
     */
    byte[] types = null;
    byte[] subtypes = null;
    short[] itemX = null;
    int[] itemY = null;
    short[] itemWidth = null;
    int[] itemHeight = null;
    short[] itemLine = null;
    int[] offsets = null;
    int[] declaredHeight = null;
    short[] declaredWidth = null;
    short[] itemElement = null;
    short[] itemFlags = null;
    /**
     * reset empties this table and then replaces it with a new one.
     */
    public Hashtable anchors = new Hashtable();
    public Hashtable params = null;
    private short stackTop = -1; // Current position in state stack
    /**
     * Parallel with stackValues; pushEntry doubles both once stackTop reaches the last slot.
     */
    short[] stackKeys = new short[10];
    Object[] stackValues = new Object[10];
    short lineCount = 0;
    short lineIndex = -1;
    int[] lineY = null;
    int[] lineColors = null;
    short[] lineElements = null;
    short slotCount = 0;// Number of used slots
    short fieldCapacity = 0;
    /**
     * pageItems holds the raw encoded bytes read by decodeImage; an entry becomes null once its
     * bytes fail to decode.
     */
    Vector pageItems = null;
    Vector fieldNames = null;
    short[] fieldValueIndex = null;
    short[] slotIds = null;
    /**
     * Holds Element objects, reached through elementIds in valueAt.
     */
    Vector elements = null;
    String lastUrl = null;
    byte pageType = (byte) 0;
    short status = 0;
    byte loadFlags = 0;
    /**
     * Each element is an int[] with the key at 0 and the value at 1, read by resolveValue.
     */
    Vector pairList = null;
    short[] footer = null;
    public Vector texts = null;
    public int selectedId = -1;
    public short firstVisibleLine = -1;
    public short lastVisibleLine = -1;
    public int lastScrollY = 0;
    public short focusIndex = -1;
    public Vector events = null;
    String requestUrl = null;
    byte requestMethod = (byte) 0;
    String[] requestKeys = null;
    String[] requestValues = null;
    String[] headerKeys = null;
    String[] headerValues = null;
    String[] requestInfo = null;
    byte requestMode = 0;
    String baseUrl = null;
    private int[] pairs = new int[16];// [0] holds the used length, key/value pairs follow from index 2
    public int pendingAnchor = -1;
    /**
     * bounds[0] and bounds[1] are a start and an end: usedCount is their difference, and
     * remainingCapacity measures from bounds[1] to BrowserCanvas.limits[0]; reset restores {0,
     * barHeight}.
     */
    int[] viewBounds = {0, BrowserCanvas.barHeight};
    int cardId = 0; // card height from the page server's card-start command (opcode 32)
    int cardMode = 0; // x part of the same command
    int defaultHeight = 0; // if > 0, PageLoader.readCommands takes it as its pageHeight

    public final int indexOfElement(int key)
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
    public final void setElementIndex(int key, int value)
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

    public final int viewHeight()
    {
        // The result goes negative once bounds[1] passes BrowserCanvas.limits[0].
        return BrowserCanvas.contentBounds[0] - viewBounds[1];
    }

    public final int usedCount()
    {
        return viewBounds[1] - viewBounds[0];
    }

    public final void setMode(int value)
    {// set flag
        this.flags |= value;
    }

    // Copies the open buffers into byte arrays
    public final void syncData()
    {
        // When tier has bit 1, both buffers are copied, closed and dropped. Otherwise only copies
        // are taken and the buffers stay open, so a later call refreshes the byte arrays.
        if (AppUtils.hasBits(this.cacheFlags, 1))
        {// Also closes the buffers
            try
            {
                if (this.dataBuffer != null)
                {
                    this.data = this.dataBuffer.toByteArray();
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
                this.data = this.dataBuffer.toByteArray();
            }
            if (this.indexBuffer != null)
            {
                this.indexBytes = this.indexBuffer.toByteArray();
            }
        }
    }

    // Grow document tables to desired length with default values
    public final void growLines(int size)
    {
        // Nothing happens unless size exceeds tableSize; new cells in all three tables start at
        // -1.
        if (size <= this.lineCount)
        {
            return;
        }
        this.lineY = resizeInts(this.lineY, size, -1);
        this.lineColors = resizeInts(this.lineColors, size, -1);
        this.lineElements = resizeShorts(this.lineElements, size, -1);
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
        // The arrays never shrink: a size within count or within the arrays' length is a no-op;
        // count itself is not changed here.
        if (size <= this.count || this.types != null && size <= this.types.length)
        {
            return;
        }// Resize documents' property arrays
        this.types = resizeBytes(this.types, size);
        this.subtypes = resizeBytes(this.subtypes, size);
        this.itemX = resizeShorts(this.itemX, size, -1);
        this.itemY = resizeInts(this.itemY, size, -1);
        this.itemWidth = resizeShorts(this.itemWidth, size, -1);
        this.itemHeight = resizeInts(this.itemHeight, size, -1);
        this.itemLine = resizeShorts(this.itemLine, size, -1);
        this.offsets = resizeInts(this.offsets, size, -1);
        this.declaredHeight = resizeInts(this.declaredHeight, size, -1);
        this.declaredWidth = resizeShorts(this.declaredWidth, size, -1);
        this.itemElement = resizeShorts(this.itemElement, size, -1);
        // alignments start at 0, while every other new slot starts at -1.
        this.itemFlags = resizeShorts(this.itemFlags, size, 0);
        System.gc();
    }

    public final int addWrap(int key, int[] value)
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
    public final void markField(int id)
    {
        // slotIds and slotFlags are doubled together so they stay the same length; both must be
        // non-null before the first call.
        if (this.slotCount == this.slotIds.length)// if array is full, double array capacity
        {// resize both slot flag and slot id array
            int idsSize;
            this.slotIds = resizeShorts(this.slotIds, idsSize = this.slotIds.length << 1, -1);
            int flagsSize;
            this.fieldValueIndex = resizeShorts(this.fieldValueIndex, flagsSize = this.fieldValueIndex.length << 1, -1);
        }
        this.slotIds[this.slotCount++] = (short) id;
    }

    public static final int idAt(Document doc, int key)
    {
        // Searches pairList from its last element, so a later pair with the same key overrides an
        // earlier one, and null elements are skipped. With no list or no match, the document's
        // defaultValue is returned.
        int fallback = doc.defaultId;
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
    public static int[] elementBounds(Document doc, int index)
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
        if (doc.itemHeight[index] < 0 || doc.itemY[index] < 0)
        {// negative positions span the full content width
            range[0] = 0;
            range[1] = Math.abs(doc.itemY[index]);
            range[2] = BrowserCanvas.contentWidth;
            range[3] = Math.abs(doc.itemHeight[index]) - range[1] + AppUtils.getFontHeight(doc.font);
        }
        else
        {
            range[0] = doc.itemX[index];
            range[1] = doc.itemY[index];
            range[2] = doc.itemWidth[index];
            range[3] = doc.itemHeight[index];
        }
        return range;
    }

    // Trims all for garbage collection
    public final void resetDeck()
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
        if (this.fieldNames != null)
        {
            this.fieldNames.trimToSize();
        }
        if (this.pairList != null)
        {
            this.pairList.trimToSize();
        }
        if (this.texts != null)
        {
            this.texts.trimToSize();
        }
        if (this.types != null)
        {
            short newSize;
            this.types = (byte[]) resizeArray(this.types, newSize = this.count);
        }
        if (this.subtypes != null)
        {
            short newSize;
            this.subtypes = (byte[]) resizeArray(this.subtypes, newSize = this.count);
        }
        if (this.itemX != null)
        {
            short newSize;
            this.itemX = (short[]) resizeArray(this.itemX, newSize = this.count);
        }
        if (this.itemY != null)
        {
            short newSize;
            this.itemY = (int[]) resizeArray(this.itemY, newSize = this.count);
        }
        if (this.itemWidth != null)
        {
            short newSize;
            this.itemWidth = (short[]) resizeArray(this.itemWidth, newSize = this.count);
        }
        if (this.itemHeight != null)
        {
            short newSize;
            this.itemHeight = (int[]) resizeArray(this.itemHeight, newSize = this.count);
        }
        if (this.itemLine != null)
        {
            short newSize;
            this.itemLine = (short[]) resizeArray(this.itemLine, newSize = this.count);
        }
        if (this.offsets != null)
        {
            short newSize;
            this.offsets = (int[]) resizeArray(this.offsets, newSize = this.count);
        }
        if (this.declaredHeight != null)
        {
            short newSize;
            this.declaredHeight = (int[]) resizeArray(this.declaredHeight, newSize = this.count);
        }
        if (this.declaredWidth != null)
        {
            short newSize;
            this.declaredWidth = (short[]) resizeArray(this.declaredWidth, newSize = this.count);
        }
        if (this.itemElement != null)
        {
            short newSize;
            this.itemElement = (short[]) resizeArray(this.itemElement, newSize = this.count);
        }
        if (this.itemFlags != null)
        {
            short newSize;
            this.itemFlags = (short[]) resizeArray(this.itemFlags, newSize = this.count);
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
    public final void clear(boolean force)
    {
        // Without force, a document whose AppUtils priority is 999 is left untouched.
        if (!force && AppUtils.getPriority(this) == 999)
        {
            return;
        }
        this.url = null;
        this.title = null;
        this.dirty = false;
        this.contentHeight = 0;
        this.focusIndex = -1;
        this.defaultId = 0xbbffffff;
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
        this.data = null;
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
        this.itemIndex = -1;
        this.types = null;
        this.subtypes = null;
        this.itemX = null;
        this.itemY = null;
        this.itemWidth = null;
        this.itemHeight = null;
        this.itemLine = null;
        this.offsets = null;
        this.declaredHeight = null;
        this.declaredWidth = null;
        this.itemElement = null;
        this.itemFlags = null;
        this.viewBounds[0] = 0;
        this.viewBounds[1] = BrowserCanvas.barHeight;
        this.stackTop = -1;// Clear all tables
        this.stackKeys = null;
        this.stackKeys = new short[10];
        this.stackValues = null;
        this.stackValues = new Object[10];
        this.lineCount = 0;
        this.lineIndex = -1;
        this.lineY = null;
        this.lineColors = null;
        this.lineElements = null;
        this.slotCount = 0;
        this.fieldCapacity = 0;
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
        this.fieldNames = null;
        this.slotIds = null;
        this.fieldValueIndex = null;
        this.elements = null;
        this.lastUrl = null;
        this.pairList = null;
        this.texts = null;
        this.cacheFlags = (byte) 0;
        // The old table is emptied before being replaced, so anything still holding it also sees
        // it empty.
        this.anchors.clear();
        this.anchors = new Hashtable();
        this.scrollY = 0;// Reset scroll offset
        // activeIndex was set to -1 above, so pendingIndex becomes -1 as well.
        this.selectedIndex = this.focusIndex;
        // Sets bit value 2 back on without clearing the other status bits.
        this.state = (byte) (this.state | 2);
        if (this.events != null)
        {
            this.events.removeAllElements();// Clear items
            this.events = null;
        }
        this.pairs = new int[16];// Clear pairs field
        this.pendingAnchor = -1;
        AppUtils.runGc();
    }

    final void setUrl(String url)
    {
        this.url = url;
        this.requestUrl = this.url;
    }

    public final int formIndex(int index)
    {
        // Negative indexes return -1. For soft-key elements the value comes from the element info
        // of activeIndex, not of index; otherwise elementIds maps the index into the elements
        // Vector.
        if (index < 0)
        {
            return -1;
        }
        int intValue;
        if (AppUtils.isSoftKey(this.types[index], this.subtypes[index]))
        {
            intValue = ((Integer) PageNavigator.fieldsAt(this, this.focusIndex)[2]).intValue();
        }
        else
        {
            short elementId = this.itemElement[index];
            intValue = ((Element) this.elements.elementAt(elementId)).ownerId;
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
                WebClient.browser.pruneImages(this);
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
            catch (Throwable e)
            {
            }
        }
        catch (Throwable e)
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
                catch (Exception e)
                {
                    // A decode failure clears the slot, so later calls return null at once instead
                    // of decoding the same bytes again.
                    this.pageItems.setElementAt(null, index);
                }
            }
        }
        catch (Exception e)
        {
        }
        return image;
    }
}
