/*
 * Shows a start-up screen. Construction makes the canvas current on WebClient.display and starts a
 * thread that requests a repaint every 80 ms; each repaint advances a sliding bar drawn under the
 * status message chosen by phase. Mode 2 instead draws a wrapped font-check message and a
 * percentage bar fed by advanceProgress. Pressing Cancel makes the thread abort the active tab's task.
 * When setPhase moves to 3 or 4 the thread ends and switches the display to WebClient.browser; its
 * finally block then marks the browser as shown and drops the splash reference.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Animated canvas shown during startup, repainted on a thread every 80 ms.
public final class LoadingCanvas extends Canvas implements Runnable, CommandListener
{

    private int phase = 0; // Index into status message array
    private int animPos = 0; // Current animation frame position
    byte cancelRequest = 0; // Request for cancellation (-1 = cancel)
    private Command cancelCommand = new Command(WebClient.commandLabels[1], Command.CANCEL, 0);
    private byte mode = 0; // Rendering mode (2 = font check screen)
    private int progressPercent = 0;  // Progress percentage (0-100)

    public LoadingCanvas()
    {
        this(0);
    }

    public LoadingCanvas(int initialMode)
    {
        this.mode = (byte) initialMode;
        String platform;
        if ((platform = System.getProperty("microedition.platform")) != null)
        {
            platform = platform.toLowerCase();
            // Full-screen mode is forced only for two specific platform identifiers; other devices
            // keep the normal layout with the Cancel command.
            if (platform.indexOf("sonyericssonk500") != -1 || platform.indexOf("sonyericssonk700") != -1)
            {
                setFullScreenMode(true);
            }
        }
        addCommand(this.cancelCommand);
        setCommandListener(this);
        // WebClient.display must be set before construction; the canvas becomes visible at once,
        // and the thread starts only after the command listener is attached.
        WebClient.display.setCurrent(this);
        new Thread(this).start();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (this.cancelCommand == command)
        {
            // The flag is never reset, so after Cancel the thread aborts the active task on every
            // tick until the phase reaches 3 or 4.
            this.cancelRequest = (byte) -1;
        }
    }

    public final void paint(Graphics graphics)
    {
        try
        {
            int width = getWidth();
            int height = getHeight();
            Font defaultFont = Font.getDefaultFont();
            int lineHeight = defaultFont.getHeight() + 2;
            int[] gradientA = {9276813, 16250871};
            int[] gradientB = {10088731, 3831298};
            if (this.mode == 2)
            {// Font check screen: wrapped message and a progress bar
                graphics.setColor(2173494);
                graphics.fillRect(0, 0, width, height);// Fill screen background
                int textWidth = width - 40;
                char[][] wrappedText = AppUtils.wrapText(WebClient.statusMessages[5], textWidth, defaultFont);// Wrap status message
                // Centres the text block, a 10-pixel gap and the bar vertically. With height 320,
                // two lines and lineHeight 16, the text starts at (320 - 32 - 16 - 10) / 2 = 131.
                int progressY = (height - wrappedText.length * lineHeight - lineHeight - 10) / 2;
                graphics.setFont(defaultFont);
                graphics.setColor(16777215);
                for (int i = 0; i < wrappedText.length; i++)
                {
                    graphics.drawChars(wrappedText[i], 0, wrappedText[i].length, width - defaultFont.charsWidth(wrappedText[i], 0, wrappedText[i].length) >> 1, progressY, Graphics.TOP | Graphics.LEFT);// Render the text centered horizontally
                    progressY += lineHeight;
                }
                graphics.setColor(8882055);
                progressY += 10;
                graphics.drawRect(20, progressY, textWidth, lineHeight - 2);// border
                // From 60 up to 98 the percentage creeps up by one per paint and stops at 99,
                // never reaching 100 by itself; values below 60 and exactly 100 are left alone.
                this.progressPercent = this.progressPercent != 100 && this.progressPercent >= 60 ? Math.min(++this.progressPercent, 99) : this.progressPercent;
                graphics.setColor(14775819);
                // With width 240 the bar is 200 wide, so 50% fills 200 * 50 / 100 - 3 = 97 pixels
                // inside the 2-pixel inset.
                graphics.fillRect(22, progressY + 2, textWidth * this.progressPercent / 100 - 3, lineHeight - 5);
                graphics.setColor(8882055);
                String progressLabel;
                graphics.drawString(new StringBuffer().append((progressLabel = new StringBuffer().append(this.progressPercent).append("%").toString())).toString(), width - defaultFont.stringWidth(progressLabel) - 23, progressY, Graphics.TOP | Graphics.LEFT);
                return;
            }
            graphics.setColor(2173494);
            graphics.fillRect(0, 0, width, height);// Clear screen
            graphics.setFont(defaultFont);
            int currentPhase;
            String statusMessage = WebClient.statusMessages[currentPhase = this.phase];
            // The bar spans the width minus width/16 and starts at width/32; a 240-wide screen
            // gives a 225-pixel bar at x 7.
            int barMaxWidth = width - (width >> 4);
            int textX = width - defaultFont.stringWidth(statusMessage) >> 1;
            int centerY = height >> 1;
            graphics.setColor(16777215);
            graphics.drawString(statusMessage, textX, centerY, Graphics.TOP | Graphics.LEFT);
            // The bar sits two font heights above the bottom edge, while the message is drawn from
            // the vertical middle.
            int barYEnd = height - (defaultFont.getHeight() << 1);
            int barX = (width >> 4) >> 1;
            Bookmarks.fillGradientVertical(graphics, barX, barYEnd, barMaxWidth, 8, gradientA);
            // animPos grows by 4 per paint, up to the bar width; phase 5 draws a fixed, nearly
            // full bar instead.
            this.animPos = Math.min(this.animPos += 4, barMaxWidth);
            Bookmarks.fillGradientVertical(graphics, barX, barYEnd, this.phase == 5 ? barMaxWidth - 3 : this.animPos, 8, gradientB);
            graphics.setColor(2173494);
            // Four background-coloured pixels cut off the bar's corners.
            graphics.fillRect(barX, barYEnd, 1, 1);
            graphics.fillRect(barX + barMaxWidth - 1, barYEnd, 1, 1);
            graphics.fillRect(barX, barYEnd + 8 - 1, 1, 1);
            graphics.fillRect(barX + barMaxWidth - 1, barYEnd + 8 - 1, 1, 1);
            // Wrapping at barMaxWidth - 3 restarts the sweep: with a 225-pixel bar, a position of
            // 225 folds back to 3.
            this.animPos %= barMaxWidth - 3;
            return;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Synchronized, and serviceRepaints forces the new message to be drawn before returning;
     * phases 3 and 4 also end the repaint thread.
     */
    public final synchronized void setPhase(int newPhase)
    {
        this.phase = newPhase;
        repaint();
        serviceRepaints();
    }

    /**
     * Below 60 each step is added. Once the sum would reach 60, the value jumps to step only if it
     * is not already above step; otherwise it stays. Examples: 30 with step 20 gives 50; 55 with
     * step 5 stays 55; 0 with step 100 gives 100.
     */
    public final void advanceProgress(int step)
    {
        if (this.progressPercent + step < 60)
        {
            this.progressPercent += step;
        }
        else if (this.progressPercent <= step)
        {
            this.progressPercent = step;
        }
        repaint();
        serviceRepaints();
    }

    public final void run()
    {
        try
        {
            while (true)
            {
                Thread.sleep(80L);
                // Phases 3 and 4 end the loop; any other phase keeps repainting.
                if (this.phase != 4 && this.phase != 3)// check loading status
                {
                    repaint();
                    try
                    {
                        PageNavigator tab;
                        Task task;
                        // The abort runs only when Cancel was pressed and the browser has an
                        // active tab with a task; errors from it are ignored so the animation
                        // keeps going.
                        if (this.cancelRequest != (byte) -1 || WebClient.browser == null || (tab = WebClient.browser.activeTab()) == null || (task = tab.task) == null)
                        {
                            continue;
                        }
                        task.abort(true, true);
                        // After the abort, the tab is put in state 0.
                        tab.setState(0);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else
                {
                    break;// exit while loop
                }
            }
            // One last repaint and an 80 ms pause show the final message before the browser takes
            // over.
            repaint();
            AppUtils.sleep(80L);
            // Return to BrowserCanvas
            WebClient.display.setCurrent(WebClient.browser);
            return;
        }
        catch (Throwable t)
        {
            // On any failure the browser is shown at once if it exists; otherwise the thread waits
            // 5000 ms and then sets whatever browser reference exists by then.
            if (WebClient.browser != null)
            {
                WebClient.display.setCurrent(WebClient.browser);
                return;
            }
            AppUtils.sleep(5000L);
            WebClient.display.setCurrent(WebClient.browser);
            return;
        }
        finally
        {
            // Runs on every exit path, so WebClient's resume logic shows the browser from now on
            // and this canvas can be collected.
            WebClient.instance.showBrowser = true;
            this.cancelCommand = null;
            WebClient.instance.splash = null;
        }
    }
}
