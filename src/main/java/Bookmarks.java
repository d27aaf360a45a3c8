/*
 * Static screen helpers for the browser canvas. A one-slot graphics state snapshot and a clip
 * stack bracket the drawing code. The aligned-text, band, bevel and button painters translate by
 * the shared BrowserCanvas offsets, and list items are painted from a record in a Document's byte
 * data. Built-in pages (attachment info, download prompt, help, history, settings) are made by
 * driving a PageWriter from begin through end and commit. Recent URLs and history entries live in
 * two static Vectors that saveHistory serialises with other state. Key names and raw key codes are
 * mapped to internal codes, with -99999 meaning unrecognised.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

// Drawing helpers, built-in pages, history storage and key mapping.
public final class Bookmarks {
    /**
     * Single snapshot taken by saveGraphicsState; a second save overwrites it, so saves cannot
     * nest.
     */
    private static int savedColor;
    private static int savedStrokeStyle;
    /**
     * Font key from AppUtils.fontIndexFor, turned back into a Font by AppUtils.getFont on restore.
     */
    private static int savedFontKey;
    /**
     * Four shorts per saved clip (x, y, width, height). clipStackTop indexes the last short
     * written, so -1 means empty and one entry leaves it at 3. The array starts with room for five
     * entries and doubles when full.
     */
    private static short[] clipStack = new short[20];
    private static int clipStackTop = -1;
    /**
     * Buffer reused by nextLoadingDots for the animated suffix; callers must copy it before the
     * next call.
     */
    private static char[] loadingDots = new char[3];
    private static byte loadingDotIndex = 0;
    /**
     * Most recent first, at most six distinct URLs, kept in order by addRecentUrl.
     */
    public static Vector recentUrls = new Vector(6);
    /**
     * Oldest first, capped at five Bookmark entries by addToHistory, and written out by
     * saveHistory.
     */
    public static Vector historyEntries = new Vector(8);

    /**
     * Drops every saved clip without restoring any, so it fits only the start of a fresh paint
     * where no popClip is pending.
     */
    public static final void resetOffsetAndClip() {
        setOffset(0, 0);
        clipStackTop = -1;
    }

    /**
     * The current font is turned into a key so it can be restored together with the colour and
     * stroke style.
     */
    public static final void saveGraphicsState(Graphics graphics) {
        savedColor = graphics.getColor();
        savedStrokeStyle = graphics.getStrokeStyle();
        graphics.getFont().getFace();
        savedFontKey = AppUtils.fontIndexFor(graphics.getFont().getStyle(), graphics.getFont().getSize());
    }

    public static final void restoreGraphicsState(Graphics graphics) {
        graphics.setColor(savedColor);
        graphics.setStrokeStyle(savedStrokeStyle);
        graphics.setFont(AppUtils.getFont(savedFontKey));
    }

    /**
     * Growth is checked only when the array is completely full. Because the capacity stays a
     * multiple of four, a push always finds four free slots. Values are cast to short, so clip
     * coordinates and sizes must fit that range.
     */
    public static final void pushClip(Graphics graphics) {
        if (clipStackTop >= clipStack.length - 1) {
            clipStack = Document.resizeShorts(clipStack, clipStack.length << 1, 0);
        }
        clipStack[++clipStackTop] = (short) graphics.getClipX();
        clipStack[++clipStackTop] = (short) graphics.getClipY();
        clipStack[++clipStackTop] = (short) graphics.getClipWidth();
        clipStack[++clipStackTop] = (short) graphics.getClipHeight();
    }

    /**
     * Pops the entry pushed last and makes it the active clip. An empty stack is ignored, so an
     * unmatched pop does nothing. The four slots are zeroed as clipStackTop moves back by four.
     */
    public static final void popClip(Graphics graphics) {
        if (clipStackTop < 0) {
            return;
        }
        graphics.setClip(clipStack[clipStackTop - 3], clipStack[clipStackTop - 2], clipStack[clipStackTop - 1],
                clipStack[clipStackTop]);
        clipStack[clipStackTop--] = 0;
        clipStack[clipStackTop--] = 0;
        clipStack[clipStackTop--] = 0;
        clipStack[clipStackTop--] = 0;
    }

    /**
     * Every offset-aware helper here adds these values to its coordinates, so content coordinates
     * map to the screen through this one translation.
     */
    public static void setOffset(int offsetX, int offsetY) {
        BrowserCanvas.offsetX = offsetX;
        BrowserCanvas.offsetY = offsetY;
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT. The y position is nudged by AppUtils.charSpacingX
     * for the given font key.
     */
    private static void drawTextRow(String text, int x, int y, int fontKey, Graphics graphics) {
        graphics.drawString(text, x, y + AppUtils.charSpacingX[fontKey], 20);
    }

    /**
     * Same as drawAlignedTextOffset with offsetMode true, so the box is given in content
     * coordinates.
     */
    public static void drawAlignedText(String text, int x, int y, int width, int height, int textAlign, int viewAlign, Graphics graphics) {
        drawAlignedTextOffset(text, x, y, width, height, textAlign, viewAlign, true, graphics);
    }

    /**
     * Draws one line of text inside a box, clipped to it. textAlign 2 centres and 3 right-aligns;
     * anything else is left. viewAlign 2 centres vertically and 3 bottom-aligns; anything else is
     * top. With offsetMode true, both clip and text are shifted by the BrowserCanvas offsets;
     * false uses the screen coordinates as given. The caller's clip is pushed first and popped at
     * the end.
     */
    public static void drawAlignedTextOffset(String text, int x, int y, int width, int height, int textAlign, int viewAlign, boolean offsetMode, Graphics graphics) {
        int textStartY;
        graphics.getFont().getFace();
        int fontKey = AppUtils.fontIndexFor(graphics.getFont().getStyle(), graphics.getFont().getSize());

        pushClip(graphics);
        if (offsetMode) {
            graphics.setClip(x + BrowserCanvas.offsetX, y - 2 + BrowserCanvas.offsetY, width, height + 2);
        } else {
            graphics.setClip(x, y - 2, width, height + 2);
        }
        int contentWidth = AppUtils.stringWidth(fontKey, text);
        int contentHeight = AppUtils.getFontHeight(fontKey);
        // Text wider than the box is forced to left alignment so its start stays visible and the
        // overflow is clipped on the right.
        if (contentWidth >= width) {
            textAlign = 1;
        }
        // A line at least as tall as the box switches to the bottom case. When the heights are
        // equal, alignY ends up 0; when the text is taller, delta is negative and the else branch
        // below decides alignY.
        if (contentHeight >= height) {
            viewAlign = 3;
        }
        int alignX = 0;
        if (textAlign == 2) {
            // Example: width 100 and text 60 wide gives alignX 20. Wider text never reaches here
            // with alignment 2 or 3, because it was switched to left above, and startX also clamps
            // any negative alignX to 0.
            alignX = width - contentWidth >> 1;
        } else if (textAlign == 3) {
            alignX = width - contentWidth;
        }
        int startX = x + ((alignX > 0) ? alignX : 0);
        int alignY = 0;
        int delta;
        // Example: box height 20 and font height 15 give delta 5. Middle alignment uses (5 + 1) >>
        // 1 = 3 and bottom uses 5, so the text starts at y + 4 or y + 6.
        if ((delta = height - contentHeight) >= 0) {
            if (viewAlign == 2) {
                alignY = delta + 1 >> 1;
            }
            if (viewAlign == 3) {
                alignY = delta;
            }
        } else {
            // Text taller than the box is shifted up by half the overflow (at least one pixel)
            alignY = -(-delta >> 1 == 0 ? 1 : (-delta >> 1));
        }
        // Overflow example: height 10 and font 15 give delta -5 and a shift of 2, so the text
        // starts at y - 1. The extra 1 pixel applies in every case.
        textStartY = y + 1 + alignY;
        if (offsetMode) {
            drawTextRow(text, startX + BrowserCanvas.offsetX, textStartY + BrowserCanvas.offsetY, fontKey, graphics);
        } else {
            drawTextRow(text, startX, textStartY, fontKey, graphics);
        }
        popClip(graphics);
    }

    /**
     * Returns color1 pushed away from color2 when every channel differs by less than 50; each
     * channel of color1 then gets 64 added modulo 255. Example: 0x102030 against 0x203040 becomes
     * 0x506070, and a channel of 200 wraps to 9. The shifted result carries no bits above the 24
     * colour bits.
     */
    public static final int shiftColorIfSimilar(int color1, int color2) {
        int r1 = color1 >> 16 & 0xFF;
        int g1 = color1 >> 8 & 0xFF;
        int b1 = color1 & 0xFF;
        int r2 = color2 >> 16 & 0xFF;
        int g2 = color2 >> 8 & 0xFF;
        int b2 = color2 & 0xFF;
        if (Math.abs(r1 - r2) < 50 && Math.abs(g1 - g2) < 50 && Math.abs(b1 - b2) < 50) {
            r1 = (r1 + 64) % 255;
            g1 = (g1 + 64) % 255;
            b1 = (b1 + 64) % 255;
            return r1 << 16 | g1 << 8 | b1;
        }
        return color1;
    }

    /**
     * Splits the height evenly into one horizontal band per colour, top to bottom, and adds the
     * remainder to the first band. Example: height 10 and three colours give bands of 4, 3 and 3.
     * Bands are translated by the BrowserCanvas offsets, and the caller's colour is restored
     * afterwards.
     */
    public static final void fillStackedRows(int[] colors, int x, int y, int width, int height, Graphics graphics) {
        int oldColor = graphics.getColor();
        int w = height / colors.length;
        int r = height % colors.length;
        for (int i = 0; i < colors.length; i++) {
            int extra = (i == 0) ? r : 0;
            int segHeight = w + extra;
            graphics.setColor(colors[i]);
            graphics.fillRect(x + BrowserCanvas.offsetX, y + BrowserCanvas.offsetY, width, segHeight);
            y += segHeight;
        }
        graphics.setColor(oldColor);
    }

    /**
     * Paints top-to-bottom bands from computeGradientSteps at the raw coordinates, with no
     * BrowserCanvas offset. One colour gives a plain fill. Any other colour count, or two colours
     * with a height of 1 or less, draws nothing.
     */
    public static void fillGradientVertical(Graphics graphics, int x, int y, int width, int height, int[] colors) {
        int[][] parts;

        if ((parts = computeGradientSteps(height, colors)) != null) {
            for (int i = 0; i < parts[0].length; i++) {
                graphics.setColor(parts[1][i]);
                graphics.fillRect(x, y, width, parts[0][i]);
                y += parts[0][i];
            }
        } else if (colors.length == 1) {
            graphics.setColor(colors[0]);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Horizontal counterpart of fillGradientVertical: bands run left to right across the width,
     * with the same rules for one colour and for a null result.
     */
    public static void fillGradientHorizontal(Graphics graphics, int x, int y, int width, int height, int[] colors) {
        int[][] parts;

        if ((parts = computeGradientSteps(width, colors)) != null) {
            for (int i = 0; i < parts[0].length; i++) {
                graphics.setColor(parts[1][i]);
                graphics.fillRect(x, y, parts[0][i], height);
                x += parts[0][i];
            }
        } else if (colors.length == 1) {
            graphics.setColor(colors[0]);
            graphics.fillRect(x, y, width, height);
        }
    }

    // Returns {part sizes, part colours} for a two-colour gradient, or null if none applies
    private static int[][] computeGradientSteps(int length, int[] colors) {
        // Gives up for spans of 0 or 1 pixels, or when the array does not hold exactly two
        // colours; callers then handle the one-colour case themselves.
        if (length <= 1 || colors.length != 2) {
            return null;
        } else {
            int[] from = splitRgb(colors[0]);
            int[] to = splitRgb(colors[1]);
            int[] stepDelta = new int[3];
            int[] carry = new int[3];
            // Up to five bands are used. A 2-pixel span uses two, and the loop below lowers the
            // count until each band is at least one pixel, so 3 pixels get three bands and 4
            // pixels get four.
            int partCount = 5;

            if (length <= 2) {
                partCount = 2;
            }

            int baseStep;

            for (; (baseStep = length / partCount) <= 0; --partCount) {
            }

            // Extra pixels, handed out one each to the first bands.
            int remainder = length % partCount;

            for (int channel = 0; channel < 3; ++channel) {
                // Per-band change for each channel over partCount - 1 steps, plus the leftover
                // from integer division. Example: red from 0 to 100 over five bands gives 25 per
                // step and no carry, so the band reds are 0, 25, 50, 75 and 100.
                stepDelta[channel] = (to[channel] - from[channel]) / (partCount - 1);
                carry[channel] = (to[channel] - from[channel]) % (partCount - 1);
            }

            int[][] result = new int[2][partCount];

            for (int partIndex = 0; partIndex < partCount; ++partIndex) {
                if (partIndex == 0) {
                    // The first band takes the start colour exactly.
                    result[1][0] = colors[0];
                } else {
                    // Each channel is base + delta * index, plus a one-step nudge while that
                    // channel's carry is non-zero; red and green are shifted into place and masked
                    // to their byte positions.
                    result[1][partIndex] = gradientStep(from[0], partIndex, stepDelta[0], carry[0]) << 16 & 16711680 | gradientStep(from[1], partIndex, stepDelta[1], carry[1]) << 8 & '\uff00' | gradientStep(from[2], partIndex, stepDelta[2], carry[2]);

                    // Carry moves one step toward zero after each band, so the nudge covers as
                    // many bands as the division left over.
                    for (int channel = 0; channel < 3; ++channel) {
                        if (carry[channel] != 0) {
                            carry[channel] = carry[channel] + (carry[channel] > 0 ? -1 : 1);
                        }
                    }
                }

                // Band size is baseStep plus one while the remainder lasts. Example: length 12
                // over five bands gives baseStep 2 and remainder 2, so the sizes are 3, 3, 2, 2
                // and 2.
                result[0][partIndex] = gradientStep(0, 1, baseStep, remainder == 0 ? 0 : 1);
                remainder = remainder == 0 ? 0 : remainder - 1;
            }

            return result;
        }
    }

    /**
     * Linear step base + delta * index. Whenever carry is non-zero it is nudged by +1 if carry is
     * positive and by -1 otherwise.
     */
    private static int gradientStep(int base, int index, int delta, int carry) {
        return base + delta * index + (carry != 0 ? (carry > 0 ? 1 : -1) : 0);
    }

    /**
     * Splits 0xRRGGBB into {red, green, blue}, each 0 to 255; higher bits are ignored.
     */
    private static int[] splitRgb(int color) {
        int[] rgb = new int[]{color >> 16 & 255, color >> 8 & 255, color & 255};
        return rgb;
    }

    /**
     * Draws one rectangular ring per array entry, with ring i inset by i pixels. Top and left
     * edges take topLeftCols[i], and bottom and right edges take bottomRightCols[i], which must
     * have at least as many entries. Coordinates are translated by the BrowserCanvas offsets, and
     * the caller's colour is restored.
     */
    public static final void drawBevelFrame(int x, int y, int width, int height, int[] topLeftCols, int[] bottomRightCols, Graphics graphics) {
        int len = topLeftCols.length;
        int oldColor = graphics.getColor();
        int right = x + width - 1;
        int bottom = y + height - 1;
        for (int i = 0; i < len; i++) {
            graphics.setColor(topLeftCols[i]);
            graphics.drawLine(x + i + BrowserCanvas.offsetX, y + i + BrowserCanvas.offsetY, right - i + BrowserCanvas.offsetX, y + i + BrowserCanvas.offsetY);
            graphics.drawLine(x + i + BrowserCanvas.offsetX, y + i + BrowserCanvas.offsetY, x + i + BrowserCanvas.offsetX, bottom - i + BrowserCanvas.offsetY);
            graphics.setColor(bottomRightCols[i]);
            // Bottom and right edges start one pixel further in, so the top-left corner keeps the
            // first colour.
            graphics.drawLine(x + 1 + i + BrowserCanvas.offsetX, bottom - i + BrowserCanvas.offsetY, right - i + BrowserCanvas.offsetX, bottom - i + BrowserCanvas.offsetY);
            graphics.drawLine(right - i + BrowserCanvas.offsetX, y + 1 + i + BrowserCanvas.offsetY, right - i + BrowserCanvas.offsetX, bottom - i + BrowserCanvas.offsetY);
            // The top-right and bottom-left corner pixels were just overdrawn by the bottom and
            // right edges; these single-pixel lines set them back to the top-left colour.
            graphics.setColor(topLeftCols[i]);
            graphics.drawLine(right - i + BrowserCanvas.offsetX, y + i + BrowserCanvas.offsetY, right - i + BrowserCanvas.offsetX, y + i + BrowserCanvas.offsetY);
            graphics.drawLine(x + i + BrowserCanvas.offsetX, bottom - i + BrowserCanvas.offsetY, x + i + BrowserCanvas.offsetX, bottom - i + BrowserCanvas.offsetY);
        }
        graphics.setColor(oldColor);
    }

    /**
     * Fills and outlines a button at the translated position; the outline uses width - 1 and
     * height - 1 so it stays inside the given size. The pressed state adds an inner block inset
     * four pixels on each side.
     */
    public static final void drawButtonBackground(boolean pressed, int x, int y, int width, int height, Graphics graphics) {
        graphics.setColor(BrowserCanvas.backgroundColor);
        graphics.fillRect(x + BrowserCanvas.offsetX, y + BrowserCanvas.offsetY, width - 1, height - 1);
        graphics.setColor(6782119);
        graphics.drawRect(x + BrowserCanvas.offsetX, y + BrowserCanvas.offsetY, width - 1, height - 1);
        if (pressed) {
            graphics.setColor(3357257);
            graphics.fillRect(x + 4 + BrowserCanvas.offsetX, y + 4 + BrowserCanvas.offsetY, width - 8, height - 8);
        }
    }

    /**
     * Builds an information page about doc: its title, its URL, the string of the focused element,
     * and the first entry of PageNavigator.fieldsOf, the last three as links. Internal ext: URLs
     * and missing values become the marker " ", which suppresses their line. Any exception returns
     * null instead of a page.
     */
    public static final Document buildAttachmentPage(BrowserCanvas app, Document doc) {
        app.activeTab();

        Document page = new Document();
        page.setUrl("ext:pgatt");
        // Flag 0x10 and page type 4 are the same values the other built-in pages in this class set
        // on their documents.
        page.flags |= 0x10;
        page.pageType = 4;
        try {
            int skip;
            PageWriter writer = PageWriter.create(page, true);
            writer.startPage(0);
            writer.flushLine((byte) 0);
            writer.setTitle(WebClient.messages[21]);
            writer.addText(WebClient.messages[28]);
            writer.addText(AppUtils.nullToEmpty(doc.title));
            writer.newLine();
            String url = (doc.url != null) ? ((!doc.url.startsWith("ext:")) ? doc.url : " ") : " ";
            if (!" ".equals(url)) {
                writer.addText(WebClient.messages[25]);
                writer.addLink(url, url);
                writer.newLine();
            }
            // Element details are added only when some element is focused.
            if (doc.focusIndex != -1) {
                String images = PageNavigator.stringAt(doc, doc.focusIndex);
                if (images != null) {
                    writer.addText(WebClient.messages[26]);
                    writer.addLink(images, images);
                    writer.newLine();
                }
                Object[] audios = PageNavigator.fieldsOf(doc);
                Object audio = (audios == null) ? null : audios[0];
                // skip is 1 when the field is absent or is an internal ext: address, and then its
                // line is skipped.
                skip = (audio == null || ((String) audio).startsWith("ext:")) ? 1 : 0;
                String audioUrl = (audio == null || skip != 0) ? " " : (String) audio;
                if (skip == 0) {
                    writer.addText(WebClient.messages[27]);
                    writer.addLink(audioUrl, audioUrl);
                    writer.newLine();
                }
            }

            writer.finishPage();
            writer.clearTextBuffer();
            return page;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds a prompt page offering to download url through an ext:dwbywap: link, with the URL
     * after the "||" separator, plus a back link. The page is added to the given navigator or,
     * when that is null, to the focused tab. All exceptions are swallowed, so a failure simply
     * shows nothing.
     */
    public static void showDownloadPrompt(BrowserCanvas app, PageNavigator pageNavigator, String url) {
        try {
            PageNavigator target = pageNavigator;
            if (pageNavigator == null) {
                target = app.currentNavigator();
            }
            Document doc = new Document();
            PageWriter writer = PageWriter.create(doc);

            writer.startPage(0);
            writer.flushLine((byte) 0);
            writer.setTitle(WebClient.messages[32]);
            writer.addText(AppUtils.concat3(WebClient.messages[43], ": ", UrlUtil.format(url)));
            writer.newLine();
            writer.addText(" ");
            writer.addLink(WebClient.messages[15], AppUtils.concat3("ext:dwbywap:", "||", url));
            writer.addText("  ");
            writer.addLink(WebClient.messages[47], "ext:back");
            // Keys 1 and 2 are enabled on the page only when AppUtils.hasBits(3, n) returns true
            // for that key number.
            if (AppUtils.hasBits(3, 1)) {
                writer.addMenuItem(1);
            }

            if (AppUtils.hasBits(3, 2)) {
                writer.addMenuItem(2);
            }

            writer.finishPage();
            writer.clearTextBuffer();
            doc.pageType = 4;
            target.addItem(doc);
            if (target.isBusy()) {
                target.scrollTo(doc, 0);
            }

            target.restoreCommands();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the built-in help page into doc from WebClient.helpText, which must hold at least 39
     * lines (indexes 0 to 38). Sections are anchored "0", "1", "key", "3" and "4". The top row
     * links to the last four, each section header links down to the next one, and the last header
     * links back up to "0". An exception abandons the page before commit.
     */
    public static final void buildHelpPage(Document doc) {
        try {
            String lines[] = WebClient.helpText;
            doc.setUrl("ext:lp:lp_help");
            doc.flags |= 16;
            PageWriter writer = PageWriter.create(doc);
            writer.startPage(0);
            writer.flushLine((byte) 0);
            // Anchors record writer.position, so each must be added before the content it marks.
            writer.addAnchor("0", writer.cursorY);
            // addLinkTarget returns a reference that the following addLinkText or addSpan attaches
            // to; passing -1 to addSpan gives plain text.
            int ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("#1"));
            writer.writeText(lines[12], ref);
            writer.addSpan("|", -1);
            ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("#key"));
            writer.writeText(lines[13], ref);
            writer.addSpan("|", -1);
            ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("#3"));
            writer.writeText(lines[14], ref);
            writer.addSpan("|", -1);
            ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("#4"));
            writer.writeText(lines[15], ref);
            writer.newLine();
            writer.pushColor(14441472);
            writer.addSpan(lines[16], -1);
            writer.popColor();
            writer.newLine();
            StringBuffer sb = new StringBuffer();
            // Build information line, shown in its own colour under the intro; the buffer is
            // cleared after use.
            sb.append("MiniBrowser V").append("8.0.3.99").append(" JAVA pf").append(BrowserCanvas.versionTag).append("(").append("cn".toUpperCase()).append(") (Build time ").append("11092615").append(")");

            writer.newLine();
            writer.pushColor(8158589);
            writer.addSpan(sb.toString(), -1);
            writer.popColor();
            sb.setLength(0);
            writer.addAnchor("1", writer.cursorY);
            writer.beginBox(9807543);
            writer.pushColor(16777215);
            ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("#key"));
            writer.writeText("\u2193", ref);
            writer.addSpan(lines[12], -1);
            writer.popColor();
            writer.endBox();
            writer.pushColor(14441472);
            writer.addSpan(lines[17], -1);
            writer.popColor();
            writer.newLine();
            writer.pushColor(8158589);
            writer.addSpan(lines[18], -1);
            writer.popColor();
            writer.newLine();
            writer.pushColor(14441472);
            writer.addSpan(lines[19], -1);
            writer.popColor();
            writer.newLine();
            writer.pushColor(8158589);
            writer.addSpan(lines[20], -1);
            writer.popColor();
            writer.newLine();
            writer.pushColor(14441472);
            writer.addSpan(lines[21], -1);
            writer.popColor();
            writer.newLine();
            writer.pushColor(8158589);
            writer.addSpan(lines[22], -1);
            writer.popColor();
            writer.newLine();
            writer.addAnchor("key", writer.cursorY);
            writer.beginBox(9807543);
            writer.pushColor(16777215);
            ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("#3"));
            writer.writeText("\u2193", ref);
            writer.addSpan(lines[13], -1);
            writer.popColor();
            writer.endBox();

            // Twelve key rows: indexes 0 to 9 show the digit, 10 shows * and 11 shows #, each
            // followed by helpText[i] as its description.
            for (int i = 0; i <= 11; ++i) {
                String num;
                if (i == 10) {
                    num = "*";
                } else if (i == 11) {
                    num = "#";
                } else {
                    num = String.valueOf(i);
                }

                writer.pushColor(8158589);
                writer.addSpan("[", -1);
                writer.popColor();
                writer.pushColor(20660);
                writer.addSpan(num, -1);
                writer.popColor();
                writer.pushColor(8158589);
                writer.addSpan("]", -1);
                writer.popColor();
                writer.pushColor(8158589);
                writer.addText(lines[i]);
                writer.popColor();
                writer.newLine();
            }

            writer.addAnchor("3", writer.cursorY);
            writer.beginBox(9807543);
            writer.pushColor(16777215);
            ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("#4"));
            writer.writeText("\u2193", ref);
            writer.addSpan(lines[14], -1);
            writer.popColor();
            writer.endBox();
            writer.addSpan(lines[25], -1);
            writer.newLine();
            // Seven labels on one line alternate two colours, even positions in the first colour
            // and odd positions in the second.
            String labels[] = new String[]{lines[26], lines[27], lines[28], lines[29], lines[30], lines[31], lines[32]};

            for (int i = 0; i < labels.length; ++i) {
                if (i % 2 == 0) {
                    writer.pushColor(8158589);
                } else {
                    writer.pushColor(20660);
                }

                writer.addSpan(labels[i], -1);
                writer.popColor();
            }

            writer.newLine();
            writer.addAnchor("4", writer.cursorY);
            writer.beginBox(9807543);
            writer.pushColor(16777215);
            ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("#0"));
            writer.writeText("\u2191", ref);
            writer.addSpan(lines[15], -1);
            writer.popColor();
            writer.endBox();
            writer.pushColor(8158589);
            writer.addSpan(lines[33], -1);
            writer.popColor();
            ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("wap.minibrowser.example"));
            writer.addSpan("wap.minibrowser.example", ref);
            writer.newLine();
            writer.pushColor(8158589);
            writer.addSpan(lines[34], -1);
            writer.popColor();
            ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("bbs.minibrowser.example"));
            writer.addSpan("bbs.minibrowser.example", ref);
            writer.newLine();
            writer.pushColor(8158589);
            writer.addSpan(lines[35], -1);
            writer.popColor();
            writer.newLine();
            writer.pushColor(8158589);
            writer.addSpan(lines[36], -1);
            writer.popColor();
            writer.newLine();
            writer.addHorizontalRule();
            // Footer links; ext:back returns to the previous page.
            ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("ext:back"));
            writer.writeText(lines[37], ref);
            writer.addSpan("|", -1);
            ref = writer.addLinkTarget(-1, false, doc.pageType, AppUtils.getUtf8Bytes("mw.minibrowser.example/t?id=help_n"));
            writer.writeText(lines[38], ref);

            writer.finishPage();
            writer.clearTextBuffer();
        } catch (Exception ex) {
        }

    }

    /**
     * Fills doc as the history page: a fixed internal URL, page type 0 and flag 16, with the body
     * produced entirely by writer.addHistory. An exception leaves it uncommitted.
     */
    public static final void buildHistoryPage(Document doc) {
        try {
            doc.title = WebClient.messages[6];
            doc.setUrl("ext:lp:lp_history");
            doc.pageType = 0;
            doc.flags |= 16;
            PageWriter writer = PageWriter.create(doc);
            writer.startPage(0);
            writer.flushLine((byte) 0);
            writer.addHistory();
            writer.finishPage();
            writer.clearTextBuffer();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the settings form. Every select lists options whose value is the option's index as
     * text, and the selected option is the one equal to the stored AppUtils setting, so each
     * stored value is that index. The short UTF-8 strings are passed as both the field name and
     * its id.
     */
    public static final void buildSettingsPage(Document page) {
        try {
            page.pageType = 4;
            PageWriter writer = PageWriter.create(page);

            writer.startPage(0);
            writer.flushLine((byte) 0);
            writer.setTitle(WebClient.menuLabels[12]);
            writer.addText(WebClient.settingsLabels[0]);
            Vector items = new Vector(3);

            for (int i = 0; i < 3; i++) {
                items.addElement(PageWriter.createOption(WebClient.settingsLabels[i + 1], String.valueOf(i), AppUtils.fontSize == i));
            }

            byte[] variant = "ef".getBytes("UTF-8");
            writer.addSelect(variant, variant, false, false, -1, AppUtils.fontSize, items, BrowserCanvas.contentWidth);
            writer.addText(WebClient.settingsLabels[15]);
            // Eleven entries, with index 0 labelled from settingsLabels[23]; the selection follows
            // AppUtils.segmentSize.
            String[] sizeLabels = new String[]{WebClient.settingsLabels[23], "1K", "8K", "15K", "25K", "50K", "100K", "200K", "350K", "500K", "650K"};
            items = new Vector(11);

            for (int i = 0; i < sizeLabels.length; i++) {
                items.addElement(PageWriter.createOption(sizeLabels[i], String.valueOf(i), AppUtils.segmentSize == i));
            }

            variant = "ed".getBytes("UTF-8");
            writer.addSelect(variant, variant, false, false, -1, AppUtils.segmentSize, items, BrowserCanvas.contentWidth);
            writer.addText(WebClient.settingsLabels[13]);
            items = new Vector(5);

            for (int i = 0; i < 5; i++) {
                items.addElement(PageWriter.createOption(WebClient.settingsLabels[i + 4], String.valueOf(i), AppUtils.imageLevel == i));
            }

            variant = "ei".getBytes("UTF-8");
            writer.addSelect(variant, variant, false, false, -1, AppUtils.imageLevel, items, BrowserCanvas.contentWidth);
            variant = "es".getBytes("UTF-8");
            writer.addFormItem(variant, variant, -1, AppUtils.fullscreen, 2, variant, false, false);
            writer.addText(WebClient.settingsLabels[17]);
            writer.newLine();
            // Network Setting (Monternet gateway / Direct); the locked value 2 has no control.
            if (AppUtils.networkMode != 2) {
                writer.addText(WebClient.settingsLabels[14]);
                items = new Vector(2);

                for (int i = 0; i < 2; i++) {
                    items.addElement(PageWriter.createOption(WebClient.settingsLabels[i + 9], String.valueOf(i), AppUtils.networkMode == i));
                }

                variant = "en".getBytes("UTF-8");
                writer.addSelect(variant, variant, false, false, -1, AppUtils.networkMode, items, BrowserCanvas.contentWidth);
            }
            writer.addText(WebClient.settingsLabels[20]);
            Vector uaOptions = new Vector(5);
            String uaLabels[] = new String[]{WebClient.settingsLabels[24], "PHONE UA", "OPENWAVE", "OPERA", "BOLT", "SKYFIRE", "TEASHARK", "IPHONE", "BLACKBERRY", "GOOGLEBOT", "FIREFOX"};

            for (int i = 0; i < uaLabels.length; i++) {
                uaOptions.addElement(PageWriter.createOption(uaLabels[i], String.valueOf(i), AppUtils.userAgentIndex == i));
            }

            byte[] encodedName = "eu".getBytes("UTF-8");
            writer.addSelect(encodedName, encodedName, false, false, -1, AppUtils.userAgentIndex, uaOptions, BrowserCanvas.contentWidth);
            writer.newLine();
            writer.addText(WebClient.settingsLabels[16]);
            Vector preloadOptions = new Vector(2);

            for (int i = 0; i < 2; i++) {
                preloadOptions.addElement(PageWriter.createOption(WebClient.settingsLabels[i + 11], String.valueOf(i), AppUtils.preload == i));
            }

            byte[] enc = "ep".getBytes("UTF-8");
            writer.addSelect(enc, enc, false, false, -1, AppUtils.preload, preloadOptions, BrowserCanvas.contentWidth);
            enc = "eh".getBytes("UTF-8");
            // This checkbox is checked when AppUtils.directWap is false, the inverse of the
            // stored flag.
            writer.addFormItem(enc, enc, -1, !AppUtils.directWap, 2, enc, false, false);
            writer.addText(WebClient.settingsLabels[21]);
            writer.newLine();
            // The backlight select appears only when BrowserCanvas.isBacklightEnabled() is true.
            if (BrowserCanvas.isBacklightEnabled()) {
                writer.addText(WebClient.settingsLabels[26]);
                int options = Constants.backlightValues.length;
                Vector backlightItems = new Vector(options);
                // A negative stored index is replaced in AppUtils itself by the last option, so
                // building the page also changes the setting.
                if (AppUtils.selectedIndex < 0) {
                    AppUtils.selectedIndex = (byte) (Constants.backlightValues.length - 1);
                }

                for (int i = 0; i < options; ++i) {
                    String valueText;
                    // An entry of -1 is shown with settingsLabels[27] instead of a number.
                    if (Constants.backlightValues[i] == -1) {
                        valueText = WebClient.settingsLabels[27];
                    } else {
                        valueText = "" + Constants.backlightValues[i];
                    }

                    backlightItems.addElement(PageWriter.createOption(valueText, String.valueOf(i), AppUtils.selectedIndex == i));
                }

                enc = "ext:bs_backlight".getBytes("UTF-8");
                writer.addSelect(enc, enc, false, false, -1, AppUtils.selectedIndex, backlightItems, BrowserCanvas.contentWidth);
            }

            writer.finishPage();
            writer.clearTextBuffer();
            // Requests garbage collection once the temporary Vectors and options are no longer
            // needed.
            AppUtils.runGc();
        } catch (Exception ex) {
        }
    }

    /**
     * Paints the text element at index from its record in doc.data, starting at
     * doc.elementOffsets[index]. The record holds an optional 4-byte prefix for soft-key items, a
     * 4-byte colour, 8 skipped bytes, a 4-byte index into doc.texts and an unsigned short index
     * into doc.lineBreaks. The focused element, or one that AppUtils.isSameLink ties to it, gets a
     * highlight background. Any exception ends painting silently.
     */
    public static final void drawListItem(int index, Document doc, Graphics graphics) {
        char[] text = null;
        try {
            int offset = doc.offsets[index];

            boolean is_softtip = AppUtils.isSoftKey(doc.types[index], doc.subtypes[index]);
            if (is_softtip) {
                offset += 4;
            }

            int color = AppUtils.readInt(doc.data, offset);

            // Marker colours are remapped for the current theme
            if ((color != 260985 || doc.pageType != 1) && color != 13639824) {
                // A colour of -1577058305, or any non-soft-key colour in the dark theme, becomes
                // the first theme colour. A colour of -1560281089, or a soft key in the dark
                // theme, becomes the second. All others are kept, and the outer test exempts
                // 13639824 everywhere and 260985 on type 1 pages.
                if (color != -1577058305 && (!BrowserCanvas.darkTheme || is_softtip)) {
                    if (color == -1560281089 || (BrowserCanvas.darkTheme && is_softtip)) {
                        color = BrowserCanvas.darkTheme ? 2508917 : 1602765;
                    }
                } else {
                    color = BrowserCanvas.darkTheme ? 4147541 : 0;
                }
            }

            // Skips the colour and the 8 bytes between it and the text index.
            offset += 8;

            offset += 4;

            boolean accessed = (index == doc.focusIndex || AppUtils.isSameLink(doc, index, doc.focusIndex));

            int tid = AppUtils.readInt(doc.data, offset);
            offset += 4;
            if (doc.texts != null && tid >= 0 && tid < doc.texts.size()) {
                text = (char[]) doc.texts.elementAt(tid);
            }
            tid = AppUtils.readUShort(doc.data, offset);

            // The line-break entry is required; an out-of-range index or a null entry leaves the
            // element unpainted.
            int[] rows = (tid < doc.stackValues.length && tid >= 0) ? (int[]) doc.stackValues[tid] : null;
            if (rows == null) {
                return;
            }
            // The current font is kept as a key and restored at the end. doc.fontKey is used when
            // it maps to a font, and fh follows whichever font is active.
            graphics.getFont().getFace();
            int old_fsk = AppUtils.fontIndexFor(graphics.getFont().getStyle(), graphics.getFont().getSize());
            int fh = AppUtils.getFontHeight(old_fsk);
            int fontKey = doc.font;
            if (AppUtils.getFont(fontKey) != null) {
                graphics.setFont(AppUtils.getFont(fontKey));
                fh = AppUtils.getFontHeight(fontKey);
            }
            int fcolor = BrowserCanvas.darkTheme ? 2508917 : 4227840;

            // rows.length of 1 or less means a single row drawn at the element's position.
            // Otherwise rows[0] - 1 rows follow, with rows[j] the end offset in text of row j.
            if (rows.length <= 1) {
                if (accessed) {
                    graphics.setColor(fcolor);
                    // The highlight starts one pixel left of the text, is two pixels wider than
                    // it, and is one font height tall.
                    graphics.fillRect(doc.itemX[index] - 1 + BrowserCanvas.offsetX, doc.itemY[index] + BrowserCanvas.offsetY, AppUtils.charsWidthRange(fontKey, text, 0, text.length) + 2, fh);
                    color = BrowserCanvas.darkTheme ? 4491491 : 16777215;
                }

                graphics.setColor(color);

                drawTextRow(new String(text), doc.itemX[index] + BrowserCanvas.offsetX, doc.itemY[index] + BrowserCanvas.offsetY, fontKey, graphics);
            } else {

                graphics.setColor(color);
                int xx = -doc.itemX[index];
                int yy = -doc.itemY[index];
                int ind = 0;
                int l = 0;
                int j;
                for (j = 1; j < rows[0]; j++) {
                    ind++;

                    // A row is drawn only when its top or bottom edge (top + fh) falls inside the
                    // document viewport, which skips rows scrolled out of view.
                    boolean show = !(!AppUtils.inRect(xx + BrowserCanvas.offsetX, yy + BrowserCanvas.offsetY, 0, doc.viewBounds[1], BrowserCanvas.contentWidth, doc.viewHeight()) && !AppUtils.inRect(xx + BrowserCanvas.offsetX, yy + BrowserCanvas.offsetY + fh, 0, doc.viewBounds[1], BrowserCanvas.contentWidth, doc.viewHeight()));

                    // The final row takes its y from doc.lastLineY instead of the lineY table.
                    if (j == rows[0] - 1)
                        yy = -doc.itemHeight[index];
                    if (show) {
                        if (accessed) {
                            graphics.setColor(fcolor);
                            graphics.fillRect(xx - 1 + BrowserCanvas.offsetX, yy + BrowserCanvas.offsetY, AppUtils.charsWidthRange(fontKey, text, l, rows[j] - l) + 2, fh);
                            graphics.setColor(BrowserCanvas.darkTheme ? 4491491 : 16777215);
                        }

                        drawTextRow(new String(text, l, rows[j] - l), xx + BrowserCanvas.offsetX, yy + BrowserCanvas.offsetY, fontKey, graphics);
                    }
                    // After the first row, rows start at PageWriter.defaultAlign and take their y
                    // from lineY at the element's first line plus the row number.
                    l = rows[j];
                    xx = PageWriter.defaultAlign;
                    yy = doc.lineY[doc.itemLine[index] + ind];
                }
            }

            graphics.setFont(AppUtils.getFont(old_fsk));
        } catch (Exception e) {
        }
    }

    /**
     * Finds the lines and elements visible in a window of height sy starting at doc.scrollY, and
     * returns {first line, last line, first element, last element}. lineY[i] and lineY[i + 1]
     * bound line i, and lineElements maps a line to its first element. An exception returns the
     * array as filled so far.
     */
    public static final short[] computeVisibleRange(Document doc, int sy) {
        short[] result = null;
        try {
            result = new short[4];

            short maxLineCount = doc.count;
            short ml = doc.lineCount;
            int minLine = 0, maxLine = (int) ml;
            int y1 = doc.scrollY;
            int y2 = doc.scrollY + sy;
            int foundCurrentLine = -1;
            int foundNextLine = -1;
            int delta = doc.scrollY - doc.lastScrollY;

            // Without a previous visible range, every line is searched.
            if (doc.firstVisibleLine == -1 || doc.lastVisibleLine == -1) {

                minLine = 0;
                maxLine = (int) ml;
            } else {
                // Widen the previous visible range in the scroll direction
                int count = sy / (AppUtils.getFontHeight(BrowserCanvas.fontSize) + 2);
                if (delta > 0) {

                    minLine = doc.firstVisibleLine + (count >> 1);
                    maxLine = doc.lastVisibleLine + count;
                } else if (delta < 0) {

                    minLine = doc.firstVisibleLine - count;
                    maxLine = doc.lastVisibleLine - (count >> 1);
                } else if (delta == 0) {

                    minLine = doc.firstVisibleLine;
                    maxLine = doc.lastVisibleLine;
                }

                // The widened window is clamped to the valid line range.
                if (minLine < 0) {
                    minLine = 0;
                }
                if (maxLine > ml - 1) {
                    maxLine = ml - 1;
                }
            }

            for (int i = minLine; i < maxLine; i++) {

                // The first line spanning the top edge becomes the first visible line.
                if (foundCurrentLine == -1 && doc.lineY[i] <= y1 && doc.lineY[i + 1] >= y1) {
                    foundCurrentLine = i;
                }
                // Reaching the last line without finding the bottom edge makes that line the last
                // visible one.
                if (i == ml - 1) {

                    if (foundNextLine == -1) {
                        foundNextLine = i;
                    }
                } else if (foundNextLine == -1 && doc.lineY[i] <= y2 && doc.lineY[i + 1] >= y2) {
                    // The line after the one spanning the bottom edge is reported, so a partly
                    // shown line is included.
                    foundNextLine = i + 1;
                }

                if (foundCurrentLine != -1 && foundNextLine != -1)
                    break;
            }

            result[0] = (short) ((foundCurrentLine < 0) ? 0 : foundCurrentLine);
            // If the bottom edge was never found, the last line is used.
            result[1] = (short) ((foundNextLine < 0) ? (ml - 1) : foundNextLine);

            result[2] = (short) ((doc.lineElements[result[0]] < 0) ? 0 : doc.lineElements[result[0]]);
            // When the last visible line is the final line, or its element index is negative, the
            // document's last element closes the range.
            result[3] = (short) ((result[1] >= ml - 1) ? (maxLineCount - 1) : doc.lineElements[foundNextLine]);
            result[3] = (short) ((result[3] < 0) ? (maxLineCount - 1) : result[3]);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Paints the soft-key bar: a clock centred when idle, the left command label left-aligned and
     * the right label right-aligned. While the page loads, a bar between the labels is filled in
     * proportion to page.scrollY / page.zoom and shows the title with animated dots. All text uses
     * screen coordinates (offsetMode false), and the graphics state is saved and restored around
     * the drawing.
     */
    public static void drawToolbar(PageNavigator page, Graphics graphics) {
        int commandY = BrowserCanvas.contentBounds[0];
        int commandW = BrowserCanvas.screenWidth;
        int commandH = BrowserCanvas.contentBounds[1] - BrowserCanvas.contentBounds[0];
        // In layout mode 2 the bar is drawn over the bottom of the content area instead, one font
        // height plus two pixels tall, and only while the page is busy.
        if (page.app.layoutMode == 2) {
            if (!page.isBusy()) {
                return;
            }
            int toolbarH = AppUtils.getFontHeight(page.app.fontHeight) + 2;
            commandY = BrowserCanvas.topOffset + BrowserCanvas.contentHeight - toolbarH;
            commandW = BrowserCanvas.screenWidth;
            commandH = toolbarH;
            graphics.setColor(BrowserCanvas.darkTheme ? 1645086 : 5066061);
            graphics.setClip(0, commandY, commandW, commandH);
            graphics.fillRect(0, commandY, commandW, commandH);
            graphics.setColor(0);
            graphics.drawLine(0, commandY, 0 + commandW, commandY);
        }

        graphics.setClip(0, commandY, commandW, commandH);
        saveGraphicsState(graphics);
        graphics.setColor(BrowserCanvas.darkTheme ? 4869461 : 16777215);
        graphics.setFont(AppUtils.getFont(BrowserCanvas.fontSize));
        String commandLabel = null;
        String rightText = null;
        int leftW = 0;
        int rightW = 0;
        int titleW = commandW;
        long currentTime = System.currentTimeMillis();
        if (!page.isLoading()) {
            // The clock text is refreshed at most once a minute
            if (currentTime - AppUtils.lastCheckTime > 60000L) {
                AppUtils.lastCheckTime = currentTime;
                AppUtils.label = AppUtils.formatTime(currentTime);
            }

            drawAlignedTextOffset(AppUtils.label, 2, commandY, commandW - 2, commandH, 2, 2, false, graphics);
        }

        Command leftCommand = page.leftCommand;
        Command rightCommand = page.rightCommand;
        if (leftCommand != null) {
            commandLabel = leftCommand.getLabel();
        }

        if (rightCommand != null) {
            rightText = rightCommand.getLabel();
        }

        // && binds tighter than ||, so the label is replaced either when nothing is loading and
        // the main menu is open (active 1), or whenever the popup menu is open.
        if (!page.isLoading() && page.mainPage != null && page.mainPage.active == 1 || page.popupPage != null && page.popupPage.active == 1) {
            commandLabel = WebClient.commandLabels[7];
        }

        String displayTitle = null;
        // Labels are drawn across the full bar width and rely on alignment; leftW and rightW only
        // record their widths plus 4 pixels, for sizing the loading bar.
        if (commandLabel != null) {
            int btnW = commandW - 2;
            leftW = AppUtils.stringWidth(BrowserCanvas.fontSize, commandLabel) + 4;
            graphics.setColor(BrowserCanvas.darkTheme ? 6974058 : 16777215);
            drawAlignedTextOffset(commandLabel, 2, commandY, btnW, commandH, 1, 2, false, graphics);
        }

        if (rightText != null) {
            rightW = AppUtils.stringWidth(BrowserCanvas.fontSize, rightText) + 4;
            graphics.setColor(BrowserCanvas.darkTheme ? 6974058 : 16777215);
            drawAlignedTextOffset(rightText, 2, commandY, commandW - 4, commandH, 3, 2, false, graphics);
        }

        if (page.isLoading()) {
            if (page.title != null && page.title.length() > 0) {
                displayTitle = page.title;
            }

            if (displayTitle != null) {
                displayTitle = displayTitle + new String(nextLoadingDots());
            }

            // The loading bar spans what is left between the two labels.
            titleW -= leftW + rightW;
        }

        if (page.isLoading()) {
            // Progress bar between the two soft key labels
            pushClip(graphics);
            graphics.setColor(BrowserCanvas.darkTheme ? 597818 : 2500394);
            graphics.setClip(leftW, commandY + 1, titleW, commandH - 2);
            graphics.fillRect(leftW, commandY, titleW, commandH);
            // The filled part is clipped to titleW * scrollY / zoom minus 2 pixels. Example:
            // titleW 100, scrollY 30 and zoom 60 give 48 pixels.
            graphics.setClip(leftW, commandY + 1, titleW * page.scrollY / page.zoom - 2, commandH - 2);
            fillGradientVertical(graphics, leftW, commandY, titleW, commandH, BrowserCanvas.darkTheme ? new int[]{994644} : new int[]{7912222, 4158987});
            if (displayTitle != null) {
                graphics.setColor(BrowserCanvas.darkTheme ? 6974058 : 16777215);
                drawAlignedTextOffset(displayTitle, leftW + 2, commandY, titleW - 2, commandH, 1, 2, false, graphics);
            }

            popClip(graphics);
        }

        restoreGraphicsState(graphics);
    }

    /**
     * True when free heap is at or below threshold bytes; -1 selects the default of 2048.
     */
    public static final boolean isLowMemory(int threshold) {
        return Runtime.getRuntime().freeMemory() <= (threshold == -1 ? 2048 : threshold);
    }

    /**
     * Advances the dot count cyclically and fills the shared buffer: index 0 gives one dot, 1
     * gives two and 2 gives three, padded with trailing spaces. The first call gives two dots.
     */
    private static char[] nextLoadingDots() {
        loadingDotIndex = (byte) (++loadingDotIndex % loadingDots.length);

        for (int i = 0; i < loadingDots.length; ++i) {
            loadingDots[i] = (char) (i > loadingDotIndex ? ' ' : '.');
        }

        return loadingDots;
    }

    /**
     * Moves url to the front of recentUrls and removes any earlier copy, so each URL appears once.
     * A URL already first leaves the list untouched, and empty input is ignored. The oldest entry
     * is dropped once the list exceeds six.
     */
    public static final void addRecentUrl(String url) {
        if (!AppUtils.isEmpty(url)) {
            int size = recentUrls.size();

            for (int i = 0; i < size; ++i) {
                String existingUrl = (String) recentUrls.elementAt(i);
                if (url.equals(existingUrl)) {
                    if (i == 0) {
                        return;
                    }

                    recentUrls.removeElementAt(i);
                    break;
                }
            }

            recentUrls.insertElementAt(url, 0);
            if (recentUrls.size() > 6) {
                recentUrls.removeElementAt(recentUrls.size() - 1);
            }
        }

    }

    /**
     * Serialises, in order: a byte count and then type, title and url for each history entry;
     * BrowserCanvas.totalTraffic as an int; a byte count and the strings of
     * BrowserCanvas.historyList; a byte count and the recent URLs; then whatever Task.save
     * appends. A reader must follow the same order. Counts are written with writeByte, so only
     * their low eight bits are kept.
     */
    public static final void saveHistory() {
        ByteArrayOutputStream historyBaos = new ByteArrayOutputStream();
        DataOutputStream historyDos = new DataOutputStream(historyBaos);

        try {
            int historySize = historyEntries.size();
            historyDos.writeByte(historySize);

            int i;
            for (i = 0; i < historySize; ++i) {
                Bookmark entry = (Bookmark) historyEntries.elementAt(i);
                historyDos.writeByte(entry.flags);
                historyDos.writeUTF(entry.name);
                historyDos.writeUTF(entry.url);
            }

            historyDos.writeInt(BrowserCanvas.totalTraffic);
            historyDos.writeByte(BrowserCanvas.historyList.size());

            for (i = 0; i < BrowserCanvas.historyList.size(); ++i) {
                historyDos.writeUTF((String) BrowserCanvas.historyList.elementAt(i));
            }

            historyDos.writeByte(recentUrls.size());

            for (i = 0; i < recentUrls.size(); ++i) {
                historyDos.writeUTF((String) recentUrls.elementAt(i));
            }

            // Task data goes after the lists, in the same stream.
            Task.save(historyDos);

            // The whole buffer is stored only if every write succeeded; any exception skips
            // saving.
            AppUtils.saveBookmarks(historyBaos.toByteArray());
        } catch (Exception ex) {
        } finally {
            try {
                historyDos.close();
                historyBaos.close();
            } catch (Exception ex) {
            }

        }

    }

    /**
     * Records doc as a history entry when it is an ordinary page (type 0 or 1) with a non-empty
     * URL that does not start with ext:, preferring doc.url over the given url. The title falls
     * back to the URL. At five entries, the oldest at index 0 is dropped before appending.
     */
    public static final void addToHistory(Document doc, String url) {
        String historyUrl = doc != null && doc.url != null ? doc.url : url;
        if (doc.pageType <= 1 && !AppUtils.isEmpty(historyUrl) && !historyUrl.startsWith("ext:")) {
            Bookmark entry = new Bookmark();
            entry.name = AppUtils.isEmpty(doc.title) ? historyUrl : doc.title;
            entry.flags = doc.pageType;
            entry.url = historyUrl;
            if (historyEntries.size() < 5) {
                historyEntries.addElement(entry);
            } else {
                historyEntries.removeElementAt(0);
                historyEntries.addElement(entry);
            }

        }
    }

    /**
     * True for the character codes of the digits 0 to 9, '*' and '#'.
     */
    public static boolean isKeypadKey(int key) {
        if (key >= 48 && key <= 57 || key == 42 || key == 35) {
            return true;
        }
        return false;
    }

    /**
     * Maps a key name, compared in lower case, to an internal key code: -6 and -7 for the two soft
     * keys, -8 for clear, 8 for select, 1 up, 6 down, 2 left, 5 right, and -99999 for empty or
     * unknown names.
     */
    public static int mapKeyName(String name, int skipKey) {
        if (AppUtils.isEmpty(name)) {
            return -99999;
        } else {
            String keyName = name.toLowerCase();
            if (keyName.equals("sk2(left)")) {
                return -6;
            } else if (keyName.equals("sk1(right)")) {
                return -7;
            } else {
                // Names containing "soft" are split by their last character ('1', or '2' and '4')
                // or by a left or right prefix. skipKey flips the result: the first group returns
                // -7 instead of -6 when skipKey is -7, and the second returns -6 when skipKey is
                // -6.
                if (keyName.indexOf("soft") != -1) {
                    if (keyName.charAt(keyName.length() - 1) == 49 || keyName.startsWith("left")) {
                        if (skipKey != -7) {
                            return -6;
                        }

                        return -7;
                    }

                    if (keyName.charAt(keyName.length() - 1) == 50 || keyName.startsWith("right") || keyName.charAt(keyName.length() - 1) == 52) {
                        if (skipKey != -6) {
                            return -7;
                        }

                        return -6;
                    }
                }

                // Exact-name checks follow, so plain direction names that do not contain "soft"
                // map to direction codes.
                if (keyName.equals("clear")) {
                    return -8;
                } else if (keyName.equals("select") || keyName.equals("ok") || keyName.equals("send") || keyName.equals("fire") || keyName.equals("navi-center") || keyName.equals("start") || keyName.equals("enter")) {
                    return 8;
                } else if (keyName.equals("up") || keyName.equals("navi-up") || keyName.equals("up arrow") || keyName.equals("\u2191")) {
                    return 1;
                } else if (keyName.equals("down") || keyName.equals("navi-down") || keyName.equals("down arrow") || keyName.equals("\u2193")) {
                    return 6;
                } else if (keyName.equals("left") || keyName.equals("navi-left") || keyName.equals("left arrow") || keyName.equals("sideup") || keyName.equals("\u2190")) {
                    return 2;
                } else if (keyName.equals("right") || keyName.equals("navi-right") || keyName.equals("right arrow") || keyName.equals("sidedown") || keyName.equals("\u2192")) {
                    return 5;
                } else {
                    return -99999;
                }
            }
        }
    }

    /**
     * Converts a raw key code to an internal code. ASCII letters pass through unchanged, left
     * soft-key codes give -6, right ones -7, select codes 8, clear codes -8, a small group gives
     * -10000, and everything else gives -99999.
     */
    public static int normalizeKeyCode(int i) {
        if ((i < 97 || i > 'z') && (i < 65 || i > 'Z')) {
            // Device-specific cases come first: -11 on device type 0 and -22 on device type 2
            // return 0, overriding the later groups that would give -10000 and -7.
            if (i == -11 && AppUtils.deviceType == 0) {
                return 0;
            } else if (i == -22 && AppUtils.deviceType == 2) {
                return 0;
            } else if (i != -6 && i != -21 && i != 21 && i != -202 && i != 57345 && i != 113 && i != 65 && i != 66) {
                if (i != -7 && i != -22 && i != 22 && i != -203 && i != 57346 && i != 68 && i != 67 && i != 112 && i != 106) {
                    if (i == -5 || i == -10 || i == -20 || i == 20 || i == 23 || i == -14 || i == -26 || i == -200 || i == 13) {
                        return 8;
                    } else if (i != -8 && i != 8) {
                        if (i != -11 && i != -16 && i != -19 && i != -204) {
                            return -99999;
                        } else {
                            return -10000;
                        }
                    } else {
                        return -8;
                    }
                } else {
                    return -7;
                }
            } else {
                return -6;
            }
        } else {
            return i;
        }
    }
}
