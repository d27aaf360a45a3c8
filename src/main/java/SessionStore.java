/*
 * Cookie store of the direct (mode 1) connections: the Set-Cookie answers of
 * the sites, kept per domain and path and sent back with matching requests.
 */
import java.util.Vector;

public final class SessionStore {

	// String[]{domain, path, name, value}
	private final Vector cookies = new Vector();

	public final synchronized void clear() {
		cookies.removeAllElements();
	}

	// takes one Set-Cookie header value received for url
	public final synchronized void put(String url, String header) {
		String[] parts = UrlUtil.split(url);
		String[] c = { parts[0].toLowerCase(), parts[1].length() == 0 ? "/" : parts[1], null, null };
		c[1] = c[1].substring(0, Math.max(c[1].lastIndexOf('/'), 0) + 1);
		boolean remove = false;
		String[] attrs = AppUtils.splitTokens(header, ";");
		for (int i = 0; i < attrs.length; i++) {
			String a = attrs[i].trim();
			int eq = a.indexOf('=');
			String k = eq == -1 ? a : a.substring(0, eq).trim();
			String v = eq == -1 ? "" : a.substring(eq + 1).trim();
			if (i == 0) {
				c[2] = k;
				c[3] = v;
			} else if (k.equalsIgnoreCase("domain") && v.length() > 0) {
				c[0] = (v.charAt(0) == '.' ? v.substring(1) : v).toLowerCase();
			} else if (k.equalsIgnoreCase("path") && v.length() > 0) {
				c[1] = v;
			} else if (k.equalsIgnoreCase("max-age")) {
				remove = v.startsWith("0") || v.startsWith("-");
			}
		}
		if (c[2] == null || c[2].length() == 0) {
			return;
		}
		for (int i = cookies.size() - 1; i >= 0; i--) {
			String[] o = (String[]) cookies.elementAt(i);
			if (o[0].equals(c[0]) && o[1].equals(c[1]) && o[2].equals(c[2])) {
				cookies.removeElementAt(i);
			}
		}
		if (!remove) {
			cookies.addElement(c);
		}
	}

	// Cookie header for url, or null
	public final synchronized String get(String url) {
		String[] parts = UrlUtil.split(url);
		String host = parts[0].toLowerCase();
		String path = parts[1].length() == 0 ? "/" : parts[1];
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < cookies.size(); i++) {
			String[] c = (String[]) cookies.elementAt(i);
			if ((host.equals(c[0]) || host.endsWith("." + c[0])) && path.startsWith(c[1])) {
				if (out.length() > 0) {
					out.append("; ");
				}
				out.append(c[2]).append('=').append(c[3]);
			}
		}
		return out.length() == 0 ? null : out.toString();
	}
}
