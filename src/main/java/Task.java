/*
 * One page request on its own thread. Mode 1 fetches markup from the site
 * (directly, or through the operator gateway when the network setting is
 * Monternet) and parses it with PageLoader.load (a non-WML answer goes on as
 * mode 0); mode 0 asks the page server
 * and reads its packet stream with PageLoader.readCommands. Afterwards it
 * fetches the queued images and runs the follow-ups: WML timer and
 * onenterforward, auto-reload, preload of the "Next" link, the lp_navi
 * resource of the config query. The statics keep the resource cache.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one page request on its own thread and then its follow-ups. Mode 1 talks to the site
 * through connect and parses the markup itself; mode 0 posts to the PageServer property and reads
 * command packets. An XHTML or HTML answer in mode 1 switches the task and its page to mode 0 and
 * asks again. The statics hold the resource cache and the remembered names, and are shared by
 * every task.
 */
public final class Task extends Thread {

	// User-Agent per setting (AppUtils.userAgentIndex): Off, PHONE UA, OPENWAVE, OPERA, BOLT, SKYFIRE,
	// TEASHARK, IPHONE, BLACKBERRY, GOOGLEBOT, FIREFOX; PHONE UA sends BrowserCanvas.phoneUserAgent
	public static String[] labels = { "", "Profile/MIDP-2.0 Configuration/CLDC-1.1",
			"OPWV-SDK/62 UP.Browser/6.2.2.1.208 (GUI) MMP/2.0",
			"Opera/9.80 (J2ME/MIDP; Opera Mini/4.2.14912/812; U; en) Presto/2.4.15",
			"Mozilla/5.0 (X11; 78; CentOS; US-en) AppleWebKit/527+ (KHTML, like Gecko) Bolt/0.862 Version/3.0 Safari/523.15",
			"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_7; en-us) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Safari/530.17 Skyfire/2.0",
			"Mozilla/5.0 (en-us) AppleWebKit/525.13 (KHTML, like Gecko) Version/3.1 Safari/525.13 Teashark/0.8",
			"Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16",
			"BlackBerry9000/4.6.0.167 Profile/MIDP-2.0 Configuration/CLDC-1.1 VendorID/102",
			"Googlebot-Mobile/2.1 (+http://www.google.com/bot.html)",
			"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10" };

	// 1 when the last connection got an answer, 0 when it failed
	public static int mode = 0;

	// resource cache: Long id -> Object[]{byte[] data, Long expiry ms, String domain}
	private static Hashtable cache = new Hashtable();
	/**
	 * Running sum of the byte[] lengths held in cache; cacheResource and loadCached keep it in
	 * step, and clearCache resets it.
	 */
	private static int cacheBytes = 0;
	// names marked by ext:as:/ext:es: links
	private static Hashtable remembered = new Hashtable();
	// set once a task has ended the splash
	private static boolean splashDone = false;

	// 0 = aborted or finished
	public int active = 1;
	/**
	 * Fields read and written by the loader while it parses: pending collects image sources, while
	 * names, values, duration, onTimer and onEnterForward describe the event that run follows
	 * afterwards.
	 */
	public String url, baseUrl, charset, title = "";
	public Document card, page;
	public Vector pending;
	public int position = -1, lastCard = -1, duration;
	public boolean onTimer, onEnterForward;
	public String[] names, values;

	private BrowserCanvas app;
	private PageNavigator nav;
	private byte method, requestMode;
	/**
	 * keys and fieldValues are parallel arrays of form fields, as are hKeys and hValues for mode 0
	 * headers; info is {referer, enctype, charset}, and any of them may be null.
	 */
	private String[] keys, fieldValues, hKeys, hValues, info;
	private int requestType;
	/**
	 * visible is false for the background request types 2 and 5, so these report no progress, add
	 * no history and show no error page until setState makes them visible.
	 */
	private boolean visible, aborted, retried, loaded;
	private Vector resources;
	private HttpConnection conn;
	private InputBuffer input;
	/**
	 * total is the expected length, or the image count, used as the progress bar's maximum;
	 * traffic counts bytes sent and read by this run and is added to BrowserCanvas.totalTraffic in
	 * run's finally block.
	 */
	private int total, traffic;
	private String fetched;
	/**
	 * Layout index captured by show() before the images arrive; it stays -1 when show() is never
	 * called.
	 */
	private short relayout = -1;

