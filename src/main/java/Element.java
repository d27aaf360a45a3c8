/*
 * One page element kept in Document.elements: a form control (kind 12, type = control kind), a go
 * task (kind 3: parts = href, enctype, accept-charset; params = method, link mode, send-referer;
 * variables = its setvar pairs), a card marker (kind 41) or a favourites row (kind -120).
 */
import java.util.Hashtable;
import java.util.Vector;

public final class Element
{

    byte kind;
    /** Control kind (0/1/18 text, 2 checkbox, 3 radio, 4/5/9/28 buttons, 7 hidden, 8 upload, 14 select); -1 if none. */
    byte type = -1;
    byte[] name;
    String value;
    /** Initial value bytes (changed-field test). */
    byte[] valueBytes;
    /** Second name (form key) or the target URL bytes. */
    byte[] target;
    String label;
    /** Index of the owning go/form element (Document.elements), -1 if none. */
    int ownerId = -1;
    int refId = -1;
    boolean disabled;
    boolean readOnly;
    boolean required;
    boolean autoSubmit;
    /** Checked state of a checkbox/radio, and its initial state. */
    boolean active;
    boolean initialActive;
    /** Small attribute bytes ([0] method or multiple flag, [2] send-referer, [4..7] format flags). */
    byte[] params = new byte[8];
    Vector parts;
    /** Options: Object[]{String label, byte[] value, Boolean selected[, String onpick, ...]}. */
    Vector options;
    byte[] selected;
    byte[] initialSelected;
    Hashtable variables;

    public Element(byte kind)
    {
        this.kind = kind;
        this.parts = new Vector(3);
        this.variables = new Hashtable();
    }

    public Element(byte kind, byte type)
    {
        this.kind = kind;
        this.type = type;
    }
}
