/*
 * MIDlet entry point: the constructor links the canvas to this MIDlet and initialises it, and
 * startApp shows the canvas and runs it on a new thread, destroying the app if that throws an
 * Error. pauseApp stops sound, and destroyApp also clears the display and pauses the canvas.
 */
package nuts;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Nuts extends MIDlet
{
    public Display display;
    public NutsCanvas view = new NutsCanvas();
    private Thread thread;

    public Nuts()
    {
        view.midlet = this;
        view.initialize();
    }

    public final void startApp()
    {
        display = Display.getDisplay(this);
        display.setCurrent(view);
        try
        {
            thread = new Thread(view);
            thread.start();
        }
        catch (Error ex)
        {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public final void pauseApp()
    {
        Utils.stopSound();
    }

    public final void destroyApp(boolean force)
    {
        thread = null;
        display.setCurrent(null);
        view.pause();
        Utils.stopSound();
    }
}