	public Task(BrowserCanvas app, PageNavigator nav, Document page, String url, byte method, String[] keys,
			String[] values, String[] hKeys, String[] hValues, String[] info, byte mode, Document current) {
		// Same as the full constructor with requestType 0, which is a visible request.
		this(app, nav, page, url, method, keys, values, hKeys, hValues, info, mode, current, 0);
	}

	public Task(BrowserCanvas app, PageNavigator nav, Document page, String url, byte method, String[] keys,
			String[] values, String[] hKeys, String[] hValues, String[] info, byte mode, Document current,
			int requestType) {
		this.app = app;
		this.nav = nav;
		this.page = page;
		this.url = url;
		this.method = method;
		this.keys = keys;
		this.fieldValues = values;
		this.hKeys = hKeys;
		this.hValues = hValues;
		this.info = info;
		this.requestMode = mode;
		this.card = current;
		this.requestType = requestType;
		// Request types 2 and 5 run unseen; every other type shows progress and joins the history.
		this.visible = requestType != 2 && requestType != 5;
		// kept on the page for reload
		page.requestUrl = this.url;
		page.requestMethod = method;
		page.requestKeys = keys;
		page.requestValues = values;
		page.headerKeys = hKeys;
		page.headerValues = hValues;
		page.requestInfo = info;
		page.requestMode = mode;
	}

	public void run() {
		// request keeps the URL as given, prefix included, so the finally block can restore
		// page.requestUrl to it and a reload repeats the auto-refresh.
		String request = url;
		String target = url;
		int refresh;
		boolean follow = false;
		do {
			refresh = 0;
			// "t:arf<N>;" in front: reload every N seconds
			while (target != null && target.startsWith("t:arf") && target.indexOf(';') != -1) {
				StringBuffer n = new StringBuffer();
				for (int i = 5; target.charAt(i) != ';'; i++) {
					if (Character.isDigit(target.charAt(i))) {
						n.append(target.charAt(i));
					}
				}
				refresh = n.length() == 0 ? 0 : Integer.parseInt(n.toString());
				target = target.substring(target.indexOf(';') + 1);
			}
			url = target;
			lastCard = -1;
			onTimer = onEnterForward = false;
			pending = null;
			loaded = false;
			try {
				// Phase 5 is used when there is no current card and a target exists; otherwise
				// phase 1 is used.
				updateProgress(0, card == null && target != null ? 5 : 1);
				if (requestMode == 1) {
					fetchMarkup(target);
				} else {
					fetchCommands(target);
				}
			} catch (Throwable ex) {
				close();
				// No error page is shown after an abort, for background tasks, or once the page
				// body was already parsed, so a late failure such as an image does not replace a
				// loaded page.
				if (active != 0 && visible && !loaded) {
					showError(ex instanceof HttpError ? ((HttpError) ex).code : ex instanceof java.io.InterruptedIOException ? 8 : 2,
							ex.getMessage() == null ? ex.toString() : ex.getMessage(), target);
				}
			} finally {
				close();
				BrowserCanvas.totalTraffic += traffic;
				traffic = 0;
				page.requestUrl = request;
			}
			// Phase 3 after a cancel, 4 after a normal end.
			endSplash(aborted ? 3 : 4);
			if (aborted) {
				break;
			}
			follow = onTimer || onEnterForward;
			// The page reloads every refresh seconds for as long as it stays on screen; a WML
			// timer or onenterforward event takes precedence and ends the loop.
			if (refresh > 0 && !follow) {
				if (!waitOnPage(refresh * 1000L)) {
					break;
				}
				target = request;
			}
		} while (refresh > 0 && !follow);
		active = 0;
		if (visible) {
			nav.requestRepaint(8);
		}

		if (follow && !aborted && visible) {
			followEvent();
		} else if (lastCard != -1 && !aborted && (AppUtils.hasBits(page.loadFlags, 1) || nav.selectedItem() == page)) {
			app.followAnchor(lastCard, nav, page);
		}
	}

