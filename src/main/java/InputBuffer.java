/*
 * Byte source and XML tokenizer of the loader. As a stream: mode 0 counts the
 * bytes read from the connection (offset), mode 1 is the gzip body held in the
 * next size bytes of its parent. As a tokenizer (WmlDeckParser): the state the
 * parser sets and reads, with the tokenising handed on to kXML2.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;

public final class InputBuffer extends InputStream {

	// stream role
	public int offset = 0;
	public int size = 0;
	private byte mode;
	private InputStream in;

	// tokenizer role (fields WmlDeckParser sets and reads)
	char[] charBuf = new char[1024];
	int bufLen, readPos, parseState, depth, attrIndex, markPos;
	InputStream rawStream;
	Reader reader;
	int tokenType;
	String tagName, textValue, defaultCharset, encoding;
	boolean selfClosing, skipText;
	int attrCount = -1;
	Hashtable entities;
	char[] tokenBuf, tagBuf, textBuf;
	String[] attrNames, attrValues;
	private KXmlParser xml;

	public InputBuffer() {
	}

	public InputBuffer(byte mode, InputStream in) {
		this.mode = mode;
		this.in = in;
	}

	// mode 1: take the size bytes of the parent, then read them through gzip
	private InputStream source() throws IOException {
		if (mode == 1 && size >= 0) {
			byte[] body = new byte[size];
			int n = 0, r;
			while (n < size && (r = in.read(body, n, size - n)) > 0) {
				n += r;
			}
			size = -1;
			in = new com.jcraft.jzlib.GZIPInputStream(new ByteArrayInputStream(body, 0, n));
		}
		return in;
	}

	public int read() throws IOException {
		int b = source().read();
		if (b >= 0) {
			offset++;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = source().read(b, off, len);
		if (n > 0) {
			offset += n;
		}
		return n;
	}

	public void close() throws IOException {
		if (in != null) {
			in.close();
		}
	}

	final void setMode(int m) {
		parseState = m;
	}

	// next token: 1 end of document, 2 start tag, 3 end tag, 4 text
	final void advance() throws IOException {
		try {
			if (xml == null) {
				// what WmlDeckParser read ahead comes first, then the rest of the input
				String head = new String(charBuf, 0, bufLen);
				Reader rest = reader;
				if (rest == null) {
					if (!encoding.toUpperCase().startsWith("UTF-16")) {
						char[] c = head.toCharArray();
						byte[] b = new byte[c.length];
						for (int i = 0; i < c.length; i++) {
							b[i] = (byte) c[i];
						}
						head = new String(b, 0, b.length, "UTF-8");
					}
					rest = new InputStreamReader(rawStream, encoding);
				}
				xml = new KXmlParser();
				xml.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
				xml.setInput(new Prefixed(head, rest));
				for (Enumeration e = entities.keys(); e.hasMoreElements();) {
					String k = (String) e.nextElement();
					xml.defineEntityReplacementText(k, (String) entities.get(k));
				}
			}
			tokenType = xml.next();
			tagName = xml.getName();
			selfClosing = tokenType == 2 && xml.isEmptyElementTag();
			attrCount = tokenType == 2 ? xml.getAttributeCount() : -1;
			textValue = tokenType == 4 ? xml.getText() : null;
			depth = xml.getDepth();
		} catch (org.xmlpull.v1.XmlPullParserException ex) {
			throw new IOException(ex.getMessage());
		}
	}

	final String attribute(String name) {
		for (int i = 0; i < attrCount; i++) {
			if (name.equals(xml.getAttributeName(i))) {
				return xml.getAttributeValue(i);
			}
		}
		return null;
	}

	final String attrName(int i) {
		return xml.getAttributeName(i);
	}

	final String attrValue(int i) {
		return xml.getAttributeValue(i);
	}

	final String textAt(int i) {
		return textValue;
	}

	// Reader over the read-ahead text, then the rest of the input
	private static final class Prefixed extends Reader {
		private String head;
		private int pos;
		private final Reader rest;

		Prefixed(String head, Reader rest) {
			this.head = head;
			this.rest = rest;
		}

		public int read(char[] buf, int off, int len) throws IOException {
			if (head != null && pos < head.length()) {
				int n = Math.min(len, head.length() - pos);
				head.getChars(pos, pos + n, buf, off);
				pos += n;
				return n;
			}
			head = null;
			return rest.read(buf, off, len);
		}

		public void close() throws IOException {
			rest.close();
		}
	}
}
