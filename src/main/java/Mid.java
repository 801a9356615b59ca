import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it makes the game canvas once and shows it. GameCanvas calls destroyApp,
 * notifyDestroyed and platformRequest on it.
 */
public class Mid extends MIDlet
{

	private GameCanvas canvas;

	protected void startApp()
	{
		if(canvas == null)
		{
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

}
