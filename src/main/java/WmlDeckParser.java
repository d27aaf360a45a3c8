/*
 * Turns a WML deck byte stream into page records through the PageWriter. parse works out the
 * character encoding, resets the shared InputBuffer and hands off to processTokens. processTokens
 * walks the tokens and calls itself once for each open element. Start tags go to per-tag handlers,
 * and closing tags go to endElement. The handlers talk through parser fields: the accepted card
 * index, the pending task index, the open link, and flags for select, option, anchor and do.
 * Opening tags set these fields, and endElement uses them and resets them. release drops every
 * reference afterwards, and buildErrorPage builds a small error card as a stream.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class WmlDeckParser {

    /**
     * Reused by every parse call: parse resets its positions and rebuilds its entity table, while
     * processTokens and the handlers read tag names and attributes from it.
     */
    private InputBuffer tokenizer = new InputBuffer();
    /**
     * Supplies runFlags, which parse checks first, and receives ucf settings through
     * handleSetting.
     */
    private PageLoader sink;
    /**
     * Event entry under construction for an open onevent, in the layout of createEventEntry, or
     * null outside one; setvar writes into its variable slot, and endElement files it and clears
     * it.
     */
    private Object[] stateSlots = null;
    /**
     * Non-null only between a template start and end tag; while set, go, postfield, setvar, prev,
     * refresh and do are accepted even though no card is open.
     */
    private Object templateScope = null;
    private BrowserCanvas uiHost;
    /**
     * Provides the fallback charset, the active flag polled by processTokens and the current card
     * URL used by prev.
     */
    private Task context;
    /**
     * Given each image src to load when AppUtils.imageLevel is non-zero; left untouched here, so
     * the caller assigns it.
     */
    public Task imageLoader;
    private Document config = null;
    /**
     * Record index of the open a element, or -1; handleText writes text against it, and
     * handleImage attaches images to it.
     */
    private int linkIndex = -1;
    /**
     * Index from addBreakMarker for the accepted card, or -1 outside one; nearly every handler
     * returns early while it is -1.
     */
    private int cardIndex = -1;
    /**
     * Item index that handleText or an anchor close picks from short link text; -1 until one is
     * found.
     */
    public int defaultCard = -1;
    /**
     * Smallest AppUtils.findIndex value seen so far for link text, starting high so the first
     * qualifying link wins; a later link with an equal or lower index takes over.
     */
    private int minDefaultCard = 999;
    private PageWriter deckBuilder;
    /**
     * Task index from the last go or prev, or -1; postfield, setvar, input, img, select and the
     * closes of anchor, do and onevent attach to it, and those closes reset it.
     */
    private int pendingTask = -1;
    private boolean inSelect = false;
    private String selectName = null;
    private String selectValue = null;
    private boolean multiple = false;
    /**
     * Position in selectItems of the option whose value equals selectValue; stored as a byte, so
     * it wraps past 127 options.
     */
    private byte selectedIndex = 0;
    private Vector selectItems = null;
    private boolean inOption = false;
    private String optionValue = null;
    private String optionOnPick = null;
    private String optionText = null;
    /**
     * Event entry from an onevent nested inside the current option; it travels with the option
     * item instead of going to pendingEvents.
     */
    private Object[] optionEventArgs = null;
    private boolean inAnchor = false;
    private String anchorText = null;
    private boolean inDo = false;
    private String doLabel = null;
    private String baseUrl;
    /**
     * Card timer taken from the timer value attribute divided by 10, or -1 when no timer was read.
     */
    public long timerMs = -1L;
    /**
     * Event entries collected for the accepted card, in the order their elements closed or
     * appeared.
     */
    public Vector pendingEvents = null;
    private String cardId = null;
    /**
     * Set by the end-of-document token or by closing the accepted card; every nested processTokens
     * loop tests it, so setting it unwinds all levels.
     */
    private boolean finished = false;
    /**
     * Numbers options that lack a value attribute; reset when the select closes.
     */
    private int selectCounter = 0;
    /**
     * Names recorded by select and input inside the accepted card; mode 2 substitution checks it.
     */
    private Hashtable variables = null;
    /**
     * Checked first by mode 1 substitution; parse resets it to null.
     */
    private Hashtable overrides = null;
    /**
     * Initial values keyed by select iname; mode 1 substitution falls back to it after overrides.
     */
    private Hashtable defaults = null;
    /**
     * Shared by all recursion levels of processTokens to gather text chunks until the next tag or
     * end token flushes them.
     */
    private StringBuffer textBuffer = new StringBuffer(128);
    private int stepCount = 0;

    /**
     * Only stores the collaborators; the tokenizer gets its input, encoding and entities later, in
     * parse.
     */
    public WmlDeckParser(BrowserCanvas uiHost, Task context,
                  PageWriter deckBuilder, Document config,
                  PageLoader sink) {
        this.uiHost = uiHost;
        this.context = context;
        this.config = config;
        this.deckBuilder = deckBuilder;
        this.sink = sink;
    }

    /**
     * Parse a WML deck from the given input stream.
     *
     * @param stream  the data to parse
     * @param baseUrl the base URL of the deck
     * @param params  additional parameters (unused)
     * @param cardId  the card id to render, or null to accept any card
     */
    public final void parse(InputStream stream, String baseUrl,
                               Hashtable params, String cardId) {
        // Every Throwable is rethrown through sneakyThrow, so checked exceptions such as
        // UnsupportedEncodingException escape this method without being declared.
        try {
            deckBuilder.startPage(4);

            this.baseUrl = baseUrl;
            this.cardId  = cardId;
            this.overrides = null;

            // Bit 2 of the sink's runFlags selects argument 1 or 0 for the first flushLine call,
            // which happens before any content is read.
            if (AppUtils.hasBits(sink.runFlags, 2)) {
                deckBuilder.flushLine((byte)1);
            } else {
                deckBuilder.flushLine((byte)0);
            }

            try {
                InputBuffer buffer = tokenizer;
                // The context charset serves twice: as the fallback encoding when sniffing finds
                // nothing, and later as the tokenizer's default charset for go accept-charset.
                String charset = context == null ? null : context.charset;

                buffer.readPos = 0;
                buffer.bufLen = 0;
                String encoding = null;
                // A null stream throws here, but the inner catch swallows it, so the call still
                // finishes an empty page.
                if (stream == null) {
                    throw new IllegalArgumentException();
                }

                // sniff the encoding from the first four bytes
                int signature = 0;
                int read;
                // Reads up to four bytes, stores each one as a char in charBuf and shifts it into
                // signature first byte highest; with fewer than four bytes, detection is skipped
                // and the fallback encoding applies.
                while (buffer.bufLen < 4 && (read = stream.read()) != -1) {
                    signature = signature << 8 | read;
                    buffer.charBuf[buffer.bufLen++] = (char)read;
                }

                detect:
                if (buffer.bufLen == 4) {
                    // Each case names an encoding and keeps in charBuf only the characters already
                    // known in decoded form, with bufLen as their count; cases that set bufLen to
                    // 0 drop the byte-order mark entirely.
                    switch(signature) {
                        case -131072:
                            encoding = "UTF-32LE";
                            buffer.bufLen = 0;
                            break detect;
                        case 60:
                            encoding = "UTF-32BE";
                            buffer.charBuf[0] = '<';
                            buffer.bufLen = 1;
                            break detect;
                        case 65279:
                            encoding = "UTF-32BE";
                            buffer.bufLen = 0;
                            break detect;
                        case 3932223:
                            encoding = "UTF-16BE";
                            buffer.charBuf[0] = '<';
                            buffer.charBuf[1] = '?';
                            buffer.bufLen = 2;
                            break detect;
                        case 1006632960:
                            encoding = "UTF-32LE";
                            buffer.charBuf[0] = '<';
                            buffer.bufLen = 1;
                            break detect;
                        case 1006649088:
                            encoding = "UTF-16LE";
                            buffer.charBuf[0] = '<';
                            buffer.charBuf[1] = '?';
                            buffer.bufLen = 2;
                            break detect;
                        case 1010792557:
                            // "<?xm": read the XML declaration and take its encoding attribute
                            while (true) {
                                int next;
                                if ((next = stream.read()) == -1) {
                                    break detect;
                                }

                                buffer.charBuf[buffer.bufLen++] = (char)next;
                                if (next == 62) {
                                    String declaration = new String(buffer.charBuf, 0, buffer.bufLen);
                                    int start;
                                    // start moves to the first quote after the word, and end is
                                    // the next quote of the same kind; for encoding='ISO-8859-1',
                                    // the text between the quotes is taken and the whole
                                    // declaration stays in charBuf to be replayed.
                                    if ((start = declaration.indexOf("encoding")) != -1) {
                                        while (declaration.charAt(start) != '"' && declaration.charAt(start) != '\'') {
                                            start++;
                                        }

                                        int end = declaration.indexOf(declaration.charAt(start++), start);
                                        encoding = declaration.substring(start, end);
                                    }
                                    break detect;
                                }
                            }
                        // Patterns that only fix the top two or three bytes: two-byte marks select
                        // UTF-16 and join the remaining two bytes into the first character in that
                        // byte order, and the three-byte mark selects UTF-8 and keeps the fourth
                        // byte; any other signature replays all four bytes as read.
                        default:
                            if ((signature & -65536) == -16842752) {
                                encoding = "UTF-16BE";
                                buffer.charBuf[0] = (char)(buffer.charBuf[2] << 8 | buffer.charBuf[3]);
                                buffer.bufLen = 1;
                            } else if ((signature & -65536) == -131072) {
                                encoding = "UTF-16LE";
                                buffer.charBuf[0] = (char)(buffer.charBuf[3] << 8 | buffer.charBuf[2]);
                                buffer.bufLen = 1;
                            } else if ((signature & -256) == -272908544) {
                                encoding = "UTF-8";
                                buffer.charBuf[0] = buffer.charBuf[3];
                                buffer.bufLen = 1;
                            }
                    }
                }

                // With nothing detected, a non-empty context charset is used, and otherwise UTF-8.
                if (encoding == null) {
                    if (AppUtils.isEmpty(charset)) {
                        encoding = "UTF-8";
                    } else {
                        encoding = charset;
                    }
                }

                // Kept because the initialisation block below zeroes bufLen; restoring it
                // afterwards makes the tokenizer consume the sniffed characters before reading the
                // stream.
                int preRead = buffer.bufLen;
                String upperEncoding = encoding;
                String lowerEncoding = encoding;

                // If case conversion throws, both spellings stay equal to the original name.
                try {
                    upperEncoding = encoding.toUpperCase();
                    lowerEncoding = encoding.toLowerCase();
                } catch(Exception ignored) {
                }

                try {
                    // UTF-8 and every UTF-16 variant are decoded by InputBuffer from the raw
                    // stream; any other name needs an InputStreamReader, which throws for a
                    // charset the platform lacks.
                    if ("UTF-8".equals(upperEncoding) || upperEncoding.startsWith("UTF-16")) {
                        buffer.rawStream = stream;
                    } else {
                        buffer.reader = new InputStreamReader(stream, encoding);
                    }
                } catch(Exception unsupported) {

                    // Retries with the upper-case and then the lower-case spelling, but only
                    // spellings that differ from the original; UnsupportedEncodingException is
                    // raised again only when a retry failed that way, and otherwise the failure is
                    // swallowed.
                    boolean retry = true;
                    Exception upperFailure = null;
                    Exception lowerFailure = null;
                    if (upperEncoding != null && !encoding.equals(upperEncoding)) {
                        try {
                            buffer.reader = new InputStreamReader(stream, upperEncoding);
                            retry = false;
                        } catch(Exception failure) {
                            upperFailure = failure;
                        }
                    }

                    if (retry && lowerEncoding != null && !encoding.equals(lowerEncoding)) {
                        try {
                            buffer.reader = new InputStreamReader(stream, lowerEncoding);
                        } catch(Exception failure) {
                            lowerFailure = failure;
                        }
                    }

                    // && binds tighter than ||, so either retry failing with
                    // UnsupportedEncodingException is enough to throw.
                    if (lowerFailure != null && lowerFailure instanceof UnsupportedEncodingException || upperFailure != null && upperFailure instanceof UnsupportedEncodingException) {
                        throw new UnsupportedEncodingException();
                    }
                }

                // Tokenizer state is reset only when a source was set up; the entity table is
                // rebuilt on each parse with eight names, mapping nbsp to a plain space and shy to
                // a hyphen.
                if (buffer.reader != null || buffer.rawStream != null) {
                    buffer.parseState = 1;
                    buffer.depth = 0;
                    buffer.tokenType = 0;
                    buffer.tagName = null;
                    buffer.textValue = null;
                    buffer.selfClosing = false;
                    buffer.attrCount = -1;
                    buffer.defaultCharset = null;
                    buffer.readPos = 0;
                    buffer.bufLen = 0;
                    buffer.attrIndex = 0;
                    buffer.markPos = 0;
                    buffer.entities = new Hashtable();
                    buffer.entities.put("amp", "&");
                    buffer.entities.put("apos", "\'");
                    buffer.entities.put("gt", ">");
                    buffer.entities.put("lt", "<");
                    buffer.entities.put("quot", "\"");
                    buffer.entities.put("nbsp", " ");
                    buffer.entities.put("shy", "-");
                    buffer.entities.put("copy", "\u00A9");
                    buffer.encoding = encoding;
                    buffer.defaultCharset = charset;
                    // Restores the count of pre-decoded characters saved before the reset.
                    buffer.bufLen = preRead;
                }

                // The first advance loads a token, because processTokens starts by reading
                // tokenType.
                tokenizer.setMode(0);
                tokenizer.advance();
                processTokens();
            } catch(Exception failure) {
                if (failure instanceof UnsupportedEncodingException) {
                    throw new UnsupportedEncodingException();
                }
            }

            // Reached after a complete parse and after a swallowed failure, so startPage is
            // matched in both cases.
            this.deckBuilder.finishPage();
        } catch (Throwable thrown) {
            // The original Throwable is rethrown unchanged, never wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Handles one nesting level: it loops over tokens and calls itself for the children of each
     * non-self-closing start tag. Token type 1 ends the whole document, type 2 is treated as a
     * start tag, type 3 flushes text and returns to the caller, and higher types feed text. The
     * matching endElement runs in the caller after the child level returns.
     */
    private void processTokens() {
        try {
            int done = 0;
            StringBuffer text;
            (text = textBuffer).setLength(0);

            do {
                try {
                    // When the context is no longer active, this level returns, and each outer
                    // level returns at its next check, so the parse unwinds without an error.
                    if (context != null && context.active == 0) {
                        return;
                    }

                    int tokenType;
                    switch(tokenType = tokenizer.tokenType) {
                        case 1:
                            done = 1;
                            finished = true;
                            break;
                        case 2: {
                            // Text gathered before a tag is written first, so it comes before any
                            // record the tag creates.
                            if (text != null && text.length() > 0) {
                                handleText(text.toString());
                                text.setLength(0);
                            }

                            String tag = tokenizer.tagName;
                            if ("a".equals(tag)) {
                                String href;
                                // Links count only inside the accepted card and with a non-empty
                                // href; hasVariables records whether the resolved URL contains the
                                // substitution marker character, so it can be expanded later.
                                if (cardIndex != -1 && tokenizer.attrCount > 0
                                        && (href = tokenizer.attribute("href")) != null && href.length() != 0) {
                                    String url = UrlUtil.resolve(baseUrl, href);
                                    boolean hasVariables = url.indexOf(36) != -1;
                                    byte[] urlBytes = AppUtils.getUtf8Bytes(url);
                                    linkIndex = deckBuilder.addRecordWith(cardIndex, pendingTask, false, hasVariables, config.pageType, urlBytes);
                                }
                            } else if ("anchor".equals(tag)) {
                                if (cardIndex != -1) {
                                    inAnchor = true;
                                }
                            } else if ("go".equals(tag)) {
                                // A task is recorded only when go has attributes; with none,
                                // pendingTask keeps its earlier value.
                                if (cardIndex != -1 || templateScope != null) {
                                    String href = "";
                                    String method = "";
                                    String acceptCharset = "";
                                    String enctype = "";
                                    int sendReferer = 0;
                                    int attrCount;
                                    if ((attrCount = tokenizer.attrCount) > 0) {
                                        for (int index = 0; index < attrCount; ++index) {
                                            String name = tokenizer.attrName(index);
                                            if ("href".equals(name)) {
                                                href = UrlUtil.resolve(baseUrl, tokenizer.attrValue(index));
                                            } else if ("method".equals(name)) {
                                                method = tokenizer.attrValue(index);
                                            } else if ("accept-charset".equals(name)) {
                                                acceptCharset = tokenizer.attrValue(index);
                                            } else if ("enctype".equals(name)) {
                                                enctype = tokenizer.attrValue(index);
                                            }

                                            // Checked apart from the chain above, so a sendreferer
                                            // attribute is never mistaken for one of the other
                                            // names.
                                            if ("sendreferer".equals(name) && "true".equals(tokenizer.attrValue(index))) {
                                                sendReferer = 1;
                                            }
                                        }

                                        // An empty accept-charset falls back to the tokenizer's
                                        // default charset, which is the context charset.
                                        if (acceptCharset == null || acceptCharset.length() == 0) {
                                            acceptCharset = tokenizer.defaultCharset;
                                        }

                                        // Case-insensitive: method POST or post gives 1; a missing
                                        // method stays empty and gives 0.
                                        int post = "post".equals(method.toLowerCase()) ? 1 : 0;
                                        pendingTask = deckBuilder.addTripleFull(
                                                AppUtils.getUtf8Bytes(href),
                                                AppUtils.getUtf8Bytes(enctype),
                                                AppUtils.getUtf8Bytes(acceptCharset),
                                                (byte)post,
                                                config.pageType,
                                                (byte)sendReferer);
                                    }
                                }
                            } else if ("br".equals(tag)) {
                                handleLineBreak();
                            } else if ("postfield".equals(tag)) {
                                int attrCount;
                                // Postfields need a pending go task; their value is expanded in
                                // mode 2, which keeps variable references in $(name) form for
                                // later substitution.
                                if ((cardIndex != -1 || templateScope != null) && (attrCount = tokenizer.attrCount) > 0) {
                                    String fieldName = "";
                                    String fieldValue = "";
                                    for (int index = 0; index < attrCount; ++index) {
                                        String name = tokenizer.attrName(index);
                                        if ("name".equals(name)) {
                                            fieldName = tokenizer.attrValue(index);
                                        } else if ("value".equals(name)) {
                                            fieldValue = tokenizer.attrValue(index);
                                        }
                                    }

                                    String expanded = fieldValue;
                                    if (expanded.indexOf(36) != -1) {
                                        expanded = substituteVariables(expanded, 2);
                                    }

                                    if (pendingTask != -1) {
                                        deckBuilder.addMarker(AppUtils.getUtf8Bytes(fieldName), AppUtils.getUtf8Bytes(expanded), pendingTask, null);
                                    }
                                }
                            } else if ("setvar".equals(tag)) {
                                int attrCount;
                                if ((cardIndex != -1 || templateScope != null) && (attrCount = tokenizer.attrCount) > 0) {
                                    String varName = "";
                                    String varValue = "";
                                    for (int index = 0; index < attrCount; ++index) {
                                        String name = tokenizer.attrName(index);
                                        if ("name".equals(name)) {
                                            varName = tokenizer.attrValue(index);
                                        } else if ("value".equals(name)) {
                                            varValue = tokenizer.attrValue(index);
                                        }
                                    }

                                    // Inside onevent, setvar stores into the entry's variable
                                    // table only after refresh has raised the entry's flag;
                                    // outside onevent, it goes into the variables of the Element
                                    // at the pending task's index in config.elements.
                                    if (stateSlots != null) {
                                        if (((int[])stateSlots[1])[1] > 0) {
                                            if (stateSlots[2] == null) {
                                                stateSlots[2] = new Hashtable();
                                            }

                                            if (stateSlots[2] instanceof Hashtable) {
                                                ((Hashtable)stateSlots[2]).put(varName, varValue);
                                            }
                                        }
                                    } else if (pendingTask != -1) {
                                        int task = pendingTask;
                                        ((Element)config.elements.elementAt(task)).variables.put(varName, varValue);
                                    }
                                }
                            } else if ("onevent".equals(tag)) {
                                String type;
                                // Starts a new event entry, held in stateSlots until its end tag;
                                // a second onevent opened before the close replaces it.
                                if (cardIndex != -1 && (type = tokenizer.attribute("type")) != null && type.length() != 0) {
                                    stateSlots = createEventEntry(type);
                                }
                            } else if ("img".equals(tag)) {
                                handleImage();
                            } else if ("input".equals(tag)) {
                                handleInput();
                            } else if ("prev".equals(tag)) {
                                if (cardIndex != -1 || templateScope != null) {
                                    String previousUrl = null;
                                    // Goes back to the context card's URL unless it is missing or
                                    // starts with ext:, in which case ext:back is the target.
                                    if (context != null && context.card != null && context.card.url != null && !context.card.url.startsWith("ext:")) {
                                        previousUrl = context.card.url;
                                    }

                                    String target = AppUtils.notEmpty(previousUrl) ? previousUrl : "ext:back";

                                    // A prev task is created only where something will consume it:
                                    // an open onevent, anchor or do.
                                    if (stateSlots != null || inAnchor || inDo) {
                                        pendingTask = deckBuilder.addTriple(AppUtils.getUtf8Bytes(target), null, null, (byte)0, (byte)1);
                                    }
                                }
                            } else if ("refresh".equals(tag)) {
                                // Raises the refresh flag of the open event entry, which lets
                                // later setvar tags inside it be stored.
                                if ((cardIndex != -1 || templateScope != null) && stateSlots != null) {
                                    ((int[])stateSlots[1])[1] = 1;
                                }
                            } else if ("timer".equals(tag)) {
                                String value;
                                // The value is divided by 10 with integer division, so value 55
                                // gives timerMs 5; a non-numeric value is ignored and the earlier
                                // timerMs stays.
                                if (cardIndex != -1 && (value = tokenizer.attribute("value")) != null && value.length() != 0) {
                                    try {
                                        timerMs = Long.parseLong(value) / 10L;
                                    } catch(NumberFormatException ignored) {
                                    }
                                }
                            } else if ("select".equals(tag)) {
                                handleSelect();
                            } else if ("option".equals(tag)) {
                                handleOption();
                            } else if ("do".equals(tag)) {
                                handleDo();
                            } else if ("template".equals(tag)) {
                                templateScope = new Object();
                            } else if ("ucf".equals(tag)) {
                                handleSetting();
                            } else if ("card".equals(tag)) {
                                handleCard();
                            } else if ("hr".equals(tag)) {
                                deckBuilder.addHorizontalRule();
                            }

                            InputBuffer current;
                            // Handlers read attributes but must not move the tokenizer; if the
                            // token type changed, the IOException stops the parse through parse's
                            // catch.
                            if ((current = tokenizer).tokenType != 2) {
                                throw new IOException();
                            }

                            // A self-closing tag has no children, so advancing is enough;
                            // otherwise the nested call consumes everything up to the matching end
                            // token.
                            if (current.selfClosing) {
                                tokenizer.advance();
                            } else {
                                tokenizer.advance();
                                processTokens();
                            }

                            // Closing the accepted card sets finished, which stops every level, so
                            // at most one card is rendered per parse; with cardId null that is the
                            // first card. Closing a skipped card just continues with the next one.
                            if ("card".equals(tag)) {
                                if (cardIndex != -1) {
                                    cardIndex = -1;
                                    finished = true;
                                    break;
                                }

                                endElement(tag);
                            } else {
                                endElement(tag);
                            }

                            // Mode 3 is set before stepping past the end token; when finished, the
                            // tokenizer is left where it stopped.
                            if (!finished) {
                                tokenizer.setMode(3);
                                tokenizer.advance();
                            }
                            break;
                        }
                        case 3:
                            if (text != null && text.length() > 0) {
                                handleText(text.toString());
                                text.setLength(0);
                            }
                            done = 1;
                            break;
                        default: {
                            InputBuffer current;
                            String chunk;
                            // Text comes from token types 4 and above, except type 6 when skipText
                            // is set; only type 4, or type 6 while a tag name is current, is added
                            // to the buffer.
                            if ((current = tokenizer).tokenType >= 4 && (current.tokenType != 6 || !current.skipText)) {
                                chunk = current.textAt(0);
                            } else {
                                chunk = null;
                            }

                            if (chunk != null && chunk.length() > 0 && (tokenType == 4 || tokenType == 6 && tokenizer.tagName != null)) {
                                if (text == null) {
                                    text = new StringBuffer();
                                }

                                text.append(chunk);
                            }

                            tokenizer.advance();
                            break;
                        }
                    }

                    ++stepCount;
                } catch(OutOfMemoryError error) {
                    uiHost.checkMemory();
                }
            } while (done == 0 && !finished);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Closes an element: it emits records whose data was gathered between the start and end tags
     * and resets the matching parser fields. go deliberately does nothing here, leaving
     * pendingTask for the enclosing anchor, do or onevent to consume, and a refresh close needs
     * nothing either. Anchor and do closes emit a record with a marker name and kind 9, tied to
     * the pending task.
     */
    private void endElement(String tag) {
        if ("a".equals(tag)) {
            if (cardIndex != -1 && linkIndex != -1) {
                linkIndex = -1;
            }
        } else if ("anchor".equals(tag)) {
            if (cardIndex != -1 && inAnchor) {
                if (AppUtils.notEmpty(anchorText)) {
                    byte[] marker = AppUtils.getUtf8Bytes("wml:anchor");
                    deckBuilder.addImage(marker, AppUtils.getUtf8Bytes(anchorText), pendingTask, 9, marker);
                }

                inAnchor = false;
                pendingTask = -1;
                // Short anchor text makes this item the default card only when none has been
                // chosen yet.
                if (AppUtils.isShortWord(anchorText) && defaultCard == -1) {
                    defaultCard = config.itemIndex;
                }
                anchorText = null;
            }
        } else if (!"go".equals(tag)) {
            if ("onevent".equals(tag)) {
                if (cardIndex != -1 && stateSlots != null) {
                    // An onevent inside an option goes with that option's item; otherwise the
                    // pending task becomes the entry's task and is consumed.
                    if (inOption) {
                        optionEventArgs = stateSlots;
                    } else if (pendingTask != -1) {
                        ((int[])stateSlots[1])[0] = pendingTask;
                        pendingTask = -1;
                    }

                    addEventEntry(stateSlots);
                    stateSlots = null;
                }
            } else if (!"refresh".equals(tag)) {
                if ("select".equals(tag)) {
                    if (cardIndex != -1) {
                        // Emits the whole select at once, with the items collected from its
                        // options, then clears all select state, including the counter for
                        // numbering options.
                        deckBuilder.addSelectBox(
                                AppUtils.getUtf8Bytes(selectName),
                                AppUtils.getUtf8Bytes(selectValue),
                                multiple,
                                cardIndex,
                                pendingTask,
                                selectedIndex,
                                selectItems);

                        inOption = false;
                        inSelect = false;
                        selectItems = null;
                        selectName = null;
                        selectValue = null;
                        selectCounter = 0;
                        selectedIndex = 0;
                    }
                } else if ("option".equals(tag)) {
                    if (cardIndex != -1) {
                        if (optionText == null) {
                            optionText = "";
                        }

                        if (inOption) {
                            // For a single select, the option whose value equals the select value
                            // becomes selected at its position before insertion; a third option
                            // that matches gives index 2.
                            if (!multiple && optionValue != null && optionValue.equals(selectValue)) {
                                selectedIndex = (byte)selectItems.size();
                            }

                            // Item layout: display text, value bytes, resolved onpick URL and an
                            // optional event entry.
                            Object[] item = new Object[]{optionText, AppUtils.getUtf8Bytes(optionValue), optionOnPick, optionEventArgs};

                            selectItems.addElement(item);
                            inOption = false;
                        }

                        optionText = null;
                        optionValue = null;
                        optionOnPick = null;
                        optionEventArgs = null;
                    }
                } else {
                    if ("p".equals(tag)) {
                        handleLineBreak();
                    } else if (!"prev".equals(tag)) {
                        if ("do".equals(tag)) {
                            if (cardIndex != -1 || templateScope != null) {
                                if (inDo) {
                                    byte[] marker = AppUtils.getUtf8Bytes("wml:do");
                                    deckBuilder.addImage(marker, AppUtils.getUtf8Bytes(doLabel), pendingTask, 9, marker);
                                }

                                inDo = false;
                                pendingTask = -1;
                            }
                        } else if ("template".equals(tag)) {
                            deckBuilder.addHorizontalRule();
                            templateScope = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one text run. It is trimmed and expanded in mode 1; inside a select it becomes the
     * option text, with the last run winning, and inside an anchor it becomes the anchor label.
     * Otherwise it is written against the open link. Short link text can set defaultCard: with the
     * minimum at 999, a link whose findIndex is 3 sets it to 3, a later 5 is ignored, and a later
     * 3 takes over because the comparison is <=.
     */
    private void handleText(String text) {
        if (cardIndex == -1) {
            return;
        }

        if (text == null || text.length() == 0) {
            return;
        }

        String trimmed;
        if ((trimmed = text.trim()) == null || trimmed.length() == 0) {
            return;
        }

        trimmed = expandVariables(trimmed);
        if (inSelect) {
            optionText = trimmed;
        } else if (inAnchor) {
            anchorText = trimmed;
        } else {
            deckBuilder.writeText(trimmed, linkIndex);
            int index;
            if (linkIndex != -1 && AppUtils.isShortWord(trimmed) && (index = AppUtils.findIndex(trimmed)) <= minDefaultCard) {
                minDefaultCard = index;
                defaultCard = config.itemIndex;
            }
        }

    }

    /**
     * Reads the card attributes. Each of ontimer, onenterforward and onenterbackward gets an event
     * entry whose task is a go to the resolved attribute URL with the default charset. The card is
     * accepted when no cardId was requested or the ids match. setTitle runs for skipped cards too,
     * while their event entries are dropped by addEventEntry because cardIndex stays -1, even
     * though their tasks were already created.
     */
    private void handleCard() {
        String id = null;
        String title = null;
        Object[][] events = new Object[3][];

        for (int index = 0; index < tokenizer.attrCount; ++index) {
            String name = tokenizer.attrName(index);
            if ("ontimer".equals(name)) {
                events[0] = createEventEntry("ontimer");
                String url = UrlUtil.resolve(baseUrl,
                        tokenizer.attrValue(index));
                int task = deckBuilder.addTriple(AppUtils.getUtf8Bytes(url), null,
                        AppUtils.getUtf8Bytes(tokenizer.defaultCharset), (byte)0, config.pageType);
                ((int[])events[0][1])[0] = task;
            } else if ("onenterforward".equals(name)) {
                events[1] = createEventEntry("onenterforward");
                String url = UrlUtil.resolve(baseUrl,
                        tokenizer.attrValue(index));
                int task = deckBuilder.addTriple(AppUtils.getUtf8Bytes(url), null,
                        AppUtils.getUtf8Bytes(tokenizer.defaultCharset), (byte)0, config.pageType);
                ((int[])events[1][1])[0] = task;
            } else if ("onenterbackward".equals(name)) {
                events[2] = createEventEntry("onenterbackward");
                String url = UrlUtil.resolve(baseUrl,
                        tokenizer.attrValue(index));
                int task = deckBuilder.addTriple(AppUtils.getUtf8Bytes(url), null,
                        AppUtils.getUtf8Bytes(tokenizer.defaultCharset), (byte)0, config.pageType);
                ((int[])events[2][1])[0] = task;
            } else if ("id".equals(name)) {
                id = tokenizer.attrValue(index);
            } else if ("title".equals(name)) {
                title = tokenizer.attrValue(index);
            }
        }

        if (cardId == null || cardId.equals(id)) {
            cardIndex = deckBuilder.addBreakMarker();
        }

        deckBuilder.setTitle(title);

        for (int index = 0; index < events.length; ++index) {
            Object[] event;
            if ((event = events[index]) != null) {
                addEventEntry(event);
            }

            events[index] = null;
        }
    }

    /**
     * Opens a select inside the accepted card. name is preferred, and otherwise iname is used,
     * which is empty when absent; the key is recorded as a variable with an empty value. The value
     * is expanded with the variables known at this point. A non-empty iname also stores the
     * expanded ivalue, or an empty string, in defaults.
     */
    private void handleSelect() {
        if (this.cardIndex == -1) {
            return;
        } else {
            int attrCount = this.tokenizer.attrCount;
            this.inSelect = true;
            String name = null;
            String value = "";
            String iname = "";
            String ivalue = "";
            boolean isMultiple = false;

            for(int index = 0; index < attrCount; ++index) {
                String attr = this.tokenizer.attrName(index);
                if ("name".equals(attr)) {
                    name = this.tokenizer.attrValue(index);
                } else if ("value".equals(attr)) {
                    value = this.tokenizer.attrValue(index);
                } else if ("iname".equals(attr)) {
                    iname = this.tokenizer.attrValue(index);
                } else if ("ivalue".equals(attr)) {
                    ivalue = this.tokenizer.attrValue(index);
                } else {
                    String flag;
                    if ("multiple".equals(attr) && (flag = this.tokenizer.attrValue(index)) != null && "true".equals(flag.toLowerCase())) {
                        isMultiple = true;
                    }
                }
            }

            String expandedValue = this.expandVariables(value);
            String expandedIvalue = this.expandVariables(ivalue);
            String selectKey = "";
            if (name != null) {
                selectKey = name;
            } else if (iname != null) {
                selectKey = iname;
            }

            this.selectName = selectKey;
            this.selectValue = expandedValue;
            this.multiple = isMultiple;
            // Any item list left from an earlier select is emptied before a fresh one replaces it.
            if (this.selectItems != null) {
                this.selectItems.removeAllElements();
                this.selectItems = null;
            }

            this.selectItems = new Vector();
            this.recordVariable(selectKey, "");
            if (iname != null && iname.length() > 0) {
                String defaultValue = expandedIvalue != null && expandedIvalue.length() != 0 ? expandedIvalue : "";
                if (this.cardIndex != -1) {
                    if (this.defaults == null) {
                        this.defaults = new Hashtable();
                    }

                    this.defaults.put(iname, defaultValue);
                }
            }

        }
    }

    /**
     * Starts an option: onpick is resolved against the base URL, and a missing value is replaced
     * by the running counter, so the first two unnamed options get 1 and 2. Outside a select, no
     * item is started.
     */
    private void handleOption() {
        if (this.cardIndex == -1) {
            return;
        } else {
            int attrCount = this.tokenizer.attrCount;
            String onPick = "";
            String value = "";

            for(int index = 0; index < attrCount; ++index) {
                String name = this.tokenizer.attrName(index);
                if ("onpick".equals(name)) {
                    onPick = UrlUtil.resolve(this.baseUrl, this.tokenizer.attrValue(index));
                } else if ("value".equals(name)) {
                    value = this.tokenizer.attrValue(index);
                }
            }

            if (AppUtils.isEmpty(value)) {
                ++this.selectCounter;
                value = String.valueOf(this.selectCounter);
            }

            value = this.expandVariables(value);
            if (this.inSelect) {
                this.inOption = true;
                this.optionValue = value;
                this.optionOnPick = onPick;
            }

        }
    }

    /**
     * Emits an input field bound to the pending task and the card, then records its name with the
     * expanded initial value. maxlength defaults to 8192, type password sets the password
     * argument, and format adds flag 2 when the device type is not 3 and the format contains a
     * certain character.
     */
    private void handleInput() {
        if (this.cardIndex == -1) {
            return;
        } else {
            int attrCount;
            if ((attrCount = this.tokenizer.attrCount) <= 0) {
                return;
            } else {
                String name = "";
                String value = "";
                String type = "";
                int maxLength = 8192;
                int formatFlags = 0;

                for(int index = 0; index < attrCount; ++index) {
                    String attr = this.tokenizer.attrName(index);
                    if ("name".equals(attr)) {
                        name = this.tokenizer.attrValue(index);
                    } else if ("value".equals(attr)) {
                        value = this.tokenizer.attrValue(index);
                    } else if ("type".equals(attr)) {
                        type = this.tokenizer.attrValue(index);
                    } else if ("maxlength".equals(attr)) {
                        maxLength = AppUtils.parseIntValue(this.tokenizer.attrValue(index));
                    } else if ("format".equals(attr)) {
                        String format = this.tokenizer.attrValue(index);
                        if (AppUtils.deviceType != 3 && AppUtils.notEmpty(format) && format.indexOf(78) != -1) {
                            formatFlags |= 2;
                        }
                    }
                }

                String expanded = this.expandVariables(value);
                int password = 0;
                if ("password".equals(type)) {
                    password = 1;
                }

                byte[] nameBytes = AppUtils.getUtf8Bytes(name);
                this.deckBuilder.addLinkFull(nameBytes, expanded, nameBytes, 1, -1, maxLength, password, this.pendingTask, this.cardIndex, false, false, formatFlags, (byte)1);
                this.recordVariable(name, expanded);
            }
        }
    }

    private void handleLineBreak() {
        if (this.cardIndex == -1) {
            return;
        } else {
            this.deckBuilder.newLine();
        }
    }

    /**
     * Emits an image. When imageLevel is 0, a placeholder size is used: one glyph width plus 2, or
     * the alt text width plus 4, with the font height, and the width is capped at contentWidth -
     * 2. An alt 200 wide on a content width of 176 gives 204, capped to 174. Otherwise width and
     * height stay 0 and the loader fetches the src.
     */
    private void handleImage() {
        if (this.cardIndex == -1) {
            return;
        } else {
            int attrCount;
            if ((attrCount = this.tokenizer.attrCount) <= 0) {
                return;
            } else {
                String src = "";
                int width = 0;
                int height = 0;
                String alt = "";

                for(int index = 0; index < attrCount; ++index) {
                    String name = this.tokenizer.attrName(index);
                    if ("src".equals(name)) {
                        src = UrlUtil.resolve(this.baseUrl, this.tokenizer.attrValue(index));
                    } else if (!"width".equals(name) && !"height".equals(name) && "alt".equals(name)) {
                        alt = this.tokenizer.attrValue(index);
                    }
                }

                if (src != null && src.length() != 0) {
                    alt = this.expandVariables(alt);
                    if (AppUtils.imageLevel == 0) {
                        width = AppUtils.charWidth(BrowserCanvas.fontSize, '\u7f2c') + 2;
                        height = AppUtils.getFontHeight(BrowserCanvas.fontSize);
                        if (AppUtils.notEmpty(alt)) {
                            width = AppUtils.stringWidth(BrowserCanvas.fontSize, alt) + 4;
                        }

                        if (width > BrowserCanvas.contentWidth - 2) {
                            width = BrowserCanvas.contentWidth - 2;
                        }
                    }

                    // Inside a go, the image becomes an upload record on that task; inside a link,
                    // it attaches to the link. Otherwise a link target is created for the image
                    // alone and closed again at once.
                    if (this.pendingTask != -1) {
                        byte[] empty = new byte[1];

                        this.deckBuilder.addUpload(this.pendingTask, empty, empty, AppUtils.getUtf8Bytes(src), AppUtils.getUtf8Bytes(alt), width, height);
                    } else if (this.linkIndex != -1) {
                        this.deckBuilder.addInputField(AppUtils.getUtf8Bytes(src), width, height, this.linkIndex, AppUtils.getUtf8Bytes(alt));
                    } else {
                        this.linkIndex = this.deckBuilder.addLinkTarget(this.cardIndex, true, (byte)1, AppUtils.getUtf8Bytes("img"));
                        this.deckBuilder.addInputField(AppUtils.getUtf8Bytes(src), width, height, this.linkIndex, AppUtils.getUtf8Bytes(alt));
                        this.linkIndex = -1;
                    }

                    if (AppUtils.imageLevel != 0 && src != null && src.length() != 0 && this.imageLoader != null) {
                        this.imageLoader.load(src);
                    }

                }
            }
        }
    }

    /**
     * Opens a do element, valid inside a card or a template; the label falls back to the type and
     * is emitted when the element closes.
     */
    private void handleDo() {
        if (this.cardIndex == -1 && this.templateScope == null) {
            return;
        } else {
            int attrCount;
            if ((attrCount = this.tokenizer.attrCount) <= 0) {
                return;
            } else {
                String type = "";
                String label = "";

                for(int index = 0; index < attrCount; ++index) {
                    String name = this.tokenizer.attrName(index);
                    if ("type".equals(name)) {
                        type = this.tokenizer.attrValue(index);
                    } else if ("label".equals(name)) {
                        label = this.tokenizer.attrValue(index);
                    }
                }

                String text = label != null && label.length() != 0 ? label : type;
                this.inDo = true;
                this.doLabel = text;
            }
        }
    }

    /**
     * Passes the ucf type and value to the sink unchanged, inside the accepted card only.
     */
    private void handleSetting() {
        if (this.cardIndex == -1) {
            return;
        } else {
            int attrCount;
            if ((attrCount = this.tokenizer.attrCount) <= 0) {
                return;
            } else {
                String type = "";
                String value = "";

                for(int index = 0; index < attrCount; ++index) {
                    String name = this.tokenizer.attrName(index);
                    if ("type".equals(name)) {
                        type = this.tokenizer.attrValue(index);
                    } else if ("value".equals(name)) {
                        value = this.tokenizer.attrValue(index);
                    }
                }

                this.sink.handleSetting(type, value);
            }
        }
    }

    /**
     * Entries are kept only while a card is accepted, which is why events from skipped cards are
     * lost.
     */
    private void addEventEntry(Object[] entry) {
        if (this.cardIndex == -1) {
            return;
        } else {
            if (this.pendingEvents == null) {
                this.pendingEvents = new Vector();
            }

            this.pendingEvents.addElement(entry);
        }
    }

    /**
     * Variables are recorded only inside the accepted card; a repeated name overwrites the earlier
     * value.
     */
    private void recordVariable(String name, String value) {
        if (this.cardIndex == -1) {
            return;
        } else {
            if (this.variables == null) {
                this.variables = new Hashtable();
            }

            this.variables.put(name, value);
        }
    }

    /**
     * A cheap check first, so strings without the marker character skip the substitution pass.
     */
    private String expandVariables(String text) {
        if (text.indexOf(36) != -1) {
            text = this.substituteVariables(text, 1);
        }

        return text;
    }

    /**
     * Closes the reader and raw stream, ignoring failures, and drops every buffer, table and
     * collaborator. parse needs those buffers and the deckBuilder, so this must be the last call
     * on the instance.
     */
    public final void release() {
        if (this.tokenizer != null) {
            InputBuffer buffer = this.tokenizer;
            try {
                if (buffer.reader != null) {
                    buffer.reader.close();
                }
            } catch(Exception ignored) {
            } finally {
                if (buffer.reader != null) {
                    try {
                        buffer.reader.close();
                    } catch(Exception closeFailure) {
                    }
                }
            }

            try {
                if (buffer.rawStream != null) {
                    buffer.rawStream.close();
                }
            } catch(Exception ignored) {
            }

            buffer.rawStream = null;
            buffer.reader = null;
            buffer.charBuf = null;
            buffer.tokenBuf = null;
            buffer.tagBuf = null;
            buffer.attrValues = null;
            buffer.attrNames = null;
            buffer.textBuf = null;
            if (buffer.entities != null) {
                buffer.entities.clear();
            }

            buffer.entities = null;
        }

        this.textBuffer = null;
        if (this.variables != null) {
            this.variables.clear();
        }

        this.variables = null;
        if (this.overrides != null) {
            this.overrides.clear();
        }

        this.overrides = null;
        if (this.defaults != null) {
            this.defaults.clear();
        }

        this.defaults = null;
        this.pendingEvents = null;
        this.stateSlots = null;
        this.uiHost = null;
        this.templateScope = null;
        if (this.deckBuilder != null) {
            this.deckBuilder.clearTextBuffer();
            this.deckBuilder = null;
        }

        this.selectName = null;
        this.selectValue = null;
        this.optionValue = null;
        this.optionText = null;
        this.optionOnPick = null;
        this.context = null;
        this.cardId = null;
        this.doLabel = null;
        this.baseUrl = null;
        this.anchorText = null;
        this.sink = null;
        // Asks the VM to collect the memory just freed; this is only a hint.
        System.gc();
    }

    // mode 1 replaces $(name) with its value, mode 2 keeps the reference as $(name)
    private String substituteVariables(String text, int mode) {
        char[] chars = text.toCharArray();
        int pos = 0;
        int length = text.length();
        StringBuffer result = new StringBuffer(length);
        int state = 1;
        boolean more;

        do {
            more = false;
            switch (state) {
                case 1:
                    if (pos < length) {
                        char c;
                        if ((c = chars[pos++]) == '$') {
                            state = 2;
                            more = true;
                            break;
                        }

                        if (c == -1) {
                            more = false;
                            break;
                        }

                        result.append(c);
                        more = true;
                    }
                    break;
                case 2: {
                    // $$ stands for one dollar sign
                    if (pos < length && chars[pos] == '$') {
                        result.append(chars[pos++]);
                        state = 1;
                        more = true;
                        break;
                    }

                    StringBuffer name = new StringBuffer();
                    char c;

                    while (pos < length && (c = chars[pos++]) != ')') {
                        if (c == '(') {
                            continue;
                        }

                        if (c == -1) {
                            break;
                        }

                        // A dollar sign met inside a name is copied straight to the output, not
                        // added to the name.
                        if (c == '$') {
                            result.append(c);
                            continue;
                        }

                        if (!AppUtils.isNameChar(c) && c != ':' && c != '_') {
                            --pos;
                            break;
                        }

                        name.append(c);
                    }

                    String variable;
                    int colon;
                    if ((colon = (variable = name.toString()).indexOf(58)) > 0) {
                        variable = variable.substring(0, colon);
                    }

                    String replacement = null;
                    if (mode == 1) {
                        // Lookup order is overrides, then defaults, then the empty string.
                        if (overrides != null && overrides.containsKey(variable)) {
                            replacement = (String)overrides.get(variable);
                        } else if (defaults != null && defaults.containsKey(variable)) {
                            replacement = (String)defaults.get(variable);
                        } else {
                            replacement = "";
                        }
                    } else if (mode == 2) {
                        if (variables != null && variables.containsKey(variable)) {
                            replacement = new StringBuffer().append("$(").append(variable).append(")").toString();
                        } else {
                            replacement = new StringBuffer().append("$(").append(variable).append(")").toString();
                        }
                    }

                    if (replacement != null) {
                        result.append(replacement);
                    }

                    state = 1;
                    more = true;
                    break;
                }
                default:
                    break;
            }
        } while (more);

        return result.toString();
    }

    /**
     * Builds a one-card error deck as UTF-8 bytes that parse can read back, since the XML
     * declaration names UTF-8. Codes 2 and 8 add an extra message line. Unless Task.mode is 1 or
     * the network mode is 2, a link follows: its href is ext:change: plus the target, or empty,
     * and its label comes from two message entries chosen by network mode.
     */
    public static InputStream buildErrorPage(int code, String message, String changeTarget) {
        StringBuffer page;
        (page = new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append(AppUtils.concat3("<card id =\"error\" title=\"", WebClient.messages[40], "\uff01\">Error Code: "))
                .append(new StringBuffer().append(code).append("").toString())
                .append("<br/>")
                .append(message)
                .append(code != 2 && code != 8 ? "" : new StringBuffer().append("<br/>").append(WebClient.messages[57]).toString());

        if (Task.mode != 1 && AppUtils.networkMode != 2) {
            page.append("<br/><a href=\"")
                    .append(AppUtils.isEmpty(changeTarget) ? "" : new StringBuffer().append("ext:change:").append(changeTarget).toString())
                    .append(new StringBuffer().append("\">").append(WebClient.messages[0]).toString())
                    .append(WebClient.messages[AppUtils.networkMode == 0 ? 17 : 18]).append("</a>");
        }

        page.append("</card></wml>");
        byte[] bytes = AppUtils.getUtf8Bytes(page.toString());
        return new ByteArrayInputStream(bytes);
    }

    // entry layout: {event type, {task index, refresh flag}, variables}
    private static Object[] createEventEntry(String type) {
        Object[] entry = new Object[3];
        entry[0] = type;
        // Task -1 means no task yet, and refresh flag 0 keeps setvar from storing into slot 2
        // until a refresh tag sets it to 1.
        entry[1] = new int[]{-1, 0};
        return entry;
    }

    /**
     * The unchecked cast to T lets any Throwable be thrown without Java's checked-exception rules
     * applying; the RuntimeException return type lets callers write throw sneakyThrow(...), but
     * nothing is ever returned.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
