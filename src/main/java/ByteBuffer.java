/*
 * Growable byte buffer that PageWriter writes page items into (through a DataOutputStream) and
 * Document reads back while the page is still being written: toByteArray hands out the live
 * backing array (its length may exceed size()), not a copy.
 */
import java.io.ByteArrayOutputStream;

public final class ByteBuffer extends ByteArrayOutputStream
{

    public ByteBuffer(int size)
    {
        super(size);
    }

    /** The live backing array; bytes at size() and beyond are unused. */
    public synchronized byte[] toByteArray()
    {
        return this.buf;
    }
}
