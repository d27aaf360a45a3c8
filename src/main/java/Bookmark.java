/*
 * One node or record: a PopupMenu tree node (label, item id, action, sibling ring, hit box), a
 * browsing history entry, a favourite of FavoritesScreen and the cached lp_navi entry of
 * AppUtils.saveEntry/loadEntry.
 */
public final class Bookmark {
    // Record fields (history, favourites, lp_navi entry)
    /** History: page type (link mode). Favourites: bit0 folder, 3 = "..", 0x08 locked, 0x10 WAP. */
    public byte flags;
    /** Shown title; for the lp_navi entry the key. */
    public String name;
    /** Address; for the lp_navi entry the stored navi URL. */
    public String url;
    /** Blob of the lp_navi entry (byte[]). */
    public Object data;
    /** Favourite id and its folder's id (-1 = root). */
    public short id;
    public short parentId = -1;

    // Menu node fields (PopupMenu)
    public String label;
    public int itemId;
    /** Action code, -128 = none. */
    public byte action;
    /** Parent node, first child, and the circular sibling ring. */
    public Bookmark parent;
    public Bookmark firstChild;
    public Bookmark next;
    public Bookmark prev;
    /** Hit box of the drawn item, -1 = not laid out. */
    public short left;
    public short top;
    public short width;
    public short height;
    /** 1 when the level is drawn scrolled. */
    public byte scrolling;
}
