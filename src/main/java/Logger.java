/*
 * The handler the MIDlet starts through. Each construction (every startApp) hands start-up, or
 * the screen restore after a pause, to the listener's onDismiss on a thread of its own, off the
 * lifecycle thread. show() (Network > Handler Menu) opens a small screen with the connection
 * setting; its Back command returns to the screen that was current before.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class Logger implements Runnable, CommandListener
{

    public static Logger instance;
    private MenuListener listener;
    private Displayable previous;
    private Command backCommand;

    public Logger(WebClient midlet)
    {
        instance = this;
        this.listener = midlet;
        new Thread(this).start();
    }

    public final void run()
    {
        this.listener.onDismiss();
    }

    public final void show()
    {
        if (WebClient.display == null)
        {
            return;
        }
        this.previous = WebClient.display.getCurrent();
        Form form = new Form("Handler Menu");
        form.append(WebClient.settingsLabels[14] + ": " + WebClient.settingsLabels[AppUtils.networkMode == 0 ? 9 : 10]);
        this.backCommand = new Command(WebClient.commandLabels[4], Command.BACK, 1);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        WebClient.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == this.backCommand)
        {
            WebClient.display.setCurrent(this.previous != null ? this.previous : WebClient.browser);
        }
    }
}