	// mode 1: the site itself
	private void fetchMarkup(String target) throws IOException {
		// Any "#fragment" is split off into baseUrl, kept for the page URL, and never sent.
		String u = target;
		int hash = u.indexOf('#');
		baseUrl = null;
		if (hash != -1) {
			baseUrl = u.substring(hash + 1);
			u = u.substring(0, hash);
		}
		String cs = info == null ? null : info[2];
		byte[] body = null;
		String type = null;
		if (keys != null && keys.length > 0) {
			// Multipart is used only for POST with enctype multipart/form-data. Each field becomes
			// a boundary line, a Content-Disposition header, a blank line and the value encoded in
			// charset cs, where a null value is sent as empty.
			if (method == 1 && info != null && "multipart/form-data".equals(info[1])) {
				String boundary = "----FormBoundary" + System.currentTimeMillis();
				type = "multipart/form-data; boundary=" + boundary;
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int i = 0; i < keys.length; i++) {
					write(b, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + keys[i] + "\"\r\n\r\n", cs);
					write(b, fieldValues[i] == null ? "" : fieldValues[i], cs);
					write(b, "\r\n", cs);
				}
				write(b, "--" + boundary + "--\r\n", cs);
				body = b.toByteArray();
			} else {
				// Pairs are percent-encoded in the form charset and joined with '&'. A POST sends
				// them as the body; a GET appends them after '?', or after '&' if the URL already
				// has a query.
				StringBuffer q = new StringBuffer();
				for (int i = 0; i < keys.length; i++) {
					q.append(i == 0 ? "" : "&").append(UrlUtil.encode(keys[i], cs)).append('=')
							.append(UrlUtil.encode(fieldValues[i], cs));
				}
				if (method == 1) {
					type = "application/x-www-form-urlencoded";
					body = AppUtils.getBytes(q.toString(), "UTF-8");
				} else {
					u = u + (u.indexOf('?') == -1 ? '?' : '&') + q.toString();
				}
			}
		} else if (method == 1) {
			type = "application/x-www-form-urlencoded";
			body = new byte[0];
		}
		u = connect(u, body, type, info == null ? null : info[0], true);
		// url and fetched take the URL after redirects; followEvent compares against fetched.
		url = fetched = u;
		int code = conn.getResponseCode();
		if (code != HttpConnection.HTTP_OK) {
			throw new HttpError(code, conn.getResponseMessage());
		}
		String[] ct = AppUtils.parseContentType(conn.getType());
		charset = AppUtils.isEmpty(ct[1]) ? null : ct[1];
		String full = baseUrl == null ? u : u + "#" + baseUrl;
		// A non-empty type that contains "wmlc", or that contains none of "wml", "xml" or "html",
		// is not parsed. "image/png" leads to the download prompt, "text/html" goes on to the page
		// server, and "text/vnd.wap.wml" or an empty type is parsed here.
		if (ct[0] != null && ct[0].length() > 0 && (ct[0].indexOf("wmlc") != -1
				|| ct[0].indexOf("wml") == -1 && ct[0].indexOf("xml") == -1 && ct[0].indexOf("html") == -1)) {
			// not markup: offer the download
			close();
			if (visible) {
				Bookmarks.showDownloadPrompt(app, nav, full);
			}
			return;
		}
		if (AppUtils.notEmpty(ct[0]) && ct[0].indexOf("wml") == -1) {
			// XHTML/HTML: the page server lays it out, and the links on it keep mode 0
			requestMode = page.requestMode = page.pageType = 0;
			fetchCommands(target);
			return;
		}
		total = (int) conn.getLength();
		// input is kept in the field so close() or abort() can shut the stream from another thread
		// while the loader is reading.
		InputBuffer in = input = new InputBuffer((byte) 0, conn.openInputStream());
		page.clear(true);
		page.setUrl(full);
		page.baseUrl = u;
		PageLoader loader = new PageLoader(app, nav, page, in);
		loader.goTask = this;
		loader.load();
		loaded = true;
		traffic += in.offset;
		addPage();

