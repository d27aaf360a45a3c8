/*
 * Turns a binary page stream into display content for a PageWriter and the shared Document.
 * readCommands reads typed packets: page packets go to executeOpcodes, which decodes each command
 * with readOpcode and calls the writer; resource packets update fields and may be cached;
 * navigation packets and nested streams are read recursively. load runs parse, where a
 * WmlDeckParser reads the input and its pending events are copied into the document.
 * scheduleEvents then sets goTask to follow the first ontimer or onenterforward target. finish
 * repaints and releases the stream and writer; reset also drops the canvas, navigator and document
 * references.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

final public class PageLoader {

	/**
	 * Page/document reference used to initialize display and get images
	 */
	private Document document = null;

	/**
	 * The source of data
	 */
	InputBuffer input = null;

	/**
	 * Wml engine that actually displays the page
	 */
	public PageWriter writer = null;

	/** Size of the page data */
	private int pageSize = 1;

	/** Total size of received resources */
	private int resourceBytes = 1;

	/** Height of the page */
	private int pageHeight = 1;

	/** Number of received resources */
	private int resourceCount = 0;

	/**
	 * Handle to access memory handling and external actions
	 */
	private BrowserCanvas canvas = null;

	/**
	 * Handle to go/do things
	 */
	private PageNavigator goTo = null;

	/**
	 * Object that keeps some variables, like last page url, title etc.
	 */
	public Task goTask = null;

	/**
	 * Url received with "dwurl", used when "dwcookie" arrives
	 */
	private String downloadUrl = null;

	/**
	 * Created when navigation packets arrive
	 */
	private Hashtable naviTable = null;

	/**
	 * Flags that change how the page buffers are created
	 */
	public int runFlags = 0;

	/**
	 * Resources that have to be stored in cache once they arrive
	 */
	private Hashtable cacheTable = null;

	/**
	 * String prefix that will be used for image cache
	 */
	private String cachePrefix = null;

	/**
	 * Create loader
	 * 
	 * @param canvas
	 * @param nav
	 * @param doc
	 * @param inp
	 */
	public PageLoader(BrowserCanvas canvas, PageNavigator nav, Document doc, InputBuffer inp) {
		// Passes flags 0, so bit 1 of runFlags is clear and readCommands later calls initBuffers
		// with true as its last argument.
		this(canvas, nav, doc, inp, 0);
	}

	/**
	 * Create loader
	 * 
	 * @param canvas
	 * @param nav
	 * @param doc
	 * @param inp
	 * @param flags
	 */
	public PageLoader(BrowserCanvas canvas, PageNavigator nav, Document doc, InputBuffer inp, int flags) {
		// All references are kept as given; the loader shares the document, canvas and input with
		// its caller rather than owning copies.
		this.document = doc;
		this.input = inp;
		this.canvas = canvas;
		this.goTo = nav;
		this.runFlags = flags;
		
		try {
			// If creation throws, writer stays null; setRefreshing, stop, reset and finish check
			// for that before using it.
			writer = PageWriter.create(document);

		} catch (Exception ex) {
			// writer stays null
		}
	}

	/**
	 * Clear all variables to save some space
	 */
	final public void reset() {
		// The parser is released before the other references are dropped, so a reset that arrives
		// during parse still frees it; parse then finds deckParser null and skips its own release.
		if (deckParser != null) {
			deckParser.release();
			deckParser = null;
		}

		// everything else
		goTo = null;
		// After reset the loader keeps no canvas, navigator, writer or document, so later calls
		// that need them end in their own catch blocks.
		canvas = null;
		if (writer != null) {
			writer.clearTextBuffer();
			writer = null;
		}

		document = null;
		if (naviTable != null) {
			naviTable.clear();
		}
		naviTable = null;

		downloadUrl = null;
		if (cacheTable != null) {
			cacheTable.clear();
		}
		cacheTable = null;
		cachePrefix = null;

		// last but not least
		closeStream();
	}

	/**
	 * Close reader's connection
	 */
	final void closeStream() {
		// input is nulled only after close returns; if close throws, the reference stays set.
		try {
			if (input != null) {
				input.close();
				input = null;
			}

		} catch (Exception ex) {
			// maybe already closed
		}
	}

	/**
	 * Load (render the page)
	 */
	final public void load() {

		// checkMemory runs before parsing, and again on OutOfMemoryError; other exceptions are
		// dropped, and finish runs on every exit through finally.
		try {
			// page load resets memory
			if (canvas != null) {
				canvas.checkMemory();
			}

			parse();

		} catch (Exception ex) {
			// break everything
		} catch (OutOfMemoryError mem) {
			// Reached only for OutOfMemoryError, which the Exception handler above does not catch
			// because it is an Error.
			canvas.checkMemory();

		} finally {
			finish();
		}
	}

	/**
	 * Clear up after load. Called on success and on errors.
	 */
	final void finish() {
		// Waits 50 ms, then restores focus while the writer still exists, because setRefreshing
		// does nothing once writer is null.
		AppUtils.sleep(50L);

		setRefreshing(true);

		// The repaint is requested and serviced before the stream is closed and the writer
		// dropped, so the last painted state comes from the loaded content.
		goTo.requestRepaint(30);
		if (goTo.app != null) {
			goTo.app.serviceRepaints();
		}

		// after repaint, close stream
		closeStream();

		if (writer != null) {
			writer.clearTextBuffer();
			writer = null;
		}
	}

	// used for all related parsing going on
	private WmlDeckParser deckParser = null;

	/**
	 * Open and run wml downloader/parser.
	 */
	final int parse() {
		// The parser shares canvas, task, writer and document with this loader and gets the loader
		// itself as its last argument.
		WmlDeckParser parser = new WmlDeckParser(canvas, goTask, writer, document, this);

		// Kept in a field so reset can release the parser while parse is still running.
		deckParser = parser;
		// The parser may replace imageLoader; handleResult reads it back after parsing.
		parser.imageLoader = goTask;

		try {
			if (goTask != null) {
				// With a task, its baseUrl is passed as the fourth argument; without one, null is
				// passed.
				parser.parse(input, document.baseUrl, null, goTask.baseUrl);

			} else {
				parser.parse(input, document.baseUrl, null, null);
			}
			
		} catch (Throwable ex) {
			// The finally block still runs before this value is returned.
			return -1;

		} finally {
			try {
				handleResult(parser.imageLoader);

				// The events must be in the document before scheduleEvents, which reads
				// document.events rather than the parser.
				document.events = parser.pendingEvents;
				scheduleEvents(parser);

				// The default card is stored only while the task is still active.
				if (goTask != null && goTask.isActive()) {
					goTask.lastCard = parser.defaultCard;
				}

			} catch (Throwable ex) {
				// ignored
			}

			// Skipped when reset already released the parser during parsing.
			if (deckParser != null) {
				deckParser.release();
				deckParser = null;
			}
			System.gc();
		}

		// Both the normal and the failing path return -1, so callers get no status from the value.
		return -1;
	}

	/**
	 * Read result from the attached task
	 * 
	 * @param task
	 */
	private void handleResult(Task task) {

		// The task is cleared on every run, before the pending check.
		if (goTask != null) {
			goTask.clear();
		}

		// Only a task with a pending list changes goTask's position and refreshes focus.
		if (task != null && task.pending != null) {
			goTask.position = -1;

			// Progress and the task display are shown only when at least one entry is pending; an
			// empty list still resets the position and refreshes.
			if (task.pending.size() > 0) {
				goTask.updateProgress(0, 3);
				goTask.show();
			}

			setRefreshing(true);
		}
	}

	/**
	 * Find the first ontimer or onenterforward event on this page and pass
	 * its target to the task.
	 */
	final private void scheduleEvents(WmlDeckParser parser) {
		// Nothing is scheduled when the parser left no events.
		if (document.events == null || document.events.size() == 0) {
			// no events
			return;
		}

		boolean evTimer = false;
		boolean evEnter = false;
		int count = document.events.size();
		Object[] ev = null;

		// Each event is an Object array: name at 0, an int array at 1 whose first value is an
		// element index (-1 for none) and whose second is a flag, and an optional Hashtable at 2.
		// The loop stops at the first ontimer or the first onenterforward with a target; an
		// onenterforward without a target but with flag 1 and a table applies its variables and
		// the loop goes on. For events [onenterforward {-1,1}, table] then [ontimer {5,0}], the
		// table is applied and ev ends on the ontimer.
		for (int i = 0; i < count; i++) {
			ev = (Object[]) document.events.elementAt(i);
			if ("ontimer".equals(ev[0])) {
				evTimer = true;
				break;

			} else if ("onenterforward".equals(ev[0])
					&& ((int[]) ev[1])[0] != -1) {
				evEnter = true;
				break;

			} else if ("onenterforward".equals(ev[0])
					&& ((int[]) ev[1])[1] == 1
					&& ev[2] instanceof Hashtable) {
				// update variables
				AppUtils.applyHashtable((Hashtable) ev[2], document);
			}
		}

		if (evTimer || evEnter) {
			String u = null;
			Element el = null;
			boolean flagRefused = false;

			// url can be null in case of no-op
			if (ev != null && ((int[]) ev[1])[0] != -1) {
				try {
					// The element's first part holds the url as modified UTF-8 bytes, which is
					// then resolved against the task's current url.
					el = (Element) document.elements
							.elementAt(((int[]) ev[1])[0]);
					u = AppUtils.readModifiedUtf8((byte[]) el.parts
							.elementAt(0));

					u = UrlUtil.resolve(goTask.url, u);
					// A url with this prefix is dropped and flagRefused is set, so no navigation
					// is set up for it.
					if (u != null && u.startsWith("http://10.0.0.172")) {
						u = null;
						flagRefused = true;
					}
					
					// For timers the delay is put in front of the url with a semicolon: timerMs
					// 3000 and page.wml give 3000;page.wml.
					if (parser != null && parser.timerMs != -1L && u != null && evTimer) {
						u = new StringBuffer().append(parser.timerMs).append(";").append(u).toString();
					}
					
				} catch (Exception ex) {
					// bad url
				}
			}
			
			// The task fields are overwritten only when a non-empty url remains; names, values and
			// duration are reset first so no data from an earlier event stays.
			try {
				// ontimer or enterforward, either will do
				if (goTask != null && AppUtils.notEmpty(u)) {
					goTask.title = "";
					goTask.url = u;
					goTask.onTimer = evTimer;
					goTask.onEnterForward = evEnter;
					goTask.names = null;
					goTask.values = null;
					goTask.duration = 0;

					if (el != null) {
						// Duration comes from the element's first parameter, and the form fields
						// tied to that element fill names and values.
						goTask.duration = el.params[0];

						String[][] formFields = new String[2][];
						AppUtils.fillFormFields(formFields, document, ((int[]) ev[1])[0], 0);
						
						goTask.names = formFields[0];
						goTask.values = formFields[1];
					}
					
				} else if (flagRefused) {
					// A refused url leaves the task url unchanged and sets only the onEnterForward
					// flag.
					goTask.onEnterForward = true;
				}

			} catch (Exception ex) {
				// failed to set up the event
			}
		}
	}

	/**
	 * Read the packets of a page: the page data itself, resources, navigation
	 * entries and nested streams.
	 * 
	 * @param stream
	 */
	final public void readCommands(InputStream stream) {
		// Each packet starts with an int type; most types then carry an int length and a UTF
		// string before their payload. The loop runs until type -1, cancellation or any error.
		DataInputStream st = new DataInputStream(stream);

		try {
			int commandType;

			if (canvas != null) {
				// Memory is requested before reading only when a canvas is attached.
				WebClient.browser.ensureMemory(131072);
			}

			// pageHeight keeps its default of 1 unless the document has a positive height; page
			// packets overwrite it later.
			if (document.defaultHeight > 0) {
				pageHeight = document.defaultHeight;
			}

			while (true) {

				// first data is always the type
				commandType = st.readInt();
				// Cancellation is checked after each type is read; a task with active equal to 0
				// ends reading at once.
				if (goTask != null && goTask.active == 0) {
					return;
				}

				// Three page packet types: 20011 also sets document flag 4 and is then treated as
				// 20012, and 20008 marks compressed data.
				if (commandType == 20012
						|| commandType == 20011
						|| commandType == 20008) {

					if (commandType == 20011) {
						document.flags |= 4;
						commandType = 20012;
					}

					// 20008 carries compressed page data
					boolean gzipCompress = commandType == 20008;

					// pageSize counts the page data that follows the header.
					pageSize = st.readInt();

					// The encoding string picks the document status: 29913 when it contains
					// media:wml, 29914 for media:xhtml, otherwise the packet type itself.
					String enc = st.readUTF();
					if (enc.indexOf("media:wml") != -1) {
						commandType = 29913;

					} else if (enc.indexOf("media:xhtml") != -1) {
						commandType = 29914;
					}

					document.status = (short) commandType;

					DataInputStream tis = st;

					try {
						// The height read here replaces any default height set before the loop.
						pageHeight = st.readInt();

						// Requests four times the page size plus 65536 bytes; a 10000 byte page
						// asks for 105536.
						WebClient.browser.ensureMemory((pageSize << 2) + 65536);

						if (gzipCompress) {
							// Compressed opcodes are read through a new InputBuffer built over
							// input with size pageSize; uncompressed ones come straight from st.
							InputBuffer zin = new InputBuffer((byte) 1, input);
							zin.size = pageSize;

							tis = new DataInputStream(zin);
						}

						// The last argument is true unless bit 1 of runFlags is set.
						writer.initBuffers(pageSize, pageHeight, !AppUtils.hasBits(runFlags, 1));

						// Any error while decoding is caught here, so the loop goes on with the
						// next packet and the page keeps what was written so far.
						executeOpcodes(tis);
					
					} catch (Throwable ex) {
						// page stays as far as it got
					}

				} else if (commandType == 2
						|| commandType == 10010
						|| commandType == 10011
						|| commandType == 10012) {
					// resources, usually images
					int newI = 0, start = 0;

					try {
						// Resource payload length; it is added to the byte total before the memory
						// check, so skipped resources are counted too.
						newI = st.readInt();
						resourceBytes += newI;
						resourceCount++;

						if (goTask != null) {
							goTask.updateProgress(input.offset, 3);
						}

						// The url string is the key used for caching and for updating the writer
						// field.
						String url = st.readUTF();

						// not enough memory for this one - skip it
						if (!canvas.ensureMemory((newI << 1) + 65536) && MemoryMonitor.exceeds(newI + 20240)) {
							// The payload is skipped only when the canvas cannot free twice its
							// size plus 65536 bytes and MemoryMonitor reports its size plus 20240
							// as too much; a 50000 byte resource asks for 165536.
							st.skipBytes(newI);
							continue;
						}

						// The offset before the payload lets the error path below work out how
						// much is left to skip.
						start = input.offset;
						byte[] arr = AppUtils.readStream(st, newI, -1);

						// cacheTable only holds keys that cacheEntry stored for resources with an
						// expire value, so a resource is cached only when its url equals such a
						// key and Task.isCacheable accepts the data; the stored expire value is
						// multiplied by 1000.
						if (Task.isCacheable(arr) && cacheTable != null) {
							if (cachePrefix == null) {
								cachePrefix = AppUtils.extractDomain(goTask.url);
							}

							long[] cacheEntry = (long[]) cacheTable.get(url);
							if (cacheEntry != null) {
								Task.cacheResource(new Long(cacheEntry[0]), arr,
										cacheEntry[1] * 1000L, cachePrefix);
							}
						}

						// The writer gets the data with the width and height read from its image
						// header.
						if (arr != null) {
							int[] pics = AppUtils.getImageSize(arr);
							writer.updateField(url, arr, pics[0], pics[1]);
						}

					} catch (OutOfMemoryError ex) {
						// Memory is requested again with a larger margin; the packet's unread
						// bytes are not skipped here.
						canvas.ensureMemory((newI << 1) + 131072);

					} catch (Exception ex) {
						// On other errors the rest of the payload is skipped: with start 1000,
						// length 500 and offset 1200, 300 bytes are skipped.
						try {
							if (start != 0 && newI != 0) {

								// skip left size - if any
								int left = start + newI - input.offset;
								if (left > 0) {
									st.skip(left);
								}
							}
						} catch (Exception ex2) {
							// ignored
						}
					}

				} else if (commandType == 40001) {
					// nested stream of given length
					try {
						// A nested stream is read with the same packet rules, limited to len bytes
						// through an InputBuffer over input; the outer loop continues afterwards.
						int len = st.readInt();
						st.readUTF();

						InputBuffer zin = new InputBuffer((byte) 1, input);
						zin.size = len;
						readCommands(zin);

					} catch (Exception ex) {
						// ignored
					}

				} else if (commandType == 40002 || commandType == 40003) {
					// The length and string header are read and discarded; naviTable is created
					// here even though the two readers do not use it.
					try {
						st.readInt();
						st.readUTF();

						if (naviTable == null) {
							naviTable = new Hashtable();
						}

						if (commandType == 40002) {
							readNaviEntries(st);
						} else {
							readLpNavi(st);
						}

					} catch (Exception ex) {
						// ignored
					}

				} else if (commandType == 40004) {
					try {
						st.readInt();
						st.readUTF();

						// Packets that follow are read by a recursive call through a ResetLoader
						// over input.
						readCommands(new ResetLoader(input));

					} catch (Exception ex) {
						// ignored
					}

				} else {
					// Type -1 ends the stream; any other unknown type is skipped using its length.
					if (commandType != -1) {
						// unknown command: get length and skip
						int len = st.readInt();
						st.readUTF();
						st.skip(len);
						continue;
					}
					return;
				}
			}
		} catch (Throwable ex) {
			// Any Throwable, including the end of the stream, ends reading; only OutOfMemoryError
			// triggers a memory check.
			if (ex instanceof OutOfMemoryError) {
				canvas.checkMemory();
			}
		}
	}
	
	/**
	 * Read the render commands of a page and pass them to the writer
	 * 
	 * @param ds
	 */
	private void executeOpcodes(DataInputStream ds) {
		// These argument arrays are reused for every command; readOpcode clears and refills them
		// each time.
		boolean[] flags = new boolean[4];
		byte[] bytes = new byte[4];
		int[] intArr = new int[7];
		short[] shorts = new short[4];
		byte[][] strings = new byte[5][];
		// The card command records a mark, which the end-of-page command uses to scroll.
		int markCard = -1;
		int markOffset = -1;

		// bit masks of the arguments that were present
		byte[] indexing = new byte[5];

		writer.renderMode = 1;

		int counter = 0;
		// resourceFlag is 1 only when the document status is an error code and direct WAP mode is
		// on; it is passed to records and triples.
		byte resourceFlag = (byte) (AppUtils.isErrorCode(document.status)
				&& AppUtils.directWap ? 1 : 0);
		// Holds the id of the most recent record, which later commands use when their reference is
		// 0.
		int lastRecordId = -1;

		try {
			parse:
			while (true) {
				byte command = readOpcode(ds, strings, intArr, bytes, flags,
						shorts, indexing);
				// The memory check runs only on every 128th command, when the low seven bits of
				// counter are zero, as at 128 and 256.
				counter++;

				// stop on cancellation or when memory runs out
				if (goTask != null && !goTask.isActive()
						|| (counter & 0x7F) == 0 && BrowserCanvas.isMemoryBelow(1024)
						&& !canvas.ensureMemory(131072) && BrowserCanvas.isMemoryBelow(1024)) {
					// Leaving the loop skips the remaining commands, but the document is still
					// synced below.
					break;
				}

				// Progress uses mode 2 for page data and mode 3 for resources.
				if (goTask != null) {
					goTask.updateProgress(input.offset, 2);
				}

				switch (command) {
				case 1:
				case 12: {
					// Positions are packed: the top 12 bits hold x and the low 20 bits hold y, so
					// (5 << 20) | 300 gives x 5 and y 300; sizes are packed the same way.
					int x = intArr[0] >>> 20;
					int y = intArr[0] & 0xfffff;
					int width = intArr[1] >>> 20;
					int height = intArr[1] & 0xfffff;
					byte[] text = strings[1];
					// Command 12 without int argument 2 uses a fixed color value; command 1 always
					// takes intArr[2], which is 0 when absent.
					int color = command != 1 && !AppUtils.hasBits(indexing[0], 4) ? -1560281089 : intArr[2];
					byte style = bytes[0];
					byte size = bytes[1];
					short id = command == 12 ? shorts[0] : (short) -1;
					int index = -1;
					if (command == 12) {
						// For command 12, id 0 refers to the last record; command 1 always uses
						// index -1.
						index = shorts[0] == 0 ? lastRecordId : document.indexOfElement(id);
					}
					writer.addTextBlock(x, y, width, height, text, color, style, size, index);
					continue;
				}
				case 2: {
					int x = intArr[0] >>> 20;
					int y = intArr[0] & 0xfffff;
					int width = intArr[1] >>> 20;
					int height = intArr[1] & 0xfffff;
					short id = shorts[0];
					byte[] src = strings[0];
					byte[] alt = strings[1];
					short ref = shorts[1];
					int value = intArr[6];
					boolean noRef = ref == -1;
					// Reference 0 means the last record, -1 means none and sets noRef, and any
					// other value is looked up as an element id.
					int index = ref == 0 ? lastRecordId : ref == -1 ? -1 : document.indexOfElement(ref);
					// The field key is the text id:<id>: followed by the source bytes, as id:7:
					// plus src.
					byte[] key = AppUtils.concatBytes(new StringBuffer().append("id:").append(id).append(":").toString()
							.getBytes(), src);
					writer.addInputFieldFull(key, width, height, value, false, index, alt, noRef);
					writer.recordMetrics(x, y, width, height);
					// The cache values are passed on: int 4 as locator, int 5 as cache id, int 3
					// as expire value, with the id as key.
					cacheEntry(intArr[4], intArr[5], String.valueOf(id), intArr[3]);
					continue;
				}
				case 3: {
					int x = intArr[0] >>> 20;
					int y = intArr[0] & 0xfffff;
					int width = intArr[1] >>> 20;
					int height = intArr[1] & 0xfffff;
					// Bit 4 of indexing[0] shows that int argument 2 was sent; without it a plain
					// box is added.
					int color = AppUtils.hasBits(indexing[0], 4) ? intArr[2] : -1;
					if (color == -1) {
						writer.addBox(x, y, width, height);
						continue;
					}
					writer.addColoredBox(color, x, y, width, height);
					continue;
				}
				case 4: {
					int x = intArr[0] >>> 20;
					int y = intArr[0] & 0xfffff;
					int width = intArr[1] >>> 20;
					int height = intArr[1] & 0xfffff;
					byte type = bytes[0];
					byte[] name = String.valueOf(shorts[0]).getBytes();
					byte[] displayName = strings[0];
					byte[] imgSrc = strings[1];
					byte options = bytes[1];
					short anchorWithIdx = shorts[1];
					byte extra = bytes[2];
					int index = anchorWithIdx == 0 ? -1 : document.indexOfElement(anchorWithIdx);

					// Types 4 and 5 are form items; others are images aligned 4 for types 3 and 9,
					// 5 for type 2 and 9 otherwise.
					if (type != 4 && type != 5) {
						(new byte[1])[0] = options;
						// 3 and 9 align left, 2 aligns right
						writer.addImage(displayName, imgSrc, index,
								type != 3 && type != 9 ? type == 2 ? 5 : 9 : 4, name);
						writer.recordMetrics(x, y, width, height);
						continue;
					}

					// Type 4 becomes form type 3 and type 5 becomes 2; option bits 0 and 1 and
					// extra bit 0 become the flags.
					writer.addFormItem(displayName, imgSrc, index, (options & 1) != 0,
							type == 4 ? 3 : 2, name, (extra & 1) != 0, (options & 2) != 0);
					writer.recordMetrics(x, y, width, height);
					continue;
				}
				case 5: {
					int x = intArr[0] >>> 20;
					int y = intArr[0] & 0xfffff;
					int width = intArr[1] >>> 20;
					int height = intArr[1] & 0xfffff;
					byte kind = bytes[0];
					// Kind 3 maps to link type 18, kind 2 to 1, any other kind to 0.
					int type = kind == 3 ? 18 : kind == 2 ? 1 : 0;
					byte[] name = String.valueOf(shorts[0]).getBytes();
					byte[] txt = strings[0];
					byte[] url = strings[1];
					short anchorWithIdx = shorts[1];
					short length = shorts[2];
					byte options = bytes[1];
					byte extra = bytes[2];
					int index = anchorWithIdx == 0 ? -1 : document.indexOfElement(anchorWithIdx);
					writer.addLinkFull(txt, AppUtils.utf8ToString(url), name, 0, 1, length, type, index, -1,
							(extra & 1) != 0, (options & 2) != 0, 0, (byte) 1);
					writer.recordMetrics(x, y, width, height);
					continue;
				}
				case 6: {
					int x = intArr[0] >>> 20;
					int y = intArr[0] & 0xfffff;
					int width = intArr[1] >>> 20;
					int height = intArr[1] & 0xfffff;
					writer.addLineBreak();
					writer.recordMetrics(x, y, width, height);
					continue;
				}
				case 7: {
					int x = intArr[0] >>> 20;
					int y = intArr[0] & 0xfffff;
					int width = intArr[1] >>> 20;
					int height = intArr[1] & 0xfffff;
					short id = shorts[0];
					byte[] name = String.valueOf(id).getBytes();
					byte multiple = bytes[0];
					byte local = bytes[1];
					byte[] displayOrValue = strings[0];
					short anchorWithIdx = shorts[2];
					int index = anchorWithIdx == 0 ? -1 : document.indexOfElement(anchorWithIdx);
					writer.addSelect(displayOrValue, name, multiple == 1, local != 0, index, (byte) 0,
							new Vector(), 0);
					writer.recordMetrics(x, y, width, height);
					// Mapping the id to the current item index lets later option commands find
					// this select through indexOfElement.
					document.setElementIndex(id, document.itemIndex);
					continue;
				}
				case 13: {
					int x = intArr[0] >>> 20;
					int y = intArr[0] & 0xfffff;
					int width = intArr[1] >>> 20;
					int height = intArr[1] & 0xfffff;
					short id = shorts[0];
					writer.addElementBox(x, y, width, height, bytes[0], bytes[1], id, strings[0]);
					document.setElementIndex(id, document.itemIndex);
					continue;
				}
				case 14: {
					int x = intArr[0] >>> 20;
					int y = intArr[0] & 0xfffff;
					int width = intArr[1] >>> 20;
					int height = intArr[1] & 0xfffff;
					short id = shorts[0];
					writer.addElementMarker(x, y, width, height, bytes[1], id);
					document.setElementIndex(id, document.itemIndex);
					continue;
				}
				case 32: {
					// card start
					document.cardId = intArr[0] & 0xfffff;
					document.cardMode = intArr[0] >>> 20;

					writer.maxHeight = document.cardId + 2;

					// default link of the card
					int typById = intArr[2];
					// The default id and line color change only when int argument 2 was sent.
					if (AppUtils.hasBits(indexing[0], 4)) {
						document.defaultId = typById;
						writer.lineColor = typById;
					}

					writer.flushLine((byte) 1);

					document.contentHeight = document.cardId;
					document.setMode(128);

					// The mark is split the same way and read again when the page ends.
					markCard = intArr[3] >>> 20;
					markOffset = intArr[3] & 0xfffff;
					continue;
				}
				case 33: {
					byte[] title = strings[0];
					short id = shorts[0];
					short typById = shorts[1];
					boolean local = (bytes[0] & 1) != 0;
					boolean onChanged = (bytes[0] & 2) != 0;

					// When the record refers to an element, its title is replaced by a fixed
					// anchor label.
					int reflThisIdNode = typById == 0 ? -1 : document.indexOfElement(typById);

					if (reflThisIdNode != -1) {
						title = AppUtils.getUtf8Bytes("wml:anchor");
					}

					lastRecordId = writer.addRecordWith(-1, reflThisIdNode, onChanged,
							local, resourceFlag, title);

					// Records with a non-zero id are registered so later references can find them.
					if (id != 0) {
						document.setElementIndex(id, lastRecordId);
					}
					continue;
				}
				case 34:
					handleKeyValue(strings[0], strings[1]);
					continue;
				case 35: {
					short id = shorts[0];
					byte[] td = strings[0];
					byte type = bytes[0];
					byte stackCount = bytes[1];
					byte[] szHint = strings[1];

					// stackCount 1 attaches a multipart form content type; otherwise null is
					// passed.
					int lastTableRow = writer.addTriple(td, stackCount == 1 ? "multipart/form-data"
							.getBytes() : null, szHint, type, resourceFlag);

					document.setElementIndex(id, lastTableRow);
					continue;
				}
				case 36: {
					byte[] key = strings[0];
					byte[] value = strings[1];
					short ref = shorts[0];
					// shorts[0] serves both as the element reference and, as text, as the marker
					// name.
					int index = ref == 0 ? -1 : document.indexOfElement(ref);
					byte[] name = String.valueOf(shorts[0]).getBytes();
					writer.addMarker(key, value, index, name);
					continue;
				}
				case 37: {
					// option of a select list
					short id = shorts[0];
					byte checked = bytes[0];
					byte[] title = strings[0];
					byte[] g = strings[1];

					// Each option is stored as title string, value bytes and checked state; the
					// checked state at position 2 is read back when rebuilding multiselect state.
					Object[] entity = { AppUtils.utf8ToString(title), g,
							new Boolean(checked == 1) };

					int reflThisIdNode = document.indexOfElement(id);
					if (reflThisIdNode != -1) {
						// itemElement maps the item index found for the id to the element that
						// owns the options.
						Element parentElement = (Element) document.elements
								.elementAt(document.itemElement[reflThisIdNode]);
						parentElement.options.addElement(entity);

						// multiselect: rebuild the check-state table
						if (parentElement.params[0] == 1) {
							parentElement.selected = null;
							parentElement.selected = new byte[parentElement.options
									.size()];

							for (int i = 0; i < parentElement.selected.length; i++) {
								if (((Boolean) ((Object[]) parentElement.options
										.elementAt(i))[2]).booleanValue()) {
									parentElement.selected[i] = 1;
								}
							}
							continue;
						}

						// Single select lists store the index of the last checked option: if the
						// third option is checked, selected becomes {2}.
						if (checked == 1) {
							parentElement.selected = new byte[1];
							parentElement.selected[0] = (byte) (parentElement.options
									.size() - 1);
						}
					}
					continue;
				}
				case 39:
					writer.setTitle(AppUtils.utf8ToString(strings[0]));
					continue;
				case 40: {
					// named anchor: section offset + position
					byte[] anchorLabel = strings[0];
					int offset = intArr[0] & 0xfffff;
					String actualId = AppUtils.utf8ToString(anchorLabel);
					// The anchor position is the y of the writer's previous item plus the offset
					// from the low 20 bits.
					int p = document.itemY[writer.prevIndex] + offset;
					writer.addAnchor(actualId, p);
					continue;
				}
				case 112:
					// end of page, restore the remembered position
					if (markCard > 0 || markOffset > 0) {
						goTo.scrollTo(document, markOffset);
					}
					break parse;
				default:
					continue;
				}
			}

		} catch (Throwable ex) {
			// Errors end decoding but still sync and reset the deck, so the content decoded so far
			// is kept.
			document.cacheFlags |= 1;
			document.syncData();
			document.resetDeck();
			return;
		}

		document.cacheFlags |= 1;
		document.syncData();
		document.resetDeck();
	}
	
	/**
	 * Read one command: its type followed by typed arguments
	 * 
	 * @param ds
	 * @param strings
	 * @param intArr
	 * @param bytes
	 * @param flags
	 * @param shorts
	 * @param indexing
	 * @return command type
	 * @throws IOException
	 */
	private static byte readOpcode(DataInputStream ds, byte[][] strings, int[] intArr,
			byte[] bytes, boolean[] flags, short[] shorts,
			byte[] indexing) throws IOException {
		// Every slot is cleared first so an argument absent from this command reads as 0, null or
		// false with its indexing bit clear.
		byte index = 0;

		// clear args
		for (index = 0; index < indexing.length; index++) {
			indexing[index] = 0;
		}
		
		for (index = 0; index < strings.length; index++) {
			strings[index] = null;
		}

		for (index = 0; index < intArr.length; index++) {
			intArr[index] = 0;
		}

		for (index = 0; index < bytes.length; index++) {
			bytes[index] = 0;
		}

		for (index = 0; index < flags.length; index++) {
			flags[index] = false;
		}

		for (index = 0; index < shorts.length; index++) {
			shorts[index] = 0;
		}

		//
		// Start reading now
		//
		int h = 0, id = 0;
		int[] arr = null;
		// A command is one opcode byte and a short counting the argument bytes, then tagged
		// arguments until that count is used or tag -1 appears.
		byte command = ds.readByte();
		int remain = ds.readShort();

		while (remain > 0) {
			byte type = ds.readByte();
			remain -= 1;

			if (type == -1) {
				break;
			}

			// Tags from 100 fill shorts, 80 strings, 60 ints, 40 booleans with no payload and 20
			// bytes, each at tag minus base; values whose slot is out of range are read but
			// dropped. indexing uses slot 0 for ints, 1 shorts, 2 bytes, 3 flags and 4 strings.
			if (type >= 100) {

				id = (byte) (type - 100);
				short value = ds.readShort();

				remain -= 2;
				if (id >= 0 && id < shorts.length) {
					shorts[id] = value;
					indexing[1] |= (1 << id);
				}

			} else if (type >= 80) {

				id = (byte) (type - 80);
				byte[] stringBytes = AppUtils.readBytes(ds);

				// A string is counted as two bytes plus its length.
				remain -= (2 + stringBytes.length);
				if (id >= 0 && id < strings.length) {
					strings[id] = stringBytes;
					indexing[4] |= (1 << id);
				}

			} else if (type >= 60) {

				// number
				id = (byte) (type - 60);				
				int value = ds.readInt();

				remain -= 4;
				if (id >= 0 && id < intArr.length) {
					intArr[id] = value;
					indexing[0] |= (1 << id);
				}

			} else if (type >= 40) {

				id = (byte) (type - 40);
				
				// boolean
				if (id >= 0 && id < flags.length) {
					flags[id] = true;
					indexing[3] |= (1 << id);
				}

			} else if (type >= 20) {

				id = (byte) (type - 20);
				byte value = ds.readByte();

				remain -= 1;
				if (id >= 0 && id < bytes.length) {
					bytes[id] = value;
					indexing[2] |= (1 << id);
				}

			} else {

				// int array, read and dropped
				int len = ds.readInt();
				// Any other tag below 20, including negative ones, carries an int array that is
				// read and dropped.
				remain -= 4;

				// each element takes 4 bytes of the remaining argument data
				if (len < 0 || len > (Math.max(remain, 0) >> 2)) {
					throw new IOException("bad array length");
				}
				arr = new int[len];

				for (h = 0; h < arr.length; h++) {
					arr[h] = ds.readInt();
					remain -= 4;
				}
			}
		}

		return command;
	}

	/**
	 * Stop the engine
	 */
	final public void stop() {
		// Progress mode 4 is reported, then focus and repaint are refreshed before the writer is
		// dropped.
		if (goTask != null) {
			goTask.updateProgress(0, 4);
		}
		
		setRefreshing(true);

		if (goTo != null) {
			goTo.requestRepaint(30);
		}

		if (writer != null) {
			writer.clearTextBuffer();
			writer = null;
		}
	}

	/**
	 * Decode a key/value pair and handle it
	 * 
	 * @param key
	 * @param value
	 */
	private void handleKeyValue(byte[] key, byte[] value) {
		
		try {
			// Both key and value are decoded as modified UTF-8; a decoding failure drops the pair.
			String k = AppUtils.readModifiedUtf8(key);
			String v = AppUtils.readModifiedUtf8(value);

			handleSetting(k, v);
			
		} catch (Exception ex) {
			// ignored
		}
	}

	/**
	 * Handle a page setting
	 * 
	 * @param key
	 * @param v
	 */
	public final void handleSetting(String key, String v) {

		try {
			String template = key;
			String val = v;
			// Keys are compared lowercased; values are compared as given except for the favoinfo
			// check.
			String mkey = template.toLowerCase();
			
			if ("show_model".equals(mkey)) {
				writer.handleCommand(val);

			} else if ("dwurl".equals(mkey)) {
				// remember until we get cookie
				downloadUrl = val;

			} else if (mkey.equals("dwcookie")) {
				// Opens the url from the most recent dwurl setting, so dwurl must come before
				// dwcookie.
				canvas.platformOpen(downloadUrl);

			} else if (mkey.equals("download_prompt")) {

				// prompt adds menu item 1, install or open add 2, transform adds 16; other values
				// add nothing.
				if (val.equals("prompt")) {
					writer.addMenuItem(1);

				} else if (val.equals("install") || val.equals("open")) {
					writer.addMenuItem(2);

				} else if (val.equals("transform")) {
					writer.addMenuItem(16);
				}
				
			} else if (mkey.toLowerCase().equals("favorec")) {
				FavoritesScreen.queueImport(val);

			} else if (mkey.equals("pt") && val.toLowerCase().equals("favoinfo")) {
				
				if (writer != null) {
					// Adds an upload link and, on the next line, a second link whose text comes
					// from message 32.
					byte[] plus = AppUtils.getUtf8Bytes("ext:upload_favo");
					writer.addLinkTarget(-1, false, (byte) 0, plus);
					writer.newLine();

					plus = AppUtils.getUtf8Bytes("u:bsd");
					int h = writer.addLinkTarget(-1, false, (byte) 0, plus);

					writer.writeText(WebClient.messages[32], h);

					writer.newLine();
				}
			}

		} catch (Exception ex) {
			// ignored
		}
	}

	/**
	 * Restore focus on browser canvas.
	 * @param useFullreset
	 */
	public final void setRefreshing(boolean useFullreset) {
		// Does nothing once the writer has been dropped.
		if (writer != null) {
			writer.restoreFocus(useFullreset);	
		}
	}

	/**
	 * Read "lp_navi" entries with payload and save the first changed one
	 * 
	 * @param st
	 */
	private void readLpNavi(DataInputStream st) {

		try {
			// Each entry is a discarded string, type, url and a sized payload; payloads are
			// skipped unless read.
			int count = st.readInt();
			String type, url;
			boolean saved = false;

			for (int i = 0; i < count; i++) {

				st.readUTF();
				type = st.readUTF();
				url = st.readUTF();
				int size = st.readInt();

				if (!saved && "lp_navi".equals(type) && AppUtils.notEmpty(url)) {

					if (BrowserCanvas.isFieldChanged(type, url)) {

						// Only the first changed lp_navi entry is saved; later ones are skipped
						// even when changed.
						byte[] blob = new byte[size];
						st.readFully(blob);

						Bookmark bookmark = new Bookmark();
						bookmark.name = type;
						bookmark.url = url;
						bookmark.data = blob;

						AppUtils.saveEntry(bookmark);
						saved = true;
						continue;
					}
				}

				// otherwise skip
				st.skip(size);
			}

		} catch (Exception ex) {
			// ignored
		}
	}

	/**
	 * Read "lp_navi" entries and pass changed ones to the task
	 * 
	 * @param st
	 */
	private void readNaviEntries(DataInputStream st) {
		try {
			// These entries have no payload; the type, not the url, is added to the task.
			int count = st.readInt();

			String type, url;
			for (int i = 0; i < count; i++) {
				type = st.readUTF();
				url = st.readUTF();

				if ("lp_navi".equals(type) && AppUtils.notEmpty(type)
						&& AppUtils.notEmpty(url)
						&& BrowserCanvas.isFieldChanged(type, url)
						&& goTask != null) {
					goTask.addResource(type);
				}
			}
		} catch (Exception ex) {
			// ignored
		}
	}

	/**
	 * Use a cached resource or remember it for caching. With an expire date
	 * the resource is put in the list to be cached when it arrives, otherwise
	 * the cached data is shown right away.
	 * 
	 * @param locatorId
	 * @param cacheId
	 * @param locatorKey
	 * @param expireDate
	 */
	private final void cacheEntry(int locatorId, int cacheId, String locatorKey, int expireDate) {

		Object[] item = null;
		Long l = null;
		
		try {
			// The cache id fills the high 32 bits and the locator the low 32: cache id 2 and
			// locator 5 give 0x0000000200000005; either being 0 makes no key.
			if (locatorId != 0 && cacheId != 0) {
				l = new Long((((long) cacheId) << 32) | (0xffffffffL & ((long) locatorId)));
			}

			if (l != null) {
				item = Task.loadCached(l);

				// A positive expire value defers caching to readCommands; otherwise any cached
				// data is shown at once.
				if (expireDate > 0) {
					if (cacheTable == null) {
						cacheTable = new Hashtable();
					}

					cacheTable.put(locatorKey, new long[] { l.longValue(),
							expireDate });

				} else {
					if (item != null) {
						byte[] data = (byte[]) item[0];
						if (data != null) {
							int[] wh = AppUtils.getImageSize(data);
							writer.updateField(locatorKey, (byte[]) item[0], wh[0], wh[1]);
						}
					}
				}
			}

		} catch (Throwable ex) {
			return;

		} finally {
			// Runs on every exit, including the return from the catch block.
			Task.releaseCached(l);
		}
	}

}
