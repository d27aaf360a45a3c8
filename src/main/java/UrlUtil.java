/*
 * URL helpers (CLDC has no URL class): relative resolution, display form,
 * WML $(var) expansion, host/path split and form encoding.
 */
import java.util.Hashtable;

/**
 * Helpers that work on URLs held as plain strings and find each part by index searches, never by
 * parsing into an object, so every method returns a new string and leaves its input untouched.
 */
public final class UrlUtil {

	// index of the ':' that ends the scheme, or -1 for a relative reference
	private static int scheme(String url) {
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == ':') {
				return i;
			}
			if (c == '/' || c == '?' || c == '#') {
				return -1;
			}
		}
		return -1;
	}

	// end of the scheme://host[:port] part
	static int authorityEnd(String url) {
		int s = url.indexOf("://");
		if (s == -1) {
			return -1;
		}
		int i = s + 3;
		while (i < url.length() && "/?#".indexOf(url.charAt(i)) == -1) {
			i++;
		}
		return i;
	}

	public static String resolve(String base, String ref) {
		// A ref whose ':' sits at index 0 is still treated as relative, because the test is > 0
		// and not >= 0.
		if (ref == null || base == null || base.length() == 0 || scheme(ref) > 0) {
			return ref;
		}
		// The base's fragment never carries over to the result.
		int hash = base.indexOf('#');
		if (hash != -1) {
			base = base.substring(0, hash);
		}
		if (ref.length() == 0 || ref.charAt(0) == '#') {
			return base + ref;
		}
		// A base with no "://" cannot anchor a relative ref, so the ref comes back unchanged.
		int auth = authorityEnd(base);
		if (auth == -1) {
			return ref;
		}
		if (ref.startsWith("//")) {
			return base.substring(0, base.indexOf("//")) + ref;
		}
		int query = base.indexOf('?');
		String path = base.substring(auth, query == -1 ? base.length() : query);
		// A ref of only "?query" keeps the base path and replaces the base query.
		if (ref.charAt(0) == '?') {
			return base.substring(0, auth) + path + ref;
		}
		String tail = "";
		// The query, or else the fragment, is split off so that a '/' or "." inside it is not
		// treated as a path segment, and it is added back unchanged at the end.
		int cut = ref.indexOf('?');
		if (cut == -1) {
			cut = ref.indexOf('#');
		}
		if (cut != -1) {
			tail = ref.substring(cut);
			ref = ref.substring(0, cut);
		}
		if (ref.charAt(0) != '/') {
			ref = path.substring(0, path.lastIndexOf('/') + 1) + ref;
			if (ref.charAt(0) != '/') {
				ref = "/" + ref;
			}
		}
		// drop "." and ".." segments
		StringBuffer out = new StringBuffer();
		// Starting at 1 skips the leading '/'. The <= bound lets a trailing '/' yield a final
		// empty segment, so the trailing slash is kept.
		int i = 1;
		while (i <= ref.length()) {
			int j = ref.indexOf('/', i);
			if (j == -1) {
				j = ref.length();
			}
			String seg = ref.substring(i, j);
			boolean last = j == ref.length();
			// ".." drops the last segment already written: "/a/../b" builds "/a", empties to "",
			// then gives "/b". Above the root, k is -1 and the buffer stays empty.
			if (seg.equals("..")) {
				int k = out.toString().lastIndexOf('/');
				out.setLength(k == -1 ? 0 : k);
				if (last) {
					out.append('/');
				}
			} else if (seg.equals(".")) {
				if (last) {
					out.append('/');
				}
			} else {
				out.append('/').append(seg);
			}
			i = j + 1;
		}
		// A path that collapses to nothing, such as "/..", becomes "/".
		if (out.length() == 0) {
			out.append('/');
		}
		return base.substring(0, auth) + out.toString() + tail;
	}

	// file name of a URL, for display
	public static String format(String url) {
		if (url == null) {
			return "";
		}
		int end = url.indexOf('?');
		String path = end == -1 ? url : url.substring(0, end);
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.length() == 0 ? url : name;
	}

	// WML variables: $name, $(name) or $(name:escape|unesc|noesc); $$ is a $
	public static String expand(String url, Hashtable vars) {
		if (url == null || url.indexOf('$') == -1) {
			return url;
		}
		StringBuffer out = new StringBuffer();
		int i = 0, n = url.length();
		while (i < n) {
			char c = url.charAt(i++);
			if (c != '$') {
				out.append(c);
				continue;
			}
			if (i < n && url.charAt(i) == '$') {
				out.append('$');
				i++;
				continue;
			}
			String name;
			if (i < n && url.charAt(i) == '(') {
				// An unclosed "$(" takes the rest of the string as the name, and i moves past the
				// end.
				int end = url.indexOf(')', i);
				if (end == -1) {
					end = n;
				}
				name = url.substring(i + 1, end);
				i = end + 1;
			} else {
				int start = i;
				// A bare name runs over digits, letters and '_' and stops at the first other
				// character.
				while (i < n && (Character.isDigit(url.charAt(i)) || Character.isLowerCase(Character.toLowerCase(url.charAt(i))) || url.charAt(i) == '_')) {
					i++;
				}
				name = url.substring(start, i);
			}
			// With no ":conv" suffix the value is form-encoded. A conversion starting with 'n'
			// inserts it raw and one starting with 'u' decodes it, so q="a b" expands "$q" to
			// "a+b" and "$(q:n)" to "a b".
			String conv = "e";
			int colon = name.indexOf(':');
			if (colon != -1) {
				conv = name.substring(colon + 1).toLowerCase();
				name = name.substring(0, colon);
			}
			Object v = vars == null ? null : vars.get(name);
			// A variable with no entry, or a null table, expands to nothing.
			String value = v == null ? "" : v.toString();
			if (conv.startsWith("n")) {
				out.append(value);
			} else if (conv.startsWith("u")) {
				out.append(decode(value));
			} else {
				out.append(encode(value, null));
			}
		}
		return out.toString();
	}

	// {host, path} of a URL, the scheme optional
	public static String[] split(String url) {
		int s = url.indexOf("://");
		int start = s == -1 ? 0 : s + 3;
		int i = start;
		while (i < url.length() && "/?#".indexOf(url.charAt(i)) == -1) {
			i++;
		}
		String host = url.substring(start, i);
		int colon = host.indexOf(':');
		if (colon != -1) {
			host = host.substring(0, colon);
		}
		int end = i;
		while (end < url.length() && "?#".indexOf(url.charAt(end)) == -1) {
			end++;
		}
		return new String[] { host, url.substring(i, end) };
	}

	// application/x-www-form-urlencoded form of s in the given charset
	public static String encode(String s, String charset) {
		if (s == null) {
			return "";
		}
		byte[] b = AppUtils.getBytes(s, charset);
		StringBuffer out = new StringBuffer(b.length + 8);
		for (int i = 0; i < b.length; i++) {
			// The mask turns a signed byte into 0..255, so the nibble lookups below stay in range:
			// byte 0xC3 becomes "%C3".
			int c = b[i] & 0xff;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) != -1) {
				out.append((char) c);
			} else if (c == ' ') {
				out.append('+');
			} else {
				out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return out.toString();
	}

	// %xx and + decoded as UTF-8
	private static String decode(String s) {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A '%' needs two characters after it. If they are not hex, the '%' falls through and
			// is written as itself.
			if (c == '%' && i + 2 < s.length()) {
				try {
					b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (NumberFormatException ex) {
					// a plain '%'
				}
			}
			// Plain characters are written as UTF-8 bytes, so escaped bytes and literal text join
			// into one byte stream that is decoded once at the end.
			byte[] u = AppUtils.getUtf8Bytes(c == '+' ? " " : String.valueOf(c));
			b.write(u, 0, u.length);
		}
		try {
			return new String(b.toByteArray(), "UTF-8");
		} catch (Exception ex) {
			return s;
		}
	}
}