		// images queued by the parser
		if (pending != null && pending.size() > 0 && active != 0) {
			PageWriter writer = PageWriter.create(page);
			// position is a public field, so it shows how far the image loop has got, and the loop
			// stops as soon as active drops to 0.
			for (position = 0; position < pending.size() && active != 0; position++) {
				String src = (String) pending.elementAt(position);
				total = pending.size();
				updateProgress(position, 3);
				try {
					connect(src, null, null, u, true);
					if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
						InputStream is = conn.openInputStream();
						// Each image is read whole, with the Content-Length as a size hint, and is
						// then handed to the writer together with its decoded width and height.
						byte[] data = AppUtils.readStream(is, (int) conn.getLength(), -1);
						traffic += data.length;
						int[] wh = AppUtils.getImageSize(data);
						writer.updateField(src, data, wh[0], wh[1]);
					}
				} catch (Throwable ex) {
					// image left out
				} finally {
					close();
				}
			}
			// lay out again from the first image that had no size
			page.relayoutIndex = relayout;
			writer.restoreFocus(true);
			writer.clearTextBuffer();
			nav.requestRepaint(30);
		}
	}

	// mode 0: the page server
	private void fetchCommands(String target) throws IOException {
		// The server base comes from the application property PageServer and is joined directly
		// with "command", "page" or a relative target, so it is expected to end with a path
		// separator.
		String base = WebClient.instance.getAppProperty("PageServer");
		if (AppUtils.isEmpty(base)) {
			throw new IOException("PageServer");
		}
		StringBuffer q = new StringBuffer();
		String u;
		// Three kinds of request. No target posts the form to "command"; a relative target is a
		// GET of base+target; an absolute URL posts it to "page" together with its method,
		// referer, enctype, charset, the fields as "f.", the headers as "s.", the image level and
		// the width.
		if (target == null) {
			u = base + "command";
			form(q, "", keys, fieldValues);
			q.append("&w=").append(BrowserCanvas.contentWidth);
		} else if (target.indexOf("://") == -1) {
			u = base + target;
		} else {
			u = base + "page";
			q.append("url=").append(UrlUtil.encode(target, null)).append("&method=").append(method);
			q.append("&referer=").append(UrlUtil.encode(info == null ? "" : info[0], null));
			q.append("&enctype=").append(UrlUtil.encode(info == null ? "" : info[1], null));
			q.append("&charset=").append(UrlUtil.encode(info == null ? "" : info[2], null));
			form(q, "f.", keys, fieldValues);
			form(q, "s.", hKeys, hValues);
			q.append("&img=").append(AppUtils.imageLevel).append("&w=").append(BrowserCanvas.contentWidth);
		}
		// A null body makes connect send a GET, which is why relative targets carry no query.
		connect(u, target != null && target.indexOf("://") == -1 ? null : AppUtils.getBytes(q.toString(), "UTF-8"),
				"application/x-www-form-urlencoded", null, false);
		int code = conn.getResponseCode();
		if (code != HttpConnection.HTTP_OK) {
			throw new HttpError(code, conn.getResponseMessage());
		}
		total = (int) conn.getLength();
		InputBuffer in = input = new InputBuffer((byte) 0, conn.openInputStream());
		page.clear(true);
		if (target != null && target.indexOf("://") != -1) {
			page.setUrl(target);
			page.baseUrl = target;
		}
		PageLoader loader = new PageLoader(app, nav, page, in);
		loader.goTask = this;
		loader.readCommands(in);
		// The loader is stopped and the body's connection is closed before any resource fetch
		// reuses conn.
		loader.stop();
		loaded = true;
		traffic += in.offset;
		close();
		if (requestType == 5) {
			// lp_navi listed as changed: fetch it (packet 40003), then rebuild the start page
			for (int i = 0; resources != null && i < resources.size() && active != 0; i++) {
				connect(base + "command/command=null?ctype=" + resources.elementAt(i), null, null, null, false);
				if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
					in = input = new InputBuffer((byte) 0, conn.openInputStream());
					loader = new PageLoader(app, nav, page, in);
					loader.goTask = this;
					loader.readCommands(in);
					traffic += in.offset;
				}
				close();
			}
			app.getStartPage(true);
			nav.requestRepaint(30);
		} else {
			addPage();
		}
		// A first field value of "downloadFavo" marks a favourites import, which is flushed once
		// the answer has been read.
		if (fieldValues != null && fieldValues.length > 0 && "downloadFavo".equals(fieldValues[0])) {
			FavoritesScreen.flushImports();
		}
	}

	// url-encoded pairs, prefixed
	private static void form(StringBuffer q, String prefix, String[] k, String[] v) {
		// A null key array adds nothing. '&' is placed only between pairs, so a prefix used on an
		// empty buffer starts without a separator.
		for (int i = 0; k != null && i < k.length; i++) {
			q.append(q.length() == 0 ? "" : "&").append(prefix).append(UrlUtil.encode(k[i], null)).append('=')
					.append(UrlUtil.encode(v == null ? null : v[i], null));
		}
	}

	private static void write(ByteArrayOutputStream b, String s, String cs) {
		// Text is encoded in the form charset, so a multipart body matches the encoding of the
		// form.
		byte[] d = AppUtils.getBytes(s, cs);
		b.write(d, 0, d.length);
	}

	// opens u (through the gateway when set), follows redirects; returns the final url
	private String connect(String u, byte[] body, String type, String referer, boolean site) throws IOException {
		// Each pass closes the previous connection. A redirect is followed while hops is 0 to 4,
		// so at most five redirects are followed and the next one throws HttpError.
		for (int hops = 0;; hops++) {
			close();
			String target = u;
			String gateway = AppUtils.networkMode == 0 ? WebClient.instance.getAppProperty("Gateway") : null;
			String host = null;
			int e = UrlUtil.authorityEnd(u);
			if (AppUtils.notEmpty(gateway) && e != -1) {
				host = u.substring(u.indexOf("://") + 3, e);
				target = "http://" + gateway + (e < u.length() && u.charAt(e) == '/' ? "" : "/") + u.substring(e);
			}
			// The static mode stays 0 if opening or sending throws, and becomes 1 only once a
			// response code has arrived.
			mode = 0;
			conn = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
			if (host != null) {
				conn.setRequestProperty("X-Online-Host", host);
			}
			conn.setRequestMethod(body != null ? HttpConnection.POST : HttpConnection.GET);
			// Setting 1 sends the phone's own agent, settings 2 to 10 send the labels entry, and 0
			// or an out-of-range value sends no User-Agent.
			String ua = AppUtils.userAgentIndex == 1 ? BrowserCanvas.phoneUserAgent
					: AppUtils.userAgentIndex > 0 && AppUtils.userAgentIndex < labels.length ? labels[AppUtils.userAgentIndex] : null;
			if (AppUtils.notEmpty(ua)) {
				conn.setRequestProperty("User-Agent", ua);
			}
			if (AppUtils.notEmpty(referer) && !referer.startsWith("ext:")) {
				conn.setRequestProperty("Referer", referer);
			}
			// Site requests use the per-domain SessionStore; page server requests send the single
			// saved cid cookie.
			String cookie = site ? app.store.get(u) : BrowserCanvas.cookieHeader;
			if (AppUtils.notEmpty(cookie)) {
				conn.setRequestProperty("Cookie", cookie);
			}
			if (site) {
				conn.setRequestProperty("Accept",
						"text/vnd.wap.wml, application/vnd.wap.xhtml+xml, application/xhtml+xml, text/html, image/*, */*");
			}
			if (body != null) {
				conn.setRequestProperty("Content-Type", type);
				conn.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream os = conn.openOutputStream();
				os.write(body);
				os.close();
				traffic += body.length;
			}
			int code = conn.getResponseCode();
			mode = 1;
			String key;
			// Index 0 is always read even when its key is null, so a first field with no name does
			// not end the scan. Site cookies go into the store; for the page server only "cid=..."
			// up to the first ';' is kept, and it is saved only when it changes.
			for (int i = 0; (key = conn.getHeaderFieldKey(i)) != null || i == 0; i++) {
				if (key != null && key.toLowerCase().equals("set-cookie")) {
					String v = conn.getHeaderField(i);
					if (site) {
						app.store.put(u, v);
					} else if (v.startsWith("cid=")) {
						v = v.indexOf(';') == -1 ? v : v.substring(0, v.indexOf(';'));
						if (!v.equals(BrowserCanvas.cookieHeader)) {
							BrowserCanvas.cookieHeader = v;
							AppUtils.saveStrings();
						}
					}
				}
			}
			// Any answer outside 300..399 is final, and so is 304; only the other 3xx codes are
			// followed.
			if (code < 300 || code >= 400 || code == HttpConnection.HTTP_NOT_MODIFIED) {
				return u;
			}
			String location = conn.getHeaderField("Location");
			if (location == null || hops >= 5) {
				throw new HttpError(code, "Redirect");
			}
			location = UrlUtil.resolve(u, location);
			// A Location pointing at the fixed address or at the configured gateway is not
			// followed; the same URL is requested again once, and a second such redirect throws.
			if (location.startsWith("http://10.0.0.172") || AppUtils.notEmpty(gateway) && location.startsWith("http://" + gateway)) {
				// redirect to the operator gateway refused: ask again once
				if (retried) {
					throw new HttpError(code, "Redirect");
				}
				retried = true;
				continue;
			}
			u = location;
			// Only a 307 keeps the POST body; any other redirect turns the next request into a
			// GET.
			if (code != HttpConnection.HTTP_TEMP_REDIRECT) {
				body = null;
			}
		}
	}

	/**
	 * Each close is guarded on its own, so a failure closing the stream still closes the
	 * connection, and a repeated call finds nulls and does nothing.
	 */
	private void close() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (Exception ex) {
			// closed
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception ex) {
			// closed
		}
		input = null;
		conn = null;
	}

	// the page joins the tab's history (unless it is there already)
	private void addPage() {
		// The history check stops a page that was already added by show() from being added again
		// when loading ends.
		if (visible && active != 0 && nav.history.indexOf(page) == -1) {
			nav.addItem(page);
			Bookmarks.addToHistory(page, url);
			BrowserCanvas.currentUrl = page.url == null ? "" : page.url;
		}
		if (visible) {
			nav.restoreCommands();
			nav.requestRepaint(30);
		}
	}

	// error page from WmlDeckParser.buildErrorPage, loaded into the page
	private void showError(int code, String message, String failed) {
		try {
			// The error text is XML-escaped before it goes into the generated deck, which is then
			// parsed like any downloaded page.
			page.clear(true);
			page.setUrl(failed);
			PageLoader loader = new PageLoader(app, nav, page,
					new InputBuffer((byte) 0, WmlDeckParser.buildErrorPage(code, AppUtils.escapeXml(message), failed)));
			loader.load();
			addPage();
		} catch (Throwable ex) {
			// nothing shown
		}
	}

	private void endSplash(int phase) {
		// The splash is ended by the first task that finishes; later tasks leave the screen alone,
		// except requestType 5, which always sets it.
		if (!splashDone || requestType == 5) {
			splashDone = true;
			app.showScreen(phase);
		}
	}

	// sleeps, not loading, while the page stays on screen and no other task took the tab
	private boolean waitOnPage(long ms) {
		// active is 0 while waiting, so isActive reports idle. The page is checked every 200 ms
		// and the wait ends early with false on abort, when the navigator has a new task, or when
		// another item is selected.
		long end = System.currentTimeMillis() + ms;
		active = 0;
		while (System.currentTimeMillis() < end) {
			AppUtils.sleep(200L);
			if (aborted || nav.task != this || nav.selectedItem() != page) {
				return false;
			}
		}
		active = 1;
		return true;
	}

	// WML ontimer ("<s>;<url>") or onenterforward target set by PageLoader.scheduleEvents
	private void followEvent() {
		String u = url;
		Task t;
		// When onenterforward points back at the URL just fetched, the original request is
		// repeated with retried set, so this happens only once.
		if (onEnterForward && u.equals(fetched)) {
			// the gateway redirect was refused: the same request once more
			if (retried) {
				return;
			}
			t = new Task(app, nav, page, page.requestUrl, method, keys, fieldValues, hKeys, hValues, info, requestMode,
					card, requestType);
			t.retried = true;
		} else {
			if (onTimer && u.indexOf(';') != -1) {
				long s = 0;
				try {
					s = Long.parseLong(u.substring(0, u.indexOf(';')));
				} catch (NumberFormatException ex) {
					// no delay
				}
				u = u.substring(u.indexOf(';') + 1);
				if (!waitOnPage(s * 1000L)) {
					return;
				}
			}
			Document next = new Document();
			next.pageType = 1;
			// The follow-up is a fresh mode 1 page, with duration used as the method byte, the
			// event's names and values as fields, and this page's URL as the referer.
			t = new Task(app, nav, next, u, (byte) duration, names, values, null, null, new String[] { page.url, "", "" },
					(byte) 1, page, requestType);
		}
		nav.setTask(t);
		t.start();
	}

	public final boolean isActive() {
		return active != 0;
	}

	// cancel (splash Cancel): stop reading and close the connection
	public final void abort(boolean a, boolean b) {
		// Closing the connection ends a blocked read in run, and aborted both stops the refresh
		// loop and suppresses the error page.
		aborted = true;
		active = 0;
		close();
		endSplash(3);
	}

	// a preload that the user opened: from now on it reports and shows
	public final void setState(int value, int phase) {
		// A background preload becomes visible from here on, so later progress, history and errors
		// are shown.
		visible = true;
		updateProgress(value, phase);
	}

	// phase 1..6 into WebClient.loadingMessages; value of total for the bar
	public final void updateProgress(int value, int phase) {
		if (!visible || nav == null) {
			return;
		}
		nav.title = WebClient.loadingMessages[phase - 1];
		nav.scrollY = value;
		// With a known total the bar's maximum is total; otherwise it stays ahead of value, for
		// example value 10 with total 0 gives 10 + 5 + 1 = 16.
		nav.zoom = total > value ? total : value + (value >> 1) + 1;
		nav.requestRepaint(8);
	}

	// image of the page being parsed, fetched after the page
	public final void load(String src) {
		if (pending == null) {
			pending = new Vector();
		}
		// A duplicate source is fetched only once.
		if (pending.indexOf(src) == -1) {
			pending.addElement(src);
		}
	}

	// the page is shown before its images arrive
	public final void show() {
		// The layout index is saved before the images are fetched, so fetchMarkup can restore it
		// afterwards.
		relayout = page.relayoutIndex;
		addPage();
	}

	// page body read: its connection is no longer needed
	public final void clear() {
		close();
	}

	// config query: a changed resource to fetch afterwards
	public final void addResource(Object type) {
		if (resources == null) {
			resources = new Vector();
		}
		resources.addElement(type);
	}

	public static void load(DataInputStream in) throws IOException {
		remembered.clear();
		// Format: a short count, then a UTF name and an int for each entry, the same format that
		// save writes.
		for (int n = in.readShort(); n > 0; n--) {
			remembered.put(in.readUTF(), new Integer(in.readInt()));
		}
	}

	public static void save(DataOutputStream out) throws IOException {
		out.writeShort(remembered.size());
		for (Enumeration e = remembered.keys(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			out.writeUTF(k);
			out.writeInt(((Integer) remembered.get(k)).intValue());
		}
	}

	public static synchronized void clearCache() {
		cache.clear();
		cacheBytes = 0;
	}

	public static boolean isCacheable(byte[] data) {
		// Only non-empty data of at most 32768 bytes is cacheable.
		return data != null && data.length > 0 && data.length <= 32768;
	}

	public static synchronized void cacheResource(Long id, byte[] data, long ttl, String prefix) {
		// When the new data would take the total past 262144 bytes the whole cache is emptied
		// first. With 250000 held, adding 20000 clears it and leaves only the new entry.
		if (cacheBytes + data.length > 262144) {
			clearCache();
		}
		cache.put(id, new Object[] { data, new Long(System.currentTimeMillis() + ttl), prefix });
		cacheBytes += data.length;
	}

	public static synchronized Object[] loadCached(Long id) {
		Object[] item = (Object[]) cache.get(id);
		// Expired entries are removed only when they are looked up, and their size is subtracted
		// from cacheBytes at that point.
		if (item != null && ((Long) item[1]).longValue() < System.currentTimeMillis()) {
			cache.remove(id);
			cacheBytes -= ((byte[]) item[0]).length;
			return null;
		}
		return item;
	}

	// nothing is pinned while in use; id may be null
	public static void releaseCached(Long id) {
	}

	public static void remember(String name, int v) {
		remembered.put(name, new Integer(v));
	}

	// an HTTP answer other than 200
	private static final class HttpError extends IOException {
		/**
		 * The HTTP status, passed to showError as the error code.
		 */
		final int code;

		HttpError(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
