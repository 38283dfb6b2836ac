/*
 * Builds the canvas on start and runs its repaint loop on a thread; on destroy it pauses and saves
 * every download.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
	MyCanvas mc;
	public MainMidlet()
	{}
	public void startApp()
	{
		Display dis=Display.getDisplay(this);
		mc=new MyCanvas(this,dis);
		new Thread(mc).start();
		dis.setCurrent(mc);
	}
	public void pauseApp()
	{}
	public void destroyApp(boolean b)
	{
		mc.saveAll();
	}
}
