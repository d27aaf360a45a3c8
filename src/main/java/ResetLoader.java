/*
 * Stream of a 40004 packet: the nested command stream read straight from the
 * page input; the nested stream ends itself with its -1 packet.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResetLoader extends InputStream {

	private final InputStream input;

	public ResetLoader(InputStream input) {
		this.input = input;
	}

	public int read() throws IOException {
		return input.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return input.read(b, off, len);
	}
}
