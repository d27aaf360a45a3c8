/*
 * Background job of the browser, run on a Timer or in a Thread of its own. Kind 1 decodes the
 * queued images (data {Vector jobs, BrowserCanvas}, job {int[]{w, h}, Document, key, int[]{slot}})
 * and waits on data while the queue is empty; kind 2 repeats a held key (data {BrowserCanvas,
 * int[]{key}}); kind 6 (data BrowserCanvas) refreshes the soft-key clock once a minute and runs
 * the daily configuration check, one such thread at a time.
 */
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Worker extends TimerTask
{

    public Object data; // shared state; also the monitor the image queue waits on
    private byte kind;
    private static boolean running; // a kind 6 job is already running

    public Worker(byte kind, Object data)
    {
        this.kind = kind;
        this.data = data;
    }

    public final void run()
    {
        try
        {
            switch (this.kind)
            {
                case 1:
                    this.decodeImages();
                    break;
                case 2: {
                    Object[] args = (Object[]) this.data;
                    ((BrowserCanvas) args[0]).handleKeyRepeat(((int[]) args[1])[0]);
                    break;
                }
                case 6:
                    this.backgroundJob();
                    break;
                default:
                    break;
            }
        }
        catch (Throwable e)
        {
        }
    }

    private void decodeImages()
    {
        Object[] args = (Object[]) this.data;
        Vector jobs = (Vector) args[0];
        BrowserCanvas app = (BrowserCanvas) args[1];
        while (true)
        {
            Object[] job = null;
            synchronized (this.data)
            {
                if (jobs.size() == 0)
                {
                    try
                    {
                        this.data.wait(1000L);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                if (jobs.size() > 0)
                {
                    job = (Object[]) jobs.elementAt(0);
                    jobs.removeElementAt(0);
                }
            }
            if (job == null)
            {
                continue;
            }
            Object key = job[2];
            try
            {
                if (app.getImage(key) == null)
                {
                    Image image = ((Document) job[1]).loadImage(((int[]) job[3])[0], (int[]) job[0]);
                    app.putImage(key, image);
                    app.repaintAll();
                }
            }
            catch (Throwable e)
            {
                app.checkMemory();
            }
            finally
            {
                PageNavigator.pendingImages.remove(key);
            }
        }
    }

    private void backgroundJob()
    {
        synchronized (Worker.class)
        {
            if (running)
            {
                return;
            }
            running = true;
        }
        BrowserCanvas app = (BrowserCanvas) this.data;
        try
        {
            while (app.webClient != null)
            {
                Thread.sleep(60000L);
                PageNavigator tab = app.activeTab();
                if (tab == null)
                {
                    continue;
                }
                // The clock in the soft-key bar.
                app.repaintFlags |= 8;
                app.repaint();
                if (!tab.isLoading())
                {
                    app.checkUpdate();
                }
            }
        }
        catch (Throwable e)
        {
        }
        finally
        {
            running = false;
        }
    }
}
